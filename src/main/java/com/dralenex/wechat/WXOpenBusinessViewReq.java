/*
 * Maps an open-business-view request to a map and back with the keys businessType, query and
 * extInfo, the same in both directions.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;

import java.util.Map;

/**
 * Converts WXOpenBusinessView.Req, opening a business view.
 */
class WXOpenBusinessViewReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Another request type throws ClassCastException here.
        WXOpenBusinessView.Req req = (WXOpenBusinessView.Req) baseReq;
        setMapData(req);
        data.put("businessType", req.businessType);
        data.put("query", req.query);
        data.put("extInfo", req.extInfo);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
        setBaseReqValue(req);
        // All three fields fall back to null when absent; none of them is checked for content.
        req.businessType = getOrDefault("businessType", null);
        req.query = getOrDefault("query", null);
        req.extInfo = getOrDefault("extInfo", null);
        return req;
    }
}
