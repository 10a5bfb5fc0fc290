/*
 * Shows psychic cards in a RecyclerView and asks its listener for more pages as the user scrolls.
 * The adapter holds the same list instance that its owner appends to, so a fetched page appears
 * once the owner calls notifyDataSetChanged. Binding the last loaded card triggers the next
 * request, and tapping a card reports that card's user.
 */
package com.ixvirix.android.main;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.user.FullUser;
import com.ixvirix.android.utils.Const;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicsAdapter extends RecyclerView.Adapter<PsychicsAdapter.ViewHolder> {

    class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView avatar;
        private final TextView name;
        private final TextView description;
        private final MaterialRatingBar stars;

        ViewHolder(CardView v) {
            super(v);
            avatar = v.findViewById(R.id.psychic_avatar);
            name = v.findViewById(R.id.psychic_name);
            description = v.findViewById(R.id.psychic_description);
            stars = v.findViewById(R.id.stars);
        }
    }

    private final Listener listener;
    /**
     * Server-reported count of all psychics, fixed when the adapter is built. It caps paging.
     */
    private final int total;
    /**
     * Offset of the most recently requested page. It starts at 0 because the first page is loaded
     * before the adapter exists.
     */
    private int offset = 0;
    private final List<FullUser> psychicsList;

    PsychicsAdapter(List<FullUser> list, Listener listener, int total) {
        this.listener = listener;
        this.total = total;
        this.psychicsList = list;
    }

    @Override
    public PsychicsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView v = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_psychic_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FullUser user = psychicsList.get(position);
        // The avatar field holds a path, which is appended to the backend URL.
        String url = Const.BACKEND_URL + user.getUser().getAvatar();
        Glide.with(holder.avatar.getContext()).load(url)
                .transition(DrawableTransitionOptions.withCrossFade()).into(holder.avatar);
        holder.name.setText(user.getUser().getName());
        holder.description.setText(user.getProfile().getServices());
        // The rating arrives as a string and is parsed to a double. Double.parseDouble throws on
        // text that is not a number.
        holder.stars.setRating((float) Double.parseDouble(user.getProfile().getRating()));

        // The offset steps by the page size of 30. With total 75: binding card 30 requests offset
        // 30, binding card 60 requests offset 60, and at 75 cards nothing more is requested. A
        // page is asked for once: binding the last card again before it arrives asks for nothing.
        if (psychicsList.size() - 1 == holder.getAdapterPosition() && psychicsList.size() < total
                && offset < psychicsList.size()) {
            offset += Const.LIMIT;
            listener.updatePsychic(offset);
        }
        // The listener is set again on every bind, so a recycled holder reports the user it
        // currently shows.
        holder.itemView.setOnClickListener(v -> listener.clickPsychic(user));
    }

    @Override
    public int getItemCount() {
        return psychicsList.size();
    }

    public interface Listener {
        void clickPsychic(FullUser user);

        void updatePsychic(int skip);
    }
}
