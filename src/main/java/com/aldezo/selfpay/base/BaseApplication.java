/*
 * Application subclass that sets up process-wide state once at startup and exposes it through
 * static getters. onCreate stores the base context and the instance, then configures the image
 * loader, creates the ORMLite database helper and installs the crash handler. Below API 24 it also
 * applies the saved language, then starts an HTTP server on port 9000. The language is applied
 * again on every configuration change. It also carries a MainActivity reference and an operator
 * field for other classes.
 */
package com.aldezo.selfpay.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.aldezo.selfpay.db.DatabaseHelper;
import com.aldezo.selfpay.http.BaseHttpServer;
import com.aldezo.selfpay.ui.MainActivity;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.CrashHandler;
import com.aldezo.selfpay.util.LanUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.List;

/**
 * BaseApplication 是整个应用的应用级别，用来管理应用级的统一操作
 */
public class BaseApplication extends Application {
    /**
     * Null until onCreate runs, and then holds the base context rather than the application
     * context.
     */
    private static Context context;
    private static DatabaseHelper helper;

    public static Context getContext() {
        return context;
    }

    //获取当前Application实例
    public static BaseApplication getInstance() {
        return mInstance;
    }

    private static BaseApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getBaseContext();
        mInstance = this;
        initImageLoader(this);
        initORMLite();

        CrashHandler.getInstance().init(getApplicationContext());
        // On API 24 and above, the language is applied per activity through
        // BaseActivity.attachBaseContext instead.
        if (Build.VERSION.SDK_INT < 24) {
            LanUtils.changeLanguage(getContext(), SPUtils.getInstance().getInt("LANGUAGE", Constants.DEFAULT_LAN));
        }
        try {
            // No reference to the server is kept. If the constructor throws IOException, the
            // failure is only logged and startup continues.
            new BaseHttpServer(9000);
        } catch (IOException ioe) {
            Logcat.i("BaseApplication","HttpServer start fail");
        }
    }

    public String operator;
    /**
     * Never assigned in this class, so it stays null until something else sets it.
     */
    public static List<String> inhibits;

    public void playVoiceOnce() {
    }

    public void playVoiceError() {
    }

    public void stopVoiceError() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate loads
        // any classes.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The same "LANGUAGE" key and default are read here, so a system configuration change does
        // not undo the saved language.
        int lan = SPUtils.getInstance().getInt("LANGUAGE", Constants.DEFAULT_LAN);
        LanUtils.changeLanguage(BaseApplication.getContext(), lan);
    }

    /**
     * Sets up the ImageLoader singleton with five worker threads at priority NORM_PRIORITY - 2
     * (that is, 3). It keeps one cached size per image in memory, names disk-cache files by MD5
     * and runs the newest request first (LIFO).
     */
    public static void initImageLoader(Context context) {
        // 创建ImageLoader配置参数
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        //Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Called once from onCreate, so getDatabaseHelper returns null before then.
     */
    private void initORMLite() {
        //数据库的初始化
        Logcat.i("BaseApplication", "initORMLite");
        helper = new DatabaseHelper(BaseApplication.this);
    }

    public static DatabaseHelper getDatabaseHelper() {
        return helper;
    }
    /**
     * Stays null until setMainActivity is called.
     */
    private MainActivity mainActivity;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }
}
