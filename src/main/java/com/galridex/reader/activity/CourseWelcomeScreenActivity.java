/*
 * Runs the welcome pager shown before login. When the has_welcome_screen_images string resource
 * equals "true", the pager shows banner image pages followed by a final welcome page with login
 * and register buttons, and a row of indicator dots that hides on that last page. Otherwise the
 * pager has a single welcome page and no dots. The dots and the page fragments both rely on the
 * count from ImageAdapter.getCount.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import ly.count.android.sdk.Countly;

public class CourseWelcomeScreenActivity extends AppCompatActivity {

    private ImageAdapter mImageAdapter;
    private ViewPager mOffersPager;
    private LinearLayout pager_indicator;
    /**
     * Set from the adapter's page count when the dots are built; the page listener reuses it to
     * find the last page.
     */
    private int dotsCount;
    private ImageView[] dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_welcome_screen);

        mOffersPager = (ViewPager) findViewById(R.id.welcome_screen_pager);
        pager_indicator = (LinearLayout) findViewById(R.id.view_pager_count_dots);

        mImageAdapter = new ImageAdapter(CourseWelcomeScreenActivity.this.getSupportFragmentManager());
        mOffersPager.setAdapter(mImageAdapter);

        // Dots are built only when images are enabled; the single-page case gets no indicator.
        if(hasWelcomeScreen()) {
            setUiPageViewController();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Utility.isCountly(this)){
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if(Utility.isCountly(this)){
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    private boolean hasWelcomeScreen() {
        return (getResources().getString(R.string.has_welcome_screen_images).equalsIgnoreCase("true"));
    }

    private void setUiPageViewController() {

        // For example, a count of 4 builds four dots, and a count of 5 builds five when the
        // package name matches the check in getCount.
        dotsCount = mImageAdapter.getCount();
        dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // These margins are plain pixel values, not dp.
            params.setMargins(4, 0, 4, 0);

            pager_indicator.addView(dots[i], params);
        }

        // The first page is selected when the pager opens, so its dot starts highlighted.
        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        mOffersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The last position is always the welcome page, so the dots are hidden there and
                // shown again on any earlier page.
                if(position == dotsCount-1) {
                    pager_indicator.setVisibility(View.GONE);
                } else {
                    pager_indicator.setVisibility(View.VISIBLE);
                }

                // Every dot is reset to the unselected image before the current page's dot is
                // highlighted, so exactly one dot stays marked.
                for (byte i = 0; i < dotsCount; i++) {
                    dots[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
                }
                dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

    }

    private class ImageAdapter extends FragmentStatePagerAdapter {

        /**
         * The number of pages when images are enabled. It starts at 4, and getCount may raise it
         * to 5.
         */
        private int count;

        public ImageAdapter(FragmentManager fm) {
            super(fm);
            count = 4;
        }

        @Override
        public Fragment getItem(int position) {
            // With a count of 4, positions 0 to 2 are image pages and position 3 is the welcome
            // page; without images, the only page is the welcome page.
            if(!hasWelcomeScreen()) {
                return new WelComeFragment();
            }
            if(position == count - 1) {
                return new WelComeFragment();
            }

            // Makes the indicator visible again whenever an image page is created.
            pager_indicator.setVisibility(View.VISIBLE);
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            // ImageFragment reads this "pos" argument in onActivityCreated to choose its banner.
            args.putInt("pos", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            if(hasWelcomeScreen()) {
                // With a count of 5, positions 0 to 3 show banners 1 to 4 and position 4 is the
                // welcome page.
                if(getString(R.string.packageName).contains("neetphysicskota")) {
                    count = 5;
                }
                return count;
            } else {
                return 1;
            }
        }
    }

    public static class ImageFragment extends Fragment {

        private ImageView mImage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;
            view = inflater.inflate(R.layout.welcome_screen_image_view, container, false);
            // The ImageView is kept so onActivityCreated can set its drawable once the arguments
            // are read.
            mImage = (ImageView)view.findViewById(R.id.welcome_image);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            int position = getArguments().getInt("pos");

            // Only positions 0 to 3 have a banner; any other position leaves the image unset.
            switch (position) {
                case 0:
                    mImage.setImageResource(R.drawable.banner_1);
                    break;
                case 1:
                    mImage.setImageResource(R.drawable.banner_2);
                    break;
                case 2:
                    mImage.setImageResource(R.drawable.banner_3);
                    break;
                case 3:
                    mImage.setImageResource(R.drawable.banner_4);
                    break;
            }
        }
    }

    public static class WelComeFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;
            view = inflater.inflate(R.layout.welcome_screen_fragment, container, false);
            Button loginButton = (Button) view.findViewById(R.id.login_label);
            Button registerButton = (Button) view.findViewById(R.id.register_label);
            LinearLayout registerLayoutContainer = view.findViewById(R.id.register_layout_container);
            SessionUtility sessionUtility = SessionUtility.getInstance(getActivity());
            // The course type comes from the stored organization info, and SD-card based course
            // types hide the register option.
            String courseType = sessionUtility.getOrganizationInfoByString("courseType");
            if(Utility.isSdCardBasedCourse(courseType)){
                registerLayoutContainer.setVisibility(View.GONE);
            }

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginScreenActivity.class);
                    // "IS_CART_READY" is sent as the string "false", not as a boolean.
                    intent.putExtra("IS_CART_READY", "false");
                    getActivity().startActivity(intent);
                    // Finishing the host activity means Back from the login screen does not return
                    // to the welcome pager.
                    getActivity().finish();
                }
            });

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent  intent = new Intent(getActivity(), UserSignUpActivity.class);
                    intent.putExtra("IS_CART_READY", "false");
                    intent.putExtra("BOOK_ENTITY_FLAG", false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });

            return view;
        }

    }

}
