/*
 * Mutable holder pairing an int command code with a fastjson JSONObject; its single constructor
 * takes both, and either can later be replaced through its setter.
 */
package com.aldezo.selfpay.device.creditcard.event;

import com.alibaba.fastjson.JSONObject;

public class EventPENReaderRespond {
    private int cmd;
    private JSONObject respon;

    public EventPENReaderRespond(int cmd, JSONObject respon) {
        this.cmd = cmd;
        this.respon = respon;
    }


    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public JSONObject getRespon() {
        return respon;
    }

    public void setRespon(JSONObject respon) {
        this.respon = respon;
    }
}
