/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (the library is not served by any registry).
 * It plays nothing: it keeps the loaded video id and the play state, so a screen's calls can be seen.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view that shows the player. {@link #initialize} hands its player to the listener on the main thread.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final ViewPlayer player = new ViewPlayer();

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the player ready and reports it to the listener; a blank key is refused.
     */
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.trim().isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.INTERNAL_ERROR);
                } else {
                    player.released = false;
                    listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
                }
            }
        });
    }

    /**
     * @return the id of the video loaded last, or null
     */
    public String getVideoId() {
        return player.videoId;
    }

    /**
     * @return true while the loaded video plays
     */
    public boolean isPlaying() {
        return player.playing;
    }

    private static final class ViewPlayer implements YouTubePlayer {
        String videoId;
        boolean playing;
        boolean released;

        private void checkLive() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void loadVideo(String id) {
            checkLive();
            videoId = id;
            playing = true;
        }

        @Override
        public void play() {
            checkLive();
            playing = videoId != null;
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }
    }
}
