/*
 * Bridges a Flutter method channel to a native video player reached through AppPlayerPluginJNI,
 * and sends player state back over an event channel. Each Dart call carries a client key as its
 * first argument. create_video_player makes or reuses a native player handle for that key, binds a
 * new Flutter SurfaceTexture to it and returns the texture id. Every other handler looks up the
 * handle by key and replies with an error if there is none, so create must come first. The path
 * being played is tracked per handle: start records it, stop and destroy clear it, and recording
 * reads it. Native code reports progress through PlayerStateCallback, which drops repeats and
 * forwards the rest to Dart on the main thread.
 */
package com.dralenex.app_player_plugin;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.LongSparseArray;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dralenex.AppPlayerPluginJNI;
import com.dralenex.vsprintlogplugin.LogPluginJNI;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AppLocalPlayerPlugin
 */

public class AppLocalPlayerPlugin implements FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

    /**
     * Maps client key to native player handle. An entry exists from the first create until
     * destroy, and its presence is what every handler checks before calling native code.
     */
    private final ArrayMap<String, Long> playerPtrHashMap = new ArrayMap<>();
    /**
     * Holds the texture entry that create_video_player made for each client key, so destroy can
     * release it later.
     */
    private final ArrayMap<String, TextureRegistry.SurfaceTextureEntry> surfaceTextureHashMap = new ArrayMap<>();
    /**
     * This holds the last reported second and status per player handle, used to throttle
     * PlayerStateCallback.
     * It is cleared on stop and destroy, so the first callback after a restart is always reported.
     * It and clientPtrMap are read and written by native callbacks as well as the main thread.
     */
    private final ConcurrentHashMap<Long, List<Long>> secMap = new ConcurrentHashMap<>();
    /**
     * Holds the file path a handle is playing. A non-null entry means start succeeded and stop has
     * not run yet; start_player_texture refuses while it is set, and start_record_player needs it.
     */
    private final LongSparseArray<String> pathMap = new LongSparseArray<>();
    /**
     * Reverse of playerPtrHashMap, so PlayerStateCallback, which gets only the handle, can tag its
     * event with the client key.
     */
    private final ConcurrentHashMap<Long, String> clientPtrMap = new ConcurrentHashMap<>();
    /**
     * Set in onAttachedToEngine; create_video_player depends on it to make textures.
     */
    private TextureRegistry registry;



    /**
     * Expects [clientKey, width, height]. It replies true whenever a handle exists, whatever
     * changeSizeRender returns; the native code is only logged and returned, and onMethodCall
     * discards it.
     */
    private int change_player_texture_size(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        int width = ((Number) params.get(1)).intValue();
        int height = ((Number) params.get(2)).intValue();
        if (args.getClass() != ArrayList.class || params.size() != 3) {
            result.error("-1", "参数错误", "change_player_texture_size");
            return -1;
        }

        LogPluginJNI.PrintLog("change_player_texture_size:" + clientPtr, 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "change_player_texture_size");
            return -1;
        }
        int ret = AppPlayerPluginJNI.changeSizeRender(playerPtr, width, height);
        result.success(true);
        LogPluginJNI.PrintLog("change_player_texture_size end clientPtr:" + clientPtr + " ret:" + ret, 0);
        return ret;
    }

    /**
     * Expects [clientKey, width, height]; any other argument type or size replies "参数错误".
     */
    private void create_video_player(Object args, Result result) {
        if (args.getClass() == ArrayList.class) {
            ArrayList<Object> params = (ArrayList<Object>) args;
            if (params.size() != 3) {
                result.error("-1", "参数错误", "create_video_player");
                return;
            }
            String clientPtr = params.get(0).toString();

            Long playerPtr = playerPtrHashMap.get(clientPtr);

            LogPluginJNI.PrintLog("create_video_player beg clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);
            // A handle is created only on the first create for a key. A repeat create reuses the
            // handle but still builds a new render on a fresh surface.
            if (playerPtr==null){
                playerPtr = AppPlayerPluginJNI.CreateAppPlayer();
                playerPtrHashMap.put(clientPtr, playerPtr);
                clientPtrMap.put(playerPtr, clientPtr);
            }

            int width = ((Number) params.get(1)).intValue();
            int height = ((Number) params.get(2)).intValue();

            TextureRegistry.SurfaceTextureEntry surfaceTextureEntry = registry.createSurfaceTexture();

            SurfaceTexture surfaceTexture = surfaceTextureEntry.surfaceTexture();
            // The width and height are the initial render size; change_player_texture_size can
            // update them later through changeSizeRender.
            AppPlayerPluginJNI.CreateRender(this, new Surface(surfaceTexture), width, height, 2, playerPtr, playerPtr);

            // The texture entry is kept per client so it stays reachable while native code draws
            // into its Surface. A repeat create for the same client releases the earlier entry.
            TextureRegistry.SurfaceTextureEntry oldEntry = surfaceTextureHashMap.put(clientPtr, surfaceTextureEntry);
            if (oldEntry != null) {
                oldEntry.release();
            }
            long textureId = surfaceTextureEntry.id();
            // The returned id is what the Dart side uses to display this texture.
            result.success(textureId);
            LogPluginJNI.PrintLog("create_video_player end clientPtr:" + clientPtr + " playerPtr:" + playerPtr, 0);
            return;
        }
        result.error("-1", "参数错误", "create_video_player");
    }

    /**
     * Expects [clientKey]. It destroys the native render first, then drops the key from every map
     * and releases the texture. A later create for the same key therefore starts with a new
     * handle. It replies true and returns 1 whatever destroyRender returns.
     */
    private int destroy_player_texture(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();

        LogPluginJNI.PrintLog("destroy_player_texture:", 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr == null) {
            result.error("-1", "render null", "destroy_player_texture");
            return -1;
        }
        int ret = AppPlayerPluginJNI.destroyRender(playerPtr);
        playerPtrHashMap.remove(clientPtr);

        // Removing the path here means a handle destroyed mid-playback leaves no stale "playing"
        // entry behind.
        pathMap.remove(playerPtr);
        secMap.remove(playerPtr);
        TextureRegistry.SurfaceTextureEntry surfaceTextureEntry = surfaceTextureHashMap.get(clientPtr);
        surfaceTextureHashMap.remove(clientPtr);
        surfaceTextureEntry.release();
        clientPtrMap.remove(playerPtr);
        result.success(true);
        LogPluginJNI.PrintLog("destroy_player_texture end clientPtr: ret:" + ret, 0);
        return 1;
    }

    /**
     * Expects [clientKey]; the native pause result is not read.
     */
    private void pause_video_player(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "pause_video_player");
            return;
        }

        LogPluginJNI.PrintLog("pause_video_player beg clientPtr:" + clientPtr, 0);

        AppPlayerPluginJNI.PauseVideo(playerPtr);
        LogPluginJNI.PrintLog("pause_video_player end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /**
     * Expects [clientKey, offset]. The offset is read as a long from any Dart number and passed
     * through unchanged. The native return value is only logged, and the reply is always true.
     */
    private void play_video_player(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        long playOffset = ((Number) params.get(1)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "play_video_player");
            return;
        }

        LogPluginJNI.PrintLog("play_video_player beg clientPtr:" + clientPtr, 0);

        int ret = AppPlayerPluginJNI.PlayVideo(playerPtr, playOffset);
        LogPluginJNI.PrintLog("play_video_player end clientPtr:" + clientPtr + " ret:" + ret, 0);
        result.success(true);
    }

    /**
     * Expects [clientKey, speed]. The speed is read only after the handle lookup succeeds, and is
     * narrowed to a float, so 1.5 from Dart arrives as 1.5f.
     */
    private void speed_video_player(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "speed_video_player");
            return;
        }

        LogPluginJNI.PrintLog("speed_video_player beg clientPtr:" + clientPtr, 0);
        float speed = ((Number) params.get(1)).floatValue();
        AppPlayerPluginJNI.SpeedVideo(playerPtr,speed);
        LogPluginJNI.PrintLog("speed_video_player end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /// jpg 截屏

    private void start_jpeg_player(Object args, Result result) {
        // Expects [clientKey, filePath]. It replies with Screenshot's boolean, or false without
        // calling native code when the path is null.
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        String filePath = (String) params.get(1);
        LogPluginJNI.PrintLog("start_jpeg_player beg clientPtr:" + clientPtr, 0);

        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "start_jpeg_player");
            return;
        }
        if (filePath==null) {
            result.success(false);
        } else {
            boolean ret = AppPlayerPluginJNI.Screenshot(playerPtr, filePath);
            result.success(ret);
        }
        LogPluginJNI.PrintLog("start_jpeg_player end clientPtr:" + clientPtr, 0);

    }

    /**
     * Expects [clientKey, path]. It replies false, rather than an error, if the handle already has
     * a path recorded, so a second start needs a stop in between.
     */
    private void start_player_texture(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "start_player_texture", "playerPtr null");
            return;
        }
        String playingPath = pathMap.get(playerPtr);
        if (playingPath != null) {
            result.success(false);
            return;
        }
        LogPluginJNI.PrintLog("start_player_texture beg playerPtr:" + playerPtr, 0);
        String filePath = params.get(1).toString();

        AppPlayerPluginJNI.StartVideo(playerPtr, 2, 0L, filePath, false);
        // StartVideo has no return value to check here, so the path is recorded as soon as the
        // call returns.
        pathMap.put(playerPtr, filePath);
        result.success(true);
        LogPluginJNI.PrintLog("start_player_texture end playerPtr:" + playerPtr, 0);
    }

    /**
     * Expects [clientKey, beginTime, endTime, outputPath]. The source is the path this handle is
     * currently playing, not an argument, so recording before start, or after stop, replies false.
     */
    private void start_record_player(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        long beginTime = ((Number) params.get(1)).longValue();
        long endTime = ((Number) params.get(2)).longValue();
        String filePath = params.get(3).toString();
        LogPluginJNI.PrintLog("start_record_player beg clientPtr:" + clientPtr, 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "start_record_player");
            return;
        }
        if (filePath == null) {
            result.success(false);
        }else {
            String playPath = pathMap.get(playerPtr);
            if (playPath == null) {
                result.success(false);
            } else {
                // The reply is RecordPlayer's boolean.
                boolean ret = AppPlayerPluginJNI.RecordPlayer(playerPtr, beginTime, endTime, playPath, filePath);
                result.success(ret);
            }

        }
        LogPluginJNI.PrintLog("start_record_player end clientPtr:" + clientPtr, 0);

    }

    /**
     * Expects [clientKey]; the fixed arguments passed to StartVoice are not configurable from
     * Dart.
     */
    private void start_voice_audio(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "start_voice_audio");
            return;
        }

        LogPluginJNI.PrintLog("start_voice_audio beg clientPtr:" + clientPtr, 0);

        AppPlayerPluginJNI.StartVoice(playerPtr, 0L, 0, false);
        LogPluginJNI.PrintLog("start_voice_audio end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /**
     * Expects [clientKey]. After StopVideo, clearing pathMap is what allows start_player_texture
     * to accept a new path for this handle.
     */
    private void stop_player_texture(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "stop_player_texture", "playerPtr null");
            return;
        }

        LogPluginJNI.PrintLog("stop_player_texture beg playerPtr:" + playerPtr, 0);
        int ret = AppPlayerPluginJNI.StopVideo(playerPtr);

        result.success(true);

        pathMap.remove(playerPtr);
        secMap.remove(playerPtr);
        LogPluginJNI.PrintLog("stop_player_texture end clientPtr: playerPtr:" + playerPtr + " ret:" + ret, 0);
    }

    /**
     * Expects [clientKey]; it always replies true once the handle is found.
     */
    private void stop_voice_audio(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "stop_voice_audio");
            return;
        }

        LogPluginJNI.PrintLog("stop_voice_audio beg clientPtr:" + clientPtr, 0);

        AppPlayerPluginJNI.StopVoice(playerPtr);
        LogPluginJNI.PrintLog("stop_voice_audio end clientPtr:" + clientPtr, 0);
        result.success(true);
    }


    /**
     * Expects [clientKey, flag]; the flag must arrive as a Dart bool, since it is cast to Boolean
     * before the handle lookup.
     */
    private void sync_audio(Object args, Result result) {
        ArrayList<Object> params = (ArrayList<Object>) args;
        String clientPtr = params.get(0).toString();
        boolean sync = (Boolean) params.get(1);

        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr==null){
            result.error("-1", "render null", "sync_audio");
            return;
        }
        LogPluginJNI.PrintLog("sync_audio beg clientPtr:" + clientPtr, 0);

        AppPlayerPluginJNI.SyncVoice(playerPtr, sync);
        LogPluginJNI.PrintLog("sync_audio end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /**
     * Set by onListen and cleared by onCancel. While it is null, PlayerStateCallback drops every
     * event.
     */
    private EventChannel.EventSink _eventSink;
    /**
     * Created in onAttachedToEngine. Events are posted through it because the event sink is used
     * on the main thread.
     */
    private Handler _mainHandler;

    /**
     * The event sent to Dart is a six-item list: client key, sec, currentFrame, allFrame, allSec,
     * status. Only changes to sec or status pass the filter; frame counts alone never trigger an
     * event.
     */
    public void PlayerStateCallback(long playerPtr, long sec, long currentFrame, long allFrame, long allSec, long status) {
        if(_eventSink!=null){

            // Only report when the second or the status has changed for this player
            List<Long> secStatus = Arrays.asList(sec, status);
            // Compared by value: for callbacks with sec/status 5/1, 5/1, 5/0, 6/0, only the
            // repeated 5/1 is dropped.
            if( !secStatus.equals(secMap.get(playerPtr))){

                ArrayList<Object> list = new ArrayList<>(6);
                // If the client was destroyed before this callback, the lookup yields null and the
                // event carries null as its key.
                list.add(clientPtrMap.get(playerPtr));
                list.add(sec);
                list.add(currentFrame);
                list.add(allFrame);
                list.add(allSec);
                list.add(status);
                // The second and status are recorded before posting, so later repeats of them are
                // dropped even if the post has not run yet.
                secMap.put(playerPtr,secStatus);

                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because onCancel may clear the sink between the post and
                        // this run; the earlier check happened on the callback's thread.
                        if(_eventSink!=null){
                            _eventSink.success(list);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        binding.getActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    /**
     * Registers both channels under the "app_local_player_plugin" prefix and keeps the texture
     * registry. It also creates the main-thread handler that PlayerStateCallback needs before any
     * event can be posted.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "app_local_player_plugin");
        registry = binding.getTextureRegistry();
        channel.setMethodCallHandler(this);

        EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(),
                "app_local_player_plugin/event");
        eventChannel.setStreamHandler(this);
        _mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        _eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        _eventSink = null;
    }

    /**
     * Dart method names map to handlers whose names differ for several calls. For example,
     * "start_video_player" goes to start_player_texture and "change_video_player_size" to
     * change_player_texture_size. Any name not listed replies notImplemented. Handler return
     * values are ignored; each handler replies through result itself.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "create_video_player":
                create_video_player(call.arguments, result);
                break;
            case "start_video_player"://播放
                start_player_texture(call.arguments, result);
                break;
            case "stop_video_player"://停止
                stop_player_texture(call.arguments, result);
                break;
            case "destroy_video_player"://销毁
                destroy_player_texture(call.arguments, result);
                break;
            case "change_video_player_size":
                change_player_texture_size(call.arguments, result);
                break;
            case "start_live_sound"://开启音频状态
                start_voice_audio(call.arguments, result);
                break;
            case "sync_audio"://同步
                sync_audio(call.arguments, result);
                break;
            case "stop_live_sound"://停止音频状态
                stop_voice_audio(call.arguments, result);
                break;
            case "play_video_player":
                play_video_player(call.arguments, result);
                break;
            case "pause_video_player":
                pause_video_player(call.arguments, result);
                break;
            case "start_jpeg_player":
                start_jpeg_player(call.arguments, result);
                break;
            case "start_record_player":
                start_record_player(call.arguments, result);
                break;
            case "speed_video_player":
                speed_video_player(call.arguments, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
