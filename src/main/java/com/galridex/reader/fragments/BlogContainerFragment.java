/*
 * Fetches up to 100 blog posts and their category counts from the "blogslist/get" endpoint on a
 * background task, turns the JSON into RSSItem and StoreCategoryEntity lists, and shows them in a
 * three-page ViewPager tied to a TabLayout. onCreateView picks the TabLayout: the host activity's
 * when opened with IS_FROM_HOME true, otherwise the layout's own scrollable strip.
 * onActivityCreated starts the task only while the post list is empty, and otherwise rebuilds the
 * pager from the lists already held. The task fills its own lists and copies them into the
 * fragment's lists on the UI thread after a successful parse. setupUI then builds the adapter,
 * which passes those lists to the child pages in their argument bundles.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogContainerFragment extends Fragment
{

    /**
     * Set in onAttach and later used for the tab lookup, the title and the page titles, so all of
     * those rely on onAttach having run first.
     */
    private Activity mActivity;
    private TabLayout tabs;

    private ProgressBar mProgressBar;
    private SimpleDateFormat mFormat;
    /**
     * Kept so that a new load can cancel one still running from an earlier call.
     */
    public loadRSSFeedItems mloadRSSFeedItems;
    /**
     * Written only by a successful task's onPostExecute, and its emptiness decides whether
     * onActivityCreated loads again. Pages 0 and 2 receive this list.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<StoreCategoryEntity>();

    private ViewPager mViewPager;

    @Override
    public void onAttach (Activity activity)
    {

        super.onAttach(activity);
        mActivity = activity;

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.blog_container_fragment, container, false);

        mProgressBar = (ProgressBar)view.findViewById(R.id.rss_progress_bar);
        mViewPager = (ViewPager)view.findViewById(R.id.blogs_view_pager);

        Bundle arguments = getArguments();

        // All three checks must pass. A missing key or a false value falls through to the
        // fragment's own tab strip.
        if ((arguments != null) && arguments.containsKey("IS_FROM_HOME") && arguments.getBoolean("IS_FROM_HOME"))
        {

            // The host activity's tab row is used, so the local scrollable strip is hidden to keep
            // a single row of tabs on screen.
            tabs = (TabLayout)mActivity.findViewById(R.id.tabs);

            view.findViewById(R.id.tabScrollable).setVisibility(View.GONE);

            mActivity.setTitle("Blogs");

        }
        else
        {

            tabs = (TabLayout)view.findViewById(R.id.tabScrollable);

        }

        // Runs for both branches, so it also shows the activity's TabLayout if that was hidden.
        tabs.setVisibility(View.VISIBLE);

        return view;

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

        mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The fields outlive the view, so when only the view is recreated the stored lists are
        // reused without a network call. An earlier load that returned zero posts leaves the list
        // empty, so a later call fetches again.
        if (rssItems.size() == 0)
        {

            if (mloadRSSFeedItems != null)
            {

                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older
                // request cannot overwrite the lists after this new one starts.
                mloadRSSFeedItems.cancel(true);

            }

            mloadRSSFeedItems = new loadRSSFeedItems();

            // THREAD_POOL_EXECUTOR lets the request run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            mloadRSSFeedItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        else
        {

            setupUI();

        }

    }

    /**
     * The result string is "true", "false" or the auth-mismatch text. Only "true" updates the
     * lists and the pager.
     */
    public class loadRSSFeedItems extends AsyncTask<Void, String, String>
    {

        /**
         * Staging lists: the background thread writes only to these, so the lists handed to the
         * pager pages are never changed off the UI thread.
         */
        private final ArrayList<RSSItem> mLoadedItems = new ArrayList<RSSItem>();
        private final ArrayList<StoreCategoryEntity> mLoadedCategories = new ArrayList<StoreCategoryEntity>();

        @Override
        protected void onPreExecute ()
        {

            super.onPreExecute();

            // Runs on the UI thread and needs mProgressBar from onCreateView. That holds here
            // because the task is started from onActivityCreated.
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground (Void... params)
        {

            String result = "false";

            // Placeholder response, so the checks below still have an object to read if the
            // request throws.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> params_map = new HashMap<String, String>();

            // Asks for the first page, up to 100 posts, starting at offset 0.
            params_map.put("limit", "100");
            params_map.put("skip", "0");

            try
            {

                serviceResponse = ApiClient.doGetRequest("blogslist/get", params_map);

            }
            catch (IllegalStateException e)
            {

                e.printStackTrace();
                result = "false";

            }
            catch (IOException e)
            {

                e.printStackTrace();
                result = "false";

            }

            // The auth error is detected by the exact response text. onPostExecute handles it like
            // "false" and shows the generic error toast.
            if (serviceResponse.getResponse().equals("Auth token do not match"))
            {

                // noinspection SpellCheckingInspection
                result = "Auth token do not match";

            }
            else if (serviceResponse.getStatusCode() == 200)
            {

                try
                {

                    JSONObject serviceResponseObject = new JSONObject(serviceResponse.getResponse());

                    // Expects {"blogs":{"data":[...]},"categories":[...]}. A missing key or wrong
                    // type throws JSONException, which is caught below and leaves the result
                    // "false".
                    JSONArray blogsArray = serviceResponseObject.getJSONObject("blogs").getJSONArray("data");

                    // The task's own lists are filled here and copied to the fragment's lists
                    // only on success, so a JSONException partway through a loop leaves the
                    // fragment's lists untouched while the result stays "false".
                    mLoadedItems.clear();

                    for (int i = 0; i < blogsArray.length(); i++)
                    {

                        RSSItem rssItem = getBlogItem(blogsArray.getJSONObject(i));

                        mLoadedItems.add(rssItem);

                    }

                    // The body is parsed a second time here to reach the top-level categories
                    // array.
                    JSONArray categoriesArray = new JSONObject(serviceResponse.getResponse()).getJSONArray("categories");

                    mLoadedCategories.clear();

                    for (int i = 0; i < categoriesArray.length(); i++)
                    {

                        StoreCategoryEntity itemCategoryNew = new StoreCategoryEntity();

                        // For example, {"_id":{"filter":"Tech"},"count":4} becomes a category
                        // titled Tech with count 4.
                        itemCategoryNew.setTitle(categoriesArray.getJSONObject(i).getJSONObject("_id").getString("filter"));

                        itemCategoryNew.setCount(categoriesArray.getJSONObject(i).getInt("count"));

                        mLoadedCategories.add(itemCategoryNew);

                    }

                    // Reached only when both loops finish without an exception, so partial data
                    // never counts as success.
                    result = "true";

                }
                catch (JSONException e)
                {

                    e.printStackTrace();

                }

            }

            return result;

        }

        @Override
        protected void onPostExecute (String result)
        {

            mProgressBar.setVisibility(View.GONE);

            if (result.equalsIgnoreCase("true"))
            {

                // Replaces the contents in place on the UI thread. setupUI then builds a fresh
                // adapter over them.
                rssItems.clear();
                rssItems.addAll(mLoadedItems);
                mCategories.clear();
                mCategories.addAll(mLoadedCategories);

                setupUI();

            }
            else
            {

                // After detach getActivity() returns null, so the toast is only shown while the
                // fragment is attached.
                if (isAdded())
                {

                    Toast.makeText(BlogContainerFragment.this.getActivity(), getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();

                }

            }

        }

    }

    /**
     * Called on the UI thread from onActivityCreated and onPostExecute. If the fragment is not
     * attached, it sleeps that thread 100 ms and checks once more. If it is still detached, the
     * pager is left without an adapter and nothing here retries.
     */
    private void setupUI ()
    {

        if (isAdded())
        {

            BlogsPagerAdapter adapter = new BlogsPagerAdapter(getChildFragmentManager());

            mViewPager.setAdapter(adapter);

            // Must follow setAdapter, because the tabs are built from the adapter's page titles.
            tabs.setupWithViewPager(mViewPager);

        }
        else
        {

            try
            {

                Thread.sleep(100);

            }
            catch (InterruptedException e)
            {

                e.printStackTrace();

            }

            if (isAdded())
            {

                BlogsPagerAdapter adapter = new BlogsPagerAdapter(getChildFragmentManager());

                mViewPager.setAdapter(adapter);

                tabs.setupWithViewPager(mViewPager);

            }

        }

    }

    /**
     * Any of the five required keys missing makes getString throw, which aborts the whole load.
     * The cover flag defaults to false. Cover sizes are read only for cover items and default to
     * height 600 and width 400; for example, a cover with no sizes gets 600 by 400. The publish
     * date comes from createdDate.$date via Utility.stringToGalridexDate.
     */
    private RSSItem getBlogItem (JSONObject blogObject) throws JSONException
    {

        RSSItem rssItem = new RSSItem();

        JSONObject blogResourceObject = blogObject.getJSONObject("galridex:resource");

        rssItem.setId(blogObject.getString("_id"));
        rssItem.setAuthor(blogResourceObject.getString("galridex:author"));
        rssItem.setDescription(blogResourceObject.getString("galridex:text"));
        rssItem.setLink(blogResourceObject.getString("galridex:url"));
        rssItem.setTitle(blogResourceObject.getString("galridex:title"));
        rssItem.setCover(blogResourceObject.optBoolean("galridex:cover", false));

        if (rssItem.isCover())
        {

            rssItem.setImgHeight(blogResourceObject.optInt("galridex:coverHeight", 600));
            rssItem.setImgWidth(blogResourceObject.optInt("galridex:coverWidth", 400));

        }

        rssItem.setPubdate(Utility.stringToGalridexDate(blogObject.getJSONObject("createdDate").getString("$date")));

        return rssItem;

    }

    private class BlogsPagerAdapter extends FragmentPagerAdapter
    {

        public BlogsPagerAdapter (FragmentManager fm)
        {

            super(fm);

        }

        @Override
        public Fragment getItem (int position)
        {

            // Position 0 shows all posts and 1 shows categories. Every other position gets the
            // same post list with IS_FAV true, and BlogsListFragment then loads saved articles
            // from its database instead.
            switch (position)
            {

                case 0:
                    Fragment f1 = new BlogsListFragment();
                    Bundle args1 = new Bundle();
                    args1.putSerializable("BLOG_ITEM_LIST", rssItems);
                    args1.putBoolean("IS_FAV", false);
                    f1.setArguments(args1);
                    return f1;
                case 1:
                    Fragment f2 = new BlogsCategoryListFragment();
                    Bundle args2 = new Bundle();
                    args2.putSerializable("BLOG_CATEGORIES_LIST", mCategories);
                    f2.setArguments(args2);
                    return f2;
                default:
                    Fragment f3 = new BlogsListFragment();
                    Bundle args3 = new Bundle();
                    args3.putSerializable("BLOG_ITEM_LIST", rssItems);
                    args3.putBoolean("IS_FAV", true);
                    f3.setArguments(args3);
                    return f3;

            }

        }

        @Override
        public CharSequence getPageTitle (int position)
        {

            switch (position)
            {

                case 0:
                    return mActivity.getString(R.string.BLOGS_TAB);
                case 1:
                    return mActivity.getString(R.string.categories);
                default:
                    return mActivity.getString(R.string.saved);

            }

        }

        @Override
        public int getCount ()
        {

            // Must agree with the switches in getItem and getPageTitle, where every position from
            // 2 upward takes the default branch.
            return 3;

        }

    }

}
