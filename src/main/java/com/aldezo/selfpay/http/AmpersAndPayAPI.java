/*
 * Builds the JSON bodies for QR payment transactions (request, query and void) and hashes signing
 * strings with SHA-256. txnRequest derives a reference number from the current time and a per-day
 * sequence kept in SPUtils under "api_payseq", so each call advances that stored counter. Query
 * and void reuse a refNum from an earlier request. getSha256Str returns upper-case hex, and main
 * prints sample hashes and a timestamp.
 */
package com.aldezo.selfpay.http;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AmpersAndPayAPI {
    public static final String PAY_URL = "https://qrpayment.ampersandpay.com/qrpay/services/api/txn";

    public static void main(String[] args) {
        // The signing input is the compact JSON text followed directly by a key string, with no
        // separator.
        String signDataString = "{" +
                "\"mid\":\"82030111\"," +
                "\"tid\":\"20023001\"," +
                "\"refNum\":\"A8203011120023001-2330B26B0-0008\"," +
                "\"txnDt\":\"2023-03-09 11:00:00\"," +
                "\"txnCurrency\":\"MYR\"," +
                "\"txnAmt\":\"0.10\"," +
                "\"txnInfo\":\"ParkingFee\"," +
                "\"pCode\":\"0008\"," +
                "\"qrString\":\"800252297840681187\"" +
                "}key1234567890";
        System.out.println(AmpersAndPayAPI.getSha256Str(signDataString));

        JSONObject jsonObject = AmpersAndPayAPI.txnRequest("82030111", "20023001", 0.1, "qrString", "ParkingFee Testing");
        System.out.println(AmpersAndPayAPI.getSha256Str(jsonObject.toJSONString()));
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        System.out.println(sdf.format(date));
    }

    public static JSONObject txnRequest(String mid, String tid, double txnAmt, String qrString, String txnInfo) {
        JSONObject jsonObject = new JSONObject();
        // refNum = "A" + MID + TID + "-" + yy + hex(month) + hex(day_time) + "-" + seq
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd-HH-mm-ss");
        String dateString = sdf.format(date);
        String[] date_args = dateString.split("-");
        // day*3600*24 + hour*3600 + minute*60 + second
        int day_seconds = Integer.parseInt(date_args[2]) * 3600 * 24 + Integer.parseInt(date_args[3]) * 3600
                + Integer.parseInt(date_args[4]) * 60 + Integer.parseInt(date_args[5]);
        // This is lower-case hex of 5 or 6 digits, so 817200 becomes "c7830".
        String hex_seconds = Integer.toHexString(day_seconds);
        // The year digits come first, then the month as one hex digit (March "3", December "c"),
        // then the seconds, e.g. "23" + "3" + "c7830" = "233c7830".
        String refNumDateString = date_args[0] + Integer.toHexString(Integer.parseInt(date_args[1])) + hex_seconds;

        String payseq = SPUtils.getInstance().getString("api_payseq", "");
        // The counter restarts whenever this yyMMdd key differs from the stored one. For example,
        // stored "230309,4" on 230309 makes seqNum 5 and stores "230309,5"; on any other day
        // seqNum stays 1 and the new key is stored with 1.
        String seqKey = date_args[0] + date_args[1] + date_args[2];
        int seqNum = 1;
        if (!TextUtils.isEmpty(payseq)) {
            String[] payseqArray = payseq.split(",");
            if (seqKey.equalsIgnoreCase(payseqArray[0])) {
                seqNum = Integer.parseInt(payseqArray[1]);
                SPUtils.getInstance().putString("api_payseq", seqKey + "," + (++seqNum));
            } else {
                SPUtils.getInstance().putString("api_payseq", seqKey + ",1");
            }
        } else {
            SPUtils.getInstance().putString("api_payseq", seqKey + ",1");
        }
        jsonObject.put("mid", mid);
        jsonObject.put("tid", tid);
        jsonObject.put("refNum", "A" + mid + tid + "-" + refNumDateString + "-" + getSeq(seqNum));
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        jsonObject.put("txnDt", sdf.format(date));
        jsonObject.put("txnCurrency", SPUtils.getInstance().getString("currency", "MYR"));
        // The amount is sent as text formatted by TextUtils.formatDouble2.
        jsonObject.put("txnAmt", TextUtils.formatDouble2(txnAmt));
        jsonObject.put("txnInfo", txnInfo);
        // This is the same four-digit value as the refNum suffix.
        jsonObject.put("pCode", getSeq(seqNum));
        jsonObject.put("qrString", qrString);
        return jsonObject;
    }

    public static JSONObject txnQuery(String mid, String tid, String refNum) {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("mid", mid);
        jsonObject.put("tid", tid);
        jsonObject.put("refNum", refNum);
        return jsonObject;
    }

    /**
     * The void body carries the current time, the original refNum and the rrn, with a fixed
     * timeout reason.
     */
    public static JSONObject txnVoid(String mid, String tid, String refNum, String rrn) {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("mid", mid);
        jsonObject.put("tid", tid);
        jsonObject.put("txnDt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        jsonObject.put("refNum", refNum);
        jsonObject.put("rrn", rrn);
        jsonObject.put("txnInfo", "Transaction timeout");
        return jsonObject;
    }

    /**
     * Returns "" when hashing throws; otherwise it returns 64 upper-case hex characters.
     */
    public static String getSha256Str(String signDataString) {
        String signString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(signDataString.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            signString = byte2Hex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signString;
    }

    private static String byte2Hex(byte[] dist) {
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (byte b : dist) {
            // Masking with 0xff keeps negative bytes positive, and single digits get a leading
            // zero, e.g. 0x0A becomes "0A".
            tmp = Integer.toHexString(b & 0xff);
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase();
    }

    private static String getSeq(int seq) {
        // Values 1 to 9998 are zero-padded to four digits, e.g. 7 gives "0007"; zero, negatives
        // and 9999 and above all give "9999".
        if (seq <= 0 || seq >= 9999) {
            return "9999";
        }
        return new DecimalFormat("0000").format(seq);
    }
}
