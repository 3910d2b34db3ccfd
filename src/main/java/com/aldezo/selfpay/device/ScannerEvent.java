/*
 * Carries one payment input from the scanner: how it was paid and the content read, kept as a
 * string and open to change through setters.
 */
package com.aldezo.selfpay.device;

import java.io.Serializable;

public class ScannerEvent implements Serializable {

    /**
     * payType values. Any other int is accepted unchecked; data carries the payment content as a
     * string.
     */
    public static final int QR_CODE = 1;
    /**
     * The constants are only labels; the constructor and setPayType take any int.
     */
    public static final int CREDIT_CARD = 2;
    private int payType;//支付方式，1：扫码，2：刷卡
    private String data;

    public ScannerEvent(int payType, String data) {
        this.payType = payType;
        this.data = data;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
