/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the library is not served by any registry).
 */
package com.google.android.youtube.player;

/**
 * Why a player could not be initialized.
 */
public enum YouTubeInitializationResult {
    SUCCESS(false),
    SERVICE_MISSING(true),
    SERVICE_DISABLED(true),
    INTERNAL_ERROR(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    /**
     * @return true when the user can fix the cause (install or enable the YouTube app)
     */
    public boolean isUserRecoverableError() {
        return userRecoverable;
    }
}
