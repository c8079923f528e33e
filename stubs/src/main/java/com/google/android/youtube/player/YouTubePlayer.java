/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer (the library is not served by any registry).
 */
package com.google.android.youtube.player;

/**
 * A player that loads, plays and releases one video at a time.
 */
public interface YouTubePlayer {

    /**
     * Loads the video with this id; it starts playing.
     */
    void loadVideo(String videoId);

    /**
     * Plays the loaded video.
     */
    void play();

    /**
     * Frees the player; any later call throws IllegalStateException.
     */
    void release();

    /**
     * Whatever hands out players.
     */
    interface Provider {
    }

    /**
     * Told whether a player could be made.
     */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
