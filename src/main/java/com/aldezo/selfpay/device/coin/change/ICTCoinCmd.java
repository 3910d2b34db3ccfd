/*
 * Builds and checks 6-byte frames of start byte, master, address, command, data and a one-byte
 * additive checksum.
 */
package com.aldezo.selfpay.device.coin.change;

import com.aldezo.selfpay.util.ByteUtils;

import java.util.ArrayList;

public class ICTCoinCmd {

    public static final byte REV_STATUS = 0x04;
    public static final byte REV_PAYOUT = 0x07;
    public static final byte REV_PAYOUT_FINISHED = 0x08;
    public static final byte STX = 0x05;
    public static final byte MASTER = 0x10;
    public static final byte SLAVE = 0x01;

    public static final byte CMD_STATUS = 0x11; // status command

    public static final byte CMD_EMPTY = 0x15;// empty command

    public static final byte CMD_PAYOUT = 0x14; // payout command

    public static byte[] creatCmdData(byte cmd, byte data, byte address) {
        ArrayList<Byte> bytes = new ArrayList<>();
        ByteUtils.putBytesToList(bytes, STX);
        ByteUtils.putBytesToList(bytes, MASTER);
        ByteUtils.putBytesToList(bytes, address);
        ByteUtils.putBytesToList(bytes, cmd);
        ByteUtils.putBytesToList(bytes, data);
        // The checksum is the low 8 bits of the first five bytes' sum: CMD_STATUS with data 0 to
        // SLAVE gives 0x05 + 0x10 + 0x01 + 0x11 + 0x00 = 0x27.
        ByteUtils.putBytesToList(bytes, (byte) (STX + MASTER + address + cmd + data));
        return ByteUtils.arraylistTobytes(bytes);
    }

    public static boolean validCheckSum(byte[] buf) {
        // Any length but 6 fails; the last byte must equal the same wrapped sum that creatCmdData
        // appends.
        if (buf == null || buf.length != 6) return false;
        byte sum = (byte) (buf[0] + buf[1] + buf[2] + buf[3] + buf[4]);
        return sum == buf[5];
    }

}
