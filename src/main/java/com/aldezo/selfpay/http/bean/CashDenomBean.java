/*
 * Holds the cash box detail of one device kind, with channel values and stock counts in parallel
 * arrays.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示钱箱面额明细(上报 cashDetail)
public class CashDenomBean implements Serializable {
    private static final long serialVersionUID = 1L;
    //0 纸币, 1 硬币
    private int type;
    //各通道面额
    private double[] ch;
    //各通道库存数量
    private int[] total;
    //各通道找零库存数量
    private int[] change;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double[] getCh() {
        return ch;
    }

    public void setCh(double[] ch) {
        this.ch = ch;
    }

    public int[] getTotal() {
        return total;
    }

    public void setTotal(int[] total) {
        this.total = total;
    }

    public int[] getChange() {
        return change;
    }

    public void setChange(int[] change) {
        this.change = change;
    }
}
