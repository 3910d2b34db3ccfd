/*
 * Unchecked exception that carries only a message string, with no cause attached.
 */
package com.aldezo.selfpay.http.internal;

public class InternalApiException extends RuntimeException{

    public InternalApiException(String message) {
        super(message);
    }
}
