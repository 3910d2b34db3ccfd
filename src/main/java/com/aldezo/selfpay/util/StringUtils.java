/*
 * Blank and substring helpers, plus a writer of Peruvian sol amounts in Spanish words. The amount
 * is split into whole soles and two-digit centimos. The whole part is spelled in groups of
 * millions, thousands and hundreds, and the centimos are shown as a fraction of 100.
 */
package com.aldezo.selfpay.util;

/**
 * 字符串工具
 */
public class StringUtils {

    private static final String[] UNIDADES = {"", "UNO", "DOS", "TRES", "CUATRO", "CINCO", "SEIS", "SIETE", "OCHO",
            "NUEVE", "DIEZ", "ONCE", "DOCE", "TRECE", "CATORCE", "QUINCE", "DIECISEIS", "DIECISIETE", "DIECIOCHO",
            "DIECINUEVE", "VEINTE", "VEINTIUNO", "VEINTIDOS", "VEINTITRES", "VEINTICUATRO", "VEINTICINCO",
            "VEINTISEIS", "VEINTISIETE", "VEINTIOCHO", "VEINTINUEVE"};
    private static final String[] DECENAS = {"", "", "", "TREINTA", "CUARENTA", "CINCUENTA", "SESENTA", "SETENTA",
            "OCHENTA", "NOVENTA"};
    private static final String[] CENTENAS = {"", "CIENTO", "DOSCIENTOS", "TRESCIENTOS", "CUATROCIENTOS",
            "QUINIENTOS", "SEISCIENTOS", "SETECIENTOS", "OCHOCIENTOS", "NOVECIENTOS"};

    /**
     * null、空串或只有空白字符
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * 去掉首尾空白，null 返回 ""
     */
    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    /**
     * 最后一个 separator 之后的部分；没有 separator 时返回 ""
     */
    public static String substringAfterLast(String str, String separator) {
        // For example, "img/2/x.jpg" with "/" gives "x.jpg", and a separator at the very end gives
        // "". A null str throws.
        int pos = str.lastIndexOf(separator);
        return pos < 0 ? "" : str.substring(pos + separator.length());
    }

    /**
     * 金额的西班牙文大写（秘鲁索尔），例如 120.5 -> "CIENTO VEINTE CON 50/100 SOLES"
     */
    public static String numeroALetrasSoles(double amount) {
        // Rounded to whole cents first, so the words and the fraction always agree: 1021000.05
        // gives "UN MILLON VEINTIUN MIL CON 05/100 SOLES".
        long cents = Math.round(amount * 100);
        long entero = cents / 100;
        String letras = entero == 0 ? "CERO" : letras(entero);
        long centimos = cents % 100;
        return letras + " CON " + (centimos < 10 ? "0" : "") + centimos + "/100 SOLES";
    }

    // 1..999 999 999 999
    private static String letras(long n) {
        StringBuilder sb = new StringBuilder();
        long millones = n / 1000000;
        long miles = n / 1000 % 1000;
        int resto = (int) (n % 1000);
        if (millones > 0) {
            // Millions recurse through letras, so 2000 millions reads "DOS MIL MILLONES", while
            // exactly 1 is written "UN MILLON" in the singular.
            sb.append(millones == 1 ? "UN MILLON" : apocope(letras(millones)) + " MILLONES");
        }
        if (miles > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(miles == 1 ? "MIL" : apocope(centenas((int) miles)) + " MIL");
        }
        if (resto > 0) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(centenas(resto));
        }
        return sb.toString();
    }

    // 1..999
    private static String centenas(int n) {
        if (n == 100) {
            return "CIEN";
        }
        int c = n / 100;
        int d = n % 100;
        String dec;
        // Up to 29, the tens and units are one word from UNIDADES. From 30 they are joined with Y,
        // so 35 gives "TREINTA Y CINCO".
        if (d < 30) {
            dec = UNIDADES[d];
        } else {
            dec = DECENAS[d / 10] + (d % 10 > 0 ? " Y " + UNIDADES[d % 10] : "");
        }
        if (c == 0) {
            return dec;
        }
        // A round hundred uses the hundreds word alone, so 200 gives "DOSCIENTOS". 100 was already
        // returned as "CIEN", and 101 gives "CIENTO UNO".
        return d == 0 ? CENTENAS[c] : CENTENAS[c] + " " + dec;
    }

    // "UNO" delante de MIL / MILLONES se dice "UN" (VEINTIUN MIL, TREINTA Y UN MILLONES)
    private static String apocope(String s) {
        if (s.endsWith("UNO")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }
}
