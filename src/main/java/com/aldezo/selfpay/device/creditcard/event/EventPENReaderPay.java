/*
 * Mutable holder pairing an int command code with a double amount and a fastjson JSONObject kept
 * in respon; each field has a plain getter and setter.
 */
package com.aldezo.selfpay.device.creditcard.event;

import com.alibaba.fastjson.JSONObject;

public class EventPENReaderPay {
    private int cmd;
    private double amount;
    private JSONObject respon;

    /**
     * amount stays 0.0 and respon null here; the two-argument form below leaves only respon null.
     */
    public EventPENReaderPay(int cmd) {
        this.cmd = cmd;
    }

    public EventPENReaderPay(int cmd, double amount) {
        this.cmd = cmd;
        this.amount = amount;
    }

    public EventPENReaderPay(int cmd, double amount, JSONObject respon) {
        this.cmd = cmd;
        this.amount = amount;
        this.respon = respon;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public JSONObject getRespon() {
        return respon;
    }

    public void setRespon(JSONObject respon) {
        this.respon = respon;
    }
}
