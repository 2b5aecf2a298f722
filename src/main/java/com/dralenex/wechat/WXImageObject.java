/*
 * Converts an SDK image media object to a map and back. Image bytes are stored through
 * Tools.saveData, and only the returned key is sent, under "imageData".
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXImageObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        com.tencent.mm.opensdk.modelmsg.WXImageObject object = (com.tencent.mm.opensdk.modelmsg.WXImageObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("runtimeType", WXImageObject.class.getName().replace("com.dralenex.wechat.", ""));
        String key = Tools.saveData("mediaMessage_imageObject_imageData", object.imageData);
        if (key != null)
            map.put("imageData", key);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXImageObject message = new com.tencent.mm.opensdk.modelmsg.WXImageObject();
        // The received key becomes imagePath and is also used to reload imageData, so both fields
        // come from one entry; without it the path is null.
        message.imagePath = (String) map.get("imageData");
        message.imageData = Tools.readData(message.imagePath);
        return message;
    }
}
