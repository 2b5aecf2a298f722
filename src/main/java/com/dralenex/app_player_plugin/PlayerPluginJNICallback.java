/*
 * Declares callbacks for player state and MP4-making progress, each identified by clientPtr.
 */
package com.dralenex.app_player_plugin;

public interface PlayerPluginJNICallback {
     void PlayerStateCallback(int playerType,long clientPtr,long secPts,long iLoading,long iStreamType,long iPlayState,long iAudioOpen);
     void MakeMP4FileProgressCallback(long clientPtr,float percent,int iPlayState);
}
