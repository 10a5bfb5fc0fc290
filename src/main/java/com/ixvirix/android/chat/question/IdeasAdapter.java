/*
 * Binds a list of DataItem names into card rows and reports each tap back through Listener, and
 * both fragments here use it. The list is held as passed, so the item count and the bindings read
 * it directly. hideArrow decides once, when holders are created, whether the row arrow is shown.
 */
package com.ixvirix.android.chat.question;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.question.DataItem;
import com.ixvirix.android.utils.Const;
import com.ixvirix.android.utils.ErrorUtils;

import java.util.List;

public class IdeasAdapter extends RecyclerView.Adapter<IdeasAdapter.ViewHolder> {

    private final List<DataItem> list;
    private final Listener listener;
    private final boolean hideArrow;

    IdeasAdapter(List<DataItem> list, Listener listener, boolean hideArrow) {

        this.list = list;
        this.listener = listener;
        this.hideArrow = hideArrow;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        CardView v = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        // The flag is fixed for the adapter's life, and recycled holders keep the GONE state, so
        // this is done only at creation.
        if (hideArrow) viewHolder.arrow.setVisibility(View.GONE);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The holder's adapter position is read instead of the position argument. changeFont
        // returns the name as a SpannableStringBuilder in the light font, and the arrow view only
        // supplies a Context.
        String name = list.get(holder.getAdapterPosition()).getName();
        SpannableStringBuilder str = ErrorUtils
                .changeFont(name, holder.arrow.getContext(), Const.LIGHT_FONT);
        holder.category.setText(str, TextView.BufferType.SPANNABLE);

        // The position is read again when the tap happens, not at bind time, so the click reports
        // the item now at this holder's place.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(list.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {

        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView category;
        private final View arrow;

        ViewHolder(CardView v) {
            super(v);
            category = v.findViewById(R.id.item);
            arrow = v.findViewById(R.id.arrow);
        }
    }

    /**
     * Implemented by both fragments, which receive the tapped DataItem.
     */
    public interface Listener {

        void onItemClick(DataItem dataItem);
    }
}
