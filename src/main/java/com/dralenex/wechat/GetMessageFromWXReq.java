/*
 * Converts a GetMessageFromWX request to and from a map, adding username, lang and country to the
 * common request fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;

import java.util.Map;

/**
 * Converts GetMessageFromWX.Req, WeChat asking the app for a message.
 */
class GetMessageFromWXReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        GetMessageFromWX.Req req = (GetMessageFromWX.Req) baseReq;
        setMapData(req);
        data.put("username", req.username);
        data.put("lang", req.lang);
        data.put("country", req.country);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // The given map becomes data before setBaseReqValue and getOrDefault read from it; any of
        // the three keys that is absent leaves its field null.
        data = map;
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        setBaseReqValue(req);
        req.username = getOrDefault("username", null);
        req.lang = getOrDefault("lang", null);
        req.country = getOrDefault("country", null);
        return req;
    }
}
