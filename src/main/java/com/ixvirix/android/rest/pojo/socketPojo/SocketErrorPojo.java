/*
 * Gson target for an error carrying a client id, a numeric code and info text. Extending Throwable
 * lets it be thrown or passed wherever a Throwable is expected. getMessage is not fed from these
 * fields, so details must be read through the getters.
 */
package com.ixvirix.android.rest.pojo.socketPojo;

import com.google.gson.annotations.SerializedName;

public class SocketErrorPojo extends Throwable {

    @SerializedName("clientId")
    private String mClientId;
    @SerializedName("code")
    private Long mCode;
    @SerializedName("info")
    private String mInfo;

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String mClientId) {
        this.mClientId = mClientId;
    }

    public Long getCode() {
        return mCode;
    }

    public void setCode(Long mCode) {
        this.mCode = mCode;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String mInfo) {
        this.mInfo = mInfo;
    }

}
