/*
 * Maps a share request to a map and back, handing the nested media message to WXMediaMessage in
 * both directions so that the message travels as a nested map.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Map;

/**
 * Converts SendMessageToWX.Req, sharing a media message.
 */
class SendMessageToWXReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        SendMessageToWX.Req req = (SendMessageToWX.Req) baseReq;
        setMapData(req);
        data.put("message", WXMediaMessage.getBaseData(req.message));
        data.put("scene", req.scene);
        data.put("userOpenId", req.userOpenId);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        setBaseReqValue(req);
        // The message map goes through WXMediaMessage.getWXMediaMessage; a missing key passes null
        // to it.
        req.message = WXMediaMessage.getWXMediaMessage(getOrDefault("message", null));
        // scene falls back to 0 when absent.
        req.scene = getOrDefault("scene", 0);
        req.userOpenId = getOrDefault("userOpenId", null);
        return req;
    }
}
