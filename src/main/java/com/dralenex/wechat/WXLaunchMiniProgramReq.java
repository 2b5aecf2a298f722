/*
 * Maps a launch-mini-program request to a map and back with four keys: userName, path,
 * miniprogramType and extData.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import java.util.Map;

/**
 * Converts WXLaunchMiniProgram.Req, launching a mini program.
 */
class WXLaunchMiniProgramReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // Casting fails with ClassCastException if another request type is passed.
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) baseReq;
        setMapData(req);
        data.put("userName", req.userName);
        data.put("path", req.path);
        data.put("miniprogramType", req.miniprogramType);
        data.put("extData", req.extData);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // The map stays in the data field after the call.
        data = map;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        setBaseReqValue(req);
        req.userName = getOrDefault("userName", null);
        req.path = getOrDefault("path", null);
        // miniprogramType falls back to 0 when the key is absent; the string fields fall back to
        // null.
        req.miniprogramType = getOrDefault("miniprogramType", 0);
        req.extData = getOrDefault("extData", null);
        return req;
    }
}
