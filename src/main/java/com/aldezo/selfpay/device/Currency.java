package com.aldezo.selfpay.device;

/**
 * Ringgit（RM）
 * 0
 * Malaysia
 * <p>
 * THB
 * 1
 * Thailand
 * <p>
 * PHP
 * 2
 * Philippines
 * <p>
 * COP
 * 3
 * Columbia
 * <p>
 * CLP
 * 4
 * Chile
 * <p>
 * CNY
 * 5
 * China
 * <p>
 * USD
 * 6
 * U.S.A/$
 * <p>
 * <p>
 * EUR
 * 7
 * euro
 * <p>
 * HNL
 * 8
 * Honduran
 * <p>
 * ALL
 * 9
 * Albanian
 * <p>
 * PEN
 * 10
 * Peru
 */
public enum Currency {
    /**
     * code is the value stored under the "currency_symbol" preference and matches the index in
     * CurrencyUtil.CURRENCY_SYMBOL. Keep both in the same order.
     */
    MYR(0, "Malaysia"), THB(1, "Thailand"), PHP(2, "Philippines"),
    COP(3, "Columbia"), CLP(4, "Chile"), CNY(5, "China"), USD(6, "U.S.A"), EUR(7, "euro"), HNL(8, "Honduran"), ALL(9, "Albanian"), PEN(10, "Peru");
    private Integer code;
    private String content;

    Currency(Integer code, String content) {
        this.code = code;
        this.content = content;

    }

    /**
     * Returns null for an unknown code.
     */
    public static Currency getCode(int code) {
        for (Currency currency : values()) {
            if (currency.code().intValue() == code) {
                return currency;
            }
        }
        return null;
    }

    public Integer code() {
        return code;
    }


    public String content() {
        return content;
    }
}
