package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for HMS Core's HmsMessageService (HMS is served by no registry here): the base of the
 * app's messaging service. HMS starts it with the messaging action
 * (com.huawei.push.action.MESSAGING_EVENT); an intent whose EXTRA_EVENT is
 * EVENT_NEW_TOKEN carries a new token (EXTRA_TOKEN), any other carries a message as its extras.
 */
public class HmsMessageService extends Service {
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_NEW_TOKEN = "new_token";
    public static final String EXTRA_TOKEN = "token";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            if (EVENT_NEW_TOKEN.equals(intent.getStringExtra(EXTRA_EVENT))) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
