/*
 * Tests of push handling and of what the client's main screen reports. Pushes are built as
 * RemoteMessage objects from a Bundle and handed straight to MyFirebaseMessagingService. The
 * results are read from the NotificationManager shadow, from App's badge, from the chat list and
 * from backend.store. The analytics test swaps FirebaseAnalytics for RecordingAnalytics through
 * @Config, so sent events can be checked without a real analytics service.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.firebase.MyFirebaseMessagingService;
import com.ixvirix.android.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** Push messages, and what the main screen reports to the backend. */
public class PushTest extends AppTestBase {

    /** A push with a notification part, or with its data payload alone when title is null. */
    private static RemoteMessage push(String conversation, String sender, int badge, String title) {
        // The data keys are the payload the service reads. The gcm.n. keys are how RemoteMessage
        // finds a notification part in its bundle, so leaving them out makes a data-only push.
        Bundle data = new Bundle();
        data.putString("sender", sender);
        data.putString("message", "New answer");
        data.putString("type", "message");
        data.putString("conversation", conversation);
        // The badge goes in as a string, because bundle data here is put as strings.
        data.putString("badge", String.valueOf(badge));
        if (title != null) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", title);
        }
        return new RemoteMessage(data);
    }

    private static String lastMessage(MainActivity main) {
        // Reads the last-message text of row 0, which the tests keep as the only row.
        View row = chats(main).findViewHolderForAdapterPosition(0).itemView;
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void aPushNotifiesReloadsTheListKeepsTheBadgeAndOpensItsChat() {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-09");
        say(conversation, "psychic-09", "The cards say yes.");
        MainActivity main = start(MainActivity.class, new Intent());
        openMessages(main);
        await(() -> chats(main) != null && chats(main).getAdapter().getItemCount() == 1);
        assertEquals("The cards say yes.", lastMessage(main));

        // The new message is stored before the push arrives, so the reload the push starts finds
        // it.
        say(conversation, "psychic-09", "And the moon agrees.");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The same push is delivered twice, yet only one notification may show. Its title comes
        // from the notification part, and the badge of 4 from the data.
        service.onMessageReceived(push(conversation, "psychic-09", 4, "Raven answered you"));
        service.onMessageReceived(push(conversation, "psychic-09", 4, "Raven answered you"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Raven answered you", shadowOf(notification).getContentTitle().toString());
        assertEquals(4, App.getInstance().getBadge());
        await(() -> "4".equals(((TextView) messagesButton(main).findViewById(R.id.badge)).getText().toString()));
        // The reload must replace the list, not add to it. After a short pause the count is read
        // again to catch a late duplicate row.
        await(() -> chats(main).getAdapter().getItemCount() == 1 && "And the moon agrees.".equals(lastMessage(main)));
        idle(300);
        assertEquals(1, chats(main).getAdapter().getItemCount());

        String other = startConversation(email, "psychic-10");
        // A data-only push for a second conversation still sets the badge to 5.
        service.onMessageReceived(push(other, "psychic-10", 5, null));
        assertEquals(5, App.getInstance().getBadge());
        // The notification at index 0 must now open the second conversation: starting MainActivity
        // with its saved intent shows a ChatFragment whose CONV_UUID is that conversation.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity opened = start(MainActivity.class, open);
        await(() -> fragment(opened, ChatFragment.class) != null);
        assertEquals(other, fragment(opened, ChatFragment.class).getArguments().getString("CONV_UUID"));

        // With no notification showing, a data-only push must post none.
        notifications.cancelAll();
        service.onMessageReceived(push(other, "psychic-10", 6, null));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheDeviceInfo() {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        // The token arrives before the main screen starts. The device record then shows up in the
        // store with that token and the os "android".
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        start(MainActivity.class, new Intent());
        await(() -> {
            synchronized (backend.store) {
                return backend.store.byEmail(email).device != null;
            }
        });
        synchronized (backend.store) {
            assertEquals("fcm-token-1", backend.store.byEmail(email).device.get("token"));
            assertEquals("android", backend.store.byEmail(email).device.get("os"));
        }
    }

    /** Records the events that reach Firebase Analytics, which has no backend here. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static, so every FirebaseAnalytics instance writes to one list, stored as "name=item
         * name". Nothing here clears it between tests.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            events.add(name + "=" + params.getString(FirebaseAnalytics.Param.ITEM_NAME));
        }
    }

    @Test
    @Config(shadows = RecordingAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
    public void theMainScreenLogsTheSupportedVersionsAndASentMessageIsAnAnalyticsEvent() {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-09");
        // The conversation and sender extras make the main screen open that chat directly.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("conversation", conversation).putExtra("sender", "psychic-09"));
        // The main screen must log that the backend listed two supported versions, under the Utils
        // tag.
        await(() -> ShadowLog.getLogsForTag("Utils").stream().anyMatch(l -> l.msg.equals("versions size = 2")));
        await(() -> fragment(main, ChatFragment.class) != null && fragment(main, ChatFragment.class).getView() != null);
        type(main, R.id.edittext_chatbox, "One question");
        click(main, R.id.button_chatbox_send);
        // The send must log the msg_sent_user event with msg_sent_user as its item name, and store
        // exactly one message.
        await(() -> RecordingAnalytics.events.contains("msg_sent_user=msg_sent_user"));
        synchronized (backend.store) {
            assertEquals(1, backend.store.conversations.get(conversation).messages.size());
        }
    }
}
