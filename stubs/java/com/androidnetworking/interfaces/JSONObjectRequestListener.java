package com.androidnetworking.interfaces;

import org.json.JSONObject;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for Fast Android Networking's JSONObjectRequestListener (not served here; see
 * common.ANRequest): told on the main thread of the reply read as a JSONObject, or of the error.
 */
public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
