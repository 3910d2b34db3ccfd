/*
 * Shows the outcome of a finished parking charge (ChargeRecord) or card recharge (RechargeRecord)
 * taken from the launching intent, prints its receipt, and closes itself after a countdown.
 * onCreate reads the extras, binds MSPrinterService, can schedule one automatic print after a
 * second, picks the countdown length from the "receipt_print" setting and starts a one-second
 * timer. setView fills the labels and works out notChangeAmount, the money paid but not returned.
 * Each timer tick hands startCount to BlurHandler, which updates the labels. The tick closes the
 * screen at zero and, if change is still owed, asks the server for change data at seven seconds
 * left. A successful reply replaces this screen with ChangeActivity.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.printer.MSPrinterService;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChangeBean;
import com.aldezo.selfpay.http.internal.InvoiceResult;
import com.aldezo.selfpay.service.PayState;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 付款完成 界面
 */
public class PayResultActivity extends BaseActivity implements View.OnClickListener {

    private Button btn_back;
    private ImageView iv_bottom;
    private Button btn_give_change;

    private TextView tv_state, tv_cardNo, tv_plate;//卡号
    private TextView tv_inTime, tv_timeLen, time_tv, date_tv;//入场时间  停留时间
    private TextView tv_needMoney, tv_payMoney; //应付  付费
    private TextView tv_changeMoney, tv_not_change; //应找零  未找零
    private TextView tv_taxRate;//税率
    private TextView tv_invoice;
    private TextView count_down;//倒计时
    private TextView exit_within;//过车有效期
    private Button btn_print;//打印按钮

    /**
     * Drives the one-second countdown task; cancelled in onDestroy so no tick runs after the
     * screen is gone.
     */
    private Timer timer;
    /**
     * Seconds left on screen. onCreate replaces it with 10 or 60, and 20 remains only if reading
     * the setting throws. The timer task lowers it by one each tick.
     */
    private int startCount = 20;


    private LinearLayout layout_card_no, layout_plate;
    private GeneralTopView topView;
    private ChargeRecord record;
    private RechargeRecord rechargeRecord;
    /**
     * Money paid but neither kept nor returned. It is set only for charge records and gates the
     * change button, the automatic change request and the button's countdown label.
     */
    private double notChangeAmount = 0.0;
    /**
     * Null until the printer binding connects; both print paths check it before use.
     */
    private MSPrinterService service;
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MSPrinterService.MyBinder ms = (MSPrinterService.MyBinder) service;
            PayResultActivity.this.service = ms.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Passed through to printChargeReceipt for charge receipts only; it may be null when the
     * intent lacks it.
     */
    private InvoiceResult invoiceResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // One of record and rechargeRecord is expected. Every later branch tests record first, so
        // a charge record wins if both are present.
        record = (ChargeRecord) intent.getSerializableExtra("record");
        invoiceResult = (InvoiceResult) intent.getSerializableExtra(UiKeys.EXTRA_INVOICE_RESULT);
        rechargeRecord = (RechargeRecord) intent.getSerializableExtra("rechargeRecord");
        setContentView(R.layout.activity_pay_result);

        bindService(new Intent(this, MSPrinterService.class), conn, Context.BIND_AUTO_CREATE);

        // An exception here is only logged: nothing is auto-printed and the countdown keeps its
        // default of 20.
        try {
            int receiptPrint = SPUtils.getInstance().getInt("receipt_print", 0);
            // Values 0 and 2 print automatically. Values 0 and 1 differ only by the countdown and
            // the print button shown in setView, so 2 gives both the auto print and the button.
            if (receiptPrint == 0 || receiptPrint == 2) {
                // A separate one-shot timer waits 1000 ms so bindService has a moment to connect
                // before printing.
                final Timer printTimer = new Timer();
                printTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // One print: the timer's thread ends with it. Nothing is printed while
                        // the printer service is not bound yet.
                        printTimer.cancel();
                        if (service == null) {
                            return;
                        }
                        if (record != null) {
                            service.printChargeReceipt(record, invoiceResult);
                        } else if (rechargeRecord != null) {
                            service.printRechargeReceipt(rechargeRecord);
                        }
                    }
                }, 1000);
            }

            // Setting 0 means automatic printing with no print button, so a 10 s countdown; every
            // other value allows 60 s to use the button.
            if (receiptPrint == 0)
                startCount = 10;
            else
                startCount = 60;
        } catch (Exception e) {
            Logcat.e(getTAG(), e.getMessage());
        }
        // The first tick comes after 1 s and then one per second. With startCount 10 the ticks
        // show 10 down to 0, and the screen closes on the eleventh second.
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
    }

    @Override
    public void initView() {
        super.initView();
        topView = (GeneralTopView) findViewById(R.id.top_view);
        count_down = (TextView) findViewById(R.id.time_count_down);
        tv_state = (TextView) findViewById(R.id.pay_status_tv);
        layout_card_no = (LinearLayout) findViewById(R.id.layout_card_no);
        layout_plate = (LinearLayout) findViewById(R.id.layout_plate);
        tv_cardNo = (TextView) findViewById(R.id.card_no_msg_tv);
        tv_plate = (TextView) findViewById(R.id.plate_msg_tv);
        tv_inTime = (TextView) findViewById(R.id.entry_time_tv);
        tv_timeLen = (TextView) findViewById(R.id.parking_time_tv);
        tv_needMoney = (TextView) findViewById(R.id.payment_amount_msg_tv);
        tv_payMoney = (TextView) findViewById(R.id.pay_amount_msg_tv);
        tv_changeMoney = (TextView) findViewById(R.id.payout_amount_msg_tv);
        tv_not_change = (TextView) findViewById(R.id.not_payout_amount_msg_tv);
        tv_taxRate = (TextView) findViewById(R.id.payout_tax_msg_tv);
        exit_within = (TextView) findViewById(R.id.exit_within);
        tv_invoice = (TextView) findViewById(R.id.tv_invoice);
        date_tv = (TextView) findViewById(R.id.date_tv);
        time_tv = (TextView) findViewById(R.id.time_tv);
        btn_give_change = (Button) findViewById(R.id.btn_give_change);
        btn_print = (Button) findViewById(R.id.print_btn);

        btn_back = (Button) findViewById(R.id.bottom_btn);
        iv_bottom = (ImageView) findViewById(R.id.iv_bottom);
    }

    @Override
    public void setView() {
        super.setView();
        String autopay = SPUtils.getInstance().getString("autopayLogo", "");
        if (!TextUtils.isEmpty(autopay))
            ImageLoaderUtils.loadImage(autopay, topView.getmComtopIcon());
        if (Constants.CUSTOM==1)
            iv_bottom.setVisibility(View.VISIBLE);
        if (record != null) {
            // A cancelled payment still shows all amounts, only the status line changes.
            if (record.getPaymentstate() == PayState.CANCEL.code()) {
                tv_state.setText(R.string.payment_cancel);
            } else {
                tv_state.setText(R.string.payment_success);
            }
            // A card number of "0" is treated like no card and hides the row.
            if (TextUtils.isEmpty(record.getCardNo()) || "0".equalsIgnoreCase(record.getCardNo())) {
                layout_card_no.setVisibility(View.GONE);
            } else {
                tv_cardNo.setText(record.getCardNo());
                layout_card_no.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(record.getPlate())) {
                layout_plate.setVisibility(View.GONE);
            } else {
                tv_plate.setText(record.getPlate());
                layout_plate.setVisibility(View.VISIBLE);
            }
            tv_inTime.setText(DateUtils.format(record.getInTime(), "yyyy-MM-dd HH:mm:ss"));
            // Parking length in whole seconds; timestamps 5,400,000 ms apart give 5400 passed to
            // getParkingTimeLen.
            tv_timeLen.setText(DateUtils.getParkingTimeLen((int) ((record.getTime() - record.getInTime()) / 1000)));
            tv_needMoney.setText(TextUtils.formatDouble(record.getNeedMoney()));
            tv_payMoney.setText(TextUtils.formatDouble(record.getPayedMoney()));
            tv_changeMoney.setText(TextUtils.formatDouble(record.getChangeamount()));
            // Example: paid 20, amount 15, change given 3 leaves 2 not returned, which shows the
            // change button below.
            notChangeAmount = record.getPayedMoney() - record.getAmount() - record.getChangeamount();
            tv_not_change.setText(TextUtils.formatDouble(notChangeAmount));
            tv_taxRate.setText(SPUtils.getInstance().getFloat("taxRate", 0f) + "%");

            // The order number is what the change lookup sends, so the button needs both money
            // owed and a positive order number.
            if (notChangeAmount > 0 && record.getOrderNo() > 0) {
                btn_give_change.setVisibility(View.VISIBLE);
            } else {
                btn_give_change.setVisibility(View.GONE);
            }

            // 设置发票信息
            int currencyCode = SPUtils.getInstance().getInt("currency_symbol", 0);
            String extData = record.getExtData();
            // Invoice details show only for PEN currency with JSON in extData. Type 1 is labelled
            // "RUC: " and any other type "DNI: ", followed by " Name: " and the customer name.
            // Nothing is shown when the name is empty or the JSON fails to parse.
            if (currencyCode == Currency.PEN.code() && !TextUtils.isEmpty(extData)) {
                try {
                    JSONObject messHeadInfoDTO = JSONObject.parseObject(extData);
                    int CUSTOMER_CODE_TYPE = messHeadInfoDTO.getIntValue("type");
                    String CUSTOMER_CODE = messHeadInfoDTO.getString("customerRUC");
                    String CUSTOMER_NAME = messHeadInfoDTO.getString("customerName");

                    if (!TextUtils.isEmpty(CUSTOMER_NAME)) {
                        StringBuilder stringBuilder = new StringBuilder();
                        if (CUSTOMER_CODE_TYPE == 1) {
                            stringBuilder.append("RUC: ").append(CUSTOMER_CODE);
                        } else {
                            stringBuilder.append("DNI: ").append(CUSTOMER_CODE);
                        }
                        stringBuilder.append(" Name: ").append(CUSTOMER_NAME);

                        tv_invoice.setText(stringBuilder.toString());
                    }
                } catch (Exception e) {
                }
            }
        } else if (rechargeRecord != null) {
            if (TextUtils.isEmpty(rechargeRecord.getCardNo()) || "0".equalsIgnoreCase(rechargeRecord.getCardNo())) {
                layout_card_no.setVisibility(View.GONE);
            } else {
                tv_cardNo.setText(rechargeRecord.getCardNo());
                layout_card_no.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(rechargeRecord.getPlate())) {
                layout_plate.setVisibility(View.GONE);
            } else {
                tv_plate.setText(rechargeRecord.getPlate());
                layout_plate.setVisibility(View.VISIBLE);
            }

            // Recharges reuse the entry-time and duration rows, relabelled as days remaining and
            // expiry date.
            date_tv.setText(R.string.days_remaining);
            time_tv.setText(R.string.maturity_date);
            tv_inTime.setText(String.valueOf(DateUtils.leftDays(rechargeRecord.getValidEndDate())));
            tv_timeLen.setText(DateUtils.format(rechargeRecord.getValidEndDate(), "yyyy-MM-dd HH:mm:ss"));

            tv_needMoney.setText(TextUtils.formatDouble(rechargeRecord.getNeedMoney()));
            tv_payMoney.setText(TextUtils.formatDouble(rechargeRecord.getPayedMoney()));
            tv_changeMoney.setText(TextUtils.formatDouble(rechargeRecord.getShouldchangeamount()));
            // Example: should return 5, actually returned 3 shows 2. notChangeAmount stays 0 for
            // recharges, so the change button and automatic request never apply to them.
            tv_not_change.setText(TextUtils.formatDouble(rechargeRecord.getShouldchangeamount() - rechargeRecord.getRealchangeamount()));// 未找零金额
            tv_taxRate.setText(SPUtils.getInstance().getFloat("taxRate", 0f) + "%");
        }

        // Setting 0 hides the print button because that mode has already printed automatically;
        // any other value shows it.
        int receiptPrint = SPUtils.getInstance().getInt("receipt_print", 0);
        if (receiptPrint == 0) {
            btn_print.setVisibility(View.GONE);
        } else {
            btn_print.setVisibility(View.VISIBLE);
        }

        // The exit-window text uses the "stayTime" setting, default 15, and appears only for
        // charges that were not cancelled.
        if (record != null && record.getPaymentstate() != PayState.CANCEL.code()) {
            exit_within.setText(ResourcesUtils.getString(R.string.exit_within, SPUtils.getInstance().getInt("stayTime", 15)));
        }
        int currency_symbol = SPUtils.getInstance().getInt("currency_symbol", 0);
        // With HNL currency the back button is hidden, so the screen ends only by the countdown or
        // by moving on to ChangeActivity.
        if (currency_symbol == Currency.HNL.code()) {
            btn_back.setVisibility(View.GONE);
        }
    }

    @Override
    public void setListener() {
        btn_give_change.setOnClickListener(this);
        btn_print.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        super.setListener();
    }


    /**
     * Delivered on the main thread, so the logo can be reloaded straight into the view when the
     * configuration changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent optEven) {
        // 5: 数据更新，刷新顶部图标
        if (optEven != null && optEven.getOpt() == OptEvent.CHANGE_CONFIG && topView != null) {
            String autopay = SPUtils.getInstance().getString("autopayLogo", "");
            if (!TextUtils.isEmpty(autopay)) {
                ImageLoaderUtils.loadImage(autopay, topView.getmComtopIcon());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding is guarded because it throws if the binding never registered; the task and
        // timer are then cancelled so no tick reaches a destroyed screen.
        try {
            unbindService(conn);
        } catch (Exception e) {
        }

        try {
            if (task != null) {
                task.cancel();
                task = null;
            }
        } catch (Exception e) {
        }
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public String getTAG() {
        return "PayResultActivity";
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_give_change:
                // Same conditions as the button's visibility. It fetches change data for the
                // order, and ChangeBeanResponeListener handles the reply.
                if (notChangeAmount > 0 && record != null && record.getOrderNo() > 0) {
                    RequestManager mRequestManager = new RequestManager();
                    mRequestManager.doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.findChangeBean(String.valueOf(record.getOrderNo())), new ChangeBeanResponeListener(this));
                }
                break;
            case R.id.print_btn:
                // Before the printer service connects, a tap does nothing and the button stays
                // enabled for another try.
                if (service == null) {
                    break;
                }
                if (record != null) {
                    service.printChargeReceipt(record, invoiceResult);
                } else if (rechargeRecord != null) {
                    service.printRechargeReceipt(rechargeRecord);
                }
                // 禁止重复点击打印
                btn_print.setEnabled(false);
                break;
            case R.id.bottom_btn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the Timer's own thread; label updates go through handler so views are touched on the
     * main thread.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The current count travels as the message's what value, so the label shows the count
            // from before this tick's decrement.
            handler.sendEmptyMessage(startCount);

            // The tick that sends 0 also closes the screen, so "0 S" is the last value shown.
            if (startCount <= 0) {
                finish();
            }

            // The change request fires once, on the tick where the count is 7. With a 10 s
            // countdown that is the fourth tick (10, 9, 8, 7); with 60 s it is the fifty-fourth.
            if (notChangeAmount > 0 && startCount == 7 && record != null && record.getOrderNo() > 0) {
                RequestManager mRequestManager = new RequestManager();
                mRequestManager.doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.findChangeBean(String.valueOf(record.getOrderNo())), new ChangeBeanResponeListener(PayResultActivity.this));
            }
            startCount--;
        }
    };

    /**
     * Built with this activity as its target so the timer task can hand counts to the main thread.
     */
    private Handler handler = new BlurHandler(this);

    private class BlurHandler extends Handler {
        /**
         * Held weakly, so a message still queued after the screen is released does not keep it
         * alive and is simply dropped.
         */
        private final WeakReference<PayResultActivity> mTarget;

        public BlurHandler(PayResultActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PayResultActivity activity = mTarget.get();
            if (activity != null) {
                // Shows the count in seconds, for example "10 S".
                activity.count_down.setText(msg.what + " S");

                if (notChangeAmount > 0 && record != null && record.getOrderNo() > 0) {
                    // Counts down to the automatic change request: a count of 10 labels the button
                    // "(3)", 7 labels it "(0)", and below 7 the label stays at "(0)".
                    int left = msg.what - 7;
                    if (left >= 0)
                        activity.btn_give_change.setText(ResourcesUtils.getString(R.string.change) + "(" + left + ")");
                }
            }
        }
    }

    /**
     * Handles the change lookup sent by the button or by the timer at seven seconds left.
     */
    public class ChangeBeanResponeListener extends BaseHttpListener<SelfpayChangeBean> {
        public ChangeBeanResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onSuccess(SelfpayChangeBean changeBean) {
            // Only code 1 moves on: ChangeActivity gets the bean and this screen closes, which
            // also ends its timer through onDestroy. Any other code is ignored silently and the
            // countdown continues.
            if (changeBean.getCode() == 1) {
                Intent intent = new Intent(activity, ChangeActivity.class);
                intent.putExtra("changeBean", changeBean);
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @Override
        public void onFail() {
            // The countdown keeps running after a failure, so the screen still closes on its own.
            ToastUtils.showToast("Request fail, please check network.");
        }
    }
}
