package com.aldezo.selfpay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.db.entity.CardPayRule;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ApsAdvertisingRepo;
import com.aldezo.selfpay.db.repo.CardPayRuleRepo;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.db.repo.GarageRepo;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.bean.SelfpayCfgBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeCfgBean;
import com.aldezo.selfpay.ui.MainActivity;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.VersionUtil;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    /**
     * Hosts activities and services and runs their queued work for a given time; close() tears
     * them down.
     */
    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        // The data file supplies the kiosk name, garage, rules and banner that the first test
        // expects.
        server = new ParkingServer(Paths.get("stubs/parkingserver/parking-data.json"));
        // Port 0 picks a free port, read back with getPort().
        server.start(0);
        SPUtils.getInstance().putString("SERVER_IP", "127.0.0.1:" + server.getPort());
        JsonAPI.setServerIp("127.0.0.1:" + server.getPort());
    }

    @After
    public void close() {
        host.close();
        server.stop();
        JsonAPI.setServerIp(""); // statics outlive the test
        DateUtils.currentTimeMillis = 0;
    }

    /**
     * Runs the host in steps of 100 ms until the condition holds or the time is up, then checks
     * once more, so a condition met in the last step still counts.
     */
    private boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        return done.getAsBoolean();
    }

    private String reportedStatus() {
        // The server keeps one JSON record per kiosk, keyed by the IMEI the app reports.
        JSONObject kiosk = server.kiosks().get(VersionUtil.getIMEI());
        // Returns null until the kiosk has sent a heartbeat.
        return kiosk == null ? null : kiosk.getString("statuCode");
    }

    /** J2: the heartbeat sets the clock and time zone, stores the config the server asks for, and re-sends an unsent payment. */
    @Test
    public void heartbeatSetsClockStoresConfigAndUploadsUnsentPayment() {
        long now = System.currentTimeMillis();
        ChargeRecord unsent = new ChargeRecord();
        unsent.setCardNo("1000000000001");
        unsent.setPlate("ABC-123");
        // ChargeType 4 and paymentstate 2 with no upload state make this a stored payment the
        // heartbeat must send again.
        unsent.setChargeType(4);
        unsent.setInTime(now - 3_600_000L);
        unsent.setTime(now);
        unsent.setAmount(5.5);
        unsent.setPaymentstate(2);
        ChargeRecordRepo.getInstance().save(unsent);
        Application app = RuntimeEnvironment.getApplication();
        // Started directly, without MainActivity, so only the service's work runs.
        app.startService(new Intent(app, CoreService.class)); // as MainActivity does

        // Waits for all three results of the heartbeat: the record marked uploaded, two card rules
        // and one garage stored.
        assertTrue(until(() -> ChargeRecordRepo.getInstance().find(unsent.getId()).getUploadState() == 1
                && CardPayRuleRepo.getInstance().count() == 2 && GarageRepo.getInstance().count() == 1, 9000));
        assertEquals("Selfpay Station 1", SPUtils.getInstance().getString("deviceName", null));
        // The clock is taken from the server, so only closeness to the test's start is checked,
        // within 15 s.
        assertEquals(now, DateUtils.currentTimeMillis, 15000);
        // The time zone is stored as an hour offset float.
        assertEquals(-5f, SPUtils.getInstance().getFloat("timeZone", 0), 0);
        List<ApsAdvertising> banner = ApsAdvertisingRepo.getInstance().findAll();
        assertEquals("banner.png", banner.get(0).getAdUrl());
        assertEquals("Main", GarageRepo.getInstance().findAll().get(0).getName());
        assertEquals(120.0, CardPayRuleRepo.getInstance().findAll().get(0).getMoney(), 0);
        // The server logs which config answers the kiosk fetched.
        assertTrue(server.kiosks().get(VersionUtil.getIMEI()).getJSONArray("downloaded").containsAll(List.of("cfg", "chargeCfg")));
        JSONObject stored = server.payments().get(0);
        assertEquals("1000000000001", stored.getString("cardNo"));
        assertEquals(5.5, stored.getDoubleValue("amount"), 0);
        // The record takes the orderNo the server assigned, which links the local row to the
        // stored payment.
        assertEquals(stored.getLongValue("orderNo"), ChargeRecordRepo.getInstance().find(unsent.getId()).getOrderNo());
    }

    /** MainActivity stops CoreService when it goes (a language change recreates it): the clock stops ticking with it. */
    @Test
    public void stoppedServiceNoLongerTicksTheClock() {
        // With no address, no heartbeat can reset the clock, so any change to it would come from
        // the service's tick.
        JsonAPI.setServerIp(""); // no heartbeat to set the clock
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, CoreService.class));
        // Lets onCreate and its queued work run before the stop.
        host.run(100);
        app.stopService(new Intent(app, CoreService.class));
        host.run(100);
        DateUtils.currentTimeMillis = 1000L;
        // 4000 ms passes the 3 s point at which the tick would start, so an unchanged value shows
        // the tick was stopped with the service.
        host.run(4000); // the tick starts 3 s after the service
        assertEquals(1000L, DateUtils.currentTimeMillis);
    }

    /** J14: a full cash box is reported by the heartbeat and shown on the home screen until it is emptied. */
    @Test
    public void fullCashBoxShowsAlarmOnHomeUntilItClears() {
        // With this alarm limit and these stored note counts, the box counts as full for this
        // test.
        SPUtils.getInstance().putInt("ALARM_CASH", 5);
        SPUtils.getInstance().putString("cashDenomination", "{\"count\":[4,2,0,0,0,0,0,0,0,0]}");
        host.launch(MainActivity.class);

        // The alarm dialog appears on the home screen within 6 s of launch.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 6000));
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertEquals("Cash full, Please take money!", ((TextView) alarm.findViewById(R.id.dia_content_tv)).getText().toString());
        // The heartbeat reports the full box as statuCode "1".
        assertTrue(until(() -> "1".equals(reportedStatus()), 2000));

        // An empty count string stands for an emptied box; the dialog must close and the status go
        // back to "0".
        SPUtils.getInstance().putString("cashDenomination", ""); // emptied, as CashCfgActivity leaves it
        assertTrue(until(() -> !alarm.isShowing(), 12000));
        assertTrue(until(() -> "0".equals(reportedStatus()), 2000));
    }

    /** The config answers as the server writes them: apiparam is JSON inside a string, the tax flag a byte, rules a list. */
    @Test
    public void configAnswersParseIntoTheBeans() {
        // apiparam is a string holding escaped JSON, so it needs a second parse;
        // doesItIncludeTaxes is a number.
        SelfpayCfgBean cfg = JSONObject.parseObject("{\"deviceName\":\"K1\",\"currency\":\"MYR\",\"doesItIncludeTaxes\":0,\"taxRate\":6,"
                + "\"apiparam\":\"{\\\"type\\\":\\\"timetec\\\",\\\"param\\\":{\\\"url\\\":\\\"http://tt\\\"}}\","
                + "\"banner\":[{\"id\":3,\"type\":1,\"adUrl\":\"a.mp4\"}]}", SelfpayCfgBean.class);
        assertEquals(0, cfg.getDoesItIncludeTaxes());
        assertEquals(6.0, cfg.getTaxRate(), 0);
        // The apiparam string is read with the fastjson 1 parser, while the bean is parsed with
        // fastjson2.
        assertEquals("http://tt", com.alibaba.fastjson.JSONObject.parseObject(cfg.getApiparam()).getJSONObject("param").getString("url"));
        assertEquals(1, cfg.getBanner().get(0).getType());

        // The empty lists must parse as well; only delayRules is checked.
        SelfpayChargeCfgBean chargeCfg = JSONObject.parseObject("{\"discounts\":[],\"holidays\":[],\"schemes\":[],"
                + "\"delayRules\":[{\"id\":7,\"rname\":\"3 months\",\"money\":330.5,\"delayNum\":3,\"isEnable\":1}]}", SelfpayChargeCfgBean.class);
        CardPayRule rule = chargeCfg.getDelayRules().get(0);
        assertEquals("3 months", rule.getRname());
        assertEquals(330.5, rule.getMoney(), 0);
        assertEquals(3, rule.getDelayNum());
    }
}
