/*
 * Shows a tabbed news screen by pairing a view pager in this fragment's layout with a tab strip
 * taken from the host activity. Once the activity exists, the feed settings string stored in the
 * session is parsed into feed entries, and the pager adapter turns each entry into a page. The
 * saved-articles entry is always placed first, and feed entries follow it only when the device is
 * online.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.NewsViewPagerAdapter;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private TabLayout mTabLayout;
    private ArrayList<NewsFeedMetaEntity> rssMetaDataList;
    private NewsViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    private Activity mActivity;

    public static boolean refreshfavList = false;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept because the later tab-strip lookup and the adapter construction
        // both use it.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_fragment, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.organizationLibraryViewPager);
        // The tabs live in the activity's layout, not in this fragment's view, so the host
        // activity must already have a view with this id when onCreateView runs.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        return v;
    }

    /**
     * Expects a JSON array of objects in which rssLabel, rssPage and rssURL are required and
     * rssDescDomPath is optional, defaulting to an empty string. A missing required key throws out
     * of the loop and keeps the entries already added. An empty input string skips all of this and
     * leaves rssMetaDataList as it was.
     */
    private void initMetaRss(String responseString) throws JSONException {
        if(responseString.length()>0) {
            rssMetaDataList = new ArrayList<NewsFeedMetaEntity>();
            JSONArray rssTagList = new JSONArray(responseString);
            NewsFeedMetaEntity bookmardedArticleEntity = new NewsFeedMetaEntity();
            bookmardedArticleEntity.setLabel("Saved Articles");
            bookmardedArticleEntity.setPageNo(0);
            bookmardedArticleEntity.setPagedLabel("offline");
            bookmardedArticleEntity.setUrl("");
            bookmardedArticleEntity.setCleanRegex("");
            rssMetaDataList.add(bookmardedArticleEntity);
            // This check comes after the saved-articles entry is added, so when offline the pager
            // gets that single offline tab and nothing more.
            if(! Utility.isInternetConnected(getActivity())){
                return;
            }
            // Each configured feed becomes one tab after the saved-articles tab.
            for (int i = 0; i < rssTagList.length(); i++) {
                NewsFeedMetaEntity rssMetaEntity = new NewsFeedMetaEntity();
                JSONObject rssObject = rssTagList.getJSONObject(i);
                rssMetaEntity.setLabel(rssObject.getString("rssLabel"));
                rssMetaEntity.setPageNo(0);
                rssMetaEntity.setPagedLabel(rssObject.getString("rssPage"));
                rssMetaEntity.setUrl(rssObject.getString("rssURL"));
                rssMetaEntity.setCleanRegex(rssObject.optString("rssDescDomPath",""));
                rssMetaDataList.add(rssMetaEntity);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Blogs");
        SessionUtility sessionUtility = SessionUtility.getInstance(mActivity);
        try {
            // A parse failure is only logged, and the adapter is still built from whatever list
            // initMetaRss produced.
            initMetaRss(sessionUtility.getOrganizationInfoByString("rssFields"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        mViewPagerAdapter = new NewsViewPagerAdapter(getChildFragmentManager(), mActivity, rssMetaDataList);
        mViewPager.setAdapter(mViewPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

}
