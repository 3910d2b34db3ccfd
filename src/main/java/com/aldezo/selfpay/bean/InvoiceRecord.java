/*
 * Mutable serializable record of one invoice: provider and invoice identifiers, number prefix and
 * number, buyer and seller details, amounts and tax, timestamps, status, and the linked charge
 * record by both a numeric id and a string key, plus device and operator names. The amount fields
 * are primitive doubles, but they are read through boxed Double getters and written through both
 * double and Double setters, so either form reaches the same field. Nothing is validated or
 * derived; each accessor only reads or writes its own field.
 */
package com.aldezo.selfpay.bean;

import java.io.Serializable;

public class InvoiceRecord implements Serializable{
	private long id;
	private String invoiceProviderCode;
	private String invoiceId;
	private int invoiceType;
	private String invoiceNoPrefix;
	private String invoiceNo;
	private String buyerId;
	private String buyerName;
	private String buyerAddress;
	private String buyerEmail;
	private String sellerId;
	private String sellerName;
	private String summeryValue;
	private double amountTaxable;
	private double amountExcludeTax;
	private double taxAmount;
	private double taxRate;
	/**
	 * These three timestamps are plain longs with no unit checked here; any that is never set
	 * reads as 0.
	 */
	private long submitTime;
	private long invoicedTime;
	private long lastEditTime;
	/**
	 * Holds any int; nothing here checks it against a fixed set of status codes.
	 */
	private int status;
	/**
	 * The string key and the numeric id below are set separately, and nothing here keeps them
	 * consistent.
	 */
	private String chargeRecordIdn;
	private long chargeRecordId;
	private String deviceName;
	private String operatorName;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Boxed overload of the long setter further down; the argument is unboxed on assignment, so
	 * null throws NullPointerException instead of storing 0.
	 */
	public void setChargeRecordId(Long chargeRecordId) {
		this.chargeRecordId = chargeRecordId;
	}
	public void setAmountTaxable(double amountTaxable) {
		this.amountTaxable = amountTaxable;
	}

	public void setAmountExcludeTax(double amountExcludeTax) {
		this.amountExcludeTax = amountExcludeTax;
	}
	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}
	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}
	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}
	public void setInvoicedTime(long invoicedTime) {
		this.invoicedTime = invoicedTime;
	}
	public void setLastEditTime(long lastEditTime) {
		this.lastEditTime = lastEditTime;
	}
	public String getChargeRecordIdn() {
		return chargeRecordIdn;
	}
	public void setChargeRecordIdn(String chargeRecordIdn) {
		this.chargeRecordIdn = chargeRecordIdn;
	}
	public String getInvoiceId() {
		return invoiceId;
	}
	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}
	public String getInvoiceNoPrefix() {
		return invoiceNoPrefix;
	}
	public void setInvoiceNoPrefix(String invoiceNoPrefix) {
		this.invoiceNoPrefix = invoiceNoPrefix;
	}
	public String getInvoiceNo() {
		return invoiceNo;
	}
	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}
	public String getBuyerId() {
		return buyerId;
	}
	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}
	public String getBuyerName() {
		return buyerName;
	}
	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}
	public String getBuyerAddress() {
		return buyerAddress;
	}
	public void setBuyerAddress(String buyerAddress) {
		this.buyerAddress = buyerAddress;
	}
	public String getBuyerEmail() {
		return buyerEmail;
	}
	public void setBuyerEmail(String buyerEmail) {
		this.buyerEmail = buyerEmail;
	}
	public String getSellerId() {
		return sellerId;
	}
	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}
	
	public String getSellerName() {
		return sellerName;
	}
	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
	}
	/**
	 * Boxes the primitive field, so this never returns null; an amount that was never set reads as
	 * 0.0.
	 */
	public Double getAmountTaxable() {
		return amountTaxable;
	}
	/**
	 * Writes the same field as the double overload; a primitive argument selects that overload, a
	 * Double object selects this one, and null throws NullPointerException on unboxing.
	 */
	public void setAmountTaxable(Double amountTaxable) {
		this.amountTaxable = amountTaxable;
	}
	public Double getAmountExcludeTax() {
		return amountExcludeTax;
	}
	/**
	 * The parameter name differs, but the value still goes into amountExcludeTax, exactly as in
	 * the primitive overload.
	 */
	public void setAmountExcludeTax(Double amountNotExcludeTax) {
		this.amountExcludeTax = amountNotExcludeTax;
	}
	public Double getTaxAmount() {
		return taxAmount;
	}
	public void setTaxAmount(Double taxAmount) {
		this.taxAmount = taxAmount;
	}
	public Double getTaxRate() {
		return taxRate;
	}
	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getOperatorName() {
		return operatorName;
	}
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}
	public int getInvoiceType() {
		return invoiceType;
	}
	public int getStatus() {
		return status;
	}
	public long getInvoicedTime() {
		return invoicedTime;
	}
	public long getLastEditTime() {
		return lastEditTime;
	}
	public String getInvoiceProviderCode() {
		return invoiceProviderCode;
	}
	public void setInvoiceProviderCode(String invoiceProviderCode) {
		this.invoiceProviderCode = invoiceProviderCode;
	}
	public long getChargeRecordId() {
		return chargeRecordId;
	}
	
	public void setChargeRecordId(long chargeRecordId) {
		this.chargeRecordId = chargeRecordId;
	}
	public long getSubmitTime() {
		return submitTime;
	}
	public String getSummeryValue() {
		return summeryValue;
	}
	public void setSummeryValue(String summeryValue) {
		this.summeryValue = summeryValue;
	}
	
}
