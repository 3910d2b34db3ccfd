/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton that keeps no state
 * of its own, and each call fetches the preferences from the application context. Every put uses
 * commit, which writes to disk before returning and so blocks the calling thread. The success
 * result of commit is dropped.
 */
package com.aldezo.selfpay.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.aldezo.selfpay.base.BaseApplication;

/**
 * 应用配置存储（SharedPreferences）
 */
public class SPUtils {

    /**
     * 打印机波特率选项，printer_baudrate 保存下标（默认 0 = 9600）
     */
    public static final String[] BAUDRATE = {"9600", "19200", "38400", "57600", "115200"};
    /**
     * 打印纸宽度选项，printer_width 保存下标：0 = 80mm（每行 42 字符），1 = 58mm（每行 29 字符）
     */
    public static final String[] PRINT_WIDTH = {"80mm", "58mm"};

    private static SPUtils instance;

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized SPUtils getInstance() {
        if (instance == null) {
            instance = new SPUtils();
        }
        return instance;
    }

    private SPUtils() {
    }

    private SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getContext());
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return sp().getFloat(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putInt(String key, int value) {
        sp().edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        sp().edit().putLong(key, value).commit();
    }

    public void putFloat(String key, float value) {
        sp().edit().putFloat(key, value).commit();
    }

    public void putString(String key, String value) {
        sp().edit().putString(key, value).commit();
    }
}
