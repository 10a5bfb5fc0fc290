/*
 * Gson target holding two link strings, one read from the "android" key and one from the "ios"
 * key. Either stays null when its key is missing.
 */
package com.ixvirix.android.rest.pojo.response.common.list_of_supported_versions;

import com.google.gson.annotations.SerializedName;

public class Links {

    @SerializedName("android")
    private String mAndroid;
    @SerializedName("ios")
    private String mIos;

    public String getAndroid() {
        return mAndroid;
    }

    public void setAndroid(String mAndroid) {
        this.mAndroid = mAndroid;
    }

    public String getIos() {
        return mIos;
    }

    public void setIos(String mIos) {
        this.mIos = mIos;
    }

}
