/*
 * Operator login screen with a 90-second countdown that closes the screen when it runs out. A
 * Timer task decrements the counter once a second and posts each value to a Handler, which writes
 * it to the countdown label on the main thread. When there is no network or JsonAPI.SERVER_IP is
 * empty, the credentials are checked on the device. Otherwise they are sent to the server, and
 * LoginResponeListener opens SettingActivity when the reply code is 1.
 */
package com.aldezo.selfpay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayCodeBean;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.NetUtils;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private TextView count_down;
	private EditText et_name, et_pwd;
	private Button btn_login, btn_back;
	private Timer timer;
	/**
	 * Seconds left; shown in the label and decremented by the timer task.
	 */
	private int startCount = 90;

	/**
	 * Runs on the Timer's background thread, so it posts to the handler instead of touching views.
	 * At 0 it still sends 0, so the label reads "0 S", and then calls finish. The decrement
	 * afterwards lets the counter go negative until onDestroy cancels the timer.
	 */
	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (startCount > 0) {
				handler.sendEmptyMessage(startCount);
			} else {
				handler.sendEmptyMessage(startCount);
				finish();
			}
			startCount--;
		}
	};
	/**
	 * Created after the task field, but the task first runs one second after onStart, by which
	 * point handler is set.
	 */
	private Handler handler = new BlurHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	/**
	 * 获取View对象
	 */
	@Override
	public void initView() {
		super.initView();

		count_down = findViewById(R.id.time_count_down);
		et_name = findViewById(R.id.login_user_name);
		et_pwd = findViewById(R.id.login_password);
		btn_login = findViewById(R.id.login_btn);
		btn_back = findViewById(R.id.login_back_btn);
	}

	/**
	 * 设置监听器
	 */
	@Override
	public void setListener() {
		super.setListener();
		btn_login.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A TimerTask can be scheduled only once, so the null check stops a second onStart from
		// scheduling the same task again. The first tick comes after one second, then one every
		// second.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(task, 1000, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, so no more label updates or finish calls happen after
		// destruction.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep it reachable.
	 * Messages that arrive after it has been collected are dropped.
	 */
	private static class BlurHandler extends Handler {
		private final WeakReference<LoginActivity> mTarget;

		public BlurHandler(LoginActivity activity) {
			mTarget = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = mTarget.get();
			if (activity != null) {
				// msg.what carries the remaining seconds; for example, 42 shows "42 S".
				activity.count_down.setText(msg.what + " S");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn: {
				String username = et_name.getText().toString();
				String password = et_pwd.getText().toString();
				Logcat.i("", "isNetworkConnected=" + NetUtils.isNetworkConnected(this));
				Logcat.i("", "JsonAPI.SERVER_IP=" + JsonAPI.SERVER_IP);
				// With no network or no server address (LocalCfgActivity's Save sets one through
				// JsonAPI.setServerIp), the check happens on the device. On a match, the operator
				// is recorded and the settings screen opens in place of this one.
				if (!NetUtils.isNetworkConnected(this) || TextUtils.isEmpty(JsonAPI.SERVER_IP)) {
					if ("apadmin".equalsIgnoreCase(username) && "123456".equalsIgnoreCase(password)) {
						BaseApplication.getInstance().operator = "apadmin";
						Intent intent = new Intent(LoginActivity.this, SettingActivity.class);
						this.startActivity(intent);
						finish();
					} else {
						ToastUtils.showTaskToast(ResourcesUtils.getString(R.string.login_fail));
					}
				} else {
					// Otherwise the login goes to the server, and the reply arrives in
					// LoginResponeListener.
					new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.login(username, password),
							new LoginResponeListener());
				}

				break;
			}
			case R.id.login_back_btn: {
				finish();
				break;
			}
		}
	}

	@Override
	public String getTAG() {
		return "LoginActivity";
	}

	@Override
	public boolean isEventable() {
		return false;
	}

	public class LoginResponeListener extends BaseServiceHttpListener<SelfpayCodeBean> {
		@Override
		public void onStart() {
		}

		@Override
		public void onCompleted() {
		}

		@Override
		public void onSuccess(SelfpayCodeBean t) {
			// Only code 1 counts as success; a null body or any other code shows the failure
			// toast. The operator name is read from the field again when the reply arrives.
			if (null != t && t.getCode() == 1) {
				BaseApplication.getInstance().operator = et_name.getText().toString();
				Intent intent = new Intent(LoginActivity.this, SettingActivity.class);
				LoginActivity.this.startActivity(intent);
				finish();
			} else {
				ToastUtils.showTaskToast(ResourcesUtils.getString(R.string.login_fail));
			}

		}

		@Override
		public void onFail() {
			// Request errors show the same message as rejected credentials.
			ToastUtils.showTaskToast(ResourcesUtils.getString(R.string.login_fail));
		}
	}

}
