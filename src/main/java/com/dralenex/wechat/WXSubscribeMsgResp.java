/*
 * Maps the user's answer to a subscribe message to a map and back with templateID, scene, action
 * and reserved beside the common fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;

import java.util.Map;

/**
 * Converts SubscribeMessage.Resp, the user's answer to a subscribe message.
 */
class WXSubscribeMsgResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // Another response type throws ClassCastException at this cast.
        SubscribeMessage.Resp resp = (SubscribeMessage.Resp) baseResp;
        setMapData(resp);
        data.put("templateID", resp.templateID);
        data.put("scene", resp.scene);
        data.put("action", resp.action);
        data.put("reserved", resp.reserved);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        SubscribeMessage.Resp resp = new SubscribeMessage.Resp();
        setBaseRespValue(resp);
        resp.templateID = getOrDefault("templateID", null);
        // scene falls back to 0 when absent, while templateID, action and reserved fall back to
        // null.
        resp.scene = getOrDefault("scene", 0);
        resp.action = getOrDefault("action", null);
        resp.reserved = getOrDefault("reserved", null);
        return resp;
    }
}
