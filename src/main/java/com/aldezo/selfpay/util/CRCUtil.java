/*
 * Computes the CRC over the whole array through SmartCmd's loop with its SSP seed and polynomial,
 * then splits the 16-bit result into two bytes.
 */
package com.aldezo.selfpay.util;

import com.aldezo.selfpay.device.coin.change.SmartCmd;

/**
 * SSP 报文 CRC-16（多项式 0x8005，初值 0xFFFF）
 */
public class CRCUtil {

    /**
     * @return {低字节, 高字节}
     */
    public static byte[] updateCRC(byte[] data) {
        int crc = SmartCmd.cal_crc_loop_CCITT_A(data.length, 0, data, SmartCmd.CRC_SSP_SEED, SmartCmd.CRC_SSP_POLY);
        return new byte[]{(byte) (crc & 0xff), (byte) (crc >> 8 & 0xff)};
    }
}
