/*
 * Converts an SDK file media object to a map and back, sending a key from Tools.saveData under
 * "fileData" rather than the file bytes themselves.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXFileObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        com.tencent.mm.opensdk.modelmsg.WXFileObject object = (com.tencent.mm.opensdk.modelmsg.WXFileObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("runtimeType", WXFileObject.class.getName().replace("com.dralenex.wechat.", ""));
        String key = Tools.saveData("mediaMessage_fileObject_fileData", object.fileData);
        // A null key from saveData drops the entry, so getWXMediaMessage then sets filePath to
        // null.
        if (key != null)
            map.put("fileData", key);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXFileObject message = new com.tencent.mm.opensdk.modelmsg.WXFileObject();
        // The cast throws ClassCastException if the entry is not a String.
        message.filePath = (String) map.get("fileData");
        message.fileData = Tools.readData(message.filePath);
        return message;
    }
}
