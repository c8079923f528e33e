package com.zalderio.mahindra.xuv500.utils;

/**
 * Location look-up for the emergency message. Its result reaches a {@link Callback} as the text
 * "latitude,longitude", or "NoData" when no location is known.
 */
public final class LocationFetcher {

    private LocationFetcher() {
    }

    /**
     * Receives the outcome of a location look-up.
     */
    public interface Callback {

        /**
         * Called with the location found.
         *
         * @param message "latitude,longitude", or "NoData" when no location is available
         */
        void onDataReceived(String message);
    }
}
