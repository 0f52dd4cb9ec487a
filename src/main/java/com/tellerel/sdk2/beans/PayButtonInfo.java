/*
 * Immutable holder for the text, size, color and callback name of the pay page's top-right button;
 * every field is fixed in the constructor and read only through getters.
 */
package com.tellerel.sdk2.beans;

/**
 * 支付页面中右上角button的配置
 */
public class PayButtonInfo {

    private final String text;
    private final float textSize;
    private final int textColor;
    /**
     * 点击事件回调
     */
    private final String callback;

    public PayButtonInfo(String text, float textSize, int textColor, String callback) {
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.callback = callback;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public String getText() {
        return text;
    }

    public String getCallback() {
        return callback;
    }
}
