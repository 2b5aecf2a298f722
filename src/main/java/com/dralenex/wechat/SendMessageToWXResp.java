/*
 * Maps a share response to a map and back; it carries no fields beyond the common ones that
 * setMapData and setBaseRespValue handle.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Map;

/**
 * Converts SendMessageToWX.Resp, the share result.
 */
class SendMessageToWXResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        setMapData(baseResp);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        // Only the common fields are copied into this new response.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        setBaseRespValue(resp);
        return resp;
    }
}
