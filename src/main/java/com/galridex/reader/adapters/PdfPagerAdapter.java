/*
 * Pages through a PDF book in a view pager, giving each page fragment its page id, the book-id
 * flag string and its position as arguments. When a book entity is supplied, the pager appends one
 * page that offers the full book, showing its cover, list price, discount and a buy button that
 * adds it to the cart.
 */
package com.galridex.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.PdfViewerFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

/**
 * A book pager: one PdfViewerFragment per page id, then, for a sample, one final end-of-sample page.
 */
public class PdfPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> pageIds;
    private String mBookIdExist;
    /**
     * Static so the static EndOfSampleFragment can read it: every such fragment uses the book of
     * the most recently constructed adapter, and null means no extra page.
     */
    private static BookEntity mBook;

    public PdfPagerAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookIdExist, BookEntity book) {
        super(fm);
        this.pageIds = pageIds;
        mBookIdExist = bookIdExist;
        mBook = book;
    }

    @Override
    public Fragment getItem(int position) {
        // one extra page after the last pdf page shows the end-of-sample screen
        if (position == pageIds.size()) {
            // Reached only when getCount includes the extra page, that is when a book was given;
            // otherwise the highest position is pageIds.size() - 1.
            return new EndOfSampleFragment();
        } else {
            PdfViewerFragment pdfViewerFragment = new PdfViewerFragment();
            // Arguments travel in a Bundle so the state pager adapter can rebuild the fragment
            // after it has been destroyed.
            Bundle bundle = new Bundle();
            bundle.putString("PAGE_ID", pageIds.get(position));
            bundle.putString("BOOK_ID_EXIST", mBookIdExist);
            bundle.putInt("POSITION", position);
            pdfViewerFragment.setArguments(bundle);
            return pdfViewerFragment;
        }

    }

    @Override
    public int getCount() {
        // Samples (a book to offer) get one more page, the end-of-sample page.
        return mBook != null ? pageIds.size() + 1 : pageIds.size();
    }


    /**
     * Public, static and with a default constructor, because Android recreates fragments by
     * reflection.
     */
    public static class EndOfSampleFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            String currency = SessionUtility.getInstance(getContext()).getCurrencySymbol();
            // An empty session currency falls back to the bundled currency_symbol string.
            if (currency.isEmpty()) {
                currency = getResources().getString(R.string.currency_symbol);
            }
            ImageView imageView = view.findViewById(R.id.sample_cover);
            TextView mrpText = view.findViewById(R.id.sample_mrp);
            TextView discountText = view.findViewById(R.id.sample_discount);
            Button buyBtn = view.findViewById(R.id.sample_buy_button);

            GlideApp.with(this).load(mBook.getThumbnailUrl()).transition((DrawableTransitionOptions.withCrossFade())).into(imageView);
            // The discount string must parse as a number, or NumberFormatException is thrown; e.g.
            // "12.6" shows the struck-through MRP and " (13 % OFF)", while "0" clears both labels.
            if (Double.parseDouble(mBook.getDiscount()) > 0) {
                mrpText.setText(currency + mBook.getMrp());
                mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountText.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount())) + " % OFF)");
            } else {
                mrpText.setText("");
                discountText.setText("");
            }
            buyBtn.setText("Buy " + currency + mBook.getPrice());
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShoppingCartUtil.addProductToCart(mBook, getActivity(), true);
                }
            });
            return view;
        }
    }


}
