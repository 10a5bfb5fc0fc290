/*
 * Chat adapter for the psychic's side of a conversation, with two row kinds. Messages whose sender
 * equals their own text use the received layout without an avatar. All other messages use the sent
 * layout with the session user's avatar. Binding a row also drives paging: when the last row binds
 * and fewer than total messages are loaded, offset grows by 10, total is zeroed and
 * Listener.requestMessages is called. The caller has to restore total with updateTotal after the
 * page arrives, or no further page is asked for.
 */
package com.ixvirix.android.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.FullMessagePojo;
import com.ixvirix.android.utils.Const;

import java.util.List;

public class PsychicChatAdapter extends BaseChatAdapter {

    private final Listener listener;

    public PsychicChatAdapter(List<FullMessagePojo> list, Context context,
                              Listener listener) {
        super(list, context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        // getItemViewType here returns only these two kinds, so the final null return is never
        // reached for rows of this adapter.
        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_psychic_msg_cloud, parent, false);
            return new ViewHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT_WITH_IMG) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_msg_cloud_user_with_avatar, parent, false);
            return new SentMessageWithImgHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Text and time are read at the holder's current adapter position, not at the position
        // argument.
        final String textMessage = list.get(holder.getAdapterPosition()).getText();
        final String time = list.get(holder.getAdapterPosition()).getTime();

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ViewHolder) holder).bind(textMessage, time);
                break;
            case VIEW_TYPE_MESSAGE_SENT_WITH_IMG:
                ((SentMessageWithImgHolder) holder).bind(textMessage, time);
                break;
        }

        // Example: 10 rows loaded and total 25. Binding row 9 sets offset to 10 and total to 0,
        // then calls requestMessages(10, false). After the page arrives and updateTotal(25) is
        // called, binding row 19 asks for offset 20. Once 25 rows are loaded, no request is made.
        if (list.size() - 1 == holder.getAdapterPosition() && list.size() < total) {
            offset += 10;
            updateTotal(0);
            listener.requestMessages(offset, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Sender must be non-null. A message whose sender equals its own text is shown as
        // received, and every other message as sent.
        if (list.get(position).getSender().equals(list.get(position).getText())) {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
        return VIEW_TYPE_MESSAGE_SENT_WITH_IMG;
    }

    public class ViewHolder extends BaseViewHolder {

        ViewHolder(LinearLayout view) {
            super(view);
        }

        @Override
        void bind(String textMessage, String timeText) {
            messagePsychic.setText(textMessage);
            // Received rows hide the avatar view that BaseViewHolder finds.
            circleImageView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the time label is placed 50 px from the left and 25 px
            // from the top whatever the screen density.
            params.setMargins(50, 25, 0, 0);
            time.setText(timeText);
            time.setLayoutParams(params);
        }
    }

    public class SentMessageWithImgHolder extends RecyclerView.ViewHolder {

        private final TextView messageUser, time;
        private final ShapeableImageView avatar;

        SentMessageWithImgHolder(View itemView) {
            super(itemView);
            messageUser = itemView.findViewById(R.id.msg_user);
            time = itemView.findViewById(R.id.time_msg);
            avatar = itemView.findViewById(R.id.avatar_psychic);
            // Loaded once per holder, not per bind, since it is always the session user's avatar.
            // The session user must be non-null.
            Glide.with(avatar.getContext())
                    .load(Const.BACKEND_URL + App.getInstance().getSession().getUser().getAvatar())
                    .into(avatar);
        }

        /**
         * Only the text and time change per bind; the avatar was set when the holder was created.
         */
        void bind(String textMessage, String timeText) {
            messageUser.setText(textMessage);
            time.setText(timeText);
        }
    }
}
