/*
 * Sends a heartbeat to a fixed remote endpoint 3 s after the service is created and then every
 * hour. When the reply's code is 0, the integer in its data field is stored under the listenData
 * preference for other code to read. The timer starts in onCreate and is cancelled in onDestroy,
 * and since onBind returns null the service runs only while started.
 */
package com.aldezo.selfpay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.util.SPUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 数据更新服务
 */
public class ListenService extends Service {
    private Timer timer;
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3 600 000.
     */
    private static final long PERIOD_TIMER_TASK = 1000L * 60 * 60;

    @Override
    public void onCreate() {
        startTimer();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 启动定时器，用于心跳
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 3000L, PERIOD_TIMER_TASK);
        }
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Exceptions are caught so that one failed run cannot end the Timer thread and stop the later
     * hourly heartbeats.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                (new RequestManager()).doPost("https://app.vendor.example/apis/openapi/dctrl/heart", JsonAPI.heart(), "", new HeartResponeListener());
            } catch (Exception e) {
            }
        }
    };

    public class HeartResponeListener extends BaseServiceHttpListener<JSONObject> {

        @Override
        public void onStart() {
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            // getIntValue yields 0 for a missing key, so a reply without a data field stores 0.
            if (jsonObject != null && jsonObject.getIntValue("code") == 0) {
                int listenData = jsonObject.getIntValue("data");
                SPUtils.getInstance().putInt("listenData", listenData);
            }
        }
    }
}
