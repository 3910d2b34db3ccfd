/*
 * Builds request frames for the card reader and checks and parses its reply frames, including the
 * 48-byte card sector. The public builders all go through creatCmdData, which adds length, BCC and
 * ETX; analysis reverses this on a reply and checks the same BCC. cardInfoBean2ByteArray and
 * byteArray2CardInfoBean are inverses over the sector layout and share its field order, so a
 * change to one must be made to the other.
 */
package com.aldezo.selfpay.device.rfm;

import com.aldezo.selfpay.util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Frame builder and parser for the RFM300 card reader.
 * <pre>
 * Host to reader: STX 02 | LEN | CMD | DATA(n)          | BCC | ETX 03    LEN = 1 + n
 * Reader to host: STX 02 | LEN | CMD | STATUS | DATA(n) | BCC | ETX 03    LEN = 2 + n
 * BCC = XOR of LEN through the last DATA byte. STATUS is a signed byte: 0 ok, -40 (0xD8) antenna
 * not open, any other non-zero value = failure (e.g. no card in the field).
 * CMD  65 (0x41) open antenna   DATA none                  reply DATA none
 *      70 (0x46) look for card  DATA none                  reply STATUS 0 = a card is in the field
 *      71 (0x47) read card no.  DATA none                  reply DATA = card number, 4 bytes BE unsigned
 *      94 (0x5E) read sector    DATA = sector              reply DATA = blocks sector*4 .. sector*4+2, 48 bytes
 *      95 (0x5F) write block    DATA = block | 16 bytes    reply DATA none
 *      96 (0x60) buzzer         DATA = 0 off / 1 on        reply DATA none
 * Sector, 48 bytes, big-endian, CardInfoBean fields in declaration order (the card number is not in it):
 *   block 0 @0:  passWord 2 | chargeType 1 | carType 1 | authCode 4 | validStart 4 | validEnd 4
 *   block 1 @16: inTime 4 | subInTime 4 | subOutTime 4 | paidTime 4
 *   block 2 @32: paidMoney float 4 | chargeCarType 1 | flag 1 | businessesID 1 | discountType 1
 *                | discountValue float 4 | inPassageId 2 | reserve 2
 * </pre>
 */
public class RFMCmd {

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    public static final byte CMD_OPEN_WIRE = 65;
    public static final byte CMD_LOOK_CARD = 70;
    public static final byte CMD_CATCH_CARD = 71;
    public static final byte CMD_READ_SECTOR = 94;
    public static final byte CMD_WRITE_BLOCK = 95;
    public static final byte CMD_BUZZER = 96;

    /**
     * Frames a command: STX, LEN, CMD, the data, then the XOR check and ETX, e.g. open antenna
     * gives 02 01 41 40 03 (01 XOR 41 = 40).
     */
    private static byte[] creatCmdData(byte cmd, byte... data) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        // LEN is cast to byte, so data of 255 bytes or more would wrap; the commands here send at
        // most 17.
        ByteUtils.putBytesToList(list, STX, (byte) (1 + data.length), cmd);
        ByteUtils.putBytesToList(list, data);
        byte bcc = 0;
        // Starts at index 1 so STX is left out of the BCC, as the frame layout requires.
        for (int i = 1; i < list.size(); i++) {
            bcc ^= list.get(i);
        }
        ByteUtils.putBytesToList(list, bcc, ETX);
        return ByteUtils.arraylistTobytes(list);
    }

    public static byte[] openWireData() {
        return creatCmdData(CMD_OPEN_WIRE);
    }

    public static byte[] lookCardData() {
        return creatCmdData(CMD_LOOK_CARD);
    }

    public static byte[] catchCardData() {
        return creatCmdData(CMD_CATCH_CARD);
    }

    /**
     * Only the low 8 bits of the sector are sent.
     */
    public static byte[] readSectorData(int sector) {
        return creatCmdData(CMD_READ_SECTOR, (byte) sector);
    }

    /**
     * The data length is not checked; a 16-byte block gives LEN 18 (cmd, block and 16 bytes).
     */
    public static byte[] writeBlockData(int block, byte[] data) {
        return creatCmdData(CMD_WRITE_BLOCK, ByteUtils.concat(new byte[]{(byte) block}, data));
    }

    /**
     * 0 turns the buzzer off, 1 on; other values are sent as given.
     */
    public static byte[] buzzerData(int state) {
        return creatCmdData(CMD_BUZZER, (byte) state);
    }

    /**
     * Parses the reply frame at the start of the chunk. A short, broken or mis-checked frame gives
     * result -1 and cmd 0.
     */
    public static RFMBean analysis(byte[] frame) {
        // Six bytes is the shortest reply: STX, LEN, CMD, STATUS, BCC, ETX with no data.
        if (frame == null || frame.length < 6 || frame[0] != STX) {
            return new RFMBean(-1, 0, 0, null);
        }
        // Masked so a length byte above 127 is read as a positive count.
        int len = frame[1] & 0xFF;
        // LEN must cover CMD and STATUS; with LEN 2 the ETX sits at index 5 and the frame needs 6
        // bytes. Bytes after ETX are ignored.
        if (len < 2 || frame.length < len + 4 || frame[len + 3] != ETX) {
            return new RFMBean(-1, 0, 0, null);
        }
        byte bcc = 0;
        // XOR over index 1 to len+1, LEN through the last data byte, the same span creatCmdData
        // covers.
        for (int i = 1; i < len + 2; i++) {
            bcc ^= frame[i];
        }
        if (bcc != frame[len + 2]) {
            return new RFMBean(-1, 0, 0, null);
        }
        int cmd = frame[2] & 0xFF;
        // Data starts after STATUS at index 4 and is len-2 bytes long, so it is empty when LEN is
        // 2.
        byte[] data = ByteUtils.subByteArray(frame, 4, len - 2);
        long cardNo = 0;
        if (cmd == CMD_CATCH_CARD && data.length == 4) {
            // Masking keeps the number unsigned: bytes FF FF FF FE give -2 from getInt and
            // 4294967294 here.
            cardNo = ByteBuffer.wrap(data).getInt() & 0xFFFFFFFFL;
        }
        // frame[3] widens with its sign, so 0xD8 arrives as -40 and 0 means success.
        return new RFMBean(frame[3], cmd, cardNo, data);
    }

    /**
     * ByteBuffer is big-endian by default, which gives the sector's byte order; the three 16-byte
     * blocks fill exactly 48 bytes. passWord and reserve must hold at least 2 bytes, or put
     * throws.
     */
    public static byte[] cardInfoBean2ByteArray(CardInfoBean bean) {
        ByteBuffer buf = ByteBuffer.allocate(48);
        buf.put(bean.getPassWord(), 0, 2).put(bean.getChargeType()).put(bean.getCarType())
                .putInt(bean.getAuthCode()).putInt(bean.getValidStart()).putInt(bean.getValidEnd());
        buf.putInt(bean.getInTime()).putInt(bean.getSubInTime()).putInt(bean.getSubOutTime()).putInt(bean.getPaidTime());
        // paidMoney and discountValue are 4-byte IEEE floats, so fractional amounts are kept only
        // to float precision.
        buf.putFloat(bean.getPaidMoney()).put(bean.getChargeCarType()).put(bean.getFlag()).put(bean.getBusinessesID())
                .put(bean.getDiscountType()).putFloat(bean.getDiscountValue()).putShort(bean.getInPassageId())
                .put(bean.getReserve(), 0, 2);
        return buf.array();
    }

    /**
     * Reads fields in the same order cardInfoBean2ByteArray writes them; input shorter than 48
     * bytes throws BufferUnderflowException.
     */
    public static CardInfoBean byteArray2CardInfoBean(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        CardInfoBean bean = new CardInfoBean();
        // Fills the bean's own array and reads as many bytes as it holds, so the offsets match the
        // layout only when it has 2 bytes; reserve at the end works the same way.
        buf.get(bean.getPassWord());
        bean.setChargeType(buf.get());
        bean.setCarType(buf.get());
        bean.setAuthCode(buf.getInt());
        bean.setValidStart(buf.getInt());
        bean.setValidEnd(buf.getInt());
        bean.setInTime(buf.getInt());
        bean.setSubInTime(buf.getInt());
        bean.setSubOutTime(buf.getInt());
        bean.setPaidTime(buf.getInt());
        bean.setPaidMoney(buf.getFloat());
        bean.setChargeCarType(buf.get());
        bean.setFlag(buf.get());
        bean.setBusinessesID(buf.get());
        bean.setDiscountType(buf.get());
        bean.setDiscountValue(buf.getFloat());
        bean.setInPassageId(buf.getShort());
        buf.get(bean.getReserve());
        return bean;
    }
}
