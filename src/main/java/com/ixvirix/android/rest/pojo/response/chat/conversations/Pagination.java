/*
 * Page window for the conversation list in ArrConvResponse, read from "limit", "offset" and
 * "total"; a separate type from the same-shaped class in conversation_by_uuid.
 */
package com.ixvirix.android.rest.pojo.response.chat.conversations;

import com.google.gson.annotations.SerializedName;

public class Pagination {

    public Long getLimit() {
        return mLimit;
    }

    public void setLimit(Long mLimit) {
        this.mLimit = mLimit;
    }

    public Long getOffset() {
        return mOffset;
    }

    public void setOffset(Long mOffset) {
        this.mOffset = mOffset;
    }

    public Long getTotal() {
        return mTotal;
    }

    public void setTotal(Long mTotal) {
        this.mTotal = mTotal;
    }

    /**
     * Boxed Long, so an absent key stays null rather than 0.
     */
    @SerializedName("limit")
    private Long mLimit;
    @SerializedName("offset")
    private Long mOffset;
    @SerializedName("total")
    private Long mTotal;

}
