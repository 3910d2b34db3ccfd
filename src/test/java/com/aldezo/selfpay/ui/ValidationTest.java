package com.aldezo.selfpay.ui;

import static com.aldezo.selfpay.ui.ParkingStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.util.ResourcesUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void start() throws Exception {
        // ParkingStandIn.start() supplies the server the screen talks to; close() stops it after
        // the host.
        server = ParkingStandIn.start();
    }

    @After
    public void close() {
        host.close();
        server.stop();
    }

    /** As the scanner's ReaderService does. */
    private void scan(String code) {
        // Posted on the default EventBus, where ValidationActivity receives it as it would a scan.
        EventBus.getDefault().post(new ScannerEvent(ScannerEvent.QR_CODE, code));
    }

    /** J12: a purchase invoice QR (promo code before '|') then the ticket; the validation is shown and recorded. */
    @Test
    public void promoThenTicketShowsTheValidation() {
        ValidationActivity screen = host.launch(ValidationActivity.class);
        // The fields are split on '|'; the first, 20512345678, is what the server later records as
        // promoCode.
        scan("20512345678|01|F001|00000123|3.60|23.60|2024-05-01");
        host.run(300);
        // The guide switching to the scan-ticket prompt is the sign that the promo code was
        // accepted.
        assertTrue(ParkingStandIn.until(host, () -> text(screen, R.id.tv_guide)
                .equals(ResourcesUtils.getString(R.string.validation_guide_scan_ticket)), 10000));
        // The ticket is scanned with a prefix; the screen and the server both show it as
        // 1000000000001.
        scan("T0001000000000001");
        assertTrue(ParkingStandIn.until(host, () -> screen.findViewById(R.id.layout_result).getVisibility() == View.VISIBLE, 10000));

        assertEquals("1000000000001", text(screen, R.id.tv_cardno));
        assertEquals("ABC-123", text(screen, R.id.tv_plate));
        assertEquals("Cafe Central", text(screen, R.id.tv_merchantname));
        assertEquals("2 hours free with a purchase of 20.00", text(screen, R.id.tv_promoname));
        assertEquals("120 min free", text(screen, R.id.tv_type));
        // The times only need the date-time shape, since their values depend on the clock.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        assertTrue(text(screen, R.id.tv_intime).matches(time) && text(screen, R.id.tv_time).matches(time));
        assertEquals(1, server.validations().size());
        assertEquals("20512345678", server.validations().get(0).getString("promoCode"));
        assertEquals("1000000000001", server.validations().get(0).getString("cardNo"));
    }

    /** An unknown promo code is refused with the screen's message; the screen stays at the promo step. */
    @Test
    public void unknownPromoCodeIsRefused() {
        ValidationActivity screen = host.launch(ValidationActivity.class);
        scan("NOSUCHCODE");
        assertTrue(ParkingStandIn.until(host, () -> ResourcesUtils.getString(R.string.validation_invalid_promocode)
                .equals(ParkingStandIn.toast()), 10000));
        // A valid ticket after the refusal must not bring up a result, since no promo code was
        // accepted.
        scan("1000000000001");
        host.run(500);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_result).getVisibility());
        // Nothing reaches the server either.
        assertTrue(server.validations().isEmpty());
    }
}
