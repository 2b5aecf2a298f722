/*
 * Converts WeChat OpenSDK request objects to string-keyed maps and back. The static
 * getBaseReq(Class) picks a converter subclass for an SDK request class. Subclasses implement
 * getBaseData to produce the map and getBaseReq(Map) to rebuild the SDK request. Each converter
 * instance carries a data map: setMapData writes the fields common to every request into it, and
 * getOrDefault and setBaseReqValue read from it. So setBaseReqValue only sees an openId that was
 * put into data beforehand.
 */
package com.dralenex.wechat;

import com.tencent.mm.opensdk.modelbiz.AddCardToWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.CreateChatroom;
import com.tencent.mm.opensdk.modelbiz.HandleScanResult;
import com.tencent.mm.opensdk.modelbiz.JoinChatroom;
import com.tencent.mm.opensdk.modelbiz.OpenBusiLuckyMoney;
import com.tencent.mm.opensdk.modelbiz.OpenRankList;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.SubscribeMiniProgramMsg;
import com.tencent.mm.opensdk.modelbiz.WXInvoiceAuthInsert;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgramWithToken;
import com.tencent.mm.opensdk.modelbiz.WXNontaxPay;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelbiz.WXPayInsurance;
import com.tencent.mm.opensdk.modelbiz.WXPreloadMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelpay.JumpToOfflinePay;
import com.tencent.mm.opensdk.modelpay.WXJointPay;

import java.util.HashMap;
import java.util.Map;

abstract class BaseReq {
    /**
     * 获取所有属性值的Map
     *
     * @param req BaseReq
     * @return 所有属性值的Map
     */
    abstract Map<String, Object> getBaseData(com.tencent.mm.opensdk.modelbase.BaseReq req);

    /**
     * 根据所有属性值的Map构造BaseReq
     *
     * @param map 所有属性值的Map
     * @return BaseReq
     */
    abstract com.tencent.mm.opensdk.modelbase.BaseReq getBaseReq(Map<String, Object> map);

    /**
     * Matches on exact class identity, so a subclass of a listed SDK request class falls through
     * to the final branch. Example: passing SendAuth.Req.class returns a new SendAuthReq. A null
     * argument fails every comparison and then throws NullPointerException from cla.getName().
     */
    static BaseReq getBaseReq(Class cla) {
        if (cla == AddCardToWXCardPackage.Req.class) {
            return new AddCardToWXCardPackageReq();
        } else if (cla == ChooseCardFromWXCardPackage.Req.class) {
            return new WXChooseCardReq();
        } else if (cla == CreateChatroom.Req.class) {
            // Recognised but unsupported types throw AssertionError, which is an Error rather than
            // an Exception, so a catch of Exception does not stop it.
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == HandleScanResult.Req.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == JoinChatroom.Req.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == OpenBusiLuckyMoney.Req.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == OpenRankList.Req.class) {
            return new OpenRankListReq();
        } else if (cla == OpenWebview.Req.class) {
            return new OpenWebviewReq();
        } else if (cla == SubscribeMessage.Req.class) {
            return new WXSubscribeMsgReq();
        } else if (cla == SubscribeMiniProgramMsg.Req.class) {
            return new WXSubscribeMiniProgramMsgReq();
        } else if (cla == WXInvoiceAuthInsert.Req.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == WXLaunchMiniProgram.Req.class) {
            return new WXLaunchMiniProgramReq();
        } else if (cla == WXLaunchMiniProgramWithToken.Req.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == WXNontaxPay.Req.class) {
            return new WXNontaxPayReq();
        } else if (cla == WXOpenBusinessView.Req.class) {
            return new WXOpenBusinessViewReq();
        } else if (cla == WXOpenBusinessWebview.Req.class) {
            return new WXOpenBusinessWebViewReq();
        } else if (cla == WXPayInsurance.Req.class) {
            return new WXPayInsuranceReq();
        } else if (cla == WXPreloadMiniProgram.Req.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else if (cla == GetMessageFromWX.Req.class) {
            return new GetMessageFromWXReq();
        } else if (cla == LaunchFromWX.Req.class) {
            return new LaunchFromWXReq();
        } else if (cla == SendAuth.Req.class) {
            return new SendAuthReq();
        } else if (cla == SendMessageToWX.Req.class) {
            return new SendMessageToWXReq();
        } else if (cla == ShowMessageFromWX.Req.class) {
            return new ShowMessageFromWXReq();
        } else if (cla == JumpToOfflinePay.Req.class) {
            return new WXOfflinePayReq();
        } else if (cla == com.tencent.mm.opensdk.modelpay.PayReq.class) {
            return new PayReq();
        } else if (cla == WXJointPay.JointPayReq.class) {
            throw new AssertionError(cla.getName() + " not support");
        } else {
            throw new AssertionError(cla.getName() + " not support");
        }
    }

    /**
     * Per-instance storage shared by setMapData, getOrDefault and setBaseReqValue; HashMap accepts
     * the null values that unset SDK fields produce.
     */
    Map<String, Object> data = new HashMap<>();

    <T> T getOrDefault(String key, T defaultValue) {
        // Uses containsKey instead of a null check, so a key stored with a null value returns null
        // rather than the default. The cast is unchecked, so a value of the wrong type fails with
        // ClassCastException where the caller assigns it.
        if (data.containsKey(key))
            return (T) data.get(key);
        return defaultValue;
    }

    void setBaseReqValue(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        // With no "openId" entry, the default null is assigned.
        baseReq.openId = this.getOrDefault("openId", null);
    }

    void setMapData(com.tencent.mm.opensdk.modelbase.BaseReq baseReq) {
        data.put("openId", baseReq.openId);
        // Stores the SDK's own type value from getType() next to openId.
        data.put("type", baseReq.getType());
        // Stores the simple converter name, for example "com.dralenex.wechat.SendAuthReq" becomes
        // "SendAuthReq", so the other side can tell which type it got.
        data.put("runtimeType", getClass().getName().replace("com.dralenex.wechat.", ""));
    }
}
