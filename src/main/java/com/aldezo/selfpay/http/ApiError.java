/*
 * Holds the code and user message of one failed internal API call; of() builds one in a single
 * step.
 */
package com.aldezo.selfpay.http;

/**
 * Error of an internal api call: a code (see ApiErrorCode for the ones made on this side) and a
 * message for the user.
 */
public class ApiError {

    /**
     * Has a setter but no getter here, so code is written in and used only where serialization
     * reads the field.
     */
    private String code;
    private String errorMessage;

    public static ApiError of(String code, String message) {
        ApiError error = new ApiError();
        error.setCode(code);
        error.setErrorMessage(message);
        return error;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
