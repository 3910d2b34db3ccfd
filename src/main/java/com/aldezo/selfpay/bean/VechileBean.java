/*
 * Holds the two strings read from a ticket; both stay null when the no-argument constructor is
 * used until their setters are called.
 */
package com.aldezo.selfpay.bean;

/**
 * Card number and plate read from a scanned ticket.
 */
public class VechileBean {
	private String cardNo;
	private String plate;

	public VechileBean() {
	}

	public VechileBean(String cardNo, String plate) {
		this.cardNo = cardNo;
		this.plate = plate;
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
}
