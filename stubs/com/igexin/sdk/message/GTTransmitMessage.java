package com.igexin.sdk.message;

/**
 * Stand-in for the Getui SDK's GTTransmitMessage (the SDK is served by no registry here): a
 * transmitted (data) message with its payload bytes, filled by the push side.
 */
public class GTTransmitMessage extends GTPushMessage {
    private final String payloadId;
    private final byte[] payload;

    public GTTransmitMessage(String messageId, String taskId, String appid, String clientId, String pkgName,
                             String payloadId, byte[] payload) {
        super(messageId, taskId, appid, clientId, pkgName);
        this.payloadId = payloadId;
        this.payload = payload;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
