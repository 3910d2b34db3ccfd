/*
 * ORMLite row of sp_discount, one merchant discount whose value is read by its type.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 商户折扣. type is a DiscountType code; value is money, minutes or a fraction, by type.
 */
@DatabaseTable(tableName = "sp_discount")
public class Discount implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * A Java byte, so ids above 127 read back negative, e.g. 200 becomes -56.
     */
    @DatabaseField(columnName = "businessesID")
    private byte businessesID;  //商户id

    @DatabaseField(columnName = "type")
    private int type;

    /**
     * One double for all three types, e.g. 5.0 is five money units, five minutes, or a 5x
     * multiplier, by type.
     */
    @DatabaseField(columnName = "value")
    private double value;

    public void setBusinessesID(byte businessesID) {
        this.businessesID = businessesID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * PERCENT values are used as a factor, so 0.8 charges 80 percent.
     */
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
