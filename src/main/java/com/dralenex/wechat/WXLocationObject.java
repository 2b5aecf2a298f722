/*
 * Converts an SDK location media object to a map holding its lng and lat values, tagged with
 * runtimeType "WXLocationObject", and back.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXLocationObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        com.tencent.mm.opensdk.modelmsg.WXLocationObject object = (com.tencent.mm.opensdk.modelmsg.WXLocationObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("runtimeType", WXLocationObject.class.getName().replace("com.dralenex.wechat.", ""));
        map.put("lng", object.lng);
        map.put("lat", object.lat);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXLocationObject message = new com.tencent.mm.opensdk.modelmsg.WXLocationObject();
        // Missing coordinates default to 0.0. Example: a map with only "lat" 31.2 rebuilds with
        // lng 0.0 and lat 31.2.
        Double defaultValue = 0.0;
        message.lng = Tools.getOrDefault(map, "lng", defaultValue).doubleValue();
        message.lat = Tools.getOrDefault(map, "lat", defaultValue).doubleValue();
        return message;
    }
}
