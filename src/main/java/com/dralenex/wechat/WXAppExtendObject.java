/*
 * Converts an SDK app-extend media object to a map and back. extInfo is copied directly. The
 * fileData bytes go through Tools.saveData, and the returned key is stored under "fileData", later
 * used as filePath and read back with Tools.readData.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXAppExtendObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        com.tencent.mm.opensdk.modelmsg.WXAppExtendObject object = (com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("extInfo", object.extInfo);
        map.put("runtimeType", WXAppExtendObject.class.getName().replace("com.dralenex.wechat.", ""));
        String key = Tools.saveData("mediaMessage_appExtendObject_fileData", object.fileData);
        // If saveData returns null, the entry is left out, and the rebuild then gets a null
        // filePath.
        if (key != null)
            map.put("fileData", key);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXAppExtendObject message = new com.tencent.mm.opensdk.modelmsg.WXAppExtendObject();
        message.extInfo = (String) map.get("extInfo");
        message.filePath = (String) map.get("fileData");
        message.fileData = Tools.readData(message.filePath);
        return message;
    }
}
