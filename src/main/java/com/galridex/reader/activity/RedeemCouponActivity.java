/*
 * Lets the user enter an access code and redeem it with the server. The button checks for
 * non-empty text and a connection, disables itself, and calls applyCoupon. That method posts the
 * code on a background task to a v1 or v2 path, chosen by whether the session is a course
 * platform. The reply decides the dialog message and sets a success flag that the dialog's OK
 * button reads. On success, OK restarts the home screen in a fresh task on the right tab;
 * otherwise it only closes the dialog.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponActivity extends AppCompatActivity {
	
    EditText enterCouponEditText;
    Button mApplyCouponBtn;
    AlertDialog.Builder alertDialogBuilder;
    /**
     * Set on the background thread when the server accepts a code, and read and cleared on the
     * main thread in the dialog's OK handler.
     */
    private boolean isCoupanSuccessfull = false;
	private SessionUtility mPrefs;
	View  mCouponContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        
        mCouponContainer = findViewById(R.id.coupom_container);
        enterCouponEditText =(EditText)findViewById(R.id.redeemCoupanEditText);
        mApplyCouponBtn=(Button)findViewById(R.id.applyCouponButton);

        mPrefs = SessionUtility.getInstance(this);

        mApplyCouponBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {

                String coupancodeTxt = enterCouponEditText.getText().toString();

            	// Any non-empty text, even spaces, is sent. Empty input only shows a prompt toast.
            	if( coupancodeTxt.length() > 0 )
                {
                    if(Utility.isInternetConnected(RedeemCouponActivity.this))
                    {
                        // Stays disabled until onPostExecute enables it again, so repeated taps
                        // cannot start parallel requests.
                        mApplyCouponBtn.setEnabled(false);
                        applyCoupon(coupancodeTxt);
                    }
                    else
                    {
                        Toast.makeText(RedeemCouponActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(RedeemCouponActivity.this, getString(R.string.enter_access_code_msg), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop()
    {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void applyCoupon(final String coupon)
    {
        // res carries the dialog message from doInBackground to the return value; it stays empty
        // when no message can be read.
        new AsyncTask<Void, Void, String>() {
            String res = "";
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                mApplyCouponBtn.setPressed(true);
            }
            
            @Override
            protected String doInBackground(Void... params)
            {
                // If the request throws, resp keeps an empty body. new JSONObject("") then throws
                // a JSONException, so the dialog shows an empty message.
                ServiceResponse resp = new ServiceResponse("",Utility.NULL_STATUS_CODE);
                Map<String, String> keyValueMap = new HashMap<String, String>();
                String path="";
                if( mPrefs.isCoursePlatform() ){
                    path = "v2/coupans/code";
                }else {
                    path = "v1/coupans/code";
                }

                keyValueMap.put("code", coupon);
                try
                {
                    resp = ApiClient.doPostRequest(path, keyValueMap);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    JSONObject json = new JSONObject(resp.getResponse());
                    // Only the exact string "false" counts as a rejection. Any other value of
                    // "response" is taken as success, while a missing field throws and leaves res
                    // empty.
                    if ( json.getString("response").equals("false") )
                    {
                        // "error" is preferred over "message". If neither is present, res stays
                        // empty.
                        if (json.has("error"))
                        {
                            String error =json.getString("error");
                            res = error;
                        }
                        else if (json.has("message"))
                        {
                            String error =json.getString("message");
                            res = error;
                        }
                    }
                    else
                    {
                        res =  getString(R.string.access_code_success_msg);
                        isCoupanSuccessfull = true;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                return res;
            }
            
            @Override
            protected void onPostExecute(final String msg) {
                super.onPostExecute(msg);


                // Hides the soft keyboard from the focused view before the dialog appears.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // The input is cleared and the button is restored whatever the result, so the user
                // can try another code.
                enterCouponEditText.setText("");
                enterCouponEditText.setFocusable(true);
                mApplyCouponBtn.setPressed(false);
                mApplyCouponBtn.setEnabled(true);
                
                alertDialogBuilder = new AlertDialog.Builder(RedeemCouponActivity.this)
                .setTitle("")
                .setMessage( msg )
                .setCancelable(false)
                .setNeutralButton( RedeemCouponActivity.this.getString(R.string.ok) , new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (isCoupanSuccessfull) {

                                isCoupanSuccessfull = false;
                                Intent i = new Intent(RedeemCouponActivity.this, HomeScreenActivity.class);
                                // NEW_TASK together with CLEAR_TASK replaces the whole back stack
                                // with the home screen.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Goes to the "My Courses" tab when the organisation stores
                                // courses or the session is a course platform. Otherwise it uses
                                // the default library tab from Utility.
                                if (mPrefs.getBooleanFromOrgByTag("storeCourses") || mPrefs.isCoursePlatform()) {
                                    i.putExtra("GO_TO_TAB", "My Courses");
                                } else {
                                    i.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(RedeemCouponActivity.this));
                                }
                                dialog.dismiss();
                                RedeemCouponActivity.this.finish();
                                startActivity(i);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                // The dialog is skipped if the activity is already finishing, since a dialog needs
                // a live window to attach to.
                if (!isFinishing()) {
                    alertDialogBuilder.show();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, but no items are added to it.
        return true;
    }
}
