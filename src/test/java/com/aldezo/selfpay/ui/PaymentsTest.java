package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.bean.PayChannel;
import com.aldezo.selfpay.device.CCReaderEvent;
import com.aldezo.selfpay.device.ScannerEvent;
import com.aldezo.selfpay.device.creditcard.MYRCCReader;
import com.aldezo.selfpay.device.creditcard.PenReaderService;
import com.aldezo.selfpay.device.creditcard.event.EventHNLReader;
import com.aldezo.selfpay.device.creditcard.event.EventPENReader;
import com.aldezo.selfpay.device.creditcard.event.EventPENReaderPay;
import com.aldezo.selfpay.device.creditcard.event.EventPENReaderRespond;
import com.aldezo.selfpay.http.AmpersAndPayAPI;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.service.GiveChangeState;
import com.aldezo.selfpay.util.SPUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.ReceiptPrinter;
import parkingserver.ParkingServer;
import payments.HnlBridge;
import payments.MyrCardReader;
import payments.PenTerminal;
import payments.QrGateway;

/** J6 bank card (MYR reader, HNL bridge, PEN terminal), J7 QR, J20 PEN terminal test screen, J21 daily closing. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * CARD pays; BAD_CARD is the card the MYR test presents first so that it is declined; TICKET
     * is the code pay() scans to open the pay screen.
     */
    private static final String CARD = "4111111111111111", BAD_CARD = "4111111111111112", TICKET = "1000000000001";

    /**
     * Owns the launched activities and the main loop; close() shuts it before the peers.
     */
    private final KioskHost host = new KioskHost();
    private final List<AutoCloseable> peers = new ArrayList<>();
    private final Events events = new Events();
    private ParkingServer server;

    /** What the app posts on its event bus, as it arrives. */
    public static class Events {
        /**
         * Written from whichever thread posts the event while the test thread reads it, hence the
         * synchronized list; answer() also locks it while iterating.
         */
        final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(EventPENReaderRespond e) {
            seen.add(e);
        }

        /**
         * EventBus delivers to these subscribers inside post(), so a test's own EventPENReaderPay
         * is recorded here too; tests clear seen right after posting one so that answer() finds
         * only the reply.
         */
        @Subscribe
        public void on(EventPENReaderPay e) {
            seen.add(e);
        }

        @Subscribe
        public void on(CCReaderEvent e) {
            seen.add(e);
        }

        @Subscribe
        public void on(EventHNLReader e) {
            seen.add(e);
        }
    }

    @Before
    public void start() throws Exception {
        // Listens on a free port (0), and the real port is read back to build the address the app
        // uses.
        server = new ParkingServer(Paths.get("stubs/parkingserver/parking-data.json"));
        server.start(0);
        peers.add(server::stop);
        String ip = "127.0.0.1:" + server.getPort();
        // The address is written both to the stored settings and to JsonAPI's static, and close()
        // clears the static again.
        SPUtils.getInstance().putString("SERVER_IP", ip);
        JsonAPI.setServerIp(ip);
        SPUtils.getInstance().putInt("PAY_TIMEOUT", 120);
        SPUtils.getInstance().putString("creditCardReaderIP", "127.0.0.1");
        SPUtils.getInstance().putString("api_username", "kiosk");
        SPUtils.getInstance().putString("api_password", "secret");
        // Registered before any test posts, so replies are recorded from the start.
        EventBus.getDefault().register(events);
    }

    @After
    public void close() throws Exception {
        // The default EventBus is shared by the whole process, so the subscriber is removed before
        // anything else is torn down.
        EventBus.getDefault().unregister(events);
        host.close();
        JsonAPI.setServerIp(""); // statics outlive the test
        for (AutoCloseable peer : peers) {
            peer.close();
        }
    }

    /** J6 MYR: a declined card restarts the reader's sale; the next card pays and the payment is uploaded. */
    @Test
    public void myrReaderPaysAfterADeclinedCard() throws Exception {
        MyrCardReader reader = new MyrCardReader(10000).start(5000);
        peers.add(reader::stop);
        pay(0).findViewById(R.id.btn_ccpay).performClick();
        // presentCard is retried until the reader takes it; the declined first card must leave the
        // sale open for the second.
        until(() -> reader.presentCard(BAD_CARD), 8000);
        until(() -> reader.presentCard(CARD), 8000);
        assertNotNull(host.waitFor(PayResultActivity.class, 8000));
        JSONObject paid = paid();
        assertEquals("Credit Card", paid.getString("chargeMode"));
        // The remarks carry the card masked to its first six and last four digits:
        // 4111111111111111 becomes 411111******1111.
        assertTrue(paid.getString("remarks"), paid.getString("remarks").contains("411111******1111"));
    }

    /** J6 HNL: the bridge takes a taxed sale, its result (sum less tax, and tax) comes back through the app's server on 9000. */
    @Test
    public void hnlBridgePaysThroughTheCallback() throws Exception {
        HnlBridge bridge = new HnlBridge(20000).start(900);
        peers.add(bridge::stop);
        SPUtils.getInstance().putString("creditCardReaderPort", "COM1");
        pay(8).findViewById(R.id.btn_ccpay).performClick();
        until(() -> bridge.presentCard(CARD), 15000);
        // Timed from the moment the bridge accepts the card, so the bound covers only the result's
        // trip back to the app.
        long presented = System.currentTimeMillis();
        assertNotNull(host.waitFor(PayResultActivity.class, 12000));
        long took = System.currentTimeMillis() - presented;
        assertTrue("result after " + took + " ms", took < 3000); // the callback's body is read as it arrives, not at the socket timeout
        JSONObject paid = paid();
        assertTrue(paid.getDoubleValue("taxMoney") > 0);
        assertEquals((long) GiveChangeState.SUCCESS.code(), paid.getIntValue("givechangestate"));
        assertTrue(paid.getString("remarks"), paid.getString("remarks").contains("\"RESULT\":\"00\""));
    }

    /** J6 HNL: the bridge is asked for whole cents, rounded (8.70 and 1.15 are a hair under as doubles). */
    @Test
    public void hnlSaleIsAskedInWholeCents() throws Exception {
        HnlBridge bridge = new HnlBridge(20000).start(900);
        peers.add(bridge::stop);
        SPUtils.getInstance().putString("creditCardReaderPort", "COM1");
        home(8);
        // Calls the HNL service directly instead of going through the pay screen, so only the
        // amount conversion is under test.
        BaseApplication.getInstance().getMainActivity().hnlReaderService.payAmount(8.7, 1.15);
        until(() -> bridge.presentCard(CARD), 8000);
        until(() -> answer(EventHNLReader.class) != null, 5000);
        com.alibaba.fastjson.JSONObject result = answer(EventHNLReader.class).getData();
        // 8.7 and 1.15 must become 870 and 115 cents, so AMOUNT has to be 755; truncating 869.999…
        // would give 869 instead.
        assertEquals(870, result.getIntValue("AMOUNT") + result.getIntValue("TAX_AMOUNT")); // the bridge answers the sum less its tax, and the tax
        assertEquals("115", result.getString("TAX_AMOUNT"));
    }

    /** J6 PEN: the terminal's approved sale is credited through the IZIPAY channel; a taxed sale goes on to the receipt. */
    @Test
    public void penTerminalPays() throws Exception {
        PenTerminal terminal = new PenTerminal("kiosk", "secret", 20000).start(9090);
        peers.add(terminal::stop);
        pay(10).findViewById(R.id.btn_ccpay).performClick();
        until(() -> terminal.presentCard(CARD), 10000);
        // The wait is for ReceiptActivity, not PayResultActivity; paid() then requires that the
        // upload has already happened.
        assertNotNull(host.waitFor(ReceiptActivity.class, 8000));
        JSONObject paid = paid();
        assertEquals(PayChannel.IZIPAY.getCode(), paid.getIntValue("payChannel"));
        assertTrue(paid.getString("remarks"), paid.getString("remarks").contains("\"APPR_CODE\""));
    }

    /** PEN terminal cancels a sale that got no card (77): the pay screen goes back to cash, nothing is paid. */
    @Test
    public void penSaleWithoutACardGoesBackToCash() throws Exception {
        PenTerminal terminal = new PenTerminal("kiosk", "secret", 1000).start(9090);
        peers.add(terminal::stop);
        PayActivity pay = pay(10);
        pay.findViewById(R.id.btn_ccpay).performClick();
        // The card button stays disabled while the sale is pending; it being enabled again is the
        // sign that the terminal gave up.
        assertFalse(pay.findViewById(R.id.btn_ccpay).isEnabled());
        until(() -> pay.findViewById(R.id.btn_ccpay).isEnabled(), 10000);
        // Still the same PayActivity instance, so the screen neither closed nor moved on to a
        // result.
        assertSame(pay, host.screen());
        assertTrue(server.payments().isEmpty());
    }

    /** J6 PEN: a sale asked while the terminal's login is slow logs in once, not once a tick. */
    @Test
    public void penSlowLoginIsAskedOnce() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        // A bare HTTP server on the PEN terminal's port 9090 takes PenTerminal's place so that
        // each login can be counted and delayed.
        HttpServer terminal = HttpServer.create(new InetSocketAddress(9090), 0);
        // One thread per request, so the slow login does not hold back other calls the app makes
        // meanwhile.
        terminal.setExecutor(Executors.newCachedThreadPool());
        terminal.createContext("/API_PPAD/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/login")) {
                logins.incrementAndGet();
                try {
                    // Long enough for several of the service's ticks to pass while the first login
                    // is still open.
                    Thread.sleep(2500);
                } catch (InterruptedException ignored) {
                }
            }
            // Every path gets the same body: a successful login with token t1 and, for the sale,
            // code 77, the no-card cancel seen in penSaleWithoutACardGoesBackToCash.
            byte[] out = "{\"resultado\":\"00\",\"token\":\"t1\",\"response_code\":\"77\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        terminal.start();
        peers.add(() -> terminal.stop(0));
        home(10);
        EventBus.getDefault().post(new EventPENReaderPay(1, 8.3));
        // Drops the test's own posted request from seen.
        events.seen.clear();
        until(() -> answer(EventPENReaderPay.class) != null, 8000);
        assertEquals(1, logins.get());
    }

    /** J6 + J20 PEN: a sale and its cancel go to the terminal in whole cents, rounded (8.70 is a hair under as a double). */
    @Test
    public void penAmountsAreWholeCents() throws Exception {
        PenTerminal terminal = new PenTerminal("kiosk", "secret", 20000).start(9090);
        peers.add(terminal::stop);
        home(10);
        EventBus.getDefault().post(new EventPENReaderPay(1, 8.7));
        events.seen.clear();
        until(() -> terminal.presentCard(CARD), 8000);
        until(() -> answer(EventPENReaderPay.class) != null, 5000);
        // The reported amount must come back as exactly 8.7, with no cent lost in conversion.
        assertEquals(8.7, answer(EventPENReaderPay.class).getAmount(), 0);
        // The terminal's trace number identifies the sale, and the cancel below refers to it.
        String trace = answer(EventPENReaderPay.class).getRespon().getString("TRACE_NUM");
        EventBus.getDefault().post(new EventPENReader(PenReaderService.CMD_CANCEL, 8.7, trace));
        until(() -> answer(EventPENReaderRespond.class) != null, 5000);
        assertTrue(answer(EventPENReaderRespond.class).getRespon().getString("print_data").startsWith("ANULACION"));
    }

    /** J7: a QR transaction the payer does not pay fails; the next one, paid, settles and is uploaded. */
    @Test
    public void qrPaymentUnpaidThenPaid() throws Exception {
        // Listens on a free port; the app learns it through api_payurl below.
        QrGateway gateway = new QrGateway("MID1", "TID1", "key1", 1500).start(0);
        peers.add(gateway::stop);
        SPUtils.getInstance().putString("api_mid", "MID1");
        SPUtils.getInstance().putString("api_tid", "TID1");
        SPUtils.getInstance().putString("api_paykey", "key1");
        SPUtils.getInstance().putString("api_payurl", "http://127.0.0.1:" + gateway.getPort() + QrGateway.PATH);
        PayActivity pay = pay(0);
        pay.findViewById(R.id.btn_qrpay).performClick();
        EventBus.getDefault().post(new ScannerEvent(ScannerEvent.QR_CODE, "280012345678901234"));
        // The first transaction is noted while pending and is never paid, so the test waits until
        // the gateway drops it from its pending list.
        until(() -> !gateway.pending().isEmpty(), 5000);
        String unpaid = gateway.pending().get(0);
        until(() -> gateway.pending().isEmpty(), 5000);
        // Gives the app time to react to the failure before checking that it stayed on the pay
        // screen with nothing uploaded.
        host.run(500);
        assertSame(pay, host.screen());
        assertTrue(server.payments().isEmpty());
        // Scanned again from the same pay screen to start a second transaction.
        EventBus.getDefault().post(new ScannerEvent(ScannerEvent.QR_CODE, "280012345678901234"));
        until(() -> !gateway.pending().isEmpty(), 5000);
        String ref = gateway.pending().get(0);
        assertTrue(gateway.pay(ref));
        assertNotNull(host.waitFor(PayResultActivity.class, 8000));
        JSONObject paid = paid();
        assertEquals("QRCode", paid.getString("chargeMode"));
        assertTrue(paid.getString("remarks").contains(ref));
        // Paying the first, unpaid reference afterwards is refused.
        assertFalse(gateway.pay(unpaid));
    }

    /** J20: POSTestActivity's cancel, reprint, reports and close reach the terminal and their answers are printed. */
    @Test
    public void posTestCommandsAreAnswered() throws Exception {
        PenTerminal terminal = new PenTerminal("kiosk", "secret", 20000).start(9090);
        peers.add(terminal::stop);
        ReceiptPrinter printer = new ReceiptPrinter(StandardCharsets.UTF_8);
        printer.start(0);
        peers.add(printer::stop);
        // Base is the printer's port less 7, so device 7 lands on the printer: port 40007 gives
        // base 40000.
        System.setProperty("serialport.tcp.base", String.valueOf(printer.getPort() - 7)); // port_printer is ttyS7
        peers.add(() -> System.clearProperty("serialport.tcp.base"));
        home(10);
        EventBus.getDefault().post(new EventPENReaderPay(1, 8.3)); // a sale, as the pay screen asks for one
        events.seen.clear();
        until(() -> terminal.presentCard(CARD), 8000);
        until(() -> answer(EventPENReaderPay.class) != null, 5000);
        String trace = answer(EventPENReaderPay.class).getRespon().getString("TRACE_NUM");
        POSTestActivity screen = host.launch(POSTestActivity.class);
        // The reprint and the cancel both refer to the sale just made, and the cancel gives its
        // amount as 8.30.
        screen.<android.widget.EditText>findViewById(R.id.et_reprint_ref).setText(trace);
        screen.<android.widget.EditText>findViewById(R.id.et_cancel_ref).setText(trace);
        screen.<android.widget.EditText>findViewById(R.id.et_cancel_amount).setText("8.30");
        String[] titles = {"DUPLICADO", "ANULACION", "REPORTE DETALLADO", "REPORTE TOTAL", "CIERRE DE LOTE"};
        int[] buttons = {R.id.btn_reprint, R.id.btn_cancel, R.id.btn_report_detailed, R.id.btn_report_total, R.id.btn_close};
        // Buttons are pressed in the order of titles, so each reply is checked against the title
        // at the same index; seen is cleared first so answer() returns this button's reply.
        for (int i = 0; i < buttons.length; i++) {
            events.seen.clear();
            screen.findViewById(buttons[i]).performClick();
            until(() -> answer(EventPENReaderRespond.class) != null, 5000);
            assertTrue(answer(EventPENReaderRespond.class).getRespon().getString("print_data").startsWith(titles[i]));
        }
        // The last reply, the batch close, counts the cancel made in this loop: one cancellation
        // of 8.30.
        assertTrue(answer(EventPENReaderRespond.class).getRespon().getString("print_data").contains("ANULACIONES 1  S/ 8.30"));
        StringBuilder paper = new StringBuilder();
        // Printouts arrive piece by piece and are appended until the close's title, the last one
        // sent, has arrived; then every title must be on the paper.
        until(() -> paper.append(printer.takePrintout()).indexOf("CIERRE DE LOTE") >= 0, 5000);
        for (String title : titles) {
            assertTrue(title, paper.indexOf(title) >= 0);
        }
    }

    /** J21: MainActivity schedules the daily closing; the worker, run as WorkManager runs it, closes the terminal's batch. */
    @Test
    public void dailyClosingWorkerClosesTheBatch() throws Exception {
        PenTerminal terminal = new PenTerminal("kiosk", "secret", 20000).start(9090);
        peers.add(terminal::stop);
        home(10);
        Context context = RuntimeEnvironment.getApplication();
        // MainActivity enqueues the unique work while home() runs, so it is found by name and must
        // still be ENQUEUED.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("IziPayDailyClosingWork").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // WorkManager tags work with its worker class name, so the tag ending in Worker names the
        // class to create.
        String worker = work.getTags().stream().filter(t -> t.endsWith("Worker")).findFirst().orElseThrow();
        // Parameters are built by hand with empty input data and two single-thread executors,
        // enough to run the worker outside WorkManager's scheduler.
        WorkerParameters params = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(), new WorkerParameters.RuntimeExtras(),
                0, 0, Executors.newSingleThreadExecutor(), new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker running = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, worker, params);
        // startWork().get() blocks until the worker finishes; success alone does not show the
        // batch was closed, so the terminal's reply is awaited next.
        assertEquals(ListenableWorker.Result.success(), running.startWork().get());
        until(() -> answer(EventPENReaderRespond.class) != null, 5000);
        assertEquals(12, answer(EventPENReaderRespond.class).getCmd());
        assertTrue(answer(EventPENReaderRespond.class).getRespon().getString("print_data").startsWith("CIERRE DE LOTE"));
    }

    /** MYR reader frames: 02|size|SEQ|EVT|DATA|XOR|03 out; a reply is taken only when its size and ends are right. */
    @Test
    public void myrReaderFrames() throws Exception {
        // The service is built through Robolectric without starting any screen, and enabled is set
        // directly.
        MYRCCReader reader = Robolectric.buildService(MYRCCReader.class).create().get();
        reader.enabled = true;
        // Each reply goes with the data[] entry at the same index: only the first should yield a
        // payload, the other two an event with null data.
        byte[][] replies = {{2, 0, 3, 1, 0, 7, 7, 3}, {2, 0, 4, 1, 0, 7, 7, 3}, {2, 0, 3, 1, 0, 7, 7, 4}};
        byte[][] data = {{0, 7}, null, null};
        // The test plays the reader's peer on port 5000 at the creditCardReaderIP set in start();
        // each pass accepts one connection.
        try (ServerSocket peer = new ServerSocket(5000)) {
            for (int i = 0; i < replies.length; i++) {
                // got is sized for the 13-byte request the reader must send.
                byte[] reply = replies[i], got = new byte[13];
                new Thread(() -> {
                    try (Socket s = peer.accept()) {
                        new DataInputStream(s.getInputStream()).readFully(got);
                        s.getOutputStream().write(reply);
                    } catch (Exception ignored) {
                    }
                }).start();
                events.seen.clear();
                reader.initializeSale(12.5);
                // For 12.5 the request carries sequence i+1 and an XOR byte that changes with it,
                // so each attempt's checksum differs.
                assertArrayEquals(new byte[]{2, 0, 8, (byte) (i + 1), 0x21, 0, 0, 0, 0, 0x12, 0x50, (byte) (0x69 ^ (i + 1)), 3}, got);
                assertArrayEquals(data[i], answer(CCReaderEvent.class).getData());
            }
        }
    }

    /** MYR reader: a reply that comes in two segments is read whole. */
    @Test
    public void myrReaderReadsASplitReply() throws Exception {
        MYRCCReader reader = Robolectric.buildService(MYRCCReader.class).create().get();
        reader.enabled = true;
        try (ServerSocket peer = new ServerSocket(5000)) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(new byte[13]);
                    // The reply is sent in two writes 300 ms apart; a reader that stopped after
                    // its first read would hold only four of the eight bytes.
                    s.getOutputStream().write(new byte[]{2, 0, 3, 1});
                    Thread.sleep(300);
                    s.getOutputStream().write(new byte[]{0, 7, 7, 3});
                } catch (Exception ignored) {
                }
            }).start();
            events.seen.clear();
            reader.initializeSale(12.5);
            assertArrayEquals(new byte[]{0, 7}, answer(CCReaderEvent.class).getData());
        }
    }

    /** QR requests: refNum "A"+mid+tid-yy+hex(month)+hex(seconds of the month)-sequence of the day; hashKey SHA-256(body + paykey). */
    @Test
    public void qrRequestNumberingAndSignature() throws Exception {
        SPUtils.getInstance().putString("api_payseq", "");
        JSONObject first = JSONObject.parseObject(AmpersAndPayAPI.txnRequest("M1", "T1", 8.3, "qr", "fee").toJSONString());
        JSONObject second = JSONObject.parseObject(AmpersAndPayAPI.txnRequest("M1", "T1", 8.3, "qr", "fee").toJSONString());
        // Two-digit year, month as one hex digit from 1 to c, seconds of the month in hex, then a
        // four-digit daily sequence.
        assertTrue(first.getString("refNum"), first.getString("refNum").matches("AM1T1-\\d\\d[1-9abc][0-9a-f]+-0001"));
        // The second request continues the sequence.
        assertTrue(second.getString("refNum").endsWith("-0002"));
        // The amount is sent with two decimals: 8.3 becomes 8.30.
        assertEquals("8.30", first.getString("txnAmt"));
        String body = first.toJSONString() + "paykey";
        // The expected hash is the JDK's SHA-256 of the same body, in upper-case hex.
        assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8))),
                AmpersAndPayAPI.getSha256Str(body));
    }

    /** The home screen with the given currency, its services running. */
    private void home(int currency) {
        // Set before launch so the screen starts with this currency.
        SPUtils.getInstance().putInt("currency_symbol", currency);
        host.launch(MainActivity.class);
        host.run(3500); // the reader services' first tick comes after 3 s
    }

    /** A ticket scanned on the home screen opens PayActivity with the fee the server computed. */
    private PayActivity pay(int currency) {
        home(currency);
        // Posted as the scanner would post a read.
        EventBus.getDefault().post(new ScannerEvent(ScannerEvent.QR_CODE, TICKET));
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        assertNotNull(pay);
        host.run(300);
        return pay;
    }

    /**
     * Requires exactly one uploaded payment, in paymentstate 2 and paid in full, then returns it
     * for the caller's own checks.
     */
    private JSONObject paid() {
        assertEquals(1, server.payments().size());
        JSONObject paid = server.payments().get(0);
        assertEquals(2, paid.getIntValue("paymentstate"));
        assertEquals(paid.getDoubleValue("amount"), paid.getDoubleValue("payedMoney"), 0);
        return paid;
    }

    /**
     * Returns the first recorded event of the type in arrival order, or null; the lock is needed
     * because iterating a synchronized list is not synchronized by itself.
     */
    private <T> T answer(Class<T> type) {
        synchronized (events.seen) {
            for (Object e : events.seen) {
                if (type.isInstance(e)) {
                    return type.cast(e);
                }
            }
        }
        return null;
    }

    /**
     * Polls done, running the host for 100 ms between checks so the app's loop and timers move on,
     * and fails with timed out once ms has passed; the condition is checked before the deadline,
     * so one already true never fails.
     */
    private void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }
}
