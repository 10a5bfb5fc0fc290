/*
 * Abstract base for chat screens that keeps a Messenger connection, the message list and the read
 * state of one conversation in step with the fragment lifecycle. onCreate registers the fragment
 * as the shared Messenger's listener. onStart and onStop publish the open conversation in the
 * app-wide chat status, and onDestroy leaves the conversation and disposes pending requests.
 * readConversation marks the conversation read on the server, or defers that call until onResume
 * when the fragment is not resumed. A push event for this conversation while the socket is down
 * reconnects and reloads the messages. The remaining helpers format backend dates for display.
 */
package com.ixvirix.android.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.bus.FcmEvent;
import com.ixvirix.android.chat.adapters.BaseChatAdapter;
import com.ixvirix.android.profile.EditProfileFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.Messenger;
import com.ixvirix.android.rest.pojo.response.FullMessagePojo;
import com.ixvirix.android.rest.pojo.response.ReceiveSignals;
import com.ixvirix.android.rest.pojo.socketPojo.SocketErrorPojo;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.UpdateUnreadListener;
import com.ixvirix.android.utils.Utils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

@SuppressLint("SimpleDateFormat")
public abstract class BaseChatFragment extends BaseToolbarFragment implements EditProfileFragment.Listener, Messenger.Listener, BaseChatAdapter.Listener {

    /**
     * Told through onChatClosed each time the fragment stops.
     */
    private Listener listener;

    /**
     * Twelve-hour display format such as "3:05 PM", shared by every instance because it is static.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());

    protected Messenger messenger;

    protected final CompositeDisposable disposable = new CompositeDisposable();

    protected String convUUID,
            userUUID;

    protected Handler handler;

    protected BaseChatAdapter adapter;

    protected List<FullMessagePojo> messagesList = new ArrayList<>();

    /**
     * Reset to 0 by refreshMessages before a reload.
     */
    protected int countAutoMessages = 0;

    /**
     * Set when readConversation is called while the fragment is not resumed, so onResume can
     * repeat the call once and then clear the flag.
     */
    private boolean readConversation;

    protected UpdateUnreadListener unreadListener;

    protected EditText editTextChat;

    protected RecyclerView recyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unread counts are pushed only when the host activity implements UpdateUnreadListener;
        // otherwise updates are skipped.
        if (context instanceof UpdateUnreadListener) unreadListener = (UpdateUnreadListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messenger = Messenger.getInstance();
        // The Messenger is a shared instance, and this fragment makes itself its listener for
        // socket events.
        messenger.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (readConversation) {
            readConversation(convUUID);
            readConversation = false;
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // Publishes which conversation is on screen and that a chat is active; onStop clears both.
        App.getInstance().getChatFragmentStatus().conversationUUID = convUUID;
        App.getInstance().getChatFragmentStatus().isActive = true;
    }

    @Override
    public void onStop() {

        App.getInstance().getChatFragmentStatus().conversationUUID = null;
        App.getInstance().getChatFragmentStatus().isActive = false;

        // The close listener runs before super.onStop.
        if (listener != null) listener.onChatClosed();
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unreadListener = null;
        // After dispose, a CompositeDisposable disposes anything added later at once, so requests
        // started after detach are cancelled immediately.
        disposable.dispose();
        disposable.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending callback and message on this handler.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        messenger.leaveConversation();
        disposable.dispose();
        disposable.clear();
    }

    @Override
    public void onJoined() {
        Log.d(TAG, "onJoined: ");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected: ");
    }

    protected void goBottom(RecyclerView recyclerView) {
        // Because the layout is reversed, position 0 sits at the bottom of the list.
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onError(Throwable e) {

        if (e instanceof SocketErrorPojo) {
            // Only socket error codes 37 and 310 show the purchase-error dialog on the UI thread;
            // other socket errors and all other throwables are ignored.
            if (((SocketErrorPojo) e).getCode() == 37L || ((SocketErrorPojo) e).getCode() == 310L)
                getActivity().runOnUiThread(() -> Utils.showAlertDialog(
                        getString(R.string.purchase_status),
                        getString(R.string.there_was_a_purchase_error),
                        getContext()).show());

            return;
        }
    }

    @Override
    public void changeSoftInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    protected void setRecyclerParams() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout draws item 0 at the bottom, so the list is filled from the bottom up.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecoration);
        recyclerView.setAdapter(adapter);
    }

    protected void readConversation(final String conversationUUID) {

        // Outside the resumed state the request is postponed through the flag instead of being
        // sent.
        if (isResumed()) {
                disposable.add(Api.getInstance().chat().readConversation(App.getInstance().getSession().getAccessToken(), conversationUUID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if (unreadListener != null) unreadListener.updateUnread();
                        }, (Throwable e) -> {
                            Log.d(TAG, "error = " + e.getMessage());
                            // On failure the access token is checked and refreshed, then the same
                            // conversation is marked read again.
                            Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> {
                                readConversation(conversationUUID);
                            });
                        }));
            } else {
            readConversation = true;
        }

    }

    /**
     * Returns epoch milliseconds, or 0 when the string does not match the backend format.
     */
    protected long parseDate(String date) {

        long res = 0;

        try {
            res = Const.BACKEND_DATE_FORMAT.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns the time as "h:mm a", or an empty string when parsing fails.
     */
    protected String timeFormatter(String date) {

        String res = "";

        try {
            Date javaDate = Const.BACKEND_DATE_FORMAT.parse(date);
            res = TIME_FORMAT.format(javaDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return res;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    protected String countTime() {
        // Formats the current time the same way as messages, for example "9:41 AM".
        return TIME_FORMAT.format(System.currentTimeMillis());
    }

    /**
     * interval is subtracted in milliseconds: a backend time of 3:05 PM with interval 60000 gives
     * "3:04 PM"; a parse failure gives "".
     */
    protected String getTimeForAutoMsg(String date, int interval) {

        String res = "";
        try {
            Date javaDate = Const.BACKEND_DATE_FORMAT.parse(date);
            Log.d(TAG, "date = " + TIME_FORMAT.format(javaDate));
            long ms = javaDate.getTime();
            ms -= interval;
            Date javaDate2 = new Date(ms);
            Log.d(TAG, "date2 = " + TIME_FORMAT.format(javaDate2));
            res = TIME_FORMAT.format(javaDate2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Subscribe
    public void onEvent(FcmEvent event) {

        // Only a push for this fragment's own conversation, while the Messenger's socket is down,
        // triggers a reload.
        if(messenger == null
                || !messenger.isDisconnected()
                || event.fcmBody.getConversation() == null
                || !event.fcmBody.getConversation().equals(convUUID))
            return;
        // Reconnects the socket first, then reloads the whole message list.
        messenger.connect();
        refreshMessages();
        Log.d("bug1", "onEvent: ");
    }

    /**
     * Empties the list and resets the automatic-message count, then calls requestMessages(0, true)
     * only after the internet-connection check succeeds.
     */
    protected void refreshMessages() {
        Log.d("bug1", "refreshMessages: ");
        countAutoMessages = 0;
        messagesList.clear();
        ErrorUtils.checkInternetConnection(() -> requestMessages(0, true), getContext());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onChatClosed();
    }

    /**
     * Signals are ignored here; subclasses can override this.
     */
    @Override
    public void onSignalReceived(ReceiveSignals signals) {

    }
}
