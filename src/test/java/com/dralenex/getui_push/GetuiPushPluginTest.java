/*
 * Robolectric tests for the Getui push plugin: events enter by starting GetuiPushService with an
 * intent and leave as maps on the getui_push/event stream. The channel singleton is reset by
 * reflection before each test. The tests check the requestToken reply, replay of buffered events
 * when Dart starts listening, dropping of an event posted just before cancel, and what happens
 * when the buffer overflows.
 */
package com.dralenex.getui_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.dralenex.example.Host;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GetuiPushPluginTest {
    /**
     * One shared notification; its title and message id are read back from events.
     */
    private static final GTNotificationMessage SHOWN = new GTNotificationMessage("m1", "t1", "app", "cid",
            "com.dralenex.camera", "Door", "Motion at the door");

    private Host host;

    @Before
    public void setUp() throws Exception {
        // The channel is a singleton that outlives each test.
        Field instance = GetuiPushChannel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field makes getInstance build a new channel, so events buffered in an
        // earlier test are not replayed here.
        instance.set(null, null);
        host = new Host(null);
        host.start();
    }

    /** Getui starting the app's push service with one event. */
    private static void deliver(String event, Serializable data) {
        Intent intent = new Intent().putExtra(GTIntentService.EXTRA_EVENT, event).putExtra(GTIntentService.EXTRA_DATA, data);
        // Builds the service, runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(GetuiPushService.class, intent).create().startCommand(0, 1);
    }

    private static Map<?, ?> event(Host.Events events, int i) {
        return (Map<?, ?>) events.values.get(i);
    }

    private static Map<?, ?> message(Host.Events events, int i) {
        return (Map<?, ?>) event(events, i).get("RemoteMessage");
    }

    @Test
    public void requestTokenAnswersTheAppsClientId() {
        // Takes no arguments and must answer the same non-null id on a second call.
        Object clientId = host.call("getui_push", "requestToken", null).value;
        assertNotNull(clientId);
        assertEquals(clientId, host.call("getui_push", "requestToken", null).value);
    }

    @Test
    public void eventsSentWhileNobodyListensAreReplayedOnListen() {
        deliver(GTIntentService.EVENT_CLIENT_ID, "cid");
        deliver(GTIntentService.EVENT_NOTIFICATION_ARRIVED, SHOWN);
        deliver(GTIntentService.EVENT_MESSAGE_DATA, new GTTransmitMessage("m2", "t2", "app", "cid",
                "com.dralenex.camera", "p2", "设备 001".getBytes(StandardCharsets.UTF_8)));
        deliver(GTIntentService.EVENT_NOTIFICATION_CLICKED, SHOWN);
        // Settled before listening so all posted work has run and the four events sit in the
        // buffer.
        host.settle();

        Host.Events events = host.listen("getui_push/event", null);
        assertEquals(4, events.values.size());
        assertEquals("cid", event(events, 0).get("token"));
        assertEquals("onNotificationReceived", event(events, 1).get("method"));
        assertEquals("Door", message(events, 1).get("title"));
        assertEquals("onMessageReceived", event(events, 2).get("method"));
        assertEquals("设备 001", message(events, 2).get("payload"));
        assertEquals("p2", message(events, 2).get("payload_id"));
        assertEquals("onActionNotificationMessages", event(events, 3).get("method"));
        assertEquals("m1", message(events, 3).get("message_id"));

        // Once Dart listens, events go straight to it.
        deliver(GTIntentService.EVENT_NOTIFICATION_ARRIVED, SHOWN);
        host.settle();
        assertEquals(5, events.values.size());

        // One the service posts just before Dart cancels is dropped when the main looper runs it.
        GetuiPushChannel.getInstance().sendNotification(SHOWN);
        host.engine.getDartExecutor().cancel("getui_push/event", null);
        host.settle();
        // Only the end-of-stream marker follows the five events, so the notification sent just
        // before cancel never reached Dart.
        assertEquals(Arrays.asList("endOfStream"), events.values.subList(5, events.values.size()));
    }

    @Test
    public void eleventhBufferedOneEmptiesItsBuffer() {
        for (int i = 0; i < 11; i++) {
            deliver(GTIntentService.EVENT_NOTIFICATION_ARRIVED, SHOWN);
        }
        for (int i = 0; i < 10; i++) {
            deliver(GTIntentService.EVENT_NOTIFICATION_CLICKED, SHOWN);
        }
        Host.Events events = host.listen("getui_push/event", null);
        assertEquals(10, events.values.size());
        for (int i = 0; i < 10; i++) {
            assertEquals("onActionNotificationMessages", event(events, i).get("method"));
        }
    }
}
