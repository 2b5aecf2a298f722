/*
 * Bridges the Getui push SDK to Flutter. SDK callbacks hand tokens, pass-through messages, arrived
 * notifications and clicked notifications to one shared instance. That instance turns each one
 * into a map tagged with a "method" name and posts it to the event stream on the main looper.
 * While no Dart listener is attached, the token waits in a field and messages wait in three lists,
 * and onListen replays them once a sink arrives. The method channel answers only "requestToken",
 * which needs setApplicationContext to have run first. The send methods and the stream callbacks
 * are synchronized on the instance, so buffering and replay cannot interleave.
 */
package com.dralenex.getui_push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetuiPushChannel implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    private static GetuiPushChannel instance = null;
    private Context context = null;
    /**
     * Null whenever no Dart listener is attached; each send method checks it to choose between
     * posting the event and buffering it.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Pending arrived notifications, clicked notifications and pass-through messages, held while
     * eventSink is null and emptied by onListen.
     */
    private ArrayList<GTNotificationMessage> notificationMessages = new ArrayList<GTNotificationMessage>();
    private ArrayList<GTNotificationMessage> actionNotificationMessages = new ArrayList<GTNotificationMessage>();
    private ArrayList<GTTransmitMessage> transmitMessages = new ArrayList<GTTransmitMessage>();

    /**
     * Every event is posted through this main-looper handler, because Flutter event sinks are
     * called on the platform thread whatever thread calls the send methods.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // Token received while no listener was attached
    private String newToken;

    private GetuiPushChannel() {
    }

    /**
     * Lazily creates the one instance shared by the plugin's channels and the push service, so
     * events from either side reach the same sink and buffers.
     */
    static GetuiPushChannel getInstance() {
        if (instance == null) {
            instance = new GetuiPushChannel();
        }
        return instance;
    }

    private void requestToken(MethodChannel.Result result) {
        // Initializes the SDK with the stored application context before reading the client id, so
        // the plugin's attach step must already have set context; the id is returned
        // synchronously.
        PushManager.getInstance().initialize(context);
        String clientid=  PushManager.getInstance().getClientid(context);
        result.success(clientid);
    }


    void setApplicationContext(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void onCancel(Object arguments) {
        eventSink.endOfStream();
        eventSink = null;
    }

    @Override
    public synchronized void onListen(Object arguments, EventChannel.EventSink events) {
        // A second listen replaces the first: the old sink is closed before the new one is stored.
        if (eventSink != null) {
            eventSink.endOfStream();
            eventSink = null;
        }
        // Stored before the replay so the send calls below take the posting path instead of
        // re-buffering what is being drained; the lock is held throughout, and the synchronized
        // send methods re-enter it.
        eventSink = events;
        if (null != newToken) {
            sendToken(newToken);
            newToken = null;
        }

        if (notificationMessages.size() > 0) {
            // Replays from an array copy and then clears the list. Within each kind the arrival
            // order is kept, but the kinds go out in this order: token, notifications,
            // pass-through messages, clicks.
            GTNotificationMessage[] objs = notificationMessages.toArray(new GTNotificationMessage[0]);
            for (GTNotificationMessage message : objs) {
                sendNotification(message);
            }
            notificationMessages.clear();
        }

        if (transmitMessages.size() > 0) {
            GTTransmitMessage[] objs = transmitMessages.toArray(new GTTransmitMessage[0]);
            for (GTTransmitMessage data : objs) {
                // A payload that fails to decode is logged and skipped, and the rest still go out
                // before the list is cleared.
                try {
                    sendMessage(data);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            transmitMessages.clear();
        }

        if (actionNotificationMessages.size() > 0) {
            GTNotificationMessage[] objs = actionNotificationMessages.toArray(new GTNotificationMessage[0]);
            for (GTNotificationMessage data : objs) {
                sendActionNotificationMessages(data);
            }
            actionNotificationMessages.clear();
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "requestToken":
                requestToken(result);
                break;
            default:
                result.notImplemented();
        }
    }


    synchronized void sendToken(String token) {
        // Only the latest token is kept while no listener is attached; a newer one overwrites the
        // older.
        if (null == eventSink) {
            newToken = token;
            return;
        }

        final HashMap<String, Object> remoteMsg = new HashMap<String, Object>();
        remoteMsg.put("method", "onNewToken");
        remoteMsg.put("token", token);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, not when it is posted; after a cancel in
                // between, the event is dropped.
                if (null != eventSink) {
                    eventSink.success(remoteMsg);
                }
            }
        });
    }

    synchronized void sendNotification(GTNotificationMessage message) {
        // While no listener is attached the message is queued, and adding an eleventh empties the
        // whole list. At most ten are held, so eleven arrivals in a row leave zero pending.
        if (null == eventSink) {
            notificationMessages.add(message);
            if (notificationMessages.size() > 10) {
                notificationMessages.clear();
            }
            return;
        }

        // Event shape: "method" names the event for the Dart side and "RemoteMessage" holds the
        // field map, which is filled after being put because the same map object is shared.
        final HashMap<String, Object> remoteMsg = new HashMap<String, Object>();
        remoteMsg.put("method", "onNotificationReceived");

        final HashMap<String, Object> notificationMap = new HashMap<String, Object>();
        remoteMsg.put("RemoteMessage", notificationMap);

        notificationMap.put("message_id", message.getMessageId());
        notificationMap.put("task_id", message.getTaskId());
        notificationMap.put("content", message.getContent());
        notificationMap.put("title", message.getTitle());
        notificationMap.put("app_id", message.getAppid());
        notificationMap.put("client_id", message.getClientId());
        notificationMap.put("package_name", message.getPkgName());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != eventSink) {
                    eventSink.success(remoteMsg);
                }
            }
        });
    }

    synchronized void sendMessage(GTTransmitMessage message) throws UnsupportedEncodingException {
        // Same buffering rule as sendNotification: the eleventh pending message clears the list.
        if (null == eventSink) {
            transmitMessages.add(message);
            if (transmitMessages.size() > 10) {
                transmitMessages.clear();
            }
            return;
        }

        final HashMap<String, Object> remoteMsg = new HashMap<String, Object>();
        remoteMsg.put("method", "onMessageReceived");

        final HashMap<String, Object> messageMap = new HashMap<String, Object>();
        remoteMsg.put("RemoteMessage", messageMap);

        messageMap.put("message_id", message.getMessageId());
        messageMap.put("task_id", message.getTaskId());
        // The payload bytes are decoded as UTF-8; the checked exception from that charset lookup
        // is passed to the caller.
        messageMap.put("payload", new String(message.getPayload(),"UTF-8"));
        messageMap.put("payload_id", message.getPayloadId());
        messageMap.put("app_id", message.getAppid());
        messageMap.put("client_id", message.getClientId());
        messageMap.put("package_name", message.getPkgName());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != eventSink) {
                    eventSink.success(remoteMsg);
                }
            }
        });
    }

    synchronized void sendActionNotificationMessages(GTNotificationMessage message) {
        // Clicked notifications use the same ten-entry buffering rule and the same field map as
        // arrived ones; only the method name differs.
        if (null == eventSink) {
            actionNotificationMessages.add(message);
            if (actionNotificationMessages.size() > 10) {
                actionNotificationMessages.clear();
            }
            return;
        }

        final HashMap<String, Object> remoteMsg = new HashMap<String, Object>();
        remoteMsg.put("method", "onActionNotificationMessages");

        final HashMap<String, Object> notificationMap = new HashMap<String, Object>();
        remoteMsg.put("RemoteMessage", notificationMap);
        notificationMap.put("message_id", message.getMessageId());
        notificationMap.put("task_id", message.getTaskId());
        notificationMap.put("content", message.getContent());
        notificationMap.put("title", message.getTitle());
        notificationMap.put("app_id", message.getAppid());
        notificationMap.put("client_id", message.getClientId());
        notificationMap.put("package_name", message.getPkgName());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != eventSink) {
                    eventSink.success(remoteMsg);
                }
            }
        });
    }
}
