/*
 * Maps an offline-pay request to a map and back; only the common request fields travel, so
 * getBaseData needs no cast.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelpay.JumpToOfflinePay;

import java.util.Map;

/**
 * Converts JumpToOfflinePay.Req, opening WeChat's offline pay.
 */
class WXOfflinePayReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        setMapData(baseReq);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        // The new request gets only what setBaseReqValue copies in.
        JumpToOfflinePay.Req req = new JumpToOfflinePay.Req();
        setBaseReqValue(req);
        return req;
    }
}
