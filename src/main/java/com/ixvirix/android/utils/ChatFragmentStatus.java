/*
 * Mutable holder pairing an active flag with a conversation UUID string.
 */
package com.ixvirix.android.utils;

public class ChatFragmentStatus {

    public boolean isActive;
    public String conversationUUID;
}
