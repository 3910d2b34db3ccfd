/*
 * Request carrying a tax payer's id, name, address, email and type code, each set through a plain
 * setter; getRequestMethod always answers INVOICE_QUERY_TAXPAYER.
 */
package com.aldezo.selfpay.http.internal;

import com.aldezo.selfpay.http.InternalApiMethod;
import com.aldezo.selfpay.http.InternalRequestBase;

public class TaxPayerQueryRequest extends InternalRequestBase {

    private String taxPayerAddress;
    private String taxPayerEmail;
    /**
     * Free-form text with no format check here; null until set.
     */
    private String taxPayerId;
    private String taxPayerName;
    /**
     * Meant to match TaxPayerType codes, 1 for natural person and 2 for corporation; if never set
     * it stays 0, which TaxPayerType.resolveByCode maps to NATURAL_PERSON by fallback.
     */
    private int taxPayerTypeCode;

    public String getTaxPayerId() {
        return taxPayerId;
    }

    public void setTaxPayerId(String taxPayerId) {
        this.taxPayerId = taxPayerId;
    }

    public int getTaxPayerTypeCode() {
        return taxPayerTypeCode;
    }

    public void setTaxPayerTypeCode(int taxPayerTypeCode) {
        this.taxPayerTypeCode = taxPayerTypeCode;
    }

    public String getTaxPayerName() {
        return taxPayerName;
    }

    public void setTaxPayerName(String taxPayerName) {
        this.taxPayerName = taxPayerName;
    }

    public String getTaxPayerAddress() {
        return taxPayerAddress;
    }

    public void setTaxPayerAddress(String taxPayerAddress) {
        this.taxPayerAddress = taxPayerAddress;
    }

    public String getTaxPayerEmail() {
        return taxPayerEmail;
    }

    public void setTaxPayerEmail(String taxPayerEmail) {
        this.taxPayerEmail = taxPayerEmail;
    }

    @Override
    public InternalApiMethod getRequestMethod() {
        return InternalApiMethod.INVOICE_QUERY_TAXPAYER;
    }
}
