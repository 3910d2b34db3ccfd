/*
 * Wraps one sale result JSON from the card reader bridge so it can be passed on as an event.
 */
package com.aldezo.selfpay.device.creditcard.event;

import com.alibaba.fastjson.JSONObject;

/**
 * Event carrying the sale result JSON that the HNL reader bridge posts to /hnlReader/saleResult.
 */
public class EventHNLReader {
    private JSONObject data;

    public EventHNLReader(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
