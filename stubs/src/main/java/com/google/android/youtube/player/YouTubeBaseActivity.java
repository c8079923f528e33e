/*
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the library is not served by any registry).
 * A plain Activity that hosts YouTubePlayerView.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Activity base for screens that hold a {@link YouTubePlayerView}.
 */
public class YouTubeBaseActivity extends Activity {
}
