/*
 * Connects Huawei push taps and channels to Flutter. On engine attach it registers the
 * "huawei_push" method channel and the "huawei_push/event" stream on the shared HuaweiPushChannel.
 * On activity attach it checks the launching intent, and later new intents, for push extras. An
 * intent counts as a push tap when its extras hold a "_push_msgid" string; each extra is then
 * copied into a map and handed to sendActionNotification, which delivers or buffers it. Engine
 * detach ends the event stream.
 */
package com.dralenex.huawei_push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HuaweiPushPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener {

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Covers the app being launched by a tap; the channel buffers the map if Dart has not
        // started listening yet.
        Bundle bundle = binding.getActivity().getIntent().getExtras();
        if (null != bundle) {
            if (bundle.getString("_push_msgid") != null) {
                Set<String> keys = bundle.keySet();
                Map<String, Object> map = new HashMap<>();
                // Every extra is copied as-is, not only the push fields.
                for (String key : keys) {
                    map.put(key, bundle.get(key));
                }
                HuaweiPushChannel.getInstance().sendActionNotification(map);

            }
        }

        // Registered after the launch intent is handled, so later taps on a running activity
        // arrive through onNewIntent.
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // The new activity's binding: taps while it is alive arrive through onNewIntent too.
        binding.addOnNewIntentListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        HuaweiPushChannel.getInstance().setApplicationContext(flutterPluginBinding.getApplicationContext());
        final MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "huawei_push");
        methodChannel.setMethodCallHandler(HuaweiPushChannel.getInstance());

        final EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "huawei_push/event");
        eventChannel.setStreamHandler(HuaweiPushChannel.getInstance());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        HuaweiPushChannel.getInstance().onCancel(null);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        Log.d("HuaweiPushPlugin", "onNewIntent: ");
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            if (bundle.getString("_push_msgid") != null) {
                Set<String> keys = bundle.keySet();
                Map<String, Object> map = new HashMap<>();
                for (String key : keys) {
                    map.put(key, bundle.get(key));
                }
                HuaweiPushChannel.getInstance().sendActionNotification(map);
                // Returns true only for push intents, marking them handled; other intents return
                // false so other listeners can take them.
                return true;
            }
        }
        return false;
    }
}
