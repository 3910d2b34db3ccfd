/*
 * getIdentifier searches this app's package by name at run time and returns 0 when no string has
 * that name, which selects def.
 */
package com.aldezo.selfpay.util;

import android.content.Context;

/**
 * 按名称取字符串资源
 */
public class StringResourceUtil {

    /**
     * 名为 name 的 string 资源，没有时返回 def
     */
    public static String getStringByNameOrDefault(Context context, String name, String def) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : def;
    }
}
