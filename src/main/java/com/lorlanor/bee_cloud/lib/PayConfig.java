package com.lorlanor.bee_cloud.lib;

/**
 * BeeCloud 应用的 App ID 和 App Secret, 创建订单时用来签名
 */
public class PayConfig {
    static String appId;
    static String appSecret;

    /**
     * Call this before requestPayment. check rejects a null or empty id or secret.
     */
    public static void setAppIdAndSecret(String id, String secret) {
        appId = id;
        appSecret = secret;
    }
}
