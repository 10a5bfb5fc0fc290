/*
 * Gson target for one entry: a createdAt string, a nested Item read from "item", a receiver string
 * and a nested User read from "user". createdAt is kept as raw text and nothing here parses it.
 * Either nested object is null when its key is absent, so callers must check before reaching into
 * it.
 */
package com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo;

import com.google.gson.annotations.SerializedName;

public class Datum {

    @SerializedName("createdAt")
    private String mCreatedAt;
    @SerializedName("item")
    private Item mItem;
    @SerializedName("receiver")
    private String mReceiver;
    @SerializedName("user")
    private User mUser;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public Item getItem() {
        return mItem;
    }

    public void setItem(Item mItem) {
        this.mItem = mItem;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String mReceiver) {
        this.mReceiver = mReceiver;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User mUser) {
        this.mUser = mUser;
    }

}
