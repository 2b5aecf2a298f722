/*
 * Translates a music share object between the SDK's WXMusicObject and the map exchanged with Dart.
 * getBaseData copies six URL and text fields plus a runtimeType tag, and getWXMediaMessage builds
 * a fresh SDK object from the same six keys.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXMusicObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject message) {
        com.tencent.mm.opensdk.modelmsg.WXMusicObject object = (com.tencent.mm.opensdk.modelmsg.WXMusicObject) message;
        Map<String, Object> music = new HashMap<>();
        music.put("musicUrl", object.musicUrl);
        music.put("musicLowBandUrl", object.musicLowBandUrl);
        music.put("musicDataUrl", object.musicDataUrl);
        music.put("musicLowBandDataUrl", object.musicLowBandDataUrl);
        music.put("songAlbumUrl", object.songAlbumUrl);
        music.put("songLyric", object.songLyric);
        // Stripping the package prefix leaves "WXMusicObject", the name
        // WXMediaMessage.getWXMediaMessage matches.
        music.put("runtimeType", WXMusicObject.class.getName().replace("com.dralenex.wechat.", ""));
        return music;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        // The runtimeType entry is not read here, only the six content keys, each with null as the
        // default passed to Tools.getOrDefault, so a map lacking all of them yields an object
        // whose fields are all null.
        com.tencent.mm.opensdk.modelmsg.WXMusicObject music = new com.tencent.mm.opensdk.modelmsg.WXMusicObject();
        music.musicUrl = Tools.getOrDefault(map, "musicUrl", null);
        music.musicLowBandUrl = Tools.getOrDefault(map, "musicLowBandUrl", null);
        music.musicDataUrl = Tools.getOrDefault(map, "musicDataUrl", null);
        music.musicLowBandDataUrl = Tools.getOrDefault(map, "musicLowBandDataUrl", null);
        music.songAlbumUrl = Tools.getOrDefault(map, "songAlbumUrl", null);
        music.songLyric = Tools.getOrDefault(map, "songLyric", null);
        return music;
    }
}
