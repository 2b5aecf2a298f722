/*
 * Tests the BeeCloud payment plugin against a local BeeCloudServer whose address is passed to
 * Payment through a system property before each test; the server is stopped after each one.
 * start() writes the prefixed meta-data, starts the host and captures onResp events on
 * bee_cloud_event_plugin. pay() expects the call to answer true at once; the result comes later as
 * an event, and where a bill is made off the main thread, await settles the host until events or a
 * started activity show up. WeChat's answer is built as a PayResp bundle, sent through
 * MMessageActV2 from a context that reports WeChat's package, and handed to Payment.handleIntent.
 */
package com.lorlanor.bee_cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import cn.beecloud.BeeCloudServer;

import com.dralenex.example.Host;
import com.lorlanor.bee_cloud.lib.PayConfig;
import com.lorlanor.bee_cloud.lib.Payment;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BeeCloudPluginTest {
    /**
     * Prefix the plugin strips from each meta-data value, as configComesFromMetaDataWithoutPrefix
     * checks.
     */
    private static final String PREFIX = "com.lorlanor.bee_cloud:";

    private BeeCloudServer server;
    private Host host;
    private List<Object> events;

    @Before
    public void setUp() throws Exception {
        // The server's app id and secret match the meta-data that start() writes; passing another
        // secret to start makes the server reject the signature.
        server = new BeeCloudServer("bc-app", "bc-secret");
        // Points Payment at this local server's address.
        System.setProperty(Payment.SERVER_PROPERTY, server.address());
        host = new Host(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's meta-data as the plugin reads it (with the prefix), then the engine and the event listener. */
    private void start(String secret, String wechatAppId) {
        host.meta("BEECLOUD_APPID", PREFIX + "bc-app");
        host.meta("BEECLOUD_SECRET", PREFIX + secret);
        if (wechatAppId != null) {
            host.meta("BEECLOUD_WECHAT_APPID", PREFIX + wechatAppId);
        }
        host.start();
        events = host.listen("bee_cloud_event_plugin", "onResp").values;
    }

    private Object call(String method) {
        return host.call("bee_cloud_plugin", method, null).value;
    }

    /** Pays by WeChat (0) or Alipay (1); the call answers true, the result comes as an event. */
    private void pay(int payType, String title) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("payType", payType);
        args.put("title", title);
        // The amount goes under the key menoy; 600 comes back as the bill's total_fee.
        args.put("menoy", 600);
        args.put("order", "order-7");
        assertEquals(true, host.call("bee_cloud_plugin", "pay", args).value);
    }

    /** Settles until the condition holds: the bill is made off the main thread (at most ten seconds). */
    private void await(BooleanSupplier condition) {
        // Gives up after 10000 ms even if the condition never holds, so callers follow with their
        // own assertions to fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle();
        }
    }

    private void awaitEvents(final int count) {
        await(() -> events.size() >= count);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> event(int index) {
        return (Map<String, Object>) events.get(index);
    }

    /** WeChat's answer to the pay request, sent as WeChat sends it to the app's pay callback activity. */
    private Intent wechatAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = "answer " + errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // Token key added next to the PayResp fields, as fromWeChat in the WeChat plugin test also
        // does.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // Aims the message at the app's WXPayEntryActivity.
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The context reports com.tencent.mm as its package, so the message is sent as if from
        // WeChat.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void configComesFromMetaDataWithoutPrefix() throws Exception {
        start("bc-secret", null);
        // Without BEECLOUD_WECHAT_APPID the plugin answers an empty string, not null.
        assertEquals("", call("getWechatAppId"));

        // A fresh host is used for the second set of meta-data.
        host = new Host(null);
        start("bc-secret", "wx0123");
        assertEquals("bc-app", call("getAppId"));
        assertEquals("bc-secret", call("getSecret"));
        assertEquals("wx0123", call("getWechatAppId"));
        assertTrue(((String) call("getPlatformVersion")).startsWith("Android "));
    }

    @Test
    public void installedAppsAreSeen() throws Exception {
        start("bc-secret", "wx0123");
        // With neither package registered both checks are false; registering them afterwards flips
        // the answers without restarting the host.
        assertEquals(false, call("isWXAppInstalled"));
        assertEquals(false, call("isAliAppInstalled"));

        host.app("com.tencent.mm");
        host.app("com.eg.android.AlipayGphone");
        assertEquals(true, call("isWXAppInstalled"));
        assertEquals(true, call("isAliAppInstalled"));
    }

    @Test
    public void wechatPayWithoutWechatSendsErrCode6() {
        start("bc-secret", "wx0123");
        pay(0, "Cloud storage");
        // Without WeChat installed the failure event is already there when pay returns, with
        // errCode 6, and no bill is made.
        assertEquals(1, events.size());
        assertEquals(6, event(0).get("errCode"));
        assertEquals(0, server.bills.size());
    }

    @Test
    public void wechatPayCreatesABillAndSendsWechatsAnswer() throws Exception {
        host.app("com.tencent.mm");
        start("bc-secret", "wx0123");
        // Each pair is WeChat's errCode and the errCode the event must carry: 0 gives 0, -2 gives
        // 1, -1 gives 2.
        int[][] answers = {{0, 0}, {-2, 1}, {-1, 2}};
        for (int i = 0; i < answers.length; i++) {
            pay(0, "Cloud storage");
            // The bill is made off the main thread, so the test waits until WeChat's pay activity
            // has been started.
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            JSONObject bill = server.bills.get(i);
            assertEquals(600, bill.getInt("total_fee"));
            assertEquals("order-7", bill.getJSONObject("optional").getString("order_id"));
            assertEquals(false, bill.getBoolean("paid"));
            Intent payReq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", payReq.getComponent().getPackageName());
            // The prepay id sent to WeChat is the one the server put in the bill.
            assertEquals(bill.getString("prepay_id"), payReq.getStringExtra("_wxapi_payreq_prepayid"));
            assertEquals("wx0123", payReq.getStringExtra("_wxapi_payreq_appid"));
            // No event arrives until WeChat's answer is handled.
            assertEquals(i, events.size());

            Payment.handleIntent(wechatAnswer(answers[i][0]));
            awaitEvents(i + 1);
            assertEquals(i + 1, events.size());
            assertEquals(answers[i][1], event(i).get("errCode"));
        }
        // extData joins a code, a name and WeChat's errStr with " # ", so the -1 answer with
        // errStr "answer -1" gives "-1 # WX_FAIL # answer -1".
        assertEquals("-1 # WX_FAIL # answer -1", event(2).get("extData"));
    }

    @Test
    public void alipayWithoutAlipayParametersSendsErrCode2Then3() {
        start("bc-secret", "wx0123");
        pay(1, "Cloud storage");
        awaitEvents(2);
        assertEquals(2, events.size());
        assertEquals(2, event(0).get("errCode"));
        // Only the prefix of the message after the code and name is checked; a second event with
        // errCode 3 follows.
        assertTrue(((String) event(0).get("extData")).startsWith("7 # PAY_FACTOR_NOT_SET # 支付宝参数"));
        assertEquals(3, event(1).get("errCode"));
    }

    @Test
    public void wrongSignatureOrMissingConfigFails() {
        // other-secret doesn't match the server's bc-secret, so the signature check fails.
        start("other-secret", "wx0123");
        pay(1, "Cloud storage");
        awaitEvents(1);
        assertEquals("3 # SIGN_INVALID # app_sign does not match the app's secret", event(0).get("extData"));

        // A null title is rejected with no await, so its event is already there when the call
        // returns.
        pay(1, null);
        assertEquals("-1 # PARAM_INVALID # title is empty", event(1).get("extData"));

        // Clearing the secret makes the next pay fail before any bill is made; server.bills stays
        // empty over all three failures.
        PayConfig.setAppIdAndSecret("bc-app", null);
        pay(1, "Cloud storage");
        assertTrue(((String) event(2).get("extData")).startsWith("-1 # PARAM_INVALID # appId or appSecret not set"));
        assertEquals(3, events.size());
        assertEquals(0, server.bills.size());
    }

    @Test
    public void payWithoutAHashMapAnswersFalse() {
        start("bc-secret", "wx0123");
        // Both null and a List answer false, and no event is sent for either.
        assertEquals(false, host.call("bee_cloud_plugin", "pay", null).value);
        assertEquals(false, host.call("bee_cloud_plugin", "pay", Arrays.asList(0, "Cloud storage")).value);
        assertEquals(0, events.size());
    }

    @Test
    public void activityChangesAndEngineEndsAreTakenInStride() throws Exception {
        // Without the app's BeeCloud meta-data the plugin stays unset, and the engine still ends.
        host.start();
        // Starting the host without meta-data and then ending the engine must not throw.
        host.engine.destroy();

        start("bc-secret", "wx0123");
        // A listen without an argument fills no sink and leaves the onResp one in place.
        host.listen("bee_cloud_event_plugin", null);
        // Detaching and reattaching with a new activity must leave Payment pointing at the new
        // one, which the reflection below reads from its static instance.
        host.engine.detachFromActivityForConfigChanges();
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        host.engine.reattachToActivityForConfigChanges(rotated);
        pay(1, "Cloud storage");
        awaitEvents(2);
        Field instance = Payment.class.getDeclaredField("instance");
        Field activity = Payment.class.getDeclaredField("activity");
        instance.setAccessible(true);
        activity.setAccessible(true);
        assertSame(rotated, activity.get(instance.get(null)));
    }
}
