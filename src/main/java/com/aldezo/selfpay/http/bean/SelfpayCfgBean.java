/*
 * Carries one configuration snapshot as a single serializable object. It holds the park's
 * identity, currency and tax settings, two invoice-number series (each a prefix, a min/max range
 * and a current counter), tax API strings, card and fee parameters, a large set of ticket text
 * fields, and lists of banners, garages and passages. Each method is a one-line getter or setter.
 * Nothing is computed, validated or synchronized here, so any consistency between related fields,
 * such as a counter staying inside its range, depends on the code that fills the bean.
 * doesItIncludeTaxes and icSector start at 1; the other instance fields start at Java defaults (0
 * or null).
 */
package com.aldezo.selfpay.http.bean;

import com.aldezo.selfpay.db.entity.ApsAdvertising;
import com.aldezo.selfpay.db.entity.Garage;
import com.aldezo.selfpay.db.entity.Passage;

import java.io.Serializable;
import java.util.List;

//表示配置项
public class SelfpayCfgBean implements Serializable {
    /**
     * Fixed stream version for Java serialization. While it stays 1, an older stream still loads
     * after fields are added or removed: fields absent from the stream keep their defaults, and
     * extra stream fields are ignored. Changing it makes earlier streams fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Free-form string carried with the configuration; no method in this class reads or parses it.
     */
    private String apiparam;
    /**
     * Plain int with no constants defined here, so a bean built with new and never filled reports
     * 0.
     */
    private int code;
    private String parkName;
    private String parkAddr;
    //货币单位
    private String currency;
    //是否包含税金
    private byte doesItIncludeTaxes = 1;
    //税率
    private double taxRate;
    /**
     * The prefix and the numeric counter are separate fields and no method here joins them. Any
     * formatting into one code, for example padding to taxLen, is done by whatever reads the bean.
     */
    private String taxPrefix;
    //发票编码范围最小
    private long taxRangeMin;
    //发票编码范围最大
    private long taxRangeMax;
    /**
     * Second series kept parallel to the first: personalTaxPrefix, personalTaxRangeMin,
     * personalTaxRangeMax and personalTaxNo mirror taxPrefix, taxRangeMin, taxRangeMax and taxNo.
     */
    private String personalTaxPrefix;
    //个人发票编码范围最小
    private long personalTaxRangeMin;
    //个人发票编码范围最大
    private long personalTaxRangeMax;
    /**
     * apiTaxKey, apiTaxToken and apiTaxUrl are stored as plain strings and written out with the
     * rest of the bean on serialization. The class has no toString override, so default log text
     * shows only the class name and hash, not these values.
     */
    private String apiTaxKey;
    private String apiTaxToken;
    private String apiTaxUrl;
    /**
     * Stored without bounds; nothing here ties it to the length of taxPrefix or of the digits in
     * taxNo.
     */
    private int taxLen;
    //发票编码
    private long taxNo;
    /**
     * Counter for the personal series. This class neither advances it nor checks it against
     * personalTaxRangeMin and personalTaxRangeMax.
     */
    private long personalTaxNo;
    /**
     * int selector with no named values in this class; no method here branches on it.
     */
    private int taxMode;
    //IC卡所在扇区
    private int startSection;
    //IC卡密码
    private short cardPwd;
    //IC所在扇区的位置
    private short icSector = 1;
    //无费用出场时间
    private int stayTime;
    /**
     * Typed long, unlike int fields such as icUsedId, so ids above 2147483647 fit.
     */
    private long deviceId;
    //默认车辆类型
    private int defaultCarType;
    //临时车是否使用默认车辆类型
    private int tempUseDefaultCarType;
    private int icUsedId;
    //计费方式
    private int feeMode;
    //忽略免费时长
    private int ignoreFreeTime;
    /**
     * qrcode and autopayLogo are stored exactly as given; their format is not checked here.
     */
    private String qrcode;
    private String autopayLogo;
    private String deviceName;
    /**
     * The key* and ticket* strings from here to ticketBottomInfo each hold one text value.
     * ticketTitleInfo1 to 4 and ticketBottomInfo1 to 3 are kept apart from the single
     * ticketTitleInfo and ticketBottomInfo fields, and nothing here derives one form from the
     * other.
     */
    private String keySn;
    private String keyTaxNo;
    private String keyTaxCustomerRUC;
    private String keyTaxCustomerName;
    private String keyCardNo;
    private String keyPlate;
    private String keyChargeType;
    private String keyCarType;
    private String keyPaymentDevice;
    private String keyEntryTime;
    private String keyPayTime;
    private String keyStayTimeLen;
    private String keyCashier;
    private String ticketTitleInfo1;
    private String ticketTitleInfo2;
    private String ticketTitleInfo3;
    private String ticketTitleInfo4;
    private String keyAmount;
    private String keyPreTaxAmount;
    private String keySST;
    private String keyTax;
    private String keyTax1;
    private String keyTax2;
    private String keyTax3;
    private String keyRounding;
    private String keyDiscount;
    private String keyTotal;
    private String keyPaid;
    private String keyChange;
    private String keyBalance;
    private String ticketBottomInfo1;
    private String ticketBottomInfo2;
    private String ticketBottomInfo3;
    private String keyPrintTime;
    private String paymentReceipt;
    /**
     * Stored independently of keySn; no method combines the two.
     */
    private String snPrefix;
    private String ticketTitleInfo;
    private String ticketBottomInfo;
    /**
     * The three lists are held by reference: the setter keeps the caller's list and the getter
     * returns that same object, so later edits through either side change the bean's content. Java
     * serialization succeeds only if each list and every element in it is Serializable; otherwise
     * it throws NotSerializableException. A null list serializes as null.
     */
    private List<ApsAdvertising> banner;
    private List<Garage> garages;
    private List<Passage> passages;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getParkName() {
        return parkName;
    }

    public void setParkName(String parkName) {
        this.parkName = parkName;
    }

    public String getParkAddr() {
        return parkAddr;
    }

    public void setParkAddr(String parkAddr) {
        this.parkAddr = parkAddr;
    }

    /**
     * Returns 1 on a bean made with new whose setter was never called, not 0. A value read from a
     * serialized stream replaces that default.
     */
    public byte getDoesItIncludeTaxes() {
        return doesItIncludeTaxes;
    }

    /**
     * Accepts any byte from -128 to 127; values other than 0 and 1 are stored unchanged.
     */
    public void setDoesItIncludeTaxes(byte doesItIncludeTaxes) {
        this.doesItIncludeTaxes = doesItIncludeTaxes;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns the stored lower bound; nothing checks it against taxRangeMax or taxNo.
     */
    public long getTaxRangeMin() {
        return taxRangeMin;
    }

    /**
     * Stores any long, including one greater than taxRangeMax; ordering of the bounds is left to
     * the caller.
     */
    public void setTaxRangeMin(long taxRangeMin) {
        this.taxRangeMin = taxRangeMin;
    }

    public long getTaxRangeMax() {
        return taxRangeMax;
    }

    /**
     * Stores any long; a max below taxRangeMin is accepted as-is.
     */
    public void setTaxRangeMax(long taxRangeMax) {
        this.taxRangeMax = taxRangeMax;
    }

    public String getTaxPrefix() {
        return taxPrefix;
    }

    public void setTaxPrefix(String taxPrefix) {
        this.taxPrefix = taxPrefix;
    }

    public long getPersonalTaxRangeMin() {
        return personalTaxRangeMin;
    }

    public void setPersonalTaxRangeMin(long personalTaxRangeMin) {
        this.personalTaxRangeMin = personalTaxRangeMin;
    }

    public long getPersonalTaxRangeMax() {
        return personalTaxRangeMax;
    }

    public void setPersonalTaxRangeMax(long personalTaxRangeMax) {
        this.personalTaxRangeMax = personalTaxRangeMax;
    }

    public String getApiTaxKey() {
        return apiTaxKey;
    }

    public void setApiTaxKey(String apiTaxKey) {
        this.apiTaxKey = apiTaxKey;
    }

    public String getApiTaxToken() {
        return apiTaxToken;
    }

    public void setApiTaxToken(String apiTaxToken) {
        this.apiTaxToken = apiTaxToken;
    }

    public String getApiTaxUrl() {
        return apiTaxUrl;
    }

    public void setApiTaxUrl(String apiTaxUrl) {
        this.apiTaxUrl = apiTaxUrl;
    }

    public String getPersonalTaxPrefix() {
        return personalTaxPrefix;
    }

    public void setPersonalTaxPrefix(String personalTaxPrefix) {
        this.personalTaxPrefix = personalTaxPrefix;
    }

    public int getTaxLen() {
        return taxLen;
    }

    public void setTaxLen(int taxLen) {
        this.taxLen = taxLen;
    }

    /**
     * Reads the counter without reserving or advancing a number; two readers of the same bean get
     * the same value.
     */
    public long getTaxNo() {
        return taxNo;
    }

    /**
     * Overwrites the counter with no range check, so a value outside taxRangeMin..taxRangeMax is
     * kept as given.
     */
    public void setTaxNo(long taxNo) {
        this.taxNo = taxNo;
    }

    public long getPersonalTaxNo() {
        return personalTaxNo;
    }

    public void setPersonalTaxNo(long personalTaxNo) {
        this.personalTaxNo = personalTaxNo;
    }

    public int getTaxMode() {
        return taxMode;
    }

    public void setTaxMode(int taxMode) {
        this.taxMode = taxMode;
    }

    /**
     * A short holds -32768 to 32767. A caller holding an int must cast, and a cast such as (short)
     * 40000 wraps to -25536.
     */
    public short getCardPwd() {
        return cardPwd;
    }

    public void setCardPwd(short cardPwd) {
        this.cardPwd = cardPwd;
    }

    /**
     * Starts at 1 on a new instance, while startSection starts at 0, so an unset bean reports
     * these two differently.
     */
    public short getIcSector() {
        return icSector;
    }

    /**
     * Takes a short; an int argument needs an explicit cast, with the same wrap-around as cardPwd.
     */
    public void setIcSector(short icSector) {
        this.icSector = icSector;
    }

    public int getStayTime() {
        return stayTime;
    }

    public void setStayTime(int stayTime) {
        this.stayTime = stayTime;
    }

    public int getDefaultCarType() {
        return defaultCarType;
    }

    public void setDefaultCarType(int defaultCarType) {
        this.defaultCarType = defaultCarType;
    }

    /**
     * Typed int rather than boolean, so values other than 0 and 1 are stored too.
     */
    public int getTempUseDefaultCarType() {
        return tempUseDefaultCarType;
    }

    public void setTempUseDefaultCarType(int tempUseDefaultCarType) {
        this.tempUseDefaultCarType = tempUseDefaultCarType;
    }

    public int getIcUsedId() {
        return icUsedId;
    }

    public void setIcUsedId(int icUsedId) {
        this.icUsedId = icUsedId;
    }

    public int getFeeMode() {
        return feeMode;
    }

    public void setFeeMode(int feeMode) {
        this.feeMode = feeMode;
    }

    /**
     * Typed int rather than boolean; any value is kept as given.
     */
    public int getIgnoreFreeTime() {
        return ignoreFreeTime;
    }

    public void setIgnoreFreeTime(int ignoreFreeTime) {
        this.ignoreFreeTime = ignoreFreeTime;
    }

    public int getStartSection() {
        return startSection;
    }

    public void setStartSection(int startSection) {
        this.startSection = startSection;
    }

    public String getTicketTitleInfo() {
        return ticketTitleInfo;
    }

    public void setTicketTitleInfo(String ticketTitleInfo) {
        this.ticketTitleInfo = ticketTitleInfo;
    }

    public String getTicketTitleInfo1() {
        return ticketTitleInfo1;
    }

    public void setTicketTitleInfo1(String ticketTitleInfo1) {
        this.ticketTitleInfo1 = ticketTitleInfo1;
    }

    public String getTicketTitleInfo2() {
        return ticketTitleInfo2;
    }

    public void setTicketTitleInfo2(String ticketTitleInfo2) {
        this.ticketTitleInfo2 = ticketTitleInfo2;
    }

    public String getTicketTitleInfo3() {
        return ticketTitleInfo3;
    }

    public void setTicketTitleInfo3(String ticketTitleInfo3) {
        this.ticketTitleInfo3 = ticketTitleInfo3;
    }

    public String getTicketTitleInfo4() {
        return ticketTitleInfo4;
    }

    public void setTicketTitleInfo4(String ticketTitleInfo4) {
        this.ticketTitleInfo4 = ticketTitleInfo4;
    }

    public String getKeySn() {
        return keySn;
    }

    public void setKeySn(String keySn) {
        this.keySn = keySn;
    }

    public String getKeyTaxNo() {
        return keyTaxNo;
    }

    public void setKeyTaxNo(String keyTaxNo) {
        this.keyTaxNo = keyTaxNo;
    }

    public String getKeyTaxCustomerRUC() {
        return keyTaxCustomerRUC;
    }

    public void setKeyTaxCustomerRUC(String keyTaxCustomerRUC) {
        this.keyTaxCustomerRUC = keyTaxCustomerRUC;
    }

    public String getKeyTaxCustomerName() {
        return keyTaxCustomerName;
    }

    public void setKeyTaxCustomerName(String keyTaxCustomerName) {
        this.keyTaxCustomerName = keyTaxCustomerName;
    }

    public String getKeyCardNo() {
        return keyCardNo;
    }

    public void setKeyCardNo(String keyCardNo) {
        this.keyCardNo = keyCardNo;
    }

    public String getKeyPlate() {
        return keyPlate;
    }

    public void setKeyPlate(String keyPlate) {
        this.keyPlate = keyPlate;
    }

    public String getKeyChargeType() {
        return keyChargeType;
    }

    public void setKeyChargeType(String keyChargeType) {
        this.keyChargeType = keyChargeType;
    }

    public String getKeyCarType() {
        return keyCarType;
    }

    public void setKeyCarType(String keyCarType) {
        this.keyCarType = keyCarType;
    }

    public String getKeyPaymentDevice() {
        return keyPaymentDevice;
    }

    public void setKeyPaymentDevice(String keyPaymentDevice) {
        this.keyPaymentDevice = keyPaymentDevice;
    }

    public String getKeyEntryTime() {
        return keyEntryTime;
    }

    public void setKeyEntryTime(String keyEntryTime) {
        this.keyEntryTime = keyEntryTime;
    }

    public String getKeyPayTime() {
        return keyPayTime;
    }

    public void setKeyPayTime(String keyPayTime) {
        this.keyPayTime = keyPayTime;
    }

    public String getKeyStayTimeLen() {
        return keyStayTimeLen;
    }

    public void setKeyStayTimeLen(String keyStayTimeLen) {
        this.keyStayTimeLen = keyStayTimeLen;
    }

    public String getKeyCashier() {
        return keyCashier;
    }

    public void setKeyCashier(String keyCashier) {
        this.keyCashier = keyCashier;
    }

    public String getKeyAmount() {
        return keyAmount;
    }

    public void setKeyAmount(String keyAmount) {
        this.keyAmount = keyAmount;
    }

    public String getKeyPreTaxAmount() {
        return keyPreTaxAmount;
    }

    public void setKeyPreTaxAmount(String keyPreTaxAmount) {
        this.keyPreTaxAmount = keyPreTaxAmount;
    }

    public String getKeySST() {
        return keySST;
    }

    public void setKeySST(String keySST) {
        this.keySST = keySST;
    }

    public String getKeyTax() {
        return keyTax;
    }

    public void setKeyTax(String keyTax) {
        this.keyTax = keyTax;
    }

    public String getKeyTax1() {
        return keyTax1;
    }

    public void setKeyTax1(String keyTax1) {
        this.keyTax1 = keyTax1;
    }

    public String getKeyTax2() {
        return keyTax2;
    }

    public void setKeyTax2(String keyTax2) {
        this.keyTax2 = keyTax2;
    }

    public String getKeyTax3() {
        return keyTax3;
    }

    public void setKeyTax3(String keyTax3) {
        this.keyTax3 = keyTax3;
    }

    public String getKeyRounding() {
        return keyRounding;
    }

    public void setKeyRounding(String keyRounding) {
        this.keyRounding = keyRounding;
    }

    public String getKeyDiscount() {
        return keyDiscount;
    }

    public void setKeyDiscount(String keyDiscount) {
        this.keyDiscount = keyDiscount;
    }

    public String getKeyTotal() {
        return keyTotal;
    }

    public void setKeyTotal(String keyTotal) {
        this.keyTotal = keyTotal;
    }

    public String getKeyPaid() {
        return keyPaid;
    }

    public void setKeyPaid(String keyPaid) {
        this.keyPaid = keyPaid;
    }

    public String getKeyChange() {
        return keyChange;
    }

    public void setKeyChange(String keyChange) {
        this.keyChange = keyChange;
    }

    public String getKeyBalance() {
        return keyBalance;
    }

    public void setKeyBalance(String keyBalance) {
        this.keyBalance = keyBalance;
    }

    public String getTicketBottomInfo() {
        return ticketBottomInfo;
    }

    public void setTicketBottomInfo(String ticketBottomInfo) {
        this.ticketBottomInfo = ticketBottomInfo;
    }

    public String getTicketBottomInfo1() {
        return ticketBottomInfo1;
    }

    public void setTicketBottomInfo1(String ticketBottomInfo1) {
        this.ticketBottomInfo1 = ticketBottomInfo1;
    }

    public String getTicketBottomInfo2() {
        return ticketBottomInfo2;
    }

    public void setTicketBottomInfo2(String ticketBottomInfo2) {
        this.ticketBottomInfo2 = ticketBottomInfo2;
    }

    public String getTicketBottomInfo3() {
        return ticketBottomInfo3;
    }

    public void setTicketBottomInfo3(String ticketBottomInfo3) {
        this.ticketBottomInfo3 = ticketBottomInfo3;
    }

    public String getKeyPrintTime() {
        return keyPrintTime;
    }

    public void setKeyPrintTime(String keyPrintTime) {
        this.keyPrintTime = keyPrintTime;
    }

    public String getPaymentReceipt() {
        return paymentReceipt;
    }

    public void setPaymentReceipt(String paymentReceipt) {
        this.paymentReceipt = paymentReceipt;
    }

    public String getAutopayLogo() {
        return autopayLogo;
    }

    public void setAutopayLogo(String autopayLogo) {
        this.autopayLogo = autopayLogo;
    }

    public String getSnPrefix() {
        return snPrefix;
    }

    public void setSnPrefix(String snPrefix) {
        this.snPrefix = snPrefix;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    /**
     * Returns the stored list itself, not a copy; it is null until setBanner is called.
     */
    public List<ApsAdvertising> getBanner() {
        return banner;
    }

    public void setBanner(List<ApsAdvertising> banner) {
        this.banner = banner;
    }

    /**
     * Returns the stored list itself, not a copy; it is null until setGarages is called.
     */
    public List<Garage> getGarages() {
        return garages;
    }

    public void setGarages(List<Garage> garages) {
        this.garages = garages;
    }

    /**
     * Returns the stored list itself, not a copy; it is null until setPassages is called.
     */
    public List<Passage> getPassages() {
        return passages;
    }

    public void setPassages(List<Passage> passages) {
        this.passages = passages;
    }

    public String getApiparam() {
        return apiparam;
    }

    public void setApiparam(String apiparam) {
        this.apiparam = apiparam;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

}
