/*
 * Single-method listener that receives an Event whenever something happens.
 */
package com.lorlanor.bee_cloud.lib.callback;

/**
 * 回调接口
 */
public interface Callback {
    void onEvent(Event data);
}
