/*
 * Builds the parameter Bundles that the self-pay station sends to its server, and holds the server
 * address used to form request URLs. Every builder puts an "action" key naming the call, plus
 * string-valued fields, and most of them turn null text arguments into empty strings. The URL
 * fields are derived from SERVER_IP when the class loads, so setServerIp is the only path that
 * keeps all three consistent. chargeResult also rewrites the record's remarks into a JSON string,
 * and the charge, validate and checkPromoCode builders trim and UTF-8 URL-encode an invoice QR
 * code.
 */
package com.aldezo.selfpay.http;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.base.BaseApplication;
import com.aldezo.selfpay.db.entity.CashOptRecord;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.entity.RechargeRecord;
import com.aldezo.selfpay.device.Currency;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.StringUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.VersionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JsonAPI {

    /**
     * Read once from stored preferences at class initialization. A later change to the stored
     * value is not seen until setServerIp is called.
     */
    public static String SERVER_IP = SPUtils.getInstance().getString("SERVER_IP", "");

    public static String BASE_URL = "http://" + SERVER_IP;

    public static String BASE_REQUEST_URL = "http://" + SERVER_IP + "/selfpay/api/";

    /**
     * Unlike the static fields, this is rebuilt on every call, so it always reflects the current
     * SERVER_IP.
     */
    public static final String getInternalApiBaseUrl() {
        return "http://" + SERVER_IP + "/internal";
    }

    /**
     * Reassigns all three fields together so they stay in step. The value is neither validated nor
     * persisted here.
     */
    public static void setServerIp(String serverIp) {
        SERVER_IP = serverIp;
        BASE_URL = "http://" + SERVER_IP;
        BASE_REQUEST_URL = "http://" + SERVER_IP +"/selfpay/api/";
    }

    public static Bundle login(String name, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "login");
        bundle.putString("name", name);
        bundle.putString("password", password);

        return bundle;
    }

    /**
     * The status code is sent as text. IMEI and version name are looked up on each call rather
     * than cached.
     */
    public static Bundle heart(String statuMsg, int statuCode) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "heart");
        bundle.putString("statuMsg", statuMsg);
        bundle.putString("statuCode", String.valueOf(statuCode));
        bundle.putString("imei", VersionUtil.getIMEI());
        bundle.putString("version", VersionUtil.getVersionName(BaseApplication.getContext()));

        return bundle;
    }

    public static Bundle cfg() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "cfg");

        return bundle;
    }

    public static Bundle chargeCfg() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "chargeCfg");

        return bundle;
    }


    /**
     * This overload omits the promoCode and invoiceQrCode keys entirely instead of sending them
     * empty.
     */
    public static Bundle charge(String cardNo, String plate) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "charge");
        bundle.putString("cardNo", cardNo == null ? "" : cardNo);
        bundle.putString("plate", plate == null ? "" : plate);

        return bundle;
    }


    public static Bundle charge(String cardNo, String plate,String promoCode,String invoiceQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "charge");
        bundle.putString("cardNo", cardNo == null ? "" : cardNo);
        bundle.putString("plate", plate == null ? "" : plate);
        bundle.putString("promoCode", promoCode == null ? "" : promoCode);
        // A null or blank QR code is trimmed to empty and encoded. If encoding throws, the error
        // is only logged and the invoiceQrCode key is left out of the bundle.
        try {
            bundle.putString("invoiceQrCode", URLEncoder.encode(StringUtils.trimToEmpty(invoiceQrCode),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logcat.e("api=charge",e.getMessage());
        }

        return bundle;
    }


    /**
     * Flattens a finished ChargeRecord into string fields. Numbers go through String.valueOf, and
     * remarks are normalized to a JSON string when present.
     */
    public static Bundle chargeResult(ChargeRecord record) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "chargeResult");

        bundle.putString("cardNo", record.getCardNo() == null ? "" : record.getCardNo());
        bundle.putString("plate", record.getPlate() == null ? "" : record.getPlate());
        bundle.putString("carType", String.valueOf(record.getCarType()));
        bundle.putString("chargeType", String.valueOf(record.getChargeType()));
        bundle.putString("inTime", String.valueOf(record.getInTime()));
        bundle.putString("timeLen", String.valueOf(record.getTimeLen()));
        bundle.putString("time", String.valueOf(record.getTime()));
        bundle.putString("amount", String.valueOf(record.getAmount()));
        bundle.putString("needMoney", String.valueOf(record.getNeedMoney()));
        bundle.putString("discoutMoney", String.valueOf(record.getDiscoutMoney()));
        bundle.putString("payedMoney", String.valueOf(record.getPayedMoney()));
        bundle.putString("chargeChannel", String.valueOf(record.getChargeChannel()));
        bundle.putString("createDate", String.valueOf(record.getCreateDate()));
        bundle.putString("paymentstate", String.valueOf(record.getPaymentstate()));
        bundle.putString("givechangestate", String.valueOf(record.getGivechangestate()));
        bundle.putString("changeamount", String.valueOf(record.getChangeamount()));
        // promoCode is filled from the record's discount name and, unlike cardNo and plate, is not
        // null-guarded.
        bundle.putString("promoCode", record.getDiscountName());
        bundle.putString("taxRate",String.valueOf(record.getTaxRate()));
        bundle.putString("taxMoney",String.valueOf(record.getTaxMoney()));
        bundle.putString("rounding",String.valueOf(record.getRounding()));
        // The raw remarks are put first. The block below overwrites them whenever remarks are
        // non-empty.
        bundle.putString("remarks",record.getRemarks());
        // These four keys are sent as constants no matter what the record holds.
        bundle.putString("discountType","0");
        bundle.putString("discountValue","0");
        bundle.putString("businessesID","0");
        bundle.putString("discountName","");
        // taxMode comes from preferences, falling back to 0 when unset.
        bundle.putString("taxMode",String.valueOf(SPUtils.getInstance().getInt("taxMode",0)));
        if(!TextUtils.isEmpty(record.getRemarks())){
            // A parse failure is swallowed and leaves payObj null. That null, or an empty object
            // such as "{}", falls through to the comma-separated handling.
            JSONObject payObj = null;
            try{
                payObj =   JSONObject.parseObject(record.getRemarks());
            }catch (Exception e){
            }
            if(payObj == null || payObj.size() == 0){
                // remarks that are not JSON are comma-separated payment fields
                String[] remarks = record.getRemarks().split(",");
                JSONObject remarksJson = new JSONObject();
                // Three parts, e.g. "x,R1,N1", give PAY_TYPE QRCode, REFNUM R1 and RRN N1. The
                // first part is ignored in this case.
                if(remarks.length ==3){
                    remarksJson.put("PAY_TYPE","QRCode");
                    remarksJson.put("REFNUM",remarks[1]);
                    remarksJson.put("RRN",remarks[2]);
                }
                // Four or more parts are read as card-style payments. For example,
                // "20,A9,S7,R5,I3" gives PAY_TYPE MASTER, APPR_CODE A9, STAN S7, RRN R5, and then
                // INVNO I3 below.
                if(remarks.length > 3){
                    String payChanel = "";
                    // A first part matching none of these codes leaves PAY_TYPE as an empty string
                    // rather than failing.
                    if("16".equalsIgnoreCase(remarks[0]) || "17".equalsIgnoreCase(remarks[0])){
                        payChanel = "VISA";
                    }else if("20".equalsIgnoreCase(remarks[0]) || "21".equalsIgnoreCase(remarks[0])){
                        payChanel = "MASTER";
                    }else if("81".equalsIgnoreCase(remarks[0])){
                        payChanel = "MYDEBIT";
                    }else if("B1".equalsIgnoreCase(remarks[0])){
                        payChanel = "TNG";
                    }
                    // MASK_PAN is taken from the record's car brand field, not from the remarks.
                    remarksJson.put("MASK_PAN",record.getCarBrand());
                    remarksJson.put("PAY_TYPE",payChanel);
                    remarksJson.put("APPR_CODE",remarks[1]);
                    remarksJson.put("STAN",remarks[2]);
                    remarksJson.put("RRN",remarks[3]);
                }
                //invoice
                if(remarks.length > 4){
                    remarksJson.put("INVNO",remarks[4]);
                }
                bundle.putString("remarks",remarksJson.toJSONString());
            }else{
                // Remarks that are already a non-empty JSON object are re-serialized as parsed.
                bundle.putString("remarks",payObj.toJSONString());
            }
        }
        bundle.putString("chargeMode",record.getChargeMode());
        bundle.putString("payChannel",String.valueOf(record.getPayChannel()));
        // taxType stays 0 only when the stored currency_symbol equals Currency.PEN's code; any
        // other value, including the default 0 when that differs from PEN's code, gives 1.
        int taxType = 0;
        int currencySymbol = SPUtils.getInstance().getInt("currency_symbol", 0);
        if (currencySymbol != Currency.PEN.code()) {
            taxType = 1;
        }
        bundle.putString("taxType",String.valueOf(taxType));

        return bundle;
    }

    /**
     * orderID is sent under the key orderNo. taxLen comes from preferences with default 0, and a
     * null taxData becomes empty.
     */
    public static Bundle updateTax(long orderID, long taxNo, String taxPrefix, String taxData) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "updateTax");
        bundle.putString("orderNo", String.valueOf(orderID));//单号
        bundle.putString("taxNo", String.valueOf(taxNo));
        bundle.putString("taxPrefix", taxPrefix);
        bundle.putString("taxLen", String.valueOf(SPUtils.getInstance().getInt("taxLen", 0)));
        bundle.putString("taxInfo", taxData == null ? "" : taxData);

        return bundle;
    }

    public static Bundle cardInfo(String cardNo, String plate) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "cardInfo");
        bundle.putString("cardNo", cardNo == null ? "" : cardNo);
        bundle.putString("plate", plate == null ? "" : plate);

        return bundle;
    }

    /**
     * Several keys differ from the record's getters: payAmount carries payed money, changeAmount
     * the real change, and needChangeAmount the change that should have been given.
     */
    public static Bundle rechargeResult(RechargeRecord record) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "rechargeResult");
        bundle.putString("cardNo", record.getCardNo() == null ? "" : record.getCardNo());
        bundle.putString("plate", record.getPlate() == null ? "" : record.getPlate());
        bundle.putString("carType", String.valueOf(record.getCarType()));
        bundle.putString("chargeType", String.valueOf(record.getChargeType()));
        bundle.putString("validStartDate", String.valueOf(record.getValidStartDate()));
        bundle.putString("validEndDate", String.valueOf(record.getValidEndDate()));
        bundle.putString("time", String.valueOf(record.getTime()));
        bundle.putString("payAmount", String.valueOf(record.getPayedMoney()));
        bundle.putString("needMoney", String.valueOf(record.getNeedMoney()));
        bundle.putString("chargeChannel", String.valueOf(record.getChargeChannel()));
        bundle.putString("paymentState",String.valueOf(record.getPaymentstate()));
        bundle.putString("changeState",String.valueOf(record.getGivechangestate()));
        bundle.putString("changeAmount",String.valueOf(record.getRealchangeamount()));
        bundle.putString("needChangeAmount",String.valueOf(record.getShouldchangeamount()));
        return bundle;
    }



    public static Bundle findCar(String cardNo, String plate) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "findCar");
        bundle.putString("cardNo", cardNo == null ? "" : cardNo);
        bundle.putString("plate", plate == null ? "" : plate);

        return bundle;
    }

    public static Bundle log(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "log");
        bundle.putString("content", content);

        return bundle;
    }

    public static Bundle cashDetail(int type, String content) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "cashDetail");
        bundle.putString("type", String.valueOf(type));
        bundle.putString("content", content);

        return bundle;
    }

    /**
     * deviceName comes from preferences, defaulting to "Selfpay Station". operator and content are
     * passed through without null-guarding.
     */
    public static Bundle cashOpt(CashOptRecord record){
        Bundle bundle = new Bundle();
        bundle.putString("action", "cashOpt");
        bundle.putString("deviceName", SPUtils.getInstance().getString("deviceName", "Selfpay Station"));
        bundle.putString("operator", record.getOperator());
        bundle.putString("time", String.valueOf(record.getTime()));
        bundle.putString("type", String.valueOf(record.getType()));
        bundle.putString("opt", String.valueOf(record.getOpt()));
        bundle.putString("count", String.valueOf(record.getCount()));
        bundle.putString("amount", String.valueOf(record.getAmount()));
        bundle.putString("content", record.getContent());

        return bundle;
    }


    /**
     * Unlike the Bundle overload, this returns a JSONObject with only the IMEI as sn and a fixed
     * type of 7.
     */
    public static JSONObject heart() {
        JSONObject object = new JSONObject();
        object.put("sn", VersionUtil.getIMEI());
        object.put("type",7);

        return object;
    }




    public static Bundle findChangeBean(String orderNo) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "findChangeBean");
        bundle.putString("orderNo", orderNo == null ? "" : orderNo);

        return bundle;
    }

    /**
     * The double is stringified with String.valueOf, so 2.5 is sent as "2.5" and 3 as "3.0".
     */
    public static Bundle changeResult(String orderNo, double changeAmount) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "changeResult");
        bundle.putString("orderNo", orderNo == null ? "" : orderNo);
        bundle.putString("changeAmount", String.valueOf(changeAmount));

        return bundle;
    }



    /**
     * Sends the same fields as the four-argument charge, with the same null and QR-code handling,
     * but under the validate action.
     */
    public static Bundle validate(String plate, String cardNo,String promoCode,String invoiceQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "validate");
        bundle.putString("plate", plate == null ? "" : plate);
        bundle.putString("cardNo", cardNo == null ? "" : cardNo);
        bundle.putString("promoCode", promoCode == null ? "" : promoCode);
        try {
            bundle.putString("invoiceQrCode", URLEncoder.encode(StringUtils.trimToEmpty(invoiceQrCode),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logcat.e("api=validate",e.getMessage());
        }

        return bundle;
    }

    /**
     * Only the promo code and encoded QR code are sent. An encoding failure is logged and omits
     * invoiceQrCode.
     */
    public static Bundle checkPromoCode(String promoCode, String invoiceQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("action", "checkPromoCode");
        bundle.putString("promoCode", promoCode == null ? "" : promoCode);
        try {
            bundle.putString("invoiceQrCode", URLEncoder.encode(StringUtils.trimToEmpty(invoiceQrCode),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logcat.e("api=checkPromoCode",e.getMessage());
        }

        return bundle;
    }

}
