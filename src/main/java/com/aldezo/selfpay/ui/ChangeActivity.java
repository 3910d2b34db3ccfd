/*
 * Runs the change-dispensing screen for a paid order. It shows the order passed in as changeBean
 * and works out the change still owed as paid minus amount minus change already given. It binds
 * the note and coin dispenser services chosen by the stored machine models, and pressing the
 * change button sends the whole-note part to the note dispenser and leaves the rest to the coin
 * dispenser, either at once or after the notes finish. Device progress arrives as OptEvent posts
 * and updates notChangMoney and changeMoney, which the timer, click handler and result request all
 * share. When dispensing ends, or the countdown reaches zero after some change was given, the
 * amount is reported to the server, and a successful reply opens ChangeResultActivity.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.ComponentName;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.coin.change.CPICoinService;
import com.aldezo.selfpay.device.coin.change.ICTCoinService;
import com.aldezo.selfpay.device.coin.change.SmartCoinService;
import com.aldezo.selfpay.device.note.MeiCmd;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.note.SmartNoteService;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChangeBean;
import com.aldezo.selfpay.http.bean.SelfpayCodeBean;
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

public class ChangeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChangeActivity";
    private GeneralTopView topView;
    private TextView count_down;
    private ImageView iv_logo, iv_bottom;
    private LinearLayout layout_card_no;
    private LinearLayout layout_plate;
    private TextView tv_order_no_left, tv_order_no, tv_cardNo, tv_plate, tv_in_time, tv_pay_time
            , tv_tax_rate, tv_paid_money, tv_not_change_amount, tv_cast_money;
    private Button btn_back, btn_change;
    /**
     * Order details from the launching intent; when null, setView binds no services and keeps the
     * change button hidden.
     */
    private SelfpayChangeBean changeBean;
    /* 0: MEI note service, otherwise smart note service */
    private int paper_machine_model = 0;
    /**
     * 0 binds SmartCoinService, 1 ICTCoinService, 2 CPICoinService; any other value binds no coin
     * service.
     */
    private int coin_machine_model = 0;
    private RelativeLayout loadingView;
    private TextView loadingText;

    int currency_symbol = SPUtils.getInstance().getInt("currency_symbol", 0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView; setView relies on changeBean and both machine models to
        // decide what to show and which services to bind.
        changeBean = (SelfpayChangeBean) getIntent().getSerializableExtra("changeBean");
        paper_machine_model = SPUtils.getInstance().getInt("paper_machine_model", 0);
        coin_machine_model = SPUtils.getInstance().getInt("coin_machine_model", 0);
        setContentView(R.layout.activity_change);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The guard keeps the single TimerTask from being scheduled twice, which Timer rejects
        // with IllegalStateException; the first tick comes after 200 ms and then one comes every
        // second.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 200, 1000);
        }
    }

    @Override
    public void initView() {
        super.initView();
        topView = (GeneralTopView) this.findViewById(R.id.top_view);
        count_down = (TextView) this.findViewById(R.id.time_count_down);
        iv_logo = (ImageView) this.findViewById(R.id.iv_logo);

        layout_card_no = (LinearLayout) findViewById(R.id.layout_card_no);
        layout_plate = (LinearLayout) findViewById(R.id.layout_plate);

        tv_order_no_left = (TextView) findViewById(R.id.tv_order_no_left);
        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_cardNo = (TextView) findViewById(R.id.card_no_msg_tv);
        tv_plate = (TextView) findViewById(R.id.plate_msg_tv);
        tv_in_time = (TextView) findViewById(R.id.enter_time_tv);
        tv_pay_time = (TextView) findViewById(R.id.pay_time_tv);
        tv_tax_rate = (TextView) findViewById(R.id.tax_tv);
        tv_paid_money = (TextView) findViewById(R.id.have_paymented_tv);
        tv_not_change_amount = (TextView) findViewById(R.id.tv_not_change_amount);
        tv_cast_money = (TextView) findViewById(R.id.pay_cash_number_tv);
        btn_back = (Button) findViewById(R.id.bottom_btn);
        btn_change = (Button) findViewById(R.id.btn_change);
        iv_bottom = (ImageView) findViewById(R.id.iv_bottom);
        loadingView = (RelativeLayout) findViewById(R.id.loading_l);
        loadingText = (TextView) findViewById(R.id.tv_loading);
    }

    @Override
    public void setView() {
        super.setView();
        SPUtils spUtils = SPUtils.getInstance();
        String iconUrl = spUtils.getString("autopayLogo", "");
        // The logo is replaced only when a URL is stored; otherwise the top view keeps its default
        // icon.
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoaderUtils.loadImage(iconUrl, topView.getmComtopIcon());
        }
        if (Constants.CUSTOM == 1) {
            iv_bottom.setVisibility(View.VISIBLE);
        }
        if (changeBean != null) {
            // The order-number label comes from the stored keySn setting, defaulting to SN,
            // followed by a full-width colon.
            tv_order_no_left.setText(SPUtils.getInstance().getString("keySn", "SN") + "：");
            tv_order_no.setText(changeBean.getOrderNo());
            if (TextUtils.isEmpty(changeBean.getCardNo())) {
                layout_card_no.setVisibility(View.GONE);
            } else {
                tv_cardNo.setText(changeBean.getCardNo());
                layout_card_no.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(changeBean.getPlate())) {
                layout_plate.setVisibility(View.GONE);
            } else {
                tv_plate.setText(changeBean.getPlate());
                layout_plate.setVisibility(View.VISIBLE);
            }
            // Both times are shown only when an entry time is set; a zero or negative entry time
            // leaves both fields untouched.
            if (changeBean.getInTime() > 0) {
                tv_in_time.setText(DateUtils.format(changeBean.getInTime(), "yyyy-MM-dd HH:mm:ss"));
                tv_pay_time.setText(DateUtils.format(changeBean.getTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            tv_tax_rate.setText(TextUtils.formatDouble(changeBean.getAmount()));
            tv_paid_money.setText(TextUtils.formatDouble(changeBean.getPaidAmount()));
            // Owed change is paid minus amount minus change already given, rounded to two
            // decimals; for example, paid 50, amount 32.5 and given 0 leave 17.5.
            notChangMoney = TextUtils.formatDouble(changeBean.getPaidAmount() - changeBean.getAmount() - changeBean.getChangeAmount(), 2);
            // Rounds down to a whole multiple of the smallest note: with a minimum note of 5, 17.5
            // / 5 = 3.5 truncates to 3, giving 15 in notes and leaving 2.5 for coins.
            notChangMoneyNote = (int) (notChangMoney / CurrencyUtil.getMinNote()) * CurrencyUtil.getMinNote();
            tv_not_change_amount.setText(TextUtils.formatDouble(notChangMoney));
            tv_cast_money.setText(String.valueOf(changeMoney));
            // Services are bound only when change is owed; binding is asynchronous, so each
            // service field stays null until its onServiceConnected runs.
            if (notChangMoney > 0.0) {
                if (paper_machine_model == 0) {
                    Intent intent = new Intent(this, MeiService.class);
                    bindService(intent, conn, BIND_AUTO_CREATE);
                } else {
                    Intent intent = new Intent(this, SmartNoteService.class);
                    bindService(intent, snconn, BIND_AUTO_CREATE);
                }
                if (coin_machine_model == 0) {
                    Intent intent = new Intent(this, SmartCoinService.class);
                    bindService(intent, scconn, BIND_AUTO_CREATE);
                } else if (coin_machine_model == 1) {
                    Intent intent = new Intent(this, ICTCoinService.class);
                    bindService(intent, icconn, BIND_AUTO_CREATE);
                } else if (coin_machine_model == 2) {
                    Intent intent = new Intent(this, CPICoinService.class);
                    bindService(intent, cpiconn, BIND_AUTO_CREATE);
                }
                btn_change.setVisibility(View.VISIBLE);
            } else {
                btn_change.setVisibility(View.GONE);
            }
            // Photos arrive as one string joined by '|', read as exit photo, entry photo and entry
            // plate photo; the first non-empty one, in that order, is shown.
            if (!TextUtils.isEmpty(changeBean.getPhotos())) {
                String photoUrlOut = "";
                String photoUrlIn = "";
                String plateUrlIn = "";
                String[] photos = changeBean.getPhotos().split("\\|");
                if (photos.length > 0) {
                    photoUrlOut = photos[0];
                }
                if (photos.length > 1) {
                    photoUrlIn = photos[1];
                }
                if (photos.length > 2) {
                    plateUrlIn = photos[2];
                }
                if (!TextUtils.isEmpty(photoUrlOut))
                    ImageLoaderUtils.loadCarPhotoInPayImage(photoUrlOut, iv_logo);
                else if (!TextUtils.isEmpty(photoUrlIn))
                    ImageLoaderUtils.loadCarPhotoInPayImage(photoUrlIn, iv_logo);
                else if (!TextUtils.isEmpty(plateUrlIn))
                    ImageLoaderUtils.loadCarPhotoInPayImage(plateUrlIn, iv_logo);

            }

        } else {
            btn_change.setVisibility(View.GONE);

        }
    }

    @Override
    public void setListener() {
        btn_back.setOnClickListener(this);
        btn_change.setOnClickListener(this);
        super.setListener();
    }

    /**
     * Change still owed; lowered by each MONEY_CHANGE event and replaced by the remainder a coin
     * device reports at change-over.
     */
    private double notChangMoney = 0.0;
    /**
     * Change dispensed on this screen; sent to the server and, on success, added to the order's
     * change amount.
     */
    private double changeMoney = 0.0;
    private MeiService service;
    private SmartNoteService smartNoteService;
    private SmartCoinService smartCoinService;
    private ICTCoinService ictCoinService;
    private CPICoinService cpiCoinService;
    /**
     * The part of the owed change paid in notes, always a whole multiple of the smallest note.
     */
    private int notChangMoneyNote = 0;
    private Timer timer;
    /**
     * Each connection only stores the bound service; onServiceDisconnected does nothing, so the
     * field keeps its last value.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MeiService.MyBinder myBinder = (MeiService.MyBinder) service;
            ChangeActivity.this.service = myBinder.getService();
        }
    };
    private ServiceConnection snconn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartNoteService.MyBinder myBinder = (SmartNoteService.MyBinder) service;
            ChangeActivity.this.smartNoteService = myBinder.getService();
        }
    };

    private ServiceConnection scconn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartCoinService.MyBinder myBinder = (SmartCoinService.MyBinder) service;
            ChangeActivity.this.smartCoinService = myBinder.getService();
        }
    };

    private ServiceConnection icconn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICTCoinService.MyBinder myBinder = (ICTCoinService.MyBinder) service;
            ChangeActivity.this.ictCoinService = myBinder.getService();
        }
    };

    private ServiceConnection cpiconn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CPICoinService.MyBinder myBinder = (CPICoinService.MyBinder) service;
            ChangeActivity.this.cpiCoinService = myBinder.getService();
        }
    };

    @Override
    public boolean isEventable() {
        return true;
    }

    /**
     * ThreadMode.MAIN delivers these on the main thread, so views are updated directly; the
     * event's opt selects end of a device's dispensing, a single dispense step, or a configuration
     * change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event) {
        if (event != null) {
            if (event.getOpt() == OptEvent.MONEY_CHANGE_OVER) {
                Logcat.sendLog(TAG, "change over cardNo=" + changeBean.getCardNo()
                        + ",plate=" + changeBean.getPlate() + ",event.getData()=" + event.getData());
                // With the MEI note service, the note session is completed on every change-over
                // event, whichever device sent it.
                if (paper_machine_model == 0)
                    service.compelete();
                // Note completion: notChangMoney has already been lowered by the MONEY_CHANGE
                // events for the notes, so any remainder goes to coins, and nothing left means the
                // result is reported at once.
                if (event.getDeviceType() == DeviceType.NOTE_MEI.code()
                        || event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                    Logcat.sendLog(TAG, "change over cardNo=" + changeBean.getCardNo()
                            + ",plate=" + changeBean.getPlate()
                            + ",notChangMoney=" + notChangMoney + ",changeMoney=" + changeMoney);
                    // Notes are done; the coin changer pays out whatever is still owed
                    if (notChangMoney > 0.0) {
                        if (coin_machine_model == 0) {
                            smartCoinService.payoutAmount(notChangMoney);
                        } else if (coin_machine_model == 1) {
                            ictCoinService.payout(notChangMoney);
                        }
                        else if (coin_machine_model == 2) {
                            cpiCoinService.payout(notChangMoney);
                        }
                    }
                    else
                        changeResult();
                } else if (event.getDeviceType() == DeviceType.COIN_SMART.code()
                        || event.getDeviceType() == DeviceType.COIN_HOPPER_ICT.code()) {
                    // Treats the event data as what the coin device could not pay: owed 2.5 with
                    // data 0.5 adds 2.0 to changeMoney and leaves 0.5 owed, and the result is then
                    // reported even if something remains.
                    changeMoney = TextUtils.addDouble(changeMoney, TextUtils.subtractDouble(notChangMoney, event.getData()));
                    tv_cast_money.setText(String.valueOf(changeMoney));
                    notChangMoney = event.getData();
                    changeResult();
                }
            } else if(event.getOpt() == OptEvent.MONEY_CHANGE) {
                // Each dispensed amount restarts the countdown, so the screen does not time out in
                // the middle of a payout.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                // Event data is the amount just dispensed: owing 17.5, a dispensed 10 leaves 7.5
                // owed and raises changeMoney from 0 to 10.
                notChangMoney = TextUtils.subtractDouble(notChangMoney, event.getData());
                changeMoney = TextUtils.addDouble(changeMoney, event.getData());
                tv_cast_money.setText(String.valueOf(changeMoney));
                Logcat.sendLog(TAG, "change=" + event.getData() + ",cardNo=" + changeBean.getCardNo()
                        + ",plate=" + changeBean.getPlate());
            } else if (event.getOpt() == OptEvent.CHANGE_CONFIG) {
                // Configuration changes only reload the logo, and only once the views exist.
                if (topView == null)
                    return;
                SPUtils spUtils = SPUtils.getInstance();
                String iconUrl = spUtils.getString("autopayLogo", "");
                if (!TextUtils.isEmpty(iconUrl)) {
                    ImageLoaderUtils.loadImage(iconUrl, topView.getmComtopIcon());
                }
            }
        }
    }

    private void changeResult() {
        // Sends the order number, or an empty one when there is no bean, together with
        // changeMoney; the listener then drives the loading view and navigation.
        new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.changeResult(changeBean != null ? changeBean.getOrderNo() : "", changeMoney), new ChangeResultResponeListener(this));
    }

    /**
     * Shows the loading overlay when the request starts and hides it in onCompleted; a failure
     * only shows a toast and leaves the screen as it is.
     */
    public class ChangeResultResponeListener extends BaseHttpListener<SelfpayCodeBean> {

        public ChangeResultResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
        }
        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
        }
        @Override
        public void onSuccess(SelfpayCodeBean bean) {
            // Code 1 is the only accepted reply: the order's change amount grows by changeMoney
            // before the bean goes to ChangeResultActivity and this screen closes.
            if (bean.getCode() == 1) {
                Intent intent = new Intent(activity, ChangeResultActivity.class);
                changeBean.setChangeAmount(TextUtils.addDouble(changeBean.getChangeAmount(), changeMoney));
                intent.putExtra("changeBean", changeBean);
                activity.startActivity(intent);
                activity.finish();
            } else {
                ToastUtils.showToast("SERVER ERROR");
            }
        }
        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * unbindService throws for a connection that was never bound, and setView binds at most one
     * note and one coin connection, so each call is wrapped on its own to let the rest still run.
     */
    @Override
    protected void onDestroy() {
        try {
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
        // Cancelling stops the countdown task, so it cannot call finish or changeResult after the
        // activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Any finish call, from the back button, the countdown or a successful result, first disables
     * whichever note service is in use, if it has connected.
     */
    @Override
    public void finish() {
        if (paper_machine_model == 0) {
            if (service != null)
                service.disable();
        } else {
            if (smartNoteService != null)
                smartNoteService.disable();
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_btn:
                finish();
                break;
            case R.id.btn_change:
                // Starting change restarts the countdown.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                // The MEI service is sent a recycler store command; the smart note service is
                // disabled before its payout.
                if (paper_machine_model == 0)
                    service.addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);
                else
                    smartNoteService.disable();
                // Recomputed from the current owed amount, which MONEY_CHANGE events may have
                // lowered since setView.
                notChangMoneyNote = (int) (notChangMoney / CurrencyUtil.getMinNote()) * CurrencyUtil.getMinNote();
                // The main thread pauses for 200 ms after the note command, before any payout
                // starts.
                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }
                // When whole notes are owed, notes go first and coins follow on the note
                // change-over event; otherwise coins pay the whole amount at once.
                if (notChangMoneyNote > 0) {
                    Logcat.sendLog(TAG, "change start：notChangMoneyNote=" + notChangMoneyNote
                            + ",machine_model=" + paper_machine_model
                            + ",cardNo=" + changeBean.getCardNo()
                            + ",plate=" + changeBean.getPlate());
                    if (paper_machine_model == 0) {
                        (new Thread() {
                            // The wait runs on its own thread because it can block for about 30
                            // seconds.
                            public void run() {
                                // Poll the note service up to 15 times; on timeout the coin changer pays the whole amount
                                int i = 0;
                                // State 0 sets i to 20, which skips the wait and, since 20 is not
                                // 15, goes straight to the note payout.
                                if (service.state == 0)
                                    i = 20;
                                else
                                    i = 0;
                                // Each pass sleeps 2 s, so up to 15 passes wait about 30 s for
                                // state 1.
                                while (service.state != 1 && i < 15) {
                                    i++;
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // i is 15 only after all fifteen waits have run; the coin device
                                // then pays all of notChangMoney, the note part included, and the
                                // MEI session is completed.
                                if (i == 15) {
                                    if (coin_machine_model == 0) {
                                        smartCoinService.payoutAmount(notChangMoney);
                                    } else if (coin_machine_model == 1) {
                                        ictCoinService.payout(notChangMoney);
                                    }
                                    else if (coin_machine_model == 2) {
                                        cpiCoinService.payout(notChangMoney);
                                    }
                                    if (paper_machine_model == 0)
                                        service.compelete();
                                } else {
                                    // The MEI service is asked for the note part only; the coin
                                    // part follows on its change-over event.
                                    service.changeMoney(notChangMoneyNote);
                                }
                            }
                        }).start();
                    } else {
                        // The smart note service pays the notes directly, without the MEI state
                        // wait.
                        smartNoteService.payoutAmount(notChangMoneyNote);
                    }
                } else {
                    // Less than one note is owed: coins pay the full amount and any MEI session is
                    // completed at once.
                    if (coin_machine_model == 0) {
                        smartCoinService.payoutAmount(notChangMoney);
                    } else if (coin_machine_model == 1) {
                        ictCoinService.payout(notChangMoney);
                    }
                    else if (coin_machine_model == 2) {
                        cpiCoinService.payout(notChangMoney);
                    }
                    if (paper_machine_model == 0)
                        service.compelete();
                }
                break;
        }
    }

    /**
     * Seconds left on the countdown; starts at PAY_TIMEOUT (default 30) and is reset to it by each
     * dispensing action.
     */
    private int startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
    /**
     * Runs on the Timer thread once a second and posts the current value to the handler for
     * display.
     */
    private TimerTask task = new TimerTask() {
        public void run() {
            if (startCount > 0) {
                handler.sendEmptyMessage(startCount);
            } else if (startCount == 0) {
                handler.sendEmptyMessage(startCount);
                // At zero, a partial payout is reported to the server while the activity is
                // active; if nothing was paid out, or the activity is not active, the screen
                // closes.
                if (isActived() && changeMoney > 0) {
                    changeResult();
                } else {
                    finish();
                }
            } else if (startCount < -20) {
                // After zero the count keeps falling without display; at -21 it restarts at
                // PAY_TIMEOUT, so with the default the next shown value is 29, 22 ticks after
                // zero.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
            }
            startCount--;
        }
    };
    /**
     * Created while the activity is built on the main thread, so messages posted from the Timer
     * thread are handled on the main looper, where views may be changed.
     */
    private Handler handler = new BlurHandler(this);
    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity in memory;
     * msg.what carries the seconds to show.
     */
    private class BlurHandler extends Handler {
        private final WeakReference<ChangeActivity> mTarget;
        public BlurHandler(ChangeActivity target) {
            mTarget = new WeakReference<ChangeActivity>(target);
        }
        @Override
        public void handleMessage(Message msg) {
            ChangeActivity hostAC = mTarget.get();
            if (hostAC != null) {
                hostAC.count_down.setText(msg.what + " S");
            }
        }
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
