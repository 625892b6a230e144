package com.androidnetworking.common;

/**
 * Stand-in for Fast Android Networking's Priority (com.amitshekhar.android:android-networking,
 * not served here): the priority a request is given. The stand-in runs every request at once on
 * its own thread, so the priority is only carried with the request.
 */
public enum Priority {
    HIGH
}
