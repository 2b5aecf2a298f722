/*
 * Maps an offline-pay response to a map and back; only the common response fields travel, so
 * getBaseData skips the cast.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelpay.JumpToOfflinePay;

import java.util.Map;

/**
 * Converts JumpToOfflinePay.Resp, the offline pay result.
 */
class WXOfflinePayResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        setMapData(baseResp);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        // The new response gets only what setBaseRespValue sets.
        JumpToOfflinePay.Resp resp = new JumpToOfflinePay.Resp();
        setBaseRespValue(resp);
        return resp;
    }
}
