package com.ixvirix.android.chat;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.chat.ConversationResponse;
import com.ixvirix.android.rest.pojo.response.user.User;

import java.util.List;

/**
 * Conversation list for the psychic side; pages of 20 conversations are requested as the last
 * loaded row is bound.
 */
public class PsychicChatsListAdapter extends ChatsListAdapter {

    private static final String TAG = "PsychicChatsListAdapter";
    private int offset = 0;

    public PsychicChatsListAdapter(List<ConversationResponse> list, Listener listener) {
        super(list, listener);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_psychic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        ConversationResponse conversation = messagesList.get(holder.getAdapterPosition());
        User user = getNotMyUser(conversation);
        Log.d("bug1", "holderPosition = " + holder.getAdapterPosition());
        Log.d("bug1", "listsize = " + messagesList.size());
        Log.d("bug1", "size = " + sizeWithEmpty);
        Log.d("bug1", "offset = " + offset);
        // Ask for the next page only when the last loaded row binds, fewer than total rows are
        // loaded and the next offset stays below total. The page starts after every conversation
        // fetched so far: with total 45, at 20 and then at 40.
        if ((messagesList.size() - 1 == holder.getAdapterPosition())
                && (sizeWithEmpty < total)
                && (offset + 20 < total)) {
            Log.d("bug1", "offset = " + offset);
            offset = (int) sizeWithEmpty;
            Log.d("bug1", "offset2 = " + offset);
            // Zeroed until the page arrives, so binding this row again asks for nothing more.
            updateTotal(0, 0);
            listener.requestList(offset);
        } else if (offset + 20 > total) {
            offset = 0;
        }

        if (conversation.getMessage() != null) {
            holder.textLastMessage.setText(conversation.getMessage().getText());
            setDateTime(holder, conversation.getMessage());
        }
        setUser(holder, user);
        setReadStatus(holder, conversation.getRead());
        setListeners(holder, conversation, user);
    }

    @Override
    protected void setListeners(@NonNull ViewHolder holder,
                                ConversationResponse conversation,
                                User user) {
        // Position is read when clicked, not when bound, so it follows rows that moved after
        // binding.
        holder.itemView.setOnClickListener(
                v -> listener.onItemClick(conversation, user,
                        holder.getAdapterPosition())
        );
    }
}
