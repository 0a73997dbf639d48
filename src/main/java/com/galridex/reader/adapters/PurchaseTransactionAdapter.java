/*
 * Lists the items inside one purchase as cards. Each card shows a cover image, title, type,
 * pricing and a currency-prefixed price. The constructor resolves the currency symbol once, from
 * the session or else from a string resource. It also creates one Glide request manager tied to
 * the given context, and every bind reuses both.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PurchaseTransactionAdapter extends RecyclerView.Adapter {

    private ArrayList<PurchaseItemEntity> purchaseItemRecords;
    private GlideRequests mGlideRequests;
    private String mCurrencySymbol;
    /**
     * Always gives two decimals and drops the leading zero below one. For example, 12.3 becomes
     * "12.30" and 0.5 becomes ".50".
     */
    private DecimalFormat numberFormat = new DecimalFormat("#.00");

    public PurchaseTransactionAdapter(Context context, ArrayList<PurchaseItemEntity> purchaseItemEntities) {
        this.purchaseItemRecords = purchaseItemEntities;
        // getCurrencySymbol must return a non-null value, because isEmpty is called on it
        // directly.
        mCurrencySymbol = SessionUtility.getInstance(context).getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = context.getResources().getString(R.string.currency_symbol);
        }
        // Image requests made through this manager follow the lifecycle of the given context.
        mGlideRequests = GlideApp.with(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_card, parent, false);
        return new PurchaseTransactionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PurchaseTransactionViewHolder vh = (PurchaseTransactionViewHolder) holder;
        // The cast holds because onCreateViewHolder only creates PurchaseTransactionViewHolder.
        vh.bind(purchaseItemRecords.get(position));
    }

    @Override
    public int getItemCount() {
        return purchaseItemRecords.size();
    }

    public class PurchaseTransactionViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title;
        TextView type;
        TextView mrp;
        TextView discount;
        TextView price;
        ImageView itemImage;
        TextView thumbnailTitle;

        PurchaseTransactionViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            title = (TextView) itemView.findViewById(R.id.title_view);
            type = (TextView) itemView.findViewById(R.id.type_view);
            mrp = (TextView) itemView.findViewById(R.id.mrp_view);
            discount = (TextView) itemView.findViewById(R.id.discount_view);
            price = (TextView) itemView.findViewById(R.id.price_view);
            itemImage = (ImageView) itemView.findViewById(R.id.item_image);
            thumbnailTitle = (TextView) itemView.findViewById(R.id.thumbnail_title);
        }

        public void bind(PurchaseItemEntity item) {

            thumbnailTitle.setText(item.getTitle());

            // The cover URL is chosen by type, ignoring case. Books are keyed by eid, while
            // assessments and packages are keyed by id. Any other type leaves the URL empty.
            String thumbnailUrl = "";

            if (item.getType().equalsIgnoreCase("book")) {
                thumbnailUrl = "https://store.example/readerapi/books/" + item.getEid() + "/cover";
            } else if (item.getType().equalsIgnoreCase("assessment")) {
                thumbnailUrl = "https://store.example/readerapi/assessments/" + item.getId() + "/cover";
            } else if (item.getType().equalsIgnoreCase("package")) {
                thumbnailUrl = "https://store.example/readerapi/packages/" + item.getId() + "/cover";
            }

            mGlideRequests
                    .load(thumbnailUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemImage);

            title.setText(item.getTitle());

            // A type of "book" is shown with an E prefix. For example, "Book" becomes "EBook";
            // every other type is shown unchanged.
            if (item.getType().equalsIgnoreCase("book")) {
                type.setText("E" + item.getType());
            } else {
                type.setText(item.getType());
            }

            // The null check comes first so that comparing the boxed discount with 0 cannot unbox
            // null. When the discount is null or zero, this bind leaves the MRP and discount views
            // untouched.
            if (item.getDiscount() != null && item.getDiscount() != 0) {
                mrp.setText("MRP : " + item.getMrp());
                discount.setText("Discount : " + numberFormat.format(item.getDiscount()));
            }
            // The price is shown as returned, without going through numberFormat.
            price.setText(mCurrencySymbol + " " + item.getPrice());

        }
    }
}
