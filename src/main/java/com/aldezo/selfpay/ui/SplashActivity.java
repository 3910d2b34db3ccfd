/*
 * Shows the splash screen with any configured logo and saves the screen's density, width and
 * height into SPUtils preferences. On each resume it schedules a two-second Timer that opens
 * MainActivity and finishes, unless the stored "listenData" value is positive. onPause cancels any
 * transition still pending, so each resume and pause pair leaves at most one scheduled.
 */
package com.aldezo.selfpay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.NetUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    ImageView iv_logo;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Density, width and height are stored under these keys each time the splash is created,
        // so later reads get the current display values.
        SPUtils.getInstance().putFloat("SCREEN_DENSITY", dm.density);
        SPUtils.getInstance().putInt("SCREEN_WIDTH", dm.widthPixels);
        SPUtils.getInstance().putInt("SCREEN_HEIGHT", dm.heightPixels);
        Logcat.i(getTAG(), "density=" + dm.density + ",scaleDensity=" + dm.scaledDensity + ",width=" + dm.widthPixels + ",height=" + dm.heightPixels + "," + "dm.xdpi=" + dm.xdpi);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);

        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        if (!TextUtils.isEmpty(logo)) {
            ImageLoaderUtils.loadImage(logo, iv_logo);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A positive "listenData" keeps the splash on screen with no timer; the default of 0 lets
        // it move on.
        if (SPUtils.getInstance().getInt("listenData", 0) > 0) {
            return;
        } else {
            toMainPage();
        }
    }

    @Override
    protected void onPause() {
        // A pause stops the pending transition (and the timer's thread); onResume schedules it
        // again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    /**
     * 2秒后进入主页面
     */
    private void toMainPage() {
        // The timer field is replaced on every call, and onPause clears it again.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's thread, not the main thread.
                Logcat.i(getTAG(), "ip=" + NetUtils.getIPAddress(BaseApplication.getContext()));
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing after starting MainActivity removes the splash, so Back won't return
                // to it.
                finish();
            }
        }, 2000);
    }

    @Override
    public String getTAG() {
        return "SplashActivity";
    }
}
