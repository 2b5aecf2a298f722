/*
 * Bridges a Flutter method channel and an event channel to a video player reached through
 * AppPlayerPluginJNI. Each Dart call carries a clientPtr, which keys two maps: one to the player
 * handle and one to the Flutter texture the render draws into. create_video_player must run first
 * for a clientPtr, since every other handler replies with an error when no player is mapped;
 * destroy_video_player removes both entries. The fields _filePath, _totalSize, _lastSize and
 * _lastSec are single values shared by every clientPtr. PlayerStateCallback turns progress reports
 * into lists and sends them on the event channel from the main thread.
 */
package com.dralenex.app_player_plugin;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dralenex.AppPlayerPluginJNI;
import com.dralenex.vsprintlogplugin.LogPluginJNI;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;

/**
 * One instance serves as the method handler, the event stream handler and the ActivityAware hook,
 * so the sink set in onListen is the one PlayerStateCallback posts to.
 */
public class AppTFCardPlayerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware,StreamHandler {

    /**
     * Set in onAttachedToEngine; create_video_player uses it to make textures, so that call
     * depends on the engine having attached.
     */
    private TextureRegistry registry; //纹理
    private Activity activity;

    /**
     * An entry is added the first time create_video_player sees a clientPtr and is removed only by
     * destroy_player_texture.
     */
    private LongSparseArray<Long> playerPtrHashMap=new LongSparseArray<>();//clientPtr 对应的播放器指针
    /**
     * Maps clientPtr to the texture entry its render draws into. Keys are always added and
     * removed together with playerPtrHashMap.
     */
    private LongSparseArray<TextureRegistry.SurfaceTextureEntry> surfaceTextureHashMap=new LongSparseArray<>();//clientPtr 对应的纹理
    /**
     * Volatile because onListen and onCancel write it while PlayerStateCallback and posted
     * runnables read it; null means no Dart listener, and progress is then not sent.
     */
    private volatile EventChannel.EventSink _eventSink;
    /**
     * Path of the last started video; non-null means a start is in effect. Set by
     * start_player_texture, cleared by stop and destroy, and read by start_record_player as its
     * source.
     */
    private String _filePath;
    private Handler _mainHandler;
    /**
     * Progress state for PlayerStateCallback: -100 here marks a finished download, _lastSec holds
     * the last second sent, and _totalSize holds the size given to start.
     */
    private volatile long _lastSize;
    private volatile long _lastSec;
    private volatile long _totalSize;

    /*
    *  创建视频播放器
    * */
    private void create_video_player(Object args, MethodChannel.Result result) {
        // Arguments are [clientPtr, width, height]; anything but a three-element ArrayList is
        // rejected before any player call.
        if (args.getClass() != ArrayList.class) {
            result.error("-1", "参数错误", "create_video_player");
            return;
        }

        ArrayList<Object> params = (ArrayList<Object>) args;
        if (params.size() != 3) {
            result.error("-1", "参数错误", "create_video_player");
            return;
        }

        // Dart may send the number as Integer or Long, so it is read through Number. A repeat call
        // for the same clientPtr reuses its player and only builds a new render and texture: two
        // calls for clientPtr 7 give one player and two texture ids, the first released.
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        LogPluginJNI.PrintLog("create_video_player beg clientPtr:" + clientPtr + " playerPtr:" + playerPtr,0);
        if(playerPtr == null){
            playerPtr = AppPlayerPluginJNI.CreateAppPlayer();
            playerPtrHashMap.put(clientPtr,playerPtr);
        }
        int width = ((Number)params.get(1)).intValue();
        int height = ((Number)params.get(2)).intValue();

        // A new texture is made on every call, and the map keeps only the latest one for this
        // clientPtr; the one it replaces is released. The texture id is what the Dart side uses
        // to show the video.
        TextureRegistry.SurfaceTextureEntry producer = registry.createSurfaceTexture();
        SurfaceTexture surfaceTexture = producer.surfaceTexture();
        // The render writes into a Surface wrapping the new texture, and this plugin instance is
        // passed along with both handles.
        AppPlayerPluginJNI.CreateRender(this,new Surface(surfaceTexture),width,height,1,playerPtr,clientPtr);
        TextureRegistry.SurfaceTextureEntry oldProducer = surfaceTextureHashMap.get(clientPtr);
        surfaceTextureHashMap.put(clientPtr,producer);
        if(oldProducer != null){
            oldProducer.release();
        }
        result.success(producer.id());
        LogPluginJNI.PrintLog("create_video_player end clientPtr:" + clientPtr + " playerPtr:" + playerPtr,0);
    }

    /*
    * 改变平台视频大小
    * */
    private int change_player_texture_size(Object args, MethodChannel.Result result){
        // Expects [clientPtr, width, height]. Only the player handle goes to changeSizeRender; the
        // texture entry is kept as is.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        int width = ((Number)params.get(1)).intValue();
        int height = ((Number)params.get(2)).intValue();
        if (args.getClass() != ArrayList.class || params.size() != 3) {
            result.error("-1", "参数错误", "change_player_texture_size");
            return -1;
        }

        LogPluginJNI.PrintLog("change_player_texture_size:" + clientPtr, 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "change_player_texture_size");
            return -1;
        }
        // Dart gets true whenever a player exists; the returned code reaches only this method's
        // return value, which onMethodCall discards.
        int ret = AppPlayerPluginJNI.changeSizeRender(playerPtr,width,height);
        result.success(true);
        LogPluginJNI.PrintLog("change_player_texture_size end clientPtr:" + clientPtr, 0);
        return ret;
    }

    /*
    * 销毁平台播放器
    * */
    private int destroy_player_texture(Object args, MethodChannel.Result result){
        // Unlike the other handlers, the argument is a bare clientPtr, not a list: a Long or, for
        // small values, an Integer.
        long clientPtr = ((Number)args).longValue();
        LogPluginJNI.PrintLog("destroy_player_texture:" + clientPtr, 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "destroy_player_texture");
            return -1;
        }

        // Both maps drop the clientPtr here, so a later create_video_player for it builds a fresh
        // player. _filePath is cleared although it is shared, which lets the next
        // start_video_player for any client go ahead.
        int ret = AppPlayerPluginJNI.destroyRender(playerPtr);
        playerPtrHashMap.remove(clientPtr);
        _filePath = null;
        TextureRegistry.SurfaceTextureEntry producer = surfaceTextureHashMap.get(clientPtr);
        surfaceTextureHashMap.remove(clientPtr);
        producer.release();
        result.success(true);
        LogPluginJNI.PrintLog("destroy_player_texture end clientPtr:" + clientPtr + " ret:" + ret, 0);
        // Returns 1 whatever destroyRender returned; that code only goes to the log.
        return 1;
    }

    /*
    * 启动平台播放器
    * */
    private void start_player_texture(Object args,MethodChannel.Result result){
        // While a start is in effect (_filePath set), a start request replies true without
        // touching any player; stop_video_player or destroy_video_player must come first to start
        // another path.
        if(_filePath != null){
            result.success(true);
            return;
        }

        // Expects [clientPtr, path, totalSize, isFile]; totalSize is kept so progress events can
        // report it once the download has finished.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "start_player_texture", "playerPtr null");
            return;
        }
        String path = params.get(1).toString();
        LogPluginJNI.PrintLog("start_player_texture beg playerPtr:" + playerPtr + " clientPtr:" + clientPtr + " path:" + path,0);

        _totalSize = ((Number)params.get(2)).longValue();
        boolean is_file = (boolean)params.get(3);
        // Resetting _lastSize clears a -100 mark left by the previous file, so the new file's
        // sizes are passed on as received.
        _lastSize = 0;    //先将已下载大小，置成0
        AppPlayerPluginJNI.StartVideo(playerPtr,1,clientPtr,path,is_file);
        // _filePath is set only after StartVideo returns, so start_record_player gets a source
        // only once playback has been requested.
        _filePath = path ;
        result.success(true);
        LogPluginJNI.PrintLog("start_player_texture end clientPtr:" + clientPtr + " playerPtr:" + playerPtr,0);
    }

    /*
    * 停止平台播放器
    *
    * */
    private void stop_player_texture(Object args,MethodChannel.Result result){
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr == null){
            result.error("-1", "stop_player_texture", "playerPtr null");
            return;
        }
        LogPluginJNI.PrintLog("stop_player_texture beg playerPtr:" + playerPtr + " clientPtr:" + clientPtr, 0);
        // The StopVideo code is only logged and Dart always gets true. Clearing _filePath
        // afterwards lets start_player_texture run again and makes start_record_player reply
        // false.
        int ret = AppPlayerPluginJNI.StopVideo(playerPtr);
        result.success(true);
        _filePath = null;
        LogPluginJNI.PrintLog("stop_player_texture end clientPtr:" + clientPtr + " playerPtr:" + playerPtr + " ret:" + ret, 0);
    }

    /*
    * 启动平台音频播放器
    * */
    private void start_voice_audio(Object args,MethodChannel.Result result){
        // Expects [clientPtr]; StartVoice gets the fixed extra arguments 0 and false.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "start_voice_audio");
            return;
        }
        LogPluginJNI.PrintLog("start_voice_audio beg clientPtr:" + clientPtr, 0);
        AppPlayerPluginJNI.StartVoice(playerPtr,clientPtr,0,false);
        LogPluginJNI.PrintLog("start_voice_audio end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /*
    * 同步音频
    * */
    private void sync_audio(Object args,MethodChannel.Result result){
        // Expects [clientPtr, isSync]; the flag must arrive as a Dart bool, since it is cast and
        // unboxed directly.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "sync_audio");
            return;
        }
        boolean is_sync = (boolean) params.get(1);
        LogPluginJNI.PrintLog("sync_audio beg clientPtr:" + clientPtr, 0);
        AppPlayerPluginJNI.SyncVoice(playerPtr,is_sync);
        LogPluginJNI.PrintLog("sync_audio end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /*
    * 关闭平台音频播放器
    * */
    private void stop_voice_audio(Object args,MethodChannel.Result result){
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if (playerPtr == null){
            result.error("-1", "render null", "stop_voice_audio");
            return;
        }
        LogPluginJNI.PrintLog("stop_voice_audio beg clientPtr:" + clientPtr, 0);;
        AppPlayerPluginJNI.StopVoice(playerPtr);
        LogPluginJNI.PrintLog("stop_voice_audio end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /*
    * 播放平台播放器
    * */
    private void play_video_player(Object args,MethodChannel.Result result){
        // Expects [clientPtr, time]; the PlayVideo code is logged, and Dart gets true whatever it
        // is.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        long time = ((Number)params.get(1)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "play_video_player");
            return;
        }
        LogPluginJNI.PrintLog("play_video_player beg clientPtr:" + clientPtr, 0);
        int ret = AppPlayerPluginJNI.PlayVideo(playerPtr,time);
        LogPluginJNI.PrintLog("play_video_player end clientPtr:" + clientPtr + " ret:" + ret, 0);
        result.success(true);
    }

    /*
    * 暂停平台播放器
    * */
    private void pause_video_player(Object args,MethodChannel.Result result){
        // Expects [clientPtr] only; the outcome of PauseVideo is not checked.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "pause_video_player");
            return;
        }
        LogPluginJNI.PrintLog("pause_video_player beg clientPtr:" + clientPtr, 0);
        AppPlayerPluginJNI.PauseVideo(playerPtr);
        LogPluginJNI.PrintLog("pause_video_player end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    // 拖动平台播放器进度条
    private void drag_player_progress(Object args,MethodChannel.Result result){
        // Expects [clientPtr, offset]. Unlike most handlers, the player's result goes back to
        // Dart: the int from DragVideo becomes the reply.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "drag_player_progress");
            return;
        }
        LogPluginJNI.PrintLog("drag_player_progress beg clientPtr:" + clientPtr, 0);
        int offset = ((Number)params.get(1)).intValue();
        int sec = AppPlayerPluginJNI.DragVideo(playerPtr,offset);
        LogPluginJNI.PrintLog("drag_player_progress end clientPtr:" + clientPtr + " offset:" + offset + " sec:" + sec, 0);
        result.success(sec);
    }

    /*
    * 调整播放器速度;
    * */
    private void speed_video_player(Object args,MethodChannel.Result result){
        // Expects [clientPtr, speed]; any numeric speed, such as the Dart int 2 or the double 1.5,
        // is converted to float.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "speed_video_player");
            return;
        }
        LogPluginJNI.PrintLog("speed_video_player beg clientPtr:" + clientPtr, 0);
        float speed = ((Number)params.get(1)).floatValue();
        AppPlayerPluginJNI.SpeedVideo(playerPtr,speed);
        LogPluginJNI.PrintLog("speed_video_player end clientPtr:" + clientPtr, 0);
        result.success(true);
    }

    /*
    * 启动抓拍;
    * */
    private void start_jpeg_player(Object args,MethodChannel.Result result){
        // Expects [clientPtr, path]. A null path replies false without calling Screenshot;
        // otherwise Dart gets Screenshot's boolean.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        String path = (String) params.get(1);
        LogPluginJNI.PrintLog("start_jpeg_player beg clientPtr:" + clientPtr, 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "start_jpeg_player");
            return;
        }
        if(path == null){
            result.success(false);
        } else {
            boolean ret = AppPlayerPluginJNI.Screenshot(playerPtr,path);
            result.success(ret);
        }
        LogPluginJNI.PrintLog("start_jpeg_player end clientPtr:" + clientPtr, 0);
    }

    /*
    * 启动录像;
    * */
    private void start_record_player(Object args,MethodChannel.Result result){
        // Expects [clientPtr, startTime, endTime, outputPath]. The source is not an argument: it
        // is the shared _filePath of the last started video.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        long start_time = ((Number)params.get(1)).longValue();
        long end_time = ((Number)params.get(2)).longValue();
        String path = params.get(3).toString();
        LogPluginJNI.PrintLog("start_record_player beg clientPtr:" + clientPtr, 0);
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "start_record_player");
            return;
        }

        // With no start in effect there is no source, so the reply is false and RecordPlayer is
        // not called.
        if(_filePath == null || path == null){
            result.success(false);
        } else {
            boolean ret = AppPlayerPluginJNI.RecordPlayer(playerPtr,start_time,end_time,_filePath,path);
            result.success(ret);
        }
        LogPluginJNI.PrintLog("start_record_player end clientPtr:" + clientPtr, 0);
    }

    /*
    * 清除播放器的视频缓存;
    * */
    private void Clear_TFCard_VideoBuf(Object args, MethodChannel.Result result){
        // The player lookup only checks that the clientPtr was created; ClearVideoBuf itself
        // receives a fixed 1 and clientPtr, not the player handle.
        ArrayList<Object> params = (ArrayList<Object>) args;
        long clientPtr = ((Number)params.get(0)).longValue();
        Long playerPtr = playerPtrHashMap.get(clientPtr);
        if(playerPtr == null){
            result.error("-1", "render null", "Clear_TFCard_VideoBuf");
            return;
        }
        AppPlayerPluginJNI.ClearVideoBuf(1,clientPtr);
        result.success(true);
    }


    /**
     * Sends one event per new playback second: a report whose cur_second equals the last one sent
     * is dropped, so seconds 5, 5, 6 give two events. Once cur_size -100 arrives on a new second,
     * _lastSize stays -100 until the next start and later events carry _totalSize; with a total of
     * 1000, reports of -100 and then 300 both send 1000.
     */
    public void PlayerStateCallback(long clientPtr,long cur_second,long total_second,long cur_size,long total_size1,long total_size2) {
        if(_eventSink != null && _lastSec != cur_second){
            // -100 表示已下载完，之后一直上报总大小
            if(cur_size == -100){
                _lastSize = -100;
                cur_size = _totalSize;
            }
            else if(_lastSize == -100){
                cur_size = _totalSize;
            }
            // Event layout read by Dart: [cur_second, total_second, cur_size, total_size1,
            // total_size2].
            final ArrayList<Long> list = new ArrayList<Long>(5);
            list.add(cur_second);
            list.add(total_second);
            list.add(cur_size);
            list.add(total_size1);
            list.add(total_size2);
            _lastSec = cur_second;
            // Posting to the main looper sends the event on the platform thread, where Flutter
            // channel calls are made.
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The sink may have been cancelled between post and run, so _eventSink is
                    // read and checked again here and is not captured.
                    if(_eventSink != null){
                        _eventSink.success(list);
                    }
                }
            });
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Both channels use this plugin as their handler; their names must match the ones the Dart
        // side opens.
        final MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "app_tf_card_player_plugin");
        registry = binding.getTextureRegistry();
        channel.setMethodCallHandler(this);
        final EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(), "app_tf_card_player_plugin/event");
        eventChannel.setStreamHandler(this);
        _mainHandler = new Handler(Looper.getMainLooper());
        // Starting at -1 lets the first progress report pass the repeated-second check and leaves
        // the download-done mark unset.
        _lastSec = -1;
        _lastSize = -1;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    /**
     * Dispatches by method name, and several Dart names differ from the handler names:
     * start_video_player goes to start_player_texture, start_live_sound to start_voice_audio.
     * Unknown names get notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if(call.method.equals("create_video_player")){
            create_video_player(call.arguments,result);
        }else if(call.method.equals("start_video_player")){
            start_player_texture(call.arguments,result);
        }else if(call.method.equals("stop_video_player")){
            stop_player_texture(call.arguments,result);
        }else if(call.method.equals("destroy_video_player")){
            destroy_player_texture(call.arguments,result);
        }else if(call.method.equals("change_video_player_size")){
            change_player_texture_size(call.arguments,result);
        }else if(call.method.equals("start_live_sound")){
            start_voice_audio(call.arguments,result);
        }else if(call.method.equals("sync_audio")){
            sync_audio(call.arguments,result);
        }else if(call.method.equals("stop_live_sound")){
            stop_voice_audio(call.arguments,result);
        }else if(call.method.equals("play_video_player")){
            play_video_player(call.arguments,result);
        }else if(call.method.equals("pause_video_player")){
            pause_video_player(call.arguments,result);
        }else if(call.method.equals("start_jpeg_player")){
            start_jpeg_player(call.arguments,result);
        }else if(call.method.equals("start_record_player")){
            start_record_player(call.arguments,result);
        }else if(call.method.equals("drag_player_progress")){
            drag_player_progress(call.arguments,result);
        }else if(call.method.equals("speed_video_player")){
            speed_video_player(call.arguments,result);
        }else if(call.method.equals("clear_TFCard_VideoBuf")){
            Clear_TFCard_VideoBuf(call.arguments,result);
        } else {
            result.notImplemented();
        }
    }
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onListen(Object arguments, final EventSink events) {
        // Only one listener is kept; a new subscription replaces the previous sink.
        _eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        // From here on PlayerStateCallback builds no events until a new listener arrives.
        _eventSink = null;
    }
}
