package com.aldezo.selfpay.http;

/**
 * Lists internal API operations, each with the URI path its requests go to and a short text
 * description. InternalRequestBase subclasses name their operation through getRequestMethod.
 */
public enum InternalApiMethod {

    INVOICE_REQUEST("/invoice/issue", "issue invoice request"),
    INVOICE_CANCEL("/invoice/cancel", "cancel invoice"),
    INVOICE_QUERY_TAXPAYER("/invoice/queryTaxPayer", "query taxpayer info by id"),
    INVOICE_RECORD_QUERY("/invoice/queryInvoiceRecord", "query invoice record"),
    ;

    private String uri;
    private String desc;

    InternalApiMethod(String uri, String desc) {
        this.uri = uri;
        this.desc = desc;
    }

    public String getUri() {
        return uri;
    }

    public String getDesc() {
        return desc;
    }
}
