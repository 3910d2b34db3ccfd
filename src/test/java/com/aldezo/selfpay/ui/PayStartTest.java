package com.aldezo.selfpay.ui;

import static com.aldezo.selfpay.ui.ParkingStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aldezo.selfpay.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: a payment starts from the home screen with a card tap or a ticket scan. */
@RunWith(RobolectricTestRunner.class)
public class PayStartTest {
    private DeviceKiosk kiosk;

    /**
     * Shuts the kiosk down after every test, pass or fail.
     */
    @After
    public void close() {
        kiosk.close();
    }

    /** A temporary card tapped on the reader, then a ticket scanned, each opens the pay screen with the server's fee. */
    @Test
    public void cardTapAndTicketScanOpenThePayScreen() throws Exception {
        kiosk = new DeviceKiosk(0, 0, 0);
        PayActivity pay = kiosk.tapCard(12345678L);
        assertEquals("JKL-321", text(pay, R.id.plate_msg_tv));
        assertEquals(pay.getString(R.string.the_payment_amount) + "2.80", text(pay, R.id.tv_amount)); // 50 min: 1 h

        pay.findViewById(R.id.bottom_btn).performClick();
        // The second start needs the home screen back, so the ticket is scanned only after
        // MainActivity is up, within 3 s.
        assertNotNull(kiosk.host.waitFor(MainActivity.class, 3000));
        pay = kiosk.scanTicket("T1000000000001");
        assertEquals("ABC-123", text(pay, R.id.plate_msg_tv));
        assertEquals(pay.getString(R.string.the_payment_amount) + "8.30", text(pay, R.id.tv_amount)); // 135 min: 3 h
    }
}
