package com.aldezo.selfpay.http;

/**
 * Error codes that the HTTP layer reports for its own failures, each pairing a code string with a
 * message key for localized text. Because each enum constant exists once, a setter changes that
 * constant for every user of it.
 */
public enum ApiErrorCode {
    MISSING_FIELD("MISSING_FIELD", "error.msg.missing_field"),
    RESPONSE_HANDLE_ERROR("RESPONSE_HANDLE_ERROR", "error.msg.response_handle_error"),
    EMPTY_RESPONSE_BODY("EMPTY_RESPONSE_BODY", "error.msg.empty_response_body"),
    HTTP_CLIENT_ERROR("HTTP_CLIENT_ERROR", "error.msg.http_client_error"),
    ;

    private String code;
    private String i18nKey;

    ApiErrorCode(String code, String i18nKey) {
        this.code = code;
        this.i18nKey = i18nKey;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }
}
