/*
 * Converts a whole SDK WXMediaMessage to a map and back. The text fields are copied as they are,
 * and the thumbnail bytes travel as a key from Tools.saveData. The attached media object is handed
 * to the WXMediaObject converter chosen for it. Going out, the converter is chosen by the SDK's
 * type() value. Coming back, it is chosen by the runtimeType string each converter writes, which
 * is its own simple class name, so both switches must list the same converters for a media type to
 * round-trip.
 */
package com.dralenex.wechat;

import java.util.HashMap;
import java.util.Map;

class WXMediaMessage {
    static Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage wxMediaMessage) {
        // A null message maps to null instead of an empty map.
        if (wxMediaMessage == null) return null;

        Map<String, Object> map = new HashMap<>();
        map.put("title", wxMediaMessage.title);
        map.put("description", wxMediaMessage.description);
        map.put("mediaTagName", wxMediaMessage.mediaTagName);
        map.put("messageExt", wxMediaMessage.messageExt);
        map.put("messageAction", wxMediaMessage.messageAction);

        // Thumbnail bytes are only saved when present, and the key is dropped if saveData returns
        // null.
        if (wxMediaMessage.thumbData != null) {
            String key = Tools.saveData("mediaMessage_thumbData", wxMediaMessage.thumbData);
            if (key != null)
                map.put("thumbData", key);
        }

        if (wxMediaMessage.mediaObject != null) {
            WXMediaObject baseMediaObject = null;
            // 按 IMediaObject.type() 的取值选择对应的转换类
            switch (wxMediaMessage.mediaObject.type()) {
                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_IMAGE:
                    baseMediaObject = new WXImageObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_MUSIC:
                    baseMediaObject = new WXMusicObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_VIDEO:
                    baseMediaObject = new WXVideoObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_URL:
                    baseMediaObject = new WXWebpageObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_APPDATA:
                    baseMediaObject = new WXAppExtendObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_EMOJI:
                    baseMediaObject = new WXEmoticonObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_FILE:
                    baseMediaObject = new WXFileObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_LOCATION:
                    baseMediaObject = new WXLocationObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_TEXT:
                    baseMediaObject = new WXTextObject();
                    break;

                case com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject.TYPE_OPENSDK_APPBRAND:
                    baseMediaObject = new WXMiniProgramObject();
                    break;
            }
            // Type values with no case leave the converter null, and the "mediaObject" entry is
            // then omitted.
            if (baseMediaObject != null)
                map.put("mediaObject", baseMediaObject.getBaseData(wxMediaMessage.mediaObject));
        }
        return map;
    }

    /**
     * Follows the same lookup rule as BaseReq.getOrDefault. containsKey decides, so a stored null
     * wins over the default. The cast is unchecked, so a wrong type throws ClassCastException at
     * the caller's assignment.
     */
    static <T> T getOrDefault(Map<String, Object> map, String key, T def) {
        if (map.containsKey(key))
            return (T) map.get(key);
        return def;
    }

    static com.tencent.mm.opensdk.modelmsg.WXMediaMessage getWXMediaMessage(Map<String, Object> map) {
        // A null or empty map yields no message at all, not a blank one.
        if (map == null || map.keySet().size() == 0)
            return null;

        com.tencent.mm.opensdk.modelmsg.WXMediaMessage wxMediaMessage = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage();
        wxMediaMessage.title = getOrDefault(map, "title", null);
        wxMediaMessage.description = getOrDefault(map, "description", null);
        wxMediaMessage.mediaTagName = getOrDefault(map, "mediaTagName", null);
        wxMediaMessage.messageExt = getOrDefault(map, "messageExt", null);
        wxMediaMessage.messageAction = getOrDefault(map, "messageAction", null);

        // The entry holds a saveData key, which readData turns back into bytes.
        String thumbData = getOrDefault(map, "thumbData", null);
        if (thumbData != null)
            wxMediaMessage.thumbData = Tools.readData(thumbData);

        WXMediaObject baseMediaObject = null;
        Map<String, Object> mediaObject = getOrDefault(map, "mediaObject", null);
        // The nested map must carry runtimeType; a media object without it is ignored and
        // mediaObject stays null. Example: {"runtimeType": "WXImageObject", "imageData": key}
        // selects WXImageObject, which reloads the image bytes from the key.
        if (mediaObject != null && mediaObject.containsKey("runtimeType")) {
            // A runtimeType entry holding null is returned as null here, and the string switch
            // then throws NullPointerException.
            switch (getOrDefault(mediaObject, "runtimeType", "")) {
                case "WXImageObject":
                    baseMediaObject = new WXImageObject();
                    break;

                case "WXMusicObject":
                    baseMediaObject = new WXMusicObject();
                    break;

                case "WXVideoObject":
                    baseMediaObject = new WXVideoObject();
                    break;

                case "WXWebpageObject":
                    baseMediaObject = new WXWebpageObject();
                    break;

                case "WXAppExtendObject":
                    baseMediaObject = new WXAppExtendObject();
                    break;

                case "WXEmoticonObject":
                    baseMediaObject = new WXEmoticonObject();
                    break;

                case "WXFileObject":
                    baseMediaObject = new WXFileObject();
                    break;

                case "WXLocationObject":
                    baseMediaObject = new WXLocationObject();
                    break;

                case "WXTextObject":
                    baseMediaObject = new WXTextObject();
                    break;

                case "WXMiniProgramObject":
                    baseMediaObject = new WXMiniProgramObject();
                    break;
            }
            // An unrecognised runtimeType leaves the message without a media object.
            if (baseMediaObject != null)
                wxMediaMessage.mediaObject = baseMediaObject.getWXMediaMessage(mediaObject);
        }
        return wxMediaMessage;
    }
}
