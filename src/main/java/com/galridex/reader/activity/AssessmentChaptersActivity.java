/*
 * Loads the user's assessments for one subject, groups them by chapter name for a list, and opens
 * a detail screen for the tapped chapter. onCreate reads SUBJECT_NAME, binds the adapter to
 * ASSESSMENT_CHAPTERS_LIST and starts LoadAssessmentChapterListTask. The task fills
 * ASSESSMENT_LIST with one entity per assessment and ASSESSMENT_CHAPTERS_LIST with one entity per
 * distinct chapter name, merging goal titles and assessment ids as it goes. The click handler maps
 * a chapter's id list back to entities in ASSESSMENT_LIST and passes them, the chapter and the
 * subject name to AssessmentDetailActivity. The lists are shared between the background task and
 * the UI thread, and the progress dialog is shared between the task and onDestroy.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentChapterListAdapter;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentChaptersActivity extends AppCompatActivity {

    /**
     * Chapters appear in the order their names are first met in the response. The adapter is built
     * over this list.
     */
    private ArrayList<AssessmentChaptersEntity> ASSESSMENT_CHAPTERS_LIST = new ArrayList<AssessmentChaptersEntity>();
    /**
     * A flat list of every parsed assessment, used by the click handler to turn chapter ids back
     * into entities.
     */
    private ArrayList<AssessmentEntity> ASSESSMENT_LIST = new ArrayList<AssessmentEntity>();
    private ListView chapterListView;
    private AssessmentChapterListAdapter mAdapter;
    /**
     * Null means no dialog exists. onPreExecute creates one lazily, and onPostExecute resets it to
     * null after dismissing it.
     */
    private ProgressDialog progressDialog;
    private Activity mActivity;
    private String subjectName;

    private Toolbar mToolbar;

    private LoadAssessmentChapterListTask mLoadAssessmentChapterListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = null;
        ASSESSMENT_LIST.clear();
        ASSESSMENT_CHAPTERS_LIST.clear();
        mActivity = this;

        setContentView(R.layout.activity_assessment_chapters);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Used three ways: as the toolbar title, in the request path, and as an extra for the
        // detail screen.
        subjectName = getIntent().getStringExtra("SUBJECT_NAME");

        getSupportActionBar().setTitle(subjectName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        chapterListView = (ListView) findViewById(R.id.assessment_chapters_listview);
        mAdapter = new AssessmentChapterListAdapter(AssessmentChaptersActivity.this, ASSESSMENT_CHAPTERS_LIST);
        chapterListView.setAdapter(mAdapter);
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AssessmentChaptersEntity mChapterEntity =
                        (AssessmentChaptersEntity) chapterListView.getItemAtPosition(position);

                ArrayList<String> chapterAssessmentList = mChapterEntity.getAssessmentIdList();
                ArrayList<AssessmentEntity> assessmentList = new ArrayList<>();

                // The result follows the chapter's id order. Ids with no match in ASSESSMENT_LIST
                // are skipped, and break keeps only the first match. For example, ids [a, c]
                // against a list [a, b, c] yield [a, c].
                for (String id_assessment : chapterAssessmentList) {
                    for (AssessmentEntity assessmentEntity : ASSESSMENT_LIST) {
                        if (id_assessment.equals(assessmentEntity.getAssessmentId())) {
                            assessmentList.add(assessmentEntity);
                            break;
                        }
                    }
                }

                Intent intent = new Intent(mActivity, AssessmentDetailActivity.class);
                intent.putExtra("ASSESSMENT_CHAPTER_ENTITY", mChapterEntity);
                intent.putExtra("CHAPTER_ASSESSMENTS", assessmentList);
                intent.putExtra("SUBJECT_NAME", subjectName);
                startActivity(intent);
            }
        });

        // Loading starts only while the chapter list is empty.
        if (ASSESSMENT_CHAPTERS_LIST.size() == 0) {
            // Load assessments of the user
            mLoadAssessmentChapterListTask = new LoadAssessmentChapterListTask();
            mLoadAssessmentChapterListTask.execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Cancelling the task and dismissing the dialog here keeps the dialog from outliving the
        // activity's window.
        if (mLoadAssessmentChapterListTask != null) {
            mLoadAssessmentChapterListTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Loads the assessments of the subject and groups them by chapter,
     * showing a progress dialog while loading.
     */
    private class LoadAssessmentChapterListTask extends AsyncTask<Void, Void, ArrayList<AssessmentChaptersEntity>> {
        /**
         * Holds the raw response body so onPostExecute can tell an auth mismatch from other null
         * results. It stays "" when the request failed or returned a non-200 status.
         */
        String result = "";

        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");
            // Reuses an existing dialog and shows it only if it is not already showing, so a
            // repeated run does not stack dialogs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setMessage("Loading chapters list...");
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        /**
         * On success, returns ASSESSMENT_CHAPTERS_LIST itself. Returns null on an auth mismatch, a
         * non-200 status, or any parse error.
         */
        protected ArrayList<AssessmentChaptersEntity> doInBackground(Void... voids) {
            ArrayList<AssessmentChaptersEntity> mSubjectGoalResult = null;
            // If the request throws, this default status fails the 200 check below, and the method
            // returns null.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> formData = new HashMap<String, String>();

            try {
                // The one-argument URLEncoder.encode form-encodes with the platform default
                // charset, so "Earth Science" becomes "Earth+Science".
                response = ApiClient.doGetRequest("v1/users/assessments/subjects/"+
                        URLEncoder.encode(subjectName), formData, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                    if (result.trim().equals("Auth token do not match")) {
                        return mSubjectGoalResult;
                    } else {

                        JSONArray assessmentArray = new JSONArray(result);

                        // Both lists are cleared before parsing so that a repeated load does not
                        // duplicate entries.
                        ASSESSMENT_CHAPTERS_LIST.clear();
                        ASSESSMENT_LIST.clear();

                        for (int i = 0; i < assessmentArray.length(); i++) {
                            JSONObject chapterJSON = assessmentArray.getJSONObject(i);

                            AssessmentEntity assessmentEntity = new AssessmentEntity();
                            // getString throws when any of _id, attempted, title, totalQuestions
                            // or totalTime is missing, which aborts the whole load. The opt fields
                            // fall back to these defaults: showResult true, status "active", type
                            // "practice", and empty instructions and startTime.
                            assessmentEntity.setAssessmentId(chapterJSON.getString("_id"));
                            assessmentEntity.setIsAttempted(chapterJSON.getString("attempted"));
                            assessmentEntity.setTitle(chapterJSON.getString("title"));
                            assessmentEntity.setTotalQuestionCount(chapterJSON.getString("totalQuestions"));
                            assessmentEntity.setTotalTime(chapterJSON.getString("totalTime"));
                            assessmentEntity.setShowResult(chapterJSON.optBoolean("showResult",true));
                            assessmentEntity.setStatus(chapterJSON.optString("status", "active"));
			    assessmentEntity.setPreInstruction(chapterJSON.optString("preInstruction", "").trim());
                            assessmentEntity.setPostInstruction(chapterJSON.optString("postInstruction", "").trim());
                            assessmentEntity.setType(chapterJSON.optString("type", "practice").trim());
                            assessmentEntity.setStartTime(chapterJSON.optString("startTime", "").trim());
                            ASSESSMENT_LIST.add(assessmentEntity);

                            JSONArray chapterNameArray = new JSONArray();
                            // "chapter-names" may be either an array or a single object. A single
                            // object is wrapped in a one-element array so the loop below handles
                            // both forms. get throws if the key is absent.
                            if (chapterJSON.get("chapter-names") instanceof JSONArray) {
                                chapterNameArray = chapterJSON.getJSONArray("chapter-names");
                            } else {
                                chapterNameArray.put(chapterJSON.getJSONObject("chapter-names"));
                            }

                            for (int chapterIndex = 0; chapterIndex < chapterNameArray.length(); chapterIndex++) {

                                JSONObject objective = chapterNameArray.getJSONObject(chapterIndex).getJSONObject(
                                        "galridex:objectives");
                                String chapterName = chapterNameArray.getJSONObject(chapterIndex).getString(
                                        "galridex:chapter-name");
                                JSONArray goalArray;

                                // "galridex:objective" can likewise be a single string or an array.
                                // The later (String) casts expect every array element to be a
                                // string.
                                if (objective.get("galridex:objective") instanceof JSONArray) {
                                    goalArray = objective.getJSONArray("galridex:objective");
                                } else {
                                    goalArray = new JSONArray();
                                    goalArray.put(objective.getString("galridex:objective"));
                                }

                                // Chapters are keyed by name. The first chapter is created
                                // directly. After that, a linear scan looks for an existing entry,
                                // and because entries are only added when no match is found, each
                                // name appears at most once.
                                if (ASSESSMENT_CHAPTERS_LIST.size() > 0) {
                                    int chapterObjectivePosition = -1;
                                    for (int k = 0; k < ASSESSMENT_CHAPTERS_LIST.size(); k++) {
                                        if (ASSESSMENT_CHAPTERS_LIST.get(k).getChapterName().equals(chapterName)) {
                                            chapterObjectivePosition = k;
                                        }
                                    }
                                    if (chapterObjectivePosition != -1) {
                                        ArrayList<AssessmentGoalsEntity> chapterGoals = ASSESSMENT_CHAPTERS_LIST
                                                .get(chapterObjectivePosition).getGoalList();
                                        // Adds only goal titles the chapter does not already have,
                                        // and each new goal starts with completion "nan". For
                                        // example, assessment A in chapter X with goals [g1, g2],
                                        // followed by assessment B in X with [g2, g3], leaves X
                                        // with goals g1, g2, g3 and ids [A, B].
                                        for (int k = 0; k < goalArray.length(); k++) {
                                            String goalTitle = (String) goalArray.get(k);
                                            boolean isAdd = true;
                                            for (AssessmentGoalsEntity goalsEntity : chapterGoals) {
                                                if (goalsEntity.getGoalTitle().equals(goalTitle)) {
                                                    isAdd = false;
                                                    break;
                                                }
                                            }
                                            if (isAdd) {
                                                AssessmentGoalsEntity goalListEntity = new AssessmentGoalsEntity();
                                                goalListEntity.setGoalTitle(goalTitle);
                                                goalListEntity.setCompletePercentage("nan");
                                                chapterGoals.add(goalListEntity);
                                            }
                                        }
                                        ASSESSMENT_CHAPTERS_LIST.get(chapterObjectivePosition).setGoalList(chapterGoals);
                                        ArrayList<String> chapterAssessments = ASSESSMENT_CHAPTERS_LIST.get(
                                                chapterObjectivePosition).getAssessmentIdList();
                                        // Skips the id if the same assessment names this chapter
                                        // more than once, so the id list holds no duplicates.
                                        if (!chapterAssessments.contains(chapterJSON.getString("_id"))) {
                                            chapterAssessments.add(chapterJSON.getString("_id"));
                                        }
                                        ASSESSMENT_CHAPTERS_LIST.get(chapterObjectivePosition).setAssessmentIdList(
                                                chapterAssessments);
                                    } else {
                                        // New chapter name: its id list starts with this
                                        // assessment and its goals come from goalArray.
                                        AssessmentChaptersEntity chapterEntity = new AssessmentChaptersEntity();
                                        chapterEntity.setChapterName(chapterName);

                                        ArrayList<String> assessmentIdList = new ArrayList<String>();
                                        assessmentIdList.add(chapterJSON.getString("_id"));
                                        chapterEntity.setAssessmentIdList(assessmentIdList);

                                        ArrayList<AssessmentGoalsEntity> subjectGoalsList = new ArrayList<AssessmentGoalsEntity>();

                                        for (int k = 0; k < goalArray.length(); k++) {
                                            String goalTitle = (String) goalArray.get(k);
                                            AssessmentGoalsEntity goalEntity = new AssessmentGoalsEntity();
                                            goalEntity.setGoalTitle(goalTitle);
                                            goalEntity.setCompletePercentage("nan");
                                            subjectGoalsList.add(goalEntity);
                                        }

                                        chapterEntity.setGoalList(subjectGoalsList);
                                        ASSESSMENT_CHAPTERS_LIST.add(chapterEntity);
                                    }
                                } else {
                                    AssessmentChaptersEntity chapterEntity = new AssessmentChaptersEntity();

                                    chapterEntity.setChapterName(chapterName);

                                    ArrayList<String> assessmentIdList = new ArrayList<String>();
                                    assessmentIdList.add(chapterJSON.getString("_id"));
                                    chapterEntity.setAssessmentIdList(assessmentIdList);

                                    ArrayList<AssessmentGoalsEntity> subjectGoalsList = new ArrayList<AssessmentGoalsEntity>();

                                    for (int k = 0; k < goalArray.length(); k++) {
                                        String goalTitle = (String) goalArray.get(k);
                                        AssessmentGoalsEntity goalEntity = new AssessmentGoalsEntity();
                                        goalEntity.setGoalTitle(goalTitle);
                                        goalEntity.setCompletePercentage("nan");
                                        subjectGoalsList.add(goalEntity);
                                    }

                                    chapterEntity.setGoalList(subjectGoalsList);
                                    ASSESSMENT_CHAPTERS_LIST.add(chapterEntity);
                                }
                            }
                        }
                        // The field itself is returned, so updateEntries receives the same list
                        // object the adapter was built with.
                        return ASSESSMENT_CHAPTERS_LIST;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mSubjectGoalResult;
        }

        protected void onPostExecute(ArrayList<AssessmentChaptersEntity> mSubjectGoalResult) {

            // The dialog is dismissed and cleared only while showing. A dialog that is not showing
            // is kept for reuse by onPreExecute.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // Uses the stored body rather than the return value, because null is returned both for
            // an auth mismatch and for failures. On a mismatch it opens login and finishes this
            // screen.
            if (result.trim().equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
				AssessmentChaptersActivity.this.finish();
            } else {
                // A null result covers network failure, a non-200 status and parse errors, all of
                // which show the error toast.
                if (mSubjectGoalResult != null) {
                    mAdapter.updateEntries(mSubjectGoalResult);
                    // invalidateViews redraws the visible rows from the updated entries.
                    chapterListView.invalidateViews();
                } else {
                    Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating, so the options menu has no items.
        return true;
    }

}
