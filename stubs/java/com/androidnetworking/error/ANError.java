package com.androidnetworking.error;

/**
 * Stand-in for Fast Android Networking's ANError (not served here; see common.ANRequest): why a
 * request failed. The code is the HTTP status for a reply of 400 or more ("responseFromServerError"),
 * else 0 ("connectionError" or "parseError").
 */
public class ANError extends Exception {
    private final int errorCode;
    private final String errorDetail;

    public ANError(int errorCode, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
