/*
 * Shows the user's conversations as swipeable rows and asks its host for the next page when the
 * last row is bound. The host passes in a list it owns and keeps filling; the adapter only reads
 * it. The host reports the server total and the count fetched so far through updateTotal.
 * onBindViewHolder fills each row from the conversation's other participant and last message,
 * styles it by read state, and wires taps and the swipe-revealed delete button back to the
 * Listener. Taps open a conversation only while the row's swipe layout is closed.
 */
package com.ixvirix.android.chat;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.chat.ConversationResponse;
import com.ixvirix.android.rest.pojo.response.chat.Message;
import com.ixvirix.android.rest.pojo.response.user.User;
import com.ixvirix.android.utils.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder> {

    private static final String TAG = ChatsListAdapter.class.getSimpleName();
    /**
     * Both formats take the device's default locale once, when the class loads, and are shared by
     * every adapter instance; setDateTime uses them to show a message's creation time.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Host that loads pages and handles row taps and deletes; every callback from a row goes
     * through it.
     */
    protected final Listener listener;
    /**
     * Same list object the host fills; the adapter only reads from it, so row count and contents
     * follow the host's changes once it notifies.
     */
    final List<ConversationResponse> messagesList;
    /**
     * Number of conversations the server reports; while it is zero the paging check in
     * onBindViewHolder never passes.
     */
    protected long total;
    /**
     * Conversations fetched so far, including ones the host dropped for having no last message,
     * which is why this value, not messagesList.size(), is the next server offset.
     */
    protected long sizeWithEmpty;

    /**
     * Offset of the page last asked for: every conversation fetched so far, counted from the
     * start again after a reload.
     */
    private int offset = 0;

    ChatsListAdapter(final List<ConversationResponse> conversationsList, final Listener listener) {
        this.messagesList = conversationsList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ConversationResponse conversationResponse = messagesList.get(holder.getAdapterPosition());
        final User user = getNotMyUser(conversationResponse);

        Log.d(TAG, "holderPosition = " + holder.getAdapterPosition());
        Log.d(TAG, "total = " + total);
        Log.d(TAG, "listsize = " + messagesList.size());
        Log.d(TAG, "size = " + sizeWithEmpty);

        // Paging fires only when the bound row is the last one shown and the server holds more
        // than was fetched. Example: total 45 and a first page of 20 with 3 dropped leaves 17 rows
        // and sizeWithEmpty 20; binding row 16 gives 20 < 45, so the page at offset 20 is
        // requested. After the third page sizeWithEmpty reaches 45, and no further request is
        // made.
        if (messagesList.size() - 1 == holder.getAdapterPosition() && sizeWithEmpty < total) {
            offset = (int) sizeWithEmpty;
            Log.d(TAG, "***********************************");
            Log.d(TAG, "total = " + total);
            Log.d(TAG, "***********************************");
            // Zeroed until the page arrives, so binding this row again asks for nothing more.
            updateTotal(0, 0);
            listener.requestList(offset);
        }

        // The host drops conversations without a last message before adding them; if one gets
        // through, the message, date and time views are left untouched.
        if (conversationResponse.getMessage() != null) {
            holder.textLastMessage.setText(conversationResponse.getMessage().getText());
            setDateTime(holder, conversationResponse.getMessage());
        }

        setUser(holder, user);
        setReadStatus(holder, conversationResponse.getRead());
        setListeners(holder, conversationResponse, user);
    }

    /**
     * Returns the first participant whose uuid differs from the logged-in user's, so a two-person
     * conversation yields the partner. Returns null when every participant is the session user or
     * there are none. The session user is read again on each call.
     */
    User getNotMyUser(final ConversationResponse conversation) {
        for (final User user : conversation.getParticipants()) {
            if (!user.getUuid().equals(App.getInstance().getSession().getUser().getUuid())) {
                return user;
            }
        }
        return null;
    }

    /**
     * A missing user or avatar clears what a recycled holder showed before.
     */
    void setUser(final ViewHolder holder, final User user) {
        holder.textName.setText(user != null ? user.getName() : null);
        Glide.with(holder.avatar.getContext())
                .load(user != null && user.getAvatar() != null ? Const.BACKEND_URL + user.getAvatar() : null)
                .into(holder.avatar);
    }

    /**
     * Parses the server timestamp with the backend format and shows it as separate date and time
     * strings. On a parse failure the stack trace is printed and both views keep their previous
     * text.
     */
    void setDateTime(final ViewHolder holder, final Message message) {
        try {
            final Date date = Const.BACKEND_DATE_FORMAT.parse(message.getCreatedAt());
            holder.textDate.setText(DATE_FORMAT.format(date));
            holder.textTime.setText(TIME_FORMAT.format(date));
        } catch (final ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null read flag counts as unread. Both branches set the same properties (typeface and color
     * of date, time and message, name weight, dot visibility, arrow image), so a recycled holder
     * takes on this row's look.
     */
    void setReadStatus(final ViewHolder holder, final Boolean isRead) {
        if (isRead != null && isRead) {
            holder.textDate.setTypeface(null, Typeface.NORMAL);
            holder.textDate.setTextColor(ContextCompat.getColor(holder.textDate.getContext(), R.color.grey_979797));
            holder.textTime.setTypeface(null, Typeface.NORMAL);
            holder.textTime.setTextColor(ContextCompat.getColor(holder.textDate.getContext(), R.color.grey_979797));
            holder.textName.setTypeface(null, Typeface.NORMAL);
            holder.textLastMessage.setTypeface(null, Typeface.NORMAL);
            holder.textLastMessage.setTextColor(ContextCompat.getColor(holder.textDate.getContext(), R.color.grey_717171));
            holder.readIndicator.setVisibility(View.INVISIBLE);
            holder.arrow.setImageResource(R.drawable.ic_arrow_right_grey);
        } else {
            holder.textDate.setTypeface(null, Typeface.BOLD);
            holder.textDate.setTextColor(ContextCompat.getColor(holder.textDate.getContext(), R.color.black));
            holder.textTime.setTypeface(null, Typeface.BOLD);
            holder.textTime.setTextColor(ContextCompat.getColor(holder.textDate.getContext(), R.color.black));
            holder.textName.setTypeface(null, Typeface.BOLD);
            holder.textLastMessage.setTypeface(null, Typeface.BOLD);
            holder.textLastMessage.setTextColor(ContextCompat.getColor(holder.textDate.getContext(), R.color.black));
            holder.readIndicator.setVisibility(View.VISIBLE);
            holder.arrow.setImageResource(R.drawable.ic_arrow_right_black);
        }
    }

    /**
     * Wires the row's click, swipe and delete handlers for this conversation. The row click is
     * guarded by the swipe status, and the swipe listener removes it during any swipe phase, so a
     * dragged or open row does not open the chat.
     */
    protected void setListeners(final ViewHolder holder,
                                final ConversationResponse conversationResponse,
                                final User user) {
        // A recycled holder drops the listener of the conversation it showed before.
        holder.swipeLayout.removeAllSwipeListener();
        // Every swipe phase clears the row click; only a release that ends with the layout closed
        // puts one back.
        holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(final SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                holder.itemView.setOnClickListener(null);
            }

            @Override
            public void onHandRelease(final SwipeLayout layout, final float xvel, final float yvel) {
                // A Handler made with no arguments posts to the current thread's looper, here the
                // UI thread; the status is checked 22 ms after release. If the layout is closed by
                // then, a click listener is restored, and this one calls onItemClick without
                // checking the swipe status again.
                new Handler().postDelayed(() -> {
                    if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                        holder.itemView.setOnClickListener(v -> ChatsListAdapter.this.listener.onItemClick(conversationResponse, user, holder.getAdapterPosition()));
                    }
                }, 22);
            }
        });

        // Initial click listener for the bound row; it opens the chat only when the swipe layout
        // is closed.
        holder.itemView.setOnClickListener(v -> {
            if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                listener.onItemClick(conversationResponse, user, holder.getAdapterPosition());
            }
        });

        // Delete passes the position at tap time; the host finds the row again by uuid once the
        // server confirms.
        holder.deleteButton.setOnClickListener(v -> listener.onDeleteClick(conversationResponse, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }

    /**
     * Sets the server total and the fetched-so-far count together; (0, 0) switches paging off
     * until the next page reports real values.
     */
    public void updateTotal(long t, long s) {
        total = t;
        sizeWithEmpty = s;
    }

    /**
     * Implemented by the host fragment: requestList loads the page starting at offset into the
     * shared list. The click callbacks receive the adapter position at tap time, which may be
     * stale by the time their work finishes.
     */
    public interface Listener {
        void requestList(int offset);

        void onItemClick(ConversationResponse conversation, User user, int holderPosition);

        void onDeleteClick(ConversationResponse conversation, int holderPosition);
    }

    /**
     * Looks up each row view once per inflated layout, so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView avatar;
        final ImageView arrow;
        final View readIndicator;
        final TextView textName;
        final TextView textLastMessage;
        final TextView textDate;
        final TextView textTime;
        final SwipeLayout swipeLayout;
        final View deleteButton;

        ViewHolder(final View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            arrow = view.findViewById(R.id.arrow);
            readIndicator = view.findViewById(R.id.read_indicator);
            textName = view.findViewById(R.id.name);
            textLastMessage = view.findViewById(R.id.description);
            textDate = view.findViewById(R.id.date);
            textTime = view.findViewById(R.id.time);
            deleteButton = view.findViewById(R.id.delete);
            swipeLayout = view.findViewById(R.id.swipe);
        }
    }
}
