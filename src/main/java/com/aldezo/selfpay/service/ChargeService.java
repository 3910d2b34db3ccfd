/*
 * Works out what one parking stay costs and fills a SelfpayChargeBean with the amount owed,
 * discount, tax and payable total. The public charge method checks its input, loads the garage and
 * the stored settings, and gets the gross fee from chargeNeedMoney. That fee is then reduced by an
 * optional merchant discount, taxed and formatted. chargeNeedMoney splits the stay between the
 * main garage and its first child area, depending on which area times are given. It prices each
 * leg through a rule dispatcher that parses the stored scheme JSON into one of four pricing
 * models. Holiday status is looked up per calendar date in HolidayRepo, and every other input
 * comes from the repositories and preferences.
 */
package com.aldezo.selfpay.service;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.bean.ChargeRule;
import com.aldezo.selfpay.bean.ChargeType;
import com.aldezo.selfpay.bean.DiscountType;
import com.aldezo.selfpay.bean.SchemeHour;
import com.aldezo.selfpay.bean.SchemeSectionDay;
import com.aldezo.selfpay.bean.SchemeSectionDayType;
import com.aldezo.selfpay.bean.SchemeSectionHour;
import com.aldezo.selfpay.db.entity.ChargeScheme;
import com.aldezo.selfpay.db.entity.Discount;
import com.aldezo.selfpay.db.entity.Garage;
import com.aldezo.selfpay.db.entity.Holiday;
import com.aldezo.selfpay.db.repo.ChargeSchemeRepo;
import com.aldezo.selfpay.db.repo.DiscountRepo;
import com.aldezo.selfpay.db.repo.GarageRepo;
import com.aldezo.selfpay.db.repo.HolidayRepo;
import com.aldezo.selfpay.http.bean.SelfpayCfgBean;
import com.aldezo.selfpay.http.bean.SelfpayChargeBean;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.util.Date;
import java.util.List;

/**
 * Holds no state of its own; every method is static and reads only from the repositories,
 * preferences and its arguments.
 */
public class ChargeService {
    /**
     * All times are epoch milliseconds, and 0 in both sub-area times means the car never used a
     * child area. The returned bean always carries inTime and payedMoney; the other fields are
     * filled only once the input passes the checks below.
     */
    public static SelfpayChargeBean charge(int port, int chargeType, int carType, long garageId, long businesses_id, double payedMoney, long inTime, long outTime,
                                           long subInTime, long subOutTime, int ignoreFreeTime) {
        Logcat.i("ChargeService", "chargeType=" + chargeType + ",carType=" + carType + ",garageId=" + garageId + ",businessesID=" + businesses_id + ",payedMoney=" + payedMoney
                + ",inTime=" + inTime + ",outTime=" + outTime + ",subInTime=" + subInTime + ",subOutTime=" + subOutTime);
        SelfpayChargeBean bean = new SelfpayChargeBean();
        bean.setInTime(inTime);
        bean.setPayedMoney(payedMoney);
        // A zero charge type, car type or garage id means nothing can be priced, so the bean goes
        // back with just the two fields set above.
        if (chargeType == 0 || carType == 0 || garageId == 0)
            return bean;
        if (inTime == 0 && outTime == 0)
            return bean;
        if (chargeType == ChargeType.MONTHLY.code() && port == 1) {// port 为 1 时月租改按收费类型 9 计算
            chargeType = 9;
        }
        // The discount is looked up before the time check, so a merchant id of zero or below
        // simply yields no discount.
        Discount discount = getDiscount(businesses_id);
        // A stay that does not end after it starts is not priced.
        if (inTime >= outTime)
            return bean;
        //获取方案
        try {
            Garage garage = GarageRepo.getInstance().find(garageId);
            if (garage == null)
                return bean;
            // Settings are read fresh from preferences on each call, so changes take effect on the
            // next charge.
            SelfpayCfgBean cfg = getConfig();
            // The same charge type is used for scheme lookup and as the sub-area type that picks
            // the monthly branches. payedMoney is already subtracted inside, so needMoney is what
            // is still owed.
            bean.setNeedMoney(chargeNeedMoney(garage, chargeType, chargeType, carType, payedMoney, inTime, outTime, subInTime, subOutTime, ignoreFreeTime, cfg.getIgnoreFreeTime(), cfg.getStartSection()));
            // Three discount kinds: a fixed amount, a number of free minutes, or a factor on the
            // fee. With PERCENT the value is the share still paid, so 0.8 on a need of 10 gives a
            // discount of 2.
            if (discount != null) {
                if (discount.getType() == DiscountType.MONEY.code())
                    bean.setDiscoutMoney(discount.getValue());
                else if (discount.getType() == DiscountType.TIME.code()) {
                    // A time discount moves the start later by value minutes and credits the price
                    // difference. With 30 minutes on a 10:00–12:00 stay, the discount is
                    // fee(10:00–12:00) minus fee(10:30–12:00).
                    long discountInTime = inTime + (long) discount.getValue() * 60 * 1000;
                    // If the free minutes cover the whole stay, the entire fee is waived.
                    if (discountInTime >= outTime)
                        bean.setDiscoutMoney(bean.getNeedMoney());
                    else
                        bean.setDiscoutMoney(TextUtils.subtractDouble(bean.getNeedMoney(), chargeNeedMoney(garage, chargeType, chargeType, carType, payedMoney, discountInTime, outTime, subInTime, subOutTime, ignoreFreeTime, cfg.getIgnoreFreeTime(), cfg.getStartSection())));
                } else if (discount.getType() == DiscountType.PERCENT.code())
                    bean.setDiscoutMoney(bean.getNeedMoney() * (1 - discount.getValue()));
            }
            // This cap stops a fixed-amount discount larger than the fee from pushing the payable
            // amount below zero.
            if (bean.getDiscoutMoney() > bean.getNeedMoney())
                bean.setDiscoutMoney(bean.getNeedMoney());
            // This is the net amount before any tax.
            double money = TextUtils.subtractDouble(bean.getNeedMoney(), bean.getDiscoutMoney());
            // 是否启用税费
            if (cfg.getTaxRate() > 0) {
                double taxMoney;
                // When doesItIncludeTaxes is 0, tax is added on top: rate 6 on 10.00 gives tax
                // 0.60 and a payable of 10.60. Otherwise the tax is carved out of the price: 10 ×
                // 6 / 106 gives 0.57, and the payable stays 10.
                if (0 == cfg.getDoesItIncludeTaxes()) {
                    //不含有税费，已有价格之上增加税费
                    taxMoney = TextUtils.formatDouble((cfg.getTaxRate() * money / 100), 2);
                    money = TextUtils.addDouble(money, taxMoney);
                    // needMoney is raised by the same tax so it stays in step with the taxed
                    // payable, and it is formatted to one decimal like payMoney.
                    bean.setNeedMoney(TextUtils.formatDouble(bean.getNeedMoney() + taxMoney, 1));
                } else {
                    // 已有价格包含税费
                    taxMoney = TextUtils.formatDouble(cfg.getTaxRate() * money / (cfg.getTaxRate() + 100.0), 2);
                }
                // Tax rate and tax amount are recorded only when the configured rate is positive.
                bean.setTaxRate(cfg.getTaxRate());
                bean.setTaxMoney(taxMoney);
            }
            // The payable is kept to one decimal place. rounding holds what that dropped: if 10.57
            // formats to 10.6, rounding is -0.03.
            bean.setPayMoney(TextUtils.formatDouble(money, 1));
            bean.setRounding(TextUtils.formatDouble(money - bean.getPayMoney(), 2));
        } catch (Exception e) {
            // Any exception, from a repository, the JSON parse or a scheme array, is only printed.
            // The bean is returned with whatever was set before the failure.
            e.printStackTrace();
        }
        Logcat.i("ChargeService", bean.toString());
        return bean;
    }

    /**
     * chargeType selects the schemes, and subAreaChargeType decides whether a partial sub-area
     * stay is split at all. In split stays each leg gets its scheme's crossTime in minutes, so a
     * short leg is free, while a whole stay on the main scheme gets 0 and has no such threshold.
     */
    private static double chargeNeedMoney(Garage garage, int chargeType, int subAreaChargeType, int carType, double payedMoney, long inTime, long outTime,
                                          long subInTime, long subOutTime, int requestIgnoreFreeTime, int ignoreFreeTime, int startSection) {
        double money = 0;
        // The main scheme belongs to the garage itself; it may be null, and a null scheme then
        // prices its legs at zero.
        ChargeScheme main = getMainChargeScheme(chargeType, carType, garage);
        ChargeScheme sub = null;
        // No sub-area times: the whole stay is priced once on the main scheme.
        if (subInTime == 0 && subOutTime == 0) {
            money = charge(inTime, outTime, main, 0, requestIgnoreFreeTime, ignoreFreeTime, startSection);
        } else {
            // The sub scheme is taken from the garage's first child garage.
            sub = getSubChargeScheme(chargeType, carType, garage);
            // Both sub-area times give three legs: main, then sub, then main again. Example: in
            // 10:00, sub in 10:20, sub out 11:00, out 11:10 prices 10:00–10:20 and 11:00–11:10 on
            // main and 10:20–11:00 on sub.
            if (subInTime != 0 && subOutTime != 0) {//出入都有副园区
                money += charge(inTime, subInTime, main, main == null ? 0 : (int) main.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
                money += charge(subInTime, subOutTime, sub, sub == null ? 0 : (int) sub.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
                money += charge(subOutTime, outTime, main, main == null ? 0 : (int) main.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
            } else if (subInTime == 0 && subOutTime != 0) {
                // Only a sub-area exit: for monthly cars the time up to that exit is priced on the
                // sub scheme and the rest on main. Any other type pays main for the whole stay.
                if (subAreaChargeType == ChargeType.MONTHLY.code()) {
                    money += charge(inTime, subOutTime, sub, sub == null ? 0 : (int) sub.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
                    money += charge(subOutTime, outTime, main, main == null ? 0 : (int) main.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
                } else {
                    money = charge(inTime, outTime, main, 0, requestIgnoreFreeTime, ignoreFreeTime, startSection);
                }
            } else if (subInTime != 0 && subOutTime == 0) {
                // Only a sub-area entry: for monthly cars the time before it is priced on main and
                // the time after on sub. Any other type pays main for the whole stay.
                if (subAreaChargeType == ChargeType.MONTHLY.code()) {
                    money += charge(inTime, subInTime, main, main == null ? 0 : (int) main.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
                    money += charge(subInTime, outTime, sub, sub == null ? 0 : (int) sub.getCrossTime(), requestIgnoreFreeTime, ignoreFreeTime, startSection);
                } else {
                    money = charge(inTime, outTime, main, 0, requestIgnoreFreeTime, ignoreFreeTime, startSection);
                }
            }
        }
        // Earlier payments are subtracted, floored at zero: a fee of 12 with 5 paid leaves 7, and
        // with 15 paid leaves 0.
        if (money - payedMoney < 0)
            money = 0;
        else
            money = money - payedMoney;
        return money;
    }

    // 按方案规则计费，停留不超过 cross_time 分钟时不收费
    private static double charge(long inTime, long outTime, ChargeScheme scheme, int cross_time, int requestIgnoreFreeTime, int ignoreFreeTime, int startSection) {
        double money = 0;
        // No matching scheme means this leg costs nothing.
        if (scheme == null)
            return money;
        // cross_time is in minutes: with 10, any leg of up to 600000 ms is free.
        if (cross_time > 0 && outTime - inTime <= cross_time * 60 * 1000)
            return money;
        // The rule code decides which model the JSON text is parsed into. A rule code matching
        // none of the four gives 0.
        if (scheme.getRule() == ChargeRule.HOUR.code())
            money = charge(inTime, outTime, JSONObject.parseObject(scheme.getScheme(), SchemeHour.class), requestIgnoreFreeTime, ignoreFreeTime, startSection);
        else if (scheme.getRule() == ChargeRule.SECTION_DAY.code())
            money = charge(inTime, outTime, JSONObject.parseObject(scheme.getScheme(), SchemeSectionDay.class), requestIgnoreFreeTime, ignoreFreeTime, startSection);
        else if (scheme.getRule() == ChargeRule.SECTION_HOUR.code())
            money = charge(inTime, outTime, JSONObject.parseObject(scheme.getScheme(), SchemeSectionHour.class), requestIgnoreFreeTime, ignoreFreeTime, startSection);
        else if (scheme.getRule() == ChargeRule.SECTION_DAYTYPE.code())
            money = charge(inTime, outTime, JSONObject.parseObject(scheme.getScheme(), SchemeSectionDayType.class), requestIgnoreFreeTime, ignoreFreeTime, startSection);
        return money;
    }

    //按普通小时收费
    private static double charge(long inTime, long outTime, SchemeHour scheme, int requestIgnoreFreeTime, int ignoreFreeTime, int startSection) {
        double money = 0;
        if (scheme == null)
            return money;
        // Free time is dropped only when both the request and the stored setting ask for it. Only
        // the scheme object parsed for this call is changed.
        if (requestIgnoreFreeTime == 1 && ignoreFreeTime == 1)
            scheme.setFreeTime(0);
        long time = 0;
        // If either time is 0, the duration stays 0, and the free-time check below treats it as
        // free for any non-negative freeTime.
        if (inTime > 0 && outTime > 0)
            time = outTime - inTime;
        // freeTime is in minutes; a stay no longer than it costs nothing.
        if (time <= scheme.getFreeTime() * 60 * 1000)
            return money;
        // With includeFreeTime set to 1, the free minutes are taken off the billed time; otherwise
        // the whole stay is billed.
        if (scheme.getIncludeFreeTime() == 1)
            time -= scheme.getFreeTime() * 60 * 1000;
        if (time <= 0)
            time = 0;
        if (time == 0 && scheme.getFreeTime() == 0) {
            money = scheme.getMoney()[0];
        } else if (time > 0) {
            // The money array is a 48-step price table, one entry per started half hour of a day.
            // Whole days are billed at money[47] each, and the remainder picks money[time / 30
            // min]. Example: 1 day 45 min gives money[47] + money[1].
            int day = (int) (time / (60 * 60 * 1000 * 24));
            time = time % (60 * 60 * 1000 * 24);
            // reduceTime is a grace in minutes past the last half-hour mark. With reduceTime 5 and
            // a remainder of 62 min, 62 % 30 = 2 < 5, so time becomes 57 min and the index is 1
            // instead of 2.
            if (time % (60 * 30 * 1000) - scheme.getReduceTime() * 60 * 1000 < 0)
                time -= scheme.getReduceTime() * 60 * 1000;
            if (time <= 0)
                time = 0;
            int index = (int) (time / (60 * 30 * 1000));
            money = day * scheme.getMoney()[48 - 1] + scheme.getMoney()[index];
            // crossMoney is charged once per midnight crossed. When the exit's time of day is
            // earlier than the entry's, the remainder spans one more midnight than the whole-day
            // count: 22:00 to 02:00 with day 0 adds one crossMoney.
            if (DateUtils.getHmsValue(inTime) > DateUtils.getHmsValue(outTime))
                money += (day + 1) * scheme.getCrossMoney();
            else
                money += day * scheme.getCrossMoney();
        }
        // multiple scales the whole result of the scheme.
        money *= scheme.getMultiple();
        return money;
    }

    //按分段小时收费
    private static double charge(long inTime, long outTime, SchemeSectionHour scheme, int requestIgnoreFreeTime, int ignoreFreeTime, int startSection) {
        double money = 0;
        if (scheme == null)
            return money;
        if (requestIgnoreFreeTime == 1 && ignoreFreeTime == 1)
            scheme.setFreeTime(0);

        // From here on, times are whole seconds held in int.
        int stime = (int) (inTime / 1000);
        int etime = (int) (outTime / 1000);
        long charge_time = 0;
        if (stime > 0 && etime > 0)
            charge_time = etime - stime;
        // freeTime is in minutes, compared against seconds.
        if (charge_time <= scheme.getFreeTime() * 60)
            return money;
        // There are up to six sections, each with a price per unit of chargeTime minutes that
        // lasts timeLen minutes. Each section keeps its own running amount so that its maxMoney
        // cap applies to it alone.
        int[] money_int = new int[6];
        int index = 0;
        // A configured start section from 1 to 6 is used only when the request flag is 1. It makes
        // billing begin at that section instead of the first.
        if (requestIgnoreFreeTime == 1 && startSection > 0 && startSection < 7)
            index = startSection - 1;
        int money_other = 0;
        int time = 0;
        // Each pass bills one unit starting at stime and moves stime on by that section's
        // chargeTime. A unit uses the holiday price when its start date has a nonzero holiday
        // type.
        while (stime < etime) {
            // A section is usable if it has a length, or it is the last one, and it has a positive
            // unit length. An unusable section is skipped.
            if ((scheme.getTimeLen()[index] > 0 || index == 6 - 1) && scheme.getChargeTime()[index] > 0) {
                // A unit starting within reduceTime minutes of the exit is not charged, though
                // time still advances.
                if (scheme.getReduceTime() * 60 + stime < etime) {
                    if (0 != getHolidayType(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd")))
                        money_int[index] += scheme.getHoliMoney()[index];
                    else
                        money_int[index] += scheme.getMoney()[index];
                    if (scheme.getMaxMoney()[index] > 0) {
                        if (money_int[index] > scheme.getMaxMoney()[index])
                            money_int[index] = scheme.getMaxMoney()[index];
                    }
                }
                stime += scheme.getChargeTime()[index] * 60;
                time += scheme.getChargeTime()[index] * 60;
                // After timeLen minutes the next section begins. The last section moves on only if
                // it has a length, and then it repeats itself. Its amount is banked in money_other
                // and reset, so its cap applies per block: timeLen 60, unit 30, price 5, cap 8
                // banks 8 per hour.
                if ((index < 6 - 1 && time / 60 >= scheme.getTimeLen()[index]) || (index == 6 - 1 && scheme.getTimeLen()[index] > 0 && time / 60 >= scheme.getTimeLen()[index])) {
                    index++;
                    if (index > 6 - 1) {
                        index = 6 - 1;
                        money_other += money_int[index];
                        money_int[index] = 0;
                    }
                    time = 0;
                }
            } else {
                index++;
            }
        }
        money = money_int[0] + money_int[1] + money_int[2] + money_int[3] + money_int[4] + money_int[5] + money_other;
        // The daily cap is multiplied by the number of days, rounded up. 25 h gives 2 days and
        // exactly 24 h gives 1.
        if (scheme.getDayMaxMoney() > 0) {
            int day = (int) (charge_time / (60 * 60 * 24) + 1);
            if (charge_time % (60 * 60 * 24) == 0)
                day--;
            if (money > scheme.getDayMaxMoney() * day)
                money = scheme.getDayMaxMoney() * day;
        }
        money *= scheme.getMultiple();
        return money;
    }

    //按分段白天夜晚小时收费
    private static double charge(long inTime, long outTime, SchemeSectionDay scheme, int requestIgnoreFreeTime, int ignoreFreeTime, int startSection) {
        double money = 0;
        if (scheme == null)
            return money;
        if (requestIgnoreFreeTime == 1 && ignoreFreeTime == 1)
            scheme.setFreeTime(0);
        // The daylight bounds are stored as HH:mm; ":00" is appended so daySecond can read them.
        int lightStartTime = daySecond(scheme.getLightStartTime() + ":00");
        int lightEndTime = daySecond(scheme.getLightEndTime() + ":00");
        // A daylight window that wraps past midnight is not supported, and the stay is priced at
        // zero.
        if (lightStartTime > lightEndTime)
            return money;
        int stime = (int) (inTime / 1000);
        int etime = (int) (outTime / 1000);
        long charge_time = 0;
        if (stime > 0 && etime > 0)
            charge_time = etime - stime;
        if (charge_time <= scheme.getFreeTime() * 60)
            return money;

        // One index serves both the four daylight sections and the three night sections. A start
        // section from 1 to 4 applies only when the request flag is 1.
        int index = 0;
        if (requestIgnoreFreeTime == 1 && startSection > 0 && startSection < 5)
            index = startSection - 1;
        // light and night hold the current run's amount. When the period flips, the other period's
        // run is banked into light_other, so the single light or night cap applies to each run on
        // its own.
        int light = 0;
        int light_other = 0;
        int night = 0;
        int time = 0;
        while (stime < etime) {
            if (isInLight(stime, lightStartTime, lightEndTime)) {
                if (night > 0) {
                    light_other += night;
                    night = 0;
                }
                // Same usability rule as the sectioned-hour model, with the fourth section as the
                // open-ended one.
                if ((scheme.getLightTimeLen()[index] > 0 || index == 4 - 1) && scheme.getLightChargeTime()[index] > 0) {
                    if (scheme.getReduceTime() * 60 + stime < etime) {
                        // A workday adds the normal price capped by lightMaxMoney, and a holiday
                        // adds the holiday price capped by lightHolidayMaxMoney. Each cap applies
                        // to the running total of the run.
                        if (0 == getHolidayType(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd"))) {
                            light += scheme.getLightMoney()[index];
                            if (light > scheme.getLightMaxMoney())
                                light = scheme.getLightMaxMoney();
                        } else {
                            light += scheme.getLightHoliMoney()[index];
                            if (light > scheme.getLightHolidayMaxMoney())
                                light = scheme.getLightHolidayMaxMoney();
                        }
                    }
                    // If the next unit would still end in daylight, billing carries on in this
                    // section; otherwise it crosses into night.
                    if (isInLight(stime + scheme.getLightChargeTime()[index] * 60, lightStartTime, lightEndTime)) {
                        stime += scheme.getLightChargeTime()[index] * 60;
                        time += scheme.getLightChargeTime()[index] * 60;
                    } else {//跨段
                        // On a crossing, crossSection 0 jumps to that day's lightEnd, and any
                        // other value moves on by a full unit. crossCalFrist then picks whether
                        // the next period starts at section 0 or 1, and section time resets.
                        if (scheme.getCrossSection() == 0) {//跨段，从新开始计算
                            stime = (int) (DateUtils.parse(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd") + " " + scheme.getLightEndTime() + ":00", "yyyy-MM-dd HH:mm:ss") / 1000);
                        } else {
                            stime += scheme.getLightChargeTime()[index] * 60;
                        }
                        //跨段不计算首段
                        if (scheme.getCrossCalFrist() == 0)
                            index = 1;
                        else
                            index = 0;
                        time = 0;
                    }
                    // The last daylight section never advances on time alone, so it repeats until
                    // the period ends.
                    if (index < 4 - 1 && time / 60 >= scheme.getLightTimeLen()[index]) {
                        index++;
                        time = 0;
                    }
                } else {
                    index++;
                }
                // With all daylight sections used, the rest of the day is skipped unbilled up to
                // lightEnd.
                if (index > 4 - 1) {
                    stime = (int) (DateUtils.parse(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd") + " " + scheme.getLightEndTime() + ":00", "yyyy-MM-dd HH:mm:ss") / 1000);
                    index = 0;
                }
            } else {
                if (light > 0) {
                    light_other += light;
                    light = 0;
                }
                // Night mirrors daylight with three sections, where the third is the open-ended
                // one.
                if ((scheme.getNightTimeLen()[index] > 0 || index == 3 - 1) && scheme.getNightChargeTime()[index] > 0) {
                    if (scheme.getReduceTime() * 60 + stime < etime) {
                        if (0 == getHolidayType(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd"))) {
                            night += scheme.getNightMoney()[index];
                            if (night > scheme.getNightMaxMoney())
                                night = scheme.getNightMaxMoney();
                        } else {
                            night += scheme.getNightHoliMoney()[index];
                            if (night > scheme.getNightHolidayMaxMoney())
                                night = scheme.getNightHolidayMaxMoney();
                        }
                    }
                    if (!isInLight(stime + scheme.getNightChargeTime()[index] * 60, lightStartTime, lightEndTime)) {
                        stime += scheme.getNightChargeTime()[index] * 60;
                        time += scheme.getNightChargeTime()[index] * 60;
                    } else {//跨段
                        if (scheme.getCrossSection() == 0) {//跨段，从新开始计算
                            // A night crossing with crossSection 0 resumes at lightStart on the
                            // date the unit would have ended.
                            stime = (int) (DateUtils.parse(DateUtils.format(new Date((stime + scheme.getNightChargeTime()[index] * 60) * 1000L), "yyyy-MM-dd") + " " + scheme.getLightStartTime() + ":00", "yyyy-MM-dd HH:mm:ss") / 1000);
                        } else {
                            stime += scheme.getNightChargeTime()[index] * 60;
                        }
                        //跨段不计算首段
                        if (scheme.getCrossCalFrist() == 0)
                            index = 1;
                        else
                            index = 0;
                        time = 0;
                    }
                    if (index < 3 - 1 && time / 60 >= scheme.getNightTimeLen()[index]) {
                        index++;
                        time = 0;
                    }
                } else {
                    index++;
                }
                // With all night sections used, the rest of the night is skipped: to that day's
                // lightStart after midnight, to the next day's in the evening.
                if (index > 3 - 1) {
                    int lightStart = (int) (DateUtils.parse(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd") + " " + scheme.getLightStartTime() + ":00", "yyyy-MM-dd HH:mm:ss") / 1000);
                    stime = lightStart > stime ? lightStart : lightStart + 60 * 60 * 24;
                    index = 0;
                }
            }
        }
        // The runs still open when the stay ends are banked too.
        if (light > 0)
            light_other += light;
        if (night > 0)
            light_other += night;
        money = light_other;
        // Same rounded-up daily cap as in the sectioned-hour model.
        if (scheme.getDayMaxMoney() > 0) {
            int day = (int) (charge_time / (60 * 60 * 24) + 1);
            if (charge_time % (60 * 60 * 24) == 0)
                day--;
            if (money > scheme.getDayMaxMoney() * day)
                money = scheme.getDayMaxMoney() * day;
        }
        money *= scheme.getMultiple();
        return money;
    }

    //按分段日期类型（工作日/节假日）、小时收费
    private static double charge(long inTime, long outTime, SchemeSectionDayType scheme, int requestIgnoreFreeTime, int ignoreFreeTime, int startSection) {
        double money = 0;
        if (scheme == null)
            return money;
        if (requestIgnoreFreeTime == 1 && ignoreFreeTime == 1)
            scheme.setFreeTime(0);
        // Works in seconds, like the other sectioned models.
        int stime = (int) (inTime / 1000);
        int etime = (int) (outTime / 1000);
        long charge_time = 0;
        if (stime > 0 && etime > 0)
            charge_time = etime - stime;
        if (charge_time <= scheme.getFreeTime() * 60)
            return money;
        // One index serves three workday sections and three holiday sections. A start section from
        // 1 to 3 applies only when the request flag is 1.
        int index = 0;
        if (requestIgnoreFreeTime == 1 && startSection > 0 && startSection < 4)
            index = startSection - 1;
        // work and holi are the current run's amounts; total banks each run when the day type
        // flips.
        int work = 0;
        int total = 0;
        int holi = 0;
        int time = 0;
        while (stime < etime) {
            // Any nonzero holiday type counts as a holiday, and the day is taken from where the
            // unit starts.
            if (0 != getHolidayType(DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd"))) {
                if (work > 0) {
                    total += work;
                    work = 0;
                }
                if ((scheme.getHoliTimeLen()[index] > 0 || index == 3 - 1) && scheme.getHoliChargeTime()[index] > 0) {
                    if (scheme.getReduceTime() * 60 + stime < etime) {
                        holi += scheme.getHoliMoney()[index];
                        // A holiday section's cap applies only when it is positive, and it limits
                        // the running holiday total.
                        if (scheme.getHoliMaxMoney()[index] > 0) {
                            if (holi > scheme.getHoliMaxMoney()[index])
                                holi = scheme.getHoliMaxMoney()[index];
                        }
                    }
                    // hstime is where this unit ends. If that is still a holiday the unit is
                    // billed normally; otherwise the unit crosses into a workday.
                    int hstime = stime + scheme.getHoliChargeTime()[index] * 60;
                    if (0 != getHolidayType(DateUtils.format(new Date(hstime * 1000L), "yyyy-MM-dd"))) {
                        stime += scheme.getHoliChargeTime()[index] * 60;
                        time += scheme.getHoliChargeTime()[index] * 60;
                        // After the last section's length is used, billing wraps to section 0. The
                        // run total is not banked, so the section caps keep limiting the whole
                        // run.
                        if ((index < 3 - 1 && time / 60 >= scheme.getHoliTimeLen()[index]) || (index == 3 - 1 && scheme.getHoliTimeLen()[index] > 0 && time / 60 >= scheme.getHoliTimeLen()[index])) {
                            index++;
                            if (index > 3 - 1)
                                index = 0;
                            time = 0;
                        }
                    } else {//跨段
                        // crossSection 0 restarts at midnight of the day the unit ends into, and
                        // any other value moves on by a full unit. Either way, section 0 follows.
                        if (scheme.getCrossSection() == 0) {//跨段，从新开始计算
                            stime = (int) (DateUtils.parse(DateUtils.format(new Date(hstime * 1000L), "yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000);
                        } else {
                            stime += scheme.getHoliChargeTime()[index] * 60;
                        }
                        time = 0;
                        index = 0;//跨段，回到首段
                    }
                } else {
                    index++;
                }
                // The index only gets past the last section through skipped sections. The rest of
                // the holiday block is then skipped unbilled up to the next workday's midnight.
                if (index > 3 - 1) {
                    index = 0;
                    stime = (int) (DateUtils.parse(getNextWorkday(stime) + " 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000);
                }
            } else {
                if (holi > 0) {
                    total += holi;
                    holi = 0;
                }
                if ((scheme.getTimeLen()[index] > 0 || index == 3 - 1) && scheme.getChargeTime()[index] > 0) {
                    if (scheme.getReduceTime() * 60 + stime < etime) {
                        work += scheme.getMoney()[index];
                        if (scheme.getMaxMoney()[index] > 0) {
                            if (work > scheme.getMaxMoney()[index])
                                work = scheme.getMaxMoney()[index];
                        }
                    }
                    // Workday units mirror holiday units, using the normal price and cap arrays.
                    int wstime = stime + scheme.getChargeTime()[index] * 60;
                    if (0 == getHolidayType(DateUtils.format(new Date(wstime * 1000L), "yyyy-MM-dd"))) {
                        stime += scheme.getChargeTime()[index] * 60;
                        time += scheme.getChargeTime()[index] * 60;
                        if ((index < 3 - 1 && time / 60 >= scheme.getTimeLen()[index]) || (index == 3 - 1 && scheme.getTimeLen()[index] > 0 && time / 60 >= scheme.getTimeLen()[index])) {
                            index++;
                            if (index > 3 - 1)
                                index = 0;
                            time = 0;
                        }
                    } else {//跨段
                        if (scheme.getCrossSection() == 0) {//跨段，从新开始计算
                            stime = (int) (DateUtils.parse(DateUtils.format(new Date(wstime * 1000L), "yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000);
                        } else {
                            stime += scheme.getChargeTime()[index] * 60;
                        }
                        time = 0;
                        index = 0;//跨段，回到首段
                    }
                } else {
                    index++;
                }
                // The same skip happens for workdays, jumping to the next holiday's midnight.
                if (index > 3 - 1) {
                    index = 0;
                    stime = (int) (DateUtils.parse(getNextHoliday(stime) + " 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000);
                }
            }
        }
        if (work > 0)
            total += work;
        // A holiday run still open at the end is added here; an open workday run was added just
        // above.
        money = holi > 0 ? total + holi : total;
        money *= scheme.getMultiple();
        return money;
    }

    /**
     * day is "yyyy-MM-dd". Returns the type of the first holiday record for that date, and 0,
     * which every caller reads as a workday, when there is none.
     */
    private static int getHolidayType(String day) {
        List<Holiday> list = HolidayRepo.getInstance().findByDate(day);
        return list != null && list.size() > 0 ? list.get(0).getType() : 0;
    }

    /**
     * Starts with the day after stime and moves one day at a time, up to 1000 days, to the first
     * date with a nonzero holiday type. If none is found, the last date checked is returned.
     */
    private static String getNextHoliday(int stime) {
        String day = null;
        int index = 0;
        int type = 0;
        while (type == 0 && index < 1000) {
            stime += 60 * 60 * 24;
            index++;
            day = DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd");
            type = getHolidayType(day);
        }
        return day;
    }

    /**
     * Mirrors getNextHoliday, moving forward to the first date with holiday type 0.
     */
    private static String getNextWorkday(int stime) {
        String day = null;
        int index = 0;
        int type = 1;
        while (type != 0 && index < 1000) {
            stime += 60 * 60 * 24;
            index++;
            day = DateUtils.format(new Date(stime * 1000L), "yyyy-MM-dd");
            type = getHolidayType(day);
        }
        return day;
    }

    /**
     * Car and charge type are wrapped in % wildcards, so the stored fields only need to contain
     * the number. Only schemes in state 0 qualify, and when several match, the last one in the
     * list is used.
     */
    private static ChargeScheme getMainChargeScheme(int chargeType, int carType, Garage garage) {
        if (garage == null)
            return null;
        ChargeScheme scheme = null;
        List<ChargeScheme> list = ChargeSchemeRepo.getInstance().findByCarTypeLikeAndChargeTypeLikeAndGarageIdAndState("%" + carType + "%", "%" + chargeType + "%", garage.getId(), 0);
        if (list != null && list.size() > 0)
            scheme = list.get(list.size() - 1);
        return scheme;
    }

    /**
     * Only the first child garage is looked at. Null comes back when there is no child or the
     * child has no matching scheme.
     */
    private static ChargeScheme getSubChargeScheme(int chargeType, int carType, Garage garage) {
        if (garage == null)
            return null;
        List<Garage> list = GarageRepo.getInstance().findByParentId(garage.getId());
        if (list != null && list.size() > 0) {
            List<ChargeScheme> schemeList = ChargeSchemeRepo.getInstance().findByCarTypeLikeAndChargeTypeLikeAndGarageIdAndState("%" + carType + "%", "%" + chargeType + "%", list.get(0).getId(), 0);
            if (schemeList != null && schemeList.size() > 0)
                return schemeList.get(schemeList.size() - 1);
        }
        return null;
    }

    /**
     * Only the first discount listed for the merchant is used.
     */
    private static Discount getDiscount(long businesses_id) {
        if (businesses_id > 0) {
            List<Discount> list = DiscountRepo.getInstance().findByBusinessesID((byte) businesses_id);
            if (list != null && list.size() > 0)
                return list.get(0);
        }
        return null;
    }

    /**
     * "HH:mm:ss" becomes seconds since midnight: "08:30:00" gives 30600. Any input that fails to
     * parse gives 0.
     */
    private static int daySecond(String time) {
        try {
            String[] dateTime = time.split(":");
            return Integer.parseInt(dateTime[0]) * 3600 + Integer.parseInt(dateTime[1]) * 60 + Integer.parseInt(dateTime[2]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when the time of day of hms lies in [start, end): with 08:00 to 20:00, 20:00:00 is
     * already night. A start at or after the end never counts as daylight.
     */
    private static boolean isInLight(int hms, int lightStartTime, int lightEndTime) {
        if (lightStartTime >= lightEndTime)
            return false;
        int value = daySecond(DateUtils.format(new Date(hms * 1000L), "HH:mm:ss"));
        return (value >= lightStartTime && value < lightEndTime);
    }

    /**
     * Default settings when nothing is stored: free time can be ignored and no start section is
     * set. The tax rate defaults to 1 and counts as included, so the payable stays the same while
     * a tax of about 1/101 of it is reported.
     */
    private static SelfpayCfgBean getConfig() {
        SelfpayCfgBean cfgBean = new SelfpayCfgBean();
        cfgBean.setIgnoreFreeTime(SPUtils.getInstance().getInt("ignoreFreeTime", 1));// 1为忽略 0 反之
        cfgBean.setStartSection(SPUtils.getInstance().getInt("startSection", 0));// 起始时间段
        cfgBean.setTaxRate(SPUtils.getInstance().getFloat("taxRate", 1F));// 税率
        cfgBean.setDoesItIncludeTaxes((byte) SPUtils.getInstance().getInt("doesItIncludeTaxes", 1)); // 是否含税 0不含税
        return cfgBean;
    }
}
