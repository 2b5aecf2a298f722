/*
 * Converts WeChat SDK responses to maps and back: getBaseResp(Class) picks a fresh converter for
 * an SDK response class, whose getBaseData fills the instance's data map from a response and whose
 * getBaseResp(Map) builds a new SDK response from a given map. Both directions share the data
 * field and the common keys errCode, errStr, transaction and openId; going to a map, setMapData
 * also records type and runtimeType.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.AddCardToWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.SubscribeMiniProgramMsg;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXNontaxPay;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelbiz.WXPayInsurance;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelpay.JumpToOfflinePay;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges WeChat SDK response objects and plain maps; each subclass converts one response type in
 * both directions.
 */
abstract class BaseResp {
    /**
     * Takes a response of the converter's own SDK class; subclasses cast to it, so a response of
     * another class throws ClassCastException.
     */
    abstract Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseResp resp);

    /**
     * Subclasses point data at the given map first, then call setBaseRespValue and read their own
     * keys from it.
     */
    abstract com.tencent.mm.opensdk.modelbase.BaseResp getBaseResp(Map<String, Object> map);

    /**
     * Picks the converter for an SDK response class; any other class throws AssertionError.
     */
    static BaseResp getBaseResp(Class cla) {
        // Classes are compared with ==, so only these exact classes match; a subclass of one of
        // them falls through to the AssertionError.
        if (cla == AddCardToWXCardPackage.Resp.class) {
            return new AddCardToWXCardPackageResp();
        } else if (cla == ChooseCardFromWXCardPackage.Resp.class) {
            return new WXChooseCardResp();
        } else if (cla == OpenWebview.Resp.class) {
            return new OpenWebviewResp();
        } else if (cla == SubscribeMessage.Resp.class) {
            return new WXSubscribeMsgResp();
        } else if (cla == SubscribeMiniProgramMsg.Resp.class) {
            return new WXSubscribeMiniProgramMsgResp();
        } else if (cla == WXLaunchMiniProgram.Resp.class) {
            return new WXLaunchMiniProgramResp();
        } else if (cla == WXNontaxPay.Resp.class) {
            return new WXNontaxPayResp();
        } else if (cla == WXOpenBusinessView.Resp.class) {
            return new WXOpenBusinessViewResp();
        } else if (cla == WXOpenBusinessWebview.Resp.class) {
            return new WXOpenBusinessWebViewResp();
        } else if (cla == WXPayInsurance.Resp.class) {
            return new WXPayInsuranceResp();
        } else if (cla == GetMessageFromWX.Resp.class) {
            return new GetMessageFromWXResp();
        } else if (cla == SendAuth.Resp.class) {
            return new SendAuthResp();
        } else if (cla == SendMessageToWX.Resp.class) {
            return new SendMessageToWXResp();
        } else if (cla == ShowMessageFromWX.Resp.class) {
            return new ShowMessageFromWXResp();
        } else if (cla == JumpToOfflinePay.Resp.class) {
            return new WXOfflinePayResp();
        } else {
            throw new AssertionError(cla.getName() + " not support");
        }
    }

    /**
     * Each new converter starts with its own empty map, so every converter from getBaseResp(Class)
     * writes into a separate map; calling getBaseData twice on one instance writes into the same
     * one.
     */
    Map<String, Object> data = new HashMap<>();

    <T> T getOrDefault(String key, T defaultValue) {
        // Reads key from the current data map through Tools.getOrDefault, passing defaultValue
        // along.
        return Tools.getOrDefault(data, key, defaultValue);
    }

    void setBaseRespValue(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        // A map without errCode yields 0; the three string fields yield null.
        baseResp.errCode = this.getOrDefault("errCode", 0);
        baseResp.errStr = this.getOrDefault("errStr", null);
        baseResp.transaction = this.getOrDefault("transaction", null);
        baseResp.openId = this.getOrDefault("openId", null);
    }

    void setMapData(com.tencent.mm.opensdk.modelbase.BaseResp baseResp) {
        data.put("errCode", baseResp.errCode);
        data.put("errStr", baseResp.errStr);
        data.put("transaction", baseResp.transaction);
        data.put("openId", baseResp.openId);
        // setBaseRespValue never reads type back; the response built from a map is the one that
        // reports it.
        data.put("type", baseResp.getType());
        // The simple converter name, for example "SendAuthResp", as BaseReq writes it.
        data.put("runtimeType", getClass().getName().replace("com.dralenex.wechat.", ""));
    }
}
