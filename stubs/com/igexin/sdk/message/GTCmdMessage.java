package com.igexin.sdk.message;

/**
 * Stand-in for the Getui SDK's GTCmdMessage (the SDK is served by no registry here): the result of
 * a command, which the app's service takes and does not read.
 */
public class GTCmdMessage extends GTPushMessage {

    public GTCmdMessage(String messageId, String taskId, String appid, String clientId, String pkgName) {
        super(messageId, taskId, appid, clientId, pkgName);
    }
}
