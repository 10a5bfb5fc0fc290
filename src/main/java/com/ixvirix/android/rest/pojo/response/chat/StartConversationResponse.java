package com.ixvirix.android.rest.pojo.response.chat;

public class StartConversationResponse {
    private String uuid;

    public String getUuid() {
        return uuid;
    }
}
