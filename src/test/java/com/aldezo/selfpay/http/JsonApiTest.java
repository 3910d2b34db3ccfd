/*
 * Checks that each JsonAPI action taking a scanned invoice QR stores it URL-encoded in the
 * invoiceQrCode value of the request Bundle, because RequestManager puts GET values into the query
 * as they are.
 */
package com.aldezo.selfpay.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonApiTest {

    /** RequestManager writes GET values as they are, so each action encodes a scanned invoice QR ('|', spaces) as charge() does. */
    @Test
    public void scannedInvoiceQrIsEncodedForTheQuery() throws Exception {
        // The '|' separators and the space in the time are the characters that would break the
        // query if sent raw.
        String qr = "20512345678|01|F001|00000123|3.60|23.60|2024-05-01 10:00";
        for (Bundle request : new Bundle[]{JsonAPI.checkPromoCode("20512345678", qr), JsonAPI.validate("", "1000000000001", "20512345678", qr),
                JsonAPI.charge("1000000000001", "", "", qr)}) {
            String sent = request.getString("invoiceQrCode");
            // Neither '|' nor a space may remain after encoding.
            assertFalse(sent, sent.contains("|") || sent.contains(" "));
            // Decoding must give back the QR exactly, so nothing is lost or encoded twice.
            assertEquals(qr, URLDecoder.decode(sent, "UTF-8"));
        }
        // A null QR becomes an empty string, not the text "null".
        assertEquals("", JsonAPI.validate("", "1000000000001", "20512345678", null).getString("invoiceQrCode"));
    }
}
