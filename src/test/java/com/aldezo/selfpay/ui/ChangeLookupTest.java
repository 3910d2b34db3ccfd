package com.aldezo.selfpay.ui;

import static com.aldezo.selfpay.ui.ParkingStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeLookupTest {

    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void start() throws Exception {
        server = ParkingStandIn.start();
        // Stored before findChange launches MainActivity, so the home screen opens with this
        // setting already in place.
        SPUtils.getInstance().putInt("setting_btn_change", 1);
    }

    @After
    public void close() {
        host.close();
        server.stop();
    }

    /**
     * Fails at once if the search screen did not open within 10 s; returns it so a test can check
     * it is still the one shown.
     */
    private FindCarActivity findChange(String text) {
        MainActivity main = host.launch(MainActivity.class);
        main.findViewById(R.id.btn_change).performClick();
        FindCarActivity find = host.waitFor(FindCarActivity.class, 10000);
        assertNotNull(find);
        find.onTextKey(text);
        find.findViewById(R.id.btn_find).performClick();
        return find;
    }

    /** J10: a payment that left 1.50 of change owed is found by its plate from the home "change" button. */
    @Test
    public void changeOwedIsFoundByPlate() {
        // The expected 1.50 owed follows from the arguments: 20 paid on 13.50 leaves 6.50, less
        // the 5 given.
        ChargeRecord paid = ParkingStandIn.upload(host, ParkingStandIn.cashPayment("1000000000001", "ABC-123", 13.5, 0, 20, 5));
        findChange("ABC-123");
        ChangeActivity change = host.waitFor(ChangeActivity.class, 10000);
        assertNotNull(change);

        assertEquals(String.valueOf(paid.getOrderNo()), text(change, R.id.tv_order_no));
        assertEquals("ABC-123", text(change, R.id.plate_msg_tv));
        assertEquals("13.50", text(change, R.id.tax_tv));
        assertEquals("20.00", text(change, R.id.have_paymented_tv));
        assertEquals("1.50", text(change, R.id.tv_not_change_amount));
        assertEquals(View.VISIBLE, change.findViewById(R.id.btn_change).getVisibility());
    }

    /** A payment with its change all given is not offered: the screen says so and stays. */
    @Test
    public void noChangeOwedIsRefused() {
        // Here 30 paid on 25 leaves 5, and the 5 given covers it, so nothing is left owed.
        ParkingStandIn.upload(host, ParkingStandIn.cashPayment("1000000000002", "XYZ-789", 25, 0, 30, 5));
        FindCarActivity find = findChange("XYZ-789");
        // The toast is polled because the answer comes later; until lets the app run between
        // checks for up to 10 s.
        assertTrue(ParkingStandIn.until(host, () -> ResourcesUtils.getString(R.string.not_pay).equals(ParkingStandIn.toast()), 10000));
        assertEquals(find, host.screen());
    }
}
