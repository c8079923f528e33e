/*
 * Runs when the app starts. If the package named by olderAppPackage is installed and the
 * "olderVersionApp" preference is still "0", it shows a dialog offering to uninstall that package;
 * otherwise it opens HomeActivity after 2000 ms. Choosing yes stores "1", opens the system
 * uninstall screen and removes the pending home launch. When the user comes back, onResume sees
 * "1" together with the shown flag and opens HomeActivity. Back finishes the splash and removes
 * the pending launch.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

public class Splash extends Activity {
    private Handler handler = new Handler();
    private String olderAppPackage = "com.zalderio.mahindra.xuv";
    /**
     * Kept in memory only, so it resets whenever the activity is recreated.
     */
    private boolean olderVersionShown = false;
    /**
     * Set only on the direct path; it stays null when the dialog is shown.
     */
    private Runnable homeRunnable;


    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false.
     */
    private Boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    private void showOlderVersionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_uninstall_older_version);
        Button yesButton = (Button) dialog.findViewById(R.id.btn_uninstall_yes);
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // The dialog cannot be dismissed by touching outside it. Back cancels it and leaves the
        // splash, as back does on the splash itself.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish();
            }
        });

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(Splash.this, R.anim.slidew));
                dialog.dismiss();
                // Stored before the uninstall screen opens, so it reads "1" even if the user
                // cancels there, and onResume then moves on to HomeActivity.
                VehicleHelper.putPreference(Splash.this, "olderVersionApp", "1");
                Uri packageURI = Uri.parse("package:" + olderAppPackage);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
                handler.removeCallbacks(homeRunnable);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {

        finish();
        handler.removeCallbacks(homeRunnable);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash);

        Boolean isOlderApp = (isPackageInstalled(olderAppPackage));

        String isUninstalled = VehicleHelper.getPreference(this, "olderVersionApp", "0");

        // Shows the dialog only on a fresh check. After "1" has been stored, later launches take
        // the timed path even if the older package is still installed.
        if (isOlderApp && isUninstalled.equals("0") && !olderVersionShown) {
            olderVersionShown = true;
            showOlderVersionDialog();
        } else {

            homeRunnable = new Runnable() {
                public void run() {
                    Intent homeIntent = new Intent(Splash.this, HomeActivity.class);
                    startActivity(homeIntent);
                    finish();

                }
            };

            handler.postDelayed(homeRunnable, 2000);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        String isUninstalled = VehicleHelper.getPreference(this, "olderVersionApp", "0");
        // On the first onResume of a launch that did not show the dialog, olderVersionShown is
        // false, so an old "1" alone does not skip the 2000 ms splash.
        if (isUninstalled.equals("1") && olderVersionShown) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
