/*
 * Gson target for the user object nested in each Datum. It holds account text fields and a
 * free-message count under their JSON keys, and the getters and setters only hand references in
 * and out.
 */
package com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo;

import com.google.gson.annotations.SerializedName;

public class User {

    /**
     * Typed as Object, so Gson fills it with whatever shape the JSON holds: a String, a number as
     * Double, a map, a list, or null. Callers must check the runtime type before using it.
     */
    @SerializedName("avatar")
    private Object mAvatar;
    @SerializedName("createdAt")
    private String mCreatedAt;
    @SerializedName("email")
    private String mEmail;
    /**
     * Because this is a Long, a fractional number under this key makes Gson fail the whole parse.
     * When the key is absent the field stays null.
     */
    @SerializedName("freeMessages")
    private Long mFreeMessages;
    @SerializedName("name")
    private String mName;
    @SerializedName("type")
    private String mType;
    @SerializedName("uuid")
    private String mUuid;

    public Object getAvatar() {
        return mAvatar;
    }

    public void setAvatar(Object mAvatar) {
        this.mAvatar = mAvatar;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public Long getFreeMessages() {
        return mFreeMessages;
    }

    public void setFreeMessages(Long mFreeMessages) {
        this.mFreeMessages = mFreeMessages;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String mUuid) {
        this.mUuid = mUuid;
    }

}
