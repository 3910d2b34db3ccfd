/*
 * Holds the parsed setup reply of a note or coin device: channel values, currency, multiplier and
 * version fields.
 */
package com.aldezo.selfpay.device.coin.change;

import java.util.Arrays;

/**
 * SSP 设备配置（CMD_SETUP 响应）：ch 为各通道面值，channels 为通道数（按无符号读）
 */
public class SmartConfig {
    private byte unitType;
    private String firmware;
    private String currency;
    /**
     * channels is kept apart from ch and is not checked against ch.length.
     */
    private int channels;
    /**
     * setCh keeps the given array and getCh returns that same array, so a change by one holder is
     * seen by the other.
     */
    private int[] ch;
    private int multiplier;
    private byte protocolVersion;

    public void setUnitType(byte unitType) {
        this.unitType = unitType;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(byte channels) {
        // Masking reads the byte as unsigned: 0xC8 gives 200 instead of -56.
        this.channels = channels & 0xFF;
    }

    public int[] getCh() {
        return ch;
    }

    public void setCh(int[] ch) {
        this.ch = ch;
    }

    /**
     * Kept as given; scaling the ch values by it is up to the caller.
     */
    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public void setProtocolVersion(byte protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public String toString() {
        // unitType and protocolVersion print as signed bytes, so 0x80 shows as -128.
        return "SmartConfig [unitType=" + unitType + ", firmware=" + firmware
                + ", currency=" + currency + ", channels=" + channels
                + ", ch=" + Arrays.toString(ch) + ", multiplier=" + multiplier
                + ", protocolVersion=" + protocolVersion + "]";
    }
}
