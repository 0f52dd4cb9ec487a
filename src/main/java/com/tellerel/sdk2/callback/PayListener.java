/*
 * Receives the pay outcome, an order string on success or a message on failure.
 */
package com.tellerel.sdk2.callback;

/**
 * 支付结果回调，由接入的游戏实现
 */
public interface PayListener {

    void success(String order);

    void error(String msg);
}
