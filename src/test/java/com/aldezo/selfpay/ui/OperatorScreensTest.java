/*
 * Robolectric tests of the operator path with no parking server: @Before clears the saved server
 * address and JsonAPI's, and @After closes the host and clears JsonAPI again. openLogin taps the
 * home logo five times to reach LoginActivity, settings logs in with the built-in apadmin account,
 * and each test goes on from the SettingActivity it returns. Records and preferences are written
 * straight into the repositories and SPUtils before the screens open, so each screen is checked
 * against known stored values. Opened screens are closed with finish, and the test waits for
 * SettingActivity to return before the next tap.
 */
package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.db.repo.RechargeRecordRepo;
import com.aldezo.selfpay.device.coin.change.SmartCoinService;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.printer.MSPrinterService;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.util.ResourcesUtils;
import com.aldezo.selfpay.util.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Operator jobs J15-J17, J19, J20: from the home screen's logo through the login to the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class OperatorScreensTest {

    private final KioskHost host = new KioskHost();

    @Before
    public void noServer() {
        SPUtils.getInstance().putString("SERVER_IP", "");
        JsonAPI.setServerIp("");
    }

    @After
    public void close() {
        host.close();
        JsonAPI.setServerIp("");
    }

    /** J15: five taps on the home logo open the login; a wrong password is refused, the built-in account opens the menu. */
    @Test
    public void offlineLoginWithBuiltInAccount() {
        LoginActivity login = openLogin();
        logIn(login, "apadmin", "654321");
        // A short run is enough here because no network request is involved.
        host.run(200);
        assertEquals(ResourcesUtils.getString(R.string.login_fail), toast());
        assertTrue(host.screen() instanceof LoginActivity);

        logIn(login, "apadmin", "123456");
        assertNotNull(host.waitFor(SettingActivity.class, 3000));
        assertEquals("apadmin", BaseApplication.getInstance().operator);
    }

    /** J16: the menu shows version and serial number, and each button opens its screen. */
    @Test
    public void settingsMenuShowsVersionAndSerialAndOpensEachScreen() throws Exception {
        SettingActivity setting = settings();
        assertEquals("6.16", text(setting, R.id.version_name_tv));
        // The serial is read from preferences under UUID after the menu is open; it must be 16
        // characters long and shown with the SN: prefix.
        String sn = SPUtils.getInstance().getString("UUID", null);
        assertEquals(16, sn.length());
        assertEquals("SN:" + sn, text(setting, R.id.tv_sn));

        // buttons[i] must open screens[i], so both arrays stay in step by index; the ids' names do
        // not match their screens, and equipment_test_btn, for example, opens
        // ChargeRecordActivity.
        int[] buttons = {R.id.equipment_test_btn, R.id.close_alarm_btn, R.id.set_this_machine_btn, R.id.exit_btn,
                R.id.btn_test};
        Class<?>[] screens = {ChargeRecordActivity.class, RechargeRecordActivity.class, CashCfgActivity.class,
                LocalCfgActivity.class, MachineTestActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            setting.findViewById(buttons[i]).performClick();
            // The class name as the assertion message tells which screen failed to open.
            assertNotNull(screens[i].getSimpleName(), host.waitFor(screens[i].asSubclass(Activity.class), 3000));
            // Closing the opened screen and waiting for the menu keeps every click on a visible
            // SettingActivity.
            host.screen().finish();
            assertNotNull(host.waitFor(SettingActivity.class, 3000));
        }
    }

    /** J17: the payment and monthly-card record lists show the records stored on the kiosk. */
    @Test
    public void recordListsShowTheStoredRecords() {
        long now = System.currentTimeMillis();
        // The prefix is joined to the order number in the list: order 1701 shows as K1701, the
        // text row() searches for.
        SPUtils.getInstance().putString("snPrefix", "K");
        ChargeRecord charge = new ChargeRecord();
        charge.setCardNo("C1701");
        charge.setOrderNo(1701);
        charge.setNeedMoney(13.5);
        charge.setPayedMoney(20);
        charge.setChangeamount(6.5);
        // Upload state 1 shows as order_up_success; the recharge below sets no upload state and
        // shows order_up_not.
        charge.setUploadState(1);
        charge.setTime(now);
        ChargeRecordRepo.getInstance().save(charge);
        RechargeRecord recharge = new RechargeRecord();
        recharge.setCardNo("R1702");
        recharge.setOrderNo(1702);
        recharge.setNeedMoney(80);
        recharge.setPayedMoney(100);
        recharge.setRealchangeamount(20);
        // 30 days ahead in milliseconds; the recharge list shows this end date in intime_tv.
        recharge.setValidEndDate(now + 30L * 86400000);
        recharge.setTime(now);
        RechargeRecordRepo.getInstance().save(recharge);

        SettingActivity setting = settings();
        setting.findViewById(R.id.equipment_test_btn).performClick();
        View row = row(host.waitFor(ChargeRecordActivity.class, 3000), "K1701");
        assertEquals("C1701", text(row, R.id.plate_num_tv));
        // The stored 20 is shown as "20.0", and 13.5 and 6.5 as stored.
        assertEquals("20.0", text(row, R.id.payamount_tv));
        assertEquals("13.5", text(row, R.id.paymentamount_tv));
        assertEquals("6.5", text(row, R.id.payoutamount_tv));
        assertEquals(ResourcesUtils.getString(R.string.order_up_success), text(row, R.id.uploadstatus_tv));
        // Closing returns to the menu; the next line waits for it before clicking.
        host.screen().finish();

        host.waitFor(SettingActivity.class, 3000).findViewById(R.id.close_alarm_btn).performClick();
        row = row(host.waitFor(RechargeRecordActivity.class, 3000), "K1702");
        assertEquals("R1702", text(row, R.id.plate_num_tv));
        assertEquals("20.0", text(row, R.id.payoutamount_tv));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now + 30L * 86400000)),
                text(row, R.id.intime_tv));
        assertEquals(ResourcesUtils.getString(R.string.order_up_not), text(row, R.id.uploadstatus_tv));
    }

    /** J19: the local settings show what is saved; save stores the edits (a non-number alarm falls back to its default). */
    @Test
    public void localSettingsShowAndSaveTheSettings() {
        SPUtils.getInstance().putString("creditCardReaderIP", "127.0.0.1:7100");
        SPUtils.getInstance().putInt("PAY_TIMEOUT", 45);
        SPUtils.getInstance().putInt("ALARM_CASH", 300);
        // The checked languages as digits: "13" checks lan_1 and lan_3 and leaves lan_0 unchecked.
        SPUtils.getInstance().putString("LANGUAGE_CFG", "13");
        settings().findViewById(R.id.exit_btn).performClick();
        LocalCfgActivity cfg = host.waitFor(LocalCfgActivity.class, 3000);
        assertEquals("127.0.0.1:7100", text(cfg, R.id.et_reader_ip));
        assertEquals("45", text(cfg, R.id.et_timeout));
        assertEquals("300", text(cfg, R.id.et_alarm_cash));
        // ALARM_COIN is never stored in this test, so the field shows 1000.
        assertEquals("1000", text(cfg, R.id.et_alarm_coin));
        assertFalse(checked(cfg, R.id.lan_0));
        assertTrue(checked(cfg, R.id.lan_1));
        assertTrue(checked(cfg, R.id.lan_3));

        ((EditText) cfg.findViewById(R.id.et_server_ip)).setText("127.0.0.1:9");
        ((EditText) cfg.findViewById(R.id.et_reader_ip)).setText("127.0.0.1:7200");
        ((EditText) cfg.findViewById(R.id.et_timeout)).setText("60");
        ((EditText) cfg.findViewById(R.id.et_alarm_cash)).setText("many");
        ((EditText) cfg.findViewById(R.id.et_alarm_coin)).setText("800");
        ((CheckBox) cfg.findViewById(R.id.lan_1)).setChecked(false);
        ((CheckBox) cfg.findViewById(R.id.lan_2)).setChecked(true);
        cfg.findViewById(R.id.btn_save).performClick();
        // Lets the save finish before the preferences are read.
        host.run(100);

        SPUtils sp = SPUtils.getInstance();
        assertEquals("127.0.0.1:9", sp.getString("SERVER_IP", ""));
        // Save also updates JsonAPI's static address, not only the stored preference.
        assertEquals("127.0.0.1:9", JsonAPI.SERVER_IP);
        assertEquals("127.0.0.1:7200", sp.getString("creditCardReaderIP", ""));
        assertEquals(60, sp.getInt("PAY_TIMEOUT", 0));
        assertEquals(500, sp.getInt("ALARM_CASH", 0));
        assertEquals(800, sp.getInt("ALARM_COIN", 0));
        // lan_1 unchecked and lan_2 checked, with lan_3 left on, give "23"; LANGUAGE is then 2.
        assertEquals("23", sp.getString("LANGUAGE_CFG", ""));
        assertEquals(2, sp.getInt("LANGUAGE", 0));
        assertEquals(ResourcesUtils.getString(R.string.set_success), toast());
    }

    /** J20 (no devices): the machine test shows the saved port and model choices, and a new choice is saved. */
    @Test
    public void machineTestShowsAndSavesPortsAndModels() {
        // Stored port 3 shows as /dev/ttyS3; the paper machine port is not stored and shows
        // /dev/ttyS6.
        SPUtils.getInstance().putInt("port_printer", 3);
        SPUtils.getInstance().putInt("paper_machine_model", 1);
        settings().findViewById(R.id.btn_test).performClick();
        MachineTestActivity test = host.waitFor(MachineTestActivity.class, 3000);
        // Lets the screen fill its spinners before the selections are read.
        host.run(200);
        assertEquals("/dev/ttyS3", ((Spinner) test.findViewById(R.id.sp_printer)).getSelectedItem());
        assertEquals("/dev/ttyS6", ((Spinner) test.findViewById(R.id.sp_paper_machine)).getSelectedItem());
        assertEquals(1, ((Spinner) test.findViewById(R.id.sp_paper_machine_model)).getSelectedItemPosition());

        ((Spinner) test.findViewById(R.id.sp_coin_change)).setSelection(2);
        host.run(200);
        assertEquals(2, SPUtils.getInstance().getInt("port_coin_change", 8));
    }

    /** J20: taps that come before the screens' services have connected do nothing, and back still leaves. */
    @Test
    public void machineScreensTakeTapsBeforeTheirServicesConnect() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then refuses to bind these services, so the screens run as if their services
        // had not connected.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MSPrinterService.class)); // not connected yet
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MeiService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SmartCoinService.class));
        MachineTestActivity test = host.launch(MachineTestActivity.class);
        // The tap must not crash with the printer service unbound.
        test.findViewById(R.id.btn_printer).performClick();
        CashMachineActivity cash = host.launch(CashMachineActivity.class);
        ((EditText) cash.findViewById(R.id.et_change_note)).setText("6");
        cash.findViewById(R.id.btn_change_note).performClick();
        // The button stays enabled after a tap with no service behind it.
        assertTrue(cash.findViewById(R.id.btn_change_note).isEnabled());
        ((EditText) cash.findViewById(R.id.et_change_coin)).setText("0.7");
        cash.findViewById(R.id.btn_change_coin).performClick();
        assertTrue(cash.findViewById(R.id.btn_change_coin).isEnabled());
        // Back still works and returns to the machine test screen launched earlier.
        cash.findViewById(R.id.btn_back).performClick();
        assertNotNull(host.waitFor(MachineTestActivity.class, 3000));
    }

    /**
     * Taps the logo five times in a row and waits up to 3 s for the login screen; null if it does
     * not appear.
     */
    private LoginActivity openLogin() {
        MainActivity main = host.launch(MainActivity.class);
        View logo = main.findViewById(R.id.comtop_icon);
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        return host.waitFor(LoginActivity.class, 3000);
    }

    /**
     * Returns the menu after the built-in login, or null if it is not up within 3 s.
     */
    private SettingActivity settings() {
        logIn(openLogin(), "apadmin", "123456");
        return host.waitFor(SettingActivity.class, 3000);
    }

    private static void logIn(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** The list row whose order number reads orderNo. */
    private static View row(Activity screen, String orderNo) {
        // The adapter is checked on every pass, so a list with no adapter ends the loop at once
        // and throws; each row is built fresh with getView and matched by its order_num_tv text.
        ListView list = screen.findViewById(R.id.listview);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (orderNo.equals(text(row, R.id.order_num_tv))) {
                return row;
            }
        }
        throw new AssertionError("no row " + orderNo);
    }

    /**
     * Two overloads: this one reads a view of the whole screen, the next one a view inside a list
     * row built by getView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Casts the found view to CheckBox, so the id must belong to one.
     */
    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private static String toast() {
        return ParkingStandIn.toast();
    }
}
