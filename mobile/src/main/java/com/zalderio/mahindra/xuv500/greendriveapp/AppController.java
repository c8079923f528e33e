/*
 * Application subclass that gives the whole process static access to the application context and
 * instance, to preference helpers, to screen navigation, to a dialog builder, to the options popup
 * menu and to payload sending toward the wear side. onCreate fills appContext, application,
 * instance and the cached PREFERENCE_NAME preferences and editor, so every static helper here
 * depends on onCreate having run first. The typed get and set helpers each reopen the separate
 * "GreenDrivePreference" file, while setHomeKey alone writes through the cached editor. The popup
 * built by showOptionsPopup routes taps into openSummaryForOngoingTrip, openHistoryOrSummary,
 * openSettingsActivity and openRankActivity, and toggleOptionsPopup decides whether to build that
 * popup or dismiss it.
 */
package com.zalderio.mahindra.xuv500.greendriveapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveactivities.GreenHomeActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.HistoryActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.RankActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.SettingsActivity;
import com.zalderio.mahindra.xuv500.greendriveactivities.SummaryActivity;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.PayloadSendTask;

public class AppController extends MultiDexApplication {

	public static int tripCounter = 0;
	
	/**
	 * Set to this in onCreate and returned by getApplication; it holds the same object as instance
	 * and is null until onCreate runs.
	 */
	private static AppController application;
	
	/**
	 * Captured in onCreate and read through getAppContext, which every typed preference helper
	 * calls, so those helpers throw NullPointerException if used before onCreate.
	 */
	public static Context appContext;
	
    /**
     * The singleton instance of the application.
     */
    public static AppController instance;
    
    /**
     * The Constant PREFERENCE_NAME.
     */
    private static final String PREFERENCE_NAME = "mahindra";
    
    /**
     * The instance of shared preferences.
     */
    private static SharedPreferences prefs;
    
    /**
     * The instance of shared preferences editor.
     */
    private static SharedPreferences.Editor prefsEditor;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        application = this;
        // Mode 0 is the same as Context.MODE_PRIVATE. This file is distinct from
        // "GreenDrivePreference", so a key written by setHomeKey is not seen by getPrefBoolean.
        prefs = getSharedPreferences(PREFERENCE_NAME, 0);
        prefsEditor = prefs.edit();
        setInstance(this);
    }
    
    /**
     * Runs before onCreate, so MultiDex.install here makes classes in secondary dex files loadable
     * before any application code needs them.
     */
    @Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
    
    public static synchronized AppController getApplication(){
		return application;
	}
    
    /**
     * Each helper looks up "GreenDrivePreference" by name on every call instead of using the
     * cached prefs; missing keys yield false, "", 0, 0.0 or the supplied default.
     */
    public static boolean getPrefBoolean(String key) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);

        return prefs.getBoolean(key, false);
    }
    
    public static String getPrefString(String key) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);

        return prefs.getString(key, "");
    }
    
    public static void setPrefString(String key, String value) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following getPrefString in the same process already sees the new value.
        editor.apply();
    }
    
    public static void setPrefInt(String key, int value) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    
    public static void setPrefBoolean(String key, boolean value) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    
    public static int getPrefInt(String key) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);
        return prefs.getInt(key, 0);
    }
    
    public static double getPrefDouble(String key) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);
        // Reads the key as a long and reinterprets its bits, so a double must be stored with
        // Double.doubleToLongBits; a key stored as another type makes getLong throw
        // ClassCastException, and a missing key gives 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(0.0)));
    }
    
    public static String getPrefStringOrDefault(String key, String defaultValue) {
        SharedPreferences prefs = AppController.getAppContext().getSharedPreferences(
                "GreenDrivePreference", Context.MODE_PRIVATE);

        return prefs.getString(key, defaultValue);
    }
    
    /**
     * Uses the editor cached in onCreate, and commit writes synchronously before returning;
     * prefsEditor is null until onCreate has run.
     */
    public static void setHomeKey(boolean value) {
        prefsEditor.putBoolean("home_key", value);
        prefsEditor.commit();
    }
    
    /**
     * Gets the AppInstance.
     *
     * @return AppController Instance.
     */
    public static AppController getAppInstance() {
        return instance;
    }

    /**
     * Sets the AppInstance
     *
     * @param application the instance.
     */
    public void setInstance(AppController application) {
        AppController.instance = application;
    }

    /**
     * Gets the application context.
     * 
     * @return the application context.
     */
    public static synchronized Context getAppContext() {
        return AppController.appContext;
    }
    
    /**
     * Opens home activity
     *
     * @param activity : to set the context in which the method is called
     */
    public static void openHomeActivity(Activity activity) {
        // The caller is finished first; with FLAG_ACTIVITY_CLEAR_TOP an existing GreenHomeActivity
        // in the task has the activities above it removed rather than a second copy being stacked.
        activity.finish();
        Intent intentHome = new Intent(activity, GreenHomeActivity.class);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intentHome);
    }
    
    /**
     * Opens settings activity
     *
     * @param activity : to set the context in which the method is called
     * @param toFinish : to set true or false in finishing the activity
     */
    public void openSettingsActivity(Activity activity, boolean toFinish) {
        // The caller is finished only when toFinish is true; showOptionsPopup passes
        // isRemoveNotification here.
        if (toFinish) {
            activity.finish();
        }
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(settingsIntent);

    }

    /**
     * Creates a dialog without title and with a transparent background
     *
     * @param context    : context in which the dialog is shown
     * @param layoutId   : layout set as the dialog content
     * @param width      : available width, the dialog is made 20 pixels narrower
     * @param cancelable : to set whether the dialog can be cancelled
     * @return the created dialog
     */
    public Dialog createDialog(Context context, int layoutId, int width, boolean cancelable) {
        Dialog dialog = new Dialog(context);
        // requestFeature has to come before setContentView, since Android throws once content has
        // been set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layoutId);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps gravity, flags and the rest, so only width and
        // height change; for example a width of 1080 gives a 1060-pixel dialog.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = width - 20;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(cancelable);
        return dialog;
    }
    
    /**
     * Inflates popup_menu, shows it anchored below view and gives all four entries one shared
     * listener. That listener dismisses the popup first, then skips navigation when the caller
     * already is the target screen. Settings gets isRemoveNotification as its finish flag, while
     * Rank always gets false, so the caller stays on the stack.
     */
    public PopupWindow showOptionsPopup(final Activity activity, View view, final ALog log, final boolean isRemoveNotification) {

        final PopupWindow popupWindow = new PopupWindow(activity);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = layoutInflater.inflate(R.layout.popup_menu, null);

        popupWindow.setContentView(layout);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.showAsDropDown(view);
        TextView txtOptionSummary = (TextView) layout.findViewById(R.id.txtOptionSummary);
        TextView txtOptionHistory = (TextView) layout.findViewById(R.id.txtOptionHistory);
        TextView txtOptionSettings = (TextView) layout.findViewById(R.id.txtOptionSettings);
        TextView txtRank = (TextView) layout.findViewById(R.id.txtRank);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                switch (v.getId()) {
                    case R.id.txtOptionSummary:
                        if (!activity.getClass().equals(SummaryActivity.class))
                            openSummaryForOngoingTrip(activity,log,isRemoveNotification);
                        break;
                    case R.id.txtOptionHistory:
                        if (!activity.getClass().equals(HistoryActivity.class))
                            openHistoryOrSummary(activity,log,isRemoveNotification);
                        break;
                    case R.id.txtOptionSettings:
                        if (!activity.getClass().equals(SettingsActivity.class))
                            openSettingsActivity(activity,isRemoveNotification);
                        break;

                    case R.id.txtRank:
                        if (!activity.getClass().equals(RankActivity.class))
                            openRankActivity(activity,false);
                        break;
                    default:
                        break;
                }

            }
        };

        txtOptionSummary.setOnClickListener(listener);
        txtOptionHistory.setOnClickListener(listener);
        txtOptionSettings.setOnClickListener(listener);
        txtRank.setOnClickListener(listener);

        return popupWindow;
    }


    /**
     * Opens rank activity
     *
     * @param activity : to set the context in which the method is called
     * @param onHome   : to set true or false depens upon from which activity it is called
     */
    public void openRankActivity(Activity activity, boolean onHome) {
        // Finishes the caller only when onHome is true; the popup menu passes false.
        if (onHome) {
            activity.finish();
        }
        Intent intentRank = new Intent(activity, RankActivity.class);
        intentRank.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intentRank);

    }
    
    /**
     * If either the summary count or the history-only count is zero, this shows the caller's
     * layoutLoading overlay, waits 7000 ms, then opens SummaryActivity for prefCurrentTripID. Only
     * when both counts are positive does it open HistoryActivity at once; for example, 3 summaries
     * and 0 history rows take the delayed summary path. The caller's layout must contain
     * layoutLoading, and new Handler() binds to the calling thread's Looper, so this must run on a
     * Looper thread such as the main one.
     */
    public void openHistoryOrSummary(final Activity activity, ALog log, final boolean isRemoveNotification) {
        if (!(DbHelper.getInstance().getSummaryCount() > 0 &&
                DbHelper.getInstance().getHistoryAloneCount() > 0)) {
            activity.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    Intent intentSummary = new Intent(activity, SummaryActivity.class);
                    intentSummary.putExtra("extraTripId",
                            AppController.getPrefString("prefCurrentTripID"));
                    intentSummary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intentSummary);
                }
            }, 7000);
        } else {
            Intent intentHistory = new Intent(activity, HistoryActivity.class);
            intentHistory.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intentHistory);
        }
    }
    /**
     * Returns the popup the caller should keep: the same object after dismissing it, or a newly
     * built one when it was not showing. popupWindow must be non-null, so even the first call
     * needs an existing popup.
     */
    public PopupWindow toggleOptionsPopup(Activity activity, PopupWindow popupWindow, View view, ALog log, boolean isRemoveNotification) {
        if(popupWindow.isShowing()) {
            popupWindow.dismiss();
            return popupWindow;
        }
        else return showOptionsPopup(activity, view, log, isRemoveNotification);
    }

    /**
     * Unless prefIsTripOngoing is true, this only shows toast_no_trip through log. For an ongoing
     * trip it opens SummaryActivity with prefCurrentTripID, either after the same 7000 ms loading
     * delay as openHistoryOrSummary when a database count is zero, or at once when both counts are
     * positive.
     */
    public void openSummaryForOngoingTrip(final Activity activity, ALog log, final boolean isRemoveNotification) {
        if(getPrefBoolean("prefIsTripOngoing")) {
            if (!(DbHelper.getInstance().getSummaryCount() > 0 &&
                    DbHelper.getInstance().getHistoryAloneCount() > 0)) {
                activity.findViewById(com.zalderio.mahindra.xuv500.R.id.layoutLoading).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.findViewById(com.zalderio.mahindra.xuv500.R.id.layoutLoading).setVisibility(View.GONE);
                        Intent intentSummary = new Intent(activity, SummaryActivity.class);
                        intentSummary.putExtra("extraTripId", AppController.getPrefString("prefCurrentTripID"));
                        intentSummary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intentSummary);
                    }
                }, 7000);
            } else {
                Intent intentSummary = new Intent(activity, SummaryActivity.class);
                intentSummary.putExtra("extraTripId", AppController.getPrefString("prefCurrentTripID"));
                intentSummary.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intentSummary);
            }
        } else {
            log.showShortInfoBar(activity.getString(R.string.toast_no_trip));
        }
    }

    /**
     * The log line decodes the bytes with the platform default charset, and a new PayloadSendTask
     * is created for each send.
     */
    public void sendPayloadToWear(String path, byte[] payload) {
        Log.d("Green Payload:", path + " value:" + new String(payload));
        new PayloadSendTask(path, payload).execute();
    }

    public void sendWearConnectionStatus() {
        // "100" is sent only when the connection manager reports state 3 and AppState.bluetoothConnected
        // is set. Any other combination sends "400".
        String value = (BluetoothConnectionManager.getInstance().getState() == 3
                && AppState.bluetoothConnected)? "100":"400"; //100-connected, 400-disconnected from IVI
        String path = "/xuv_500_wear_connection_validation";
        sendPayloadToWear(path, value.getBytes());
    }

}
