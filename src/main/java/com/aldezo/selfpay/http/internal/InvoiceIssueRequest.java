/*
 * Request pairing a charge record id with invoice input parameters; getRequestMethod always
 * answers INVOICE_REQUEST, whatever the fields hold.
 */
package com.aldezo.selfpay.http.internal;

import com.aldezo.selfpay.http.InternalApiMethod;
import com.aldezo.selfpay.http.InternalRequestBase;

public class InvoiceIssueRequest extends InternalRequestBase {
    /**
     * Primitive, so an id that was never set reads as 0 rather than null.
     */
    private long chargeRecordId;
    /**
     * Null until setInvoiceInputParam is called.
     */
    private InvoiceInputParam invoiceInputParam;

    public long getChargeRecordId() {
        return chargeRecordId;
    }

    public void setChargeRecordId(long chargeRecordId) {
        this.chargeRecordId = chargeRecordId;
    }

    public InvoiceInputParam getInvoiceInputParam() {
        return invoiceInputParam;
    }

    public void setInvoiceInputParam(InvoiceInputParam invoiceInputParam) {
        this.invoiceInputParam = invoiceInputParam;
    }

    @Override
    public InternalApiMethod getRequestMethod() {
        return InternalApiMethod.INVOICE_REQUEST;
    }
}
