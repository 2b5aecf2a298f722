/*
 * Validates a payment on the calling thread, then on a new thread posts a signed bill and hands
 * the returned order to WeChat or Alipay. Alipay answers inside pay, so its result comes from the
 * worker thread; WeChat answers later through handleIntent, which finds the caller's callback in
 * the static wxCallback. initWechatPay must run before any WX_APP payment, and getInstance
 * supplies the activity Alipay needs. The code's own failures use -1 for bad parameters, -2 for
 * any exception and -3 when WeChat refuses the request; other failures carry the server's or
 * channel's code.
 */
package com.lorlanor.bee_cloud.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.lorlanor.bee_cloud.lib.callback.Callback;
import com.lorlanor.bee_cloud.lib.entity.BCReqParams;
import com.lorlanor.bee_cloud.lib.entity.PayResult;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * BeeCloud 支付: 先在 BeeCloud 服务器上创建订单 (REST, 用 App ID 和 App Secret 签名), 再把订单交给
 * 微信或支付宝完成支付; 每次请求都以一次回调结束. 服务器地址是系统属性 beecloud.server, 默认为 BeeCloud 的地址.
 */
public class Payment {
    /**
     * Read on each bill request, so setting this system property redirects later requests without
     * a restart.
     */
    public static final String SERVER_PROPERTY = "beecloud.server";
    private static final String DEFAULT_SERVER = "https://api.beecloud.cn";
    private static final String BILL_PATH = "/2/rest/app/bill";

    /**
     * volatile because initWechatPay and detachWechat write it on the caller's thread while the
     * payment worker thread reads it.
     */
    private static volatile IWXAPI wxAPI;
    private static String wxAppId;
    // 等待微信支付结果 (handleIntent) 的回调
    private static volatile Callback wxCallback;
    private static Payment instance;

    /**
     * Used only by the Alipay branch, for PayTask; the activity from the last getInstance call is
     * the one used.
     */
    private Activity activity;

    /**
     * 支付参数: 渠道, 商品名称, 金额 (分), 商户订单号, 超时时间 (秒), 可选参数
     */
    public static class PayParams {
        public BCReqParams.BCChannelTypes channelType;
        public String title;
        public Integer totalFee;
        public String billNum;
        public Integer billTimeout;
        public Map<String, String> optional;
    }

    /**
     * 注册微信 API; 成功返回 null, 否则返回错误信息
     */
    public static String initWechatPay(Context context, String wechatAppId) {
        // Cleared first, so an empty id leaves no earlier API behind and check() then rejects
        // WX_APP; when registerApp fails, the new API stays set.
        wxAPI = null;
        if (wechatAppId == null || wechatAppId.isEmpty()) {
            return "wechat app id is empty";
        }
        wxAPI = WXAPIFactory.createWXAPI(context, wechatAppId, true);
        wxAppId = wechatAppId;
        if (!wxAPI.registerApp(wechatAppId)) {
            return "wechat api registration failed (WeChat missing or its signature wrong)";
        }
        return null;
    }

    public static boolean isWechatInstalled() {
        return wxAPI != null && wxAPI.isWXAppInstalled();
    }

    public static boolean isWechatPaySupported() {
        return wxAPI != null && wxAPI.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    public static synchronized Payment getInstance(Activity activity) {
        if (instance == null) {
            instance = new Payment();
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * 检查参数和配置后, 在后台线程创建订单并发起支付, 结果通过 callback 返回
     */
    public void requestPayment(final PayParams params, final Callback callback) {
        // check runs on the caller's thread, so a parameter error reaches the callback before this
        // method returns; other results come from the worker thread or from handleIntent.
        String wrong = check(params);
        if (wrong != null) {
            callback.onEvent(new PayResult(PayResult.RESULT_FAIL, -1, "PARAM_INVALID", wrong));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayResult result;
                try {
                    result = pay(params, callback);
                } catch (Exception e) {
                    // Any exception, such as a network error, an HTTP error status, a missing JSON
                    // key or a non-numeric Alipay status, becomes code -2 with the exception's
                    // text.
                    result = new PayResult(PayResult.RESULT_FAIL, -2, "REQUEST_FAILED", String.valueOf(e));
                }
                // null: 微信的结果稍后通过 handleIntent 返回
                if (result != null) {
                    callback.onEvent(result);
                }
            }
        }).start();
    }

    private String check(PayParams params) {
        // Checks run in this order and the first failure is the message returned; billTimeout and
        // optional are not checked.
        if (PayConfig.appId == null || PayConfig.appId.isEmpty() || PayConfig.appSecret == null || PayConfig.appSecret.isEmpty()) {
            return "appId or appSecret not set: call PayConfig.setAppIdAndSecret first";
        }
        if (params.channelType == null) {
            return "channelType not set";
        }
        if (params.title == null || params.title.isEmpty()) {
            return "title is empty";
        }
        if (params.totalFee == null || params.totalFee <= 0) {
            return "totalFee must be a positive number of cents";
        }
        if (params.billNum == null || params.billNum.isEmpty()) {
            return "billNum is empty";
        }
        if (params.channelType == BCReqParams.BCChannelTypes.WX_APP && wxAPI == null) {
            return "wechat pay not initialised: call initWechatPay first";
        }
        if (params.channelType == BCReqParams.BCChannelTypes.ALI_APP && activity == null) {
            return "Alipay needs an activity";
        }
        return null;
    }

    private PayResult pay(PayParams params, Callback callback) throws Exception {
        JSONObject bill = createBill(params);
        int code = bill.getInt("result_code");
        if (code != 0) {
            return new PayResult(PayResult.RESULT_FAIL, code, bill.optString("result_msg"), bill.optString("err_detail"));
        }
        if (params.channelType == BCReqParams.BCChannelTypes.WX_APP) {
            PayReq req = new PayReq();
            req.appId = wxAppId;
            req.partnerId = bill.getString("partner_id");
            req.prepayId = bill.getString("prepay_id");
            req.nonceStr = bill.getString("nonce_str");
            req.timeStamp = bill.getString("timestamp");
            req.packageValue = bill.getString("package");
            req.sign = bill.getString("pay_sign");
            // Stored before sendReq so the callback is in place when the answer arrives; a second
            // WeChat payment started before the first answers replaces it, and the first callback
            // then never fires.
            wxCallback = callback;
            if (!wxAPI.sendReq(req)) {
                wxCallback = null;
                return new PayResult(PayResult.RESULT_FAIL, -3, "WX_SEND_FAILED", "WeChat did not take the pay request");
            }
            return null;
        }
        // payV2 blocks until the Alipay flow ends, so it has to stay off the UI thread.
        Map<String, String> answer = new PayTask(activity).payV2(bill.getString("order_string"), true);
        String status = answer.get("resultStatus");
        // Example: resultStatus 6001 gives RESULT_CANCEL with code 6001; 8000 gives
        // RESULT_UNKNOWN, and any status but 9000, 6001 or 8000 gives RESULT_FAIL.
        String state = "9000".equals(status) ? PayResult.RESULT_SUCCESS : "6001".equals(status) ? PayResult.RESULT_CANCEL
                : "8000".equals(status) ? PayResult.RESULT_UNKNOWN : PayResult.RESULT_FAIL;
        return new PayResult(state, Integer.valueOf(status), "ALI_" + state, answer.get("memo"));
    }

    /**
     * 在 BeeCloud 服务器上创建订单, 返回服务器的应答 (result_code 0 为成功)
     */
    private static JSONObject createBill(PayParams params) throws Exception {
        long timestamp = System.currentTimeMillis();
        JSONObject body = new JSONObject();
        body.put("app_id", PayConfig.appId);
        body.put("timestamp", timestamp);
        // The signature is the MD5 hex of app id, millisecond timestamp and secret joined with no
        // separator; for app id a, timestamp 1000 and secret s the hashed text is a1000s.
        body.put("app_sign", md5(PayConfig.appId + timestamp + PayConfig.appSecret));
        body.put("channel", params.channelType.name());
        body.put("title", params.title);
        body.put("total_fee", params.totalFee);
        body.put("bill_no", params.billNum);
        body.put("bill_timeout", params.billTimeout);
        if (params.optional != null) {
            body.put("optional", new JSONObject(params.optional));
        }
        URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + BILL_PATH);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads with leading zeros, so a
        // digest starting with byte 0x0f still yields 32 hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * 微信支付结果: 由 App 的微信支付回调 Activity (wxapi.WXPayEntryActivity) 调用
     */
    public static void handleIntent(Intent intent) {
        if (wxAPI == null) {
            return;
        }
        wxAPI.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                // Read once into a local, because the worker thread of another payment can change
                // the volatile field between the test and the call.
                Callback callback = wxCallback;
                if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX || callback == null) {
                    return;
                }
                // Cleared before the callback so a repeated intent cannot deliver the same payment
                // twice.
                wxCallback = null;
                // ERR_OK maps to success, ERR_USER_CANCEL to cancel and every other code to fail;
                // the raw errCode is passed on as the result code.
                String state = resp.errCode == BaseResp.ErrCode.ERR_OK ? PayResult.RESULT_SUCCESS
                        : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? PayResult.RESULT_CANCEL : PayResult.RESULT_FAIL;
                callback.onEvent(new PayResult(state, resp.errCode, "WX_" + state, resp.errStr));
            }
        });
    }

    /**
     * After this, isWechatInstalled and isWechatPaySupported return false and WX_APP payments fail
     * check() until initWechatPay runs again; a waiting wxCallback is kept.
     */
    public static void detachWechat() {
        if (wxAPI != null) {
            wxAPI.detach();
            wxAPI = null;
        }
    }

    /**
     * Drops the shared instance and any waiting WeChat callback, so a later WeChat answer is
     * ignored; wxAPI is left registered.
     */
    public static synchronized void clear() {
        instance = null;
        wxCallback = null;
    }
}
