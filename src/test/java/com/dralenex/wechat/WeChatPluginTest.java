/*
 * Drives the WeChat plugin through a test host over the we_chat_plugin method channel and checks
 * what reaches WeChat and what comes back. Calls go through host.call; each message the SDK sends
 * out is read back from the last activity started on the shadow application. Answers and requests
 * from WeChat are built as SDK bundles, sent with MMessageActV2, handed to
 * WeChatPlugin.handleIntent and observed as onReq or onResp events on we_chat_event_plugin. setUp
 * clears the plugin's static instance and starts a fresh host with the app id and secret meta-data
 * and the com.tencent.mm package installed. The last test fills every request and response
 * converter from its SDK object's fields and checks that a round trip keeps them.
 */
package com.dralenex.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dralenex.example.Host;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WeChatPluginTest {
    /**
     * Method channel name; every host.call in this class goes to it, while events are listened for
     * on we_chat_event_plugin.
     */
    private static final String CHANNEL = "we_chat_plugin";
    private Host host;
    private ShadowApplication application;

    /** WeChat's provider; remembers the selection arguments of the last query. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, so the test can read it after the resolver has created and queried the provider;
         * it stays null until a query runs and is never reset between tests.
         */
        static String[] last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the selection arguments matter to the test; returning null gives the caller no
            // cursor at all.
            last = args;
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The plugin sits in a static field, so it is set back to null by reflection; otherwise
        // the instance from an earlier test would still be there when this host starts.
        Field instance = WeChatPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = new Host(null);
        // Meta-data values carry the "com.dralenex.wechat:" prefix; statusCallsAnswer shows the
        // plugin strips it, so getAppId gives wx0123456789.
        host.meta("WECHAT_APPID", "com.dralenex.wechat:wx0123456789");
        host.meta("WECHAT_APPSECRET", "com.dralenex.wechat:secret1");
        // Registers WeChat's package as installed, so isWXAppInstalled answers true and the SDK
        // has an app to start activities in.
        host.app("com.tencent.mm");
        host.start();
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Pairs alternating keys and values, e.g. args("a", 1, "b", 2) gives {a=1, b=2}; an odd count
     * throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The extras of the last activity the SDK started (its message to WeChat). */
    private Bundle sent() {
        Intent intent = null;
        // Drains the queue of started activities and keeps only the last, so an earlier start left
        // in the queue is not read in place of the message under test.
        for (Intent next; (next = application.getNextStartedActivity()) != null; ) {
            intent = next;
        }
        // If the plugin started nothing, the test fails here rather than with a
        // NullPointerException.
        assertNotNull(intent);
        return intent.getExtras();
    }

    /** WeChat's message to the app, built by the SDK, handed to the app's callback activity. */
    private void fromWeChat(Bundle bundle) {
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args message = new MMessageActV2.Args();
        message.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        // The app id in the content matches the meta-data set in setUp.
        message.content = "weixin://sendresp?appid=wx0123456789";
        message.bundle = bundle;
        // send must answer true, or there is no started activity for the next line to pick up.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), message));
        // The started intent goes to handleIntent, which parses WeChat's message; settle then lets
        // the resulting event reach the listener.
        WeChatPlugin.handleIntent(application.getNextStartedActivity());
        host.settle();
    }

    /**
     * Only the reply's value is returned; tests that need the reply's kind call host.call
     * directly.
     */
    private Object call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments).value;
    }

    @Test
    public void statusCallsAnswer() {
        // getAppSecret shows the same prefix stripping as getAppId: com.dralenex.wechat:secret1
        // gives secret1.
        assertEquals(true, call("isWXAppInstalled", null));
        assertEquals(false, call("getWXAppInstallUrl", null));
        assertEquals(0, call("getApiVersion", null));
        assertEquals("wx0123456789", call("getAppId", null));
        assertEquals("secret1", call("getAppSecret", null));
        assertEquals(true, call("isLogOut", null));
        assertEquals(true, call("isWXAppSupportApi", null));
        assertEquals(true, call("openWXApp", null));
        // openWXApp answers true and starts an activity in WeChat's package.
        assertEquals("com.tencent.mm", application.getNextStartedActivity().getComponent().getPackageName());
        // A method the plugin doesn't know is answered with the notImplemented kind rather than a
        // value.
        assertEquals("notImplemented", host.call(CHANNEL, "share", null).kind);
    }

    @Test
    public void loginAndMiniProgramReachWeChat() {
        // The runtimeType picks the SDK request class; sent() reads the resulting bundle back into
        // a SendAuth.Req so scope and state can be compared.
        assertEquals(true, call("sendReq", args("runtimeType", "SendAuthReq", "scope", "snsapi_userinfo", "state", "s1")));
        SendAuth.Req auth = new SendAuth.Req(sent());
        assertEquals("snsapi_userinfo", auth.scope);
        assertEquals("s1", auth.state);

        // A mini-program launch is checked through a content query, not an activity: registering
        // WeChatProvider under this authority lets the test capture the query's selection
        // arguments.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        assertEquals(true, call("sendReq", args("runtimeType", "WXLaunchMiniProgramReq", "userName", "gh_1",
                "path", "pages/index", "miniprogramType", 2)));
        // The first four arguments are the app id, userName, path and miniprogramType, the int 2
        // arriving as the string "2".
        assertEquals(Arrays.asList("wx0123456789", "gh_1", "pages/index", "2"),
                Arrays.asList(WeChatProvider.last).subList(0, 4));
    }

    @Test
    public void shareSendsTextAndImage() {
        HashMap<String, Object> text = args("runtimeType", "WXTextObject", "contentText", "hello");
        // The nested message map's mediaObject runtimeType picks the SDK media class; scene 1 is
        // copied as given.
        assertEquals(true, call("sendReq", args("runtimeType", "SendMessageToWXReq", "scene", 1,
                "message", args("title", "t", "mediaObject", text))));
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent());
        assertEquals(1, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);

        byte[] thumb = {1, 2, 3};
        byte[] image = {4, 5, 6, 7};
        // Byte fields are passed as what Tools.saveData returns, and the plugin turns them back
        // into the same bytes, as the assertArrayEquals calls below check.
        HashMap<String, Object> imageObject = args("runtimeType", "WXImageObject",
                "imageData", Tools.saveData("image", image));
        assertEquals(true, call("sendReq", args("runtimeType", "SendMessageToWXReq",
                "message", args("thumbData", Tools.saveData("thumb", thumb), "mediaObject", imageObject))));
        req = new SendMessageToWX.Req(sent());
        assertArrayEquals(thumb, req.message.thumbData);
        assertArrayEquals(image, ((WXImageObject) req.message.mediaObject).imageData);
    }

    @Test
    public void payReachesWeChat() {
        // timeStamp is passed as the int 1700000000 and comes out of the PayReq as the string
        // "1700000000".
        assertEquals(true, call("pay", args("appId", "wx0123456789", "partnerId", "p1", "prepayId", "pre1",
                "packageValue", "Sign=WXPay", "nonceStr", "n1", "timeStamp", 1700000000, "sign", "s1")));
        PayReq req = new PayReq();
        // fromBundle fills the new PayReq from the extras of the last started activity.
        req.fromBundle(sent());
        assertEquals("pre1", req.prepayId);
        assertEquals("1700000000", req.timeStamp);
    }

    @Test
    public void answersFromWeChatReachOnResp() {
        // The values list fills as events arrive, so it is taken before anything is sent.
        List<Object> events = host.listen("we_chat_event_plugin", "onResp").values;
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "code1";
        auth.state = "s1";
        Bundle bundle = new Bundle();
        auth.toBundle(bundle);
        fromWeChat(bundle);
        PayResp pay = new PayResp();
        pay.prepayId = "pre1";
        // errCode -2 is passed through unchanged, while the login answer never sets errCode and
        // arrives as 0.
        pay.errCode = -2;
        bundle = new Bundle();
        pay.toBundle(bundle);
        fromWeChat(bundle);

        // Each fromWeChat call yields one event, in the order sent.
        assertEquals(2, events.size());
        Map<String, Object> login = (Map<String, Object>) events.get(0);
        assertEquals("SendAuthResp", login.get("runtimeType"));
        assertEquals("code1", login.get("code"));
        assertEquals(0, login.get("errCode"));
        Map<String, Object> paid = (Map<String, Object>) events.get(1);
        assertEquals("PayResp", paid.get("runtimeType"));
        assertEquals("pre1", paid.get("prepayId"));
        assertEquals(-2, paid.get("errCode"));
    }

    @Test
    public void requestFromWeChatReachesOnReqAndIsAnswered() {
        List<Object> events = host.listen("we_chat_event_plugin", "onReq").values;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.transaction = "t1";
        req.message = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage(new WXTextObject("shown"));
        req.lang = "zh_CN";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        fromWeChat(bundle);

        // get(0) throws if no onReq event arrived, failing the test.
        Map<String, Object> event = (Map<String, Object>) events.get(0);
        assertEquals("ShowMessageFromWXReq", event.get("runtimeType"));
        assertEquals("zh_CN", event.get("lang"));
        Map<String, Object> message = (Map<String, Object>) event.get("message");
        // The media object's text comes back nested as message, then mediaObject, then
        // contentText.
        assertEquals("shown", ((Map<String, Object>) message.get("mediaObject")).get("contentText"));

        // The answer carries the request's transaction t1, which the SDK response read back must
        // keep.
        assertEquals(true, call("sendResp", args("runtimeType", "ShowMessageFromWXResp", "transaction", "t1")));
        ShowMessageFromWX.Resp resp = new ShowMessageFromWX.Resp(sent());
        assertEquals("t1", resp.transaction);
    }

    @Test
    public void wrongArgumentsGiveFalse() {
        // The contents are valid, so false for this TreeMap shows the plugin needs a HashMap and
        // not just any Map; null answers false too.
        TreeMap<String, Object> notHashMap = new TreeMap<>(args("runtimeType", "SendAuthReq", "scope", "x"));
        for (String method : new String[] {"sendReq", "sendResp", "pay"}) {
            assertEquals(method, false, call(method, notHashMap));
            assertEquals(method, false, call(method, null));
        }
        // An unknown runtimeType answers false instead of throwing.
        assertEquals(false, call("sendReq", args("runtimeType", "NoSuchReq")));
        assertEquals(false, call("sendResp", args("runtimeType", "NoSuchResp")));
    }

    /** A value for each public field of an SDK object, by the field's type. */
    private static HashMap<String, Object> fields(Object sdkObject, HashMap<String, Object> message) {
        // Only public instance fields declared on the object's own class get a value, since
        // getDeclaredFields leaves inherited ones out; a field of any other type gets no entry.
        // For a String field named scope it puts "scope-1"; ints get 3, booleans true, a
        // WXMediaMessage field the given message map, a List field one card map, a HashMap field
        // {k=v}.
        HashMap<String, Object> map = new HashMap<>();
        for (Field field : sdkObject.getClass().getDeclaredFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (type == String.class) {
                map.put(field.getName(), field.getName() + "-1");
            } else if (type == int.class) {
                map.put(field.getName(), 3);
            } else if (type == boolean.class) {
                map.put(field.getName(), true);
            } else if (type == com.tencent.mm.opensdk.modelmsg.WXMediaMessage.class) {
                map.put(field.getName(), message);
            } else if (type == List.class) {
                // A list with a single card map holding cardId, cardExtMsg and cardState.
                map.put(field.getName(), new ArrayList<>(Arrays.asList(args("cardId", "c1", "cardExtMsg", "e1", "cardState", 1))));
            } else if (type == HashMap.class) {
                map.put(field.getName(), args("k", "v"));
            }
        }
        return map;
    }

    /** Every entry of expected is in actual; byte keys compare by their bytes. */
    private static void assertKept(String name, Map<String, Object> expected, Map<String, Object> actual) {
        // Keys only in actual are ignored, so the converter may add fields such as type without
        // failing this check.
        for (Map.Entry<String, Object> entry : expected.entrySet()) {
            Object value = actual.get(entry.getKey());
            // Nested maps are compared key by key, except queryInfo, which is compared whole with
            // equals; a missing nested map in actual makes the recursive call throw a
            // NullPointerException, failing the test.
            if (entry.getValue() instanceof Map && !entry.getKey().equals("queryInfo")) {
                assertKept(name, (Map<String, Object>) entry.getValue(), (Map<String, Object>) value);
            } else if (entry.getKey().matches("thumbData|imageData|fileData|emoticonData")) {
                // Byte fields are read back through Tools.readData on both sides, so only the
                // bytes must match, not the strings that carry them.
                assertArrayEquals(name, Tools.readData((String) entry.getValue()), Tools.readData((String) value));
            } else {
                assertEquals(name + " " + entry.getKey(), entry.getValue(), value);
            }
        }
    }

    @Test
    public void everyConverterKeepsItsFields() throws Exception {
        // Each name is a converter class in com.dralenex.wechat; the requests extend its BaseReq
        // and the responses its BaseResp.
        String[] reqs = {"AddCardToWXCardPackageReq", "WXChooseCardReq", "OpenRankListReq", "OpenWebviewReq",
                "WXSubscribeMsgReq", "WXSubscribeMiniProgramMsgReq", "WXLaunchMiniProgramReq", "WXNontaxPayReq",
                "WXOpenBusinessViewReq", "WXOpenBusinessWebViewReq", "WXPayInsuranceReq", "GetMessageFromWXReq",
                "LaunchFromWXReq", "SendAuthReq", "SendMessageToWXReq", "ShowMessageFromWXReq", "WXOfflinePayReq",
                "PayReq"};
        String[] resps = {"AddCardToWXCardPackageResp", "WXChooseCardResp", "OpenWebviewResp", "WXSubscribeMsgResp",
                "WXSubscribeMiniProgramMsgResp", "WXLaunchMiniProgramResp", "WXNontaxPayResp", "WXOpenBusinessViewResp",
                "WXOpenBusinessWebViewResp", "WXPayInsuranceResp", "GetMessageFromWXResp", "SendAuthResp",
                "SendMessageToWXResp", "ShowMessageFromWXResp", "WXOfflinePayResp"};
        // One saved two-byte file serves every byte field below.
        String file = Tools.saveData("data", new byte[] {9, 8});
        // One media object per SDK media type; every converter whose SDK object has a message
        // field is tried with each of them.
        HashMap<String, Object>[] media = new HashMap[] {
                args("runtimeType", "WXTextObject", "contentText", "text"),
                args("runtimeType", "WXImageObject", "imageData", file),
                args("runtimeType", "WXMusicObject", "musicUrl", "m1", "musicLowBandUrl", "m2", "musicDataUrl", "m3",
                        "musicLowBandDataUrl", "m4", "songAlbumUrl", "m5", "songLyric", "m6"),
                args("runtimeType", "WXVideoObject", "videoUrl", "v1", "videoLowBandUrl", "v2"),
                args("runtimeType", "WXWebpageObject", "webpageUrl", "w1"),
                args("runtimeType", "WXAppExtendObject", "extInfo", "x1", "fileData", file),
                args("runtimeType", "WXEmoticonObject", "emoticonData", file),
                args("runtimeType", "WXFileObject", "fileData", file),
                args("runtimeType", "WXLocationObject", "lng", 113.3, "lat", 23.1),
                args("runtimeType", "WXMiniProgramObject", "webpageUrl", "w2", "userName", "gh_1", "path", "p",
                        "withShareTicket", true, "miniProgramType", 1, "disableForward", true)};
        List<String> names = new ArrayList<>(Arrays.asList(reqs));
        names.addAll(Arrays.asList(resps));
        for (String name : names) {
            for (HashMap<String, Object> mediaObject : media) {
                // A new converter is made for each pass, so nothing from the previous media object
                // is reused.
                Object converter = Class.forName("com.dralenex.wechat." + name).newInstance();
                HashMap<String, Object> message = args("title", "t", "description", "d", "mediaTagName", "g",
                        "messageExt", "e", "messageAction", "a", "thumbData", file, "mediaObject", mediaObject);
                Map<String, Object> map;
                Map<String, Object> back;
                if (converter instanceof com.dralenex.wechat.BaseReq) {
                    // Converting an empty map first gives an SDK object whose class tells fields()
                    // which public fields to fill.
                    BaseReq req = ((com.dralenex.wechat.BaseReq) converter).getBaseReq(new HashMap<String, Object>());
                    map = fields(req, message);
                    // openId is added by hand because fields() skips inherited fields; responses
                    // likewise get errCode, errStr and transaction below.
                    map.put("openId", "o1");
                    req = ((com.dralenex.wechat.BaseReq) converter).getBaseReq(map);
                    // The static lookup by the SDK object's class finds the converter for the way
                    // back, and getBaseData turns the object into a map whose type must match the
                    // object's own.
                    back = com.dralenex.wechat.BaseReq.getBaseReq(req.getClass()).getBaseData(req);
                    assertEquals(name, req.getType(), back.get("type"));
                } else {
                    com.tencent.mm.opensdk.modelbase.BaseResp resp =
                            ((com.dralenex.wechat.BaseResp) converter).getBaseResp(new HashMap<String, Object>());
                    map = fields(resp, message);
                    map.putAll(args("openId", "o1", "errCode", -1, "errStr", "e", "transaction", "t"));
                    resp = ((com.dralenex.wechat.BaseResp) converter).getBaseResp(map);
                    back = com.dralenex.wechat.BaseResp.getBaseResp(resp.getClass()).getBaseData(resp);
                    assertEquals(name, resp.getType(), back.get("type"));
                }
                // The map that comes back must name its converter in runtimeType, so the expected
                // map gets that key too.
                map.put("runtimeType", name);
                assertKept(name, map, back);
                // A converter whose SDK object has no message field is tested once, since the
                // media object can't change its result.
                if (!map.containsKey("message")) {
                    break;
                }
            }
        }
    }
}
