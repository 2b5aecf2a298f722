package com.igexin.sdk.message;

import java.io.Serializable;

/**
 * Stand-in for the Getui SDK's push message (the SDK is served by no registry here): what every
 * message the push side hands to GTIntentService carries.
 */
public class GTPushMessage implements Serializable {
    private final String messageId;
    private final String taskId;
    private final String appid;
    private final String clientId;
    private final String pkgName;

    public GTPushMessage(String messageId, String taskId, String appid, String clientId, String pkgName) {
        this.messageId = messageId;
        this.taskId = taskId;
        this.appid = appid;
        this.clientId = clientId;
        this.pkgName = pkgName;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getAppid() {
        return appid;
    }

    public String getClientId() {
        return clientId;
    }

    public String getPkgName() {
        return pkgName;
    }
}
