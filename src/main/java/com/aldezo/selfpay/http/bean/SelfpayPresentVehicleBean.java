/*
 * Holds one vehicle record: id, plate, card number, car and charge types, entry time and photo,
 * and two sub-times. It can be built empty and filled through setters, or filled in one call
 * through the nine-argument constructor.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

public class SelfpayPresentVehicleBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String plate;
    private String cardNo;
    private int carType;
    private int chargeType;
    private long inTime;
    private String inPhoto;
    private long subInTime;
    private long subOutTime;

    /**
     * Needed because declaring the nine-argument constructor removes Java's implicit no-argument
     * one, which new SelfpayPresentVehicleBean() relies on.
     */
    public SelfpayPresentVehicleBean() {
    }

    /**
     * Arguments must follow field order. Because id, inTime, subInTime and subOutTime are all
     * long, and carType and chargeType are both int, a swapped pair still compiles and lands in
     * the wrong field.
     */
    public SelfpayPresentVehicleBean(long id, String plate, String cardNo, int carType, int chargeType, long inTime, String inPhoto, long subInTime, long subOutTime) {
        // Runs the empty constructor first, which adds nothing; all nine fields are then assigned
        // from the arguments.
        this();
        this.id = id;
        this.plate = plate;
        this.cardNo = cardNo;
        this.carType = carType;
        this.chargeType = chargeType;
        this.inTime = inTime;
        this.inPhoto = inPhoto;
        this.subInTime = subInTime;
        this.subOutTime = subOutTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getInTime() {
        return inTime;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public String getInPhoto() {
        return inPhoto;
    }

    public void setInPhoto(String inPhoto) {
        this.inPhoto = inPhoto;
    }

    public long getSubInTime() {
        return subInTime;
    }

    public void setSubInTime(long subInTime) {
        this.subInTime = subInTime;
    }

    public long getSubOutTime() {
        return subOutTime;
    }

    public void setSubOutTime(long subOutTime) {
        this.subOutTime = subOutTime;
    }
}
