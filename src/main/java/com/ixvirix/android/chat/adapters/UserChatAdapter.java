/*
 * Chat adapter for the user's side of a conversation, with four row kinds: received, received with
 * a star rating, not paid, and sent. getItemViewType picks the kind from the message's sender,
 * comparing it with the message text, the psychic's sender name and the literal "not_paid".
 * onBindViewHolder casts the holder to match and binds it, then requests the next page through the
 * BaseChatAdapter listener in the same way as the psychic adapter: offset grows by 10 and total is
 * zeroed until updateTotal is called again. Rating rows let the user rate a message once. The star
 * value is rounded up, stored on the message and passed to this adapter's own Listener.sendStars.
 */
package com.ixvirix.android.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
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

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class UserChatAdapter extends BaseChatAdapter {

    private final Listener listener;
    /**
     * Two listeners are kept: baseListener handles paging and listener handles star ratings.
     */
    private final BaseChatAdapter.Listener baseListener;
    private static final String TAG = "UserChatAdapter";
    /**
     * Sender value that marks a message as rateable.
     */
    private final String senderPsychic;
    /**
     * 5 keeps this kind apart from the base constants 1 to 4 used in the same switch statements.
     */
    private final int VIEW_TYPE_MESSAGE_NOT_PAID = 5;

    public UserChatAdapter(List<FullMessagePojo> list, Context context, String senderPsychic,
                           Listener listener, BaseChatAdapter.Listener baseListener) {
        super(list, context);
        this.senderPsychic = senderPsychic;
        this.listener = listener;
        this.baseListener = baseListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_psychic_msg_cloud, parent, false);
            return new ViewHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_msg_cloud, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_psychic_msg_with_rate, parent, false);
            return new RateHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_NOT_PAID) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_not_paid_msg, parent, false);
            return new NotPaidViewHolder(view);
        }
        // The four kinds above are every value getItemViewType returns, so this null return is not
        // reached for rows of this adapter.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {

        final String msg = list.get(holder.getAdapterPosition()).getText();
        final String time = list.get(holder.getAdapterPosition()).getTime();

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(msg, time);
                break;
            case VIEW_TYPE_MESSAGE_NOT_PAID:
                ((NotPaidViewHolder) holder).bind(msg, time);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ViewHolder) holder).bind(msg, time);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE:
                ((RateHolder) holder).bind(msg, time);
                break;
            default:
                break;
        }
        // Paging works as in PsychicChatAdapter: with 20 rows loaded and total 35, binding row 19
        // sets offset to 20 and total to 0 and requests that page, so rebinding the same row asks
        // for nothing until updateTotal runs.
        if (list.size() - 1 == holder.getAdapterPosition() && list.size() < total) {
            offset += 10;
            updateTotal(0);
            baseListener.requestMessages(offset, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order and the first match wins. A message whose sender equals its text
        // is shown as received even if the sender also equals senderPsychic. Sender must be
        // non-null.
        if (list.get(position).getSender().equals(list.get(position).getText())) {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        } else {
            if (list.get(position).getSender().equals(senderPsychic)) {
                return VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE;
            } else if ("not_paid".equals(list.get(position).getSender())) {
                return VIEW_TYPE_MESSAGE_NOT_PAID;
            }
        }
        return VIEW_TYPE_MESSAGE_SENT;
    }

    public class ViewHolder extends BaseViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(String textMessage, String timeText) {
            // When the text contains that resource string, the four characters starting at the
            // first "F" are underlined and bold. The text must contain an "F" followed by at least
            // three more characters, or setSpan throws.
            if (textMessage.contains(messagePsychic.getContext().getString(R.string.second_psychic_msg))) {
                Spannable str = new SpannableString(textMessage);
                int index  = textMessage.indexOf("F");
                str.setSpan(new UnderlineSpan(),
                        index,
                        index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new StyleSpan(Typeface.BOLD), index, index + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messagePsychic.setText(str);
            } else {
                messagePsychic.setText(textMessage);
            }
            // The time line is the message time followed by the by_app string.
            this.time.setText(String.format("%s %s", timeText, time.getContext().getString(R.string.by_app)));
        }
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {

        private final TextView messageUser, time;

        SentMessageHolder(View itemView) {
            super(itemView);
            messageUser = itemView.findViewById(R.id.msg_user);
            time = itemView.findViewById(R.id.time_msg);
        }

        void bind(String textMessage, String timeText) {
            messageUser.setText(textMessage);
            // The sent label appends the session user's name, so a logged-in session user is
            // required.
            time.setText(String.format("%s %s %s", timeText, this.time.getContext().getString(R.string.by), App.getInstance().getSession().getUser().getName()));
        }
    }

    private class RateHolder extends RecyclerView.ViewHolder {

        private final TextView messagePsychic, time, rateText;
        private final MaterialRatingBar rating;
        private final ShapeableImageView avatar;

        RateHolder(View itemView) {
            super(itemView);
            messagePsychic = itemView.findViewById(R.id.msg_psychic);
            time = itemView.findViewById(R.id.time_msg);
            rateText = itemView.findViewById(R.id.rate_text);
            rating = itemView.findViewById(R.id.rate_msg);
            avatar = itemView.findViewById(R.id.psychic_icon);
        }

        void bind(String textMessage, String timeText) {
            // The message is captured here so the rating callback below updates and reports this
            // message, not whatever the holder shows later.
            final FullMessagePojo messagePojo = list.get(getAdapterPosition());
            // The avatar loads again on every bind from avatarLink, so setAvatar should be called
            // before these rows bind.
            Glide.with(context)
                    .load(Const.BACKEND_URL + avatarLink)
                    .into(avatar);
            messagePsychic.setText(textMessage);
            Log.d(TAG, "name = " + list.get(getAdapterPosition()).getName());
            Log.d(TAG, "" + list.get(getAdapterPosition()).getSender());
            time.setText(String.format("%s %s %s", timeText, context.getString(R.string.by), list.get(getAdapterPosition()).getName()));
            rateText.setText(context.getString(R.string.rate_this_text));
            Number starsPsychic = messagePojo.getStars();
            // No stars yet means the message is not rated, so the bar starts at 0 and accepts
            // input.
            if (starsPsychic == null) {
                rating.setRating(0f);
                rating.setIsIndicator(false);
                rating.setOnRatingChangeListener((ratingBar, newRating) -> {
                    // The chosen rating is rounded up to whole stars: 3.5 becomes 4.0, which is
                    // what is stored, shown and sent.
                    double stars = Math.ceil(newRating);
                    // Storing the stars on the message makes a later bind of this row take the
                    // already-rated branch.
                    messagePojo.setStars(stars);
                    // Both listener references are cleared before setRating below, so the rounded
                    // value set by the code does not run this callback again.
                    ratingBar.setOnRatingChangeListener(null);
                    rating.setOnRatingChangeListener(null);
                    rating.setRating((int) Math.ceil(newRating));
                    // Indicator mode blocks further input, so each message can be rated only once.
                    rating.setIsIndicator(true);
                    rateText.setText(context.getString(R.string.rated));
                    listener.sendStars(messagePojo.getUuid(), Math.ceil(newRating));
                });
            } else {
                // This holder may be recycled, so a listener from an earlier bind is removed
                // before the stored rating is set.
                rating.setOnRatingChangeListener(null);
                rating.setIsIndicator(true);
                rating.setRating(starsPsychic.floatValue());
                rateText.setText(context.getString(R.string.rated));
            }
        }
    }

    private class NotPaidViewHolder extends RecyclerView.ViewHolder {

        private final TextView notPaidMsg, time;

        NotPaidViewHolder(View itemView) {
            super(itemView);
            notPaidMsg = itemView.findViewById(R.id.msg_not_paid);
            time = itemView.findViewById(R.id.time_msg);
        }

        void bind(String textMessage, String timeText) {
            notPaidMsg.setText(textMessage);
            // The not-paid row also shows the session user's name, which requires a logged-in
            // session user.
            time.setText(String.format("%s %s", timeText, App.getInstance().getSession().getUser().getName()));
        }
    }

    public interface Listener {
        /**
         * Receives the message uuid and the whole number of stars the user chose.
         */
        void sendStars(String uuid, Number stars);
    }
}
