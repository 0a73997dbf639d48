/*
 * Collects settings in a builder returned by on. show then puts white text on a rounded
 * GradientDrawable inside a TextView and displays it in a PopupWindow under the anchor. Each show
 * makes a new popup, and the builder keeps no reference to it.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A short message in a rounded bubble shown next to a view, built fluently: on(...).text(...).show(). */
public class ViewTooltip {

    public enum Position {
        BOTTOM
    }

    private final Activity mActivity;
    private final View mAnchor;
    /**
     * Until autoHide is called, the bubble stays up; mDuration is in milliseconds.
     */
    private boolean mAutoHide;
    private long mDuration;
    private int mColor = Color.BLACK;
    /**
     * Corner radius in pixels; the default 0 gives square corners.
     */
    private int mCorner;
    private boolean mClickToHide;
    private Position mPosition = Position.BOTTOM;
    private String mText = "";

    private ViewTooltip(Activity activity, View anchor) {
        mActivity = activity;
        mAnchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View anchor) {
        return new ViewTooltip(activity, anchor);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        mAutoHide = autoHide;
        mDuration = duration;
        return this;
    }

    public ViewTooltip color(int color) {
        mColor = color;
        return this;
    }

    public ViewTooltip corner(int corner) {
        mCorner = corner;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        mClickToHide = clickToHide;
        return this;
    }

    public ViewTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mText = text;
        return this;
    }

    /** Shows the bubble below the anchor (Position.BOTTOM). */
    public void show() {
        // A finishing activity's window can no longer host a popup, so nothing is shown then.
        if (mActivity.isFinishing()) {
            return;
        }
        TextView bubble = new TextView(mActivity);
        // 12 dp converted to pixels: at density 2 the bubble gets 24 px left and right and 12 px
        // top and bottom.
        int padding = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding / 2, padding, padding / 2);
        bubble.setTextColor(Color.WHITE);
        bubble.setText(mText);
        GradientDrawable background = new GradientDrawable();
        background.setColor(mColor);
        background.setCornerRadius(mCorner);
        bubble.setBackground(background);
        final PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mClickToHide) {
            bubble.setOnClickListener(v -> popup.dismiss());
        }
        popup.showAsDropDown(mAnchor);
        if (mAutoHide) {
            // The dismiss is posted on the bubble's message queue and runs after mDuration
            // milliseconds.
            bubble.postDelayed(popup::dismiss, mDuration);
        }
    }
}
