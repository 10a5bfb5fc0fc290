/*
 * Binds earnings rows (buyer name, reformatted creation time, purchased item name) in a
 * RecyclerView and drives paging. Binding a row near the end asks Listener.getEarnings for the
 * next offset, in steps of 50. The adapter keeps the given list reference, and total caps paging
 * and can be changed with updateTotal. Appending the new page and notifying the adapter is left to
 * the listener's owner.
 */
package com.ixvirix.android.psychic;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvirix.android.R;
import com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.ixvirix.android.utils.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EarningsAdapter extends RecyclerView.Adapter<EarningsAdapter.ViewHolder> {
    private static final String TAG = EarningsAdapter.class.getSimpleName();

    /**
     * 0 before any extra page is requested; each request adds 50.
     */
    private int offset = 0;
    private Listener listener;
    private List<Datum> earnings = new ArrayList<>();
    /**
     * Once earnings.size() reaches this, no more pages are requested.
     */
    private long total;

    EarningsAdapter(List<Datum> earnings, Listener listener, long total) {
        this.total = total;
        this.earnings = earnings;
        this.listener = listener;
    }

    @NonNull
    @Override
    public EarningsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CardView view = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_earning, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EarningsAdapter.ViewHolder holder, int position) {
        // Reads rows by getAdapterPosition rather than the position argument.
        String name = earnings.get(holder.getAdapterPosition()).getUser().getName();
        String date = earnings.get(holder.getAdapterPosition()).getCreatedAt();
        String purchased = earnings.get(holder.getAdapterPosition()).getItem().getName();
        // Request the next page when the list is scrolled close to its end
        if (earnings.size() - 10 == holder.getAdapterPosition() && earnings.size() < total
                && offset < earnings.size()) {
            Log.d(TAG, "scrolposition = " + holder.getAdapterPosition());
            // Example: with 50 rows loaded and total 120, binding row 40 requests offset 50. After
            // the list grows to 100, row 90 requests offset 100. Paging stops once size reaches
            // total. Binding row 40 again before offset 50 arrives asks for nothing.
            offset = offset + 50;
            listener.getEarnings(offset);
        }
        String convertDate = "";
        try {
            // Parses with Const.BACKEND_DATE_FORMAT and reformats as month name, day, year and
            // 12-hour time; on ParseException the date shows as an empty string.
            convertDate = TIME_FORMAT.format(Const.BACKEND_DATE_FORMAT.parse(date));
            Log.d(TAG, "convertDate = " + convertDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.onBind(name, convertDate, purchased);
    }

    @Override
    public int getItemCount() {
        return earnings.size();
    }

    void updateTotal(long total) {
        this.total = total;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvPrice;
        final TextView tvName;
        final TextView tvDate;

        ViewHolder(View itemView) {
            super(itemView);
            // onBind puts the item name into price_earning and the buyer's name into
            // purchased_earning.
            this.tvPrice = itemView.findViewById(R.id.price_earning);
            this.tvName = itemView.findViewById(R.id.purchased_earning);
            this.tvDate = itemView.findViewById(R.id.date_earning);
        }

        void onBind(String name, String date, String purchased) {
            this.tvName.setText(name);
            this.tvDate.setText(date);
            this.tvPrice.setText(purchased);
        }
    }

    public interface Listener {
        void getEarnings(int offset);
    }

    /**
     * One shared formatter, used from onBindViewHolder on the main thread; Locale.getDefault gives
     * month names in the device language.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.getDefault());
}
