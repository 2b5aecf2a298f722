/*
 * Converts an AddCardToWXCardPackage response to and from a map, with the common response fields
 * from BaseResp and the card list through AddCardToWXCardPackageReq's helpers, so requests and
 * responses use the same card map shape.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.AddCardToWXCardPackage;

import java.util.Map;

/**
 * Converts AddCardToWXCardPackage.Resp, the cards added to the card package.
 */
class AddCardToWXCardPackageResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        AddCardToWXCardPackage.Resp resp = (AddCardToWXCardPackage.Resp) baseResp;
        setMapData(resp);
        data.put("cardArrary", AddCardToWXCardPackageReq.getCardData(resp.cardArrary));
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        // Set first, since setBaseRespValue reads from data.
        data = map;
        AddCardToWXCardPackage.Resp resp = new AddCardToWXCardPackage.Resp();
        setBaseRespValue(resp);
        resp.cardArrary = AddCardToWXCardPackageReq.getCardItems(getOrDefault("cardArrary", null));
        return resp;
    }
}
