package com.aldezo.selfpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.util.SPUtils;

import devices.ReceiptPrinter;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J9: the result screen prints the receipt on the serial printer (automatic printing: CashPaymentTest). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {
    private final KioskHost host = new KioskHost();
    private final ReceiptPrinter printer = new ReceiptPrinter(StandardCharsets.UTF_8);

    @After
    public void close() {
        host.close();
        printer.stop();
    }

    /** receipt_print 1: nothing is printed until the print button is pressed; then the receipt, once. */
    @Test
    public void printButtonPrintsTheReceipt() throws Exception {
        printer.start(0);
        // Base is the printer's port less 7 and port_printer is 7, so the serial device lands on
        // the printer: port 40007 gives base 40000.
        System.setProperty("serialport.tcp.base", String.valueOf(printer.getPort() - 7));
        SPUtils.getInstance().putInt("port_printer", 7);
        SPUtils.getInstance().putInt("receipt_print", 1);
        PayResultActivity result = host.launch(new Intent(RuntimeEnvironment.getApplication(), PayResultActivity.class)
                .putExtra("record", ParkingStandIn.cashPayment("1000000000001", "ABC-123", 8.3, 0, 10, 1.7)));
        // Two seconds with nothing on the paper shows that nothing is printed on its own in this
        // mode.
        host.run(2000);
        assertEquals("", printer.takePrintout());

        View print = result.findViewById(R.id.print_btn);
        assertEquals(View.VISIBLE, print.getVisibility());
        print.performClick();
        // The button is disabled on click, so a second press cannot print again.
        assertFalse(print.isEnabled());
        StringBuilder paper = new StringBuilder();
        // Printout is collected until the record's last figure, 1.7, appears with two decimals;
        // the plate must be on the same paper.
        assertTrue(ParkingStandIn.until(host, () -> paper.append(printer.takePrintout()).toString().contains("1.70"), 5000));
        assertTrue(paper.toString().contains("ABC-123"));
    }
}
