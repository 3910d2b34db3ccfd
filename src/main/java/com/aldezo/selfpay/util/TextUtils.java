/*
 * Static helpers used across the app for input checks, masking, number formatting, encryption and
 * hashing, ID generation, and parsing of vehicle and tax-number data. The validators accept null
 * and return false instead of throwing, while most other helpers need non-null input. The decimal
 * arithmetic helpers pass each double through its String form into BigDecimal, and formatDouble
 * and intArray2DOubleArray build on them. The tax-number helpers read their settings from SPUtils,
 * so their results depend on values stored there beforehand.
 */
package com.aldezo.selfpay.util;

import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.aldezo.selfpay.R;
import com.aldezo.selfpay.bean.VechileBean;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TextUtils {
    /**
     * 验证手机号码格式
     * @param strMobile 电话号码
     * @return true/false
     */
    public static boolean isMobile(String strMobile) {
        // The length check runs before the regex, so null or wrong-length input returns false
        // without matching. The pattern then requires a leading 1 followed by ten more digits.
        if (strMobile != null && strMobile.length() == 11) {
            String regEx = "^(1)\\d{10}$";
            return Pattern.matches(regEx, strMobile);
        }
        return false;
    }

    public static boolean isPostCode(String code) {
        // Accepts exactly six digits; null or any other length gives false.
        if (code != null && code.length() == 6) {
            Pattern pattern = Pattern.compile("^\\d{6}$");
            return pattern.matcher(code).matches();
        }
        return false;
    }

    public static boolean isNumber(String code) {
        if (!isEmpty(code)) {
            // On its own the pattern would also accept an empty string, but isEmpty has already
            // rejected null and empty input, so at least one digit is needed.
            Pattern pattern = Pattern.compile("^[0-9]*$");
            return pattern.matcher(code).matches();
        }
        return false;
    }

    public static boolean isEmail(String email) {
        if (email != null && email.contains("@")) {
            //在字符串里找有没有这样的规则
            Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
            Matcher matcher = p.matcher(email);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证密码
     */
    public static boolean verifyPassword(String password) {
        if (password == null || password.equals("")) {
            return false;
        }
        // The three lookaheads reject a password made up entirely of one of the character classes
        // they name, and the final part requires a total length of 8 to 20 characters.
        String regex = "^(?![A-z]+$)(?!\\d+$)(?![\\W_]+$)^.{8,20}$";
        Matcher matcher = Pattern.compile(regex).matcher(password);
        return matcher.find();
    }

    /**
     * 获取 * 用于身份证等关键信息脱敏
     * @param IdentifyID
     * @return
     */
    public static String getStarIdentifyID(String IdentifyID) {
        // Null and empty input both give "", so callers can display the result directly.
        if (IdentifyID==null||"".equals(IdentifyID)){
            return "";
        }
        // Only 18-character values are masked. The four characters at indexes 10 to 13 become
        // stars, so "ABCDEFGHIJKLMNOPQR" becomes "ABCDEFGHIJ****OPQR". Input of any other length
        // is returned unchanged.
        if(IdentifyID.length()==18){
            StringBuilder stringBuilder = new StringBuilder();
            for(int i =0;i<IdentifyID.length();i++){
                if(i>9 && i < 14){
                    stringBuilder.append("*");
                }else{
                    stringBuilder.append(IdentifyID.charAt(i));
                }
            }
            IdentifyID = stringBuilder.toString();
        }
        return IdentifyID;
    }


    /**
     * 过滤特殊字符 \w中文字符
     * @param input
     * @return
     */
    public static String addressDetailsFilter(String input){
       // Removes every character outside letters, digits, '#', parentheses, space, the CJK range,
       // '_' and '-'. For example, "Room 5, No.3 #2" becomes "Room 5 No3 #2". A null input throws.
       return input.replaceAll("[^a-zA-Z0-9#() \u4e00-\u9fa5_-]","");
    }

    /**
     * 检查特殊字符
     * @param input
     * @return
     */
    public static boolean isAddrFormatError(String input){
        // The whole input must be 3 to 30 allowed characters for the pattern to match, so the
        // method returns true for an error. For example, "ab" is too short and returns true.
        String regex = "^[a-zA-Z0-9#_\\(\\)\\-\\s\u4e00-\u9fa5]{3,30}$";
        Matcher matcher = Pattern.compile(regex).matcher(input); //地址填写错误
        //find是包含，matches是字符串所有字符匹配
        return !matcher.find() ;
    }

    /*
     * AES 加密后转为十六进制，再进行 Base64 编码
     */
    public static String Encrypt(String sSrc, String sKey) throws Exception {
        if (sKey == null) {
            throw new IllegalArgumentException("Argument sKey is null.");
        }

        // A 16-character key gives 16 bytes after ASCII encoding, which is the size of an AES-128
        // key.
        if (sKey.length() != 16) {
            throw new IllegalArgumentException("Argument sKey'length is not 16.");
        }

        byte[] raw = sKey.getBytes("ASCII");

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("UTF-8"));

        // The cipher bytes are first written as lowercase hex, so the Base64 step encodes hex text
        // rather than raw bytes.
        String hexed_Encryptd =ParseByte2HexStr(encrypted);

        String partUrl = new String(Base64.encode(hexed_Encryptd.getBytes("UTF-8"),Base64.DEFAULT));
        // Base64 output may contain '/' and '+'. These are swapped for '.' and '*', so a receiver
        // must map them back before Base64 decoding.
        partUrl = partUrl.replace( '/', '.');
        partUrl = partUrl.replace( '+', '*');

        return partUrl;
    }

    //将返回的字节转为16进制
    public static String ParseByte2HexStr(byte[] buf) {

        StringBuffer sb = new StringBuffer();
        // Masking with 0xFF turns negative bytes into 0 to 255, and single digits get a leading
        // zero. So 0x0A gives "0a" and -1 gives "ff", and the result is always twice as long as
        // buf.
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toLowerCase(Locale.getDefault()));
        }
        return sb.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of input. A null input throws.
     */
    public static String md5(String input) {
        byte[] digest;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digest = digester.digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            int value = b & 0xFF;
            // Values below 16 would give only one hex digit, so a "0" is added to keep every byte
            // at two characters.
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    public static String getCodeForApi(int api) {
        return Build.VERSION.CODENAME;
    }

    private static String BIG_START="<big>";
    private static String HTML_START="<html>";
    private static String HTML_END="</html>";
    private static String BIG_END="</big>";
    private static String FONT_COLOR_START="<font color = \"";
    private static String BRACKET="\">";
    private static String FONT_END="</font>";

    private static void addIndentBlank(StringBuilder sb, int number) {
        for (int i = 0; i < number; i++) {
            sb.append('\t');
        }
    }


    public static boolean isEmpty(String str) {
        return android.text.TextUtils.isEmpty(str);
    }

    /**
     * The name stays outside the font tag, so ("Fee: ", "#FF0000", "5") gives Fee: <font color =
     * "#FF0000">5</font>, and only the value is coloured.
     */
    public static String getHtmlValueText(String name,String color,String value) {
        return name+FONT_COLOR_START+color+BRACKET+value+FONT_END;
    }


    /**
     * 设置尾部文本颜色
     *
     * @param prefixValueString 前缀显示文本
     * @param value 尾部值
     * @param color 尾部值的颜色
     * @return
     */
    public static CharSequence setTextEndColor(String prefixValueString, String value, int color){
        // The colour argument is a resource id resolved through ResourcesUtils.getColor. The span
        // covers the text from the end of the prefix to the end, and being exclusive at both ends,
        // it does not grow over text inserted at its edges.
        String text = prefixValueString+value;
        SpannableString sprdText = new SpannableString(text);
        sprdText.setSpan(new ForegroundColorSpan(ResourcesUtils.getColor(color)), prefixValueString.length(), sprdText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sprdText;
    }

    /**
     * 判断是那个id包含其中
     * @param strIds
     * @return
     */
    public static boolean containsId(String strIds,long id){
        // Splits strIds on commas and compares each part to id. Parts that fail to parse, such as
        // "abc" or " 7" with a space, are skipped by the empty catch. So "3,abc,7" with id 7
        // returns true, and null returns false.
        boolean boolResult =false;
        String[] splitStr = null;
        if (strIds != null){
            splitStr = strIds.split(",");
            if (splitStr != null && splitStr.length > 0){
                for (int i=0; i<splitStr.length; i++){
                    try {
                        if (Long.parseLong(splitStr[i]) == id ){
                            boolResult = true;
                            break;
                        }
                    }catch (Exception e){   }
                }
            }
        }
        return boolResult;
    }

    /**
     * 保留固定长度的小数
     * @param value
     * @param number
     * @return
     */
    public static double formatDouble(double value,int number){
        // Going through String.valueOf makes 2.675 round from the decimal "2.675" rather than its
        // binary expansion. With number 2 and HALF_UP, this gives 2.68.
        BigDecimal big = new BigDecimal(String.valueOf(value));
        big = big.setScale(number, BigDecimal.ROUND_HALF_UP);
        return big.doubleValue();
    }

    /**
     * 保留两位小数
     * 将指定的值转换为0.00类表的字符串类
     * @param value
     * @return
     */
    public static String formatDouble(double value){
        value = formatDouble(value,2);
        // The value is first rounded half-up to two places and then formatted with grouping. So
        // 1234567.891 becomes "1,234,567.89"; the separators follow the default locale.
        DecimalFormat dfs = new DecimalFormat(",##0.00");
        return dfs.format(value);
    }

    /**
     * 如果是整数1 则返回：1.00
     * 保留两位小数
     * 将指定的值转换为0.00类表的字符串类
     * @param value
     * @return
     */
    public static String formatDouble2(double value){
        // There is no grouping and no half-up pre-rounding, so DecimalFormat's own rounding
        // applies; 1 gives "1.00".
        DecimalFormat dfs = new DecimalFormat("##0.00");
        return dfs.format(value);
    }

    /**
     * 保留两位小数
     * 将指定的值转换为0.00类表的字符串类
     * 格式化为0000000000.00
     * @param value
     * @return
     */
    public static String formatDouble3(double value){
        // The integer part is zero-padded to at least ten digits, so 12.5 gives "0000000012.50".
        DecimalFormat dfs = new DecimalFormat("0000000000.00");
        return dfs.format(value);
    }


    /**
     * 解决浮点数加法的精度问题
     * @param value1
     * @param value2
     * @return
     */
    public static double addDouble(double value1, double value2){
        // Building the BigDecimals from strings makes 0.1 + 0.2 return 0.3 instead of
        // 0.30000000000000004. The same approach is used for subtraction and multiplication below.
        BigDecimal big1 = new BigDecimal(String.valueOf(value1));
        BigDecimal big2 = new BigDecimal(String.valueOf(value2));
        return big1.add(big2).doubleValue();

    }

    /**
     * 解决浮点数减法的精度问题
     * @param value1
     * @param value2
     * @return
     */
    public static double subtractDouble(double value1, double value2){
        BigDecimal big1 = new BigDecimal(String.valueOf(value1));
        BigDecimal big2 = new BigDecimal(String.valueOf(value2));
        return big1.subtract(big2).doubleValue();

    }

    /**
     * 解决浮点数乘法的精度问题
     * @param value1
     * @param value2
     * @return
     */
    public static double multiplyDouble(double value1, double value2){
        BigDecimal big1 = new BigDecimal(String.valueOf(value1));
        BigDecimal big2 = new BigDecimal(String.valueOf(value2));
        return big1.multiply(big2).doubleValue();

    }

    /**
     * 解决除法的BUG问题
     * @param value1
     * @param value2
     * @return
     */
    public static double divideDouble(double value1, double value2){
        BigDecimal big1 = new BigDecimal(String.valueOf(value1));
        BigDecimal big2 = new BigDecimal(String.valueOf(value2));
        // DECIMAL128 limits the quotient to 34 significant digits, so non-terminating results such
        // as 1/3 are rounded instead of throwing. A zero divisor still throws ArithmeticException.
        return big1.divide(big2, MathContext.DECIMAL128).doubleValue();
    }

    /**
     * 将int 的数组转换 double 的数组类型。
     * @param intArray int 数组
     * @param num  除以指定的数字
     * @return  double 的数组
     */
    public static double[] intArray2DOubleArray(int[] intArray,int num) {
        double[] data;
        // Null or empty input returns null rather than an empty array. Each element goes through
        // divideDouble, so [150, 25] with num 100 gives [1.5, 0.25].
        if (intArray != null && intArray.length>0){
            data = new double[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                data[i] = divideDouble(intArray[i],num);
            }
        }else {
            data = null;
        }
        return data;
    }

    /**
     * 返回指定长度的UUID
     * @param length
     * @return
     */
    public static String uuid(int length){
        // After the dashes are removed a UUID has 32 hex characters, so length must be between 0
        // and 32 or substring throws.
        String uuid = UUID.randomUUID().toString().replaceAll("-","").substring(0,length);
        return uuid;
    }

    public static String uuidByTime(long time){
        // The pattern gives 14 digits from DateUtils, followed by 6 random hex characters, for a
        // 20-character ID.
        String uuid = DateUtils.format(time,"yyyyMMddHHmmss")+ uuid(6);
        return uuid;
    }

    /**
     * string转byte
     */
    public static byte[] str2BCD(String asc) {
        int len = asc.length();
        int mod = len % 2;
        // An odd length gets a leading '0', so "1A3" is handled as "01A3". Empty input gives an
        // empty array.
        if (mod != 0) {
            asc = "0" + asc;
            len = asc.length();
        }
        byte abt[] = new byte[len];
        if (len >= 2) {
            len = len / 2;
        }
        byte bbt[] = new byte[len];
        abt = asc.getBytes();
        int j, k;
        for (int p = 0; p < asc.length() / 2; p++) {
            // Digits map to 0 to 9. Any other byte is offset from 'a' if it is in 'a' to 'z',
            // otherwise from 'A', and then 10 is added, so 'A' and 'a' both give 10.
            if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
                j = abt[2 * p] - '0';
            } else {
                if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
                    j = abt[2 * p] - 'a';
                } else {
                    j = abt[2 * p] - 'A';
                }
                j += 10;
            }
            if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
                k = abt[2 * p + 1] - '0';
            } else {
                if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
                    k = abt[2 * p + 1] - 'a';
                } else {
                    k = abt[2 * p + 1] - 'A';
                }
                k += 10;
            }
            // Each pair packs into one byte with the high nibble first. "01A3" gives 0x01 and then
            // 10 * 16 + 3 = 163, stored as 0xA3.
            bbt[p] = (byte) (j * 16 + k);
        }
        return bbt;
    }

    /**
     * 通过充值类型（1-VIP 2-月卡 3-储值 4纸票)，获取充值类型的内容
     * @param code
     * @return
     */
    public static String chargeType(int code){
        //充值类型（1-VIP 2-月卡 3-储值 4纸票）
        String desc = "";
        // Codes other than 1 to 4 fall through and return "".
        switch (code) {
            case 1: // VIP充值
                desc = ResourcesUtils.getString(R.string.vip);
                break;
            case 2: // 包月充值
                desc = ResourcesUtils.getString(R.string.monthly);
                break;
            case 3: // 储值充值
                desc = ResourcesUtils.getString(R.string.stored);
                break;
            case 4: // 纸票充值
                desc = ResourcesUtils.getString(R.string.guest);
                break;
        }
        return desc;
    }

    /**
     * 生成税号的时候，补齐位数
     * @param taxNo
     * @return
     */
    public static String parseTaxNo(long taxNo){
        String taxNoStr = "";
        // A tax number of 0 returns "" instead of being padded.
        if (taxNo == 0){
            return taxNoStr;
        }
        taxNoStr = String.valueOf(taxNo);
        // Pads with leading zeros up to the stored "taxLen"; for example, 123 with taxLen 8 gives
        // "00000123". Longer numbers, or a taxLen of 0, leave the string unchanged.
        int taxLen = SPUtils.getInstance().getInt("taxLen",0);
        if (taxLen > 0) {
            while (taxNoStr.length() < taxLen) {
                taxNoStr = "0" + taxNoStr;
            }
        }
        return taxNoStr;
    }

    public static VechileBean parseVechileBaen( String vechileInfo){
        String cardNo = "";
        String vechileNum = "";

        // Input longer than 13 characters is either a number ending in a 13-digit card number or a
        // Base64-encoded JSON vehicle record. Shorter input is used directly as the card number.
        // Null input throws.
        if (vechileInfo.length()>13) {
            //如果字符串长度大于13 为车第持卡人车牌号需要处理
            try {
                // If the last 13 characters parse as a positive number, they are the card number.
                // For example, "ABC0000012345678" gives "0000012345678".
                cardNo = vechileInfo.substring(vechileInfo.length() - 13);
                if (Long.parseLong(cardNo)<=0){
                    cardNo = "";
                }
            }catch (Exception e){
                cardNo = "";
            }
            try {
                // This runs only if the tail was not a positive number. The whole string is then
                // Base64-decoded and parsed into a VechileBean, giving both the card number and
                // the plate. Decode or parse failures are swallowed, leaving both values empty.
                if (isEmpty(cardNo)){
                    String str = new String(com.aldezo.selfpay.util.base64.Base64.decode(vechileInfo));
                    VechileBean vechileBean = JSONObject.parseObject(str,VechileBean.class);
                    if (vechileBean != null){
                        cardNo = vechileBean.getCardNo();
                        vechileNum = vechileBean.getPlate();
                    }
                }
            }catch (Exception e){

            }
        }else {
            cardNo = vechileInfo;
        }
        // The empty check runs before the leading zeros are stripped. So an input such as "000"
        // still returns a bean, with an empty card number.
        if (isEmpty(cardNo)&&isEmpty(vechileNum)){
            return null;
        }
        try {
            if (!isEmpty(cardNo)) {
                // Strips leading zeros, turning "0000012345678" into "12345678".
                while (cardNo.startsWith("0")) {
                    cardNo = cardNo.substring(1);
                }
            }
        }catch (Exception e){}
        return new VechileBean(cardNo,vechileNum);
    }


    /**
     * Returns 0 when ranged tax numbers are unusable. This happens when "taxMode" is not 1, when
     * the range is unset or has max not above min, or when the next number is past the maximum.
     */
    public static long getTaxNo(int invoiceType) {
        int taxNoRangeMode = SPUtils.getInstance().getInt("taxMode", 0);
        long taxNoResult = 0;

        //税号分段
        if (taxNoRangeMode == 1) {
            // Invoice type 1 reads the commercial keys; every other type reads the personal keys.
            if (invoiceType == 1) {
                //        商用发票
                long taxRangeMin = SPUtils.getInstance().getLong("taxRangeMin", 0L);
                long taxRangeMax = SPUtils.getInstance().getLong("taxRangeMax", 0L);
                long taxNo = SPUtils.getInstance().getLong("taxNo", 0L);
                if (taxRangeMin>0&&taxRangeMax>taxRangeMin) {
                    // The stored counter is lifted to the range minimum and used only while it is
                    // within the maximum. With min 1000 and max 1999: taxNo 0 gives 1000, 1500
                    // gives 1500, and 2000 gives 0.
                    long taxNoResult_temp = Math.max(taxNo, taxRangeMin);
                    if (taxNoResult_temp <=taxRangeMax){
                        taxNoResult = taxNoResult_temp;
                    }
                }
            } else {
                //          个人发票
                long taxRangeMin = SPUtils.getInstance().getLong("personalTaxRangeMin", 0L);
                long taxRangeMax = SPUtils.getInstance().getLong("personalTaxRangeMax", 0L);
                long personalTaxNo = SPUtils.getInstance().getLong("personalTaxNo", 0L);
                if (taxRangeMin>0&&taxRangeMax>taxRangeMin){
                    long taxNoResult_temp = Math.max(personalTaxNo, taxRangeMin);
                    if (taxNoResult_temp <=taxRangeMax){
                        taxNoResult = taxNoResult_temp;
                    }
                }
            }
        }
        return taxNoResult;
    }

}
