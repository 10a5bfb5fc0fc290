/*
 * Gson model whose eight fields are each read from the JSON key of the same name, with a getter
 * and setter for each and a toString that prints them one per line.
 */
package com.ixvirix.android.rest.pojo.response.chat.conversation_by_uuid;

import com.google.gson.annotations.SerializedName;

/**
 * One message of a conversation's history. chat.Message, a conversation's last message, is this
 * class under another name.
 */
public class Datum {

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
    /**
     * Typed Object, so under Gson's default settings a JSON number such as 3 arrives as the Double
     * 3.0, a JSON object as a map, and a missing key as null.
     */
    @SerializedName("purchase")
    private Object mPurchase;
    @SerializedName("sender")
    private String mSender;
    /**
     * Same Object typing as purchase, so a caller that wants a count must cast the result, and an
     * absent key gives null.
     */
    @SerializedName("stars")
    private Object mStars;
    @SerializedName("status")
    private String mStatus;
    @SerializedName("text")
    private String mText;
    @SerializedName("uuid")
    private String mUuid;

    @Override
    public String toString() {
        // Builds one line per field after an opening brace; string concatenation prints a null
        // field as the text null, so a message without text shows "text: null".
        return "{ " +
                "\nconversation: " + mConversation +
                "\n createdAt: " + mCreatedAt +
                "\n purchase: " + mPurchase +
                "\n sender: " + mSender +
                "\n text: " + mText +
                "\n uuid: " + mUuid +
                "\n status: " + mStatus +
                "\n }";
    }
}
