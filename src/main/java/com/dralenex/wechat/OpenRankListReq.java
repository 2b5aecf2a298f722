/*
 * Converts an OpenRankList request to and from a map; it carries no fields of its own, so both
 * directions hold only what setMapData and setBaseReqValue handle.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.OpenRankList;

import java.util.Map;

/**
 * Converts OpenRankList.Req, opening the WeChat sport rank list.
 */
class OpenRankListReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // No cast is needed, since only the common fields are read.
        setMapData(baseReq);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        data = map;
        OpenRankList.Req req = new OpenRankList.Req();
        setBaseReqValue(req);
        return req;
    }
}
