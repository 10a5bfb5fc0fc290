package com.ixvirix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixvirix.android.chat.ChatsListFragment;
import com.ixvirix.android.rest.Messenger;
import com.ixvirix.android.rest.pojo.response.auth.LogInResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.Store;
import stub.StubBackend;

/**
 * Runs the app under Robolectric against one stub backend per sandbox, started before any app
 * class reads the backend.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final StubBackend backend = new StubBackend();

    static {
        System.setProperty("backend.url", backend.start());
    }

    protected static final String PSYCHIC_EMAIL = "aurora@psychics.example";
    protected static final String PSYCHIC_PASSWORD = "aurora-secret";
    protected static final String PSYCHIC_UUID = "psychic-01";

    @Before
    public void resetStatics() throws Exception {
        Messenger.release();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void releaseMessenger() {
        Messenger.release();
    }

    /** Runs the main looper until the condition holds, as the app's Rx calls answer on it. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    protected static String newEmail() {
        return "client-" + UUID.randomUUID() + "@mail.example";
    }

    /** A client account made in the stub, as sign-up would have made it. */
    protected static JsonObject newClient(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("name", "Client " + email.substring(7, 12));
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("gender", "female");
        synchronized (backend.store) {
            backend.store.register(body);
        }
        return body;
    }

    /** A session as the stub's login answers it. */
    protected static LogInResponse session(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        Gson gson = new Gson();
        synchronized (backend.store) {
            return gson.fromJson(gson.toJson(backend.store.login(body)), LogInResponse.class);
        }
    }

    /** Stores a session in the app, as a finished login leaves it. */
    protected static LogInResponse signIn(String email, String password) {
        LogInResponse session = session(email, password);
        App.getInstance().setSession(session);
        return session;
    }

    /** Taps the messages button of a main screen's toolbar. */
    protected static void openMessages(Activity main) {
        await(() -> ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.messages) != null);
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.messages).getActionView().performClick();
    }

    protected static View messagesButton(Activity main) {
        return ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.messages).getActionView();
    }

    /** A client with a complete birth profile, signed in, and its conversation with the psychic. */
    protected static String clientWithConversation(String email, String psychicUuid) {
        newClient(email, "secret1");
        signIn(email, "secret1");
        synchronized (backend.store) {
            Store.Account client = backend.store.byEmail(email);
            client.profile.put("birthDate", "1990-05-17");
            client.profile.put("birthTime", "14:30");
            client.profile.put("birthCountry", "Norway");
            client.profile.put("birthStateCity", "Oslo");
        }
        return startConversation(email, psychicUuid);
    }

    /** The client's conversation with the psychic, started in the stub as Ask would start it. */
    protected static String startConversation(String email, String psychicUuid) {
        synchronized (backend.store) {
            return (String) backend.store.startConversation(backend.store.byEmail(email), psychicUuid).get("uuid");
        }
    }

    /** A message sent in the stub, as the socket would store it. */
    protected static Store.Message say(String conversation, String senderUuid, String text) {
        synchronized (backend.store) {
            return backend.store.send(backend.store.accounts.get(senderUuid), backend.store.conversations.get(conversation), text, false);
        }
    }

    protected static String uuidOf(String email) {
        synchronized (backend.store) {
            return backend.store.byEmail(email).uuid;
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Waits until the given activity starts one of the given type and returns its intent. */
    protected static Intent awaitStarted(Activity from, Class<? extends Activity> type) {
        Intent[] found = {null};
        await(() -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The activity of the given type that the given one starts, run through its start. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, awaitStarted(from, type));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    protected static void tap(View view) {
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a new dialog and returns the text it shows, title and message. */
    protected static AlertDialog awaitDialog(Dialog before) {
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + " ") + (message == null ? "" : message.getText());
    }

    protected static void press(AlertDialog dialog, int which) {
        tap(dialog.getButton(which));
    }

    /** Lays the list out on a phone-sized screen so that its rows are bound. */
    protected static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The conversation list of a main screen, once it is shown. */
    protected static RecyclerView chats(FragmentActivity main) {
        ChatsListFragment list = fragment(main, ChatsListFragment.class);
        return list == null || list.getView() == null ? null : layout(list.getView().findViewById(R.id.list));
    }

    /** The texts of a chat's rows, newest first. */
    protected static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            View row = layout(list).findViewHolderForAdapterPosition(i).itemView;
            for (int id : new int[]{R.id.msg_psychic, R.id.msg_user, R.id.msg_not_paid}) {
                TextView text = row.findViewById(id);
                if (text != null) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    protected static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    protected static String string(int id) {
        return App.getInstance().getString(id);
    }
}
