/*
 * Static shortcuts to the application context's Resources. Resources are fetched anew on every
 * call with nothing cached, so lookups follow the locale currently set on that context.
 */
package com.aldezo.selfpay.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.aldezo.selfpay.base.BaseApplication;

/**
 * 读取应用资源（随 LanUtils.changeLanguage 切换语言）
 */
public class ResourcesUtils {

    private static Resources getResources() {
        return BaseApplication.getContext().getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public static String[] getStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    public static int getColor(int resId) {
        return getResources().getColor(resId);
    }

    public static float getDimension(int resId) {
        return getResources().getDimension(resId);
    }

    public static int getDimensionPixelSize(int resId) {
        // Unlike getDimension, this rounds the pixel value to an int, and a nonzero size never
        // rounds down to 0.
        return getResources().getDimensionPixelSize(resId);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }
}
