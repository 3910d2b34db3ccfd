/*
 * Pairs each document kind with an int code, a message key and a fixed English description; no
 * lookup from code to constant is defined here.
 */
package com.aldezo.selfpay.bean;

public enum DocumentType {
	
	INVOICE(1, "parkcharge.documenttype.invoice", "invoice"),
	SALES_SLIP(2, "parkcharge.documenttype.salesslip", "sales slip");
	
	private int code;
	private String i18nKey;
	private String desc;
	
	DocumentType(int code, String i18nKey, String desc){
		this.code = code;
		this.i18nKey = i18nKey;
		this.desc = desc;
	}

	public int getCode() {
		return code;
	}
	
	public String getI18nKey() {
		return i18nKey;
	}
	
	public String getDesc() {
		return desc;
	}
}
