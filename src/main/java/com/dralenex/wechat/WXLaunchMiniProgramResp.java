/*
 * Maps the launched mini program's response to a map and back; extMsg is its only own field,
 * beside the common ones from setMapData and setBaseRespValue.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.util.Map;

/**
 * Converts WXLaunchMiniProgram.Resp, what the launched mini program sends back.
 */
class WXLaunchMiniProgramResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // Another response type passed here throws ClassCastException.
        WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
        setMapData(resp);
        data.put("extMsg", resp.extMsg);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        setBaseRespValue(resp);
        // A missing extMsg key gives null.
        resp.extMsg = getOrDefault("extMsg", null);
        return resp;
    }
}
