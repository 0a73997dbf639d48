/*
 * Shows assessment instructions in a full-screen, non-cancelable dialog before the questions
 * start. The HTML comes from the "ASSESSMENT_INSTRUCTION" argument, or a built-in default when
 * that argument is empty, with a swipe hint always added on top. Back finishes the host activity,
 * and Start dismisses the dialog and, when the "is_timer" argument is true, starts the static
 * countDownTimer on AssessmentPlayerActivity2. That timer must already exist before Start is
 * pressed, and the arguments bundle must be set.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;

public class AssessmentInstructionsDialogFragment extends DialogFragment {

    /**
     * Starts empty, so a missing instruction argument leads to the default text below.
     */
    private String instructionHtml = "";
    private boolean isTimer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);

        // Window features must be requested before the dialog's content is set, so this runs while
        // the view is being built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().setCanceledOnTouchOutside(false);
        // Back closes the whole activity rather than only the dialog, so the questions cannot be
        // reached without pressing Start.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) { //Back key pressed
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });

        WebView instructionWebView = (WebView) dialogView.findViewById(R.id.assessment_instruction_web_view);
        Button startButton = (Button) dialogView.findViewById(R.id.assessment_instruction_diaog_button);

        // getArguments is used without a null check, so the fragment must be created with an
        // arguments bundle. A missing "is_timer" reads as false.
        Bundle bundle = getArguments();
        if (bundle.containsKey("ASSESSMENT_INSTRUCTION")) {
            instructionHtml = bundle.getString("ASSESSMENT_INSTRUCTION");
        }

        // Whether the assessment runs on a timer.
        isTimer = bundle.getBoolean("is_timer");

        // Only an empty string gets the default text. A null value stored under the key skips it.
        if (instructionHtml != null && instructionHtml.isEmpty()) {

            instructionHtml = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference " +
                    "material while taking this test. " +

                    "<br/><b>2.</b>You may use rough paper for this test.<br/>" +

                    "<b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/>" +
                    "<b>4.</b>Click the Start button once you are ready! </div>";
        }


        // The hint is added after the default is chosen, so it appears above both the supplied and
        // the default instructions.
        instructionHtml = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>" + instructionHtml;

        WebSettings webSettings = instructionWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);

        webSettings.setSupportZoom(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With the https base URL below, this lets http images or scripts inside the
            // instruction HTML still load.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setLoadsImagesAutomatically(true);
        // The WebView does not handle long presses as long clicks.
        instructionWebView.setLongClickable(false);

        // The base URL gives relative links and images in the HTML an https origin under
        // /readerapi/ to resolve against.
        instructionWebView.loadDataWithBaseURL("https://" + "learn.learnhub.example" + "/readerapi/", instructionHtml, "text/html", "UTF-8", null);


        startButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the timer starts, so time is counted from when
                // the questions become visible.
                getDialog().dismiss();
                // start the timer
                if (isTimer) {
                    AssessmentPlayerActivity2.countDownTimer.start();
                }
            }
        });

        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // In onStart the dialog window exists, and setting it to MATCH_PARENT here replaces
            // the default wrap-size dialog with a full-screen one.
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
