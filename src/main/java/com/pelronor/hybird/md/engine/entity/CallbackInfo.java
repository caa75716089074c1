package com.pelronor.hybird.md.engine.entity;

/**
 * One answer to a page's call: the page's callback id, the data and the error, both JSON or "".
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
