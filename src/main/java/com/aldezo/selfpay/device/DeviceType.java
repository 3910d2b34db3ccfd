/*
 * Lists the device kinds, each with an integer code and a display label. BaseSerialDevice looks
 * its deviceType up here to log which device opened a port.
 */
package com.aldezo.selfpay.device;

public enum DeviceType {
    UNDEFINED(0, "未定义"), RFM300(1, "RFM300读卡器"), NOTE_MEI(2, "MEI纸币机"), PRINTER_MS(3, "打印机"), SCANNER(4, "扫码器"),
    COIN_RECOGNIZER_ICT(5, "ICT硬币识币器"), COIN_SMART(6, "SMART硬币机"), NOTE_SMART(7, "SMART纸币机"),
    COIN_HOPPER_ICT(8, "ICT硬币找零机"), COIN_CPI(9, "CPI硬币机"),
    POS_READER_HNL(10, "POS读头洪都拉斯"), CARD_DISPENSER(11, "发卡机");
    private Integer code;
    private String content;

    DeviceType(Integer code, String content) {
        this.code = code;
        this.content = content;

    }

    /**
     * Linear search over values(); an unknown code, such as 12, gives null.
     */
    public static DeviceType getCode(int code) {
        for (DeviceType deviceType : values()) {
            if (deviceType.code().intValue() == code) {
                return deviceType;
            }
        }
        return null;
    }

    public Integer code() {
        return code;
    }


    public String content() {
        return content;
    }
}
