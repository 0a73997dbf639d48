/*
 * Builds the account screen from stored session data. Name, phone and email are each shown or
 * hidden depending on whether the stored value is empty, and the avatar is loaded with Glide. Each
 * account row opens its own activity, and tapping the avatar swaps the host's content for a zoomed
 * profile view. When the session has a wallet, a background task fetches the newest wallet
 * transaction and shows its balance; otherwise the wallet row and its separator are hidden.
 * onResume re-reads the text fields, so changes made on other screens appear when the user
 * returns.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.MyWalletTransactionsActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment{

	public static final String TAG = "ProfileActivity";
	public ProgressDialog progressDialog;
	SessionUtility session;
	TextView mProfileName,mProfileEmail,mProfilePhone, mWalletBalanceTextView, mWishListTextView;
	private ImageView mProfileImage;
	ApplicationLevel mApp;
	/**
	 * Holds the last wallet balance read. LoadTransactionsTask writes it on its background thread,
	 * and onPostExecute reads it on the main thread. It stays 0 if no fetch succeeds.
	 */
	private long mCredits = 0;
	private LoadTransactionsTask mLoadTransactionsTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_fragment, container, false);
		
		mApp = ApplicationLevel.getInstance();
		mProfileImage = (ImageView) view.findViewById(R.id.my_profile_pic);
		mProfileName = (TextView)view.findViewById(R.id.my_profile_name);
		mProfileEmail = (TextView)view.findViewById(R.id.my_profile_email);
		mProfilePhone = (TextView)view.findViewById(R.id.my_profile_phone);
   		mWalletBalanceTextView = (TextView)view.findViewById(R.id.my_wallet_balance);
      mWishListTextView = (TextView) view.findViewById(R.id.wishlist_textview);
		LinearLayout profileAccountView = (LinearLayout)view.findViewById(R.id.my_wallet_view);
		LinearLayout changePasswordView = (LinearLayout)view.findViewById(R.id.profile_change_password_view);
		LinearLayout redeemCouponView = (LinearLayout)view.findViewById(R.id.redeem_coupon_view);
	   LinearLayout purchaseHistoryView = (LinearLayout) view.findViewById(R.id.purchase_history_view);
    	LinearLayout mWishListContainer = (LinearLayout)view.findViewById(R.id.wishlist_container);
		
		session = SessionUtility.getInstance(getActivity());
		// An empty session value hides the matching view instead of showing a blank line.
		if(session.getUserInfoByStringKey("fname").length()>0)
			mProfileName.setText(session.getUserInfoByStringKey("fname"));
		else mProfileName.setVisibility(View.GONE);
		if(session.getUserInfoByStringKey("phone").length()>0)
			mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
		else
			mProfilePhone.setVisibility(View.GONE);
		
		if(session.getUseremailWithoutAlias().length()>0)
			mProfileEmail.setText(session.getUseremailWithoutAlias());
		else
			mProfileEmail.setVisibility(View.GONE);
		
		// The session's profile picture version is part of the URL. A new version therefore gives
		// Glide a new cache key, so a fresh image is loaded.
		String profilePicURL = "https://portal.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb?&v=" +
				session.getUserInfoByStringKey("profilePicVersion");
			// The image is circle-cropped and cross-faded in. The bundled avatar drawable is shown
			// when loading fails.
			GlideApp.with(this)
					.load(profilePicURL)
					.apply(RequestOptions.circleCropTransform())
					.transition(DrawableTransitionOptions.withCrossFade())
					.error(R.drawable.avatar)
					.into(mProfileImage);
		
		redeemCouponView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), RedeemCouponActivity.class);
				startActivity(intent);
			}
		});

		profileAccountView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent myWalletIntent = new Intent(getActivity(), 
						MyWalletTransactionsActivity.class);
				getActivity().startActivity(myWalletIntent);
			}
		});

		changePasswordView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent settingsIntent = new Intent(getActivity(), 
						ChangePasswordActivity.class);
                getActivity().startActivity(settingsIntent);
			}
		});

      purchaseHistoryView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent purchaseHistoryIntent = new Intent(getActivity(),
                  PurchaseHistoryActivity.class);
            getActivity().startActivity(purchaseHistoryIntent);
         }
      });

      mWishListContainer.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent wishListIntent = new Intent(getActivity(),
                  MyWishListActivity.class);
            getActivity().startActivity(wishListIntent);
         }
      });

		mProfileImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replaces whatever the host's content_frame container holds, so the host layout
				// must provide that id.
				Fragment fragment = new ProfileZoomFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.content_frame, fragment);
				ft.commit();
				getActivity().setTitle("Edit Profile");
			}
		});

   		if (session.isWallet()) {
   			// A task left from an earlier view is cancelled first, so only one balance request
   			// runs at a time.
   			if (mLoadTransactionsTask != null) {
   				mLoadTransactionsTask.cancel(true);
   			}
   			mLoadTransactionsTask = new LoadTransactionsTask();
   			// Runs on the thread pool rather than the serial executor, so it does not wait behind
   			// other AsyncTasks.
   			mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
   			// hide the wallet section
			profileAccountView.setVisibility(View.GONE);
			view.findViewById(R.id.wallet_seperator).setVisibility(View.GONE);
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the text is refreshed here. A view hidden in onCreateView because its value was
		// empty stays hidden.
		mProfileName.setText(session.getUserInfoByStringKey("fname"));
		mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
		mProfileEmail.setText(session.getUseremailWithoutAlias());
	}
	
	/**
	 * Fetches the newest wallet transaction and stores its balance in mCredits for the wallet
	 * label.
	 */
	public class LoadTransactionsTask extends AsyncTask<Void, String, String> {
		
		@Override
		protected String doInBackground(Void... arg0) {
			
			 // Starts with the null status code. A request that throws therefore fails the 200
			 // check and nothing is parsed.
			 ServiceResponse response = new ServiceResponse(
			 "",Utility.NULL_STATUS_CODE);
			Map<String, String> params = new HashMap<String, String>();
			// A limit of 1 with skip 0 asks only for the newest transaction, which carries the
			// current balance.
			params.put("limit", "1");
			params.put("skip", "0");
	
			try {
				response = ApiClient.doGetRequest("users/wallet/transactions/get", params);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (response.getStatusCode() == 200) {
				try {
					JSONObject obj = new JSONObject(response.getResponse());
					JSONArray data = obj.getJSONArray("data");
					// An empty data array throws JSONException here. The exception is caught, and
					// mCredits keeps its earlier value.
					JSONObject transaction = data.getJSONObject(0);
					mCredits = transaction.optLong("balance", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Always returns "true", so the label is shown even after a failed request, using the
			// previous mCredits value (0 on first load).
			return "true";
		}
		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// The fragment may have been detached while the request ran, and getString needs an
			// attached fragment.
			if (getActivity() == null) {
				return;
			}
			if (response.equals("true")) {
				// The balance fills the label's format argument; for example, a balance of 150 is
				// inserted into my_credits_label.
				mWalletBalanceTextView.setText(getString(R.string.my_credits_label, mCredits));
				mWalletBalanceTextView.setVisibility(View.VISIBLE);
			}
			
		}
	}
}
