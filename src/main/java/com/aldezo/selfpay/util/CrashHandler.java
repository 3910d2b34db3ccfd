/*
 * Installs itself as the process-wide uncaught-exception handler and logs each crash with its
 * stack trace. It then passes the crash to the handler that was set before, so the default crash
 * behaviour still follows.
 */
package com.aldezo.selfpay.util;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：记录日志后交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    private CrashHandler() {
    }

    public void init(Context context) {
        // Call init once: a second call would save this instance as defaultHandler and make each
        // crash call itself repeatedly.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logcat.e(TAG, "thread " + t.getName() + " crashed: " + Log.getStackTraceString(e));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
