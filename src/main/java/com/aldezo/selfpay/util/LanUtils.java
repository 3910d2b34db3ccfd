/*
 * Maps a stored language index to a Locale. It applies that Locale either to a context's live
 * Resources or to a new context meant for attachBaseContext.
 */
package com.aldezo.selfpay.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 语言切换，LANGUAGE 0..4 = 英文、马来文、泰文、中文、西班牙文
 */
public class LanUtils {

    private static final Locale[] LOCALES = {Locale.ENGLISH, new Locale("ms"), new Locale("th"),
            Locale.SIMPLIFIED_CHINESE, new Locale("es")};

    private static Locale getLocale(int lan) {
        // Any index outside 0..4 falls back to English, so 7 or -1 gives Locale.ENGLISH.
        return lan >= 0 && lan < LOCALES.length ? LOCALES[lan] : LOCALES[0];
    }

    /**
     * 修改 context 当前资源的语言
     */
    public static void changeLanguage(Context context, int lan) {
        Resources resources = context.getResources();
        // The configuration is copied before setLocale, so the current one changes only through
        // updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(getLocale(lan));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Activity.attachBaseContext 用：返回使用该语言的 context
     */
    public static Context attachBaseContext(Context context, int lan) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(getLocale(lan));
        return context.createConfigurationContext(config);
    }
}
