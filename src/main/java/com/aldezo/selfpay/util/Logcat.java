/*
 * Thin wrappers over android.util.Log. Only sendLog adds a switch, read from SPUtils on every
 * call, so a change to debug_log takes effect at once and any nonzero value logs.
 */
package com.aldezo.selfpay.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logcat {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 调试日志，本地设置 debug_log 为 0（关闭）时不输出
     */
    public static void sendLog(String tag, String msg) {
        if (SPUtils.getInstance().getInt("debug_log", 1) != 0) {
            Log.i(tag, msg);
        }
    }
}
