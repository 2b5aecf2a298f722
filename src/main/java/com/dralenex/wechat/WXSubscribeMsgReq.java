/*
 * Maps a subscribe-message request to a map and back with the keys scene, templateID and reserved,
 * the same in both directions.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;

import java.util.Map;

/**
 * Converts SubscribeMessage.Req, a one-time subscribe message.
 */
class WXSubscribeMsgReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Other request types throw ClassCastException here.
        SubscribeMessage.Req req = (SubscribeMessage.Req) baseReq;
        setMapData(req);
        data.put("scene", req.scene);
        data.put("templateID", req.templateID);
        data.put("reserved", req.reserved);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        setBaseReqValue(req);
        // scene falls back to 0 when absent; templateID and reserved fall back to null.
        req.scene = getOrDefault("scene", 0);
        req.templateID = getOrDefault("templateID", null);
        req.reserved = getOrDefault("reserved", null);
        return req;
    }
}
