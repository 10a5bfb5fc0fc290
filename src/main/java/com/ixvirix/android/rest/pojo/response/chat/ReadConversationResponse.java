/*
 * Response holding only "readAt", typed Object so that Gson keeps whatever JSON type arrives, such
 * as a String or null.
 */
package com.ixvirix.android.rest.pojo.response.chat;

import com.google.gson.annotations.SerializedName;

public class ReadConversationResponse {

    @SerializedName("readAt")
    private Object readAt;

    public Object getReadAt() {
        return readAt;
    }

    public void setReadAt(Object readAt) {
        this.readAt = readAt;
    }
}
