/*
 * Maps a WeChat login request to a key-value map and back, using the keys scope, state and extData
 * in both directions, so a map made by getBaseData rebuilds an equal request.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

/**
 * Converts SendAuth.Req, the login (authorization) request.
 */
class SendAuthReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // A request of any other type fails here with ClassCastException.
        SendAuth.Req req = (SendAuth.Req) baseReq;
        setMapData(req);
        data.put("scope", req.scope);
        data.put("state", req.state);
        data.put("extData", req.extData);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        SendAuth.Req req = new SendAuth.Req();
        setBaseReqValue(req);
        req.scope = getOrDefault("scope", null);
        req.state = getOrDefault("state", null);
        req.extData = getOrDefault("extData", null);
        return req;
    }
}
