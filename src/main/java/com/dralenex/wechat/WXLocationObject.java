package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates are copied as numbers, with no byte storage.
 */
class WXLocationObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        com.tencent.mm.opensdk.modelmsg.WXLocationObject iMediaObject1 = (com.tencent.mm.opensdk.modelmsg.WXLocationObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("runtimeType", WXLocationObject.class.getName().replace("com.dralenex.wechat.", ""));
        map.put("lng", iMediaObject1.lng);
        map.put("lat", iMediaObject1.lat);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXLocationObject iMediaObject1 = new com.tencent.mm.opensdk.modelmsg.WXLocationObject();
        // Missing "lng" or "lat" becomes 0.0; the value must be a Double, as the cast in
        // getOrDefault is unchecked.
        Double defaultValue = 0.0;
        iMediaObject1.lng = Tools.getOrDefault(map, "lng", defaultValue).doubleValue();
        iMediaObject1.lat = Tools.getOrDefault(map, "lat", defaultValue).doubleValue();
        return iMediaObject1;
    }
}
