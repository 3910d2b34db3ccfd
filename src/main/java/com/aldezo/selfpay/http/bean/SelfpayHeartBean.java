/*
 * Carries one heartbeat message: a time value, a time-zone value and two int fields named for
 * downloads, with getters, setters and a toString that prints all four.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示心跳消息
public class SelfpayHeartBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long time;
    /**
     * Typed float, so fractional values survive; for example 5.5 stays 5.5 instead of being cut to
     * 5.
     */
    private float timeZone;

    private int downloadCfg;
    private int downloadChargeCfg;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public int getDownloadCfg() {
        return downloadCfg;
    }

    public void setDownloadCfg(int downloadCfg) {
        this.downloadCfg = downloadCfg;
    }

    public int getDownloadChargeCfg() {
        return downloadChargeCfg;
    }

    public void setDownloadChargeCfg(int downloadChargeCfg) {
        this.downloadChargeCfg = downloadChargeCfg;
    }

    @Override
    public String toString() {
        return "SelfpayHeartBean{" +
                "time=" + time +
                ", timeZone=" + timeZone +
                ", downloadCfg=" + downloadCfg +
                ", downloadChargeCfg=" + downloadChargeCfg +
                '}';
    }
}
