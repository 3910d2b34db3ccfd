/*
 * Maps numeric tax payer type codes to constants that carry a readable label.
 */
package com.aldezo.selfpay.http.internal;

public enum TaxPayerType {

    NATURAL_PERSON(1, "natural person"),
    CORPORATION(2, "corporation");

    private int code;
    private String taxPayerName;

    /**
     * Linear search over the constants; any code other than 1 or 2, such as 0, falls back to
     * NATURAL_PERSON instead of failing.
     */
    public static TaxPayerType resolveByCode(int code) {
        for (TaxPayerType pt : TaxPayerType.values()) {
            if (pt.code == code) {
                return pt;
            }
        }
        return NATURAL_PERSON;
    }

    TaxPayerType(int code, String taxPayerName) {
        this.code = code;
        this.taxPayerName = taxPayerName;
    }

    public int getCode() {
        return code;
    }

    public String getTaxPayerName() {
        return taxPayerName;
    }
}
