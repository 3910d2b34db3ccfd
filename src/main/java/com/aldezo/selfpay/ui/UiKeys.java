/*
 * Holds the Intent extra key for an invoice result, built with the package-name prefix.
 */
package com.aldezo.selfpay.ui;

public class UiKeys {
    public static final String EXTRA_INVOICE_RESULT = "com.aldezo.selfpay." + "INVOICE_RESULT";
}
