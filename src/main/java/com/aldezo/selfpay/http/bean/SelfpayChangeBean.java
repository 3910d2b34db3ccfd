/*
 * Holds one order that still owes change: ids, vehicle, times and the three money amounts.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示待找零订单
public class SelfpayChangeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    private String orderNo;
    /**
     * A String here while SelfpayCardInfoBean uses a long, so matching the two needs a conversion.
     */
    private String cardNo;
    private String plate;
    /**
     * inTime and time are plain longs; nothing here converts or orders them.
     */
    private long inTime;
    private long time;
    /**
     * amount, paidAmount and changeAmount are kept separately; none is derived from the others
     * here.
     */
    private double amount;
    private double paidAmount;
    //已找零金额
    private double changeAmount;
    /**
     * A single string; how several photos are encoded in it is not fixed here.
     */
    private String photos;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public long getInTime() {
        return inTime;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getChangeAmount() {
        return changeAmount;
    }

    public void setChangeAmount(double changeAmount) {
        this.changeAmount = changeAmount;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }
}
