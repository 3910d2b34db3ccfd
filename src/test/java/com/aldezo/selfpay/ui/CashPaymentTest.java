package com.aldezo.selfpay.ui;

import static com.aldezo.selfpay.ui.ParkingStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J5: cash payment with notes and coins, change, refund and a free stay. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {
    /**
     * A new kiosk is built in each test and closed after it.
     */
    private DeviceKiosk kiosk;

    @After
    public void close() {
        kiosk.close();
    }

    /**
     * 8.30 due, paid with a 0.50 coin and two 5 notes: the 2.20 change is 2 notes of 1 from the recycler and a 0.20
     * coin from the hopper; the payment is uploaded and stored, the result screen shows it and the receipt is printed.
     */
    @Test
    public void cashWithChangeInNotesAndCoins() throws Exception {
        // The three numbers are the hopper's start counts, read back as level(10), level(20) and
        // level(50): ten coins of each here.
        kiosk = new DeviceKiosk(10, 10, 10);
        PayActivity pay = kiosk.scanTicket("1000000000001");
        // Waits until the hopper has reported its levels before any coin goes in.
        assertTrue(kiosk.until(() -> kiosk.hopper.level(50) == 10, 20000)); // the hopper has its levels
        assertTrue(kiosk.until(() -> kiosk.recognizer.insertCoin("MYR", 0.5), 5000));
        // The screen shows cash in as a plain number, "0.5", not with two decimals.
        assertTrue(kiosk.until(() -> "0.5".equals(text(pay, R.id.pay_cash_number_tv)), 3000));
        insertNote(pay, 5, "5.5");
        // The last note needs no wait for the display: 0.5 + 5 + 5 = 10.50 against 8.30 due, which
        // ends payment.
        insertNote(pay, 5, null);

        PayResultActivity result = kiosk.host.waitFor(PayResultActivity.class, 30000);
        assertNotNull(result);
        // 10.50 - 8.30 = 2.20, paid out as two notes of 1 from the recycler and the 0.20 remainder
        // from the hopper.
        assertEquals(List.of(1, 1), kiosk.mei.takePaidOut());
        // One 0.20 coin went out (10 to 9) and the 0.50 coin went in (10 to 11).
        assertEquals(List.of(10, 9, 11), List.of(kiosk.hopper.level(10), kiosk.hopper.level(20), kiosk.hopper.level(50)));
        assertEquals("10.50", text(result, R.id.pay_amount_msg_tv));
        assertEquals("2.20", text(result, R.id.payout_amount_msg_tv));
        assertEquals("0.00", text(result, R.id.not_payout_amount_msg_tv));

        JSONObject paid = kiosk.server.payments().get(0);
        assertEquals(8.3, paid.getDoubleValue("amount"), 1e-9);
        assertEquals(10.5, paid.getDoubleValue("payedMoney"), 1e-9);
        assertEquals(2.2, paid.getDoubleValue("changeamount"), 1e-9);
        // 2 is the state given when change was paid in full; compare 3 in
        // shortChangeIsRecordedAsOwed.
        assertEquals(2, paid.getIntValue("givechangestate"));
        ChargeRecord stored = ChargeRecordRepo.getInstance().findAll().get(0);
        assertEquals(paid.getLongValue("orderNo"), stored.getOrderNo());
        assertEquals(1, stored.getUploadState());

        // takePrintout drains what was printed, so each poll's text is appended and checked as a
        // whole.
        StringBuilder paper = new StringBuilder(); // receipt_print 0: printed without asking
        assertTrue(kiosk.until(() -> paper.append(kiosk.printer.takePrintout()).toString().contains("Change: 2.20"), 5000));
        assertTrue(paper.toString().contains("ABC-123"));
        assertTrue(paper.toString().contains("Paid: 10.50"));
    }

    /** Back with 5 of 8.30 in, confirmed: the note is paid back and the result screen says the payment is cancelled, 5 paid and given back. */
    @Test
    public void leavingWithMoneyInRefundsIt() throws Exception {
        // Empty hopper, so any refund must come from the recycler.
        kiosk = new DeviceKiosk(0, 0, 0);
        PayActivity pay = kiosk.scanTicket("1000000000001");
        insertNote(pay, 5, "5.0");
        // Back opens a confirm dialog; OK confirms leaving with money in.
        pay.findViewById(R.id.bottom_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_deal_ok).performClick();

        PayResultActivity result = kiosk.host.waitFor(PayResultActivity.class, 30000);
        assertNotNull(result);
        // The 5 note taken in is the one paid back.
        assertEquals(List.of(5), kiosk.mei.takePaidOut());
        assertEquals(result.getString(R.string.payment_cancel), text(result, R.id.pay_status_tv));
        assertEquals("5.00", text(result, R.id.pay_amount_msg_tv));
        assertEquals("5.00", text(result, R.id.payout_amount_msg_tv));
        // A cancelled payment is not sent to the server.
        assertTrue(kiosk.server.payments().isEmpty());
    }

    /** Back with a 0.50 coin in (less than one note), confirmed: the hopper pays the coin back and the payment is cancelled. */
    @Test
    public void leavingWithCoinsInRefundsThem() throws Exception {
        // One 0.10 coin in the hopper; waiting for level(10) == 1 shows it is ready.
        kiosk = new DeviceKiosk(1, 0, 0);
        PayActivity pay = kiosk.scanTicket("1000000000001");
        assertTrue(kiosk.until(() -> kiosk.hopper.level(10) == 1, 20000));
        assertTrue(kiosk.until(() -> kiosk.recognizer.insertCoin("MYR", 0.5), 5000));
        assertTrue(kiosk.until(() -> "0.5".equals(text(pay, R.id.pay_cash_number_tv)), 3000));
        pay.findViewById(R.id.bottom_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_deal_ok).performClick();

        PayResultActivity result = kiosk.host.waitFor(PayResultActivity.class, 30000);
        assertNotNull(result);
        // The 0.50 coin was taken in and paid back, so level(50) returns to 0 and the 0.10 stays.
        assertEquals(List.of(1, 0), List.of(kiosk.hopper.level(10), kiosk.hopper.level(50)));
        assertEquals(result.getString(R.string.payment_cancel), text(result, R.id.pay_status_tv));
        assertEquals("0.50", text(result, R.id.payout_amount_msg_tv));
    }

    /** A stay within the free minutes is settled as soon as the pay screen opens: uploaded and stored with 0 due. */
    @Test
    public void freeStaySettlesAtOnce() throws Exception {
        kiosk = new DeviceKiosk(0, 0, 0);
        // This ticket's stay falls within the free minutes, so no money is fed.
        kiosk.scanTicket("1000000000003");
        assertTrue(kiosk.until(() -> !ChargeRecordRepo.getInstance().findAll().isEmpty(), 5000));
        JSONObject paid = kiosk.server.payments().get(0);
        assertEquals("DEF-456", paid.getString("plate"));
        assertEquals(0, paid.getDoubleValue("amount"), 0);
        // paymentstate 2 is the same value the stored unsent payment in ServerSyncTest carries.
        assertEquals(2, paid.getIntValue("paymentstate"));
        assertEquals(paid.getLongValue("orderNo"), ChargeRecordRepo.getInstance().findAll().get(0).getOrderNo());
    }

    /**
     * Change below one note goes to the hopper alone; when it lacks the coins, what it could not pay is recorded as
     * owed: 2.80 paid with six 0.50 coins, 0.20 change, the hopper holds one 0.10.
     */
    @Test
    public void shortChangeIsRecordedAsOwed() throws Exception {
        kiosk = new DeviceKiosk(1, 0, 0);
        // Pays by card number instead of ticket, with 2.80 due.
        PayActivity pay = kiosk.tapCard(12345678L);
        assertTrue(kiosk.until(() -> kiosk.hopper.level(10) == 1, 20000));
        for (int i = 1; i <= 6; i++) {
            // Expected display after each coin: "0.5", "1.0", up to "3.0".
            String in = String.valueOf(i * 0.5);
            assertTrue(kiosk.until(() -> kiosk.recognizer.insertCoin("MYR", 0.5), 3000));
            // After the sixth coin the screen can leave for the result page, so a changed screen
            // also ends the wait.
            assertTrue(kiosk.until(() -> kiosk.host.screen() != pay || in.equals(text(pay, R.id.pay_cash_number_tv)), 3000));
        }

        PayResultActivity result = kiosk.host.waitFor(PayResultActivity.class, 30000);
        assertNotNull(result);
        // Change of 0.20 is below one note, so only the hopper pays.
        assertTrue(kiosk.mei.takePaidOut().isEmpty());
        assertEquals(0, kiosk.hopper.level(10));
        JSONObject paid = kiosk.server.payments().get(0);
        // The hopper paid its one 0.10 of the 0.20 owed; the other 0.10 is recorded as not paid
        // out, with state 3.
        assertEquals(3, paid.getIntValue("givechangestate"));
        assertEquals(0.1, paid.getDoubleValue("changeamount"), 1e-9);
        assertEquals("0.10", text(result, R.id.not_payout_amount_msg_tv));
    }

    /** Puts a note in once the recycler takes it, and waits until the pay screen counts it (to shown, if given). */
    private void insertNote(PayActivity pay, int value, String shown) {
        assertTrue(kiosk.until(() -> kiosk.mei.insertNote(value), 20000));
        if (shown != null) {
            assertTrue(kiosk.until(() -> shown.equals(text(pay, R.id.pay_cash_number_tv)), 5000));
            // The extra 1.6 s lets the recycler finish this note before the next one is inserted.
            kiosk.host.run(1600); // the recycler service counts one note per 1.5 s
        }
    }
}
