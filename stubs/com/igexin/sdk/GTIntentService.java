/*
 * Routes each start intent by its event name to one abstract callback, reading the value under
 * "data" with the type that callback takes. A null intent, a missing event or an unknown event
 * calls nothing. Each start then stops the service for that start id and asks not to be restarted.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Stand-in for the Getui SDK's GTIntentService (the SDK is served by no registry here): the base
 * of the app's push service. The push side starts it with an intent naming the event
 * (EXTRA_EVENT) and its value (EXTRA_DATA), and it hands them to the callback.
 */
public abstract class GTIntentService extends Service {
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_DATA = "data";
    public static final String EVENT_SERVICE_PID = "service_pid";
    public static final String EVENT_CLIENT_ID = "client_id";
    public static final String EVENT_MESSAGE_DATA = "message_data";
    public static final String EVENT_ONLINE_STATE = "online_state";
    public static final String EVENT_COMMAND_RESULT = "command_result";
    public static final String EVENT_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String EVENT_NOTIFICATION_CLICKED = "notification_clicked";

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage message);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String event = intent == null ? null : intent.getStringExtra(EXTRA_EVENT);
        if (EVENT_SERVICE_PID.equals(event)) {
            onReceiveServicePid(this, intent.getIntExtra(EXTRA_DATA, 0));
        } else if (EVENT_CLIENT_ID.equals(event)) {
            onReceiveClientId(this, intent.getStringExtra(EXTRA_DATA));
        } else if (EVENT_MESSAGE_DATA.equals(event)) {
            onReceiveMessageData(this, (GTTransmitMessage) intent.getSerializableExtra(EXTRA_DATA));
        } else if (EVENT_ONLINE_STATE.equals(event)) {
            onReceiveOnlineState(this, intent.getBooleanExtra(EXTRA_DATA, false));
        } else if (EVENT_COMMAND_RESULT.equals(event)) {
            onReceiveCommandResult(this, (GTCmdMessage) intent.getSerializableExtra(EXTRA_DATA));
        } else if (EVENT_NOTIFICATION_ARRIVED.equals(event)) {
            onNotificationMessageArrived(this, (GTNotificationMessage) intent.getSerializableExtra(EXTRA_DATA));
        } else if (EVENT_NOTIFICATION_CLICKED.equals(event)) {
            onNotificationMessageClicked(this, (GTNotificationMessage) intent.getSerializableExtra(EXTRA_DATA));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
