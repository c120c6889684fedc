/*
 * Collects the user's gender, age, height and weight on a four-page ViewPager of fragments. Each
 * page checks its input, saves it with SPManager.saveUserData, and calls nextPage on the host
 * activity. The weight page then calls sendUserDataToPlatform, which starts MainService with the
 * stored caller data and finishes with RESULT_OK. The typed values pass through static fields of
 * the activity that the nested static fragments write from their TextWatchers. Height and weight
 * are stored in centimetres and kilograms whatever unit was chosen, and the unit keys are saved as
 * CM and KG.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.logger.BPLogger;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity is a small questionnaire for filling some informations required by the device.
 */
public class ActivityForm extends ActivityBase {

    private static final String TAG = "ActivityForm";
    private ViewPager mPager;
    private FormPagerAdapter mPagerAdapter;

    /**
     * These static fields are shared by the nested static fragments and outlive any one activity
     * instance, so values from an earlier form run stay until a watcher overwrites them.
     */
    protected static int mAge;
    /**
     * Stays UNKNOWN until one of the two gender buttons is tapped.
     */
    protected static Gender mGender = Gender.UNKNOWN;
    protected static int mHeight;
    protected static int mWeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        changeStatusBarColor(R.color.primary_dark_4);

        mPager = findViewById(R.id.viewPager);
        mPagerAdapter = new FormPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        final ImageView backButton = findViewById(R.id.backButton);
        // Page changes update the back icon and the progress marks: each position shows the marks
        // up to its own page. For example, position 2 shows the second and third marks and hides
        // the fourth. Position 0 shows the close icon because the back button finishes the
        // activity there.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                BPLogger.v(TAG, "onPageSelected - Position is " + position);

                switch (position) {
                    case 0:
                        backButton.setImageResource(R.drawable.ic_action_close);
                        findViewById(R.id.secondPage).setVisibility(View.INVISIBLE);
                        findViewById(R.id.thirdPage).setVisibility(View.INVISIBLE);
                        findViewById(R.id.fourthPage).setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        backButton.setImageResource(R.drawable.ic_action_back);
                        findViewById(R.id.secondPage).setVisibility(View.VISIBLE);
                        findViewById(R.id.thirdPage).setVisibility(View.INVISIBLE);
                        findViewById(R.id.fourthPage).setVisibility(View.INVISIBLE);

                        // getFragment returns null if the age page was never instantiated, and the
                        // exception that then follows is caught here, so the only effect is that
                        // the keyboard does not open.
                        try {
                            AgeFragment frag = (AgeFragment) mPagerAdapter.getFragment(position);
                            TextInputEditText ageEditText = frag.getAgeEditText();
                            ageEditText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(ageEditText, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception e) {
                            BPLogger.w(TAG, "onPageSelected - Can't open keyboard (" + e.toString() + "), user will do it by clicking on form");
                        }
                        break;
                    case 2:
                        backButton.setImageResource(R.drawable.ic_action_back);
                        findViewById(R.id.secondPage).setVisibility(View.VISIBLE);
                        findViewById(R.id.thirdPage).setVisibility(View.VISIBLE);
                        findViewById(R.id.fourthPage).setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        backButton.setImageResource(R.drawable.ic_action_back);
                        findViewById(R.id.secondPage).setVisibility(View.VISIBLE);
                        findViewById(R.id.thirdPage).setVisibility(View.VISIBLE);
                        findViewById(R.id.fourthPage).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; //disable swipe from user because we use buttons
            }
        });
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On page 0 back closes the form without a result being set; on any other page it
                // steps one page back.
                if (mPager.getCurrentItem() == 0) {
                    finish();
                } else {
                    previousPage();
                }
            }
        });
    }

    /**
     * Move to the next page. If the current page in last, don't do anything.
     */
    public void nextPage() {
        // The variable holds the current index, not the next one. The guard stops at index 3 (4 -
        // 1), so on the weight page this does nothing, and that page calls sendUserDataToPlatform
        // instead.
        int nextPage = mPager.getCurrentItem();
        BPLogger.v(TAG, "nextPage - Current item is " + nextPage);
        if (nextPage < mPagerAdapter.getTotalItems() - 1) mPager.setCurrentItem(nextPage + 1);
    }

    /**
     * Move to the previous page. If the current page in first, don't do anything.
     */
    public void previousPage() {
        int previousPage = mPager.getCurrentItem();
        BPLogger.v(TAG, "previousPage - Current item is " + previousPage);
        // Index 0 is the lower bound; on page 0 the back button finishes the activity before this
        // method is reached.
        if (previousPage > 0) mPager.setCurrentItem(previousPage - 1);
    }

    /**
     * Called from the weight page. When the stored caller data passes checkCallerAppData, it is
     * copied into a MainService intent with the action "set_user_document", the service is
     * started, and the activity finishes with RESULT_OK. Otherwise the data is not sent and
     * control goes to returnToUI.
     */
    protected void sendUserDataToPlatform(){
        Intent data = new Intent(this, MainService.class);
        Bundle mAccount = SPManager.restoreCallerAppData(this);

        if (SPManager.checkCallerAppData(this)) {
            BPLogger.v(TAG, "checkUserDataOnline - Instance and account data:\n" + mAccount.toString());
            data.putExtras(mAccount);
            data.setAction("set_user_document");
            startService(data);
            setResult(RESULT_OK);
            finish();
        }
        else{
            BPLogger.w(TAG, "checkUserDataOnline - Can't send user data: restoring instance and account data failed!");
            returnToUI();
        }
    }

    /**
     * Adapter for the ViewPager used in this questionnaire.
     */
    private class FormPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the cases in getItem: positions 0 to 3 map to gender, age, height and weight,
         * and any other position gets null.
         */
        private static final int TOTAL_ITEMS = 4;
        private FragmentManager mFragmentManager;
        /**
         * Maps each position to the tag FragmentPagerAdapter gave its fragment, so getFragment can
         * find the live instance, including one the fragment manager restored instead of building
         * it through getItem.
         */
        private Map<Integer, String> mFragmentTags;

        FormPagerAdapter(FragmentManager fm) {
            super(fm);
            this.mFragmentManager = fm;
            mFragmentTags = new HashMap<>();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return GenderFragment.newInstance("GenderFragment, Instance gender");
                case 1:
                    return AgeFragment.newInstance("AgeFragment, Instance age");
                case 2:
                    return HeightFragment.newInstance("HeightFragment, Instance height");
                case 3:
                    return WeightFragment.newInstance("WeightFragment, Instance weight");
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either finds an existing fragment by its tag or creates one through getItem,
            // and both kinds are recorded below.
            Object returnValue = super.instantiateItem(container, position);

            if (returnValue instanceof Fragment) {
                Fragment fragment = (Fragment) returnValue;
                String tag = fragment.getTag();

                mFragmentTags.put(position, tag);
            }
            return returnValue;
        }

        /**
         * Returns null for a position that has not yet passed through instantiateItem.
         */
        Fragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            if (tag == null) return null;
            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public int getCount() {
            return TOTAL_ITEMS;
        }

        int getTotalItems() {
            return TOTAL_ITEMS;
        }
    }

    /**
     * Fragment used to display the second portion of the questionnaire.
     * This one display the age input view.
     */
    public static class AgeFragment extends Fragment implements View.OnClickListener {
        public static AgeFragment newInstance(String text) {
            AgeFragment f = new AgeFragment();
            Bundle b = new Bundle();
            b.putString("msg", text);

            f.setArguments(b);
            return f;
        }

        private TextInputEditText mAgeEditText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_form_age, container, false);

            v.findViewById(R.id.buttonConfirm).setOnClickListener(this);
            mAgeEditText = v.findViewById(R.id.ageEditText);

            mAgeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An emptied field reads as 0, which confirm refuses.
                    mAge = editable.toString().length() > 0 ? Integer.parseInt(editable.toString()) : 0;
                }
            });

            return v;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonConfirm:
                    // Only 0 is refused, so any positive whole number the watcher parsed is saved
                    // as the age.
                    if (mAge == 0)
                        mAgeEditText.setError(getResources().getString(R.string.form_age_error));
                    else {
                        SPManager.saveUserData(getActivity(), "userAge", mAge);
                        ((ActivityForm) getActivity()).nextPage();
                    }
                    break;
            }
        }

        public TextInputEditText getAgeEditText() {
            return mAgeEditText;
        }
    }

    /**
     * Fragment used to display the first portion of the questionnaire.
     * This one display the gender input view.
     */
    public static class GenderFragment extends Fragment implements View.OnClickListener {
        public static GenderFragment newInstance(String text) {
            GenderFragment fr = new GenderFragment();
            Bundle b = new Bundle();
            b.putString("msg", text);

            fr.setArguments(b);
            return fr;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_form_gender, container, false);

            v.findViewById(R.id.imageButtonMan).setOnClickListener(this);
            v.findViewById(R.id.imageButtonWoman).setOnClickListener(this);

            return v;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageButtonMan:
                    mGender = Gender.MALE;
                    break;
                case R.id.imageButtonWoman:
                    mGender = Gender.FEMALE;
                    break;
            }

            // The value is 0 for male and 1 otherwise. Only the two gender buttons reach this
            // method, and each sets mGender first.
            SPManager.saveUserData(getActivity(), "userGender", mGender == Gender.MALE ? 0 : 1);
            ((ActivityForm) getActivity()).nextPage();
        }
    }

    /**
     * Fragment used to display the third portion of the questionnaire.
     * This one display the height input view.
     */
    public static class HeightFragment extends Fragment implements View.OnClickListener {
        public static HeightFragment newInstance(String text) {
            HeightFragment fr = new HeightFragment();
            Bundle b = new Bundle();
            b.putString("msg", text);

            fr.setArguments(b);
            return fr;
        }

        private TextInputEditText mHeightEditText;
        private Button mButtonUnit;
        private Constants.DATA_UNIT mUnit = Constants.DATA_UNIT.CM;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_form_height, container, false);

            v.findViewById(R.id.buttonConfirm).setOnClickListener(this);
            mHeightEditText = v.findViewById(R.id.heightEditText);

            mHeightEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An emptied field reads as 0, which the range check on confirm refuses.
                    mHeight = editable.toString().length() > 0 ? Integer.parseInt(editable.toString()) : 0;
                }
            });

            mButtonUnit = v.findViewById(R.id.buttonUnit);
            mButtonUnit.setOnClickListener(this);

            return v;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonConfirm:
                    // The accepted range is 1 to 280 inclusive, checked on the number as typed.
                    // mUnit does not take part in the check. The height is kept in centimetres.
                    if (mHeight == 0 || mHeight > 280)
                        mHeightEditText.setError(getResources().getString(R.string.form_height_error));
                    else {
                        // In feet mode the typed number is multiplied by 30.48 and rounded; for
                        // example 6 gives 182.88, stored as 183.
                        SPManager.saveUserData(getActivity(), "userHeight", mUnit == Constants.DATA_UNIT.FEET ? Math.round(mHeight * 30.48f) : mHeight);
                        // The unit key is always CM, because the value saved just above is already
                        // in centimetres.
                        SPManager.saveUserDataUnit(getActivity(), Constants.USER_HEIGHT_UNIT, Constants.DATA_UNIT.CM);
                        ((ActivityForm) getActivity()).nextPage();
                    }
                    break;
                case R.id.buttonUnit:
                    // Each tap switches between CM and FEET; later typing is then read in the new
                    // unit.
                    mUnit = mUnit == Constants.DATA_UNIT.CM ? Constants.DATA_UNIT.FEET : Constants.DATA_UNIT.CM;
                    updateView();
                    break;
            }
        }

        private void updateView() {
            // The label names the unit a tap would switch to: while CM is active the button shows
            // the feet text.
            mButtonUnit.setText(getString((mUnit == Constants.DATA_UNIT.CM ? R.string.form_feet_button : R.string.form_cm_button)));
        }
    }

    /**
     * Fragment used to display the fourth portion of the questionnaire.
     * This one display the weight input view.
     */
    public static class WeightFragment extends Fragment implements View.OnClickListener {
        public static WeightFragment newInstance(String text) {
            WeightFragment fr = new WeightFragment();
            Bundle b = new Bundle();
            b.putString("msg", text);

            fr.setArguments(b);
            return fr;
        }

        private TextInputEditText mWeightEditText;
        private Button mButtonUnit;
        private Constants.DATA_UNIT mUnit = Constants.DATA_UNIT.KG;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_form_weight, container, false);

            v.findViewById(R.id.buttonConfirm).setOnClickListener(this);
            mWeightEditText = v.findViewById(R.id.weightEditText);
            mWeightEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    mWeight = editable.toString().length() > 0 ? Integer.parseInt(editable.toString()) : 0;
                }
            });

            mButtonUnit = v.findViewById(R.id.buttonUnit);
            mButtonUnit.setOnClickListener(this);

            return v;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonConfirm:
                    // Same rule as height: 1 to 280 inclusive on the typed number, whatever the
                    // selected unit. The weight is kept in kilograms.
                    if (mWeight == 0 || mWeight > 280)
                        mWeightEditText.setError(getResources().getString(R.string.form_weight_error));
                    else {
                        // In pound mode the typed number is multiplied by 0.45359237 and rounded;
                        // for example 150 gives 68.04, stored as 68.
                        SPManager.saveUserData(getActivity(), "userWeight", mUnit == Constants.DATA_UNIT.POUND ? Math.round(mWeight * 0.45359237f) : mWeight);
                        // The unit key is always KG, because the value saved just above is already
                        // in kilograms.
                        SPManager.saveUserDataUnit(getActivity(), Constants.USER_WEIGHT_UNIT, Constants.DATA_UNIT.KG);
                        // The keyboard is hidden before sendUserDataToPlatform can finish the
                        // activity.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mWeightEditText.getWindowToken(), 0);

                        ActivityForm formActivity = (ActivityForm) getActivity();

                        // getActivity is null once the fragment is detached; nothing is sent in
                        // that case.
                        if (formActivity != null)
                            formActivity.sendUserDataToPlatform();
                    }
                    break;
                case R.id.buttonUnit:
                    // Each tap switches between KG and POUND, and updateView then shows the other
                    // unit on the button.
                    mUnit = mUnit == Constants.DATA_UNIT.KG ? Constants.DATA_UNIT.POUND : Constants.DATA_UNIT.KG;
                    updateView();
                    break;
            }
        }

        private void updateView() {
            mButtonUnit.setText(getString((mUnit == Constants.DATA_UNIT.KG ? R.string.form_pound_button : R.string.form_kg_button)));
        }
    }

    /**
     * Only this activity uses it; it is saved as 0 for MALE and 1 for anything else.
     */
    private enum Gender {
        MALE,
        FEMALE,
        UNKNOWN
    }
}
