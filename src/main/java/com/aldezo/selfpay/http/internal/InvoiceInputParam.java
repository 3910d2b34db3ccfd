/*
 * Carries the buyer's id, name and address and a document type code into an invoice issue request,
 * as a serializable holder filled through setters with no checks of its own.
 */
package com.aldezo.selfpay.http.internal;

import java.io.Serializable;

/**
 * Buyer and document type of an invoice issue request. documentTypeCode is a DocumentType code.
 */
public class InvoiceInputParam implements Serializable {
    private String buyerId;
    private String buyerName;
    private String buyerAddress;
    /**
     * An int, so it reads 0 until set, and the setter takes any value without checking it against
     * DocumentType.
     */
    private int documentTypeCode;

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

    public int getDocumentTypeCode() {
        return documentTypeCode;
    }

    public void setDocumentTypeCode(int documentTypeCode) {
        this.documentTypeCode = documentTypeCode;
    }
}
