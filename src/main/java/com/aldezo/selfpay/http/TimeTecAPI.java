/*
 * Holds relative API paths and static builders that turn plain arguments or a ChargeRecord into
 * JSON request bodies. Nothing here sends a request; the builders only assemble JSONObjects. The
 * login, heart and calcLprFare builders copy their arguments into fixed keys. updateTxnPayment
 * maps a charge record to a payment report. It draws the device serial from VersionUtil and tariff
 * and merchant ids from SPUtils settings, and returns null when the record cannot be reported.
 */
package com.aldezo.selfpay.http;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;
import com.aldezo.selfpay.util.VersionUtil;

public class TimeTecAPI {
    public static final String url_login = "/api/authentication/login";
    public static final String url_heart = "/api/apm/updateDeviceStatus";
    public static final String url_calcLprFare = "/api/offstreet/calcLprFare";
    public static final String url_getTariffs = "/api/offstreet/getTariffs";
    public static final String url_updateTxnPayment = "/api/apm/updateTxnPayment";

    public static JSONObject login(String username, String password){
        JSONObject json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        return json;
    }

    public static JSONObject heart(String message, int status, int deviceType, int tariffId){
        JSONObject json = new JSONObject();
        json.put("sn", VersionUtil.getIMEI());
        json.put("status", status);
        json.put("message", message);
        json.put("deviceType", deviceType);
        json.put("tariffId", tariffId);

        return json;
    }

    public static JSONObject calcLprFare(String vehicleNo){
        JSONObject json = new JSONObject();
        json.put("vehicleNo", vehicleNo);

        return json;
    }

    /**
     * Returns null when the record is null or when its extData does not parse to a nonzero long,
     * because that number is sent as transactionId.
     */
    public static JSONObject updateTxnPayment(ChargeRecord record){
        if(record == null){
            return null;
        }
        long extData = 0;
        try{
            // A null or non-numeric extData throws here and is swallowed, which leaves 0 and so
            // leads to the null return below.
            extData = Long.parseLong(record.getExtData());
        }catch(Exception e){

        }

        if(extData == 0){
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("sn", VersionUtil.getIMEI());
        json.put("transactionId", extData);
        json.put("referenceNo", TextUtils.isEmpty(record.getRemarks()) ? "" : record.getRemarks());
        json.put("buildingTariffId", SPUtils.getInstance().getInt("api_tariff_id",0));

        // idType defaults to 101. A non-empty lotNo replaces it only if it parses to one of 1, 3,
        // 4, 11 or 101. For example, "3" gives 3, "7" gives 101, and "abc" stays 101.
        int idType = 101;

        if(TextUtils.isEmpty(record.getLotNo())){
        }else{
            try{
                idType = Integer.parseInt(record.getLotNo());
            }catch(Exception e){

            }
            int[] idTypeArray = {1,3,4,11, 101};
            boolean exist = false;
            for(int i: idTypeArray){
                if(i == idType){
                    exist = true;
                    break;
                }
            }
            if(!exist){
                idType = 101;
            }
        }
        json.put("idType", idType);
        json.put("idNo", TextUtils.isEmpty(record.getCarBrand()) ? "" : record.getCarBrand());
        json.put("mfgNo", "");
        json.put("txnResCode", 0);
        // Falls back to the card number only when the plate is null. An empty plate string is
        // still sent as it is.
        json.put("vehicleNo", record.getPlate() != null ? record.getPlate() : record.getCardNo());
        json.put("merchantDiscAmt", 0);
        json.put("paymentStatus", 0);
        json.put("taxPercentage", record.getTaxRate());
        // The amount before tax is needMoney minus taxMoney, while totalAmount and
        // amountBeforeDiscount are needMoney itself. The needed amount is therefore taken to
        // include tax, with no discount.
        json.put("amountBeforeTax", TextUtils.subtractDouble(record.getNeedMoney(), record.getTaxMoney()));
        json.put("taxAmount", record.getTaxMoney());
        json.put("taxType", record.getTaxType());
        json.put("amountBeforeDiscount", record.getNeedMoney());
        json.put("totalAmount", record.getNeedMoney());
        json.put("parkingDuration", DateUtils.getParkingDuration(record.getInTime(), record.getTime()));
        json.put("paymentDate", DateUtils.format(record.getTime(),"yyyy-MM-dd HH:mm:ss"));

        if(!TextUtils.isEmpty(record.getRemarks())) {
            // String.split drops trailing empty parts, so "a,b,c," counts as 3 fields. With
            // exactly 3 fields they map to schemeId, refNum and rrn. With 4 or more they map to
            // schemeId, apprCode, stan and rrn, and a fifth field becomes invNo. Fewer than 3
            // fields add no scheme fields.
            String[] remarks = record.getRemarks().split(",");
            if (remarks.length == 3) {
                json.put("schemeId", remarks[0]);
                json.put("refNum", remarks[1]);
                json.put("rrn", remarks[2]);
            }
            if (remarks.length > 3) {
                json.put("schemeId", remarks[0]);
                json.put("apprCode", remarks[1]);
                json.put("stan", remarks[2]);
                json.put("rrn", remarks[3]);
            }
            if (remarks.length > 4) {
                json.put("invNo", remarks[4]);
            }
            // The stored merchant and terminal ids are added whenever remarks are non-empty, even
            // if the split yielded no scheme fields.
            json.put("schemeMid", SPUtils.getInstance().getString("api_mid",""));//schemeMid
            json.put("schemeTid", SPUtils.getInstance().getString("api_tid",""));//schemeTid
        }

        return json;
    }

}
