package com.aldezo.selfpay.ui;

import static com.aldezo.selfpay.ui.ParkingStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.KioskHost;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    /**
     * Indexed by digit value: DIGITS[c - '0'] maps '0'..'9' to btn_0..btn_9; any other character
     * falls outside 0..9 and throws.
     */
    private static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    private final KioskHost host = new KioskHost();
    private ParkingServer server;

    @Before
    public void start() throws Exception {
        server = ParkingStandIn.start();
        SPUtils.getInstance().putInt("currency_symbol", 10); // PEN
    }

    @After
    public void close() {
        // Put back to 0 so the next test does not start with currency 10 stored.
        SPUtils.getInstance().putInt("currency_symbol", 0);
        host.close();
        server.stop();
    }

    /** The receipt screen of a stored payment, an invoice (RUC) chosen and the buyer's number typed and looked up. */
    private ReceiptActivity lookUpRuc(ChargeRecord record, String ruc) {
        ReceiptActivity receipt = host.launch(new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class).putExtra("record", record));
        receipt.findViewById(R.id.btn_invoice).performClick();
        for (char c : ruc.toCharArray()) {
            // Each digit is a separate button click, in the order typed: "207" clicks btn_2,
            // btn_0, btn_7.
            receipt.findViewById(DIGITS[c - '0']).performClick();
        }
        receipt.findViewById(R.id.btn_check_payer_info).performClick();
        return receipt;
    }

    /** J13: the buyer is looked up, the invoice issued through the internal API and shown on the result screen. */
    @Test
    public void invoiceIsIssuedToTheLookedUpBuyer() {
        ChargeRecord record = ParkingStandIn.upload(host, ParkingStandIn.cashPayment("1000000000001", "ABC-123", 8.3, 1.27, 10, 1.7));
        ReceiptActivity receipt = lookUpRuc(record, "20999888771");
        // The buyer's name arrives from the server asynchronously, so it is polled for up to 10 s
        // before accept is pressed.
        assertTrue(ParkingStandIn.until(host, () -> text(receipt, R.id.buyer_name).equals("COMERCIAL ANDINA DEMO S.A.C."), 10000));
        receipt.findViewById(R.id.btn_accept).performClick();
        PayResultActivity result = host.waitFor(PayResultActivity.class, 10000);
        assertNotNull(result);

        assertEquals("RUC: 20999888771 Name: COMERCIAL ANDINA DEMO S.A.C.", text(result, R.id.tv_invoice));
        assertEquals(1, server.invoices().size());
        JSONObject invoice = server.invoices().get(0);
        // Must equal the id the upload stored on the record, which is why this test uploads the
        // payment before opening the screen.
        assertEquals(record.getRecordId(), invoice.getLongValue("chargeRecordId"));
        assertEquals("F001-00000001", invoice.getString("invoiceNo"));
        assertEquals("Av. Ejemplo 123, Lima", invoice.getString("buyerAddress"));
        // 1.27 is the tax passed to cashPayment, compared within 0.001.
        assertEquals(1.27, invoice.getDoubleValue("taxAmount"), 0.001);
    }

    /** A RUC looked up, then a receipt chosen and a DNI typed: the receipt goes to the DNI's holder, not to the RUC's name. */
    @Test
    public void anotherNumberDoesNotTakeTheLookedUpName() {
        ChargeRecord record = ParkingStandIn.upload(host, ParkingStandIn.cashPayment("1000000000001", "ABC-123", 8.3, 1.27, 10, 1.7));
        ReceiptActivity receipt = lookUpRuc(record, "20999888771");
        assertTrue(ParkingStandIn.until(host, () -> text(receipt, R.id.buyer_name).equals("COMERCIAL ANDINA DEMO S.A.C."), 10000));
        // No lookup is pressed for the DNI; the test checks that both the issued receipt and the
        // result screen still name the DNI's holder, not the RUC name shown a moment before.
        receipt.findViewById(R.id.btn_receipt).performClick();
        for (char c : "12345678".toCharArray()) {
            receipt.findViewById(DIGITS[c - '0']).performClick();
        }
        receipt.findViewById(R.id.btn_accept).performClick();
        PayResultActivity result = host.waitFor(PayResultActivity.class, 10000);
        assertNotNull(result);

        assertEquals("JUAN PEREZ DEMO", server.invoices().get(0).getString("buyerName"));
        assertEquals("DNI: 12345678 Name: JUAN PEREZ DEMO", text(result, R.id.tv_invoice));
    }

    /** An unknown buyer: the server's error message is shown and nothing is issued. */
    @Test
    public void unknownBuyerShowsTheServersMessage() {
        // The payment is not uploaded here: the lookup fails before anything is issued, so no
        // server ids are needed.
        lookUpRuc(ParkingStandIn.cashPayment("1000000000001", "ABC-123", 8.3, 1.27, 10, 1.7), "20111111111");
        assertTrue(ParkingStandIn.until(host, () -> "Tax payer 20111111111 not found".equals(ParkingStandIn.toast()), 10000));
        // Checked right after the toast; an empty list shows no invoice went out for the unknown
        // buyer.
        assertTrue(server.invoices().isEmpty());
    }
}
