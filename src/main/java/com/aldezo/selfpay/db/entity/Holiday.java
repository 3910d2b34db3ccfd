/*
 * ORMLite row of sp_holiday, marking one calendar day as a workday or a holiday.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 节假日. date is "yyyy-MM-dd"; type 0 is a workday, any other value a holiday.
 */
@DatabaseTable(tableName = "sp_holiday")
public class Holiday implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Text in "yyyy-MM-dd" form, so a lookup must format the day the same way; set only, never
     * read here.
     */
    @DatabaseField(columnName = "date")
    private String date;

    @DatabaseField(columnName = "type")
    private int type;

    public void setDate(String date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
