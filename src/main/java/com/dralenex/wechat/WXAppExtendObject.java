package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts the app-extend media object; fileData bytes travel as a key from Tools.saveData, not
 * inline.
 */
class WXAppExtendObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        com.tencent.mm.opensdk.modelmsg.WXAppExtendObject iMediaObject1 = (com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("extInfo", iMediaObject1.extInfo);
        map.put("runtimeType", WXAppExtendObject.class.getName().replace("com.dralenex.wechat.", ""));
        String key = Tools.saveData("mediaMessage_appExtendObject_fileData", iMediaObject1.fileData);
        // fileData is added only when saveData returns a key, so the map may lack it.
        if (key != null)
            map.put("fileData", key);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        com.tencent.mm.opensdk.modelmsg.WXAppExtendObject iMediaObject1 = new com.tencent.mm.opensdk.modelmsg.WXAppExtendObject();
        iMediaObject1.extInfo = (String) map.get("extInfo");
        // The stored key is reused as filePath and then read back into fileData.
        iMediaObject1.filePath = (String) map.get("fileData");
        iMediaObject1.fileData = Tools.readData(iMediaObject1.filePath);
        return iMediaObject1;
    }
}
