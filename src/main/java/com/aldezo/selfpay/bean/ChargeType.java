/*
 * Maps each charge type to its int code, 1 to 4; code() returns it unchanged.
 */
package com.aldezo.selfpay.bean;

/**
 * 收费类型 (1-VIP 2-月卡 3-储值 4-纸票/临时), same codes as TextUtils.chargeType.
 */
public enum ChargeType {
	VIP(1),
	MONTHLY(2),
	STORED(3),
	TEMPORARY(4);

	private final int code;

	ChargeType(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}
}
