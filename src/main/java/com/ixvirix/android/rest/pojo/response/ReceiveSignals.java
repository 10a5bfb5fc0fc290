package com.ixvirix.android.rest.pojo.response;

/**
 * A typing signal from the chat socket.
 */
public class ReceiveSignals {
    private final String type;
    private final String sender;

    public ReceiveSignals(String type, String sender) {
        this.type = type;
        this.sender = sender;
    }
}
