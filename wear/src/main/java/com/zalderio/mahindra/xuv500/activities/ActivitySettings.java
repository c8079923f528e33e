/*
 * Shows a single toggle for the watch's vibration setting, backed by the boolean preference
 * "is_vibration_enabled" in SharedPreferenceManager.instance: onCreate copies the stored value
 * into the toggle, and each click writes the toggle's new state back under the same key.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ToggleButton;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.SharedPreferenceManager;

/**
 * ActivitySettings extends <code>WearableActivity</code>.
 *
 */
public class ActivitySettings extends WearableActivity implements View.OnClickListener {

    /**
     * Instance of <code>ToggleButton</code>
     */
    private ToggleButton vibratorOption;


    /* (non-Javadoc)
     * @see android.support.wearable.activity.WearableActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        vibratorOption = (ToggleButton) findViewById(R.id.switch_vibration);
        // The activity is its own click listener, so onClick must match this view's id before
        // acting on it.
        vibratorOption.setOnClickListener(this);

        /*
        Checking vibration option is enabled or not
         */
        if (SharedPreferenceManager.instance.getBooleanFromPreference("is_vibration_enabled")) {
            // Restores the saved choice so the toggle reflects the stored preference every time
            // the screen is created.
            vibratorOption.setChecked(true);
        } else {
            vibratorOption.setChecked(false);
        }

    }

      /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        /*
        If clicked on vibration option
         */
        if (view.getId() == R.id.switch_vibration) {

            // A ToggleButton flips its checked state before the click listener runs, so isChecked
            // already holds the user's new choice; each branch keeps that state and persists it
            // under the key read in onCreate.
            if (!vibratorOption.isChecked()) {
                vibratorOption.setChecked(false);
                SharedPreferenceManager.instance.storeBooleanInPreference("is_vibration_enabled", false);
            } else {
                vibratorOption.setChecked(true);
                SharedPreferenceManager.instance.storeBooleanInPreference("is_vibration_enabled", true);
            }
        }
    }


}
