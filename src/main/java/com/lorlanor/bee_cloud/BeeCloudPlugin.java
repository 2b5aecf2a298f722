/*
 * Connects Flutter to a native payment library. On engine attach it reads the app id, the secret
 * and the WeChat app id from manifest meta-data and configures PayConfig. It then registers the
 * "bee_cloud_plugin" method channel and the "bee_cloud_event_plugin" event channel, and
 * initializes WeChat pay. Dart calls reach onMethodCall. A "pay" call builds a Payment.PayParams
 * and hands it, with the current activity and the shared payCallback, to Payment. Every payment
 * outcome, including WeChat being unavailable, becomes a map with errCode, type, errStr and
 * extData, which is posted on the main thread to the event sink stored by onListen.
 */
package com.lorlanor.bee_cloud;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorlanor.bee_cloud.lib.PayConfig;
import com.lorlanor.bee_cloud.lib.Payment;
import com.lorlanor.bee_cloud.lib.callback.Callback;
import com.lorlanor.bee_cloud.lib.callback.Event;
import com.lorlanor.bee_cloud.lib.entity.BCReqParams;
import com.lorlanor.bee_cloud.lib.entity.PayResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves as method handler, stream handler and activity listener, so the fields below
 * are shared by all of these entry points and by payCallback.
 */
public class BeeCloudPlugin implements FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

    /**
     * Set first in onAttachedToEngine. It is used for meta-data reads, package lookups and the
     * main looper that every event post goes through.
     */
    private Context appContext;
    /**
     * Kept current by the four activity callbacks below, and passed to Payment.getInstance when a
     * payment starts.
     */
    private Activity activity;
    /**
     * Assigned only in onListen. Every event path checks it for null and drops the event if no
     * listener has been stored.
     */
    private EventChannel.EventSink eventSink;

    //BeeCloud
    private String beeCloudAppId = null;
    /**
     * Cache for the secret. Null means it has not been read yet or was not found in the manifest.
     */
    private String beeCloudSecret = null;
    /**
     * Null means not read yet. onAttachedToEngine stores "" when the manifest has no value;
     * because "" is not null, later getWechatAppId calls return it without reading meta-data
     * again.
     */
    private String wechatAppId = null;

    /**
     * The channels stay null when onAttachedToEngine returns early, and onDetachedFromEngine uses
     * that as its signal to skip teardown.
     */
    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Replaces any earlier activity, so pay always uses the one attached most recently.
        activity = binding.getActivity();
        Log.v("BeeCloud", "android plugin：onAttachedToActivity mActivity=" + activity);
    }

    @Override
    public void onDetachedFromActivity() {
        // Cleared so a later pay call does not reach a destroyed activity.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // After a configuration change the recreated activity replaces the one cleared by
        // onDetachedFromActivityForConfigChanges.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    /**
     * 从manifest的meta-data中读取微信AppId, 读取后缓存
     */
    private String getWechatAppId(Context context){

        // Returns the cached value, including the "" fallback set in onAttachedToEngine.
        if (wechatAppId != null) {
            return wechatAppId;
        }
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed for appInfo.metaData to hold the manifest meta-data entries.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A lookup failure is only printed, and the method then reports the id as absent.
        if (appInfo == null) return null;

        String idStr = appInfo.metaData.getString("BEECLOUD_WECHAT_APPID");
        if (idStr == null) return null;

        // Strips the "com.lorlanor.bee_cloud:" prefix, so a manifest value of
        // "com.lorlanor.bee_cloud:wx123" is cached as "wx123"; a value without the prefix is used
        // as is.
        wechatAppId = idStr.replace("com.lorlanor.bee_cloud:", "");
        return wechatAppId;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Must be stored before the meta-data checks below, because the getters read the package
        // manager through this context.
        appContext = flutterPluginBinding.getApplicationContext();

        //检查appId,secret
        if (getAppIdFromMetaData(appContext) == null || getSecretFromMetaData(appContext) == null){
            // If either value is missing, no channel is registered, so Dart calls to this plugin
            // get no handler.
            return;
        }

        // The "" fallback gives initWechatPay a non-null id even when the manifest has no WeChat
        // entry.
        if (getWechatAppId(appContext) == null) {
            //如果微信没有正确设置,则把wxApi回调设置为""
            wechatAppId = "";
        }
        // The getters called above have cached beeCloudAppId and beeCloudSecret in the fields, so
        // both are non-null here; the secret is masked in the log.
        Log.v("BeeCloud", "android plugin：onAttached beeCloudAppId="+beeCloudAppId+", beeCloudSecret=***, wechatAppId="+wechatAppId);

        // The channel names must match the ones the Dart side opens.
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "bee_cloud_plugin");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "bee_cloud_event_plugin");
        eventChannel.setStreamHandler(this);

       // App id and secret are set before WeChat init, in that order.
       PayConfig.setAppIdAndSecret(beeCloudAppId, beeCloudSecret);
       // A non-null return means init failed; it is only logged, and the channels stay registered.
       Object error = Payment.initWechatPay(appContext, wechatAppId);
       if (error != null) {
           Log.v("BeeCloud", "android plugin：onAttached wechat init is failed!!!!!!!!!!!!!!!!!!!!!!!!!!!");
       }
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        Log.v("BeeCloud", "android plugin：onListen arguments=" + (o!=null?o.toString():"null") + ", events=" + (eventSink!=null? eventSink.toString():"null"));
        // 只处理onResp, onReq不需要处理
        if(!"onReq".equals(o) && "onResp".equals(o)) {
            this.eventSink = eventSink;
        }
    }

    /**
     * The sink is not cleared here, so later events are still posted to the last one stored.
     */
    @Override
    public void onCancel(Object o) {

    }



    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        Log.v("BeeCloud", "android plugin：onMethodCall method="+call.method);
        // Dispatches on the method name; any name not listed falls through to notImplemented.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if ("getAppId".equals(call.method)) {
            // Returns the cached meta-data value, or null if the manifest has none.
            result.success(getAppIdFromMetaData(appContext));
        } else if ("getSecret".equals(call.method)) {
            result.success(getSecretFromMetaData(appContext));
        } else if ("getWechatAppId".equals(call.method)) {
            result.success(getWechatAppId(appContext));
        } else if ("isWXAppInstalled".equals(call.method)) {
            // Reports true only if WeChat is installed and also supports payment, which is the
            // same test pay uses before choosing the WeChat path.
            boolean isWEchat = Payment.isWechatInstalled() && Payment.isWechatPaySupported();
            result.success(isWEchat);
        } else if ("isAliAppInstalled".equals(call.method)) {
            // True if either package is found on the device.
            boolean isAli = isPackageInstalled(appContext, "com.alipay.security.mobile.authenticator") || isPackageInstalled(appContext, "com.eg.android.AlipayGphone");
            result.success(isAli);
        } else if ("pay".equals(call.method)) {
            Object object = call.arguments;
            // The arguments must be exactly a HashMap; any other type, or null, answers false and
            // starts no payment.
            if (object != null && object.getClass() == HashMap.class) {
                HashMap mapRec = (HashMap) object;
                Log.v("BeeCloud", "android plugin：pay mapRec=" + mapRec);
                // payType 0 selects the WeChat channel and 1 the Alipay channel. Any other value
                // starts nothing, yet still answers true.
                switch ((int) mapRec.get("payType")) {
                    case 0:
                        Map<String, String> optional = new HashMap<String, String>();
                        // The Dart "order" value is passed to the payment library as the optional
                        // "order_id".
                        optional.put("order_id", (String) mapRec.get("order"));
                        //TODO:如果需要其余支付参数,请在这继续设置
                        if (Payment.isWechatInstalled() && Payment.isWechatPaySupported()) {
                            // 创建支付对象
                            Payment.PayParams payReq = new Payment.PayParams();
                            // 设置渠道参数
                            payReq.channelType = BCReqParams.BCChannelTypes.WX_APP;
                            // 商品名称
                            payReq.title = (String) mapRec.get("title");
                            // 支付金额
                            payReq.totalFee = (Integer) mapRec.get("menoy");
                            // 商户自定义订单号
                            payReq.billNum = "ANDROID" + System.currentTimeMillis();
                            // 支付超时时间
                            payReq.billTimeout = 60 * 15;
                            // 可选参数
                            payReq.optional = optional;
                            // 发起支付
                            Payment.getInstance(activity).requestPayment(payReq, payCallback);
                        } else {
                            //未安装微信或微信版本不支持
                            if (eventSink != null) {

                                // Flutter event sinks must be called on the platform main thread,
                                // so the event is posted to the main looper.
                                Handler uiThread = new Handler(appContext.getMainLooper());
                                uiThread.post(new Runnable(){
                                    @Override
                                    public void run() {

                                        @SuppressWarnings("unchecked")

                                                Map m = new HashMap();

                                        // errCode 6 is the "WeChat unavailable" result. It uses
                                        // the same four keys and the same type of 1 as every
                                        // payCallback event.
                                        m.put("errCode", 6);
                                        m.put("type", 1);
                                        m.put("errStr", "未安装");
                                        m.put("extData", "您尚未安装微信或者安装的微信版本不支持");

                                        Log.v("BeeCloud", "android plugin：BC CallBack pay error result map="+m);
                                        eventSink.success(m);

                                    }
                                });
                            }
                        }
                        // If no sink is stored, the unavailable case produces no event at all; the
                        // call still answers true.
                        break;
                    case 1:
                        // Builds the same request as the WeChat case, with the same title, "menoy"
                        // amount, bill number and timeout, but with no installed-app check.
                        Map<String, String> optionals = new HashMap<String, String>();
                        optionals.put("order_id", (String) mapRec.get("order"));
                        // billNum is "ANDROID" followed by the current epoch milliseconds, and
                        // billTimeout is 60*15 = 900.
                        Payment.PayParams payReq = new Payment.PayParams();
                        payReq.channelType = BCReqParams.BCChannelTypes.ALI_APP;
                        payReq.title = (String) mapRec.get("title");
                        payReq.totalFee = (Integer) mapRec.get("menoy");
                        payReq.billNum = "ANDROID" + System.currentTimeMillis();
                        payReq.billTimeout = 60*15;
                        payReq.optional = optionals;

                        // Uses the activity the plugin is attached to now; it is null while
                        // detached.
                        Payment.getInstance(activity).requestPayment(payReq, payCallback);
                        break;
                }

                // True only means a request was handed off or reported. The payment outcome
                // arrives later as an event, not through this result.
                result.success(true);
            } else {
                // Answers false because the arguments were not a HashMap.
                result.success(false);
            }
        }
        else {
            // Unknown method names are reported to Dart as not implemented.
            result.notImplemented();
        }
    }

    // 支付结果回调, 结果通过eventSink发送给Flutter
    Callback payCallback = new Callback() {
        @Override
        public void onEvent(Event e) {
            // Every event delivered to this callback is cast to PayResult. Its result string
            // chooses the errCode: SUCCESS gives 0, CANCEL 1, FAIL 2, UNKNOWN 4, and any other
            // string 5.
            PayResult result = (PayResult) e;

            String state = result.getResult();
            if (state.equals("SUCCESS")) {
                if (eventSink != null) {

                    // Each branch builds its own main-looper handler, so eventSink is always
                    // called on the main thread.
                    Handler uiThread = new Handler(appContext.getMainLooper());
                    uiThread.post(new Runnable(){
                        @Override
                        public void run() {

                            @SuppressWarnings("unchecked")

                                    Map m = new HashMap();

                            // errCode 0 with empty errStr and extData marks success.
                            m.put("errCode", 0);
                            m.put("type", 1);
                            m.put("errStr", "");
                            m.put("extData", "");

                            Log.v("BeeCloud", "android plugin：BC CallBack pay success map="+m);
                            eventSink.success(m);

                        }
                    });
                }
            } else if (state.equals("CANCEL")) {
                if (eventSink != null) {

                    Handler uiThread = new Handler(appContext.getMainLooper());
                    uiThread.post(new Runnable(){
                        @Override
                        public void run() {

                            @SuppressWarnings("unchecked")

                                    Map m = new HashMap();

                            // errCode 1 marks a cancel by the user; extData stays empty.
                            m.put("errCode", 1);
                            m.put("type", 1);
                            m.put("errStr", "用户取消支付");
                            m.put("extData", "");

                            Log.v("BeeCloud", "android plugin：pay cacle result map="+m);
                            eventSink.success(m);

                        }
                    });
                }
            } else if (state.equals("FAIL")) {
                if (eventSink != null) {

                    Handler uiThread = new Handler(appContext.getMainLooper());
                    uiThread.post(new Runnable(){
                        @Override
                        public void run() {

                            @SuppressWarnings("unchecked")

                                    Map m = new HashMap();

                            // errCode 2 marks a failure. Its extData carries the library's
                            // details.
                            m.put("errCode", 2);
                            m.put("type", 1);
                            m.put("errStr", "支付失败");
                            // extData joins the error code, message and detail with " # ". For
                            // example, code 7, message "X" and detail "Y" give "7 # X # Y".
                            m.put("extData", result.getErrCode() + " # " + result.getErrMsg() + " # " + result.getDetailInfo());

                            Log.v("BeeCloud", "android plugin：pay error result map="+m);
                            eventSink.success(m);

                        }
                    });
                }
                // For an Alipay parameter failure a second event, errCode 3, is posted after the
                // errCode 2 one. Both go through the main looper in order, so Dart receives 2 and
                // then 3.
                if (result.getErrMsg().equals("PAY_FACTOR_NOT_SET") && result.getDetailInfo().startsWith("支付宝参数")) {
                    if (eventSink != null) {

                        Handler uiThread = new Handler(appContext.getMainLooper());
                        uiThread.post(new Runnable(){
                            @Override
                            public void run() {

                                @SuppressWarnings("unchecked")

                                        Map m = new HashMap();

                                m.put("errCode", 3);
                                m.put("type", 1);
                                m.put("errStr", "支付失败");
                                m.put("extData", "支付失败：由于支付宝政策原因，故不再提供支付宝支付的测试功能，给您带来的不便，敬请谅解");

                                Log.v("BeeCloud", "android plugin：pay error result map="+m);
                                eventSink.success(m);

                            }
                        });
                    }
                }
            } else if (state.equals("UNKNOWN")) {
                if (eventSink != null) {

                    Handler uiThread = new Handler(appContext.getMainLooper());
                    uiThread.post(new Runnable(){
                        @Override
                        public void run() {

                            @SuppressWarnings("unchecked")

                                    Map m = new HashMap();

                            // errCode 4 covers an unknown order state.
                            m.put("errCode", 4);
                            m.put("type", 1);
                            m.put("errStr", "订单状态未知");
                            m.put("extData", "可能出现在支付宝8000返回状态");

                            Log.v("BeeCloud", "android plugin：pay error result map="+m);
                            eventSink.success(m);

                        }
                    });
                }
            } else {
                if (eventSink != null) {

                    Handler uiThread = new Handler(appContext.getMainLooper());
                    uiThread.post(new Runnable(){
                        @Override
                        public void run() {

                            @SuppressWarnings("unchecked")

                                    Map m = new HashMap();

                            // errCode 5 covers any result string not matched above.
                            m.put("errCode", 5);
                            m.put("type", 1);
                            m.put("errStr", "invalid return");
                            m.put("extData", "其他错误");

                            Log.v("BeeCloud", "android plugin：pay error result map="+m);
                            eventSink.success(m);

                        }
                    });
                }
            }
        }
    };

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // If onAttachedToEngine returned at the metadata check, nothing was set up.
        if (methodChannel == null) {
            return;
        }
        // Detaching both handlers stops the channels from calling into this instance after the
        // engine detaches.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);

        // WeChat is detached before the Payment state is cleared.
        Payment.detachWechat();
        Payment.clear();
    }

    /**
     * 从manifest的meta-data中读取secret, 读取后缓存
     */
    private String getSecretFromMetaData(Context context){

        // Same caching rule as the app id getter: only a non-null value skips the meta-data read.
        if (beeCloudSecret != null) {
            return beeCloudSecret;
        }
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null) return null;

        // Read from the "BEECLOUD_SECRET" meta-data key.
        String idStr = appInfo.metaData.getString("BEECLOUD_SECRET");
        if (idStr == null) return null;

        // Strips the same "com.lorlanor.bee_cloud:" prefix as the WeChat id; a value without the
        // prefix is kept as is.
        beeCloudSecret = idStr.replace("com.lorlanor.bee_cloud:", "");
        return beeCloudSecret;
    }

    /**
     * 仅在beeCloudAppId为null的时候才会去读metadata
     */
    private String getAppIdFromMetaData(Context context) {
        if (beeCloudAppId != null) {
            return beeCloudAppId;
        }
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null) return null;

        // Read from the "BEECLOUD_APPID" meta-data key, with the same prefix stripping applied
        // below.
        String idStr = appInfo.metaData.getString("BEECLOUD_APPID");
        if (idStr == null) return null;

        beeCloudAppId = idStr.replace("com.lorlanor.bee_cloud:", "");
        return beeCloudAppId;
    }

    private boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        // A null or empty package name returns false without querying the package manager.
        if (packageName != null && !"".equals(packageName)) {
            try {
                // The lookup succeeding is the presence test. With GET_UNINSTALLED_PACKAGES, it
                // also matches packages whose data was kept after uninstall.
                context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                // A name the package manager does not know means the app is absent.
                result = false;
            }
        }
        return result;
    }
}
