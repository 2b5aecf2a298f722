/*
 * Maps a WeChat login response to a map and back, using the same six keys in both directions, so
 * getBaseData output feeds getBaseResp unchanged.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Map;

/**
 * Converts SendAuth.Resp, the login result with its code.
 */
class SendAuthResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // Any other response type throws ClassCastException here.
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        setMapData(resp);
        data.put("code", resp.code);
        data.put("state", resp.state);
        data.put("authResult", resp.authResult);
        data.put("url", resp.url);
        data.put("lang", resp.lang);
        data.put("country", resp.country);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        SendAuth.Resp resp = new SendAuth.Resp();
        setBaseRespValue(resp);
        resp.code = getOrDefault("code", null);
        resp.state = getOrDefault("state", null);
        // authResult falls back to false when the map lacks the key, while every other field here
        // falls back to null.
        resp.authResult = getOrDefault("authResult", false);
        resp.url = getOrDefault("url", null);
        resp.lang = getOrDefault("lang", null);
        resp.country = getOrDefault("country", null);
        return resp;
    }
}
