package com.taltalin.abfrclasfr.util;

/**
 * Helper class for Logs. Logging is disabled, so all methods do nothing.
 */
public class LogHelper {

    public static final String LOG_TAG = "midebug";

    /**
     * Every method is empty, so log calls cost nothing and print nothing.
     */
    public static void v(String msg) {
    }
    public static void d(String msg) {
    }
    public static void i(String msg) {
    }
    public static void w(String msg) {
    }
    public static void e(String msg) {
    }
    public static void wtf(String msg) {
    }
}
