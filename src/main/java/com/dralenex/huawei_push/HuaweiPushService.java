package com.dralenex.huawei_push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * Receives new tokens and messages from HMS and forwards them to the singleton channel, which
 * buffers them if no Flutter listener is attached yet.
 */
public class HuaweiPushService extends HmsMessageService {

    /**
     * HMS creates the service itself, so a public no-argument constructor is needed.
     */
    public HuaweiPushService() {
    }

    @Override
    public void onNewToken(String token) {
        // The token goes straight to the channel; nothing is kept here.
        HuaweiPushChannel.getInstance().sendToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        HuaweiPushChannel.getInstance().sendMessage(remoteMessage);
    }
}
