package com.ixvirix.android.rest.pojo.response.chat;

import com.ixvirix.android.rest.pojo.response.chat.conversation_by_uuid.Datum;

/**
 * A conversation's last message. It has the fields and JSON keys of a message in a conversation's
 * history, so it is that class under the name the conversation list uses.
 */
public class Message extends Datum {
}
