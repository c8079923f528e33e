package com.zalderio.mahindra.xuv500.utils;

import android.app.Activity;
import android.os.Vibrator;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.customviews.CustomTextView;

public class Utils {
    /**
     * To display toast message based on device connectivity.
     *
     * @param mContext the activity that shows the message and is finished when disconnected.
     * @param textView the textView holds the instance of Custom TextView class.
     */
    public void handleConnectionStatus(Activity mContext, CustomTextView textView) {
        // A missing connection_status reads as false, so an unset flag counts as disconnected and
        // finishes the activity.
        if (SharedPreferenceManager.instance.getBooleanFromPreference("connection_status")) {
            textView.toastMessage(mContext, mContext.getString(R.string.msg_infotainment_connected));
        } else {
            textView.toastMessage(mContext, mContext.getString(R.string.msg_infotainment_disconnected));
            mContext.finish();
        }
    }

    public void vibratorOnClick(Vibrator vibrate) {
        boolean isVibrationEnabled=SharedPreferenceManager.instance.getBooleanFromPreference("is_vibration_enabled");
        // A vibration flag that was never set means no vibration; otherwise it vibrates for 50 ms.
        if (isVibrationEnabled) {
            vibrate.vibrate(50);
        }
    }
}
