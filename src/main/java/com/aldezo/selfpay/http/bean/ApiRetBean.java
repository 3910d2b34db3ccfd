/*
 * Holds a reply that carries nothing but an int result code.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示通用应答
public class ApiRetBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
