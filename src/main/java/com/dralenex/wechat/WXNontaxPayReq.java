/*
 * Maps a nontax-payment request to a map and back; url is its only own field, under the key url in
 * both directions.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXNontaxPay;

import java.util.Map;

/**
 * Converts WXNontaxPay.Req, a nontax payment.
 */
class WXNontaxPayReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        WXNontaxPay.Req req = (WXNontaxPay.Req) baseReq;
        setMapData(req);
        data.put("url", req.url);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        WXNontaxPay.Req req = new WXNontaxPay.Req();
        setBaseReqValue(req);
        // A missing url key leaves the request's url null.
        req.url = getOrDefault("url", null);
        return req;
    }
}
