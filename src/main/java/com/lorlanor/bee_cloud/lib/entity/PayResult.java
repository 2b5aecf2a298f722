/*
 * Carries one payment outcome as an Event: a result string, normally one of the four RESULT_
 * constants, plus an error code, message and detail text. All fields are final and set only in the
 * constructor, so an instance does not change once built.
 */
package com.lorlanor.bee_cloud.lib.entity;

import com.lorlanor.bee_cloud.lib.callback.Event;

/**
 * 支付结果: SUCCESS, CANCEL, FAIL 或 UNKNOWN, 以及错误码, 错误信息和详情
 */
public class PayResult implements Event {
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_CANCEL = "CANCEL";
    public static final String RESULT_FAIL = "FAIL";
    public static final String RESULT_UNKNOWN = "UNKNOWN";

    private final String result;
    private final Integer errCode;
    private final String errMsg;
    private final String detailInfo;

    /**
     * Stores the values as given: result is not checked against the constants, and errCode is a
     * boxed Integer that may be null.
     */
    public PayResult(String result, Integer errCode, String errMsg, String detailInfo) {
        this.result = result;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.detailInfo = detailInfo;
    }

    public String getResult() {
        return result;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getDetailInfo() {
        return detailInfo;
    }
}
