/*
 * ORMLite entity for table charge_record, one row per charge: vehicle and card identity, entry and
 * exit times, the money breakdown, tax, change given, discount applied and upload flags. Every
 * field names its column explicitly, so renaming a Java field leaves the schema unchanged, while
 * changing a columnName points the field at a column existing tables do not have. Some int status
 * fields start at -1 instead of 0 on new objects; rows loaded from the database overwrite them
 * with stored values. toString prints only a subset of the fields.
 */
package com.aldezo.selfpay.db.entity;

import com.aldezo.selfpay.util.DateUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The table name is also written as a literal in DatabaseHelper's ALTER TABLE, so changing it here
 * means changing it there.
 */
@DatabaseTable(tableName = "charge_record")
public class ChargeRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated by SQLite on insert; separate from recordId and orderNo, which the caller sets.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "plate")
    private String plate;

    @DatabaseField(columnName = "cardNo")
    private String cardNo;

    @DatabaseField(columnName = "lotNo")
    private String lotNo;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "mobile")
    private String mobile;

    @DatabaseField(columnName = "carBrand")
    private String carBrand;

    @DatabaseField(columnName = "carType")
    private int carType;

    @DatabaseField(columnName = "chargeType")
    private int chargeType;

    @DatabaseField(columnName = "chargeMode")
    private String chargeMode;

    @DatabaseField(columnName = "passType")
    private int passType;

    /**
     * inTime and outTime are stored as raw longs; toString formats inTime and time with DateUtils
     * but prints neither outTime nor timeLen.
     */
    @DatabaseField(columnName = "inTime")
    private long inTime;

    @DatabaseField(columnName = "outTime")
    private long outTime;

    /**
     * timeLen is an int while the times are longs; this class does not derive it from inTime and
     * outTime, so callers keep them consistent.
     */
    @DatabaseField(columnName = "timeLen")
    private int timeLen;

    @DatabaseField(columnName = "time")
    private long time;

    /**
     * The money fields are doubles, so a value like 0.1 is held inexactly; sums and equality
     * checks on them need rounding or a tolerance.
     */
    @DatabaseField(columnName = "amount")
    private double amount;

    /**
     * needMoney, discoutMoney, payedMoney, notConfirmedMoney and freeMoney are separate columns;
     * nothing here computes one from the others, so whoever sets them keeps the totals in
     * agreement.
     */
    @DatabaseField(columnName = "needMoney")
    private double needMoney;

    /**
     * The column name keeps this spelling; a rename of the Java field must leave columnName as it
     * is to read existing rows.
     */
    @DatabaseField(columnName = "discoutMoney")
    private double discoutMoney;

    @DatabaseField(columnName = "payedMoney")
    private double payedMoney;

    @DatabaseField(columnName = "notConfirmedMoney")
    private double notConfirmedMoney;

    @DatabaseField(columnName = "freeMoney")
    private double freeMoney;

    @DatabaseField(columnName = "operator")
    private String operator;

    @DatabaseField(columnName = "remarks")
    private String remarks;

    @DatabaseField(columnName = "taxRate")
    private double taxRate;

    @DatabaseField(columnName = "taxMoney")
    private double taxMoney;

    /**
     * The explicit 0 matches the Java default for int, unlike the -1 starting values further down.
     */
    @DatabaseField(columnName = "taxType")
    private int taxType = 0;

    /**
     * rounding is stored as its own amount next to taxMoney rather than applied to any field here.
     */
    @DatabaseField(columnName = "rounding")
    private double rounding;

    /**
     * chargeChannel is a String while payChannel below is an int; they are separate columns.
     */
    @DatabaseField(columnName = "chargeChannel")
    private String chargeChannel;

    /**
     * Stamped with System.currentTimeMillis when the object is built, not when it is saved, so a
     * record built early and saved later keeps the earlier time.
     */
    @DatabaseField(columnName = "createDate")
    private long createDate = System.currentTimeMillis();

    @DatabaseField(columnName = "orderNo")
    private long orderNo;

    @DatabaseField(columnName = "taxNo")
    private long taxNo;

    /**
     * Starts at -1 so a new record reads differently from one whose state was set to 0; ORMLite
     * overwrites it with the stored value on load.
     */
    @DatabaseField(columnName = "paymentstate")
    private int paymentstate = -1;

    @DatabaseField(columnName = "givechangestate")
    private int givechangestate = -1; // 是否找零

    /**
     * changeamount starts at 0 whereas givechangestate starts at -1, so a new record reads as a
     * zero change amount with an unset state.
     */
    @DatabaseField(columnName = "changeamount")
    private double changeamount; //找零金额

    /**
     * Also starts at -1; discountValue and discountName have no initial value, so they read 0 and
     * null until set.
     */
    @DatabaseField(columnName = "discountType")
    private int discountType = -1;   //打折方式

    @DatabaseField(columnName = "discountValue")
    private double discountValue;   //打折数值

    @DatabaseField(columnName = "discountName")
    private String discountName;  //打折名字

    @DatabaseField(columnName = "businessesID") //商户id
    private int businessesID;

    /**
     * uploadState and extUploadState both start at 0 and are kept separately, so the record and
     * its extData each carry their own flag.
     */
    @DatabaseField(columnName = "uploadState") //上传状态
    private int uploadState;

    /**
     * extData is free text with no length or format check here; toString prints it in full.
     */
    @DatabaseField(columnName = "extData")
    private String extData;

    @DatabaseField(columnName = "extUploadState") //附加数据上传状态
    private int extUploadState;

    /**
     * Another long identifier stored alongside id; nothing in this class links the two.
     */
    @DatabaseField(columnName = "recordId")
    private long recordId;

    /**
     * Rows that existed before the version 3 upgrade hold -1 here from the ALTER default, while
     * records saved without setPayChannel hold 0.
     */
    @DatabaseField(columnName = "payChannel")
    private int payChannel;

    /**
     * ORMLite needs this no-argument constructor to build objects from query rows.
     */
    public ChargeRecord()
    {

    }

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

    public int getPassType() {
        return passType;
    }

    public void setPassType(int passType) {
        this.passType = passType;
    }

    public long getInTime() {
        return inTime;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public long getOutTime() {
        return outTime;
    }

    public void setOutTime(long outTime) {
        this.outTime = outTime;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getNeedMoney() {
        return needMoney;
    }

    public void setNeedMoney(double needMoney) {
        this.needMoney = needMoney;
    }

    public double getDiscoutMoney() {
        return discoutMoney;
    }

    public void setDiscoutMoney(double discoutMoney) {
        this.discoutMoney = discoutMoney;
    }

    public double getPayedMoney() {
        return payedMoney;
    }

    public void setPayedMoney(double payedMoney) {
        this.payedMoney = payedMoney;
    }

    public double getNotConfirmedMoney() {
        return notConfirmedMoney;
    }

    public void setNotConfirmedMoney(double notConfirmedMoney) {
        this.notConfirmedMoney = notConfirmedMoney;
    }

    public double getFreeMoney() {
        return freeMoney;
    }

    public void setFreeMoney(double freeMoney) {
        this.freeMoney = freeMoney;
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

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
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

    public double getChangeamount() {
        return changeamount;
    }

    public void setChangeamount(double changeamount) {
        this.changeamount = changeamount;
    }

    public int getDiscountType() {
        return discountType;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public String getDiscountName() {
        return discountName;
    }

    public void setDiscountName(String discountName) {
        this.discountName = discountName;
    }
    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getTaxMoney() {
        return taxMoney;
    }

    public void setTaxMoney(double taxMoney) {
        this.taxMoney = taxMoney;
    }

    public double getRounding() {
        return rounding;
    }

    public void setRounding(double rounding) {
        this.rounding = rounding;
    }

    public int getBusinessesID() {
        return businessesID;
    }

    public void setBusinessesID(int businessesID) {
        this.businessesID = businessesID;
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

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public int getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(int payChannel) {
        this.payChannel = payChannel;
    }

    /**
     * Leaves out id, name, mobile and most money fields, such as amount, freeMoney and
     * changeamount, so two records can print the same while differing.
     */
    @Override
    public String toString() {
        return "ChargeRecord{" +
                "plate='" + plate + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", carType=" + carType +
                ", chargeType=" + chargeType +
                ", inTime=" + DateUtils.format(inTime, "yyyy-MM-dd HH:mm:ss") +
                ", time=" + DateUtils.format(time, "yyyy-MM-dd HH:mm:ss") +
                ", needMoney=" + needMoney +
                ", discoutMoney=" + discoutMoney +
                ", payedMoney=" + payedMoney +
                ", orderNo=" + orderNo +
                ", taxNo=" + taxNo +
                ", taxType=" + taxType +
                ", uploadState=" + uploadState +
                ", extData=" + extData +
                ", extUploadState=" + extUploadState +
                ", remarks=" + remarks +
                '}';
    }
}
