/*
 * Robolectric tests of the psychic side of the app, run against the stub backend whose data sits
 * in backend.store. Each test seeds what it needs, signs in as a seeded psychic through home, then
 * drives the chat list, the chat, the profile and the earnings screens with clicks and typing. The
 * tests read and change the stub's maps only inside synchronized (backend.store), the same lock
 * the stub holds while it works, so checks never see a half-written change. Conversations and
 * messages are created before home is called, so the chat list's first load already has them.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.ixvirix.android.chat.ChatsListFragment;
import com.ixvirix.android.chat.PsychicChatFragment;
import com.ixvirix.android.login.StartActivity;
import com.ixvirix.android.profile.ChangePasswordFragment;
import com.ixvirix.android.psychic.EditMyDescriptionFragment;
import com.ixvirix.android.psychic.EditMyServicesFragment;
import com.ixvirix.android.psychic.PsychicMainActivity;
import com.ixvirix.android.psychic.PsychicProfileFragment;
import com.ixvirix.android.psychic.UserProfileFragment;
import com.ixvirix.android.psychic.ViewMyEarningsFragment;
import com.ixvirix.android.utils.Const;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/** The psychic's home, chat and profile. */
public class PsychicTest extends AppTestBase {

    private static PsychicMainActivity home(String psychic) {
        signIn(psychic + "@psychics.example", psychic + "-secret");
        PsychicMainActivity main = start(PsychicMainActivity.class, new Intent());
        await(() -> chats(main) != null);
        return main;
    }

    @Test
    public void homeShowsTheConversationsWithoutToolbarOrDeleteAndTheAvatarOpensTheProfile() {
        String email = newEmail();
        // A new client with a conversation with psychic-08 and one client message exists before
        // the home opens. The assertions below take the signed-in indigo to be that psychic-08.
        String conversation = clientWithConversation(email, "psychic-08");
        say(conversation, uuidOf(email), "Where is my ring?");
        PsychicMainActivity main = home("indigo");
        // The list fills after the recycler view exists, so the row count is awaited before row 0
        // is read.
        await(() -> chats(main).getAdapter().getItemCount() > 0);
        ChatsListFragment list = fragment(main, ChatsListFragment.class);
        // On the psychic home the list fragment's own toolbar must be GONE; the menu checked below
        // belongs to the activity's toolbar.
        assertEquals(View.GONE, list.getView().findViewById(R.id.toolbar).getVisibility());
        View row = chats(main).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Where is my ring?", ((TextView) row.findViewById(R.id.description)).getText().toString());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The menu is filled after the list appears, so the messages item is awaited; once it is
        // there, the profile icon must be absent.
        await(() -> menu.findItem(R.id.messages) != null);
        assertNull(menu.findItem(R.id.profile_icon));

        // Deleting is refused with a toast, and the store's wipedAt for the conversation must stay
        // empty, so the refusal leaves the stub's data untouched.
        list.onDeleteClick(null, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Only for simple users"));
        synchronized (backend.store) {
            assertTrue(backend.store.conversations.get(conversation).wipedAt.isEmpty());
        }

        // The avatar opens the psychic's own profile, which shows the account name with a capital
        // letter.
        click(main, R.id.avatar);
        await(() -> fragment(main, PsychicProfileFragment.class) != null);
        assertEquals("Indigo", text(main, R.id.user_name));
    }

    /**
     * Returns the psychic-08 entry of the conversation's readAt map under the store lock, or null
     * when there is none. The chat test compares two readings to see whether the open chat marked
     * the conversation read again.
     */
    private static Long readAt(String conversation) {
        synchronized (backend.store) {
            return backend.store.conversations.get(conversation).readAt.get("psychic-08");
        }
    }

    @Test
    public void chatWithAClientShowsTheHistoryAndTheReplyArrivesLive() throws Exception {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-08");
        say(conversation, uuidOf(email), "Where is my ring?");
        // The client's access token lets the test open its own socket as that client.
        String clientToken = session(email, "secret1").getAccessToken();
        synchronized (backend.store) {
            // The avatar is cleared before the home opens, so the psychic's screens load for an
            // account without one.
            backend.store.accounts.get("psychic-08").avatar = null;
        }
        PsychicMainActivity main = home("indigo");

        // A second socket.io connection acts as the client. forceNew stops it from reusing the
        // app's manager, the token goes in the auth query parameter, and only the websocket
        // transport is used.
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "auth=" + clientToken;
        options.transports = new String[]{"websocket"};
        Socket client = IO.socket(Const.CHAT_SERVER_URL, options);
        // Holds the "joined" marker, any exception thrown while building the join payload, and
        // each message pushed to the client, so the test thread can poll them in order.
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        client.on(Socket.EVENT_CONNECT, args -> {
            try {
                client.emit("join", new JSONObject().put("conversation", conversation));
                received.add("joined");
            } catch (Exception e) {
                received.add(e);
            }
        });
        client.on("receiveMessages", args -> received.add(args[0]));
        client.connect();
        // A null here means the client socket did not connect and join within ten seconds.
        assertEquals("joined", received.poll(10, TimeUnit.SECONDS));

        await(() -> chats(main).getAdapter().getItemCount() > 0);
        synchronized (backend.store) {
            // The stub lets no socket in while this is held, so the reply is sent while the chat's socket connects.
            tap(chats(main).findViewHolderForAdapterPosition(0).itemView);
            type(main, R.id.edittext_chatbox, "Under the sofa.");
            click(main, R.id.button_chatbox_send);
        }
        // The first message the client socket receives must be the psychic's reply, sent as
        // psychic-08.
        Object live = received.poll(10, TimeUnit.SECONDS);
        // The socket is closed before the assertions, so one that fails does not leave it open.
        client.disconnect();
        assertEquals("Under the sofa.", ((JSONObject) live).getString("text"));
        assertEquals("psychic-08", ((JSONObject) live).getString("sender"));
        // containsAll checks only that both texts are shown. The order is checked after the second
        // send.
        await(() -> rows(layout(fragment(main, PsychicChatFragment.class).getView().findViewById(R.id.reyclerview_message_list)))
                .containsAll(Arrays.asList("Where is my ring?", "Under the sofa.")));
        // The pause lets any pending read marking finish before the baseline readAt is taken.
        idle(300);
        Long read = readAt(conversation);

        // A second click with nothing typed since the reply must add no message: the store still
        // holds two messages afterwards.
        click(main, R.id.button_chatbox_send);
        idle(2000);
        // Every message is loaded: the open chat asks for no further page, so nothing marks it read again.
        assertEquals(read, readAt(conversation));
        // Here the order counts: rows() lists the reply before the client's question.
        assertEquals(Arrays.asList("Under the sofa.", "Where is my ring?"),
                rows(layout(fragment(main, PsychicChatFragment.class).getView().findViewById(R.id.reyclerview_message_list))));
        synchronized (backend.store) {
            assertEquals(2, backend.store.conversations.get(conversation).messages.size());
        }

        // The client's profile fields fill in after the fragment appears, so the city is awaited
        // along with it. The other fields are read once it is there.
        click(main, R.id.button_profile);
        await(() -> fragment(main, UserProfileFragment.class) != null && "Oslo".equals(text(main, R.id.user_city_description)));
        assertEquals("female", text(main, R.id.user_gender_description));
        assertEquals("1990-05-17", text(main, R.id.user_date_of_birth_description));
        assertEquals("14:30", text(main, R.id.user_time_of_birth_description));
        assertEquals("Norway", text(main, R.id.user_country_of_birth_description));
    }

    @Test
    public void profileShowsTheRatingSetsThePriceEditsServicesAndDescriptionAndLogsOut() {
        // Signs in as the account the test then reads as psychic-02.
        PsychicMainActivity main = home("celeste");
        Store.Account celeste;
        synchronized (backend.store) {
            // Later checks read this same object, so they see the profile changes the app makes
            // through the stub.
            celeste = backend.store.accounts.get("psychic-02");
        }
        click(main, R.id.avatar);
        // The stars are set after the fragment appears, so a rating above zero is awaited.
        await(() -> fragment(main, PsychicProfileFragment.class) != null
                && ((MaterialRatingBar) main.findViewById(R.id.psychic_acc_stars)).getRating() > 0);
        assertEquals("celeste@psychics.example", text(main, R.id.user_email));
        // The bar must show the stored rating string parsed as a float, within 0.5.
        assertEquals(Float.parseFloat((String) celeste.profile.get("rating")),
                ((MaterialRatingBar) main.findViewById(R.id.psychic_acc_stars)).getRating(), 0.5);
        await(() -> "$15".equals(text(main, R.id.price)));

        // Picking the first price and confirming must show the success dialog. The store must then
        // hold per-message rates "1" and "3", and the screen must read $9 instead of $15.
        click(main, R.id.set_question_price);
        AlertDialog prices = awaitDialog(null);
        prices.getListView().performItemClick(null, 0, 0);
        press(prices, DialogInterface.BUTTON_POSITIVE);
        AlertDialog changed = awaitDialog(prices);
        assertEquals(string(R.string.question_price_changed) + " " + string(R.string.question_price_changed_successfully), dialogText(changed));
        await(() -> {
            synchronized (backend.store) {
                return "1".equals(celeste.profile.get("perMessageRateIOS")) && "3".equals(celeste.profile.get("perMessageRateAndroid"));
            }
        });
        assertEquals("$9", text(main, R.id.price));

        click(main, R.id.edit_my_services);
        await(() -> fragment(main, EditMyServicesFragment.class) != null
                && "Astrology, career and money".equals(text(main, R.id.enter_services)));
        // The counter is length/1000. The stored services text has 27 characters, and after
        // "Tarot" replaces it the counter reads 5/1000.
        assertEquals("27/1000", text(main, R.id.size_services));
        type(main, R.id.enter_services, "Tarot");
        assertEquals("5/1000", text(main, R.id.size_services));
        click(main, R.id.btn_save_services);
        AlertDialog saved = awaitDialog(changed);
        assertEquals(string(R.string.changed_saved) + " " + string(R.string.changes_saved_successfully), dialogText(saved));
        // The new services text must already be in the store when the success dialog shows.
        // Confirming the dialog then closes the editor.
        synchronized (backend.store) {
            assertEquals("Tarot", celeste.profile.get("services"));
        }
        press(saved, DialogInterface.BUTTON_POSITIVE);
        await(() -> fragment(main, EditMyServicesFragment.class) == null);

        click(main, R.id.edit_my_description);
        await(() -> fragment(main, EditMyDescriptionFragment.class) != null
                && "Celeste has given readings for 4 years.".equals(text(main, R.id.enter_descriptions)));
        // The description editor uses the same counter: "Tarot" gives 5/1000.
        type(main, R.id.enter_descriptions, "Tarot");
        assertEquals("5/1000", text(main, R.id.size_descriptions));
        // Popping the back stack leaves the editor without saving the typed description.
        main.getSupportFragmentManager().popBackStackImmediate();

        click(main, R.id.change_password);
        await(() -> fragment(main, ChangePasswordFragment.class) != null);
        main.getSupportFragmentManager().popBackStackImmediate();

        // Logging out needs the confirm dialog. Afterwards the start screen opens, the app holds
        // no session, the account's device token reads "123" and the main activity is finishing.
        click(main, R.id.btn_logout_psychic);
        AlertDialog confirm = awaitDialog(saved);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        awaitStarted(main, StartActivity.class);
        assertNull(App.getInstance().getSession());
        synchronized (backend.store) {
            assertEquals("123", celeste.device.get("token"));
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void earningsListTheirBuyersAndItems() {
        // The seeded aurora account has three earnings. The first row shows the buyer's name and
        // "type, price".
        PsychicMainActivity main = home("aurora");
        click(main, R.id.avatar);
        await(() -> fragment(main, PsychicProfileFragment.class) != null);
        click(main, R.id.view_my_earnings);
        await(() -> fragment(main, ViewMyEarningsFragment.class) != null
                && layout(main.findViewById(R.id.recycler_earnings)).getAdapter() != null);
        RecyclerView earnings = layout(main.findViewById(R.id.recycler_earnings));
        assertEquals(3, earnings.getAdapter().getItemCount());
        View first = earnings.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Anna", ((TextView) first.findViewById(R.id.purchased_earning)).getText().toString());
        assertEquals("Question, $9", ((TextView) first.findViewById(R.id.price_earning)).getText().toString());
        // The date is checked by prefix only, so whatever follows the day in the text does not
        // matter.
        assertTrue(((TextView) first.findViewById(R.id.date_earning)).getText().toString().startsWith("Nov 10, 2026"));
    }
}
