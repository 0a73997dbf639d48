// Stand-in for persistentsearch's SearchBox: a menu button, a text field and an optional voice
// button in a row, with the suggestions that contain the typed text listed below. It reports typing,
// the search key, taps on a suggestion and on the menu button to the caller's listeners. Not the library's code.
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchBox extends LinearLayout {

    /** The request code of the voice search; the caller reads the result in onActivityResult. */
    private static final int VOICE_REQUEST_CODE = 1234;

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String result);

        void onResultClick(SearchResult result);

        /**
         * Nothing in this stub ever calls this, since it has no clear button, whereas in
         * persistentsearch it reports the field being emptied with that button.
         */
        void onSearchCleared();
    }

    private final List<SearchResult> mSearchables = new ArrayList<>();
    private final EditText mText;
    private final ImageView mMic;
    private final LinearLayout mResults;
    private MenuListener mMenuListener;
    private SearchListener mSearchListener;
    private boolean mQuiet;
    private boolean mOpen;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        TextView menu = new TextView(context);
        menu.setText("\u2190");
        menu.setTextSize(22);
        menu.setPadding(24, 8, 24, 8);
        menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuListener != null) mMenuListener.onMenuClick();
            }
        });
        mText = new EditText(context);
        mText.setSingleLine(true);
        mText.setHint("Search");
        mText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                showResults();
                if (!mQuiet && mSearchListener != null) mSearchListener.onSearchTermChanged(s.toString());
            }
        });
        mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mOpen = false;
                mResults.removeAllViews();
                if (mSearchListener != null) mSearchListener.onSearch(getSearchText());
                return true;
            }
        });
        mMic = new ImageView(context);
        mMic.setImageResource(android.R.drawable.ic_btn_speak_now);
        mMic.setPadding(24, 8, 24, 8);
        mMic.setVisibility(GONE);
        bar.addView(menu);
        bar.addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mMic);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mResults = new LinearLayout(context);
        mResults.setOrientation(VERTICAL);
        addView(mResults, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMenuListener(MenuListener listener) {
        mMenuListener = listener;
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    /** Shows a voice button that asks the activity's speech recogniser for the search text. */
    public void enableVoiceRecognition(final Activity activity) {
        mMic.setVisibility(VISIBLE);
        mMic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                try {
                    activity.startActivityForResult(intent, VOICE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    mMic.setVisibility(GONE);
                }
            }
        });
    }

    /** Adds a suggestion (callable from any thread); one with a title already held is left out. */
    public void addSearchable(SearchResult result) {
        synchronized (mSearchables) {
            for (SearchResult r : mSearchables) {
                if (r.title.equals(result.title)) return;
            }
            mSearchables.add(result);
        }
    }

    /** Puts a search term in the field without reporting it as typed. */
    public void preSearch(String term) {
        mQuiet = true;
        mText.setText(term);
        mText.setSelection(mText.length());
        mQuiet = false;
    }

    /** Puts text in the field as if typed. */
    public void populateEditText(String text) {
        mText.setText(text);
        mText.setSelection(mText.length());
    }

    public void openSearch(boolean openKeyboard) {
        mOpen = true;
        showResults();
        mText.requestFocus();
        if (openKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
        }
        if (mSearchListener != null) mSearchListener.onSearchOpened();
    }

    private String getSearchText() {
        return mText.getText().toString();
    }

    private void showResults() {
        mResults.removeAllViews();
        if (!mOpen) return;
        String term = getSearchText().toLowerCase(Locale.getDefault());
        List<SearchResult> all;
        synchronized (mSearchables) {
            all = new ArrayList<>(mSearchables);
        }
        for (final SearchResult result : all) {
            if (!result.title.toLowerCase(Locale.getDefault()).contains(term)) continue;
            TextView row = new TextView(getContext());
            row.setText(result.title);
            row.setPadding(32, 20, 32, 20);
            row.setCompoundDrawablesWithIntrinsicBounds(result.icon, null, null, null);
            row.setCompoundDrawablePadding(24);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    preSearch(result.title);
                    mOpen = false;
                    mResults.removeAllViews();
                    if (mSearchListener != null) mSearchListener.onResultClick(result);
                }
            });
            mResults.addView(row);
        }
    }
}
