/*
 * Checks MeiCmd's note-unit frames: their bytes and alternating control byte, valid() on good,
 * damaged and short frames, the even-parity wire form from ByteUtils, and the recycler bank chosen
 * from the change setting. MeiCmd keeps the alternation from one call to the next. So a test that
 * needs a known control byte first builds frames until that byte appears.
 */
package com.aldezo.selfpay.device.note;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.SPUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MEI note frames 02|LEN|CTL|...|03|XOR, their check, and the 7-bit even-parity wire form. */
@RunWith(RobolectricTestRunner.class)
public class MeiCmdTest {

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** XOR of LEN up to the last data byte; CTL alternates 0x73/0x72 (0x63/0x62 for the auxiliary query) frame by frame. */
    @Test
    public void framesAlternateAndCarryXor() {
        byte[] f;
        // The control byte carries over from earlier calls, so frames are built until one has
        // 0x73; the next call must then use 0x72.
        do {
            f = MeiCmd.cmdData(MeiCmd.CMD_RECYCLER_OMNIBUS_DISABLE, 0, 0);
        } while (f[2] != 0x73);
        assertArrayEquals(b(0x02, 0x0A, 0x73, 0x15, 0x00, 0x1C, 0x14, 0x00, 0x03, 0x64), f);
        assertArrayEquals(b(0x02, 0x0A, 0x72, 0x15, 0x7F, 0x1C, 0x14, 0x00, 0x03, 0x1A), MeiCmd.cmdData(MeiCmd.CMD_RECYCLER_OMNIBUS_ENABLE, 0, 0));
        assertArrayEquals(b(0x02, 0x08, 0x63, 0x00, 0x00, 0x0D, 0x03, 0x66), MeiCmd.cmdData(MeiCmd.CMD_AUXILIARY, 0, 0));
    }

    /** valid() takes every frame length built (8, 10, 11, 28) and refuses a bad checksum, ETX or STX. */
    @Test
    public void validFrames() {
        for (int cmd : new int[]{MeiCmd.CMD_AUXILIARY, MeiCmd.CMD_NOTE_TABLE, MeiCmd.CMD_DISPENSE_BILL, MeiCmd.CMD_SET_NOTE_INHIBITS}) {
            // The arguments 3 and 1 are the same for every command; each command gives a different
            // frame length.
            assertTrue(MeiCmd.valid(MeiCmd.cmdData(cmd, 3, 1)));
        }
        byte[] f = MeiCmd.cmdData(MeiCmd.CMD_NOTE_TABLE, 2, 0);
        // In this 10-byte frame index 7 is the last data byte, so flipping it breaks the XOR;
        // index 8 is the ETX and index 0 the STX.
        f[7] ^= 1;
        assertFalse(MeiCmd.valid(f));
        f[7] ^= 1;
        f[8] = 0;
        assertFalse(MeiCmd.valid(f));
        f[8] = MeiCmd.ETX;
        f[0] = 0;
        assertFalse(MeiCmd.valid(f));
        assertFalse(MeiCmd.valid(null));
    }

    /** Bytes go out with even parity in bit 7 and come back with bit 7 cleared. */
    @Test
    public void sevenBitEvenParity() {
        // Worked parity: 0x02 has one set bit and gains bit 7 (0x82); 0x03 has two and stays; 0x73
        // has five (0xF3); 0x64 has three (0xE4).
        assertArrayEquals(b(0x82, 0x03, 0xF3, 0xE4), ByteUtils.databit8To7(b(0x02, 0x03, 0x73, 0x64), 2));
        byte[] frame = MeiCmd.cmdData(MeiCmd.CMD_SET_NOTE_INHIBITS, 0x7F, 0x15);
        byte[] wire = ByteUtils.databit8To7(frame, 2);
        for (byte x : wire) {
            assertEquals(0, Integer.bitCount(x & 0xFF) % 2);
        }
        byte[] back = ByteUtils.databit7To8(wire);
        // Clearing bit 7 gives back the exact frame, and it is still valid.
        assertArrayEquals(frame, back);
        assertTrue(MeiCmd.valid(back));
    }

    /** A frame shorter than its length byte, or with length 1, is refused rather than read past its end. */
    @Test
    public void shortFramesAreRefused() {
        byte[] f = MeiCmd.cmdData(MeiCmd.CMD_NOTE_TABLE, 2, 0);
        // Dropping the XOR byte leaves fewer bytes than LEN states.
        assertFalse(MeiCmd.valid(Arrays.copyOf(f, f.length - 1)));
        assertFalse(MeiCmd.valid(b(0x02, 0x01)));
    }

    /** A change setting naming one recycler unit twice ("11") selects that unit's bank alone. */
    @Test
    public void repeatedChangeDigitSelectsOneBank() {
        SPUtils.getInstance().putString("change_denomination_note", "11");
        // MeiCmd and MeiComand must return the same bank for the same setting.
        assertEquals(2, MeiCmd.getRecyclerIndex());
        assertEquals(2, MeiComand.getRecyclerIndex());
    }
}
