package com.aldezo.selfpay.ui;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChargeResultBean;
import com.aldezo.selfpay.service.GiveChangeState;
import com.aldezo.selfpay.service.PayState;
import com.aldezo.selfpay.util.SPUtils;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

import parkingserver.ParkingServer;

/** Test helper: the parking server stand-in, the app pointed at it, and what the app shows. */
final class ParkingStandIn {

    /** Starts the stand-in on a free port and points the app at it, as LocalCfgActivity saves the address. */
    static ParkingServer start() throws Exception {
        // The data file is opened by a path relative to the working directory of the test run.
        ParkingServer server = new ParkingServer(Paths.get("stubs/parkingserver/parking-data.json"));
        // Port 0 lets the server take a free port; getPort then gives the port actually bound.
        server.start(0);
        String hostPort = "127.0.0.1:" + server.getPort();
        SPUtils.getInstance().putString("SERVER_IP", hostPort);
        JsonAPI.setServerIp(hostPort);
        return server;
    }

    /** Runs the app until the condition holds, at most ms; returns whether it holds. */
    static boolean until(KioskHost host, BooleanSupplier condition, long ms) {
        // The deadline is wall-clock time; each pass runs the host for 50 ms and checks the
        // condition again.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(50);
        }
        // Evaluated once more so a condition that turns true in the last pass still counts; the
        // return is that value, not a timeout flag.
        return condition.getAsBoolean();
    }

    /** Text of the latest toast (the app's ToastUtils view), or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's custom view by toastview_text; null when no toast has
        // been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastview_text)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A cash payment as PayActivity records it once the money is in (fee due amount, paid, change handed out). */
    static ChargeRecord cashPayment(String cardNo, String plate, double amount, double tax, double paid, double change) {
        ChargeRecord record = new ChargeRecord();
        long now = System.currentTimeMillis();
        record.setCardNo(cardNo);
        record.setPlate(plate);
        record.setCarType(1);
        record.setChargeType(ChargeType.TEMPORARY.code());
        // Entry 135 minutes ago, the parking time behind the 8.30 fee in FindCarPayTest.
        record.setInTime(now - 135 * 60_000L);
        record.setTime(now);
        record.setAmount(amount);
        record.setNeedMoney(amount);
        record.setPayedMoney(paid);
        record.setChangeamount(change);
        // 18 whenever any tax is given, 0 otherwise.
        record.setTaxRate(tax > 0 ? 18 : 0);
        record.setTaxMoney(tax);
        record.setPaymentstate(PayState.SUCCESS.code());
        // SUCCESS only when paid minus due minus change is exactly 0; otherwise LESS.
        record.setGivechangestate(paid - amount - change == 0 ? GiveChangeState.SUCCESS.code() : GiveChangeState.LESS.code());
        record.setChargeMode("Cash");
        return record;
    }

    /** Uploads the payment (chargeResult) and stores it with the server's ids, as PayActivity's listener does. */
    static ChargeRecord upload(KioskHost host, ChargeRecord record) {
        AtomicBoolean stored = new AtomicBoolean();
        new RequestManager().doPostRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.chargeResult(record),
                new BaseServiceHttpListener<SelfpayChargeResultBean>() {
                    public void onStart() {
                    }

                    public void onSuccess(SelfpayChargeResultBean result) {
                        // Copies the server's record id and order number onto the same object and
                        // marks it uploaded before saving, so the caller's record carries the ids.
                        record.setRecordId(result.getChargeRecordId());
                        record.setOrderNo(result.getOrderNo());
                        record.setUploadState(1);
                        ChargeRecordRepo.getInstance().save(record);
                        stored.set(true);
                    }

                    public void onFail() {
                    }

                    public void onCompleted() {
                    }
                });
        // The wait's result is not checked: after 10 s without success the record comes back
        // without server ids and unsaved.
        until(host, stored::get, 10000);
        return record;
    }
}
