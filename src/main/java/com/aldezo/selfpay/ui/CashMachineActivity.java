/*
 * Drives a cash-handling test screen: it binds the note, coin-change and coin-recognizer services,
 * shows the cash-box and change-box contents, and lets an operator dispense a typed change amount.
 * The stored paper_machine_model picks MEI (0) or the Smart note service (any other value). The
 * stored coin_machine_model picks the Smart (0), ICT hopper (1) or CPI (2) change service. The ICT
 * recognizer is always bound. Each connection stores its service in a field that stays null until
 * it connects, and the click handlers do nothing while the needed field is null. Device results
 * arrive as OptEvents on the main thread, and the refresh helpers they call re-enable the change
 * buttons that a dispense request disabled.
 */
package com.aldezo.selfpay.ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.coin.change.CPICoinService;
import com.aldezo.selfpay.device.coin.change.ICTCoinService;
import com.aldezo.selfpay.device.coin.change.SmartCoinService;
import com.aldezo.selfpay.device.coin.recognizer.ICTService;
import com.aldezo.selfpay.device.note.MeiCmd;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.note.SmartNoteService;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.SystemUtil;
import com.aldezo.selfpay.util.TextUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the two change buttons, the back button and the root layout.
 */
public class CashMachineActivity extends BaseActivity implements View.OnClickListener{

    private Button btn_back,btn_change_note,btn_change_coin;
    private TextView tv_change_box_note,tv_change_box_note_total,tv_change_box_coin;
    private TextView tv_denomination_note,tv_denomination_coin,tv_cumulation_note,tv_cumulation_coin;
    private TextView tv_change_report_note,tv_change_report_coin;
    private EditText et_change_note,et_change_coin;
    private ImageView iv_status_cashbox_note,iv_status_cashbox_coin,iv_status_rev_note,iv_status_rev_coin;
    private ImageView iv_status_change_note,iv_status_change_coin;
    private RelativeLayout layout_root;
    /**
     * Device model selectors read once in onCreate; every later branch compares against these
     * values rather than checking which service actually connected.
     */
    private int paper_machine_model = 0;
    private int coin_machine_model = 0;
    /**
     * Service references, each null until its ServiceConnection callback runs. Only the ones
     * matching the two model values, plus ictService, are ever bound.
     */
    private MeiService service;
    private SmartNoteService smartNoteService;
    private SmartCoinService smartCoinService;
    private ICTCoinService ictCoinService;
    private ICTService ictService;
    private CPICoinService cpiCoinService;
    /**
     * Last requested change amounts, kept so the MONEY_CHANGE_OVER handler can subtract what was
     * actually paid out from what was asked for.
     */
    private int changeNote;
    private double changeCoin;
    /**
     * Running receipt totals since this screen was created; nothing resets them.
     */
    private int cumulation_note_count;
    private double cumulation_note_amount;
    private int cumulation_coin_count;
    private double cumulation_coin_amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_machine);
        // A missing preference defaults to 0, so an unconfigured device binds MEI for notes and
        // Smart for coins.
        paper_machine_model = SPUtils.getInstance().getInt("paper_machine_model", 0);
        coin_machine_model = SPUtils.getInstance().getInt("coin_machine_model", 0);
        if (paper_machine_model == 0) {
            bindService(new Intent(CashMachineActivity.this, MeiService.class), conn, Service.BIND_AUTO_CREATE);
        } else {
            bindService(new Intent(CashMachineActivity.this, SmartNoteService.class), snconn, Service.BIND_AUTO_CREATE);
        }
        Logcat.i(getTAG(), "coin_machine_model：" + coin_machine_model);
        // A coin model outside 0..2 binds no change service at all.
        if (coin_machine_model == 0) {
            bindService(new Intent(CashMachineActivity.this, SmartCoinService.class), scconn, Service.BIND_AUTO_CREATE);
        } else if (coin_machine_model == 1) {
            bindService(new Intent(CashMachineActivity.this, ICTCoinService.class), icconn, Service.BIND_AUTO_CREATE);
        } else if (coin_machine_model == 2) {
            bindService(new Intent(CashMachineActivity.this, CPICoinService.class), cpiconn, Service.BIND_AUTO_CREATE);
        }
        // Bound regardless of either model, so coin acceptance via the recognizer is available
        // with any change device.
        bindService(new Intent(CashMachineActivity.this, ICTService.class), ictconn, Service.BIND_AUTO_CREATE);
    }

    /**
     * Each of these connections only casts the binder and stores the returned service.
     * onServiceDisconnected leaves the stored reference unchanged.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MeiService.MyBinder binder = (MeiService.MyBinder) service;
            CashMachineActivity.this.service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection snconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartNoteService.MyBinder binder = (SmartNoteService.MyBinder) service;
            CashMachineActivity.this.smartNoteService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection scconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SmartCoinService.MyBinder binder = (SmartCoinService.MyBinder) service;
            CashMachineActivity.this.smartCoinService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection icconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICTCoinService.MyBinder binder = (ICTCoinService.MyBinder) service;
            CashMachineActivity.this.ictCoinService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection ictconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICTService.MyBinder binder = (ICTService.MyBinder) service;
            CashMachineActivity.this.ictService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection cpiconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CPICoinService.MyBinder binder = (CPICoinService.MyBinder)service;
            CashMachineActivity.this.cpiCoinService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * All six connections are unbound whichever were bound. Unbinding a connection that was never
     * bound throws IllegalArgumentException, so each call has its own try/catch and one failure
     * cannot skip the rest.
     */
    @Override
    protected void onDestroy() {
        try {
            unbindService(conn);
        } catch (Exception e) {}
        try {
            unbindService(snconn);
        } catch (Exception e) {}
        try {
            unbindService(scconn);
        } catch (Exception e) {}
        try {
            unbindService(icconn);
        } catch (Exception e) {}
        try {
            unbindService(cpiconn);
        } catch (Exception e) {}
        try {
            unbindService(ictconn);
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Also reached from the back button in onClick.
     */
    @Override
    public void finish() {
        // With the MEI note device, command 4 is queued before leaving, and the 100 ms sleep
        // delays closing on the calling thread after queuing it. Before the service has connected
        // there is nothing to queue.
        if (paper_machine_model == 0 && service != null) {
            service.addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        super.finish();
    }

    @Override
    public void initView() {
        super.initView();
        layout_root = findViewById(R.id.layout_root);
        iv_status_cashbox_note = findViewById(R.id.iv_status_cashbox_note);
        tv_change_box_note = findViewById(R.id.tv_change_box_note);
        tv_change_box_note_total = findViewById(R.id.tv_change_box_note_total);
        iv_status_cashbox_coin = findViewById(R.id.iv_status_cashbox_coin);
        tv_change_box_coin = findViewById(R.id.tv_change_box_coin);
        iv_status_rev_note = findViewById(R.id.iv_status_rev_note);
        tv_denomination_note = findViewById(R.id.tv_denomination_note);
        tv_cumulation_note = findViewById(R.id.tv_cumulation_note);
        iv_status_rev_coin = findViewById(R.id.iv_status_rev_coin);
        tv_denomination_coin = findViewById(R.id.tv_denomination_coin);
        tv_cumulation_coin = findViewById(R.id.tv_cumulation_coin);
        iv_status_change_note = findViewById(R.id.iv_status_change_note);
        et_change_note = findViewById(R.id.et_change_note);
        btn_change_note = findViewById(R.id.btn_change_note);
        tv_change_report_note = findViewById(R.id.tv_change_report_note);
        iv_status_change_coin = findViewById(R.id.iv_status_change_coin);
        et_change_coin = findViewById(R.id.et_change_coin);
        btn_change_coin = findViewById(R.id.btn_change_coin);
        tv_change_report_coin = findViewById(R.id.tv_change_report_coin);
        btn_back = findViewById(R.id.btn_back);
    }

    @Override
    public void setView() {
        super.setView();
    }

    @Override
    public void setListener() {
        // Tapping the root layout goes to onClick, which hides the soft keyboard.
        super.setListener();
        btn_change_note.setOnClickListener(this);
        btn_change_coin.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        layout_root.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_change_note://纸币找零
                // Until the note service has connected, the tap does nothing.
                if (paper_machine_model == 0 ? service == null : smartNoteService == null) {
                    break;
                }
                // Reset first so that empty or non-integer input leaves 0. For example, "12.5"
                // fails parseInt and falls through to the input prompt.
                changeNote = 0;
                try {
                    changeNote = Integer.parseInt(et_change_note.getText().toString().trim());
                } catch (Exception e) {}
                if (changeNote > 0) {
                    tv_change_report_note.setText(R.string.device_manage_processing);
                    // MEI path: the store command is queued first, and the dispense is sent only
                    // after the device reports state 1. The wait runs on a worker thread so the UI
                    // thread is not blocked.
                    if (paper_machine_model == 0) {
                        service.addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);//下命令
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 等待纸币机就绪，最多15次，每次2秒
                                int index = 0;
                                // Polls before each sleep; once index has reached 15, after about
                                // 30 seconds of waits, the loop breaks. An index of 15 is then
                                // treated as a timeout.
                                while (service.state != 1) {
                                    if (index < 15) {
                                        index++;
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {}
                                    } else {
                                        break;
                                    }
                                }
                                if (index == 15) {
                                    // The worker thread cannot touch views directly, so the
                                    // timeout message is posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_change_report_note.setText(R.string.device_manage_process_timeout);
                                        }
                                    });
                                } else {
                                    // Reads the changeNote field at this moment, so it uses
                                    // whatever value the field holds when the device becomes
                                    // ready.
                                    service.changeMoney(changeNote);
                                }
                            }
                        }).start();
                    } else {
                        smartNoteService.payoutAmount(changeNote);
                    }
                    // Disabled after the request is issued. Only setAmount or setSmartNoteAmount
                    // set it enabled again, and they run from device events.
                    btn_change_note.setEnabled(false);
                } else {
                    tv_change_report_note.setText(R.string.device_manage_input_change_amount);
                }
                break;
            case R.id.btn_change_coin://硬币找零
                // Until the coin service has connected, the tap does nothing.
                if (coin_machine_model == 0 && smartCoinService == null || coin_machine_model == 1 && ictCoinService == null
                        || coin_machine_model == 2 && cpiCoinService == null) {
                    break;
                }
                // Coins accept fractional amounts via parseDouble, e.g. "1.5". Empty or unparsable
                // input leaves 0 and shows the prompt.
                changeCoin = 0;
                try {
                    changeCoin = Double.parseDouble(et_change_coin.getText().toString().trim());
                } catch (Exception e) {}
                if (changeCoin > 0) {
                    tv_change_report_coin.setText(R.string.device_manage_processing);
                    // Disabled before the payout call; setCoinAmount is what enables it again.
                    btn_change_coin.setEnabled(false);
                    // Each change service is called with the same amount. The Smart service uses
                    // payoutAmount, while ICT and CPI use payout.
                    if (coin_machine_model == 0) {
                        smartCoinService.payoutAmount(changeCoin);
                    } else if (coin_machine_model == 1) {
                        ictCoinService.payout(changeCoin);
                    } else if (coin_machine_model == 2) {
                        cpiCoinService.payout(changeCoin);
                    }
                } else {
                    tv_change_report_coin.setText(R.string.device_manage_input_change_amount);
                }
                break;
            case R.id.layout_root:
                // Tapping outside the inputs dismisses the keyboard.
                SystemUtil.hideKeyboard(this);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event){
        if (event != null) {
            // Init-complete fills in the box contents and status icons for the device that
            // finished, which also enables that device's change button. For the recognizer, only
            // the coin receive icon is set.
            if (event.getOpt() == OptEvent.DEVICE_INIT_COMPELETE) {
                if (event.getDeviceType() == DeviceType.NOTE_MEI.code()) {
                    setAmount();
                } else if (event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                    setSmartNoteAmount();
                } else if (event.getDeviceType() == DeviceType.COIN_SMART.code()) {
                    setCoinAmount();
                } else if (event.getDeviceType() == DeviceType.COIN_HOPPER_ICT.code()) {
                    setCoinAmount();
                } else if (event.getDeviceType() == DeviceType.COIN_RECOGNIZER_ICT.code()) {
                    iv_status_rev_coin.setImageResource(R.mipmap.check_success);
                } else if (event.getDeviceType() == DeviceType.COIN_CPI.code()) {
                    setCoinAmount();
                    iv_status_rev_coin.setImageResource(R.mipmap.check_success);
                }
            } else if (event.getOpt() == OptEvent.MONEY_REV) {
                // The MEI and Smart note branches update the same counters and labels, differing
                // only in which refresh helper reads the device counts.
                if (event.getDeviceType() == DeviceType.NOTE_MEI.code()) {
                    cumulation_note_count++;//记录收到的纸币张数
                    // Accumulated through TextUtils.addDouble rather than plain +, then shown with
                    // the note count. For example, receiving 20 and then 50 shows 70 with a count
                    // of 2.
                    cumulation_note_amount = TextUtils.addDouble(cumulation_note_amount, event.getData());//记录收到的纸币金额
                    tv_denomination_note.setText(String.valueOf(event.getData()));
                    tv_cumulation_note.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, cumulation_note_amount, cumulation_note_count));//累计收到的纸币金额和张数
                    setAmount();
                } else if (event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                    cumulation_note_count++;//记录收到的纸币张数
                    cumulation_note_amount = TextUtils.addDouble(cumulation_note_amount, event.getData());//记录收到的纸币金额
                    tv_denomination_note.setText(String.valueOf(event.getData()));
                    tv_cumulation_note.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, cumulation_note_amount, cumulation_note_count));//累计收到的纸币金额和张数
                    setSmartNoteAmount();
                } else if (event.getDeviceType() == DeviceType.COIN_RECOGNIZER_ICT.code()) {
                    cumulation_coin_count++;//记录收到的硬币个数
                    cumulation_coin_amount = TextUtils.addDouble(cumulation_coin_amount, event.getData());
                    if (coin_machine_model == 0) {
                        smartCoinService.revAmount(event.getData());
                    } else if (coin_machine_model == 1) {
                        ictCoinService.revAmount(event.getData());
                    }
                    // Pauses the main thread 200 ms between forwarding the coin to the change
                    // service and reading that service's counts in setCoinAmount.
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {}
                    tv_denomination_coin.setText(String.valueOf(event.getData()));
                    tv_cumulation_coin.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, cumulation_coin_amount, cumulation_coin_count));
                    setCoinAmount();
                } else if (event.getDeviceType() == DeviceType.COIN_CPI.code()) {
                    cumulation_coin_count++;//记录收到的硬币个数
                    cumulation_coin_amount = TextUtils.addDouble(cumulation_coin_amount, event.getData());
                    // CPI coins are forwarded only when the CPI change service is the configured
                    // model.
                    if (coin_machine_model == 2) {
                        cpiCoinService.revAmount(event.getData());
                    }
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {}
                    tv_denomination_coin.setText(String.valueOf(event.getData()));
                    tv_cumulation_coin.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, cumulation_coin_amount, cumulation_coin_count));
                    setCoinAmount();
                }
            } else if (event.getOpt() == OptEvent.MONEY_CHANGE_OVER) {
                // The result text gets requested minus paid as its first value and paid as its
                // second. For example, changeNote 50 and event data 40 give 10 and 40.
                if (event.getDeviceType() == DeviceType.NOTE_MEI.code()) {
                    tv_change_report_note.setText(ResourcesUtils.getString(R.string.device_manage_change_result, TextUtils.subtractDouble(changeNote, event.getData()), event.getData()));
                    setAmount();
                } else if (event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                    tv_change_report_note.setText(ResourcesUtils.getString(R.string.device_manage_change_result, TextUtils.subtractDouble(changeNote, event.getData()), event.getData()));
                    setSmartNoteAmount();
                } else if (event.getDeviceType() == DeviceType.COIN_SMART.code() || event.getDeviceType() == DeviceType.COIN_HOPPER_ICT.code() || event.getDeviceType() == DeviceType.COIN_CPI.code()) {
                    Logcat.i(getTAG(), "MONEY_CHANGE_OVER");
                    tv_change_report_coin.setText(ResourcesUtils.getString(R.string.device_manage_change_result, TextUtils.subtractDouble(changeCoin, event.getData()), event.getData()));
                    setCoinAmount();
                }
            }
        }
    }

    //收纳钱箱：面额数量总金额    找零钱箱：面额数量总金额
    private void setAmount() {
        // Every status icon is set to success unconditionally, since this is only reached from an
        // event of the note device.
        iv_status_cashbox_note.setImageResource(R.mipmap.check_success);
        iv_status_rev_note.setImageResource(R.mipmap.check_success);
        iv_status_change_note.setImageResource(R.mipmap.check_success);
        // Change-box contents come from the MEI service's two recycler slots. For example, 3 of
        // note1=10 plus 2 of note2=20 gives number 5 and amount 70.
        int number = service.note_num1 + service.note_num2;
        double amount = service.note_num1 * service.note1 + service.note_num2 * service.note2;
        tv_change_box_note.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, amount, number));
        // The cash-box contents are stored as JSON in preferences. When it is missing or empty, a
        // fresh CashDenom is used instead of parsing.
        String cashDenomination = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(cashDenomination)) {
            cashDenom = JSONObject.parseObject(cashDenomination, CashDenom.class);
        }
        // The cash-box total is priced against the service's ch array converted to doubles, and
        // its count comes from CashDenom.getNumber.
        tv_change_box_note_total.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, cashDenom.getAmount(TextUtils.intArray2DOubleArray(service.ch, 1)), cashDenom.getNumber()));
        // Re-enables the button that the note change click disabled.
        btn_change_note.setEnabled(true);
    }

    /**
     * Smart note counterpart of setAmount: the change box comes from the service's changeDenom
     * instead of two recycler slots.
     */
    private void setSmartNoteAmount() {
        iv_status_cashbox_note.setImageResource(R.mipmap.check_success);
        iv_status_rev_note.setImageResource(R.mipmap.check_success);
        iv_status_change_note.setImageResource(R.mipmap.check_success);
        int number = smartNoteService.changeDenom.getNumber();
        // Note denominations from the device config; they are reused for both the change box and
        // the stored total.
        double[] notes = TextUtils.intArray2DOubleArray(smartNoteService.config.getCh(), 1);
        // The change-box count and amount both come from changeDenom, priced with the config note
        // values.
        double amount = smartNoteService.changeDenom.getAmount(notes);
        tv_change_box_note.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, amount, number));
        String cashDenomination = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(cashDenomination)) {
            cashDenom = JSONObject.parseObject(cashDenomination, CashDenom.class);
        }
        tv_change_box_note_total.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, cashDenom.getAmount(notes), cashDenom.getNumber()));
        btn_change_note.setEnabled(true);
    }

    private void setCoinAmount() {
        // The coin receive icon is left alone here; the recognizer and CPI init events set it
        // instead.
        iv_status_cashbox_coin.setImageResource(R.mipmap.check_success);
        iv_status_change_coin.setImageResource(R.mipmap.check_success);
        // Reads the coin box from its own preference key, separate from the note key used above.
        String cashDenomination = SPUtils.getInstance().getString("coinDenomination", null);
        CashDenom cashDenom = new CashDenom();
        if (!TextUtils.isEmpty(cashDenomination)) {
            cashDenom = JSONObject.parseObject(cashDenomination, CashDenom.class);
        }
        // The per-index values come from whichever change service the coin model selects. They
        // stay null for a model outside 0..2.
        int[] coins = null;
        if (coin_machine_model == 0) {
            coins = smartCoinService.config.getCh();
        } else if (coin_machine_model == 1) {
            coins = ictCoinService.ch;
        } else if (coin_machine_model == 2) {
            coins = cpiCoinService.ch;
        }
        double amount = 0.00;
        // Null or empty arrays leave the amount at 0. Otherwise each coins[i] is multiplied by the
        // CashDenom value at the same index. For example, {50,100} with 4 and 3 sums to 500.
        if (coins != null && coins.length > 0) {
            for (int index = 0; index < coins.length; index++) {
                amount += coins[index] * cashDenom.getByIndex(index);
            }
        }
        // The summed amount is divided by CurrencyUtil.getDivide() before display; with a divisor
        // of 100, the 500 above shows as 5.0.
        tv_change_box_coin.setText(ResourcesUtils.getString(R.string.device_manage_amount_and_count, TextUtils.divideDouble(amount, CurrencyUtil.getDivide()), cashDenom.getNumber()));
        btn_change_coin.setEnabled(true);
    }

    @Override
    public String getTAG() {
        return "CashMachineActivity";
    }

    @Override
    public boolean isEventable() {
        return true;
    }
}
