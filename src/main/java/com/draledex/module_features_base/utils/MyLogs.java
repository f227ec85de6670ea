/*
 * Static, non-instantiable holder of a fixed log tag and four one-argument message methods called
 * directly on the class.
 */
package com.draledex.module_features_base.utils;

public class MyLogs {

    // MyLogs tag
    private static final String LOG_TAG = "STUDILIB";

    private MyLogs() {
    }

    public static void d(String message) {
    }

    public static void e(String message) {
    }

    public static void i(String message) {
    }

    public static void t(String message) {
    }
}
