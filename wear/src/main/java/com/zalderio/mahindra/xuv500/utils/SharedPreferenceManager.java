package com.zalderio.mahindra.xuv500.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.WearApplication;

/**
 * Wraps one private preferences file named after the app title string, shared across the whole
 * process.
 */
public class SharedPreferenceManager {

    /**
     * Key to store the USB data in Shared preference.
     */
    public static final String USB_DATA = "usb_data";
    /**
     * Key to store the AUX data in Shared preference.
     */
    public static final String AUX_DATA = "aux_data";
    /**
     * Key to store the iPod data in Shared preference.
     */
    public static final String IPOD_DATA = "ipod_data";
    /**
     * Key to store the CD data in Shared preference.
     */
    public static final String CD_DATA = "cd_data";
    /**
     * Key to store the Tuner data in Shared preference.
     */
    public static final String TUNER_DATA = "tuner_data";
    /**
     * Key to store the BT Audio data in Shared preference.
     */
    public static final String BT_AUDIO_DATA = "bt_audio";
    /**
     * Key to store the Media Status in Shared preference.
     */
    public static final String FIRST_MEDIA_STATUS = "firststatusmedia";
    public static final String SECOND_PLAY_VOLUME_STATUS_MEDIA = "second_play_volume_status_media";

    /**
     * Created when the class loads, so WearApplication must already be available by then.
     */
    public static final SharedPreferenceManager instance = new SharedPreferenceManager();

    // shared preferences object
    private SharedPreferences mPreferences;

    // editor to edit shared preferences
    private SharedPreferences.Editor mEditor;

    private SharedPreferenceManager() {
        mPreferences = WearApplication.getWearApplication().getSharedPreferences(WearApplication
                .getWearApplication().getString(R.string.title_app_name), Context.MODE_PRIVATE);
        // One editor is kept and reused, so each store or clear commits synchronously on the
        // calling thread, along with any edits still pending on it.
        mEditor = mPreferences.edit();
        mEditor.apply();
    }

    /**
     * To store boolean value in Shared Preference.
     *
     * @param key   Store based on this key.
     * @param value Store this value.
     */
    public void storeBooleanInPreference(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    /**
     * To get boolean value from Shared preference.
     *
     * @param key Get based on this key.
     */
    public boolean getBooleanFromPreference(String key) {
        // A missing key reads as false.
        return mPreferences.getBoolean(key, false);
    }

    /**
     * To get String value from Shared Preference.
     *
     * @param key Get based on this key.
     */
    public String getStringFromPreference(String key) {
        // A missing key reads as an empty string.
        return mPreferences.getString(key, "");
    }

    /**
     * To remove all keys from Shared Preference.
     */
    public void clearAllPreference() {
        // Removes every key in this file, including the connection and vibration flags that Utils
        // reads.
        mEditor.clear();
        mEditor.commit();
    }

    /**
     * To store String value in Shared Preference.
     *
     * @param key   Store based on this key.
     * @param value Store this value.
     */
    public void storeStringInPreference(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }
}
