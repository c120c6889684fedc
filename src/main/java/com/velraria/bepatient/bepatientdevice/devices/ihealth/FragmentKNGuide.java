/*
 * Three-page guide hosted by ActivitySearchDevice: a ViewPager whose pages each show one
 * instruction text, with a gif and a continue button that follow the selected page. The continue
 * button walks through the pages in order and, on the last one, closes the guide and asks the
 * activity to retry its KN scan. The close button returns to the activity's UI instead.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.logger.BPLogger;

import pl.droidsonroids.gif.GifImageView;

public class FragmentKNGuide extends Fragment implements View.OnClickListener {
    private final static String TAG = FragmentKNGuide.class.getSimpleName();

    private ViewPager mViewPager;
    private Button mContinueButton;

    private static final int NUM_PAGES = 3;
    private static final String POSITION = "position";

    private PagerAdapter mPagerAdapter;

    /**
     * Builds each page on demand and passes its index in the arguments under POSITION; getCount
     * limits the indices to 0, 1 and 2.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BPLogger.v(TAG, "getItem - Position is " + position);

            ScreenSlidePageFragment screenSlidePageFragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putInt(POSITION, position);
            screenSlidePageFragment.setArguments(args);
            return screenSlidePageFragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    public static class ScreenSlidePageFragment extends Fragment {
        private int mPosition;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // 0 is the fallback when the argument is missing; an index outside 0 to 2 keeps the
            // layout's own text.
            mPosition = getArguments().getInt(POSITION, 0);

            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.guide, container, false);

            TextView guideTextView = rootView.findViewById(R.id.textViewGuide);

            BPLogger.v(TAG, "onCreateView - Creating ScreenSlidePageFragment on position " + mPosition);
            switch (mPosition) {
                case 0:
                    guideTextView.setText(R.string.measure_kn_guide_1);
                    break;
                case 1:
                    guideTextView.setText(R.string.measure_kn_guide_2);
                    break;
                case 2:
                    guideTextView.setText(R.string.measure_kn_guide_3);
                    break;
            }

            return rootView;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate the PagerAdapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_kn_guide, container, false);

        final GifImageView guideGif = rootView.findViewById(R.id.imageViewGuide);
        mViewPager = rootView.findViewById(R.id.viewPagerGuide);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Empty
            }

            @Override
            public void onPageSelected(int i) {
                // Page 1 changes only the button label, so whichever gif was last set stays in
                // place.
                switch (i) {
                    case 0:
                        guideGif.setImageResource(R.drawable.anim_guide_kn_1);
                        // mContinueButton is assigned further down, which works because this
                        // callback only runs after onCreateView has returned.
                        mContinueButton.setText(R.string.measure_next_step);
                        break;
                    case 1:
                        mContinueButton.setText(R.string.measure_kn_collected);
                        break;
                    case 2:
                        guideGif.setImageResource(R.drawable.anim_guide_kn_2);
                        mContinueButton.setText(R.string.measure_guide_understand);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Empty
            }
        });

        mContinueButton = rootView.findViewById(R.id.understoodButton);
        mContinueButton.setOnClickListener(this);
        rootView.findViewById(R.id.closeGuideButton).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.understoodButton) {
            // Pages 0 and 1 step forward with animation; the last page finishes the guide instead.
            switch (mViewPager.getCurrentItem()) {
                case 0:
                    mViewPager.setCurrentItem(1, true);
                    break;
                case 1:
                    mViewPager.setCurrentItem(2, true);
                    break;
                case 2:
                    // The host must be ActivitySearchDevice, or this cast throws
                    // ClassCastException; the activity's back stack is popped before the scan is
                    // retried.
                    ActivitySearchDevice activitySearchDevice = (ActivitySearchDevice) getActivity();
                    if (activitySearchDevice != null) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        activitySearchDevice.retryKNScan();
                    }
                    break;
            }
        } else if (id == R.id.closeGuideButton) {
            // Same cast assumption as above; closing skips the scan retry and only returns to the
            // UI.
            ActivitySearchDevice activitySearchDevice = (ActivitySearchDevice) getActivity();
            if (activitySearchDevice != null) {
                activitySearchDevice.returnToUI();
            }
        }
    }
}
