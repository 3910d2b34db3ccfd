/*
 * Runs under Robolectric so that R strings, android.util.Base64 and the SPUtils settings behind
 * TextUtils and DateUtils work off the device, and checks each rule against exact expected
 * outputs. In taxNumber each assertion depends on the settings put before it, so the order of its
 * lines matters.
 */
package com.aldezo.selfpay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.VechileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The text rules behind ticket scans, the pay and result screens and the receipt. */
@RunWith(RobolectricTestRunner.class)
public class TextUtilsTest {

    /** A scan of up to 13 characters is the card number; a longer one ends in a 13-digit card number or is
     *  Base64 of {"cardNo","plate"}; leading zeros go; anything else is no ticket. */
    @Test
    public void scannedTicket() {
        // Thirteen characters, so the whole scan is the card number, and its eight leading zeros
        // go.
        assertEquals("12345", TextUtils.parseVechileBaen("0000000012345").getCardNo());
        // Seventeen characters: the last 13 are the card number, and the plate comes back empty,
        // not null.
        VechileBean bean = TextUtils.parseVechileBaen("PARK0000000067890");
        assertEquals("67890", bean.getCardNo());
        assertEquals("", bean.getPlate());
        String json = "{\"cardNo\":\"00042\",\"plate\":\"WXY1234\"}";
        // NO_WRAP keeps line breaks out of the scan, and the zeros of 00042 go here too.
        bean = TextUtils.parseVechileBaen(android.util.Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        assertEquals("42", bean.getCardNo());
        assertEquals("WXY1234", bean.getPlate());
        assertNull(TextUtils.parseVechileBaen("not a ticket at all!"));
        // This scan ends in 13 digits, but a card number of only zeros also gives null.
        assertNull(TextUtils.parseVechileBaen("ABC0000000000000"));
        assertNull(TextUtils.parseVechileBaen(""));
    }

    /** Receipt numbers come from the range of the invoice type while taxMode is 1, and print padded to taxLen. */
    @Test
    public void taxNumber() {
        SPUtils sp = SPUtils.getInstance();
        assertEquals(0, TextUtils.getTaxNo(1));
        sp.putInt("taxMode", 1);
        sp.putLong("taxRangeMin", 1000L);
        sp.putLong("taxRangeMax", 2000L);
        sp.putLong("personalTaxRangeMin", 5000L);
        sp.putLong("personalTaxRangeMax", 6000L);
        sp.putLong("personalTaxNo", 5100L);
        // No taxNo has been put yet, so type 1 starts at taxRangeMin.
        assertEquals(1000, TextUtils.getTaxNo(1));
        assertEquals(5100, TextUtils.getTaxNo(2));
        sp.putLong("taxNo", 2001L);
        // 2001 lies past taxRangeMax 2000, so the range is spent and 0 comes back.
        assertEquals(0, TextUtils.getTaxNo(1));
        assertEquals("", TextUtils.parseTaxNo(0));
        assertEquals("123", TextUtils.parseTaxNo(123));
        sp.putInt("taxLen", 8);
        assertEquals("00000123", TextUtils.parseTaxNo(123));
    }

    /** Charge type names, money sums and amounts as shown, parking time length. */
    @Test
    public void screenTexts() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.vip), TextUtils.chargeType(1));
        assertEquals(c.getString(R.string.monthly), TextUtils.chargeType(2));
        assertEquals(c.getString(R.string.stored), TextUtils.chargeType(3));
        assertEquals(c.getString(R.string.guest), TextUtils.chargeType(4));
        assertEquals("", TextUtils.chargeType(0));
        // The delta is 0, and plain double arithmetic gives 0.30000000000000004 and
        // 0.09999999999999998, so these methods must return the exact decimal results.
        assertEquals(0.3, TextUtils.addDouble(0.1, 0.2), 0);
        assertEquals(0.1, TextUtils.subtractDouble(1.0, 0.9), 0);
        assertEquals("1,234.50", TextUtils.formatDouble(1234.5));
        // A half rounds up, so 2.345 shows as 2.35.
        assertEquals("2.35", TextUtils.formatDouble(2.345));
        // 90061000 ms is 86400000 + 3600000 + 60000 + 1000, which is one of each unit.
        assertEquals("1 Day 1 H 1 Min 1 Sec", DateUtils.getParkingTimeLen(0L, 90061000L));
        // Zero units are left out, and unlike the seconds above, the hours keep their trailing
        // space.
        assertEquals("1 H ", DateUtils.getParkingTimeLen(0L, 3600000L));
        assertEquals("", DateUtils.getParkingTimeLen(5000L, 5000L));
    }
}
