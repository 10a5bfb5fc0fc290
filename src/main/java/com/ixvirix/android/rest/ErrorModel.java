/*
 * Gson model for an error reply: "info" and "code" map to the two fields, and the getters and
 * setters read and replace them.
 */
package com.ixvirix.android.rest;

import com.google.gson.annotations.SerializedName;

/**
 * POJO model for handling error response
 *
 */

public class ErrorModel {
    @SerializedName("info")
    private String mInfo;

    @SerializedName("code")
    private String mCode;

    public ErrorModel(String info, String code) {
        mInfo = info;
        mCode = code;
    }

    /**
     * The code stays null here, so a caller of getCode must handle a missing code.
     */
    public ErrorModel(String info) {
        mInfo = info;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }
}
