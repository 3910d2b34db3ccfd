/*
 * Edits the kiosk's locally stored settings. setView reads each value from SPUtils into text
 * fields, spinners and language check boxes, using the same defaults that the save path falls back
 * to. Spinner choices are written as soon as one is picked, through onItemSelected, with the
 * spinner's list position as the stored value. Text fields and language boxes are written only
 * when Save is pressed, after which the main activity's language is reapplied and JsonAPI gets the
 * new server address. Three extra layouts are shown only when Constants.CUSTOM is 1.
 */
package com.aldezo.selfpay.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.device.CurrencyUtil;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.SystemUtil;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;

public class LocalCfgActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private Spinner sp_validation;
	private Spinner sp_btn_change;
	private Spinner sp_currency_symbol;
	private Spinner sp_receipt_print;
	private Spinner sp_lpr_card;
	private Spinner sp_log;
	private Spinner sp_pay_channel;
	private Button btn_save;
	private Button btn_back;
	private EditText et_server_ip;
	private EditText et_reader_ip;
	private EditText et_timeout;
	private EditText et_alarm_cash;
	private EditText et_alarm_coin;

	private EditText et_api_url;
	private EditText et_api_username;
	private EditText et_api_password;
	private EditText et_api_buildingId;
	private EditText et_getTariffs_interval;
	private EditText et_api_heart_interval;
	private Spinner sp_api_mode;

	/**
	 * Each box's view tag is a language code. The saved LANGUAGE_CFG string joins the tags of the
	 * checked boxes in box order, so box order decides which language becomes the default.
	 */
	private CheckBox lan_0, lan_1, lan_2, lan_3, lan_4;
	private RelativeLayout layout_root;
	/**
	 * Shown only when Constants.CUSTOM is 1 (see setView).
	 */
	private LinearLayout layout_01, layout_02, layout_03;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_config);
	}

	@Override
	public void initView() {
		super.initView();

		layout_root = findViewById(R.id.layout_root);

		layout_01 = findViewById(R.id.layout_01);
		layout_02 = findViewById(R.id.layout_02);
		layout_03 = findViewById(R.id.layout_03);

		et_server_ip = findViewById(R.id.et_server_ip);
		et_alarm_cash = findViewById(R.id.et_alarm_cash);
		et_alarm_coin = findViewById(R.id.et_alarm_coin);
		sp_log = findViewById(R.id.sp_log);
		et_timeout = findViewById(R.id.et_timeout);
		sp_validation = findViewById(R.id.sp_validation);
		sp_btn_change = findViewById(R.id.sp_btn_change);
		sp_currency_symbol = findViewById(R.id.sp_currency_symbol);
		sp_receipt_print = findViewById(R.id.sp_receipt_print);
		sp_lpr_card = findViewById(R.id.sp_lpr_card);
		sp_pay_channel = findViewById(R.id.sp_pay_channel);
		lan_0 = findViewById(R.id.lan_0);
		lan_1 = findViewById(R.id.lan_1);
		lan_2 = findViewById(R.id.lan_2);
		lan_3 = findViewById(R.id.lan_3);
		lan_4 = findViewById(R.id.lan_4);
		btn_save = findViewById(R.id.btn_save);
		btn_back = findViewById(R.id.return_pre_btn);

		et_api_buildingId = findViewById(R.id.et_api_buildingId);
		et_api_url = findViewById(R.id.et_api_url);
		et_api_username = findViewById(R.id.et_api_username);
		et_api_password = findViewById(R.id.et_api_password);
		sp_api_mode = findViewById(R.id.sp_api_mode);
		et_getTariffs_interval = findViewById(R.id.et_getTariffs_interval);
		et_api_heart_interval = findViewById(R.id.et_api_heart_interval);

		et_reader_ip = findViewById(R.id.et_reader_ip);

	}

	/**
	 * 初始化界面
	 */
	@Override
	public void setView() {
		super.setView();
		// This only reveals the three layouts and never hides them, so in every other case their
		// visibility is whatever the layout file sets.
		if (Constants.CUSTOM == 1) {
			layout_01.setVisibility(View.VISIBLE);
			layout_02.setVisibility(View.VISIBLE);
			layout_03.setVisibility(View.VISIBLE);
		}
		et_server_ip.setText(SPUtils.getInstance().getString("SERVER_IP", ""));
		et_reader_ip.setText(SPUtils.getInstance().getString("creditCardReaderIP", ""));
		// Integer settings are shown as text. The defaults 30, 500 and 1000 match the fallbacks
		// that Save uses when a field cannot be parsed.
		et_timeout.setText(String.valueOf(SPUtils.getInstance().getInt("PAY_TIMEOUT", 30)));
		et_alarm_cash.setText(String.valueOf(SPUtils.getInstance().getInt("ALARM_CASH", 500)));
		et_alarm_coin.setText(String.valueOf(SPUtils.getInstance().getInt("ALARM_COIN", 1000)));

		ArrayAdapter<String> adapterValidation = new ArrayAdapter<String>(this, R.layout.item_select,
				Constants.array_enable_validation);
		adapterValidation.setDropDownViewResource(R.layout.item_drop);
		sp_validation.setAdapter(adapterValidation);
		// Each spinner stores a list position, not the item text, so reordering an adapter's array
		// changes what every saved setting means.
		sp_validation.setSelection(SPUtils.getInstance().getInt("setting_validation", 0));

		ArrayAdapter<String> adapterBtnChange = new ArrayAdapter<String>(this, R.layout.item_select, Constants.array_enable);
		adapterBtnChange.setDropDownViewResource(R.layout.item_drop);
		sp_btn_change.setAdapter(adapterBtnChange);
		sp_btn_change.setSelection(SPUtils.getInstance().getInt("setting_btn_change", 0));

		ArrayAdapter<String> adapterCurrencySymbol = new ArrayAdapter<String>(this, R.layout.item_select,
				CurrencyUtil.CURRENCY_SYMBOL);
		adapterCurrencySymbol.setDropDownViewResource(R.layout.item_drop);
		sp_currency_symbol.setAdapter(adapterCurrencySymbol);
		sp_currency_symbol.setSelection(SPUtils.getInstance().getInt("currency_symbol", 0));

		ArrayAdapter<String> adapterReceiptPrint = new ArrayAdapter<String>(this, R.layout.item_select,
				ResourcesUtils.getStringArray(R.array.receipt_print));
		adapterReceiptPrint.setDropDownViewResource(R.layout.item_drop);
		sp_receipt_print.setAdapter(adapterReceiptPrint);
		sp_receipt_print.setSelection(SPUtils.getInstance().getInt("receipt_print", 0));

		ArrayAdapter<String> adapterLprCard = new ArrayAdapter<String>(this, R.layout.item_select,
				Constants.array_lpr_card);
		adapterLprCard.setDropDownViewResource(R.layout.item_drop);
		sp_lpr_card.setAdapter(adapterLprCard);
		sp_lpr_card.setSelection(SPUtils.getInstance().getInt("setting_lpr_card", 0));

		ArrayAdapter<String> adapterLog = new ArrayAdapter<String>(this, R.layout.item_select,
				ResourcesUtils.getStringArray(R.array.alarm));
		adapterLog.setDropDownViewResource(R.layout.item_drop);
		sp_log.setAdapter(adapterLog);
		// Unlike most spinners here, debug_log defaults to position 1 rather than 0.
		sp_log.setSelection(SPUtils.getInstance().getInt("debug_log", 1));

		ArrayAdapter<String> adapterPayChannel = new ArrayAdapter<String>(this, R.layout.item_select,
				Constants.array_pay_channel);
		adapterPayChannel.setDropDownViewResource(R.layout.item_drop);
		sp_pay_channel.setAdapter(adapterPayChannel);
		sp_pay_channel.setSelection(SPUtils.getInstance().getInt("appearance", 0));

		// A box is checked when its tag occurs anywhere in the saved string. With tags "1" and
		// "3", a saved "13" checks both boxes.
		String cfg = SPUtils.getInstance().getString("LANGUAGE_CFG", "");
		if (cfg.contains(lan_0.getTag().toString())) {
			lan_0.setChecked(true);
		} else {
			lan_0.setChecked(false);
		}
		if (cfg.contains(lan_1.getTag().toString())) {
			lan_1.setChecked(true);
		} else {
			lan_1.setChecked(false);
		}
		if (cfg.contains(lan_2.getTag().toString())) {
			lan_2.setChecked(true);
		} else {
			lan_2.setChecked(false);
		}
		if (cfg.contains(lan_3.getTag().toString())) {
			lan_3.setChecked(true);
		} else {
			lan_3.setChecked(false);
		}
		if (cfg.contains(lan_4.getTag().toString())) {
			lan_4.setChecked(true);
		} else {
			lan_4.setChecked(false);
		}

		et_api_buildingId.setText(SPUtils.getInstance().getString("api_buildingId", ""));
		et_api_username.setText(SPUtils.getInstance().getString("api_username", ""));
		et_api_password.setText(SPUtils.getInstance().getString("api_password", ""));
		// The default URL depends on Constants.CUSTOM: a fixed address when it is 1, otherwise
		// empty.
		et_api_url.setText(SPUtils.getInstance().getString("api_url", Constants.CUSTOM == 1 ? "https://api.vendor.example" : ""));
		et_getTariffs_interval
				.setText(String.valueOf(SPUtils.getInstance().getInt("api_getTariffs_interval", 60)));
		et_api_heart_interval.setText(String.valueOf(SPUtils.getInstance().getInt("api_heart_interval", Constants.API_HEART_PERIOD)));

		ArrayAdapter<String> adapter_api = new ArrayAdapter<String>(this, R.layout.item_select,
				ResourcesUtils.getStringArray(R.array.api_mode));
		adapter_api.setDropDownViewResource(R.layout.item_drop);
		sp_api_mode.setAdapter(adapter_api);
		// api_mode also defaults to position 1.
		sp_api_mode.setSelection(SPUtils.getInstance().getInt("api_mode", 1));
	}

	@Override
	public void setListener() {
		super.setListener();
		sp_log.setOnItemSelectedListener(this);
		sp_validation.setOnItemSelectedListener(this);
		sp_btn_change.setOnItemSelectedListener(this);
		sp_currency_symbol.setOnItemSelectedListener(this);
		sp_receipt_print.setOnItemSelectedListener(this);
		sp_lpr_card.setOnItemSelectedListener(this);
		sp_pay_channel.setOnItemSelectedListener(this);
		sp_api_mode.setOnItemSelectedListener(this);

		btn_save.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		// Tapping the background is handled in onClick to hide the soft keyboard.
		layout_root.setOnClickListener(this);

	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save: {
			String server_ip = et_server_ip.getText().toString();
			String reader_ip = et_reader_ip.getText().toString();
			String timeout = et_timeout.getText().toString();
			String alarm_cash = et_alarm_cash.getText().toString();
			String alarm_coin = et_alarm_coin.getText().toString();

			// These fallbacks are kept when a field is empty or not an integer. Parse failures are
			// swallowed, so Save never rejects input, and zero or negative numbers are stored
			// exactly as typed.
			int nTimeout = 30;
			int alarmCash = 500;
			int alarmCoin = 1000;
			try {
				nTimeout = Integer.parseInt(timeout);
			} catch (Exception e) {
			}
			try {
				alarmCash = Integer.parseInt(alarm_cash);
			} catch (Exception e) {
			}

			try {
				alarmCoin = Integer.parseInt(alarm_coin);
			} catch (Exception e) {
			}

			SPUtils.getInstance().putString("SERVER_IP", server_ip);
			SPUtils.getInstance().putString("creditCardReaderIP", reader_ip);
			SPUtils.getInstance().putInt("PAY_TIMEOUT", nTimeout);
			SPUtils.getInstance().putInt("ALARM_CASH", alarmCash);
			SPUtils.getInstance().putInt("ALARM_COIN", alarmCoin);

			// Rebuilds the language string from the boxes in the fixed order lan_0 to lan_4, which
			// is the format setView reads back.
			String cfg = "";
			if (lan_0.isChecked()) {
				cfg += lan_0.getTag().toString();
			}
			if (lan_1.isChecked()) {
				cfg += lan_1.getTag().toString();
			}
			if (lan_2.isChecked()) {
				cfg += lan_2.getTag().toString();
			}
			if (lan_3.isChecked()) {
				cfg += lan_3.getTag().toString();
			}
			if (lan_4.isChecked()) {
				cfg += lan_4.getTag().toString();
			}
			SPUtils.getInstance().putString("LANGUAGE_CFG", cfg);
			// With no box checked, the active language falls back to Constants.DEFAULT_LAN.
			// Otherwise the first character of cfg is read as a digit: with lan_1 and lan_3
			// checked and tags "1" and "3", cfg is "13" and LANGUAGE becomes 1.
			if (TextUtils.isEmpty(cfg)) {
				SPUtils.getInstance().putInt("LANGUAGE", Constants.DEFAULT_LAN);
			} else {
				SPUtils.getInstance().putInt("LANGUAGE", Integer.parseInt(String.valueOf(cfg.charAt(0))));
			}
			// Applies the new language on the main activity right away and points JsonAPI at the
			// new server address.
			BaseApplication.getInstance().getMainActivity().setLan();
			JsonAPI.setServerIp(server_ip);

			SPUtils.getInstance().putString("api_buildingId", et_api_buildingId.getText().toString());
			SPUtils.getInstance().putString("api_url", et_api_url.getText().toString());
			SPUtils.getInstance().putString("api_username", et_api_username.getText().toString());
			SPUtils.getInstance().putString("api_password", et_api_password.getText().toString());

			// Same fallback rule as above. The values 60 and Constants.API_HEART_PERIOD match the
			// defaults used in setView.
			int tariffsInterval = 60;
			int heartInterval = Constants.API_HEART_PERIOD;
			try {
				tariffsInterval = Integer.parseInt(et_getTariffs_interval.getText().toString());
			} catch (Exception e) {
			}
			try {
				heartInterval = Integer.parseInt(et_api_heart_interval.getText().toString());
			} catch (Exception e) {
			}
			SPUtils.getInstance().putInt("api_getTariffs_interval", tariffsInterval);
			SPUtils.getInstance().putInt("api_heart_interval", heartInterval);

			// Confirms the save of the text fields and language boxes; spinner values were already
			// stored when they were picked.
			ToastUtils.showToast(R.string.set_success);

		}
			break;
		case R.id.return_pre_btn: {
			// Leaves without storing text fields or language boxes, but any spinner changes
			// already written stay saved.
			finish();
		}
			break;
		case R.id.layout_root: {
			SystemUtil.hideKeyboard(this);
			break;
		}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner's view id picks the SPUtils key. The stored value is the position in that
		// spinner's list, which setView later passes back to setSelection.
		switch (parent.getId()) {
		case R.id.sp_validation: {
			SPUtils.getInstance().putInt("setting_validation", position);
			break;
		}
		case R.id.sp_btn_change: {
			SPUtils.getInstance().putInt("setting_btn_change", position);
			break;
		}
		case R.id.sp_currency_symbol: {
			SPUtils.getInstance().putInt("currency_symbol", position);
			break;
		}
		case R.id.sp_receipt_print: {
			SPUtils.getInstance().putInt("receipt_print", position);
			break;
		}
		case R.id.sp_lpr_card: {
			SPUtils.getInstance().putInt("setting_lpr_card", position);
			break;
		}
		case R.id.sp_log: {
			SPUtils.getInstance().putInt("debug_log", position);
			break;
		}
		case R.id.sp_pay_channel: {
			SPUtils.getInstance().putInt("appearance", position);
			break;
		}

		case R.id.sp_api_mode: {
			SPUtils.getInstance().putInt("api_mode", position);
			break;
		}
		}
	}

	/**
	 * No key is written when nothing is selected, so the last saved position stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public String getTAG() {
		return "LocalCfgActivity";
	}

	@Override
	public boolean isEventable() {
		return false;
	}

}
