package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.db.entity.CashOptRecord;
import com.aldezo.selfpay.db.repo.CashOptRecordRepo;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parkingserver.ParkingServer;

/**
 * J18's upload. The screen reaches submitCashOptRecord only from the note/coin machines (their channel values and the
 * power-up that enables the buttons), so the record is built here as it builds it and sent as it sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CashOptUploadTest {

    /**
     * Launches the cash screen, whose inner listener needs the activity.
     */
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

    /** Sends a refill of notes (5 x 10, 3 x 20) from the cash screen; returns the record as it was stored. */
    private CashOptRecord refill() throws Exception {
        // The screen must be launched, because CashOptResponeListener is an inner class of it.
        CashCfgActivity screen = host.launch(CashCfgActivity.class);
        CashOptRecord record = new CashOptRecord();
        record.setOperator("operator");
        record.setTime(System.currentTimeMillis());
        record.setType(0);
        record.setOpt(0);
        // The content is "value:count" pairs: 5 notes of 10 and 3 of 20.
        record.setContent("10.0:5,20.0:3");
        // 5 + 3 = 8 notes.
        record.setCount(8);
        // 5*10 + 3*20 = 110.
        record.setAmount(110);
        // JsonAPI.cashOpt turns the record into GET parameters, and the listener stores the record
        // with the result.
        new RequestManager().doGetRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.cashOpt(record), screen.new CashOptResponeListener(screen, record));
        // The record is stored whether or not the upload succeeds, so this waits for the row
        // rather than for the server.
        assertTrue(ParkingStandIn.until(host, () -> CashOptRecordRepo.getInstance().findAll().stream().anyMatch(r -> r.getTime() == record.getTime()), 10000));
        // The stored copy, not the local one, carries the upload state the listener set.
        return CashOptRecordRepo.getInstance().findAll().stream().filter(r -> r.getTime() == record.getTime()).findFirst().get();
    }

    private static int uploadState(CashOptRecord record) throws Exception {
        // Read by reflection because the entity exposes no getter for it.
        Field field = CashOptRecord.class.getDeclaredField("uploadState"); // the app only writes it
        field.setAccessible(true);
        return field.getInt(record);
    }

    @Test
    public void cashOperationIsUploadedAndKeptMarked() throws Exception {
        // 1 marks a record the server accepted.
        assertEquals(1, uploadState(refill()));
        assertEquals(1, server.cashOperations().size());
        JSONObject kept = server.cashOperations().get(0);
        assertEquals("operator", kept.getString("operator"));
        assertEquals("0", kept.getString("type"));
        assertEquals("0", kept.getString("opt"));
        assertEquals("10.0:5,20.0:3", kept.getString("content"));
        // The amount arrives as a double's text, "110.0".
        assertEquals("110.0", kept.getString("amount"));
    }

    /** No answer from the server: the operation is kept, unsent. */
    @Test
    public void unansweredOperationIsKeptUnsent() throws Exception {
        // With the server gone the request fails, the listener still stores the record, and its
        // state stays 0.
        server.stop();
        assertEquals(0, uploadState(refill()));
    }
}
