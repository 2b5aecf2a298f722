package com.lorlanor.bee_cloud.lib.entity;

/**
 * 支付请求参数
 */
public class BCReqParams {
    /**
     * 支付渠道: 微信 APP 支付, 支付宝 APP 支付
     */
    public enum BCChannelTypes {
        /**
         * Only these two channels exist; a new one has to be added here.
         */
        WX_APP,
        ALI_APP
    }
}
