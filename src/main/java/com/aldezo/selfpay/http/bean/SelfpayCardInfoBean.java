/*
 * Holds the card details returned for one card: result code, number, plate, vehicle and charge
 * type, and validity window.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示卡信息
public class SelfpayCardInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    /**
     * A long here; other beans keep the card number as a String.
     */
    private long cardNo;
    private String plate;
    private int carType;
    private int chargeType;
    //有效期(毫秒)
    private long validStart;
    /**
     * Nothing here checks that validEnd comes after validStart.
     */
    private long validEnd;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getCardNo() {
        return cardNo;
    }

    public void setCardNo(long cardNo) {
        this.cardNo = cardNo;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public int getCarType() {
        return carType;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }

    public int getChargeType() {
        return chargeType;
    }

    public void setChargeType(int chargeType) {
        this.chargeType = chargeType;
    }

    public long getValidStart() {
        return validStart;
    }

    public void setValidStart(long validStart) {
        this.validStart = validStart;
    }

    public long getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(long validEnd) {
        this.validEnd = validEnd;
    }

    /**
     * Includes the plate in plain text, so logging this prints it.
     */
    @Override
    public String toString() {
        return "SelfpayCardInfoBean{" +
                "code=" + code +
                ", cardNo=" + cardNo +
                ", plate='" + plate + '\'' +
                ", carType=" + carType +
                ", chargeType=" + chargeType +
                ", validStart=" + validStart +
                ", validEnd=" + validEnd +
                '}';
    }
}
