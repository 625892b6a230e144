package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for Fast Android Networking's BitmapRequestListener (not served here; see
 * common.ANRequest): told on the main thread of the reply read as a Bitmap, or of the error.
 */
public interface BitmapRequestListener {
    void onResponse(Bitmap response);

    void onError(ANError anError);
}
