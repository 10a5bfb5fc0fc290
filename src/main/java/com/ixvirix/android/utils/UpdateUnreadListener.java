/*
 * Callback with a single no-argument method; implementers decide what refreshing unread means.
 */
package com.ixvirix.android.utils;

public interface UpdateUnreadListener {

    void updateUnread();

}
