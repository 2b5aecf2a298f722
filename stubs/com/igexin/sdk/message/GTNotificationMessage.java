package com.igexin.sdk.message;

/**
 * Stand-in for the Getui SDK's GTNotificationMessage (the SDK is served by no registry here): a
 * notification shown or tapped, filled by the push side.
 */
public class GTNotificationMessage extends GTPushMessage {
    private final String title;
    private final String content;

    public GTNotificationMessage(String messageId, String taskId, String appid, String clientId, String pkgName,
                                 String title, String content) {
        super(messageId, taskId, appid, clientId, pkgName);
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
