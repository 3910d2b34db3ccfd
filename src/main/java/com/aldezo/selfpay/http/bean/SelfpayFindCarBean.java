/*
 * Holds the list of vehicles found by a search; the list is null until set.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;
import java.util.List;

//表示查车结果
public class SelfpayFindCarBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<SelfpayPresentVehicleBean> data;

    public List<SelfpayPresentVehicleBean> getData() {
        return data;
    }

    public void setData(List<SelfpayPresentVehicleBean> data) {
        this.data = data;
    }
}
