package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for Fast Android Networking's StringRequestListener (not served here; see
 * common.ANRequest): told on the main thread of the reply read as a String, or of the error.
 */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
