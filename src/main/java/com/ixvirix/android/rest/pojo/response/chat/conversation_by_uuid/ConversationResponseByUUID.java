/*
 * Response for one conversation: its "conversation" string, a page of messages as Datum entries,
 * the pagination and the participants. Pagination and Participant resolve to this package's
 * classes and not the like-named ones in chat.conversations, because no import names those.
 */
package com.ixvirix.android.rest.pojo.response.chat.conversation_by_uuid;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConversationResponseByUUID {

    public String getConversation() {
        return mConversation;
    }

    public void setConversation(String mConversation) {
        this.mConversation = mConversation;
    }

    public List<Datum> getData() {
        return mData;
    }

    public void setData(List<Datum> mData) {
        this.mData = mData;
    }

    public Pagination getPagination() {
        return mPagination;
    }

    public void setPagination(Pagination mPagination) {
        this.mPagination = mPagination;
    }

    public List<Participant> getParticipants() {
        return mParticipants;
    }

    public void setParticipants(List<Participant> mParticipants) {
        this.mParticipants = mParticipants;
    }

    @SerializedName("conversation")
    private String mConversation;
    /**
     * An absent "data" or "participants" key leaves the matching list null, not empty.
     */
    @SerializedName("data")
    private List<Datum> mData;
    @SerializedName("pagination")
    private Pagination mPagination;
    @SerializedName("participants")
    private List<Participant> mParticipants;

}
