/*
 * A settings and test screen for the station's peripherals. It loads stored serial-port indices,
 * device models and printer options from SPUtils into spinners and text fields, and writes each
 * spinner change back under the same key as soon as it is selected. The printer IP and the card
 * reader port and IP text fields are written only when Save is pressed. It binds to
 * MSPrinterService when created and keeps the service reference for the test-print button and the
 * baud-rate spinner, both of which skip the service until the connection callback has set it. It
 * also subscribes to card-info events on the main thread and shows each card number in one of two
 * fields.
 */
package com.aldezo.selfpay.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.printer.MSPrinterService;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.service.GiveChangeState;
import com.aldezo.selfpay.service.PayState;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.SystemUtil;
import com.aldezo.selfpay.util.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hardware setup and test screen. setView and setListener both use the views looked up in
 * initView, so they depend on initView having run first.
 */
public class MachineTestActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Button btn_printer, btn_paper_machine, btn_pos_test, btn_back,
            btn_save;
    /**
     * Each port spinner stores its selected position, an index into ports, not the port text; each
     * model and option spinner stores an index into its own list.
     */
    private Spinner sp_scanner, sp_reader, sp_printer, sp_paper_machine,
            sp_coin_recognizer, sp_coin_change, sp_coin_change2,
            sp_coin_change3, sp_scanner_model, sp_reader_model,
            sp_printer_model, sp_printer_width, sp_paper_machine_model,
            sp_coin_recognizer_model, sp_coin_change_model, sp_pos_reader_model;
    /**
     * et_scanner and et_reader are filled from card events, not by saving; et_printer_ip is
     * persisted on Save.
     */
    private EditText et_printer_ip, et_scanner, et_reader;
    /**
     * Stored under creditCardReaderPort and creditCardReaderIP when Save is pressed.
     */
    private EditText et_pos_reader_port, et_pos_reader_ip;
    private RelativeLayout layout_root;
    private Spinner sp_printer_baud;

    /**
     * One list shared by all eight port spinners, so the same saved index means the same port
     * entry on every device line.
     */
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);

    /**
     * Null until onServiceConnected runs; every use below checks for null first.
     */
    private MSPrinterService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_test);

        // BIND_AUTO_CREATE starts the service if it is not already running. The binder arrives
        // later, asynchronously, through conn.
        Intent intent = new Intent(this, MSPrinterService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException if the connection is not registered.
        // Swallowing any exception here lets super.onDestroy still run.
        try {
            unbindService(conn);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        layout_root = findViewById(R.id.layout_root);

        sp_scanner = findViewById(R.id.sp_scanner);
        sp_reader = findViewById(R.id.sp_reader);
        sp_printer = findViewById(R.id.sp_printer);
        sp_paper_machine = findViewById(R.id.sp_paper_machine);
        sp_coin_recognizer = findViewById(R.id.sp_coin_recognizer);
        sp_coin_change = findViewById(R.id.sp_coin_change);
        sp_coin_change2 = findViewById(R.id.sp_coin_change2);
        sp_coin_change3 = findViewById(R.id.sp_coin_change3);

        sp_scanner_model = findViewById(R.id.sp_scanner_model);
        sp_reader_model = findViewById(R.id.sp_reader_model);
        sp_printer_model = findViewById(R.id.sp_printer_model);
        et_printer_ip = findViewById(R.id.et_printer_ip);
        sp_printer_baud = findViewById(R.id.sp_printer_baud);
        sp_printer_width = findViewById(R.id.sp_printer_width);
        sp_paper_machine_model = findViewById(R.id.sp_paper_machine_model);
        sp_coin_recognizer_model = findViewById(R.id.sp_coin_recognizer_model);
        sp_coin_change_model = findViewById(R.id.sp_coin_change_model);
        sp_pos_reader_model = findViewById(R.id.sp_pos_reader_model);

        et_scanner = findViewById(R.id.et_scanner);
        et_reader = findViewById(R.id.et_reader);

        et_pos_reader_port = findViewById(R.id.et_pos_reader_port);
        et_pos_reader_ip = findViewById(R.id.et_pos_reader_ip);

        btn_printer = findViewById(R.id.btn_printer);
        btn_paper_machine = findViewById(R.id.btn_paper_machine);
        btn_pos_test = findViewById(R.id.btn_pos_test);
        btn_back = findViewById(R.id.btn_back);
        btn_save = findViewById(R.id.btn_save);
    }

    @Override
    public void setView() {
        super.setView();
        // One adapter backs all eight port spinners. When no value is stored, the defaults are
        // index 8 for scanner, reader, coin recognizer and the three coin changers, 7 for the
        // printer and 6 for the paper machine.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.item_select, ports);
        adapter.setDropDownViewResource(R.layout.item_drop);
        sp_scanner.setAdapter(adapter);
        sp_scanner.setSelection(SPUtils.getInstance().getInt("port_scanner", 8));

        sp_reader.setAdapter(adapter);
        sp_reader.setSelection(SPUtils.getInstance().getInt("port_reader", 8));

        sp_printer.setAdapter(adapter);
        sp_printer.setSelection(SPUtils.getInstance().getInt("port_printer", 7));

        sp_paper_machine.setAdapter(adapter);
        sp_paper_machine.setSelection(SPUtils.getInstance().getInt("port_paper_machine", 6));

        sp_coin_recognizer.setAdapter(adapter);
        sp_coin_recognizer.setSelection(SPUtils.getInstance().getInt("port_coin_recognizer", 8));

        sp_coin_change.setAdapter(adapter);
        sp_coin_change.setSelection(SPUtils.getInstance().getInt("port_coin_change", 8));

        sp_coin_change2.setAdapter(adapter);
        sp_coin_change2.setSelection(SPUtils.getInstance().getInt("port_coin_change2", 8));

        sp_coin_change3.setAdapter(adapter);
        sp_coin_change3.setSelection(SPUtils.getInstance().getInt("port_coin_change3", 8));

        // The scanner and reader model spinners get no stored selection. They are disabled further
        // down, so they keep showing the first entry.
        ArrayAdapter<String> adapterScanner = new ArrayAdapter<>(this,
                R.layout.item_select, ResourcesUtils.getStringArray(R.array.model_scanner));
        adapterScanner.setDropDownViewResource(R.layout.item_drop);
        sp_scanner_model.setAdapter(adapterScanner);

        ArrayAdapter<String> adapterReader = new ArrayAdapter<>(this,
                R.layout.item_select, ResourcesUtils.getStringArray(R.array.model_reader));
        adapterReader.setDropDownViewResource(R.layout.item_drop);
        sp_reader_model.setAdapter(adapterReader);

        // In the printer model list, index 1 is the choice that shows the IP field and hides the
        // baud-rate spinner.
        ArrayAdapter<String> adapterPrinter = new ArrayAdapter<>(this,
                R.layout.item_select, Constants.printer_model);
        adapterPrinter.setDropDownViewResource(R.layout.item_drop);
        sp_printer_model.setAdapter(adapterPrinter);
        sp_printer_model.setSelection(SPUtils.getInstance()
                .getInt("printer_model", 0));

        // Baud rate and print width are stored as positions in SPUtils.BAUDRATE and
        // SPUtils.PRINT_WIDTH, not as the values themselves.
        ArrayAdapter<String> baudArray = new ArrayAdapter<>(this,
                R.layout.item_select, SPUtils.BAUDRATE);
        baudArray.setDropDownViewResource(R.layout.item_drop);
        sp_printer_baud.setAdapter(baudArray);
        sp_printer_baud.setSelection(SPUtils.getInstance().getInt(
                "printer_baudrate", 0));

        ArrayAdapter<String> widthArray = new ArrayAdapter<>(this,
                R.layout.item_select, SPUtils.PRINT_WIDTH);
        widthArray.setDropDownViewResource(R.layout.item_drop);
        sp_printer_width.setAdapter(widthArray);
        sp_printer_width.setSelection(SPUtils.getInstance().getInt(
                "printer_width", 0));

        ArrayAdapter<String> paperMachineArray = new ArrayAdapter<>(this,
                R.layout.item_select, ResourcesUtils.getStringArray(R.array.model_paper_machine));
        paperMachineArray.setDropDownViewResource(R.layout.item_drop);
        sp_paper_machine_model.setAdapter(paperMachineArray);
        sp_paper_machine_model.setSelection(SPUtils.getInstance().getInt(
                "paper_machine_model", 0));

        // This spinner is set up here but disabled below, so the user cannot change it.
        ArrayAdapter<String> coinRecognizerArray = new ArrayAdapter<>(this,
                R.layout.item_select, ResourcesUtils.getStringArray(R.array.model_coin_recognizer));
        coinRecognizerArray.setDropDownViewResource(R.layout.item_drop);
        sp_coin_recognizer_model.setAdapter(coinRecognizerArray);

        ArrayAdapter<String> coinChangeArray = new ArrayAdapter<>(this,
                R.layout.item_select, ResourcesUtils.getStringArray(R.array.model_coin_change));
        coinChangeArray.setDropDownViewResource(R.layout.item_drop);
        sp_coin_change_model.setAdapter(coinChangeArray);
        // Reads the same coin_machine_model key that onItemSelected writes for this spinner.
        sp_coin_change_model.setSelection(SPUtils.getInstance().getInt(
                "coin_machine_model", 0));

        ArrayAdapter<String> posReaderArray = new ArrayAdapter<>(this,
                R.layout.item_select, Constants.array_pos_reader);
        posReaderArray.setDropDownViewResource(R.layout.item_drop);
        sp_pos_reader_model.setAdapter(posReaderArray);
        sp_pos_reader_model.setSelection(SPUtils.getInstance().getInt(
                "pos_reader_model", 0));

        // These four spinners are shown but cannot be changed from this screen.
        sp_scanner_model.setEnabled(false);
        sp_reader_model.setEnabled(false);
        sp_pos_reader_model.setEnabled(false);
        sp_coin_recognizer_model.setEnabled(false);
        // Matches the printer_model handling in onItemSelected, so the screen opens in the same
        // state it was left in. INVISIBLE, rather than GONE, keeps each view's space in the
        // layout.
        if (SPUtils.getInstance().getInt("printer_model", 0) == 1) {
            et_printer_ip.setVisibility(View.VISIBLE);
            sp_printer_baud.setVisibility(View.INVISIBLE);
        } else {
            et_printer_ip.setVisibility(View.INVISIBLE);
            sp_printer_baud.setVisibility(View.VISIBLE);
        }
        // An empty string when no IP has been saved yet.
        et_printer_ip.setText(SPUtils.getInstance().getString("printer_ip", ""));

        // The POS test entry is only shown for the PEN currency
        if (SPUtils.getInstance().getInt("currency_symbol", 0) == Currency.PEN.code())
            btn_pos_test.setVisibility(View.VISIBLE);
        // Both fields default to empty strings and are written back only by the Save button.
        et_pos_reader_port.setText(SPUtils.getInstance().getString("creditCardReaderPort", ""));
        et_pos_reader_ip.setText(SPUtils.getInstance().getString("creditCardReaderIP", ""));
    }

    @Override
    public void setListener() {
        super.setListener();
        // Every spinner registered here is handled in onItemSelected, which switches on the
        // spinner's view id.
        sp_scanner.setOnItemSelectedListener(this);
        sp_reader.setOnItemSelectedListener(this);
        sp_printer.setOnItemSelectedListener(this);
        sp_paper_machine.setOnItemSelectedListener(this);
        sp_coin_recognizer.setOnItemSelectedListener(this);
        sp_coin_change.setOnItemSelectedListener(this);
        sp_coin_change2.setOnItemSelectedListener(this);
        sp_coin_change3.setOnItemSelectedListener(this);
        sp_scanner_model.setOnItemSelectedListener(this);
        sp_reader_model.setOnItemSelectedListener(this);
        sp_printer_model.setOnItemSelectedListener(this);
        sp_printer_baud.setOnItemSelectedListener(this);
        sp_printer_width.setOnItemSelectedListener(this);
        sp_paper_machine_model.setOnItemSelectedListener(this);
        sp_coin_recognizer_model.setOnItemSelectedListener(this);
        sp_coin_change_model.setOnItemSelectedListener(this);

        btn_printer.setOnClickListener(this);
        btn_paper_machine.setOnClickListener(this);
        btn_pos_test.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        // Tapping the background hides the soft keyboard, which is useful after typing into the IP
        // and port fields.
        layout_root.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. Ids with no case do nothing.
        switch (v.getId()) {
            case R.id.btn_printer:
                // Prints a sample receipt with fixed test data
                ChargeRecord record = new ChargeRecord();
                record.setCardNo("88888888");
                record.setPlate("666666");
                record.setCarType(2);
                // Falls back to "Selfpay Station" when no deviceName has been stored.
                record.setChargeChannel(SPUtils.getInstance().getString("deviceName", "Selfpay Station"));
                record.setChargeType(ChargeType.TEMPORARY.code());
                // The entry time is four hours before now: 4 × 3600 × 1000 = 14,400,000 ms. This
                // is computed in int, which does not overflow, and is then widened to long in the
                // subtraction.
                record.setInTime(System.currentTimeMillis() - 4 * 3600 * 1000);
                record.setTime(System.currentTimeMillis());
                record.setNeedMoney(10.0);
                record.setPayedMoney(10.0);
                record.setTaxRate(0.6);
                record.setTaxMoney(0.06);
                record.setPaymentstate(PayState.SUCCESS.code());
                record.setGivechangestate(GiveChangeState.SUCCESS.code());
                record.setOrderNo(123L);
                record.setTaxNo(456L);
                // The record is never stored. It is only passed to the service to print. If the
                // service is not yet bound, nothing is printed.
                if (service != null) {
                    service.printChargeReceipt(record, null);
                }
                break;
            case R.id.btn_paper_machine:
                // Opens the cash machine test screen on top of this one, so going back returns
                // here.
                Intent intent = new Intent(this, CashMachineActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_pos_test:
                Intent pos_test = new Intent(this, POSTestActivity.class);
                startActivity(pos_test);
                break;
            case R.id.btn_back:
                // Closing the screen leads to onDestroy, which unbinds the printer service.
                finish();
                break;
            case R.id.btn_save:
                // Save writes only the three text fields, exactly as typed, with no check of the
                // format. Spinner values were already stored when they were selected.
                SPUtils.getInstance().putString("printer_ip",
                        et_printer_ip.getText().toString());

                SPUtils.getInstance().putString("creditCardReaderPort", et_pos_reader_port.getText().toString());
                SPUtils.getInstance().putString("creditCardReaderIP", et_pos_reader_ip.getText().toString());


                // The success toast is shown once all three writes have been issued.
                ToastUtils.showToast(R.string.set_success);
                break;
            case R.id.layout_root:
                SystemUtil.hideKeyboard(this);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Each case stores the new position under the key that setView reads. For example, picking
        // the third entry of the printer port spinner stores 2 under port_printer.
        switch (parent.getId()) {
            case R.id.sp_coin_change:
                SPUtils.getInstance().putInt("port_coin_change", position);
                break;
            case R.id.sp_coin_change2:
                SPUtils.getInstance().putInt("port_coin_change2", position);
                break;
            case R.id.sp_coin_change3:
                SPUtils.getInstance().putInt("port_coin_change3", position);
                break;
            case R.id.sp_coin_change_model:
                // The coin change model is kept under coin_machine_model, not under a port_ key.
                SPUtils.getInstance().putInt("coin_machine_model", position);
                break;
            case R.id.sp_coin_recognizer:
                SPUtils.getInstance().putInt("port_coin_recognizer", position);
                break;
            case R.id.sp_coin_recognizer_model:
                SPUtils.getInstance().putInt("coin_recognizer_model", position);
                break;
            case R.id.sp_paper_machine:
                SPUtils.getInstance().putInt("port_paper_machine", position);
                break;
            case R.id.sp_paper_machine_model:
                SPUtils.getInstance().putInt("paper_machine_model", position);
                break;
            case R.id.sp_printer:
                SPUtils.getInstance().putInt("port_printer", position);
                break;
            case R.id.sp_printer_baud:
                // The index is stored first and the bound service is then restarted. While the
                // service is unbound, the restart is skipped but the new value is still kept.
                SPUtils.getInstance().putInt("printer_baudrate", position);
                if (service != null) {
                    service.restartDevice();
                }
                break;
            case R.id.sp_printer_model:
                // Position 1 switches the row to the IP field. Any other position shows the
                // baud-rate spinner instead.
                SPUtils.getInstance().putInt("printer_model", position);
                if (position == 1) {
                    et_printer_ip.setVisibility(View.VISIBLE);
                    sp_printer_baud.setVisibility(View.INVISIBLE);
                } else {
                    et_printer_ip.setVisibility(View.INVISIBLE);
                    sp_printer_baud.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.sp_printer_width:
                SPUtils.getInstance().putInt("printer_width", position);
                break;
            case R.id.sp_reader:
                SPUtils.getInstance().putInt("port_reader", position);
                break;
            case R.id.sp_scanner:
                SPUtils.getInstance().putInt("port_scanner", position);
                break;

        }

    }

    /**
     * Clearing a selection changes nothing, so the last stored index stays in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Delivered on the main thread, so the handler can set text on the EditTexts directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardInfoBeanEvent(CardInfoBean cardInfoBean) {
        // Events are ignored when the screen is not active, when the bean is null, or when the
        // card number is zero or negative.
        if (isActived() && cardInfoBean != null && cardInfoBean.getCardNo() > 0) {
            Logcat.sendLog(getTAG(), "onCardInfoBeanEvent:" + cardInfoBean.toString());
            // An isIC value of 0 goes to the scanner field; any other value goes to the reader
            // field.
            if (cardInfoBean.getIsIC() == 0)
                et_scanner.setText(String.valueOf(cardInfoBean.getCardNo()));
            else
                et_reader.setText(String.valueOf(cardInfoBean.getCardNo()));
        }
    }

    @Override
    public String getTAG() {
        // The log tag used by the card-event log line.
        return "MachineTestActivity";
    }

    @Override
    public boolean isEventable() {
        // Returns true for BaseActivity's isEventable check; this screen declares the EventBus
        // subscriber onCardInfoBeanEvent.
        return true;
    }

    /**
     * Turns the bound IBinder into the MSPrinterService instance that the click and selection
     * handlers use.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is MSPrinterService.MyBinder. Any other binder type
            // would throw ClassCastException.
            MSPrinterService.MyBinder binder = (MSPrinterService.MyBinder) service;
            // Needs the MachineTestActivity.this qualifier because the parameter named service
            // hides the field of the same name.
            MachineTestActivity.this.service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
