/*
 * Carries one fee-calculation result: a status code with a failure text, the vehicle's plate, card
 * number and photo string, entry and paid times, several amount fields with tax rate, tax and
 * rounding, a promo code, car type, and two discount-failure strings. Fields are set one at a time
 * through setters, and no amount is derived from another here, so how needMoney, discoutMoney,
 * payedMoney and payMoney relate depends on the code that fills the bean.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示费用计算结果
public class SelfpayChargeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    //失败信息
    private String msg;
    private String plate;
    private String cardNo;
    private String photos;
    /**
     * inTime and paidTime are plain longs; this class fixes no unit and does no conversion.
     */
    private long inTime;
    private long paidTime;
    //应收
    private double needMoney;
    //折扣
    private double discoutMoney;
    //实收
    private double payedMoney;
    /**
     * Amounts are binary doubles, which cannot hold most decimal fractions exactly (0.1 + 0.2
     * gives 0.30000000000000004), so sums of these fields need rounding before they are shown or
     * compared.
     */
    private double payMoney;
    //税率
    private double taxRate;
    //税金
    private double taxMoney;
    //舍入金额
    private double rounding;
    private String promoCode;
    private int carType;
    /**
     * discountFailedI18nKey and discountFailedMessage are stored and returned like the other
     * fields but are left out of toString.
     */
    private String discountFailedI18nKey;
    private String discountFailedMessage;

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

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public long getInTime() {
        return inTime;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public long getPaidTime() {
        return paidTime;
    }

    public void setPaidTime(long paidTime) {
        this.paidTime = paidTime;
    }

    public double getNeedMoney() {
        return needMoney;
    }

    public void setNeedMoney(double needMoney) {
        this.needMoney = needMoney;
    }

    public double getDiscoutMoney() {
        return discoutMoney;
    }

    public void setDiscoutMoney(double discoutMoney) {
        this.discoutMoney = discoutMoney;
    }

    public double getPayedMoney() {
        return payedMoney;
    }

    public void setPayedMoney(double payedMoney) {
        this.payedMoney = payedMoney;
    }

    public double getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(double payMoney) {
        this.payMoney = payMoney;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getTaxMoney() {
        return taxMoney;
    }

    public void setTaxMoney(double taxMoney) {
        this.taxMoney = taxMoney;
    }

    public double getRounding() {
        return rounding;
    }

    public void setRounding(double rounding) {
        this.rounding = rounding;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public int getCarType() {
        return carType;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }

    public String getDiscountFailedI18nKey() {
        return discountFailedI18nKey;
    }

    public void setDiscountFailedI18nKey(String discountFailedI18nKey) {
        this.discountFailedI18nKey = discountFailedI18nKey;
    }

    public String getDiscountFailedMessage() {
        return discountFailedMessage;
    }

    public void setDiscountFailedMessage(String discountFailedMessage) {
        this.discountFailedMessage = discountFailedMessage;
    }

    @Override
    public String toString() {
        // Lists every field except the two discount-failure strings. Null strings print inside
        // quotes as 'null', and carType, although an int, is also wrapped in single quotes, e.g.
        // carType='2'.
        return "SelfpayChargeBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", plate='" + plate + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", photos='" + photos + '\'' +
                ", inTime=" + inTime +
                ", paidTime=" + paidTime +
                ", needMoney=" + needMoney +
                ", discoutMoney=" + discoutMoney +
                ", payedMoney=" + payedMoney +
                ", payMoney=" + payMoney +
                ", taxRate=" + taxRate +
                ", taxMoney=" + taxMoney +
                ", rounding=" + rounding +
                ", promoCode='" + promoCode + '\'' +
                ", carType='" + carType + '\'' +
                '}';
    }
}
