/*
 * Checks the client's main screen: two tabs of psychic cards, paging as the end of a list is
 * reached, pull-to-refresh, and a psychic's detail page with its ask button. mainScreen() signs in
 * a fresh client and waits until both tab lists have adapters. The other helpers reach a tab's
 * RecyclerView and force the layout needed to read or click its cards.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.main.PsychicsDescriptionFragment;
import com.ixvirix.android.main.PsychicsPagerFragment;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;

/** The psychics grid and a psychic's details. */
public class BrowseTest extends AppTestBase {

    /**
     * Both tabs are child fragments of the pager, and a test may only read their lists once each
     * has an adapter.
     */
    private static MainActivity mainScreen() {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        MainActivity main = start(MainActivity.class, new Intent());
        await(() -> tabs(main).size() == 2 && list(tabs(main).get(0)).getAdapter() != null
                && list(tabs(main).get(1)).getAdapter() != null);
        return main;
    }

    private static List<Fragment> tabs(MainActivity main) {
        return fragment(main, PsychicsPagerFragment.class).getChildFragmentManager().getFragments();
    }

    private static RecyclerView list(Fragment tab) {
        return layout(tab.getView().findViewById(R.id.recycler_view));
    }

    /**
     * Scrolls first and forces a layout because a view holder exists only for positions that have
     * been bound; without it the lookup returns null.
     */
    private static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String cardName(RecyclerView list, int position) {
        return ((TextView) card(list, position).findViewById(R.id.psychic_name)).getText().toString();
    }

    @Test
    public void twoTabsOfPsychicCardsPagedAndRefreshed() {
        MainActivity main = mainScreen();
        TabLayout tabLayout = main.findViewById(R.id.tabs);
        assertEquals("Top rated", tabLayout.getTabAt(0).getText().toString());
        assertEquals("Newest", tabLayout.getTabAt(1).getText().toString());

        RecyclerView byRating = list(tabs(main).get(0));
        // The first page holds 30 cards.
        assertEquals(30, byRating.getAdapter().getItemCount());
        View top = card(byRating, 0);
        assertEquals("Ember", ((TextView) top.findViewById(R.id.psychic_name)).getText().toString());
        assertEquals("Astrology, career and money", ((TextView) top.findViewById(R.id.psychic_description)).getText().toString());
        assertEquals(5.0f, ((MaterialRatingBar) top.findViewById(R.id.stars)).getRating(), 0.01);

        // Binding the last card of the first page loads the next one, which grows the list from 30
        // to 32.
        card(byRating, 29);
        await(() -> byRating.getAdapter().getItemCount() == 32);

        RecyclerView newest = list(tabs(main).get(1));
        assertEquals("Freya", cardName(newest, 0));

        SwipeRefreshLayout refresher = main.findViewById(R.id.refresher);
        RecyclerView.Adapter<?> before = byRating.getAdapter();
        // Calling onRefresh directly starts the refresh synchronously, so the spinner is already
        // on when checked.
        fragment(main, PsychicsPagerFragment.class).onRefresh();
        assertTrue(refresher.isRefreshing());
        await(() -> !refresher.isRefreshing() && tabs(main).size() == 2 && list(tabs(main).get(0)).getAdapter() != null);
        // A refresh builds new adapters, so a different instance proves the list was reloaded.
        assertNotSame(before, list(tabs(main).get(0)).getAdapter());
    }

    @Test
    public void detailsRefreshFromTheServerAndAskOpensTheSameChatEachTime() {
        MainActivity main = mainScreen();
        synchronized (backend.store) {
            // The description is changed after the grid has loaded, so seeing the new text on the
            // details page proves the details are fetched again.
            backend.store.accounts.get("psychic-18").profile.put("description", "Fresh from the server.");
        }
        RecyclerView byRating = list(tabs(main).get(0));
        assertEquals("Ember", cardName(byRating, 0));
        card(byRating, 0).performClick();
        await(() -> fragment(main, PsychicsDescriptionFragment.class) != null
                && "Fresh from the server.".equals(text(main, R.id.about_psychic)));
        assertEquals("Ember", text(main, R.id.psychic_name_in_img));
        assertEquals("About Ember", text(main, R.id.about_psychic_title));
        assertEquals("Astrology, career and money", text(main, R.id.short_description));
        assertEquals(5.0f, ((MaterialRatingBar) main.findViewById(R.id.stars_description)).getRating(), 0.01);

        click(main, R.id.ask_psychic_btn);
        await(() -> fragment(main, ChatFragment.class) != null);
        // The opened chat carries its conversation id as an argument, which is checked against the
        // store.
        String conversation = fragment(main, ChatFragment.class).getArguments().getString("CONV_UUID");
        synchronized (backend.store) {
            assertTrue(backend.store.conversations.get(conversation).participants.contains("psychic-18"));
        }
        main.getSupportFragmentManager().popBackStackImmediate();
        assertFalse(fragment(main, ChatFragment.class) != null);

        // Asking a second time must reuse the conversation from the first request.
        click(main, R.id.ask_psychic_btn);
        await(() -> fragment(main, ChatFragment.class) != null);
        assertEquals(conversation, fragment(main, ChatFragment.class).getArguments().getString("CONV_UUID"));
    }
}
