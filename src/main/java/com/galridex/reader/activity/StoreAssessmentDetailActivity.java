package com.galridex.reader.activity;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreAssessmentDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.google.android.material.tabs.TabLayout;

/**
 * A test's store page: the test comes as BOOK_Entity from a store list, or as a web id in the data
 * URI (links); header and price, then its pages (StoreAssessmentDetailViewPagerAdapter).
 */
public class StoreAssessmentDetailActivity extends StoreBookDetailActivity {

    @Override
    protected String getItemType() {
        return "assessments";
    }

    @Override
    protected String getWebUrl(Intent intent) {
        if (intent.hasExtra("BOOK_Entity")) {
            return ((BookEntity) intent.getSerializableExtra("BOOK_Entity")).getWebUrlId();
        }
        return super.getWebUrl(intent);
    }

    @Override
    protected void showPages() {
        ViewPager pager = (ViewPager) findViewById(R.id.store_item_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.store_item_tabs);
        pager.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.VISIBLE);
        pager.setAdapter(new StoreAssessmentDetailViewPagerAdapter(getSupportFragmentManager(), this, mWebUrl));
        tabs.setupWithViewPager(pager);
    }
}
