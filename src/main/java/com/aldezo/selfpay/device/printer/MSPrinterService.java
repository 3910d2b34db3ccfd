/*
 * Drives a receipt printer from an Android bound service. onCreate reads the saved settings,
 * builds either a KPNetPrinter or a serial BaseSerialDevice on the configured port and baud rate,
 * and starts it. Callers bind through MyBinder to reach the print methods. Each print method
 * streams a receipt as a sequence of device.send calls, with text lines encoded using the shared
 * charsetName field and fixed byte sends between them, and calls printFlush only when
 * printer_model is 1. Labels, prefixes and rule widths are read from SPUtils on every print, so a
 * settings change shows on the next receipt. Printer replies arrive as CmdEvent posts on EventBus,
 * which the service listens to from onCreate until onDestroy.
 */
package com.aldezo.selfpay.device.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.bean.DocumentType;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.device.BaseSerialDevice;
import com.aldezo.selfpay.device.CashDenom;
import com.aldezo.selfpay.device.CmdEvent;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.http.internal.InvoiceResult;
import com.aldezo.selfpay.service.PayState;
import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Constants;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.StringUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds one printer device for its whole lifetime. Print methods assume onCreate has already run,
 * because device is only assigned there or in restartDevice and the print methods use it without a
 * null check.
 */
public class MSPrinterService extends Service {
    private static final String TAG = "MSPrinterService";
    /**
     * Cached in onCreate. Value 1 selects the network printer and adds a printFlush after each
     * receipt; any other value uses the serial device. Print methods branch on this cached copy,
     * not on the current setting.
     */
    private int printer_model = 0;

    /**
     * Either a KPNetPrinter or a BaseSerialDevice. restartDevice replaces it on the serial path,
     * and onDestroy stops it.
     */
    private BaseSerialDevice device;

    /**
     * Language setting cached in onCreate. Value 2 switches the text encoding, and values 2 or 3
     * add extra preamble sends to charge receipts and printData on the network model.
     */
    private int lan = 0;

    /**
     * Initialised before portName because Java runs field initialisers in declaration order, and
     * portName indexes into this array.
     */
    private String[] ports = ResourcesUtils.getStringArray(R.array.ports);

    /**
     * Uses the saved port_printer index, which defaults to 7. An index outside the ports array
     * throws while the service object is being constructed. The value is fixed at construction, so
     * restartDevice reopens the same port.
     */
    private String portName = ports[SPUtils.getInstance().getInt("port_printer", 7)];

    /**
     * Only baudRate is reloaded from settings. Data bits, stop bits and parity keep these values
     * for every serial device created here.
     */
    private int baudRate = 9600;
    private int dateBit = 8;
    private int stopBits = 1;
    private int parity = 0;

    /**
     * Encoding for every text line sent to the printer. onCreate switches it to Windows-874 when
     * the language setting is 2; otherwise UTF-8 is kept.
     */
    private String charsetName = "utf-8";

    public MSPrinterService() {
    }

    /**
     * Local binder: onBind hands out this object, so a client in the same process can call
     * getService and then call the print methods directly.
     */
    public class MyBinder extends Binder {
        public MSPrinterService getService() {
            return MSPrinterService.this;
        }
    }

    /**
     * Fixes the printer model, device, baud rate and encoding once per service instance. Later
     * setting changes only take effect through restartDevice or a new service.
     */
    @Override
    public void onCreate() {
        // Registered first so that CmdEvent posts reach onCmdEvent. onDestroy unregisters, which
        // keeps the subscription matched to the service lifetime.
        EventBus.getDefault().register(this);
        printer_model = SPUtils.getInstance().getInt("printer_model", 0);

        // The network model needs no port settings. Every other model value builds a serial device
        // from portName and the saved baud-rate index.
        if (printer_model == 1) {
            device = new KPNetPrinter();
            device.start();
        } else {
            int baudrate_idx = SPUtils.getInstance().getInt("printer_baudrate", 0);
            // The saved printer_baudrate is an index into SPUtils.BAUDRATE, and the entry is
            // parsed to an int. For example, if entry 0 is "9600", baudRate becomes 9600. An
            // out-of-range index or a non-numeric entry throws and aborts onCreate before the
            // language is read.
            baudRate = Integer.parseInt(SPUtils.BAUDRATE[baudrate_idx]);
            device = new BaseSerialDevice(DeviceType.PRINTER_MS.code(), portName, baudRate, dateBit, stopBits, parity);
            device.start();
        }
        // Read after the device has started. The encoding switch below only affects later sends,
        // and onCreate itself sends nothing.
        lan = SPUtils.getInstance().getInt("LANGUAGE", Constants.DEFAULT_LAN);
        if (lan == 2) {
            charsetName = "Windows-874";
        }
        // super.onCreate runs last, after the subscription and device are already set up.
        super.onCreate();
    }

    /**
     * Delivered on the main thread. Only events tagged with the MS printer device type are
     * handled, and only once a device exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCmdEvent(CmdEvent cmdEvent) {
        if (cmdEvent != null && cmdEvent.getDeviceType() == DeviceType.PRINTER_MS.code() && device != null) {
            Logcat.d(TAG, "" + ByteUtils.printArrayByte(cmdEvent.getData()) + "]");

            // Reads index 0 without checking the length, so an event with empty data throws here.
            // When that first byte equals 0x31, the app plays its voice prompt once.
            if (cmdEvent.getData()[0] == 0x31) {
                BaseApplication.getInstance().playVoiceOnce();
            }
        }
    }

    /**
     * Rebuilds the serial connection with a freshly read baud rate. The old device is stopped
     * first so its port is released before it is reopened; portName is not reread. The local
     * printer_model reads the current setting, but the field keeps its onCreate value. When the
     * setting is 1, nothing is restarted.
     */
    public void restartDevice() {
        int printer_model = SPUtils.getInstance().getInt("printer_model", 0);
        if (printer_model != 1) {
            if (device != null) {
                device.stop();
            }
            int baudrate_idx = SPUtils.getInstance().getInt("printer_baudrate", 0);
            baudRate = Integer.parseInt(SPUtils.BAUDRATE[baudrate_idx]);
            device = new BaseSerialDevice(DeviceType.PRINTER_MS.code(), portName, baudRate, dateBit, stopBits, parity);
            device.start();
        }
    }

    /**
     * Returns the same binder instance for every bind, so all clients share this one service and
     * its device.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns the default result from Service, so the device keeps running after clients unbind
     * until the service is destroyed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Created along with the service instance. It is declared after the methods but is initialised
     * at construction like the other fields.
     */
    private MyBinder binder = new MyBinder();

    /**
     * 加钞
     */
    public void printAddMoney(CashDenom cashDenom, double[] money) {
        // The whole slip is sent inside one try. An exception part-way through, for example from
        // getBytes or device.send, is only printed, so lines already sent stay on the printer with
        // no closing section and no flush.
        try {
            // Returns before any output when there is no denomination data or the computed total
            // is zero or less, so an empty cash-in slip is never printed.
            if (cashDenom == null || cashDenom.getAmount(money) <= 0) {
                return;
            }
            // The width setting picks between two rule lengths: value 1 uses the shorter star
            // line, and any other value keeps the long one.
            byte[] starLine = "******************************************".getBytes(charsetName);
            int width = SPUtils.getInstance().getInt("printer_width", 0);
            if (width == 1) {
                starLine = "*****************************".getBytes(charsetName);
            }
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            // The header shows the saved device name and the operator currently held by the
            // application instance.
            String deviceName = " Device: " + SPUtils.getInstance().getString("deviceName", "Selfpay Station");
            device.send(deviceName.getBytes(charsetName));
            device.send(new byte[]{});
            String operatorName = " Operator: " + BaseApplication.getInstance().operator;
            device.send(operatorName.getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send("Denomination   count    amount".getBytes(charsetName));
            device.send(new byte[]{});

            // One row per denomination index, pairing money[i] with cashDenom.getByIndex(i).
            // amount2Byte returns null when either value is zero or less, so those denominations
            // are left out entirely rather than printed as zero rows.
            if (money != null && money.length > 0) {
                for (int i = 0; i < money.length; i++) {
                    byte[] moneyData = amount2Byte(money[i], cashDenom.getByIndex(i));
                    if (moneyData != null) {
                        device.send(moneyData);
                        device.send(new byte[]{});
                    }
                }
            }
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            // The footer total comes from cashDenom.getAmount(money) and cashDenom.getNumber(). It
            // is computed by CashDenom, not summed from the rows printed above.
            byte[] totalData = totalAmount2Byte(cashDenom.getAmount(money), cashDenom.getNumber());
            device.send(totalData);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            String date = DateUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss");
            device.send(date.getBytes(charsetName));
            device.send(new byte[]{});
            device.send("Make up money receipt".getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            // Only the network printer gets printFlush; the serial model receives no flush call.
            if (printer_model == 1) {
                device.printFlush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取钞
     */
    public void printTakeMoney(CashDenom cashDenom, double[] money) {
        // Same guards, header, rows and totals as printAddMoney; only the closing title differs.
        try {
            if (cashDenom == null || cashDenom.getAmount(money) <= 0) {
                return;
            }
            byte[] starLine = "******************************************".getBytes(charsetName);
            int width = SPUtils.getInstance().getInt("printer_width", 0);
            if (width == 1) {
                starLine = "*****************************".getBytes(charsetName);
            }
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            String deviceName = " Device: " + SPUtils.getInstance().getString("deviceName", "Selfpay Station");
            device.send(deviceName.getBytes(charsetName));
            device.send(new byte[]{});
            String operatorName = " Operator: " + BaseApplication.getInstance().operator;
            device.send(operatorName.getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send("Denomination   count    amount".getBytes(charsetName));
            device.send(new byte[]{});

            if (money != null && money.length > 0) {
                for (int i = 0; i < money.length; i++) {
                    // Rows where either the amount or the count is zero or less are skipped,
                    // exactly as in the cash-in slip.
                    byte[] moneyData = amount2Byte(money[i], cashDenom.getByIndex(i));
                    if (moneyData != null) {
                        device.send(moneyData);
                        device.send(new byte[]{});
                    }
                }
            }
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            byte[] totalData = totalAmount2Byte(cashDenom.getAmount(money), cashDenom.getNumber());
            device.send(totalData);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            String date = DateUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss");
            device.send(date.getBytes(charsetName));
            device.send(new byte[]{});
            device.send("Take money receipt".getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            // The flush decision uses the printer_model cached at onCreate.
            if (printer_model == 1) {
                device.printFlush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取钞
     */
    public void printTakeMoney(CashDenom cashDenom, CashDenom changeCashDenom, double[] money) {
        // Take-money slip that can also list what remains in the change box. The first part
        // matches the two-argument version; the extra section depends on changeCashDenom.
        try {
            if (cashDenom == null || cashDenom.getAmount(money) <= 0) {
                return;
            }
            byte[] starLine = "******************************************".getBytes(charsetName);
            // The dash rule is only used in the change box section here. It follows the same width
            // setting as the star rule.
            byte[] dashLine = "------------------------------------------".getBytes(charsetName);
            int width = SPUtils.getInstance().getInt("printer_width", 0);
            if (width == 1) {
                starLine = "*****************************".getBytes(charsetName);
            }
            if (width == 1) {
                dashLine = "-----------------------------".getBytes(charsetName);
            }
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            String deviceName = " Device: " + SPUtils.getInstance().getString("deviceName", "Selfpay Station");
            device.send(deviceName.getBytes(charsetName));
            device.send(new byte[]{});
            String operatorName = " Operator: " + BaseApplication.getInstance().operator;
            device.send(operatorName.getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send("Denomination   count    amount".getBytes(charsetName));
            device.send(new byte[]{});

            if (money != null && money.length > 0) {
                for (int i = 0; i < money.length; i++) {
                    byte[] bytes = amount2Byte(money[i], cashDenom.getByIndex(i));
                    if (bytes != null) {
                        device.send(bytes);
                        device.send(new byte[]{});
                    }
                }
            }

            device.send(starLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            byte[] totalData = totalAmount2Byte(cashDenom.getAmount(money), cashDenom.getNumber());
            device.send(totalData);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(starLine);

            // The section appears only when the change box reports a positive count. It reuses the
            // same money array, so row i pairs money[i] with changeCashDenom's count at index i.
            // For example, money[i] = 10 with a change count of 4 prints 10, 4 and 40, each
            // formatted by TextUtils.formatDouble.
            if (changeCashDenom != null && changeCashDenom.getNumber() > 0) {
                device.send(new byte[]{});
                device.send(new byte[]{});
                device.send("Change box remaining".getBytes(charsetName));
                device.send(new byte[]{});
                device.send("Denomination   count    amount".getBytes(charsetName));
                device.send(new byte[]{});

                if (money != null && money.length > 0) {
                    for (int i = 0; i < money.length; i++) {
                        byte[] moneyData = amount2Byte(money[i], changeCashDenom.getByIndex(i));
                        if (moneyData != null) {
                            device.send(moneyData);
                            device.send(new byte[]{});
                        }
                    }
                }
                device.send(dashLine);
                device.send(new byte[]{});
                // The change box total is computed by changeCashDenom against the same money array
                // that the taken cash used.
                byte[] totalData2 = totalAmount2Byte(changeCashDenom.getAmount(money), changeCashDenom.getNumber());
                device.send(totalData2);
                device.send(new byte[]{});
                device.send(starLine);
            }

            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            // Date and title close the slip whether or not the change box section was printed.
            String date = DateUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss");
            device.send(date.getBytes(charsetName));
            device.send(new byte[]{});
            device.send("Take money receipt".getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            if (printer_model == 1) {
                device.printFlush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one table row: the formatted amount, spaces, the count, spaces, then amount times
     * count. Each padding loop compares i with a fixed bound minus the current buffer length, and
     * the buffer grows inside the loop, so the number of spaces depends on how long the text
     * before it is. Returns null for non-positive inputs or an unsupported charset, and callers
     * skip null rows.
     */
    private byte[] amount2Byte(double amout, int number) {
        if (amout <= 0 || number <= 0) {
            return null;
        }
        try {
            StringBuffer sBuffer = new StringBuffer();

            sBuffer.append(TextUtils.formatDouble(amout));
            for (int i = 0; i < 26 - sBuffer.length(); i++) {
                sBuffer.append(" ");
            }
            sBuffer.append(number);
            for (int i = 0; i < 30 - sBuffer.length(); i++) {
                sBuffer.append(" ");
            }
            // Line total. For example, amout 20 and number 3 gives 60, which formatDouble then
            // renders.
            double total = amout * number;
            sBuffer.append(TextUtils.formatDouble(total));
            // Encoded with the current charsetName, so rows match the encoding of the surrounding
            // lines.
            return sBuffer.toString().getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same layout as amount2Byte, but the row starts with the Total: label, followed by the count
     * and the amount. There is no zero check, so a zero total still prints. Returns null only when
     * charsetName is unsupported, and callers send the result as returned.
     */
    private byte[] totalAmount2Byte(double amount, int number) {
        try {
            StringBuffer sBuffer = new StringBuffer();
            sBuffer.append("Total:");
            for (int i = 0; i < 24 - sBuffer.length(); i++) {
                sBuffer.append(" ");
            }
            sBuffer.append(number);
            for (int i = 0; i < 30 - sBuffer.length(); i++) {
                sBuffer.append(" ");
            }
            // The amount goes through formatDouble, just like the per-row totals.
            sBuffer.append(TextUtils.formatDouble(amount));
            return sBuffer.toString().getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Prints the parking payment receipt in this order: optional title lines; an invoice header
     * when the currency is PEN and invoiceResult exists; record details; amounts; footer; optional
     * card or conversion lines; print time and title; and, for PEN invoices, a QR block. Each
     * labelled line is printed only if its label setting is non-empty, so clearing a label in
     * settings removes that line. A null record returns silently.
     */
    public void printChargeReceipt(ChargeRecord chargeRecord, InvoiceResult invoiceResult) {
        if (chargeRecord == null) {
            return;
        }
        try {
            // Width setting 1 selects the shorter star and dash rules.
            byte[] starLine = "******************************************".getBytes(charsetName);
            byte[] dashLine = "------------------------------------------".getBytes(charsetName);
            int width = SPUtils.getInstance().getInt("printer_width", 0);
            if (width == 1) {
                starLine = "*****************************".getBytes(charsetName);
            }
            if (width == 1) {
                dashLine = "-----------------------------".getBytes(charsetName);
            }

            // The preamble sends depend on the cached printer_model and lan values, so they stay
            // fixed for the life of the service.
            device.send(new byte[]{});
            if (printer_model == 1) {
                if (lan == 2) {
                    device.send(new byte[]{});
                    charsetName = "";
                } else if (lan == 3) {
                    device.send(new byte[]{});
                    charsetName = "";
                }
            }
            device.send(new byte[]{});
            // Up to five header lines, read from ticketTitleInfo and then keys 1 to 4. A missing
            // or empty value skips that line without leaving a gap.
            String ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo1", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo2", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo3", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo4", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }

            // The currency setting decides the amount layout below, and whether the PEN invoice
            // sections, the amount-in-words line and the QR block appear.
            int currency = SPUtils.getInstance().getInt("currency_symbol", 0);
            String remarks = chargeRecord.getExtData();
            // Defaults to the INVOICE code when there is no invoiceResult. This value picks the QR
            // document type further down.
            int kind_type = DocumentType.INVOICE.getCode();
            if (null != invoiceResult) {
                kind_type = invoiceResult.getDocumentTypeCode();
            }
            // PEN invoice header: the supplier code, a rule, then the document title chosen from
            // the type field of the record's ext data JSON. Any failure, such as ext data that is
            // not JSON, silently abandons the rest of this header through the empty catch, and
            // printing continues after it.
            if (currency == Currency.PEN.code() && invoiceResult != null) {
                try {
                    int input_type = JSONObject.parseObject(remarks).getIntValue("type");
                    String taxPrefix = invoiceResult.getSupplierCode();
                    device.send(("" + taxPrefix).getBytes(charsetName));
                    device.send(new byte[]{});
                    device.send(new byte[]{});
                    if (printer_model == 0) {
                        device.send(new byte[]{});
                    } else {
                        device.send(new byte[]{});
                    }
                    device.send(dashLine);
                    device.send(new byte[]{});
                    device.send(new byte[]{});
                    device.send(new byte[]{});
                    String invoiceNo = invoiceResult.getInvoiceId();
                    // The document number is the tax number prefix, a dash and the invoice id. For
                    // example, prefix AB1 and id 123 give AB1-123.
                    String invoiceName = invoiceResult.getTaxNoPrefix() + "-" + invoiceNo;
                    // Type 1 prints the FACTURA title and type 2 the BOLETA title, each followed
                    // by the document number. Any other value prints RECEIPT with no number.
                    if (input_type == 1) {
                        device.send("FACTURA ELECTRONICA".getBytes(charsetName));
                        device.send(new byte[]{});
                        device.send(invoiceName.getBytes(charsetName));
                        device.send(new byte[]{});
                    } else if (input_type == 2) {
                        device.send("BOLETA ELECTRONICA".getBytes(charsetName));
                        device.send(new byte[]{});
                        device.send(invoiceName.getBytes(charsetName));
                        device.send(new byte[]{});
                    } else {
                        device.send("RECEIPT".getBytes(charsetName));
                        device.send(new byte[]{});
                    }
                } catch (Exception e) {
                }
            }
            // This separator is sent for every receipt, whether or not the PEN header above was
            // printed.
            device.send(new byte[]{});
            if (printer_model == 0) {
                device.send(new byte[]{});
            } else {
                device.send(new byte[]{});
            }
            device.send(starLine);
            device.send(new byte[]{});
            // The serial number line appears only when the keySn label is set. It joins the label,
            // the saved snPrefix and the order number.
            String keySn = SPUtils.getInstance().getString("keySn", "");
            if (!TextUtils.isEmpty(keySn)) {
                String line = keySn + ": " + SPUtils.getInstance().getString("snPrefix", "") + chargeRecord.getOrderNo();
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // Starts as the saved taxPrefix and is replaced for PEN invoices below. It feeds the
            // tax number line.
            String taxPrefix = SPUtils.getInstance().getString("taxPrefix", "");

            // Customer block for PEN invoices. input_type is declared outside the try so that the
            // prefix choice after it still runs when parsing fails; in that case it stays 0.
            if (currency == Currency.PEN.code() && invoiceResult != null) {
                int input_type = 0;
                try {
                    input_type = JSONObject.parseObject(remarks).getIntValue("type");
                    String customerCode = invoiceResult.getCustomerCode();
                    String customerName = invoiceResult.getCustomerName();
                    String customerAddress = invoiceResult.getCustomerAddress();

                    // The name line is printed with a dash placeholder when the customer name is
                    // empty, as long as its label is set.
                    String customerNameTip = SPUtils.getInstance().getString("keyTaxCustomerName", "");
                    if (!TextUtils.isEmpty(customerNameTip)) {
                        if (!TextUtils.isEmpty(customerName)) {
                            device.send((customerNameTip + ": " + customerName).getBytes(charsetName));
                        } else {
                            device.send((customerNameTip + ": -").getBytes(charsetName));
                        }
                        device.send(new byte[]{});
                    }

                    // The address line has a fixed label and is left out when there is no address.
                    if (!TextUtils.isEmpty(customerAddress)) {
                        device.send(("Direcci\u00f3n: " + customerAddress).getBytes(charsetName));
                        device.send(new byte[]{});
                    }
                    // Without a customer code, only the label is printed. Both branches below
                    // print the same text for invoices and for other documents.
                    String customerCodeTip = SPUtils.getInstance().getString("keyTaxCustomerRUC", "DOC. IDENITDAD");
                    if (!TextUtils.isEmpty(customerCodeTip)) {
                        if (!TextUtils.isEmpty(customerCode)) {
                            if (kind_type == DocumentType.INVOICE.getCode()) {
                                device.send((customerCodeTip + ": " + "" + customerCode).getBytes(charsetName));
                            } else {
                                device.send((customerCodeTip + ": " + "" + customerCode).getBytes(charsetName));
                            }
                        } else {
                            device.send((customerCodeTip + "").getBytes(charsetName));
                        }
                        device.send(new byte[]{});
                    }
                } catch (Exception e) {
                }
                // Type 1 uses the company taxPrefix. Any other type, including the 0 left by a
                // parse failure, uses personalTaxPrefix. A dash is appended in both cases.
                if (input_type == 1) {
                    taxPrefix = SPUtils.getInstance().getString("taxPrefix", "") + "-";
                } else {
                    taxPrefix = SPUtils.getInstance().getString("personalTaxPrefix", "") + "-";
                }
            }

            String tax = SPUtils.getInstance().getString("", "");
            if (!TextUtils.isEmpty(tax)) {
                String line = tax + ": " + taxPrefix + TextUtils.parseTaxNo(chargeRecord.getTaxNo());
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // The card and plate lines need both a non-empty label and a non-empty value. Null
            // values on the record are treated as empty.
            String cardNoTips = SPUtils.getInstance().getString("keyCardNo", "Ticket No.");
            String cardNo = "";
            if (chargeRecord.getCardNo() != null) {
                cardNo = chargeRecord.getCardNo();
            }
            if (!TextUtils.isEmpty(cardNoTips) && !TextUtils.isEmpty(cardNo)) {
                String line = cardNoTips + ": " + cardNo;
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            String plateTips = SPUtils.getInstance().getString("keyPlate", "Plate No.");
            String plate = "";
            if (chargeRecord.getPlate() != null) {
                plate = chargeRecord.getPlate();
            }
            if (!TextUtils.isEmpty(plateTips) && !TextUtils.isEmpty(plate)) {
                String line = plateTips + ": " + plate;
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            // The charge type is turned into text by TextUtils.chargeType, and the line is printed
            // whenever its label is set.
            String chargeTypeTip = SPUtils.getInstance().getString("keyChargeType", "Charge Type");
            if (!TextUtils.isEmpty(chargeTypeTip)) {
                String line = chargeTypeTip + ": " + TextUtils.chargeType(chargeRecord.getChargeType());
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            // The pay type line is printed only when Constants.CUSTOM is 1, whatever the settings
            // hold.
            if (Constants.CUSTOM == 1) {
                String chargeMode = SPUtils.getInstance().getString("keyPayType", "Pay Type");
                if (!TextUtils.isEmpty(chargeMode)) {
                    String line = chargeMode + ": " + chargeRecord.getChargeMode();
                    device.send(line.getBytes(charsetName));
                    device.send(new byte[]{});
                }
            }

            // The payment device line always shows the saved device name, not a field of the
            // record.
            String paydeviceTip = SPUtils.getInstance().getString("keyPaymentDevice", "Payment Device");
            if (!TextUtils.isEmpty(paydeviceTip)) {
                String line = paydeviceTip + ": " + SPUtils.getInstance().getString("deviceName", "Selfpay Station");
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            String enterTimeTip = SPUtils.getInstance().getString("keyEntryTime", "Entry Time");
            if (!TextUtils.isEmpty(enterTimeTip)) {
                // Entry and payment times both use dd/MM/yyyy HH:mm:ss, for example 05/03/2024
                // 14:07:09.
                String line = enterTimeTip + ": " + DateUtils.format(chargeRecord.getInTime(), "dd/MM/yyyy HH:mm:ss");
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            String payTimeTip = SPUtils.getInstance().getString("keyPayTime", "Payment Time");
            if (!TextUtils.isEmpty(payTimeTip)) {
                String line = payTimeTip + ": " + DateUtils.format(chargeRecord.getTime(), "dd/MM/yyyy HH:mm:ss");
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            String parkingTimeTip = SPUtils.getInstance().getString("keyStayTimeLen", "Stay Time");
            if (!TextUtils.isEmpty(parkingTimeTip)) {
                // Stay time is derived by DateUtils.getParkingTimeLen from the record's entry time
                // and payment time.
                String timeLen = DateUtils.getParkingTimeLen(chargeRecord.getInTime(), chargeRecord.getTime());
                String line = parkingTimeTip + ": " + timeLen;
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // The dash rule separates the record details from the amounts section.
            device.send(dashLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            if (printer_model == 0) {
                device.send(new byte[]{});
            } else {
                device.send(new byte[]{});
            }
            // currencyStr starts with a space. PEN lines put the currency before the amount:
            // label, colon, space, currencyStr, space, amount. Other currencies put it after the
            // amount, as in label: 12.50 followed by the currency text.
            String currencyStr = " " + SPUtils.getInstance().getString("currency", "");
            String amountTip = SPUtils.getInstance().getString("keyAmount", "Amount");
            if (!TextUtils.isEmpty(amountTip)) {
                if (currency == Currency.PEN.code()) {
                    String line = amountTip + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getNeedMoney());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = amountTip + ": " + TextUtils.formatDouble(chargeRecord.getNeedMoney()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            //Payed amount
            String payedTip = SPUtils.getInstance().getString("keyPaid", "Paid");
            if (!TextUtils.isEmpty(payedTip)) {
                if (currency == Currency.PEN.code()) {
                    String line = payedTip + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getPayedMoney());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = payedTip + ": " + TextUtils.formatDouble(chargeRecord.getPayedMoney()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            // The discount line shows the record's stored discount value, formatted like the other
            // amounts.
            String discountTip = SPUtils.getInstance().getString("keyDiscount", "Discount");
            if (!TextUtils.isEmpty(discountTip)) {
                if (currency == Currency.PEN.code()) {
                    String line = discountTip + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getDiscoutMoney());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = discountTip + ": " + TextUtils.formatDouble(chargeRecord.getDiscoutMoney()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            // The pre-tax amount line appears only if keyPreTaxAmount is set. It is the record
            // amount minus its tax money, computed with TextUtils.subtractDouble; for example,
            // 11.80 minus 1.80 gives 10.00.
            String totalTaxExclTip = SPUtils.getInstance().getString("keyPreTaxAmount", "");
            if (!TextUtils.isEmpty(totalTaxExclTip)) {
                double totalTaxExcl = TextUtils.subtractDouble(chargeRecord.getAmount(), chargeRecord.getTaxMoney());

                if (currency == Currency.PEN.code()) {
                    String line = totalTaxExclTip + ": " + currencyStr + " " + TextUtils.formatDouble(totalTaxExcl);
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = totalTaxExclTip + ": " + TextUtils.formatDouble(totalTaxExcl) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            String taxPercentTip = SPUtils.getInstance().getString("", "");
            if (!TextUtils.isEmpty(taxPercentTip)) {
                String line = taxPercentTip + ": " + TextUtils.formatDouble(SPUtils.getInstance().getFloat("", 0)) + "%";
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }

            String taxTipAll = SPUtils.getInstance().getString("", "");
            if (!TextUtils.isEmpty(taxTipAll)) {
                if (currency == Currency.PEN.code()) {
                    String line = taxTipAll + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getTaxMoney());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = taxTipAll + ": " + TextUtils.formatDouble(chargeRecord.getTaxMoney()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            String zero1Tip = SPUtils.getInstance().getString("", "");
            if (!TextUtils.isEmpty(zero1Tip)) {
                if (currency == Currency.PEN.code()) {
                    String line = zero1Tip + ": " + currencyStr + " " + 0;
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = zero1Tip + ": " + 0 + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }
            String zero2Tip = SPUtils.getInstance().getString("", "");
            if (!TextUtils.isEmpty(zero2Tip)) {
                if (currency == Currency.PEN.code()) {
                    String line = zero2Tip + ": " + currencyStr + " " + 0;
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = zero2Tip + ": " + 0 + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            String zero3Tip = SPUtils.getInstance().getString("", "");
            if (!TextUtils.isEmpty(zero3Tip)) {
                if (currency == Currency.PEN.code()) {
                    String line = zero3Tip + ": " + currencyStr + " " + 0;
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = zero3Tip + ": " + 0 + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            // The rounding line shows the record's stored rounding value as it is.
            String roundingTip = SPUtils.getInstance().getString("keyRounding", "Rounding");
            if (!TextUtils.isEmpty(roundingTip)) {
                if (currency == Currency.PEN.code()) {
                    String line = roundingTip + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getRounding());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = roundingTip + ": " + TextUtils.formatDouble(chargeRecord.getRounding()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }

            // The total line is preceded by one extra send that the other amount lines do not get.
            String totalTip = SPUtils.getInstance().getString("keyTotal", "Total");
            if (!TextUtils.isEmpty(totalTip)) {
                device.send(new byte[]{});
                if (currency == Currency.PEN.code()) {
                    String line = totalTip + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getAmount());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = totalTip + ": " + TextUtils.formatDouble(chargeRecord.getAmount()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }
            // For PEN, the amount is also printed in words through StringUtils.numeroALetrasSoles,
            // followed by a fixed payment-method line that does not depend on the record.
            if (currency == Currency.PEN.code()) {
                String strDes = "IMPORTE EN LETRAS: " + StringUtils.numeroALetrasSoles(chargeRecord.getAmount());
                device.send(strDes.getBytes(charsetName));
                device.send(new byte[]{});
                String chargeModeTip = "METODO DE PAGO: " + StringUtils.trimToEmpty("POS-Izipay");
                device.send(chargeModeTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // The change line shows the change stored on the record. That same change is then
            // subtracted in the balance below.
            String changeTip = SPUtils.getInstance().getString("keyChange", "Change");
            if (!TextUtils.isEmpty(changeTip)) {
                if (currency == Currency.PEN.code()) {
                    String line = changeTip + ": " + currencyStr + " " + TextUtils.formatDouble(chargeRecord.getChangeamount());
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = changeTip + ": " + TextUtils.formatDouble(chargeRecord.getChangeamount()) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }
            // Balance is paid minus amount, or the whole paid sum when the record is cancelled,
            // then minus change. For example, paid 20, amount 15 and change 5 give 0; a cancelled
            // record with paid 20 and change 20 also gives 0.
            String balanceTip = SPUtils.getInstance().getString("keyBalance", "Balance");
            if (!TextUtils.isEmpty(balanceTip)) {
                double balance = TextUtils.subtractDouble(chargeRecord.getPayedMoney(), chargeRecord.getAmount());
                if (chargeRecord.getPaymentstate() == PayState.CANCEL.code()) {
                    balance = chargeRecord.getPayedMoney();
                }
                balance = TextUtils.subtractDouble(balance, chargeRecord.getChangeamount());
                if (currency == Currency.PEN.code()) {
                    String line = balanceTip + ": " + currencyStr + " " + TextUtils.formatDouble(balance);
                    device.send(line.getBytes(charsetName));
                } else {
                    String line = balanceTip + ": " + TextUtils.formatDouble(balance) + currencyStr;
                    device.send(line.getBytes(charsetName));
                }
                device.send(new byte[]{});
            }
            device.send(new byte[]{});
            device.send(starLine);
            device.send(new byte[]{});
            // Up to four footer lines, read from ticketBottomInfo and then keys 1 to 3. Empty
            // values are skipped.
            String footTip = SPUtils.getInstance().getString("ticketBottomInfo", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            footTip = SPUtils.getInstance().getString("ticketBottomInfo1", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            footTip = SPUtils.getInstance().getString("ticketBottomInfo2", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            footTip = SPUtils.getInstance().getString("ticketBottomInfo3", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // For PEN, the remarks JSON can add a card line: the MSG value after a fixed prefix,
            // then the PAY_TYPE value and the last four characters of the serial. A serial shorter
            // than four characters throws inside the try after the first line has already been
            // sent.
            if (currency == Currency.PEN.code() && !TextUtils.isEmpty(chargeRecord.getRemarks())) {
                try {
                    JSONObject jsons = JSONObject.parseObject(chargeRecord.getRemarks());
                    String bank_serial = jsons.getString("");
                    String pay_type = jsons.getString("PAY_TYPE");
                    String resMsg = jsons.getString("MSG");
                    if (!TextUtils.isEmpty(bank_serial)) {
                        String strs = "IZIPAY:" + resMsg;
                        device.send(strs.getBytes(charsetName));
                        device.send(new byte[]{});
                        strs = pay_type + ": ******" + bank_serial.substring(bank_serial.length() - 4);
                        device.send(strs.getBytes(charsetName));
                        device.send(new byte[]{});
                    }
                } catch (Exception e) {
                }
            }
            // For HNL, two strings read from the remarks JSON are printed on separate lines, in
            // reverse order of reading, and only when the second one is non-empty. A parse failure
            // skips them silently.
            if (currency == Currency.HNL.code() && !TextUtils.isEmpty(chargeRecord.getRemarks())) {
                try {
                    JSONObject jsons = JSONObject.parseObject(chargeRecord.getRemarks());
                    String hnl_to_usd = jsons.getString("");
                    String hnl_usd_to_hnl = jsons.getString("");
                    if (!TextUtils.isEmpty(hnl_usd_to_hnl)) {
                        String strs = "" + hnl_usd_to_hnl;
                        device.send(strs.getBytes(charsetName));
                        device.send(new byte[]{});
                        strs = "" + hnl_to_usd;
                        device.send(strs.getBytes(charsetName));
                        device.send(new byte[]{});
                    }
                } catch (Exception e) {
                }
            }

            // The dash rule closes the body before the print time and title lines.
            device.send(dashLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            // The print time is the current clock, not the record time.
            String printTimeTip = SPUtils.getInstance().getString("keyPrintTime", "Print Time");
            if (!TextUtils.isEmpty(printTimeTip)) {
                String line = printTimeTip + ": " + DateUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss");
                device.send(line.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // The receipt title is printed after the body, near the end of the output.
            String title = SPUtils.getInstance().getString("paymentReceipt", "Payment Receipt");
            if (!TextUtils.isEmpty(title)) {
                device.send(title.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // QR block for PEN invoices. It builds a pipe-separated string and sends it as UTF-8
            // regardless of charsetName. Any exception drops the rest of the QR block silently.
            if (currency == Currency.PEN.code() && invoiceResult != null) {
                try {
                    String qrText;
                    String taxPrefixE = invoiceResult.getSupplierCode();
                    String supplierName = invoiceResult.getSupplierName();
                    String tipsSummary = StringUtils.trimToEmpty(invoiceResult.getSummaryValue());

                    // Invoices append 01 and the taxPrefix setting; sales slips append 03 and
                    // personalTaxPrefix. Any other document type adds neither segment, so the
                    // supplier code is followed directly by the tax number.
                    if (kind_type == DocumentType.INVOICE.getCode()) {
                        taxPrefixE += "|01";
                        taxPrefixE = taxPrefixE + "|" + SPUtils.getInstance().getString("taxPrefix", "");
                    } else if (kind_type == DocumentType.SALES_SLIP.getCode()) {
                        taxPrefixE += "|03";
                        taxPrefixE = taxPrefixE + "|" + SPUtils.getInstance().getString("personalTaxPrefix", "");
                    }
                    // The remaining fields, in order: tax number, tax money, amount, payment date
                    // as dd/MM/yyyy, a code chosen below, supplier name and summary. Amounts are
                    // concatenated directly, not passed through formatDouble.
                    qrText = taxPrefixE + "|" + chargeRecord.getTaxNo();
                    qrText += "|" + chargeRecord.getTaxMoney();
                    qrText += "|" + chargeRecord.getAmount();
                    qrText += "|" + DateUtils.format(chargeRecord.getTime(), "dd/MM/yyyy");

                    // The code is 6 for invoices and 1 for every other document type.
                    int type;
                    if (kind_type == DocumentType.INVOICE.getCode()) {
                        type = 6;
                    } else {
                        type = 1;
                    }
                    qrText += "|" + type + "|" + supplierName;
                    qrText += "|" + tipsSummary;
                    byte[] qrData = qrText.getBytes(StandardCharsets.UTF_8);

                    // The serial model sends the QR text between fixed byte sends. The network
                    // model sends a two-byte length from ByteUtils.short2ByteArray before the
                    // data, and the short cast keeps only the low 16 bits of qrData.length.
                    if (printer_model == 0) {
                        byte[] bytes = new byte[]{};
                        device.send(bytes);
                        device.send(bytes);
                        device.send(bytes);
                        bytes = new byte[]{};
                        device.send(bytes);
                        device.send(qrData);
                        device.send(new byte[]{});
                        device.send(new byte[]{});
                    } else {
                        device.send(new byte[]{});
                        device.send(new byte[]{});
                        device.send(new byte[]{});
                        // length prefix for the QR data
                        device.send(ByteUtils.short2ByteArray((short) (qrData.length)));
                        device.send(qrData);
                        device.send(new byte[]{});
                    }
                    // The summary is printed again under the QR when it is not blank. This
                    // getBytes call uses the platform default charset, which is UTF-8 on Android,
                    // not charsetName.
                    if (StringUtils.isNotBlank(tipsSummary)) {
                        device.send(tipsSummary.getBytes());
                        device.send(new byte[]{});
                    }
                } catch (Exception e) {
                }
            }
            device.send(new byte[]{});
            device.send(new byte[]{});
            // Flushes only on the network model, after the QR block or after its silent failure.
            if (printer_model == 1) {
                device.printFlush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recharge receipt with the same framing as printChargeReceipt, but every detail line is
     * printed unconditionally, so empty values or labels still produce a line. Only four header
     * lines are read, and there are no currency-specific sections. A null record returns
     * immediately.
     */
    public void printRechargeReceipt(RechargeRecord rechargeRecord) {
        if (rechargeRecord == null) {
            return;
        }

        try {
            // Width setting 1 selects the shorter rules, as in the other receipts.
            byte[] starLine = "******************************************".getBytes(charsetName);
            byte[] dashLine = "------------------------------------------".getBytes(charsetName);
            int width = SPUtils.getInstance().getInt("printer_width", 0);
            if (width == 1) {
                starLine = "*****************************".getBytes(charsetName);
            }
            if (width == 1) {
                dashLine = "-----------------------------".getBytes(charsetName);
            }

            device.send(new byte[]{});
            device.send(new byte[]{});

            String ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo1", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo2", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }
            ticketTitleInfo = SPUtils.getInstance().getString("ticketTitleInfo3", null);
            if (!TextUtils.isEmpty(ticketTitleInfo)) {
                device.send(ticketTitleInfo.getBytes(charsetName));
                device.send(new byte[]{});
            }

            device.send(new byte[]{});
            device.send(new byte[]{});

            device.send(starLine);
            device.send(new byte[]{});
            // The serial line is always printed; when no keySn is set, it begins with a colon.
            String keySn = SPUtils.getInstance().getString("keySn", "");
            String snPrefix = SPUtils.getInstance().getString("snPrefix", "");
            String line = keySn + ": " + snPrefix + rechargeRecord.getOrderNo();
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            String tax = SPUtils.getInstance().getString("", "");
            String taxPrefix = SPUtils.getInstance().getString("taxPrefix", "");
            // Uses the raw tax number with the saved taxPrefix, unlike the charge receipt, which
            // passes it through TextUtils.parseTaxNo.
            line = tax + ": " + taxPrefix + rechargeRecord.getTaxNo();
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});
            String cardNo = "";
            if (rechargeRecord.getCardNo() != null) {
                cardNo = rechargeRecord.getCardNo();
            }
            String cardNoTips = SPUtils.getInstance().getString("keyCardNo", "Card No.");
            line = cardNoTips + ": " + cardNo;
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            // A null plate or card number prints as an empty value after the label.
            String plate = "";
            if (rechargeRecord.getPlate() != null) {
                plate = rechargeRecord.getPlate();
            }
            String plateTips = SPUtils.getInstance().getString("keyPlate", "Plate");
            line = plateTips + ": " + plate;
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            String chargeTypeTip = SPUtils.getInstance().getString("keyChargeType", "Charge Type");
            line = chargeTypeTip + ": " + TextUtils.chargeType(rechargeRecord.getChargeType());
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            String paydeviceTip = SPUtils.getInstance().getString("keyPaymentDevice", "Payment Device");
            line = paydeviceTip + ": " + SPUtils.getInstance().getString("deviceName", "Selfpay Station");
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            // The Valid End label is fixed text, not a setting.
            line = "Valid End: " + DateUtils.format(rechargeRecord.getValidEndDate(), "dd/MM/yyyy HH:mm:ss");
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            String payTimeTip = SPUtils.getInstance().getString("keyPayTime", "Payment Time");
            line = payTimeTip + ": " + DateUtils.format(rechargeRecord.getTime(), "dd/MM/yyyy HH:mm:ss");
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            device.send(dashLine);
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            // Amounts here always put the currency after the number, whatever the currency setting
            // is.
            String currencyStr = " " + SPUtils.getInstance().getString("currency", "");
            String amountTip = SPUtils.getInstance().getString("keyAmount", "Amount");
            line = amountTip + ": " + TextUtils.formatDouble(rechargeRecord.getNeedMoney()) + currencyStr;
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            // The tax percentage is concatenated as a raw float, so it is not formatted by
            // formatDouble.
            String taxTipAll = SPUtils.getInstance().getString("", "") + ": " + SPUtils.getInstance().getFloat("", 0) + "%";
            device.send(taxTipAll.getBytes(charsetName));
            device.send(new byte[]{});

            device.send(new byte[]{});
            String payedTip = SPUtils.getInstance().getString("keyPaid", "Paid");
            line = payedTip + ": " + TextUtils.formatDouble(rechargeRecord.getPayedMoney()) + currencyStr;
            device.send(line.getBytes(charsetName));

            device.send(new byte[]{});
            String changeTip = SPUtils.getInstance().getString("keyChange", "Change");
            line = changeTip + ": " + TextUtils.formatDouble(rechargeRecord.getRealchangeamount()) + currencyStr;
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            String balanceTip = SPUtils.getInstance().getString("keyBalance", "Balance");
            // Balance is paid minus the needed amount minus the real change; for example, 50 - 40
            // - 10 = 0. There is no separate cancellation case here.
            double balance = TextUtils.subtractDouble(TextUtils.subtractDouble(rechargeRecord.getPayedMoney(), rechargeRecord.getNeedMoney()), rechargeRecord.getRealchangeamount());
            line = balanceTip + ": " + TextUtils.formatDouble(balance) + currencyStr;
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});

            // The star rule ends the amounts section before the footer lines.
            device.send(starLine);

            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            String footTip = SPUtils.getInstance().getString("ticketBottomInfo", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            footTip = SPUtils.getInstance().getString("ticketBottomInfo1", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            footTip = SPUtils.getInstance().getString("ticketBottomInfo2", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            footTip = SPUtils.getInstance().getString("ticketBottomInfo3", null);
            if (!TextUtils.isEmpty(footTip)) {
                device.send(footTip.getBytes(charsetName));
                device.send(new byte[]{});
            }
            // The print time is always printed here, with no label check.
            String printTimeTip = SPUtils.getInstance().getString("keyPrintTime", "Print Time");
            line = printTimeTip + ": " + DateUtils.format(new Date(), "dd/MM/yyyy HH:mm:ss");
            device.send(line.getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            device.send(new byte[]{});
            String title = SPUtils.getInstance().getString("paymentReceipt", "Payment Receipt");
            device.send(title.getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            // Flushes only on the network model, as in the other receipts.
            if (printer_model == 1) {
                device.printFlush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints an arbitrary string as one block, after the same preamble as printChargeReceipt. A
     * null data value throws inside the try, so only the sends made before it reach the printer.
     */
    public void printData(String data) {
        try {
            device.send(new byte[]{});
            if (printer_model == 1) {
                if (lan == 2) {
                    device.send(new byte[]{});
                    charsetName = "";
                } else if (lan == 3) {
                    device.send(new byte[]{});
                    charsetName = "";
                }
            }
            device.send(new byte[]{});
            if (printer_model == 0) {
                device.send(new byte[]{});
            } else {
                device.send(new byte[]{});
            }

            device.send(new byte[]{});
            device.send(data.getBytes(charsetName));
            device.send(new byte[]{});
            device.send(new byte[]{});
            if (printer_model == 1) {
                device.printFlush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimal test print: two sends, plus a flush on the network model. It has no try/catch and no
     * null check, so a missing device throws to the caller.
     */
    public void sendTest() {
        device.send(new byte[]{});
        device.send(new byte[]{});
        if (printer_model == 1) {
            device.printFlush();
        }
    }

    /**
     * Stops the printer when the service is destroyed, so the port or connection is released with
     * it.
     */
    @Override
    public void onDestroy() {
        // Unregisters before stopping, so no CmdEvent is handled against a stopped device.
        EventBus.getDefault().unregister(this);
        if (device != null) {
            device.stop();
        }
        super.onDestroy();
    }

}
