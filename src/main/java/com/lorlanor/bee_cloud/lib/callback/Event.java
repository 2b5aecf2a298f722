package com.lorlanor.bee_cloud.lib.callback;

/**
 * 回调事件标签
 */
public interface Event {
}
