/*
 * Builds fixed-length serial command frames as byte arrays and checks received frames. Every
 * builder puts STX in data[0], the total frame length in data[1], one of two control bytes chosen
 * by the static sequence in data[2], then command bytes, ETX at length-2 and an XOR of bytes 1
 * through length-3 at length-1; valid applies the same layout to incoming frames. Because sequence
 * toggles on each frame built, any builder call, including one through cmdData, changes the
 * control byte of the next frame. getRecyclerIndex turns a stored setting into a bitmask.
 */
package com.aldezo.selfpay.device.note;

import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

public class MeiCmd {

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    /**
     * Holds STX or ETX after each build; starting at ETX makes the first frame after class load
     * use 0x73 (0x63 for cmdAuxiliary), the next 0x72, and so on alternating.
     */
    private static int sequence = 0x03;
    
    public static final int STATE_DISABLED = 0;
    public static final int STATE_IDLING = 1;
    public static final int STATE_ACCEPTING = 2;
    public static final int STATE_IDLE_IN_SESSION = 3;
    public static final int STATE_STORAGE_FULL = 4;
    
    
    /**
     * Selectors accepted by cmdData; any other value makes it return null.
     */
    public static final int CMD_RECYCLER_OMNIBUS_DISABLE = 0;
    public static final int CMD_RECYCLER_OMNIBUS_ENABLE = 1;
    public static final int CMD_RECYCLER_OMNIBUS_STACK = 2;
    public static final int CMD_RECYCLER_OMNIBUS_STORE = 3;
    public static final int CMD_RECYCLER_OMNIBUS_STORE1 = 4;
    public static final int CMD_ESCROW_SESSION_REPORT = 11;
    public static final int CMD_MISSING_NOTE_REPORT = 10;
    public static final int CMD_AUXILIARY = 12;
    public static final int CMD_NOTE_DETAIL = 13;
    public static final int CMD_NOTE_TABLE = 14;
    public static final int CMD_SET_NOTE_INHIBITS = 15;
    public static final int CMD_RECYCLER_STATUS = 16;
    public static final int CMD_SET_RECYCLER = 17;
    public static final int CMD_DISPENSE_BILL = 18;
    public static final int CMD_FLOAT_BILL = 19;
    
    public static final int INIT_AUXILIARY = -1;
    public static final int INIT_NOTE_DETAIL = -2;
    public static final int INIT_NOTE_TABLE = -3;
    public static final int INIT_SET_RECYCLER = -4;
    public static final int INIT_COMPLETE = 1;
    
    /**
     * param1 and param2 are read only by the builders that take arguments; an unknown cmd returns
     * null without building a frame, so sequence is left unchanged. CMD_RECYCLER_OMNIBUS_STACK,
     * for instance, builds an enabled omnibus frame with mode 0x01.
     */
    public static byte[] cmdData(int cmd, int param1, int param2) {
        switch (cmd) {
       	case CMD_RECYCLER_OMNIBUS_DISABLE:
       		return cmdRecyclerOmnibus(false, (byte)0x00);
       	case CMD_RECYCLER_OMNIBUS_ENABLE:
       		return cmdRecyclerOmnibus(true, (byte)0x00);
      	case CMD_RECYCLER_OMNIBUS_STACK:
    		return cmdRecyclerOmnibus(true, (byte)0x01);
       	case CMD_RECYCLER_OMNIBUS_STORE:
    		return cmdRecyclerOmnibus(true, (byte)0x04);
       	case CMD_RECYCLER_OMNIBUS_STORE1:
    		return cmdRecyclerOmnibus1(true);
       	case CMD_ESCROW_SESSION_REPORT:
    		return cmdEscrowSessionReport();
        case CMD_MISSING_NOTE_REPORT:
    		return cmdMissingNoteReport();
        case CMD_AUXILIARY:
    		return cmdAuxiliary();
        case CMD_NOTE_DETAIL:
    		return cmdNoteDetail(param1);
        case CMD_NOTE_TABLE:
    		return cmdNoteTable(param1);
        case CMD_SET_NOTE_INHIBITS:
    		return cmdSetNoteInhibits(param1, param2);
        case CMD_RECYCLER_STATUS:
    		return cmdRecyclerStatus(param1);
        case CMD_SET_RECYCLER:
    		return cmdSetRecycler(param1);
        case CMD_DISPENSE_BILL:
    		return cmdDispenseBill(param1, param2);
        case CMD_FLOAT_BILL:
    		return cmdFloatBill(param1, param2);
        }

        return null;
    }
    
    /**
     * 启动（禁止）纸币机
     */
    public static byte[] cmdRecyclerOmnibus(boolean enabled, byte mode) {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        // Toggled right after it is read, so the next frame from any builder gets the other
        // control byte.
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x15;
        // A disabled frame keeps data[4] at 0 from the fresh array.
        if (enabled) {
        	data[4] = (byte) 0x7F;
        }
        data[5] = 0x1C;
     	data[6] = 0x14;
        data[7] = mode;
        data[8] = ETX;
        // data[9] starts at 0 in the new array, so it ends as the XOR of bytes 1 to 7; a disable
        // frame built while sequence is ETX gives 0x0A^0x73^0x15^0x00^0x1C^0x14^0x00 = 0x64.
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    /**
     * 初始设置识别纸币面值与钞箱对应数量
     */
    public static byte[] cmdRecyclerOmnibus1(boolean enabled) {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x15;
        if (enabled) {
        	data[4] = (byte) 0x7F;
        }
        // Same frame as cmdRecyclerOmnibus except that byte 5 is 0x3C and byte 7 is fixed at 0.
        data[5] = 0x3C;
     	data[6] = 0x14;
        data[7] = (byte)0x00;
        data[8] = ETX;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    /**
     * 获取缓存纸币 
     */
    public static byte[] cmdEscrowSessionReport() {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        // Unlike the omnibus frames, byte 3 is 0x20, byte 4 is always 0x7F and byte 7 is always 1.
        data[3] = 0x20;
        data[4] = (byte) 0x7F;
        data[5] = 0x1C;
     	data[6] = 0x14;
        data[7] = (byte)1;
        data[8] = ETX;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    /**
     * 未收入的纸币上报
     */
    public static byte[] cmdMissingNoteReport() {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x1A;
        data[4] = (byte) 0x00;
        data[5] = 0x1C;
     	data[6] = 0x14;
        // data[4] and data[7] stay 0, yet both still enter the checksum.
        data[8] = ETX;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    public static byte[] cmdAuxiliary() {
        // Shorter frame: 8 bytes, ETX at 6 and checksum at 7, with bytes 3 and 4 left 0; it takes
        // the 0x62/0x63 control pair but still flips the shared sequence.
        byte[] data = new byte[8];

        data[0] = STX;
        data[1] = 8;
        data[2] = (byte) (sequence == STX ? 0x62 : 0x63);
        sequence = sequence == STX ? ETX : STX;
        data[5] = 0x0D;
        data[6] = ETX;
        for (int i = 1; i < 6; i++) {
            data[7] = (byte) (data[7] ^ data[i]);
        }
        return data;
    }
    
    public static byte[] cmdNoteDetail(int index) {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x02;
        data[5] = 0x1C;
     	data[6] = 0x14;
        // The cast keeps only the low 8 bits, so an index of 256 is sent as 0.
        data[7] = (byte)index;
        data[8] = ETX;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    public static byte[] cmdNoteTable(int index) {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        // Matches cmdNoteDetail except for byte 3, including the low-byte truncation of index.
        data[3] = 0x13;
        data[5] = 0x1C;
     	data[6] = 0x14;
        data[7] = (byte)index;
        data[8] = ETX;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    
    public static byte[] cmdSetNoteInhibits(int inhibit, int routing) {
        byte[] data = new byte[28];

        data[0] = STX;
        data[1] = 28;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x03;
        data[5] = 0x1C;
     	data[6] = 0x14;
     	// inhibit fills bytes 7 to 10 and routing bytes 11 to 14 in whatever byte order
     	// ByteUtils.int2ByteArray returns; bytes 15 to 25 stay 0 but are still covered by the
     	// checksum.
     	byte[] bytes = ByteUtils.int2ByteArray(inhibit);
     	data[7] = bytes[0];
     	data[8] = bytes[1];
     	data[9] = bytes[2];
     	data[10] = bytes[3];
     	bytes =  ByteUtils.int2ByteArray(routing);
     	data[11] = bytes[0];
     	data[12] = bytes[1];
     	data[13] = bytes[2];
     	data[14] = bytes[3];
        data[26] = ETX;
        for (int i = 1; i < 26; i++) {
            data[27] = (byte) (data[27] ^ data[i]);
        }
        return data;
    }
    
    public static byte[] cmdRecyclerStatus(int index) {
        byte[] data = new byte[10];

        data[0] = STX;
        data[1] = 10;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        // Matches cmdNoteDetail except for byte 3.
        data[3] = 0x0B;
        data[5] = 0x1C;
     	data[6] = 0x14;
        data[7] = (byte)index;
        data[8] = ETX;
        for (int i = 1; i < 8; i++) {
            data[9] = (byte) (data[9] ^ data[i]);
        }
        return data;
    }
    
    public static byte[] cmdSetRecycler(int index) {
        // An 11-byte frame with the argument at byte 7 and byte 8 left 0, so ETX moves to 9 and
        // the checksum loop runs to 8.
        byte[] data = new byte[11];

        data[0] = STX;
        data[1] = 11;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x14;
        data[4] = (byte) 0x7F;
        data[5] = 0x1C;
     	data[6] = 0x14;
        data[7] = (byte)index;
        data[9] = ETX;
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }
    
    public static byte[] cmdDispenseBill(int srcIndex, int dstIndex) {
        byte[] data = new byte[11];

        data[0] = STX;
        data[1] = 11;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        data[3] = 0x16;
        data[4] = (byte) 0x7F;
        data[5] = 0x1C;
     	data[6] = 0x14;
     	// Source and destination each occupy one byte, truncated to their low 8 bits.
     	data[7] = (byte)srcIndex;
     	data[8] = (byte)dstIndex;
     	data[9] = ETX;
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }
    
    
    public static byte[] cmdFloatBill(int srcIndex, int dstIndex) {
        byte[] data = new byte[11];

        data[0] = STX;
        data[1] = 11;
        data[2] = (byte) (sequence == STX ? 0x72 : 0x73);
        sequence = sequence == STX ? ETX : STX;
        // Only byte 3 distinguishes this frame from cmdDispenseBill.
        data[3] = 0x18;
        data[4] = (byte) 0x7F;
        data[5] = 0x1C;
     	data[6] = 0x14;
     	data[7] = (byte)srcIndex;
     	data[8] = (byte)dstIndex;
     	data[9] = ETX;
        for (int i = 1; i < 9; i++) {
            data[10] = (byte) (data[10] ^ data[i]);
        }
        return data;
    }
    
    public static boolean valid(byte[] data) {
    	
    	// A null array or one shorter than 2 bytes throws here; the catch leaves len at 0, so the
    	// check below rejects it without touching data again.
    	int len = 0;
    	try {
    		len = data[1];
    	} catch (Exception e) {
    		
    	}
        // len comes from a signed byte, so values above 127 read negative and are rejected, as are
        // a len of 1 and a len longer than data. ETX must sit at len-2 and the checksum at len-1;
        // for len 10 that is bytes 8 and 9.
        if (len < 2 || len > data.length || data[0]!= STX || data[len - 2] != ETX) {
        	Logcat.sendLog("MeiService", "invalid data: STX or ETX error");
        	return false;
        }
        // checksum covers the bytes between STX and ETX
        byte xor = 0;
        // For a 10-byte frame this XORs bytes 1 to 7, the same range each builder above uses for
        // its own length, so frames built here pass.
        for (int i = 1; i < len - 2; i++) {
            xor = (byte) (xor ^ data[i]);
        }

        // Bytes past len are ignored, so trailing data after a valid frame still passes.
        if (xor == data[len - 1]) {
            return true;
        }
        Logcat.sendLog("MeiService", "invalid data: crc error");
        return false;
    }
    
    public static int getRecyclerIndex() {
    	String yinchaoUnit = SPUtils.getInstance().getString("change_denomination_note", "01");
    	int index = 0;
    	// Each digit of a two-character string sets bit 2^digit, so the default "01" gives 1+2 = 3; a
    	// repeated digit sets its bit once, "11" giving 2.
    	if (yinchaoUnit.length() == 2) {
    		// Math.pow returns a double that is cast to int before OR-ing; digit 9 gives 512, and
    		// a non-digit character makes Double.parseDouble throw NumberFormatException.
    		for (int i = 0; i < yinchaoUnit.length(); i++) {
    			index |= (int)Math.pow(2, Double.parseDouble(String.valueOf(yinchaoUnit.charAt(i))));
    		}
    	}
    	// Only a string whose length is not 2 leaves index at 0, since every digit sets a bit;
    	// that case falls back to 3, the same mask as "01".
    	if (index == 0) {
    		index = 0x03;
    	}
    	Logcat.sendLog("MeiService", "Set recycler index = " + index);
    	return index;
    }
    
}
