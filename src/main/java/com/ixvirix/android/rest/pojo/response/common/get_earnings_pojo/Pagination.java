/*
 * Gson target for the limit, offset and total keys of a paged response in this package. It has the
 * same shape as the other Pagination classes but is a separate type. Absent keys leave the Long
 * fields null, and unboxing them then throws.
 */
package com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo;

import com.google.gson.annotations.SerializedName;

public class Pagination {

    @SerializedName("limit")
    private Long mLimit;
    @SerializedName("offset")
    private Long mOffset;
    @SerializedName("total")
    private Long mTotal;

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

}
