/*
 * Maps an open-business-web-view request to a map and back with queryInfo and businessType beside
 * the common fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;

import java.util.Map;

/**
 * Converts WXOpenBusinessWebview.Req, opening a business web view.
 */
class WXOpenBusinessWebViewReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Another request type throws ClassCastException here.
        WXOpenBusinessWebview.Req req = (WXOpenBusinessWebview.Req) baseReq;
        setMapData(req);
        // queryInfo is stored as the SDK value itself, without conversion.
        data.put("queryInfo", req.queryInfo);
        data.put("businessType", req.businessType);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        WXOpenBusinessWebview.Req req = new WXOpenBusinessWebview.Req();
        setBaseReqValue(req);
        req.queryInfo = getOrDefault("queryInfo", null);
        // businessType falls back to 0 when absent, queryInfo to null.
        req.businessType = getOrDefault("businessType", 0);
        return req;
    }
}
