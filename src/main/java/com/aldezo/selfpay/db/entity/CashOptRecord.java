/*
 * ORMLite row of sp_cash_opt_record, one refill or withdrawal of the cash box, with a write-only
 * upload flag.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 钱箱操作记录. type 0 notes / 1 coins; opt 0 refill / 1 withdrawal; content is "value:count,...".
 */
@DatabaseTable(tableName = "sp_cash_opt_record")
public class CashOptRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "operator")
    private String operator;

    /**
     * Stored as a plain long; nothing here converts or checks it.
     */
    @DatabaseField(columnName = "time")
    private long time;

    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(columnName = "opt")
    private int opt;

    /**
     * count and amount are stored as given; nothing here derives them from content, so the caller
     * must keep the three consistent.
     */
    @DatabaseField(columnName = "count")
    private int count;

    /**
     * Kept as a double, so sums of several amounts can carry binary rounding.
     */
    @DatabaseField(columnName = "amount")
    private double amount;

    /**
     * Kept as text, so each reader has to split it on ',' and ':' itself.
     */
    @DatabaseField(columnName = "content")
    private String content;

    @DatabaseField(columnName = "uploadState")
    private int uploadState;    //1 = uploaded

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOpt() {
        return opt;
    }

    public void setOpt(int opt) {
        this.opt = opt;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * There is no getter; only setting the value from Java is possible here, and 0 is the default
     * before upload.
     */
    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }
}
