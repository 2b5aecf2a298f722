/*
 * Maps a nontax-payment response to a map and back, carrying wxOrderId beside the common response
 * fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXNontaxPay;

import java.util.Map;

/**
 * Converts WXNontaxPay.Resp, the nontax payment's order.
 */
class WXNontaxPayResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // A response of another type throws ClassCastException at this cast.
        WXNontaxPay.Resp resp = (WXNontaxPay.Resp) baseResp;
        setMapData(resp);
        data.put("wxOrderId", resp.wxOrderId);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        WXNontaxPay.Resp resp = new WXNontaxPay.Resp();
        setBaseRespValue(resp);
        // wxOrderId is null when the key is absent.
        resp.wxOrderId = getOrDefault("wxOrderId", null);
        return resp;
    }
}
