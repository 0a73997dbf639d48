/*
 * Shows an encrypted book file (.spk) as a swipeable page-per-section reader, with a
 * table-of-contents drawer, a seek bar and a page counter. onCreate resolves the book id and file
 * path, either from launch extras or from an ACTION_VIEW data URI, and wires the pager and seek
 * bar listeners. getOfflineToc opens the static decrypt manager and fills mSectionIds from the
 * book metadata, and onTocLoaded then builds the pager adapter and resumes at the last read
 * section. getSection depends on that manager, which only getOfflineToc assigns. The toolbar and
 * seek bar slide out of view 1.5 s after loading and on page changes, and toggleActionBar brings
 * them back.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.adapters.PdfPagerAdapter;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.PdfFileDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.util.ArrayList;

import ly.count.android.sdk.Countly;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderActivity extends AppCompatActivity {

    /**
     * Absolute path of the .spk file; when a sample is opened from extras it stays empty, because
     * the path is built only for owned books.
     */
    private String mBookPath = "";
    private String mBookTitle = "";
    ApplicationLevel mApp;

    /**
     * Sample section ids in page order, filled by setSampleSectionIds; a sample's pager pages over
     * this list, and the seek bar and TOC jumps are clamped to its size.
     */
    private ArrayList<String> mSampleSectionIds = new ArrayList<String>();
    /**
     * All section ids in page order, so an index here is a pager position; getOfflineToc and
     * setSectionIds both append, so filling it twice duplicates every page.
     */
    private ArrayList<String> mSectionIds = new ArrayList<String>();

    private PdfPagerAdapter mReaderAdapter;
    private ReaderBookView mViewPager;

    private String mBookIdExist;
    /**
     * Static, so the value is shared by every instance; it is restored from saved state and then
     * overwritten by launch extras when present.
     */
    public static boolean isSample;
    private String mBookWebUrl;
    private BookEntity mBook;

    SessionUtility prefs;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private AppCompatSeekBar mSeekBar;
    private LinearLayout mToolBarContainer;
    private RelativeLayout mSeekBarContainer;
    private TextView mPageNumberView;
    /**
     * True while the toolbar and seek bar are showing, which is how the screen starts; every
     * hide() call in this class clears it and show() sets it.
     */
    public static boolean sIsFullScreen = true;

    /**
     * Static so that the static getSection can reach it; assigned only in getOfflineToc and
     * released in onDestroy.
     */
    private static  PdfFileDecryptManager mBookDecryptManager;

     //Handler for hiding Top bar, Bottom bar and Scroller view
    Handler mHideHandler = new Handler();
    /**
     * Posted once from onTocLoaded so the bars slide away 1.5 s after the book appears.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            sIsFullScreen = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();

        // Only the sample flag and store URL survive recreation; the book id and path are rebuilt
        // from the intent below.
        if (savedInstanceState != null) {
            isSample = savedInstanceState.getBoolean("isSample");
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }
        // Keeps the screen on while reading; FLAG_SECURE blocks screenshots and blanks the
        // recent-apps preview, and FLAG_FULLSCREEN hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pdf_reader);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        prefs = SessionUtility.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBookIdExist = extras.getString("BOOK_ID_EXIST");
            mBookTitle = extras.getString("BOOK_TITLE");
            isSample = extras.getBoolean("IS_SAMPLE");
            mBookWebUrl  = extras.getString("BOOK_WEB_URL");

            // Owned books live under base path / user id / book id + ".spk", e.g. base "/books",
            // user "42", id "abc" gives "/books/42/abc.spk".
            if(!isSample) {
                mBookPath = prefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2() + File.separator + mBookIdExist + ".spk";
            }
        } else {
            // With no extras, the reader was opened by an ACTION_VIEW intent whose data string
            // points at a book file.
            String action = getIntent().getAction();
            String path = getIntent().getDataString();
            if (Intent.ACTION_VIEW.equals(action) && path != null) {
                if (path != null && path.length() > 0) {
                    mBookTitle = "";
                    // A name without the .spk suffix is looked up by its last path segment through
                    // the download manager, and that result replaces the path.
                    if (!path.endsWith(".spk")) {
                        int nameindex = path.lastIndexOf("/");
                        String bookname = path.substring(nameindex + 1, path.length());
                        path = Utility.getBookPathFromDownloadManager(this, bookname);
                        mBookPath = path;
                    }
                    /**
                     * Removing "file://" if present.
                     */
                    if (path.startsWith("file://")) {
                        mBookPath = path.substring(7, (path.length()));
                    } else {
                        mBookPath = path;
                    }
                    mBookIdExist = path.substring(path.lastIndexOf("/") + 1, path.length() - 4);
                    // Written back into the intent extras so that anything reading BOOK_ID_EXIST
                    // from this intent later gets the derived id.
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                }
            }
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Setting book title in action bar
        getSupportActionBar().setTitle(mBookTitle);

        // change left icon
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_toc));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.reader_home_progress_bar);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        // Hidden until show() reveals it with the bars.
        mPageNumberView.setVisibility(View.GONE);

        // Must run after mDrawerLayout and mToolbar are assigned, since the drawer toggle is built
        // from both.
        setUpDrawer();

        mViewPager = (ReaderBookView) findViewById(R.id.pdfViewPager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Turning a page while the bars are visible slides them away.
                if (sIsFullScreen) {
                    sIsFullScreen = false;
                    hide();
                }

                updatePageNumView(position);
                mSeekBar.setProgress(position);
                // Records the section id of the new page in the TOC adapter's static field.
                FixedFormatTocAdapter.currentSectionId = mSectionIds.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label; programmatic setProgress from onPageSelected has
                // already updated it there.
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pager jumps only when the drag is released, not on every progress change.
                mViewPager.setCurrentItem(seekBar.getProgress());
                // For samples the thumb is pulled back to the sample count, e.g. with 5 sample ids
                // a release at 12 leaves progress 5.
                if(isSample && mSampleSectionIds.size() < seekBar.getProgress()){
                    seekBar.setProgress(mSampleSectionIds.size());
                }
                else {
                    seekBar.setProgress(seekBar.getProgress());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    // Update the currently shown page number
    private void updatePageNumView(int position) {
        if (mPageNumberView == null) {
            return;
        }
        // One-based against the full section count: position 0 of 20 sections reads "1 / 20".
        mPageNumberView.setText(String.format("%d / %d", position + 1, mSectionIds.size()));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isSample", isSample);
        savedInstanceState.putString("bookWebUrl", mBookWebUrl);
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The manager is released only if getOfflineToc created one during this run.
        if (mBookDecryptManager != null) {
            PdfFileDecryptManager.destroyInstance(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the reader is the only activity left, back first opens a parent screen (store
        // detail for a sample, the home screen's "My eBooks" tab otherwise) and then finishes.
        if(Utility.isLastActivityInStack(this)) {
            if (isSample) {
                Intent i = new Intent(this, StoreBookDetailActivity.class);
                i.putExtra("BOOK_WEB_URL", mBookWebUrl);
                startActivity(i);
            } else {
                Intent i = new Intent(this, HomeScreenActivity.class);
                i.putExtra("GO_TO_TAB", "My eBooks");
                startActivity(i);
            }
            super.onBackPressed();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar carries no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Appends each entry trimmed; a JSONException from a bad entry leaves the ids read before it
     * in the list.
     */
    public void setSectionIds(JSONArray ids) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            mSectionIds.add(ids.getString(i).trim());
        }
    }

    public void setSampleSectionIds(JSONArray ids) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            mSampleSectionIds.add(ids.getString(i).trim());
        }
    }

    public void setBookEntity(BookEntity bookEntity) {
        this.mBook = bookEntity;
    }

    /**
     * Opens the decrypt manager for this book id and path, returns the raw TOC string and, from
     * the metadata, sets the title and the section order. Any exception is printed and swallowed:
     * if getToc fails the result is "", and if the metadata fails the TOC is still returned with
     * only the ids read so far.
     */
    public String getOfflineToc() {
        String indexData = "";
        mBookDecryptManager = PdfFileDecryptManager.getInstance(PdfReaderActivity.this, mBookIdExist, mBookPath);
        try {
            indexData = mBookDecryptManager.getToc();
            JSONObject meta = new JSONObject(mBookDecryptManager.getMeta());
            JSONObject galridexResource = meta.getJSONObject("galridex:resource");
            mBookTitle = galridexResource.getString("galridex:title");
            // Metadata shape: galridex:resource → galridex:documents → galridex:document, an array
            // of objects whose "id" fields give the page order.
            JSONArray documents = galridexResource.getJSONObject("galridex:documents").getJSONArray("galridex:document");

            for (int i = 0; i < documents.length(); i++) {
                mSectionIds.add(documents.getJSONObject(i).getString("id").trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indexData;
    }

    /**
     * Expects mSectionIds to be filled already, since the seek bar range, resume position and
     * adapter all read it.
     */
    public void onTocLoaded() {
        getSupportActionBar().setTitle(mBookTitle);
        mProgressBar.setVisibility(View.GONE);
        // Progress maps directly to a page index: 30 sections give a range of 0..29.
        mSeekBar.setMax(mSectionIds.size() - 1);

        int offset = 0;
        String lastVisitedLocOffLine, lastVisitedLocOnLine;
        try {
            if (isSample) {
                offset = 0;
                updatePageNumView(0);
            } else {
                // Resumes at the offline last-read section, falls back to the online one, then to
                // the first page; getCurrentIndexById returns -1 for an unknown or null id.
                lastVisitedLocOffLine = prefs.getLastReadLocationOffLine(mBookIdExist);
                offset = getCurrentIndexById(lastVisitedLocOffLine);
                if (offset == -1) {
                    lastVisitedLocOnLine = prefs.getLastReadLocationOnLine(mBookIdExist);
                    offset = getCurrentIndexById(lastVisitedLocOnLine);
                    if (offset == -1) {
                        offset = 0;
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Samples page over the sample section ids (then the end-of-sample page); owned books over all sections.
        if (isSample) {
            // Only the sample adapter receives the BookEntity; owned books get null.
            mReaderAdapter = new PdfPagerAdapter(getSupportFragmentManager(), mSampleSectionIds, mBookIdExist, mBook);
        } else {
            mReaderAdapter = new PdfPagerAdapter(getSupportFragmentManager(), mSectionIds, mBookIdExist, null);
        }
        /**
         * Setting adapter to the viewpager
         */
        mViewPager.setAdapter(mReaderAdapter);
        // Offset 0 needs no jump because a fresh adapter starts on page 0.
        if (offset > 0) {
            mViewPager.setCurrentItem(offset, true);
        }
        mHideHandler.postDelayed(mHideRunnable, 1500);
    }


    // get currently viewing document id for displaying currently working page
    // number
    private int getCurrentIndexById(String id) {
        // Linear search returning the first match, or -1 when the id is absent.
        for (int i = 0; i < mSectionIds.size(); i++) {
            if (mSectionIds.get(i).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // Go to next page
    public void goToNextPage() {
        // Advances one page with a smooth scroll.
        if (mViewPager.getCurrentItem() < mSectionIds.size()) {
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1), true);
        }
    }

    // Go to previous page
    public void goToPrevPage() {
        // Stays put on the first page.
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem((mViewPager.getCurrentItem() - 1), true);
        }
    }

    /**
     * True only when the id is among the sample section ids.
     */
    public boolean hasSectionId(String sectionId) {

        if(mSampleSectionIds.size() >= 0){
            if(mSampleSectionIds.contains(sectionId))
                return true;
        }

        return false;
    }

    // View particular document in viewpager for the given section id
    public void goToPageBySectionId(String sectionId) throws JSONException {

        int position = -1;

        // Finds the section's index in the full list; an unknown id leaves -1 and nothing happens.
        if (mSectionIds != null && mSectionIds.size() > 0) {
            for (int i = 0; i < mSectionIds.size(); i++) {
                if (sectionId.equals(mSectionIds.get(i))) {
                    position = i;
                    break;
                }
            }
        }

        if (position >= 0) {
            // Closes the drawer first so the chosen page is visible.
            hideTocPanel();
            if (isSample) {
                // Samples cap the jump at the sample count, e.g. with 5 sample ids a section at
                // index 8 opens page 5, the page after the last sample.
                if (position <= mSampleSectionIds.size()) {
                    mViewPager.setCurrentItem(position);
                } else {
                    mViewPager.setCurrentItem(mSampleSectionIds.size());
                }
            } else {
                mViewPager.setCurrentItem(position);
            }
            if (sIsFullScreen) {
                sIsFullScreen = false;
                hide();
            }
        }
    }

    // get book document using document id
    public static byte[] getSection(String sectionId) {
        byte[] sectionData = null;
        try {
            sectionData = mBookDecryptManager.getDocument(sectionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sectionData;
    }

    //Close the TOC drawer and hide top menu bar and swiper
    public void hideTocPanel() {
        // The TOC drawer is attached to the left edge.
        mDrawerLayout.closeDrawer(Gravity.LEFT);

        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        }
    }

    //show or hide menu bar and swiper
    public void toggleActionBar() {
        // Flips the bars: visible ones slide away, hidden ones slide back in.
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    //hide menu bar and swiper
    public void hide() {
        // Does nothing when the toolbar is already invisible, so repeated calls don't replay the
        // slide.
        if (getSupportActionBar() != null) {
            if (mToolBarContainer.getVisibility() == View.INVISIBLE) {
                return;
            }

            mPageNumberView.setVisibility(View.GONE);
            // Slides the toolbar up by its own height over 200 ms; it is made INVISIBLE at the end
            // because the translation does not persist after the animation.
            Animation animation = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(animation);

            // Mirrors the toolbar slide downward for the seek bar, hiding the page number as the
            // motion starts.
            Animation secbarAnimation = new TranslateAnimation(0, 0, 0, mSeekBarContainer.getHeight());
            secbarAnimation.setDuration(200);
            secbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mSeekBarContainer.startAnimation(secbarAnimation);
        }
    }

    //show menu bar and swiper
    public void show() {
        if (getSupportActionBar() != null) {
            // Reverse slide; each container is made VISIBLE at animation start so the motion into
            // place can be seen.
            Animation animation = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(animation);

            Animation secbarAnimation = new TranslateAnimation(0, 0, mSeekBarContainer.getHeight(), 0);
            secbarAnimation.setDuration(200);
            secbarAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSeekBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The page number reappears once the seek bar has settled, in addition to the
                    // immediate call below.
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mSeekBarContainer.startAnimation(secbarAnimation);
            mPageNumberView.setVisibility(View.VISIBLE);
        }
    }


    private void setUpDrawer() {
        // Drawer actions
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer opens: slideOffset 1 gives alpha 0.5.
                if (Build.VERSION.SDK_INT >= 11) {
                    mToolbar.setAlpha(1 - slideOffset / 2);
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Posted to run after layout, so syncState matches the drawer's real state; the gray TOC
        // icon is set after it so it replaces the icon the toggle draws.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });
    }

}
