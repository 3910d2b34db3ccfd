/*
 * ORMLite entity for table sp_delay_rule: each row holds a named rule with a money amount, a delay
 * count and an int enable flag, plus creation and update times taken from
 * System.currentTimeMillis.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 延时缴费规则
 */
@DatabaseTable(tableName = "sp_delay_rule")
public class CardPayRule implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * SQLite assigns the id on insert; until then it is 0.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "rname")
    private String rname;           //名称

    @DatabaseField(columnName = "money")
    private double money;           //金额

    @DatabaseField(columnName = "delayNum")
    private int delayNum;           //延时时间

    @DatabaseField(columnName = "isEnable")
    private int isEnable;           //状态是否启用

    @DatabaseField(columnName = "createDate")
    private long createDate = System.currentTimeMillis();

    @DatabaseField(columnName = "lastUpdateDate")
    private Long lastUpdateDate = createDate;


    public long getId() {
        return id;
    }

    public String getRname() {
        return rname;
    }

    public double getMoney() {
        return money;
    }

    public int getDelayNum() {
        return delayNum;
    }

    public int getIsEnable() {
        return isEnable;
    }

    public long getCreateDate() {
        return createDate;
    }

    public Long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setDelayNum(int delayNum) {
        this.delayNum = delayNum;
    }

    public void setIsEnable(int isEnable) {
        this.isEnable = isEnable;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setLastUpdateDate(Long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
