/*
 * Checks the upload path for a stored payment end to end. The record is saved locally and
 * CoreService is started. The test then waits until the repo shows the record's upload state as 1.
 * It opens ChargeRecordActivity, finds that record's row and expects the uploaded text and the
 * server's order number with the stored snPrefix in front.
 */
package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.service.CoreService;
import com.aldezo.selfpay.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeRecordListTest {

    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void start() throws Exception {
        server = ParkingStandIn.start();
    }

    @After
    public void close() {
        host.close();
        server.stop();
    }

    /** J17: a payment kept while unsent is uploaded by CoreService; the records list then shows it uploaded, with the server's order no. */
    @Test
    public void uploadedPaymentIsListedAsUploaded() {
        // 5 paid on 2.75 with 2.25 given leaves no change owed, so only the upload is under test.
        ChargeRecord record = ParkingStandIn.cashPayment("1000000000003", "DEF-456", 2.75, 0, 5, 2.25);
        ChargeRecordRepo.getInstance().save(record);
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, CoreService.class));
        // The record is reloaded by id on each turn, so the loop sees the state CoreService
        // stored, within a 15 s limit.
        assertTrue(ParkingStandIn.until(host, () -> ChargeRecordRepo.getInstance().find(record.getId()).getUploadState() == 1, 15000));

        ChargeRecordActivity screen = host.launch(ChargeRecordActivity.class);
        ListView list = screen.findViewById(R.id.listview);
        int position = 0;
        // Looks for the record's row by id rather than assuming position 0, since the list may
        // hold other records.
        while (((ChargeRecord) list.getAdapter().getItem(position)).getId() != record.getId()) {
            position++;
        }
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(screen.getString(R.string.order_up_success), ((TextView) row.findViewById(R.id.uploadstatus_tv)).getText().toString());
        // The server's copy is picked out by the same time value the local record holds.
        JSONObject payment = server.payments().stream().filter(p -> p.getLongValue("time") == record.getTime()).findFirst().get();
        assertEquals("DEF-456", payment.getString("plate"));
        assertEquals(SPUtils.getInstance().getString("snPrefix", "") + payment.get("orderNo"),
                ((TextView) row.findViewById(R.id.order_num_tv)).getText().toString());
    }
}
