package com.aldezo.selfpay.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;

import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.device.note.MeiService;
import com.aldezo.selfpay.device.printer.MSPrinterService;
import com.aldezo.selfpay.device.rfm.CardInfoBean;
import com.aldezo.selfpay.device.rfm.RFMService;
import com.aldezo.selfpay.service.ReaderService;
import com.aldezo.selfpay.util.SPUtils;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import devices.MeiRecycler;
import devices.ReceiptPrinter;
import devices.RfmCardReader;
import devices.Scanner;
import devices.SerialDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The device services against the serial device stand-ins (stubs/devices) over the SerialPort stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {
    /**
     * CopyOnWriteArrayList lets opt and the assertions stream over the list while a service posts
     * an event from another thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Every service and device a test opens goes into these lists, so close can release them even
     * after a failed assertion.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<SerialDevice> devices = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before each test, so no event posted while a service is created is missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        services.forEach(ServiceController::destroy);
        devices.forEach(SerialDevice::stop);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(OptEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(CardInfoBean event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ScannerEvent event) {
        events.add(event);
    }

    /** J1 + J2: the MEI init ends with OptEvent(8); a note put in is recycled and counted as OptEvent(1) with its value. */
    @Test
    public void meiNoteIsCounted() throws Exception {
        MeiRecycler mei = new MeiRecycler("MYR", 5, 10, 20).drum(1, 5, 3).drum(2, 10, 3);
        // The MeiRecycler values are the accepted denominations. Each drum call gives a recycler
        // unit, the note it holds and how many: here three 5s in unit 1 and three 10s in unit 2.
        open(MeiService.class, "port_paper_machine", mei);
        assertTrue(until(() -> opt(8, DeviceType.NOTE_MEI.code(), 0), 20000));
        assertTrue(until(() -> mei.insertNote(10), 2000));
        // The recycled note is reported as OptEvent(1) carrying its value, 10.
        assertTrue(until(() -> opt(1, DeviceType.NOTE_MEI.code(), 10), 5000));
    }

    /** J1 + J3: change is paid from the drums, largest note first: OptEvent(2) per note, then OptEvent(3) with 0 owed. */
    @Test
    public void meiPaysChange() throws Exception {
        MeiRecycler mei = new MeiRecycler("MYR", 5, 10, 20).drum(1, 5, 3).drum(2, 10, 3);
        MeiService service = open(MeiService.class, "port_paper_machine", mei);
        assertTrue(until(() -> opt(8, DeviceType.NOTE_MEI.code(), 0), 20000));
        assertTrue(until(() -> service.state == 1, 2000));  // idle, as the screens wait for before paying change
        // Worked example: 25 owed pays a 10 (15 left), another 10 (5 left) and then a 5, each as
        // OptEvent(2), then OptEvent(3) with 0.
        service.changeMoney(25);
        assertTrue(until(() -> opt(3, DeviceType.NOTE_MEI.code(), 0), 10000));
        assertEquals(Arrays.asList(10, 10, 5), mei.takePaidOut());
        // Counts every OptEvent(2) gathered, one per note paid.
        assertEquals(3, events.stream().filter(e -> e instanceof OptEvent && ((OptEvent) e).getOpt() == 2).count());
    }

    /** J3: when the larger note is too big for what is owed and the unit of the smaller one is empty, the change ends owed. */
    @Test
    public void meiChangeEndsOwedWhenTheFittingUnitIsEmpty() throws Exception {
        MeiRecycler mei = new MeiRecycler("MYR", 5, 10, 20).drum(1, 5, 0).drum(2, 10, 3);
        MeiService service = open(MeiService.class, "port_paper_machine", mei);
        assertTrue(until(() -> opt(8, DeviceType.NOTE_MEI.code(), 0), 20000));
        assertTrue(until(() -> service.state == 1, 2000));
        // 5 is owed, but the 10 in unit 2 is too large and unit 1 holds no 5s. So OptEvent(3)
        // carries the full 5 and nothing leaves the drums.
        service.changeMoney(5);
        assertTrue(until(() -> opt(3, DeviceType.NOTE_MEI.code(), 5), 5000));
        assertEquals(Arrays.asList(), mei.takePaidOut());
    }

    /** J25: what the app prints reaches the printer as the app's text. */
    @Test
    public void printerReceivesText() throws Exception {
        ReceiptPrinter printer = new ReceiptPrinter(StandardCharsets.UTF_8);
        open(MSPrinterService.class, "port_printer", printer).printData("Paid RM 12.50 – thank you");
        StringBuilder paper = new StringBuilder();
        // Each takePrintout result is appended to paper, so the text is found even if it reaches
        // the printer in several pieces.
        assertTrue(until(() -> paper.append(printer.takePrintout()).toString().contains("Paid RM 12.50 – thank you"), 3000));
    }

    /** J26: the network printer connects again after the printer drops the link, and the next receipt reaches it. */
    @Test
    public void networkPrinterConnectsAgain() throws Exception {
        // printer_model 1 together with printer_ip makes the service print over the network; a
        // ServerSocket on port 9100 plays that printer.
        SPUtils.getInstance().putInt("printer_model", 1);
        SPUtils.getInstance().putString("printer_ip", "127.0.0.1");
        try (ServerSocket printer = new ServerSocket(9100)) {
            // accept gives up after 5 s instead of blocking the test.
            printer.setSoTimeout(5000);
            ServiceController<MSPrinterService> service = Robolectric.buildService(MSPrinterService.class).create();
            services.add(service);
            // The first connection, made while the service is created, is taken and closed at
            // once; the second accept then shows that the service connects again.
            printer.accept().close(); // the printer restarts
            try (Socket again = printer.accept()) {
                service.get().printData("Paid RM 12.50");
                again.setSoTimeout(3000);
                byte[] text = "Paid RM 12.50".getBytes(StandardCharsets.UTF_8);
                byte[] got = new byte[text.length];
                // readFully waits for exactly the length of the text, so the first bytes received
                // are compared, and a timeout fails the test rather than hanging it.
                new DataInputStream(again.getInputStream()).readFully(got);
                assertArrayEquals(text, got);
            }
        }
    }

    /** J22: a card tapped on the reader is read (number, sector) and posted as a CardInfoBean. */
    @Test
    public void tappedCardIsPosted() throws Exception {
        RfmCardReader reader = new RfmCardReader();
        open(RFMService.class, "port_reader", reader);
        // The first two values come back in the posted bean as its card number and charge type.
        reader.tap(3000000001L, 4, 2);
        assertTrue(until(() -> events.stream().anyMatch(e -> e instanceof CardInfoBean
                && ((CardInfoBean) e).getCardNo() == 3000000001L && ((CardInfoBean) e).getChargeType() == 4), 5000));
    }

    /** J22: after the reader's port setting changes, restartDevice opens the new port and a card tapped there is posted. */
    @Test
    public void readerRestartOpensTheNewPort() throws Exception {
        RFMService service = open(RFMService.class, "port_reader", new RfmCardReader());
        RfmCardReader moved = new RfmCardReader();
        devices.add(moved.start(0));
        // The base is set to the new device's port minus 8, so the setting 8 names the new device
        // while the first reader stays at index 9.
        System.setProperty("serialport.tcp.base", String.valueOf(moved.getPort() - 8));
        SPUtils.getInstance().putInt("port_reader", 8);
        // restartDevice has to reread port_reader for the tap below to reach the service.
        service.restartDevice();
        moved.tap(3000000002L, 4, 2);
        assertTrue(until(() -> events.stream().anyMatch(e -> e instanceof CardInfoBean
                && ((CardInfoBean) e).getCardNo() == 3000000002L), 5000));
    }

    /** J23: a scanned code is posted as a ScannerEvent with its text. */
    @Test
    public void scannedTextIsPosted() throws Exception {
        Scanner scanner = new Scanner();
        open(ReaderService.class, "port_scanner", scanner);
        assertTrue(until(() -> scanner.scan("T2024061500123"), 2000));
        assertTrue(until(() -> events.stream().anyMatch(e -> e instanceof ScannerEvent
                && "T2024061500123".equals(((ScannerEvent) e).getData())), 3000));
    }

    /** Starts the device on a free port, points the app's port setting at it (index 9) and creates the service. */
    private <T extends Service> T open(Class<T> cls, String portSetting, SerialDevice device) throws Exception {
        devices.add(device.start(0));
        // The app's serial port reaches base plus the index over TCP: a device on port 41009 gives
        // base 41000, and index 9 leads back to it.
        System.setProperty("serialport.tcp.base", String.valueOf(device.getPort() - 9));
        SPUtils.getInstance().putInt(portSetting, 9);
        // This static value is cleared before each service is created, so nothing left by an
        // earlier test carries over.
        BaseApplication.inhibits = null;
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        return controller.get();
    }

    private boolean opt(int opt, int deviceType, double data) {
        // Operation, device type and data must all match; data is compared exactly, and the tests
        // pass only whole amounts.
        return events.stream().anyMatch(e -> e instanceof OptEvent && ((OptEvent) e).getOpt() == opt
                && ((OptEvent) e).getDeviceType() == deviceType && ((OptEvent) e).getData() == data);
    }

    /** Runs the main looper (the services handle device bytes there) until done, at most ms of real time. */
    private static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper; work the services post there only moves on
            // when this is called.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
