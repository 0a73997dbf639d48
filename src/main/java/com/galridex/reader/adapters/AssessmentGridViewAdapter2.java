/*
 * Lists a chapter's assessments as tiles and routes a tap by attempt state. An untried test goes
 * straight to AssessmentDetailActivity.openAssessment, so the adapter's context must be that
 * activity. An attempted one opens a dialog offering the report, the result card and, for any type
 * but live, another attempt. Each tap first stores the test's result flag, post-live status and
 * post-submit message in static fields, which the result-card task reads later. The card is
 * fetched in the background and shown in AssessmentOfflineAnalyticsActivity, or replaced by a
 * toast.
 */
package com.galridex.reader.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentOfflineAnalyticsActivity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The assessments of a chapter. A test not yet attempted opens through
 * AssessmentDetailActivity.openAssessment; an attempted one offers its report, its result card
 * (AssessmentOfflineAnalyticsActivity) and, for practice tests, another attempt.
 */
public class AssessmentGridViewAdapter2 extends RecyclerView.Adapter<AssessmentGridViewAdapter2.TileHolder> {

    /** Of the last opened test: whether its result may be shown, whether its live window is over. */
    public static boolean mIsShowResult = true;
    /**
     * True when the last tapped test's status is "postLive" in any case.
     */
    public static boolean mIsPostActive = false;
    /** The last opened test's message for a result that is not declared yet. */
    public static String mOnSubmitMessage = "";

    private final Context mContext;
    private ArrayList<AssessmentEntity> mList;

    public AssessmentGridViewAdapter2(Context context, ArrayList<AssessmentEntity> list) {
        mContext = context;
        mList = list;
    }

    @NonNull
    @Override
    public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TileHolder(LayoutInflater.from(mContext).inflate(R.layout.assessment_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TileHolder holder, int position) {
        final AssessmentEntity entity = mList.get(position);
        holder.mTitle.setText(entity.getTitle());
        holder.mInfo.setText(mContext.getString(R.string.assessment_tile_info, entity.getTotalQuestionCount(), entity.getTotalTime(), entity.getType()));
        holder.mStatus.setText(isAttempted(entity) ? mContext.getString(R.string.assessment_attempted_label) : entity.getStatus());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTileClick(entity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public void updateEntries(ArrayList<AssessmentEntity> list) {
        mList = list;
        notifyDataSetChanged();
    }

    private static boolean isAttempted(AssessmentEntity entity) {
        // Only the string "true" in any case counts; null or any other value means not attempted.
        return "true".equalsIgnoreCase(entity.getIsAttempted());
    }

    private void onTileClick(final AssessmentEntity entity) {
        // These statics are overwritten on every tap, so they describe only the last tapped test.
        // A null instruction becomes "".
        mIsShowResult = entity.isShowResult();
        mIsPostActive = "postLive".equalsIgnoreCase(entity.getStatus());
        mOnSubmitMessage = entity.getPostInstruction() != null ? entity.getPostInstruction() : "";
        if (!isAttempted(entity)) {
            ((AssessmentDetailActivity) mContext).openAssessment(entity, false, "");
            return;
        }
        // Any type other than "live", including null, is treated as practice and offers another
        // attempt.
        final boolean practice = !"live".equalsIgnoreCase(entity.getType());
        // The item index decides the action: 0 is the report, 1 the result card, and 2, present
        // only for practice tests, another attempt.
        String[] actions = practice ? new String[]{mContext.getString(R.string.view_report), mContext.getString(R.string.result_card_label),
                mContext.getString(R.string.attempt_again_label)}
                : new String[]{mContext.getString(R.string.view_report), mContext.getString(R.string.result_card_label)};
        new AlertDialog.Builder(mContext).setTitle(entity.getTitle()).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(mContext, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", entity.getAssessmentId());
                    intent.putExtra("ASSESSMENT_TITLE", entity.getTitle());
                    intent.putExtra("ASSESSMENT_TYPE", entity.getType());
                    intent.putExtra("INSTANT_REPORT", false);
                    // The message comes from the static field set by the tap.
                    intent.putExtra("POST_SUBMIT_MESSAGE", mOnSubmitMessage);
                    mContext.startActivity(intent);
                } else if (which == 1) {
                    new LoadResultCardTask(entity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ((AssessmentDetailActivity) mContext).openAssessment(entity, false, "");
                }
            }
        }).show();
    }

    /** Reads the latest attempt from the report and shows it on the result card. */
    private class LoadResultCardTask extends AsyncTask<Void, Void, AssessmentAnalyticsData> {
        private final AssessmentEntity mEntity;
        /**
         * Lets onPostExecute tell an undeclared result apart from a failed call, since both return
         * null.
         */
        private boolean mNotDeclared;

        LoadResultCardTask(AssessmentEntity entity) {
            mEntity = entity;
        }

        @Override
        protected AssessmentAnalyticsData doInBackground(Void... voids) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("assessmentId", mEntity.getAssessmentId());
                ServiceResponse response = ApiClient.doGetRequest("v1/assessments/" + mEntity.getAssessmentId() + "/users", params);
                if (response.getStatusCode() != 200) {
                    return null;
                }
                JSONObject report = new JSONObject(response.getResponse());
                // The live report is preferred. If neither report exists the lookup throws and the
                // user gets the error toast.
                report = report.has("liveReport") ? report.getJSONObject("liveReport") : report.getJSONObject("practiceReport");
                // The report holds no attempt while a live test's result is not declared.
                JSONArray attempts = report.getJSONArray("userAssessmentLevelReport");
                // An empty attempt list means the result is not declared yet.
                mNotDeclared = attempts.length() == 0;
                if (mNotDeclared) {
                    return null;
                }
                JSONObject attempt = attempts.getJSONObject(0);
                // Entry 0 is used. Marks are formatted with up to two decimals, e.g. 7.5 of 10
                // gives "7.5/10". totalTime is divided by 60000, e.g. 90000 gives "1.5".
                return new AssessmentAnalyticsData(mEntity.getAssessmentId(), mEntity.getTitle(),
                        attempt.optInt("correctQuestions"), attempt.optInt("incorrectQuestions"), attempt.optInt("skippedQuestions"),
                        new DecimalFormat("0.##").format(attempt.optDouble("marksObtained", 0)) + "/"
                                + new DecimalFormat("0.##").format(attempt.optDouble("assessmentTotalMarks", 0)),
                        new DecimalFormat("0.##").format(attempt.optDouble("totalTime", 0) / 60000));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AssessmentAnalyticsData data) {
            if (data == null) {
                // A failure shows the generic error. An undeclared result shows the stored
                // post-submit message, or the default notice when that message is empty.
                Toast.makeText(mContext, !mNotDeclared ? mContext.getString(R.string.error_message) : mOnSubmitMessage.length() > 0
                        ? mOnSubmitMessage : mContext.getString(R.string.test_result_not_declared_msg), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(mContext, AssessmentOfflineAnalyticsActivity.class);
            intent.putExtra(AssessmentOfflineAnalyticsActivity.ASSESSMENT_ANALYTICS_DATA_KEY, data);
            // The solution flag comes from this task's entity rather than the static field.
            intent.putExtra("IS_SHOW_SOLUTION", mEntity.isShowResult());
            mContext.startActivity(intent);
        }
    }

    static class TileHolder extends RecyclerView.ViewHolder {
        final TextView mTitle, mInfo, mStatus;

        TileHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.assessment_grid_title);
            mInfo = itemView.findViewById(R.id.assessment_grid_info);
            mStatus = itemView.findViewById(R.id.assessment_grid_status);
        }
    }
}
