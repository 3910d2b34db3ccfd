package com.aldezo.selfpay.base;

/**
 * OnEventable接口，用来规范EventBus事件相关方法
 */
public interface OnEventable {
    /**
     * 是否加入接收EventBus事件
     * @return
     */
    boolean isEventable();

    /**
     * 发送事件
     */
    void postEventData(Object data);


}
