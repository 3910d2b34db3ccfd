/*
 * Maps one row of the void_order table through ORMLite: a one-byte type, a free-form string
 * payload, an integer status and a creation time in milliseconds. The class only carries data
 * through plain getters and setters.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "void_order")
public class VoidOrder implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private long id;
	/**
	 * A byte column, so values range from -128 to 127, and passing an int to setType needs an
	 * explicit cast.
	 */
	@DatabaseField(columnName = "type")
	private byte type;
	@DatabaseField(columnName = "dataParam")
	private String dataParam;
	@DatabaseField(columnName = "statu")
	private int statu;
	/**
	 * Set to the current time at construction; rows read back replace it with the stored value.
	 */
	@DatabaseField(columnName = "createDate")
	private long createDate = System.currentTimeMillis();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getDataParam() {
		return dataParam;
	}

	public void setDataParam(String dataParam) {
		this.dataParam = dataParam;
	}

	public int getStatu() {
		return statu;
	}

	public void setStatu(int statu) {
		this.statu = statu;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

}
