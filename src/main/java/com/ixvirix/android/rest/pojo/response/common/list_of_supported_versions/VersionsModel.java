/*
 * Top-level Gson target joining the links object with the list of Version entries. getVersions
 * returns the held list itself, so changes made through it show in this model, and either field is
 * null when its key is missing.
 */
package com.ixvirix.android.rest.pojo.response.common.list_of_supported_versions;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VersionsModel {

    @SerializedName("links")
    private Links mLinks;
    @SerializedName("versions")
    private List<Version> mVersions;

    public Links getLinks() {
        return mLinks;
    }

    public void setLinks(Links mLinks) {
        this.mLinks = mLinks;
    }

    public List<Version> getVersions() {
        return mVersions;
    }

    public void setVersions(List<Version> mVersions) {
        this.mVersions = mVersions;
    }

}
