/*
 * Converts an OpenWebview response to and from a map, adding the web view's result under the key
 * result.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.OpenWebview;

import java.util.Map;

/**
 * Converts OpenWebview.Resp, the web view's result.
 */
class OpenWebviewResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        OpenWebview.Resp resp = (OpenWebview.Resp) baseResp;
        setMapData(resp);
        data.put("result", resp.result);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        // Assigned before setBaseRespValue, which reads data; without a result key the field stays
        // null.
        data = map;
        OpenWebview.Resp resp = new OpenWebview.Resp();
        setBaseRespValue(resp);
        resp.result = getOrDefault("result", null);
        return resp;
    }
}
