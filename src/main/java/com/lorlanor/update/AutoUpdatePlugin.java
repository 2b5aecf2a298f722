/*
 * Flutter plugin serving the "auto_update" method channel, which lets Dart either ask for the
 * Android release string or start an APK update. On attach it keeps the application context and
 * registers itself as the channel handler. A startUpdate call reads apkUrl, title and description,
 * builds an UpdateConfig and passes it to the Updater singleton, which decides whether to
 * download, install or wait. The Dart side gets true as soon as the request is handed off, not
 * when any download ends.
 */
package com.lorlanor.update;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorlanor.update.download.UpdateConfig;
import com.lorlanor.update.download.Updater;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class AutoUpdatePlugin implements FlutterPlugin, MethodCallHandler {

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The application context is kept because downloadApk needs it after this binding call has
        // returned.
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "auto_update");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared; the channel and context fields stay set until a later
        // attach replaces them.
        channel.setMethodCallHandler(null);
    }

    private void downloadApk(String apkUrl, String title, String description){
        UpdateConfig.Builder builder = new UpdateConfig.Builder(context);
        builder.setTitle(title);
        builder.setDescription(description);
        builder.setUrl(apkUrl);
        builder.setScanMedia(true);
        // OR-ing the two flags allows the download over both Wi-Fi and mobile data.
        builder.setNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        UpdateConfig config = builder.build();

        Updater updater = Updater.getInstance();
        // Logging is switched on before each update run.
        updater.setLogEnabled(true);
        updater.update(config);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        Log.v("LoggerUpgrade","---onMethodCall---method=" + call.method);
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        }
        else if (call.method.equals("startUpdate")) {

            // call.argument returns null for a missing key, and these values are passed on
            // unchecked.
            String apkUrl = call.argument("apkUrl");
            String title  = call.argument("title");
            String description  = call.argument("description");

            Log.v("LoggerUpgrade","---onMethodCall---[startUpdate] apkUrl=" + apkUrl + ", title="+title+", description="+description);
            downloadApk(apkUrl,title,description);

            // Success is reported once update() returns, which happens before a queued download
            // has finished.
            result.success(true);
        }
        else {
            result.notImplemented();
        }
    }
}
