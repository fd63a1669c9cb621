/*
 * Holds an integer code and message that cannot be changed once set; this is the type onVerbFailed
 * receives.
 */
package com.drarotec.verbanr.bean;

public class VerbAnrErrorBean {

    public final int code;

    public final String msg;

    public VerbAnrErrorBean(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
