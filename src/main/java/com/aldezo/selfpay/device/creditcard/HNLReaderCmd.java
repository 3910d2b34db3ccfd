/*
 * Builds a card reader's sale request frame and parses the reply into JSON. saleData lays out a
 * fixed body: the terminal number, type bytes, function 20 and an amount field ending in 0x1C. It
 * then wraps the body in STX, a two-byte length, ETX and an XOR check byte. saleRespon checks the
 * reply's header and keeps its two-character response code. It then splits the fields after index
 * 21 at each 0x1C separator, renames known field ids through parseKey, and drops the text, date
 * and time fields.
 */
package com.aldezo.selfpay.device.creditcard;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class HNLReaderCmd {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte SEPARATOR = 0x1C;//參數之間的分隔符

    //01 授權碼
    private static final String authorization_number_from_host = "01";

    //02 卡片讀取器的文字響應訊息
    private static final String text_response = "02";

    //03 交易日期
    private static final String transaction_date = "03";

    //04 交易時間
    private static final String transaction_time = "04";

    //16 Card acceptor terminal （A Terminal ID）
    private static final String card_acceptor_terminal = "16";

    //30 Masked PAN
    private static final String masked_PAN = "30";

    //40 Amount of transaction (12N)，12位數字
    private static final String amount_of_transaction = "40";

    //65 Receipt number
    private static final String receipt_number = "65";

    //79 Retrieval reference number
    private static final String retrieval_reference_number = "79";

    //00 主機響應碼
    private static final String host_response_code = "00";

    //D2 Card issuer name
    private static final String card_issuer_name = "D2";

    //DC Acquirer name，MERCHANT 商户名称
    private static final String acquirer_Name = "DC";

    /**
     * 組裝消費請求報文：STX + 兩字節長度 + 請求數據 + ETX + LRC
     */
    public static byte[] saleData(double amount) {

        ArrayList<Byte> data = new ArrayList<>();

        ByteUtils.putBytesToList(data, "6000000000".getBytes(StandardCharsets.UTF_8));//終端機號碼

        ByteUtils.putBytesToList(data, (byte) 0x31);//requset type =編碼類型

        ByteUtils.putBytesToList(data, (byte) 0x30);//報文種類

        ByteUtils.putBytesToList(data, "20".getBytes(StandardCharsets.UTF_8));//函數類別：20收單消費

        ByteUtils.putBytesToList(data, (byte) 0x20, (byte) 0x20);//預留

        ByteUtils.putBytesToList(data, (byte) 0x30);//送資料類別

        ByteUtils.putBytesToList(data, SEPARATOR);//分隔符 0X1C

        ByteUtils.putBytesToList(data, amount_of_transaction.getBytes(StandardCharsets.UTF_8));//交易金額參數ID:40

        // Length bytes hold decimal digits written as hex nibbles, so 0x00 0x12 means 12, the
        // number of amount digits. saleRespon reads field lengths the same way.
        ByteUtils.putBytesToList(data, (byte) 0x00, (byte) 0x12);//數據長度:12位數字

        // The (int) cast drops any fraction, so 25.9 is sent as 000000000025. A non-negative int
        // has at most 10 digits, so the field is always exactly 12 bytes.
        ByteUtils.putBytesToList(data, parseInt((int) amount, 12).getBytes(StandardCharsets.UTF_8));//交易金額

        ByteUtils.putBytesToList(data, SEPARATOR);//分隔符 0X1C

        // The body is always 35 bytes (10+1+1+2+2+1+1+2+2+12+1), which is why the frame can use
        // the constant length 0x00 0x35 in the same digit form.
        byte[] requsetData = ByteUtils.arraylistTobytes(data);


        // The list is reused for the outer frame after the body has been copied out of it.
        data.clear();

        //添加起始符
        ByteUtils.putBytesToList(data, STX);
        //添加长度两字节  int high first
        ByteUtils.putBytesToList(data, (byte) 0x00, (byte) 0x35);
        //包里数据
        ByteUtils.putBytesToList(data, requsetData);
        //结束符
        ByteUtils.putBytesToList(data, ETX);
        //LRC校验
        ByteUtils.putBytesToList(data, lrc(ByteUtils.arraylistTobytes(data)));

        return ByteUtils.arraylistTobytes(data);
    }

    public static JSONObject saleRespon(byte[] respons) {

        if (respons == null) {
            return null;
        }

        try {

            // Offsets checked: 0 STX, 3-12 terminal number, 14 coding type, 15-16 function, 17-18
            // response code, 20 separator. Bytes 1-2, 13 and 19 are not checked. Any failed check
            // returns null.
            if (respons[0] != STX) {
                return null;
            }

            //終端機號碼
            if (!"6000000000".equalsIgnoreCase(new String(ByteUtils.subByteArray(respons, 3, 10)))) {
                return null;
            }

            //編碼類型
            if (respons[14] != 0x31) {
                return null;
            }

            //函數類別：20收單消費
            if (!"20".equalsIgnoreCase(new String(ByteUtils.subByteArray(respons, 15, 2)))) {
                return null;
            }

            //Response Code响应代码
            String responseCode = new String(ByteUtils.subByteArray(respons, 17, 2));

            if (respons[20] != SEPARATOR) {
                return null;
            }
            //取得respons數據
            byte[] datas = ByteUtils.subByteArray(respons, 21, respons.length - 23);


            // Fields start at index 21; the last two bytes of the frame (ETX and LRC) are left out.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("response_code", responseCode);

            // idx marks where the current field begins. Bytes after the last separator are never
            // read.
            int idx = 0;
            for (int i = 0; i < datas.length; i++) {
                if (datas[i] == SEPARATOR) {
                    //取出id + 数量+值
                    byte[] data = ByteUtils.subByteArray(datas, idx, i - idx);
                    String key = new String(ByteUtils.subByteArray(data, 0, 2));
                    // Each field is a 2-character id, a 2-byte length written as hex digits, and
                    // the value. Example: "40" 0x00 0x12 "000000001234" 0x1C gives AMOUNT =
                    // 000000001234.
                    int count = Integer.parseInt(ByteUtils.arrayByte2HexString(ByteUtils.subByteArray(data, 2, 2)));
                    String value = new String(ByteUtils.subByteArray(data, 4, count));

                    if (!text_response.equalsIgnoreCase(key) && !transaction_date.equalsIgnoreCase(key) && !transaction_time.equalsIgnoreCase(key)) {//除去文字响应、日期和时间
                        jsonObject.put(parseKey(key), value.trim());
                    }
                    idx = i + 1;
                }
            }

            return jsonObject;

        } catch (Exception e) {
            // A length whose hex text is not a decimal number, or any other exception, ends here,
            // and the method returns null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Left-pads the number with zeros up to len. A longer string, or a len of zero or less, is
     * returned unchanged.
     */
    private static String parseInt(int num, int len) {
        String numStr = String.valueOf(num);

        if (len > 0) {
            while (numStr.length() < len) {
                numStr = "0" + numStr;
            }
        }
        return numStr;

    }

    /**
     * XORs every byte except index 0, so STX is left out while the length, body and ETX are
     * covered. saleData calls it before appending the result.
     */
    private static byte lrc(byte[] bytes) {
        byte lrc = 0x00;
        for (int i = 1; i < bytes.length; i++) {
            lrc ^= bytes[i];
        }

        return lrc;
    }


    /**
     * Maps a two-character field id to its JSON key. An unknown id is used as the key itself.
     * saleRespon filters out the text, date and time ids before calling this, so those branches
     * are not reached from there.
     */
    private static String parseKey(String key) {
        if (host_response_code.equalsIgnoreCase(key)) {
            return "RESULT";
        }

        if (authorization_number_from_host.equalsIgnoreCase(key)) {
            return "APPR_CODE";
        }

        if (text_response.equalsIgnoreCase(key)) {
            return "text_response";
        }

        if (transaction_date.equalsIgnoreCase(key)) {
            return "transaction_date";
        }

        if (transaction_time.equalsIgnoreCase(key)) {
            return "transaction_time";
        }
        if (card_acceptor_terminal.equalsIgnoreCase(key)) {
            return "TERMINAL";
        }

        if (masked_PAN.equalsIgnoreCase(key)) {
            return "MASK_PAN";
        }

        if (amount_of_transaction.equalsIgnoreCase(key)) {
            return "AMOUNT";
        }

        if (receipt_number.equalsIgnoreCase(key)) {
            return "INVNO";
        }

        if (retrieval_reference_number.equalsIgnoreCase(key)) {
            return "RRN";
        }

        if (acquirer_Name.equalsIgnoreCase(key)) {
            return "MERCHANT";
        }

        if (card_issuer_name.equalsIgnoreCase(key)) {
            return "ISSUER";
        }

        return key;
    }

    public static void payAmount(double amount) {
    }
}
