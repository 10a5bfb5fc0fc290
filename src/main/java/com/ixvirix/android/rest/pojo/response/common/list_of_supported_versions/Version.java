/*
 * Gson target for one entry of the versions list, holding a numeric build, an os string and a
 * version string. build is a Long that is null when absent, and version is kept as raw text.
 */
package com.ixvirix.android.rest.pojo.response.common.list_of_supported_versions;

import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("build")
    private Long mBuild;
    @SerializedName("os")
    private String mOs;
    @SerializedName("version")
    private String mVersion;

    public Long getBuild() {
        return mBuild;
    }

    public void setBuild(Long mBuild) {
        this.mBuild = mBuild;
    }

    public String getOs() {
        return mOs;
    }

    public void setOs(String mOs) {
        this.mOs = mOs;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

}
