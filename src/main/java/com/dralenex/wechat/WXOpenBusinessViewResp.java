/*
 * Maps an open-business-view response to a map and back with extMsg and businessType beside the
 * common fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;

import java.util.Map;

/**
 * Converts WXOpenBusinessView.Resp, the business view's result.
 */
class WXOpenBusinessViewResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // Another response type throws ClassCastException at this cast.
        WXOpenBusinessView.Resp resp = (WXOpenBusinessView.Resp) baseResp;
        setMapData(resp);
        data.put("extMsg", resp.extMsg);
        data.put("businessType", resp.businessType);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        WXOpenBusinessView.Resp resp = new WXOpenBusinessView.Resp();
        setBaseRespValue(resp);
        resp.extMsg = getOrDefault("extMsg", null);
        // businessType falls back to null here, unlike the web-view converters, which fall back to
        // 0.
        resp.businessType = getOrDefault("businessType", null);
        return resp;
    }
}
