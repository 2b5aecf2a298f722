package com.huawei.hms.common;

/**
 * Stand-in for HMS Core's ApiException (HMS is served by no registry here): a call HMS could not
 * serve.
 */
public class ApiException extends Exception {

    /**
     * HMS's ApiException is built from a Status; this one takes only a message.
     */
    public ApiException(String message) {
        super(message);
    }
}
