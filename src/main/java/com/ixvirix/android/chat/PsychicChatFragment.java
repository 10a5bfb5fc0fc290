/*
 * Chat screen for the psychic side of a conversation with one user, whose data arrives as JSON in
 * the arguments alongside the conversation uuid. onCreate decodes that user, takes the logged-in
 * user as the psychic, and sets up and connects the messenger. onCreateView builds the view and an
 * adapter over the message list, then requests the first page. History pages of 10 are appended to
 * the end of the list, live messages from onMsgReceived are inserted at index 0, and both paths
 * then mark the conversation read. Sent text goes straight to the messenger.
 */
package com.ixvirix.android.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.chat.adapters.PsychicChatAdapter;
import com.ixvirix.android.firebase.Events;
import com.ixvirix.android.psychic.UserProfileFragment;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.pojo.response.FullMessagePojo;
import com.ixvirix.android.rest.pojo.response.chat.conversation_by_uuid.Datum;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.FirebaseUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PsychicChatFragment extends BaseChatFragment {

    /**
     * JSON form of the chat partner, read from the arguments and decoded in onCreate.
     */
    private String jsonUser;
    private User user;
    /**
     * Logged-in user; supplies the avatar passed to the adapter.
     */
    private User psychic;
    private String userName;
    /**
     * Server message count from the last page, forwarded to the adapter.
     */
    private long total;

    public static PsychicChatFragment newInstance(final String json, final String convUUID) {
        final PsychicChatFragment fragment = new PsychicChatFragment();
        final Bundle args = new Bundle();
        args.putString(Const.JSON_USER, json);
        args.putString(Const.CONV_UUID, convUUID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            jsonUser = getArguments().getString(Const.JSON_USER);
            // convUUID and userUUID are both passed to messenger.init below, so they are set
            // before it runs.
            convUUID = getArguments().getString(Const.CONV_UUID);
        }
        user = new Gson().fromJson(jsonUser, User.class);
        psychic = App.getInstance().getSession().getUser();
        userUUID = user.getUuid();
        userName = user.getName();
        // Initialised with the conversation and partner uuids, then connected, all before
        // onCreateView builds any views.
        messenger.init(convUUID, userUUID, null);
        messenger.connect();


        changeSoftInputMode();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_chat, container, false);
        setupToolbar(view, user.getName());
        recyclerView = view.findViewById(R.id.reyclerview_message_list);
        editTextChat = view.findViewById(R.id.edittext_chatbox);
        // The adapter reads messagesList, so rows added in requestMessages and onMsgReceived show
        // after a notify.
        adapter = new PsychicChatAdapter(messagesList, getContext(), this);
        // The avatar is passed only when the logged-in user has one.
        if (psychic.getAvatar() != null) adapter.setAvatar(psychic.getAvatar().toString());

        initListeners(view);

        setRecyclerParams();

        // Loads the page at offset 0 and scrolls down once it arrives; nothing is requested
        // without a connection.
        ErrorUtils.checkInternetConnection(() -> requestMessages(0, true), getContext());

        adapter.notifyDataSetChanged();
        goBottom(recyclerView);
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void sendMessage() {
        // The text is trimmed; blank input sends nothing and leaves the box as it is. Otherwise
        // the box is cleared before the messenger gets the text, and the list is refreshed without
        // adding a row here.
        final String message = editTextChat.getText().toString().trim();

        if (!message.isEmpty()) {
            editTextChat.setText("");
            messenger.sendMessage(message, null, null);
            adapter.notifyDataSetChanged();
            goBottom(recyclerView);
            FirebaseUtils.logSimpleEvent(getContext(), Events.MSG_SENT_PSYCHIC);
        }
    }

    private void initListeners(final View view) {

        // The send button is disabled on each tap and enabled again 2000 ms later, so taps in that
        // window do nothing; sendMessage runs only when a connection is present.
        view.findViewById(R.id.button_chatbox_send).setOnClickListener(v -> {
            view.findViewById(R.id.button_chatbox_send).setEnabled(false);
            ErrorUtils.checkInternetConnection(PsychicChatFragment.this::sendMessage, getContext());
            view.postDelayed(() -> view.findViewById(R.id.button_chatbox_send).setEnabled(true), 2000);
        });

        view.findViewById(R.id.light_bulb).setVisibility(View.GONE);

        // Opens the partner's profile in main_container with a back-stack entry and hides the
        // keyboard.
        view.findViewById(R.id.button_profile).setOnClickListener(v -> {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_container, UserProfileFragment.newInstance(userUUID, userName))
                    .addToBackStack(null)
                    .commit();

            Utils.hideKeyboard(getContext(), getView());
        });
    }

    /**
     * Requests 10 messages of the partner's conversation starting at offset and appends them after
     * the existing rows. Messages from the partner and from anyone else are built with different
     * first constructor arguments; text, time, uuid and parsed date are the same in both. After
     * the refresh the conversation is marked read when a connection exists.
     */
    @Override
    public void requestMessages(final int offset, final boolean toScrollDown) {
        disposable.add(Api.getInstance().chat().getConversationByUserUUID(
                App.getInstance().getSession().getAccessToken(), userUUID, offset, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(conversationResponseByUUID -> {
                    total = conversationResponseByUUID.getPagination().getTotal();
                    adapter.updateTotal(total);
                    final List<Datum> fullData = conversationResponseByUUID.getData();
                    for (int i = 0, fullDataSize = fullData.size(); i < fullDataSize; i++) {
                        if (fullData.get(i).getSender().equals(user.getUuid())) {
                            messagesList.add(new FullMessagePojo(
                                    fullData.get(i).getText(),
                                    fullData.get(i).getText(),
                                    timeFormatter(fullData.get(i).getCreatedAt()),
                                    fullData.get(i).getUuid(),
                                    parseDate(fullData.get(i).getCreatedAt()))
                            );
                        } else {
                            messagesList.add(new FullMessagePojo(
                                    fullData.get(i).getCreatedAt(),
                                    fullData.get(i).getText(),
                                    timeFormatter(fullData.get(i).getCreatedAt()),
                                    fullData.get(i).getUuid(),
                                    parseDate(fullData.get(i).getCreatedAt()))
                            );
                        }
                    }
                    adapter.updateTotal(total);
                    adapter.notifyDataSetChanged();
                    // Scrolls only when the caller asked, as onCreateView does for the first page.
                    if (toScrollDown) {
                        goBottom(recyclerView);
                    }
                    ErrorUtils.checkInternetConnection(() -> readConversation(convUUID), getContext());
                }, t -> {
                    Log.d(TAG, "error = " + t.getMessage());
                    // The error is logged first; then a token refresh may retry the same offset
                    // and scroll flag.
                    Utils.checkAndRefreshAccessToken(getActivity(), t, disposable, () -> requestMessages(offset, toScrollDown));
                }));

    }

    @Override
    public void onMsgReceived(final String content,
                              final String senderUuid,
                              final String timestamp,
                              final String uuid) {
        final FullMessagePojo message = new FullMessagePojo();

        if (senderUuid.equals(user.getUuid())) {
            message.setSender(content);
        } else {
            message.setSender(timestamp);
        }
        message.setText(content);
        message.setTime(timeFormatter(timestamp));
        message.setTimeL(parseDate(timestamp));
        message.setUuid(uuid);
        getActivity().runOnUiThread(() -> {
            messagesList.add(0, message);
            adapter.notifyDataSetChanged();
            goBottom(recyclerView);
        });
        // Marks the conversation read after each received message when a connection exists; this
        // runs on the calling thread, outside the UI-thread block.
        ErrorUtils.checkInternetConnection(() -> readConversation(convUUID), getContext());
    }

}
