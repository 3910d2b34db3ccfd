/*
 * Holds one parsed reader reply: status, command code, card number and data bytes.
 */
package com.aldezo.selfpay.device.rfm;

/**
 * One reply of the RFM300 reader, parsed by RFMCmd.analysis. result: 0 ok, -40 antenna not open,
 * other non-zero values are failures (-1 = bad frame). cardNo is set only in a cmd 71 reply.
 */
public class RFMBean {
    private int result;
    private int cmd;
    /**
     * A long so the unsigned 32-bit card number never turns negative; it stays 0 for other
     * commands.
     */
    private long cardNo;
    /**
     * null for a bad frame; for a good frame with no data it is an empty array.
     */
    private byte[] data;

    public RFMBean(int result, int cmd, long cardNo, byte[] data) {
        this.result = result;
        this.cmd = cmd;
        this.cardNo = cardNo;
        this.data = data;
    }

    public int getResult() {
        return result;
    }

    public int getCmd() {
        return cmd;
    }

    public long getCardNo() {
        return cardNo;
    }

    public byte[] getData() {
        return data;
    }
}
