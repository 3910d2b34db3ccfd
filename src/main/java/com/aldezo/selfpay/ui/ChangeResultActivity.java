/*
 * Shows the result of a change payout. onCreate takes a SelfpayChangeBean from the launching
 * intent, setView fills the order, card, plate, time and amount fields from it, and a Timer
 * started in onCreate counts from 8 down to 0 and then closes the screen. The timer thread never
 * touches views: it sends each count to BlurHandler, which updates the countdown label. The back
 * button and CHANGE_CONFIG events are the only other inputs, and onDestroy cancels the timer.
 */
package com.aldezo.selfpay.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.http.bean.SelfpayChangeBean;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangeResultActivity extends BaseActivity implements View.OnClickListener{

    private GeneralTopView topView;
    private TextView count_down;
    private LinearLayout layout_card_no;
    private LinearLayout layout_plate;
    private TextView tv_order_no_left;
    private TextView tv_order_no;
    private TextView tv_cardNo;
    private TextView tv_plate;
    private TextView tv_in_time;
    private TextView tv_pay_time;
    private TextView tv_tax_rate;
    private TextView tv_paid_money;
    private TextView tv_not_change_amount;
    private Button btn_back;

    private SelfpayChangeBean changeBean;

    private Timer timer;
    private ImageView iv_bottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null if the extra is absent; setView then leaves every order field at its layout
        // default.
        changeBean= (SelfpayChangeBean)getIntent().getSerializableExtra("changeBean");
        setContentView(R.layout.activity_change_result);

        timer = new Timer();
        // The first tick comes after one second and then one comes every second: with startCount 8
        // the label shows 8 at 1 s and 1 at 8 s, and the tick at 9 s shows 0 and calls finish.
        timer.schedule(task, 1000, 1000);
    }

    @Override
    public void initView() {
        super.initView();

        topView=(GeneralTopView)findViewById(R.id.top_view);

        count_down=(TextView)findViewById(R.id.time_count_down);
        layout_card_no=(LinearLayout)findViewById(R.id.layout_card_no);
        layout_plate=(LinearLayout)findViewById(R.id.layout_plate);
        tv_order_no_left=(TextView)findViewById(R.id.tv_order_no_left);
        tv_order_no=(TextView)findViewById(R.id.tv_order_no);
        tv_cardNo=(TextView)findViewById(R.id.card_no_msg_tv);
        tv_plate=(TextView)findViewById(R.id.plate_msg_tv);
        tv_in_time=(TextView)findViewById(R.id.enter_time_tv);
        tv_pay_time=(TextView)findViewById(R.id.pay_time_tv);
        tv_tax_rate=(TextView)findViewById(R.id.tax_tv);
        tv_paid_money=(TextView)findViewById(R.id.have_paymented_tv);
        tv_not_change_amount=(TextView)findViewById(R.id.tv_not_change_amount);
        btn_back=(Button)findViewById(R.id.bottom_btn);
        iv_bottom=(ImageView)findViewById(R.id.iv_bottom);
    }


    @Override
    public void setView() {
        super.setView();
        // An empty stored logo keeps the layout's default header icon.
        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        if (!TextUtils.isEmpty(logo))
            ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
        if (Constants.CUSTOM == 1)
            iv_bottom.setVisibility(View.VISIBLE);


        // The logo and the bottom image are set before this check, so they still appear when there
        // is no change bean.
        if (changeBean == null) return;
        // The label is the stored keySn text, or SN when it is unset, followed by a full-width
        // colon.
        String sn = SPUtils.getInstance().getString("keySn", "SN") + "：";
        tv_order_no_left.setText(sn);
        tv_order_no.setText(changeBean.getOrderNo());
        // An empty card number hides the whole row rather than showing a blank value, and the
        // plate row below works the same way.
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

        // Pay time is set only together with entry time, so a bean whose entry time is 0 or less
        // leaves both fields at their layout defaults.
        if (changeBean.getInTime() > 0) {
            tv_in_time.setText(DateUtils.format(changeBean.getInTime(), "yyyy-MM-dd HH:mm:ss"));
            tv_pay_time.setText(DateUtils.format(changeBean.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }

        tv_tax_rate.setText(TextUtils.formatDouble(changeBean.getAmount()));
        tv_paid_money.setText(TextUtils.formatDouble(changeBean.getPaidAmount()));

        // This is money kept by the station: paid minus amount due minus change returned, for
        // example 20 - 13.5 - 5 = 1.5.
        double notChange=changeBean.getPaidAmount()-changeBean.getAmount()-changeBean.getChangeAmount();
        // The two-place form is applied to the double before the one-argument form turns it into
        // text for display.
        notChange=TextUtils.formatDouble(notChange,2);

        tv_not_change_amount.setText(TextUtils.formatDouble(notChange));
    }

    @Override
    public void setListener() {

        btn_back.setOnClickListener(this);
        super.setListener();
    }


    @Override
    public boolean isEventable() {
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent optEvent) {
        // Null events are ignored, and only CHANGE_CONFIG has an effect; other opts fall through
        // the switch.
        if (optEvent == null) return;
        switch (optEvent.getOpt()) {
            case OptEvent.CHANGE_CONFIG:
                // This repeats setView's logo load so a new logo appears while the screen is open,
                // and the null check covers an event that arrives before initView.
                if (topView != null) {
                    String logo = SPUtils.getInstance().getString("autopayLogo", "");
                    if (!TextUtils.isEmpty(logo))
                        ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
                }
                break;
        }
    }


    /**
     * Only the timer task reads and decrements this; the handler gets the value through msg.what.
     */
    private int startCount = 8;

    // Counts down once a second and closes the screen when it reaches zero.
    private TimerTask task = new TimerTask() {
        public void run() {
            if (startCount>0){
                // Both branches post the current count, and the label itself is updated in
                // BlurHandler, not on this timer thread.
                handler.sendEmptyMessage(startCount);
            }else {
                handler.sendEmptyMessage(startCount);
                finish();
            }

            startCount--;
        }
    };

    /**
     * It is built during activity construction, so it handles its messages on the main thread's
     * looper, where the label may be changed.
     */
    private Handler handler = new BlurHandler(this);

    private static class BlurHandler extends Handler {
        /**
         * The weak reference keeps a queued countdown message from holding a finished activity,
         * and handleMessage drops the message once the reference is cleared.
         */
        private final WeakReference<ChangeResultActivity> mTarget;

        public BlurHandler(ChangeResultActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangeResultActivity activity = mTarget.get();
            if (activity != null) {
                // msg.what carries the seconds left; for example, 3 shows "3 S".
                activity.count_down.setText(msg.what+" S");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, which would otherwise keep posting counts and calling
        // finish after the screen is gone.
        if (timer != null){
            timer.cancel();
            timer=null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The back button ends the screen before the countdown does.
            case R.id.bottom_btn:
                finish();
                break;

        }
    }

    @Override
    public String getTAG() {
        return "ChangeResultActivity";
    }
}
