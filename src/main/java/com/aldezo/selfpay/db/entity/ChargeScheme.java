/*
 * ORMLite row of sp_charge_scheme: the filters a scheme applies to plus its rule code and JSON
 * body.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 收费方案. carType and chargeType hold the codes the scheme applies to as text (matched with LIKE);
 * scheme is the JSON of the SchemeXxx bean chosen by rule (ChargeRule code).
 */
@DatabaseTable(tableName = "sp_charge_scheme")
public class ChargeScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * garageId, carType, chargeType and state have setters only, so they are written from
     * downloaded config and read back only through queries.
     */
    @DatabaseField(columnName = "garageId")
    private long garageId;

    /**
     * Because matching uses LIKE on text, a code list such as "1,2" is found by a pattern, not by
     * an exact compare.
     */
    @DatabaseField(columnName = "carType")
    private String carType;

    @DatabaseField(columnName = "chargeType")
    private String chargeType;

    @DatabaseField(columnName = "state")
    private int state;

    /**
     * An int, not the enum; turning it into ChargeRule and choosing the JSON bean is up to the
     * caller.
     */
    @DatabaseField(columnName = "rule")
    private int rule;           //计费规则

    @DatabaseField(columnName = "scheme")
    private String scheme;      //方案内容(JSON)

    @DatabaseField(columnName = "crossTime")
    private long crossTime;     //跨区免费时长(分钟)

    public void setGarageId(long garageId) {
        this.garageId = garageId;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRule() {
        return rule;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    /**
     * Holds raw JSON text; it is not parsed or checked when set.
     */
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * A value of 0 gives no free time when crossing zones.
     */
    public long getCrossTime() {
        return crossTime;
    }

    public void setCrossTime(long crossTime) {
        this.crossTime = crossTime;
    }
}
