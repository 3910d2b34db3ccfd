/*
 * Plain serializable holder for one card's data: the card number, two byte arrays, type codes,
 * validity and time values, paid and discount amounts, plus an IC marker and a plate string. Every
 * field is read and written through getters and setters that do no checks or conversion.
 * RFMService creates it either from the card number alone or by decoding a read sector, and then
 * posts it on the event bus.
 */
package com.aldezo.selfpay.device.rfm;

import java.io.Serializable;
import java.util.Arrays;

public class CardInfoBean implements Serializable {
	/**
	 * Set from the number the reader reports when it catches a card, not from the decoded sector
	 * data.
	 */
	private long cardNo;
	/**
	 * Starts as a zeroed two-byte array, but setPassWord stores whatever reference it is given, of
	 * any length or null.
	 */
	private byte[] passWord = new byte[2];
	private byte chargeType;
	private byte carType;
	private int authCode;
	private int validStart;
	private int validEnd;
	private int inTime;
	private int subInTime;
	private int subOutTime;
	private int paidTime;
	private float paidMoney;
	private byte chargeCarType;
	private byte flag;
	private byte businessesID;
	private byte discountType;
	private float discountValue;
	private short inPassageId;
	/**
	 * Same two-byte default as passWord; getReserve and setReserve hand over the array itself, so
	 * changing a returned array changes this bean.
	 */
	private byte[] reserve = new byte[2];

	/**
	 * isIC and plate are held only here: toString prints neither.
	 */
	private byte isIC;
	private String plate;

	public byte getIsIC() {
		return isIC;
	}

	public void setIsIC(byte isIC) {
		this.isIC = isIC;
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

	/**
	 * Returns the stored array, not a copy.
	 */
	public byte[] getPassWord() {
		return passWord;
	}

	public void setPassWord(byte[] passWord) {
		this.passWord = passWord;
	}

	public byte getChargeType() {
		return chargeType;
	}

	public void setChargeType(byte chargeType) {
		this.chargeType = chargeType;
	}

	public byte getCarType() {
		return carType;
	}

	public void setCarType(byte carType) {
		this.carType = carType;
	}

	public int getAuthCode() {
		return authCode;
	}

	public void setAuthCode(int authCode) {
		this.authCode = authCode;
	}

	public int getValidStart() {
		return validStart;
	}

	public void setValidStart(int validStart) {
		this.validStart = validStart;
	}

	public int getValidEnd() {
		return validEnd;
	}

	public void setValidEnd(int validEnd) {
		this.validEnd = validEnd;
	}

	public int getInTime() {
		return inTime;
	}

	public void setInTime(int inTime) {
		this.inTime = inTime;
	}

	public int getSubInTime() {
		return subInTime;
	}

	public void setSubInTime(int subInTime) {
		this.subInTime = subInTime;
	}

	public int getSubOutTime() {
		return subOutTime;
	}

	public void setSubOutTime(int subOutTime) {
		this.subOutTime = subOutTime;
	}

	public int getPaidTime() {
		return paidTime;
	}

	public void setPaidTime(int paidTime) {
		this.paidTime = paidTime;
	}

	public float getPaidMoney() {
		return paidMoney;
	}

	public void setPaidMoney(float paidMoney) {
		this.paidMoney = paidMoney;
	}

	public byte getChargeCarType() {
		return chargeCarType;
	}

	public void setChargeCarType(byte chargeCarType) {
		this.chargeCarType = chargeCarType;
	}

	public byte getFlag() {
		return flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public byte getBusinessesID() {
		return businessesID;
	}

	public void setBusinessesID(byte businessesID) {
		this.businessesID = businessesID;
	}

	public byte getDiscountType() {
		return discountType;
	}

	public void setDiscountType(byte discountType) {
		this.discountType = discountType;
	}

	public float getDiscountValue() {
		return discountValue;
	}

	public void setDiscountValue(float discountValue) {
		this.discountValue = discountValue;
	}

	public short getInPassageId() {
		return inPassageId;
	}

	public void setInPassageId(short inPassageId) {
		this.inPassageId = inPassageId;
	}

	public byte[] getReserve() {
		return reserve;
	}

	public void setReserve(byte[] reserve) {
		this.reserve = reserve;
	}

	@Override
	public String toString() {
		// Lists the card fields but leaves out isIC, plate and reserve; passWord is printed
		// element by element through Arrays.toString.
		return "CardInfoBean [cardNo=" + cardNo + ", passWord="
				+ Arrays.toString(passWord) + ", chargeType=" + chargeType
				+ ", carType=" + carType + ", authCode=" + authCode
				+ ", validStart=" + validStart + ", validEnd=" + validEnd
				+ ", inTime=" + inTime + ", subInTime=" + subInTime
				+ ", subOutTime=" + subOutTime + ", paidTime=" + paidTime
				+ ", paidMoney=" + paidMoney + ", chargeCarType="
				+ chargeCarType + ", flag=" + flag + ", businessesID="
				+ businessesID + ", discountType=" + discountType
				+ ", discountValue=" + discountValue + ", inPassageId="
				+ inPassageId + "]";
	}

}
