/*
 * Runs the kiosk screen where a customer picks either an invoice (type 1, RUC of up to 11 digits)
 * or a receipt (type 2, DNI of up to 8 digits), types the number on an on-screen keypad, can look
 * up the buyer, and asks the internal API to issue the document for the charge record passed in
 * the intent. A Timer thread counts down once a second and posts each value to a main-thread
 * Handler for display, and every click resets the count. When the count reaches zero and the
 * record still has no tax number, a sales slip with an empty buyer is issued and the screen
 * closes. A successful manual issue writes the invoice id and buyer data into the record and opens
 * the pay result screen. The lock is shared by the timer's check of the record's tax number and
 * the success callback's write of it.
 */
package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.tenet.autopaystation.widget.GeneralTopView;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseActivity;
import com.aldezo.selfpay.bean.ChargeRecordInvoiceStatus;
import com.aldezo.selfpay.bean.DocumentType;
import com.aldezo.selfpay.bean.InvoiceRecord;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.http.ApiError;
import com.aldezo.selfpay.http.ApiResponse;
import com.aldezo.selfpay.http.BaseHttpListener;
import com.aldezo.selfpay.http.InternalApiResponseListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.PeruInvoiceAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChargeResultBean;
import com.aldezo.selfpay.http.bean.TaxPayer;
import com.aldezo.selfpay.http.internal.InvoiceInputParam;
import com.aldezo.selfpay.http.internal.InvoiceIssueRequest;
import com.aldezo.selfpay.http.internal.InvoiceProviderType;
import com.aldezo.selfpay.http.internal.InvoiceResult;
import com.aldezo.selfpay.http.internal.TaxPayerQueryRequest;
import com.aldezo.selfpay.http.internal.TaxPayerType;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.StringUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.ToastUtils;
import com.aldezo.selfpay.util.image.ImageLoaderUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 开发票
 */
public class ReceiptActivity extends BaseActivity implements View.OnClickListener {
    // guards the invoice issuing of the current record
    private final Object invoiceIsusseLock = new Object();

    /**
     * Header view whose icon is replaced by the configured logo in setView and again on
     * config-change events.
     */
    private GeneralTopView topView;
    /**
     * count_down shows the remaining seconds, tv_client_no holds the typed RUC or DNI, and
     * buyer_name shows the name from the last successful payer lookup.
     */
    private TextView count_down, loadingText, tv_tips_guide,
            tv_client_no,
            buyer_name;
    /**
     * Digit keys feed tv_client_no; btn_receipt and btn_invoice switch the mode,
     * btn_check_payer_info starts a lookup and btn_accept submits.
     */
    private Button btn_0, btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8, btn_9, btn_del, btn_check_payer_info,
            btn_receipt, btn_invoice, btn_accept;
    /**
     * Overlay shown while an issue request is in flight and hidden when it completes.
     */
    private RelativeLayout loadingView;

    // 1 = invoice (RUC), 2 = receipt (DNI)
    private int type = 2;

    /**
     * Buyer number captured on accept; for a receipt with an empty input it becomes the default
     * eight-digit value.
     */
    private String ruc = "";

    /**
     * Charge record from the intent extra "record"; its tax number is 0 until an invoice has been
     * issued for it.
     */
    private ChargeRecord record;

    /**
     * Buyer information
     */
    private TaxPayer cacheTaxPayer = null;

    /**
     * Seconds left before the automatic timeout, starting from the "PAY_TIMEOUT" preference
     * (default 30) and reset to it by every click.
     */
    private int startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);

    /**
     * Scheduler whose background thread drives the countdown task; cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Runs on the Timer thread, not the main thread, so it touches the UI only through the
     * handler. With a timeout of 30, the first tick shows 30 and the tick that shows 0 comes about
     * 31 seconds after start.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The count travels as the message's what field and is rendered by BlurHandler.
            handler.sendEmptyMessage(startCount);
            // Only the tick that finds the count at zero or below does the timeout work; earlier
            // ticks just display and decrement.
            if (startCount <= 0) {
                // Holding the lock keeps this check of the tax number from interleaving with the
                // success callback setting it, so a record invoiced by the user is not also given
                // a sales slip.
                synchronized (invoiceIsusseLock) {
                    // timed out without an issued invoice: issue a sales slip automatically
                    if (record != null && record.getTaxNo() == 0) {
                        // Logs the record id, plate and card number so an automatic issue can be
                        // traced.
                        Logcat.sendLog("[KIOSK]", "Kiosk-auto-issue-invoice for " + "chargeRecordId=" + record.getRecordId() + ", plate=" + record.getPlate() + ", cardNo=" + record.getCardNo());
                        // Builds a sales slip request with an empty buyer id and name, since no
                        // customer data is used on timeout.
                        InvoiceInputParam invoiceInputParam = new InvoiceInputParam();
                        invoiceInputParam.setBuyerId("");
                        invoiceInputParam.setDocumentTypeCode(DocumentType.SALES_SLIP.getCode());
                        invoiceInputParam.setBuyerName("");
                        InvoiceIssueRequest invoiceIssueRequest = new InvoiceIssueRequest();
                        invoiceIssueRequest.setInvoiceInputParam(invoiceInputParam);
                        invoiceIssueRequest.setChargeRecordId(record.getRecordId());
                        final RequestManager manager = new RequestManager();
                        // The plain base listener is used, so nothing in this class reacts to the
                        // response of the automatic issue.
                        manager.doPostInternalRequest(
                                JsonAPI.getInternalApiBaseUrl(),
                                invoiceIssueRequest,
                                new InternalApiResponseListener<>(ReceiptActivity.this));
                    }
                }
                // Reached on timeout whether or not a sales slip was issued. The task stops here,
                // so no further tick issues another one before the screen is destroyed.
                cancel();
                // Closing the screen happens even when no sales slip was needed because the record
                // already had a tax number.
                finish();
            }
            // Runs after finish as well, but the task is already cancelled so no later tick reads
            // the value.
            startCount--;
        }
    };

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main looper and its messages run where views may be
     * changed.
     */
    private Handler handler = new BlurHandler(this);

    // 倒计时显示
    private class BlurHandler extends Handler {
        /**
         * A weak reference lets the activity be collected even if tick messages are still queued.
         */
        private final WeakReference<ReceiptActivity> mTarget;

        public BlurHandler(ReceiptActivity mActivity) {
            mTarget = new WeakReference<>(mActivity);
        }

        @Override
        public void handleMessage(Message message) {
            // After the activity has been collected the message is dropped instead of touching a
            // dead view.
            ReceiptActivity activity = mTarget.get();
            if (activity != null)
                activity.count_down.setText(message.what + " S");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else so the countdown task, which checks for null, always sees the
        // record.
        record = (ChargeRecord) getIntent().getSerializableExtra("record");
        setContentView(R.layout.activity_receipt);
        // Countdown starts with the first tick one second after creation, then one per second.
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
    }

    @Override
    public void initView() {
        super.initView();
        // Binds every view used by the click handling and callbacks; these fields are null until
        // this runs.
        topView = (GeneralTopView) findViewById(R.id.top_view);
        count_down = (TextView) findViewById(R.id.time_count_down);
        loadingView = (RelativeLayout) findViewById(R.id.loading_l);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        tv_tips_guide = (TextView) findViewById(R.id.tv_tips_guide);
        tv_client_no = (TextView) findViewById(R.id.tv_client_no);
        buyer_name = (TextView) findViewById(R.id.buyer_name);
        btn_1 = (Button) findViewById(R.id.btn_1);
        btn_2 = (Button) findViewById(R.id.btn_2);
        btn_3 = (Button) findViewById(R.id.btn_3);
        btn_4 = (Button) findViewById(R.id.btn_4);
        btn_5 = (Button) findViewById(R.id.btn_5);
        btn_6 = (Button) findViewById(R.id.btn_6);
        btn_7 = (Button) findViewById(R.id.btn_7);
        btn_8 = (Button) findViewById(R.id.btn_8);
        btn_9 = (Button) findViewById(R.id.btn_9);
        btn_0 = (Button) findViewById(R.id.btn_0);
        btn_del = (Button) findViewById(R.id.btn_del);
        btn_receipt = (Button) findViewById(R.id.btn_receipt);
        btn_invoice = (Button) findViewById(R.id.btn_invoice);
        btn_accept = (Button) findViewById(R.id.btn_accept);
        btn_check_payer_info = (Button) findViewById(R.id.btn_check_payer_info);

    }

    @Override
    public void setView() {
        super.setView();
        // The logo location comes from the "autopayLogo" preference; nothing is loaded when it is
        // empty.
        String logo = SPUtils.getInstance().getString("autopayLogo", "");
        if (!TextUtils.isEmpty(logo)) {
            ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
        }
    }

    @Override
    public void setListener() {
        // One listener handles every button, so each press also resets the timeout in onClick.
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);
        btn_0.setOnClickListener(this);
        btn_del.setOnClickListener(this);
        btn_receipt.setOnClickListener(this);
        btn_invoice.setOnClickListener(this);
        btn_accept.setOnClickListener(this);
        btn_check_payer_info.setOnClickListener(this);
        super.setListener();
    }

    /**
     * Delivered on the main thread; only CHANGE_CONFIG events reload the logo, and the topView
     * check skips events that arrive before the views are bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptEvent(OptEvent event) {
        if (event != null && event.getOpt() == OptEvent.CHANGE_CONFIG && topView != null) {
            // 刷新UI
            String logo = SPUtils.getInstance().getString("autopayLogo", "");
            if (!TextUtils.isEmpty(logo)) {
                ImageLoaderUtils.loadImage(logo, topView.getmComtopIcon());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both cancels are wrapped so that a failure in either still lets super.onDestroy run.
        try {
            if (task != null) {
                // Cancelling the task first stops further ticks, including a timeout tick that
                // would issue a sales slip after the screen is gone.
                task.cancel();
                task = null;
            }
        } catch (Exception e) {
        }
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void showMaxLengthReached() {
        // Label and limit follow the current mode: RUC with 11 digits for type 1, DNI with 8
        // otherwise.
        String label = type == 1 ? "RUC" : "DNI";
        int max = type == 1 ? 11 : 8;
        ToastUtils.showTaskToast(label + " máx " + max + " dígitos");
    }

    /**
     * Appends one digit only while the text is below the mode's limit. With a DNI "1234567" a
     * press gives "12345678"; the next press leaves the text and shows the limit toast.
     */
    private void appendDigit(String digit) {
        int max = type == 1 ? 11 : 8;
        CharSequence currentText = tv_client_no.getText();
        if (currentText == null) {
            currentText = "";
        }
        if (currentText.length() < max) {
            tv_client_no.setText(currentText.toString() + digit);
        } else {
            showMaxLengthReached();
        }
    }

    @Override
    public void onClick(View v) {
        // Any button press counts as activity and restarts the countdown from the configured
        // timeout.
        startCount = SPUtils.getInstance().getInt("PAY_TIMEOUT", 30);
        switch (v.getId()) {
            case R.id.btn_0: {
                appendDigit("0");
                break;
            }
            case R.id.btn_1: {
                appendDigit("1");
                break;
            }
            case R.id.btn_2: {
                appendDigit("2");
                break;
            }
            case R.id.btn_3: {
                appendDigit("3");
                break;
            }
            case R.id.btn_4: {
                appendDigit("4");
                break;
            }
            case R.id.btn_5: {
                appendDigit("5");
                break;
            }
            case R.id.btn_6: {
                appendDigit("6");
                break;
            }
            case R.id.btn_7: {
                appendDigit("7");
                break;
            }
            case R.id.btn_8: {
                appendDigit("8");
                break;
            }
            case R.id.btn_9: {
                appendDigit("9");
                break;
            }
            case R.id.btn_accept: {
                // Any exception in building or sending the request, including a null record, is
                // caught below and only printed, so no request is sent.
                try {
                    // Next local receipt number for the current mode; it is passed only to the
                    // call below.
                    long receiptNo = TextUtils.getTaxNo(type);
                    ruc = tv_client_no.getText().toString();
                    // A receipt may be submitted without a DNI, so the default value is used; an
                    // invoice must have a RUC.
                    if (type == 2 && TextUtils.isEmpty(ruc)) {
                        // Use default value...
                        ruc = "00000000";
                    }
                    if (!TextUtils.isEmpty(ruc)) {
                        // Null plate or card number become empty strings so the note never
                        // contains "null".
                        String plate = record.getPlate() != null ? record.getPlate() : "";
                        String cardNo = record.getCardNo() != null ? record.getCardNo() : "";
                        String note = "Parking Car:" + plate + " " + cardNo;
                        PeruInvoiceAPI.receiptData(type, receiptNo, ruc, record.getTime(), record.getAmount(), record.getTaxMoney(), note);

                        InvoiceInputParam invoiceInputParam = new InvoiceInputParam();
                        invoiceInputParam.setBuyerId(ruc);
                        // The mode value 1 or 2 is sent directly as the document type code.
                        invoiceInputParam.setDocumentTypeCode(type);
                        // The buyer name is what the label shows from a successful payer lookup,
                        // sent only when that lookup was for the number being submitted.
                        invoiceInputParam.setBuyerName(cacheTaxPayer != null && ruc.equalsIgnoreCase(cacheTaxPayer.getTaxPayerId()) ? buyer_name.getText().toString() : "");
                        // The address is added only when the cached lookup is for the same number,
                        // compared ignoring case, and the address is not blank.
                        if (cacheTaxPayer != null) {
                            if (ruc != null && ruc.equalsIgnoreCase(cacheTaxPayer.getTaxPayerId()) && StringUtils.isNotBlank(cacheTaxPayer.getAddress())) {
                                invoiceInputParam.setBuyerAddress(cacheTaxPayer.getAddress());
                            }
                        }
                        InvoiceIssueRequest invoiceIssueRequest = new InvoiceIssueRequest();
                        invoiceIssueRequest.setInvoiceInputParam(invoiceInputParam);
                        // The request is tied to the charge record by id, and the response is
                        // handled by InvoiceIssueResponseListener, which navigates on success.
                        invoiceIssueRequest.setChargeRecordId(record.getRecordId());
                        final RequestManager manager = new RequestManager();
                        manager.doPostInternalRequest(
                                JsonAPI.getInternalApiBaseUrl(),
                                invoiceIssueRequest,
                                new InvoiceIssueResponseListener(ReceiptActivity.this));
                    } else {
                        // 提示错误的录入
                        String tipLabel = type == 1 ? "RUC" : "DNI";
                        // Reached only for an empty RUC, since an empty DNI was replaced by the
                        // default above.
                        ToastUtils.showTaskToast(tipLabel + ", no encontrado, Ingress correctamente");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                switch (v.getId()) {
                    case R.id.btn_check_payer_info: {
                        // Clearing the cache first means a failed or empty lookup leaves no stale
                        // buyer to be attached on accept.
                        cacheTaxPayer = null;
                        TaxPayerQueryRequest taxPayerQueryRequest = new TaxPayerQueryRequest();
                        // The number is trimmed before querying; an empty input is still sent as
                        // an empty id.
                        taxPayerQueryRequest.setTaxPayerId(StringUtils.trimToEmpty(tv_client_no.getText().toString()));
                        // Invoice mode queries a corporation, receipt mode a natural person.
                        taxPayerQueryRequest.setTaxPayerTypeCode(type == 1 ? TaxPayerType.CORPORATION.getCode() : TaxPayerType.NATURAL_PERSON.getCode());
                        final RequestManager manager = new RequestManager();
                        manager.doPostInternalRequest(
                                JsonAPI.getInternalApiBaseUrl(),
                                taxPayerQueryRequest,
                                new BuyerInfoQueryResponseListener(ReceiptActivity.this));
                        break;
                    }
                    case R.id.btn_del: {
                        String mCurrentText = tv_client_no.getText().toString();
                        // Removes the last character; on an empty input nothing changes.
                        if (mCurrentText.length() > 0) {
                            mCurrentText = mCurrentText.substring(0, mCurrentText.length() - 1);
                            tv_client_no.setText(mCurrentText);
                        }
                        break;
                    }
                    case R.id.btn_invoice: {
                        // The button of the active mode is disabled, which marks the selection and
                        // stops re-selecting it.
                        btn_receipt.setEnabled(true);
                        btn_invoice.setEnabled(false);
                        tv_tips_guide.setText(R.string.tips_input_ruc);
                        // clear content
                        tv_client_no.setText("");
                        // set current type value
                        type = 1;
                        break;
                    }
                    case R.id.btn_receipt: {
                        btn_receipt.setEnabled(false);
                        btn_invoice.setEnabled(true);
                        tv_tips_guide.setText(R.string.tips_input_dni);
                        // clear content
                        tv_client_no.setText("");

                        type = 2;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Passes the record, which already holds the updated ext data, plus the invoice result, which
     * may be null, then finishes so going back does not return to this screen.
     */
    private void toPayResultActivity(InvoiceResult invoiceResult) {
        Intent intent = new Intent(ReceiptActivity.this, PayResultActivity.class);
        intent.putExtra("record", record);
        intent.putExtra(UiKeys.EXTRA_INVOICE_RESULT, invoiceResult);
        startActivity(intent);
        finish();
    }

    /**
     * Returns null when extData is null, is not a JSON object, or has no "printData". Parse errors are
     * swallowed.
     */
    private String getPrintData(String extData) {
        // Get print data
        String printData = null;
        // Used when ext data is rebuilt, so print data already stored on the record survives the
        // overwrite.
        try {
            if (extData != null) {
                JSONObject extJson = JSONObject.parseObject(extData);
                if (extJson != null) {
                    printData = extJson.getString("printData");
                }
            }
        } catch (Exception e) {
        }
        return printData;
    }

    /**
     * handle the ticket record submit response
     */
    private class ReceiptResponeListener extends BaseHttpListener<JSONObject> {

        long taxNo;
        int type;

        public ReceiptResponeListener(Activity activity, long taxNo, int type) {
            super(activity);

            this.taxNo = taxNo;
            this.type = type;
        }

        @Override
        public void onStart() {
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(JSONObject res) {
            if (res != null) {
                Logcat.sendLog(getTAG(), res.toJSONString());
                String resCode = res.getString("codigoRespuesta");
                if ("0".equalsIgnoreCase(resCode)) {
                    // Update TAXNO for local settings
                    String key = "taxNo";
                    // Keep the unique value
                    if (type != 1) {
                        key = "personalTaxNo";
                    }
                    SPUtils.getInstance().putLong(key, taxNo + 1);

                    // Parse values
                    JSONObject jsonObject = PeruInvoiceAPI.readRegistrationNameXml(res.getString("tramaXmlFirmado"));

                    jsonObject.put("type", type);
                    jsonObject.put("customerRUC", ReceiptActivity.this.ruc);
                    jsonObject.put("customerName", res.getString("razonSocialCliente"));
                    jsonObject.put("customerAddress", res.getString("direccionCliente"));

                    String printData = getPrintData(record.getExtData());
                    if (!TextUtils.isEmpty(printData)) {
                        jsonObject.put("printData", printData);
                    }

                    record.setExtData(jsonObject.toJSONString());

                    toPayResultActivity(null);
                } else {
                    // Fix TAXNO for local settings
                    String messageType = res.getString("messageType");
                    if ("02".equalsIgnoreCase(messageType)) {
                        String key = "taxNo";
                        // Keep the unique value
                        if (type != 1) {
                            key = "personalTaxNo";
                        }

                        SPUtils.getInstance().putLong(key, taxNo + 1);
                    }
                    String tipLabel = type == 1 ? "RUC" : "DNI";
                    ToastUtils.showTaskToast(tipLabel + ", no encontrado, Ingress correctamente");
                }
            }
        }

        @Override
        public void onCompleted() {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onFail() {
        }
    }

    public class UpdateTaxNoResponeListener extends BaseHttpListener<SelfpayChargeResultBean> {

        public UpdateTaxNoResponeListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            // 显示loading
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(SelfpayChargeResultBean res) {
        }

        @Override
        public void onCompleted() {
            // 隐藏loading
            loadingView.setVisibility(View.GONE);
            toPayResultActivity(null);
        }

        @Override
        public void onFail() {
        }
    }

    @Override
    public String getTAG() {
        return "ReceiptActivity";
    }

    @Override
    public boolean isEventable() {
        return true;
    }

    // 开票结果处理
    private class InvoiceIssueResponseListener extends InternalApiResponseListener<ApiResponse<InvoiceRecord>> {

        public InvoiceIssueResponseListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            // 显示loading
            loadingText.setText(ResourcesUtils.getString(R.string.tips_loading));
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(ApiResponse<InvoiceRecord> data) {
            // A null data object means no invoice was returned; the user gets a toast and stays on
            // this screen.
            InvoiceRecord invoiceRecord = data.getData();
            if (invoiceRecord != null) {
                // write the invoice no to local record
                synchronized (invoiceIsusseLock) {
                    // Long.parseLong throws on a non-numeric or null invoice id, so the id must be
                    // a decimal number.
                    record.setTaxNo(Long.parseLong(invoiceRecord.getInvoiceId()));
                }
                // The record's ext data is replaced as a whole; only printData is carried over
                // from the old value.
                JSONObject jsonExt = new JSONObject();
                // The type stored here is the activity's current mode (1 or 2), not the invoice
                // type returned by the server.
                jsonExt.put("type", type);
                jsonExt.put("supplierRUC", invoiceRecord.getSellerId());
                jsonExt.put("customerRUC", invoiceRecord.getBuyerId());
                jsonExt.put("customerName", invoiceRecord.getBuyerName());
                jsonExt.put("customerAddress", invoiceRecord.getBuyerAddress());
                String printData = getPrintData(record.getExtData());
                if (!TextUtils.isEmpty(printData)) {
                    jsonExt.put("printData", printData);
                }
                record.setExtData(jsonExt.toJSONString());
                // The conversion below builds the result that the pay result screen receives.
                toPayResultActivity(of(invoiceRecord));
            } else {
                ToastUtils.showTaskToast("invoice result is empty");
            }
        }

        @Override
        public void onFail(ApiError apiError) {
            // The server's error message is shown when present; otherwise a generic text, and the
            // screen stays open so the user can retry.
            String errMsg = "Unknown Error";
            if (apiError != null && StringUtils.isNotBlank(apiError.getErrorMessage())) {
                errMsg = apiError.getErrorMessage();
            }
            ToastUtils.showTaskToast(errMsg);
        }

        @Override
        public void onComplete() {
            // 隐藏loading
            loadingView.setVisibility(View.GONE);
        }

        /**
         * Copies the record through a JSON round trip, which fills the result's fields with
         * matching names, then sets those whose names differ explicitly.
         */
        private InvoiceResult of(InvoiceRecord invoiceRecord) {
            InvoiceResult invoiceResult = null;

            try {
                invoiceResult = JSONObject.parseObject(JSON.toJSONString(invoiceRecord), InvoiceResult.class);
            } catch (Exception e) {
                ToastUtils.showTaskToast("Invoice Data Convert Error");
                Logcat.e("InvoiceRecord to InvoiceResult error", e.getMessage());
            }
            invoiceResult.setInvoiceId(invoiceRecord.getInvoiceId());
            invoiceResult.setInvoiceNoPrefix(invoiceRecord.getInvoiceNoPrefix());
            // Success is true only when the record's status equals the INVOICED code; any other
            // status still reaches the result screen, but as not successful.
            invoiceResult.setSuccess(invoiceRecord.getStatus() == ChargeRecordInvoiceStatus.INVOICED.getCode());
            invoiceResult.setDocumentTypeCode(invoiceRecord.getInvoiceType());
            // The taxable amount is reported as the paid amount.
            invoiceResult.setPaidAmount(invoiceRecord.getAmountTaxable());
            invoiceResult.setTaxRate(invoiceRecord.getTaxRate());
            invoiceResult.setTaxAmount(invoiceRecord.getTaxAmount());
            invoiceResult.setTaxNoStr(invoiceRecord.getInvoiceNo());
            invoiceResult.setTaxNoPrefix(invoiceRecord.getInvoiceNoPrefix());
            invoiceResult.setAmountExcludeTax(invoiceRecord.getAmountExcludeTax());
            invoiceResult.setCustomerCode(invoiceRecord.getBuyerId());
            invoiceResult.setCustomerName(invoiceRecord.getBuyerName());
            invoiceResult.setCustomerAddress(invoiceRecord.getBuyerAddress());
            invoiceResult.setSupplierCode(invoiceRecord.getSellerId());
            invoiceResult.setSupplierName(invoiceRecord.getSellerName());
            // The provider code is mapped to its enum through resolve.
            invoiceResult.setInvoiceProviderType(InvoiceProviderType.resolve(invoiceRecord.getInvoiceProviderCode()));
            invoiceResult.setSummaryValue(invoiceRecord.getSummeryValue());

            return invoiceResult;
        }

    }

    // 查询购买方信息
    private class BuyerInfoQueryResponseListener extends InternalApiResponseListener<ApiResponse<TaxPayer>> {

        public BuyerInfoQueryResponseListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(ApiResponse<TaxPayer> data) {
            // The cache is replaced even with null, so a lookup that finds nobody leaves no buyer
            // to attach on accept.
            TaxPayer taxPayer = data.getData();
            cacheTaxPayer = taxPayer;
            if (taxPayer != null) {
                // A blank name leaves the label with whatever text it had before.
                if (StringUtils.isNotBlank(taxPayer.getName())) {
                    buyer_name.setText(taxPayer.getName());
                }
            }
        }

        @Override
        public void onFail(ApiError apiError) {
            // On failure the cache stays null from the click handler and the error text, or a
            // generic one, is shown.
            String errMsg = "Unknown Error";
            if (apiError != null && StringUtils.isNotBlank(apiError.getErrorMessage())) {
                errMsg = apiError.getErrorMessage();
            }
            ToastUtils.showTaskToast(errMsg);
        }

        @Override
        public void onComplete() {
        }

    }
}
