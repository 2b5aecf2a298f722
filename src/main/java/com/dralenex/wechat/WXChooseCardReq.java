/*
 * Maps a card-package choose request to a map and back, using the same nine keys in each
 * direction.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import java.util.Map;

/**
 * Converts ChooseCardFromWXCardPackage.Req, choosing cards from the WeChat card package.
 */
class WXChooseCardReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // A request of another type throws ClassCastException here.
        ChooseCardFromWXCardPackage.Req req = (ChooseCardFromWXCardPackage.Req) baseReq;
        setMapData(req);
        data.put("appId", req.appId);
        data.put("locationId", req.locationId);
        data.put("signType", req.signType);
        data.put("cardSign", req.cardSign);
        // timeStamp, nonceStr and cardSign are copied as given; nothing here builds or checks the
        // signature.
        data.put("timeStamp", req.timeStamp);
        data.put("nonceStr", req.nonceStr);
        data.put("cardId", req.cardId);
        data.put("cardType", req.cardType);
        data.put("canMultiSelect", req.canMultiSelect);
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // The map is stored in the data field before any field is read, and this object keeps it
        // after the call returns.
        data = map;
        ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();
        setBaseReqValue(req);
        // Each field is assigned even when its key is absent, replacing whatever the new Req held
        // with null.
        req.appId = getOrDefault("appId", null);
        req.locationId = getOrDefault("locationId", null);
        req.signType = getOrDefault("signType", null);
        req.cardSign = getOrDefault("cardSign", null);
        req.timeStamp = getOrDefault("timeStamp", null);
        req.nonceStr = getOrDefault("nonceStr", null);
        req.cardId = getOrDefault("cardId", null);
        req.cardType = getOrDefault("cardType", null);
        req.canMultiSelect = getOrDefault("canMultiSelect", null);
        return req;
    }
}
