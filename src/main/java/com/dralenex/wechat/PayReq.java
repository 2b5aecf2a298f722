/*
 * Converts the SDK's payment request to and from a map, carrying the nine payment fields under
 * keys named like the SDK's fields, beside the common request fields. This class shares its simple
 * name with the SDK's PayReq, so the SDK type is always written here with its full package name.
 */
package com.dralenex.wechat;

import java.util.Map;

/**
 * Converts com.tencent.mm.opensdk.modelpay.PayReq, a payment.
 */
class PayReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        com.tencent.mm.opensdk.modelpay.PayReq req = (com.tencent.mm.opensdk.modelpay.PayReq) baseReq;
        setMapData(req);
        data.put("appId", req.appId);
        data.put("partnerId", req.partnerId);
        data.put("prepayId", req.prepayId);
        data.put("nonceStr", req.nonceStr);
        data.put("timeStamp", req.timeStamp);
        data.put("packageValue", req.packageValue);
        data.put("sign", req.sign);
        data.put("extData", req.extData);
        data.put("signType", req.signType);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // Must precede setBaseReqValue and the reads below; every payment key defaults to null, so
        // a missing one leaves that field null rather than failing here.
        data = map;
        com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
        setBaseReqValue(req);
        req.appId = getOrDefault("appId", null);
        req.partnerId = getOrDefault("partnerId", null);
        req.prepayId = getOrDefault("prepayId", null);
        req.nonceStr = getOrDefault("nonceStr", null);
        req.timeStamp = getOrDefault("timeStamp", null);
        req.packageValue = getOrDefault("packageValue", null);
        req.sign = getOrDefault("sign", null);
        req.extData = getOrDefault("extData", null);
        req.signType = getOrDefault("signType", null);
        return req;
    }
}
