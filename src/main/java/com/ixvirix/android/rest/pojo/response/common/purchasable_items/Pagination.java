/*
 * Gson target for the limit, offset and total keys of a paged response in this package, separate
 * from the other Pagination classes. Missing keys leave the Long fields null, so check them before
 * unboxing.
 */
package com.ixvirix.android.rest.pojo.response.common.purchasable_items;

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
