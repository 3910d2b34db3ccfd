/*
 * Runs in the background as an unbound service with two java.util.Timer threads. One is a
 * one-second tick that advances the shared DateUtils clock and posts a TIME event. The other is a
 * ten-second task that reports hardware status to the server and uploads pending charge records
 * one at a time. The heartbeat reply sets the clock and may trigger downloads of device and charge
 * configuration, whose listeners overwrite SPUtils preferences and replace whole repository
 * tables. Upload replies mark a record as uploaded and may give it a locally numbered tax receipt.
 * The alarm status fields carry over between heartbeat runs.
 */
package com.aldezo.selfpay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ApsAdvertisingRepo;
import com.aldezo.selfpay.db.repo.CardPayRuleRepo;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.db.repo.ChargeSchemeRepo;
import com.aldezo.selfpay.db.repo.DiscountRepo;
import com.aldezo.selfpay.db.repo.GarageRepo;
import com.aldezo.selfpay.db.repo.HolidayRepo;
import com.aldezo.selfpay.db.repo.PassageRepo;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayCfgBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeCfgBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeResultBean;
import com.aldezo.selfpay.http.bean.SelfpayHeartBean;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 数据更新服务
 */
public class CoreService extends Service {
    private static final String TAG = "CoreService";

    /**
     * Runs the heartbeat task and is null while stopped; the null check in startTimer keeps a
     * second call from creating a second Timer.
     */
    private Timer timer;
    private Timer clockTimer;// the one-second clock tick, cancelled in onDestroy
    /**
     * Heartbeat interval of 10 000 ms; the first run comes 3 s after the timer starts.
     */
    private static final long PERIOD_TIMER_TASK = 1000L * 10;
    /**
     * Written by the timer thread and kept between runs; both reset only when neither the cash nor
     * the coin count is over its threshold.
     */
    private String statuMsg = "";// 反馈到服务器的当前硬件状态信息
    private int statuCode = 0;// 反馈到服务器的当前硬件状态代码 0:正常；1:报警

    /**
     * Registration comes before the timers start so events raised by them reach this subscriber;
     * the clock tick first fires 3 s after creation and then every 1000 ms on its own thread.
     */
    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        startTimer();
        //毫秒递增刷新
        clockTimer = new Timer();
        clockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The clock only advances once a heartbeat reply has set it above zero; if a reply
                // sets it to T, three ticks later it reads T + 3000.
                if (DateUtils.currentTimeMillis > 0L) {
                    DateUtils.currentTimeMillis += 1000L;
                }
                // Posted every second, even before the clock has been set by a heartbeat.
                EventBus.getDefault().post(new OptEvent(OptEvent.TIME));
            }
        }, 3000L, 1000L);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Timer.cancel lets a run already in progress finish but schedules no more, so a heartbeat
        // under way may still send its request after this.
        EventBus.getDefault().unregister(this);
        stopTimer();
        clockTimer.cancel();
        super.onDestroy();
    }

    /**
     * Returning null means the service cannot be bound and runs only while started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe
    public void onCmdEvent(CmdEvent cmd) {
    }

    /**
     * 启动定时器，用于心跳、上传支付结果
     */
    private void startTimer() {
        // The same TimerTask instance is always passed here, and a TimerTask can be scheduled only
        // once, so starting again after stopTimer throws IllegalStateException instead of
        // resuming.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 3000L, PERIOD_TIMER_TASK);
        }
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        // Clearing the field lets startTimer build a new Timer, since a cancelled one cannot be
        // reused.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the Timer thread every 10 s; each run sends one heartbeat and at most one charge
     * upload.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            try {
                // Until a server address is set, no heartbeat or upload is sent and the alarm
                // state from the previous run is kept.
                if (TextUtils.isEmpty(JsonAPI.SERVER_IP)) {
                    return;
                }
                // 检查硬币钞票计数，如果达到报警值，则后台日志描述信息，并反馈到服务器的业务状态信息上
                String cashDenomJson = SPUtils.getInstance().getString("cashDenomination", null);
                // When no count has been stored, this freshly constructed CashDenom is what gets
                // compared against the threshold.
                CashDenom cashDenom = new CashDenom();
                if (!TextUtils.isEmpty(cashDenomJson)) {
                    cashDenom = JSONObject.parseObject(cashDenomJson, CashDenom.class);
                }
                String coinDenomJson = SPUtils.getInstance().getString("coinDenomination", null);
                CashDenom coinDenom = new CashDenom();
                if (!TextUtils.isEmpty(coinDenomJson)) {
                    coinDenom = JSONObject.parseObject(coinDenomJson, CashDenom.class);
                }
                // Thresholds are read on every run, so a changed ALARM_CASH or ALARM_COIN
                // preference takes effect at the next heartbeat.
                int alarmCash = SPUtils.getInstance().getInt("ALARM_CASH", 500); // 默认500
                int alarmCoin = SPUtils.getInstance().getInt("ALARM_COIN", 1000); // 默认1000

                // The comparison is strict: with the default threshold of 500, a cash count of 500
                // is not an alarm but 501 is.
                if (cashDenom.getNumber() > alarmCash || coinDenom.getNumber() > alarmCoin) {
                    if (coinDenom.getNumber() > alarmCoin) {
                        Logcat.sendLog(TAG, "Cash denom: " + coinDenomJson);
                        statuMsg = "Coin full, Please take money!";
                        statuCode = 1;
                    }
                    // Coin is checked first and cash second, so when both are over, the cash
                    // message overwrites the coin one; cash 600 against 500 and coin 1200 against
                    // 1000 reports the cash-full message with code 1.
                    if (cashDenom.getNumber() > alarmCash) {
                        Logcat.sendLog(TAG, "Cash denom: " + cashDenomJson);
                        statuMsg = "Cash full, Please take money!";
                        statuCode = 1;
                    }
                } else {
                    statuMsg = "";
                    statuCode = 0;
                }
                (new RequestManager()).doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.heart(statuMsg, statuCode), new HeartResponeListener());
                // AlarmEvent is posted every 10 s, code 0 too, so that the home screen's alarm
                // dialog goes when the alarm clears.
                EventBus.getDefault().post(new AlarmEvent(statuCode, statuMsg));

                // Only one record with upload state 0 is sent per run. It keeps state 0 until a
                // successful reply sets it to 1, so a failed upload is sent again on a later run,
                // and pending records go out at one per 10 s.
                final ChargeRecord chargeRecord = ChargeRecordRepo.getInstance().findByUploadState(0);
                if (chargeRecord != null) {
                    Logcat.sendLog(TAG, chargeRecord.toString());

                    (new RequestManager()).doPostRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.chargeResult(chargeRecord), new ChargeResultResponeListener(chargeRecord));
                }
            } catch (Exception e) {
                // Catching here stops an exception in one run from ending the Timer thread, which
                // would halt every later heartbeat and upload.
                Logcat.e(TAG, "heartbeat/upload: " + e);
            }
        }
    };

    /**
     * Keeps the record that was sent so the reply can be written back onto it; a new listener is
     * created for each upload.
     */
    public class ChargeResultResponeListener extends BaseServiceHttpListener<SelfpayChargeResultBean> {
        private ChargeRecord chargeRecord;

        public ChargeResultResponeListener(ChargeRecord chargeRecord) {
            this.chargeRecord = chargeRecord;
        }

        @Override
        public void onStart() {
        }

        /**
         * A failed upload is only logged; the record is not saved, so its upload state stays 0.
         */
        @Override
        public void onFail() {
            Logcat.sendLog(TAG, "ChargeResultResponeListener onFail");
        }

        @Override
        public void onCompleted() {
        }

        /**
         * Logs the HTTP status, then leaves the rest of the handling to the base listener.
         */
        @Override
        public void onCompleted(int statusCode) {
            Logcat.sendLog(TAG, "ChargeResultResponeListener statusCode=" + statusCode);
            super.onCompleted(statusCode);
        }

        @Override
        public void onSuccess(SelfpayChargeResultBean selfpayChargeResultBean) {
            // With a null body nothing is saved, so the record is sent again like a failed upload.
            if (selfpayChargeResultBean != null) {
                Logcat.sendLog("BaseHttpListener", "cardNo=" + chargeRecord.getCardNo() + " " + selfpayChargeResultBean.toString());
                // The server's order and tax numbers are copied first; the tax number may be
                // replaced just below.
                chargeRecord.setOrderNo(selfpayChargeResultBean.getOrderNo());
                chargeRecord.setTaxNo(selfpayChargeResultBean.getTaxNo());
                chargeRecord.setUploadState(1);

                // 非PEN币种且有税额时，由本机分配发票流水号
                if (SPUtils.getInstance().getInt("currency_symbol", 0) != Currency.PEN.code() && chargeRecord.getTaxMoney() > 0) {
                    long taxNo = TextUtils.getTaxNo(1);
                    if (taxNo > 0) {
                        chargeRecord.setTaxNo(taxNo);
                        // The stored counter moves to the next number: if getTaxNo returns 1005,
                        // the record gets 1005 and taxNo is saved as 1006. A later configuration
                        // download overwrites this preference with the server's value.
                        SPUtils.getInstance().putLong("taxNo", taxNo + 1);
                        String taxPrefix = SPUtils.getInstance().getString("taxPrefix", "");
                        // 反馈到服务器
                        (new RequestManager()).doPostRequest(JsonAPI.BASE_REQUEST_URL,
                                JsonAPI.updateTax(chargeRecord.getOrderNo(), chargeRecord.getTaxNo(), taxPrefix, ""), new UpdateTaxNoResponeListener());
                    }
                }
                // Saving comes last so that the upload state, order number and any locally
                // assigned tax number reach the database together.
                ChargeRecordRepo.getInstance().update(chargeRecord);
            }
        }
    }

    /**
     * Every callback is empty, so the reply to the tax-number update is ignored and nothing is
     * retried.
     */
    public class UpdateTaxNoResponeListener extends BaseServiceHttpListener<SelfpayChargeResultBean> {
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
        public void onSuccess(SelfpayChargeResultBean selfpayChargeResultBean) {
        }
    }

    /**
     * Handles the charge-configuration download, which is requested when a heartbeat reply sets
     * downloadChargeCfg to 1.
     */
    public class ChargeCfgResponeListener extends BaseServiceHttpListener<SelfpayChargeCfgBean> {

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
        public void onSuccess(SelfpayChargeCfgBean selfpayChargeCfgBean) {
            // Each table is cleared and then refilled from the reply, so it ends up holding only
            // the server's list rather than a merge with older rows.
            if (selfpayChargeCfgBean != null) {
                // 更新折扣配置
                DiscountRepo.getInstance().deleteAll();
                DiscountRepo.getInstance().save(selfpayChargeCfgBean.getDiscounts());

                // 更新假日配置
                HolidayRepo.getInstance().deleteAll();
                HolidayRepo.getInstance().save(selfpayChargeCfgBean.getHolidays());

                // 更新收费配置
                ChargeSchemeRepo.getInstance().deleteAll();
                ChargeSchemeRepo.getInstance().save(selfpayChargeCfgBean.getSchemes());

                CardPayRuleRepo.getInstance().deleteAll();
                CardPayRuleRepo.getInstance().save(selfpayChargeCfgBean.getDelayRules());
            }
        }
    }

    /**
     * Handles the device-configuration download; each value is written to the SPUtils preference
     * under the key shown, replacing what was there.
     */
    public class CfgResponeListener extends BaseServiceHttpListener<SelfpayCfgBean> {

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
        public void onSuccess(SelfpayCfgBean selfpayCfgBean) {
            if (selfpayCfgBean != null) {
                // Any exception is logged and the remaining writes are abandoned; preferences and
                // tables written before that point keep their new values.
                try {
                    SPUtils.getInstance().putLong("deviceId", selfpayCfgBean.getDeviceId());
                    SPUtils.getInstance().putString("deviceName", selfpayCfgBean.getDeviceName());
                    SPUtils.getInstance().putString("qrcode", selfpayCfgBean.getQrcode());
                    SPUtils.getInstance().putString("parkName", selfpayCfgBean.getParkName());
                    SPUtils.getInstance().putString("parkAddr", selfpayCfgBean.getParkAddr());
                    // When Constants.CUSTOM is 1, currency, tax inclusion and tax rate are not
                    // taken from the server, so the locally set values stay.
                    if (Constants.CUSTOM != 1) {
                        SPUtils.getInstance().putString("currency", selfpayCfgBean.getCurrency());
                        SPUtils.getInstance().putInt("doesItIncludeTaxes", selfpayCfgBean.getDoesItIncludeTaxes());
                        SPUtils.getInstance().putFloat("taxRate", (float) selfpayCfgBean.getTaxRate());
                    }

                    SPUtils.getInstance().putLong("taxRangeMin", selfpayCfgBean.getTaxRangeMin());
                    SPUtils.getInstance().putLong("taxRangeMax", selfpayCfgBean.getTaxRangeMax());
                    SPUtils.getInstance().putString("taxPrefix", selfpayCfgBean.getTaxPrefix());

                    SPUtils.getInstance().putLong("personalTaxRangeMin", selfpayCfgBean.getPersonalTaxRangeMin());
                    SPUtils.getInstance().putLong("personalTaxRangeMax", selfpayCfgBean.getPersonalTaxRangeMax());
                    SPUtils.getInstance().putString("personalTaxPrefix", selfpayCfgBean.getPersonalTaxPrefix());

                    SPUtils.getInstance().putInt("taxLen", selfpayCfgBean.getTaxLen());
                    // These reset the local tax-number counters, including the one advanced after
                    // each taxed upload, to the server's values.
                    SPUtils.getInstance().putLong("taxNo", selfpayCfgBean.getTaxNo());
                    SPUtils.getInstance().putLong("personalTaxNo", selfpayCfgBean.getPersonalTaxNo());
                    SPUtils.getInstance().putInt("taxMode", selfpayCfgBean.getTaxMode());

                    SPUtils.getInstance().putString("tax_key", selfpayCfgBean.getApiTaxKey());
                    SPUtils.getInstance().putString("tax_token", selfpayCfgBean.getApiTaxToken());
                    SPUtils.getInstance().putString("tax_url", selfpayCfgBean.getApiTaxUrl());
                    SPUtils.getInstance().putInt("cardPwd", selfpayCfgBean.getCardPwd());
                    SPUtils.getInstance().putInt("icSector", selfpayCfgBean.getIcSector());
                    SPUtils.getInstance().putInt("stayTime", selfpayCfgBean.getStayTime());
                    SPUtils.getInstance().putInt("defaultCarType", selfpayCfgBean.getDefaultCarType());
                    SPUtils.getInstance().putInt("tempUseDefaultCarType", selfpayCfgBean.getTempUseDefaultCarType());
                    SPUtils.getInstance().putInt("icUsedId", selfpayCfgBean.getIcUsedId());
                    SPUtils.getInstance().putInt("feeMode", selfpayCfgBean.getFeeMode());
                    SPUtils.getInstance().putInt("ignoreFreeTime", selfpayCfgBean.getIgnoreFreeTime());
                    SPUtils.getInstance().putInt("startSection", selfpayCfgBean.getStartSection());

                    SPUtils.getInstance().putString("ticketTitleInfo", selfpayCfgBean.getTicketTitleInfo());
                    SPUtils.getInstance().putString("ticketTitleInfo1", selfpayCfgBean.getTicketTitleInfo1());
                    SPUtils.getInstance().putString("ticketTitleInfo2", selfpayCfgBean.getTicketTitleInfo2());
                    SPUtils.getInstance().putString("ticketTitleInfo3", selfpayCfgBean.getTicketTitleInfo3());
                    SPUtils.getInstance().putString("ticketTitleInfo4", selfpayCfgBean.getTicketTitleInfo4());
                    SPUtils.getInstance().putString("keySn", selfpayCfgBean.getKeySn());
                    SPUtils.getInstance().putString("keyTaxNo", selfpayCfgBean.getKeyTaxNo());
                    SPUtils.getInstance().putString("keyTaxCustomerRUC", selfpayCfgBean.getKeyTaxCustomerRUC());
                    SPUtils.getInstance().putString("keyTaxCustomerName", selfpayCfgBean.getKeyTaxCustomerName());

                    SPUtils.getInstance().putString("keyCardNo", selfpayCfgBean.getKeyCardNo());
                    SPUtils.getInstance().putString("keyPlate", selfpayCfgBean.getKeyPlate());
                    SPUtils.getInstance().putString("keyChargeType", selfpayCfgBean.getKeyChargeType());
                    SPUtils.getInstance().putString("keyCarType", selfpayCfgBean.getKeyCarType());
                    SPUtils.getInstance().putString("keyPaymentDevice", selfpayCfgBean.getKeyPaymentDevice());
                    SPUtils.getInstance().putString("keyEntryTime", selfpayCfgBean.getKeyEntryTime());
                    SPUtils.getInstance().putString("keyPayTime", selfpayCfgBean.getKeyPayTime());
                    SPUtils.getInstance().putString("keyStayTimeLen", selfpayCfgBean.getKeyStayTimeLen());
                    SPUtils.getInstance().putString("keyCashier", selfpayCfgBean.getKeyCashier());
                    SPUtils.getInstance().putString("keyAmount", selfpayCfgBean.getKeyAmount());
                    SPUtils.getInstance().putString("keyPreTaxAmount", selfpayCfgBean.getKeyPreTaxAmount());
                    SPUtils.getInstance().putString("keySST", selfpayCfgBean.getKeySST());
                    SPUtils.getInstance().putString("keyTax", selfpayCfgBean.getKeyTax());
                    SPUtils.getInstance().putString("keyTax1", selfpayCfgBean.getKeyTax1());
                    SPUtils.getInstance().putString("keyTax2", selfpayCfgBean.getKeyTax2());
                    SPUtils.getInstance().putString("keyTax3", selfpayCfgBean.getKeyTax3());
                    SPUtils.getInstance().putString("keyRounding", selfpayCfgBean.getKeyRounding());
                    SPUtils.getInstance().putString("keyDiscount", selfpayCfgBean.getKeyDiscount());
                    SPUtils.getInstance().putString("keyTotal", selfpayCfgBean.getKeyTotal());
                    SPUtils.getInstance().putString("keyPaid", selfpayCfgBean.getKeyPaid());
                    SPUtils.getInstance().putString("keyChange", selfpayCfgBean.getKeyChange());
                    SPUtils.getInstance().putString("keyBalance", selfpayCfgBean.getKeyBalance());
                    SPUtils.getInstance().putString("ticketBottomInfo", selfpayCfgBean.getTicketBottomInfo());
                    SPUtils.getInstance().putString("ticketBottomInfo1", selfpayCfgBean.getTicketBottomInfo1());
                    SPUtils.getInstance().putString("ticketBottomInfo2", selfpayCfgBean.getTicketBottomInfo2());
                    SPUtils.getInstance().putString("ticketBottomInfo3", selfpayCfgBean.getTicketBottomInfo3());
                    SPUtils.getInstance().putString("keyPrintTime", selfpayCfgBean.getKeyPrintTime());
                    SPUtils.getInstance().putString("paymentReceipt", selfpayCfgBean.getPaymentReceipt());
                    SPUtils.getInstance().putString("autopayLogo", selfpayCfgBean.getAutopayLogo());
                    SPUtils.getInstance().putString("snPrefix", selfpayCfgBean.getSnPrefix());


                    // 更新广告配置
                    ApsAdvertisingRepo.getInstance().deleteAll();
                    ApsAdvertisingRepo.getInstance().save(selfpayCfgBean.getBanner());

                    // 更新车库表
                    GarageRepo.getInstance().deleteAll();
                    GarageRepo.getInstance().save(selfpayCfgBean.getGarages());

                    // 更新通道表
                    PassageRepo.getInstance().deleteAll();
                    PassageRepo.getInstance().save(selfpayCfgBean.getPassages());

                    // Posted after the preferences and tables above are written, so subscribers
                    // that reload on CHANGE_CONFIG see the new values; the api_ keys below are
                    // only written after this event.
                    EventBus.getDefault().post(new OptEvent(OptEvent.CHANGE_CONFIG, 0.0));

                    //第三方接口配置
                    com.alibaba.fastjson.JSONObject apiparam = com.alibaba.fastjson.JSONObject.parseObject(selfpayCfgBean.getApiparam());
                    if (apiparam != null) {
                        String type = apiparam.getString("type");
                        // Only the type string shown, compared ignoring case, is handled; any
                        // other type stores nothing.
                        if ("timetec".equalsIgnoreCase(type)) {
                            com.alibaba.fastjson.JSONObject param = apiparam.getJSONObject("param");
                            if (param != null) {
                                String building = param.getString("buildingId");
                                // Each field is stored only when non-empty, so a missing or blank
                                // field keeps its earlier api_ value instead of clearing it.
                                if (!TextUtils.isEmpty(building)) {
                                    SPUtils.getInstance().putString("api_buildingId", building);
                                }
                                String url = param.getString("url");
                                if (!TextUtils.isEmpty(url)) {
                                    SPUtils.getInstance().putString("api_url", url);
                                }
                                String userName = param.getString("username");
                                if (!TextUtils.isEmpty(userName)) {
                                    SPUtils.getInstance().putString("api_username", userName);
                                }
                                String password = param.getString("password");
                                if (!TextUtils.isEmpty(password)) {
                                    SPUtils.getInstance().putString("api_password", password);
                                }
                                String tid = param.getString("tid");
                                if (!TextUtils.isEmpty(tid)) {
                                    SPUtils.getInstance().putString("api_tid", tid);
                                }
                                String mid = param.getString("mid");
                                if (!TextUtils.isEmpty(mid)) {
                                    SPUtils.getInstance().putString("api_mid", mid);
                                }
                                String paykey = param.getString("paykey");
                                if (!TextUtils.isEmpty(paykey)) {
                                    SPUtils.getInstance().putString("api_paykey", paykey);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logcat.sendLog("CfgResponeListener", "config load error:" + e.getMessage());
                }
            }

        }
    }

    /**
     * Handles each heartbeat reply; failures are ignored and the next run, 10 s later, sends a new
     * heartbeat.
     */
    public class HeartResponeListener extends BaseServiceHttpListener<SelfpayHeartBean> {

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
        public void onSuccess(SelfpayHeartBean selfpayHeartBean) {
            if (selfpayHeartBean != null) {
                SPUtils.getInstance().putFloat("timeZone", selfpayHeartBean.getTimeZone());
                // Setting the shared clock to the server time also starts the one-second tick
                // advancing it, because that tick only adds to a value above zero.
                DateUtils.currentTimeMillis = selfpayHeartBean.getTime();
                // Each flag equal to 1 starts its own download, and both can start from the same
                // reply.
                if (selfpayHeartBean.getDownloadCfg() == 1) {
                    (new RequestManager()).doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.cfg(), new CfgResponeListener());
                }

                if (selfpayHeartBean.getDownloadChargeCfg() == 1) {
                    (new RequestManager()).doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.chargeCfg(), new ChargeCfgResponeListener());
                }
            }
        }
    }
}
