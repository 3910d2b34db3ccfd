/*
 * Maps each discount method to the int code kept in Discount.type; code() returns 0, 1 or 2.
 */
package com.aldezo.selfpay.bean;

/**
 * 折扣方式 of a Discount: MONEY takes value off the fee, TIME moves entry value minutes later,
 * PERCENT charges the fee times value.
 */
public enum DiscountType {
	MONEY(0),
	TIME(1),
	PERCENT(2);

	private final int code;

	DiscountType(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}
}
