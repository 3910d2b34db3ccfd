package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.entity.CardPayRule;
import com.aldezo.selfpay.db.entity.CashOptRecord;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.db.repo.CardPayRuleRepo;
import com.aldezo.selfpay.db.repo.CashOptRecordRepo;
import com.aldezo.selfpay.db.repo.RechargeRecordRepo;
import com.aldezo.selfpay.device.DeviceType;
import com.aldezo.selfpay.device.OptEvent;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.bean.SelfpayChargeResultBean;
import com.aldezo.selfpay.service.ReaderService;
import com.aldezo.selfpay.util.SPUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import devices.IctCoinRecognizer;
import devices.MeiRecycler;
import devices.ReceiptPrinter;
import devices.Scanner;
import devices.SerialDevice;
import devices.SmartHopper;
import parkingserver.ParkingServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J10, J11, J12 (scans), J18 and J20 through the screens, against the device and parking server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final KioskHost host = new KioskHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events may be posted from other threads while await removes matched ones on the test thread,
     * so a copy-on-write list keeps both sides from clashing.
     */
    private final List<OptEvent> events = new CopyOnWriteArrayList<>();
    private final List<SerialDevice> devices = new ArrayList<>();
    /**
     * Notes of 1 to 100 are accepted. The short-change test sets each drum's last argument to 0 to
     * empty it, so here the 1 and 5 drums each start with 3 notes to pay change from.
     */
    private final MeiRecycler mei = new MeiRecycler("MYR", 1, 5, 10, 20, 50, 100).drum(1, 1, 3).drum(2, 5, 3);
    private final SmartHopper hopper = new SmartHopper();
    private final ReceiptPrinter printer = new ReceiptPrinter(StandardCharsets.UTF_8);
    private final Scanner scanner = new Scanner();
    private final IctCoinRecognizer recognizer = new IctCoinRecognizer();
    /**
     * Holds every printout taken so far, because printout appends each new take to it.
     */
    private final StringBuilder paper = new StringBuilder();
    private ParkingServer server;


    /** ttyS1 recycler, ttyS2 hopper, ttyS3 printer, ttyS4 scanner, ttyS5 coin recognizer; card reader on ttyS6 (none). */
    @Before
    public void start() throws IOException {
        // Picks a random base in 20000..31999 and starts the five devices on base+1..base+5. If
        // any port is busy, the ones already started are stopped and the loop tries a new base,
        // until all five start.
        int base = 0;
        while (devices.isEmpty()) {
            base = 20000 + new Random().nextInt(12000);
            try {
                for (SerialDevice device : new SerialDevice[]{mei, hopper, printer, scanner, recognizer}) {
                    // devices.size() is the count already started, so each device gets the next
                    // port and the list follows the array order.
                    devices.add(device.start(base + 1 + devices.size()));
                }
            } catch (IOException busy) {
                devices.forEach(SerialDevice::stop);
                devices.clear();
            }
        }
        // The same base is given to the app; going by the numbering above, ttyS n is then reached
        // at base + n.
        System.setProperty("serialport.tcp.base", String.valueOf(base));
        SPUtils sp = SPUtils.getInstance();
        String[] ports = {"port_paper_machine", "port_coin_change", "port_printer", "port_scanner", "port_coin_recognizer", "port_reader"};
        for (int i = 0; i < ports.length; i++) {
            sp.putInt(ports[i], i + 1);
        }
        for (String key : new String[]{"paper_machine_model", "coin_machine_model", "printer_model", "printer_baudrate",
                "printer_width", "currency_symbol", "LANGUAGE"}) {
            sp.putInt(key, 0);
        }
        sp.putInt("PAY_TIMEOUT", 30);
        sp.putString("change_denomination_note", "01");
        sp.putString("rev_denomination_note", "012345");
        sp.putString("change_denomination_coin", "012");
        sp.putString("cashDenomination", "");
        // The first three places hold the 0.10, 0.20 and 0.50 counts, so the hopper starts with 10
        // of each; hopper levels in the tests are read against these.
        sp.putString("coinDenomination", "{\"count\":[10,10,10,0,0,0,0,0,0,0]}");
        // inhibits is static on BaseApplication and outlives a single test, so it is cleared
        // before any screen starts.
        BaseApplication.inhibits = null;
        // Started on port 0 and read back with getPort. Both the stored setting and JsonAPI get
        // the resulting address.
        server = new ParkingServer(Paths.get("stubs/parkingserver/parking-data.json"));
        server.start(0);
        sp.putString("SERVER_IP", "127.0.0.1:" + server.getPort());
        JsonAPI.setServerIp("127.0.0.1:" + server.getPort());
        // Subscribed last, once devices and server are up, and unsubscribed first in close, so no
        // event is recorded after teardown begins.
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
        host.close();
        devices.forEach(SerialDevice::stop);
        server.stop();
        SPUtils.getInstance().putString("SERVER_IP", "");
        JsonAPI.setServerIp("");
    }

    @Subscribe
    public void onOptEvent(OptEvent event) {
        events.add(event);
    }

    /** J10: 6.50 owed on a stored payment is paid out later, 6 in notes (5 + 1) and 0.50 in coins; the server owes 0. */
    @Test
    public void changeOwedIsPaidInNotesAndCoins() {
        // 20 paid on 13.50 owes 6.50. The recycler pays 5 and 1 from its drums, and the hopper
        // pays one 0.50 coin, so its count goes from 10 to 9.
        ChangeActivity change = openChange(13.5, 20);
        change.findViewById(R.id.btn_change).performClick();
        assertNotNull(host.waitFor(ChangeResultActivity.class, 20000));
        assertEquals(List.of(5, 1), mei.takePaidOut());
        assertEquals(9, hopper.level(50));
        JSONObject payment = server.payments().get(0);
        // The server's payment shows all 6.50 as paid out.
        assertEquals(6.5, payment.getDoubleValue("changeamount"), 1e-9);
        assertEquals(2, payment.getIntValue("givechangestate"));
    }

    /** J10 short: with the drums empty and 1.00 in coins, 1.00 is paid and reported; the server still has 5.50 owed. */
    @Test
    public void changeTheDevicesCannotPayStaysOwed() {
        // Both drums are emptied and the hopper holds only two 0.50 coins. Of the 6.50 owed, only
        // 1.00 can go out, and 5.50 stays owed.
        mei.drum(1, 1, 0).drum(2, 5, 0);
        SPUtils.getInstance().putString("coinDenomination", "{\"count\":[0,0,2,0,0,0,0,0,0,0]}");
        ChangeActivity change = openChange(13.5, 20);
        change.findViewById(R.id.btn_change).performClick();
        assertNotNull(host.waitFor(ChangeResultActivity.class, 20000));
        assertEquals(List.of(), mei.takePaidOut());
        assertEquals(0, hopper.level(50));
        assertEquals(1.0, server.payments().get(0).getDoubleValue("changeamount"), 1e-9);
    }

    /** J11: the 3-month rule chosen and paid in notes (3 x 100, 20, 10): the server extends the card, the renewal is stored. */
    @Test
    public void monthlyCardIsRenewedWithNotes() throws Exception {
        // Only the two rules below are stored, so position 1 in the rule grid is the 3-month rule
        // at 330.
        CardPayRuleRepo.getInstance().deleteAll();
        CardPayRuleRepo.getInstance().save(rule(1, "1 month", 120, 1));
        CardPayRuleRepo.getInstance().save(rule(2, "3 months", 330, 3));
        PresentVehicleActivity cars = host.launch(new Intent(app, PresentVehicleActivity.class).putExtra("content", "MON-001"));
        GridView found = cars.findViewById(R.id.gv_presentvehicle);
        // The vehicle grid fills later, so its adapter is waited for before the first item is
        // clicked.
        assertTrue(until(() -> found.getAdapter() != null, 10000));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        DelayActivity renew = host.waitFor(DelayActivity.class, 10000);
        GridView rules = renew.findViewById(R.id.month_delay_rule_gv);
        rules.performItemClick(rules.getAdapter().getView(1, null, rules), 1, 1);
        assertEquals("330.0", ((TextView) renew.findViewById(R.id.amount_tv)).getText().toString());
        // Read before paying so the extension can be measured against it.
        long validEnd = monthlyCard().getLongValue("validEnd");

        // 3 x 100 + 20 + 10 = 330, the amount shown.
        for (int note : new int[]{100, 100, 100, 20, 10}) {
            insertNote(note);
        }
        assertNotNull(host.waitFor(PayResultActivity.class, 10000));
        RechargeRecord stored = RechargeRecordRepo.getInstance().findAll().stream()
                .filter(r -> "2000000000001".equals(r.getCardNo())).findFirst().get();
        assertEquals(330, stored.getPayedMoney(), 1e-9);
        assertEquals(1, stored.getUploadState());
        assertTrue(stored.getOrderNo() > 0);
        assertEquals(stored.getValidEndDate(), monthlyCard().getLongValue("validEnd"));
        // The new end must also pass the old one by more than 80 days (80 x 86,400,000 ms).
        assertTrue(stored.getValidEndDate() > validEnd + 80 * 86_400_000L);
    }

    /** J11 short: a 9.50 rule paid with a 10 note; the 0.50 change (no coin device here) is recorded at the timeout as not given. */
    @Test
    public void monthlyChangeNotGivenIsRecordedAtTheTimeout() throws Exception {
        CardPayRuleRepo.getInstance().deleteAll();
        CardPayRuleRepo.getInstance().save(rule(1, "1 month", 9.5, 1));
        PresentVehicleActivity cars = host.launch(new Intent(app, PresentVehicleActivity.class).putExtra("content", "MON-001"));
        GridView found = cars.findViewById(R.id.gv_presentvehicle);
        assertTrue(until(() -> found.getAdapter() != null, 10000));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertNotNull(host.waitFor(DelayActivity.class, 10000));
        SPUtils.getInstance().putInt("PAY_TIMEOUT", 1); // the countdown after the note's pause is 1 s

        insertNote(10);
        assertNotNull(host.waitFor(PayResultActivity.class, 40000));
        RechargeRecord stored = RechargeRecordRepo.getInstance().findAll().get(0);
        // 10 paid on 9.50 leaves 0.50 that should be given; nothing is given, so the real change
        // stays 0.
        assertEquals(0.5, stored.getShouldchangeamount(), 1e-9);
        assertEquals(0, stored.getRealchangeamount(), 1e-9);
        assertEquals(3, stored.getGivechangestate());
    }

    /** J12: the promo code and then the ticket are read by the scanner (ReaderService); the server keeps the validation. */
    @Test
    public void validationScansComeFromTheScanner() {
        // ReaderService opens the scanner, so it is started first. scan returns false until the
        // port is open, and until keeps retrying it.
        app.startService(new Intent(app, ReaderService.class));
        ValidationActivity validation = host.launch(ValidationActivity.class);
        assertTrue(until(() -> scanner.scan("SHOP10"), 5000));
        TextView guide = validation.findViewById(R.id.tv_guide);
        // The guide switching to the ticket prompt shows the promo code was taken; only then is
        // the ticket scanned.
        assertTrue(until(() -> validation.getString(R.string.validation_guide_scan_ticket).equals(guide.getText().toString()), 10000));
        assertTrue(scanner.scan("1000000000001"));
        assertTrue(until(() -> !server.validations().isEmpty(), 10000));
        assertEquals("SHOP10", server.validations().get(0).getString("promoCode"));
        assertEquals("1000000000001", server.validations().get(0).getString("cardNo"));
        assertTrue(until(() -> "1000000000001".equals(((TextView) validation.findViewById(R.id.tv_cardno)).getText().toString()), 5000));
    }

    /** J18: notes (2 x 5) and coins (4 x 0.20) refilled, then both emptied: counts kept, slips printed, operations uploaded. */
    @Test
    public void cashIsRefilledAndEmptied() throws Exception {
        CashCfgActivity cfg = openCashCfg();
        cfg.findViewById(R.id.btn_add_cash).performClick();
        // Taken right after the click, before any other dialog appears, so this dialog's OK can be
        // pressed once the notes are in.
        Dialog refill = ShadowDialog.getLatestDialog();
        insertNote(5);
        insertNote(5);
        refill.findViewById(R.id.dialog_ok).performClick();
        confirm();
        assertTrue(until(() -> printout().contains("Make up money receipt"), 5000));
        // The slip line reads value, count and total: 5.00, 2 and 10.00 for the two notes.
        assertTrue(printout().matches("(?s).*5\\.00\\s+2\\s+10\\.00.*"));
        // Index 1 holds the 5 notes, the second of the recycler's values 1, 5, 10, 20, 50, 100.
        assertEquals("[0, 2, 0, 0, 0, 0, 0, 0, 0, 0]", counts("cashDenomination"));

        cfg.findViewById(R.id.btn_add_coin).performClick();
        ListView coins = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        // Lets the dialog's list lay out its rows so getChildAt can return them; row 1 is the 0.20
        // coin.
        host.run(100);
        EditText count = coins.getChildAt(1).findViewById(R.id.item_number_et);
        count.requestFocus();
        count.setText("4");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        confirm();
        assertTrue(until(() -> printout().matches("(?s).*0\\.20\\s+4\\s+0\\.80.*"), 5000));
        // The 0.20 count goes from 10 to 14; the other two stay at 10.
        assertEquals("[10, 14, 10, 0, 0, 0, 0, 0, 0, 0]", counts("coinDenomination"));

        cfg.findViewById(R.id.btn_get_cash).performClick();
        confirm();
        // Emptying the notes needs two confirmations, with the recycler's opt-7 event between
        // them. After that, the stored note counts are cleared.
        await(7, DeviceType.NOTE_MEI, 30000);
        confirm();
        assertTrue(until(() -> printout().contains("Take money receipt"), 5000));
        assertEquals("", SPUtils.getInstance().getString("cashDenomination", null));

        cfg.findViewById(R.id.btn_get_coin).performClick();
        confirm();
        await(7, DeviceType.COIN_SMART, 10000);
        assertEquals("", SPUtils.getInstance().getString("coinDenomination", null));
        // The hopper's 0.20 level is 0 once its coins are emptied.
        assertEquals(0, hopper.level(20));

        assertTrue(until(() -> server.cashOperations().size() == 4, 5000));
        // Four operations in the order performed: two 5 notes added, four 0.20 coins added, the
        // two notes taken, then the coins taken with every count held at that point (10, 14, 10).
        // Each is formatted as type/opt followed by content.
        assertEquals(List.of("0/0 5.0:2", "1/0 0.2:4", "0/1 5.0:2", "1/1 0.1:10,0.2:14,0.5:10"), server.cashOperations().stream()
                .map(o -> o.getString("type") + "/" + o.getString("opt") + " " + o.getString("content")).collect(Collectors.toList()));
        // Local records are checked separately, reading their upload state through uploaded.
        assertTrue(until(() -> CashOptRecordRepo.getInstance().findAll().stream().filter(DeviceJobsTest::uploaded).count() >= 4, 5000));
    }

    /** The cash screen's boxes write channel digits: 10 unchecked is no longer taken by the recycler; a change box appends its digit. */
    @Test
    public void denominationBoxesSetTheDigitsAndTheRecyclerInhibits() {
        CashCfgActivity cfg = openCashCfg();
        ((CheckBox) ((LinearLayout) cfg.findViewById(R.id.layout_rev_denomination_note)).getChildAt(2)).setChecked(false);
        // Each box maps to a channel digit: unchecking the third box (index 2) drops digit 2 from
        // "012345".
        assertEquals("01345", SPUtils.getInstance().getString("rev_denomination_note", null));
        LinearLayout change = cfg.findViewById(R.id.layout_change_denomination_note);
        ((CheckBox) change.getChildAt(0)).setChecked(false);
        ((CheckBox) change.getChildAt(2)).setChecked(true);
        // "01" with box 0 cleared and box 2 checked becomes "12".
        assertEquals("12", SPUtils.getInstance().getString("change_denomination_note", null));

        cfg.findViewById(R.id.btn_add_cash).performClick();
        insertNote(20);
        // With digit 2 gone, the recycler refuses 10, the third value in its list, while 20 and 50
        // are still taken.
        assertFalse(mei.insertNote(10));
        assertTrue(mei.insertNote(50));
    }

    /**
     * J20: ports and models chosen in the machine test, the test receipt, and the device test paying 6 in notes and
     * 0.70 in coins, then counting one 0.20 coin from the recognizer that ReaderService started.
     */
    @Test
    public void machineTestPrintsAndPaysOut() {
        app.startService(new Intent(app, ReaderService.class)); // as MainActivity does
        SPUtils.getInstance().putInt("port_paper_machine", 9);
        // These starting values are changed by the spinners below; host.run lets the screen settle
        // before and after the choices.
        SPUtils.getInstance().putInt("coin_machine_model", 1);
        MachineTestActivity test = host.launch(MachineTestActivity.class);
        host.run(300);
        ((Spinner) test.findViewById(R.id.sp_paper_machine)).setSelection(1);
        ((Spinner) test.findViewById(R.id.sp_coin_change_model)).setSelection(0);
        host.run(300);
        test.findViewById(R.id.btn_printer).performClick();
        // The test receipt is recognized by these two digit runs in the printed text.
        assertTrue(until(() -> printout().contains("88888888") && printout().contains("666666"), 5000));

        test.findViewById(R.id.btn_paper_machine).performClick();
        CashMachineActivity cash = host.waitFor(CashMachineActivity.class, 3000);
        await(8, DeviceType.NOTE_MEI, 20000);
        await(8, DeviceType.COIN_SMART, 10000);
        ((EditText) cash.findViewById(R.id.et_change_note)).setText("6");
        cash.findViewById(R.id.btn_change_note).performClick();
        ((EditText) cash.findViewById(R.id.et_change_coin)).setText("0.7");
        cash.findViewById(R.id.btn_change_coin).performClick();
        TextView notes = cash.findViewById(R.id.tv_change_report_note);
        TextView coins = cash.findViewById(R.id.tv_change_report_coin);
        // 6 is paid as notes of 5 and 1. 0.70 is paid as one 0.20 and one 0.50 coin, each hopper
        // level falling from 10 to 9.
        assertTrue(until(() -> "Paid out: 6.0, not paid out: 0.0".equals(notes.getText().toString()), 10000));
        assertTrue(until(() -> "Paid out: 0.7, not paid out: 0.0".equals(coins.getText().toString()), 10000));
        assertEquals(List.of(5, 1), mei.takePaidOut());
        assertEquals(List.of(9, 9), List.of(hopper.level(20), hopper.level(50)));

        // insertCoin returns false until the recognizer's port is open, so it is retried.
        assertTrue(until(() -> recognizer.insertCoin("MYR", 0.2), 5000));
        TextView received = cash.findViewById(R.id.tv_cumulation_coin);
        assertTrue(until(() -> received.getText().toString().startsWith("Amount: 0.2,"), 5000));
        // A further 500 ms with no new coin must leave the count at 1, showing the coin was
        // counted once.
        host.run(500);
        assertEquals("Amount: 0.2, count: 1", received.getText().toString());
    }

    /** A cash payment owing change is uploaded (chargeResult); the change screen is opened as the change search opens it. */
    private ChangeActivity openChange(double amount, double paid) {
        ChargeRecord record = new ChargeRecord();
        record.setCardNo("1000000000001");
        record.setPlate("ABC-123");
        record.setChargeType(4);
        // Entry time is set 135 minutes before now.
        record.setInTime(System.currentTimeMillis() - 135 * 60_000L);
        record.setTime(System.currentTimeMillis());
        record.setAmount(amount);
        record.setNeedMoney(amount);
        record.setPayedMoney(paid);
        record.setPaymentstate(2);
        // The upload's callbacks do nothing. Completion is seen instead when the server holds
        // exactly one payment.
        new RequestManager().doPostRequest(JsonAPI.BASE_REQUEST_URL, JsonAPI.chargeResult(record),
                new BaseServiceHttpListener<SelfpayChargeResultBean>() {
                    public void onStart() { }
                    public void onSuccess(SelfpayChargeResultBean bean) { }
                    public void onFail() { }
                    public void onCompleted() { }
                });
        assertTrue(until(() -> server.payments().size() == 1, 10000));
        FindCarActivity find = host.launch(new Intent(app, FindCarActivity.class).putExtra("type", 1));
        find.onTextKey("ABC-123");
        find.findViewById(R.id.btn_find).performClick();
        ChangeActivity change = host.waitFor(ChangeActivity.class, 10000);
        // Opening the screen brings opt-8 events from the recycler and the hopper. Waiting for
        // both keeps the test's clicks until after those events arrive.
        await(8, DeviceType.NOTE_MEI, 20000);
        await(8, DeviceType.COIN_SMART, 10000);
        return change;
    }

    private CashCfgActivity openCashCfg() {
        // An operator name is set before the cash screen is launched.
        BaseApplication.getInstance().operator = "operator";
        CashCfgActivity cfg = host.launch(CashCfgActivity.class);
        await(8, DeviceType.NOTE_MEI, 20000);
        await(8, DeviceType.COIN_SMART, 10000);
        return cfg;
    }

    /** A person puts the note in once the recycler takes it, and the app counts it; the next note comes later. */
    private void insertNote(int value) {
        // mei.insertNote is retried until the recycler accepts. Then its opt-1 event is consumed,
        // and 1.6 s run before the next note.
        assertTrue(until(() -> mei.insertNote(value), 10000));
        await(1, DeviceType.NOTE_MEI, 5000);
        host.run(1600);
    }

    /** The "sure" button of the dialog shown. */
    private void confirm() {
        host.run(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_deal_ok).performClick();
        host.run(100);
    }

    private String printout() {
        // takePrintout's text is appended to paper, so each call returns all text printed in the
        // test so far, not only the newest.
        return paper.append(printer.takePrintout()).toString();
    }

    private static String counts(String key) {
        // The count array's commas gain a space to read like a printed List, e.g. [0,2,0,...]
        // becomes "[0, 2, 0, ...]".
        return JSON.parseObject(SPUtils.getInstance().getString(key, null)).getJSONArray("count").toString().replace(",", ", ");
    }

    private JSONObject monthlyCard() throws IOException {
        // The server's /state is read fresh on each call, so the before and after values come from
        // separate requests.
        return JSON.parseObject(new URL("http://127.0.0.1:" + server.getPort() + "/state").openStream())
                .getJSONArray("monthlyCards").getJSONObject(0);
    }

    private static CardPayRule rule(long id, String name, double money, int months) {
        CardPayRule rule = new CardPayRule();
        rule.setId(id);
        rule.setRname(name);
        rule.setMoney(money);
        rule.setDelayNum(months);
        // Rules are stored enabled.
        rule.setIsEnable(1);
        return rule;
    }

    private static boolean uploaded(CashOptRecord record) {
        try {
            Field state = CashOptRecord.class.getDeclaredField("uploadState"); // the app only writes it
            state.setAccessible(true);
            // A state of 1 counts as uploaded, the same value the charge and recharge records are
            // checked against in these tests.
            return state.getInt(record) == 1;
        } catch (ReflectiveOperationException e) {
            // Wrapped as unchecked so uploaded can serve as a stream filter.
            throw new IllegalStateException(e);
        }
    }

    private void await(int opt, DeviceType type, long ms) {
        assertTrue("OptEvent(" + opt + ", " + type + ")",
                until(() -> events.removeIf(e -> e.getOpt() == opt && e.getDeviceType() == type.code()), ms));
    }

    /** Runs the app until done (asked once a turn: it may act), at most ms. */
    private boolean until(BooleanSupplier done, long ms) {
        // The condition is asked before each 50 ms run; if it never holds within ms the result is
        // false, and with ms of 0 or less it is never asked.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; host.run(50)) {
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
