/*
 * Bridges Huawei push to Flutter through one shared instance. Incoming remote messages and
 * notification taps are turned into maps tagged with a "method" name and posted on the main looper
 * to the event sink, or else buffered in lists (the token in a field) until onListen replays them.
 * The method channel answers "requestToken", fetched from HMS on a background thread, and
 * "hasHuaweiCore", which combines the device brand, a ROM type guessed from system properties and
 * the EMUI API level. The send methods and stream callbacks are synchronized on the instance, and
 * setApplicationContext must run before either method call.
 */
package com.dralenex.huawei_push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.RemoteMessage;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HuaweiPushChannel implements EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

    private static HuaweiPushChannel instance = null;
    private Context context = null;
    private EventChannel.EventSink eventSink;
    /**
     * Remote messages and tap extras waiting for a listener; unlike the Getui channel's lists,
     * these have no size cap.
     */
    private ArrayList<RemoteMessage> messages = new ArrayList<RemoteMessage>();
    private ArrayList<Map<String,Object>> actionNotification = new ArrayList<Map<String,Object>>();
    //flyme
    private static final String KEY_FLYME_PUBLISH_FALG = "ro.flyme.published";
    /**
     * System property keys that getRomType looks for to tell EMUI, MIUI and Flyme apart. Most are
     * matched by presence alone, but the display-id key is matched by its value containing the
     * Flyme keyword.
     */
    private static final String KEY_FLYME_ICON_FALG = "persist.sys.use.flyme.icon";
    private static final String KEY_FLYME_SETUP_FALG = "ro.meizu.setupwizard.flyme";
    private static final String KEY_FLYME_ID_FALG_KEY = "ro.build.display.id";
    private static final String KEY_FLYME_ID_FALG_VALUE_KEYWORD = "Flyme";

    //miui
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    //emui
    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
    private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // Token received while no listener was attached
    private String newToken;

    private HuaweiPushChannel() {
    }

    static HuaweiPushChannel getInstance() {
        if (instance == null) {
            instance = new HuaweiPushChannel();
        }
        return instance;
    }

    private void requestToken(MethodChannel.Result result) {

        // getToken blocks, so it runs on a fresh thread, and both outcomes are posted back to the
        // main looper so the Result is answered there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Push tokens are asked for with the app's HMS app id and the push scope "HCM".
                    String token = HmsInstanceId.getInstance(context).getToken(getAppId(), "HCM");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(token);
                        }
                    });
                } catch (ApiException e) {
                    // An ApiException is reported to Dart as a successful null token rather than
                    // as an error, so callers must treat null as failure.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * The app's HMS app id, from the manifest meta-data "com.huawei.hms.client.appid"
     * ("appid=..."); null when the app has none.
     */
    private String getAppId() {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String value = metaData == null ? null : metaData.getString("com.huawei.hms.client.appid");
            // Strips the prefix, so "appid=123456" yields "123456"; a value without the prefix
            // comes back unchanged.
            return value == null ? null : value.replace("appid=", "");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    void setApplicationContext(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void onCancel(Object arguments) {
        // Null-guarded, so the extra call from the plugin's engine detach after a normal cancel
        // does nothing.
        if (eventSink != null) {
            eventSink.endOfStream();
            eventSink = null;
        }
    }

    @Override
    public synchronized void onListen(Object arguments, EventChannel.EventSink events) {
        if (eventSink != null) {
            eventSink.endOfStream();
            eventSink = null;
        }
        eventSink = events;
        if (null != newToken) {
            sendToken(newToken);
            newToken = null;
        }

        // The loop bound is read once. Since eventSink is already set, each sendMessage posts
        // rather than appends, so the list cannot grow while it is drained and is cleared
        // afterwards.
        if (messages.size() > 0) {
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                sendMessage(messages.get(i));
            }
            messages.clear();
        }

        // Taps are replayed after messages, each as an "onActionNotification" event, in the order
        // they were buffered.
        if (actionNotification.size()>0){
            int size  = actionNotification.size();
            for (int i=0;i<size;i++){
                sendActionNotification(actionNotification.get(i));
            }
            actionNotification.clear();
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "hasHuaweiCore":
                result.success(hasHuaweiCore());
                break;
            case "requestToken":
                requestToken(result);
                break;
            default:
                result.notImplemented();
        }
    }


    /**
     * Only the latest token is kept while no listener is attached; a newer one overwrites the
     * older.
     */
    synchronized void sendToken(String token) {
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
                if (null != eventSink) {
                    eventSink.success(remoteMsg);
                }
            }
        });
    }
    /**
     * Wraps the tap extras under "ActionNotification"; with no listener the map is queued without
     * any limit.
     */
    synchronized void sendActionNotification(Map<String,Object> map){
        if (null == eventSink){
            actionNotification.add(map);
            return;
        }

        final HashMap<String,Object> notification = new HashMap<String, Object>();
        notification.put("method","onActionNotification");
        notification.put("ActionNotification",map);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != eventSink) {
                    eventSink.success(notification);
                }
            }
        });
    }
    /**
     * Returns whether the message was posted, with false meaning it was buffered for the next
     * onListen; the lock keeps eventSink unchanged between the branch and the return.
     */
    synchronized boolean sendMessage(RemoteMessage remoteMessage) {
        if (null == eventSink) {
            messages.add(remoteMessage);
        } else {
            final HashMap<String, Object> remoteMsg = new HashMap<String, Object>();
            remoteMsg.put("method", "onMessageReceived");

            final HashMap<String, Object> messageMap = new HashMap<String, Object>();
            remoteMsg.put("RemoteMessage", messageMap);

            messageMap.put("collapse_key", remoteMessage.getCollapseKey());
            messageMap.put("from", remoteMessage.getFrom());
            messageMap.put("message_id", remoteMessage.getMessageId());
            messageMap.put("message_type", remoteMessage.getMessageType());
            messageMap.put("original_urgency", remoteMessage.getOriginalUrgency());
            messageMap.put("urgency", remoteMessage.getUrgency());
            messageMap.put("sent_time", remoteMessage.getSentTime());
            messageMap.put("to", remoteMessage.getTo());
            messageMap.put("ttl", remoteMessage.getTtl());
            // Data payload as a map; a message without a notification part still carries an empty
            // "notification" map, built below.
            messageMap.put("data", remoteMessage.getDataOfMap());
            messageMap.put("token", remoteMessage.getToken());

            final HashMap<String, Object> notification = new HashMap<String, Object>();
            messageMap.put("notification", notification);
            RemoteMessage.Notification remoteMessageNotification = remoteMessage.getNotification();
            if (null != remoteMessageNotification) {

                notification.put("body", remoteMessageNotification.getBody());
                notification.put("body_localization_args", remoteMessageNotification.getBodyLocalizationArgs());
                notification.put("body_localization_key", remoteMessageNotification.getBodyLocalizationKey());
                notification.put("channel_id", remoteMessageNotification.getChannelId());
                notification.put("click_action", remoteMessageNotification.getClickAction());
                notification.put("color", remoteMessageNotification.getColor());
                notification.put("icon", remoteMessageNotification.getIcon());
                // Uri fields become strings for the channel codec, and null stays null.
                notification.put("image_url", remoteMessageNotification.getImageUrl() == null ? null : remoteMessageNotification.getImageUrl().toString());
                notification.put("link", remoteMessageNotification.getLink() == null ? null : remoteMessageNotification.getLink().toString());
                notification.put("sound", remoteMessageNotification.getSound());
                notification.put("tag", remoteMessageNotification.getTag());
                notification.put("title", remoteMessageNotification.getTitle());
                notification.put("title_localization_args", remoteMessageNotification.getTitleLocalizationArgs());
                notification.put("title_localization_key", remoteMessageNotification.getTitleLocalizationKey());

                notification.put("badge_number", remoteMessageNotification.getBadgeNumber());
                notification.put("importance", remoteMessageNotification.getImportance());
                notification.put("intent_url", remoteMessageNotification.getIntentUri());
                notification.put("light_settings", remoteMessageNotification.getLightSettings());
                notification.put("notify_id", remoteMessageNotification.getNotifyId());
                notification.put("ticker", remoteMessageNotification.getTicker());
                notification.put("vibrate_config", remoteMessageNotification.getVibrateConfig());
                notification.put("visibility", remoteMessageNotification.getVisibility());
                notification.put("when", remoteMessageNotification.getWhen());


            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != eventSink) {
                        eventSink.success(remoteMsg);
                    }
                }
            });
        }
        return null != eventSink;
    }


    private String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    private int getSDKINT() {
        return android.os.Build.VERSION.SDK_INT;
    }

    private boolean hasHuaweiCore() {
        String mDeviceBrand = getDeviceBrand();
        getSDKINT();
        String emuiApi = getEMUIApi();
        // The level string is parsed as an int, with null or empty treated as 0.
        int emuiInt = (emuiApi != null && !emuiApi.isEmpty()) ? Integer.parseInt(getEMUIApi()) : 0;

        StrategyConfig.ROM_TYPE rom_type = getRomType(context);

        // True only when three things hold: the brand contains HUAWEI or HONOR, or the
        // manufacturer contains HUAWEI, ignoring case; the ROM is EMUI; and the API level exceeds
        // 9. An EMUI Honor device reporting level 10 passes, and one reporting 9 does not.
        if ((mDeviceBrand.toUpperCase().indexOf("HUAWEI") != -1 || mDeviceBrand.toUpperCase().indexOf("HONOR") != -1 || android.os.Build.MANUFACTURER
                .toUpperCase().indexOf("HUAWEI") != -1)
                && rom_type == StrategyConfig.ROM_TYPE.EMUI
                && emuiInt > 9) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the property through reflection on the SystemProperties get(String) method; any
     * failure is logged and, like an empty value, yields "0".
     */
    public String getEMUIApi() {
        Class<?> classType = null;

        String getstring = "0";
        try {
            // 利用反射获取华为厂商智能机的api等级
            classType = Class.forName("android.os.SystemProperties");
            Method getString = classType.getDeclaredMethod("get", new Class<?>[]{String.class});
            getstring = (String) getString.invoke(classType, new Object[]{"ro.build.hw_emui_api_level"});

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getstring == null || getstring.equals("")) {
            getstring = "0";
        }

        return getstring;
    }

    public StrategyConfig.ROM_TYPE getRomType(Context mContext) {
        // Checks run in a fixed order, EMUI keys first, then MIUI, then Flyme, so a device
        // carrying keys of several families is reported as the first family that matches.
        StrategyConfig.ROM_TYPE rom_type = StrategyConfig.ROM_TYPE.OTHER;

        try {
            BuildProperties mBuild = BuildProperties.newInstance();

            //EMUI
            if (mBuild.containsKey(KEY_EMUI_VERSION_CODE)
                    || mBuild.containsKey(KEY_EMUI_API_LEVEL)
                    || mBuild.containsKey(KEY_EMUI_CONFIG_HW_SYS_VERSION)) {
                rom_type = StrategyConfig.ROM_TYPE.EMUI;
            }

            //MIUI
            else if (mBuild.containsKey(KEY_MIUI_VERSION_CODE)
                    || mBuild.containsKey(KEY_MIUI_VERSION_NAME)
                    || mBuild.containsKey(KEY_MIUI_INTERNAL_STORAGE)) {
                rom_type = StrategyConfig.ROM_TYPE.MIUI;
            }

            //Flyme
            else if (mBuild.containsKey(KEY_FLYME_ICON_FALG)
                    || mBuild.containsKey(KEY_FLYME_SETUP_FALG)
                    || mBuild.containsKey(KEY_FLYME_PUBLISH_FALG)) {
                rom_type = StrategyConfig.ROM_TYPE.FLYME;
            } else {
                //other
                if (mBuild.containsKey(KEY_FLYME_ID_FALG_KEY)) {
                    String romName = mBuild.getProperty(KEY_FLYME_ID_FALG_KEY);
                    if (TextUtils.isEmpty(romName)) {
                        rom_type = StrategyConfig.ROM_TYPE.OTHER;
                    } else {
                        if (romName.contains(KEY_FLYME_ID_FALG_VALUE_KEYWORD)) {
                            rom_type = StrategyConfig.ROM_TYPE.FLYME;
                        } else {
                            rom_type = StrategyConfig.ROM_TYPE.OTHER;
                        }
                    }
                } else {
                    rom_type = StrategyConfig.ROM_TYPE.OTHER;
                }
            }

        } catch (final IOException e) {
            // If the build properties cannot be read, SystemPropertiesProxy is asked in the same
            // order, and when none matches the result stays OTHER.
            if (SystemPropertiesProxy.isEMUI(mContext)) {
                rom_type = StrategyConfig.ROM_TYPE.EMUI;
            } else if (SystemPropertiesProxy.isMIUI(mContext)) {
                rom_type = StrategyConfig.ROM_TYPE.MIUI;
            } else if (SystemPropertiesProxy.isFlyme(mContext)) {
                rom_type = StrategyConfig.ROM_TYPE.FLYME;
            }
        }

        return rom_type;
    }
}
