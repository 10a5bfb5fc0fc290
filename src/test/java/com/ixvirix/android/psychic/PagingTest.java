/*
 * Checks when each list asks for its next page. Each test seeds data through the base-class
 * helpers and opens the screen. It then waits for the first page's row count, scrolls a
 * RecyclerView to the trigger row and waits for the count to grow, or asserts on it. The earnings
 * case builds EarningsAdapter directly with a recording callback, so the requested offsets can be
 * asserted without opening a screen.
 */
package com.ixvirix.android.psychic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.AppTestBase;
import com.ixvirix.android.R;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo.Datum;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The paging triggers: chat history by 10, chat lists by 20, earnings by 50. */
public class PagingTest extends AppTestBase {

    /**
     * Gives null while the fragment is absent or has no view yet, so the await conditions can poll
     * it before the screen exists; otherwise the found list goes through layout before it is
     * returned.
     */
    private static RecyclerView list(androidx.fragment.app.Fragment screen, int id) {
        return screen == null || screen.getView() == null ? null : layout(screen.getView().findViewById(id));
    }

    /** Binds the row at the position, as scrolling to it does. */
    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
    }

    @Test
    public void chatHistoryLoadsTenMoreWhenTheOldestRowShows() {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-11");
        // Twelve answers plus the greeting row asserted at the end make 13 rows, so a first page
        // of 10 leaves 3 for the second.
        for (int i = 1; i <= 12; i++) {
            say(conversation, "psychic-11", "Answer " + i);
        }
        MainActivity main = start(MainActivity.class, new Intent().putExtra("conversation", conversation).putExtra("sender", "psychic-11"));
        await(() -> list(fragment(main, ChatFragment.class), R.id.reyclerview_message_list) != null
                && list(fragment(main, ChatFragment.class), R.id.reyclerview_message_list).getAdapter().getItemCount() == 10);
        RecyclerView chat = list(fragment(main, ChatFragment.class), R.id.reyclerview_message_list);
        // Row 0 is the newest answer, so the list runs newest first and index 9 is the oldest row
        // of the first page.
        assertEquals("Answer 12", rows(chat).get(0));
        scrollTo(chat, 9);
        // Rebinding row 9 as well covers the case where it was already bound, so the scroll alone
        // would bind nothing new.
        chat.getAdapter().notifyItemChanged(9);
        layout(chat);
        await(() -> chat.getAdapter().getItemCount() >= 13);
        // Waiting for at least 13 and then idling gives any extra load time to arrive, which the
        // exact size check of 13 below would then catch.
        idle(300);
        List<String> rows = rows(chat);
        assertEquals(13, rows.size());
        // Index 11 is the oldest answer and 12 the greeting: 10 rows from the first page plus 3
        // from the second, still newest first.
        assertEquals("Answer 1", rows.get(11));
        assertEquals(App.getInstance().getString(R.string.first_psychic_msg), rows.get(12));
    }

    @Test
    public void chatListsLoadTwentyMoreWhenTheLastRowShows() {
        String email = newEmail();
        String first = clientWithConversation(email, "psychic-12");
        say(first, "psychic-12", "Hello 12");
        // With the first conversation this makes 22: i runs from 13 to 33, and 33 uses psychic-01
        // instead of psychic-33.
        for (int i = 13; i <= 33; i++) {
            String psychic = String.format("psychic-%02d", i > 32 ? 1 : i);
            say(startConversation(email, psychic), psychic, "Hello " + i);
        }
        MainActivity main = start(MainActivity.class, new Intent());
        openMessages(main);
        await(() -> chats(main) != null && chats(main).getAdapter().getItemCount() == 20);
        RecyclerView chats = chats(main);
        scrollTo(chats, 19);
        // 22 is the first page of 20 plus the remaining 2, fetched once row 19, the last row of
        // the first page, is shown.
        await(() -> chats.getAdapter().getItemCount() == 22);
        // Opening a chat and coming back must restart the list at one page of 20, and paging must
        // still work after that.
        chats.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> fragment(main, ChatFragment.class) != null);
        main.getSupportFragmentManager().popBackStackImmediate();
        await(() -> chats(main).getAdapter().getItemCount() == 20);
        scrollTo(chats(main), 19);
        await(() -> chats(main).getAdapter().getItemCount() == 22);

        signIn("sage@psychics.example", "sage-secret");
        // Twenty-two new clients each write to psychic-05, so the psychic's list opened below
        // needs more than one page of 20. The final check uses at least 22 because other
        // conversations may already be there.
        for (int i = 0; i < 22; i++) {
            String other = newEmail();
            say(clientWithConversation(other, "psychic-05"), uuidOf(other), "Question " + i);
        }
        signIn("sage@psychics.example", "sage-secret");
        PsychicMainActivity home = start(PsychicMainActivity.class, new Intent());
        await(() -> chats(home) != null && chats(home).getAdapter().getItemCount() == 20);
        RecyclerView psychicChats = chats(home);
        scrollTo(psychicChats, 19);
        await(() -> psychicChats.getAdapter().getItemCount() >= 22);
    }

    @Test
    public void earningsAskForTheNextFiftyTenRowsBeforeTheEnd() {
        List<Datum> earnings = new ArrayList<>();
        // One full page of 50 rows; only the client name differs between them.
        for (int i = 0; i < 50; i++) {
            earnings.add(new Gson().fromJson("{\"createdAt\":\"2026-11-10T12:30:00.000Z\",\"item\":{\"name\":\"Question\"},\"user\":{\"name\":\"Client " + i + "\"}}", Datum.class));
        }
        List<Integer> requested = new ArrayList<>();
        // The callback records each requested offset. The third argument plays the part that
        // updateTotal sets later: at 120 more rows remain, at 50 none do.
        EarningsAdapter adapter = new EarningsAdapter(earnings, requested::add, 120);
        RecyclerView list = new RecyclerView(App.getInstance());
        list.setLayoutManager(new LinearLayoutManager(App.getInstance()));
        list.setAdapter(adapter);
        layout(list);
        // Row 39, eleven from the end, must not ask; row 40, ten from the end, asks for offset 50,
        // the number of rows already loaded.
        scrollTo(list, 39);
        assertTrue(requested.isEmpty());
        scrollTo(list, 40);
        assertEquals(Integer.valueOf(50), requested.get(0));
        // A second bind of the same row must not repeat the request, so the count stays at 1.
        adapter.notifyItemChanged(40);
        layout(list);
        assertEquals(1, requested.size());

        // With the total now equal to the 50 rows loaded, reaching row 40 again after a scroll
        // back to the top must not ask for more.
        adapter.updateTotal(50);
        scrollTo(list, 0);
        scrollTo(list, 40);
        assertEquals(1, requested.size());
    }
}
