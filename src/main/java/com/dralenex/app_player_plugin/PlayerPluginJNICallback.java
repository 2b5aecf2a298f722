package com.dralenex.app_player_plugin;

/**
 * Callback signatures that native code calls by name. Parameter order must match the native side.
 */
public interface PlayerPluginJNICallback {
     void PlayerStateCallback(int param1,long param2,long param3,long param4,long param5,long param6,long param7);
     void MakeMP4FileProgressCallback(long param1,float param2,int param3);
}
