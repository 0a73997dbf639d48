/*
 * Collects a free-text abuse report in a bottom sheet and hands the text to a registered listener.
 * A text watcher keeps the submit button enabled and in primary color only while the field holds
 * text. Tapping submit disables the button and passes the text to the listener set through
 * setListener, which must be set before the user submits. The caller turns the button back on
 * through enableButton, and the sheet opens fully expanded once its layout is done.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.learn.reader.R;

public class ReportAbuseBottomSheet extends BottomSheetDialogFragment{

    private EditText mEditText;
    private Button mSubmitButton;
    private ReportErrorListener mListener;

    /**
     * Callback that receives the entered report text; it is called from the submit click handler
     * on the main thread.
     */
    public interface ReportErrorListener{
        public void reportError(String value);
    }

    public void setListener(ReportErrorListener listener){
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the dialog theme here because setStyle only takes effect when called before the
        // dialog is built.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_abuse_bottom_sheet, container, false);

        mEditText = view.findViewById(R.id.report_abuse_edit_text);
        mSubmitButton = view.findViewById(R.id.submit_error_button);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so the button tracks the field. Typing one character
                // enables it in primary color, and deleting back to empty disables it in gray.
                if(mEditText.length() > 0) {
                    mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    mSubmitButton.setEnabled(true);
                }
                else {
                    mSubmitButton.setEnabled(false);
                    mSubmitButton.setTextColor(getResources().getColor(R.color.imgColorGray));
                }
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text never reaches the listener; a short toast asks for input instead.
                if(mEditText.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), getActivity().getString(R.string.report_error_alert), Toast.LENGTH_SHORT).show();
                }
                else{
                    // Disabling and lightening the button at once stops repeated taps from sending
                    // the same report twice while the listener works; enableButton undoes this.
                    mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                    mSubmitButton.setEnabled(false);
                    //call the listener
                    mListener.reportError(mEditText.getText().toString());
                }
            }
        });

        return view;
    }

    /**
     * Restores the enabled, primary-colored state that submitting turned off. It uses the button
     * found in onCreateView, so it only works after the view has been created.
     */
    public void enableButton(){
        mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        mSubmitButton.setEnabled(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once laid out, expand the sheet fully with no peek height
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout pass, not just once, so the sheet is set back to
                // expanded each time the layout changes. design_bottom_sheet is the Material
                // library's container id inside a BottomSheetDialog.
                BottomSheetDialog d = (BottomSheetDialog) getDialog();
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });
    }
}
