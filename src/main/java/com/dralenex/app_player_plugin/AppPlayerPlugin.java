/*
 * Bridges the Flutter method channel "app_player_plugin" to a native player library. onMethodCall
 * sends each named call to a private handler, which looks up the native player handle stored under
 * the client key sent from Dart and forwards the request through AppPlayerPluginJNI. A player must
 * be created before it can be started, resized, given audio or destroyed; most handlers reply with
 * an error when no handle is stored for the key. Native state and MP4 progress callbacks come back
 * through the callback interface and are posted to the main thread onto one of two event streams,
 * chosen by the argument given when listening. State callbacks for TF-card and local replay are
 * passed on to the two sub-plugins registered alongside this one.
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
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** app_player_plugin 插件主类 */
public class AppPlayerPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, RecordAudio.AudioRecordResult, EventChannel.StreamHandler, PlayerPluginJNICallback{

  /**
   * The key in every per-client map is the number the Dart side sends as the first argument; the
   * value here is the handle from CreateAppPlayer, passed back on each native call.
   */
  private LongSparseArray<Long> playerPtrHashMap = new LongSparseArray<Long>();           //流ID-句柄
  /**
   * Holds the texture currently shown for each client, so it can be released when it is replaced
   * or the player is destroyed.
   */
  private LongSparseArray<TextureRegistry.SurfaceTextureEntry> surfaceTextureHashMap = new LongSparseArray<TextureRegistry.SurfaceTextureEntry>();           //流ID-纹理

  /**
   * Also acts as the started marker: start_player_texture skips a client that has an entry, and
   * start_record_player answers false for one that has none.
   */
  private LongSparseArray<String> mapFilePath = new LongSparseArray<String>();              //本地回放文件路径
  /**
   * Last six state values sent per client, used by LivePlayerStateCallback to drop repeats; unlike
   * the other maps it is a ConcurrentHashMap.
   */
  private ConcurrentHashMap<Long, ArrayList<Long>> mapLastState = new ConcurrentHashMap<Long, ArrayList<Long>>();              //上次状态数据

  private TextureRegistry registry;                                     //Surface纹理注册结构
  private Activity activity;                                            //App Activity 上下文
  private RecordAudio _pRecordAudio = null;                             //对讲音频录制
  private EventChannel.EventSink _eventSink;                            //事件信道Sink
  /**
   * These two flags decide the mode the recorder is built in and the audioType (0 or 1) sent to
   * StartVoice and StartTalk; they are global, not per client.
   */
  private Boolean _IsRunVoiceAudio = false;                             //是否在监听
  private Boolean _IsRunTalkAudio = false;                              //是否在对讲

  private EventChannel.EventSink _mp4EventSink;                         //保存MP4文件 保存文件进度
  /**
   * Created on the main looper in onAttachedToEngine; every event-sink delivery is posted through
   * it.
   */
  private Handler _mainHandler;                                         //主线程句柄

  /**
   * Receive PlayerStateCallback calls for player types 1 and 2, so they must exist before the
   * native layer starts calling back.
   */
  private AppTFCardPlayerPlugin _tfCardPlayerPlugin = null;             //TF卡回放模块
  private AppLocalPlayerPlugin  _localPlayerPlugin = null;              //本地回放模块

  //创建视频播放器
  private void create_video_player(Object   call,Result result){
    // Arguments must be exactly an ArrayList of [client key, width, height]; anything else gets an
    // error and nothing is created.
    if(call.getClass() != ArrayList.class){                       //判断类型是否正确
      result.error("-1","参数错误","create_video_player");
      return;
    }

    ArrayList clientinfo = (ArrayList) call;
    if(clientinfo.size() != 3){
      result.error("-1","参数错误","create_video_player");
      return;
    }
    // Numbers are read through Number because the standard codec decodes a value that fits in 32
    // bits as Integer and a larger one as Long.
    long client = ((Number)clientinfo.get(0)).longValue();

    // One native player is kept per client key; calling create again reuses the existing player
    // but always builds a new render surface and returns a fresh texture id, releasing the texture
    // entry it replaces.
    Long lplayer = playerPtrHashMap.get(client);
    LogPluginJNI.PrintLog("create_video_player beg clientPtr:"  + client + " playerPtr:" + lplayer,0);
    if(lplayer == null){
      lplayer = AppPlayerPluginJNI.CreateAppPlayer();
      playerPtrHashMap.put(client, lplayer);
    }

    int iWidth = ((Number)clientinfo.get(1)).intValue();
    int iHeight = ((Number)clientinfo.get(2)).intValue();

    // registry is set in onAttachedToEngine, so the plugin must be attached before this runs.
    TextureRegistry.SurfaceTextureEntry textureEntry = registry.createSurfaceTexture();
    SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
    AppPlayerPluginJNI.CreateRender(this,new Surface(surfaceTexture),iWidth,iHeight,0,lplayer,client);
    // The new entry is stored before the old one is released, so the map never holds an entry
    // after its release.
    TextureRegistry.SurfaceTextureEntry oldEntry = surfaceTextureHashMap.get(client);
    surfaceTextureHashMap.put(client,textureEntry);
    if(oldEntry != null){
      oldEntry.release();
    }

    // The reply is the id the Dart side uses to show the texture; it changes on every create call,
    // even for the same client.
    result.success(textureEntry.id());
    LogPluginJNI.PrintLog("create_video_player end clientPtr:"  + client + " playerPtr:" + lplayer,0);
  }

  //修改页面大小
  private int change_player_texture_size(Object call,Result result){
    ArrayList clientinfo = (ArrayList) call;
    long client = ((Number)clientinfo.get(0)).longValue();
    int iWidth = ((Number)clientinfo.get(1)).intValue();
    int iHeight = ((Number)clientinfo.get(2)).intValue();

    if(call.getClass() != ArrayList.class || clientinfo.size() != 3){    //判断类型是否正确
      result.error("-1","参数错误","change_player_texture_size");
      return -1;
    }

    LogPluginJNI.PrintLog("change_player_texture_size:"  + client,0);
    Long lplayer = playerPtrHashMap.get(client);
    if(lplayer == null){
      result.error("-1","render null","change_player_texture_size");
      return -1;
    }

    // Only the native render size changes; the Flutter texture and its id stay the same, and the
    // native code is logged while the reply is true.
    int ret = AppPlayerPluginJNI.changeSizeRender(lplayer,iWidth,iHeight);

    result.success(true);
    LogPluginJNI.PrintLog("change_player_texture_size end clientPtr:"  + client + " ret:" + ret,0);

    return ret;
  }

  //销毁播放器
  private int destroy_player_texture(Object call,Result result){
    // The argument is the bare client key, a Long or, for small values, an Integer.
    long client = ((Number)call).longValue();
    LogPluginJNI.PrintLog("destroy_player_texture:"  + client,0);

    Long lplayer = playerPtrHashMap.get(client);
    if(lplayer == null){
      result.error("-1","render null","destroy_player_texture");
      return -1;
    }

    // The native render goes first, then each per-client entry is dropped, so a later create for
    // the same key starts with a new player, no stored file and no cached state.
    int ret = AppPlayerPluginJNI.destroyRender(lplayer);
    playerPtrHashMap.remove(client);
    mapFilePath.remove(client);
    mapLastState.remove(client);

    TextureRegistry.SurfaceTextureEntry tempTexture = surfaceTextureHashMap.get(client);
    surfaceTextureHashMap.remove(client);
    // The reply is true and the method returns 1 whatever destroyRender returned.
    tempTexture.release();

    result.success(true);
    LogPluginJNI.PrintLog("destroy_player_texture end clientPtr:"  + client + " ret:" + ret,0);

    return 1;
  }

  //开始直播
  private void start_player_texture(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long lClientPtr = ((Number) params.get(0)).longValue();

    // A client that already holds a path counts as playing: the reply is success and StartVideo is
    // not called again, even if a different file is passed, so stop or destroy must run before
    // switching sources.
    String startedFile = mapFilePath.get(lClientPtr);
    if(startedFile != null){          //已经有了，不需要重复设置成功
      result.success(true);
      return;
    }

    Long lplayer = playerPtrHashMap.get(lClientPtr);
    if(lplayer == null){
      result.error("-1","start_player_texture","playerPtr null");
      return;
    }

    LogPluginJNI.PrintLog("start_player_texture beg playerPtr:" + lplayer + " clientPtr:" + lClientPtr,0);
    // The second argument is sent to StartVideo as the source and then stored as this client's
    // path.
    String file = params.get(1).toString();
    AppPlayerPluginJNI.StartVideo(lplayer,0,lClientPtr,file,false);

    mapFilePath.put(lClientPtr,file);
    result.success(true);
    LogPluginJNI.PrintLog("start_player_texture end clientPtr:"  + lClientPtr + " playerPtr:" + lplayer,0);
  }

  //停止直播
  private void stop_player_texture(final Object call, Result result) {
    ArrayList params = (ArrayList)call;
    long lClientPtr = ((Number) params.get(0)).longValue();

    Long lplayer = playerPtrHashMap.get(lClientPtr);
    if(lplayer == null){
      result.error("-1","stop_player_texture","playerPtr null");
      return;
    }

    LogPluginJNI.PrintLog("stop_player_texture beg playerPtr:" + lplayer + " clientPtr:" + lClientPtr,0);

    int ret = AppPlayerPluginJNI.StopVideo(lplayer);
    result.success(true);
    // Removing the path lets the next start_player_texture call reach StartVideo again.
    mapFilePath.remove(lClientPtr);
    LogPluginJNI.PrintLog("stop_player_texture end clientPtr:"  + lClientPtr + " playerPtr:" + lplayer+ " ret:" + ret,0);
  }

  //开始语音
  private void start_voice_audio(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long clientPtr = ((Number) params.get(0)).longValue();
    Long lplayer = playerPtrHashMap.get(clientPtr);                       //获取句柄
    Boolean record = (Boolean) params.get(1);
    if(lplayer == null){
      result.error("-1","render null","start_voice_audio");
      return;
    }

    LogPluginJNI.PrintLog("start_voice_audio beg clientPtr:"  + clientPtr,0);

    // When talk is already running, the recorder is rebuilt with true as its second argument and
    // audioType 1 is sent; otherwise audioType stays 0 and the recorder is left alone.
    int audioType = 0;
    if(_IsRunTalkAudio){
      audioType = 1;
      if(null != _pRecordAudio){
        _pRecordAudio.releaseRecord();
        _pRecordAudio = null;
      }

      _pRecordAudio = new RecordAudio(this,true,clientPtr);
      _pRecordAudio.StartRecord();
    }

    AppPlayerPluginJNI.StartVoice(lplayer,clientPtr,audioType,record);

    LogPluginJNI.PrintLog("start_voice_audio end clientPtr:"  + clientPtr,0);

    // The flag is not tied to this client, so a later start_talk_audio for any client builds its
    // recorder in the same mode.
    _IsRunVoiceAudio = true;

    result.success(true);
  }

  //结束语音
  private void stop_voice_audio(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long clientPtr = ((Number) params.get(0)).longValue();
    Long lplayer = playerPtrHashMap.get(clientPtr);                       //获取句柄
    if(lplayer == null){
      result.error("-1","render null","stop_voice_audio");
      return;
    }

    LogPluginJNI.PrintLog("stop_voice_audio beg clientPtr:"  + clientPtr,0);

    AppPlayerPluginJNI.StopVoice(lplayer);

    LogPluginJNI.PrintLog("stop_voice_audio end clientPtr:"  + clientPtr,0);

    _IsRunVoiceAudio = false;

    result.success(true);
  }

  //开始对讲
  private void start_talk_audio(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long clientPtr = ((Number) params.get(0)).longValue();
    Boolean record = (Boolean) params.get(1);
    int talkSoundType = ((Number) params.get(2)).intValue();                                            // 对讲音频格式

    Long lplayer = playerPtrHashMap.get(clientPtr);                       //获取句柄
    if(lplayer == null){
      result.error("-1","render null","start_talk_audio");
      return;
    }

    LogPluginJNI.PrintLog("start_talk_audio beg clientPtr:"  + clientPtr,0);

    // Any existing recorder is released first, so at most one recorder is held at a time.
    if(null != _pRecordAudio){
      _pRecordAudio.releaseRecord();
      _pRecordAudio = null;
    }

    int audioType = 0;
    // Mirrors start_voice_audio: with voice running the recorder gets true and audioType is 1,
    // otherwise false and 0; talkSoundType is passed through unchanged.
    if(_IsRunVoiceAudio){
      audioType = 1;
      _pRecordAudio = new RecordAudio(this,true,clientPtr);
    }  else {
      _pRecordAudio = new RecordAudio(this,false,clientPtr);
    }
    // Captured audio reaches the native player through AudioRecordData with the clientPtr given to
    // the recorder here.
    _pRecordAudio.StartRecord();

    AppPlayerPluginJNI.StartTalk(lplayer,clientPtr,audioType,record,talkSoundType);

    LogPluginJNI.PrintLog("start_talk_audio end clientPtr:"  + clientPtr,0);

    _IsRunTalkAudio = true;
    result.success(true);
  }

  //结束对讲
  private void stop_talk_audio(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long clientPtr = ((Number) params.get(0)).longValue();
    Long lplayer = playerPtrHashMap.get(clientPtr);                       //获取句柄
    if(lplayer == null){
      result.error("-1","render null","stop_talk_audio");
      return;
    }

    LogPluginJNI.PrintLog("stop_talk_audio beg clientPtr:"  + clientPtr,0);
    // The recorder is released here whether or not voice is still running; stop_voice_audio never
    // releases it.
    if(null != _pRecordAudio){
      _pRecordAudio.releaseRecord();
      _pRecordAudio = null;
    }

    AppPlayerPluginJNI.StopTalk(lplayer);

    LogPluginJNI.PrintLog("stop_talk_audio end clientPtr:"  + clientPtr,0);

    _IsRunTalkAudio = false;

    result.success(true);
  }

  //开始回放
  private void start_record_player(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long lClientPtr = ((Number) params.get(0)).longValue();

    // Arguments are [client key, begin time, end time, file]; the native call also receives the
    // path stored by start_player_texture.
    long beginTime = ((Number) params.get(1)).longValue();
    long endTime = ((Number) params.get(2)).longValue();
    String file = params.get(3).toString();

    LogPluginJNI.PrintLog("start_record_player beg clientPtr:"  + lClientPtr,0);

    Long lplayer = playerPtrHashMap.get(lClientPtr);
    if(lplayer == null){
      result.error("-1","render null","start_record_player");
      return;
    }

    // With no stored path, for instance after stop_player_texture, the reply is false rather than
    // an error.
    String path = mapFilePath.get(lClientPtr);
    if(null == file || null == path){
      result.success(false);
    }else{
      boolean ret = AppPlayerPluginJNI.RecordPlayer(lplayer,beginTime,endTime,path,file);
      result.success(ret);
    }
    LogPluginJNI.PrintLog("start_record_player end clientPtr:"  + lClientPtr,0);
  }

  //保存当前图片至指定路径
  private void start_jpeg_player(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long lClientPtr = ((Number) params.get(0)).longValue();
    String file = (String) params.get(1);

    LogPluginJNI.PrintLog("start_jpeg_player beg clientPtr:"  + lClientPtr,0);
    Long lplayer = playerPtrHashMap.get(lClientPtr);
    if(lplayer == null){
      result.error("-1","render null","start_jpeg_player");
      return;
    }

    // A null target path is answered with false; otherwise the native Screenshot result is
    // returned as is.
    if(null == file){
      result.success(false);
    }else{
      boolean ret = AppPlayerPluginJNI.Screenshot(lplayer,file);
      result.success(ret);
    }

    LogPluginJNI.PrintLog("start_jpeg_player end clientPtr:"  + lClientPtr,0);
  }

  //开始生成MP4文件
  private void start_CrateMP4(final Object call, Result result){
    ArrayList params = (ArrayList)call;
    long lClientPtr = ((Number) params.get(0)).longValue();               //未使用

    // Progress of this save arrives through MakeMP4FileProgressCallback and is forwarded to the
    // stream opened with "SaveMP4Event"; the immediate reply is the value returned by SaveMP4File.
    String path = params.get(1).toString();
    String file = params.get(2).toString();
    LogPluginJNI.PrintLog("start_CrateMP4 beg:",0);
    if(path != null && file != null){
      Boolean bTrue = AppPlayerPluginJNI.SaveMP4File(this,path,file);
      result.success(bTrue);       //保存文件 完成句柄
    }else{
      result.error("-1","path null","start_CrateMP4");
    }
    LogPluginJNI.PrintLog("start_CrateMP4 end",0);
  }

  //停止生成MP4文件
  private void break_CrateMP4(final Object call, Result result) {
    // The argument is ignored; the reply is the value returned by CancelSaveMP4File.
    result.success(AppPlayerPluginJNI.CancelSaveMP4File());
  }

  //清空视频缓存，转码按钮第一次点击使用
  private void Clear_Live_VideoBuf(final Object call, Result result) {
    ArrayList params = (ArrayList)call;
    long lClientPtr = ((Number) params.get(0)).longValue();
    // The handle is only used to check that the client has a player; the native call takes the
    // client key instead.
    Boolean bFind = playerPtrHashMap.get(lClientPtr) != null;
    if (!bFind) {
      result.error("-1","render null","Clear_Live_VideoBuf");
      return;
    }
    AppPlayerPluginJNI.ClearVideoBuf(0, lClientPtr);
    result.success(true);
  }

  //语音音频原始数据回调通知
  @Override
  public void AudioRecordData(long clientPtr, byte[] recData,int size) {
    // Recorder buffers go to the player of the client the recorder was built for; if that player
    // has been destroyed, the data is dropped.
    Long lplayer = playerPtrHashMap.get(clientPtr);                       //获取句柄
    if(lplayer != null){
      AppPlayerPluginJNI.TalkData(lplayer,recData,size);
    }
  }

  //保存MP4文件进度
  @Override
  public void MakeMP4FileProgressCallback(long clientPtr,float percent, int iPlayState) {
    Savemp4Callback(clientPtr, percent, iPlayState);
  }

  //播放状态回调 通知播放层
  @Override
  public void PlayerStateCallback(int playerType,long clientPtr, long secPts, long iLoading , long iStreamType, long iPlayState, long iAudioOpen) {
    // 1: TF卡回放, 2: 本地回放, 其他: 直播
    if(1 == playerType){
      // The sub-plugins are built in onAttachedToEngine before AppPlayerPluginJNI.Init(this), so
      // they are set by the time native callbacks can name them.
      _tfCardPlayerPlugin.PlayerStateCallback(clientPtr,secPts,iLoading,iStreamType,iPlayState,iAudioOpen);
    }else if(2 == playerType){
      _localPlayerPlugin.PlayerStateCallback(clientPtr,secPts,iLoading,iStreamType,iPlayState,iAudioOpen);
    }else{
      LivePlayerStateCallback(clientPtr,secPts,iLoading,iStreamType,iPlayState,iAudioOpen);
    }
  }

  //播放状态回调 通知播放层
  public void LivePlayerStateCallback(long clientPtr, long secPts, long iLoading , long iStreamType, long iPlayState, long iAudioOpen) {
    // Without a "live" listener nothing is sent and the state cache is not updated.
    if(null == _eventSink)return;

    // Payload order is fixed: client key, secPts, loading, stream type, play state, audio open.
    final ArrayList<Long> armap = new ArrayList<Long>(6);// 创建数组
    armap.add(clientPtr);
    armap.add(secPts);
    armap.add(iLoading);
    armap.add(iStreamType);
    armap.add(iPlayState);
    armap.add(iAudioOpen);

    // A callback that repeats the client's previous state in full is dropped; the cache is cleared
    // when the player is destroyed.
    if(armap.equals(mapLastState.get(clientPtr))){
      return;
    }
    // Example: two callbacks for client 7 with secPts 12 and the other values unchanged send one
    // event; when secPts becomes 13 the list differs, so a second event is sent and cached.
    mapLastState.put(clientPtr, armap);              //做一次缓存

    // Sinks are called only from the main thread through _mainHandler; the sink is checked again
    // inside because onCancel may clear it before the runnable runs.
    _mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if(null == _eventSink)return;
        _eventSink.success(armap);
      }
    });
  }

  //保存MP4文件进度 通知播放层
  public void Savemp4Callback(long clientPtr,float percent, int iPlayState) {
    if(null == _mp4EventSink)return;

    // Payload is [clientPtr, percent, iPlayState], boxed as Long, Float and Integer; unlike state
    // events, progress updates are not deduplicated.
    final ArrayList<Object> armap = new ArrayList<Object>(3);// 创建数组
    armap.add(clientPtr);
    armap.add(percent);
    armap.add(iPlayState);

    _mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if(null == _mp4EventSink)return;
        _mp4EventSink.success(armap);
      }
    });
  }

  //设置对讲音频格式
  private void set_talk_sound_type(Object call, Result result){
    ArrayList params = (ArrayList)call;
    long clientPtr = ((Number) params.get(0)).longValue();
    int talkSoundType = ((Number) params.get(1)).intValue();

    Long lplayer = playerPtrHashMap.get(clientPtr);
    if(lplayer == null){
      result.error("-1","render null","set_talk_sound_type");
      return;
    }
    // Arguments are [client key, talk sound type]; the native boolean result is the reply.
    boolean bReturn = AppPlayerPluginJNI.SetTalkSoundType(lplayer,clientPtr,talkSoundType);
    result.success(bReturn);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {          //创建插件入口
    // Both event channels share this object as stream handler, and onListen tells them apart by
    // the argument passed when listening.
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "app_player_plugin");
    registry = flutterPluginBinding.getTextureRegistry();
    channel.setMethodCallHandler(this);
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_player_plugin/event").setStreamHandler(this);
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), "app_player_plugin/mp4_event").setStreamHandler(this);

    _mainHandler = new Handler(Looper.getMainLooper());
    // The TF-card and local replay plugins are added to the same engine, so they get their own
    // attach calls, and are also kept here to receive routed state callbacks.
    _tfCardPlayerPlugin = new AppTFCardPlayerPlugin();
    _localPlayerPlugin = new AppLocalPlayerPlugin();
    flutterPluginBinding.getFlutterEngine().getPlugins().add(_tfCardPlayerPlugin);
    flutterPluginBinding.getFlutterEngine().getPlugins().add(_localPlayerPlugin);

    // Init runs last, after the handler, registry and sub-plugins that callbacks may reach have
    // been set.
    AppPlayerPluginJNI.Init(this);

  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Each method name maps to one handler; any other name is answered with notImplemented.
    switch (call.method) {
      case "create_video_player":
        create_video_player(call.arguments,result);                                       //创建播放器
        break;
      case "start_video_player":
        start_player_texture(call.arguments,result);                                    //开始播放
        break;
      case "stop_video_player":
        stop_player_texture(call.arguments,result);                                     //停止播放
        break;
      case "destroy_video_player":
        destroy_player_texture(call.arguments,result);                                  //销毁播放器
        break;
      case "change_video_player_size":
        change_player_texture_size(call.arguments,result);                                  //修改播放器
        break;
      case "start_live_sound":
        start_voice_audio(call.arguments,result);                                       //开始监听
        break;
      case "stop_live_sound":
        stop_voice_audio(call.arguments,result);                                        //结束监听
        break;
      case "start_talk_sound":
        start_talk_audio(call.arguments,result);                                        //开始对讲
        break;
      case "set_talk_sound_type":
        set_talk_sound_type(call.arguments,result);                                       //设置对讲音频格式
        break;
      case "stop_talk_sound":
        stop_talk_audio(call.arguments,result);                                         //结束对讲
        break;
      case "start_jpeg_player":
        start_jpeg_player(call.arguments,result);                                       //保存当前图片快照
        break;
      case "start_record_player":
        start_record_player(call.arguments,result);                                     //开始回放
        break;
      case "save_mp4_file":
        start_CrateMP4(call.arguments,result);                                          //开始生成MP4文件
        break;
      case "break_save_mp4_file":
        break_CrateMP4(call.arguments,result);                                          //停止生成Mp4文件
        break;
      case "clear_Live_VideoBuf":
        Clear_Live_VideoBuf(call.arguments,result);                                     //开始转码，清空视频缓冲 仅第一次调用
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // The native layer is torn down and any recorder is released.
    AppPlayerPluginJNI.DeInit();
    if(null != _pRecordAudio){
      _pRecordAudio.releaseRecord();
      _pRecordAudio = null;
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {}

  @Override
  public void onDetachedFromActivity() {}

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {                   //Stream监听
    // The argument selects the sink: "SaveMP4Event" for MP4 progress, "live" for player state;
    // null or any other value sets neither.
    if( null != arguments && arguments.equals("SaveMP4Event")){            // 保存mp4文件
      _mp4EventSink = events;
    } else if( null != arguments && arguments.equals("live")){             // 播放状态
      _eventSink = events;
    }
  }

  @Override
  public void onCancel(Object arguments) {
    // Once a sink is cleared, runnables already queued find null and drop their event.
    if( null != arguments && arguments.equals("SaveMP4Event")){
      _mp4EventSink = null;
    }else if( null != arguments && arguments.equals("live")){
      _eventSink = null;
    }
  }

}
