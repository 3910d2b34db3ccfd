/*
 * Handles the tariff list response that TimeTecHeartResponeListener requests when the server's
 * tariff update time differs from the stored one. On a successful reply it keeps only the first
 * tariff and writes three values to SPUtils: the tariff id, its details as a JSON string, and the
 * update time passed in at construction. The time is stored only here, so after a failed or
 * rejected fetch the old time stays, and a later heartbeat reply with the same server time still
 * differs and starts another fetch.
 */
package com.aldezo.selfpay.http.timetec;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;

public class TimeTecGetTariffsResponeListener extends BaseServiceHttpListener<JSONObject> {

    private long updateTime;

    public TimeTecGetTariffsResponeListener(long updateTime) {
        this.updateTime = updateTime;
    }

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
                // getIntValue yields 0 for a missing key, so a reply with neither status nor
                // msgCode counts as success.
                int status = respon.getIntValue("status");
                int msgCode = respon.getIntValue("msgCode");
                if (status == 0 && msgCode == 0) {
                    JSONArray data = respon.getJSONArray("data");
                    if (data != null && data.size() != 0) {
                        JSONObject tariff = data.getJSONObject(0);
                        if(tariff == null){
                            return;
                        }else {
                            int tariffId = tariff.getIntValue("id");
                            // Converted before anything is written: a tariff without details
                            // throws here and leaves time, id and details as they were.
                            String tariffDetails = tariff.getJSONArray("tariffDetails").toString();
                            SPUtils.getInstance().putLong("api_tariff_updateTime",updateTime);
                            SPUtils.getInstance().putInt("api_tariff_id",tariffId);
                            SPUtils.getInstance().putString("api_tariff",tariffDetails);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
