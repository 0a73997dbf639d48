/*
 * Shows a user's purchase records as cards, opens a transaction detail screen when a card is
 * tapped, and asks the owning PurchaseHistoryActivity for the next page once the last card is
 * bound. Records come in through the constructor and are then appended through updateEntries.
 * While a card is bound, its server timestamp is converted from UTC to the device time zone.
 * Paging relies on the static isLoading flag and on PurchaseHistoryActivity.skip. This class sets
 * isLoading to true but never clears it, so the fetching code must reset it before another page
 * can be requested.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.entities.PurchaseHistoryEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter {

    Context context;
    private PurchaseHistoryActivity mItemParent;
    ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords;

    /**
     * Static, so it is shared by every instance of this adapter. While it is true, binding the
     * last row starts no new page request.
     */
    public static boolean isLoading = false;

    /**
     * The same activity is stored twice: once as the Context that launches the detail screen, and
     * once as the owner whose load task gets restarted for paging.
     */
    public PurchaseHistoryAdapter(PurchaseHistoryActivity context, ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords) {
        this.context = context;
        this.mItemParent = context;
        this.purchaseHistoryRecords = purchaseHistoryRecords;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_card, parent, false);
        return new PurchaseHistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates PurchaseHistoryViewHolder.
        PurchaseHistoryViewHolder vh = (PurchaseHistoryViewHolder) holder;

        // bind sets the text fields before parsing the date. If the date has an unexpected format,
        // the row still shows those fields, but the date view keeps whatever text the recycled
        // view last held.
        try {
            vh.bind(purchaseHistoryRecords.get(position));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A row opens that purchase's details.
        final PurchaseHistoryEntity record = purchaseHistoryRecords.get(position);
        // The record captured at bind time is passed to the detail screen under the key "Items".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, PurchaseTransactionActivity.class).putExtra("Items", record));
            }
        });

        // A page is requested only when the very last row is bound. For example, with 12 records,
        // binding position 11 calls loadMoreData.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

    }

    @Override
    public int getItemCount() {
        return purchaseHistoryRecords.size();
    }

    /**
     * Appends the new records to the current list instead of replacing it. If the current list is
     * null or empty, a fresh list is created first, so a caller's empty list is no longer shared.
     * A null result would throw in addAll.
     */
    public void updateEntries(ArrayList<PurchaseHistoryEntity> result) {

        if (this.purchaseHistoryRecords == null || this.purchaseHistoryRecords.size() == 0) {
            this.purchaseHistoryRecords = new ArrayList<PurchaseHistoryEntity>();
            this.purchaseHistoryRecords.addAll(result);
        } else {
            this.purchaseHistoryRecords.addAll(result);
        }

        notifyDataSetChanged();

    }

    /**
     * True only for the final index. With 24 records, only position 23 matches.
     */
    private boolean closeToEnd(int position) {
        return purchaseHistoryRecords.size() - 1 == position;
    }

    private void loadMoreData() {

        // A full page is 12 records beyond skip. With skip 12 and 20 records, 20 < 24 returns
        // early, because the last page came back short. With skip 0 and 12 records, loading goes
        // ahead.
        if (purchaseHistoryRecords.size() < PurchaseHistoryActivity.skip + 12) return;

        isLoading = true;

        // Any task already held by the activity is cancelled first. Either way, a new task is
        // started.
        if (mItemParent.mLoadPurchaseHistoryTask != null) {
            mItemParent.mLoadPurchaseHistoryTask.cancel(true);
            mItemParent.new LoadPurchaseHistoryTask().execute();
        } else {
            mItemParent.new LoadPurchaseHistoryTask().execute();
        }

    }

    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView items;
        TextView orderId;
        TextView transactionId;
        TextView date;
        TextView amount;

        PurchaseHistoryViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            items = (TextView) itemView.findViewById(R.id.items_view);
            orderId = (TextView) itemView.findViewById(R.id.order_id_view);
            transactionId = (TextView) itemView.findViewById(R.id.transaction_id_view);
            date = (TextView) itemView.findViewById(R.id.date_view);
            amount = (TextView) itemView.findViewById(R.id.amount_view);
        }

        public void bind(final PurchaseHistoryEntity model) throws ParseException {

            items.setText(model.getItems());
            orderId.setText(model.getOrderId());
            transactionId.setText(model.getTransactionId());
            amount.setText(model.getAmount());

            // The server time is read as UTC with a literal trailing Z. It is then formatted in
            // the device's default time zone, and uppercasing turns the am/pm marker into
            // capitals.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = sdf.parse(model.getDate());

            SimpleDateFormat desiredFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a");
            desiredFormat.setTimeZone(TimeZone.getDefault());
            date.setText(desiredFormat.format(parsedDate).toUpperCase());

        }
    }
}
