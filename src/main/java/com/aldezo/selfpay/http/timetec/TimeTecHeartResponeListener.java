/*
 * Handles the heartbeat response and decides whether tariffs must be fetched again or the login
 * repeated. The tariffLastUpdate text of a successful reply is parsed to a time, or 0 when empty,
 * and compared with the time last stored by TimeTecGetTariffsResponeListener. A mismatch starts a
 * GET for the building's tariffs, which carries the new time so that it is saved only once that
 * fetch succeeds. A null response instead triggers a login POST with the stored credentials, and
 * its listener saves the new token.
 */
package com.aldezo.selfpay.http.timetec;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.http.RequestManager;
import com.aldezo.selfpay.http.TimeTecAPI;
import com.aldezo.selfpay.util.DateUtils;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.SPUtils;
import com.aldezo.selfpay.util.TextUtils;

public class TimeTecHeartResponeListener extends BaseServiceHttpListener<JSONObject> {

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
        if (respon != null) {
            int status = respon.getIntValue("status");
            int msgCode = respon.getIntValue("msgCode");
            // A non-zero status or msgCode leads to nothing: no tariff fetch and no login.
            if (status == 0 && msgCode == 0) {
                JSONObject data = respon.getJSONObject("data");
                if(data == null){
                    return;
                }else {
                    String tariffLastUpdate = data.getString("tariffLastUpdate");
                    long updateTime = 0;
                    if (TextUtils.isEmpty(tariffLastUpdate)) {
                        updateTime = 0;
                    } else {
                        updateTime = DateUtils.parse(tariffLastUpdate, "yyyy-MM-dd HH:mm:ss");
                    }
                    long oldUpdateTime = SPUtils.getInstance().getLong("api_tariff_updateTime", 0L);
                    // Both sides default to 0, so an empty tariffLastUpdate with no stored time
                    // yet fetches nothing.
                    if (oldUpdateTime != updateTime) {
                        String endpoint = SPUtils.getInstance().getString("api_url", "https://pmsapi.timetecparking.com");
                        String token = SPUtils.getInstance().getString("api_token", "");
                        String buildingid = SPUtils.getInstance().getString("api_buildingId", "");
                        // Without a building id or a token the fetch is skipped and the stored
                        // time is unchanged, so the same check repeats on a later reply.
                        if (!TextUtils.isEmpty(buildingid) && !TextUtils.isEmpty(token)) {
                            String url = endpoint + TimeTecAPI.url_getTariffs + "/" + buildingid;
                            new RequestManager().doGet(url,token,new TimeTecGetTariffsResponeListener(updateTime));
                        }
                    }
                }
            }
        } else {
            //重新鉴权
            String endpoint = SPUtils.getInstance().getString("api_url", "https://pmsapi.timetecparking.com");
            String username = SPUtils.getInstance().getString("api_username", "");
            String password = SPUtils.getInstance().getString("api_password", "");
            new RequestManager().doPost(endpoint + TimeTecAPI.url_login, TimeTecAPI.login(username,password),"",new TimeTecLoginResponeListener());
        }
    }
}
