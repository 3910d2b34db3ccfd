/*
 * Lists payment channels with an int code and message key, and maps unknown codes to OTHER.
 */
package com.aldezo.selfpay.bean;

public enum PayChannel {
	
	OTHER(-1, "paychannel.other"),
	CASH(0, "paychannel.cash"),
	IZIPAY(1, "paychannel.izipay"),
	NIUBIZ(2, "paychannel.niubiz");
	
	private int code;
	private String i18nKey;
	
	/**
	 * Linear scan over values(): code 2 gives NIUBIZ, while 7 matches nothing and falls back to
	 * OTHER, so the result is never null.
	 */
	public static PayChannel resolveByCode(int code) {
		for(PayChannel channel : values()) {
			if(channel.getCode() == code)
				return channel;
		}
		
		return OTHER;
	}
	
	private PayChannel(int code, String i18nKey) {
		this.code = code;
		this.i18nKey = i18nKey;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Enum constants are shared, so this changes the code every caller sees, resolveByCode
	 * included.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public String getI18nKey() {
		return i18nKey;
	}

	public void setI18nKey(String i18nKey) {
		this.i18nKey = i18nKey;
	}
	
}
