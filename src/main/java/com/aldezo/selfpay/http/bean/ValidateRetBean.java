/*
 * Holds the reply to a merchant validation. The status code and msg come from SelfpayCodeBean, and
 * this class adds the card number, plate, two long times, merchant and promotion names, a type
 * string and photos. Every field is a plain getter and setter pair with no checks or derived
 * values, so a field never set reads null, or 0 for the two times.
 */
package com.aldezo.selfpay.http.bean;

//表示商户验证结果
public class ValidateRetBean extends SelfpayCodeBean {
    private static final long serialVersionUID = 1L;
    private String cardNo;
    private String plate;
    private long inTime;
    private long time;
    private String merchantName;
    private String promoName;
    private String typeStr;
    /**
     * photos is kept as one String, and nothing in this class splits or checks it.
     */
    private String photos;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public long getInTime() {
        return inTime;
    }

    public void setInTime(long inTime) {
        this.inTime = inTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getPromoName() {
        return promoName;
    }

    public void setPromoName(String promoName) {
        this.promoName = promoName;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public void setTypeStr(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    @Override
    public String toString() {
        // Prints the inherited code and msg first, then every field in order. Strings are quoted
        // and show as null when unset, while the two times print as raw numbers.
        return "ValidateRetBean{" +
                "code=" + getCode() +
                ", msg='" + getMsg() + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", plate='" + plate + '\'' +
                ", inTime=" + inTime +
                ", time=" + time +
                ", merchantName='" + merchantName + '\'' +
                ", promoName='" + promoName + '\'' +
                ", typeStr='" + typeStr + '\'' +
                ", photos='" + photos + '\'' +
                '}';
    }
}
