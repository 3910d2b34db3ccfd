/*
 * Maps one recharge transaction to a row of the sp_recharge_log table through ORMLite annotations.
 * It holds the vehicle and owner details, the validity window, the amounts due, paid, stored and
 * given back, and the upload, refund and change states. The class only carries data: fields are
 * read and written through plain getters and setters, and no method computes anything. ORMLite
 * matches fields to stored rows by the columnName values, so changing one detaches that field from
 * data already written under the old name.
 */
package com.aldezo.selfpay.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The table name is the only link to stored rows; changing it points the entity at a different,
 * empty table.
 */
@DatabaseTable(tableName = "sp_recharge_log")
public class RechargeRecord implements Serializable {
	/**
	 * Kept fixed so serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns the key on insert and ORMLite writes it back into this field after
	 * create, so a new record holds 0 until it is saved.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField(columnName = "plate")
	private String plate;
	@DatabaseField(columnName = "cardNo")
	private String cardNo;
	@DatabaseField(columnName = "lotNo")
	private String lotNo;// 车位号
	@DatabaseField(columnName = "sn")
	private String sn;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "mobile")
	private String mobile;
	@DatabaseField(columnName = "carBrand")
	private String carBrand; // 车品牌
	@DatabaseField(columnName = "carType")
	private int carType; // 车辆类型
	/**
	 * Neither validity bound has a default or a fixed unit here, so both stay 0 until a caller
	 * sets them.
	 */
	@DatabaseField(columnName = "validStartDate")
	private long validStartDate;
	@DatabaseField(columnName = "validEndDate")
	private long validEndDate;
	@DatabaseField(columnName = "time")
	private long time;
	@DatabaseField(columnName = "chargeType")
	private int chargeType;
	@DatabaseField(columnName = "chargeMode")
	private String chargeMode;
	/**
	 * All amounts are doubles, so sums and comparisons carry binary rounding, e.g. 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	@DatabaseField(columnName = "storageMoney")
	private double storageMoney;
	@DatabaseField(columnName = "needMoney")
	private double needMoney;
	@DatabaseField(columnName = "payedMoney")
	private double payedMoney;
	/**
	 * The column name is spelled exactly as stored, and getBanlance and setBanlance follow that
	 * spelling.
	 */
	@DatabaseField(columnName = "banlance")
	private double banlance;
	@DatabaseField(columnName = "foregift")
	private double foregift;
	@DatabaseField(columnName = "shouldchangeamount")
	private double shouldchangeamount; // 应该退款
	@DatabaseField(columnName = "realchangeamount")
	private double realchangeamount; // 实际退款
	@DatabaseField(columnName = "chargeChannel")
	private String chargeChannel;
	/**
	 * Stored as a number, not text, so it is 0 when never set.
	 */
	@DatabaseField(columnName = "orderNo")
	private long orderNo;
	@DatabaseField(columnName = "taxNo")
	private long taxNo;
	@DatabaseField(columnName = "operator")
	private String operator;
	/**
	 * Stamped with the current time in milliseconds when the object is constructed, so a new
	 * record carries its creation time without a setter call. When ORMLite loads a row it builds
	 * the object through the no-arg constructor and then overwrites this value with the stored
	 * column.
	 */
	@DatabaseField(columnName = "createDate")
	private long createDate = System.currentTimeMillis();
	/**
	 * Both upload states start at Java's default 0, the value a record is inserted with unless a
	 * caller sets another.
	 */
	@DatabaseField(columnName = "uploadState")
	private int uploadState;
	@DatabaseField(columnName = "extData")
	private String extData;
	@DatabaseField(columnName = "extUploadState")
	private int extUploadState;
	/**
	 * Both states start at -1 rather than 0, so a record that never went through a refund or
	 * change step can be told apart from one holding state 0.
	 */
	@DatabaseField(columnName = "paymentstate")
	private int paymentstate = -1;// 退款状态
	@DatabaseField(columnName = "givechangestate")
	private int givechangestate = -1;// 出零状态
	private String remarks;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getLotNo() {
		return lotNo;
	}

	public void setLotNo(String lotNo) {
		this.lotNo = lotNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	public int getCarType() {
		return carType;
	}

	public void setCarType(int carType) {
		this.carType = carType;
	}

	public int getChargeType() {
		return chargeType;
	}

	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}

	public String getChargeMode() {
		return chargeMode;
	}

	public void setChargeMode(String chargeMode) {
		this.chargeMode = chargeMode;
	}

	public long getValidStartDate() {
		return validStartDate;
	}

	public void setValidStartDate(long validStartDate) {
		this.validStartDate = validStartDate;
	}

	public long getValidEndDate() {
		return validEndDate;
	}

	public void setValidEndDate(long validEndDate) {
		this.validEndDate = validEndDate;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getStorageMoney() {
		return storageMoney;
	}

	public void setStorageMoney(double storageMoney) {
		this.storageMoney = storageMoney;
	}

	public double getNeedMoney() {
		return needMoney;
	}

	public void setNeedMoney(double needMoney) {
		this.needMoney = needMoney;
	}

	public double getPayedMoney() {
		return payedMoney;
	}

	public void setPayedMoney(double payedMoney) {
		this.payedMoney = payedMoney;
	}

	public double getBanlance() {
		return banlance;
	}

	public void setBanlance(double banlance) {
		this.banlance = banlance;
	}

	public double getForegift() {
		return foregift;
	}

	public void setForegift(double foregift) {
		this.foregift = foregift;
	}

	public String getChargeChannel() {
		return chargeChannel;
	}

	public void setChargeChannel(String chargeChannel) {
		this.chargeChannel = chargeChannel;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public long getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(long orderNo) {
		this.orderNo = orderNo;
	}

	public long getTaxNo() {
		return taxNo;
	}

	public void setTaxNo(long taxNo) {
		this.taxNo = taxNo;
	}

	public double getRealchangeamount() {
		return realchangeamount;
	}

	public void setRealchangeamount(double realchangeamount) {
		this.realchangeamount = realchangeamount;
	}

	public double getShouldchangeamount() {
		return shouldchangeamount;
	}

	public void setShouldchangeamount(double shouldchangeamount) {
		this.shouldchangeamount = shouldchangeamount;
	}

	public int getPaymentstate() {
		return paymentstate;
	}

	public void setPaymentstate(int paymentstate) {
		this.paymentstate = paymentstate;
	}

	public int getGivechangestate() {
		return givechangestate;
	}

	public void setGivechangestate(int givechangestate) {
		this.givechangestate = givechangestate;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getExtData() {
		return extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}

	public int getExtUploadState() {
		return extUploadState;
	}

	public void setExtUploadState(int extUploadState) {
		this.extUploadState = extUploadState;
	}

}
