/*
 * Robolectric tests for the Huawei push plugin: hasHuaweiCore by brand and EMUI API level, the
 * token answer once the com.huawei.hwid app is installed, token and message events from
 * HuaweiPushService replayed on listen, and notification taps from launch and new intents. The
 * channel singleton is reset by reflection before each test, and each test starts the host itself.
 */
package com.dralenex.huawei_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralenex.example.Host;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPushPluginTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The channel is a singleton that outlives each test.
        Field instance = HuaweiPushChannel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Start is left to each test so meta-data and the launch intent can be set before the
        // plugin attaches.
        host = new Host(null);
    }

    /** HMS starting the app's messaging service with one intent. */
    private static void deliver(Intent intent) {
        Robolectric.buildService(HuaweiPushService.class, intent).create().startCommand(0, 1);
    }

    private static Map<?, ?> event(Host.Events events, int i) {
        return (Map<?, ?>) events.values.get(i);
    }

    /**
     * Fakes the device brand, manufacturer and the EMUI API level property, then asks the plugin
     * and returns its reply value.
     */
    private Object hasHuaweiCore(String brand, String emuiApiLevel) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(brand);
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", emuiApiLevel);
        return host.call("huawei_push", "hasHuaweiCore", null).value;
    }

    @Test
    public void hasHuaweiCoreOnlyForHuaweiOrHonorOnEmuiApi10() {
        host.start();
        assertEquals(true, hasHuaweiCore("HUAWEI", "10"));
        assertEquals(true, hasHuaweiCore("HONOR", "10"));
        assertEquals(false, hasHuaweiCore("HUAWEI", "9"));
        assertEquals(false, hasHuaweiCore("Xiaomi", "10"));
    }

    @Test
    public void requestTokenAnswersTheTokenOnceHmsCoreIsThere() throws Exception {
        // Set before start so the plugin finds the app id meta-data when it attaches.
        host.meta("com.huawei.hms.client.appid", "appid=10086");
        host.start();
        // Without the com.huawei.hwid app the call still succeeds, with a null value.
        Host.Reply none = host.call("huawei_push", "requestToken", null);
        assertEquals("success", none.kind);
        assertNull(none.value);

        // Installing this package is what lets the next call get a token.
        host.app("com.huawei.hwid");
        Host.Reply first = host.call("huawei_push", "requestToken", null);
        // The token comes from another thread, which the first use of the preferences can slow.
        host.settle();
        // Read after settle so the reply has been answered.
        Object token = first.value;
        assertNotNull(token);
        assertEquals(token, host.call("huawei_push", "requestToken", null).value);
    }

    @Test
    public void tokenAndMessageFromTheServiceReachTheStreamOnListen() {
        host.start();
        // A new-token intent becomes an onNewToken event carrying the token.
        deliver(new Intent().putExtra(HmsMessageService.EXTRA_EVENT, HmsMessageService.EVENT_NEW_TOKEN)
                .putExtra(HmsMessageService.EXTRA_TOKEN, "token-1"));
        Bundle notification = new Bundle();
        notification.putString("title", "Door");
        notification.putString("image_url", "https://example.com/door.jpg");
        // The event carries the JSON data parsed into a map and the notification bundle's fields
        // as a map.
        deliver(new Intent().putExtra("message_id", "m1")
                .putExtra("data", "{\"camera\": \"001\"}").putExtra("notification", notification));
        host.settle();

        Host.Events events = host.listen("huawei_push/event", null);
        assertEquals(2, events.values.size());
        assertEquals("onNewToken", event(events, 0).get("method"));
        assertEquals("token-1", event(events, 0).get("token"));
        Map<?, ?> message = (Map<?, ?>) event(events, 1).get("RemoteMessage");
        assertEquals("m1", message.get("message_id"));
        assertEquals("001", ((Map<?, ?>) message.get("data")).get("camera"));
        Map<?, ?> shown = (Map<?, ?>) message.get("notification");
        assertEquals("Door", shown.get("title"));
        assertEquals("https://example.com/door.jpg", shown.get("image_url"));

        // One the service posts just before Dart cancels is dropped when the main looper runs it.
        HuaweiPushChannel.getInstance().sendMessage(new RemoteMessage(new Bundle()));
        host.engine.getDartExecutor().cancel("huawei_push/event", null);
        host.settle();
        // Only the end-of-stream marker follows the two events, so the message sent just before
        // cancel never reached Dart.
        assertEquals(Arrays.asList("endOfStream"), events.values.subList(2, events.values.size()));
    }

    @Test
    public void notificationTapsReachDartOnlyWithPushMsgid() {
        host.activity.setIntent(new Intent().putExtra("_push_msgid", "m1").putExtra("camera", "001"));
        host.start();
        host.engine.onNewIntent(new Intent().putExtra("_push_msgid", "m2"));
        host.engine.onNewIntent(new Intent().putExtra("camera", "002"));
        // A rotation makes the activity anew; its taps reach Dart as well.
        host.engine.detachFromActivityForConfigChanges();
        // m3 is delivered after the activity was replaced, and still arrives.
        host.engine.reattachToActivityForConfigChanges(Robolectric.buildActivity(Activity.class).setup().get());
        host.engine.onNewIntent(new Intent().putExtra("_push_msgid", "m3"));

        Host.Events events = host.listen("huawei_push/event", null);
        assertEquals(3, events.values.size());
        assertEquals("onActionNotification", event(events, 0).get("method"));
        Map<?, ?> launch = (Map<?, ?>) event(events, 0).get("ActionNotification");
        assertEquals("m1", launch.get("_push_msgid"));
        assertEquals("001", launch.get("camera"));
        assertEquals("m2", ((Map<?, ?>) event(events, 1).get("ActionNotification")).get("_push_msgid"));
        assertEquals("m3", ((Map<?, ?>) event(events, 2).get("ActionNotification")).get("_push_msgid"));
    }
}
