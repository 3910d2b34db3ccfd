/*
 * ORMLite row of sp_passage, holding one passage code; the code can be set but has no getter here.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 通道
 */
@DatabaseTable(tableName = "sp_passage")
public class Passage implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "code")
    private int code;

    public void setCode(int code) {
        this.code = code;
    }
}
