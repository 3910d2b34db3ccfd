/*
 * Maps each invoice state of a charge record to a byte code and a message key, with a lookup from
 * code back to key.
 */
package com.aldezo.selfpay.bean;

public enum ChargeRecordInvoiceStatus {
	NOT_ISSUED((byte)0,"invoice.status.not_invoiced"),
	INVOICED((byte)1,"invoice.status.invoiced"),
	CANCELED((byte)2,"invoice.status.canceled");
	
	private byte code;
	private String i18nKey;
	
	ChargeRecordInvoiceStatus(byte code,String i18nKey){
		this.code = code;
		this.i18nKey = i18nKey;
	}
	
	public byte getCode() {
		return code;
	}
	public String getI18nKey() {
		return i18nKey;
	}
	
	/**
	 * Scans values() in declaration order, so code 1 gives "invoice.status.invoiced"; a code with
	 * no constant, such as 5, gives an empty string instead of null.
	 */
	public static String getI18nKeyByCode(byte code) {
		for(ChargeRecordInvoiceStatus status :ChargeRecordInvoiceStatus.values())
			if(status.code ==  code)
				return status.i18nKey;
		
		return "";
	}
}
