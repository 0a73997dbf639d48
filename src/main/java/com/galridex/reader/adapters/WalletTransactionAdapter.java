/*
 * Binds wallet transactions to rows and drives paging. The shared loading flag and the listener's
 * skip count decide when binding the last row asks for more. The adapter holds the caller's list
 * by reference, so each bind shows whatever that list holds at the moment.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.WalletTransactionEntity;

import java.util.ArrayList;

/**
 * Rows of the wallet transactions screen: message, amount, closing balance and date. Binding the
 * last row asks the listener for the next page of 12; the loading flag is CourseAdapter.isLoading,
 * which MyWalletTransactionsActivity clears when a page arrives.
 */
public class WalletTransactionAdapter extends RecyclerView.Adapter<WalletTransactionAdapter.ViewHolder> {

    public interface TransactionListener {
        int getSkipCount();

        void loadMoreData(boolean isLoadMore);
    }

    private final Context mContext;
    private final TransactionListener listener;
    private final ArrayList<WalletTransactionEntity> mTransactions;

    public WalletTransactionAdapter(Context context, TransactionListener listener, ArrayList<WalletTransactionEntity> transactions) {
        mContext = context;
        this.listener = listener;
        mTransactions = transactions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.wallet_transaction_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WalletTransactionEntity entity = mTransactions.get(position);
        holder.title.setText(entity.getTitle());
        // A positive amount gets a '+', while a negative one already prints its own '-': 50 shows
        // '+50', -20 shows '-20' and 0 shows '0'.
        holder.amount.setText((entity.getAmount() > 0 ? "+" : "") + entity.getAmount());
        holder.balance.setText(mContext.getString(R.string.wallet_closing_balance, entity.getClosingBalance()));
        holder.date.setText(entity.getDate());
        // More is requested only when the list holds at least a full page of 12 past the skip
        // count. With a skip count of 24, 36 rows trigger a load but 30 do not, so a short page
        // ends paging.
        if (mTransactions.size() - 1 == position && !CourseAdapter.isLoading
                && mTransactions.size() >= listener.getSkipCount() + 12) {
            // The flag is set before the call, so binding the last row again while a page is in
            // flight does not request that page twice.
            CourseAdapter.isLoading = true;
            listener.loadMoreData(true);
        }
    }

    @Override
    public int getItemCount() {
        return mTransactions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, amount, balance, date;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.wallet_transaction_title);
            amount = view.findViewById(R.id.wallet_transaction_amount);
            balance = view.findViewById(R.id.wallet_transaction_balance);
            date = view.findViewById(R.id.wallet_transaction_date);
        }
    }
}
