/*
 * Shows one assignment item of a course and lets a learner submit a written answer. onCreate reads
 * the course, item, sample flag and position from the intent, sets up the prev and next labels,
 * and starts an AssignmentTask with no answer to load the item. The submit button starts another
 * AssignmentTask carrying the trimmed answer. Both kinds of task share onPostExecute: on load it
 * fills the instructions, on submit it raises the contents refresh flag, and in both cases it
 * shows any submission in the reply. isSubmitted, set from that submission, is sent along when the
 * user moves to a neighbouring item.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A course's assignment item: shows its instructions and the learner's earlier submission, takes
 * a written answer and submits it. Like the other item players it moves to the next or previous
 * item through the OPEN_COURSE_ITEM broadcast and asks the contents to reload once submitted.
 */
public class CourseAssignmentActivity extends AppCompatActivity {

    /**
     * Ids from the COURSE_ID and ITEM_ID extras; they build the request paths and become the
     * broadcast's current item.
     */
    private String mCourseId;
    private String mItemId;
    private boolean isSample;
    /**
     * Becomes true once a reply carries a submission, and is passed as ENABLE_NEXT_ITEM when the
     * user leaves through prev or next.
     */
    private boolean isSubmitted;
    private TextView mInstructions;
    private TextView mStatus;
    private EditText mAnswer;
    private Button mSubmitButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assignment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(intent.getStringExtra("TITLE"));
        }
        mInstructions = findViewById(R.id.assignment_instructions);
        mStatus = findViewById(R.id.assignment_status);
        mAnswer = findViewById(R.id.assignment_answer);
        mSubmitButton = findViewById(R.id.assignment_submit_button);
        mProgressBar = findViewById(R.id.assignment_progress_bar);
        View prev = findViewById(R.id.prev_item_label);
        View next = findViewById(R.id.next_item_label);
        String index = intent.getStringExtra("INDEX");
        // INDEX "first" hides the previous link and "last" hides the next one, each together with
        // the separator. Any other value, including a missing extra, leaves both links shown.
        if ("first".equals(index)) {
            prev.setVisibility(View.GONE);
            findViewById(R.id.view_seperator).setVisibility(View.GONE);
        } else if ("last".equals(index)) {
            next.setVisibility(View.GONE);
            findViewById(R.id.view_seperator).setVisibility(View.GONE);
        }
        prev.setOnClickListener(v -> openCourseItem("prev"));
        next.setOnClickListener(v -> openCourseItem("next"));
        // A sample preview shows the assignment; only a learner of the course submits it.
        mSubmitButton.setVisibility(isSample ? View.GONE : View.VISIBLE);
        mAnswer.setVisibility(isSample ? View.GONE : View.VISIBLE);
        mSubmitButton.setOnClickListener(v -> {
            // The answer is trimmed, so an answer of only spaces counts as empty and is not sent.
            String answer = mAnswer.getText().toString().trim();
            if (answer.isEmpty()) {
                Toast.makeText(this, getString(R.string.assignment_empty_answer_alert), Toast.LENGTH_SHORT).show();
            } else {
                new AssignmentTask(answer).execute();
            }
        });
        // The first load passes a null answer, which the task treats as a fetch rather than a
        // submit.
        new AssignmentTask(null).execute();
    }

    /**
     * Asks the listener of OPEN_COURSE_ITEM to open the item before or after this one ("prev" or
     * "next"), then closes this screen so only the newly opened item stays on top.
     */
    private void openCourseItem(String action) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", mItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", isSubmitted);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null submission means the learner has not submitted yet; the answer field, status line and
     * isSubmitted then stay as they were.
     */
    private void showSubmission(JSONObject submission) {
        if (submission == null) {
            return;
        }
        isSubmitted = true;
        mAnswer.setText(submission.optString("data"));
        mStatus.setText(getString(R.string.assignment_submitted_on,
                Utility.getDateFromTimeInMillies(submission.optLong("submittedDate"), "dd MMM yyyy, HH:mm")));
        mStatus.setVisibility(View.VISIBLE);
    }

    /** Loads the assignment (answer null) or submits the answer. */
    private class AssignmentTask extends AsyncTask<Void, Void, ServiceResponse> {

        private final String mData;

        AssignmentTask(String data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            // The button stays disabled until the reply arrives, so a second tap can't send the
            // answer twice.
            mSubmitButton.setEnabled(false);
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            // Null here is kept apart from a failed response, so onPostExecute can show the
            // no-connection message instead of the generic error.
            if (!Utility.isInternetConnected(CourseAssignmentActivity.this)) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            try {
                if (mData != null) {
                    params.put("data", mData);
                    return ApiClient.doPostRequest("courses/" + mCourseId + "/assignments/" + mItemId + "/submit", params);
                }
                // Samples load from the preview path and pass false as the last argument; learners
                // use the v1 path with true. For course c1 and item a7 the learner path is
                // "v1/courses/c1/assignments/a7/get".
                return ApiClient.doGetRequest((isSample ? "preview/courses/" : "v1/courses/") + mCourseId + "/assignments/" + mItemId + "/get", params, !isSample);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                // A network or state failure becomes an empty response with the null status code,
                // which onPostExecute then rejects as a non-200 status.
                return new ServiceResponse("", Utility.NULL_STATUS_CODE);
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            mProgressBar.setVisibility(View.GONE);
            mSubmitButton.setEnabled(true);
            if (response == null) {
                Toast.makeText(CourseAssignmentActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            // A mismatched auth token is detected from the body text before any status check; it
            // sends the user to log in and closes this item.
            if (response.getResponse().equals("Auth token do not match")) {
                Utility.startLoginActivity(CourseAssignmentActivity.this);
                finish();
                return;
            }
            try {
                // A non-200 status is turned into a JSONException so it goes through the same
                // catch and toast as a malformed body.
                if (response.getStatusCode() != 200) {
                    throw new JSONException("status " + response.getStatusCode());
                }
                JSONObject body = new JSONObject(response.getResponse());
                if (mData == null) {
                    // The instructions are HTML held in the "galridex:content" field of
                    // "galridex:resource". A reply without the resource object throws, and the
                    // error toast is shown.
                    mInstructions.setText(Html.fromHtml(body.getJSONObject("galridex:resource").optString("galridex:content")));
                } else {
                    // Raised only after a successful submit, to mark the course contents for
                    // reload.
                    CourseTocActivity.sRefreshItemFlag = true;
                    Toast.makeText(CourseAssignmentActivity.this, getString(R.string.assignment_submitted_msg), Toast.LENGTH_SHORT).show();
                }
                // Runs after both load and submit, so the answer field and the submitted date show
                // the server's copy of the submission.
                showSubmission(body.optJSONObject("submission"));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(CourseAssignmentActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
