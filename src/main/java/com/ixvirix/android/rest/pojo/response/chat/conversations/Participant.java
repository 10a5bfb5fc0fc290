/*
 * Gson model of a participant in the chat.conversations package, with the same seven keys and
 * types as conversation_by_uuid.Participant. Each field is read from the JSON key of the same name
 * and exposed through a plain getter and setter, with no parsing or checks.
 */
package com.ixvirix.android.rest.pojo.response.chat.conversations;

import com.google.gson.annotations.SerializedName;

public class Participant {


    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String mAvatar) {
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

    @SerializedName("avatar")
    private String mAvatar;
    /**
     * Stays the raw JSON string, with no date parsing here.
     */
    @SerializedName("createdAt")
    private String mCreatedAt;
    @SerializedName("email")
    private String mEmail;
    /**
     * Boxed Long: an absent key gives null, and unboxing that into a long throws
     * NullPointerException.
     */
    @SerializedName("freeMessages")
    private Long mFreeMessages;
    @SerializedName("name")
    private String mName;
    @SerializedName("type")
    private String mType;
    @SerializedName("uuid")
    private String mUuid;

}
