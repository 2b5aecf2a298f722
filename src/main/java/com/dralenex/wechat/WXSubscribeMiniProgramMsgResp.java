/*
 * Maps a mini-program subscribe response to a map and back, carrying unionId and nickname beside
 * the common response fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.SubscribeMiniProgramMsg;

import java.util.Map;

/**
 * Converts SubscribeMiniProgramMsg.Resp, the mini program subscription's result.
 */
class WXSubscribeMiniProgramMsgResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // Another response type throws ClassCastException at this cast.
        SubscribeMiniProgramMsg.Resp resp = (SubscribeMiniProgramMsg.Resp) baseResp;
        setMapData(resp);
        data.put("unionId", resp.unionId);
        data.put("nickname", resp.nickname);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        // The map stays in the data field after the call.
        data = map;
        SubscribeMiniProgramMsg.Resp resp = new SubscribeMiniProgramMsg.Resp();
        setBaseRespValue(resp);
        // Both fields fall back to null when their keys are absent.
        resp.unionId = getOrDefault("unionId", null);
        resp.nickname = getOrDefault("nickname", null);
        return resp;
    }
}
