/*
 * Shows an assessment as pages that can be swiped, one question per page, each drawn as a
 * generated HTML document in a WebView. The adapter's constructor loads the shared question store,
 * counts questions that already have answers, and reads the script and style resources into static
 * strings that every page fragment reuses. Each fragment builds its header, option and solution
 * markup in onCreate, then puts the full page together and loads it in onCreateView. Script on the
 * page calls back through AssessmentJSHandler to save answers, update the shared status counters
 * and open an image viewer. The host activity supplies language, offline and solution-mode
 * settings through dataProviderInterface.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.FontsUtil;
import com.galridex.reader.utility.Utility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pager adapter that shows one assessment question per page, each rendered
 * in a WebView by {@link AssessmentQuestionFragment}.
 */
public class AssessmentQuestionsViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * These fields are static so that the static fragment and JS handler classes can reach them.
     * The constructor assigns them, so an adapter must be built before any page fragment runs
     * onCreate.
     */
    private static AssessmentDataManager mDataManager;
    /**
     * Each of these script and style strings is filled once per constructor call with a raw
     * resource already wrapped in its tag. It stays empty if loading fails before reaching it.
     */
    private static String assessmentCss = "";

    private static dataProviderInterface mListener;
    private static FontsUtil mFontsUtil;
    private static Context context;
    private static String assessmentJs = "";
    private static String jquery = "";
    private static String mathJaxJsSource = "";





    /**
     * Prepares the shared answer store and loads the page assets. Pages may only be created after
     * this constructor has run.
     */
    public AssessmentQuestionsViewPagerAdapter(FragmentManager fm, Context con, dataProviderInterface listener) {
        super(fm);
        context = con;
        mDataManager = AssessmentDataManager.getInstance();
        mListener = listener;

        try {
            // With no saved answers yet, the store is initialised. Otherwise every question with a
            // non-empty answer array is counted as answered and marked "answered" in the revise
            // list, so the counters match answers that already exist.
            if (mDataManager.getUserAnswers() == null) {
                mDataManager.initUserAnswers();
            }
            else {
                for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
                    QuestionEntity question = mDataManager.getQuestionByIndex(i);
                    JSONArray answers = mDataManager.getAnswerJsonArrayByQuestionId(question.getQuestionId());
                    if (answers != null && answers.length() > 0) {
                        // Each answered question moves one unit from the unattempted counter to
                        // the answered counter. For example, 3 saved answers out of 10 unattempted
                        // gives 3 answered and 7 unattempted.
                        AssessmentPlayerActivity2.answeredQuestionsCount++;
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                        AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(i).setQuestionStatus("answered");
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mFontsUtil = new FontsUtil(context);
        Resources res = context.getResources();
        InputStream inputStream = null;
        try {
            inputStream = res.openRawResource(R.raw.assessment);
            // Each raw resource is read whole into a buffer sized by available() and decoded with
            // the platform default charset. All four reads share one try block, so a failure stops
            // the loading of any later resources.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            inputStream.close();
            inputStream = res.openRawResource(R.raw.jquery_min);
            b = new byte[inputStream.available()];
            inputStream.read(b);
            jquery = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            inputStream.close();
            inputStream = res.openRawResource(R.raw.mathjax);
            b = new byte[inputStream.available()];
            inputStream.read(b);
            mathJaxJsSource = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";
            inputStream.close();
            // The stream for the last resource is not closed inside the try block; the finally
            // block closes it, along with any stream left open by an exception.
            inputStream = res.openRawResource(R.raw.test);
            b = new byte[inputStream.available()];
            inputStream.read(b);
            assessmentCss = "<style type=\"text/css\">\n\n" + new String(b) + "\n\n</style>";

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }
    @Override
    public int getCount() {
        // One page per question in the shared data manager.
        return mDataManager.getTotalQuestionCount() ;

    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is made each time the pager asks for a page. It carries only its
        // position, and the question data is read back from the shared manager.
        return AssessmentQuestionFragment.newInstance(position);
    }

    /**
     * Rebuilds the pages. This works because getItemPosition reports every existing fragment as
     * gone.
     */
    public void refreshQuestion(){
        this.notifyDataSetChanged();
    }


    public String getQusetionId(int position){
        QuestionEntity question = mDataManager.getQuestionByIndex(position);
        return question.getQuestionId();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so each page
        // rebuilds its HTML from the current answers and option colours.
        return POSITION_NONE;
    }

    /**
     * One page of the pager. onCreate turns the question at position mNum into HTML fragments
     * stored in the fields below, and onCreateView wraps them in a full document for the WebView.
     */
    public static class AssessmentQuestionFragment extends Fragment {

        int mNum;
        private String mLangKey;
        /**
         * Name of the font encoding for the selected language. Any value other than "unicode" (and
         * not null) makes the page load a matching .ttf font.
         */
        private String mEncoding = "";
        private String questionText;
        private String questionType = "objective";
        private String questionId = "";
        private String mark;
        private String partialMark;
        private String penalty;
        private String groupInstruction = "";
        private String groupText = "";
        private String solutionText = "";
        private String solutionRemark;
        /**
         * Colour of the question in the revise list, read only in solution mode. It selects the
         * green, red or blue remark style.
         */
        private int color;
        private boolean isGroupQuestion;
        ArrayList<OptionsEntity> optionList = null;
        /**
         * Built up with += in onCreate, one block per option. It stays empty for question types
         * that no branch handles.
         */
        private String optionsHtml = "";
        private String headerHtml;

        /**
         * Create a new instance of AssessmentQuestionFragment, providing "num"
         * as an argument.
         */
        public static Fragment newInstance(int num) {

            AssessmentQuestionFragment f = new AssessmentQuestionFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments
         * and build the header and option HTML for that question.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            char alphabet[] = { 'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P'};

            // With no arguments the fragment falls back to question 0.
            mNum = getArguments() != null ? getArguments().getInt("num") : 0;
            QuestionEntity qEntity = mDataManager.getQuestionByIndex(mNum);
            // With no question at this index, the fragment shows an error and returns, so every
            // field keeps its initial value.
            if (qEntity == null) {
                Toast.makeText(getActivity(),getResources().getString(R.string.error_message),Toast.LENGTH_SHORT).show();
                return;
            }
            // Questions that are not multilingual always use the "def" key in their language maps,
            // and multilingual ones use the host's current language.
            if (!qEntity.isMultiLangual()) {
                mLangKey = "def";
            } else {
                mLangKey = mListener.getLanguageKey();
            }
            questionText = qEntity.getQuestionText().get(mLangKey);
            mEncoding = qEntity.getEncoding().get(mLangKey);
            questionId = qEntity.getQuestionId();
            isGroupQuestion = qEntity.isGroupQuestion();
            questionType = qEntity.getQuestionType();
            mark = qEntity.getMark();
            partialMark = qEntity.getPartialMark();
            penalty = qEntity.getPenalty();
            if (isGroupQuestion) {
                groupInstruction=qEntity.getGroupInstruction().get(mLangKey);
                groupText = qEntity.getGroupText().get(mLangKey);
            }
            optionList = qEntity.getOptions();
            String qTypeString = getQuestionTypeLabel(questionType);
            // Solution details are read only in solution mode; otherwise solutionRemark and
            // solutionText keep their initial values.
            if (mListener.isSolutionMode()) {
                solutionRemark = qEntity.getSolutionRemark();
                color = qEntity.getReviseListColor();
                solutionText = qEntity.getSolutionText().get(mLangKey);
            }


            // A non-zero partial mark is added to the mark shown. For example, mark "4" with
            // partial "1" becomes "4[+1]". With penalty "2" the right span then reads "<type>,
            // Marks: +4[+1], -2", and with penalty "0" it reads "<type>, Marks:4[+1]".
            if (!partialMark.equals("0")) {
                mark = mark+"[+"+partialMark+"]";
            }
            if (!penalty.equals("0")) {
                headerHtml = "<div class='header'><span class='left'>Q."+(mNum+1)+"</span><span class='right'>"+qTypeString+", Marks: +"+mark+", -"+penalty+"</span></div>";
            } else {
                headerHtml = "<div class='header'><span class='left'>Q."+(mNum+1)+"</span><span class='right'>"+qTypeString+", Marks:"+mark+"</span></div>";
            }

            if (questionType.equals("objective") || questionType.equals("multichoice")) {
                // The whole selection: a multichoice answer has several ids.
                String selectedAnswer = mDataManager.getAnswerJsonArrayByQuestionId(questionId).toString();
                // Option letters come from the 16-entry alphabet array, so index 0 is 'A' and
                // index 3 is 'D'.
                for (byte questionNum = 0; questionNum < optionList.size(); questionNum++) {
                    String isChecked = "";
                    String bgColor = "";

                    // The id is matched with its quotes, so id o2 matches the answer ["o2","o5"]
                    // but not ["o25"]. An option also counts as checked if the JS handler has
                    // already coloured it green, and it gets its colour set to green here.
                    if (selectedAnswer.contains("\"" + optionList.get(questionNum).getOptionId() + "\"")
                            || optionList.get(questionNum).getColor() == getResources().getColor(R.color.green_button)) {
                        isChecked = "checked";
                        optionList.get(questionNum).setColor(getResources().getColor(R.color.green_button));
                        bgColor = "bg-green";
                    } else {
                        // Unselected options keep a red background when their colour is red. This
                        // class never sets red itself.
                        if (optionList.get(questionNum).getColor() == getResources().getColor(R.color.red)) {
                            bgColor = "bg-red";
                        }
                    }
                    optionsHtml += "<div class='option "+isChecked+"' data-id='"+optionList.get(questionNum).getOptionId()+"'>" +
                            "<div class='option-count galridex-font "+bgColor+"'>"+alphabet[questionNum]+"</div><div class=\"option-content\" >" +
                            optionList.get(questionNum).getContent().get(mLangKey)+"</div></div>";
                }
            } else if (questionType.equals("match")) {
                if (!mListener.isSolutionMode()) {
                    ArrayList<String> matchOptions = qEntity.getMatchOptions();
                    try {
                        // With a saved answer, each left-hand option gets its own multi-select,
                        // and an entry is pre-selected when it is found in the saved string at the
                        // same index. Without one, a single select built once is reused for every
                        // option.
                        if (mDataManager.getAnswerJsonArrayByQuestionId(questionId).length() > 0) {
                            JSONArray matches = mDataManager.getAnswerJsonArrayByQuestionId(questionId);
                            for (byte i = 0; i < optionList.size(); i++) {
                                String selectHtml = "<select multiple>";
                                for (String option : matchOptions) {
                                    String isSelected = "";
                                    if ((matches.getString(i) != null) && checkForoptionInJsonArray(option,matches.getString(i))) {
                                        isSelected = "selected";
                                        selectHtml += "<option value='"+option+"' "+isSelected+">"+option+"</option>";
                                    } else {
                                        selectHtml += "<option value='" + option + "'>"+option+"</option>";
                                    }
                                }
                                selectHtml += "</select>";
                                optionsHtml += "<div class='option' data-id='"+optionList.get(i).getOptionId()
                                        +"'><div class=\"option-match-content\" ><div class='option-match-count'>"+
                                        optionList.get(i).getContent().get(mLangKey)+"</div> - "+selectHtml+" </div></div>";

                            }

                        } else {
                            String selectHtml = "<select multiple>";
                            for (String option : matchOptions) {
                                selectHtml += "<option value='" + option + "'>"+option+"</option>";
                            }
                            selectHtml += "</select>";
                            for (byte i = 0; i < optionList.size(); i++) {
                                optionsHtml += "<div class='option' data-id='"+optionList.get(i).getOptionId()
                                        +"'><div class=\"option-match-content\" ><div class='option-match-count'>"+
                                        optionList.get(i).getContent().get(mLangKey)+"</div> - "+selectHtml+" </div></div>";

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The save button starts disabled. The page script decides when to enable it
                    // and send the choices.
                    optionsHtml += "<div><input type='button' value='Save your choices' class='match-ok-button' disabled=true/></div>";
                } else {
                    try {
                        // In solution mode each correct entry is shown with the first match of its
                        // option id removed; replaceFirst reads that id as a regular expression.
                        JSONArray solutionJsonArray = new JSONArray(qEntity.getCorrectOption());
                        for (byte i = 0; i < optionList.size(); i++) {
                            optionsHtml += "<div class='option'><div class=\"option-match-content\" ><div class='option-match-count'>"+
                                    optionList.get(i).getContent().get(mLangKey)+"</div> - "
                                    +((solutionJsonArray.getString(i)).replaceFirst(optionList.get(i).getOptionId(),""))+" </div></div>";

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } else if (questionType.equals("numerical")) {
                if (!mListener.isSolutionMode()) {
                    try {
                        JSONArray numericalAnswer = mDataManager
                                .getAnswerJsonArrayByQuestionId(questionId);
                        // A saved numerical answer is shown as the input's starting value.
                        // Otherwise the input is empty.
                        if ((numericalAnswer.length() > 0) && numericalAnswer.getString(0) != null) {
                            optionsHtml += "<div class='option'>Your answer : <input type='text' value='" + numericalAnswer.getString(0) + "'/>" +
                                    "</div><div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>";

                        } else {
                            optionsHtml += "<div class='option'>Your answer : <input type='text'/>" +
                                    "</div><div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONArray solutionJsonArray = new JSONArray(qEntity
                                .getCorrectOption());
                        // Only the first element of the correct-option array is shown as the
                        // answer.
                        optionsHtml += "<div class='option'>Correct answer : <b>" + solutionJsonArray.getString(0) + "</b>" +
                                "</div>";


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Maps the four known type codes to localised labels. Any other code gives an empty label,
         * so the header shows only ", Marks:...".
         */
        private String getQuestionTypeLabel(String qType) {
            switch (qType) {
                case "objective":
                    return getResources().getString(R.string.single_correct_option_label);
                case "multichoice":
                    return getResources().getString(R.string.multiple_correct_option_label);
                case "numerical":
                    return getResources().getString(R.string.fill_in_the_blank_label);
                case "match":
                    return getResources().getString(R.string.match_the_column_label);
            }
            return "";
        }


        /**
         * Returns true only when optN is found in options at an index greater than zero. For
         * example, in the string ["A","B"], "B" is found at index 6, which gives true.
         */
        private boolean checkForoptionInJsonArray(String optN, String options) {

            if(options.indexOf(optN)>0){
                return true;
            }else {
                return false;
            }

        }



        @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Builds and loads the page for this question from the fields set in onCreate and the
            // static assets loaded by the adapter.
            View v = inflater.inflate(R.layout.webview_fragment, container, false);
            WebView mWebView = (WebView) v.findViewById(R.id.webview);
            final ProgressBar mProgressBar = (ProgressBar)v.findViewById(R.id.webview_progress_bar);

            WebSettings webSettings = mWebView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setLoadsImagesAutomatically(true);
            mWebView.setHorizontalScrollBarEnabled(false);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // Page script can call the handler's @JavascriptInterface methods through the global
            // name TestJsInterface.
            mWebView.addJavascriptInterface(new AssessmentJSHandler(), "TestJsInterface");

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            webSettings.setBuiltInZoomControls(false);
            // Both shouldInterceptRequest overloads are overridden, the String one for older
            // platform versions and the WebResourceRequest one for newer ones. Both route requests
            // the same way: .ttf URLs go to loadFont, image and asset URLs of offline courses go
            // to the host, and the rest go to the network.
            mWebView.setWebViewClient(new WebViewClient() {
                @TargetApi(11)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (url.endsWith(".ttf")) {
                        return loadFont(url);
                    } else if (mListener.isOfflineCourse() && (url.contains("images") || url.contains("assets"))) {
                        return loadResourceByUrl(url);
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @SuppressLint("NewApi")
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (request.getUrl().toString().endsWith(".ttf")) {
                        return loadFont(request.getUrl().toString());
                    } else if (mListener.isOfflineCourse() && (request.getUrl().toString().contains("images") || request.getUrl().toString().contains("assets"))) {
                        return loadResourceByUrl(request.getUrl().toString());
                    }
                    return super.shouldInterceptRequest(view, request);
                }
                private WebResourceResponse loadResourceByUrl(String url) {
                    return mListener.loadResourceByUrl(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mProgressBar.setVisibility(View.GONE);
                }

                // Returning true stops the WebView from following any link or navigation, so the
                // question page stays loaded.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("MyApplication", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    return super.onJsAlert(view, url, message, result);

                }
            });

            String baseURL = "https://learn.platform.example/readerapi/assessments/"+mListener.getAssessmentId()+"/";
            String fontString = "";
            // A non-unicode encoding declares an @font-face at /font/<encoding>.ttf relative to
            // the base URL. That request ends in .ttf, so it reaches loadFont; for example,
            // encoding "abc" loads /font/abc.ttf and is served through loadFont("…/abc.ttf").
            if (mEncoding != null && !mEncoding.equals("unicode")) {
                String fontPath = String.format("/font/%s.ttf",mEncoding);
                fontString =  "<style type=\"text/css\">@font-face{ font-family: \'"+mEncoding+"\'; src:" +
                        " url(\'" + fontPath + "\')} body > :not(.header) {font-family: \'"+mEncoding+"\';font-size:20px;}</style>";

            } else {
                // In this branch the .otf path does not end in .ttf, so loadFont never serves it,
                // and the font-family name is whatever mEncoding holds.
                String fontPath = String.format("/font/%s.otf", "RobleAltBook");
                fontString =  "<style type=\"text/css\">@font-face{ font-family: \'"+mEncoding+"\'; src:" +
                        " url(\'" + fontPath + "\')} body > :not(.header){font-family: \'"+mEncoding+"\';font-size:16px;line-height: 1.5rem;}</style>";

            }

            String solutionHtml = "";
            // The colour of the remark follows the revise-list colour: green, red, or blue for any
            // other value.
            if (mListener.isSolutionMode()) {
                if(color == getResources().getColor(R.color.green_button)){
                    solutionHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-green'>" + solutionRemark + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n" + solutionText + "\n</div> ";
                }else if (color == getResources().getColor(R.color.red)){
                    solutionHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-red'>" + solutionRemark + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n" + solutionText + "\n</div> ";
                }else {
                    solutionHtml = "<div id=\"solution_text\" ><span class='galridex-font fg-blue'>" + solutionRemark + "</span></br><b><span class='galridex-font'>Explanation:</span></b></br>\n" + solutionText + "\n</div> ";
                }
            }
            // Head order matters: CSS, the font style, jQuery, then the assessment script, which
            // comes after jQuery. The question div carries its id, type and number (mNum) as data
            // attributes, and mNum is the index that the handler's updateUserSelectedOptions
            // parses. The inline MathJax source is placed after the content at the end of the
            // body.
            String dataWithStyle = "<html> <head>\n" +
                    "\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n"+
                    assessmentCss+"\n\n" +
                    fontString +
                    "\n\n" +
                    jquery +
                    "\n\n" +
                    assessmentJs +
                    "\n\n\n\n"
                    + "<script type=\"text/javascript\" "
                    + "src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n"
                    +"\n\n\n</head><body>"+headerHtml+"<div id=\"group_instruction\">\n"+groupInstruction+"\n</div>"+
                    " <div id=\"group_text\">\n"+groupText+"\n</div>" +
                    " <div id=\"question_text\" data-id='"+questionId+"' data-type='"+questionType+"' data-number='"+mNum+"'>\n" +
                    questionText+"\n</div>" +
                    " <div id=\"option_text\" data-type='"+questionType+"'>\n"+optionsHtml+"\n</div>" +
                    " "+solutionHtml+"" +
                    mathJaxJsSource +
                    "</body>\n\n</html>";

            // Relative image and font URLs resolve against the assessment base URL, so they pass
            // through shouldInterceptRequest.
            mWebView.loadDataWithBaseURL(baseURL, dataWithStyle, "text/html", "UTF-8", null);
            return v;
        }

        /**
         * Takes the file name after the last slash and drops ".ttf", so a URL ending /font/abc.ttf
         * gives "abc". It then asks FontsUtil for a local path, passing a remote fallback URL for
         * that font.
         */
        private static WebResourceResponse loadFont(String url) {
            String fontString = url.substring(url.lastIndexOf("/") + 1).replace(".ttf", "");
            String fontPath = mFontsUtil.getFontPath(fontString, "https://" + "s3-ap-southeast-1.amazonaws.com/" +
                    "assetbucket/font/" + fontString + ".ttf");
            FileInputStream is = null;
            // If the file cannot be opened, the response carries a null stream instead of failing
            // the request.
            try {
                is = new FileInputStream(fontPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return new WebResourceResponse(Utility.getMimeType(url), "UTF-8", is);
        }



        /**
         * Bridge called by page script. It updates the shared answer store, option colours,
         * revise-list statuses and static counters, and can start the image viewer.
         */
        public static class AssessmentJSHandler {
            @JavascriptInterface
            public void updateUserSelectedOptions(String index, String questionId, String questionType, String selectedOptions){
                int mIndex = Integer.parseInt(index);
                QuestionEntity qEntity = mDataManager.getQuestionByIndex(mIndex);
                JSONArray selectedOptinsArray = null;
                try {
                    if(selectedOptions.length()>0){
                        selectedOptinsArray=new JSONArray(selectedOptions);
                    }
                    else {
                        selectedOptinsArray = new JSONArray();
                    }
                    mDataManager.putUserAnswerByQuestionId(questionId, selectedOptinsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // For choice questions, every option is reset to dark grey first and then only the
                // selected ids are turned green. onCreate reads these colours when the page is
                // rebuilt to redraw the checks.
                if (questionType.equals("objective") || questionType.equals("multichoice")) {
                    for(byte i=0;i<qEntity.getOptions().size();i++){
                        qEntity.getOptions().get(i).setColor(context.getResources().getColor(R.color.dark_grey));
                    }
                }
                if(selectedOptinsArray.length() > 0) {
                    if (questionType.equals("objective") || questionType.equals("multichoice")) {
                        try {
                            for (byte i = 0; i < selectedOptinsArray.length(); i++) {
                                String selectedOpt = selectedOptinsArray.getString(i);
                                for(byte j=0;j<qEntity.getOptions().size();j++){
                                    if(qEntity.getOptions().get(j).getOptionId().equals(selectedOpt)){
                                        qEntity.getOptions().get(j).setColor(context.getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Status moves update the counters: not_visited to answered moves one from
                    // unattempted to answered, skipped to answered moves one from skipped to
                    // answered, and a question that is already answered changes no counter. For
                    // example, answered 2, unattempted 5 and a not_visited question give answered
                    // 3, unattempted 4.
                    if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(mIndex).getQuestionStatus().equals("not_visited")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount++;
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                    }else if(AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(mIndex).getQuestionStatus().equals("skipped")){
                        AssessmentPlayerActivity2.answeredQuestionsCount++;
                        AssessmentPlayerActivity2.skippedQuestionsCount--;
                    }
                    AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(mIndex).setQuestionStatus("answered");
                    // Only numerical answers show a saved toast. Choice questions change how they
                    // look on the page instead.
                    if (questionType.equalsIgnoreCase("numerical")){
                        Toast.makeText(context,context.getString(R.string.answer_saved),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Only a question that was answered (or never visited) moves to skipped.
                    String status = AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(mIndex).getQuestionStatus();
                    // An empty selection changes the counters by the old status: answered gives
                    // answered−1 and skipped+1, not_visited gives unattempted−1 and skipped+1, and
                    // skipped changes nothing. For example, answered 3 and skipped 1 become 2 and
                    // 2.
                    if (status.equals("answered")) {
                        AssessmentPlayerActivity2.answeredQuestionsCount--;
                    } else if (status.equals("not_visited")) {
                        AssessmentPlayerActivity2.unattemptedQuestionsCount--;
                    }
                    if (!status.equals("skipped")) {
                        AssessmentPlayerActivity2.skippedQuestionsCount++;
                    }

                    AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(mIndex).setQuestionStatus("skipped");
                }

            }
            @JavascriptInterface
            public void openImageZoomer(String url) {
                // Opens the zoom viewer for an image clicked on the page. Offline courses also
                // pass ids and the course path so the viewer can find local files.
                Intent intent = new Intent(context, ImageZoomerActivity.class);
                if (mListener.isOfflineCourse()) {
                    intent.putExtra("course_id",mListener.getCourseId());
                    intent.putExtra("assessment_id",mListener.getAssessmentId());
                    intent.putExtra("course_path", mListener.getOfflineCoursePath());
                }
                // data: URLs are passed as they are, and any other URL is made absolute against
                // the assessment's base path.
                if (url.startsWith("data:")) {
                    intent.putExtra("URL", url);
                } else {
                    intent.putExtra("URL", "https://learn.platform.example/readerapi/assessments/"+mListener.getAssessmentId()+"/" + url);
                }
                intent.putExtra("TABLE_HTML", "");
                context.startActivity(intent);
            }

        }

    }

    /**
     * Settings and resources supplied by the host. The fragments read the language, solution mode
     * and offline flag while building pages, and the WebView client calls loadResourceByUrl for
     * offline images and assets.
     */
    public interface dataProviderInterface {
        String getLanguageKey();
        boolean isOfflineCourse();
        String getOfflineCoursePath();
        String getCourseId();
        String getAssessmentId();
        boolean isSolutionMode();
        WebResourceResponse loadResourceByUrl(String url);
    }
}
