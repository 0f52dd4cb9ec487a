/*
 * Operations the pay page's bridge performs on the pay dialog: opening, closing and retitling
 * pages, restyling the right bar button and reporting a paid order.
 */
package com.tellerel.sdk2.callback;

/**
 * 支付页面通过JS桥对支付弹窗的操作
 */
public interface PayDialogChangeCallback {

    void onOpenWebView(String url);

    void onCloseWebView();

    void onTitleChange(String title);

    void onRightButtonChange(String text, float textSize, int textColor, String callback);

    void onPaySuccess(String order);
}
