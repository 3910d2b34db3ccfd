/*
 * Holds a reply with a result code and its message; toString shows both for logging.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示只带结果码的应答
public class SelfpayCodeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "SelfpayCodeBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
