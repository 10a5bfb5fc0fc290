/*
 * Carries the fields of one push data payload (sender, message, type, conversation and badge
 * count) from the messaging service to EventBus subscribers. The four strings have setters, but
 * badge is public and final, set only by the constructor, and toString leaves it out.
 */
package com.ixvirix.android.firebase;

public class FcmBody {

    private String sender;
    private String message;
    private String type;
    private String conversation;
    /**
     * Read directly as a field by the messaging service to set the app badge count.
     */
    public final int badge;

    public FcmBody(String sender, String message, String type, String conversation, int badge) {

        this.sender = sender;
        this.message = message;
        this.type = type;
        this.conversation = conversation;
        this.badge = badge;
    }

    public void setSender(String sender) {

        this.sender = sender;
    }

    public String getSender() {

        return sender;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public String getMessage() {

        return message;
    }

    public void setType(String type) {

        this.type = type;
    }

    public String getType() {

        return type;
    }

    public void setConversation(String conversation) {

        this.conversation = conversation;
    }

    public String getConversation() {

        return conversation;
    }

    @Override
    public String toString() {

        return
                "FcmBody{" +
                        "sender = '" + sender + '\'' +
                        ",message = '" + message + '\'' +
                        ",type = '" + type + '\'' +
                        ",conversation = '" + conversation + '\'' +
                        "}";
    }
}
