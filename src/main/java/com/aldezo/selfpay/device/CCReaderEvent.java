/*
 * Holds one credit-card reader reply together with the code of the command that asked for it.
 */
package com.aldezo.selfpay.device;

/**
 * 信用卡读头响应事件：cmd 为发送的事件码（带符号，0xEC 为 -20），data 为校验后的响应
 */
public class CCReaderEvent {
    private int cmd;
    private byte[] data;

    public CCReaderEvent(byte cmd, byte[] data) {
        // Widening keeps the sign, so compare against signed byte values or mask with 0xFF.
        this.cmd = cmd;
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }
}
