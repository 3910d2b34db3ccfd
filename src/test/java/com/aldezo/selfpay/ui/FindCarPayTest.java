package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.custom.CustomKeyboardView;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.bean.SelfpayChargeBean;
import com.aldezo.selfpay.util.SPUtils;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class FindCarPayTest {

    /**
     * One host per test instance; JUnit creates a new instance for each test method, so screens
     * never carry over from one test to the next.
     */
    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = ParkingStandIn.start();
    }

    private static void pointAt(String hostPort) {
        SPUtils.getInstance().putString("SERVER_IP", hostPort); // as LocalCfgActivity saves it
        JsonAPI.setServerIp(hostPort);
    }

    @After
    public void close() {
        host.close();
        server.stop();
        JsonAPI.setServerIp(""); // statics outlive the test
    }

    /**
     * Thin wrapper so the lambdas in the tests only name the condition and the time; it returns
     * the condition's final value, not whether time ran out.
     */
    private boolean until(BooleanSupplier done, long ms) {
        return ParkingStandIn.until(host, done, ms);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ParkingStandIn.toast();
    }

    /**
     * Feeds each character to the keyboard's onKey as a key code with no key-code array, as a tap
     * would; "BC" sends 'B' then 'C'.
     */
    private static void type(CustomKeyboardView keyboard, String keys) {
        for (char key : keys.toCharArray()) {
            keyboard.onKey(key, null);
        }
    }

    /** J3: home, a plate typed on the on-screen keyboard (too short first), the cars found, then the fee on the pay screen. */
    @Test
    public void plateTypedFindsCarAndPayScreenShowsServerFee() {
        host.launch(MainActivity.class).findViewById(R.id.btn_start).performClick();
        FindCarActivity find = host.waitFor(FindCarActivity.class, 3000);
        CustomKeyboardView keyboard = find.findViewById(R.id.view_keyboard);
        // A single letter is refused: the length toast appears and the host must still show the
        // very same FindCarActivity instance, hence assertSame.
        type(keyboard, "A");
        find.findViewById(R.id.btn_find).performClick();
        assertEquals(find.getString(R.string.plate_num_length), toast());
        assertSame(find, host.screen());

        type(keyboard, "BC");
        find.findViewById(R.id.btn_find).performClick();
        PresentVehicleActivity cars = host.waitFor(PresentVehicleActivity.class, 3000);
        GridView grid = cars.findViewById(R.id.gv_presentvehicle);
        // The adapter is only set once the server answer arrives, so it is polled for up to 5 s
        // before its count is read.
        assertTrue(until(() -> grid.getAdapter() != null, 5000));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("ABC-123", text(grid.getAdapter().getView(0, null, grid), R.id.plate_num_tv));
        assertEquals(cars.getString(R.string.tips_select_car), text(cars.getWindow().getDecorView(), R.id.tv_tips));

        // A click with no view at position 0 is enough for the grid's item listener to pick the
        // first car and open the pay screen.
        grid.performItemClick(null, 0, 0);
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        assertNotNull(pay);
        assertEquals("ABC-123", text(pay.getWindow().getDecorView(), R.id.plate_msg_tv));
        // 135 min parked: 3 started hours at 2.75, tax included, rounded to 0.1
        assertEquals("Amount due: 8.30", text(pay.getWindow().getDecorView(), R.id.tv_amount));
    }

    /** J8: the validation button, then a scanned promo code: the fee is asked again with it and the discount shown. */
    @Test
    public void scannedPromoCodeShowsDiscountedFee() {
        // Stored before the home screen is launched, ahead of any screen that reads preferences.
        SPUtils.getInstance().putInt("setting_validation", 1);
        host.launch(MainActivity.class);
        // The same card number the invoice tests use for ABC-123; the refused case below uses card
        // 9999 instead.
        CardInfoBean card = new CardInfoBean();
        card.setCardNo(1000000000001L);
        card.setChargeType((byte) 4);
        EventBus.getDefault().post(card); // a card tap on the home screen
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        View screen = pay.getWindow().getDecorView();
        // Same amount as the typed-plate path, so a card tap and a plate search reach the same
        // fee.
        assertEquals("Amount due: 8.30", text(screen, R.id.tv_amount));

        // The scan is posted only after the click, and the amount is then polled, since the fee is
        // asked again from the server.
        screen.findViewById(R.id.btn_validation).performClick();
        EventBus.getDefault().post(new ScannerEvent(ScannerEvent.QR_CODE, "SHOP10")); // as ReaderService posts a scan
        // 10% off 8.25 is 0.83; 7.42 rounded to 0.1
        assertTrue(until(() -> "Amount due: 7.40".equals(text(screen, R.id.tv_amount)), 5000));
    }

    /** The car-list screen with an empty answer and with no server says there is no car; no server also says why. */
    @Test
    public void noCarFoundOrNoServerSaysNoCar() throws Exception {
        PresentVehicleActivity cars = host.launch(new Intent(RuntimeEnvironment.getApplication(), PresentVehicleActivity.class).putExtra("content", "ZZZ"));
        assertTrue(until(() -> cars.getString(R.string.tips_no_car).equals(text(cars.getWindow().getDecorView(), R.id.tv_tips)), 5000));
        // No toast at all for an empty answer; only the failure path below shows one.
        assertEquals(null, toast());

        int closed;
        // Port 0 lets the system pick a free port; the socket is closed at once, so nothing
        // listens there and the request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        pointAt("127.0.0.1:" + closed);
        PresentVehicleActivity offline = host.launch(new Intent(RuntimeEnvironment.getApplication(), PresentVehicleActivity.class).putExtra("content", "ABC"));
        // The network message is matched as literal English text, not as a string resource, so a
        // change in its wording or locale breaks this check.
        assertTrue(until(() -> "Request fail, please check network.".equals(toast()), 5000));
        // Both the empty answer and the failed request must end with tips_no_car on the car-list
        // screen.
        assertEquals(offline.getString(R.string.tips_no_car), text(offline.getWindow().getDecorView(), R.id.tv_tips));
    }

    /** A charge answer other than code 1 (an unknown card) is shown as not parking and the home screen stays. */
    @Test
    public void chargeRefusedShowsNotParking() {
        MainActivity home = host.launch(MainActivity.class);
        CardInfoBean card = new CardInfoBean();
        card.setCardNo(9999L);
        card.setChargeType((byte) 4);
        EventBus.getDefault().post(card);
        // Polled because the charge request is asynchronous; afterwards the same home instance
        // must still be on screen.
        assertTrue(until(() -> home.getString(R.string.not_parking).equals(toast()), 5000));
        assertSame(home, host.screen());
    }

    /** The charge answer as the server writes it, with its misspelt discoutMoney and the discount refusal. */
    @Test
    public void chargeAnswerParsesIntoTheBean() {
        // The key discoutMoney is spelt as the server writes it; fastjson2 maps it through the
        // bean's getDiscoutMoney property, so renaming that property would drop the value.
        SelfpayChargeBean bean = JSONObject.parseObject("{\"code\":1,\"cardNo\":\"1000000000001\",\"inTime\":1000,\"paidTime\":2000,"
                + "\"needMoney\":8.25,\"discoutMoney\":0.83,\"payMoney\":7.4,\"taxMoney\":1.13,\"rounding\":0.02,\"promoCode\":\"SHOP10\","
                + "\"discountFailedI18nKey\":\"discount_failed\",\"discountFailedMessage\":\"Unknown\"}", SelfpayChargeBean.class);
        assertEquals(2000, bean.getPaidTime());
        // A delta of 0 is exact: parsing 0.83 from the text gives the same double as the literal
        // 0.83.
        assertEquals(0.83, bean.getDiscoutMoney(), 0);
        assertEquals(7.4, bean.getPayMoney(), 0);
        assertEquals(0.02, bean.getRounding(), 0);
        assertEquals("discount_failed", bean.getDiscountFailedI18nKey());
    }
}
