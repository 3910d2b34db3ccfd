/*
 * Turns hardware codes and amounts into values for whichever currency is stored under
 * currency_symbol in SPUtils, defaulting to 0, the code of MYR. Every method reads the setting on
 * each call, so a changed setting applies to the next call without any reset. getDemon maps a coin
 * code to a face value, getMinNote gives the currency's minimum unit and getDivide the divisor
 * described on it.
 */
package com.aldezo.selfpay.device;

import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

public class CurrencyUtil {

    /**
     * Index i holds the symbol of the Currency whose code is i, from MYR at 0 to PEN at 10.
     */
    public static final String[] CURRENCY_SYMBOL = new String[]{"MYR", "THB", "PHP", "COP", "CLP", "CNY", "USD", "EUR", "HNL", "ALL", "PEN"};

    /**
     * 根据由下位机返回的面值ID，得到面值
     */
    public static double getDemon(byte coinCode) {
        double result = 0;
        // 0 is MYR's code, so an unset setting decodes coins as MYR.
        int currency = SPUtils.getInstance().getInt("currency_symbol", 0);
        Logcat.sendLog("CurrencyUtil", "currency_symbol = " + currency + ", ch = " + coinCode);
        // Several codes can share one value; for example, MYR codes 1 and 4 both give 0.1. Any
        // code with no branch gives 0, and so does every code under HNL, ALL and PEN, which have
        // no branch at all.
        if (currency == Currency.MYR.code()) {
            if (coinCode == 1 || coinCode == 4) { //MYR
                result = 0.1;
            } else if (coinCode == 2 || coinCode == 5) {
                result = 0.2;
            } else if (coinCode == 3 || coinCode == 6) {
                result = 0.5;
            }
        } else if (currency == Currency.THB.code()) {
            // With THB, code 4 gives 10 and code 5 gives 2, so codes are not in value order.
            if (coinCode == 1 || coinCode == 2) {// THB
                result = 1;
            } else if (coinCode == 5) {
                result = 2;
            } else if (coinCode == 3 || coinCode == 6) {
                result = 5;
            } else if (coinCode == 4) {
                result = 10;
            }
        } else if (currency == Currency.PHP.code()) {// PHP
            if (coinCode == 2 || coinCode == 5) {
                result = 1;
            } else if (coinCode == 3 || coinCode == 6) {
                result = 5;
            } else if (coinCode == 4 || coinCode == 7) {
                result = 10;
            } else if (coinCode == 8) {
                result = 20;
            }
        } else if (currency == Currency.COP.code()) {// COP
            if (coinCode == 2) {
                result = 100;
            } else if (coinCode == 4) {
                result = 200;
            } else if (coinCode == 5) {
                result = 500;
            } else if (coinCode == 6) {
                result = 1000;
            }
        } else if (currency == Currency.CLP.code()) {// CLP
            if (coinCode == 1) {
                result = 10;
            } else if (coinCode == 2) {
                result = 50;
            } else if (coinCode == 3) {
                result = 100;
            } else if (coinCode == 4) {
                result = 500;
            }
        } else if (currency == Currency.CNY.code()) {// CNY
            if (coinCode == 1 || coinCode == 4) {// 0.1¥
                result = 0.1;
            } else if (coinCode == 2 || coinCode == 5) {// 0.5¥
                result = 0.5;
            } else if (coinCode == 3 || coinCode == 6) {
                result = 1;
            }
        } else if (currency == Currency.USD.code()) {// USD
            if (coinCode == 1 || coinCode == 4) {// 0.1$
                result = 0.1;
            } else if (coinCode == 2 || coinCode == 5) {// 0.5$
                result = 0.5;
            } else if (coinCode == 3 || coinCode == 6) {
                result = 1;
            }
        } else if (currency == Currency.EUR.code()) {// EUR
            if (coinCode == 4) {
                result = 0.5;
            } else if (coinCode == 5) {
                result = 1;
            } else if (coinCode == 6) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * 取得货币最小单位
     */
    public static int getMinNote() {
        int ms = 1;
        int currency = SPUtils.getInstance().getInt("currency_symbol", 0);
        // Currencies with no branch here, namely MYR, CNY, USD, HNL and PEN, keep the default of
        // 1.
        if (currency == Currency.EUR.code()) {// 欧元最小面值为5
            ms = 5;
        } else if (currency == Currency.PHP.code() || currency == Currency.THB.code()) {// 菲律宾、泰国最小面值为20
            ms = 20;
        } else if (currency == Currency.CLP.code()) {// 智利最小面值为1000
            ms = 1000;
        } else if (currency == Currency.COP.code()) {// 哥伦比亚最小面值为2000
            ms = 2000;
        } else if (currency == Currency.ALL.code()) {// 阿尔巴尼亚最小面值为200
            ms = 200;
        }
        return ms;
    }

    /**
     * 取得金额减值（元必须跟最小单位相同，例如元和角此减值为10；元和分此减值为100）
     */
    public static int getDivide() {
        int ms = 1;
        int currency = SPUtils.getInstance().getInt("currency_symbol", 0);
        // Any other setting, such as THB (1) or CLP (4), returns 1.
        if (currency == Currency.MYR.code() || currency == Currency.USD.code() || currency == Currency.EUR.code()
                || currency == Currency.CNY.code() || currency == Currency.PEN.code()) {// 马币、美元、欧元、人民币、秘鲁元按分算
            ms = 100;
        }
        return ms;
    }


}
