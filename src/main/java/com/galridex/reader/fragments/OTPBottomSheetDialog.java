/*
 * Presents a bottom sheet for entering a one-time code, with a code field, a status text, a
 * progress bar and two buttons. Both button presses are handed to a listener supplied by the
 * caller. The caller must call setListener before the user can tap, because the click handlers use
 * the listener without a null check. The caller reports results back through updateOtpStatus and
 * hideResendButton.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.learn.reader.R;

public class OTPBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Implemented by the host that sends and checks codes; the dialog itself only forwards the two
     * button presses.
     */
    public interface OtpListener {
        void onResendOtpClicked();
        void onSubmitOtpClicked(String otp);
    }

    // Views
    private Button mResendOtpButton;
    private TextView mOtpStatusTextView;
    private EditText mOtpEditText;
    private ProgressBar mOtpProgressBar;
    private OtpListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.otp_bottom_sheet_dialog, container, false);
        mOtpStatusTextView = (TextView) view.findViewById(R.id.otp_status_textview);
        mOtpEditText = (EditText) view.findViewById(R.id.otp_edittext);
        mOtpProgressBar = (ProgressBar) view.findViewById(R.id.otp_progress_bar);
        mResendOtpButton = (Button) view.findViewById(R.id.resend_otp_button);
        Button submitOtpButton = (Button) view.findViewById(R.id.submit_otp_button);

        mResendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onResendOtpClicked();
            }
        });

        submitOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leading and trailing spaces are trimmed, so " 1234 " is passed on as "1234", and
                // an empty field is passed on as an empty string.
                mListener.onSubmitOtpClicked(mOtpEditText.getText().toString().trim());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after each layout pass, when the dialog's sheet container exists. It forces the
        // sheet fully open with a peek height of zero, so the sheet cannot rest half collapsed.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });


    }

    /**
     * Replaces the spinner with the status message; the views are assigned in onCreateView, so
     * this only works after the view has been created.
     */
    public void updateOtpStatus(String status) {
        mOtpStatusTextView.setText(status);
        mOtpStatusTextView.setVisibility(View.VISIBLE);
        mOtpProgressBar.setVisibility(View.GONE);
    }

    public void setListener(OtpListener listener) {
        this.mListener = listener;
    }

    public void hideResendButton() {
        // The null guard covers calls made before onCreateView has run; INVISIBLE keeps the
        // button's space, so the layout does not shift.
        if (mResendOtpButton != null) {
            mResendOtpButton.setVisibility(View.INVISIBLE);
        }
    }
}
