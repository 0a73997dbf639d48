/*
 * Offers five fixed playback speeds in a bottom sheet and sends the chosen one to a
 * PlayerSettingListener. The caller sets the current speed with updateCurrentSpeed before the view
 * is created; onCreateView checks the matching row. Each row's click passes its fixed speed to
 * changePlayBackSpeed and dismisses the sheet, after which onDismiss calls restUiFlags. Once laid
 * out, the sheet is forced fully expanded with zero peek height.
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
 * Bottom sheet with five playback speeds from 0.75x to 2.0x; setListener must be called before the
 * sheet is shown, and a sheet recreated by the system uses its host activity.
 */
public class VideoSpeedBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Assigned by setListener or taken from the host context in onAttach; used by every row click
     * and every dismissal.
     */
    private PlayerSettingListener mListener;

    /**
     * Defaults to 1.0, which checks the 1.0x row; it is not saved, so a recreated sheet goes back
     * to 1.0 unless updateCurrentSpeed is called again.
     */
    private float currentSpeed = 1.0f;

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
        // Runs on each dismissal, including the dismiss() after a row click.
        mListener.restUiFlags();
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_speed_bottom_sheet, container, false);
        TextView speed0 = view.findViewById(R.id.speed0);
        TextView speed1 = view.findViewById(R.id.speed1);
        TextView speed2 = view.findViewById(R.id.speed2);
        TextView speed3 = view.findViewById(R.id.speed3);
        TextView speed4 = view.findViewById(R.id.speed4);
        ImageView speedIcon0 = view.findViewById(R.id.speed_icon0);
        ImageView speedIcon1 = view.findViewById(R.id.speed_icon1);
        ImageView speedIcon2 = view.findViewById(R.id.speed_icon2);
        ImageView speedIcon3 = view.findViewById(R.id.speed_icon3);
        ImageView speedIcon4 = view.findViewById(R.id.speed_icon4);
        // Exact float comparison works because 0.75, 1.0, 1.25, 1.5 and 2.0 are exact in binary; a
        // speed such as 1.1 checks no row.
        if (currentSpeed == 0.75f) {
            speedIcon0.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 1.0f) {
            speedIcon1.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 1.25f) {
            speedIcon2.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 1.5f) {
            speedIcon3.setImageResource(R.drawable.ic_right_gray);
        } else if (currentSpeed == 2.0f) {
            speedIcon4.setImageResource(R.drawable.ic_right_gray);
        }

        speed0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No icon is changed before dismissing; the check mark reflects currentSpeed only
                // when the view is created.
                mListener.changePlayBackSpeed(0.75f);
                dismiss();
            }
        });

        speed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(1.0f);
                dismiss();
            }
        });

        speed2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(1.25f);
                dismiss();
            }
        });

        speed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(1.5f);
                dismiss();
            }
        });

        speed4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.changePlayBackSpeed(2.0f);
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
                // design_bottom_sheet is the Material container in the dialog that
                // BottomSheetDialogFragment creates; its behavior controls expansion.
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // A peek height of zero removes the partly shown collapsed state.
                behavior.setPeekHeight(0);
            }
        });
    }

    public void setListener(PlayerSettingListener listener) {
        mListener = listener;
    }

    /**
     * Must be called before onCreateView for the check mark to match; a later call does not change
     * the icons already shown.
     */
    public void updateCurrentSpeed(float speed) {
        currentSpeed = speed;
    }

    /**
     * Implemented by the host to receive the chosen speed multiplier and to be told when the sheet
     * closes.
     */
    public interface PlayerSettingListener {
        void changePlayBackSpeed(float speed);

        void restUiFlags();
    }
}
