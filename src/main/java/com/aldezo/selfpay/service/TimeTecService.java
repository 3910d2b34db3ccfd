/*
 * Runs a background service that, every 10 seconds once enabled, talks to a parking management API
 * and a payment gateway, with each job keeping its own last-run time so it fires less often than
 * the tick. On each tick it sends a heartbeat with a cash-box status, fetches tariffs hourly,
 * uploads one unsent charge record and handles one pending void order. Void orders go through two
 * chained requests: a query whose listener then sends the void using the returned rrn, with both
 * listeners marking the order done in the repo. The service also posts an alarm on the EventBus
 * when a cash or coin count passes its limit.
 */
package com.aldezo.selfpay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.VoidOrder;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.db.repo.VoidOrderRepo;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.http.AmpersAndPayAPI;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.TimeTecAPI;
import com.aldezo.selfpay.http.timetec.TimeTecGetTariffsResponeListener;
import com.aldezo.selfpay.http.timetec.TimeTecHeartResponeListener;
import com.aldezo.selfpay.http.timetec.UpdateTxnPaymentResponeListener;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Started-only service; the timer thread does all the work, and the listeners below run on the
 * request callbacks.
 */
public class TimeTecService extends Service {
    private static final String TAG = "TimeTecService";
    /**
     * Tick period in milliseconds; the per-job intervals are only checked at this granularity.
     */
    private static final long PERIOD_TIMER_TASK = 10000;

    /**
     * Status sent with every heartbeat; kept across ticks but reassigned on each heartbeat run.
     */
    private String statuMsg = "";
    private int statuCode = 0;

    public TimeTecService() {
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        // The token is cleared at startup, so the tariff and upload jobs, which need a non-empty
        // token, wait until a token is stored again under api_token.
        SPUtils.getInstance().putString("api_token", "");
        startTimer();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        stopTimer();

        super.onDestroy();
    }

    private Timer timer;
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // First run 3 s after creation, then every PERIOD_TIMER_TASK ms on the timer's own
            // thread.
            timer.schedule(task, 3000, PERIOD_TIMER_TASK);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Timestamps in epoch milliseconds; zero means the job has not run since the service was
     * created.
     */
    private long last_heart_time = 0;
    private long last_getTariffs_time = 0;
    private long last_uploadChargeLog_time = 0;

    /**
     * Handles the txnQuery reply for one void order and, when the transaction is found, chains the
     * txnVoid request.
     */
    public class TxnQuerytResponeListener extends BaseServiceHttpListener<JSONObject> {
        VoidOrder voidOrder;

        public TxnQuerytResponeListener(VoidOrder voidOrder) {
            this.voidOrder = voidOrder;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(JSONObject res) {
            if (res != null) {
                Logcat.sendLog("BaseHttpListener", res.toJSONString());
                // A missing or non-numeric respCode makes parseInt throw inside this callback.
                int respCode = Integer.parseInt(res.getString("respCode"));
                if (respCode == 0) {
                    String rrn = res.getString("rrn");

                    //----------------------------------------------------------------------------
                    String mid = SPUtils.getInstance().getString("api_mid", "");
                    String tid = SPUtils.getInstance().getString("api_tid", "");
                    String key = SPUtils.getInstance().getString("api_paykey", "");
                    //----------------------------------------------------------------------------

                    JSONObject jsonObject = JSONObject.parseObject(voidOrder.getDataParam());
                    String refNum = jsonObject.getString("refNum");

                    // The rrn from the query reply and the refNum stored with the order together
                    // identify the transaction to void.
                    JSONObject txnVoid = AmpersAndPayAPI.txnVoid(mid, tid, refNum, rrn);

                    new RequestManager().doPost(AmpersAndPayAPI.PAY_URL,
                            "txnVoid",
                            AmpersAndPayAPI.getSha256Str(txnVoid.toJSONString() + key),
                            txnVoid.toJSONString(),
                            new TxnVoidtResponeListener(voidOrder));
                } else {
                    // Any non-zero respCode closes the order without a void request, so it is not
                    // queried again.
                    voidOrder.setStatu(1);
                    VoidOrderRepo.getInstance().update(voidOrder);
                }
            }
        }

        @Override
        public void onFail() {

        }

        @Override
        public void onCompleted() {

        }
    }

    /**
     * Marks the void order done as soon as any non-null reply arrives, whatever its content.
     */
    public class TxnVoidtResponeListener extends BaseServiceHttpListener<JSONObject> {
        VoidOrder voidOrder;

        public TxnVoidtResponeListener(VoidOrder voidOrder) {
            this.voidOrder = voidOrder;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(JSONObject res) {
            if (res != null) {
                Logcat.sendLog("BaseHttpListener", res.toJSONString());
                voidOrder.setStatu(1);
                VoidOrderRepo.getInstance().update(voidOrder);
            }
        }

        @Override
        public void onFail() {

        }

        @Override
        public void onCompleted() {

        }
    }

    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            // All jobs are skipped unless the build is configured with CUSTOM equal to 1.
            if (Constants.CUSTOM != 1) {
                return;
            }
            //----------------------------------------------------------------------------
            String apiBaseUrl = SPUtils.getInstance().getString("api_url", "https://pmsapi.parking.example");
            String api_username = SPUtils.getInstance().getString("api_username", "");
            String api_password = SPUtils.getInstance().getString("api_password", "");
            // Without a base URL, username and password none of the four jobs runs on this tick.
            if (!TextUtils.isEmpty(apiBaseUrl) && !TextUtils.isEmpty(api_username) && !TextUtils.isEmpty(api_password)) {
                long currentTimeMillis = System.currentTimeMillis();
                //----------------------------------------------------------------------------
                String apiToken = SPUtils.getInstance().getString("api_token", "");
                String apiBuildingId = SPUtils.getInstance().getString("api_buildingId", "");
                //----------------------------------------------------------------------------

                //心跳，默认每分钟一次
                int heart_interval = SPUtils.getInstance().getInt("api_heart_interval", 60);
                // Because the check happens only on ticks, the real period is longer than the
                // setting: with 60 s, a heartbeat at 3000 ms is not resent at 63000 (difference
                // not above 60000) but at 73000, so about every 70 s.
                if (currentTimeMillis - last_heart_time > heart_interval * 1000L) {
                    last_heart_time = currentTimeMillis;
                    //状态 code=0：正常；code=1：钱箱满，请拿走零钱
                    try {
                        // Denomination counts are stored as JSON; when absent, a default CashDenom
                        // is used for the comparison.
                        String cashDenomination = SPUtils.getInstance().getString("cashDenomination", null);
                        CashDenom cashDenom = new CashDenom();
                        if (!TextUtils.isEmpty(cashDenomination)) {
                            cashDenom = JSONObject.parseObject(cashDenomination, CashDenom.class);
                        }
                        String coinDenomination = SPUtils.getInstance().getString("coinDenomination", null);
                        CashDenom coinDenom = new CashDenom();
                        if (!TextUtils.isEmpty(coinDenomination)) {
                            coinDenom = JSONObject.parseObject(coinDenomination, CashDenom.class);
                        }
                        int alarm_cash = SPUtils.getInstance().getInt("ALARM_CASH", 500);
                        int alarm_coin = SPUtils.getInstance().getInt("ALARM_COIN", 1000);
                        // Status is 0 only when neither count is over its limit.
                        if (cashDenom.getNumber() <= alarm_cash && coinDenom.getNumber() <= alarm_coin) {
                            statuMsg = "";
                            statuCode = 0;
                        } else {
                            // Cash is checked after coin, so when both are full the cash message
                            // wins: cash 600 over 500 and coin 1200 over 1000 send "Cash full".
                            if (coinDenom.getNumber() > alarm_coin) {
                                statuMsg = "Coin full, Please take money!";
                                statuCode = 1;
                            }
                            if (cashDenom.getNumber() > alarm_cash) {
                                statuMsg = "Cash full, Please take money!";
                                statuCode = 1;
                            }
                        }

                        int tariffId = SPUtils.getInstance().getInt("api_tariff_id", 0);

                        // The heartbeat is sent even while the token is empty.
                        new RequestManager().doPost(apiBaseUrl + TimeTecAPI.url_heart,
                                TimeTecAPI.heart(statuMsg, statuCode, 1, tariffId),
                                apiToken,
                                new TimeTecHeartResponeListener());

                        // The alarm is raised on every heartbeat for as long as a box stays over
                        // its limit.
                        if (statuCode != 0) {
                            EventBus.getDefault().post(new AlarmEvent(statuCode, statuMsg));
                        }
                    } catch (Exception e) {
                        Logcat.e(TAG, "heartbeat: " + e);
                    }
                }

                //查询计费规则在线更新，默认每60分钟执行一次
                try {
                    int getTariff_interval = SPUtils.getInstance().getInt("api_getTariffs_interval", 60);
                    // The first tick after start always fetches; after that, the default of 60
                    // means a gap over 3,600,000 ms.
                    if (last_getTariffs_time == 0 || currentTimeMillis - last_getTariffs_time > (getTariff_interval * 60 * 1000L)) {
                        if (!TextUtils.isEmpty(apiBuildingId) && !TextUtils.isEmpty(apiToken)) {
                            // The timestamp is set only when the building id and token exist, so a
                            // missing token makes the fetch retry on each tick rather than waiting
                            // an hour.
                            last_getTariffs_time = currentTimeMillis;
                            // The last known tariff update time goes to the listener so it can
                            // compare it with the server's tariffs.
                            long updateTime = SPUtils.getInstance().getLong("api_tariff_updateTime", 0L);
                            new RequestManager().doGet(apiBaseUrl + TimeTecAPI.url_getTariffs + "/" + apiBuildingId,
                                    apiToken,
                                    new TimeTecGetTariffsResponeListener(updateTime));
                        }
                    }
                } catch (Exception e) {
                    Logcat.e(TAG, e.getMessage());
                }

                //上传缴费单信息
                try {
                    // Only one record with upload state 0 is handled per tick; a backlog drains at
                    // one record per 10 s.
                    ChargeRecord chargeRecord = ChargeRecordRepo.getInstance().findByExtUploadState(0);
                    if (chargeRecord != null) {
                        if (chargeRecord.getNeedMoney() > 0) {
                            JSONObject updateTxnPayment = TimeTecAPI.updateTxnPayment(chargeRecord);
                            if (!TextUtils.isEmpty(apiBuildingId) && !TextUtils.isEmpty(apiToken)
                                    && !TextUtils.isEmpty(apiBaseUrl) && updateTxnPayment != null) {
                                Logcat.sendLog(TAG, updateTxnPayment.toString()
                                        + ",id=" + chargeRecord.getId()
                                        + ",ext=" + chargeRecord.getExtData());
                                // The upload state is not changed here; the listener gets the
                                // record id for that.
                                new RequestManager().doPost(apiBaseUrl + TimeTecAPI.url_updateTxnPayment,
                                        updateTxnPayment,
                                        apiToken,
                                        new UpdateTxnPaymentResponeListener(chargeRecord.getId()));
                            }
                        } else {
                            //免费时无需上传服务端，直接标记为已上传
                            chargeRecord.setExtUploadState(1);
                            ChargeRecordRepo.getInstance().update(chargeRecord);
                        }
                    } else {
                        // Logged on every tick when nothing is pending.
                        Logcat.sendLog(TAG, "records count = " + ChargeRecordRepo.getInstance().count());
                    }
                } catch (Exception e) {
                    Logcat.e(TAG, e.getMessage());
                }

                //查询未处理的撤销订单，查询成功后再撤销交易
                try {
                    // One pending order per tick; the query is sent first so the void uses the
                    // gateway's rrn for the transaction.
                    VoidOrder voidOrder = VoidOrderRepo.getInstance().findByStatu(0);
                    if (voidOrder != null) {
                        JSONObject jsonObject = JSONObject.parseObject(voidOrder.getDataParam());

                        String mid = SPUtils.getInstance().getString("api_mid", "");
                        String tid = SPUtils.getInstance().getString("api_tid", "");
                        String key = SPUtils.getInstance().getString("api_paykey", "");

                        // The refNum comes from the JSON stored with the order when it was
                        // created.
                        JSONObject txnQuery = AmpersAndPayAPI.txnQuery(mid, tid, jsonObject.getString("refNum"));

                        new RequestManager().doPost(AmpersAndPayAPI.PAY_URL,
                                "txnQuery",
                                AmpersAndPayAPI.getSha256Str(txnQuery.toJSONString() + key),
                                txnQuery.toJSONString(),
                                new TxnQuerytResponeListener(voidOrder));
                    }
                } catch (Exception e) {
                    Logcat.e(TAG, e.getMessage());
                }
            }
        }
    };

    @Subscribe
    public void onCmdEvent(CmdEvent event) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
