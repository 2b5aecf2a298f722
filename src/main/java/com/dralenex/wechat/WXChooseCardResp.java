/*
 * Maps the card-package choose response to a map and back, carrying only cardItemList beyond the
 * common fields.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import java.util.Map;

/**
 * Converts ChooseCardFromWXCardPackage.Resp, the cards chosen from the card package.
 */
class WXChooseCardResp extends BaseResp {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        ChooseCardFromWXCardPackage.Resp resp = (ChooseCardFromWXCardPackage.Resp) baseResp;
        setMapData(resp);
        // cardItemList goes into the map as the SDK value itself, with no conversion, and
        // getBaseResp assigns the map's value back the same way.
        data.put("cardItemList", resp.cardItemList);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map) {
        data = map;
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        setBaseRespValue(resp);
        resp.cardItemList = getOrDefault("cardItemList", null);
        return resp;
    }
}
