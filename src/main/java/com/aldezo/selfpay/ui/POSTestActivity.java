/*
 * Test screen that sends commands to the PEN reader and prints what it returns: cancel a sale by
 * amount and reference, reprint by reference, detailed report, total report, and close the reader
 * program. Each button builds an EventPENReader and hands it to postEventData. Replies come back
 * as EventPENReaderRespond, and their "print_data" text goes to the MSPrinterService bound in
 * onCreate and unbound in onDestroy.
 */
package com.aldezo.selfpay.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.device.creditcard.PenReaderService;
import com.aldezo.selfpay.device.creditcard.event.EventPENReader;
import com.aldezo.selfpay.device.creditcard.event.EventPENReaderRespond;
import com.aldezo.selfpay.device.printer.MSPrinterService;
import com.aldezo.selfpay.util.SystemUtil;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * 功能：电签测试
 */
public class POSTestActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layout_root;
    private EditText et_cancel_amount, et_cancel_ref, et_reprint_ref;
    private Button btn_cancel;
    private Button btn_reprint;
    private Button btn_report_detailed;
    private Button btn_report_total;
    private Button btn_close;
    private Button btn_back;

    /**
     * Printer service handle; stays null until conn receives its binder.
     */
    private MSPrinterService service;

    /**
     * Stores the service handle once binding completes; a disconnect leaves the old reference in
     * place.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only MSPrinterService's own binder can arrive here, since that is the only service
            // bound with this connection.
            MSPrinterService.MyBinder ms = (MSPrinterService.MyBinder) service;
            POSTestActivity.this.service = ms.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public String getTAG() {
        return "POSTestActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_test);

        // BIND_AUTO_CREATE starts the printer service if it is not running, so receipts can print
        // without it having been started elsewhere.
        bindService(new Intent(this, MSPrinterService.class), conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws if the binding never registered, so failures are swallowed to let
        // super.onDestroy always run.
        try {
            unbindService(conn);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    @Override
    public void initView() {
        super.initView();
        layout_root = findViewById(R.id.layout_root);
        et_cancel_amount = findViewById(R.id.et_cancel_amount);
        et_cancel_ref = findViewById(R.id.et_cancel_ref);
        et_reprint_ref = findViewById(R.id.et_reprint_ref);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_reprint = findViewById(R.id.btn_reprint);
        btn_report_detailed = findViewById(R.id.btn_report_detailed);
        btn_report_total = findViewById(R.id.btn_report_total);
        btn_close = findViewById(R.id.btn_close);
        btn_back = findViewById(R.id.btn_back);
    }

    @Override
    public void setListener() {
        super.setListener();
        btn_cancel.setOnClickListener(this);
        btn_reprint.setOnClickListener(this);
        btn_report_detailed.setOnClickListener(this);
        btn_report_total.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        layout_root.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the empty root area hides the keyboard; every other branch maps one button to
        // one reader command.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.layout_root:
                SystemUtil.hideKeyboard(POSTestActivity.this);
                break;
            case R.id.btn_cancel:
                // 取消
                double amount = 0;
                // Blank or non-numeric input leaves amount at 0, for example "abc" or "", so the
                // check below rejects it instead of crashing.
                try {
                    amount = Double.parseDouble(et_cancel_amount.getText().toString());
                } catch (Exception e) {
                }
                // A zero or negative amount is rejected with a toast; "12.50" passes and is sent
                // as 12.5.
                if (amount > 0) {
                    // The reference text is sent exactly as typed, even when empty.
                    EventPENReader eventPENReader = new EventPENReader(PenReaderService.CMD_CANCEL,
                            amount, et_cancel_ref.getText().toString());
                    postEventData(eventPENReader);
                } else {
                    ToastUtils.showTaskToast("Please input amount");
                }
                break;
            case R.id.btn_reprint:
                // 补打
                EventPENReader eventPENReader = new EventPENReader(PenReaderService.CMD_REPRINT,
                        et_reprint_ref.getText().toString());
                // The reprint reference is not checked, so an empty field still posts the command.
                postEventData(eventPENReader);
                break;
            case R.id.btn_report_detailed:
                // 详细报告
                postEventData(new EventPENReader(PenReaderService.CMD_REPORT_DETAIL));
                break;
            case R.id.btn_report_total:
                // 汇总报告
                postEventData(new EventPENReader(PenReaderService.CMD_REPORT_TOTAL));
                break;
            case R.id.btn_close:
                // 关闭电签程序
                postEventData(new EventPENReader(PenReaderService.CMD_CLOSE));
                break;
        }
    }

    /**
     * Runs for every reader reply, whichever button caused it.
     */
    @Subscribe
    public void onEventPENReaderRespond(EventPENReaderRespond event) {
        // Only replies that carry receipt text lead to printing; reports or results without
        // "print_data" do nothing here.
        String print = event.getRespon().getString("print_data");
        if (!TextUtils.isEmpty(print)) {
            service.printData(print);
        }
    }


}
