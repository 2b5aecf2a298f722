/*
 * Registers the Getui channels when the Flutter engine attaches. The shared GetuiPushChannel gets
 * the application context and serves both the "getui_push" method channel and the
 * "getui_push/event" stream.
 */
package com.dralenex.getui_push;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class GetuiPushPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Set first so that a "requestToken" call arriving on the new channel finds a context.
        GetuiPushChannel.getInstance().setApplicationContext(flutterPluginBinding.getApplicationContext());

        final EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "getui_push/event");
        eventChannel.setStreamHandler(GetuiPushChannel.getInstance());

        final MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "getui_push");
        methodChannel.setMethodCallHandler(GetuiPushChannel.getInstance());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {

    }
}
