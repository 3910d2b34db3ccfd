/*
 * Carries one payment outcome: a status code, the id of the stored charge record, an order number
 * and a tax number, all plain fields with getters and setters.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示支付结果
public class SelfpayChargeResultBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    private long chargeRecordId;

    private long orderNo;
    private long taxNo;

    public long getChargeRecordId() {
        return chargeRecordId;
    }

    public void setChargeRecordId(long chargeRecordId) {
        this.chargeRecordId = chargeRecordId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(long orderNo) {
        this.orderNo = orderNo;
    }

    public long getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(long taxNo) {
        this.taxNo = taxNo;
    }

    @Override
    public String toString() {
        // chargeRecordId is left out, so the text shows only code, orderNo and taxNo.
        return "SelfpayChargeResultBean{" +
                "code=" + code +
                ", orderNo=" + orderNo +
                ", taxNo=" + taxNo +
                '}';
    }
}
