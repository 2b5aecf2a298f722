/*
 * Converts a video share object between the SDK's WXVideoObject and the Dart map, carrying its two
 * URLs, videoUrl and videoLowBandUrl, plus a runtimeType tag on the way out.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXVideoObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject message) {
        com.tencent.mm.opensdk.modelmsg.WXVideoObject object = (com.tencent.mm.opensdk.modelmsg.WXVideoObject) message;
        Map<String, Object> map = new HashMap<>();
        map.put("videoUrl", object.videoUrl);
        map.put("videoLowBandUrl", object.videoLowBandUrl);
        // The stripped name "WXVideoObject" is what WXMediaMessage.getWXMediaMessage matches.
        map.put("runtimeType", WXVideoObject.class.getName().replace("com.dralenex.wechat.", ""));
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        // Only the two URL keys are read, each with null as the default; the runtimeType entry is
        // ignored here.
        com.tencent.mm.opensdk.modelmsg.WXVideoObject message = new com.tencent.mm.opensdk.modelmsg.WXVideoObject();
        message.videoUrl = Tools.getOrDefault(map, "videoUrl", null);
        message.videoLowBandUrl = Tools.getOrDefault(map, "videoLowBandUrl", null);
        return message;
    }
}
