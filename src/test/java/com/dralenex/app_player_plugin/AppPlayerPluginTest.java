/*
 * Robolectric tests that drive the three player channels, live, TF card and local, through Host
 * method calls and check the replies, the files written and the events streamed. Before each test
 * the static players map in AppPlayerPluginJNI is emptied by reflection and the shadow microphone
 * is replaced, so no player or recorded source carries over. Helpers read the players map and each
 * player's talkBytes field by reflection to check effects the channel does not return. Event
 * streams are captured with host.listen and flushed with host.settle before their contents are
 * checked.
 */
package com.dralenex.app_player_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import com.dralenex.AppPlayerPluginJNI;
import com.dralenex.example.Host;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@RunWith(RobolectricTestRunner.class)
public class AppPlayerPluginTest {
    /**
     * The TF and local channels take the same method names as live; local players are keyed by a
     * string rather than a number.
     */
    private static final String LIVE = "app_player_plugin";
    private static final String TF = "app_tf_card_player_plugin";
    private static final String LOCAL = "app_local_player_plugin";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    /**
     * A CopyOnWriteArraySet because recorder threads add sources while the test thread reads and
     * clears the set.
     */
    private final Set<Integer> sources = new CopyOnWriteArraySet<>();

    @Before
    public void setUp() throws Exception {
        // The map is static, so it keeps players from an earlier test unless cleared here.
        players().clear();
        // The microphone: 10 ms of sound a read, and which source each recorder asked for.
        ShadowAudioRecord.setSourceProvider(record -> {
            sources.add(record.getAudioSource());
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    try {
                        // The sleep paces reads at about one per 10 ms, so the 200 ms talk below
                        // gives the recorder about twenty reads.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupted read reports 0 bytes instead of throwing.
                        return 0;
                    }
                    // Every requested byte is set to 7 and the full size is reported as read.
                    Arrays.fill(data, offset, offset + size, (byte) 7);
                    return size;
                }
            };
        });
        // A new Host for each test, so every test starts with fresh channels and textures.
        host = new Host(null);
        host.start();
    }

    /**
     * The unchecked cast assumes the private static players field is a Map keyed by a long handle;
     * the largest key is taken as the newest player later on.
     */
    private static Map<Long, Object> players() throws Exception {
        Field field = AppPlayerPluginJNI.class.getDeclaredField("players");
        field.setAccessible(true);
        return (Map<Long, Object>) field.get(null);
    }

    /**
     * Sums the private talkBytes long of every player; a player class without that field makes
     * getDeclaredField throw and fails the test.
     */
    private static long talkBytes() throws Exception {
        long sum = 0;
        for (Object player : players().values()) {
            Field field = player.getClass().getDeclaredField("talkBytes");
            field.setAccessible(true);
            sum += field.getLong(player);
        }
        return sum;
    }

    /**
     * A mutable ArrayList, the shape in which the player channels take their arguments.
     */
    private static ArrayList<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Sends the arguments as one list and fails, printing the reply, unless its kind is success;
     * returns the reply value.
     */
    private Object value(String channel, String method, Object... args) {
        Host.Reply reply = host.call(channel, method, list(args));
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void liveViewCreatesStartsResizesStopsAndDestroys() throws Exception {
        assertTrue(value(LIVE, "create_video_player", 1, 640, 360) instanceof Long);
        assertEquals(true, value(LIVE, "start_video_player", 1, "rtsp://camera/live"));
        assertEquals(true, value(LIVE, "change_video_player_size", 1, 320, 180));
        File jpg = folder.newFile("a.jpg");
        assertEquals(true, value(LIVE, "start_jpeg_player", 1, jpg.getPath()));
        assertTrue(text(jpg).contains("320x180"));
        assertEquals(true, value(LIVE, "stop_video_player", 1));
        // Destroy is sent a bare Long key, not a list.
        assertEquals(true, host.call(LIVE, "destroy_video_player", 1L).value);
        // After destroy the client id has no player, so start fails with details playerPtr null.
        assertEquals("playerPtr null", host.call(LIVE, "start_video_player", list(1, "rtsp://camera/live")).details);
    }

    @Test
    public void talkSendsRecordedAudioAndSharesTheModeWithLiveSound() throws Exception {
        value(LIVE, "create_video_player", 1, 640, 360);
        assertEquals(true, value(LIVE, "start_talk_sound", 1, false, 0));
        // About 200 ms, some twenty 10 ms reads, so talkBytes is above zero by the stop.
        Thread.sleep(200);
        assertEquals(true, value(LIVE, "set_talk_sound_type", 1, 1));
        assertEquals(true, value(LIVE, "stop_talk_sound", 1));
        assertTrue(talkBytes() > 0);
        // Singleton equality means every recorder created in this round used MIC.
        assertEquals(Collections.singleton(MediaRecorder.AudioSource.MIC), sources);

        // Cleared so the second round's sources are checked on their own.
        sources.clear();
        assertEquals(true, value(LIVE, "start_live_sound", 1, false));
        assertEquals(true, value(LIVE, "start_talk_sound", 1, false, 0));
        assertEquals(true, value(LIVE, "stop_talk_sound", 1));
        assertEquals(true, value(LIVE, "stop_live_sound", 1));
        assertEquals(Collections.singleton(MediaRecorder.AudioSource.VOICE_COMMUNICATION), sources);
    }

    @Test
    public void snapshotClipAndClearBuffer() throws Exception {
        value(LIVE, "create_video_player", 1, 640, 360);
        value(LIVE, "start_video_player", 1, "rtsp://camera/live");
        File jpg = folder.newFile("a.jpg");
        File clip = folder.newFile("a.h264");
        assertEquals(true, value(LIVE, "start_jpeg_player", 1, jpg.getPath()));
        assertTrue(text(jpg).contains("rtsp://camera/live"));
        assertEquals(true, value(LIVE, "start_record_player", 1, 10, 20, clip.getPath()));
        assertEquals("clip of rtsp://camera/live from 10 to 20", text(clip));
        assertEquals(true, value(LIVE, "clear_Live_VideoBuf", 1));
    }

    @Test
    public void saveMp4ReportsProgressUntilDoneOrCancelled() throws Exception {
        Host.Events events = host.listen(LIVE + "/mp4_event", "SaveMP4Event");
        File out = new File(folder.getRoot(), "a.mp4");
        assertEquals(true, value(LIVE, "save_mp4_file", 0, "a.h264", out.getPath()));
        // All ten events are already there when the call returns, with no settle.
        assertEquals(10, events.values.size());
        assertEquals(list(0L, 100f, 1), events.values.get(9));
        assertTrue(out.exists());

        events.values.clear();
        final Object[] started = new Object[1];
        // Invoked straight on the executor with its own Result, so the test goes on while this
        // save is still running and can cancel it.
        host.engine.getDartExecutor().invokeMethod(LIVE, "save_mp4_file", list(0, "b.h264", out.getPath() + "2"),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        started[0] = result;
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        // The start reply has arrived; the cancel below finds the save still running and answers
        // true.
        assertEquals(true, started[0]);
        assertEquals(true, value(LIVE, "break_save_mp4_file"));
        List<Object> last = (List<Object>) events.values.get(events.values.size() - 1);
        assertEquals(-1, last.get(2));
        assertTrue((Float) last.get(1) < 100f);
        assertFalse(new File(out.getPath() + "2").exists());
        // With no save running, a second break answers false.
        assertEquals(false, value(LIVE, "break_save_mp4_file"));
    }

    @Test
    public void liveStateComesOncePerSecondPerClient() throws Exception {
        Host.Events events = host.listen(LIVE + "/event", "live");
        value(LIVE, "create_video_player", 1, 640, 360);
        value(LIVE, "create_video_player", 2, 640, 360);
        value(LIVE, "start_video_player", 1, "rtsp://camera/1");
        value(LIVE, "start_live_sound", 2, false);
        value(LIVE, "start_video_player", 2, "rtsp://camera/2");
        // 2.1 s covers the events at seconds 0, 1 and 2, hence at least three per client below.
        Thread.sleep(2100);
        host.settle();
        for (long client = 1; client <= 2; client++) {
            List<Long> seconds = new ArrayList<>();
            for (Object event : events.values) {
                List<Long> state = (List<Long>) event;
                // state.get(0) is a boxed Long; comparing it with the long client unboxes it, so
                // the comparison is by value.
                if (state.get(0) == client) {
                    seconds.add(state.get(1));
                    assertEquals(client == 2 ? 1L : 0L, (long) state.get(5));
                }
            }
            assertTrue(seconds.toString(), seconds.size() >= 3);
            for (int i = 0; i < seconds.size(); i++) {
                assertEquals((long) i, (long) seconds.get(i));
            }
        }
    }

    @Test
    public void tfCardPlaybackReportsSecondsAndTotalSizeOnceDownloaded() throws Exception {
        Host.Events events = host.listen(TF + "/event", null);
        File video = folder.newFile("a.mp4");
        Files.write(video.toPath(), new byte[5000]);
        value(TF, "create_video_player", 7, 640, 360);
        assertEquals(true, value(TF, "start_video_player", 7, video.getPath(), 5000, true));
        assertEquals(list(0L, 0L, 0L, 0L, 0L), events.values.get(0));
        Thread.sleep(1300);
        host.settle();
        assertEquals(Long.valueOf(5000), ((List<Long>) events.values.get(events.values.size() - 1)).get(2));
        assertEquals(true, value(TF, "play_video_player", 7, 20));
        assertEquals(true, value(TF, "pause_video_player", 7));
        // The drag moves 5 seconds on from the played position 20, answering 25.
        assertEquals(25, value(TF, "drag_player_progress", 7, 5));
        int n = events.values.size();
        // The last two events are the play at 20 and the drag to 25, each still carrying 5000 at
        // index 2.
        assertEquals(list(20L, 0L, 5000L, 0L, 0L), events.values.get(n - 2));
        assertEquals(list(25L, 0L, 5000L, 0L, 0L), events.values.get(n - 1));
        assertEquals(true, value(TF, "speed_video_player", 7, 2.0));
        assertEquals(true, value(TF, "sync_audio", 7, true));
        assertEquals(true, value(TF, "start_live_sound", 7));
        assertEquals(true, value(TF, "stop_live_sound", 7));
        assertEquals(true, value(TF, "change_video_player_size", 7, 320, 180));
        assertEquals(true, value(TF, "start_jpeg_player", 7, folder.newFile("a.jpg").getPath()));
        assertEquals(true, value(TF, "start_record_player", 7, 0, 5, folder.newFile("a.h264").getPath()));
        assertEquals(true, value(TF, "clear_TFCard_VideoBuf", 7));
        assertEquals(true, value(TF, "stop_video_player", 7));
        assertEquals(true, host.call(TF, "destroy_video_player", 7L).value);
    }

    @Test
    public void localPlaybackEventsCarryTheClientKey() throws Exception {
        Host.Events events = host.listen(LOCAL + "/event", null);
        File clip = folder.newFile("b.h264");
        assertTrue(value(LOCAL, "create_video_player", "cam-a", 640, 360) instanceof Long);
        assertEquals(true, value(LOCAL, "start_video_player", "cam-a", "/sdcard/a.mp4"));
        // A second start on a running local player answers false, unlike live, where it answers
        // true.
        assertEquals(false, value(LOCAL, "start_video_player", "cam-a", "/sdcard/b.mp4"));
        assertEquals(true, value(LOCAL, "pause_video_player", "cam-a"));
        assertEquals(true, value(LOCAL, "play_video_player", "cam-a", 3));
        assertEquals(true, value(LOCAL, "speed_video_player", "cam-a", 0.5));
        assertEquals(true, value(LOCAL, "sync_audio", "cam-a", false));
        assertEquals(true, value(LOCAL, "start_live_sound", "cam-a"));
        assertEquals(true, value(LOCAL, "stop_live_sound", "cam-a"));
        assertEquals(true, value(LOCAL, "change_video_player_size", "cam-a", 320, 180));
        assertEquals(true, value(LOCAL, "start_jpeg_player", "cam-a", folder.newFile("b.jpg").getPath()));
        assertEquals(true, value(LOCAL, "start_record_player", "cam-a", 0, 3, clip.getPath()));
        assertEquals("clip of /sdcard/a.mp4 from 0 to 3", text(clip));
        // The first event, all counters zero, came from the start.
        assertEquals(list("cam-a", 0L, 0L, 0L, 0L, 1L), events.values.get(0));
        assertTrue(events.values.contains(list("cam-a", 3L, 0L, 0L, 0L, 1L)));
        assertEquals(true, value(LOCAL, "stop_video_player", "cam-a"));
        assertEquals(true, value(LOCAL, "destroy_video_player", "cam-a"));
    }

    @Test
    public void unknownClientsWrongShapesRepeatedStartsAndEarlyRecords() throws Exception {
        assertEquals("render null", host.call(LIVE, "start_live_sound", list(9, false)).message);
        assertEquals("render null", host.call(TF, "play_video_player", list(9, 0)).message);
        assertEquals("sync_audio", host.call(LOCAL, "sync_audio", list("none", true)).details);

        assertEquals("参数错误", host.call(LIVE, "create_video_player", list(1, 640)).message);
        // A bare string in place of the argument list also counts as the wrong shape.
        assertEquals("参数错误", host.call(LOCAL, "create_video_player", "cam-a").message);

        value(LIVE, "create_video_player", 1, 640, 360);
        assertEquals(false, value(LIVE, "start_record_player", 1, 0, 5, "a.h264"));
        value(LIVE, "start_video_player", 1, "rtsp://camera/1");
        // A second live start answers true yet keeps the first URL, as the snapshot below shows.
        assertEquals(true, value(LIVE, "start_video_player", 1, "rtsp://camera/2"));
        File jpg = folder.newFile("a.jpg");
        value(LIVE, "start_jpeg_player", 1, jpg.getPath());
        assertTrue(text(jpg).contains("rtsp://camera/1"));

        value(TF, "create_video_player", 7, 640, 360);
        assertEquals(false, value(TF, "start_record_player", 7, 0, 5, "a.h264"));
    }

    @Test
    public void destroyAnswersAnUnknownClientAndTakesAnIntegerKey() {
        for (String channel : new String[] {LIVE, TF}) {
            value(channel, "create_video_player", 1, 640, 360);
            assertEquals(true, host.call(channel, "destroy_video_player", 1).value);
            assertEquals("render null", host.call(channel, "destroy_video_player", 1).message);
        }
        assertEquals("render null", host.call(LOCAL, "destroy_video_player", list("cam-a")).message);
    }

    @Test
    public void createAgainAndDestroyReleaseTheTextures() {
        for (String channel : new String[] {LIVE, TF, LOCAL}) {
            Object key = channel.equals(LOCAL) ? "cam-a" : 1L;
            value(channel, "create_video_player", key, 640, 360);
            value(channel, "create_video_player", key, 320, 180);
            assertEquals(1, host.engine.textureCount());
            assertEquals(true, host.call(channel, "destroy_video_player", channel.equals(LOCAL) ? list(key) : key).value);
            assertEquals(0, host.engine.textureCount());
        }
    }

    @Test
    public void stateChangesWithinASecondAreSentAndRepeatsAreNot() throws Exception {
        Field field = AppPlayerPluginJNI.class.getDeclaredField("callback");
        field.setAccessible(true);
        PlayerPluginJNICallback callback = (PlayerPluginJNICallback) field.get(null);
        Host.Events live = host.listen(LIVE + "/event", "live");
        Host.Events local = host.listen(LOCAL + "/event", null);
        value(LIVE, "create_video_player", 1, 640, 360);
        callback.PlayerStateCallback(0, 1, 5, 0, 0, 1, 0);
        callback.PlayerStateCallback(0, 1, 5, 1, 0, 1, 0);
        host.call(LIVE, "destroy_video_player", 1L);
        value(LIVE, "create_video_player", 1, 640, 360);
        // Matches the state sent before the destroy, yet is expected once more; the next line, an
        // exact repeat, is dropped.
        callback.PlayerStateCallback(0, 1, 5, 1, 0, 1, 0);
        callback.PlayerStateCallback(0, 1, 5, 1, 0, 1, 0);
        value(LOCAL, "create_video_player", "cam-a", 640, 360);
        // The test takes the largest handle as the local player's; events from it carry the string
        // key instead.
        long player = Collections.max(players().keySet());
        callback.PlayerStateCallback(2, player, 5, 0, 0, 0, 1);
        // Differs from the previous local state only at the last index, so both are sent.
        callback.PlayerStateCallback(2, player, 5, 0, 0, 0, 0);
        host.settle();
        assertEquals(list(list(1L, 5L, 0L, 0L, 1L, 0L), list(1L, 5L, 1L, 0L, 1L, 0L), list(1L, 5L, 1L, 0L, 1L, 0L)),
                live.values);
        assertEquals(list(list("cam-a", 5L, 0L, 0L, 0L, 1L), list("cam-a", 5L, 0L, 0L, 0L, 0L)), local.values);

        // A TF progress event still posted when Dart cancels its stream is dropped.
        host.listen(TF + "/event", null);
        callback.PlayerStateCallback(1, 7, 3, 0, 0, 0, 0);
        host.engine.getDartExecutor().cancel(TF + "/event", null);
        // No assertion follows: settle must run the posted event without failing once the stream
        // is cancelled.
        host.settle();
    }
}
