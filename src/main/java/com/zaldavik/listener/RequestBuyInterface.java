/*
 * Callback that receives a single error code when a buy request finishes.
 */
package com.zaldavik.listener;

public interface RequestBuyInterface {
    void handleRequstBuyDone(int errorCode);
}
