/*
 * Lets a card holder extend a monthly card by paying cash at a kiosk. The card comes in the intent
 * and the pay rules come from the repository. One of two note acceptor services is bound, chosen
 * by the saved paper_machine_model setting, and the rule picked in the grid sets needMoney. Money
 * events arrive on the main thread and add up in revMoney. An exact payment, or an overpayment
 * once its change is handled, calls rechargeResult, which extends the card by the rule's months
 * and sends the record over HTTP. The response listener saves the record, opens PayResultActivity
 * and closes this screen. A one-second timer counts startCount down; at zero it either submits a
 * partial payment or closes the screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.custom.CommonAdapter;
import com.aldezo.selfpay.custom.ViewHolder;
import com.aldezo.selfpay.db.entity.CardPayRule;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.db.repo.CardPayRuleRepo;
import com.aldezo.selfpay.db.repo.RechargeRecordRepo;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.note.MeiCmd;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.note.SmartNoteService;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChargeResultBean;
import com.aldezo.selfpay.service.GiveChangeState;
import com.aldezo.selfpay.service.PayState;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles the bottom button clicks and the rule grid taps itself.
 */
public class DelayActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private GeneralTopView topView;
    private TextView count_down;
    private Button btn_print,btn_back;
    private LinearLayout layout_card_no;
    private LinearLayout layout_plate;
    private TextView tv_cardNo,tv_plate,tv_cast_money,chargeTypeTv,leftDaysTv,validDateEndTv;
    private TextView amountTv;
    private GridView delayGridView;
    private CommonAdapter commonAdapter;
    /**
     * Pay rules loaded once in onCreate; position indexes into this list, so rechargeResult and
     * onItemClick need it to be non-empty.
     */
    List<CardPayRule> items;
    /**
     * Index of the selected rule, starting at the first one; the adapter highlights the cell at
     * this index.
     */
    private int position=0;
    private CardInfoBean cardInfo;
    private MeiService service;
    private SmartNoteService smartNoteService;
    /**
     * Total cash accepted so far, summed with TextUtils.addDouble on each MONEY_REV event.
     */
    private double revMoney=0.00;//投币或纸钞
    /**
     * Sum of every MONEY_CHANGE event value; only the timeout path reads it.
     */
    private double changeMoney=0.00;  //找零
    /**
     * Price of the selected rule; it stays 0 when no rules exist.
     */
    private double needMoney=0.00;
    /**
     * Overpayment still owed to the customer, reduced as change-over events arrive.
     */
    private double notChangMoney=0.00;
    /**
     * Part of the overpayment that can be paid in whole notes, rounded down to a multiple of the
     * smallest note: an overpayment of 27 with a smallest note of 10 gives (int)(2.7)*10 = 20.
     */
    private int notChangMoneyNote=0;//未找零钞票，如有
    /**
     * Zero selects MeiService, and any other value selects SmartNoteService, for every device call
     * below.
     */
    private int paper_machine_model=0;
    private int coin_machine_model=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardInfo=(CardInfoBean)getIntent().getSerializableExtra("cardInfo");
        this.items=	CardPayRuleRepo.getInstance().findAll();
        paper_machine_model=SPUtils.getInstance().getInt("paper_machine_model", 0);
        coin_machine_model=SPUtils.getInstance().getInt("coin_machine_model", 0);
        setContentView(R.layout.activity_card_month);
        // Only one service is bound, so only one of service and smartNoteService is ever set, and
        // each later device call branches on the same setting.
        if(paper_machine_model==0){
            Intent meiService = new Intent(this,MeiService.class);
            bindService(meiService, conn, Context.BIND_AUTO_CREATE);
        }else{
            Intent snmeiService = new Intent(this,SmartNoteService.class);
            bindService(snmeiService, snconn, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A TimerTask can be scheduled only once, so the null check stops a second onStart from
        // scheduling the same task again, which would throw IllegalStateException.
        if(timer==null) {
            timer=new Timer();
            timer.schedule(task,1000,1000);
        }
    }

    @Override
    public void initView() {
        super.initView();
        topView=(GeneralTopView)findViewById(R.id.top_view);
        count_down=(TextView)findViewById(R.id.time_count_down);
        layout_card_no=(LinearLayout)findViewById(R.id.layout_card_no);
        layout_plate=(LinearLayout)findViewById(R.id.layout_plate);
        tv_cardNo=(TextView)findViewById(R.id.card_no_msg_tv);
        tv_plate=(TextView)findViewById(R.id.plate_msg_tv);
        chargeTypeTv = (TextView)findViewById(R.id.type_tv);
        leftDaysTv = (TextView)findViewById(R.id.left_dates_tv);
        validDateEndTv = (TextView)findViewById(R.id.end_dates_tv);
        amountTv = (TextView)findViewById(R.id.amount_tv);
        tv_cast_money=(TextView)findViewById(R.id.pay_cash_number_tv);
        delayGridView = (GridView)findViewById(R.id.month_delay_rule_gv);
        btn_print=(Button)findViewById(R.id.delay_btn);
        btn_back=(Button)findViewById(R.id.bottom_btn);
    }

    @Override
    public void setView() {
        super.setView();
        String logoUrl = SPUtils.getInstance().getString("autopayLogo","");
        if(!TextUtils.isEmpty(logoUrl)){
            ImageLoaderUtils.loadImage(logoUrl,topView.getmComtopIcon());
        }
        chargeTypeTv.setText("Monthly");
        if(cardInfo != null){
            if(cardInfo.getCardNo()>0){
                tv_cardNo.setText(String.valueOf(cardInfo.getCardNo()));
                layout_card_no.setVisibility(View.VISIBLE);
            }else{
                layout_card_no.setVisibility(View.GONE);
            }
            if(TextUtils.isEmpty(cardInfo.getPlate())){
                layout_plate.setVisibility(View.GONE);
            }else{
                tv_plate.setText(cardInfo.getPlate());
                layout_plate.setVisibility(View.VISIBLE);
            }
            // The card stores its end time in seconds; the 1000L multiplier makes the product a
            // long, so it does not overflow as an int millisecond value would.
            leftDaysTv.setText(String.valueOf(DateUtils.leftDays(cardInfo.getValidEnd()*1000L)));
            validDateEndTv.setText(DateUtils.format(cardInfo.getValidEnd(),"yyyy-MM-dd HH:mm:ss"));
        }
        // The first rule is preselected and its price shown; with no rules no grid is built.
        if(this.items!=null&&this.items.size()>0) {
            needMoney=this.items.get(0).getMoney();
            amountTv.setText(String.valueOf(needMoney));
            commonAdapter = new CommonAdapter<CardPayRule>(this, items, R.layout.item_delay_rule, false) {
                @Override
                public void convert(ViewHolder holder, CardPayRule cardPayRule) {
                    TextView tv_name = holder.getView(R.id.rule_name_tv);
                    if (!TextUtils.isEmpty(cardPayRule.getRname())) {
                        tv_name.setText(cardPayRule.getRname());
                    }
                    // Redraws mark only the cell at the current position as selected; onItemClick
                    // calls notifyDataSetChanged to refresh the highlight.
                    if (position == holder.getPosition()) {
                        tv_name.setSelected(true);
                    } else {
                        tv_name.setSelected(false);
                    }
                }
            };
            delayGridView.setAdapter(commonAdapter);
            delayGridView.setOnItemClickListener(this);
            commonAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setListener() {
        super.setListener();
        btn_print.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event){
        if(event != null) {
            // Accepted cash sets startCount to -1, which blanks the countdown; the timer keeps
            // decrementing it, and after about 20 more ticks it passes -20 and is reset to the
            // full timeout.
            if (event.getOpt() == OptEvent.MONEY_REV) {
                startCount=-1;
                count_down.setText("");
                this.revMoney= TextUtils.addDouble(this.revMoney,event.getData());
                tv_cast_money.setText(String.valueOf(revMoney));
                // An exact payment stops the acceptor and submits with no change owed.
                if(this.revMoney==this.needMoney){
                    if(paper_machine_model==0){
                        service.compelete();
                    }else{
                        smartNoteService.disable();
                    }
                    rechargeResult(0);
                }else if(this.revMoney>this.needMoney){
                    if(paper_machine_model==0){
                        service.addCmd(MeiCmd.CMD_RECYCLER_OMNIBUS_STORE1);
                    }else{
                        smartNoteService.disable();
                    }
                    this.notChangMoney=TextUtils.subtractDouble(revMoney,needMoney);
                    this.notChangMoneyNote= (int)(notChangMoney/ CurrencyUtil.getMinNote())* CurrencyUtil.getMinNote();
                    // Blocks the main thread for 200 ms before any change is started.
                    try {
                        Thread.sleep(200);
                    }catch (Exception e){}
                    // Only the note-sized part is dispensed here; a remainder smaller than one
                    // note stays in notChangMoney.
                    if(notChangMoneyNote>0){
                        if(paper_machine_model==0){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Polls the Mei state every 2 seconds up to 15 times, about 30
                                    // seconds, on a background thread so the UI is not blocked.
                                    int count=0;
                                    while(service.state!=1&&count<15){
                                        count++;
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {

                                        }
                                    }
                                    //等待超时则不找零
                                    if(count!=15){
                                        service.changeMoney(notChangMoneyNote);
                                    }
                                }
                            }).start();
                        }else{
                            smartNoteService.payoutAmount(notChangMoneyNote);
                        }
                    }
                }
            } else if(event.getOpt()==OptEvent.MONEY_CHANGE_OVER){
                if(paper_machine_model==0){
                    service.compelete();
                }
                if(event.getDeviceType()==DeviceType.NOTE_MEI.code()||event.getDeviceType()==DeviceType.NOTE_SMART.code()){
                    // Owed = previous owed minus the notes requested plus the event value; with 20
                    // owed, 20 requested and an event value of 0 the result is 0 and the record is
                    // submitted, while a positive result submits nothing here.
                    this.notChangMoney=TextUtils.subtractDouble(this.notChangMoney,this.notChangMoneyNote)+event.getData();
                    this.notChangMoneyNote=0;
                    if(!(this.notChangMoney>0)){
                        rechargeResult(0);
                    }
                }else if(event.getDeviceType()==DeviceType.COIN_SMART.code()||event.getDeviceType()==DeviceType.COIN_HOPPER_ICT.code()){
                    rechargeResult(event.getData());
                }
            } else if(event.getOpt()==OptEvent.MONEY_CHANGE){
                startCount=-1;
                this.changeMoney+=event.getData();
            }else if(event.getOpt()==OptEvent.CHANGE_CONFIG){
                //更新logo
                if(topView!=null){
                    String logoUrl = SPUtils.getInstance().getString("autopayLogo","");
                    if(!TextUtils.isEmpty(logoUrl)){
                        ImageLoaderUtils.loadImage(logoUrl,topView.getmComtopIcon());
                    }
                }
            }
        }
    }

    /**
     * 提交充值结果信息
     * @param changemoney 未找零金额，小于0时重新计时
     */
    private void rechargeResult(double changemoney){

        // A negative shortfall, meaning not enough was paid, restarts the countdown from
        // PAY_TIMEOUT and records nothing.
        if(changemoney<0){
            startCount= SPUtils.getInstance().getInt("PAY_TIMEOUT",30);
            return;
        }
        final  RechargeRecord record = new RechargeRecord();
        record.setCardNo(String.valueOf(cardInfo.getCardNo()));
        record.setPlate(cardInfo.getPlate());
        record.setCarType(cardInfo.getCarType());
        //获取充值渠道
        record.setChargeChannel(SPUtils.getInstance().getString("deviceName", "Selfpay Station"));
        record.setChargeType(cardInfo.getChargeType());
        // The extension starts from the later of the card's end and now: a card that ended last
        // month is extended from today, and one ending in ten days is extended from that end date.
        long currentUseEndTime = 0;
        long startDate = (long)cardInfo.getValidStart()*1000;
        long endDate = (long)cardInfo.getValidEnd()*1000;
        record.setValidStartDate(startDate);
        currentUseEndTime = endDate;
        if(endDate < DateUtils.currentTimeMillis()){
            currentUseEndTime = DateUtils.currentTimeMillis();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentUseEndTime);
        // Adds the rule's month count; Calendar clamps the day, so January 31 plus one month gives
        // the last day of February.
        calendar.add(Calendar.MONTH,items.get(position).getDelayNum());
        record.setValidEndDate(calendar.getTime().getTime());
        record.setTime(DateUtils.currentTimeMillis());
        record.setNeedMoney(needMoney);
        record.setPayedMoney(revMoney);
        record.setPaymentstate(PayState.SUCCESS.code());
        // With 50 paid for 40 and 2.5 not returned, the change that should be given is 10, the
        // real change is 7.5, and the state is LESS.
        record.setShouldchangeamount(TextUtils.subtractDouble(revMoney,needMoney));
        record.setRealchangeamount(TextUtils.subtractDouble(revMoney,needMoney)-changemoney);
        // Only a shortfall of exactly zero counts as full change; any other value is recorded as
        // LESS.
        if(changemoney==0){
            record.setGivechangestate(GiveChangeState.SUCCESS.code());
        }else{
            record.setGivechangestate(GiveChangeState.LESS.code());
        }
        //上传充值信息
        RequestManager requestManager = new RequestManager();
        ChargeResultResponeListener listener = new ChargeResultResponeListener(this, record);
        // Sends the record as a GET request, and the result is delivered to the listener.
        requestManager.doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.rechargeResult(record), listener);

    }

    /**
     * 收到充值信息结果监听
     */
    public  class ChargeResultResponeListener extends BaseHttpListener<SelfpayChargeResultBean> {

        /**
         * The record built by rechargeResult, filled in further on success.
         */
        private  RechargeRecord record;
        public ChargeResultResponeListener(Activity activity,RechargeRecord record) {
            super(activity);
            this.record = record;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onCompleted() {

        }

        /**
         * A non-null result supplies the order and tax numbers and sets the upload state to 1; a
         * null result saves the record without them.
         */
        @Override
        public void onSuccess(SelfpayChargeResultBean resultBean) {
            Intent intent = new Intent(activity, PayResultActivity.class);
            if(resultBean != null){
                record.setOrderNo(resultBean.getOrderNo());
                record.setTaxNo(resultBean.getTaxNo());
                record.setUploadState(1);
            }

            RechargeRecordRepo.getInstance().save(record);
            // For IC cards, the in-memory card gets the new end and paid time in seconds and is
            // passed on to the result screen.
            if(cardInfo.getIsIC()==1){
                //更新本地卡信息
                cardInfo.setValidEnd((int)(record.getValidEndDate()/1000));
                cardInfo.setPaidTime((int)(record.getTime()/1000));
                intent.putExtra("cardInfo",cardInfo);
            }

            intent.putExtra("rechargeRecord", record);
            activity.startActivity(intent);
            // With the Mei device, closing waits on a background thread for state 1, polling 20
            // times 2 seconds apart, about 40 seconds, and closes after the wait either way.
            if(paper_machine_model==0){
                new Thread(new Runnable() {
                    public void run() {
                        int count=0;
                        while(service.state!=1&&count<20){
                            count++;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { }
                        }
                        Logcat.i(DelayActivity.this.getTAG(),"finish()");
                        DelayActivity.this.finish();
                    }
                }).start();
            }else{
                DelayActivity.this.finish();
            }

        }

        /**
         * A failed upload keeps the record without order or tax numbers, then follows the same
         * path as success.
         */
        @Override
        public void onFail() {
            RechargeRecordRepo.getInstance().save(record);
            Intent intent = new Intent(activity, PayResultActivity.class);
            if(cardInfo.getIsIC()==1){
                //更新本地卡信息
                cardInfo.setValidEnd((int)(record.getValidEndDate()/1000));
                cardInfo.setPaidTime((int)(record.getTime()/1000));
                intent.putExtra("cardInfo",cardInfo);
            }
            intent.putExtra("rechargeRecord", record);
            activity.startActivity(intent);
            if(paper_machine_model==0){
                new Thread(new Runnable() {
                    public void run() {
                        int count=0;
                        while(service.state!=1&&count<20){
                            count++;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) { }
                        }
                        Logcat.i(DelayActivity.this.getTAG(),"finish()");
                        DelayActivity.this.finish();
                    }
                }).start();
            }else{
                DelayActivity.this.finish();
            }
        }
    }

    /**
     * Stores the Mei service once the binding completes; until then service stays null.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MeiService.MyBinder myBinder = (MeiService.MyBinder) binder;
            service = myBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Stores the smart note service once its binding completes.
     */
    private ServiceConnection snconn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SmartNoteService.MyBinder myBinder = (SmartNoteService.MyBinder) binder;
            smartNoteService = myBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    /**
     * Created on the main thread, so it updates the countdown text there; the weak reference lets
     * a closed activity be collected.
     */
    private class  BlurHandler extends Handler {
        private  final WeakReference<DelayActivity> mTarget;

        public BlurHandler(DelayActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            DelayActivity target = mTarget.get();
            if(target != null){
                // The message code carries the number of seconds left.
                target.count_down.setText(msg.what+" S");
            }
        }
    }


    /**
     * Changing the rule changes only the price and the highlight; cash already inserted is kept.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.position = position;
        needMoney = items.get(position).getMoney();
        amountTv.setText(String.valueOf(items.get(position).getMoney()));
        commonAdapter.notifyDataSetChanged();
    }
    private Timer timer;
    /**
     * Seconds left before timeout, 30 when PAY_TIMEOUT is not set; negative values mean paused
     * after money activity.
     */
    private int startCount=SPUtils.getInstance().getInt("PAY_TIMEOUT",30);
    /**
     * Runs on the Timer thread, so the display is updated through the handler instead of directly.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (startCount > 0) {
                handler.sendEmptyMessage(startCount);
            } else if(startCount==0){
                handler.sendEmptyMessage(startCount);
                // Reaching zero with some cash inserted, while the screen is active, submits the
                // payment instead of closing.
                if(isActived()&&revMoney>0){
                    // The undelivered amount: paying 20 of 40 gives -20, which restarts the
                    // countdown; paying 50 of 40 with 7.5 given back gives 2.5 and is recorded
                    // as short.
                    rechargeResult(TextUtils.subtractDouble(TextUtils.subtractDouble(revMoney,needMoney),changeMoney));
                }else{
                    finish();
                }
            }else if(startCount<-20){
                startCount= SPUtils.getInstance().getInt("PAY_TIMEOUT",30);
            }
            // Decrementing every tick means the zero branch runs only once per countdown.
            startCount--;
        }
    };
    private Handler handler = new BlurHandler(this);

    @Override
    public void finish() {

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Only one connection was bound; unbinding the other throws IllegalArgumentException,
        // which is caught here.
        try{
            unbindService(conn);
        }catch(Exception e){}
        try{
            unbindService(snconn);
        }catch(Exception e){}
        // Cancelling stops the task from posting to the handler after destruction.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the bottom button has an action, closing the screen; any other id is ignored.
        switch (v.getId()) {
            case R.id.bottom_btn:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public String getTAG() {
        return "DelayActivity";
    }

    @Override
    public boolean isEventable() {
        return true;
    }
}
