package com.aldezo.selfpay.base;

/**
 * BaseViewInit接口，用来规范一个类的方法
 */
public interface BaseViewInit {
    /**
     * 获取TAG
     * @return TAG
     */
    String getTAG();
    /**
     * 初始化跳转数据，主要是intent中携带的数据
     * 方法执行顺序1
     */
    void initData();

    /**
     * 初始化UI控件
     * 方法执行顺序2
     */
    void initView();

    /**
     * 设置属性，例如setText...
     * 方法执行顺序3
     */
    void setView();

    /**
     * 初始化点击等事件监听
     * 方法执行顺序4
     */
    void setListener();

}
