package com.aldezo.selfpay.device.coin.recognizer;

import com.aldezo.selfpay.util.ByteUtils;

import java.util.ArrayList;

/**
 * Protocol constants and the frame builder for the coin recognizer. CMD_ values are sent; REV_
 * values are the function codes read back at byte 2 of a received frame.
 */
public class ICTCmd {

    public static final byte STX = (byte) 0x90;
    public static final byte ETX = (byte) 0x03;


    /**
     * VTM→HMS                   FNC   01   開始             發送后，開始收硬幣
     */
    public static final byte CMD_ENABLE = (byte) 0x01;

    /**
     * VTM→HMS                   FNC  02   停止               發送后，停止收硬幣
     */
    public static final byte CMD_DISABLE = (byte) 0x02;

    /**
     * VTM→HMS                   FNC  03   Get Version           發送后，返回版本號
     */
    public static final byte CMD_VERSION = (byte) 0x03;

    /**
     * VTM→HMS                   FNC  5B   Supplier detection    發送后，返回機身編號
     */
    public static final byte CMD_MODEL = (byte) 0x5b;

    /**
     * VTM→HMS                   FNC  11   查詢狀態
     */
    public static final byte CMD_STATUS = (byte) 0x11;

    /**
     * HMS→VTM                 FNC   50   接收到命令
     */
    public static final byte REV_ACK = (byte) 0x50;

    /**
     * HMS→VTM                 FNC   4b   命令錯誤
     */
    public static final byte REV_NAK = (byte) 0x4b;

    /**
     * 硬幣識別中
     */
    public static final byte REV_FISHING = (byte) 0x17;

    /**
     * 停止接收硬幣了
     */
    public static final byte REV_DISABLE = (byte) 0x14;

    /**
     * 開始收硬幣了
     */
    public static final byte REV_ACCEPTING = (byte) 0x12;

    /**
     * HMS→VTM                 FNC   03    版本信息
     */
    public static final byte REV_VERSION = (byte) 0x03;

    /**
     * HMS→VTM                 FNC   11    Status：  待機
     */
    public static final byte REV_IDLING = (byte) 0x11;

    /**
     * HMS→VTM                 FNC   16    Status：  故障
     */
    public static final byte REV_PROBLEM = (byte) 0x16;

    /**
     * HMS→VTM                 FNC   18    Status：  錯誤
     */
    public static final byte REV_ERROR = (byte) 0x18;

    /**
     * HMS→VTM                 FNC   5B    機身號碼
     * 接收机器序号
     */
    public static final byte REV_MODEL = (byte) 0x5b;

    /**
     * 创建指令数据
     */
    public static byte[] creatCmdData(byte cmd) {

        ArrayList<Byte> data = new ArrayList<Byte>();
        ByteUtils.putBytesToList(data, STX);

        // The length byte counts the whole frame, all five bytes including itself and the
        // checksum. ICTService checks byte 1 against the received length, so the two must agree.
        ByteUtils.putBytesToList(data, (byte) 0x05);

        ByteUtils.putBytesToList(data, cmd);

        ByteUtils.putBytesToList(data, ETX);

        // This is the low byte of STX + length + cmd + ETX, because 0x90 + 0x05 + 0x03 = 0x98
        // wraps to the same byte as -0x6b + 3. For CMD_ENABLE, 0x01 - 0x68 gives 0x99. It must
        // change if STX, ETX or the length change.
        ByteUtils.putBytesToList(data, (byte) (cmd - 0x6b + 3));  //校验和，包含帧头、长度、指令和结束符

        return ByteUtils.arraylistTobytes(data);
    }


}
