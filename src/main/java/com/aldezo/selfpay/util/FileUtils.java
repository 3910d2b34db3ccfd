/*
 * Gives one directory path for the app's files, taken from the application context so callers need
 * no Activity.
 */
package com.aldezo.selfpay.util;

import android.content.Context;

import com.aldezo.selfpay.base.BaseApplication;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 应用可写的存储目录：外部存储上的应用目录，不可用时为内部 files 目录
     */
    public static String getStoragePath() {
        Context context = BaseApplication.getContext();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getPath();
    }
}
