/*
 * Builds the store home tabs. The constructor reads organization settings through SessionUtility
 * once and fixes an ordered list of localized tab titles. The pager then maps each position back
 * to a fragment by comparing the title at that position with the same string resources, so tab
 * order is decided only in initializeTitles. Count and page titles are read straight from that
 * list. The courses, eBooks, assessments and packages tabs pass an ITEM_TYPE argument, while the
 * videos and blogs fragments get none.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.StoreCourseHomeFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreVideosFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class StoreHomeViewPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Ordered tab labels, filled once during construction; pager position i shows TITLES.get(i).
	 */
	private ArrayList<String> TITLES;
	private Context mContext;
	private SessionUtility mPrefs;
	private boolean clFlag = false;
	private boolean hasBlogs = false;
	private String mStoreTheme = "";


	/**
	 * initializeTitles must run last, because it reads mPrefs, hasBlogs and clFlag, which are
	 * assigned just above.
	 */
	public StoreHomeViewPagerAdapter(FragmentManager fm,Activity c, boolean isFilter,boolean blogsFlag,String filterView) {
		super(fm);
		mContext = c;
		clFlag = isFilter;
		hasBlogs = blogsFlag;
		mStoreTheme = filterView;
		mPrefs = SessionUtility.getInstance(mContext);
		initializeTitles();
	}

	@Override
	public Fragment getItem(int position) {

		// Each check compares against the same resource string that initializeTitles added, so the
		// branch follows the title rather than the index.
		if(TITLES.get(position).equals(mContext.getString(R.string.STORE_COURSES_TAB))) {


			Fragment fragment;
			// Only the word "filterview", in any letter case, selects StoreCourseHomeFragment;
			// null or any other value gives StoreCoursesFragment, and both receive ITEM_TYPE
			// "courses".
			if(mStoreTheme != null && mStoreTheme.equalsIgnoreCase("filterview")){
				 fragment = new StoreCourseHomeFragment();
			}else{
				 fragment = new StoreCoursesFragment();
			}

			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "courses");
			fragment.setArguments(args);
			return fragment;
		}

		if(TITLES.get(position).equals(mContext.getString(R.string.STORE_EBOOKS_TAB))) {
			Fragment fragment = new StoreFragment();
			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "eBooks");
			fragment.setArguments(args);
			return fragment;

		}

		if(TITLES.get(position).equals(mContext.getString(R.string.STORE_ASSESSMENTS_TAB))) {
			Fragment fragment = new StoreFragment();
			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "assessments");
			fragment.setArguments(args);
			return fragment;
		}

		if(TITLES.get(position).equals(mContext.getString(R.string.STORE_VIDEOS_TAB))) {
			return new StoreVideosFragment();
		}

		if(TITLES.get(position).equals(mContext.getString(R.string.STORE_PACKAGES_TAB))) {
			Fragment fragment = new StoreFragment();
			Bundle args = new Bundle();
			args.putString("ITEM_TYPE", "packages");
			fragment.setArguments(args);
			return fragment;

		}

		if(TITLES.get(position).equals(mContext.getString(R.string.BLOGS_TAB))){
			return new BlogContainerFragment();
		}

		// Reached only when the title matches none of the six resource strings; every title
		// initializeTitles adds is one of them.
		return null;
	}

	@Override
	public int getCount() {
		return TITLES.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES.get(position);
	}

	private void initializeTitles() {

		TITLES = new ArrayList<>();
		// The blogs tab is added only right after courses, and only when the organization has
		// store courses; with courses off, hasBlogs true still adds no blogs tab.
		if(mPrefs.hasStoreCourses()) {
			TITLES.add(mContext.getString(R.string.STORE_COURSES_TAB));
			if(hasBlogs){
				TITLES.add(mContext.getString(R.string.BLOGS_TAB));
			}
		}
		if(mPrefs.getBooleanFromOrgByTag("storeEbooks"))
			TITLES.add(mContext.getString(R.string.STORE_EBOOKS_TAB));
		if(mPrefs.getBooleanFromOrgByTag("storeAssessments"))
			TITLES.add(mContext.getString(R.string.STORE_ASSESSMENTS_TAB));
		if(mPrefs.getBooleanFromOrgByTag("storeVideos"))
			TITLES.add(mContext.getString(R.string.STORE_VIDEOS_TAB));

		// When clFlag is set, the packages tab depends on the organization string containing
		// either category key, and the storePackages flag is ignored.
		if(clFlag){

			if(mPrefs.getOrganization().contains("gatePackagesCategories") || mPrefs.getOrganization().contains("upscPackagesCategories")){
				TITLES.add(mContext.getString(R.string.STORE_PACKAGES_TAB));
			}
		}else{

			if(mPrefs.getBooleanFromOrgByTag("storePackages"))
				TITLES.add(mContext.getString(R.string.STORE_PACKAGES_TAB));

		}

	}

}
