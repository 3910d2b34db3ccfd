/*
 * Runs the payment page of a self-pay station. It takes a SelfpayChargeBean from the launching
 * intent, binds the note, coin and card-reader services chosen by saved settings, and collects
 * cash, QR or card money until the amount due is met. Payment results arrive as EventBus events
 * handled on the main thread, or as HTTP callbacks; each success adds to revMoney, and once
 * revMoney equals the pay amount the note acceptor is stopped and chargeResult is called. Overpaid
 * cash is returned as notes in multiples of the smallest note and then as coins, with MONEY_CHANGE
 * and MONEY_CHANGE_OVER events updating changeMoney and notChangMoney until chargeResult can
 * record the sale. A one-second timer counts startCount down from the PAY_TIMEOUT setting and, at
 * zero, settles the received cash or closes the page.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.tenet.autopaystation.widget.CommonDialog;
import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.bean.PayChannel;
import com.aldezo.selfpay.bean.VechileBean;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.VoidOrder;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.db.repo.VoidOrderRepo;
import com.aldezo.selfpay.device.CCReaderEvent;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.device.coin.change.CPICoinService;
import com.aldezo.selfpay.device.coin.change.ICTCoinService;
import com.aldezo.selfpay.device.coin.change.SmartCoinService;
import com.aldezo.selfpay.device.creditcard.HNLReaderService;
import com.aldezo.selfpay.device.creditcard.MYRCCReader;
import com.aldezo.selfpay.device.creditcard.event.EventHNLReader;
import com.aldezo.selfpay.device.creditcard.event.EventPENReaderPay;
import com.aldezo.selfpay.device.note.MeiCmd;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.note.SmartNoteService;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.http.AmpersAndPayAPI;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChargeBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeResultBean;
import com.aldezo.selfpay.service.GiveChangeState;
import com.aldezo.selfpay.service.PayState;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.DialogUtil;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.NetUtils;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.StringResourceUtil;
import com.aldezo.selfpay.util.StringUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Click handlers, device events, HTTP callbacks and the countdown task all read and write the same
 * fields (revMoney, startCount, payType and the qrpaying, creditcardpaying, ccPaymentPending and
 * validating flags), so each path checks those flags before it acts. Any change to one path has to
 * keep the flags consistent for all the others.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PayActivity";

    private GeneralTopView topView;
    private TextView count_down;
    private ImageView iv_logo;
    private LinearLayout layout_card_no;
    private LinearLayout layout_plate;
    private LinearLayout layout_received;
    private TextView tv_cardNo;
    private TextView tv_plate;
    private TextView tv_in_time;
    private TextView tv_pay_time;
    private TextView tv_parking_time;
    private TextView tv_tax;
    private TextView tv_tax_amount;
    private TextView tv_paid_money;
    private TextView tv_select_pay;
    private TextView tv_select_validate;
    private TextView tv_amount;
    private TextView tv_cast_money;
    private TextView tv_guide;
    private TextView tv_guide_back;

    private TextView tv_accept;
    private ImageView iv_accept;

    private Button btn_back;
    private Button btn_qrpay;
    private Button btn_ccpay;
    private Button btn_validation;

    private RelativeLayout layout_guide;
    private ImageView iv_guide;

    private ImageView iv_bottom_logo;
    private ImageView iv_bottom;
    private RelativeLayout loadingView;
    private TextView loadingText;
    /**
     * The charge being paid. It is read from the intent in onCreate and replaced by
     * ChargeResponeListener when a lookup or promo-code validation returns code 1. The event
     * handlers read it without a null check, so they rely on it being set before any money
     * arrives.
     */
    private SelfpayChargeBean chargeInfo;

    private int paper_machine_model = 0; //纸币机器型号，0：MEI，其他：smart
    private int coin_machine_model = 0; //硬币机器型号，0：smart,1:ict,2:cpi

    /**
     * Read once when the activity object is constructed. It is compared with the MYR, PEN and HNL
     * codes to choose the card-reader paths; onCreate reads the same setting again in its MYR
     * test.
     */
    int currency_symbol = SPUtils.getInstance().getInt("currency_symbol", 0);

    /**
     * Copied into every ChargeRecord as an int by chargeResult.
     */
    private long taxType;
    private MeiService service;
    private SmartNoteService smartNoteService;
    private SmartCoinService smartCoinService;
    private ICTCoinService ictCoinService;
    private MYRCCReader myrCCReader;
    private CPICoinService cpiCoinService;

    /**
     * Total received on this page from every channel: cash, MYR, PEN and HNL cards, and QR.
     * Completion is decided by exact equality with chargeInfo.getPayMoney(), and any value above
     * zero blocks switching the payment method.
     */
    private double revMoney = 0.00;
    /**
     * Sum of the amounts reported by MONEY_CHANGE events, that is, change already dispensed. It is
     * subtracted from notChangMoney when the customer ends a refund or change early.
     */
    private double changeMoney = 0.00;
    /**
     * Change still owed. It is set to the overpayment, or to the whole of revMoney when a partly
     * paid charge is cancelled, and recomputed when the note payout ends. Example: 7 due and 10
     * received gives 3. Any non-zero value makes the back button end the change instead of closing
     * the page.
     */
    private double notChangMoney = 0.00;
    /**
     * The note part of notChangMoney, rounded down to a multiple of CurrencyUtil.getMinNote().
     * Example: 13 owed with a minimum note of 5 gives (int)(13 / 5) * 5 = 10, which leaves 3 to be
     * paid in coins.
     */
    private int notChangMoneyNote = 0;
    /**
     * True from the start of a QR request until its reply or follow-up query settles. While it is
     * set, onClick ignores every click, QR scans return early, and the countdown restarts instead
     * of closing the page.
     */
    private boolean qrpaying = false;
    /**
     * Set while the PEN, HNL or MYR reader is taking a card. The timer task treats it like
     * qrpaying, so an expiry restarts the count instead of settling or closing.
     */
    private boolean creditcardpaying = false;
    /**
     * When true and no card payment is pending, onScannerEvent treats the next scan as a
     * promo-code or invoice validation instead of a QR payment.
     */
    private boolean validating = false;
    private boolean ccPaymentPending = false;//refuse action ie: scan promocode while cc payment is pending
    /**
     * Counts countdown expiries during a QR or card payment. On the second one the guide's back
     * link is shown so the customer can leave card or QR mode. showAnimation resets it to 0.
     */
    private int paymentTimeoutCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves chargeInfo null; in that case no device service is bound below.
        chargeInfo = (SelfpayChargeBean) getIntent().getSerializableExtra("chargeInfo");
        taxType = getIntent().getLongExtra("taxType", 0);
        // Read before any binding because the model values decide which service classes are bound
        // here and which branches the event handlers take later.
        paper_machine_model = SPUtils.getInstance().getInt("paper_machine_model", 0);
        coin_machine_model = SPUtils.getInstance().getInt("coin_machine_model", 0);
        setContentView(R.layout.activity_pay);


        // Reconnects the HNL reader held by the main activity, when there is one, so that a later
        // card payment through hnlReaderService.payAmount finds it connected.
        HNLReaderService hnlReaderService = BaseApplication.getInstance().getMainActivity().hnlReaderService;
        if (null != hnlReaderService) {
            hnlReaderService.reConnect();
        }

        // Devices are bound only when there is something to pay. A zero amount is settled by
        // setView through chargeResult(0) without any device.
        if (chargeInfo != null && chargeInfo.getPayMoney() > 0) {

            // In MYR an amount below 1 binds no note service. Both note fields then stay null, and
            // every later note call is skipped by its null check.
            if (SPUtils.getInstance().getInt("currency_symbol", 0) == Currency.MYR.code()) {
                if (chargeInfo.getPayMoney() >= 1) {//大于等于1马币
                    if (paper_machine_model == 0) {
                        bindService(new Intent(this, MeiService.class), conn,
                                Context.BIND_AUTO_CREATE);
                    } else {
                        bindService(new Intent(this, SmartNoteService.class), snconn,
                                Context.BIND_AUTO_CREATE);
                    }
                }
            } else {
                if (paper_machine_model == 0) {
                    bindService(new Intent(this, MeiService.class), conn,
                            Context.BIND_AUTO_CREATE);
                } else {
                    bindService(new Intent(this, SmartNoteService.class), snconn,
                            Context.BIND_AUTO_CREATE);
                }
            }

            // Coin models 0, 1 and 2 bind the Smart, ICT and CPI coin services. Any other value
            // binds none, and every payout and revAmount call then does nothing.
            if (coin_machine_model == 0) {
                bindService(new Intent(this, SmartCoinService.class), scconn,
                        Context.BIND_AUTO_CREATE);
            } else if (coin_machine_model == 1) {
                bindService(new Intent(this, ICTCoinService.class), icconn,
                        Context.BIND_AUTO_CREATE);
            } else if (coin_machine_model == 2) {
                bindService(new Intent(this, CPICoinService.class), cpiconn,
                        Context.BIND_AUTO_CREATE);
            }

            // The MYR card reader is bound only when a well-formed reader IP is saved and the
            // currency is MYR. Otherwise myrCCReader stays null, and the null checks around it
            // skip the MYR reader.
            if (NetUtils.isIPAddr(SPUtils.getInstance().getString("creditCardReaderIP", ""))
                    && currency_symbol == Currency.MYR.code()) {
                bindService(new Intent(this, MYRCCReader.class), ccconn,
                        Context.BIND_AUTO_CREATE);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer is created only once, with the first tick after 200 ms and one tick per second
        // after that. onDestroy cancels it and clears the field.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 200, 1000);
        }
    }

    @Override
    public void initView() {
        // Looks up every view that setView, the click handler and the event handlers write to
        // later.
        super.initView();
        topView = findViewById(R.id.top_view);
        count_down = findViewById(R.id.time_count_down);
        iv_logo = findViewById(R.id.iv_logo);
        layout_card_no = findViewById(R.id.layout_card_no);
        layout_plate = findViewById(R.id.layout_plate);
        layout_received = findViewById(R.id.layout_received);
        tv_cardNo = findViewById(R.id.card_no_msg_tv);
        tv_plate = findViewById(R.id.plate_msg_tv);
        tv_in_time = findViewById(R.id.enter_time_tv);
        tv_pay_time = findViewById(R.id.tv_pay_time);
        tv_parking_time = findViewById(R.id.park_time_tv);
        tv_tax = findViewById(R.id.tv_tax);
        tv_tax_amount = findViewById(R.id.tv_tax_amount);
        tv_paid_money = findViewById(R.id.have_paymented_tv);
        tv_select_validate = findViewById(R.id.tv_select_validate);
        tv_select_pay = findViewById(R.id.tv_select_pay);
        tv_amount = findViewById(R.id.tv_amount);
        tv_cast_money = findViewById(R.id.pay_cash_number_tv);
        btn_back = findViewById(R.id.bottom_btn);
        btn_qrpay = findViewById(R.id.btn_qrpay);
        btn_ccpay = findViewById(R.id.btn_ccpay);
        btn_validation = findViewById(R.id.btn_validation);
        layout_guide = findViewById(R.id.layout_guide);
        iv_guide = findViewById(R.id.iv_guide);
        tv_guide = findViewById(R.id.tv_guide);
        tv_guide_back = findViewById(R.id.tv_guide_back);
        tv_accept = findViewById(R.id.tv_accept);
        iv_accept = findViewById(R.id.iv_accept);
        iv_bottom_logo = findViewById(R.id.iv_bottom_logo);
        iv_bottom = findViewById(R.id.iv_bottom);
        loadingView = findViewById(R.id.loading_l);
        loadingText = findViewById(R.id.tv_loading);
    }

    @Override
    public void setView() {
        super.setView();
        // The top logo is loaded from a saved image address. An empty setting keeps the icon from
        // the layout.
        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        if (!TextUtils.isEmpty(logo)) {
            ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
        }
        // A Constants.CUSTOM value of 1 selects the alternate look: the back button is labelled
        // Cancel and the bottom logo images are shown. The same value also picks different guide
        // images in onClick.
        if (Constants.CUSTOM == 1) {
            btn_back.setText(R.string.cancel);
            iv_bottom_logo.setVisibility(View.VISIBLE);
            iv_bottom.setVisibility(View.VISIBLE);
        }
        // The appearance setting picks the payment buttons: 1 shows cash only, 2 adds the card
        // button, 3 adds the QR button, and any other value shows both QR and card. A zero amount
        // hides all of them further down.
        if (SPUtils.getInstance().getInt("appearance", 0) == 1) {
            tv_select_pay.setText(ResourcesUtils.getString(R.string.tv_select_pay_cash));
            btn_qrpay.setVisibility(View.GONE);
            btn_ccpay.setVisibility(View.GONE);
        } else if (SPUtils.getInstance().getInt("appearance", 0) == 2) {
            tv_select_pay.setText(ResourcesUtils.getString(R.string.tv_select_pay_cash_card));
            btn_qrpay.setBackgroundResource(R.drawable.button_black);
            btn_ccpay.setBackgroundResource(R.drawable.button_black);
            btn_qrpay.setVisibility(View.GONE);
            btn_ccpay.setVisibility(View.VISIBLE);
        } else if (SPUtils.getInstance().getInt("appearance", 0) == 3) {
            tv_select_pay.setText(ResourcesUtils.getString(R.string.tv_select_pay_cash_qr));
            btn_qrpay.setBackgroundResource(R.drawable.button_black);
            btn_ccpay.setBackgroundResource(R.drawable.button_black);
            btn_qrpay.setVisibility(View.VISIBLE);
            btn_ccpay.setVisibility(View.GONE);
        } else {
            tv_select_pay.setText(ResourcesUtils.getString(R.string.tv_select_pay));
            btn_qrpay.setBackgroundResource(R.drawable.button_black_left);
            btn_ccpay.setBackgroundResource(R.drawable.button_black_right);
            btn_qrpay.setVisibility(View.VISIBLE);
            btn_ccpay.setVisibility(View.VISIBLE);
        }
        // A non-zero setting_validation shows the validation button. No branch here hides it for a
        // zero setting, so a later setView call leaves whatever an earlier call showed.
        if (SPUtils.getInstance().getInt("setting_validation", 0) != 0) {
            btn_validation.setVisibility(View.VISIBLE);
            tv_select_validate.setVisibility(View.VISIBLE);
        }

        // setView runs again from ChargeResponeListener after chargeInfo is replaced, so every
        // charge-dependent view is rewritten from the new charge each time.
        if (chargeInfo != null) {
            if (TextUtils.isEmpty(chargeInfo.getCardNo())) {
                layout_card_no.setVisibility(View.GONE);
            } else {
                tv_cardNo.setText(chargeInfo.getCardNo());
                layout_card_no.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(chargeInfo.getPlate())) {
                layout_plate.setVisibility(View.GONE);
            } else {
                tv_plate.setText(chargeInfo.getPlate());
                layout_plate.setVisibility(View.VISIBLE);
            }
            // The same instant is shown as the pay time and stored with setPaidTime, so the record
            // time matches the screen. Parking length is passed in whole seconds. Example: entry
            // 10:00:00 and now 11:30:15 give 5415.
            long now = DateUtils.currentTimeMillis();
            if (chargeInfo.getInTime() > 0) {
                tv_in_time.setText(DateUtils.format(chargeInfo.getInTime(), "yyyy-MM-dd HH:mm:ss"));
                tv_pay_time.setText(DateUtils.format(now, "yyyy-MM-dd HH:mm:ss"));
                tv_parking_time.setText(DateUtils.getParkingTimeLen((int) ((now - chargeInfo.getInTime()) / 1000)));
            }

            chargeInfo.setPaidTime(now);
            // The tax label first shows the saved rate. When there is something to pay, it is
            // overwritten with the rate carried by the charge.
            tv_tax.setText(ResourcesUtils.getString(R.string.tax, SPUtils.getInstance().getFloat("taxRate", 0) + "%"));
            tv_paid_money.setText(TextUtils.formatDouble(chargeInfo.getPayedMoney()));
            tv_amount.setText(ResourcesUtils.getString(R.string.the_payment_amount) + TextUtils.formatDouble(chargeInfo.getPayMoney()));
            tv_cast_money.setText(String.valueOf(revMoney));
            if (chargeInfo.getPayMoney() > 0) {
                tv_tax.setText(ResourcesUtils.getString(R.string.tax, chargeInfo.getTaxRate() + "%"));
                tv_tax_amount.setText(TextUtils.formatDouble(chargeInfo.getTaxMoney()));
            } else {
                // PEN gets a smaller text size for the free label.
                if (currency_symbol == Currency.PEN.code()) {
                    tv_amount.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_50));
                } else {
                    tv_amount.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_80));
                }
                tv_amount.setText(ResourcesUtils.getString(R.string.the_payment_amount) + ResourcesUtils.getString(R.string.free));
                tv_select_validate.setVisibility(View.GONE);
                tv_select_pay.setVisibility(View.GONE);
                btn_qrpay.setVisibility(View.GONE);
                btn_ccpay.setVisibility(View.GONE);
                btn_validation.setVisibility(View.GONE);
                layout_received.setVisibility(View.GONE);
                chargeResult(0);
            }
            // Photos arrive as one '|'-separated string. The first non-empty entry among the first
            // three is shown. Example: '|b.jpg|c.jpg' splits into "", "b.jpg" and "c.jpg", so
            // b.jpg is loaded.
            if (!TextUtils.isEmpty(chargeInfo.getPhotos())) {
                String[] photos = chargeInfo.getPhotos().split("\\|");
                String photo1 = "";
                String photo2 = "";
                String photo3 = "";
                if (photos.length > 0) {
                    photo1 = photos[0];
                }
                if (photos.length > 1) {
                    photo2 = photos[1];
                }
                if (photos.length > 2) {
                    photo3 = photos[2];
                }
                if (!TextUtils.isEmpty(photo1)) {
                    ImageLoaderUtils.loadCarPhotoInPayImage(photo1, iv_logo);
                } else if (!TextUtils.isEmpty(photo2)) {
                    ImageLoaderUtils.loadCarPhotoInPayImage(photo2, iv_logo);
                } else if (!TextUtils.isEmpty(photo3)) {
                    ImageLoaderUtils.loadCarPhotoInPayImage(photo3, iv_logo);
                }
            }
        }
    }

    @Override
    public void setListener() {
        btn_back.setOnClickListener(this);
        btn_qrpay.setOnClickListener(this);
        btn_ccpay.setOnClickListener(this);
        btn_validation.setOnClickListener(this);
        tv_guide_back.setOnClickListener(this);
        super.setListener();
    }

    /**
     * Seconds left before the page times out, starting at the PAY_TIMEOUT setting with a default
     * of 30. Money events set it to -1 to stop the visible count while cash moves. Most user
     * actions and QR requests reset it to PAY_TIMEOUT.
     */
    private int startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
    /**
     * Runs on the Timer thread once a second. Positive counts are sent to the handler for display.
     * At zero, received money is settled or the page closed if no QR or card payment is in flight;
     * if one is in flight, the count restarts.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (startCount > 0) {
                handler.sendEmptyMessage(startCount);
            } else if (startCount == 0) {
                handler.sendEmptyMessage(startCount);

                if (!qrpaying && !creditcardpaying) {
                    if (isActived() && revMoney > 0) {
                        // The argument is received money minus the amount due minus the change
                        // dispensed. Example: 20 received on 15 due with 3 dispensed passes 2,
                        // which is recorded as change short. With 10 received on 15 due it passes
                        // -5, and chargeResult only restarts the countdown. Both this call and
                        // finish() run on the Timer thread.
                        chargeResult(revMoney - chargeInfo.getPayMoney() - changeMoney);
                    } else {
                        finish();
                    }
                } else {
                    // An expiry during a QR or card payment restarts the count and adds to
                    // paymentTimeoutCount, so the back link appears after the second expiry.
                    startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                    paymentTimeoutCount += 1;
                    if (paymentTimeoutCount >= 2) {
                        // The view change is posted to the handler, which runs it on the main
                        // thread; this task runs on the Timer thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_guide_back.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } else if (startCount < -20) {
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
            }
            // The decrement runs after every branch, so a value that was just reset is displayed
            // one lower on the next tick.
            startCount--;
        }
    };

    private Timer timer;

    /**
     * Each connection below only stores the service taken from its binder. The field stays null
     * until onServiceConnected runs, so calls that come earlier, or for a model that was never
     * bound, see null.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MeiService.MyBinder binder = (MeiService.MyBinder) service;
            PayActivity.this.service = binder.getService();
        }
    };

    /**
     * Note service used when paper_machine_model is not 0.
     */
    private ServiceConnection snconn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartNoteService.MyBinder binder = (SmartNoteService.MyBinder) service;
            PayActivity.this.smartNoteService = binder.getService();
        }
    };

    /**
     * Coin service for coin_machine_model 0.
     */
    private ServiceConnection scconn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartCoinService.MyBinder binder = (SmartCoinService.MyBinder) service;
            PayActivity.this.smartCoinService = binder.getService();
        }
    };

    /**
     * Coin service for coin_machine_model 1.
     */
    private ServiceConnection icconn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICTCoinService.MyBinder binder = (ICTCoinService.MyBinder) service;
            PayActivity.this.ictCoinService = binder.getService();
        }
    };

    /**
     * MYR card reader. It is connected only when onCreate bound it.
     */
    private ServiceConnection ccconn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MYRCCReader.MyBinder binder = (MYRCCReader.MyBinder) service;
            PayActivity.this.myrCCReader = binder.getService();
        }
    };

    /**
     * Coin service for coin_machine_model 2.
     */
    private ServiceConnection cpiconn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CPICoinService.MyBinder binder = (CPICoinService.MyBinder) service;
            PayActivity.this.cpiCoinService = binder.getService();
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so countdown messages sent
     * from the Timer thread are handled there. msg.what carries the seconds left.
     */
    private Handler handler = new BlurHandler(this);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event) {
        if (event == null) {
            return;
        }
        // Each accepted cash amount hides the countdown and is added to revMoney with
        // TextUtils.addDouble. The exact total is then compared with the amount due.
        if (event.getOpt() == OptEvent.MONEY_REV) {//付款中
            // -1 stops the timeout while cash is going in. The timer task restarts the count after
            // about twenty ticks below zero.
            startCount = -1;
            count_down.setText("");
            revMoney = TextUtils.addDouble(revMoney, event.getData());
            tv_cast_money.setText(String.valueOf(revMoney));
            // Coins reported under the ICT recognizer code are echoed to the model 0 or model 1
            // coin service through revAmount. Coins under the CPI code reach only the model 2
            // service. Each of these sleeps pauses the main thread for 200 ms.
            if (event.getDeviceType() == DeviceType.COIN_RECOGNIZER_ICT.code()) {
                if (coin_machine_model == 0) {
                    smartCoinService.revAmount(event.getData());
                } else if (coin_machine_model == 1) {
                    ictCoinService.revAmount(event.getData());
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            } else if (event.getDeviceType() == DeviceType.COIN_CPI.code()) {
                if (coin_machine_model == 2) {
                    cpiCoinService.revAmount(event.getData());
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
            Logcat.i(TAG, "接收到：" + event.getData() + ",revMoney=" + revMoney
                    + ",payMoney=" + chargeInfo.getPayMoney());
            Logcat.sendLog(TAG, "recieved money：" + event.getData() + ",revMoney=" + revMoney
                    + ",payMoney=" + chargeInfo.getPayMoney()
                    + ",cardNo=" + chargeInfo.getCardNo()
                    + ",plate=" + chargeInfo.getPlate());
            // Exact payment: note acceptance is stopped, with compelete for the MEI unit and
            // disable for the other note unit, and the sale is recorded with no change owed.
            if (revMoney == chargeInfo.getPayMoney()) {
                if (paper_machine_model == 0 && service != null) {
                    service.compelete();
                } else {
                    if (smartNoteService != null) {

                        smartNoteService.disable();
                    }
                }

                chargeResult(0);
            } else if (revMoney > chargeInfo.getPayMoney()) {
                // Overpayment: the MEI unit is sent MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1 through
                // addCmd, while the other note unit is disabled. The excess is then split into a
                // note part and a coin remainder.
                if (paper_machine_model == 0 && service != null) {
                    service.addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);
                } else {
                    if (smartNoteService != null) {
                        smartNoteService.disable();
                    }
                }
                // Example: 7 due and 20 received give notChangMoney 13; with a minimum note of 5,
                // notChangMoneyNote is 10 and 3 is left for coins after the note payout ends.
                notChangMoney = TextUtils.subtractDouble(revMoney, chargeInfo.getPayMoney());
                notChangMoneyNote = (int) (notChangMoney / CurrencyUtil.getMinNote()) * CurrencyUtil.getMinNote();//找纸币
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                if (notChangMoneyNote > 0) {
                    Logcat.sendLog(TAG, "change start：notChangMoneyNote=" + notChangMoneyNote
                            + ",machine_model=" + paper_machine_model
                            + ",cardNo=" + chargeInfo.getCardNo()
                            + ",plate=" + chargeInfo.getPlate());
                    if (paper_machine_model == 0 && service != null) {
                        // Polls service.state every 2 s on a worker thread. A state of 0 at the
                        // start skips the wait by setting count to 20, and state 1 ends the wait.
                        // Both lead to a note payout. After 15 polls, about 30 s, without state 1,
                        // the whole owed amount goes to the coin service and the note unit is
                        // completed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int count = 0;
                                if (service.state == 0) {
                                    count = 20;
                                }
                                while (service.state != 1 && count < 15) {
                                    count++;
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                if (count == 15) {//停止纸币，找硬币
                                    payoutCoins(notChangMoney);

                                    if (paper_machine_model == 0) {
                                        service.compelete();
                                    }
                                } else {
                                    service.changeMoney(notChangMoneyNote);
                                }
                            }
                        }).start();
                    } else {
                        // The non-MEI note unit pays the note part directly. The coin remainder
                        // follows when that unit reports MONEY_CHANGE_OVER.
                        if (smartNoteService != null) {
                            smartNoteService.payoutAmount(notChangMoneyNote);
                        }
                    }
                } else {
                    // Less than one minimum note is owed, so all of it is paid in coins and the
                    // MEI note unit is completed. The coin device's MONEY_CHANGE_OVER then settles
                    // the record.
                    payoutCoins(notChangMoney);//找硬币
                    if (paper_machine_model == 0) {
                        if (service != null) {
                            service.compelete();
                        }
                    }
                }
            }
        } else if (event.getOpt() == OptEvent.MONEY_CHANGE_OVER) {//找零完毕
            // A device has finished paying change. The MEI note unit is completed first whichever
            // device reported.
            Logcat.sendLog(TAG, "change over cardNo=" + chargeInfo.getCardNo()
                    + ",plate=" + chargeInfo.getPlate()
                    + ",event.getData()=" + event.getData());
            if (paper_machine_model == 0 && service != null) {
                service.compelete();
            }
            if (event.getDeviceType() == DeviceType.NOTE_MEI.code()
                    || event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                // After a note payout, the owed amount becomes the old amount minus the note part
                // plus the value the event carries. Example: 13 owed, note part 10 and event value
                // 0 leave 3, which goes to coins. Nothing left records the sale as fully changed.
                notChangMoney = TextUtils.subtractDouble(notChangMoney, notChangMoneyNote) + event.getData();
                notChangMoneyNote = 0;
                Logcat.sendLog(TAG, "change over cardNo=" + chargeInfo.getCardNo()
                        + ",plate=" + chargeInfo.getPlate()
                        + ",notChangMoney=" + notChangMoney
                        + ",changeMoney=" + changeMoney);
                if (notChangMoney > 0) {
                    payoutCoins(notChangMoney);//找硬币
                } else {
                    chargeResult(0);
                }
            } else if (event.getDeviceType() == DeviceType.COIN_SMART.code() || event.getDeviceType() == DeviceType.COIN_HOPPER_ICT.code()) {
                // For coin devices the event's value goes straight to chargeResult as
                // notChangeAmount. There 0 records change given in full and a positive value
                // records change short.
                chargeResult(event.getData());
            }
        } else if (event.getOpt() == OptEvent.MONEY_CHANGE) {//找零
            // Each dispensed amount is added to changeMoney and keeps the countdown stopped.
            startCount = -1;
            changeMoney += event.getData();
            Logcat.sendLog(TAG, "change=" + event.getData()
                    + ",cardNo=" + chargeInfo.getCardNo()
                    + ",plate=" + chargeInfo.getPlate());
        } else if (event.getOpt() == OptEvent.CHANGE_CONFIG) {
            // Reloads the top logo when settings change while this page is open.
            if (topView != null) {
                String logo = SPUtils.getInstance().getString("autopayLogo", "");
                if (!TextUtils.isEmpty(logo)) {
                    ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
                }
            }
        }
    }

    /**
     * Playback state for playRemindVoice. voiceId chooses the next clip and goes up by one after
     * each play.
     */
    private boolean isplaying = false;
    private int voiceId = 0;

    /** Pays the amount in coins with the bound coin service; a coin model outside 0 to 2 pays nothing. */
    private void payoutCoins(double amount) {
        if (coin_machine_model == 0) {
            smartCoinService.payoutAmount(amount);
        } else if (coin_machine_model == 1) {
            ictCoinService.payout(amount);
        } else if (coin_machine_model == 2) {
            cpiCoinService.payout(amount);
        }
    }

    /**
     * Cash and every path that has no channel of its own record PayChannel.OTHER. Only a full PEN
     * reader payment passes a different channel.
     */
    private void chargeResult(double notChangeAmount) {
        chargeResult(notChangeAmount, PayChannel.OTHER.getCode());
    }

    /**
     * A negative notChangeAmount means the money received does not yet cover the charge plus the
     * change. Nothing is recorded and the countdown restarts. Otherwise a ChargeRecord is built
     * from chargeInfo and the totals, then either shown as cancelled at once or uploaded.
     */
    private void chargeResult(double notChangeAmount, int payChannel) {
        if (notChangeAmount < 0) {//少找零
            Logcat.sendLog(TAG, "chargeResult notChangeAmount=" + notChangeAmount);
            startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
        } else {
            ChargeRecord chargeRecord = new ChargeRecord();
            // Default lot number for cash. The QR and MYR card branches below overwrite it.
            chargeRecord.setLotNo("101");
            chargeRecord.setPayChannel(payChannel);
            chargeRecord.setExtData(chargeInfo != null ? chargeInfo.getMsg() : "");
            chargeRecord.setCardNo(chargeInfo.getCardNo());
            chargeRecord.setPlate(chargeInfo.getPlate());
            chargeRecord.setCarType(chargeInfo.getCarType());
            chargeRecord.setChargeChannel(SPUtils.getInstance().getString("deviceName", "Selfpay Station"));
            chargeRecord.setChargeType((byte) ChargeType.TEMPORARY.code());
            chargeRecord.setInTime(chargeInfo.getInTime());
            chargeRecord.setTime(chargeInfo.getPaidTime());
            chargeRecord.setAmount(chargeInfo.getPayMoney());
            chargeRecord.setNeedMoney(chargeInfo.getNeedMoney());
            chargeRecord.setDiscoutMoney(chargeInfo.getDiscoutMoney());
            chargeRecord.setPayedMoney(revMoney);
            // Change given is received minus due minus still owed. Example: 20 received, 7 due and
            // 3 owed give 10.
            chargeRecord.setChangeamount(revMoney - chargeInfo.getPayMoney() - notChangeAmount);
            chargeRecord.setDiscountName(chargeInfo.getPromoCode());
            chargeRecord.setTaxRate(chargeInfo.getTaxRate());
            chargeRecord.setTaxMoney(chargeInfo.getTaxMoney());
            chargeRecord.setTaxType((int) taxType);
            chargeRecord.setRounding(Math.abs(chargeInfo.getRounding()));

            //pay cancel ie: not enough money
            if (revMoney < chargeInfo.getPayMoney()) {
                // A payment that never reached the due amount is a cancel. Its change amount is
                // received minus still owed, because all of it was due back: 10 received with 4
                // owed records 6. extData is cleared and the ext upload state set to 1.
                chargeRecord.setPaymentstate(PayState.CANCEL.code());
                chargeRecord.setChangeamount(revMoney - notChangeAmount);
                chargeRecord.setExtData("");
                chargeRecord.setExtUploadState(1);
            } else {
                chargeRecord.setPaymentstate(PayState.SUCCESS.code());
            }

            if (notChangeAmount == 0) {//找零成功
                chargeRecord.setGivechangestate(GiveChangeState.SUCCESS.code());
            } else {//找零错误
                chargeRecord.setGivechangestate(GiveChangeState.LESS.code());
            }
            chargeRecord.setChargeMode("Cash");
            // An empty extData on any path also sets the ext upload state to 1.
            if (TextUtils.isEmpty(chargeRecord.getExtData())) {
                chargeRecord.setExtUploadState(1);
            }
            // A non-empty refNum from a QR reply marks the record as QR with lot 1 and puts the
            // scheme id, refNum and rrn in the remarks. Otherwise a non-empty APPR_CODE from the
            // MYR reader marks it as a card payment.
            if (!TextUtils.isEmpty(refNum)) {//qr pay
                chargeRecord.setRemarks(schemeId + "," + refNum + "," + rrn);
                chargeRecord.setLotNo("1");
                chargeRecord.setChargeMode("QRCode");
            } else if (!TextUtils.isEmpty(APPR_CODE)) {
                chargeRecord.setRemarks(schemeId + "," + APPR_CODE + "," + STAN + "," + RRN + "," + INVNO);
                chargeRecord.setLotNo("3");
                // Lot 3 is set first and kept for schemeId 16 or 17. 20 or 21 give lot 4, 81 gives
                // lot 11, and any other scheme keeps 3.
                if ("16".equalsIgnoreCase(schemeId) || "17".equalsIgnoreCase(schemeId)) {
                    chargeRecord.setLotNo("3");
                } else if ("20".equalsIgnoreCase(schemeId) || "21".equalsIgnoreCase(schemeId)) {
                    chargeRecord.setLotNo("4");
                } else if ("81".equalsIgnoreCase(schemeId)) {
                    chargeRecord.setLotNo("11");
                }
                chargeRecord.setChargeMode("Credit Card");
            }
            // PEN and HNL replies are stored as JSON in PENREADER_REMARK. When it is set, it
            // replaces any remarks written above and marks the record as a card payment.
            if (!TextUtils.isEmpty(PENREADER_REMARK)) {
                chargeRecord.setRemarks(PENREADER_REMARK);
                chargeRecord.setChargeMode("Credit Card");
            }
            chargeRecord.setCarBrand(MASK_PAN);//信用卡号设置成车辆品牌字段存储
            // Cancelled records skip the upload and the local save and go straight to the result
            // screen. Successful ones are uploaded, and ChargeResultResponeListener saves them and
            // opens the next screen.
            if (chargeRecord.getPaymentstate() == PayState.CANCEL.code()) {//pay cancel
                Logcat.sendLog(TAG, "cardNo=" + chargeRecord.getCardNo()
                        + ",plate=" + chargeRecord.getPlate() + " CANCEL");
                Intent intent = new Intent(PayActivity.this, PayResultActivity.class);
                intent.putExtra("record", chargeRecord);
                startActivity(intent);
                finish();
            } else {
                Logcat.sendLog(TAG, "cardNo=" + chargeRecord.getCardNo()
                        + ",plate=" + chargeInfo.getPlate() + "," + chargeRecord.toString());
                // The listener keeps the record so it can add the server's record id and order
                // number before saving it.
                new RequestManager().doPostRequest(JsonAPI.BASE_REQUEST_URL,
                        JsonAPI.chargeResult(chargeRecord), new ChargeResultResponeListener(this, chargeRecord));
            }
        }

    }

    @Override
    protected void onDestroy() {
        try {
            // Sends the HNL reader an amount of 0. The empty catch lets teardown go on when the
            // main activity or its reader is absent.
            BaseApplication.getInstance().getMainActivity().hnlReaderService.payAmount(0d, 0d);
        } catch (Exception e) {
        }
        try {
            // Every connection is unbound, including those never bound in onCreate. unbindService
            // throws IllegalArgumentException for those, and each empty catch absorbs it so the
            // next unbind still runs.
            unbindService(conn);
        } catch (Exception e) {
        }
        try {
            unbindService(snconn);
        } catch (Exception e) {
        }
        try {
            unbindService(scconn);
        } catch (Exception e) {
        }
        try {
            unbindService(icconn);
        } catch (Exception e) {
        }
        try {
            unbindService(cpiconn);
        } catch (Exception e) {
        }
        try {
            unbindService(ccconn);
        } catch (Exception e) {
        }
        // Stops further runs of the countdown task so it no longer updates the view, calls
        // chargeResult or calls finish after teardown.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Stops and releases the last reminder player, if one was created.
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every exit comes through here. It posts EventPENReaderPay(3), the same event the back
        // link posts when it leaves card mode, disables the MYR reader and stops note acceptance
        // before the page closes. It is also called from the Timer thread and from the worker
        // threads started by the upload listener.
        postEventData(new EventPENReaderPay(3));
        qrpaying = false;
        if (null != myrCCReader) {
            myrCCReader.disable();
        }
        if (paper_machine_model == 0 && service != null) {
            service.disable();
        } else {
            if (smartNoteService != null) {
                smartNoteService.disable();
            }
        }
        super.finish();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    /**
     * Turns note acceptance back on when the customer returns to cash. With no note service bound
     * it does nothing.
     */
    private void startCashMachine() {
        if (paper_machine_model == 0 && service != null) {
            service.enable();
        } else {
            if (smartNoteService != null) {
                smartNoteService.enable();
            }
        }
    }

    /**
     * Stops note acceptance when QR or card mode is chosen from cash. The MEI unit is completed
     * instead of disabled.
     */
    private void stopCashMachine() {
        if (paper_machine_model == 0 && service != null) {
            service.compelete();
        } else {
            if (smartNoteService != null) {
                smartNoteService.disable();
            }
        }
    }

    /**
     * Opens the guide panel by scaling it vertically from zero height over 500 ms. The back link
     * is offered only when no card or QR payment is pending and no money was received; otherwise
     * it appears only after two countdown expiries.
     */
    private void showAnimation() {
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0, 1.0f);
        anim.setDuration(500);
        layout_guide.startAnimation(anim);
        layout_guide.setVisibility(View.VISIBLE);
        paymentTimeoutCount = 0;
        if (!ccPaymentPending && !qrpaying && !(revMoney > 0)) {
            tv_guide_back.setVisibility(View.VISIBLE);
        } else {
            tv_guide_back.setVisibility(View.GONE);
        }
    }

    /**
     * Folds the guide panel away and clears ccPaymentPending. This allows the method and
     * validation buttons again once no cash or QR payment is active.
     */
    private void hideAnimation() {
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0);
        anim.setDuration(500);
        layout_guide.startAnimation(anim);
        layout_guide.setVisibility(View.GONE);
        ccPaymentPending = false;
    }

    //   0: no pay 1: qr pay  2: creadit card pay
    int payType = 0;

    @Override
    public void onClick(View v) {
        // Every click, including back, is dropped while a QR request is in flight.
        if (qrpaying) {
            return;
        }
        // Once a card payment is pending or any money is in, switching method or validating is
        // refused with a toast. Back and the guide's back link still work.
        if (ccPaymentPending || qrpaying || revMoney > 0) {
            switch (v.getId()) {
                case R.id.btn_validation:
                case R.id.btn_qrpay:
                case R.id.btn_ccpay:
                    ToastUtils.showToast(R.string.tips_action_blocked_during_payment);
                    return;
            }
        }
        switch (v.getId()) {
            case R.id.bottom_btn:
                // With cash partly inserted, back asks for confirmation and refunds the cash. Once
                // the refund has started, back closes it as owed change below.
                if (revMoney > 0 && revMoney < chargeInfo.getPayMoney() && notChangMoney == 0) {
                    CommonDialog dialog = new CommonDialog(PayActivity.this);
                    dialog.setTitle(R.string.title_hint);
                    dialog.setContent(ResourcesUtils.getString(R.string.tips_end_transaction));
                    dialog.dealDialogBtn(PayActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                                @Override
                                public boolean onClick(Context context, View view) {
                                    // All received cash becomes owed change and is split into
                                    // notes and coins as for an overpayment. Example: 12 received
                                    // with a minimum note of 5 gives 10 in notes and 2 in coins.
                                    notChangMoney = revMoney;
                                    notChangMoneyNote = (int) (notChangMoney / CurrencyUtil.getMinNote()) * CurrencyUtil.getMinNote();//找纸币
                                    try {
                                        Thread.sleep(200);
                                    } catch (Exception e) {
                                    }
                                    // A refund smaller than one minimum note is paid in coins alone.
                                    // revMoney stays as received, so the cancel record shows it.
                                    if (notChangMoneyNote > 0) {
                                        Logcat.sendLog(TAG, "change start：notChangMoneyNote=" + notChangMoneyNote
                                                + ",machine_model=" + paper_machine_model
                                                + ",cardNo=" + chargeInfo.getCardNo()
                                                + ",plate=" + chargeInfo.getPlate());
                                        // Same MEI wait as for an overpayment. When the wait runs
                                        // out, no coins are paid here. Instead, on the worker
                                        // thread, notChangMoney minus changeMoney goes to
                                        // chargeResult, which records a cancel with change short.
                                        if (paper_machine_model == 0 && service != null) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int count = 0;
                                                    if (service.state == 0) {
                                                        count = 20;
                                                    }
                                                    while (service.state != 1 && count < 15) {
                                                        count++;
                                                        try {
                                                            Thread.sleep(2000);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                    if (count == 15) {//停止纸币，找硬币
                                                        if (paper_machine_model == 0) {
                                                            service.compelete();
                                                        }
                                                        chargeResult(TextUtils.subtractDouble(notChangMoney, changeMoney));
                                                    } else {
                                                        service.changeMoney(notChangMoneyNote);
                                                    }
                                                }
                                            }).start();
                                        } else {
                                            if (smartNoteService != null) {
                                                smartNoteService.payoutAmount(notChangMoneyNote);
                                            }
                                        }
                                    } else {
                                        // Only coins are owed. The coin device's MONEY_CHANGE_OVER
                                        // then records the cancel.
                                        payoutCoins(notChangMoney);//找硬币
                                        if (paper_machine_model == 0 && service != null) {
                                            service.compelete();
                                        }
                                    }
                                    return true;
                                }
                            },
                            R.string.cancel, null);
                    dialog.show();
                } else {
                    // With a refund or change still owed, back ends it. The MEI unit is completed
                    // and notChangMoney minus changeMoney is recorded as unpaid change: 12 and 10
                    // give 2 short.
                    if (notChangMoney > 0) {
                        CommonDialog dialog = new CommonDialog(PayActivity.this);
                        dialog.setTitle(R.string.title_hint);
                        dialog.setContent(ResourcesUtils.getString(R.string.tips_end_change));
                        dialog.dealDialogSingleBtn(
                                R.string.sure,
                                new DialogUtil.CancelListener() {
                                    @Override
                                    public boolean onClick(View v) {
                                        if (paper_machine_model == 0 && service != null) {
                                            service.compelete();
                                        }
                                        chargeResult(TextUtils.subtractDouble(notChangMoney, changeMoney));
                                        return true;
                                    }
                                });
                        dialog.show();
                    } else {
                        // Nothing was received and nothing is owed, so back just closes the page.
                        finish();
                    }
                }
                break;
            case R.id.btn_qrpay:
                // Choosing QR from cash stops note acceptance; coming from card mode, it is
                // already stopped. The MYR reader is disabled and the PEN reader told to stop. The
                // payment itself starts only when a code is scanned with payType 1.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                if (payType == 0) {
                    stopCashMachine();
                }
                payType = 1;
                btn_qrpay.setEnabled(false);
                btn_ccpay.setEnabled(true);
                if (null != myrCCReader) {
                    myrCCReader.disable();
                }
                if (currency_symbol == Currency.PEN.code()) {
                    postEventData(new EventPENReaderPay(3));
                }

                //show background
                if (Constants.CUSTOM == 1) {
                    iv_guide.setImageResource(R.mipmap.guide_scan1);
                    iv_accept.setImageResource(R.mipmap.icon_ewallet);
                    tv_accept.setVisibility(View.VISIBLE);
                    iv_accept.setVisibility(View.VISIBLE);
                } else {
                    iv_guide.setImageResource(R.mipmap.guide_scan);
                    tv_accept.setVisibility(View.GONE);
                    iv_accept.setVisibility(View.GONE);
                }
                tv_guide.setText(R.string.guide_qr_pay);

                showAnimation();
                break;
            case R.id.btn_ccpay:
                // Card mode asks for what is still due: 15 due with 5 in cash requests 10. PEN
                // gets it through an event and HNL directly with the tax amount, and both set
                // creditcardpaying. The MYR reader instead starts when its enable reply reaches
                // onCCReaderEvent.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                ccPaymentPending = true;
                validating = false;
                if (payType == 0) {
                    stopCashMachine();
                }
                payType = 2;
                btn_qrpay.setEnabled(true);
                btn_ccpay.setEnabled(false);
                if (null != myrCCReader) {
                    myrCCReader.enable();
                }
                double amount = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                if (currency_symbol == Currency.PEN.code()) {
                    postEventData(new EventPENReaderPay(1, amount));
                    creditcardpaying = true;
                } else if (BaseApplication.getInstance().getMainActivity().hnlReaderService != null
                        && currency_symbol == Currency.HNL.code()) {
                    BaseApplication.getInstance().getMainActivity().hnlReaderService.payAmount(amount, chargeInfo.getTaxMoney());
                    creditcardpaying = true;
                }

                if (Constants.CUSTOM == 1) {
                    iv_guide.setImageResource(R.mipmap.guide_tap_card1);
                } else {
                    iv_guide.setImageResource(R.mipmap.guide_tap_card);
                }
                iv_accept.setImageResource(R.mipmap.icon_credit_card);
                tv_accept.setVisibility(View.VISIBLE);
                iv_accept.setVisibility(View.VISIBLE);
                tv_guide.setText(R.string.guide_cc_pay);
                showAnimation();
                break;
            case R.id.tv_guide_back:
                // Returns to cash: note acceptance and both method buttons come back, the card
                // readers are told to stop, and the card and validation flags are cleared.
                payType = 0;
                startCashMachine();
                if (null != myrCCReader) {
                    myrCCReader.disable();
                }
                if (currency_symbol == Currency.PEN.code()) {
                    postEventData(new EventPENReaderPay(3));
                }

                btn_qrpay.setEnabled(true);
                btn_ccpay.setEnabled(true);
                creditcardpaying = false;
                validating = false;
                hideAnimation();
                break;
            case R.id.btn_validation:
                // Only shows the scan guide. payType and note acceptance are left as they are, and
                // validating sends the next scan to validation.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                if (Constants.CUSTOM == 1) {
                    iv_guide.setImageResource(R.mipmap.guide_scan1);
                } else {
                    iv_guide.setImageResource(R.mipmap.guide_scan);
                }
                tv_accept.setVisibility(View.GONE);
                iv_accept.setVisibility(View.GONE);
                tv_guide.setText(R.string.validation_guide_scan_promocode);
                showAnimation();
                validating = true;
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardInfoBeanEvent(CardInfoBean bean) {
        // A different card read while the page is idle in cash mode with nothing received looks up
        // that card's charge, and only for the TEMPORARY charge type. Example: card 12345 with
        // chargeInfo's card "12345" is ignored. The reply replaces chargeInfo through
        // ChargeResponeListener.
        if (isActived() && bean != null && bean.getCardNo() > 0 && payType == 0 && revMoney == 0
                && !String.valueOf(bean.getCardNo()).equalsIgnoreCase(chargeInfo.getCardNo())) {
            Logcat.sendLog(getTAG(), "onCardInfoBeanEvent:" + bean.toString());
            if (bean.getChargeType() == ChargeType.TEMPORARY.code()) {
                new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL,
                        JsonAPI.charge(String.valueOf(bean.getCardNo()), null),
                        new ChargeResponeListener(this));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScannerEvent(ScannerEvent event) {
        if (!isActived()) {
            return;
        }
        if (event == null) return;
        //validation
        if (validating && !ccPaymentPending) {
            String invoiceQrCode = event.getData();
            String invoice = null;
            if (null != invoiceQrCode && invoiceQrCode.contains("|")) {
                String[] fields = invoiceQrCode.split("\\|");

                invoice = fields[0];
            }
            Logcat.i(getTAG(), "invoiceQrCode=" + invoiceQrCode);
            if (!TextUtils.isEmpty(invoiceQrCode) && chargeInfo != null) {
                new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL,
                        JsonAPI.charge(chargeInfo.getCardNo(), chargeInfo.getPlate(), invoice, invoiceQrCode),
                        new ChargeResponeListener(this));
            }
        } else {
            if (payType == 1) {//扫码只处理QR支付
                if (qrpaying) {
                    return;
                }
                // a 13-character code of another card leaves the page before anything is paid
                if (event.getData() != null && event.getData().length() == 13
                        && !event.getData().equalsIgnoreCase(chargeInfo.getCardNo())) {
                    if (revMoney == 0) {
                        finish();
                        return;
                    }
                }
                // Only the unpaid part is charged: 15 due with 5 in cash sends 10. The request is
                // signed with AmpersAndPayAPI.getSha256Str over the JSON text followed by the
                // saved pay key.
                if (chargeInfo != null && chargeInfo.getPayMoney() - revMoney > 0) {
                    //call qr pay
                    layout_guide.setVisibility(View.GONE);
                    String mid = SPUtils.getInstance().getString("api_mid", "");
                    String tid = SPUtils.getInstance().getString("api_tid", "");
                    String paykey = SPUtils.getInstance().getString("api_paykey", "");


                    // Example description: 'ParkingFee' followed by the plate and then the card
                    // number, each only when present and each after a space.
                    String desc = "ParkingFee";
                    if (!TextUtils.isEmpty(chargeInfo.getPlate())) {
                        desc = desc + " " + chargeInfo.getPlate();
                    }
                    if (!TextUtils.isEmpty(chargeInfo.getCardNo())) {
                        desc = desc + " " + chargeInfo.getCardNo();
                    }
                    JSONObject param = AmpersAndPayAPI.txnRequest(mid, tid,
                            chargeInfo.getPayMoney() - revMoney,
                            event.getData(), desc);
                    // The listener's onStart sets qrpaying, which blocks clicks and further scans
                    // until the reply or its follow-up query settles.
                    new RequestManager().doPost(SPUtils.getInstance().getString("api_payurl", AmpersAndPayAPI.PAY_URL), "txnRequest",
                            AmpersAndPayAPI.getSha256Str(param.toJSONString() + paykey), param.toJSONString(), new TxnRequestResponeListener(this, param));
                }
            } else if (payType == 0 && revMoney == 0) {
                // Idle cash mode with nothing received: a scanned vehicle code is parsed into card
                // and plate and looked up as a new charge. A code that does not parse is ignored.
                VechileBean info = TextUtils.parseVechileBaen(event.getData());
                if (info != null)
                    new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL,
                            JsonAPI.charge(info.getCardNo(), info.getPlate()),
                            new ChargeResponeListener(this));
            }
        }
    }

    /**
     * Receives the reply to the tax-number update. Every callback is empty, so the outcome has no
     * effect on this page.
     */
    public class UpdateTaxNoResponeListener extends BaseHttpListener<SelfpayChargeResultBean> {

        public UpdateTaxNoResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onSuccess(SelfpayChargeResultBean o) {
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onCompleted() {
        }
    }

    /**
     * Receives the upload of a successful ChargeRecord. On success and on failure alike, the
     * record is saved locally and, when the amount is positive, the next screen opens and this
     * page finishes.
     */
    public class ChargeResultResponeListener extends BaseHttpListener<SelfpayChargeResultBean> {
        private ChargeRecord record;

        public ChargeResultResponeListener(Activity activity, ChargeRecord record) {
            super(activity);
            this.record = record;
        }

        @Override
        public void onSuccess(SelfpayChargeResultBean result) {
            Intent intent = null;
            // PEN with tax opens the receipt screen; every other case opens the result screen.
            if (currency_symbol == Currency.PEN.code() && record.getTaxMoney() > 0) {
                intent = new Intent(activity, ReceiptActivity.class);
            } else {
                intent = new Intent(activity, PayResultActivity.class);
            }
            // A null body still saves the record and opens the next screen, but without the server
            // ids or upload state.
            if (result != null) {
                Logcat.sendLog("BaseHttpListener", "cardNo=" + record.getCardNo()
                        + ",plate=" + record.getPlate() + " SelfpayChargeResultBean=" + (result == null ? "" : JSON.toJSONString(result)));
                record.setRecordId(result.getChargeRecordId());
                record.setOrderNo(result.getOrderNo());
                record.setUploadState(1);

                // Outside PEN, a taxed record takes a number from TextUtils.getTaxNo(1). When it
                // is positive, the number is stored on the record, the saved 'taxNo' becomes that
                // number plus one, and the server is told the number with the saved prefix.
                if (currency_symbol != Currency.PEN.code() && record.getTaxMoney() > 0) {
                    long taxNo = TextUtils.getTaxNo(1);
                    if (taxNo > 0) {
                        record.setTaxNo(taxNo);
                        SPUtils.getInstance().putLong("taxNo", taxNo + 1);
                        String taxPrefix = SPUtils.getInstance().getString("taxPrefix", "");
                        new RequestManager().doPostRequest(JsonAPI.BASE_REQUEST_URL,
                                JsonAPI.updateTax(record.getOrderNo(), record.getTaxNo(), taxPrefix, ""),
                                new UpdateTaxNoResponeListener(activity));
                    }
                }
            }
            // Saved whether or not the tax-number step ran.
            ChargeRecordRepo.getInstance().save(record);
            intent.putExtra("record", record);
            // A charge with no positive amount is saved, but no screen is opened and the page does
            // not finish here.
            if (chargeInfo.getPayMoney() > 0) {
                activity.startActivity(intent);
                // With the MEI unit, finishing waits on a worker thread. State 0 finishes at once;
                // otherwise it polls every 2 s until state 1 or 20 polls, about 40 s. finish()
                // then runs on that worker thread.
                if (paper_machine_model == 0 && service != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int count = 0;
                            if (service.state == 0) {
                                count = 20;
                            }
                            while (service.state != 1 && count < 20) {
                                count++;
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                }
                            }
                            Logcat.i(PayActivity.this.getTAG(), "finish()");
                            PayActivity.this.finish();
                        }
                    }).start();
                } else {
                    PayActivity.this.finish();
                }
            }
        }

        @Override
        public void onFail() {
            // A failed upload keeps the record locally without an upload state and always opens
            // the result screen, even for PEN with tax.
            Logcat.sendLog("BaseHttpListener", "cardNo=" + record.getCardNo()
                    + ",plate=" + record.getPlate() + " uploadChargeRecord fail");
            ChargeRecordRepo.getInstance().save(record);
            Intent intent = new Intent(activity, PayResultActivity.class);
            intent.putExtra("record", record);
            if (chargeInfo.getPayMoney() > 0) {
                activity.startActivity(intent);
                if (paper_machine_model == 0 && service != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int count = 0;
                            if (service.state == 0) {
                                count = 20;
                            }
                            while (service.state != 1 && count < 20) {
                                count++;
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                }
                            }
                            Logcat.i(PayActivity.this.getTAG(), "finish()");
                            PayActivity.this.finish();
                        }
                    }).start();
                } else {
                    PayActivity.this.finish();
                }
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onCompleted() {

        }
    }

    /**
     * Reads the activity through a WeakReference and shows msg.what as seconds: a message whose
     * what is 30 shows '30 S'.
     */
    private class BlurHandler extends Handler {
        private final WeakReference<PayActivity> mTarget;

        public BlurHandler(PayActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PayActivity target = mTarget.get();
            if (target != null) {
                target.count_down.setText(msg.what + " S");
            }
        }
    }

    private MediaPlayer player;

    /**
     * Plays the next reminder clip: voiceId 0, 1 and 2 select payment_remind_ms, _en and _zh in
     * turn. From 3 on it returns without playing. The completion listener stops and releases each
     * player, and player keeps the last one for onDestroy.
     */
    private void playRemindVoice() {
        int remindVoice = 0;
        if (voiceId == 0) {
            remindVoice = R.raw.payment_remind_ms;
        } else if (voiceId == 1) {
            remindVoice = R.raw.payment_remind_en;
        } else if (voiceId == 2) {
            remindVoice = R.raw.payment_remind_zh;
        }
        if (remindVoice == 0) {
            return;
        }
        player = MediaPlayer.create(this, remindVoice);
        player.start();
        isplaying = true;
        voiceId += 1;
        //添加完成事件，停止播放
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                isplaying = false;
                mp.release();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCCReaderEvent(CCReaderEvent event) {
        // MYR reader replies drive a chain of steps: enable, then initializeSale with what is
        // still due, then proceedSale. Each step is scheduled 100 ms later on a new Timer, and a
        // failure retries its step. Replies are ignored unless card mode is active (payType 2).
        if (event != null && isActived()) {
            if (payType != 2) {
                return;
            }
            byte[] data = event.getData();
            if (event.getCmd() == MYRCCReader.cmd_enable) {//enable
                // A first reply byte of 0 is treated as success for each command.
                if (data != null && data.length > 0 && data[0] == 0) {//成功后初始化交易信息
                    myrCCReader.enabled = true;
                    Logcat.i(TAG, "enable reader successed");
                    Logcat.sendLog(TAG, "enable reader successed,payMoney=" + chargeInfo.getPayMoney()
                            + ",cardNo=" + chargeInfo.getCardNo() + ",plate=" + chargeInfo.getPlate());
                    double amount = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                    if (amount > 0) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                myrCCReader.initializeSale(amount);
                            }
                        }, 100);
                    }
                } else {
                    // A failed enable is tried again 2 s later, for as long as the failures keep
                    // coming in card mode.
                    myrCCReader.enabled = false;
                    Logcat.i(TAG, "enable reader failed");
                    Logcat.sendLog(TAG, "enable reader failed");
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            myrCCReader.enable();
                        }
                    }, 2000);
                }
            } else if (event.getCmd() == MYRCCReader.cmd_initializeSale) {//initializeSale
                // A failed initializeSale is retried after 100 ms while money is still due.
                // Success hides the guide, shows the waiting view and starts proceedSale.
                if (data == null || data[0] != 0) {
                    double amount = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                    if (amount > 0) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                myrCCReader.initializeSale(amount);
                            }
                        }, 100);
                    }
                } else {//初始化成功后调用刷卡
                    layout_guide.setVisibility(View.GONE);
                    creditcardpaying = true;
                    loadingText.setText(ResourcesUtils.getString(R.string.pay_waiting));
                    loadingView.setVisibility(View.VISIBLE);
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            myrCCReader.proceedSale();
                        }
                    }, 100);

                }
            } else if (event.getCmd() == MYRCCReader.cmd_proceedSale) {//proceedSale
                // proceedSale ends the card attempt. A null reply starts recovery, a non-zero code
                // enables the reader again for another try, and success parses the reply.
                creditcardpaying = false;
                loadingView.setVisibility(View.GONE);
                if (data == null) {
                    myrCCReader.recovery();
                } else {
                    if (data[0] != 0) {
                        double amount = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                        if (amount > 0) {//需要在enable
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    myrCCReader.enable();
                                }
                            }, 100);
                        }
                    } else {
                        try {
                            // Fields are taken from fixed offsets in the reply. If reading
                            // schemeId or INVNO throws, the fields read before it are kept, while
                            // any other failure only logs the message. The money is credited in
                            // either case.
                            RRN = new String(ByteUtils.subByteArray(data, 65, 12));
                            STAN = ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 77, 3));
                            APPR_CODE = new String(ByteUtils.subByteArray(data, 80, 6));
                            try {
                                schemeId = ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 90, 1));
                            } catch (Exception e) {
                            }
                            try {
                                INVNO = new String(ByteUtils.subByteArray(data, 95, 6));
                            } catch (Exception e) {
                            }
                            // MASK_PAN joins two slices of the reply as hex around '******'.
                            MASK_PAN = ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 15, 3))
                                    + "******" + ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 21, 2));
                            String SALE_DT = ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 9, 6));
                            Logcat.sendLog(TAG, "RESP_CODE="
                                    + ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 0, 1)) + ","
                                    + "SALE_DT=" + SALE_DT + ","
                                    + "schemeId=" + schemeId + ","
                                    + "APPR_CODE=" + APPR_CODE + ","
                                    + "STAN=" + STAN + ","
                                    + "RRN=" + RRN + ","
                                    + "MASK_PAN=" + MASK_PAN + ","
                                    + "INVNO=" + INVNO + ""
                            );
                        } catch (Exception e) {
                            Logcat.sendLog(TAG, e.getMessage());
                        }
                        // myrCCReader.amount is added to revMoney. A total equal to the amount due
                        // stops note acceptance and records the sale. A smaller total leaves the
                        // page in card mode, and this branch sends no new request.
                        revMoney = TextUtils.addDouble(revMoney, myrCCReader.amount);
                        tv_cast_money.setText(String.valueOf(revMoney));
                        Logcat.sendLog(TAG, "credit card pay success amount：" + myrCCReader.amount + ",revMoney=" + revMoney
                                + ",payMoney=" + chargeInfo.getPayMoney()
                                + ",cardNo=" + chargeInfo.getCardNo()
                                + ",plate=" + chargeInfo.getPlate());
                        if (revMoney == chargeInfo.getPayMoney()) {
                            if (paper_machine_model == 0 && service != null) {
                                service.compelete();
                            } else {
                                if (smartNoteService != null) {
                                    smartNoteService.disable();
                                }
                            }
                            chargeResult(0);
                        }
                    }
                }
            } else if (event.getCmd() == MYRCCReader.cmd_recovery) {
                // After recovery the reader is enabled again while money is still due, which
                // restarts the chain.
                double amount = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                if (amount > 0) {//需要在enable
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            myrCCReader.enable();
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * QR reply fields. A non-empty refNum makes chargeResult record the payment as QR. All three
     * are cleared when each QR request starts, and schemeId is also written by the MYR reader.
     */
    private String rrn = "";
    private String schemeId = "";
    private String refNum = "";

    /**
     * MYR reader reply fields written by onCCReaderEvent. A non-empty APPR_CODE makes chargeResult
     * record a card payment with these references in the remarks.
     */
    String RRN = "";
    String STAN = "";
    String APPR_CODE = "";
    String MASK_PAN = "";
    String INVNO = "";
    /**
     * JSON of the PEN or HNL reader's reply. When it is set, it replaces the remarks and marks the
     * record as a card payment.
     */
    private String PENREADER_REMARK = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventPENReaderPay(EventPENReaderPay pr) {
        if (pr != null && isActived()) {
            // Only command 2 is handled: a positive amount is money taken by the reader.
            if (pr.getCmd() == 2) {
                if (pr.getAmount() > 0) {
                    revMoney = TextUtils.addDouble(revMoney, pr.getAmount());
                    tv_cast_money.setText(String.valueOf(revMoney));
                    Logcat.sendLog(TAG, "credit card pay success amount：" + pr.getAmount() + ",revMoney=" + revMoney
                            + ",payMoney=" + chargeInfo.getPayMoney()
                            + ",cardNo=" + chargeInfo.getCardNo()
                            + ",plate=" + chargeInfo.getPlate());
                    // A full payment stops note acceptance and records the sale with the PEN
                    // channel and the reply JSON as remarks.
                    if (revMoney == chargeInfo.getPayMoney()) {
                        creditcardpaying = false;
                        if (paper_machine_model == 0 && service != null) {
                            service.compelete();
                        } else {
                            if (smartNoteService != null) {
                                smartNoteService.disable();
                            }
                        }
                        if (pr.getRespon() != null) {
                            PENREADER_REMARK = pr.getRespon().toJSONString();
                        }
                        chargeResult(0, PayChannel.IZIPAY.getCode());
                    } else {
                        // A partial payment asks for the rest after a 1 s pause on the main
                        // thread: 15 due and 10 paid requests 5.
                        double amount = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                        if (amount > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            postEventData(new EventPENReaderPay(1, amount));
                        } else {
                            creditcardpaying = false;
                        }
                    }
                } else if (pr.getAmount() == 0) {//cancel
                    // Returns to cash mode like the guide's back link, but without posting command
                    // 3 or clearing validating.
                    payType = 0;
                    startCashMachine();
                    if (null != myrCCReader) {
                        myrCCReader.disable();
                    }
                    btn_qrpay.setEnabled(true);
                    btn_ccpay.setEnabled(true);
                    creditcardpaying = false;
                    hideAnimation();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHNLReader(EventHNLReader pr) {
        if (pr != null && isActived()) {
            // Only RESULT "00" is acted on. AMOUNT and TAX_AMOUNT are integers divided by 100, and
            // a value that does not parse counts as 0. Example: 1000 and 150 credit 11.5.
            if ("00".equalsIgnoreCase(pr.getData().getString("RESULT"))) {
                int amount = 0;
                try {
                    amount = Integer.parseInt(pr.getData().getString("AMOUNT"));
                } catch (Exception e) {
                }
                int taxAmount = 0;
                try {
                    taxAmount = Integer.parseInt(pr.getData().getString("TAX_AMOUNT"));
                } catch (Exception e) {
                }
                double money = (amount + taxAmount) / 100d;
                if (money > 0) {
                    revMoney = TextUtils.addDouble(revMoney, money);
                    tv_cast_money.setText(String.valueOf(revMoney));
                    Logcat.sendLog(TAG, "credit card pay success amount：" + money + ",revMoney=" + revMoney
                            + ",payMoney=" + chargeInfo.getPayMoney()
                            + ",cardNo=" + chargeInfo.getCardNo()
                            + ",plate=" + chargeInfo.getPlate());
                    // A full payment stops note acceptance and records the sale with the reader
                    // data as remarks.
                    if (revMoney == chargeInfo.getPayMoney()) {
                        creditcardpaying = false;
                        if (paper_machine_model == 0 && service != null) {
                            service.compelete();
                        } else {
                            if (smartNoteService != null) {
                                smartNoteService.disable();
                            }
                        }
                        if (pr.getData() != null) {
                            PENREADER_REMARK = pr.getData().toJSONString();
                        }
                        chargeResult(0);
                    } else {
                        // The rest is requested after a 1 s pause, and the full tax amount is
                        // passed again.
                        double remaining = TextUtils.subtractDouble(chargeInfo.getPayMoney(), revMoney);
                        if (remaining > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            BaseApplication.getInstance().
                                    getMainActivity().hnlReaderService.
                                    payAmount(remaining, chargeInfo.getTaxMoney());
                        } else {
                            creditcardpaying = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives a charge lookup, made for another card, a scanned vehicle code or a promo-code
     * validation. Code 1 replaces chargeInfo and redraws the page; any other code shows the
     * not-parking message.
     */
    public class ChargeResponeListener extends BaseHttpListener<SelfpayChargeBean> {

        public ChargeResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onSuccess(SelfpayChargeBean result) {
            Logcat.sendLog(PayActivity.TAG, result.toString());
            if (result.getCode() == 1) {
                // Once money is in or a card or QR payment is pending, a new charge would change
                // the amount in the middle of a payment. It is refused, and validation mode is
                // left.
                if (ccPaymentPending || qrpaying || revMoney > 0) {
                    ToastUtils.showToast(R.string.tips_discount_blocked_during_payment);
                    Logcat.sendLog("BaseHttpListener", "chargeInfo update rejected: ccPending=" + ccPaymentPending
                            + ",qrpaying=" + qrpaying
                            + ",revMoney=" + revMoney
                            + ",incomingPayMoney=" + result.getPayMoney()
                            + ",currentPayMoney=" + (chargeInfo == null ? "null" : String.valueOf(chargeInfo.getPayMoney()))
                            + ",cardNo=" + (chargeInfo == null ? "" : chargeInfo.getCardNo())
                            + ",plate=" + (chargeInfo == null ? "" : chargeInfo.getPlate())
                    );
                    validating = false;
                    return;
                }
                chargeInfo = result;
                // A failed discount shows the string found for its key by StringResourceUtil, with
                // the server's message as the fallback.
                if (StringUtils.isNotBlank(chargeInfo.getDiscountFailedI18nKey())) {
                    ToastUtils.showToast(StringResourceUtil.getStringByNameOrDefault(getApplicationContext(),
                            chargeInfo.getDiscountFailedI18nKey(), chargeInfo.getDiscountFailedMessage()));
                }
                // hideAnimation also clears ccPaymentPending. setView then rewrites the page from
                // the new charge and, for a zero amount, settles it at once.
                hideAnimation();
                setView();
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
            } else {
                ToastUtils.showToast(R.string.not_parking);
            }
        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
        }

        @Override
        public void onStart() {
            // The loading view covers the page while the request runs; onCompleted hides it.
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Follow-up query for a QR request whose own reply failed. A respCode of 0 credits the amount
     * like a normal QR success. A null reply or a failure sets needVoid, and onCompleted then
     * stores the original request JSON as a VoidOrder of type 1.
     */
    public class TxnQuerytResponeListener extends BaseHttpListener<JSONObject> {

        boolean needVoid = false;
        JSONObject param;

        public TxnQuerytResponeListener(Activity activity, JSONObject param) {
            super(activity);
            this.param = param;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (result != null) {
                Logcat.sendLog(PayActivity.this.getTAG(), result.toJSONString());
                // respCode must be numeric text; 0 means the payment went through.
                int code = Integer.parseInt(result.getString("respCode"));
                if (code == 0) {
                    double amount = result.getDoubleValue("txnAmt");
                    rrn = result.getString("rrn");
                    schemeId = result.getString("schemeId");
                    refNum = result.getString("refNum");
                    revMoney = TextUtils.addDouble(revMoney, amount);
                    tv_cast_money.setText(String.valueOf(revMoney));
                    Logcat.sendLog("BaseHttpListener", "qrpay success amount：" + amount + ",revMoney=" + revMoney
                            + ",payMoney=" + chargeInfo.getPayMoney()
                            + ",cardNo=" + chargeInfo.getCardNo()
                            + ",plate=" + chargeInfo.getPlate());
                    qrpaying = false;
                    loadingView.setVisibility(View.GONE);
                    // A partial QR payment leaves the rest due. payType is still 1 and qrpaying is
                    // cleared, so the customer can scan again.
                    if (revMoney == chargeInfo.getPayMoney()) {
                        if (paper_machine_model == 0 && service != null) {
                            service.compelete();
                        } else {
                            if (smartNoteService != null) {
                                smartNoteService.disable();
                            }
                        }

                        chargeResult(0);
                    }
                } else {
                    // A non-zero code credits nothing and just ends the QR wait.
                    qrpaying = false;
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                needVoid = true;
            }
        }

        @Override
        public void onFail() {
            needVoid = true;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onCompleted() {
            if (needVoid) {//record for upload;
                VoidOrder voidOrder = new VoidOrder();
                voidOrder.setType((byte) 1);
                voidOrder.setDataParam(param.toJSONString());
                VoidOrderRepo.getInstance().save(voidOrder);
                qrpaying = false;
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the QR payment request. Success credits txnAmt, stores the QR references and
     * settles the sale once the total equals the amount due. A failed call hands over to a
     * follow-up query.
     */
    public class TxnRequestResponeListener extends BaseHttpListener<JSONObject> {

        JSONObject param;

        public TxnRequestResponeListener(Activity activity, JSONObject param) {
            super(activity);
            this.param = param;
        }

        @Override
        public void onSuccess(JSONObject result) {
            if (result != null) {
                Logcat.sendLog(PayActivity.this.getTAG(), result.toJSONString());
                // respCode must be numeric text; 0 means the payment went through.
                int code = Integer.parseInt(result.getString("respCode"));
                if (code == 0) {
                    double amount = result.getDoubleValue("txnAmt");
                    rrn = result.getString("rrn");
                    schemeId = result.getString("schemeId");
                    refNum = result.getString("refNum");
                    revMoney = TextUtils.addDouble(revMoney, amount);
                    tv_cast_money.setText(String.valueOf(revMoney));
                    Logcat.sendLog("BaseHttpListener", "qrpay success amount：" + amount + ",revMoney=" + revMoney
                            + ",payMoney=" + chargeInfo.getPayMoney()
                            + ",cardNo=" + chargeInfo.getCardNo()
                            + ",plate=" + chargeInfo.getPlate());
                    qrpaying = false;
                    loadingView.setVisibility(View.GONE);
                    // A partial amount leaves the rest due for another scan.
                    if (revMoney == chargeInfo.getPayMoney()) {
                        if (paper_machine_model == 0 && service != null) {
                            service.compelete();
                        } else {
                            if (smartNoteService != null) {
                                smartNoteService.disable();
                            }
                        }
                        chargeResult(0);
                    }
                } else {
                    // A refused payment credits nothing and ends the QR wait.
                    Logcat.i(PayActivity.this.getTAG(), "Payment failed");
                    Logcat.sendLog(PayActivity.this.getTAG(), "Payment failed");
                    qrpaying = false;
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                Logcat.i(PayActivity.this.getTAG(), "Payment failed");
                Logcat.sendLog(PayActivity.this.getTAG(), "Payment failed");
                qrpaying = false;
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFail() {
            Logcat.i(PayActivity.this.getTAG(), "Payment onFail");
            Logcat.sendLog(PayActivity.this.getTAG(), "Payment onFail");
            // After a 2 s pause, the same transaction is queried by the refNum in the original
            // request. The query listener keeps the request in case it must be recorded as void.
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            //call TxnQuery
            String mid = SPUtils.getInstance().getString("api_mid", "");
            String tid = SPUtils.getInstance().getString("api_tid", "");
            String paykey = SPUtils.getInstance().getString("api_paykey", "");
            JSONObject query = AmpersAndPayAPI.txnQuery(mid, tid, param.getString("refNum"));
            new RequestManager().doPost(SPUtils.getInstance().getString("api_payurl", AmpersAndPayAPI.PAY_URL), "txnQuery",
                    AmpersAndPayAPI.getSha256Str(query.toJSONString() + paykey), query.toJSONString(),
                    new TxnQuerytResponeListener(activity, param));
        }

        @Override
        public void onStart() {
            // Clears the previous QR references so this attempt is not recorded with old ones.
            // qrpaying is set to block clicks and scans, and the countdown restarts, which then
            // cannot close the page while qrpaying stays set.
            rrn = "";
            schemeId = "";
            refNum = "";

            qrpaying = true;
            startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
            loadingText.setText(ResourcesUtils.getString(R.string.pay_waiting));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCompleted() {
        }
    }
}
