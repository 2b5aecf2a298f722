/*
 * Maps WeChat's show-message request to a map and back, keeping the media message as a nested map
 * through WXMediaMessage and lang and country as plain entries.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import java.util.Map;

/**
 * Converts ShowMessageFromWX.Req, WeChat asking the app to show a message.
 */
class ShowMessageFromWXReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
        setMapData(req);
        // The nested message is converted before it is stored, so the map holds a map here and not
        // the SDK object.
        data.put("message", WXMediaMessage.getBaseData(req.message));
        data.put("lang", req.lang);
        data.put("country", req.country);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        setBaseReqValue(req);
        req.message = WXMediaMessage.getWXMediaMessage(getOrDefault("message", null));
        req.lang = getOrDefault("lang", null);
        req.country = getOrDefault("country", null);
        return req;
    }
}
