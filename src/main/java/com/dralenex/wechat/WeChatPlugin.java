/*
 * Bridges a Flutter app to the WeChat Android SDK: it reads the app id and secret from manifest
 * meta-data, registers the app with WeChat, and serves the "we_chat_plugin" method channel and the
 * "we_chat_event_plugin" event channel. Method calls such as sendReq, sendResp and pay turn
 * channel maps into SDK requests, using plugin wrapper classes chosen by the map's runtimeType.
 * Intents given to the static handleIntent are decoded by the SDK into calls on weChatHandler,
 * which converts each request or response back into a map and pushes it to the event sink Dart
 * opened with "onReq" or "onResp". onAttachedToEngine must finish its setup first, since it
 * creates api and sets the shared instance.
 */
package com.dralenex.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信 注册插件,登录,分享,支付
 */
public class WeChatPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static final String TAG = "WeChat";

    /**
     * 类对象
     */
    private static WeChatPlugin instance;

    /**
     * 登录结果
     */
    private MethodChannel.Result loginResult;

    /**
     * 支付结果
     */
    private MethodChannel.Result payResult;

    /**
     * IWXAPI 是第三方app和微信通信的 openAPI 接口
     */
    private IWXAPI api;

    /**
     * 微信支付接受结果
     */
    private IWXAPIEventHandler weChatHandler = new IWXAPIEventHandler() {

        /**
         * 微信发送请求到第三方应用时，会回调到该方法
         */
        @Override
        public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
            Log.v(TAG, "android plugin：onReq=" + onReq);
            // Requests are forwarded only once Dart has listened with "onReq"; until then they are
            // logged and dropped. The converter is looked up from the SDK request's class through
            // BaseReq.getBaseReq.
            if (null != onReq) {
                Map<String, Object> data = BaseReq.getBaseReq(baseReq.getClass()).getBaseData(baseReq);
                onReq.success(data);
            }
        }

        /**
         * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
         */
        @Override
        public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {

            int errorCode = baseResp.errCode;

            Log.v(TAG,
                    "android plugin：onResp " + "baseResp=" + baseResp.toString() + ", --------errorCode=" + errorCode
                            + ", type=" + baseResp.getType() + ", openId=" + baseResp.openId + ", class="
                            + baseResp.getClass());

            // The switch only adds a log line showing the auth code for a successful
            // SendAuth.Resp; the denied and cancelled cases do nothing, and every response is
            // still forwarded below whatever its errCode.
            switch (errorCode) {
                case com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_AUTH_DENIED:
                    break;
                case com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL:
                    break;
                case com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK:
                    if (baseResp instanceof SendAuth.Resp) {
                        Log.v(TAG, "android plugin：onResp code=" + ((SendAuth.Resp) baseResp).code);
                    }
                    break;
            }

            if (null != onResp) {
                // PayResp is flattened by hand here, with an exact class match so a subclass takes
                // the generic branch; other response types go through the converter
                // BaseResp.getBaseResp looks up by class.
                if (baseResp.getClass() == PayResp.class) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("errCode", baseResp.errCode);
                    data.put("type", baseResp.getType());
                    data.put("openId", baseResp.openId);
                    data.put("prepayId", ((PayResp) baseResp).prepayId);
                    data.put("returnKey", ((PayResp) baseResp).returnKey);
                    data.put("extData", ((PayResp) baseResp).extData);
                    data.put("errStr", baseResp.errStr);
                    // For a PayResp this gives "PayResp".
                    data.put("runtimeType", baseResp.getClass().getName().replace(
                            "com.tencent.mm.opensdk.modelpay.", ""));
                    Log.v(TAG, "android plugin：onResp map=" + data);
                    onResp.success(data);
                } else {
                    Map<String, Object> data =
                            BaseResp.getBaseResp(baseResp.getClass()).getBaseData(baseResp);
                    Log.v(TAG, "android plugin：onResp data=" + data);
                    onResp.success(data);
                }
            }
        }
    };

    /**
     * 微信申请的第三方登录ToKen AppID
     */
    private String weChatAppId = null;
    /**
     * 微信申请的第三方登录ToKen AppSecret
     */
    private String weChatAppSecret = null;
    /**
     * 支付等响应处理
     */
    private EventChannel.EventSink onReq;
    /**
     * 支付等响应处理
     */
    private EventChannel.EventSink onResp;
    /**
     * Each refresh broadcast from WeChat registers the app again with the cached id, so
     * registration is renewed even after isLogOut unregistered it.
     */
    private BroadcastReceiver weChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG,
                    "android plugin：Receiver " + "AppId=" +
                            weChatAppId);
            // 将第三方应用注册到微信终端
            api.registerApp(weChatAppId);
        }
    };

    /**
     * runtimeType must name a class in this package, for example "SendAuthReq". A missing key
     * becomes the text "null", so the empty check does not catch it and the lookup fails, which
     * returns null.
     */
    private Object dictionaryConvertObject(Map<String, Object> map) {
        String runTimeType = map.get("runtimeType") + "";
        if (TextUtils.isEmpty(runTimeType)) {
            return null;
        }
        try {
            // Reflection needs the named class to have a no-argument constructor; any failure
            // below is printed and ends in null.
            Class clazz = Class.forName("com.dralenex.wechat." + runTimeType);
            return clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The value is cached after the first successful read; meta-data values may carry the
     * "com.dralenex.wechat:" prefix, which is removed.
     */
    private String getWeChatAppId(Context context) {
        if (weChatAppId != null) {
            return weChatAppId;
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null || applicationInfo.metaData == null) {
            return null;
        }
        // Reads the WECHAT_APPID meta-data; for example "com.dralenex.wechat:abc" becomes "abc"
        // below. A null result is not cached, so the next call reads the manifest again.
        weChatAppId = applicationInfo.metaData.getString("WECHAT_APPID");
        if (weChatAppId == null) {
            return null;
        }
        weChatAppId = weChatAppId.replace("com.dralenex.wechat:", "");
        return weChatAppId;
    }

    /**
     * Reads WECHAT_APPSECRET from the application meta-data the same way as getWeChatAppId: cached
     * after the first successful read, null when the package info, meta-data or key is missing,
     * and with any "com.dralenex.wechat:" prefix stripped.
     */
    private String getWeChatAppSecret(Context context) {
        if (weChatAppSecret != null) {
            return weChatAppSecret;
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null || applicationInfo.metaData == null) {
            return null;
        }
        weChatAppSecret = applicationInfo.metaData.getString("WECHAT_APPSECRET");
        if (weChatAppSecret == null) {
            return null;
        }
        weChatAppSecret = weChatAppSecret.replace("com.dralenex.wechat:", "");
        return weChatAppSecret;
    }

    /**
     * Hands an intent to the SDK, which decodes it and calls weChatHandler's onReq or onResp.
     * Nothing happens until onAttachedToEngine has set instance, nor after detach has cleared it.
     */
    public static void handleIntent(Intent intent) {
        if (instance != null) {
            instance.api.handleIntent(intent, instance.weChatHandler);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        // Without both id and secret the plugin stops here: no channel handler is set, api stays
        // null and instance is not set, so Dart calls find no handler and handleIntent ignores
        // intents.
        if (getWeChatAppId(context) == null || getWeChatAppSecret(context) == null) {
            return;
        }
        instance = this;
        Log.v(TAG, "android plugin：onAttached " + "AppId=" + weChatAppId);
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "we_chat_plugin");
        EventChannel onWechatResponseEventChannel =
                new EventChannel(binding.getBinaryMessenger(), "we_chat_event_plugin");
        onWechatResponseEventChannel.setStreamHandler(this);
        methodChannel.setMethodCallHandler(this);
        api = WXAPIFactory.createWXAPI(context, weChatAppId, true);
        api.registerApp(weChatAppId);
        IntentFilter refresh = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // WeChat sends the refresh from its own process, so from Android 13 on the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(weChatReceiver, refresh, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(weChatReceiver, refresh);
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // api is assigned only on the setup path that also registers weChatReceiver, so it tells
        // whether there is a receiver to unregister.
        if (api != null) {
            binding.getApplicationContext().unregisterReceiver(weChatReceiver);
        }
        // Clears the static instance only if it still points to this plugin, so detaching an older
        // engine does not disconnect a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // Only logs; onReq and onResp keep their sinks.
        Log.v(TAG, "android plugin：onCancel arguments");
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.v(TAG, "android plugin：onListen arguments=" + (arguments != null ? arguments.toString() : "null")
                + ", events=" + (events != null ? events.toString() : "null"));
        // The listen argument picks the slot, "onReq" or "onResp"; any other argument leaves both
        // sinks unchanged, and a second listen on the same name replaces the earlier sink.
        if ("onReq".equals(arguments)) {
            onReq = events;
        } else if ("onResp".equals(arguments)) {
            onResp = events;
        }
    }

    /**
     * 方法回调,用于flutter给android调用
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.v(TAG, "android plugin：onMethodCall method=" + call.method);
        // api is not null-checked here; this handler is set on the channel only on the path in
        // onAttachedToEngine that also creates api.
        if ("isWXAppInstalled".equals(call.method)) {
            final boolean isInstall = api.isWXAppInstalled();
            result.success(isInstall);
        } else if ("isWXAppSupportApi".equals(call.method)) {
            int wxSdkVersion = api.getWXAppSupportAPI();
            // Any nonzero SDK level counts as supported; 0 maps to false.
            final boolean supported = wxSdkVersion != 0;
            result.success(supported);
        } else if ("getWXAppInstallUrl".equals(call.method)) {
            result.success(false);
        } else if ("isLogOut".equals(call.method)) {
            // Unregisters the app from WeChat and always reports true; weChatReceiver registers it
            // again on the next refresh broadcast.
            api.unregisterApp();
            result.success(true);
        } else if ("getApiVersion".equals(call.method)) {
            result.success(0);
        } else if ("openWXApp".equals(call.method)) {
            boolean open = api.openWXApp();
            result.success(open);
        } else if ("getAppId".equals(call.method)) {
            result.success(weChatAppId);
        } else if ("getAppSecret".equals(call.method)) {
            result.success(weChatAppSecret);
        } else if ("sendReq".equals(call.method)) {
            sendReq(call.arguments, result);
        } else if ("sendResp".equals(call.method)) {
            sendResp(call.arguments, result);
        } else if ("pay".equals(call.method)) {
            pay(call.arguments, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * 微信支付
     */
    private void pay(Object arguments, MethodChannel.Result result) {
        // Only an exact HashMap passes, which is the map type the Flutter standard codec decodes
        // into; anything else, including null, answers false without contacting WeChat.
        if (arguments != null && arguments.getClass() == HashMap.class) {
            Map<String, Object> argument = (Map<String, Object>) arguments;
            PayReq req = new PayReq();
            req.appId = (String) argument.get("appId");
            req.partnerId = (String) argument.get("partnerId");
            req.prepayId = (String) argument.get("prepayId");
            req.packageValue = (String) argument.get("packageValue");
            req.nonceStr = (String) argument.get("nonceStr");
            // Dart sends the timestamp as an int, so it is cast to Integer and turned into text,
            // e.g. 12345 becomes "12345".
            req.timeStamp = (Integer) argument.get("timeStamp") + "";
            req.sign = (String) argument.get("sign");
            boolean results = api.sendReq(req);
            Log.v(TAG,
                    "android plugin：pay" + " appId=" + req.appId + ", partnerId=" + req.partnerId + ", " +
                            "prepayId=" + req.prepayId + "," +
                            " packageValue=" + req.packageValue + ", nonceStr=" + req.nonceStr + ", timeStamp="
                            + req.timeStamp + ", sign=" + req.sign + ", ---results=" + results);
            // The reported boolean is only whether the SDK accepted the request; the payment
            // outcome arrives later as a PayResp through onResp.
            result.success(results);
        } else {
            result.success(false);
        }
    }

    /**
     * 第三方应用向微信发送请求
     */
    private void sendReq(Object arguments, MethodChannel.Result result) {
        if (arguments != null && arguments.getClass() == HashMap.class) {
            Map<String, Object> argument = (Map) arguments;
            // The map's runtimeType names a plugin wrapper such as SendAuthReq, which is
            // instantiated and then builds the SDK request from the same map; an unknown name
            // gives null and a false reply.
            BaseReq baseReq = (BaseReq) dictionaryConvertObject(argument);
            if (baseReq != null) {
                com.tencent.mm.opensdk.modelbase.BaseReq req = baseReq.getBaseReq(argument);
                result.success(api.sendReq(req));
            } else {
                result.success(false);
            }
        } else {
            result.success(false);
        }
    }

    /**
     * 第三方应用向微信发送响应
     */
    private void sendResp(Object arguments, MethodChannel.Result result) {
        if (arguments != null && arguments.getClass() == HashMap.class) {
            Map<String, Object> argument = (Map) arguments;
            // Same path as sendReq, but the named wrapper must be a BaseResp and builds the SDK
            // response that api.sendResp delivers to WeChat.
            BaseResp baseResp = (BaseResp) dictionaryConvertObject(argument);
            if (baseResp != null) {
                com.tencent.mm.opensdk.modelbase.BaseResp resp = baseResp.getBaseResp(argument);
                result.success(api.sendResp(resp));
            } else {
                result.success(false);
            }
        } else {
            result.success(false);
        }
    }
}
