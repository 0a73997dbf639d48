/*
 * Turns a caller-supplied list of titles into package detail tabs, so the caller decides which
 * tabs exist and in what order. Each position is resolved by matching its title text against
 * string resources. The list is then used as-is for the count and the page labels.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BookstorePackageDetailPageAssessmentListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StorePackageDetailViewPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Holds the caller's list reference; getCount and getPageTitle read it directly.
	 */
	private ArrayList<String> TITLES;
	private Activity mActivity;
	private String packageWebUrl = "";

	public StorePackageDetailViewPagerAdapter(FragmentManager fm,ArrayList<String> titles,Activity c,String webUrl) {
		super(fm);
		mActivity = c;
		packageWebUrl = webUrl;
		TITLES = titles;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fr = null;

		// Courses and eBooks share BookstorePackageDetailPageBookListFragment and differ only in
		// their ITEM_TYPE argument.
		if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_COURSES_TAB))){

			fr = new BookstorePackageDetailPageBookListFragment();
			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "courses");
			fr.setArguments(args);

		}

		else if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_EBOOKS_TAB))){

			fr = new BookstorePackageDetailPageBookListFragment();
			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "eBooks");
			fr.setArguments(args);
		}

		else if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))){

			// The assessments and videos fragments receive no arguments from this adapter.
			fr = new BookstorePackageDetailPageAssessmentListFragment();

		}

		else if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_VIDEOS_TAB))) {
			fr = new BookstorePackageDetailPageVideoListFragment();
		}


		else if(TITLES.get(position).equals(mActivity.getString(R.string.description))){

			// The description tab is the only one that receives the package web URL given to the
			// constructor, along with ITEM_TYPE "packages".
			fr = new StoreItemDescriptionFragment();
			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "packages");
			args.putString("ITEM_WEB_URL",packageWebUrl);
			fr.setArguments(args);

		}

		// Stays null when the title matches none of the five resource strings.
		return fr;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES.get(position);
	}

	@Override
	public int getCount() {
		return TITLES.size();
	}

}
