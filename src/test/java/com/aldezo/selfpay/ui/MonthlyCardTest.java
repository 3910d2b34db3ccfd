package com.aldezo.selfpay.ui;

import static com.aldezo.selfpay.ui.ParkingStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.repo.CardPayRuleRepo;
import com.aldezo.selfpay.service.CoreService;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class MonthlyCardTest {

    private final KioskHost host = new KioskHost();
    private final Application app = RuntimeEnvironment.getApplication();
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

    /**
     * Builds the row view for that position through the adapter and reads its rule name.
     */
    private static String rule(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.rule_name_tv)).getText().toString();
    }

    /** J11: the monthly rules come with the charge config; a monthly car opens its renewal with card, days left and rules. */
    @Test
    public void monthlyCarShowsItsCardAndTheRules() throws Exception {
        app.startService(new Intent(app, CoreService.class));
        // Up to 15 s, since the service works in the background; the renewal screen's rule grid is
        // read later with no wait, so the rules must be stored first.
        assertTrue(ParkingStandIn.until(host, () -> CardPayRuleRepo.getInstance().count() == 2, 15000));

        PresentVehicleActivity cars = host.launch(new Intent(app, PresentVehicleActivity.class).putExtra("content", "MON-001"));
        GridView found = cars.findViewById(R.id.gv_presentvehicle);
        assertTrue(ParkingStandIn.until(host, () -> found.getAdapter() != null, 10000));
        assertEquals(1, found.getAdapter().getCount());
        // Unlike the pay test, a real row view is passed with the click.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        DelayActivity renew = host.waitFor(DelayActivity.class, 10000);
        assertNotNull(renew);

        long validEnd = JSON.parseObject(new URL("http://127.0.0.1:" + server.getPort() + "/state").openStream())
                .getJSONArray("monthlyCards").getJSONObject(0).getLongValue("validEnd");
        assertEquals("2000000000001", text(renew, R.id.card_no_msg_tv));
        assertEquals("MON-001", text(renew, R.id.plate_msg_tv));
        // Whole days by integer division: 45.5 days left in milliseconds gives 45.
        assertEquals(String.valueOf((validEnd - System.currentTimeMillis()) / 86_400_000L), text(renew, R.id.left_dates_tv));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(validEnd)), text(renew, R.id.end_dates_tv));
        GridView rules = renew.findViewById(R.id.month_delay_rule_gv);
        assertEquals(2, rules.getAdapter().getCount());
        assertEquals("1 month", rule(rules, 0));
        assertEquals("3 months", rule(rules, 1));
        // Compared as the text of a double: 120 reads "120.0".
        assertEquals("120.0", text(renew, R.id.amount_tv));
    }
}
