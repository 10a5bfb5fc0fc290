/*
 * Base class for the chat screens' RecyclerView adapters: it holds the message list, the server's
 * total message count, a paging offset and an avatar path, and it supplies sticky day headers.
 * Subclasses choose row types and bind rows. When the last loaded row binds while the list is
 * shorter than total, a subclass advances offset, zeroes total through updateTotal and calls
 * Listener.requestMessages. The caller then appends the page and calls updateTotal again. Each
 * header id is a day number, so the header library groups consecutive messages of one day under
 * one date label.
 */
package com.ixvirix.android.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.FullMessagePojo;
import com.ixvirix.android.utils.Const;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseChatAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    /**
     * Row kinds that subclasses return from getItemViewType and switch on in onCreateViewHolder
     * and onBindViewHolder to pick a layout and holder.
     */
    static final int VIEW_TYPE_MESSAGE_SENT = 1;
    static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    static final int VIEW_TYPE_MESSAGE_RECEIVED_WITH_RATE = 3;
    static final int VIEW_TYPE_MESSAGE_SENT_WITH_IMG = 4;

    /**
     * All instances share this formatter. Its time zone sets the day boundaries in getItemId and
     * its pattern gives the header text, so grouping and the shown date follow the same zone; with
     * an English default locale a header reads like "Mar 5".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d", Locale.getDefault());

    protected final Context context;
    /**
     * Server-side message count. Subclasses request another page only while list.size() is below
     * it, and they set it to 0 when they send a request.
     */
    protected long total;
    protected List<FullMessagePojo> list = new ArrayList<>();
    /**
     * Subclasses advance this by their page size each time the last item binds, and zero total
     * until that page's updateTotal, so a rebind asks for no page twice.
     */
    protected int offset = 0;
    /**
     * Relative avatar path set through setAvatar; it is appended to Const.BACKEND_URL when the
     * image is loaded.
     */
    String avatarLink;

    BaseChatAdapter(List<FullMessagePojo> list, Context context) {
        this.list = list;
        this.context = context;
    }

    // Day number of the message, so messages of one day share a sticky header
    @Override
    public long getItemId(int position) {
        // The offset of the header's time zone is added first, so integer division gives whole
        // days in the zone the header shows, e.g. 90,000,000 ms in UTC gives day 1.
        long time = list.get(position).getTimeLongForHeader();
        return (time + DATE_FORMAT.getTimeZone().getOffset(time)) / Const.DAY_MILI;
    }

    @Override
    public long getHeaderId(int position) {
        // Using the day number as header id gives all messages of one day the same header.
        return getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        FullMessagePojo item = getItem(position);
        ((HeaderHolder) holder).onBind(item.getTimeLongForHeader());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private FullMessagePojo getItem(int position) {
        return list.get(position);
    }

    public void updateTotal(long total) {
        this.total = total;
    }

    public void setAvatar(String avatar){
        this.avatarLink = avatar;
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
        }

        void onBind(long timeInMs) {
            String dateStr = DATE_FORMAT.format(timeInMs + 100L);
            header.setText(dateStr);
        }
    }

    public interface Listener {
        /**
         * Receives the offset of the next page to fetch. Both subclasses pass goBottom as false
         * when paging.
         */
        void requestMessages(int offset, boolean goBottom);
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        final TextView messagePsychic;
        protected final TextView time;
        final ShapeableImageView circleImageView;

        BaseViewHolder(View view) {
            super(view);
            messagePsychic = view.findViewById(R.id.msg_psychic);
            time = view.findViewById(R.id.time_msg);
            circleImageView = view.findViewById(R.id.psychic_icon);
        }

        /**
         * Each subclass fills the message text and the time line in its own way.
         */
        abstract void bind(String message, String time);
    }
}
