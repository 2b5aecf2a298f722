/*
 * Converts an OpenWebview request to and from a map holding the page url beside the common request
 * fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.OpenWebview;

import java.util.Map;

/**
 * Converts OpenWebview.Req, opening a page in WeChat's web view.
 */
class OpenWebviewReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        OpenWebview.Req req = (OpenWebview.Req) baseReq;
        setMapData(req);
        data.put("url", req.url);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // Set before setBaseReqValue reads it; a map without url leaves the field null.
        data = map;
        OpenWebview.Req req = new OpenWebview.Req();
        setBaseReqValue(req);
        req.url = getOrDefault("url", null);
        return req;
    }
}
