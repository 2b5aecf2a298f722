/*
 * Converts a mini-program share object between the SDK's WXMiniProgramObject and the plain map
 * sent over the Flutter channel, in both directions. getBaseData flattens the SDK fields under map
 * keys, and getWXMediaMessage reads the same keys back, so the two stay paired key for key.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXMiniProgramObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject message) {
        // The cast assumes the caller picked this converter from the object's class; any other
        // IMediaObject throws ClassCastException here.
        com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject object = (com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject) message;
        Map<String, Object> map = new HashMap<>();
        // Stripping the package prefix leaves "WXMiniProgramObject", the name
        // WXMediaMessage.getWXMediaMessage matches.
        map.put("runtimeType", WXMiniProgramObject.class.getName().replace("com.dralenex.wechat.", ""));
        map.put("webpageUrl", object.webpageUrl);
        map.put("userName", object.userName);
        map.put("path", object.path);
        map.put("withShareTicket", object.withShareTicket);
        // The map key spells miniProgramType with a capital P while the SDK field does not; both
        // directions use this key.
        map.put("miniProgramType", object.miniprogramType);
        map.put("disableForward", object.disableforward == 1);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject message = new com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject();
        message.webpageUrl = Tools.getOrDefault(map, "webpageUrl", null);
        message.userName = Tools.getOrDefault(map, "userName", null);
        message.path = Tools.getOrDefault(map, "path", null);
        message.withShareTicket = Tools.getOrDefault(map, "withShareTicket", false);
        message.miniprogramType = Tools.getOrDefault(map, "miniProgramType", 0);
        // Read back as the boolean getBaseData writes: true becomes 1, false or missing 0.
        message.disableforward = Tools.getOrDefault(map, "disableForward", false) ? 1 : 0;
        return message;
    }
}
