/*
 * Maps a mini-program subscribe request to a map and back; miniProgramAppId is its only own field,
 * under one key in both directions.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.SubscribeMiniProgramMsg;

import java.util.Map;

/**
 * Converts SubscribeMiniProgramMsg.Req, subscribing to a mini program's messages.
 */
class WXSubscribeMiniProgramMsgReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Another request type throws ClassCastException here.
        SubscribeMiniProgramMsg.Req req = (SubscribeMiniProgramMsg.Req) baseReq;
        setMapData(req);
        data.put("miniProgramAppId", req.miniProgramAppId);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        SubscribeMiniProgramMsg.Req req = new SubscribeMiniProgramMsg.Req();
        setBaseReqValue(req);
        // A missing miniProgramAppId key leaves the field null.
        req.miniProgramAppId = getOrDefault("miniProgramAppId", null);
        return req;
    }
}
