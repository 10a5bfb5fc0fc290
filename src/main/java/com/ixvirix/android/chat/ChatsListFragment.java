/*
 * Hosts the conversation list in one of two modes chosen by a creation argument: psychic mode
 * hides the toolbar, uses PsychicChatsListAdapter, opens chats in a different container and
 * refuses deletes. It owns two lists: fullList counts every conversation fetched from the server
 * in pages of 20, and messagesList, shared with the adapter, holds only those with a last message.
 * Each reload (on resume, on an EventBus push event, or from onChatClosed) clears both lists and
 * requests offset 0. The adapter then asks for further offsets as its last row is bound. Network
 * calls run on the io scheduler, deliver on the main thread and are disposed with the fragment.
 */
package com.ixvirix.android.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.base.BaseToolbarFragment;
import com.ixvirix.android.bus.FcmEvent;
import com.ixvirix.android.rest.Api;
import com.ixvirix.android.rest.ErrorModel;
import com.ixvirix.android.rest.pojo.response.chat.ConversationResponse;
import com.ixvirix.android.rest.pojo.response.chat.Message;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.ErrorUtils;
import com.ixvirix.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatsListFragment extends BaseToolbarFragment implements
        ChatsListAdapter.Listener, BaseChatFragment.Listener {

    /**
     * Argument key for the mode flag that onCreate reads.
     */
    private static final String USER_FLAG = "USER_FLAG";

    private RecyclerView recyclerView;
    private View empty;
    private CompositeDisposable disposables;
    private ChatsListAdapter adapter;
    /**
     * Set once from the arguments in onCreate; it picks the toolbar, adapter, chat fragment,
     * container and delete behaviour.
     */
    private boolean psychicMode;
    /**
     * Rows shown by the adapter, passed by reference so the adapter sees each add and clear once
     * notified. initFields replaces it before initViews hands it to a new adapter.
     */
    private List<ConversationResponse> messagesList = new ArrayList<>();
    /**
     * Every conversation fetched in this reload, including ones without a last message; its size
     * is the next server offset.
     */
    private List<ConversationResponse> fullList = new ArrayList<>();
    private long total;
    /**
     * Copy of fullList.size() after each page, passed to the adapter together with total.
     */
    private long sizeWithEmpty;

    public static ChatsListFragment newInstance(final boolean psychicMode) {
        final ChatsListFragment fragment = new ChatsListFragment();
        final Bundle args = new Bundle();
        args.putBoolean(USER_FLAG, psychicMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            psychicMode = getArguments().getBoolean(USER_FLAG);
        }
        // Registration lasts until onDestroy, so FcmEvent posts reach onEvent during that time.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        empty = view.findViewById(R.id.empty);
        // Must run before initViews: it creates the disposables container and the list instance
        // the adapter will share.
        initFields();
        if (psychicMode) {
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else {
            setupToolbar(view, getString(R.string.messages));
        }
        initViews(view);
        Log.d("bug1", "FRRRRRRonCreateView: ");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("bug1", "FRRRRRRonResume: ");
        // Every return to the screen reloads from the first page.
        updateList();
    }

    @Override
    public void onDestroy() {
        // Disposing cancels requests still in flight so their callbacks do not run against the
        // destroyed fragment.
        disposables.dispose();
        disposables.clear();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void requestList(final int offset) {
        // Fetches 20 conversations starting at offset. The callback updates paging state before
        // filtering: fullList gets the whole page, so sizeWithEmpty counts rows that are dropped
        // from the display. Example: a page of 20 with 3 empty conversations adds 20 to fullList
        // and 17 to messagesList.
        disposables.add(Api.getInstance().chat().getConversations(App.getInstance().getSession().getAccessToken(), offset, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (offset == 0) {
                        // A first page starts the list afresh, so when two reloads overlap the
                        // later answer replaces the earlier one's rows instead of adding to them.
                        messagesList.clear();
                        fullList.clear();
                    }
                    total = result.getPagination().getTotal();
                    fullList.addAll(result.getData());
                    sizeWithEmpty = fullList.size();
                    Log.d("bug1", "FRRRRRRRoffset = " + offset);
                    Log.d("bug1", "FRRRRRRfulllist = " + fullList.size());
                    Log.d("bug1", "FRRRRRRtotal = " + total);
                    Log.d("bug1", "FRRRRRRsizeWithEmpty = " + sizeWithEmpty);
                    // Pushing real values re-enables paging that the adapter switched off when it
                    // requested this page.
                    adapter.updateTotal(total, sizeWithEmpty);
                    // Filters the page in place after fullList has already copied its elements, so
                    // fullList keeps the dropped ones.
                    removeEmptyDialogsFromList(result.getData());
                    Log.d("bug1", "FRRRRRRRR messagesList = " + messagesList.size());
                    final boolean added = messagesList.addAll(result.getData());
                    Log.d("bug1", "a = " + added);
                    Log.d("bug1", "FRRRRRRmessagelist = " + messagesList.size());
                    // The empty view shows only when no conversation with a message has arrived in
                    // this reload.
                    if (empty != null) {
                        empty.setVisibility(messagesList.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    if (adapter instanceof PsychicChatsListAdapter || adapter instanceof ChatsListAdapter) {
                        recyclerView.setVisibility(messagesList.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Whole-list refresh, since a first page replaces rows rather than appending
                    // to them.
                    adapter.notifyDataSetChanged();
                }, t -> {
                    // A true result ends handling here; requestList with the same offset is passed
                    // along as the retry.
                    if (Utils.checkAndRefreshAccessToken(getActivity(), t, disposables, () -> requestList(offset))) {
                        return;
                    }
                    Log.d("bug1", "FRRRRRRrequestList: error " + t.getMessage());
                }));
    }

    // Drops conversations that have no last message
    private void removeEmptyDialogsFromList(final List<ConversationResponse> list) {
        // The iterator's remove lets entries be dropped while walking; the list passed in must
        // allow removal.
        final Iterator<ConversationResponse> iterator = list.iterator();
        while (iterator.hasNext()) {
            final Message message = iterator.next().getMessage();
            if (message == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Chooses the adapter by mode; both get the same messagesList and this fragment as Listener.
     */
    private void initViews(final View view) {
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (psychicMode) {
            adapter = new PsychicChatsListAdapter(messagesList, this);
        } else {
            adapter = new ChatsListAdapter(messagesList, this);
        }
        recyclerView.setAdapter(adapter);
    }

    private void initFields() {
        disposables = new CompositeDisposable();
        messagesList = new ArrayList<>();
    }

    /**
     * Paging is switched off first, so a bind during the reload requests nothing; then both lists
     * are cleared, and offset 0 is requested only when a connection is present.
     */
    private void updateList() {
        Log.d("bug1", "FRRRRRRRupdateList: ");
        if (adapter != null) {
            adapter.updateTotal(0, 0);
            adapter.notifyDataSetChanged();
        }
        if (messagesList != null) {
            messagesList.clear();
        }
        fullList.clear();
        ErrorUtils.checkInternetConnection(() -> requestList(0), getContext());
    }

    @Override
    public void onItemClick(final ConversationResponse conversation, final User user, final int holderPosition) {
        // Serializes the partner User to JSON for the chat fragment's arguments and adds that
        // fragment with a back-stack entry. The fragment gets this object as its listener, which
        // is how onChatClosed is reached.
        ErrorUtils.checkInternetConnection(() -> {
            final BaseChatFragment fragment;
            if (psychicMode) {
                fragment = PsychicChatFragment.newInstance(new Gson().toJson(user, User.class),
                        conversation.getUuid().toString());
            } else {
                fragment = ChatFragment.newInstance(new Gson().toJson(user, User.class),
                        conversation.getUuid().toString(), true, false);
            }
            fragment.setListener(this);
            // Psychic mode puts the chat in main_container; the other mode uses topContainer.
            getFragmentManager()
                    .beginTransaction()
                    .add(psychicMode ? R.id.main_container : R.id.topContainer, fragment)
                    .addToBackStack(null)
                    .commit();
        }, getContext());
    }

    @Override
    public void onDeleteClick(final ConversationResponse conversation, final int holderPosition) {
        ErrorUtils.checkInternetConnection(() -> {
            // In psychic mode deleting only shows a toast; nothing is sent to the server.
            if (psychicMode) {
                Toast.makeText(getContext(), "FRRRRRROnly for simple users", Toast.LENGTH_LONG).show();
            } else {
                // The row leaves the list only after the server confirms the wipe.
                disposables.add(Api.getInstance().chat().wipeConversation(
                        App.getInstance().getSession().getAccessToken(), conversation.getUuid().toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(wipe -> {
                            // The row is found again by its uuid, as a reload since the tap may
                            // have moved or replaced it. Rows after the removed one are rebound so
                            // each holder reflects its new position.
                            for (int position = 0; position < messagesList.size(); position++) {
                                if (messagesList.get(position).getUuid().equals(conversation.getUuid())) {
                                    messagesList.remove(position);
                                    adapter.notifyItemRemoved(position);
                                    adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
                                    break;
                                }
                            }
                        }, t -> {
                            // When the token is refreshed, the whole delete is retried, including
                            // the connection check; otherwise the parsed error is only logged.
                            if (Utils.checkAndRefreshAccessToken(getActivity(), t, disposables, () -> onDeleteClick(conversation, holderPosition))) {
                                return;
                            }
                            final ErrorModel errorModel = ErrorUtils.errorParser(t);
                            Log.d(TAG, "FRRRRRRerror = " + errorModel.getCode());
                            Log.d(TAG, "FRRRRRRinfo = " + errorModel.getInfo());
                        }));
            }
        }, getContext());
    }

    @Subscribe
    public void onEvent(final FcmEvent event) {
        // EventBus delivers on the posting thread by default, so the reload is moved to the UI
        // thread, where the lists and adapter are touched.
        getActivity().runOnUiThread(this::updateList);
        Log.d("bug1", "FRRRRRRonEvent: ");
    }

    @Override
    public void onChatClosed() {
        Log.d("bug1", "FRRRRRRonChatClosed: ");
        // Reached through the listener set in onItemClick; reloads the list from the first page.
        updateList();
    }
}
