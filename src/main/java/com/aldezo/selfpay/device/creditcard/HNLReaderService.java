/*
 * Drives a card reader behind an HTTP bridge with a timer that ticks once a second after a 3 s
 * delay. A tick does nothing unless the currency preference is HNL and the reader port, reader IP
 * and local IP are all set. Otherwise it sends one GET to port 900, chosen by status: open when 0,
 * sale when 1 with an amount pending, close when 2. ReaderResponeListener updates status and
 * clears the amounts based on the reply's ecode, so open, close and reopen follow each other
 * across ticks.
 */
package com.aldezo.selfpay.device.creditcard;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.NetUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class HNLReaderService extends Service {

    private static final String TAG = "HNLReaderService";

    private Timer timer;
    /**
     * Written by the reply listener and by reConnect. Only a successful open sets it to 1.
     */
    private int status = 0; //0 未打开 1 已经打开 2 需要关闭

    /**
     * Holds the amount in hundredths. The sale request is sent on every tick while this is above
     * zero, until a reply with ecode 0 clears it.
     */
    private int amount = 0;
    private int taxAmount = 0;


    public void payAmount(double payAmount, double taxAmount) {
        // Rounded to the nearest hundredth, so 0.29 (28.999... hundredths as a double) becomes 29.
        this.amount = (int) Math.round(payAmount * 100);
        this.taxAmount = (int) Math.round(taxAmount * 100);
    }

    /**
     * Forces a close on the next tick. After the close reply, status returns to 0 and the
     * following tick reopens the reader. Clearing the amounts drops any sale that has not been
     * confirmed.
     */
    public void reConnect() {
        status = 2;
        amount = 0;
        taxAmount = 0;

    }

    public class MyBinder extends Binder {
        public HNLReaderService getService() {
            return HNLReaderService.this;
        }
    }

    private TimerTask task = new TimerTask() {
        public void run() {

            try {

                // The preference is checked on every tick, so changing it pauses or resumes the
                // reader without restarting the timer.
                if (SPUtils.getInstance().getInt("currency_symbol", 0) != Currency.HNL.code()) {
                    return;
                }

                String port = SPUtils.getInstance().getString("creditCardReaderPort", "");
                String ip = SPUtils.getInstance().getString("creditCardReaderIP", "");
                String localIp = NetUtils.getIPAddress(BaseApplication.getContext());
                if (TextUtils.isEmpty(port) || TextUtils.isEmpty(ip) || TextUtils.isEmpty(localIp)) {
                    return;
                }

                // Status changes only in the listener, so a tick that fires before the reply
                // arrives sends the same request again.
                if (status == 0) {//打开

                    Bundle bundle = new Bundle();
                    bundle.putString("action", "/hnlReader/open");
                    // The callback points at the local address on port 9000, which is passed to
                    // the bridge as the sale result address.
                    bundle.putString("callback", "http://" + localIp + ":9000/hnlReader/saleResult");
                    bundle.putString("port", port);
                    bundle.putString("buadrate", "57600");
                    RequestManager requestManager = new RequestManager();
                    requestManager.doGetRequest("http://" + ip + ":900", bundle, new ReaderResponeListener( 1));

                } else if (status == 1&&amount>0) {
                    //收钱
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "/hnlReader/saleData");
                    // Sent as whole hundredths: payAmount(12.5, 0) gives amount 1250 and taxAmount
                    // 0.
                    bundle.putString("amount", String.valueOf(amount));
                    bundle.putString("taxAmount", String.valueOf(taxAmount));

                    RequestManager requestManager = new RequestManager();
                    requestManager.doGetRequest("http://" + ip + ":900", bundle, new ReaderResponeListener( 3));

                } else if (status == 2) {//关闭读刷器

                    Bundle bundle = new Bundle();
                    bundle.putString("action", "/hnlReader/close");

                    RequestManager requestManager = new RequestManager();
                    requestManager.doGetRequest("http://" + ip + ":900", bundle, new ReaderResponeListener( 2));

                }


            } catch (Exception e) {
            }

        }
    };

    @Override
    public void onCreate() {  //只有在第一次创建时候调用
        super.onCreate();
        startTimer();
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    private MyBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 3000, 1000);
        }
    }

    private void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {

        }


        // A TimerTask can be scheduled only once, so this instance cannot run again after
        // onDestroy.
        try {
            if (task != null) {
                task.cancel();
            }
        } catch (Exception e) {

        }
    }

    public class ReaderResponeListener extends BaseServiceHttpListener<JSONObject> {

        /**
         * 1--打开读卡器
         * 2--关闭读卡器
         * 3--付款
         */
        private int action;

        public ReaderResponeListener(int action) {
            this.action = action;
        }

        @Override
        public void onFail() {
            // Only close failures are logged. A failed open or sale leaves status unchanged, so
            // later ticks retry it.
            if (action == 2) {
                Logcat.sendLog(TAG, "request fail action=" + action);
            }
        }

        @Override
        public void onSuccess(JSONObject bodyJson) {
            if (bodyJson != null) {
                Logcat.i("BaseHttpListener", "ReaderResponeListener: " + bodyJson.toJSONString());
                Integer ecode = bodyJson.getInteger("ecode");
                if (ecode != null) {

                    String port = SPUtils.getInstance().getString("creditCardReaderPort", "");
                    String ip = SPUtils.getInstance().getString("creditCardReaderIP", "");

                    if (action == 1) {//打开
                        // For an open, ecode 0 enables sales, and ecode 1 leads to a close and
                        // then a reopen. Any other code leaves status at 0, so the open is
                        // retried.
                        if (ecode == 0) {
                            Logcat.sendLog(TAG, "open pos reader " + ip + "-->" + port + " successful");
                            status = 1;
                        } else if (ecode == 1) {
                            Logcat.sendLog(TAG, "open pos reader " + ip + "-->" + port + " fail");
                            status = 2;
                        }

                    } else if (action == 2) {//关闭读刷器

                        // A close that does not return 0 keeps status at 2, so the close is sent
                        // again on the next tick.
                        if (ecode == 0) {
                            status = 0;
                        }

                    } else if (action == 3) {//收钱

                        // Clearing the amounts stops further sale requests. Status stays 1, ready
                        // for the next payAmount.
                        if (ecode == 0) {
                            amount=0;
                            taxAmount=0;
                        }

                    }

                } else {
                    if (action == 2) {
                        Logcat.sendLog(TAG, "request fail action=" + action);
                    }
                }

            } else {
                if (action == 2) {
                    Logcat.sendLog(TAG, "request fail action=" + action);
                }
            }

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onStart() {

        }
    }


}
