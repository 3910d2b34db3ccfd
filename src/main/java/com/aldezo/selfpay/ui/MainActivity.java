/*
 * Runs the self-pay station's home screen. In onCreate it starts the background device and
 * listener services, binds HNLReaderService, applies the saved language, and schedules a nightly
 * closing job when the stored currency is PEN. Card reads and ticket scans arrive as EventBus
 * events on the main thread and become charge requests; a charge result with code 1 opens
 * PayActivity. Alarm, config, clock and cash events update the screen or post data. initView fills
 * the view fields that setView, setListener, onResume, onPause and onDestroy then use, so initView
 * has to run first. The lifecycle methods pause, resume and release the mixed-media ad banner.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.alibaba.fastjson.JSONObject;
import com.android.tenet.autopaystation.widget.CommonDialog;
import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.bean.VechileBean;
import com.aldezo.selfpay.custom.MixedMediaBannerAdapter;
import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.db.repo.ApsAdvertisingRepo;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.device.creditcard.HNLReaderService;
import com.aldezo.selfpay.device.creditcard.PenReaderService;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.ResponeListener;
import com.aldezo.selfpay.http.bean.CashDenomBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeBean;
import com.aldezo.selfpay.service.AlarmEvent;
import com.aldezo.selfpay.service.CoreService;
import com.aldezo.selfpay.service.IziPayDailyClosingWorker;
import com.aldezo.selfpay.service.ListenService;
import com.aldezo.selfpay.service.ReaderService;
import com.aldezo.selfpay.service.TimeTecService;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.DialogUtil;
import com.aldezo.selfpay.util.LanUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick switch handles the five language labels and the three entry buttons.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{

    private GeneralTopView topView;
    private RelativeLayout loadingView;
    private TextView loadingText;
    private Banner banner;
    private LinearLayout layout_lan;
    /**
     * Labels lan_0 to lan_4 are indexed by language key 0 to 4. Icon lan_icon_N pairs with label
     * N, so setLan reads the icon array at key minus 1.
     */
    private TextView lan_0, lan_1, lan_2, lan_3, lan_4;
    private ImageView lan_icon_1, lan_icon_2, lan_icon_3, lan_icon_4;
    private Button btn_start;
    private TextView tv_guide_press_button;
    private LinearLayout  btn_change,btn_validation;
    private ImageView iv_guide;
    private TextView tv_guide,tv_options;

    private static final String IZIPAY_WORK_TAG = "scheduleIziPayDailyClosingWork";

    /**
     * startService and bindService are called here, and onDestroy stops and unbinds each of them.
     * recreate() passes through both methods, so a language change restarts all of this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, CoreService.class));
        startService(new Intent(this, TimeTecService.class));
        startService(new Intent(this, ListenService.class));
        startService(new Intent(this, ReaderService.class));
        startService(new Intent(this, PenReaderService.class));
        Intent hnlintent = new Intent(this, HNLReaderService.class);
        // BIND_AUTO_CREATE creates HNLReaderService if it is not running. hnlReaderService stays
        // null until hnlconn's onServiceConnected runs.
        bindService(hnlintent, hnlconn, BIND_AUTO_CREATE);
        BaseApplication.getInstance().setMainActivity(this);
        // Falls back to Constants.DEFAULT_LAN when no language was saved. changeLan and setLan
        // write this same "LANGUAGE" key.
        int defaultLan = SPUtils.getInstance().getInt("LANGUAGE", Constants.DEFAULT_LAN);
        LanUtils.changeLanguage(BaseApplication.getContext(), defaultLan);
        // A missing "currency_symbol" reads as 0. Only a value equal to Currency.PEN's code
        // schedules the closing job.
        if(SPUtils.getInstance().getInt("currency_symbol",0) == Currency.PEN.code()){
            scheduleIziPayDailyClosingWork();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }
    /**
     * Used both as the unique work name and as the tag. The REPLACE policy matches on the name.
     */
    private static final String DAILY_WORK_TAG = "IziPayDailyClosingWork";

    /**
     * Computes the delay from now until the next 23:59:58 in the default time zone. That delay
     * becomes the first run of a 24-hour periodic job. Example: at 22:00:00 the delay is 7,198,000
     * ms and the log shows 119 minutes. At 23:59:59 the target moves to tomorrow and the delay is
     * 86,399,000 ms.
     */
    private void scheduleIziPayDailyClosingWork() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        // Set target time to 23:59:58
        Calendar targetTime = Calendar.getInstance();
        targetTime.setTimeInMillis(System.currentTimeMillis());
        // Only the time-of-day fields are set, so today's date from the second clock read is kept.
        targetTime.set(Calendar.HOUR_OF_DAY, 23);
        targetTime.set(Calendar.MINUTE, 59);
        targetTime.set(Calendar.SECOND, 58);
        targetTime.set(Calendar.MILLISECOND, 0);

        long initialDelayMillis;

        // If current time is before 23:59:58, schedule for today
        if (now.getTimeInMillis() < targetTime.getTimeInMillis()) {
            initialDelayMillis = targetTime.getTimeInMillis() - now.getTimeInMillis();
            // toMinutes truncates, so the logged minutes can be up to 59 seconds short of the real
            // delay.
            long initialDelayMinutes = TimeUnit.MILLISECONDS.toMinutes(initialDelayMillis);
            Logcat.sendLog("scheduleIziPayDailyClosingWork", "Scheduling for today at 23:59:58. Initial delay: " + initialDelayMinutes + " minutes.");
        } else {
            // If it's already past 23:59:58, schedule for tomorrow
            targetTime.add(Calendar.DAY_OF_YEAR, 1);
            initialDelayMillis = targetTime.getTimeInMillis() - now.getTimeInMillis();
            long initialDelayMinutes = TimeUnit.MILLISECONDS.toMinutes(initialDelayMillis);
            Logcat.sendLog("scheduleIziPayDailyClosingWork", "Scheduling for tomorrow at 23:59:58. Initial delay: " + initialDelayMinutes + " minutes.");
        }

        // Create a PeriodicWorkRequest to run once every 24 hours
        PeriodicWorkRequest dailyClosingWorkRequest =
                new PeriodicWorkRequest.Builder(IziPayDailyClosingWorker.class, 24, TimeUnit.HOURS)
                        .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                        // Use a tag so you can find this work later if needed
                        .addTag(DAILY_WORK_TAG)
                        .build();

        // Enqueue the unique periodic work
        // ExistingPeriodicWorkPolicy.REPLACE will cancel any previously enqueued work with the same name
        // and enqueue the new one.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                DAILY_WORK_TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                dailyClosingWorkRequest
        );

        Logcat.sendLog("scheduleIziPayDailyClosingWork", "Daily work scheduled with WorkManager.");
    }

    /**
     * Holds the instance returned through the binder. onServiceDisconnected does nothing, so the
     * field keeps its last value.
     */
    public HNLReaderService hnlReaderService;
    /**
     * Card reader service connection
     */
    private ServiceConnection hnlconn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only if HNLReaderService returns its MyBinder from onBind.
            HNLReaderService.MyBinder binder = (HNLReaderService.MyBinder) service;
            hnlReaderService = binder.getService();
        }
    };

    /**
     * Skipped while the activity is not active. A card number of 0 or less, or any charge type
     * other than TEMPORARY, sends no request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardInfoBeanEvent(CardInfoBean event) {
        if (!isActived()) {
            return;
        }
        if (event != null && event.getCardNo() > 0) {
            Logcat.sendLog(getTAG(), "onCardInfoBeanEvent:" + event.toString());
            if (event.getChargeType() == ChargeType.TEMPORARY.code()) {
                // The card path sends a null plate; only the scanner path supplies one.
                new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL,
                        JsonAPI.charge(String.valueOf(event.getCardNo()), null), new ChargeResponeListener(this));
            }
        }
    }

    /**
     * The raw scan text is parsed into a VechileBean. A null result means the text was not
     * recognised, and no request is sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScannerEvent(ScannerEvent event) {
        if (!isActived()) {
            return;
        }
        if (event == null) {
            return;
        }
        VechileBean bean = TextUtils.parseVechileBaen(event.getData());
        if (bean != null) {
            new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL,
                    JsonAPI.charge(bean.getCardNo(), bean.getPlate()), new ChargeResponeListener(this));
        }
    }

    /**
     * This is an inner class, so it drives MainActivity's loading overlay directly. It still
     * starts PayActivity through the activity passed to the constructor. onStart shows the overlay
     * and onCompleted hides it.
     */
    public class ChargeResponeListener extends BaseHttpListener<SelfpayChargeBean> {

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
        public void onSuccess(SelfpayChargeBean result) {
            Logcat.sendLog(MainActivity.this.getTAG(), result.toString());
            // Code 1 means a chargeable record was found. It is passed to PayActivity under
            // "chargeInfo". Any other code only shows the not_parking toast.
            if (result.getCode() == 1) {
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("chargeInfo", result);
                activity.startActivity(intent);
            } else {
                ToastUtils.showToast(R.string.not_parking);
            }
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the card, scan and alarm handlers, this one runs even when the activity is not
     * active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event) {
        if (event != null) {
            // 5: settings updated, 9: time tick
            if (event.getOpt() == OptEvent.CHANGE_CONFIG) {
                if (topView != null) {
                    // An empty logo setting leaves the current icon in place rather than clearing
                    // it.
                    String logo = SPUtils.getInstance().getString("autopayLogo", "");
                    if (!TextUtils.isEmpty(logo)) {
                        ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
                    }
                }
                if (banner != null) {
                    // Rebuilds the banner from the database so that ads changed by the config
                    // update are shown.
                    loadBanner();
                }
            } else if (event.getOpt() == OptEvent.TIME) {
                // The pattern "h:mm a" pads the minutes, so 15:07 is shown as "3:07 PM".
                topView.setRight(DateUtils.format(DateUtils.currentTimeMillis(), "h:mm a"));
            }
        }
    }


    /**
     * Serialises the whole CashDenomBean to JSON and posts it with the event's type. The plain
     * ResponeListener means the screen shows nothing either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCashDenomBeanEvent(CashDenomBean event) {
        if (event != null) {
            String paramStr = JSONObject.toJSONString(event);
            Logcat.i(getTAG(), "onCashDenomBeanEvent:" + paramStr);
            new RequestManager().doPostRequest(JsonAPI.BASE_REQUEST_URL,
                    JsonAPI.cashDetail(event.getType(), paramStr), new ResponeListener());
        }
    }

    /**
     * Tracks the one alarm dialog currently shown, so repeated alarms do not stack dialogs.
     */
    private CommonDialog alarmDialog;

    /**
     * Only acts while the activity is active. Code 1 shows the dialog unless one is already
     * showing. Any other code, or a null event, dismisses the dialog and drops the reference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlarmEvent(AlarmEvent event) {
        if (isActived()) {
            if (event != null && event.getCode() == 1) {
                if (alarmDialog != null && alarmDialog.isShowing()) {
                } else {
                    alarmDialog = new CommonDialog(this);
                    alarmDialog.setTitle(R.string.title_hint);
                    alarmDialog.setContent(event.getMsg());
                    alarmDialog.dealDialogSingleBtn(R.string.sure, new DialogUtil.CancelListener() {

                        @Override
                        public boolean onClick(View view) {
                            // Confirming the dialog also stops the error voice that
                            // BaseApplication plays.
                            BaseApplication.getInstance().stopVoiceError();
                            return true;
                        }
                    });
                    alarmDialog.show();
                }
            } else {
                if (alarmDialog != null && alarmDialog.isShowing()) {
                    alarmDialog.dismiss();
                    alarmDialog = null;
                }
            }
        }
    }

    /**
     * Binds every view field. setView, setListener, onResume, onPause and onDestroy dereference
     * these fields without null checks.
     */
    @Override
    public void initView(){
        super.initView();
        topView = (GeneralTopView)findViewById(R.id.top_view);
        loadingView = (RelativeLayout)findViewById(R.id.loading_l);
        loadingText = (TextView)findViewById(R.id.tv_loading);
        banner = (Banner)findViewById(R.id.banner);
        layout_lan = (LinearLayout)findViewById(R.id.layout_lan);
        iv_guide = (ImageView)findViewById(R.id.iv_guide);
        tv_guide = (TextView)findViewById(R.id.tv_guide);
        tv_guide_press_button = (TextView)findViewById(R.id.tv_guide_press_button);
        lan_0 = (TextView)findViewById(R.id.lan_0);
        lan_1 = (TextView)findViewById(R.id.lan_1);
        lan_2 = (TextView)findViewById(R.id.lan_2);
        lan_3 = (TextView)findViewById(R.id.lan_3);
        lan_4 = (TextView)findViewById(R.id.lan_4);
        lan_icon_1 = (ImageView)findViewById(R.id.lan_icon_1);
        lan_icon_2 = (ImageView)findViewById(R.id.lan_icon_2);
        lan_icon_3 = (ImageView)findViewById(R.id.lan_icon_3);
        lan_icon_4 = (ImageView)findViewById(R.id.lan_icon_4);
        btn_start = (Button)findViewById(R.id.btn_start);
        tv_options = (TextView)findViewById(R.id.tv_options);
        btn_change = (LinearLayout) findViewById(R.id.btn_change);
        btn_validation = (LinearLayout) findViewById(R.id.btn_validation);
    }

    @Override
    public void setView(){
        super.setView();
        // "autopayLogo" is the same key onOptEvent rereads after a config change.
        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        if (!TextUtils.isEmpty(logo)) {
            ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
        }
        loadBanner();
        setLan();
    }

    /**
     * Stays null until loadBanner finds at least one ad. onPause, onResume and onDestroy check for
     * null before using it.
     */
    private MixedMediaBannerAdapter mixedMediaBannerAdapter;

    /**
     * Reads every ad from ApsAdvertisingRepo into a new adapter and starts auto-looping. An empty
     * or null list returns early and leaves any earlier adapter in place. Exceptions are caught
     * and logged, so a failed load never stops the screen from opening.
     */
    private void loadBanner() {
        try {
            // Load advertising data from the database
            List<ApsAdvertising> advertisingList = ApsAdvertisingRepo.getInstance().findAll();

            // Check if the list is null or empty
            if (advertisingList == null || advertisingList.isEmpty()) {
                Logcat.sendLog("[adtest]", "No banner items found in database");
                return;
            }

            // Initialize the adapter with the database items
            mixedMediaBannerAdapter = new MixedMediaBannerAdapter(advertisingList);
            banner.setAdapter(mixedMediaBannerAdapter);
            banner.isAutoLoop(true);
            banner.setIndicator(new CircleIndicator(this));
            banner.setIndicatorWidth(16, 18);

            // Set a page change listener to control media playback
            banner.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Not used
                }

                @Override
                public void onPageSelected(int position) {
                    // Resume the current item's player when it becomes visible
                    if (mixedMediaBannerAdapter != null) {
                        // Resumes the player of the item the banner reports as current, so video
                        // or audio plays only on the visible page.
                        mixedMediaBannerAdapter.resumeCurrentPlayer(banner.getCurrentItem());
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Not used
                }
            });

            banner.start();
        } catch (Exception e) {
            Logcat.sendLog("[adtest]", "error on loadBanner: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Pauses every media player and stops auto-looping while the screen is hidden. onResume
     * restarts both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pause all media when activity goes to background
        if (mixedMediaBannerAdapter != null) {
            mixedMediaBannerAdapter.pauseAllPlayers();
        }
        banner.stop();
    }
    /**
     * "LANGUAGE_CFG" is a string of digit keys from 0 to 4, each selecting one of the five labels.
     * Example: "" hides the bar. "2" forces language 2, saves it, and hides the bar. "013" shows
     * labels 0, 1 and 3, plus icons 0 and 2, because the first listed key gets no icon. The saved
     * "LANGUAGE" label is then coloured orange.
     */
    public void setLan() {
        TextView[] lanTvArray = new TextView[]{lan_0, lan_1, lan_2, lan_3, lan_4};
        ImageView[] lanIvArray = new ImageView[]{lan_icon_1, lan_icon_2, lan_icon_3, lan_icon_4};
        String value = SPUtils.getInstance().getString("LANGUAGE_CFG", "");
        if (TextUtils.isEmpty(value)) {
            layout_lan.setVisibility(View.INVISIBLE);
        } else {
            if (value.length() == 1) {
                int lkey = Integer.parseInt(String.valueOf(value.charAt(0)));
                LanUtils.changeLanguage(BaseApplication.getContext(), lkey);
                SPUtils.getInstance().putInt("LANGUAGE", lkey);
                layout_lan.setVisibility(View.INVISIBLE);
            } else {
                layout_lan.setVisibility(View.VISIBLE);
                // Resets every label and icon before showing the configured subset, so nothing
                // from an earlier configuration stays visible.
                for (int i = 0; i < 5; i++) {
                    lanTvArray[i].setTextColor(ResourcesUtils.getColor(R.color.color_333333));
                    lanTvArray[i].setVisibility(View.GONE);
                }
                for (int i = 0; i < 4; i++) {
                    lanIvArray[i].setVisibility(View.GONE);
                }
                for (int i = 0; i < value.length(); i++) {
                    int lkey = Integer.parseInt(String.valueOf(value.charAt(i)));
                    lanTvArray[lkey].setVisibility(View.VISIBLE);
                    if (i > 0) {
                        lanIvArray[lkey - 1].setVisibility(View.VISIBLE);
                    }
                }
                // Colours the current language's label, even if that key is not in the configured
                // list.
                int cuttLan = SPUtils.getInstance().getInt("LANGUAGE", Constants.DEFAULT_LAN);
                lanTvArray[cuttLan].setTextColor(ResourcesUtils.getColor(R.color.orange));
            }
        }

    }

    /**
     * Saves the choice and calls recreate(). The screen then rebuilds with the new resources, and
     * setLan highlights the new key.
     */
    public void changeLan(int lan) {
        LanUtils.changeLanguage(BaseApplication.getContext(), lan);
        SPUtils.getInstance().putInt("LANGUAGE", lan);
        recreate();
    }

    @Override
    public void setListener(){
        super.setListener();
        TextView[] lanTvArray = new TextView[]{lan_0, lan_1, lan_2, lan_3, lan_4};
        // All five labels get the listener, but the ones setLan made GONE cannot be tapped.
        for (TextView item : lanTvArray) {
            item.setOnClickListener(this);
        }
        btn_start.setOnClickListener(this);
        btn_change.setOnClickListener(this);
        btn_validation.setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.lan_0:
                changeLan(0);
                break;
            case R.id.lan_1:
                changeLan(1);
                break;
            case R.id.lan_2:
                changeLan(2);
                break;
            case R.id.lan_3:
                changeLan(3);
                break;
            case R.id.lan_4:
                changeLan(4);
                break;
            // btn_start and btn_change open the same FindCarActivity and differ only in the "type"
            // extra, 0 or 1.
            case R.id.btn_start:
                Intent intent = new Intent(MainActivity.this,FindCarActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
                break;
            case R.id.btn_change:
                Intent changeIntent = new Intent(MainActivity.this,FindCarActivity.class);
                changeIntent.putExtra("type",1);
                startActivity(changeIntent);
                break;
            case R.id.btn_validation:
                startActivity(new Intent(MainActivity.this,ValidationActivity.class));
                break;
        }
    }

    /**
     * Rereads the settings on every resume, so changes made on other screens show up when the user
     * returns. The guide and start button follow "setting_lpr_card": 0 or 2 gives the scan guide
     * with the start button. 1 gives the card guide with the start button. 3 gives the scan guide
     * without it, and 4 gives the card guide without it.
     */
    @Override
    protected void onResume() {
        try {
            // The start label is wrapped in a bold orange span. It is then passed as the format
            // argument of guide_start and rendered with Html.fromHtml.
            String fullHtmlTextTemplate = ResourcesUtils.getString(R.string.guide_start, "<b><span style='color: #FF4600;'>" + ResourcesUtils.getString(R.string.start) + "</span></b>");
            tv_guide_press_button.setText(Html.fromHtml(fullHtmlTextTemplate,Html.FROM_HTML_MODE_LEGACY));
            int value = SPUtils.getInstance().getInt("setting_btn_change", 0);
            int value_validation = SPUtils.getInstance().getInt("setting_validation", 0);
            int value_guide_icon = SPUtils.getInstance().getInt("setting_lpr_card", 0);
            if(value == 1){
                btn_change.setVisibility(View.VISIBLE);
            }else{
                btn_change.setVisibility(View.GONE);
            }

            if(value_validation == 2){
                btn_validation.setVisibility(View.VISIBLE);
            }else{
                btn_validation.setVisibility(View.GONE);
            }

            // The options heading shows only when at least one of the two optional buttons is
            // visible.
            if(value == 1 || value_validation == 2 ){
                tv_options.setVisibility(View.VISIBLE);
            }else{
                tv_options.setVisibility(View.GONE);
            }

            //guide icon
            if(value_guide_icon == 1 || value_guide_icon == 4){
                iv_guide.setImageResource(R.mipmap.guide_tap_card_half);
                tv_guide.setText(R.string.guide_tap_card);
            }else{
                iv_guide.setImageResource(R.mipmap.guide_scan_half);
                tv_guide.setText(R.string.guide_scan_ticket);
            }

            //guide start button
            if(value_guide_icon == 3 || value_guide_icon == 4){
                tv_guide_press_button.setVisibility(View.GONE);
                btn_start.setVisibility(View.GONE);
            }else{
                tv_guide_press_button.setVisibility(View.VISIBLE);
                btn_start.setVisibility(View.VISIBLE);
            }

            super.onResume();
        }catch (Exception e){
            Logcat.sendLog("MainActivity", "error onResume" + e.getMessage());
        }
        // This sits outside the try, so the banner resumes even if the settings block throws.
        if (mixedMediaBannerAdapter != null) {
            mixedMediaBannerAdapter.resumeCurrentPlayer(banner.getCurrentItem());
        }
        banner.start();
    }

    @Override
    protected void onDestroy(){
        // Stops the same five services that onCreate started.
        stopService(new Intent(this, CoreService.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopService(new Intent(this, TimeTecService.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopService(new Intent(this, ListenService.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopService(new Intent(this, ReaderService.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopService(new Intent(this, PenReaderService.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // unbindService throws if the connection is not bound, so the exception is swallowed.
        try {
            unbindService(hnlconn);
        } catch (Exception e) {
        }
        super.onDestroy();
        // Releases the players, not just pauses them, because the adapter is not reused after
        // destruction.
        if (mixedMediaBannerAdapter != null) {
            mixedMediaBannerAdapter.releaseAllPlayers();
        }
        banner.stop();
    }

    @Override
    public String getTAG(){
        return "MainActivity";
    }

    @Override
    public boolean isEventable(){
        return true;
    }
}
