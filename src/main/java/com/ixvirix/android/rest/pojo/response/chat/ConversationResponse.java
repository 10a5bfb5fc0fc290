package com.ixvirix.android.rest.pojo.response.chat;

import com.ixvirix.android.rest.pojo.response.user.User;

import java.util.List;

/**
 * One conversation of the list: its participants, its last message (null when it has none) and
 * whether the signed-in user has read it.
 */
public class ConversationResponse {
    private String uuid;
    private List<User> participants;
    private Message message;
    private Boolean read;

    public String getUuid() {
        return uuid;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public Message getMessage() {
        return message;
    }

    public Boolean getRead() {
        return read;
    }
}
