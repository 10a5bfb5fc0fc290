/*
 * Event object carrying one received FCM message body for bus subscribers.
 */
package com.ixvirix.android.bus;

import com.ixvirix.android.firebase.FcmBody;

public class FcmEvent {
    public final FcmBody fcmBody;

    public FcmEvent(FcmBody fcmBody) {
        this.fcmBody = fcmBody;
    }
}
