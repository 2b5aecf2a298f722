/*
 * Maps an insurance-payment response to a map and back, carrying wxOrderId beside the common
 * response fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXPayInsurance;

import java.util.Map;

/**
 * Converts WXPayInsurance.Resp, the insurance payment's order.
 */
class WXPayInsuranceResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // A response of another type throws ClassCastException at this cast.
        WXPayInsurance.Resp resp = (WXPayInsurance.Resp) baseResp;
        setMapData(resp);
        data.put("wxOrderId", resp.wxOrderId);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        WXPayInsurance.Resp resp = new WXPayInsurance.Resp();
        setBaseRespValue(resp);
        // wxOrderId is null when the key is absent.
        resp.wxOrderId = getOrDefault("wxOrderId", null);
        return resp;
    }
}
