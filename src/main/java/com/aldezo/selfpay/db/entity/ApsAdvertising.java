/*
 * ORMLite row of the sp_advertising table, holding one banner's media kind and file name.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 广告(banner): type 0 = image, 1 = video (mp4); adUrl is the file name under the server's picture path.
 */
@DatabaseTable(tableName = "sp_advertising")
public class ApsAdvertising implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the database on insert; there is no setter, so a new object reads 0 until it is saved
     * or loaded.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(columnName = "adUrl")
    private String adUrl;

    public long getId() {
        return id;
    }

    /**
     * Compared as an int; values other than 0 and 1 are stored without a check.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }
}
