/*
 * Lets the user pick a video quality from a bottom sheet and reports the pick to a
 * PlayerSettingListener. The current quality comes from the "QUALITY" argument, or the auto string
 * when there are no arguments, and its row gets a check icon. Each of the four rows, when clicked,
 * checks its own icon, passes its localized label to changePlayBackQuality and dismisses the
 * sheet. onDismiss then calls restUiFlags. Once laid out, the sheet is forced fully expanded with
 * zero peek height.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.learn.reader.R;

/**
 * Bottom sheet listing the quality choices auto, low, medium and high; the caller must call
 * setListener before it is shown, and a sheet recreated by the system uses its host activity.
 */
public class VideoQualityBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Assigned by setListener or taken from the host context in onAttach; every row click and
     * every dismissal call it.
     */
    private PlayerSettingListener mListener;

    private ImageView autoIcon, lowIcon, mediumIcon, highIcon;
    /**
     * Compared ignoring case with the localized quality strings; a value that matches none of them
     * leaves every icon unchecked.
     */
    private String currentQuality;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A sheet recreated by the system (e.g. after a rotation) has no listener set; its host
        // player is the listener.
        if (mListener == null && context instanceof PlayerSettingListener) {
            mListener = (PlayerSettingListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on each dismissal, including the dismiss() that follows a row click, so the host
        // can restore its UI whichever way the sheet closed.
        mListener.restUiFlags();
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_quality_bottom_sheet, container, false);
        TextView auto = view.findViewById(R.id.auto);
        TextView low = view.findViewById(R.id.low);
        TextView medium = view.findViewById(R.id.medium);
        TextView high = view.findViewById(R.id.high);
        autoIcon = view.findViewById(R.id.icon_auto);
        lowIcon = view.findViewById(R.id.icon_low);
        mediumIcon = view.findViewById(R.id.icon_medium);
        highIcon = view.findViewById(R.id.icon_high);
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentQuality = bundle.getString("QUALITY");
        } else {
            currentQuality = getString(R.string.auto);
        }
        // Example: a "QUALITY" argument of "MEDIUM" matches the medium string regardless of case
        // and checks only the medium row.
        if (currentQuality.equalsIgnoreCase(getString(R.string.auto))) {
            autoIcon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentQuality.equalsIgnoreCase(getString(R.string.low))) {
            lowIcon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentQuality.equalsIgnoreCase(getString(R.string.medium))) {
            mediumIcon.setImageResource(R.drawable.ic_right_gray);
        } else if (currentQuality.equalsIgnoreCase(getString(R.string.high))) {
            highIcon.setImageResource(R.drawable.ic_right_gray);
        }

        auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoIcon.setImageResource(R.drawable.ic_right_gray);
                // The listener receives the localized label, not a code, so it has to compare
                // against the same string resources.
                mListener.changePlayBackQuality(getString(R.string.auto));
                dismiss();
            }
        });

        low.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lowIcon.setImageResource(R.drawable.ic_right_gray);
                mListener.changePlayBackQuality(getString(R.string.low));
                dismiss();
            }
        });

        medium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediumIcon.setImageResource(R.drawable.ic_right_gray);
                mListener.changePlayBackQuality(getString(R.string.medium));
                dismiss();
            }
        });

        high.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highIcon.setImageResource(R.drawable.ic_right_gray);
                mListener.changePlayBackQuality(getString(R.string.high));
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on each global layout pass, so the sheet is expanded again whenever it lays out
        // again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // design_bottom_sheet is the Material container inside the dialog that
                // BottomSheetDialogFragment creates; the behavior is attached to that container.
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // With a peek height of zero there is no partly shown collapsed state between
                // fully expanded and off screen.
                behavior.setPeekHeight(0);
            }
        });
    }

    public void setListener(PlayerSettingListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the host to receive the chosen quality and to be told when the sheet closes.
     */
    public interface PlayerSettingListener {
        void changePlayBackQuality(String quality);

        void restUiFlags();
    }
}
