package com.zalderio.mahindra.xuv500;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Extends the <code>android.app.Application</code>. Performs initial operations,
 * which will run once when the application starts, here.
 */
public class WearApplication extends Application {


    /**
     * A WearApplication instance.
     */
    private static WearApplication wearApplication;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // The shared instance is stored after super.onCreate, so getWearApplication returns null
        // until the application has been created.
        super.onCreate();
        SharedPreferences.Editor pref = getSharedPreferences(getString(R.string.title_app_name), Context.MODE_PRIVATE).edit();
        pref.apply();
        setWearApplication(this);
    }


    /**
     * Gets an application wide shared instance of the WearApplication instance.
     *
     * @return returns the application wide instance of WearApplication
     */
    public static WearApplication getWearApplication() {
        // Null until onCreate has run. After that it holds the Application object this process
        // created.
        return wearApplication;
    }

    /**
     * Sets the application wide shared instance of WearApplication.
     *
     * @param wearapp sets the application wide wearApplication
     */
    private static void setWearApplication(WearApplication wearapp) {
        WearApplication.wearApplication = wearapp;
    }

}
