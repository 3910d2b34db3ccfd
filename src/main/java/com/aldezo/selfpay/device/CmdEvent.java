/*
 * Carries one serial poll's raw bytes, tagged with the device type that produced them.
 */
package com.aldezo.selfpay.device;

/**
 * 串口数据事件：deviceType 为 DeviceType 的 code，data 为一次轮询读到的原始字节
 */
public class CmdEvent {
    private int deviceType;
    private byte[] data;

    public CmdEvent(int deviceType, byte[] data) {
        this.deviceType = deviceType;
        this.data = data;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public byte[] getData() {
        return data;
    }
}
