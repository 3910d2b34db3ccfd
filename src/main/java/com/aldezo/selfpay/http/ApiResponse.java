/*
 * Holds an internal API reply, where ok decides whether data or error is filled.
 */
package com.aldezo.selfpay.http;

/**
 * Envelope of an internal api reply: {"ok":true,"data":{...}} or {"ok":false,"error":{"code":..,"errorMessage":..}}.
 */
public class ApiResponse<T> {

    private boolean ok;
    private ApiError error;
    /**
     * Stays null when ok is false, so callers check isOk before reading data.
     */
    private T data;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public ApiError getError() {
        return error;
    }

    public void setError(ApiError error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
