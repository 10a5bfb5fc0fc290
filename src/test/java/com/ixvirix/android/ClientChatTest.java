/*
 * Checks the client's chat screen: the history with a greeting, rating a reply, picking a
 * suggested question, sending with a free message, the missing birth-data prompt, and refusing to
 * send an empty draft, a question with no free messages, or a paid purchase whose receipt is
 * declined. openChat starts the main screen the way a push notification does and waits for the
 * chat view. Store reads hold the store's lock because the app changes it at the same time.
 */
package com.ixvirix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixvirix.android.billing.BillingManager;
import com.ixvirix.android.chat.ChatFragment;
import com.ixvirix.android.chat.question.CategoriesFragment;
import com.ixvirix.android.chat.question.QuestionFragment;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.profile.EditProfileFragment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;

/** The client's chat with a psychic. */
public class ClientChatTest extends AppTestBase {

    /** Opens the chat the way a push notification's intent does. */
    private static MainActivity openChat(String conversation, String psychicUuid) {
        // The extras name the conversation and the sending psychic, which is enough for the main
        // screen to open that chat directly.
        Intent push = new Intent().putExtra("conversation", conversation).putExtra("sender", psychicUuid);
        MainActivity main = start(MainActivity.class, push);
        await(() -> fragment(main, ChatFragment.class) != null && fragment(main, ChatFragment.class).getView() != null);
        return main;
    }

    private static RecyclerView chat(MainActivity main) {
        return fragment(main, ChatFragment.class).getView().findViewById(R.id.reyclerview_message_list);
    }

    private static List<Store.Message> messages(String conversation) {
        synchronized (backend.store) {
            return backend.store.conversations.get(conversation).messages;
        }
    }

    /** The loaded list of a categories or questions screen, or null before it loads. */
    private static RecyclerView list(androidx.fragment.app.Fragment screen) {
        // Returns null until the screen has a view and its list an adapter, so await calls can
        // poll it.
        if (screen == null || screen.getView() == null) {
            return null;
        }
        RecyclerView list = layout(screen.getView().findViewById(R.id.recycler_view));
        return list.getAdapter() == null ? null : list;
    }

    /**
     * The rating is written by the app's request, so it is read under the store's lock.
     */
    private static Double stars(Store.Message message) {
        synchronized (backend.store) {
            return message.stars;
        }
    }

    private static void clickRow(RecyclerView list, int position) {
        layout(list).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void historyRatingQuestionIdeasAndAFreeMessageSentAndAnswered() {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-03");
        Store.Message answer = say(conversation, "psychic-03", "The stars favour you.");
        MainActivity main = openChat(conversation, "psychic-03");
        // The psychic's reply is shown above the greeting that always opens the chat.
        await(() -> rows(chat(main)).size() == 2);
        assertEquals(Arrays.asList("The stars favour you.", string(R.string.first_psychic_msg)), rows(chat(main)));

        View rated = layout(chat(main)).findViewHolderForAdapterPosition(0).itemView;
        ((MaterialRatingBar) rated.findViewById(R.id.rate_msg)).setRating(3);
        await(() -> stars(answer) != null);
        assertEquals(3.0, stars(answer), 0);
        assertEquals("Rated", ((TextView) rated.findViewById(R.id.rate_text)).getText().toString());

        // The bulb opens categories, then a category opens its questions, and a question fills the
        // draft and closes both screens.
        click(main, R.id.light_bulb);
        await(() -> list(fragment(main, CategoriesFragment.class)) != null);
        clickRow(list(fragment(main, CategoriesFragment.class)), 0);
        await(() -> list(fragment(main, QuestionFragment.class)) != null);
        clickRow(list(fragment(main, QuestionFragment.class)), 0);
        await(() -> "Will I meet my soulmate this year?".equals(text(main, R.id.edittext_chatbox)));
        await(() -> fragment(main, CategoriesFragment.class) == null && fragment(main, QuestionFragment.class) == null);

        click(main, R.id.button_chatbox_send);
        // The store then holds the reply and the question, while the chat shows four rows, led by
        // a further greeting and the sent question.
        await(() -> messages(conversation).size() == 2 && rows(chat(main)).size() == 4);
        assertEquals("Will I meet my soulmate this year?", messages(conversation).get(1).text);
        assertEquals(uuidOf(email), messages(conversation).get(1).sender);
        // The draft is cleared once sent.
        assertEquals("", text(main, R.id.edittext_chatbox));
        assertEquals(Arrays.asList(string(R.string.third_psychic_msg), "Will I meet my soulmate this year?"), rows(chat(main)).subList(0, 2));
    }

    @Test
    public void anIncompleteBirthProfileIsListedAndOkOpensTheEditor() {
        String email = newEmail();
        newClient(email, "secret1");
        signIn(email, "secret1");
        String conversation = startConversation(email, "psychic-03");
        MainActivity main = openChat(conversation, "psychic-03");
        type(main, R.id.edittext_chatbox, "Hello?");
        click(main, R.id.button_chatbox_send);
        AlertDialog missing = awaitDialog(null);
        // The dialog lists each birth detail the account lacks, one per line.
        assertEquals("Missing birth data " + string(R.string.msg_dialog_chat)
                + "\n\nDate of birth\nTime of birth\nCountry of birth\nState / city of birth\n", dialogText(missing));
        press(missing, DialogInterface.BUTTON_POSITIVE);
        await(() -> fragment(main, EditProfileFragment.class) != null);
        // Nothing is sent until the profile is complete.
        assertTrue(messages(conversation).isEmpty());
    }

    @Test
    public void anEmptyDraftAndAQuestionWithoutAFreeMessageSendNothing() throws Exception {
        String email = newEmail();
        String conversation = clientWithConversation(email, "psychic-03");
        synchronized (backend.store) {
            // With no free messages left, a question cannot be sent for free.
            backend.store.byEmail(email).freeMessages = 0;
        }
        MainActivity main = openChat(conversation, "psychic-03");
        await(() -> rows(chat(main)).size() == 1);
        TextView greetingTime = layout(chat(main)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.time_msg);
        // The greeting's time reads like hours, minutes and AM or PM, followed by more text.
        assertTrue(greetingTime.getText().toString().matches("\\d{1,2}:\\d{2} [AP]M .+"));
        click(main, R.id.button_chatbox_send);
        idle(1000);
        type(main, R.id.edittext_chatbox, "Is it paid?");
        click(main, R.id.button_chatbox_send);
        idle(2000);
        // Neither the empty draft nor the question reached the store or the chat, and no dialog
        // was shown.
        assertTrue(messages(conversation).isEmpty());
        assertEquals(1, rows(chat(main)).size());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Test code only: the store hands over a paid purchase; the backend refuses its receipt.
        Field field = ChatFragment.class.getDeclaredField("billingManager");
        // The billing manager is private to the chat fragment, so reflection is used to reach it.
        field.setAccessible(true);
        BillingManager billing = (BillingManager) field.get(fragment(main, ChatFragment.class));
        // An OK result with one purchase imitates the store completing a purchase, so only the
        // backend's check of the receipt decides the outcome.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"com.ixvirix.android.question10\",\"purchaseToken\":\"token-1\"}", "signature")));
        AlertDialog refused = awaitDialog(null);
        assertEquals(string(R.string.purchase_status) + " " + string(R.string.there_was_a_purchase_error), dialogText(refused));
        assertTrue(messages(conversation).isEmpty());
        // The declined purchase leaves the draft unsent.
        assertFalse(rows(chat(main)).contains("Is it paid?"));
    }
}
