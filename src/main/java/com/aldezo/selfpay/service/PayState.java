/*
 * Lists the payment states, each with an integer code from 0 to 9 and a record.payState text key.
 * TIMEOUT and CANCEL have no match in GiveChangeState, so each fault code here is one higher than
 * there; COIN, for example, is 7 here and 6 there.
 */
package com.aldezo.selfpay.service;

/**
 * 支付状态：0未支付，1支付中，2支付成功，3支付超时，4用户取消，5MTU通信异常:6纸币故障:7硬币故障:8掉电:9未知异常
 */
public enum PayState {
    NOT(0, "record.payState.not"),
    ING(1, "record.payState.ing"),
    SUCCESS(2, "record.payState.success"),
    TIMEOUT(3, "record.payState.timeout"),
    CANCEL(4, "record.payState.cancel"),
    MTU(5, "record.payState.mtu"),
    BANKNOTE(6, "record.payState.banknote"),
    COIN(7, "record.payState.coin"),
    POWER_OFF(8, "record.payState.powerOff"),
    EXCEPTION(9, "record.payState.exception"),;

    private Integer code;
    private String content;

    private PayState(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public Integer code() {
        return this.code;
    }

    public String content() {
        return this.content;
    }
}
