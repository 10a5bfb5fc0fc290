/*
 * Response for a page of conversations: the "data" array is read into a list, and "pagination" is
 * read into the conversations-package Pagination rather than the like-named class in
 * conversation_by_uuid.
 */
package com.ixvirix.android.rest.pojo.response.chat;

import com.google.gson.annotations.SerializedName;
import com.ixvirix.android.rest.pojo.response.chat.conversations.Pagination;

import java.util.List;

public class ArrConvResponse {

    /**
     * A missing "data" key leaves this list null, not empty.
     */
    @SerializedName("data")
    private List<ConversationResponse> data;

    public List<ConversationResponse> getData() {
        return data;
    }

    public void setData(List<ConversationResponse> data) {
        this.data = data;
    }

    public Pagination getPagination() {
        return mPagination;
    }

    public void setPagination(Pagination mPagination) {
        this.mPagination = mPagination;
    }

    @SerializedName("pagination")
    private Pagination mPagination;
}
