/*
 * Lists the change-giving states, each with an integer code from 0 to 8 and a text key; the five
 * fault states reuse record.payState keys, but each of their codes is one below the matching
 * PayState code, so MTU is 4 here and 5 in PayState.
 */
package com.aldezo.selfpay.service;

/**
 * 找币状态：0未找币，1找币中，2找币成功,3找零不足，4MTU通信异常:5纸币故障:6硬币故障:7掉电:8未知异常
 */
public enum  GiveChangeState {
    NOT(0, "record.giveChangeState.not"),
    ING(1, "record.giveChangeState.ing"),
    SUCCESS(2, "record.giveChangeState.success"),
    LESS(3, "record.giveChangeState.less"),
    MTU(4, "record.payState.mtu"),
    BANKNOTE(5, "record.payState.banknote"),
    COIN(6, "record.payState.coin"),
    POWER_OFF(7, "record.payState.powerOff"),
    EXCEPTION(8, "record.payState.exception"),;

    private Integer code;
    private String content;

    private GiveChangeState(int code, String content) {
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
