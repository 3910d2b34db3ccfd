/*
 * Holds the downloaded charge configuration: discounts, holidays, schemes and delay rules. Its
 * lists use the database entity classes directly as element types, so items read from the reply
 * already have the table row shape.
 */
package com.aldezo.selfpay.http.bean;

import com.aldezo.selfpay.db.entity.CardPayRule;
import com.aldezo.selfpay.db.entity.ChargeScheme;
import com.aldezo.selfpay.db.entity.Discount;
import com.aldezo.selfpay.db.entity.Holiday;

import java.io.Serializable;
import java.util.List;

//表示收费配置
public class SelfpayChargeCfgBean implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each list stays null until set; nothing here swaps in an empty list.
     */
    private List<Discount> discounts;
    private List<Holiday> holidays;
    private List<ChargeScheme> schemes;
    //延时缴费规则
    private List<CardPayRule> delayRules;

    public List<Discount> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<Discount> discounts) {
        this.discounts = discounts;
    }

    public List<Holiday> getHolidays() {
        return holidays;
    }

    public void setHolidays(List<Holiday> holidays) {
        this.holidays = holidays;
    }

    public List<ChargeScheme> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<ChargeScheme> schemes) {
        this.schemes = schemes;
    }

    public List<CardPayRule> getDelayRules() {
        return delayRules;
    }

    public void setDelayRules(List<CardPayRule> delayRules) {
        this.delayRules = delayRules;
    }
}
