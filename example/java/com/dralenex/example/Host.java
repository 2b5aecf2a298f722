package com.dralenex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.dralenex.app_player_plugin.AppPlayerPlugin;
import com.dralenex.getui_push.GetuiPushPlugin;
import com.dralenex.huawei_push.HuaweiPushPlugin;
import com.dralenex.vsprintlogplugin.VsprintlogpluginPlugin;
import com.dralenex.wechat.WeChatPlugin;
import com.lorlanor.bee_cloud.BeeCloudPlugin;
import com.lorlanor.update.AutoUpdatePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The host's part of a Flutter app that uses the plugins, under Robolectric (the Android host):
 * the app's activity and meta-data, the apps on the device, the engine with the plugin registrant,
 * and Dart's side of the channels.
 */
public class Host {
    /**
     * The activity is built and set up as soon as a Host is made, before any app or meta line.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public FlutterEngine engine;
    /** Where replies and events are printed as they arrive; null prints nothing. */
    private final PrintStream out;
    /**
     * Counts every printed reply, event and no-handler line; settle watches it for change.
     */
    private int arrivals;

    /**
     * The download provider and the embedding key are in place before any line from the calls
     * file.
     */
    public Host(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        // The device's own download provider, which the download manager runs in.
        app("com.android.providers.downloads");
        // A Flutter app's manifest always has meta-data, so the app's bundle is never null.
        meta("flutterEmbedding", "2");
    }

    /** The app's manifest meta-data; set before start(). */
    public void meta(String key, String value) {
        // Both copies of the app's ApplicationInfo get the key: the package manager's and the
        // activity's own. Code reading either one sees the same meta-data.
        ApplicationInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        for (ApplicationInfo each : new ApplicationInfo[] {info, activity.getApplicationInfo()}) {
            if (each.metaData == null) {
                each.metaData = new Bundle();
            }
            each.metaData.putString(key, value);
        }
    }

    /** An app installed on the device; WeChat with the signature its SDK checks. */
    public void app(String packageName) throws ReflectiveOperationException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        if ("com.tencent.mm".equals(packageName)) {
            // Reads the signature the SDK expects by reflection, so the installed package carries
            // exactly that value.
            Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                    .getDeclaredField("WX_APP_SIGNATURE");
            signature.setAccessible(true);
            info.signatures = new Signature[] {new Signature((String) signature.get(null))};
            // The meta-data WeChat's manifest gives the SDK: its API level and its pay entry
            // (the entry's name here is a stand-in).
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION",
                    com.tencent.mm.opensdk.constants.Build.SDK_INT);
            info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                    "com.tencent.mm.PayEntry");
        }
        // The launcher activity and its filter are added only after the package is installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
        if ("com.tencent.mm".equals(packageName)) {
            // WeChat's launcher activity, which openWXApp starts (its name here is a stand-in).
            ComponentName launcher = new ComponentName(packageName, "com.tencent.mm.Launcher");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
    }

    /** The app's plugin registrant: the engine of the app's activity with every plugin added. */
    public FlutterEngine start() {
        // Every call replaces the engine. The plugins are added in this order on each start.
        engine = new FlutterEngine(activity);
        engine.getPlugins().add(new AppPlayerPlugin());
        engine.getPlugins().add(new GetuiPushPlugin());
        engine.getPlugins().add(new HuaweiPushPlugin());
        engine.getPlugins().add(new VsprintlogpluginPlugin());
        engine.getPlugins().add(new WeChatPlugin());
        engine.getPlugins().add(new BeeCloudPlugin());
        engine.getPlugins().add(new AutoUpdatePlugin());
        return engine;
    }

    /** Dart's invokeMethod; the reply once the main looper and background work have settled. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel + " " + method);
        engine.getDartExecutor().invokeMethod(channel, method, arguments, reply);
        // The reply object is returned even if nothing answered. Its toString then reads "no
        // reply".
        settle();
        return reply;
    }

    /** Dart's listen; the events gathered so far, growing as more arrive. */
    public Events listen(String channel, Object arguments) {
        Events events = new Events(channel);
        // A channel with no handler still counts as an arrival, so settle sees it.
        if (!engine.getDartExecutor().listen(channel, arguments, events)) {
            arrive(channel + " listen: no handler");
        }
        settle();
        return events;
    }

    /** Runs the main looper until nothing has arrived for a while (at most five seconds). */
    public void settle() {
        // Stops after 300 ms with no new arrival, or after 5 s in all. An arrival at 1000 ms
        // pushes the earliest end to about 1300 ms.
        long end = System.currentTimeMillis() + 5000;
        long quietSince = System.currentTimeMillis();
        int seen = arrivals;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            // Each round runs the main looper's queued work, then sleeps 10 ms so background
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops settling at once.
                Thread.currentThread().interrupt();
                return;
            }
            if (seen != arrivals) {
                seen = arrivals;
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Synchronized, because replies and events may arrive from several threads and each must be
     * counted.
     */
    private synchronized void arrive(String line) {
        arrivals++;
        if (out != null) {
            out.println(line);
        }
    }

    /** The arguments of a call as Flutter's codec hands them to Java, from JSON text. */
    public static Object decode(String json) throws JSONException {
        // Null, empty or blank text means a call with no arguments.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return fromJson(new JSONTokener(json).nextValue());
    }

    /**
     * JSON objects become HashMaps and arrays become ArrayLists, recursively. JSONObject.NULL
     * becomes null, and other values pass through as parsed. For example, {"a":[1,null]} gives
     * {a=[1, null]}.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** A method call's reply: success with its value, an error, or not implemented. */
    public class Reply implements MethodChannel.Result {
        /**
         * Kind stays null until the first reply; each later reply overwrites it.
         */
        private final String name;
        public String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;

        Reply(String name) {
            this.name = name;
        }

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
            arrive(this.toString());
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            arrive(this.toString());
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
            arrive(this.toString());
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) {
                return name + " -> success " + value;
            }
            if ("error".equals(kind)) {
                return name + " -> error " + code + " " + message + " " + details;
            }
            return name + " -> " + (kind == null ? "no reply" : kind);
        }
    }

    /** What an event channel has sent: each success value, an error as "error CODE MESSAGE", or "endOfStream". */
    public class Events implements EventChannel.EventSink {
        private final String channel;
        public final List<Object> values = new ArrayList<>();

        Events(String channel) {
            this.channel = channel;
        }

        @Override
        public synchronized void success(Object event) {
            values.add(event);
            arrive(channel + " event " + event);
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            // The details are printed but not kept in values.
            values.add("error " + errorCode + " " + errorMessage);
            arrive(channel + " event error " + errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public synchronized void endOfStream() {
            values.add("endOfStream");
            arrive(channel + " endOfStream");
        }
    }
}
