/*
 * ORMLite entity for table sp_garage: each row holds a code and name, a parentId, temp and fixed
 * total/surplus counts, four boolean flags that start true, a state, remarks and two timestamps.
 * Unlike CardPayRule and ChargeRecord, its id is supplied by the caller rather than generated.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "sp_garage")
public class Garage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key set by the caller; saving a new row with an id already stored fails on the key,
     * and an object left at 0 uses 0 as its key.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField(columnName = "code")
    private int code;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * Stored as a plain number with no foreign-key mapping, so ORMLite neither checks nor loads
     * the row it names.
     */
    @DatabaseField(columnName = "parentId")
    private long parentId;

    /**
     * Each total and its surplus are independent columns; nothing in this class keeps a surplus
     * between 0 and its total.
     */
    @DatabaseField(columnName = "tempTotal")
    private int tempTotal;

    @DatabaseField(columnName = "tempSurplus")
    private int tempSurplus;

    @DatabaseField(columnName = "fixedTotal")
    private int fixedTotal;

    @DatabaseField(columnName = "fixedSurplus")
    private int fixedSurplus;

    /**
     * New objects start with all four flags true; a loaded row replaces them with the stored
     * values.
     */
    @DatabaseField(columnName = "statiTemp")
    private boolean statiTemp = true;

    @DatabaseField(columnName = "statiMonth")
    private boolean statiMonth = true;

    @DatabaseField(columnName = "statiStored")
    private boolean statiStored = true;

    @DatabaseField(columnName = "statiFree")
    private boolean statiFree = true;

    @DatabaseField(columnName = "state")
    private int state;

    @DatabaseField(columnName = "remarks")
    private String remarks;

    @DatabaseField(columnName = "createDate")
    private long createDate = System.currentTimeMillis();

    /**
     * Starts equal to createDate because initializers run in order; it is a primitive long, unlike
     * CardPayRule's boxed lastUpdateDate, so it is never null.
     */
    @DatabaseField(columnName = "updateDate")
    private long updateDate = createDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getTempTotal() {
        return tempTotal;
    }

    public void setTempTotal(int tempTotal) {
        this.tempTotal = tempTotal;
    }

    public int getTempSurplus() {
        return tempSurplus;
    }

    public void setTempSurplus(int tempSurplus) {
        this.tempSurplus = tempSurplus;
    }

    public int getFixedTotal() {
        return fixedTotal;
    }

    public void setFixedTotal(int fixedTotal) {
        this.fixedTotal = fixedTotal;
    }

    public int getFixedSurplus() {
        return fixedSurplus;
    }

    public void setFixedSurplus(int fixedSurplus) {
        this.fixedSurplus = fixedSurplus;
    }

    public boolean isStatiTemp() {
        return statiTemp;
    }

    public void setStatiTemp(boolean statiTemp) {
        this.statiTemp = statiTemp;
    }

    public boolean isStatiMonth() {
        return statiMonth;
    }

    public void setStatiMonth(boolean statiMonth) {
        this.statiMonth = statiMonth;
    }

    public boolean isStatiStored() {
        return statiStored;
    }

    public void setStatiStored(boolean statiStored) {
        this.statiStored = statiStored;
    }

    public boolean isStatiFree() {
        return statiFree;
    }

    public void setStatiFree(boolean statiFree) {
        this.statiFree = statiFree;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    /**
     * Nothing in this class refreshes updateDate on change, so callers set it before saving an
     * edit.
     */
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

}
