/*
 * Carries one operation code, one of the constants below, plus whatever values that operation
 * needs: a double amount, an int data1, a message and a device type. Each constructor fills only
 * some fields, and the rest keep their defaults of 0 or null; data1 can only be set through its
 * setter. The class is Serializable, so every field must stay serializable.
 */
package com.aldezo.selfpay.device;

import java.io.Serializable;

/**
 * 操作事件
 */
public class OptEvent implements Serializable {

    public static final int MONEY_REV = 1;// 收到钱币
    public static final int MONEY_CHANGE = 2;// 找零中
    public static final int MONEY_CHANGE_OVER = 3;// 找零完成
    public static final int COUNT_DOWN_PAYRESULT = 4;// 付款结果倒计时
    public static final int CHANGE_CONFIG = 5;// 改变参数
    public static final int MONEY_GET = 6;// 取币中
    public static final int MONEY_GET_OVER = 7;// 取币完成
    public static final int DEVICE_INIT_COMPELETE = 8;// 初始化完成
    public static final int TIME = 9;// 时间
    private int opt;
    private int deviceType;
    private double data;
    private int data1;
    private String msg;

    public OptEvent(int opt, int deviceType, double data) {
        this.opt = opt;
        this.deviceType = deviceType;
        this.data = data;
    }

    /**
     * deviceType stays 0 here, which is the code of DeviceType.UNDEFINED.
     */
    public OptEvent(int opt, double data) {
        this.opt = opt;
        this.data = data;
    }


    /**
     * Adds a message to the amount, while deviceType also stays 0.
     */
    public OptEvent(int opt, double data, String msg) {
        this.opt = opt;
        this.data = data;
        this.msg = msg;
    }

    public OptEvent(int opt) {
        this.opt = opt;
    }

    public int getOpt() {
        return opt;
    }

    public void setOpt(int opt) {
        this.opt = opt;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public double getData() {
        return data;
    }

    public void setData(double data) {
        this.data = data;
    }

    public int getData1() {
        return data1;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


}
