package com.aldezo.selfpay.http;

import com.aldezo.selfpay.util.StringUtils;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base class for internal API requests. Each request carries the operation it targets, a generated
 * request id, and a remote device id that is 0 until set.
 */
public abstract class InternalRequestBase implements Serializable {

    /**
     * The id is the last hyphen-separated group of a random UUID, which is 12 hex characters.
     */
    private String requestId = StringUtils.substringAfterLast(UUID.randomUUID().toString(), "-");

    private long remoteDeviceId;

    public abstract InternalApiMethod getRequestMethod();

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public void setRemoteDeviceId(long remoteDeviceId) {
        this.remoteDeviceId = remoteDeviceId;
    }
}
