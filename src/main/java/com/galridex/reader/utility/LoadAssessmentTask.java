/*
 * Loads one assessment for the player, either as a new attempt or as a review of a past attempt,
 * from the server or from a downloaded course package. onPreExecute shows a blocking dialog.
 * doInBackground fetches the JSON, turns it into QuestionEntity objects through
 * parseAssessmentResponse and addQuestionToQuestionList, and returns a status word. onPostExecute
 * uses that word to choose a login screen, a message dialog, an error toast or
 * AssessmentPlayerActivity2. The fields carry state between the background step and the UI step;
 * in review mode they also hold each question's remark and option colours, taken from the user's
 * report.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result works as a status code. doInBackground returns "true", "no_data", "preLive",
 * "postLive", "postLiveCourse", a status string from the server, or the trimmed auth-mismatch
 * body, and onPostExecute switches on it.
 */
public class LoadAssessmentTask extends AsyncTask<Void, String, String> {
    private Context context;
    /**
     * A caller may set this before execute. onPreExecute then reuses that dialog and only changes
     * its message, and onPostExecute dismisses it and clears the reference.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the object that contains "galridex:resource". In review mode it is the "assessment"
     * object from the report response; otherwise it is the whole fetched or decrypted document. It
     * is passed unchanged to the data manager for the player.
     */
    private JSONObject assessmentResource;
    private String assessmentTitle;
    private String assessmentId;
    private boolean mSolutionMode;
    /**
     * The remaining time in milliseconds once parseAssessmentResponse has run. It stays 0 when the
     * assessment has no galridex:totaltime.
     */
    private long assessmentTime = 0;
    private int minimumSubmitTime;
    /**
     * Time already spent in an incomplete earlier attempt, read from incompleteAttempt.totalTime.
     * It is subtracted from the time allowed only for assessments that are not live.
     */
    private long previousAttemptTime = 0;
    /**
     * Set at the start of parsing. It is still null when parsing never ran, and onPostExecute then
     * uses the current time as the start.
     */
    private Date startDate2;
    private String assessmentInstruction = "";
    /**
     * Maps each language key to its encoding, with "def" as the base language. Because this is a
     * LinkedHashMap, "def" keeps the first position after it is first inserted.
     * addQuestionToQuestionList relies on that: it builds the entities under "def" before any
     * other language adds text to them.
     */
    private LinkedHashMap<String, String> mKeyEncodingMap = new LinkedHashMap<String, String>();
    private ArrayList<QuestionEntity> questionsList = new ArrayList<QuestionEntity>();
    /**
     * Objective names in chapter order. They decide the question order when questions are grouped
     * by topic.
     */
    private ArrayList<String> objectives = new ArrayList<String>();
    /**
     * The text that showResultMessage shows for the preLive and postLive results.
     */
    private String mStatusMessage = "";
    private String assessmentType = "";
    private boolean instantReport = false;
    private String postSubmitMessage = "";
    String keyType = ""; // "practiceReport" or "liveReport"
    /**
     * Maps a questionId to its answer object. While it is null, questions are built without
     * correct options, solutions or bonus flags.
     */
    private JSONObject answeresJsonObject;
    private boolean closeParentFlag = false;
    private boolean isCourseQuiz = false;
    private boolean isCourseDownloaded = false;
    private String mCourseType = "";
    private String mCourseId = "";
    private String mCourseTocItemIndex = "";
    /**
     * Copied from galridex:arrangeQuestionsByTopic (default true). When true, questions are sorted
     * by sequence first and then grouped by objective.
     */
    private boolean arrangeBySequenceFlag = true;
    private boolean isControlledFlow;
    /**
     * The fresh instance is taken when this task is constructed, not when it runs. onPostExecute
     * fills it and the player reads it.
     */
    private AssessmentDataManager mDataManager = AssessmentDataManager.getFreshInstance();
    private CourseDecryptManager mCourseDecryptManager;

    /**
     * Constructor for an assessment outside a course. An empty keyType lets the review branch of
     * doInBackground pick the report key from the response.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId, boolean solutionFlag, String keyType) {
        this.context          = context;
        this.assessmentTitle  = assessmentTitle;
        this.assessmentId     = assessmentId;
        this.mSolutionMode    = solutionFlag;
        this.keyType          = keyType;
        questionsList.clear();
        // Turns off every StrictMode thread-policy check on the thread that builds this task. The
        // change lasts beyond this task.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Constructor for a quiz inside a course. It marks the task as a course quiz and leaves
     * keyType empty, so in review mode the report key always comes from the response.
     */
    public LoadAssessmentTask(final Context context, String assessmentTitle, String assessmentId, String courseId, String courseType, boolean solutionFlag, boolean isCourseDownloaded, boolean closeParentFlag, boolean isControlledFlow, String tocItemIndex) {
        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        this.mSolutionMode = solutionFlag;
        this.isCourseQuiz = true;
        this.mCourseId = courseId;
        this.mCourseType = courseType;
        this.isCourseDownloaded = isCourseDownloaded;
        this.closeParentFlag = closeParentFlag;
        this.isControlledFlow = isControlledFlow;
        this.mCourseTocItemIndex = tocItemIndex;
        questionsList.clear();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog can't be cancelled by the back button or by touching outside it, so it stays
        // up until onPostExecute dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(context.getString(R.string.loading2, assessmentTitle));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    @Override
    protected String doInBackground(Void... voids) {
        // Starts with Utility.NULL_STATUS_CODE. Every path that reaches the status check near the
        // end replaces it with a real fetch first, because the review branch and the offline
        // branches all return earlier.
        ServiceResponse assesmentResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        Map<String, Object> params = new HashMap<>();

        // Review branch. It returns from every path, so it never reaches the status handling
        // below.
        if (this.mSolutionMode) {
            if (isCourseQuiz) {
                params.put("courseId", mCourseId);
            }
            try {
                // Fetches the user's report together with the assessment. For a course quiz the
                // courseId parameter is added first.
                assesmentResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/users", params, true);
                JSONObject obj = new JSONObject(assesmentResponse.getResponse());
                assessmentResource = obj.getJSONObject("assessment");
                // Indexes the answers by questionId so that addQuestionToQuestionList can attach
                // the correct options and solution to each question it builds.
                JSONArray answerArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
                answeresJsonObject = new JSONObject();
                for (int i = 0; i < answerArray.length(); i++) {
                    JSONObject ansobj = answerArray.getJSONObject(i);
                    answeresJsonObject.put(ansobj.getString("questionId"), ansobj);
                }

                // When keyType is empty, "liveReport" is used if the response has that key;
                // otherwise "practiceReport" is used. The key chooses which report section the
                // remarks are read from.
                if (this.keyType.length() == 0) {
                    JSONObject objj = new JSONObject(assesmentResponse.getResponse());
                    if (objj.has("liveReport")) {
                        this.keyType = "liveReport";
                    } else {
                        this.keyType = "practiceReport";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return "no_data";
            }

            // Parsing must run before the remark loop, because the loop walks questionsList, which
            // parsing fills.
            parseAssessmentResponse();

            // If anything in this block throws, the remaining questions get no remark or colour,
            // but the result is still "true" and the player opens.
            try {
                //get correct ids
                JSONArray correctQuestionObjectIdsArray = new JSONObject(assesmentResponse.getResponse()).getJSONObject(this.keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("correctQuestionIds");

                //get incorrect ids
                JSONArray inCorrectQuestionObjectIdsArray = new JSONObject(assesmentResponse.getResponse()).getJSONObject(this.keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("incorrectQuestionIds");

                JSONObject userAttemptedQuestionIdsMap;
                // userSelectedOptions may arrive as an array or as an object. Both become one
                // object keyed by question id, so each lookup below works the same way.
                if (new JSONObject(assesmentResponse.getResponse()).getJSONObject(this.keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).get("userSelectedOptions") instanceof JSONArray) {
                    JSONArray userAttemptedQuestionIdsArray = new JSONObject(assesmentResponse.getResponse()).getJSONObject(this.keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("userSelectedOptions");
                    userAttemptedQuestionIdsMap = Utility.toJSONObject(userAttemptedQuestionIdsArray);
                } else {
                    userAttemptedQuestionIdsMap = new JSONObject(assesmentResponse.getResponse()).getJSONObject(this.keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONObject("userSelectedOptions");
                }

                // Option letters go by position in the question's option list: the option at index
                // 2 is shown as "C". Options past the sixteenth have no letter.
                char[] optionArray = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};

                for (int i = 0; i < questionsList.size(); i++) {
                    QuestionEntity entity = questionsList.get(i);
                    // The trimmed id is used to look up the user's selections, and getJSONArray
                    // throws if the question is missing there. The untrimmed id is used for the
                    // correct and incorrect lists.
                    String questionId = entity.getQuestionId();

                    //get user selected objects for a question
                    JSONArray userAttemptedQuestionObjects = userAttemptedQuestionIdsMap.getJSONArray(questionId.trim());

                    //get correct answer object ids of question
                    JSONArray correctAnswerObjectIds = new JSONArray(entity.getCorrectOption());

                    String remark = "";

                    // A question counts as correct, incorrect or skipped only by which report list
                    // holds its id. The user's selections don't decide that.
                    if (checkJsonArrayContainsString(correctQuestionObjectIdsArray, questionId)) {
                        remark = context.getResources().getString(R.string.right_question_remark);
                        entity.setReviseListColor(context.getResources().getColor(R.color.green_button));
                        if (entity.getQuestionType().equals("objective")) {
                            try {
                                // A bonus question shows the correct options in green and adds the
                                // mark to the remark, whatever the user picked.
                                if (entity.isBonusQuestion()) {
                                    for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                        String correctObjectId = correctAnswerObjectIds.getString(m);
                                        for (int n = 0; n < entity.getOptions().size(); n++) {
                                            OptionsEntity optionsEntity = entity.getOptions().get(n);
                                            if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                                entity.getOptions().get(n).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                    remark = remark + " | Bonus marks:" + entity.getMark();
                                } else {
                                    // The answer was correct, so the user's selections are exactly
                                    // the options to mark green.
                                    for (int m = 0; m < userAttemptedQuestionObjects.length(); m++) {
                                        String userAttemptedObjectID = userAttemptedQuestionObjects.getString(m);
                                        for (int n = 0; n < entity.getOptions().size(); n++) {
                                            OptionsEntity optionsEntity = entity.getOptions().get(n);
                                            if (optionsEntity.getOptionId().equals(userAttemptedObjectID)) {
                                                entity.getOptions().get(n).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (entity.getQuestionType().equals("multichoice")) {
                            // For a correct multichoice answer, the remark is replaced by letter
                            // lists. Bonus questions show the correct letters; other questions
                            // also show the user's letters.
                            StringBuilder userOptions = new StringBuilder();
                            try {
                                boolean bonusQuestion = entity.isBonusQuestion();
                                if (bonusQuestion) {
                                    for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                        String correctObjectId = correctAnswerObjectIds.getString(m);
                                        for (int n = 0; n < entity.getOptions().size(); n++) {
                                            OptionsEntity optionsEntity = entity.getOptions().get(n);
                                            if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                                entity.getOptions().get(n).setColor(context.getResources().getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                } else {
                                    for (int j = 0; j < userAttemptedQuestionObjects.length(); j++) {
                                        String userAttemptedOptionObjectId = userAttemptedQuestionObjects.getString(j);
                                        for (int k = 0; k < entity.getOptions().size(); k++) {
                                            OptionsEntity opt = entity.getOptions().get(k);
                                            if (opt.getOptionId().equals(userAttemptedOptionObjectId)) {
                                                if (checkJsonArrayContainsString(correctAnswerObjectIds, userAttemptedOptionObjectId)) {
                                                    entity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                                } else {
                                                    entity.getOptions().get(k).setColor(context.getResources().getColor(R.color.red));
                                                }
                                                // Records the letter by the option's index k. A
                                                // selected option that matches no option id adds no
                                                // letter.
                                                userOptions.append(optionArray[k]).append(',');
                                            }
                                        }
                                    }
                                }

                                // Collects the correct letters in the order of the answer ids.
                                // Example: options with ids [p, q, r] and correct ids [r, p] give
                                // "C,A,".
                                StringBuilder correctOptions = new StringBuilder();
                                for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                    String correctObjectId = correctAnswerObjectIds.getString(m);
                                    for (int n = 0; n < entity.getOptions().size(); n++) {
                                        OptionsEntity optionsEntity = entity.getOptions().get(n);
                                        if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                            correctOptions.append(optionArray[n]).append(",");
                                        }
                                    }
                                }
                                if (bonusQuestion) {
                                    // The substring drops the trailing comma, so "C,A," gives
                                    // "Correct Options:C,A".
                                    remark = "Correct Options:" + correctOptions.substring(0, correctOptions.length() - 1) + " | Bonus marks:" + entity.getMark();
                                } else {
                                    remark = "Correct Options:" + correctOptions.substring(0, correctOptions.length() - 1) + " | Your Answers:" + userOptions.substring(0, userOptions.length() - 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (checkJsonArrayContainsString(inCorrectQuestionObjectIdsArray, questionId)) {
                        remark = context.getResources().getString(R.string.wrong_question_remark);
                        entity.setReviseListColor(context.getResources().getColor(R.color.red));

                        if (entity.getQuestionType().equals("objective")) {

                            try {
                                // The user's selections are marked red first, and the correct
                                // options are then marked green. A correct option therefore ends
                                // up green even if it was also selected.
                                for (int j = 0; j < userAttemptedQuestionObjects.length(); j++) {
                                    String userAttemptedOptionObjectId = userAttemptedQuestionObjects.getString(j);
                                    for (int k = 0; k < entity.getOptions().size(); k++) {
                                        OptionsEntity opt = entity.getOptions().get(k);
                                        if (opt.getOptionId().equals(userAttemptedOptionObjectId)) {
                                            entity.getOptions().get(k).setColor(context.getResources().getColor(R.color.red));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                String correctObjectId = correctAnswerObjectIds.getString(m);
                                for (int n = 0; n < entity.getOptions().size(); n++) {
                                    OptionsEntity optionsEntity = entity.getOptions().get(n);
                                    if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                        entity.getOptions().get(n).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }

                        } else if (entity.getQuestionType().equals("multichoice")) {
                            StringBuilder inCorrectOptions = new StringBuilder();
                            // Set when at least one selected option is not among the correct ones.
                            // Only then is the remark replaced by the letter lists.
                            boolean bonusCheck = false;
                            try {
                                for (int j = 0; j < userAttemptedQuestionObjects.length(); j++) {
                                    String userAttemptedOptionObjectId = userAttemptedQuestionObjects.getString(j);
                                    for (int k = 0; k < entity.getOptions().size(); k++) {
                                        OptionsEntity opt = entity.getOptions().get(k);
                                        if (opt.getOptionId().equals(userAttemptedOptionObjectId)) {
                                            if (checkJsonArrayContainsString(correctAnswerObjectIds, userAttemptedOptionObjectId)) {
                                                entity.getOptions().get(k).setColor(context.getResources().getColor(R.color.green_button));
                                            } else {
                                                bonusCheck = true;
                                                entity.getOptions().get(k).setColor(context.getResources().getColor(R.color.red));
                                            }
                                            inCorrectOptions.append(optionArray[k]).append(',');
                                        }
                                    }
                                }
                                // If the user picked only correct options (too few of them), the
                                // remark stays the plain wrong-answer text and no letters are
                                // shown.
                                if (bonusCheck) {
                                    StringBuilder correctOptions = new StringBuilder();
                                    for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                        String correctObjectId = correctAnswerObjectIds.getString(m);
                                        for (int n = 0; n < entity.getOptions().size(); n++) {
                                            OptionsEntity optionsEntity = entity.getOptions().get(n);
                                            if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                                correctOptions.append(optionArray[n]).append(",");
                                            }
                                        }
                                    }
                                    remark = "Correct Options:" + correctOptions.substring(0, correctOptions.length() - 1) + " | Your Answers:" + inCorrectOptions.substring(0, inCorrectOptions.length() - 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Neither report list names the question, so it is treated as skipped. It
                        // gets blue in the list and its correct options in green, and the user's
                        // selections are not coloured.
                        remark = context.getResources().getString(R.string.skipped_question_remark);
                        entity.setReviseListColor(context.getResources().getColor(R.color.galridex_blue));

                        if (entity.getQuestionType().equals("objective")) {
                            for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                String correctObjectId = correctAnswerObjectIds.getString(m);
                                for (int n = 0; n < entity.getOptions().size(); n++) {
                                    OptionsEntity optionsEntity = entity.getOptions().get(n);
                                    if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                        entity.getOptions().get(n).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } else if (entity.getQuestionType().equals("multichoice")) {
                            for (int m = 0; m < correctAnswerObjectIds.length(); m++) {
                                String correctObjectId = correctAnswerObjectIds.getString(m);
                                for (int n = 0; n < entity.getOptions().size(); n++) {
                                    OptionsEntity optionsEntity = entity.getOptions().get(n);
                                    if (optionsEntity.getOptionId().equals(correctObjectId)) {
                                        entity.getOptions().get(n).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        }
                    }
                    // Every question reached by the loop gets a remark, even an empty one for
                    // question types other than objective and multichoice.
                    entity.setSolutionRemark(remark);
                }

                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                // A report that can't be read still opens the player with the parsed questions,
                // but without remarks.
                return "true";
            }
        } else {
            try {
                // Attempt mode. A course of type "sdcard" is read from local storage and never
                // fetched from the server.
                if (isCourseQuiz) {
                    // This is Downloaded/Offline Book
                    if (mCourseType.equalsIgnoreCase("sdcard")) {
                        String basePath = SessionUtility.getInstance(context).getDownloadedBooksBasePath("sdcard");
                        // A base path that starts with "content" is a tree URI from the Storage
                        // Access Framework, so the package is found through DocumentFile. Any
                        // other value is treated as a plain file-system directory.
                        if (basePath.startsWith("content")) {
                            Uri treeUri = Uri.parse(basePath);
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
                            DocumentFile file = pickedDir.findFile(mCourseId);
                            if (file == null) { // fall back to a manual search by name
                                DocumentFile[] docFiles = pickedDir.listFiles();
                                if (docFiles != null) {
                                    for (DocumentFile docFile : docFiles) {
                                        // Takes the first entry whose name contains the course id,
                                        // and then looks it up again by that exact name.
                                        if (docFile.getName().contains(mCourseId)) {
                                            file = pickedDir.findFile(docFile.getName());
                                            break;
                                        }
                                    }
                                }
                            }
                            mCourseDecryptManager = CourseDecryptManager.getInstance(context, mCourseId, file);
                        } else {
                            String sdCardPath = basePath + File.separator + mCourseId;
                            mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, sdCardPath);
                        }

                        // Offline packages include the answers, so correct options and solutions
                        // are attached here even though this is not review mode.
                        String assessmentJSONString = mCourseDecryptManager.getJsonById(assessmentId);

                        assessmentResource = new JSONObject(assessmentJSONString);
                        JSONArray answerArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
                        answeresJsonObject = new JSONObject();
                        for (int i = 0; i < answerArray.length(); i++) {
                            JSONObject ansobj = answerArray.getJSONObject(i);
                            answeresJsonObject.put(ansobj.getString("questionId"), ansobj);
                        }


                        parseAssessmentResponse();
                        return "true";
                    }
                }


                // Live and Course Assessment calls this block
                if (isCourseQuiz) {
                    // Runs a validity call for controlled-flow and normal courses. Its response is
                    // not read; if the call throws, the catch below returns "no_data".
                    if (isControlledFlow || Utility.isNormalCourse(mCourseType)) {
                        ApiClient.doGetRequest("courses/" + mCourseId + "/assessments/" + assessmentId + "/isValid", params, true);
                    }

                    // Downloaded courses are stored per user under the base path for their course
                    // type.
                    if (isCourseDownloaded) {
                        String userId = ApplicationLevel.getInstance().getUserId_2();
                        String baseForCentralBooks = SessionUtility.getInstance(context).getDownloadedBooksBasePath(mCourseType);
                        String data = baseForCentralBooks + File.separator + userId + File.separator + mCourseId;
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, data);
                        String assessmentJsonString = mCourseDecryptManager.getJsonById(assessmentId);

                        // An empty JSON string from the package falls through to the server fetch
                        // below.
                        if (!assessmentJsonString.isEmpty()) {
                            assessmentResource = new JSONObject(assessmentJsonString);
                            JSONArray answerArray = assessmentResource.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");

                            for (int i = 0; i < answerArray.length(); i++) {
                                JSONObject ansobj = answerArray.getJSONObject(i);
                                // The answer map is created only when the answer array has at
                                // least one entry. With an empty array it stays null and no
                                // correct options are attached.
                                if (answeresJsonObject == null) {
                                    answeresJsonObject = new JSONObject();
                                }
                                answeresJsonObject.put(ansobj.getString("questionId"), ansobj);
                            }
                            parseAssessmentResponse();
                            return "true";
                        }
                    }

                    // A course quiz that isn't read from storage is fetched from the server with
                    // its courseId. Other assessments are fetched without it.
                    params.put("courseId", mCourseId);
                    assesmentResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId, params, true);

                } else {
                    assesmentResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId, params, true);
                }
            } catch (Exception e) {
                // A failed request or local read makes onPostExecute show the error toast instead
                // of opening the player.
                e.printStackTrace();
                return "no_data";
            }
        }
        // Any status other than 200 skips parsing and still returns "true". The player then opens
        // with an empty question list.
        if (assesmentResponse.getStatusCode() == 200) {

            // This exact body, trimmed, is passed on as the result, and onPostExecute sends the
            // user to login.
            if (assesmentResponse.getResponse().trim().equals("Auth token do not match")) {
                return assesmentResponse.getResponse().trim();
            }

            try {
                JSONObject obj = new JSONObject(assesmentResponse.getResponse());
                assessmentResource = obj;
                JSONObject resource = obj.getJSONObject("galridex:resource");
                String status = obj.optString("status", "");
                String packageName = context.getResources().getString(R.string.packageName);
                // When the packageName resource contains this fixed substring, a live test is not
                // opened in the app. It returns "preLive" so that only the message dialog appears,
                // with the times in Date's default text form.
                if (packageName.contains("iitianspace") && status.equalsIgnoreCase("live")) {
                    Date startdate = new Date(resource.getLong("galridex:startTime"));
                    Date enddate = new Date(resource.getLong("galridex:endTime"));
                    mStatusMessage = "You can take this test on computer only. Please use latest version of google chrome browser. The test timings are from " + startdate + "  till " + enddate;
                    return "preLive";
                }
                // A test that hasn't started shows its start and end times. Here they are
                // formatted as "yyyy-MM-dd'T'HH:mm".
                if (status.equalsIgnoreCase("preLive")) {
                    String startTime = Utility.getDate(resource.getLong("galridex:startTime"), "yyyy-MM-dd'T'HH:mm");
                    String endTime = Utility.getDate(resource.getLong("galridex:endTime"), "yyyy-MM-dd'T'HH:mm");
                    mStatusMessage = context.getString(R.string.test_pre_live_status, startTime, endTime);
                    if (packageName.contains("iitianspace")) {
                        mStatusMessage = "You can take this test on computer only. Please use latest version of google chrome browser. The test timings are from " + startTime + "  till " + endTime;
                    }
                    // The status is returned as the server sent it. onPostExecute matches it
                    // without regard to case.
                    return status;
                } else if (status.equalsIgnoreCase("postLive")) {
                    //  live test may be take or not.
                    boolean taken = obj.optBoolean("attempted", false);
                    String startTime, endTime;
                    // A postLive test the user took shows either the results-declared message or
                    // the post-submit message. A test the user missed shows its time window in
                    // 12-hour "dd/MM/yyyy hh:mm" form.
                    if (taken) {
                        // getBoolean throws when "resultDeclared" is missing, and the catch then
                        // returns "no_data".
                        boolean showVie2 = obj.getBoolean("resultDeclared");
                        if (showVie2) {
                            mStatusMessage = context.getString(R.string.test_result_declared_msg);
                            if (isCourseQuiz) {
                                // Only a course quiz with declared results gets "postLiveCourse",
                                // which offers the report view. Other assessments fall through to
                                // the plain message.
                                return "postLiveCourse";
                            }
                        } else {
                            //  live test may be take, result is not declare yet.
                            String postSubmitMsg = resource.optString("galridex:postSubmitMessage", context.getString(R.string.test_result_not_declared_msg));
                            // When the resource has no post-submit text, the default not-declared
                            // message is used.
                            mStatusMessage = postSubmitMsg;
                        }
                    } else {
                        //   live test not taken
                        startTime = Utility.getDate(resource.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm");
                        endTime = Utility.getDate(resource.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm");
                        mStatusMessage = context.getString(R.string.failed_to_attempt_live_test_msg, startTime, endTime);
                    }
                    return status;
                } else if (status.equalsIgnoreCase("live")) {
                    // A live test the user has already taken is reported as "postLive" and not
                    // opened again. A live test not yet taken goes on to parsing.
                    boolean taken = obj.optBoolean("attempted", false);
                    if (taken) {
                        String postSubmitMsg = resource.optString("galridex:postSubmitMessage", "");
                        if (!postSubmitMsg.isEmpty()) {
                            mStatusMessage = resource.optString("galridex:postSubmitMessage", "");
                        } else {
                            mStatusMessage = context.getString(R.string.test_result_not_declared_msg);
                        }
                        return "postLive";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "no_data";
            }
            // Parsing happens only for status 200 when none of the status branches above returned.
            parseAssessmentResponse();
        }
        return "true";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog is dismissed before any navigation, and the reference is cleared so it is not
        // reused.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // When asked, the analytics activity that launched this task is closed. This happens
        // whatever the result is.
        if (closeParentFlag) {
            if (context instanceof CourseAssessmentAnalyticsActivity) {
                ((CourseAssessmentAnalyticsActivity) context).finishActivity();
            }
        }

        if (result.equals("Auth token do not match")) {
            this.cancel(true);
            Utility.startLoginActivity(context);
        } else {
            // "postLiveCourse" gets the two-button dialog. The other status results get the
            // single-button message built from mStatusMessage.
            if (result.equalsIgnoreCase("postLiveCourse")) {
                showPostCourseResultMessage();
            } else if (result.equalsIgnoreCase("preLive") || result.equalsIgnoreCase("postLive") || result.equalsIgnoreCase("attempt_expired")) {
                showResultMessage();
            } else {
                // Any result not handled above, including a status string from the server that
                // matches none of them, opens the player. Only "no_data" shows the error toast.
                if (!result.equals("no_data")) {
                    // Clears the shared manager first so that nothing from an earlier assessment
                    // remains when the new values are set.
                    mDataManager.clearData();
                    mDataManager.setQuestionsList(questionsList);
                    mDataManager.setObjectiveList(objectives);
                    mDataManager.setAssessmentId(assessmentId);
                    mDataManager.setAssessmentTitle(assessmentTitle);
                    mDataManager.setSolutionMode(mSolutionMode);
                    mDataManager.setArrangeBySequenceFlag(arrangeBySequenceFlag);
                    mDataManager.setCourseQuiz(isCourseQuiz);
                    mDataManager.setCourseDownloaded(isCourseDownloaded);
                    mDataManager.setCourseType(mCourseType);
                    mDataManager.setControlledFlow(isControlledFlow);
                    mDataManager.setCourseId(mCourseId);
                    mDataManager.setCourseTocItemIndex(mCourseTocItemIndex);
                    mDataManager.setAssessmentTime(assessmentTime);
                    mDataManager.setMinimumSubmitTime(minimumSubmitTime);
                    mDataManager.setAssessmentType(assessmentType);
                    mDataManager.setInstantReport(instantReport);
                    mDataManager.setPostSubmitMessage(postSubmitMessage);
                    mDataManager.setAssessmentInstruction(assessmentInstruction);
                    mDataManager.setKeyEncodingMap(mKeyEncodingMap);
                    mDataManager.setPreviousAttemptTime(previousAttemptTime);
                    // When parsing never ran, the start time is the moment the player is launched.
                    if (startDate2 != null) {
                        mDataManager.setStartDate(startDate2.getTime());
                    } else {
                        Date now = new Date();
                        mDataManager.setStartDate(now.getTime());
                    }

                    mDataManager.setAssessmentResource(assessmentResource);
                    Intent intent = new Intent(context, AssessmentPlayerActivity2.class);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the dialog for a declared course result. "View report" opens the analytics activity
     * with the course and assessment identifiers, and clears the stored user answers first.
     */
    private void showPostCourseResultMessage() {
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.test_result_declared_msg2)).setCancelable(true).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(context.getString(R.string.view_report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(context, CourseAssessmentAnalyticsActivity.class);
                intent.putExtra("ASSESSMENT_id", assessmentId);
                intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                intent.putExtra("ASSESSMENT_TYPE", assessmentType);
                intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                intent.putExtra("COURSE_ID", mCourseId);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("INDEX", mCourseTocItemIndex);
                intent.putExtra("IS_LIVE_TEST", true);
                mDataManager.clearUserAnswers();
                context.startActivity(intent);
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Shows the status text set in doInBackground, with a single OK button.
     */
    private void showResultMessage() {
        new AlertDialog.Builder(context).setMessage(mStatusMessage).setCancelable(true).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Checks whether the array holds a string equal to the given id, by a linear scan with exact
     * matching and no trimming. An element that can't be read as a string is skipped, and an empty
     * array gives false.
     */
    private boolean checkJsonArrayContainsString(JSONArray idsJsonArray, String questionId) {

        boolean result = false;
        for (int i = 0; i < idsJsonArray.length(); i++) {
            try {
                if (idsJsonArray.getString(i).equals(questionId)) {
                    result = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fills objectives, timing, flags and questionsList from assessmentResource. Any JSONException
     * stops it where it fails, and the fields already set are kept.
     */
    private void parseAssessmentResponse() {
        Date now = new Date();
        this.startDate2 = now;
        JSONArray sortedAssessmentQuestions;
        try {
            JSONObject resource = assessmentResource.getJSONObject("galridex:resource");
            // When galridex:type is absent the assessment is treated as "practice". That means it
            // loses time from an earlier attempt and has no instant report.
            this.assessmentType = resource.optString("galridex:type", "practice");

            postSubmitMessage = resource.optString("galridex:postSubmitMessage", "");

            JSONObject questions = resource.getJSONObject("galridex:questions");


            // galridex:chapter may be a single object or an array, and galridex:objective inside
            // it may be a single string or an array. Every shape adds to the same list in document
            // order.
            if (resource.getJSONObject("galridex:chapters").get("galridex:chapter") instanceof JSONArray) {
                JSONArray chapters = resource.getJSONObject("galridex:chapters").getJSONArray("galridex:chapter");
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapterObj = chapters.getJSONObject(i);
                    JSONObject objectivesObj = chapterObj.getJSONObject("galridex:objectives");

                    if (objectivesObj.get("galridex:objective") instanceof JSONArray) {
                        JSONArray objectives = objectivesObj.getJSONArray("galridex:objective");
                        for (int k = 0; k < objectives.length(); k++) {
                            this.objectives.add(objectives.getString(k));
                        }
                    } else {
                        this.objectives.add(objectivesObj.getString("galridex:objective"));
                    }
                }
            } else {
                JSONObject chapterObj = resource.getJSONObject("galridex:chapters").getJSONObject("galridex:chapter");
                JSONObject objectivesObj = chapterObj.getJSONObject("galridex:objectives");

                // When there is no galridex:objective here, getString in the else branch throws and
                // ends parsing.
                if (objectivesObj.has("galridex:objective") && objectivesObj.get("galridex:objective") instanceof JSONArray) {
                    JSONArray objectives = objectivesObj.getJSONArray("galridex:objective");
                    for (int k = 0; k < objectives.length(); k++) {
                        this.objectives.add(objectives.getString(k));
                    }
                } else {
                    this.objectives.add(objectivesObj.getString("galridex:objective"));
                }
            }

            arrangeBySequenceFlag = resource.optBoolean("galridex:arrangeQuestionsByTopic", true);
            if (arrangeBySequenceFlag) {
                JSONArray questionArray = questions.getJSONArray("question");
                // Sorts by sequence first and then by objective. Collections.sort is stable, so
                // questions with the same objective keep their sequence order. Example: (seq 2,
                // obj B), (seq 1, obj A), (seq 3, obj A) with objectives [A, B] give seq 1, seq 3,
                // seq 2.
                sortedAssessmentQuestions = sortAssessmentQuestionsByObjective(sortAssessmentQuestionsBySequence(questionArray), this.objectives);
            } else {
                JSONArray questionArray = questions.getJSONArray("question");
                sortedAssessmentQuestions = sortAssessmentQuestionsBySequence(questionArray);
            }

            // Only assessments outside a course resume an incomplete attempt. They restore its
            // elapsed time and the user's earlier selections into the data manager.
            if (!isCourseQuiz && assessmentResource.has("incompleteAttempt")) {
                previousAttemptTime = assessmentResource.getJSONObject("incompleteAttempt").getLong("totalTime");
                JSONObject previousSelections = assessmentResource.getJSONObject("incompleteAttempt").getJSONObject("selectedOptions");
                mDataManager.setUserAnswers(previousSelections);
            }
            // galridex:totaltime is read as minutes and stored in milliseconds. Example: 1.5 gives
            // 1.5 * 1000 * 60 = 90000 ms.
            this.assessmentTime = (long) (resource.optDouble("galridex:totaltime", 0) * 1000 * 60);
            // Copied as a raw integer from galridex:minTime. No unit conversion is applied here.
            this.minimumSubmitTime = resource.optInt("galridex:minTime", 0);
            Date endDate2 = new Date(this.startDate2.getTime() + assessmentTime);
            // A live assessment keeps its full time and may turn on the instant report. Any other
            // type loses the time already used in an earlier attempt.
            if (assessmentType.equalsIgnoreCase("live")) {
                if (resource.has("galridex:generateResultsInstantly")) {
                    boolean showVie2 = resource.getBoolean("galridex:generateResultsInstantly");
                    if (showVie2) {
                        instantReport = true;
                    }
                }
            } else {
                endDate2 = new Date(endDate2.getTime() - this.previousAttemptTime);
                this.instantReport = false;
            }

            // Worked example: galridex:totaltime 30 gives 1,800,000 ms. With previousAttemptTime
            // 600,000 this becomes 1,200,000 ms. A previous time of 2,000,000 would give -200,000,
            // and the next line replaces that with 1.
            assessmentTime = endDate2.getTime() - this.startDate2.getTime();
            // A timed attempt whose time is used up ends at once instead of becoming untimed.
            if (resource.optDouble("galridex:totaltime", 0) > 0 && assessmentTime <= 0) {
                assessmentTime = 1;
            }

            if (resource.has("galridex:instruction")) {
                this.assessmentInstruction = resource.getString("galridex:instruction");
            }

            // The list is rebuilt from the sorted array. The language entries then rely on each
            // question being at the end of the list as it is built.
            this.questionsList.clear();
            for (int i = 0; i < sortedAssessmentQuestions.length(); i++) {
                JSONObject obj = sortedAssessmentQuestions.getJSONObject(i);
                // The "def" encoding is overwritten for each question. Language keys pile up
                // across questions, so a later question may be asked about a language it lacks,
                // which the continue in addQuestionToQuestionList handles.
                if (obj.has("defEncoding")) {
                    mKeyEncodingMap.put("def", obj.getString("defEncoding"));
                } else {
                    mKeyEncodingMap.put("def", "unicode");
                }
                if (obj.has("lang")) {
                    // Each language under "lang" adds its key and encoding. The key must have an
                    // object with an "encoding" string, or parsing stops here.
                    Iterator i1 = obj.getJSONObject("lang").keys();
                    while (i1.hasNext()) {
                        String key = (String) i1.next();
                        mKeyEncodingMap.put(key, obj.getJSONObject("lang").getJSONObject(key).getString("encoding"));
                    }
                }
                this.addQuestionToQuestionList(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sort list of questions by objective.
     */
    private JSONArray sortAssessmentQuestionsByObjective(JSONArray jsArr, final ArrayList<String> objectives) throws JSONException {
        List<JSONObject> objList = new ArrayList<JSONObject>();
        for (int i = 0; i < jsArr.length(); i++) {
            JSONObject obj = jsArr.getJSONObject(i);
            objList.add(obj);
        }
        // Orders by each question's position in the objectives list. A question group uses its
        // first child's objective, trimmed. An objective not in the list has index -1 and sorts
        // before all listed ones.
        Collections.sort(objList, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int val = 0;
                try {
                    String objective1, objective2 = "";
                    if (a.has("questiongroup") && a.getString("questiongroup").equals("true")) {
                        objective1 = a.getJSONArray("question").getJSONObject(0).getString("galridex:objective").trim();
                    } else {
                        objective1 = a.getString("galridex:objective");
                    }
                    if (b.has("questiongroup") && b.getString("questiongroup").equals("true")) {
                        objective2 = b.getJSONArray("question").getJSONObject(0).getString("galridex:objective").trim();
                    } else {
                        objective2 = b.getString("galridex:objective");
                    }
                    if (objectives.indexOf(objective1) == objectives.indexOf(objective2)) {
                        return 0;
                    }
                    return objectives.indexOf(objective1) > objectives.indexOf(objective2) ? 1 : -1;

                } catch (Exception e) {
                    // If a question has no readable objective, the comparison returns 0 and the
                    // question counts as equal to the other one.
                    return val;
                }
            }
        });
        JSONArray result = new JSONArray(objList);
        return result;
    }

    /**
     * Orders by the integer "sequence". Example: sequences 3, 1 and one with none sort to 1, 3,
     * then the one without.
     */
    private JSONArray sortAssessmentQuestionsBySequence(JSONArray jsArr) throws JSONException {
        List<JSONObject> objList = new ArrayList<JSONObject>();
        for (int i = 0; i < jsArr.length(); i++) {
            JSONObject obj = jsArr.getJSONObject(i);
            objList.add(obj);
        }
        Collections.sort(objList, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int val = 0;
                try {
                    // Elements without a usable "sequence" sort after all others. Equal sequences
                    // compare as equal.
                    if (a.has("sequence") || b.has("sequence")) {
                        // A sequence of Integer.MAX_VALUE counts the same as a missing one.
                        return Integer.compare(a.optInt("sequence", Integer.MAX_VALUE), b.optInt("sequence", Integer.MAX_VALUE));
                    }
                } catch (Exception e) {
                    return val;
                }
                return val;
            }
        });
        JSONArray result = new JSONArray(objList);
        return result;
    }

    /**
     * Adds one question, or every child of a question group, to questionsList. It goes through
     * mKeyEncodingMap in insertion order, so the entities are built under "def" first and then the
     * other languages add their text to the entries just appended.
     */
    private void addQuestionToQuestionList(JSONObject obj) throws Resources.NotFoundException, JSONException {

        JSONObject questionObj;

        for (Map.Entry<String, String> entry : this.mKeyEncodingMap.entrySet()) {
            String key = entry.getKey();
            String encoding = entry.getValue();

            if (key.equals("def")) {

                // A group whose "questiongroup" is the string "true" is expanded into one
                // QuestionEntity for each child question. All children share the group id and the
                // group's instruction and text.
                if (obj.has("questiongroup") && obj.getString("questiongroup").equals("true")) {
                    HashMap<String, String> groupTextMap = new HashMap<String, String>();
                    HashMap<String, String> groupInstructionMap = new HashMap<String, String>();
                    String groupText = "";
                    if (obj.has("grouptext")) {
                        if (obj.get("grouptext") instanceof JSONArray) {
                            JSONArray groupText2 = obj.getJSONArray("grouptext");
                            for (int m = 0; m < groupText2.length(); m++) {
                                // Array group text is joined as paragraphs, so ["a","b"] gives
                                // "<P>a</p><P>b</p>".
                                groupText = groupText.concat("<P>" + groupText2.getString(m) + "</p>");
                            }
                        } else {
                            groupText = obj.getString("grouptext");
                        }
                    }
                    // One map for the group text and one for the instruction are shared by every
                    // child of the group. Adding a language to one child's map changes it for all
                    // of them.
                    groupTextMap.put(key, groupText);
                    // getString throws if "groupinstruction" is missing, which ends parsing for
                    // the rest of the assessment.
                    groupInstructionMap.put(key, obj.getString("groupinstruction"));
                    String groupId = obj.getString("id");
                    JSONArray groupQuestions = obj.getJSONArray("question");
                    for (int j = 0; j < groupQuestions.length(); j++) {
                        HashMap<String, String> encodingMap = new HashMap<String, String>();
                        HashMap<String, String> textMap = new HashMap<String, String>();
                        HashMap<String, String> solnMap = new HashMap<String, String>();
                        questionObj = groupQuestions.getJSONObject(j);
                        QuestionEntity question;
                        question = new QuestionEntity();
                        ArrayList<OptionsEntity> mOptionsList = new ArrayList<>();
                        question.setMultiLangual(false);
                        question.setGroupInstruction(groupInstructionMap);
                        question.setGroupQuestion(true);
                        question.setGroupText(groupTextMap);
                        question.setGroupId(groupId);
                        encodingMap.put(key, encoding);
                        question.setEncoding(encodingMap);
                        // A child in a group may have no objective and gets "". A standalone
                        // question must have one, or getString throws.
                        question.setObjective(questionObj.optString("galridex:objective", ""));
                        question.setQuestionType(questionObj.getString("type"));
                        question.setMark(questionObj.getString("mark"));
                        question.setPenalty(questionObj.optString("penalty", "0"));
                        question.setPartialMark(questionObj.optString("partialMark", "0"));
                        // A "match" question also keeps its list of match options in order.
                        if (questionObj.getString("type").equals("match")) {
                            ArrayList<String> matchOptArray = new ArrayList<String>();
                            JSONArray mOpts = questionObj.getJSONObject("matchOptions").getJSONArray("option");
                            for (int i = 0; i < mOpts.length(); i++) {
                                matchOptArray.add(mOpts.getString(i));
                            }
                            question.setMatchOptions(matchOptArray);
                        }

                        // Text given as the literal "{}" is stored as an empty string.
                        if (!questionObj.getString("text").equals("{}")) {
                            textMap.put(key, questionObj.getString("text"));
                        } else {
                            textMap.put(key, "");
                        }
                        question.setQuestionText(textMap);
                        question.setQuestionId(questionObj.getString("id"));

                        // Correct options and solution
                        if (answeresJsonObject != null) {
                            // When the answer map is present, every question must have an entry in
                            // it, or getJSONObject throws and parsing stops.
                            JSONObject ansobj1 = answeresJsonObject.getJSONObject(questionObj.getString("id"));
                            // The correct options are always stored as JSON array text, even for a
                            // single option. This is why the review loop can always parse them
                            // with new JSONArray.
                            if (ansobj1.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                                question.setCorrectOption(ansobj1.getJSONObject("correctOptions").getJSONArray("option").toString());
                            } else {
                                question.setCorrectOption(new JSONArray().put(ansobj1.getJSONObject("correctOptions").getString("option")).toString());
                            }
                            solnMap.put(key, ansobj1.getJSONObject("solution").getString("text"));
                            question.setSolutionText(solnMap);

                            // A question is marked as a bonus only when the answer says so.
                            // Otherwise it keeps the entity's default.
                            if (ansobj1.optBoolean("isBonusQuestion", false)) {
                                question.setBonusQuestion(true);
                            }
                        }
                        // Only the first child of a group is flagged, so that the group text can
                        // be shown once.
                        if (j == 0) {
                            question.setFirstQuestionOfGroup(true);
                        } else {
                            question.setFirstQuestionOfGroup(false);
                        }
                        // Numerical questions have no options. Every other type must have an
                        // "options.option" entry.
                        if (!questionObj.getString("type").equals("numerical")) {
                            JSONArray options = new JSONArray();
                            if (questionObj.getJSONObject("options").get("option") instanceof JSONArray) {
                                options = questionObj.getJSONObject("options").getJSONArray("option");
                            } else {
                                // A single option arrives as an object and is wrapped in an array.
                                options.put(questionObj.getJSONObject("options").getJSONObject("option"));
                            }
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject optObject = options.getJSONObject(i);
                                OptionsEntity optionsEntity = new OptionsEntity();
                                HashMap<String, String> optionsMap = new HashMap<String, String>();
                                optionsMap.put(key, optObject.getString("content").trim());
                                optionsEntity.setContent(optionsMap);
                                // Each option starts dark grey. In review mode the remark loop
                                // later recolours options by matching against the trimmed ids
                                // stored here.
                                optionsEntity.setColor(context.getResources().getColor(R.color.dark_grey));
                                optionsEntity.setOptionId(optObject.getString("id").trim());
                                mOptionsList.add(optionsEntity);
                            }
                            question.setOptions(mOptionsList);
                        }
                        questionsList.add(question);
                    }
                } else {
                    // A standalone question is built the same way as a group child, but with no
                    // group id, instruction or text.
                    HashMap<String, String> encodingMap = new HashMap<String, String>();
                    HashMap<String, String> textMap = new HashMap<String, String>();
                    HashMap<String, String> solnMap = new HashMap<String, String>();
                    QuestionEntity question;
                    question = new QuestionEntity();
                    ArrayList<OptionsEntity> mOptionsList = new ArrayList<>();
                    question.setMultiLangual(false);
                    question.setGroupInstruction(null);
                    question.setGroupQuestion(false);
                    question.setGroupText(null);
                    question.setGroupId("");
                    encodingMap.put(key, encoding);
                    question.setEncoding(encodingMap);
                    question.setQuestionType(obj.getString("type"));
                    question.setMark(obj.getString("mark"));
                    question.setPenalty(obj.optString("penalty", "0"));
                    question.setPartialMark(obj.optString("partialMark", "0"));
                    question.setObjective(obj.getString("galridex:objective"));
                    if (obj.getString("type").equals("match")) {
                        ArrayList<String> matchOptArray = new ArrayList<String>();
                        JSONArray mOpts = obj.getJSONObject("matchOptions").getJSONArray("option");
                        for (int i = 0; i < mOpts.length(); i++) {
                            matchOptArray.add(mOpts.getString(i));
                        }
                        question.setMatchOptions(matchOptArray);
                    }

                    if (!obj.getString("text").equals("{}")) {
                        textMap.put(key, obj.getString("text"));
                    } else {
                        textMap.put(key, "");
                    }
                    question.setQuestionText(textMap);
                    question.setQuestionId(obj.getString("id"));

                    // Correct options and solution
                    if (answeresJsonObject != null) {
                        JSONObject ansobj1 = answeresJsonObject.getJSONObject(obj.getString("id"));
                        if (ansobj1.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                            question.setCorrectOption(ansobj1.getJSONObject("correctOptions").getJSONArray("option").toString());
                        } else {
                            question.setCorrectOption(new JSONArray().put(ansobj1.getJSONObject("correctOptions").getString("option")).toString());
                        }
                        solnMap.put(key, ansobj1.getJSONObject("solution").getString("text"));
                        question.setSolutionText(solnMap);
                        if (ansobj1.optBoolean("isBonusQuestion", false)) {
                            question.setBonusQuestion(true);
                        }
                    }
                    if (!obj.getString("type").equals("numerical")) {
                        JSONArray options = new JSONArray();
                        if (obj.getJSONObject("options").get("option") instanceof JSONArray) {
                            options = obj.getJSONObject("options").getJSONArray("option");
                        } else {
                            options.put(obj.getJSONObject("options").getJSONObject("option"));
                        }
                        for (int i = 0; i < options.length(); i++) {
                            JSONObject optObject = options.getJSONObject(i);
                            OptionsEntity optionsEntity = new OptionsEntity();
                            HashMap<String, String> optionsMap = new HashMap<String, String>();
                            optionsMap.put(key, optObject.getString("content").trim());
                            optionsEntity.setContent(optionsMap);
                            optionsEntity.setColor(context.getResources().getColor(R.color.dark_grey));
                            optionsEntity.setOptionId(optObject.getString("id").trim());
                            mOptionsList.add(optionsEntity);
                        }
                        question.setOptions(mOptionsList);
                    }
                    questionsList.add(question);
                }
            } else {
                // A question without this language keeps only the texts it has.
                if (!obj.has("langData") || !obj.getJSONObject("langData").has(key)) {
                    // Only reached for a language key other than "def". The key must exist under
                    // this question's langData.
                    continue;
                }
                questionObj = obj.getJSONObject("langData").getJSONObject(key);
                if (obj.has("questiongroup") && obj.getString("questiongroup").equals("true")) {
                    JSONArray groupQuestionsArray = obj.getJSONArray("question");
                    int alreadyAddedQues = 0;
                    if (questionsList.size() > 0) {
                        // Example: after a three-question group is added, the list has seven
                        // entries, so this group's children are at indexes 4, 5 and 6.
                        alreadyAddedQues = questionsList.size() - groupQuestionsArray.length();// assumption is that array from english will be same sequence with other language  and their length arre also same.
                    }
                    String gpInstruction = questionObj.getString("groupinstruction");
                    String gpText = "";
                    if (questionObj.has("grouptext")) {
                        if (questionObj.get("grouptext") instanceof JSONArray) {
                            JSONArray groupText2 = questionObj.getJSONArray("grouptext");
                            for (int m = 0; m < groupText2.length(); m++) {
                                gpText = gpText.concat("<p>" + groupText2.getString(m) + "</p>");
                            }
                        } else {
                            gpText = questionObj.getString("grouptext");
                        }
                    }

                    for (int j = 0; j < groupQuestionsArray.length(); j++) {
                        JSONObject tempOBJ = groupQuestionsArray.getJSONObject(j);// language specific
                        // Each child gets this language's encoding, instruction, text and solution
                        // added to the entity built under "def" at the same position.
                        questionsList.get(j + alreadyAddedQues).setMultiLangual(true);
                        questionsList.get(j + alreadyAddedQues).getEncoding().put(key, encoding);
                        questionsList.get(j + alreadyAddedQues).getGroupInstruction().put(key, gpInstruction);
                        questionsList.get(j + alreadyAddedQues).getGroupText().put(key, gpText);

                        if (answeresJsonObject != null) {
                            // The answer entry must carry langData for this language, or parsing
                            // stops.
                            questionsList.get(j + alreadyAddedQues).getSolutionText().put(key,
                                    answeresJsonObject.getJSONObject(questionsList.get(j + alreadyAddedQues).getQuestionId().trim()).getJSONObject("langData").getJSONObject(key).getJSONObject("solution").getString("text"));
                        }

                        if (!tempOBJ.getJSONObject("langData").getJSONObject(key).getString("text").equals("{}")) {
                            questionsList.get(j + alreadyAddedQues).getQuestionText().put(key, tempOBJ.getJSONObject("langData").getJSONObject(key).getString("text"));
                        } else {
                            questionsList.get(j + alreadyAddedQues).getQuestionText().put(key, "");
                        }

                        if (!questionsList.get(j + alreadyAddedQues).getQuestionType().equals("numerical")) {
                            JSONArray options = new JSONArray();
                            if (tempOBJ.getJSONObject("langData").getJSONObject(key).getJSONObject("options").get("option") instanceof JSONArray) {
                                options = tempOBJ.getJSONObject("langData").getJSONObject(key).getJSONObject("options").getJSONArray("option");
                            } else {
                                options.put(tempOBJ.getJSONObject("langData").getJSONObject(key).getJSONObject("options").getJSONObject("option"));
                            }
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject optObject = options.getJSONObject(i);
                                // Language options are matched to the entity's options by
                                // position, not by id. The language version needs the same option
                                // order and no more options than the "def" version.
                                questionsList.get(j + alreadyAddedQues).getOptions().get(i).getContent().put(key, optObject.getString("content").trim());
                            }
                        }
                    }

                } else {
                    int alreadyAddedQues = 0;
                    if (questionsList.size() > 0) {
                        // The question just built under "def" in this same call is the last entry
                        // in the list, so language data goes there.
                        alreadyAddedQues = questionsList.size() - 1;
                    }
                    questionsList.get(alreadyAddedQues).setMultiLangual(true);

                    if (!questionObj.getString("text").equals("{}")) {
                        questionsList.get(alreadyAddedQues).getQuestionText().put(key, questionObj.getString("text"));
                    } else {
                        questionsList.get(alreadyAddedQues).getQuestionText().put(key, "");
                    }

                    questionsList.get(alreadyAddedQues).getEncoding().put(key, encoding);

                    if (answeresJsonObject != null) {
                        questionsList.get(alreadyAddedQues).getSolutionText().put(key,
                                answeresJsonObject.getJSONObject(questionsList.get(alreadyAddedQues).getQuestionId()).getJSONObject("langData").getJSONObject(key).getJSONObject("solution").getString("text"));
                    }

                    if (!questionsList.get(alreadyAddedQues).getQuestionType().equals("numerical")) {
                        JSONArray options = new JSONArray();
                        if (questionObj.getJSONObject("options").get("option") instanceof JSONArray) {
                            options = questionObj.getJSONObject("options").getJSONArray("option");
                        } else {
                            options.put(questionObj.getJSONObject("options").getJSONObject("option"));
                        }
                        for (int i = 0; i < options.length(); i++) {
                            JSONObject optObject = options.getJSONObject(i);
                            // As with groups, language option text is matched by position i
                            // against the options built under "def".
                            questionsList.get(alreadyAddedQues).getOptions().get(i).getContent().put(key, optObject.getString("content").trim());
                        }
                    }
                }
            }
        }
    }

}
