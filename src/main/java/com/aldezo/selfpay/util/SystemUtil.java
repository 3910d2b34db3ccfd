/*
 * Thin wrappers for system actions: hiding the soft keyboard, starting the file picker and
 * settings screens, and rebooting through su.
 */
package com.aldezo.selfpay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;

/**
 * 系统操作
 */
public class SystemUtil {

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still gives a window token, so the keyboard is
            // hidden either way.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 打开系统文件管理
     */
    public static void openFileSystem(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Started without FLAG_ACTIVITY_NEW_TASK and not for a result. The context should
        // therefore be an Activity, and the picked file does not come back to the caller.
        context.startActivity(intent);
    }

    /**
     * 打开系统设置
     */
    public static void openSystemSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * 重启设备（需要 root）
     */
    public static void reboot() {
        try {
            // exec does not wait for the command, so only a failure to start su reaches the catch.
            Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
        } catch (IOException e) {
            Logcat.e("SystemUtil", "reboot: " + e.getMessage());
        }
    }
}
