/*
 * Converts a GetMessageFromWX response to and from a map; its message is nested as the map
 * WXMediaMessage.getBaseData produces and is rebuilt from that map by
 * WXMediaMessage.getWXMediaMessage.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;

import java.util.Map;

/**
 * Converts GetMessageFromWX.Resp, the app's message for WeChat.
 */
class GetMessageFromWXResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        GetMessageFromWX.Resp resp = (GetMessageFromWX.Resp) baseResp;
        setMapData(resp);
        data.put("message", WXMediaMessage.getBaseData(resp.message));
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        // Must come before setBaseRespValue, which reads from data.
        data = map;
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        setBaseRespValue(resp);
        resp.message = WXMediaMessage.getWXMediaMessage(getOrDefault("message", null));
        return resp;
    }
}
