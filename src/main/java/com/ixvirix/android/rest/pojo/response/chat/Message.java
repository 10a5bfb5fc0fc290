package com.ixvirix.android.rest.pojo.response.chat;

import com.google.gson.annotations.SerializedName;

/**
 * Its fields and JSON keys are those of conversation_by_uuid.Datum. It does not override toString,
 * so logging it prints only the class name and hash.
 */
public class Message {

    public String getConversation() {
        return mConversation;
    }

    public void setConversation(String mConversation) {
        this.mConversation = mConversation;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public Object getPurchase() {
        return mPurchase;
    }

    public void setPurchase(Object mPurchase) {
        this.mPurchase = mPurchase;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String mSender) {
        this.mSender = mSender;
    }

    /**
     * Stars is typed Object, so a number in the JSON comes back as whatever type Gson chose rather
     * than an Integer.
     */
    public Object getStars() {
        return mStars;
    }

    public void setStars(Object mStars) {
        this.mStars = mStars;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String mUuid) {
        this.mUuid = mUuid;
    }

    @SerializedName("conversation")
    private String mConversation;
    @SerializedName("createdAt")
    private String mCreatedAt;
    @SerializedName("purchase")
    private Object mPurchase;
    @SerializedName("sender")
    private String mSender;
    @SerializedName("stars")
    private Object mStars;
    @SerializedName("status")
    private String mStatus;
    @SerializedName("text")
    private String mText;
    @SerializedName("uuid")
    private String mUuid;
}
