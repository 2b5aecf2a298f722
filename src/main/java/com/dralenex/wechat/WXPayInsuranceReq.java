/*
 * Maps an insurance-payment request to a map and back; url is its only own field, under the same
 * key both ways.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXPayInsurance;

import java.util.Map;

/**
 * Converts WXPayInsurance.Req, an insurance payment.
 */
class WXPayInsuranceReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Other request types throw ClassCastException.
        WXPayInsurance.Req req = (WXPayInsurance.Req) baseReq;
        setMapData(req);
        data.put("url", req.url);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        WXPayInsurance.Req req = new WXPayInsurance.Req();
        setBaseReqValue(req);
        // url is null when the map lacks the key.
        req.url = getOrDefault("url", null);
        return req;
    }
}
