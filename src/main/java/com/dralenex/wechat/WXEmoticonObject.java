/*
 * Converts the SDK's WXEmojiObject to a map tagged with runtimeType "WXEmoticonObject" and back.
 * The emoji bytes are saved through Tools.saveData, and only the returned key travels, under
 * "emoticonData".
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;

import java.util.HashMap;
import java.util.Map;

class WXEmoticonObject extends WXMediaObject {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject) {
        WXEmojiObject object = (WXEmojiObject) iMediaObject;
        Map<String, Object> map = new HashMap<>();
        map.put("runtimeType", WXEmoticonObject.class.getName().replace("com.dralenex.wechat.", ""));
        String key = Tools.saveData("mediaMessage_emoticonObject_emojiData", object.emojiData);
        if (key != null)
            map.put("emoticonData", key);
        return map;
    }

    @Override
    com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map) {
        WXEmojiObject message = new WXEmojiObject();
        // The key doubles as emojiPath, and the bytes are reloaded from it; an absent entry gives
        // a null path.
        message.emojiPath = (String) map.get("emoticonData");
        message.emojiData = Tools.readData(message.emojiPath);
        return message;
    }
}
