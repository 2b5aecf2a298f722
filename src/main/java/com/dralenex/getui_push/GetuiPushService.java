/*
 * Receives Getui SDK callbacks and forwards client ids, pass-through messages, arrived
 * notifications and clicked notifications to the shared GetuiPushChannel, which posts them to Dart
 * or buffers them until a listener attaches. The service-pid, online-state and command-result
 * callbacks are ignored.
 */
package com.dralenex.getui_push;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.io.UnsupportedEncodingException;

public class GetuiPushService extends GTIntentService {

    public GetuiPushService() {
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // The client id reaches Dart as the "onNewToken" event.
        GetuiPushChannel.getInstance().sendToken(clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        try {
            GetuiPushChannel.getInstance().sendMessage(gtTransmitMessage);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
        GetuiPushChannel.getInstance().sendNotification(gtNotificationMessage);
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
        GetuiPushChannel.getInstance().sendActionNotificationMessages(gtNotificationMessage);
    }
}
