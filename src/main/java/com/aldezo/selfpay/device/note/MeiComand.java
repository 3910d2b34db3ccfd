/*
 * Builds byte frames for a note acceptor and recycler, and checks incoming frames for framing and
 * checksum. Every builder fills a fixed template: STX, a total-length byte, a sequence byte, the
 * message bytes, ETX, and a trailing XOR of every byte from the length byte up to the byte before
 * ETX. One static sequence counter is shared by all builders, so each call flips it whichever
 * builder runs, and the order of calls decides which value a frame carries. cmdData picks an
 * omnibus or report frame by code, and valid checks a received frame against the same layout
 * rules. getRecyclerIndex turns a stored preference into a bank bit mask.
 */
package com.aldezo.selfpay.device.note;

import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

public class MeiComand {

    /**
     * Starts at 3 and then holds 2 or 3, so the first frame gets sequence byte 115 (99 for
     * cmdAuxiliary) and the next gets 114 (98). Being static, it persists across every frame built
     * in the process, and every builder advances it.
     */
    private static int sequence = 0x03;
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    /**
     * cmdData matches on these numeric values, and several constants share a value:
     * CMD_NOTE_DETAIL and CMD_SET_NOTE_INHIBITS are both 0x0d, CMD_NOTE_TABLE and CMD_SET_RECYCLER
     * are 0x0e, CMD_ESCROW_SESSION_REPORT and CMD_NOTE_SPEC are 0x0b, and CMD_AUXILIARY and
     * CMD_RECYCLER_TABLE are 0x0c. Either name of a pair reaches the same cmdData case.
     */
    public static final int CMD_RECYCLER_DISABLE = 0x00;
    public static final int CMD_RECYCLER_ENABLE = 0x01;
    public static final int CMD_MISSING_NOTE_REPORT = 0x0a;
    public static final int CMD_ESCROW_SESSION_REPORT = 0x0B;
    public static final int CMD_AUXILIARY = 0x0c;
    public static final int CMD_NOTE_DETAIL = 0x0d;
    public static final int CMD_NOTE_TABLE = 0x0e;
    public static final int CMD_SET_NOTE_INHIBITS = 0x0d;
    public static final int CMD_RECYCLER_STATUS = 0x10;
    public static final int CMD_SET_RECYCLER = 0x0e;
    public static final int CMD_NOTE_SPEC = 0x0b;
    public static final int CMD_RECYCLER_TABLE = 0x0c;
    public static final int CMD_DISPENSE_BILL = 18;
    public static final int CMD_FLOAT_BILL = 19;

    /**
     * Codes 0 and 1 equal CMD_RECYCLER_DISABLE and CMD_RECYCLER_ENABLE, so either name selects the
     * same cmdData case.
     */
    public static final int CMD_RECYCLER_OMNIBUS_DISABLE = 0x00;
    public static final int CMD_RECYCLER_OMNIBUS_ENABLE = 0x01;
    public static final int CMD_RECYCLER_OMNIBUS_STACK = 0x02;
    public static final int CMD_RECYCLER_OMNIBUS_STORE = 0x03;
    public static final int CMD_RECYCLER_OMNIBUS_STORE1 = 0x04;

    public static final int STATE_DISABLED = 0;
    public static final int STATE_IDLING = 1;
    public static final int STATE_ACCEPTING = 2;
    public static final int STATE_IDLE_IN_SESSION = 3;
    public static final int STATE_STORAGE_FULL = 4;
    public static final int INIT_END = 19;

    public static final int INIT_NOTE_INHIBITS = 13;
    public static final int INIT_RECYCLER = 14;
    public static final int INIT_NOTE_DETAIL = -2;
    public static final int INIT_NOTE_TABLE = -3;
    public static final int INIT_AUXILIARY = -1;
    public static final int INIT_NOTE_SPEC = 11;
    public static final int INIT_RECYCLER_TABLE = 12;
    public static final int INIT_SET_RECYCLER = -4;

    /**
     * Returns a 10-byte frame with message byte 3 set to 21, byte 4 set to 127 only when
     * changingNoteHasPriority is true, byte 5 overwritten with 60 in place of the template's 0x1c,
     * and the low 8 bits of recycler in byte 7. poll(true, 0) produces the same bytes as
     * cmdRecyclerOmnibus1(true) for the same counter value.
     */
    public static byte[] poll(boolean changingNoteHasPriority, int recycler) {
        byte[] data = new byte[]{
                STX,
                0x0a,
                115,
                21,
                0,
                0x1c,   //ID 028
                0x14,
                0,
                ETX,
                0
        };
        // Reads the shared counter before flipping it: with sequence 2 the frame gets 114 and the
        // counter becomes 3, and with 3 it gets 115 and becomes 2.
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        if (changingNoteHasPriority) {
            data[4] = (byte) 127;
        }
        data[5] = (byte) 60;
        data[7] = (byte) recycler;
        // data[9] starts at 0, so after the loop it is the XOR of indexes 1 to 7, with ETX at
        // index 8 left out. The loop must run after every byte in that range is set.
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    /**
     * Uses the same 10-byte layout as poll, with byte 3 = 0x02, byte 4 = 0, byte 5 kept at 0x1c
     * and the bank mask in byte 7. Its output is identical to cmdNoteDetail.
     */
    public static byte[] noteSpec(int bank) {
        byte[] data = new byte[]{
                STX,
                0x0a,
                115,
                0x02,
                0,
                0x1c,  //ID 028
                0x14,
                0,
                ETX,
                0
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    /**
     * Uses the same layout with byte 3 = 0x13 and recycler in byte 7. Its output is identical to
     * cmdNoteTable.
     */
    public static byte[] recyclerTable(int recycler) {
        byte[] data = new byte[]{
                STX,
                0x0a,
                115,
                0x13,
                0,
                0x1c,  //ID 028
                0x14,
                0,
                ETX,
                0
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) recycler;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    /**
     * Builds a 28-byte frame with length 0x1c and message byte 3 = 0x03. The four elements of
     * int2ByteArray(inhibitA) go in bytes 7 to 10 and those of inhibitB in bytes 11 to 14, while
     * bytes 15 to 25 stay zero. Its output matches cmdSetNoteInhibits.
     */
    public static byte[] setNoteInhibits(int inhibitA, int inhibitB) {
        byte[] data = new byte[]{
                STX,
                0x1c,  //dec:28
                115,
                0x03,
                0,
                0x1c, // ID
                0x14,
                0x00, //[7] bank inhibits map bit7~bit0
                0x00, //[8] bank inhibits map bit15~bit8
                0x00, //[9] bank inhibits map bit23~bit16
                0x00, //[10] bank inhibits map bit31~bit24

                0x00, //[11] non-dispenserble inhibit map bit7~bit0
                0x00, //[12] non-dispenserble inhibit map bit15~bit8
                0x00, //[13] non-dispenserble inhibit map bit23~bit16
                0x00, //[14] non-dispenserble inhibit map bit31~bit24
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                ETX,
                0x00
        };
        // 0x72 and 0x73 are 114 and 115, the same sequence bytes the 10-byte builders use.
        data[2] = (byte) (sequence == 0x02 ? 0x72 : 0x73);
        sequence = (sequence == 2 ? 3 : 2);
        // Element 0 lands in byte 7 and element 3 in byte 10. The byte order within those four
        // comes from ByteUtils.int2ByteArray, and the returned array must hold at least four
        // elements.
        byte[] inhibitsA = ByteUtils.int2ByteArray(inhibitA);
        data[7] = inhibitsA[0];
        data[8] = inhibitsA[1];
        data[9] = inhibitsA[2];
        data[10] = inhibitsA[3];

        byte[] inhibitsB = ByteUtils.int2ByteArray(inhibitB);
        data[11] = inhibitsB[0];
        data[12] = inhibitsB[1];
        data[13] = inhibitsB[2];
        data[14] = inhibitsB[3];
        // ETX sits at index 26 and the checksum at 27, so the XOR runs over indexes 1 to 25.
        for (int i = 1; i < 26; i++) {
            data[27] = (byte) (data[27] ^ data[i]);
        }
        return data;
    }

    /**
     * Builds an 11-byte frame: byte 3 = 0x14, byte 4 = 0, bank in byte 7, byte 8 = 0, ETX at 9,
     * and the XOR of indexes 1 to 8 at 10. It differs from cmdSetRecycler only in byte 4, which
     * cmdSetRecycler sets to 0x7f.
     */
    public static byte[] setRecycler(int bank) {
        byte[] data = new byte[]{
                STX,
                0x0b,
                115,
                0x14,
                0,
                0x1c, //[5] ID
                0x14,
                0, //[7] bank setting mask bit0 - bank0, bit1 - bank1, bit2 - bank2, bit3 - bank3
                0x00,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank;
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }

    /**
     * Maps a code to one of five omnibus frames or two report frames. Any other input returns null
     * and leaves the sequence counter unchanged.
     */
    public static byte[] cmdData(int input, int recycler, int noteInhibits) {
        byte[] data = null;
        switch (input) {
            case CMD_RECYCLER_DISABLE:
                data = cmdRecyclerOmnibus(false, (byte) 0x00);
                break;
            case CMD_RECYCLER_ENABLE:
                data = cmdRecyclerOmnibus(true, (byte) 0x00);
                break;
            // The code and the byte written differ: STACK (2) sends command byte 1 and STORE (3)
            // sends command byte 4.
            case CMD_RECYCLER_OMNIBUS_STACK:
                data = cmdRecyclerOmnibus(true, (byte) 0x01);
                break;
            case CMD_RECYCLER_OMNIBUS_STORE:
                data = cmdRecyclerOmnibus(true, (byte) 0x04);
                break;
            // STORE1 uses a separate builder whose byte 5 is 60 rather than 0x1c.
            case CMD_RECYCLER_OMNIBUS_STORE1:
                data = cmdRecyclerOmnibus1(true);
                break;
            case CMD_MISSING_NOTE_REPORT:
                data = cmdMissingNoteReport();
                break;
            case CMD_ESCROW_SESSION_REPORT:
                data = cmdEscrowSessionReport();
                break;
        }
        return data;
    }

    /**
     * Builds a 10-byte frame with byte 3 = 0x15, byte 4 = 127 when noteAccept is true (else 0),
     * byte 5 = 0x1c and command in byte 7. For example, the STACK case gives bytes 3 to 7 as 0x15,
     * 127, 0x1c, 0x14, 0x01.
     */
    public static byte[] cmdRecyclerOmnibus(boolean noteAccept, byte command) {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x15,
                0,
                0x1c,
                0x14,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        if(noteAccept){
            data[4] = (byte) 127;
        }
        data[7] = command;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    /**
     * Matches cmdRecyclerOmnibus with command 0, except that byte 5 becomes 60. The writes of 0x14
     * to byte 6 and 0 to byte 7 repeat the template's own values.
     */
    public static byte[] cmdRecyclerOmnibus1(boolean noteAccept) {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x15,
                0,
                0x1c,
                0x14,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        if(noteAccept){
            data[4] = (byte) 127;
        }
        data[5] = (byte) 60;
        data[6] = (byte) 0x14;
        data[7] = (byte) 0;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    /**
     * Every message byte is fixed (0x20, 0x7f, 0x1c, 0x14, 0x01), so only the sequence and
     * checksum bytes vary between calls.
     */
    public static byte[] cmdEscrowSessionReport() {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x20,
                0x7f,
                0x1c,
                0x14,
                0x01,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    /**
     * The message is fixed at 0x1a with zeros in bytes 4 and 7, so only the sequence and checksum
     * bytes vary.
     */
    public static byte[] cmdMissingNoteReport() {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x1a,
                0,
                0x1c,
                0x14,
                0x00,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    /**
     * Builds an 8-byte frame: bytes 3 and 4 zero, 0x0d in byte 5, ETX at 6, and the XOR of indexes
     * 1 to 5 at 7. Its sequence bytes are 99 and 98 rather than 115 and 114, but it flips the same
     * shared counter.
     */
    public static byte[] cmdAuxiliary() {
        byte[] data = new byte[]{
                STX,
                0x08,  // Length of data
                0, // Sequence
                0,
                0,
                0x0d,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 98 : 99);
        sequence = (sequence == 2 ? 3 : 2);
        for (int i = 1; i < 6; i++) {
            data[7] = (byte) (data[7] ^ data[i]);
        }
        return data;
    }

    /**
     * Byte 3 = 0x02 with the bank mask in byte 7. Its output is identical to noteSpec.
     */
    public static byte[] cmdNoteDetail(int bank) {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x02,
                0,
                0x1c,
                0x14,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank; //Bit field of banks 0-3
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    public static byte[] cmdNoteTable(int bank) {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x13,
                0,
                0x1c,
                0x14,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank; //Bit field of banks 0-3
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    public static byte[] cmdSetNoteInhibits(int inhibitA, int inhibitB) {
        byte[] data = new byte[]{
                STX,
                0x1c,  // Length of data
                0, // Sequence
                0x03,
                0,
                0x1c,
                0x14,
                0x00, //[7] bank inhibits map bit7~bit0
                0x00, //[8] bank inhibits map bit15~bit8
                0x00, //[9] bank inhibits map bit23~bit16
                0x00, //[10] bank inhibits map bit31~bit24

                0x00, //[11] non-dispenserble inhibit map bit7~bit0
                0x00, //[12] non-dispenserble inhibit map bit15~bit8
                0x00, //[13] non-dispenserble inhibit map bit23~bit16
                0x00, //[14] non-dispenserble inhibit map bit31~bit24
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        byte[] inhibitsA = ByteUtils.int2ByteArray(inhibitA);
        data[7] = inhibitsA[0];
        data[8] = inhibitsA[1];
        data[9] = inhibitsA[2];
        data[10] = inhibitsA[3];

        byte[] inhibitsB = ByteUtils.int2ByteArray(inhibitB);
        data[11] = inhibitsB[0];
        data[12] = inhibitsB[1];
        data[13] = inhibitsB[2];
        data[14] = inhibitsB[3];
        for (int i = 1; i < 26; i++) {
            data[27] = (byte) (data[27] ^ data[i]);
        }
        return data;
    }

    /**
     * Byte 3 = 0x0b, and the bank mask in byte 7 keeps only the low 8 bits of the argument.
     */
    public static byte[] cmdRecyclerStatus(int bank) {
        byte[] data = new byte[]{
                STX,
                0x0a,  // Length of data
                0, // Sequence
                0x0b,
                0,
                0x1c,
                0x14,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank; //Bit field of banks 0-3
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }

    /**
     * Builds an 11-byte frame with 0x7f in byte 4, bank in byte 7 and byte 8 left 0. The checksum
     * covers indexes 1 to 8.
     */
    public static byte[] cmdSetRecycler(int bank) {
        byte[] data = new byte[]{
                STX,
                0x0b,  // Length of data
                0, // Sequence
                0x14,
                0x7f,
                0x1c,
                0x14,
                0,
                0x00,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank; //Bit field of banks 0-3
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }

    /**
     * Builds an 11-byte frame with byte 3 = 0x16, bank in byte 7 and billIndex in byte 8. Both
     * values are cast to byte, so 256 becomes 0, and the checksum covers indexes 1 to 8.
     */
    public static byte[] cmdDispenseBill(int bank, int billIndex) {
        byte[] data = new byte[]{
                STX,
                0x0b,  // Length of data
                0, // Sequence
                0x16,
                0x7f,
                0x1c,
                0x14,
                0,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank; //Bit field of banks 0-3
        data[8] = (byte) billIndex;
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }

    /**
     * Uses the same layout as cmdDispenseBill, with byte 3 = 0x18.
     */
    public static byte[] cmdFloatBill(int bank, int billIndex) {
        byte[] data = new byte[]{
                STX,
                0x0b,  // Length of data
                0, // Sequence
                0x18,
                0x7f,
                0x1c,
                0x14,
                0,
                0,
                ETX,
                0x00
        };
        data[2] = (byte) (sequence == 2 ? 114 : 115);
        sequence = (sequence == 2 ? 3 : 2);
        data[7] = (byte) bank; //Bit field of banks 0-3
        data[8] = (byte) billIndex;
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }

    /**
     * Treats byte 1 as the total frame length. The frame passes only if it starts with STX, the
     * length fits the array, ETX sits at length minus 2, and the byte at length minus 1 equals the
     * XOR of indexes 1 to length minus 3. Bytes past the stated length are ignored.
     */
    public static boolean valid(byte[] bytes) {
        int dataLength = 0;
        try {
            // A null array, or one shorter than two bytes, throws here. The catch leaves
            // dataLength at 0, so the first test below returns false before bytes is read again.
            dataLength = bytes[1];
        } catch (Exception e) {
        }
        // bytes[1] is a signed byte, so a length byte of 0x80 or more reads as negative and fails
        // the first test. For example, a 10-byte frame carries length 10, ETX at index 8 and the
        // checksum at 9.
        if (dataLength < 2 || dataLength > bytes.length || bytes[0] != STX || bytes[dataLength - 2] != ETX) {
            Logcat.sendLog("MeiService", "invalid data: STX or ETX error");
            return false;
        }
        byte check = 0;
        // Mirrors the builders: for a 10-byte frame the loop XORs indexes 1 to 7.
        for (int i = 1; i < dataLength - 2; i++) {
            check = (byte) (check ^ bytes[i]);
        }
        if (check != bytes[dataLength - 1]) {
            Logcat.sendLog("MeiService", "invalid data: crc error");
            return false;
        }
        return true;
    }

    /**
     * Builds a bank bit mask from the two-character preference stored under
     * change_denomination_note, defaulting to "01".
     */
    public static int getRecyclerIndex() {
        String recyclerStr = SPUtils.getInstance().getString("change_denomination_note", "01");
        int bank = 0;
        if (recyclerStr.length() == 2) {
            // each digit selects a bank bit
            for (int i = 0; i < recyclerStr.length(); i++) {
                // Each digit d sets bit 2^d. "01" gives 1+2=3 and "13" gives 2+8=10. A repeated
                // digit sets its bit once: "11" gives 2.
                bank |= (int) Math.pow(2, Double.parseDouble(String.valueOf(recyclerStr.charAt(i))));
            }
        }
        // Only a stored value whose length is not 2 leaves bank at 0. Any two digits set at least
        // one bit, so this falls back to banks 0 and 1.
        if (bank == 0) {
            bank = 0x03;
        }
        Logcat.sendLog("MeiService", "Set recycler index = " + bank);
        return bank;
    }
}
