/*
 * Runs an admin menu whose tiles open other screens or call system actions, plus a countdown that
 * closes the menu when it runs out. onStart starts a Timer that ticks once a second on its own
 * thread, and each tick sends the remaining count to BlurHandler. BlurHandler writes that count,
 * as "N S", into count_down on the main thread. When the count reaches zero the tick also calls
 * finish. onDestroy cancels the timer.
 */
package com.aldezo.selfpay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.util.SystemUtil;
import com.aldezo.selfpay.util.VersionUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView count_down;
    private TextView version;
    private TextView tv_sn;
    private LinearLayout openFileSystem;
    private LinearLayout myOrder;
    private LinearLayout systemConfig;
    private LinearLayout moneyConfig;
    private LinearLayout reboot;
    private LinearLayout rechargeRecord;
    private LinearLayout stopAlarm;
    private LinearLayout localConfig;
    private LinearLayout machineTest;
    private Button btn_back;

    private Timer timer;
    /**
     * 60 * 5 * 60 is 18000 one-second ticks, so the countdown lasts five hours.
     */
    private int startCount = 60 * 5 * 60;


    /**
     * A Handler created with no looper binds to the constructing thread's looper, which is the
     * main thread for an activity, so UI updates run there.
     */
    private BlurHandler handler = new BlurHandler(this);

    @Override
    public boolean isEventable() {
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administration);
    }

    @Override
    public void initView() {
        super.initView();
        count_down = findViewById(R.id.time_count_down);
        version = findViewById(R.id.version_name_tv);
        tv_sn = findViewById(R.id.tv_sn);
        openFileSystem = findViewById(R.id.open_system_file_btn);
        myOrder = findViewById(R.id.equipment_test_btn);
        systemConfig = findViewById(R.id.start_system_set_btn);
        moneyConfig = findViewById(R.id.set_this_machine_btn);
        reboot = findViewById(R.id.restart_btn);
        rechargeRecord = findViewById(R.id.close_alarm_btn);
        stopAlarm = findViewById(R.id.online_upgrade_btn);
        localConfig = findViewById(R.id.exit_btn);
        machineTest = findViewById(R.id.btn_test);
        btn_back = findViewById(R.id.return_pre_btn);
    }

    @Override
    public void setView() {
        super.setView();
        version.setText(VersionUtil.getVersionName(this));
        // The serial shown is the value from VersionUtil.getIMEI with an "SN:" prefix.
        tv_sn.setText("SN:" + VersionUtil.getIMEI());
    }

    @Override
    public void setListener() {
        super.setListener();
        btn_back.setOnClickListener(this);
        openFileSystem.setOnClickListener(this);
        myOrder.setOnClickListener(this);
        systemConfig.setOnClickListener(this);
        moneyConfig.setOnClickListener(this);
        reboot.setOnClickListener(this);
        rechargeRecord.setOnClickListener(this);
        stopAlarm.setOnClickListener(this);
        localConfig.setOnClickListener(this);
        machineTest.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This check stops a second timer on a restart after onStop, because the timer is only
        // cancelled in onDestroy and keeps counting while the screen is stopped.
        if (timer == null) {
            timer = new Timer();
            // The first tick comes one second after start, and then one every second.
            timer.schedule(task, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The view ID decides what each tile does, so the field names given to these views in
        // initView don't match the screens they open.
        switch (v.getId()) {
            case R.id.return_pre_btn:
                finish();
                break;
            case R.id.open_system_file_btn:
                SystemUtil.openFileSystem(this);
                break;
            case R.id.equipment_test_btn:
                this.startActivity(new Intent(this, ChargeRecordActivity.class));
                break;
            case R.id.start_system_set_btn:
                SystemUtil.openSystemSettings(this);
                break;
            case R.id.set_this_machine_btn:
                this.startActivity(new Intent(this, CashCfgActivity.class));
                break;
            case R.id.restart_btn:
                SystemUtil.reboot();
                break;
            case R.id.close_alarm_btn:
                this.startActivity(new Intent(this, RechargeRecordActivity.class));
                break;
            case R.id.online_upgrade_btn:
                // This tile only calls BaseApplication's stopVoiceError and stays on this screen.
                BaseApplication.getInstance().stopVoiceError();
                break;
            case R.id.exit_btn:
                this.startActivity(new Intent(this, LocalCfgActivity.class));
                break;
            case R.id.btn_test:
                this.startActivity(new Intent(this, MachineTestActivity.class));
                break;
        }
    }

    @Override
    public String getTAG() {
        return "SettingActivity";
    }

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Both branches send the current count, and at zero the activity also finishes. Ticks
            // keep running after that until onDestroy cancels the timer.
            if (startCount > 0) {
                // The count travels in msg.what, so the first tick shows "18000 S".
                handler.sendEmptyMessage(startCount);
            } else {
                handler.sendEmptyMessage(startCount);
                finish();
            }
            // startCount is changed only here, on the timer thread; the handler gets a copy of its
            // value in each message.
            startCount--;
        }
    };

    private class BlurHandler extends Handler {
        private final WeakReference<SettingActivity> mTarget;

        public BlurHandler(SettingActivity target) {
            this.mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the weak reference has been cleared, the message is dropped and nothing is
            // updated.
            SettingActivity target = mTarget.get();
            if (target != null) {
                target.count_down.setText(msg.what + " S");
            }
        }
    }
}
