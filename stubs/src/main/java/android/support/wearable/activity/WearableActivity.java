/*
 * Stand-in for android.support.wearable.activity.WearableActivity (Wearable Support Library,
 * com.google.android.support:wearable, not served by any registry). The watch screens use only
 * what it inherits from Activity; ambient mode is not called and not stood in for.
 */
package android.support.wearable.activity;

import android.app.Activity;

/**
 * Base Activity of the watch screens.
 */
public class WearableActivity extends Activity {
}
