/*
 * Holds app-wide settings: heartbeat and tariff-broadcast periods, label lists for several setting
 * choices, the API address, and cache directories under device storage. The directory constants
 * are computed once, when the class loads.
 */
package com.aldezo.selfpay.util;

import android.os.Environment;

/**
 * 常量存储
 */
public class Constants {

    public static final int API_HEART_PERIOD = 60;//心跳（秒）
    public static final int API_TARIFF_PERIOD = 60;//参数广播收费标准间隔（秒）

    public static final String[] array_lpr_card = {"TICKET+LPR", "CARD+LPR", "ALL", "TICKET ONLY", "CARD ONLY"};
    public static final String[] array_pay_channel = {"ALL", "CASH ONLY", "CASH & CC/DC", "CASH & QRPAY"};
    public static final String[] printer_model = {"T80A", "KP300H-NET", "KP300H-RS"};
    public static final String[] array_enable = {"Disabled", "Enabled"};
    public static final String[] array_enable_validation = {"Disabled", "Page Pay Only", "Page Pay&Home"};
    public static final String[] array_pos_reader = {"PAX(HNL)"};

    public static int CUSTOM = 0;
    public static final String API_URL = "https://pmsapi.example";//API DOMAIN

    //APK安装包缓存
    public static final String APK_CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/aldezo/apk/";
    //日志缓存
    public static final String LOG_CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/aldezo/log/";
    //GLOBAL DATA缓存
    public static final String DATA_CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/aldezo/data/";
    //IMAGE 缓存
    public static final String CACHE_IMAGE_PATH = FileUtils.getStoragePath() + "/aldezo/image/";
    //BANNER服务器路径
    public static final String BANNER_PATH = "/WORK/AUTOPAY/apmpic/";

    /**
     * CUSTOM is not final, but DEFAULT_LAN takes its value only once, at class initialisation. At
     * that point CUSTOM is 0, so DEFAULT_LAN is 0, and later changes to CUSTOM do not move it.
     */
    public static final int DEFAULT_LAN = CUSTOM == 1 ? 4 : 0;

}
