package com.dralenex;

import android.view.Surface;

import com.dralenex.app_player_plugin.PlayerPluginJNICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the native player library (the renderer and the device side) behind the
 * app_player_plugin channels, which can't be had: a plain stand-in. It draws no video and plays
 * no sound; it keeps each player's state from the calls, answers from it (false or -1 for a handle
 * it never issued) and calls back as the native side does: PlayerStateCallback while a video plays
 * (every quarter second, with the second it reached) and MakeMP4FileProgressCallback while an MP4
 * file is saved. A playing file that exists on this machine is fetched in chunks; once all of it
 * is fetched the size is reported as -100 ("download finished").
 */
public class AppPlayerPluginJNI {
    private static final long TICK = 250;               // ms between state reports
    private static final int CHUNK = 4096;              // bytes fetched per report

    private static final Map<Long, Player> players = new HashMap<>();
    private static long lastHandle;
    private static PlayerPluginJNICallback callback;
    private static Timer timer;
    private static Thread mp4Thread;
    private static volatile boolean mp4Cancel;

    private static class Player {
        Surface surface;
        int width, height, type;
        long key;
        String file;
        boolean isFile, playing, voice, sync, talk, record;
        long clientPtr, fetched, talkBytes;
        double position;                                // seconds
        float speed = 1;
        int audioType, talkSoundType;
    }

    public static synchronized int Init(PlayerPluginJNICallback target) {
        callback = target;
        if (timer == null) {
            timer = new Timer("AppPlayerPluginJNI", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            }, TICK, TICK);
        }
        return 0;
    }

    public static synchronized int DeInit() {
        callback = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        return 0;
    }

    public static synchronized long CreateAppPlayer() {
        players.put(++lastHandle, new Player());
        return lastHandle;
    }

    /** target is the plugin drawing the texture; callbacks go to the one given to Init. */
    public static synchronized int CreateRender(Object target, Surface surface, int width, int height, int type, long player, long key) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        if (p.surface != null && p.surface != surface) {
            p.surface.release();
        }
        p.surface = surface;
        p.width = width;
        p.height = height;
        p.type = type;
        p.key = key;
        return 0;
    }

    public static synchronized int changeSizeRender(long player, int width, int height) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.width = width;
        p.height = height;
        return 0;
    }

    /** Ends the render, releasing its surface, and its player. */
    public static synchronized int destroyRender(long player) {
        Player p = players.remove(player);
        if (p == null) {
            return -1;
        }
        if (p.surface != null) {
            p.surface.release();
        }
        return 0;
    }

    public static synchronized int StartVideo(long player, int type, long clientPtr, String file, boolean isFile) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.type = type;
        p.clientPtr = clientPtr;
        p.file = file;
        p.isFile = isFile;
        p.position = 0;
        p.fetched = 0;
        p.playing = true;
        report(p);
        return 0;
    }

    public static synchronized int StopVideo(long player) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.file = null;
        p.playing = false;
        p.position = 0;
        return 0;
    }

    public static synchronized int PauseVideo(long player) {
        Player p = players.get(player);
        if (p == null || p.file == null) {
            return -1;
        }
        p.playing = false;
        return 0;
    }

    /** Plays on from the second given. */
    public static synchronized int PlayVideo(long player, long second) {
        Player p = players.get(player);
        if (p == null || p.file == null) {
            return -1;
        }
        p.position = second;
        p.playing = true;
        report(p);
        return 0;
    }

    /** Moves by offset seconds; the second reached. */
    public static synchronized int DragVideo(long player, int offset) {
        Player p = players.get(player);
        if (p == null || p.file == null) {
            return -1;
        }
        p.position = Math.max(0, (long) p.position + offset);
        report(p);
        return (int) p.position;
    }

    public static synchronized int SpeedVideo(long player, float speed) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.speed = speed;
        return 0;
    }

    public static synchronized int StartVoice(long player, long clientPtr, int audioType, boolean record) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.voice = true;
        p.audioType = audioType;
        p.record = record;
        return 0;
    }

    public static synchronized int StopVoice(long player) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.voice = false;
        return 0;
    }

    public static synchronized int SyncVoice(long player, boolean sync) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.sync = sync;
        return 0;
    }

    public static synchronized int StartTalk(long player, long clientPtr, int audioType, boolean record, int talkSoundType) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.talk = true;
        p.audioType = audioType;
        p.record = record;
        p.talkSoundType = talkSoundType;
        return 0;
    }

    public static synchronized int StopTalk(long player) {
        Player p = players.get(player);
        if (p == null) {
            return -1;
        }
        p.talk = false;
        return 0;
    }

    /** Talk audio for the device; taken only while talk is on. The bytes taken. */
    public static synchronized int TalkData(long player, byte[] data, int size) {
        Player p = players.get(player);
        if (p == null || !p.talk) {
            return -1;
        }
        p.talkBytes += size;
        return size;
    }

    public static synchronized boolean SetTalkSoundType(long player, long clientPtr, int talkSoundType) {
        Player p = players.get(player);
        if (p == null) {
            return false;
        }
        p.talkSoundType = talkSoundType;
        return true;
    }

    /** A placeholder picture of the playing video at path; false when nothing plays. */
    public static synchronized boolean Screenshot(long player, String path) {
        Player p = players.get(player);
        if (p == null || p.file == null) {
            return false;
        }
        return write(path, "snapshot " + p.width + "x" + p.height + " of " + p.file + " at " + (long) p.position);
    }

    /** A placeholder clip of file from begin to end at path. */
    public static synchronized boolean RecordPlayer(long player, long begin, long end, String file, String path) {
        if (!players.containsKey(player)) {
            return false;
        }
        return write(path, "clip of " + file + " from " + begin + " to " + end);
    }

    /** Drops the fetched video of the render of that type and key. */
    public static synchronized int ClearVideoBuf(int type, long key) {
        for (Player p : players.values()) {
            if (p.type == type && p.key == key) {
                p.fetched = 0;
                return 0;
            }
        }
        return -1;
    }

    /** Saves path as the MP4 file in tenths, with progress to target; false while one runs. */
    public static synchronized boolean SaveMP4File(final PlayerPluginJNICallback target, final String path, final String file) {
        if (mp4Thread != null && mp4Thread.isAlive()) {
            return false;
        }
        mp4Cancel = false;
        mp4Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int percent = 10; percent <= 100; percent += 10) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (mp4Cancel) {
                        target.MakeMP4FileProgressCallback(0, percent - 10, -1);
                        return;
                    }
                    if (percent == 100 && !write(file, "mp4 of " + path)) {
                        target.MakeMP4FileProgressCallback(0, percent - 10, -1);
                        return;
                    }
                    target.MakeMP4FileProgressCallback(0, percent, percent == 100 ? 1 : 0);
                }
            }
        }, "SaveMP4File");
        mp4Thread.start();
        return true;
    }

    /** Stops the running save; false when none runs. */
    public static synchronized boolean CancelSaveMP4File() {
        if (mp4Thread == null || !mp4Thread.isAlive()) {
            return false;
        }
        mp4Cancel = true;
        return true;
    }

    private static synchronized void tick() {
        for (Player p : players.values()) {
            if (p.playing && p.file != null) {
                p.position += p.speed * TICK / 1000.0;
                File source = new File(p.file);
                if (p.fetched >= 0 && source.isFile()) {
                    p.fetched += CHUNK;
                    if (p.fetched >= source.length()) {
                        p.fetched = -100;
                    }
                }
                report(p);
            }
        }
    }

    /** The state callback: type, key, second, then per type live (loading, stream type, playing,
     *  sound), TF card (total second, size or -100, 0, 0) or local (frame, frames, seconds, playing). */
    private static void report(Player p) {
        if (callback == null) {
            return;
        }
        long second = (long) p.position;
        long playing = p.playing ? 1 : 0;
        if (p.type == 1) {
            callback.PlayerStateCallback(1, p.key, second, 0, p.fetched, 0, 0);
        } else if (p.type == 2) {
            callback.PlayerStateCallback(2, p.key, second, 0, 0, 0, playing);
        } else {
            callback.PlayerStateCallback(p.type, p.key, second, 0, 0, playing, p.voice ? 1 : 0);
        }
    }

    private static boolean write(String path, String text) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
