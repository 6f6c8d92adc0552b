package com.callabex.world.chat.utils;

import android.util.Log;

import com.squareup.okhttp.Request;

/**
 * Log helpers over android.util.Log. The level is one of "d", "e", "i", "v", "w".
 */
public class Logger {

    public static final String TAG = "LOG";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void custom(String level, String tag, String msg) {
        String text = String.valueOf(msg);
        if ("d".equals(level)) {
            Log.d(tag, text);
        } else if ("e".equals(level)) {
            Log.e(tag, text);
        } else if ("v".equals(level)) {
            Log.v(tag, text);
        } else if ("w".equals(level)) {
            Log.w(tag, text);
        } else {
            Log.i(tag, text);
        }
    }

    /**
     * Logs the method and the URL of the request; the headers (which hold the token) are left
     * out.
     */
    public static void logRequest(String level, String tag, Request.Builder builder) {
        try {
            Request request = builder.build();
            custom(level, tag, "REQUEST: " + request.method() + " " + request.urlString());
        } catch (Exception e) {
            custom("e", tag, "REQUEST: cannot be logged: " + e.getMessage());
        }
    }
}
