/*
 * Callback pair told when an SDK window appears and when it closes.
 */
package com.belsano.helper;

/**
 * 窗口显示与关闭回调
 */
public interface NBWindowResult {
    void onShow();

    void onDismiss();
}
