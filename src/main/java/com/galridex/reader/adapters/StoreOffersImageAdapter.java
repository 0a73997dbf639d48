/*
 * Pages through promotional offer banners that Utility.getStoreOffersImages reads from the
 * session. getItem builds one ImageFragment per JSON entry and passes its image path and target
 * URL as arguments. Each fragment loads its image from the organization domain in
 * onActivityCreated. On a tap, substring checks route the offer URL to a store list, a detail
 * screen, the Play Store or a web view. The array, context and page width are static, so the
 * latest constructor call sets them for every adapter and fragment.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOffersImageAdapter extends FragmentStatePagerAdapter {


	/**
	 * Static so the static nested ImageFragment can reach the context and data; each new adapter
	 * overwrites them.
	 */
	private static JSONArray offersArray;
	private static Context mContext;

	/**
	 * Fraction of the pager width each page takes, returned for every position; for example, 0.9
	 * shows most of one banner with part of the next visible.
	 */
	private static float width = 1.0f;

	public StoreOffersImageAdapter(FragmentManager fm,Context ctx,float pageWidth) {
		
		super(fm);
		mContext = ctx;
		width = pageWidth;
		SessionUtility mPrefs = SessionUtility.getInstance(ctx);
		offersArray = Utility.getStoreOffersImages(mPrefs);
	}

	public static class ImageFragment extends Fragment {

		private ImageView mImage;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view;
			view = inflater.inflate(R.layout.store_offers_item,container,false);

			mImage = (ImageView)view.findViewById(R.id.offer_image);

			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			Bundle args = getArguments();
			final String domain = getResources().getString(R.string.org_domain_name).trim();
			final String url = "https://" + domain + args.getString("IMAGE_URL");

			// Defaults to empty, so an entry without a url key produces a banner that ignores
			// taps.
			final String offerUrl = args.getString("OFFER_URL", "");

			// Loads through the static adapter context rather than the fragment's own.
			GlideApp.with(mContext).load(url).transition(DrawableTransitionOptions.withCrossFade()).into(mImage);

			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(offerUrl.isEmpty()) return;
					// Checks run top to bottom and the first match wins, so a URL containing
					// "/store/content/" goes to the list screen even if it also contains a
					// description path.
					if(offerUrl.contains("/store/content/")){
						// parseStoreUrl turns the content URL into the type, title, query, level,
						// sort and filter values that the list activity reads as extras;
						// HOME_ITEMS_JSON is sent empty.
						StoreHomeEntity homeItem = Utility.parseStoreUrl(offerUrl,domain);
						Intent i = new Intent(mContext, StoreEndLevelItemListActivity.class);
						i.putExtra("HOME_ITEMS_JSON","");
						i.putExtra("ITEMS_TYPE",homeItem.getType());
						i.putExtra("ITEMS_TITLE",homeItem.getTitle());
						i.putExtra("QUERY_DATA", homeItem.getQueryData());
						i.putExtra("ITEM_LEVEL",homeItem.getLevel());
						i.putExtra("SORT_BY",homeItem.getSortBy());
						i.putExtra("SORT_DIR",homeItem.getSortDir());
						i.putExtra("FILTER_LABEL", homeItem.getFilterLabel());

						startActivity(i);

					}

					else if(offerUrl.contains("/store/eBooks/description")){
						Intent bookDetailIntent = new Intent(mContext, StoreBookDetailActivity.class);
						// The detail screens receive the full offer URL as intent data rather than
						// as an extra.
						bookDetailIntent.setData(Uri.parse(offerUrl));
						startActivity(bookDetailIntent);
					}

					else if(offerUrl.contains("/store/assessments/description")){
						Intent assessmentDetailIntent = new Intent(mContext, StoreAssessmentDetailActivity.class);
						assessmentDetailIntent.setData(Uri.parse(offerUrl));
						startActivity(assessmentDetailIntent);
					}
					else if(offerUrl.contains("/store/packages/description")){
						Intent packageDetailIntent = new Intent(mContext, StorePackageDetailActivity.class);
						packageDetailIntent.setData(Uri.parse(offerUrl));
						startActivity(packageDetailIntent);
					}
					else if(offerUrl.contains("play.google.com")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl));
						startActivity(intent);
					}
					else{

						// Any other URL opens inside WebviewActivity through the URL extra.
						Intent i = new Intent(mContext,WebviewActivity.class);
						i.putExtra("URL", offerUrl);
						startActivity(i);
					}
				}
			});

		}
	}
	@Override
	public Fragment getItem(int position) {

		ImageFragment frag = new ImageFragment();
		JSONObject itemObj;

		Bundle args = new Bundle();
		// A bad entry leaves the arguments without keys; that fragment then gets a null image and an inert banner.
		try {
			// Position is used directly as the index into offersArray.
			itemObj = offersArray.getJSONObject(position);

			args.putString("IMAGE_URL", itemObj.getString("imageUrl"));
			args.putString("OFFER_URL",itemObj.getString("url"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		frag.setArguments(args);
		
		return frag;


	}

	@Override
	public float getPageWidth(int position) {
		return width;
	}

	@Override
	public int getCount() {

		// A null or empty array gives zero pages.
		if(offersArray != null && offersArray.length() > 0)
			return offersArray.length();	

		return 0;
	}
}
