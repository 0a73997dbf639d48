/*
 * Pages a fixed-layout book in a pager, creating one BookViewFragment per page id from the book id
 * and total width. The sample constructor adds one final page, EndOfSampleFragment, which shows
 * the cover, price and a buy button for the BookEntity held in a static field. Fragments are
 * tracked by position while they are attached, so the host can reach them through
 * getRegisteredFragment. getItemPosition forces every page to be recreated whenever the data set
 * changes.
 */
package com.galridex.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.BookViewFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class FixedFormatReaderAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> pageIds;
    private String mBookIdExist;
    private int mToatalWidth;
    /**
     * Filled in instantiateItem and cleared in destroyItem, so it holds only the pages the pager
     * currently keeps.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private boolean isSample = false;
    /**
     * Static so the static EndOfSampleFragment can read it without arguments. It is shared by
     * every adapter instance and holds whichever book the most recent sample constructor stored.
     */
    private static BookEntity mBook;


    /**
     * Non-sample reader: isSample stays false, so getCount equals the number of page ids and no
     * end page is added.
     */
    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookIdExist, int width) {
        super(fm);
        this.pageIds = pageIds;
        this.mBookIdExist = bookIdExist;
        this.mToatalWidth = width;
    }

    //If current book is a sample
    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookId, int width, BookEntity bookEntity) {
        super(fm);
        this.pageIds = pageIds;
        this.mBookIdExist = bookId;
        this.mToatalWidth = width;
        this.isSample = true;
        this.mBook = bookEntity;
    }

    @Override
    public Fragment getItem(int position) {
        // Position pageIds.size() exists only in sample mode. With 10 page ids, positions 0 to 9
        // are book pages and position 10 is the end-of-sample page.
        if (isSample && position == pageIds.size()) {
            return new EndOfSampleFragment();
        }
        return BookViewFragment.newInstance(pageIds.get(position), mBookIdExist, mToatalWidth);
    }

    @Override
    public int getCount() {
        if (!isSample) {
            return pageIds.size();
        }
        //here one added to fit in end of sample dummy fragment
        return pageIds.size() + 1;
    }


    /**
     * Returning null means the base class saves no fragment states for this pager.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged
     * instead of keeping existing fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Relies on mBook having been set by the sample constructor before the pager creates this
     * page.
     */
    public static class EndOfSampleFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            //Show sample end view
            String currencySymbol = SessionUtility.getInstance(getContext()).getCurrencySymbol();
            ImageView sampleThumbnail = view.findViewById(R.id.sample_cover);
            TextView mProductMrp = view.findViewById(R.id.sample_mrp);
            TextView mProductDiscount = view.findViewById(R.id.sample_discount);
            Button buyEsample = view.findViewById(R.id.sample_buy_button);
            GlideApp.with(this).load(mBook.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(sampleThumbnail);
            // The discount must be a numeric string. A discount of "20.4" shows the struck-through
            // MRP and " (20 % OFF)", a zero discount blanks both fields, and the button always
            // shows the price.
            if (Double.parseDouble(mBook.getDiscount()) > 0) {
                mProductMrp.setText(currencySymbol + mBook.getMrp());
                mProductMrp.setPaintFlags(mProductMrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mProductDiscount.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount())) + " % OFF)");
            } else {
                mProductMrp.setText("");
                mProductDiscount.setText("");
            }
            buyEsample.setText(getActivity().getString(R.string.buy_button_lable, currencySymbol, mBook.getPrice()));
            buyEsample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes true here, where CourseAdapter's price button passes false.
                    ShoppingCartUtil.addProductToCart(mBook, getActivity(), true);
                }
            });
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            getArguments();
        }
    }

}
