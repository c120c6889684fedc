/*
 * Read-only profile screen that shows the stored age, height, weight and gender, with a button
 * that opens the edit form. The values are reloaded from SPManager on every onResume. The edit
 * button starts ActivityForm and then finishes this screen, so the form replaces it.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.logger.BPLogger;

public class ActivityUserInfo extends ActivityBase {

    private static final String TAG = ActivityUserInfo.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.i(TAG, "onCreate - creating activity");

        setContentView(R.layout.activity_user_info);

        changeStatusBarColor(R.color.primary_dark_4);

        View buttonBack = findViewById(R.id.backButton);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume rather than once in onCreate, so values saved while away appear
        // when the user returns.
        initUserInfo();
    }

    public void editInfo(View view) {
        int id = view.getId();

        if (id == R.id.editUserDataButton) {
            Intent formIntent = new Intent(this, ActivityForm.class);
            startActivity(formIntent);
            // Finishing removes this screen from the back stack, so leaving the form does not
            // return here.
            finish();
        }
    }

    private void initUserInfo() {

        Constants.DATA_UNIT weightUnit;
        Constants.DATA_UNIT heightUnit;

        // Get height unit
        try {
            heightUnit = SPManager.getUserDataUnit(this, "userHeightUnit");
        } catch (Exception e) {
            BPLogger.w(TAG, "Height unit not found; kg is set by default");
            heightUnit = Constants.DATA_UNIT.CM;
        }

        // Get weight unit
        try {
            weightUnit = SPManager.getUserDataUnit(this, "userWeightUnit");
        } catch (Exception e) {
            BPLogger.w(TAG, "Weight unit not found; cm is set by default");
            weightUnit = Constants.DATA_UNIT.KG;
        }

        // Age
        TextView textViewUserAge = findViewById(R.id.textViewUserAge);
        // getUserData gives -1 for an absent value, which is shown as "---".
        int userAge = SPManager.getUserData(this, "userAge");
        textViewUserAge.setText(getString(R.string.settings_user_age,
                userAge == -1 ? "---" : Integer.toString(userAge)));

        // Height and its unit
        TextView textViewUserHeight = findViewById(R.id.textViewUserHeight);
        int userHeight = SPManager.getUserData(this, "userHeight");
        String height = getString(R.string.settings_user_height,
                userHeight == -1 ? "---" : Integer.toString(userHeight));
        // The unit word is appended after formatting: 180 with CM becomes the formatted height
        // text, then a space, then the cm label. A unit other than CM or FEET leaves the text
        // unset.
        switch (heightUnit) {

            case CM:
                textViewUserHeight.setText(
                        height.concat(" " + getString(R.string.settings_height_cm)));
                break;
            case FEET:
                textViewUserHeight.setText(
                        height.concat(" " + getString(R.string.settings_height_feet)));
                break;
        }

        // Set weight and its unit
        TextView textViewUserWeight = findViewById(R.id.textViewUserWeight);
        int userWeight = SPManager.getUserData(this, "userWeight");
        String weight = getString(R.string.settings_user_weight,
                userWeight == -1 ? "---" : Integer.toString(userWeight));
        switch (weightUnit) {

            case KG:
                textViewUserWeight.setText(
                        weight.concat(" " + getString(R.string.settings_weight_kg)));
                break;
            case POUND:
                textViewUserWeight.setText(
                        weight.concat(" " + getString(R.string.settings_weight_pound)));
                break;
        }

        // Gender
        TextView textViewUserGender = findViewById(R.id.textViewUserGender);
        ImageView imageViewUserGender = findViewById(R.id.imageViewGender);
        int userGender = SPManager.getUserData(this, "userGender");
        // 0 is male and 1 is female. Any other value, including -1 for absent, shows "---" and
        // leaves the image as the layout sets it.
        switch (userGender) {

            case 0:
                textViewUserGender.setText(R.string.form_male);
                imageViewUserGender.setImageResource(R.drawable.ic_gender_male);
                break;
            case 1:
                textViewUserGender.setText(R.string.form_female);
                imageViewUserGender.setImageResource(R.drawable.ic_gender_female);
                break;
            default:
                textViewUserGender.setText("---");
                break;
        }
    }
}
