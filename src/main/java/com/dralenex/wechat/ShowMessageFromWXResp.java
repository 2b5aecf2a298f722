/*
 * Maps the app's reply to a shown message to a map and back; only the common response fields
 * travel, through setMapData and setBaseRespValue.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import java.util.Map;

/**
 * Converts ShowMessageFromWX.Resp, the app's answer to a shown message.
 */
class ShowMessageFromWXResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        setMapData(baseResp);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        // The incoming map is kept in data before the response is built.
        data = map;
        ShowMessageFromWX.Resp resp = new ShowMessageFromWX.Resp();
        setBaseRespValue(resp);
        return resp;
    }
}
