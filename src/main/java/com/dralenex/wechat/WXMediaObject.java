package com.dralenex.wechat;

import java.util.Map;

/**
 * Base of the media object converters: one SDK media object kind to a map and back.
 */
abstract class WXMediaObject {
    /**
     * getWXMediaMessage is the reverse of getBaseData for the same media object kind.
     */
    abstract Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject iMediaObject);

    abstract com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject getWXMediaMessage(Map<String, Object> map);
}
