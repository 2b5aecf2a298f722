/*
 * Converts an AddCardToWXCardPackage request between the SDK object and a map in both directions,
 * and supplies the card-list conversion that AddCardToWXCardPackageResp reuses. Each card becomes
 * a map of cardId, cardExtMsg and cardState, and the list sits under the key cardArrary.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.AddCardToWXCardPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts AddCardToWXCardPackage.Req, adding cards to the WeChat card package.
 * The cards travel as a list of maps with the WXCardItem's fields, for the response too.
 */
class AddCardToWXCardPackageReq extends BaseReq {

    @Override
    Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        AddCardToWXCardPackage.Req req = (AddCardToWXCardPackage.Req) baseReq;
        setMapData(req);
        data.put("cardArrary", getCardData(req.cardArrary));
        return data;
    }

    @Override
    com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map) {
        // The incoming map becomes the converter's data so the inherited setBaseReqValue and
        // getOrDefault read from it; it must be set before they run.
        data = map;
        AddCardToWXCardPackage.Req req = new AddCardToWXCardPackage.Req();
        setBaseReqValue(req);
        req.cardArrary = getCardItems(getOrDefault("cardArrary", null));
        return req;
    }

    static List<Map<String, Object>> getCardData(List<AddCardToWXCardPackage.WXCardItem> cards) {
        // A null card list stays null rather than turning into an empty list; an empty list gives
        // an empty list.
        if (cards == null) return null;
        List<Map<String, Object>> list = new ArrayList<>();
        for (AddCardToWXCardPackage.WXCardItem card : cards) {
            Map<String, Object> map = new HashMap<>();
            map.put("cardId", card.cardId);
            map.put("cardExtMsg", card.cardExtMsg);
            map.put("cardState", card.cardState);
            list.add(map);
        }
        return list;
    }

    static List<AddCardToWXCardPackage.WXCardItem> getCardItems(List<Map<String, Object>> list) {
        if (list == null) return null;
        List<AddCardToWXCardPackage.WXCardItem> cards = new ArrayList<>();
        for (Map<String, Object> map : list) {
            AddCardToWXCardPackage.WXCardItem card = new AddCardToWXCardPackage.WXCardItem();
            card.cardId = Tools.getOrDefault(map, "cardId", null);
            card.cardExtMsg = Tools.getOrDefault(map, "cardExtMsg", null);
            // A card map without cardState gets 0; a missing cardId or cardExtMsg gives null.
            card.cardState = Tools.getOrDefault(map, "cardState", 0);
            cards.add(card);
        }
        return cards;
    }
}
