/*
 * Lists invoice providers, each with a code and a taxation agency; resolve maps a provider code to
 * a constant, and isSunat tests the agency.
 */
package com.aldezo.selfpay.http.internal;

public enum  InvoiceProviderType {
    UNKNOWN("NONE",""),
    FACTURE_SOFT("FACTURESOFT", "SUNAT"),
    ESTELA("ESTELA", "SUNAT");

    private String code;
    private String taxationAgency;

    /**
     * Matches on code, ignoring case, so "estela" gives ESTELA; null and unmatched codes give
     * UNKNOWN, as does "none".
     */
    public static final InvoiceProviderType resolve(String providerCode) {
        for(InvoiceProviderType ipt : InvoiceProviderType.values()) {
            if (ipt.getCode().equalsIgnoreCase(providerCode)) {
                return ipt;
            }
        }
        return UNKNOWN;
    }

    InvoiceProviderType(String code, String taxationAgency) {
        this.code = code;
        this.taxationAgency = taxationAgency;
    }

    public String getCode() {
        return code;
    }

    public String getTaxationAgency() {
        return taxationAgency;
    }

    /**
     * False for UNKNOWN, whose agency is empty, and true for both other constants.
     */
    public boolean isSunat() {
        return "SUNAT".equalsIgnoreCase(this.taxationAgency);
    }
}
