/*
 * Reads and caches the app's version code and name from PackageManager, and supplies device
 * identifiers. Both version getters fill both static fields from a single package lookup, so
 * whichever runs first saves the other a query. getIMEI2 tries telephony and Wi-Fi sources in
 * turn, while getIMEI returns a random 16-character ID that is generated once and kept in SPUtils
 * under "UUID".
 */
package com.aldezo.selfpay.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.UUID;

public class VersionUtil {
	/**
	 * -1 means not yet read; getVersionCode queries again while the value is 0 or less.
	 */
	private static int AppVersionCode = -1;
	private static String AppVersionName = "";
	private static String IMEI = "";
	
	public static int getVersionCode(Context context) {
		// A null context, or a failed lookup, returns the cached value, which is -1 until some
		// call succeeds.
		if ( AppVersionCode <= 0 && context != null ) {
	        try {
	        	PackageManager pm = context.getPackageManager();
				if (pm == null)
					return AppVersionCode;
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null) {
					AppVersionCode= pi.versionCode;
					AppVersionName= pi.versionName;
				}
			} catch (Exception e) {
			}
		}
		
		return AppVersionCode;
	}
	
	public static String getVersionName(Context context) {
		// An empty name triggers the lookup, which also sets AppVersionCode.
		if ( "".equals( AppVersionName ) && context != null ) {
	        try {
	        	PackageManager pm = context.getPackageManager();
				if (pm == null)
					return AppVersionName;
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				if (pi != null) {
					AppVersionCode= pi.versionCode;
					AppVersionName= pi.versionName;
				}
			} catch (Exception e) {
			}
		}
		
		return AppVersionName;
	}
	
	public static String getIMEI2(Context context) {
		if ( "".equals(IMEI) && context != null ) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
				// Below API 21 getDeviceId is called directly; newer levels look up getImei by
				// reflection. When both give nothing, the SIM serial and then the Wi-Fi MAC
				// address are tried. An exception at any step, or a null service, ends the chain
				// and returns "none".
				if ( Build.VERSION.SDK_INT < 21 ) {
					IMEI = telephonyManager.getDeviceId();
				} else {
					Method method = telephonyManager.getClass().getMethod("getImei");
					IMEI = (String) method.invoke(telephonyManager);
				}
				if ( !TextUtils.isEmpty(IMEI) )
					return IMEI;
				IMEI = telephonyManager.getSimSerialNumber();
				if ( !TextUtils.isEmpty(IMEI) )
					return IMEI;
				IMEI = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
				if ( !TextUtils.isEmpty(IMEI) )
					return IMEI;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "none";
		}
		
		return IMEI;
	}
	
	public static String getIMEI() {
		// The stored value is reused on every call, so the ID stays the same until the preference
		// is cleared. The first call stores the first 16 hex characters of a random UUID.
		String imei = SPUtils.getInstance().getString("UUID", null);

		if(imei == null) {
			UUID uuid = UUID.randomUUID();
			imei = uuid.toString().replaceAll("-", "").substring(0, 16);
			SPUtils.getInstance().putString("UUID", imei);
		}
		
		return imei;
	}
}
