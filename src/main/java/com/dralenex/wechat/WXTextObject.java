/*
 * Maps a text share object to and from the channel map, carrying the SDK text field under the key
 * "contentText" plus a runtimeType tag.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXTextObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject message) {
        // The cast relies on the caller having matched this converter to a WXTextObject.
        com.tencent.mm.opensdk.modelmsg.WXTextObject object = (com.tencent.mm.opensdk.modelmsg.WXTextObject) message;
        Map<String, Object> map = new HashMap<>();
        // The stripped name "WXTextObject" is what the Dart side echoes back to select this
        // class.
        map.put("runtimeType", WXTextObject.class.getName().replace("com.dralenex.wechat.", ""));
        map.put("contentText", object.text);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXTextObject message = new com.tencent.mm.opensdk.modelmsg.WXTextObject();
        // The key is "contentText", not the SDK field name text, matching what getBaseData writes.
        message.text = Tools.getOrDefault(map, "contentText", null);
        return message;
    }
}
