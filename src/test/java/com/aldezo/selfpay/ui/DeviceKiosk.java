package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.http.JsonAPI;
import com.aldezo.selfpay.util.SPUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import devices.IctCoinRecognizer;
import devices.MeiRecycler;
import devices.ReceiptPrinter;
import devices.RfmCardReader;
import devices.Scanner;
import devices.SerialDevice;
import devices.SmartHopper;
import parkingserver.ParkingServer;

/** Test helper: the kiosk on its home screen (MYR) with the parking server and every serial device stand-in. */
class DeviceKiosk {
    final KioskHost host = new KioskHost();
    final ParkingServer server;
    final RfmCardReader reader = new RfmCardReader();
    final IctCoinRecognizer recognizer = new IctCoinRecognizer();
    final MeiRecycler mei = new MeiRecycler("MYR", 1, 5, 10, 20, 50, 100).drum(1, 1, 20).drum(2, 5, 20);
    final ReceiptPrinter printer = new ReceiptPrinter(StandardCharsets.UTF_8);
    final SmartHopper hopper = new SmartHopper();
    final Scanner scanner = new Scanner();
    /**
     * Order matters: device i is paired with the port setting at the same index in the
     * constructor.
     */
    private final List<SerialDevice> devices = List.of(reader, recognizer, mei, printer, hopper, scanner);

    /** Each device on its own ttyS4..9 (the settings' defaults share index 8); the hopper's 0.10/0.20/0.50 counts. */
    DeviceKiosk(int coins10, int coins20, int coins50) throws Exception {
        server = ParkingStandIn.start();
        // The base falls in 20000..31999.
        int base = 20000 + new Random().nextInt(12000);
        System.setProperty("serialport.tcp.base", String.valueOf(base));
        String[] ports = {"port_reader", "port_coin_recognizer", "port_paper_machine", "port_printer", "port_coin_change", "port_scanner"};
        for (int i = 0; i < ports.length; i++) {
            // Device i listens on base + 4 + i and its setting is 4 + i, e.g. the reader on ttyS4
            // and the scanner on ttyS9.
            devices.get(i).start(base + 4 + i);
            SPUtils.getInstance().putInt(ports[i], 4 + i);
        }
        // The three counts fill the first three places of the ten-entry array; the rest are 0.
        SPUtils.getInstance().putString("coinDenomination", "{\"count\":[" + coins10 + "," + coins20 + "," + coins50 + ",0,0,0,0,0,0,0]}");
        BaseApplication.inhibits = null;
        host.launch(MainActivity.class);
    }

    void close() {
        host.close();
        devices.forEach(SerialDevice::stop);
        server.stop();
        JsonAPI.setServerIp("");
    }

    /** A temporary card is tapped on the reader and taken away once the pay screen is shown. */
    PayActivity tapCard(long cardNo) {
        reader.tap(cardNo, 4, 1);
        PayActivity pay = host.waitFor(PayActivity.class, 8000);
        // The card is taken off before the null check, so it is removed even when the pay screen
        // never came.
        reader.takeCard();
        assertNotNull(pay);
        return pay;
    }

    /** The ticket is scanned once the kiosk has the scanner open. */
    PayActivity scanTicket(String text) {
        // scan returns false while the kiosk has no scanner open, so it is retried.
        assertTrue(until(() -> scanner.scan(text), 5000));
        PayActivity pay = host.waitFor(PayActivity.class, 5000);
        assertNotNull(pay);
        return pay;
    }

    /** Runs the app until done (asked once a turn: it may act, as a person does), at most ms. */
    boolean until(BooleanSupplier done, long ms) {
        // Unlike DeviceJobsTest.until, done is asked before the time check and always at least
        // once, so a condition that comes true just after the limit still returns true.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); host.run(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }
}
