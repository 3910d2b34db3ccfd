/*
 * Handles the reply to a transaction payment upload and marks the matching local ChargeRecord as
 * uploaded. Each constructor sets only one key, so the record is found by id when the id is above
 * zero and by external data otherwise. A reply with status and msgCode both 0, or with status 400,
 * sets extUploadState to 1 and saves the record. Any other reply only sends a log line and leaves
 * the state unchanged.
 */
package com.aldezo.selfpay.http.timetec;

import com.alibaba.fastjson2.JSONObject;
import com.aldezo.selfpay.db.entity.ChargeRecord;
import com.aldezo.selfpay.db.repo.ChargeRecordRepo;
import com.aldezo.selfpay.http.BaseServiceHttpListener;
import com.aldezo.selfpay.util.Logcat;
import com.aldezo.selfpay.util.TextUtils;

public class UpdateTxnPaymentResponeListener extends BaseServiceHttpListener<JSONObject> {

    private long id;
    private String extData;

    /**
     * Record lookup then goes by id, and extData stays null.
     */
    public UpdateTxnPaymentResponeListener(long id) {
        this.id = id;
    }
    /**
     * Leaves id at 0, so lookup goes by extData, and an empty extData finds no record.
     */
    public UpdateTxnPaymentResponeListener(String extData) {
        this.extData = extData;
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
        Logcat.sendLog("BaseHttpListener","UpdateTxnPayment fail id = " + extData);
    }

    @Override
    public void onSuccess(JSONObject respon) {
        if (respon != null) {
            Logcat.sendLog("BaseHttpListener",respon.toString()+",ext="+extData);
            try {
                int status = respon.getIntValue("status");
                int msgCode = respon.getIntValue("msgCode");
                ChargeRecord cr = null;
                if (id > 0) {
                    cr = ChargeRecordRepo.getInstance().find(id);
                }else if (!TextUtils.isEmpty(extData)) {
                    cr = ChargeRecordRepo.getInstance().findByExtData(extData);
                }
                // If no record matches, or neither key can be used, handling ends here without a
                // log line.
                if (cr == null) return;
                if (status == 0 && msgCode == 0) {
                    Logcat.sendLog("BaseHttpListener","update extUploadState id="+cr.getId()+",ext="+cr.getExtData());
                    cr.setExtUploadState(1);
                    ChargeRecordRepo.getInstance().update(cr);
                } else if (status == 400) {
                    Logcat.sendLog("BaseHttpListener","update extUploadState id="+cr.getId()+",ext="+cr.getExtData());
                    cr.setExtUploadState(1);
                    ChargeRecordRepo.getInstance().update(cr);
                } else {
                    Logcat.sendLog("BaseHttpListener","update extUploadState fail ext=" + extData);
                }
            }catch (Exception e){
                Logcat.e("BaseHttpListener",e.getMessage());
            }
        } else {
            Logcat.sendLog("BaseHttpListener","UpdateTxnPayment respon is null id = " + extData);
        }
    }
}
