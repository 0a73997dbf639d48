/*
 * Shows one chapter's assessments and learning goals in two RecyclerViews, both filled from intent
 * extras, and fills in each goal's completion percentage from the server. A background task asks
 * for a report for each goal in turn, stores a rounded percentage on that goal's entity, then
 * refreshes the goals adapter on the main thread. A progress dialog held in a field is shared
 * between task runs. The static mRecentlyTakenAssessmentId lets other code flag an assessment;
 * when this screen restarts and that id belongs to its list, the goal data is fetched again. Any
 * running task is cancelled on destroy.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentDetailActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    private String mChapterName = "";
    private String mSubjectName = "";

    /**
     * Kept so that a running goal load can be cancelled before a new one replaces it, and again in
     * onDestroy.
     */
    private LoadGoalCompleteData mLoadGoalCompleteData = null;

    RecyclerView goalsGridView;
    RecyclerView assessmentGridView;

    private GridLayoutManager mGridLayoutManager;

    private LoadAssessmentTask mLoadAssessmentTask = null;

    /**
     * Shared by every LoadGoalCompleteData run: created lazily in onPreExecute and set back to
     * null after it is dismissed, so the next run builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private Activity mActivity;

    /**
     * Static, so it outlives this instance; onRestart clears it only when the id matches an
     * assessment in this chapter's list, and leaves it set otherwise.
     */
    public static String mRecentlyTakenAssessmentId = "";

    ArrayList<AssessmentEntity> mCurrentAssessmentList = new ArrayList<AssessmentEntity>();

    ArrayList<AssessmentGoalsEntity> mGoalsList;

    AssessmentGoalsGridViewAdapter2 mAssessmentGoalsGridViewAdapter;
    AssessmentGridViewAdapter2 mAssessmentGridViewAdapter;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        progressDialog = null;
        setContentView(R.layout.activity_assessment_detail);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        mSubjectName = intent.getStringExtra("SUBJECT_NAME");
        mCurrentAssessmentList = (ArrayList<AssessmentEntity>) getIntent().getSerializableExtra("CHAPTER_ASSESSMENTS");

        // The chapter entity supplies both the goal list and the toolbar title; if the extra is
        // absent, the next line throws a NullPointerException.
        AssessmentChaptersEntity AssessmentChaptersEntity = (AssessmentChaptersEntity) getIntent().getSerializableExtra("ASSESSMENT_CHAPTER_ENTITY");

        mGoalsList = AssessmentChaptersEntity.getGoalList();

        mChapterName = AssessmentChaptersEntity.getChapterName();

        // The load starts before the adapters are built, which is safe because the task touches
        // mAssessmentGoalsGridViewAdapter only in onPostExecute, and that is posted to the main
        // thread after onCreate returns.
        mLoadGoalCompleteData = new LoadGoalCompleteData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLoadGoalCompleteData.execute();

        }

        getSupportActionBar().setTitle(mChapterName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        goalsGridView = (RecyclerView) findViewById(R.id.assessments_goals_gridview);
        assessmentGridView = (RecyclerView) findViewById(R.id.assessment_detail_gridview);

        goalsGridView.setNestedScrollingEnabled(false);
        assessmentGridView.setNestedScrollingEnabled(false);

        mAssessmentGoalsGridViewAdapter = new AssessmentGoalsGridViewAdapter2(AssessmentDetailActivity.this, mGoalsList);

        goalsGridView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        mAssessmentGridViewAdapter = new AssessmentGridViewAdapter2(AssessmentDetailActivity.this, mCurrentAssessmentList);
        // The column count comes from an integer resource, so it can change with the
        // configuration; onConfigurationChanged reads it again.
        mGridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns));
        assessmentGridView.setLayoutManager(mGridLayoutManager);

        goalsGridView.setAdapter(mAssessmentGoalsGridViewAdapter);

        assessmentGridView.setAdapter(mAssessmentGridViewAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public void onRestart(){
        super.onRestart();

        // When an assessment id was flagged and belongs to this chapter, the id is cleared, the
        // assessment grid is redrawn and the goal percentages are fetched again; a flagged id from
        // another chapter is left for whichever screen owns it.
        if ( mRecentlyTakenAssessmentId.length() > 0 ){
            boolean isAssessmentValid = false;
            Iterator<AssessmentEntity> iterator = mCurrentAssessmentList.iterator();
            while(iterator.hasNext()){
                AssessmentEntity entity = iterator.next();
                if ( mRecentlyTakenAssessmentId.equals(entity.getAssessmentId())){
                    mRecentlyTakenAssessmentId = "";
                    isAssessmentValid  = true;
                    break;
                }
            }

            if ( isAssessmentValid){
                mAssessmentGridViewAdapter.updateEntries(mCurrentAssessmentList);
                // Cancelling first stops an older run from finishing after the new one and
                // overwriting the goals adapter with stale data.
                if (mLoadGoalCompleteData != null)
                    mLoadGoalCompleteData.cancel(true);
                mLoadGoalCompleteData = new LoadGoalCompleteData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLoadGoalCompleteData.execute();

                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Builds a new GridLayoutManager rather than changing the span count, so the grid picks up
        // the column count for the new configuration.
        mGridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns));
        assessmentGridView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mCurrentAssessmentList = null;
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) means AsyncTask calls onCancelled instead of onPostExecute, so neither task
        // updates views or starts activities after the screen is gone.
        mCurrentAssessmentList = null;
        if (mLoadGoalCompleteData != null)
            mLoadGoalCompleteData.cancel(true);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (mLoadAssessmentTask != null)
             mLoadAssessmentTask.cancel(true);
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void openAssessment(AssessmentEntity nextAssessment, boolean isSheetPractice, String mode) {
        // Entry point for other code that opens an assessment; the call starts a new
        // LoadAssessmentTask each time and keeps only the latest one for cancellation in
        // onDestroy.
        mLoadAssessmentTask = new LoadAssessmentTask(AssessmentDetailActivity.this, nextAssessment.title, nextAssessment.assessmentId, isSheetPractice, mode);
        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadGoalCompleteData extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the raw body of the last response read, so onPostExecute can tell an auth failure
         * apart from other failures.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setMessage("Loading Assessments...");
            if (!progressDialog.isShowing())
                progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... args) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Boolean resultFlag = false;
            Map<String, String> params = new HashMap<String, String>();
            // Goals are requested one after another with the same map, cleared each time, so only
            // that goal's name differs between requests.
            for ( AssessmentGoalsEntity assessmentGoalsEntity : mGoalsList) {
                String goalName = assessmentGoalsEntity.getGoalTitle();
                params.clear();
                params.put("subjectName", mSubjectName);
                params.put("chapterName", mChapterName);
                params.put("goalName", goalName);
                try {
                    response = ApiClient.doGetRequest("/assessments/goalName/report", params, true);
                    if (response.getStatusCode() == 200) {
                        result = response.getResponse();
                        if (result.trim().equals("Auth token do not match")) {
                            return false;
                        }
                        JSONObject jsonObject1 = new JSONObject(result);
                        JSONArray jsonArray = jsonObject1.getJSONArray("data");
                        // An empty data array leaves the goal's percentage as it was, but the
                        // request still counts as a success.
                        if (jsonArray.length() > 0) {
                            JSONObject jObjectData = jsonArray.getJSONObject(0);
                            double completePercentage = 0;
                            if ( jObjectData.has("totalMarks") ) {
                                // For example, 12 marks obtained out of totalMarks 20 gives 12 *
                                // 100 / 20 = 60.0; without totalMarks, 10 questions give 30 total
                                // marks and 12 * 100 / 30 = 40.0.
                                completePercentage = (jObjectData.getDouble("marksObtained") * 100.0) / jObjectData.getDouble("totalMarks");
                            }else{
                                // Without total marks, each question counts for 3 marks
                                double totalMarks = jObjectData.getDouble("totalQuestions") * 3.0;
                                completePercentage = (jObjectData.getDouble("marksObtained") * 100.0) / totalMarks;
                            }
                            // Negative scores are clamped to 0.0; others are rounded to a whole
                            // number but kept as a double, so 66.67 becomes 67.0 and the entity
                            // receives the string "67.0".
                            if ( completePercentage < 0.0){
                                completePercentage = 0.0;
                            }else{
                                completePercentage = (int) Math.round(completePercentage);
                            }
                            assessmentGoalsEntity.setCompletePercentage(""+completePercentage);
                        }
                        resultFlag = true;
                    } else {
                        // The first non-200 status, auth mismatch or exception ends the whole
                        // loop; goals already processed keep their new values, but the adapter is
                        // not refreshed because false is returned.
                        return false;
                    }
                } catch (Exception e) {
                    resultFlag = false;
                    e.printStackTrace();
                    return false;
                }
            }
            // With an empty goal list the loop never runs, so this returns false and the error
            // toast is shown.
            return resultFlag;
        }

        @Override
        protected void onPostExecute(Boolean resultFlag) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The auth text is checked before the flag because that path also returns false; here
            // the user is sent to login and this screen is closed instead of seeing the error
            // toast.
            if (result.trim().equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                finish();
            } else if (resultFlag) {
                mAssessmentGoalsGridViewAdapter.updateEntries(mGoalsList);
            } else {
                Toast.makeText(mActivity, (String) getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

}
