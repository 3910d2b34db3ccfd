/*
 * Holds what issuing an invoice returned: the invoice id and number prefix, a success flag, the
 * document type, the paid, tax and tax-excluded amounts with the tax rate, tax number parts,
 * customer and supplier details, the provider type and a summary value. It is filled field by
 * field through setters. Nothing is derived or cross-checked, so every amount is stored exactly as
 * given.
 */
package com.aldezo.selfpay.http.internal;

import java.io.Serializable;

/**
 * The issued invoice as the result screen and the receipt printer need it.
 */
public class InvoiceResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String invoiceId;
    private String invoiceNoPrefix;
    /**
     * Stays false until setSuccess(true) is called, so a result that was built but never marked
     * reads as failed.
     */
    private boolean success;
    private int documentTypeCode;
    /**
     * Amounts and the rate are boxed Doubles, so a value never set stays null rather than 0.0, and
     * unboxing it in a caller throws NullPointerException.
     */
    private Double paidAmount;
    private Double taxRate;
    private Double taxAmount;
    private String taxNoStr;
    private String taxNoPrefix;
    /**
     * Stored as given, and nothing here keeps paidAmount equal to amountExcludeTax plus taxAmount.
     * For example, 118.0 paid with 18.0 tax and 100.0 excluded must be set consistently by the
     * caller.
     */
    private Double amountExcludeTax;
    private String customerCode;
    private String customerName;
    private String customerAddress;
    private String supplierCode;
    private String supplierName;
    private InvoiceProviderType invoiceProviderType;
    private String summaryValue;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setInvoiceNoPrefix(String invoiceNoPrefix) {
        this.invoiceNoPrefix = invoiceNoPrefix;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getDocumentTypeCode() {
        return documentTypeCode;
    }

    public void setDocumentTypeCode(int documentTypeCode) {
        this.documentTypeCode = documentTypeCode;
    }

    public void setPaidAmount(Double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxAmount(Double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setTaxNoStr(String taxNoStr) {
        this.taxNoStr = taxNoStr;
    }

    public String getTaxNoPrefix() {
        return taxNoPrefix;
    }

    public void setTaxNoPrefix(String taxNoPrefix) {
        this.taxNoPrefix = taxNoPrefix;
    }

    public void setAmountExcludeTax(Double amountExcludeTax) {
        this.amountExcludeTax = amountExcludeTax;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public String getSupplierCode() {
        return supplierCode;
    }

    public void setSupplierCode(String supplierCode) {
        this.supplierCode = supplierCode;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public void setInvoiceProviderType(InvoiceProviderType invoiceProviderType) {
        this.invoiceProviderType = invoiceProviderType;
    }

    public String getSummaryValue() {
        return summaryValue;
    }

    public void setSummaryValue(String summaryValue) {
        this.summaryValue = summaryValue;
    }
}
