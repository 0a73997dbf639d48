/*
 * Bottom sheet that collects a star rating and an optional text review and hands both to a
 * PostReviewListener supplied by the host. Pressing post switches the button to a busy state
 * (disabled, blank text, spinner) and calls the listener. enableButton returns it to the idle
 * state and is also triggered by any rating change. After layout, the sheet is forced fully
 * expanded.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.learn.reader.R;

public class AddReviewBottomSheet extends BottomSheetDialogFragment {

    private AppCompatRatingBar mRatingBar;
    private AppCompatEditText mEditText;
    private Button mAddPostButton;
    private ProgressBar mButtonProgressBar;
    /**
     * The listener must be set through setListener before post is pressed, because the click
     * handler calls it directly.
     */
    private PostReviewListener mListener;

    public void setListener(PostReviewListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps the standard dialog frame and applies the app's DialogStyle theme.
        setStyle(STYLE_NORMAL,
                R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_review_bottom_sheet, container, false);
        mRatingBar = (AppCompatRatingBar) v.findViewById(R.id.add_user_rating_bar);
        mEditText = (AppCompatEditText) v.findViewById(R.id.add_review_edit_text);
        mAddPostButton = (Button) v.findViewById(R.id.post_review_button);
        mButtonProgressBar = (ProgressBar) v.findViewById(R.id.button_progress_bar);
        // The spinner stays hidden until a post is in progress.
        mButtonProgressBar.setVisibility(View.GONE);
        mAddPostButton.setText(getResources().getString(R.string.post));
        // Any rating change, whether from the user or from code, restores the idle post button, so
        // moving the stars during a post hides the spinner and re-enables posting.
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                enableButton();
            }
        });
        mAddPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled before the listener is called, so a second tap cannot
                // send the same review twice, and its text is blanked so only the spinner shows.
                mAddPostButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                mAddPostButton.setEnabled(false);
                mAddPostButton.setText("    ");
                mButtonProgressBar.setVisibility(View.VISIBLE);
                // The rating is truncated to whole stars: 3.5 becomes 3, and 0.5 becomes 0.
                mListener.postReview(mEditText.getText().toString(), (int) mRatingBar.getRating());
            }
        });
        return v;
    }

    /**
     * Puts the button back to its idle state with the "post" label and hides the spinner. The host
     * can call it after a post succeeds or fails.
     */
    public void enableButton() {
        mAddPostButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        mAddPostButton.setEnabled(true);
        mAddPostButton.setText(getResources().getString(R.string.post));
        mButtonProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This listener is never removed, so it runs on every layout pass of the view and
        // re-expands the sheet each time.
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                        // design_bottom_sheet is the id of the container that BottomSheetDialog
                        // wraps around the content; BottomSheetBehavior.from needs that view, not
                        // the fragment's own root.
                        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        // A peek height of 0 means the collapsed state shows nothing of the sheet.
                        behavior.setPeekHeight(0);
                    }
                });
    }


    /**
     * Implemented by the host. The review text may be empty, and the rating is a whole number of
     * stars.
     */
    public interface PostReviewListener {
        void postReview(String reviewBody, int rating);
    }
}
