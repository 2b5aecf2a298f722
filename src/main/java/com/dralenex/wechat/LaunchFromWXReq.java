/*
 * Converts a LaunchFromWX request to and from a map, carrying messageAction, messageExt, lang and
 * country beside the common request fields; both directions use the same four keys.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;

import java.util.Map;

/**
 * Converts LaunchFromWX.Req, WeChat launching the app.
 */
class LaunchFromWXReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        LaunchFromWX.Req req = (LaunchFromWX.Req) baseReq;
        setMapData(req);
        data.put("messageAction", req.messageAction);
        data.put("messageExt", req.messageExt);
        data.put("lang", req.lang);
        data.put("country", req.country);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // Set first so setBaseReqValue and getOrDefault read the caller's map; absent keys leave
        // the four fields null.
        data = map;
        LaunchFromWX.Req req = new LaunchFromWX.Req();
        setBaseReqValue(req);
        req.messageAction = getOrDefault("messageAction", null);
        req.messageExt = getOrDefault("messageExt", null);
        req.lang = getOrDefault("lang", null);
        req.country = getOrDefault("country", null);
        return req;
    }
}
