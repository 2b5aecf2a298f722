/*
 * Converts a web page share object, whose only content is webpageUrl, between the SDK's
 * WXWebpageObject and the map passed over the Flutter channel.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXWebpageObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject message) {
        // The cast relies on the caller choosing this converter by the SDK object's class.
        com.tencent.mm.opensdk.modelmsg.WXWebpageObject object = (com.tencent.mm.opensdk.modelmsg.WXWebpageObject) message;
        Map<String, Object> map = new HashMap<>();
        map.put("webpageUrl", object.webpageUrl);
        // The stripped name "WXWebpageObject" is how the Dart side names this class when sending
        // it back.
        map.put("runtimeType", WXWebpageObject.class.getName().replace("com.dralenex.wechat.", ""));
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXWebpageObject message = new com.tencent.mm.opensdk.modelmsg.WXWebpageObject();
        // A map without webpageUrl produces an object whose URL is the null default handed to
        // Tools.getOrDefault.
        message.webpageUrl = Tools.getOrDefault(map, "webpageUrl", null);
        return message;
    }
}
