/*
 * Handles the login response by saving the returned token and deriving the tax rate, the
 * tax-inclusion flag and the currency symbol from the company block into SPUtils, where the
 * heartbeat listener reads the token back for tariff requests. Any exception is printed and
 * swallowed, so settings written before it are kept.
 */
package com.aldezo.selfpay.http.timetec;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

public class TimeTecLoginResponeListener extends BaseServiceHttpListener<JSONObject> {

    @Override
    public void onStart() {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onFail() {
        Logcat.i("BaseHttpListener","onFail");
    }

    @Override
    public void onSuccess(JSONObject respon) {
        try {
            if (respon != null) {
                int status = respon.getIntValue("status");
                int msgCode = respon.getIntValue("msgCode");
                if (status == 0 && msgCode == 0) {
                    JSONObject data = respon.getJSONObject("data");
                    if(data == null){
                        return;
                    }else {
                        String token = data.getString("token");
                        // A missing token keeps the previous one rather than erasing it.
                        if (token != null) {
                            SPUtils.getInstance().putString("api_token", token);
                        }
                        JSONObject company = data.getJSONObject("company");
                        if (company != null) {
                            int taxType = company.getIntValue("taxType");
                            float taxPercentage = company.getFloatValue("taxPercentage");
                            // taxType 3 forces a zero rate and leaves doesItIncludeTaxes as it
                            // was; otherwise taxType 1 stores flag 1 and any other value stores 0,
                            // so taxType 2 with taxPercentage 18 gives rate 18 and flag 0. A
                            // missing taxType reads as 0.
                            if(taxType == 3) {
                                SPUtils.getInstance().putFloat("taxRate", 0);
                            }else {
                                SPUtils.getInstance().putFloat("taxRate", taxPercentage);
                                SPUtils.getInstance().putInt("doesItIncludeTaxes", taxType == 1?1:0);
                            }

                            String currencySymbol = company.getString("currencySymbol");
                            SPUtils.getInstance().putString("currency", currencySymbol);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
