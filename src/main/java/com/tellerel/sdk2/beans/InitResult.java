package com.tellerel.sdk2.beans;

/**
 * 初始化接口返回数据
 */
public class InitResult {
    /**
     * 快速注册开关
     */
    public int quick_reg;

    /**
     * 支付地址
     */
    public String pay_url;

    /**
     * 是否拦截打电话的功能
     * 0表示不开启
     * 其他表示开启
     */
    public int filter_calls;
}
