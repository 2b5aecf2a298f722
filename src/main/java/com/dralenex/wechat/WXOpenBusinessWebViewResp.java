/*
 * Maps an open-business-web-view response to a map and back with resultInfo and businessType
 * beside the common fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;

import java.util.Map;

/**
 * Converts WXOpenBusinessWebview.Resp, the business web view's result.
 */
class WXOpenBusinessWebViewResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // Another response type throws ClassCastException at this cast.
        WXOpenBusinessWebview.Resp resp = (WXOpenBusinessWebview.Resp) baseResp;
        setMapData(resp);
        data.put("resultInfo", resp.resultInfo);
        data.put("businessType", resp.businessType);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        // The incoming map stays in the data field after the call.
        data = map;
        WXOpenBusinessWebview.Resp resp = new WXOpenBusinessWebview.Resp();
        setBaseRespValue(resp);
        resp.resultInfo = getOrDefault("resultInfo", null);
        // businessType falls back to 0 when absent, resultInfo to null.
        resp.businessType = getOrDefault("businessType", 0);
        return resp;
    }
}
