/*
 * Checks the client's conversation list: which conversations appear, their order and bold unread
 * state, opening one, swiping one away while a push arrives, the empty view, and the unread badge.
 * Conversations and messages are seeded in the shared store before the main screen opens. Row
 * helpers read a bound row's text and typeface, and swipeLeft feeds a row a synthetic touch
 * gesture.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.daimajia.swipe.SwipeLayout;
import com.ixvirix.android.bus.FcmEvent;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.chat.ChatsListFragment;
import com.ixvirix.android.firebase.FcmBody;
import com.ixvirix.android.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

/** The client's chats list and the unread badge. */
public class ChatsListTest extends AppTestBase {

    private static View row(MainActivity main, int position) {
        return chats(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A row is bold when its description's typeface has the bold style bit; a row with no typeface
     * counts as not bold.
     */
    private static boolean bold(View row) {
        TextView text = row.findViewById(R.id.description);
        return text.getTypeface() != null && (text.getTypeface().getStyle() & android.graphics.Typeface.BOLD) != 0;
    }

    /**
     * Sends down, two moves and up from x 900 to 200 at a fixed y, 10 ms apart, enough travel to
     * open the row's swipe layout.
     */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {900, 700, 400, 200};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 40, 0));
        }
    }

    @Test
    public void conversationsWithLastMessageUnreadInBoldOpenedAndSwipedAway() {
        String email = newEmail();
        String first = clientWithConversation(email, "psychic-04");
        say(first, uuidOf(email), "Will it rain?");
        say(first, "psychic-04", "Bring an umbrella.");
        synchronized (backend.store) {
            // The client's free-message count is set to one before more conversations are started.
            backend.store.byEmail(email).freeMessages = 1;
        }
        String second = startConversation(email, "psychic-06");
        startConversation(email, "psychic-07");
        Store.Message lucky = say(second, uuidOf(email), "Am I lucky?");

        MainActivity main = start(MainActivity.class, new Intent());
        openMessages(main);
        // Three conversations are started but only the two with messages are listed.
        await(() -> chats(main) != null && chats(main).getAdapter().getItemCount() == 2);
        // The conversation with the newest message comes first.
        View read = row(main, 0);
        assertEquals("Phoenix", rowText(read, R.id.name));
        assertEquals("Am I lucky?", rowText(read, R.id.description));
        // The date reads as a three-letter month, a day and a four-digit year, and the time uses
        // the device locale's h:mm a format.
        assertTrue(rowText(read, R.id.date).matches("\\w{3} \\d{1,2}, \\d{4}"));
        assertEquals(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(lucky.time)), rowText(read, R.id.time));
        assertTrue(!bold(read));
        View unread = row(main, 1);
        assertEquals("Bring an umbrella.", rowText(unread, R.id.description));
        // The older conversation ends with the psychic's reply, and only that row is bold.
        assertTrue(bold(unread));

        unread.performClick();
        await(() -> fragment(main, ChatFragment.class) != null);
        assertEquals(first, fragment(main, ChatFragment.class).getArguments().getString("CONV_UUID"));
        main.getSupportFragmentManager().popBackStackImmediate();
        await(() -> chats(main).getAdapter().getItemCount() == 2);

        read = row(main, 0);
        swipeLeft(read);
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) read.findViewById(R.id.swipe)).getOpenStatus());
        read.findViewById(R.id.delete).performClick();
        // A push reloads the list while the delete is still on its way.
        EventBus.getDefault().post(new FcmEvent(new FcmBody("psychic-04", "Hi", "message", first, 1)));
        await(() -> chats(main).getAdapter().getItemCount() == 1);
        // Waiting longer and finding still one row and no error dialog shows the deletion was not
        // undone by the reload.
        idle(300);
        assertEquals(1, chats(main).getAdapter().getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Bring an umbrella.", rowText(row(main, 0), R.id.description));
        synchronized (backend.store) {
            // A delete hides the conversation for this client on the server rather than removing
            // it.
            assertTrue(backend.store.conversations.get(second).wipedAt.containsKey(uuidOf(email)));
        }
    }

    @Test
    public void noConversationsShowTheEmptyView() {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        openMessages(main);
        await(() -> fragment(main, ChatsListFragment.class) != null && main.findViewById(R.id.empty).isShown());
        assertEquals(0, chats(main).getAdapter().getItemCount());
    }

    @Test
    public void theBadgeCountsUnreadConversationsUntilOneIsRead() {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-05");
        say(conversation, "psychic-05", "I see a journey.");
        MainActivity main = start(MainActivity.class, new Intent());
        openMessages(main);
        // The badge counts unread conversations, here the single one that ends with the psychic's
        // message.
        await(() -> messagesButton(main).findViewById(R.id.badge).isShown());
        assertEquals("1", ((TextView) messagesButton(main).findViewById(R.id.badge)).getText().toString());

        await(() -> chats(main) != null && chats(main).getAdapter().getItemCount() == 1);
        idle(100);
        row(main, 0).performClick();
        await(() -> fragment(main, ChatFragment.class) != null);
        await(() -> !messagesButton(main).findViewById(R.id.badge).isShown());
        // Opening the unread conversation clears both the visible badge and the app-wide count.
        assertEquals(0, App.getInstance().getBadge());
    }
}
