/*
 * Looks up the vehicles that match a plate passed in the launching intent under "content", shows
 * them in a grid, and sends the one the user picks on to payment or card renewal. onCreate starts
 * a one-second timer and fires the find-car request at the same moment. The timer drives a
 * countdown label through a handler and closes the screen when the count runs out. A successful
 * lookup stores its list in the data field, and the grid click handler later reads that field by
 * position. A temporary-charge vehicle leads to a fee request and PayActivity, and a monthly one
 * leads to a card-info request and DelayActivity.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.custom.CommonAdapter;
import com.aldezo.selfpay.custom.ViewHolder;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayCardInfoBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeBean;
import com.aldezo.selfpay.http.bean.SelfpayFindCarBean;
import com.aldezo.selfpay.http.bean.SelfpayPresentVehicleBean;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.ToastUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PresentVehicleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read once from saved preferences under "PAY_TIMEOUT" when the field is set up, with 20 as
     * the fallback. The timer thread decrements it on every tick.
     */
    private int startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 20);// seconds
    private Timer timer;
    private TextView count_down;
    private Button btn_back;
    private TextView tv_check_more, tv_tips;
    private GridView gridView;
    private List<SelfpayPresentVehicleBean> data;
    private CommonAdapter adapter;

    private TextView loadingText; // 等待文字
    private RelativeLayout loadingView; // 等待框

    /**
     * Created at field initialisation on the main thread, so ticks sent from the timer thread are
     * handled on the UI thread, where count_down may be changed.
     */
    private Handler handler = new BlurHandler(this);

    // Counts down once per second and closes the screen when the count runs out
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Both branches send the current count, so the label reads "0 S" before the screen
            // closes. With the default of 20, ticks at 1 s through 20 s show 20 down to 1, and the
            // tick at 21 s shows 0 and calls finish.
            if (startCount > 0) {
                handler.sendEmptyMessage(startCount);
            } else {
                handler.sendEmptyMessage(startCount);
                finish();
            }
            startCount--;
        }
    };

    private class BlurHandler extends Handler {
        /**
         * Holds the screen weakly so that a queued tick message does not keep a destroyed activity
         * alive. The message's what field carries the seconds left.
         */
        private final WeakReference<PresentVehicleActivity> mTarget;

        public BlurHandler(PresentVehicleActivity activity) {
            mTarget = new WeakReference<PresentVehicleActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            PresentVehicleActivity target = mTarget.get();
            if (target == null) {
                return;
            }
            // For example, a message with what = 7 shows "7 S".
            target.count_down.setText(msg.what + " S");

        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Cancelling stops further ticks, so the task no longer posts counts or calls finish
            // once the screen is gone.
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean isEventable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentvehicle);
        timer = new Timer();
        // The first tick comes after one second and then one every second. Because the countdown
        // starts before the lookup returns, time spent waiting on the network counts against the
        // timeout.
        timer.schedule(task, 1000, 1000);
        Intent intent = getIntent();
        String plate = intent.getStringExtra("content");
        // The same plate value is given for both findCar parameters. FindCarResponeListener
        // handles the reply and fills data.
        new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.findCar(plate, plate), new FindCarResponeListener(this));
    }

    @Override
    public void initView() {
        super.initView();
        count_down = (TextView) findViewById(R.id.time_count_down);
        tv_tips = (TextView) findViewById(R.id.tv_tips);
        tv_check_more = (TextView) findViewById(R.id.tv_check_more);
        gridView = (GridView) findViewById(R.id.gv_presentvehicle);
        btn_back = (Button) findViewById(R.id.btn_back);

        loadingView = (RelativeLayout) findViewById(R.id.loading_l);
        loadingText = (TextView) findViewById(R.id.tv_loading);
    }

    @Override
    public void setView() {
        super.setView();
    }

    @Override
    public void setListener() {
        super.setListener();
        btn_back.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks that come before any result has been stored, and positions beyond the end
        // of the list.
        if (data != null && data.size() > position) {
            CardInfoBean card = new CardInfoBean();
            // A card number that does not parse as a long, such as an empty string or one with
            // letters, is silently skipped, leaving the card number unset. Plate and types are
            // still copied.
            try {
                card.setCardNo(Long.parseLong(data.get(position).getCardNo()));
            } catch (Exception e) {
            }
            card.setPlate(data.get(position).getPlate());
            // Charge and car types are narrowed to byte, so values outside -128..127 would wrap
            // around.
            card.setChargeType((byte) data.get(position).getChargeType());
            card.setCarType((byte) data.get(position).getCarType());
            // Only the TEMPORARY and MONTHLY codes start a request. A click on any other charge
            // type does nothing.
            if (card.getChargeType() == ChargeType.TEMPORARY.code()) {
                // The request uses the card number string and plate from the list entry, not the
                // parsed CardInfoBean.
                new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.charge(data.get(position).getCardNo(), data.get(position).getPlate()), new ChargeResponeListener(this, card));
            } else if (card.getChargeType() == ChargeType.MONTHLY.code()) {
                new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.cardInfo(data.get(position).getCardNo(), data.get(position).getPlate()), new CardInfoResponeListener(this));
            }
        }
    }

    /**
     * Carries the card built at click time through the fee request. The waiting overlay stays up
     * until onCompleted hides it.
     */
    public class ChargeResponeListener extends BaseHttpListener<SelfpayChargeBean> {

        private CardInfoBean cardInfoBean;

        public ChargeResponeListener(Activity activity, CardInfoBean cardInfoBean) {
            super(activity);
            this.cardInfoBean = cardInfoBean;
        }

        @Override
        public void onStart() {
            loadingText.setText(ResourcesUtils.getString(R.string.pay_waiting));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
        }

        @Override
        public void onSuccess(SelfpayChargeBean bean) {
            // Any code other than 1 is treated as the vehicle not being parked, and the user only
            // sees a toast.
            if (1==bean.getCode()) {
                Intent i = new Intent(activity, PayActivity.class);
                // The plate sent on to PayActivity is replaced with the one the server returned in
                // the charge response.
                cardInfoBean.setPlate(bean.getPlate());
                i.putExtra("cardInfo", cardInfoBean);
                i.putExtra("chargeInfo", bean);
                activity.startActivity(i);
            }else {
                ToastUtils.showToast(R.string.not_parking);
            }
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the monthly-card path. Unlike the other two listeners it shows no waiting overlay.
     */
    public class CardInfoResponeListener extends BaseHttpListener<SelfpayCardInfoBean> {

        public CardInfoResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
        }

        @Override
        public void onSuccess(SelfpayCardInfoBean bean) {

            Logcat.i("BaseHttpListener", bean.toString());

            if (1 == bean.getCode()) {
                Intent i = new Intent(activity, DelayActivity.class);
                // Builds a fresh card from the server reply instead of reusing the click-time
                // card.
                CardInfoBean card = new CardInfoBean();
                card.setCardNo(bean.getCardNo());
                card.setPlate(bean.getPlate());
                card.setCarType((byte) bean.getCarType());
                card.setChargeType((byte) bean.getChargeType());
                // Both validity values are divided by 1000 and cast to int, so 86,400,000 is
                // stored as 86,400.
                card.setValidStart((int) (bean.getValidStart() / 1000));
                card.setValidEnd((int) (bean.getValidEnd() / 1000));
                i.putExtra("cardInfo", card);
                activity.startActivity(i);
            } else {
                ToastUtils.showToast("Invalid card");
            }
        }

        @Override
        public void onCompleted() {
        }
    }

    public class FindCarResponeListener extends BaseHttpListener<SelfpayFindCarBean> {

        public FindCarResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            loadingText.setText(ResourcesUtils.getString(R.string.pay_waiting));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFail() {
            ToastUtils.showToast("Request fail, please check network.");
        }

        @Override
        public void onSuccess(SelfpayFindCarBean bean) {

            // A null or empty result leaves data and the grid as they were, and onCompleted then
            // shows the no-car tip.
            if (bean != null && bean.getData() != null && bean.getData().size() > 0) {
                data = bean.getData();
                Logcat.i("", data.toString());
                adapter = new CommonAdapter<SelfpayPresentVehicleBean>(PresentVehicleActivity.this, data, R.layout.item_search_result, false) {
                    @Override
                    public void convert(ViewHolder holder, SelfpayPresentVehicleBean presentVehicleBean) {

                        // Entrance photos are separated by '|'; show the first non-empty one
                        String[] urls = presentVehicleBean.getInPhoto().split("\\|");

                        // Starting from empty strings means any missing segment counts as empty.
                        // "|b.jpg|c.jpg" splits into "", "b.jpg" and "c.jpg", so b.jpg is chosen.
                        // If all three are empty, imgUrl ends up as url3, which may itself be "".
                        String url1 = "";
                        String url2 = "";
                        String url3 = "";

                        // Java's split drops trailing empty pieces, so "a.jpg||" yields a single
                        // element, and only url1 gets set.
                        if (urls.length > 0) {
                            url1 = urls[0];
                        }
                        if (urls.length > 1) {
                            url2 = urls[1];
                        }
                        if (urls.length > 2) {
                            url3 = urls[2];
                        }

                        String imgUrl;

                        if (TextUtils.isEmpty(url1)) {
                            if (!TextUtils.isEmpty(url2)) {
                                imgUrl = url2;
                            } else {
                                imgUrl = url3;
                            }
                        } else {
                            imgUrl = url1;
                        }

                        Logcat.i("", imgUrl);
                        ImageLoaderUtils.loadCarPhotoImage(imgUrl, holder.getView(R.id.car_entrance_img_iv));

                        // Entries without a plate show their card number instead.
                        if (!TextUtils.isEmpty(presentVehicleBean.getPlate())) {
                            holder.setText(R.id.plate_num_tv, presentVehicleBean.getPlate());
                        } else {
                            holder.setText(R.id.plate_num_tv, presentVehicleBean.getCardNo());
                        }
                        // The entry time is formatted day first with a 24-hour clock and placed
                        // into the plate_in_time string resource.
                        holder.setText(R.id.entrance_time_tv, String.format(mContext.getString(R.string.plate_in_time), DateUtils.format(presentVehicleBean.getInTime(), "dd/MM/yyyy HH:mm:ss")));
                    }
                };
                gridView.setAdapter(adapter);
            }
        }

        @Override
        public void onCompleted() {
            // The "check more" link appears only above four results: five show it, four do not.
            if (data != null && data.size() > 4) {
                tv_check_more.setVisibility(View.VISIBLE);
            } else {
                tv_check_more.setVisibility(View.GONE);
            }
            // data is set only by a non-empty successful lookup, so while it is still null the
            // no-car tip is shown.
            if (data != null && data.size() > 0) {
                tv_tips.setText(R.string.tips_select_car);
            } else {
                tv_tips.setText(R.string.tips_no_car);
            }
            // Hiding the overlay here, after the success branch, matches the overlay being shown
            // in onStart.
            loadingView.setVisibility(View.GONE);
        }
    }


    @Override
    public String getTAG() {
        return "PresentVehicleActivity";
    }

}
