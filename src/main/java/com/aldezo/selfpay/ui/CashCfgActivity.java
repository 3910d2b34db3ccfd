/*
 * Screen for setting up the note and coin handlers. It binds one note service, at most one coin
 * service (both chosen by model numbers stored in SPUtils) and a printer service. It shows the
 * counts and amounts held in the change and cash boxes, and lets the operator refill, empty and
 * choose which channels are used for change and for acceptance. Every operation button stays
 * disabled until an OptEvent reports that a device finished initialising; at that point the amount
 * views and channel checkboxes are built from the bound service's channel values. Refill and take
 * flows run through dialogs, rewrite the counts persisted under keys such as cashDenomination and
 * coinDenomination, offer a printed receipt and send a CashOptRecord to the server. Emptying is
 * asynchronous: the click starts the device, and the later MONEY_GET_OVER event does the
 * bookkeeping, so click handlers, event handler and dialog callbacks share the denom, countBefore,
 * position and ch fields.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.android.tenet.autopaystation.widget.CommonDialog;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.bean.RefillMoneyBean;
import com.aldezo.selfpay.db.entity.CashOptRecord;
import com.aldezo.selfpay.db.repo.CashOptRecordRepo;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.coin.change.CPICoinService;
import com.aldezo.selfpay.device.coin.change.ICTCoinService;
import com.aldezo.selfpay.device.coin.change.SmartCoinService;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.note.SmartNoteService;
import com.aldezo.selfpay.device.printer.MSPrinterService;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.ApiRetBean;
import com.aldezo.selfpay.util.DialogUtil;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 纸币、硬币计价器配置
 */
public class CashCfgActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Note model read from SPUtils in onCreate: 0 selects MeiService and any other value
     * SmartNoteService. Every later branch on it assumes that the matching service field was bound
     * and the other stays null.
     */
    private int paper_machine_model = 0;
    /**
     * Coin model read in onCreate: 0 selects SmartCoinService, 1 ICTCoinService and 2
     * CPICoinService. Any other value binds no coin service, so all three coin fields stay null.
     */
    private int coin_machine_model = 0;
    /**
     * Keeps the MeiService once bound and sets its disable flag; within this screen only the note
     * refill click sets that flag back to false.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MeiService.MyBinder binder = (MeiService.MyBinder) iBinder;
            service = binder.getService();
            service.disable = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Same pattern as conn for SmartNoteService. Here the refill flow opens and closes note
     * acceptance through enable() and disable() rather than through the flag.
     */
    private ServiceConnection snconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SmartNoteService.MyBinder binder = (SmartNoteService.MyBinder) iBinder;
            smartNoteService = binder.getService();
            smartNoteService.disable = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Keeps the SmartCoinService whose state and config channels the coin refill, display and
     * empty paths read when coin_machine_model is 0.
     */
    private ServiceConnection scconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SmartCoinService.MyBinder binder = (SmartCoinService.MyBinder) iBinder;
            smartCoinService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Keeps the ICTCoinService whose state and ch array are read when coin_machine_model is 1.
     */
    private ServiceConnection icconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ICTCoinService.MyBinder binder = (ICTCoinService.MyBinder) iBinder;
            ictCoinService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Keeps the printer service that every receipt callback prints through; it is bound in every
     * configuration, independent of the note and coin models.
     */
    private ServiceConnection msconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MSPrinterService.MyBinder binder = (MSPrinterService.MyBinder) iBinder;
            msPrinterService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Keeps the CPICoinService whose state and ch array are read when coin_machine_model is 2.
     */
    private ServiceConnection cpiconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CPICoinService.MyBinder binder = (CPICoinService.MyBinder) iBinder;
            cpiCoinService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    //纸币计价相关设置
    private TextView tv_note_change_num, tv_note_change_amount;
    private TextView tv_paper_number, tv_paper_amount, tv_paper_number_all;
    private ProgressBar pb_paper;
    /**
     * Disabled in setView and enabled together only when a note device reports that initialisation
     * is complete.
     */
    private Button btn_add_cash, btn_get_cash, btn_get_cash_box_only;
    private LinearLayout layout_change_denomination_note, layout_rev_denomination_note;
    //硬币计价相关设置
    private TextView tv_coin_change_num, tv_coin_change_amount;
    private TextView tv_coin_number, tv_coin_amount, tv_coin_number_all;
    private ProgressBar pb_coin;
    /**
     * Enabled only after a coin device of any of the three coin models reports that initialisation
     * is complete.
     */
    private Button btn_add_coin, btn_get_coin;
    private LinearLayout layout_change_denomination_coin, layout_rev_denomination_coin;
    //返回按钮
    private Button btn_back;

    private MeiService service;
    private SmartNoteService smartNoteService;
    private SmartCoinService smartCoinService;
    private ICTCoinService ictCoinService;
    private CPICoinService cpiCoinService;
    private MSPrinterService msPrinterService;
    /**
     * The refill dialog currently or last shown. MONEY_REV events push received money into it
     * while it is showing, and the confirm callbacks read the entered counts back from it.
     */
    private AddCashDialog addCashDialog;
    /**
     * Channel-selection strings in which each character is a single-digit channel index, e.g. "02"
     * selects channels 0 and 2. The checkboxes append or strip digits and persist the result under
     * the SPUtils key of the same name.
     */
    private String change_denomination_note, rev_denomination_note;     //纸币
    private String change_denomination_coin, rev_denomination_coin;     //硬币
    /**
     * denom holds the counts of the latest refill, take or empty and is read by the receipt
     * callbacks only when the operator confirms printing. denomChange holds the change-box counts
     * for the cash-box-only take receipt.
     */
    private CashDenom denom, denomChange;
    /**
     * Per-channel counts before a refill, and the channel index behind each dialog row. Both are
     * sized for ten channels (indices 0–9), rebuilt on every refill click and handed to
     * AddCashDialog.getCashDenom on confirm.
     */
    private int[] countBefore, position;
    /**
     * Overlay shown while an empty operation runs and hidden again when the MONEY_GET_OVER event
     * arrives.
     */
    private RelativeLayout loadingView;
    private TextView loadingText;

    @Override
    public String getTAG() {
        return "CashCfgActivity";
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    /**
     * Only binds the services chosen by the stored models. The views are filled later from events,
     * because a bound service is not available until its connection callback runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_config);

        //判断纸币计价器型号
        paper_machine_model = SPUtils.getInstance().getInt("paper_machine_model", 0);
        // Only the matching note connection is bound, so later code must not touch the other note
        // field.
        if (paper_machine_model == 0) {
            Intent intent = new Intent(this, MeiService.class);
            bindService(intent, conn, BIND_AUTO_CREATE);        //启动服务
        } else {
            Intent intent = new Intent(this, SmartNoteService.class);
            bindService(intent, snconn, BIND_AUTO_CREATE);      //启动服务
        }

        //判断硬币计价器型号
        coin_machine_model = SPUtils.getInstance().getInt("coin_machine_model", 0);
        // A model such as 3 matches none of the branches and binds no coin service, leaving the
        // coin buttons disabled because no coin init event can arrive.
        if (coin_machine_model == 0) {
            Intent intent = new Intent(this, SmartCoinService.class);
            bindService(intent, scconn, BIND_AUTO_CREATE);      //启动服务
        } else if (coin_machine_model == 1) {
            Intent intent = new Intent(this, ICTCoinService.class);
            bindService(intent, icconn, BIND_AUTO_CREATE);      //启动服务
        } else if (coin_machine_model == 2) {
            Intent intent = new Intent(this, CPICoinService.class);
            bindService(intent, cpiconn, BIND_AUTO_CREATE);      //启动服务
        }
        //启动打印机服务
        Intent intent1 = new Intent(this, MSPrinterService.class);
        // The printer is bound whatever the note and coin models are.
        bindService(intent1, msconn, BIND_AUTO_CREATE);
    }

    /**
     * The denomination layouts found here start empty; checkboxes are added when the device
     * reports it is ready.
     */
    @Override
    public void initView() {
        super.initView();

        tv_note_change_num = findViewById(R.id.tv_note_change_num);
        tv_note_change_amount = findViewById(R.id.tv_note_change_amount);
        tv_paper_number = findViewById(R.id.tv_paper_number);
        tv_paper_amount = findViewById(R.id.tv_paper_amount);
        pb_paper = findViewById(R.id.pb_paper);
        tv_paper_number_all = findViewById(R.id.tv_paper_number_all);

        btn_add_cash = findViewById(R.id.btn_add_cash);                             //续币
        btn_get_cash = findViewById(R.id.btn_get_cash);                             //找零箱取币
        btn_get_cash_box_only = findViewById(R.id.btn_get_cash_box_only);           //钞箱取币
        layout_change_denomination_note = findViewById(R.id.layout_change_denomination_note);    //续币面值选择
        layout_rev_denomination_note = findViewById(R.id.layout_rev_denomination_note);          //收币面值选择

        tv_coin_change_num = findViewById(R.id.tv_coin_change_num);
        tv_coin_change_amount = findViewById(R.id.tv_coin_change_amount);
        tv_coin_number = findViewById(R.id.tv_coin_number);
        tv_coin_amount = findViewById(R.id.tv_coin_amount);
        pb_coin = findViewById(R.id.pb_coin);
        tv_coin_number_all = findViewById(R.id.tv_coin_number_all);

        btn_add_coin = findViewById(R.id.btn_add_coin);                             //续币
        btn_get_coin = findViewById(R.id.btn_get_coin);                             //取币
        layout_rev_denomination_coin = findViewById(R.id.layout_rev_denomination_coin);          //收币面值选择
        layout_change_denomination_coin = findViewById(R.id.layout_change_denomination_coin);    //续币面值选择

        btn_back = findViewById(R.id.btn_back);                                     //返回按钮

        loadingView = findViewById(R.id.loading_l);
        loadingText = findViewById(R.id.tv_loading);
    }

    /**
     * Every operation button starts disabled so that no flow touches a service before it reports
     * initialised. onOptEvent later enables the note group or the coin group.
     */
    @Override
    public void setView() {
        btn_add_cash.setEnabled(false);
        btn_get_cash.setEnabled(false);
        btn_get_cash_box_only.setEnabled(false);

        btn_add_coin.setEnabled(false);
        btn_get_coin.setEnabled(false);

        super.setView();
    }

    @Override
    public void setListener() {
        super.setListener();

        btn_add_cash.setOnClickListener(this);
        btn_get_cash.setOnClickListener(this);
        btn_get_cash_box_only.setOnClickListener(this);

        btn_add_coin.setOnClickListener(this);
        btn_get_coin.setOnClickListener(this);

        btn_back.setOnClickListener(this);
    }

    /**
     * Each operation opens a dialog and does its real work in that dialog's confirm callback; only
     * the back button acts at once.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_cash:
                //续币
                countBefore = new int[10];
                position = new int[10];
                ArrayList<RefillMoneyBean> changeDeoms = new ArrayList<>();

                // A Mei refill covers exactly two channels, note_index1 and note_index2, which are
                // 1-based, hence the -1 when indexing ch and the arrays. For example,
                // note_index1=2 puts its count in countBefore[1].
                if (paper_machine_model == 0) {
                    changeDeoms.add(new RefillMoneyBean(service.ch[service.note_index1 - 1], service.note_num1));
                    changeDeoms.add(new RefillMoneyBean(service.ch[service.note_index2 - 1], service.note_num2));

                    service.disable = false;                //允许接收纸币

                    countBefore[service.note_index1 - 1] = service.note_num1;
                    countBefore[service.note_index2 - 1] = service.note_num2;
                    // Rows were added in the order note_index1, note_index2, so position maps
                    // dialog rows 0 and 1 to those channels.
                    position[0] = service.note_index1 - 1;
                    position[1] = service.note_index2 - 1;
                } else {
                    // Runs only once the Smart service has its channel values; otherwise the
                    // dialog opens with no rows and acceptance is not enabled.
                    if (smartNoteService.config.getCh() != null && smartNoteService.config.getCh().length > 0) {
                        //面值更新
                        change_denomination_note = SPUtils.getInstance().getString("change_denomination_note", "01");
                        // A blank stored string falls back to channels 0 and 1, the same default
                        // getString uses when the key is missing.
                        if (TextUtils.isEmpty(change_denomination_note))
                            change_denomination_note = "01";

                        // Each channel whose index digit appears in the selection becomes one
                        // dialog row with its current change-box count. That count is also
                        // recorded in countBefore, which is passed to getCashDenom on confirm.
                        for (int i = 0; i < smartNoteService.config.getCh().length; i++) {
                            if (change_denomination_note.contains(String.valueOf(i))) {
                                changeDeoms.add(new RefillMoneyBean(smartNoteService.config.getCh()[i], smartNoteService.changeDenom.getByIndex(i)));
                                countBefore[i] = smartNoteService.changeDenom.getByIndex(i);
                            }
                        }

                        // position takes the channel indices of the stored string in ascending
                        // order, as the dialog rows above are, for example "20" gives position[0]=0
                        // and position[1]=2. Checkboxes append digits, so the string itself can be
                        // out of order.
                        if (change_denomination_note != null && change_denomination_note.length() > 0) {
                            for (int i = 0; i < change_denomination_note.length(); i++) {
                                position[i] = Integer.parseInt(String.valueOf(change_denomination_note.charAt(i)));
                            }
                            Arrays.sort(position, 0, change_denomination_note.length());
                        }

                        //打开纸币接收
                        smartNoteService.enable();
                    }
                }

                // Type 1 is passed for this note refill dialog; the coin refill passes 2.
                addCashDialog = new AddCashDialog(CashCfgActivity.this, 1, changeDeoms);
                addCashDialog.setTitle(ResourcesUtils.getString(R.string.refill_number));
                // On confirm the note session is closed first (compelete for Mei, disable for
                // Smart) and the display refreshed. Then the added counts are read from the dialog
                // for the receipt and the server record.
                addCashDialog.dealDialogBtn(new DialogUtil.ConfirmListener() {
                    @Override
                    public boolean onClick(Context cxt, View view) {
                        if (paper_machine_model == 0) {
                            service.compelete();
                            setMeiNoteAmount();
                        } else {
                            smartNoteService.disable();
                            setSmartNoteAmount();
                        }

                        //打印续币单据
                        CashDenom changeCd = addCashDialog.getCashDenom(countBefore, position);
                        addCashReceipt(changeCd);

                        //提交续币/取币信息到云端
                        submitCashOptRecord(0, 0, changeCd);
                        return true;
                    }
                });

                addCashDialog.show();
                break;
            case R.id.btn_add_coin:
                //续币
                countBefore = new int[10];
                position = new int[10];
                // Cleared so that a channel list left by an earlier click cannot be used when no
                // coin service is ready now.
                ch = null;
                // A coin service counts as ready only when its state is 1. The model number
                // decides which service is checked, so a ready service of another model is ignored
                // and the toast is shown.
                if (coin_machine_model == 0 && smartCoinService.state == 1) {
                    ch = smartCoinService.config.getCh();
                } else if (coin_machine_model == 1 && ictCoinService.state == 1) {
                    ch = ictCoinService.ch;
                } else if (coin_machine_model == 2 && cpiCoinService.state == 1) {
                    ch = cpiCoinService.ch;
                }
                if (ch != null && ch.length > 0) {
                    ArrayList<RefillMoneyBean> changeCoins = new ArrayList<>();
                    // Raw channel values are divided by CurrencyUtil.getDivide() for display, e.g.
                    // 50 with a divisor of 100 becomes 0.5. Every row starts at count 0.
                    for (int i = 0; i < ch.length; i++) {
                        double denomination = ((double) ch[i] / (double) CurrencyUtil.getDivide());
                        changeCoins.add(new RefillMoneyBean(denomination, 0));
                    }

                    addCashDialog = new AddCashDialog(CashCfgActivity.this, 2, changeCoins);
                    addCashDialog.setTitle(ResourcesUtils.getString(R.string.refill_number));
                    addCashDialog.dealDialogBtn(new DialogUtil.ConfirmListener() {
                        @Override
                        public boolean onClick(Context cxt, View view) {
                            // Adds the entered counts to the persisted coin totals instead of
                            // replacing them: stored 10 of channel 0 plus 5 entered gives 15. A
                            // missing or blank coinDenomination starts from an empty CashDenom.
                            String coin = SPUtils.getInstance().getString("coinDenomination", null);
                            denom = new CashDenom();
                            if (!TextUtils.isEmpty(coin)) {
                                denom = JSONObject.parseObject(coin, CashDenom.class);
                            }
                            CashDenom added = addCashDialog.getCashDenom(countBefore);
                            // Only the first ch.length channels are merged; any other slots keep
                            // their stored values.
                            for (int i = 0; i < ch.length; i++) {
                                int number = denom.getByIndex(i) + added.getByIndex(i);
                                denom.setByIndex(i, number);
                            }
                            // Written back before setCoinAmount, which reads this same key to
                            // refresh the coin views.
                            SPUtils.getInstance().putString("coinDenomination", JSONObject.toJSONString(denom));

                            setCoinAmount();

                            //打印续币单据
                            CashDenom changeCd = addCashDialog.getCashDenom(countBefore);
                            addCoinReceipt(changeCd);

                            //提交续币/取币信息到云端
                            submitCashOptRecord(1, 0, changeCd);
                            return true;
                        }
                    });

                    addCashDialog.show();
                } else {
                    ToastUtils.showToast("Device initializing, please wait");
                }
                break;
            case R.id.btn_get_cash:
                //一键取币
                CommonDialog dialog = new CommonDialog(CashCfgActivity.this);
                dialog.setTitle(R.string.title_hint);
                dialog.setContent(ResourcesUtils.getString(R.string.empty_hint));
                dialog.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                    @Override
                    public boolean onClick(Context context, View view) {
                        loadingText.setText(ResourcesUtils.getString(R.string.rq_take_money));
                        loadingView.setVisibility(View.VISIBLE);

                        // Mei starts the take with floatMoney and Smart with empty; neither call
                        // updates the stored counts here.
                        if (paper_machine_model == 0) {
                            service.floatMoney();
                        } else
                            smartNoteService.empty();
                        return true;
                    }
                }, R.string.cancel, null);
                dialog.show();
                break;
            case R.id.btn_get_cash_box_only:
                //钞箱取钞
                CommonDialog dialog1 = new CommonDialog(CashCfgActivity.this);
                dialog1.setTitle(R.string.title_hint);
                dialog1.setContent(ResourcesUtils.getString(R.string.empty_hint));
                dialog1.dealDialogBtn(CashCfgActivity.this, R.string.sure, (cxt, okButton) -> {
                    String notes = SPUtils.getInstance().getString("cashDenomination", null);
                    CashDenom box = new CashDenom();
                    if (!TextUtils.isEmpty(notes))
                        box = JSONObject.parseObject(notes, CashDenom.class);
                    // box.getCount() must hold at least ten entries for the subtraction loop
                    // below.
                    int[] boxcount = box.getCount();
                    int[] cntcount = new int[10];
                    // Mei has change-box counts for only its two channels, so the other slots stay
                    // zero. Smart supplies a full per-channel array from changeDenom.
                    if (paper_machine_model == 0) {
                        cntcount[service.note_index1 - 1] = service.note_num1;
                        cntcount[service.note_index2 - 1] = service.note_num2;
                    } else {
                        cntcount = smartNoteService.changeDenom.getCount();
                    }
                    int[] withdrawn = new int[10];
                    for (int i = 0; i < 10; i++) {
                        withdrawn[i] = boxcount[i] - cntcount[i];
                    }
                    denom = new CashDenom();
                    denom.setCount(withdrawn);
                    // Nothing is saved, uploaded or printed when the difference holds no notes;
                    // the toast reports it instead.
                    if (denom.getNumber() > 0) {
                        denomChange = new CashDenom();
                        denomChange.setCount(cntcount);

                        // After the take, the cash-box record holds just what remains in the
                        // change box.
                        SPUtils.getInstance().putString("cashDenomination", JSONObject.toJSONString(denomChange));
                        if (paper_machine_model == 0)
                            setMeiNoteAmount();
                        else
                            setSmartNoteAmount();

                        //提交续币/取币信息到云端
                        submitCashOptRecord(0, 1, denom);

                        CommonDialog dialogReceipt = new CommonDialog(CashCfgActivity.this);
                        dialogReceipt.setTitle(R.string.title_hint);
                        dialogReceipt.setContent(ResourcesUtils.getString(R.string.tips_get_reciept));
                        dialogReceipt.dealDialogBtn(CashCfgActivity.this, R.string.sure, (c, v) -> {
                            // The channel values are read at print time from whichever note
                            // service is in use and passed with both the withdrawn and the
                            // remaining counts.
                            int[] ch;
                            if (paper_machine_model == 0)
                                ch = service.ch;
                            else
                                ch = smartNoteService.config.getCh();

                            msPrinterService.printTakeMoney(denom, denomChange, TextUtils.intArray2DOubleArray(ch, 1));
                            return true;
                        }, R.string.cancel, null);
                        dialogReceipt.show();
                    } else {
                        ToastUtils.showToast("no money");
                    }
                    return true;
                }, R.string.cancel, null);
                dialog1.show();
                break;
            case R.id.btn_get_coin:
                // Follows the same asynchronous pattern as the note empty: the coin service of the
                // current model is emptied, and MONEY_GET_OVER later clears coinDenomination.
                CommonDialog cdialog = new CommonDialog(CashCfgActivity.this);
                cdialog.setTitle(R.string.title_hint);
                cdialog.setContent(ResourcesUtils.getString(R.string.empty_hint));
                cdialog.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                    @Override
                    public boolean onClick(Context context, View view) {
                        loadingText.setText(ResourcesUtils.getString(R.string.rq_take_money));
                        loadingView.setVisibility(View.VISIBLE);
                        if (coin_machine_model == 0)
                            smartCoinService.empty();
                        else if (coin_machine_model == 1)
                            ictCoinService.empty();
                        else if (coin_machine_model == 2)
                            cpiCoinService.empty();
                        return true;
                    }
                }, R.string.cancel, null);
                cdialog.show();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Runs on the main thread so it can touch views directly. Initialisation-complete events
     * enable the matching button group and build its views. Empty-finished events do the
     * bookkeeping for the device that was emptied. Money-received events refresh an open refill
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event) {
        if (event != null) {
            if (event.getOpt() == OptEvent.DEVICE_INIT_COMPELETE) {
                //上电成功
                if (event.getDeviceType() == DeviceType.NOTE_MEI.code()) {
                    //做初始化动作，更新数据，获取纸币计价器参数等
                    setMeiNoteAmount();                             //显示纸币信息
                    setChangeDenominationNoteMei();                 //显示续币面额
                    btn_add_cash.setEnabled(true);                  //续币
                    btn_get_cash.setEnabled(true);                  //取币
                    btn_get_cash_box_only.setEnabled(true);         //取币
                } else if (event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                    setSmartNoteAmount();
                    setChangeDenominationNoteSmart();
                    btn_add_cash.setEnabled(true);
                    btn_get_cash.setEnabled(true);
                    btn_get_cash_box_only.setEnabled(true);
                } else if (event.getDeviceType() == DeviceType.COIN_SMART.code() ||
                        event.getDeviceType() == DeviceType.COIN_HOPPER_ICT.code() ||
                        event.getDeviceType() == DeviceType.COIN_CPI.code()) {
                    setCoinAmount();
                    setChangeDenominationCoin();
                    btn_add_coin.setEnabled(true);
                    btn_get_coin.setEnabled(true);
                }
            } else if (event.getOpt() == OptEvent.MONEY_GET_OVER) {
                // Hidden for every device type, before the per-type bookkeeping.
                loadingView.setVisibility(View.GONE);
                // Mei only uploads and offers a receipt when the stored cash-box amount is
                // positive; otherwise it only shows a toast. The stored counts are cleared to an
                // empty string, which later reads treat as an empty CashDenom.
                if (event.getDeviceType() == DeviceType.NOTE_MEI.code()) {
                    String notes = SPUtils.getInstance().getString("cashDenomination", null);
                    denom = new CashDenom();
                    if (!TextUtils.isEmpty(notes)) {
                        denom = JSONObject.parseObject(notes, CashDenom.class);
                    }
                    if (denom.getAmount(TextUtils.intArray2DOubleArray(service.ch, 1)) > 0) {
                        SPUtils.getInstance().putString("cashDenomination", "");
                        setMeiNoteAmount();

                        //提交续币/取币信息到云端
                        submitCashOptRecord(0, 1, denom);

                        CommonDialog dialogReceipt = new CommonDialog(CashCfgActivity.this);
                        dialogReceipt.setTitle(R.string.title_hint);
                        dialogReceipt.setContent(ResourcesUtils.getString(R.string.tips_get_reciept));
                        dialogReceipt.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                            @Override
                            public boolean onClick(Context context, View view) {
                                double[] cn = TextUtils.intArray2DOubleArray(service.ch, 1);
                                msPrinterService.printTakeMoney(denom, cn);
                                return true;
                            }
                        }, R.string.cancel, null);
                        dialogReceipt.show();
                    } else {
                        ToastUtils.showToast("no money");
                    }
                } else if (event.getDeviceType() == DeviceType.NOTE_SMART.code()) {
                    // Smart clears the stored counts unconditionally. submitCashOptRecord still
                    // skips empty counts, but the receipt prompt is shown either way.
                    String notes = SPUtils.getInstance().getString("cashDenomination", null);
                    denom = new CashDenom();
                    if (!TextUtils.isEmpty(notes)) {
                        denom = JSONObject.parseObject(notes, CashDenom.class);
                    }
                    SPUtils.getInstance().putString("cashDenomination", "");
                    setSmartNoteAmount();

                    //提交续币/取币信息到云端
                    submitCashOptRecord(0, 1, denom);

                    CommonDialog dialogReceipt = new CommonDialog(CashCfgActivity.this);
                    dialogReceipt.setTitle(R.string.title_hint);
                    dialogReceipt.setContent(ResourcesUtils.getString(R.string.tips_get_reciept));
                    dialogReceipt.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                        @Override
                        public boolean onClick(Context context, View view) {
                            double[] cn = TextUtils.intArray2DOubleArray(smartNoteService.config.getCh(), 1);
                            msPrinterService.printTakeMoney(denom, cn);
                            return true;
                        }
                    }, R.string.cancel, null);
                    dialogReceipt.show();
                } else if (event.getDeviceType() == DeviceType.COIN_SMART.code() ||
                        event.getDeviceType() == DeviceType.COIN_HOPPER_ICT.code() ||
                        event.getDeviceType() == DeviceType.COIN_CPI.code()) {
                    // Coins follow the Smart pattern, using the coinDenomination key and record
                    // type 1.
                    String coin = SPUtils.getInstance().getString("coinDenomination", null);
                    denom = new CashDenom();
                    if (!TextUtils.isEmpty(coin)) {
                        denom = JSONObject.parseObject(coin, CashDenom.class);
                    }
                    SPUtils.getInstance().putString("coinDenomination", "");
                    setCoinAmount();

                    //提交续币/取币信息到云端
                    submitCashOptRecord(1, 1, denom);

                    CommonDialog dialogReceipt = new CommonDialog(CashCfgActivity.this);
                    dialogReceipt.setTitle(R.string.title_hint);
                    dialogReceipt.setContent(ResourcesUtils.getString(R.string.tips_get_reciept));
                    dialogReceipt.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                        @Override
                        public boolean onClick(Context context, View view) {
                            // The ternary picks the channel array of the current coin model; any
                            // model other than 0 or 1 reads the CPI service.
                            double[] cn = TextUtils.intArray2DOubleArray(coin_machine_model == 0 ? smartCoinService.config.getCh() : (coin_machine_model == 1) ? ictCoinService.ch : cpiCoinService.ch, CurrencyUtil.getDivide());
                            msPrinterService.printTakeMoney(denom, cn);
                            return true;
                        }
                    }, R.string.cancel, null);
                    dialogReceipt.show();
                }
            } else if (event.getOpt() == OptEvent.MONEY_REV) {
                // Received-money data is forwarded only while the refill dialog is visible; events
                // that arrive at other times are dropped.
                if (addCashDialog != null && addCashDialog.isShowing()) {
                    addCashDialog.setNotififyDataSetChanged(event.getData());
                }
            }
        }
    }

    /**
     * 设置Mei纸币数量
     */
    private void setMeiNoteAmount() {
        //设置找零箱内纸币数量
        tv_note_change_num.setText(String.valueOf(service.note_num1 + service.note_num2));
        // The change-box value is count times face value for the two Mei channels: note_num1=3 of
        // note1=5 plus note_num2=2 of note2=10 gives 35.
        double cna = service.note_num1 * service.note1 + service.note_num2 * service.note2;
        tv_note_change_amount.setText(TextUtils.formatDouble(cna));

        //读取钞箱参数
        String notes = SPUtils.getInstance().getString("cashDenomination", null);
        // Missing or blank stored counts show as an empty cash box.
        CashDenom denom = new CashDenom();
        if (!TextUtils.isEmpty(notes)) {
            denom = JSONObject.parseObject(notes, CashDenom.class);
        }
        // The cash-box amount is computed from the stored counts and the Mei channel values
        // converted with a factor of 1.
        double amount = denom.getAmount(TextUtils.intArray2DOubleArray(service.ch, 1));
        tv_paper_number.setText(String.format(ResourcesUtils.getString(R.string.paper_number_unit), String.valueOf(denom.getNumber())));
        tv_paper_amount.setText(TextUtils.formatDouble(amount));
        // The Mei gauge is scaled to 600 notes, Smart's to 1000 and the coin gauge to 1500; the
        // capacity label repeats the same figure.
        pb_paper.setMax(600);
        pb_paper.setProgress(denom.getNumber());
        tv_paper_number_all.setText(String.format(ResourcesUtils.getString(R.string.paper_number_unit), String.valueOf(600)));
    }

    /**
     * 设置Smart纸币数量
     */
    private void setSmartNoteAmount() {
        //设置找零箱内纸币数量
        tv_note_change_num.setText(String.valueOf(smartNoteService.changeDenom.getNumber()));
        // Smart reports its change box as a CashDenom, so the amount comes from getAmount over the
        // channel values instead of the two-channel sum Mei uses.
        double[] cn = TextUtils.intArray2DOubleArray(smartNoteService.config.getCh(), 1);
        double cna = smartNoteService.changeDenom.getAmount(cn);
        tv_note_change_amount.setText(TextUtils.formatDouble(cna));

        //读取钞箱参数
        String notes = SPUtils.getInstance().getString("cashDenomination", null);
        CashDenom denom = new CashDenom();
        if (!TextUtils.isEmpty(notes)) {
            denom = JSONObject.parseObject(notes, CashDenom.class);
        }
        double amount = denom.getAmount(TextUtils.intArray2DOubleArray(smartNoteService.config.getCh(), 1));
        tv_paper_number.setText(String.format(ResourcesUtils.getString(R.string.paper_number_unit), String.valueOf(denom.getNumber())));
        tv_paper_amount.setText(TextUtils.formatDouble(amount));
        pb_paper.setMax(1000);
        pb_paper.setProgress(denom.getNumber());
        tv_paper_number_all.setText(String.format(ResourcesUtils.getString(R.string.paper_number_unit), String.valueOf(1000)));
    }

    /**
     * Coin channel values captured by the coin refill click and read again in its confirm
     * callback; null when no coin service was ready.
     */
    private int[] ch = null;

    /**
     * 设置硬币数量
     */
    private void setCoinAmount() {
        // Coin totals come only from the persisted coinDenomination counts and no service count is
        // read, so these views change only when a refill or an empty rewrites that key.
        String coin = SPUtils.getInstance().getString("coinDenomination", null);
        CashDenom denom = new CashDenom();
        if (!TextUtils.isEmpty(coin)) {
            denom = JSONObject.parseObject(coin, CashDenom.class);
        }
        tv_coin_change_num.setText(String.valueOf(denom.getNumber()));

        // The model picks the channel array. An unknown model leaves it null, so the amount shows
        // 0 while the count still comes from storage.
        int[] coinCh = null;
        if (coin_machine_model == 0)            //Smart
            coinCh = smartCoinService.config.getCh();
        else if (coin_machine_model == 1)       //ICT
            coinCh = ictCoinService.ch;
        else if (coin_machine_model == 2)       //CPI
            coinCh = cpiCoinService.ch;

        double amount = 0;
        if (coinCh != null && coinCh.length > 0) {
            // Summed in raw channel units and divided once by the currency divisor: channels
            // {10,50} with counts {3,2} and a divisor of 100 give (30+100)/100 = 1.3.
            for (int i = 0; i < coinCh.length; i++) {
                amount += coinCh[i] * denom.getByIndex(i);
            }
        }

        // The change and total coin views show the same figures because coins have a single stored
        // record here.
        tv_coin_change_amount.setText(TextUtils.formatDouble(amount / (double) CurrencyUtil.getDivide()));
        tv_coin_number.setText(String.format(ResourcesUtils.getString(R.string.coin_number_unit), String.valueOf(denom.getNumber())));
        tv_coin_amount.setText(TextUtils.formatDouble(amount / (double) CurrencyUtil.getDivide()));
        pb_coin.setMax(1500);
        pb_coin.setProgress(denom.getNumber());
        tv_coin_number_all.setText(String.format(ResourcesUtils.getString(R.string.coin_number_unit), String.valueOf(1500)));
    }

    /**
     * 设置Mei纸币续币面额
     */
    private void setChangeDenominationNoteMei() {
        // Does nothing until the Mei service is bound and has channel values.
        if (service != null) {
            //找零面额
            if (service.ch != null && service.ch.length > 0) {
                change_denomination_note = SPUtils.getInstance().getString("change_denomination_note", "01");
                if (TextUtils.isEmpty(change_denomination_note))
                    change_denomination_note = "01";

                // One checkbox per channel, labelled with its value and tagged with its index so
                // that the listener can add or remove that digit. It starts checked when the digit
                // appears in the stored selection.
                for (int i = 0; i < service.ch.length; i++) {
                    CheckBox cb = new CheckBox(this);
                    cb.setText(String.valueOf(service.ch[i]));
                    cb.setTextColor(Color.WHITE);
                    cb.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_32));
                    cb.setTag(i);
                    cb.setChecked(change_denomination_note.contains(String.valueOf(i)));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMarginStart(ResourcesUtils.getDimensionPixelSize(R.dimen.dp_10));
                    cb.setLayoutParams(lp);
                    // Checking appends the index digit and unchecking removes every occurrence of
                    // it, e.g. "01" becomes "012" when channel 2 is checked and then "02" when
                    // channel 1 is cleared. Each change is saved at once.
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            String index = String.valueOf(compoundButton.getTag());
                            if (b) {
                                change_denomination_note = change_denomination_note.concat(index);
                            } else {
                                change_denomination_note = change_denomination_note.replace(index, "");
                            }
                            SPUtils.getInstance().putString("change_denomination_note", change_denomination_note);
                        }
                    });
                    layout_change_denomination_note.addView(cb);
                }

                //收币面额
                rev_denomination_note = SPUtils.getInstance().getString("rev_denomination_note", "012");
                for (int i = 0; i < service.ch.length; i++) {
                    CheckBox cb = new CheckBox(this);
                    cb.setText(String.valueOf(service.ch[i]));
                    cb.setTextColor(Color.WHITE);
                    cb.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_32));
                    cb.setTag(i);
                    cb.setChecked(rev_denomination_note.contains(String.valueOf(i)));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMarginStart(ResourcesUtils.getDimensionPixelSize(R.dimen.dp_10));
                    cb.setLayoutParams(lp);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            String index = String.valueOf(compoundButton.getTag());
                            if (b)
                                rev_denomination_note = rev_denomination_note.concat(index);
                            else {
                                rev_denomination_note = rev_denomination_note.replace(index, "");
                            }
                            SPUtils.getInstance().putString("rev_denomination_note", rev_denomination_note);

                            // Only the Mei service is told to reapply its inhibit settings when
                            // the acceptance set changes; the Smart path below only saves the
                            // string.
                            if( CashCfgActivity.this.paper_machine_model == 0 ){
                                service.setInhibits();
                            }
                        }
                    });
                    layout_rev_denomination_note.addView(cb);
                }
            }
        }
    }

    /**
     * 设置Smart纸币续币面额
     */
    private void setChangeDenominationNoteSmart() {
        //找零面额
        change_denomination_note = SPUtils.getInstance().getString("change_denomination_note", "01");
        if (TextUtils.isEmpty(change_denomination_note))
            change_denomination_note = "01";

        // The configured channel count bounds the loop and indexes getCh(), so getCh() must hold
        // at least getChannels() values.
        for (int i = 0; i < smartNoteService.config.getChannels(); i++) {
            CheckBox cb = new CheckBox(this);
            cb.setText(String.valueOf(smartNoteService.config.getCh()[i]));
            cb.setTextColor(Color.WHITE);
            cb.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_32));
            cb.setTag(i);
            cb.setChecked(change_denomination_note.contains(String.valueOf(i)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(ResourcesUtils.getDimensionPixelSize(R.dimen.dp_10));
            cb.setLayoutParams(lp);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String index = String.valueOf(compoundButton.getTag());
                    if (b) {
                        change_denomination_note = change_denomination_note.concat(index);
                    } else {
                        change_denomination_note = change_denomination_note.replace(index, "");
                    }
                    SPUtils.getInstance().putString("change_denomination_note", change_denomination_note);
                }
            });
            layout_change_denomination_note.addView(cb);
        }

        //收币面额
        rev_denomination_note = SPUtils.getInstance().getString("rev_denomination_note", "012");
        for (int i = 0; i < smartNoteService.config.getChannels(); i++) {
            CheckBox cb = new CheckBox(this);
            cb.setText(String.valueOf(smartNoteService.config.getCh()[i]));
            cb.setTextColor(Color.WHITE);
            cb.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_32));
            cb.setTag(i);
            cb.setChecked(rev_denomination_note.contains(String.valueOf(i)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(ResourcesUtils.getDimensionPixelSize(R.dimen.dp_10));
            cb.setLayoutParams(lp);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String index = String.valueOf(compoundButton.getTag());
                    if (b)
                        rev_denomination_note = rev_denomination_note.concat(index);
                    else {
                        rev_denomination_note = rev_denomination_note.replace(index, "");
                    }
                    SPUtils.getInstance().putString("rev_denomination_note", rev_denomination_note);
                }
            });
            layout_rev_denomination_note.addView(cb);
        }
    }

    /**
     * 设置硬币续币面额
     */
    private void setChangeDenominationCoin() {
        int[] coinCh = null;
        if (coin_machine_model == 0)            //Smart
            coinCh = smartCoinService.config.getCh();
        else if (coin_machine_model == 1)       //ICT
            coinCh = ictCoinService.ch;
        else if (coin_machine_model == 2)       //CPI
            coinCh = cpiCoinService.ch;
        // Builds coin checkboxes only when the current model's service has channel values. The
        // change selection here defaults to "012", not the "01" used for notes.
        if (coinCh != null && coinCh.length > 0) {
            //找零面额
            change_denomination_coin = SPUtils.getInstance().getString("change_denomination_coin", "012");
            for (int i = 0; i < coinCh.length; i++) {
                CheckBox cb = new CheckBox(this);
                // Labels show the divided value, e.g. a raw 20 with a divisor of 100 shows 0.2.
                cb.setText(String.valueOf((double) coinCh[i] / (double) CurrencyUtil.getDivide()));
                cb.setTextColor(Color.WHITE);
                cb.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_32));
                cb.setTag(i);
                cb.setChecked(change_denomination_coin.contains(String.valueOf(i)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMarginStart(ResourcesUtils.getDimensionPixelSize(R.dimen.dp_10));
                cb.setLayoutParams(lp);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        String index = String.valueOf(compoundButton.getTag());
                        if (b) {
                            change_denomination_coin = change_denomination_coin.concat(index);
                        } else {
                            change_denomination_coin = change_denomination_coin.replace(index, "");
                        }
                        SPUtils.getInstance().putString("change_denomination_coin", change_denomination_coin);
                    }
                });
                layout_change_denomination_coin.addView(cb);
            }

            //收币面额
            rev_denomination_coin = SPUtils.getInstance().getString("rev_denomination_coin", "012");
            for (int i = 0; i < coinCh.length; i++) {
                CheckBox cb = new CheckBox(this);
                cb.setText(String.valueOf((double) coinCh[i] / (double) CurrencyUtil.getDivide()));
                cb.setTextColor(Color.WHITE);
                cb.setTextSize(ResourcesUtils.getDimension(R.dimen.sp_32));
                cb.setTag(i);
                cb.setChecked(rev_denomination_coin.contains(String.valueOf(i)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMarginStart(ResourcesUtils.getDimensionPixelSize(R.dimen.dp_10));
                cb.setLayoutParams(lp);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        String index = String.valueOf(compoundButton.getTag());
                        if (b)
                            rev_denomination_coin = rev_denomination_coin.concat(index);
                        else {
                            rev_denomination_coin = rev_denomination_coin.replace(index, "");
                        }
                        SPUtils.getInstance().putString("rev_denomination_coin", rev_denomination_coin);
                    }
                });
                layout_rev_denomination_coin.addView(cb);
            }
        }
    }

    /**
     * 续币打印
     */
    private void addCashReceipt(CashDenom addCashDenom) {
        // The receipt is offered only when the refill added something. The printer gets the
        // channel values of the note model in use, read when the operator confirms.
        if (addCashDenom != null && addCashDenom.getNumber() > 0) {
            CommonDialog dialog = new CommonDialog(CashCfgActivity.this);
            dialog.setTitle(R.string.title_hint);
            dialog.setContent(ResourcesUtils.getString(R.string.tips_get_reciept));
            if (paper_machine_model == 0) {
                dialog.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                    @Override
                    public boolean onClick(Context context, View view) {
                        double[] cn = TextUtils.intArray2DOubleArray(service.ch, 1);
                        msPrinterService.printAddMoney(addCashDenom, cn);
                        return true;
                    }
                }, R.string.cancel, null);
            } else {
                dialog.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                    @Override
                    public boolean onClick(Context context, View view) {
                        double[] cn = TextUtils.intArray2DOubleArray(smartNoteService.config.getCh(), 1);
                        msPrinterService.printAddMoney(addCashDenom, cn);
                        return true;
                    }
                }, R.string.cancel, null);
            }

            dialog.show();
        }
    }

    /**
     * Coin counterpart of addCashReceipt; the channel values of the current coin model are divided
     * by the currency divisor before printing.
     */
    private void addCoinReceipt(CashDenom addCashDenom) {
        if (addCashDenom != null && addCashDenom.getNumber() > 0) {
            CommonDialog dialog = new CommonDialog(CashCfgActivity.this);
            dialog.setTitle(R.string.title_hint);
            dialog.setContent(ResourcesUtils.getString(R.string.tips_get_reciept));
            dialog.dealDialogBtn(CashCfgActivity.this, R.string.sure, new DialogUtil.ConfirmListener() {
                @Override
                public boolean onClick(Context context, View view) {
                    double[] cn = TextUtils.intArray2DOubleArray(coin_machine_model == 0 ? smartCoinService.config.getCh() : (coin_machine_model == 1) ? ictCoinService.ch : cpiCoinService.ch, CurrencyUtil.getDivide());
                    msPrinterService.printAddMoney(addCashDenom, cn);
                    return true;
                }
            }, R.string.cancel, null);
            dialog.show();
        }
    }

    /**
     * 提交续币/取币到云端
     */
    private void submitCashOptRecord(int type, int opt, CashDenom denom) {
        // Builds a CashOptRecord from the counts and sends it, and does nothing for null or empty
        // counts. Type 0 is notes and 1 coins; opt 0 is a refill and 1 a take, as the callers pass
        // them.
        if (denom != null && denom.getNumber() > 0) {
            double[] cn;
            // Note values use a factor of 1 and coin values the currency divisor, so the stored
            // amount is in the same units as the views.
            if (type == 0)
                cn = TextUtils.intArray2DOubleArray(paper_machine_model == 0 ? service.ch : smartNoteService.config.getCh(), 1);
            else
                cn = TextUtils.intArray2DOubleArray(coin_machine_model == 0 ? smartCoinService.config.getCh() : (coin_machine_model == 1) ? ictCoinService.ch : cpiCoinService.ch, CurrencyUtil.getDivide());
            if (cn != null && cn.length > 0) {
                CashOptRecord cor = new CashOptRecord();
                // Records the operator held by BaseApplication and the current time in
                // milliseconds.
                cor.setOperator(BaseApplication.getInstance().operator);
                cor.setTime(System.currentTimeMillis());
                cor.setType(type);
                cor.setOpt(opt);

                // Content lists only channels with a positive count, as value:count pairs. Values
                // {5.0,10.0,20.0} with counts {2,0,1} give "5.0:2,20.0:1", and the leading comma
                // left by the first append is stripped after the loop. denom.getCount() must be at
                // least as long as cn.
                String content = "";
                for (int i = 0; i < cn.length; i++) {
                    if (denom.getCount()[i] > 0) {
                        content = content.concat("," + cn[i] + ":" + denom.getCount()[i]);
                    }
                }
                if (content.startsWith(","))
                    content = content.substring(1);
                cor.setContent(content);
                cor.setCount(denom.getNumber());
                double amount = denom.getAmount(cn);
                cor.setAmount(amount);

                // Sent as a GET request. The listener stores the record locally whatever the
                // outcome.
                RequestManager requestManager = new RequestManager();
                requestManager.doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.cashOpt(cor), new CashOptResponeListener(this, cor));
            }
        }
    }

    /**
     * Unbinds all six connections, although onCreate bound only the ones its models chose.
     * unbindService throws for a connection that was never bound, so each call is wrapped and the
     * failure ignored.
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

        try {
            unbindService(msconn);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Saves the uploaded record locally once the request ends, and marks it uploaded only when the
     * reply has code 1.
     */
    public class CashOptResponeListener extends BaseHttpListener<ApiRetBean> {
        private CashOptRecord record;

        public CashOptResponeListener(Activity context, CashOptRecord record) {
            super(context);
            this.record = record;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onSuccess(ApiRetBean retBean) {
            // A null reply or any other code leaves the upload state unchanged, and the record is
            // saved either way.
            if (retBean != null && retBean.getCode() == 1) {
                record.setUploadState(1);
            }

            CashOptRecordRepo.getInstance().save(record);
        }

        @Override
        public void onFail() {
            // A failed request still stores the record, with its upload state unchanged.
            CashOptRecordRepo.getInstance().save(record);
        }
    }
}
