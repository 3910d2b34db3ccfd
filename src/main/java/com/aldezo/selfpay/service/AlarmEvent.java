/*
 * A value posted for hardware alarms: code and msg are set once by the constructor and have no
 * setters, so receivers can only read them.
 */
package com.aldezo.selfpay.service;

/**
 * 硬件报警事件：code 0 正常，1 报警；msg 为报警信息
 */
public class AlarmEvent {
    private int code;
    private String msg;

    public AlarmEvent(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
