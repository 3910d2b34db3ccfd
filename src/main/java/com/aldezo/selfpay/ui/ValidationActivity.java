/*
 * Runs a two-step validation screen: a scanned promo code is checked first, then a scanned ticket
 * code is validated against it, each through an HTTP GET whose listener updates the shared fields.
 * Scans arrive as EventBus events on the main thread. While promoCode is empty a scan goes to the
 * promo check; once that response stores promoCode, later scans are read as card numbers and sent
 * for validation. A Timer ticks once a second and posts the remaining seconds to a Handler for
 * display, finishing the screen at zero. The countdown pauses while a request is in flight and is
 * reset after each successful response.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayCodeBean;
import com.aldezo.selfpay.http.bean.ValidateRetBean;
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

public class ValidationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The timer thread must not touch views, so it sends each countdown value here and the text is
     * set on the thread this Handler was created on.
     */
    private Handler handler = new BlurHandler(this);
    private TextView count_down;

    private ImageView iv_step;
    private RelativeLayout layout_guide;
    private ImageView iv_guide;
    private TextView tv_guide;

    private LinearLayout layout_result;
    private ImageView iv_logo;
    private LinearLayout layout_cardno;
    private LinearLayout layout_plate;
    private TextView tv_cardno;
    private TextView tv_plate;
    private TextView tv_intime;
    private TextView tv_time;
    private TextView tv_merchantname;
    private TextView tv_promoname;
    private TextView tv_type;
    private Button btn_back;
    private RelativeLayout loadingView;
    private TextView loadingText;

    /**
     * Stays empty until the promo check succeeds, and whether it is empty decides which request a
     * scan triggers.
     */
    private String promoCode = "";
    /**
     * True from a listener's onStart to its onCompleted; while it is true the timer keeps
     * reposting the same value instead of counting down.
     */
    private boolean validating = false;

    /**
     * Holds the last scanned payload so that scanning the same code again, ignoring case, is
     * rejected.
     */
    private String scanData = "";

    /**
     * Seconds left before the screen closes, read from preference PAY_TIMEOUT (default 30). Both
     * the timer thread and the response listeners write it.
     */
    private int startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
    private Timer timer;
    /**
     * Runs on the Timer's own thread. For example, with startCount 2 it posts 2 and drops to 1,
     * then posts 1 and drops to 0, then posts 0 and calls finish().
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if(startCount > 0){
                handler.sendEmptyMessage(startCount);
            } else if(startCount == 0){
                handler.sendEmptyMessage(startCount);
                finish();
            }
            if(!validating){
                startCount--;
            }
        }
    };

    private GeneralTopView topView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second onStart from scheduling the same TimerTask again, which
        // Timer would reject. The first tick comes after 200 ms.
        if(timer == null){
            timer = new Timer();
            timer.schedule(task, 200, 1000);
        }
    }

    @Override
    public void initView() {
        super.initView();
        topView = (GeneralTopView) findViewById(R.id.top_view);
        count_down = (TextView) findViewById(R.id.time_count_down);
        iv_step = findViewById(R.id.iv_step);
        layout_guide = findViewById(R.id.layout_guide);
        iv_guide = findViewById(R.id.iv_guide);
        tv_guide = findViewById(R.id.tv_guide);
        layout_result = findViewById(R.id.layout_result);
        iv_logo = findViewById(R.id.iv_logo);
        layout_cardno = findViewById(R.id.layout_cardno);
        layout_plate = findViewById(R.id.layout_plate);
        tv_cardno = findViewById(R.id.tv_cardno);
        tv_plate = findViewById(R.id.tv_plate);
        tv_intime = findViewById(R.id.tv_intime);
        tv_time = findViewById(R.id.tv_time);
        tv_merchantname = findViewById(R.id.tv_merchantname);
        tv_promoname = findViewById(R.id.tv_promoname);
        tv_type = findViewById(R.id.tv_type);
        btn_back = findViewById(R.id.bottom_btn);
        loadingView = findViewById(R.id.loading_l);
        loadingText = findViewById(R.id.tv_loading);
    }

    @Override
    public void setView() {
        super.setView();
        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        if(!TextUtils.isEmpty(logo)) {
            ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
        }

        // A CUSTOM value of 1 selects the alternate scan-guide image.
        if(Constants.CUSTOM == 1){
            iv_guide.setImageResource(R.mipmap.guide_scan1);
        } else {
            iv_guide.setImageResource(R.mipmap.guide_scan);
        }
        // The screen starts on the guide step, and the result panel stays hidden until a
        // validation succeeds.
        layout_guide.setVisibility(View.VISIBLE);
        layout_result.setVisibility(View.GONE);
    }

    @Override
    public void setListener() {
        btn_back.setOnClickListener(this);
        super.setListener();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event) {
        if(null == event){
            return;
        }
        // opt 5: the autopay logo was changed
        if(event.getOpt() == OptEvent.CHANGE_CONFIG){

            // topView is null until initView has run. The logo is read again from the same
            // preference that setView uses.
            if(null != topView) {
                String logo = SPUtils.getInstance().getString("autopayLogo", "");
                if (!TextUtils.isEmpty(logo)) {
                    ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try{
            // Cancelling stops the ticks, so they no longer post to the handler or call finish()
            // after destruction. Any exception is swallowed so that super.onDestroy still runs.
            if(timer != null){
                timer.cancel();
                timer = null;
            }
        }catch (Exception e){
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.bottom_btn){
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScannerEvent(ScannerEvent event){
        if(!isActived()){
            return;
        }
        if(event == null){
            return;
        }
        // scanData is updated before any request is sent, so even a failed request blocks an
        // immediate rescan of the same code.
        if(event.getData().equalsIgnoreCase(scanData)){
            ToastUtils.showToast("Duplicate QRCode", 1300);
            return;
        }
        scanData = event.getData();
        // In step one, only the text before the first '|' is the promo code, so "ABC|xyz" sends
        // "ABC". The full raw payload is passed along as well.
        if(TextUtils.isEmpty(promoCode)){
            String code = event.getData();
            if(code != null && code.contains("|")) {
                String[] strs = code.split("\\|");
                code = strs[0];
            }
            Logcat.i(getTAG(), "promoCode=" + code);
            new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.checkPromoCode(code, event.getData()), new CheckPromoCodeResponeListener(this));
        } else {
            // In step two, for a 19-character code such as "ABCDEF1234567890123", the last 13
            // characters "1234567890123" are parsed.
            String code = event.getData();
            // the card number is the last 13 characters of the ticket code
            if(code.length() > 13) {
                code = code.substring(code.length() - 13);
            }
            // If the text is not numeric or parses to zero, cardNo stays 0 and the scan is dropped
            // without a message. Because the number is sent via String.valueOf, any leading zeros
            // are lost.
            long cardNo = 0L;
            try{
                cardNo = Long.parseLong(code);
            }catch (Exception e){}
            if(cardNo > 0){
                Logcat.i(getTAG(), "promoCode="+promoCode+",cardNo="+cardNo);
                new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.validate("", String.valueOf(cardNo), promoCode, null), new ValidateResponeListener(this));
            }
        }
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    @Override
    public String getTAG() {
        return "ValidationActivity";
    }

    /**
     * The message's what field carries the seconds left.
     */
    private class BlurHandler extends Handler {
        private final WeakReference<ValidationActivity> mTarget;

        BlurHandler(ValidationActivity activity) {
            this.mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ValidationActivity activity = this.mTarget.get();
            if (activity != null) {
                // A message with what 30 shows "30 S".
                activity.count_down.setText(msg.what+" S");
            }
        }
    }

    /**
     * Handles the promo-code check. onStart and onCompleted show and hide the loading overlay and
     * set and clear validating, which holds the countdown still.
     */
    public class CheckPromoCodeResponeListener extends BaseHttpListener<SelfpayCodeBean> {

        public CheckPromoCodeResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
            validating = true;
        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
            // A network failure closes the screen.
            activity.finish();
        }

        @Override
        public void onSuccess(SelfpayCodeBean ret) {
            Logcat.sendLog(ValidationActivity.this.getTAG(), ret.toString());
            // A code of 1 means the promo code was accepted, and msg holds the value to keep. The
            // guide then switches to step two, the countdown is reset to the full timeout, and the
            // guide grows vertically from 0 to full height over 500 ms.
            if(ret.getCode() == 1){
                promoCode = ret.getMsg();
                iv_step.setImageResource(R.mipmap.step_two);
                tv_guide.setText(R.string.validation_guide_scan_ticket);
                startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
                ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
                animation.setDuration(500);
                layout_guide.startAnimation(animation);
            } else {
                // promoCode stays empty, so the next scan is again treated as a promo code.
                ToastUtils.showToast(R.string.validation_invalid_promocode, 1300);
            }
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
            // Clearing validating lets the timer resume counting down.
            validating = false;
        }
    }

    /**
     * Handles ticket validation against the stored promoCode, with the same loading and validating
     * handling as the promo listener.
     */
    public class ValidateResponeListener extends BaseHttpListener<ValidateRetBean> {

        public ValidateResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
            validating = true;
        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
            activity.finish();
        }

        @Override
        public void onSuccess(ValidateRetBean ret) {
            Logcat.sendLog(ValidationActivity.this.getTAG(), ret.toString());
            // On code 1 the result panel is filled in, and each card-number or plate row is hidden
            // when the response leaves it empty.
            if(ret.getCode() == 1){
                if (TextUtils.isEmpty(ret.getCardNo())) {
                    layout_cardno.setVisibility(View.GONE);
                } else {
                    tv_cardno.setText(ret.getCardNo());
                    layout_cardno.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(ret.getPlate())) {
                    layout_plate.setVisibility(View.GONE);
                } else {
                    tv_plate.setText(ret.getPlate());
                    layout_plate.setVisibility(View.VISIBLE);
                }
                // A time is shown only when it is positive; otherwise the text view keeps whatever
                // it held before.
                if (ret.getInTime() > 0) {
                    tv_intime.setText(DateUtils.format(ret.getInTime(), "yyyy-MM-dd HH:mm:ss"));
                }
                if (ret.getTime() > 0) {
                    tv_time.setText(DateUtils.format(ret.getTime(), "yyyy-MM-dd HH:mm:ss"));
                }
                tv_merchantname.setText(ret.getMerchantName());
                tv_promoname.setText(ret.getPromoName());
                tv_type.setText(ret.getTypeStr());

                String photo1 = "";
                String photo2 = "";
                String photo3 = "";
                // The photos field is '|' separated, and the first non-empty entry among the first
                // three is loaded. For "|b.jpg", photo1 is "" and "b.jpg" is shown.
                if(!TextUtils.isEmpty(ret.getPhotos())){
                    String[] arr = ret.getPhotos().split("\\|");
                    if(arr.length > 0){
                        photo1 = arr[0];
                    }
                    if(arr.length > 1){
                        photo2 = arr[1];
                    }
                    if(arr.length > 2){
                        photo3 = arr[2];
                    }
                    if (!TextUtils.isEmpty(photo1)) {
                        ImageLoaderUtils.loadCarPhotoInPayImage(photo1, iv_logo);
                    } else if (!TextUtils.isEmpty(photo2)) {
                        ImageLoaderUtils.loadCarPhotoInPayImage(photo2, iv_logo);
                    } else if (!TextUtils.isEmpty(photo3)) {
                        ImageLoaderUtils.loadCarPhotoInPayImage(photo3, iv_logo);
                    }
                }

                iv_step.setImageResource(R.mipmap.step_three);
                layout_guide.setVisibility(View.GONE);
                layout_result.setVisibility(View.VISIBLE);

                // After a successful result the screen closes automatically after 10 seconds
                // instead of the configured timeout.
                startCount = 10;
            }else{
                // promoCode is kept, so another ticket can be scanned against the same promotion.
                ToastUtils.showToast(ret.getMsg(), 1300);
            }
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
            // Clears validating so the countdown continues from where it paused.
            validating = false;
        }
    }

}
