/*
 * Runs a kiosk screen where the user enters a plate or card number by on-screen keyboard, card
 * reader or scanner, then looks up either a change record or a parking fee for it. A one-second
 * Timer counts startCount down and posts each value to a main-thread Handler that draws it;
 * reaching zero closes the screen, and any keyboard edit or clear restarts the count from the
 * stored timeout. The find button picks one of three routes from the launch type and stored API
 * settings. Two listener classes turn the server replies into PayActivity or ChangeActivity
 * launches, showing a loading overlay while a request runs.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.bean.VechileBean;
import com.aldezo.selfpay.custom.CustomKeyboardView;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.TimeTecAPI;
import com.aldezo.selfpay.http.bean.SelfpayChangeBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeBean;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindCarActivity extends BaseActivity implements View.OnClickListener, CustomKeyboardView.KeyboardListener {
    private TextView count_down,tv_tips,tv_content;
    private ImageView iv_clear;
    private Button btn_find,btn_back;
    /**
     * Created in onCreate and cancelled in onDestroy, so ticks stop once the screen is gone.
     */
    private Timer timer;
    /**
     * Seconds left before the screen closes itself, read from the stored PAY_TIMEOUT setting (20
     * when unset); the timer thread decrements it and user input resets it.
     */
    private int startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 20);
    /**
     * Launch mode from the "type" extra: 1 means a change lookup, any other value (default 0)
     * means a fee lookup or vehicle search.
     */
    private int type = 0;
    private CustomKeyboardView view_keyboard;
    private RelativeLayout loadingView;
    private TextView loadingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set so setView can already use it for the tips text.
        type = getIntent().getIntExtra("type",0);
        setContentView(R.layout.activity_find_car);
        timer = new Timer();
        // First tick after one second, then every second; with a timeout of 20 the label shows 20
        // at the first tick and 0 at the twenty-first, when the screen finishes.
        timer.schedule(task, 1000, 1000);
    }

    @Override
    public void initView() {
        super.initView();

        count_down = (TextView) findViewById(R.id.time_count_down);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        btn_find = (Button) findViewById(R.id.btn_find);
        btn_back = (Button) findViewById(R.id.btn_back);
        view_keyboard = (CustomKeyboardView) findViewById(R.id.view_keyboard);

        loadingView = (RelativeLayout) findViewById(R.id.loading_l);
        loadingText =  (TextView) findViewById(R.id.tv_loading);
    }

    @Override
    public void setView() {
        // Only change mode replaces the tips text, inserting the stored keySn value ("SN" when
        // unset) into the tips_give_change string.
        if (type == 1){
            String keySn = SPUtils.getInstance().getString("keySn", "SN");
            tv_tips.setText(ResourcesUtils.getString(R.string.tips_give_change,keySn));
        }
        super.setView();
    }

    @Override
    public void setListener() {
        super.setListener();

        btn_find.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
        view_keyboard.setKeyboardListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardInfoBeanEvent(CardInfoBean cardInfo){
        // Events that arrive while the screen is not active are ignored so a card read does not
        // fill a hidden input.
        if (!isActived())return;
        if(cardInfo==null)return;
        // Only a positive card number is shown; zero or negative numbers leave the input
        // unchanged.
        if(cardInfo.getCardNo()>0) {
            Logcat.sendLog(getTAG(), "onCardInfoBeanEvent:" + cardInfo.toString());
            tv_content.setText(String.valueOf(cardInfo.getCardNo()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScannerEvent(ScannerEvent event) {
        if(!isActived())return;
        if(event==null)return;
        // The scanned data is parsed into a vehicle bean; a plate wins over a card number when
        // both are present, and if neither is set the input is left as it was.
        VechileBean vechileBean = TextUtils.parseVechileBaen(event.getData());
        if (vechileBean != null) {
            if (!TextUtils.isEmpty(vechileBean.getPlate())){
                //车牌
                tv_content.setText(vechileBean.getPlate());
            }
            else if (!TextUtils.isEmpty(vechileBean.getCardNo())){
                //卡号
                tv_content.setText(vechileBean.getCardNo());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_find:
                String plateNum = tv_content.getText().toString();
                // At least two characters are required; empty or single-character input only shows
                // the length toast.
                if (!TextUtils.isEmpty(plateNum) && plateNum.length()>1) {
                    if (type == 1) {
                        RequestManager sRequestManager = new RequestManager();
                        // Change mode sends a GET lookup for the entered value and lets
                        // ChangeBeanResponeListener handle the reply.
                        sRequestManager.doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.findChangeBean(plateNum), new ChangeBeanResponeListener(this));
                    }
                    else {
                        // The remote fare route is taken only when api_mode is 0 and the build
                        // constant CUSTOM equals 1; otherwise the value is handed to
                        // PresentVehicleActivity.
                        if(SPUtils.getInstance().getInt("api_mode",0)==0&&Constants.CUSTOM==1) {
                            String api_url = SPUtils.getInstance().getString("api_url","https://pmsapi.timetecparking.com");
                            String api_token = SPUtils.getInstance().getString("api_token","");
                            String api_buildingId = SPUtils.getInstance().getString("api_buildingId","");
                            // If the building id, token or URL setting is empty the click does
                            // nothing, with no message to the user.
                            if(TextUtils.isEmpty(api_buildingId)||TextUtils.isEmpty(api_token)||TextUtils.isEmpty(api_url))return;
                            RequestManager requestManager = new RequestManager();
                            // The building id is appended as the last path segment after the fare
                            // endpoint, and the token travels with the POST; the reply comes back
                            // to ChargeResponeListener.
                            requestManager.doPostOnUiThread(api_url+TimeTecAPI.url_calcLprFare+"/"+api_buildingId, TimeTecAPI.calcLprFare(plateNum), api_token, new ChargeResponeListener(this));
                        }
                        else{
                            Intent intent = new Intent(this,PresentVehicleActivity.class);
                            intent.putExtra("content",plateNum);
                            startActivity(intent);
                        }
                    }
                }else{
                    ToastUtils.showToast(R.string.plate_num_length);
                }
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_clear:
                tv_content.setText("");
                // Clearing the input also restarts the countdown, like any keyboard edit.
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 20);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * 定时器任务
     */
    private TimerTask task = new TimerTask(){
        public void run() {
            // The Handler message's what field carries the remaining seconds; the decrement after
            // the branch means the value shown is the count before this tick.
            if (startCount > 0)
                handler.sendEmptyMessage(startCount);
            else {
                handler.sendEmptyMessage(startCount);
                // Runs on the timer thread once the count reaches zero, after the last value (0)
                // has been posted for display.
                finish();
            }
            startCount--;
        }
    };

    /**
     * Built in a field initializer, so the Handler binds to the looper of the thread creating the
     * activity, the main thread, which lets it touch views.
     */
    private Handler handler = new BlurHandler(this);

    private class BlurHandler extends Handler {
        /**
         * Held weakly so queued countdown messages do not keep a closed activity in memory; a
         * cleared reference simply drops the update.
         */
        private final WeakReference<FindCarActivity> mTarget;

        public BlurHandler(FindCarActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FindCarActivity target = mTarget.get();
            if (target != null) {
                // For example a message with what 15 shows "15 S".
                target.count_down.setText(msg.what + " S");
            }
        }
    }

    @Override
    public void onTextKey(String text) {
        String plate = tv_content.getText().toString().trim();
        // Appends the key text to the trimmed current input, so any leading or trailing spaces
        // already present are dropped.
        plate = plate + text;
        tv_content.setText(plate);
        startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 20);
    }

    @Override
    public void onDeleteKey() {
        String plate = tv_content.getText().toString();
        // Removes the last character; on empty input nothing changes and the countdown is not
        // restarted.
        if(!TextUtils.isEmpty(plate)) {
            plate = plate.substring(0, plate.length() - 1);
            tv_content.setText(plate);
            startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 20);
        }
    }

    @Override
    public void onFinish() {
        // The keyboard's finish action closes the screen just like the back button.
        finish();
    }

    @Override
    public String getTAG() {
        return "FindCarActivity";
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    /**
     * Handles the change-mode reply: a code of 1 opens ChangeActivity with the whole bean as an
     * extra, any other code shows the not_pay toast.
     */
    public class ChangeBeanResponeListener extends BaseHttpListener<SelfpayChangeBean> {
        public ChangeBeanResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            // The overlay shows while the request runs and is hidden again in onCompleted.
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
        }

        @Override
        public void onSuccess(SelfpayChangeBean changeBean) {
            if (changeBean.getCode() == 1) {
                Intent intent = new Intent(activity, ChangeActivity.class);
                intent.putExtra("changeBean", changeBean);
                activity.startActivity(intent);
            } else
                ToastUtils.showToast(R.string.not_pay);
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the fare reply as raw JSON: only status 0 with msgCode 0 and a non-null data object
     * goes further, and the paymentStatus value then picks the branch.
     */
    public class ChargeResponeListener extends BaseHttpListener<JSONObject> {
        public ChargeResponeListener(Activity activity) {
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
        public void onSuccess(JSONObject json) {
            int status = json.getIntValue("status");//返回状态
            if(status==0){
                int msgCode = json.getIntValue("msgCode");
                if(msgCode==0){
                    JSONObject data = json.getJSONObject("data");
                    if(data==null)return;
                    Logcat.sendLog("BaseHttpListener",data.toJSONString());
                    int paymentStatus = data.getIntValue("paymentStatus");
                    // Status 0 means a fee is due; nothing happens unless paymentData is present.
                    if(paymentStatus == 0){//车辆在停车场停靠
                        JSONObject paymentData = data.getJSONObject("paymentData");
                        if(paymentData != null) {
                            long id = paymentData.getLongValue("id");
                            String plate = paymentData.getString("vehicleNo");
                            // The T separator in the entry time is replaced by a space so the text
                            // fits the "yyyy-MM-dd HH:mm:ss" pattern used below.
                            String inTime = paymentData.getString("inTime").replaceAll("T", " ");
                            // Net pay and tax amount go through formatDouble with 2 decimal
                            // places; the tax rate is passed on as received.
                            double netPay = TextUtils.formatDouble(paymentData.getDoubleValue("netPay"), 2);
                            double taxAmount = TextUtils.formatDouble(paymentData.getDoubleValue("taxAmount"), 2);
                            double tax = paymentData.getDoubleValue("tax");

                            long taxType = paymentData.getLongValue("taxType");
                            CardInfoBean cardInfoBean = new CardInfoBean();
                            cardInfoBean.setPlate(plate);
                            // The card bean is marked as a temporary charge with car type 2, and
                            // the same plate is set on both beans.
                            cardInfoBean.setChargeType((byte) ChargeType.TEMPORARY.code());
                            cardInfoBean.setCarType((byte) 2);
                            SelfpayChargeBean chargeBean = new SelfpayChargeBean();
                            chargeBean.setCode(1);
                            chargeBean.setPlate(plate);
                            chargeBean.setInTime(DateUtils.parse(inTime, "yyyy-MM-dd HH:mm:ss"));
                            chargeBean.setNeedMoney(netPay);
                            // The amount needed and the amount to pay both get the net figure.
                            chargeBean.setPayMoney(netPay);
                            chargeBean.setTaxMoney(taxAmount);
                            chargeBean.setTaxRate(tax);
                            // The server's payment id is carried to PayActivity in the charge
                            // bean's msg field, as text.
                            chargeBean.setMsg(String.valueOf(id));
                            Intent intent = new Intent(activity, PayActivity.class);
                            intent.putExtra("cardInfo", cardInfoBean);
                            intent.putExtra("chargeInfo", chargeBean);
                            // taxType is sent as a long extra next to the two beans; only this
                            // branch sends it.
                            intent.putExtra("taxType", taxType);
                            activity.startActivity(intent);
                        }
                    } else if(paymentStatus == 1){//车辆在停车场停靠（无金额）
                        CardInfoBean cardInfoBean = new CardInfoBean();
                        cardInfoBean.setChargeType((byte) ChargeType.TEMPORARY.code());
                        cardInfoBean.setCarType((byte) 2);
                        SelfpayChargeBean chargeBean = new SelfpayChargeBean();
                        chargeBean.setCode(1);
                        // The plate is set again from vehicleNo once paymentData is read; without
                        // paymentData the charge bean keeps whatever the empty card bean returns.
                        chargeBean.setPlate(cardInfoBean.getPlate());
                        chargeBean.setNeedMoney(0);
                        chargeBean.setPayMoney(0);
                        chargeBean.setPayedMoney(0);
                        JSONObject paymentData = data.getJSONObject("paymentData");
                        if(paymentData != null) {
                            cardInfoBean.setPlate(paymentData.getString("vehicleNo"));
                            chargeBean.setPlate(cardInfoBean.getPlate());
                            String inTime = paymentData.getString("inTime");
                            double tax = paymentData.getDoubleValue("tax");
                            // The tax rate is only recorded when an entry time is present.
                            if(inTime!=null) {
                                chargeBean.setInTime(DateUtils.parse(inTime.replaceAll("T", " "),"yyyy-MM-dd HH:mm:ss"));
                                chargeBean.setTaxRate(tax);
                            }
                        }
                        Intent intent = new Intent(activity, PayActivity.class);
                        intent.putExtra("cardInfo", cardInfoBean);
                        intent.putExtra("chargeInfo", chargeBean);
                        activity.startActivity(intent);
                    }else if(paymentStatus == 3) {//车辆未在停车场停靠
                        ToastUtils.showToast(R.string.not_parking);
                    }
                }
            }
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }
    }
}
