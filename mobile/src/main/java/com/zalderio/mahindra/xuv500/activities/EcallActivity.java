/*
 * Runs the emergency assist screen: it edits and stores up to two 10-character contact numbers in
 * preferences, and offers a press-and-hold SOS area that sends an accident SMS after a short
 * rotation animation, while a quick tap opens a panel of three callable numbers. Broadcasts
 * received while the screen is alive can trigger a call or SMS, recreate the screen or finish it.
 * Leaving is gated by finishAllowed: back press saves an open panel, finishes once allowed, or
 * else runs checkNumbersOrExit, which compares the inputs with the stored values. Call and SMS
 * permissions are requested on demand, with pendingNumber remembering the target so
 * onRequestPermissionsResult can retry.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.PermissionHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click listener for the settings, info and update buttons, and as the focus
 * listener that keeps the second number field locked until the first one is complete.
 */
public class EcallActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    private EditText firstNumberInput;

    private EditText secondNumberInput;

    private Button updateButton;

    /**
     * Holds the last loaded or validated first number; the SOS touch handler reads this field, not
     * the input box, to decide whether the contact panel may open.
     */
    private String firstNumber;

    private String secondNumber;

    // Runtime permission
    private String pendingNumber;

    private PermissionHelper permissionHelper;

    String vehicleConfiguration;

    /**
     * Angle in degrees applied to the SOS ring on each timer tick, reset to 0 on every new press.
     */
    int rotationAngle = 0;

    int maxCount = 6;

    int count = 0;

    private int statusReady = 1;

    private int statusPending = 2;

    private int statusIdle = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this screen exists.
     */
    private BroadcastReceiver commandReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_call);

        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        // Hides the keyboard at start only when the manifest left the soft input state
        // unspecified, so an explicit setting is kept.
        if (getWindow().getAttributes().softInputMode ==
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        IntentFilter intentFilter = new IntentFilter("/xuv_500_wear_emergency_call_sms");
        intentFilter.addAction("finish_activity");
        intentFilter.addAction("recreate_ecall_activity");
        // From API 33 on, the receiver must be registered with an export flag; NOT_EXPORTED keeps
        // other apps from reaching it. Older versions instead require senders to hold a permission
        // named after this package.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Marks this screen as the foreground one; onBackPressed and onDestroy clear the value
        // again.
        AppController.setPrefString("foreground_activity", "emergency_assist_activity");

        this.firstNumberInput = findViewById(R.id.emergency_number);
        this.secondNumberInput = findViewById(R.id.emergency_number_2);
        this.updateButton = findViewById(R.id.btn_emergency_update);
        permissionHelper = new PermissionHelper();
        Button info = findViewById(R.id.info);
        info.setOnClickListener(this);
        Button settings = findViewById(R.id.settings);
        settings.getBackground().setAlpha(200);
        settings.setOnClickListener(this);
        updateButton.setOnClickListener(this);



        // Stored values default to "0" when absent, which the checks below treat as no saved
        // number.
        vehicleConfiguration = VehicleHelper.getPreference(this, "vehicleconfiguration", "0");
        firstNumber = VehicleHelper.getPreference(this, "emergency", "0");
        secondNumber = VehicleHelper.getPreference(this, "emergency2", "0");
        // A length above 1 that is not "0" counts as a real number; otherwise the field stays
        // empty and shows the hint.
        if (firstNumber.length() > 1 && !"0".equals(firstNumber)) {
            firstNumberInput.setText(firstNumber);
        } else {
            firstNumberInput.setHint(getString(R.string.first_mobile_hint));
        }

        if (secondNumber.length() > 1 && !"0".equals(secondNumber)) {
            secondNumberInput.setText(secondNumber);
        } else {
            secondNumberInput.setHint(getString(R.string.second_mobile_hint));
        }

        // Starts the update button in its enabled look only when the prefilled first number has
        // exactly 10 characters, matching updateButtonBackground.
        if (this.firstNumberInput.getText().length() == 10) {
            this.updateButton.setBackgroundResource(R.drawable.btn_emergency_update);
        }

        this.secondNumberInput.setOnFocusChangeListener(this);

        // Refreshes the update button look after every edit of the first number.
        firstNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateButtonBackground();
            }
        });

        RelativeLayout sosCallLayout = findViewById(R.id.soscall_relativelayout);
        sosCallLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Press starts the hold: the command frame goes out first, then a timer
                    // rotates the ring, first tick after 500 ms and then every 100 ms.
                    case MotionEvent.ACTION_DOWN:
                        sendCommandBytes();
                        ImageView imageView = findViewById(R.id.soscall_circle);
                        imageView.setRotation(0);
                        rotationAngle = 0;
                        rotationTask = new RotationTask();
                        rotationTimer = new Timer();
                        rotationTimer.scheduleAtFixedRate(rotationTask, 500, 100);
                        break;

                    // A release before the second tick (about 600 ms) leaves the rotation at 0 and
                    // counts as a tap; any later release, including after the full hold, leaves a
                    // non-zero rotation and only logs.
                    case MotionEvent.ACTION_UP:
                        stopRotationTimer();
                        ImageView imageView1 = findViewById(R.id.soscall_circle);
                        imageView1.setVisibility(View.INVISIBLE);
                        String result = "";
                        if (((ImageView) findViewById(R.id.soscall_circle)).getRotation() != 0)
                            result = "ACTION_UP  : RotationNotFinished";
                        else {
                            // A tap with no valid saved first number (for example the default "0",
                            // length 1) shows an error and leaves the switch, so no log is
                            // written.
                            if (firstNumber.isEmpty() || firstNumber.length() < 10) {
                                AppLogger.showToast(EcallActivity.this, getString(R.string.update_first_mobile_error));
                                break;
                            }
                            showContactPanel();
                            result = "ACTION_UP  : SingleCLick";
                        }
                        AppLogger.log(result);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        stopRotationTimer();
                        ImageView imageView2 = findViewById(R.id.soscall_circle);
                        imageView2.setVisibility(View.INVISIBLE);
                        break;
                }
                // Returning true consumes the whole gesture so the layout keeps receiving MOVE and
                // UP events.
                return true;
            }
        });
        AppController.setPrefString("foreground_activity", "emergency_assist_activity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are looked up again here before use.
        firstNumberInput = findViewById(R.id.emergency_number);
        secondNumberInput = findViewById(R.id.emergency_number_2);
        updateButton = findViewById(R.id.btn_emergency_update);

        // Replaces any unsaved text in the first field with the stored number each time the screen
        // resumes; setText also fires the text watcher, updating the button look.
        firstNumberInput.setText(new String(VehicleHelper.getPreference(this, "emergency", "")));
    }

    /**
     * Handle clicks on the settings, update and info buttons
     * @param view current view
     */
    @Override
    public void onClick(final View view) {
        VehicleHelper.throttle();

        switch (view.getId()) {
            case R.id.settings:
                openMenu();
                break;
            case R.id.btn_emergency_update:
                validateAndUpdateContacts();
                break;
            case R.id.info:
                checkNumbersOrExit();
                break;
        }
    }

    /**
     * Leave only when the entered numbers match the saved ones. Otherwise show an alert.
     */
    private void checkNumbersOrExit() {
        // Reloads the stored numbers so the comparison below uses saved values, not ones left over
        // from a failed validation.
        firstNumber = VehicleHelper.getPreference(this, "emergency", "0");
        secondNumber = VehicleHelper.getPreference(this, "emergency2", "0");
        // No first number has ever been saved, so the user is warned instead of being let out.
        if ("0".equals(firstNumber)) {
            showContactWarningDialog();
            return;
        }

        // An empty second field matches any stored second number. Example: stored second "0" and
        // an empty second field still allow exit when the first numbers match.
        if (firstNumberInput.getText().toString().equals(firstNumber) && (secondNumberInput.getText().toString().equals(secondNumber) ||
                secondNumberInput.getText().toString().isEmpty())) {
            // Setting finishAllowed before onBackPressed keeps onBackPressed from calling back
            // into this method.
            finishAllowed = true;
            onBackPressed();
        } else {
            showContactUpdateDialog();
        }
    }

    /**
     * Alert shown when no emergency number is saved
     */
    private void showContactWarningDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_contact_warning_alert);

        Button yesButton = dialog.findViewById(R.id.contact_warning_yes);
        Button noButton = dialog.findViewById(R.id.contact_warning_no);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Choosing yes leaves the screen without a saved number.
        yesButton.setOnClickListener(view -> {
            view.startAnimation(AnimationUtils.loadAnimation(EcallActivity.this, R.anim.slidew));
            dialog.dismiss();
            finishAllowed = true;
            onBackPressed();
        });

        noButton.setOnClickListener(view -> {
            view.startAnimation(AnimationUtils.loadAnimation(EcallActivity.this, R.anim.slidew));
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Alert shown when user want to change numbers
     */
    private void showContactUpdateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_contact_update_alert);

        Button yesButton = dialog.findViewById(R.id.contact_update_yes);
        Button noButton = dialog.findViewById(R.id.contact_update_no);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Yes saves the edited numbers, which itself exits on success; no discards the edits and
        // exits.
        yesButton.setOnClickListener(view -> {
            view.startAnimation(AnimationUtils.loadAnimation(EcallActivity.this, R.anim.slidew));
            dialog.dismiss();
            validateAndUpdateContacts();
        });

        noButton.setOnClickListener(view -> {
            view.startAnimation(AnimationUtils.loadAnimation(EcallActivity.this, R.anim.slidew));
            dialog.dismiss();
            finishAllowed = true;
            onBackPressed();
        });

        dialog.show();
    }

    /**
     * Open main menu from this activity
     */
    private void openMenu() {
        // A configuration equal to this literal refuses the menu with a toast; otherwise the menu
        // starts with request code 111.
        if ("00000000".equalsIgnoreCase(vehicleConfiguration) && !"0".equals(vehicleConfiguration)) {
            VehicleDataTask.showToast("Feature Not Available");
            return;
        }
        Intent intent = new Intent(this, Menu.class);
        startActivityForResult(intent, 111);
    }

    /**
     * Update button colour change
     */
    private void updateButtonBackground() {
        // Changes only the look; the update click is still handled by validateAndUpdateContacts
        // whatever the length.
        if (this.firstNumberInput.getText().toString().length() == 10) {
            updateButton.setBackgroundResource(R.drawable.btn_emergency_update);
        } else {
            updateButton.setBackgroundResource(R.drawable.btn_emergency_disable);
        }
    }

    /**
     * Update numbers to shared preference
     */
    private void saveContacts() {
        VehicleHelper.putPreference(this, "emergency", firstNumber);
        // The second number is written only when it has exactly 10 characters; an empty field
        // stores "0" so later loads treat it as unset.
        if (!(secondNumber.isEmpty()) && (secondNumber.length() == 10)) {
            VehicleHelper.putPreference(this, "emergency2", secondNumber);
        } else if (secondNumber.isEmpty()) {
            VehicleHelper.putPreference(this, "emergency2", "0");
        }
        AppLogger.showToast(this, getString(R.string.contact_updated));
        // Saving always ends the screen through the allowed back path.
        finishAllowed = true;
        onBackPressed();
    }

    /**
     * Validate the numbers entered by user
     */
    public void validateAndUpdateContacts() {
        // Both fields are trimmed, so surrounding spaces don't count toward the 10-character rule.
        firstNumber = this.firstNumberInput.getText().toString().trim();
        secondNumber = this.secondNumberInput.getText().toString().trim();
        if (firstNumber.isEmpty() || (firstNumber.length() < 10)) {
            AppLogger.showToast(this, getString(R.string.first_mobile_error));
            return;
        }
        // A non-empty second number must be exactly 10 characters; shorter and longer both show
        // the same error.
        if (!(secondNumber.isEmpty()) && (secondNumber.length() < 10)) {
            AppLogger.showToast(this, getString(R.string.second_mobile_error));
            return;
        }
        if (!(secondNumber.isEmpty()) && (secondNumber.length() > 10)) {
            AppLogger.showToast(this, getString(R.string.second_mobile_error));
            return;
        }
        // Only a first number of exactly 10 characters reaches saveContacts; a longer one returns
        // here with no message.
        if (!(firstNumber.isEmpty()) && (firstNumber.length() == 10)) {
            saveContacts();
        }
    }

    /**
     * Make an emergency call
     *
     * @param emergencyNumber emergency number
     */
    void makeEmergencyCall(String emergencyNumber) {

        if (emergencyNumber == null || emergencyNumber.length() == 0) {
            AppLogger.showToast(this, "Please enter the Emergency number");
        } else {
            // Remembered first so that a grant for request code 240 can redo the call with the
            // same number.
            pendingNumber = emergencyNumber;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL places the call directly, which is why CALL_PHONE must be granted
                // first.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + emergencyNumber));
                startActivity(callIntent);
            } else {
                permissionHelper.requestCallPermission(EcallActivity.this, 240);
            }
        }
    }

    /**
     * Each tick posts to the UI thread because Timer runs tasks on its own background thread.
     * Trace: tick n sets rotation 35·(n−1); at tick 12 the angle is 385, above 350, so the ring
     * hides, the timer stops and the SMS is queued 3 s later, about 1.6 s after the press.
     */
    class RotationTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = findViewById(R.id.soscall_circle);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setRotation(rotationAngle);
                    if (rotationAngle > 350) {
                        imageView.setVisibility(View.INVISIBLE);
                        stopRotationTimer();
                        // Created inside the UI-thread runnable, so the delayed SMS send also runs
                        // on the main thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendEmergencySms("5550100199");
                            }
                        }, 3000);
                    }
                    rotationAngle += 35;
                }
            });
        }
    }

    /**
     * Cancels and drops the timer; safe to call twice since a null timer is skipped, and each
     * press creates a fresh one.
     */
    void stopRotationTimer() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer = null;
        }
    }

    Timer rotationTimer;
    RotationTask rotationTask;

    /**
     * Send the accident SMS with vehicle number and location
     *
     * @param input number the SMS is sent to
     */
    protected void sendEmergencySms(final String input) {
        // Remembered so that a grant for request code 241 can resend to the same number.
        pendingNumber = input;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String location = VehicleHelper.getPreference(getApplicationContext(), "ecallloc", "0");
            // Keeps the stored location up to its last line and ends it with a full stop; see
            // stripLastSegment.
            location = stripLastSegment(location);
            AppLogger.log("Location while sending sms in Ecall: " + location);
            String latitude = VehicleHelper.getPreference(this, "currentLat", "0");
            String longitude = VehicleHelper.getPreference(this, "currentLong", "0");
            String vin = "";
            if (AppController.getPrefString("vinvalues") != null)
                vin = AppController.getPrefString("vinvalues");
            // Cut to eight characters using the trimmed length; for a 17-character value this is
            // substring(9, 17), its last eight.
            if (vin != null && vin.trim().length() > 8) {
                vin = vin.substring(vin.trim().length() - 8, vin.trim().length());
            }

            // Both pending intents use request code 0 and are immutable, so the system can report
            // sent and delivered status as broadcasts.
            PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, new
                    Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredIntent = PendingIntent.getBroadcast(this, 0, new
                    Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
            String message = getResources().getString(R.string.accidentmessage_to_mea) + " " + vin;
            SmsManager smsManager = SmsManager.getDefault();

            // With GPS present, coordinates are appended as "lat,long" (or "NA NA" when either is
            // empty), then the location text; without GPS only "NA NA" is added and no length cap
            // applies.
            if (AppController.getPrefBoolean("is_gps_exist")) {
                if (!latitude.isEmpty() && !longitude.isEmpty())
                    message += " " + latitude + "," + longitude;
                else
                    message += " NA NA";
                if (!location.isEmpty())
                    message += " " + location;

                // A single SMS holds 160 characters; a longer message is cut to its first 159.
                if (message.length() > 160)
                    message = message.substring(0, 159);
                AppLogger.log("Formated sms in Ecall: " + message);
            } else
                message += " NA NA";
            smsManager.sendTextMessage(input, null, message, sentIntent, deliveredIntent);
            // Tells the wearable over the same path the receiver listens on that the SMS went out.
            AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_emergency_call_sms", "on_emergency_sms_sent".getBytes());
            AppLogger.showToast(this, "SMS will be sent to Example Motors Customer Care");
        } else {
            // Both SEND_SMS and READ_PHONE_STATE are checked above; the grant handler calls this
            // method again, which repeats the check.
            permissionHelper.requestSmsPermission(EcallActivity.this, 241);
        }
    }

    /**
     * Drops the text after the last newline and adds a full stop. Examples: "A\nB\nC" gives
     * "A\nB."; text with no newline, or empty text, gives "".
     */
    private static String stripLastSegment(String segment) {
        int newlineIndex;
        String result = "";

        if (segment.length() > 0) {
            newlineIndex = segment.lastIndexOf('\n');
            if (newlineIndex != -1) {
                result = segment.substring(0, newlineIndex);
            }

            if (result.length() > 0) {
                result = result + ".";
            }
        }

        return result;
    }

    /**
     * Shows the overlay with the stored first number (cursor at its end) and the two other
     * numbers, each falling back to its built-in default when nothing is stored.
     */
    void showContactPanel() {
        ((LinearLayout) this.findViewById(R.id.clickoutside)).setVisibility(View.VISIBLE);
        EditText emergencyNumberInput = (EditText) this.findViewById(R.id.emergency_number1);
        emergencyNumberInput.setText(new String(VehicleHelper.getPreference(this, "emergency", "")));
        emergencyNumberInput.setSelection(emergencyNumberInput.getText().toString().length());
        ((TextView) this.findViewById(R.id.call108)).setText(new String(VehicleHelper.getPreference(this, "emergency108number", "108")));
        ((TextView) this.findViewById(R.id.wyh_custcare)).setText(new String(VehicleHelper.getPreference(this, "mahindracustomercare", "1800 555 0199")));
    }

    /**
     * Writes all three panel numbers without any length check, copies the first into the main
     * field and hides the overlay; runs on a tap outside the panel or on back press.
     */
    void saveContactPanel() {
        VehicleHelper.putPreference(this, "emergency108number", ((TextView) this.findViewById(R.id.call108)).getText().toString());
        VehicleHelper.putPreference(this, "mahindracustomercare", ((TextView) this.findViewById(R.id.wyh_custcare)).getText().toString());
        VehicleHelper.putPreference(this, "emergency", ((EditText) this.findViewById(R.id.emergency_number1)).getText().toString());
        firstNumberInput.setText(((EditText) this.findViewById(R.id.emergency_number1)).getText().toString());
        ((LinearLayout) this.findViewById(R.id.clickoutside)).setVisibility(View.GONE);
    }

    /*
*call Emergency numbers
*/
    public void emergencyCall(View v) {
        switch (v.getId()) {
            case R.id.callll_emergencynumber:
                // Without CALL_PHONE a permission request is made here with code 240, but
                // pendingNumber is not set on this path, so a later grant calls makeEmergencyCall
                // with whatever was remembered before.
                if (permissionHelper.hasPermission(EcallActivity.this, Manifest.permission.CALL_PHONE)) {
                    String emergencyNumber = ((EditText) this.findViewById(R.id.emergency_number1)).getText().toString();

                    if (emergencyNumber.length() > 0) {
                        makeEmergencyCall(emergencyNumber);
                    } else {
                        AppLogger.showToast(this, "Please Enter the Emergency Number");
                    }

                } else {
                    permissionHelper.requestCallPermission(this, 240);
                }
                break;
            case R.id.clickoutside:
                saveContactPanel();
                break;
            case R.id.call_108icon:
                if (permissionHelper.hasPermission(EcallActivity.this, Manifest.permission.CALL_PHONE)) {
                    String emergencyNumber2 = ((TextView) this.findViewById(R.id.call108)).getText().toString();
                    makeEmergencyCall(emergencyNumber2);
                } else {
                    permissionHelper.requestCallPermission(this, 240);
                }
                break;
            case R.id.call_wyhicon:
                if (permissionHelper.hasPermission(EcallActivity.this, Manifest.permission.CALL_PHONE)) {
                    String emergencyNumber3 = ((TextView) this.findViewById(R.id.wyh_custcare)).getText().toString();
                    makeEmergencyCall(emergencyNumber3);
                } else {
                    permissionHelper.requestCallPermission(this, 240);
                }
                break;
        }
    }

    /**
     * Handle Intent for multiple cases
     *
     * @param intent intent
     */
    private void handleIntent(final Intent intent) {
        // The wearable path action carries an "emergency_call_action" extra whose value picks a
        // call or an SMS; the other two actions recreate or finish this screen.
        if (intent.getAction().equals("/xuv_500_wear_emergency_call_sms")) {
            if (intent.getStringExtra("emergency_call_action").equals("emergency_call_action")) {
                makeEmergencyCall("1800 555 0199");
            }
            if (intent.getStringExtra("emergency_call_action").equals("emergency_sms_action")) {
                sendEmergencySms("5550100199");
            }

        } else if (intent.getAction().equals("recreate_ecall_activity")) {
            recreate();
        } else if (intent.getAction().equals("finish_activity")) {
            finish();
        }
    }

    /**
     * Build the command frame and send the request buffer
     */
    private void sendCommandBytes() {
        // Each field is turned into a binary string by VehicleHelper.padBinary and parsed back to
        // an int; the four ints are summed into the second slot of the string frame.
        int header = Integer.parseInt(VehicleHelper.padBinary(3), 2);
        int checksumPlaceholder = Integer.parseInt(VehicleHelper.padBinary(0));
        int payloadLength = Integer.parseInt(VehicleHelper.padBinary(1), 2);
        int parameter = Integer.parseInt(VehicleHelper.padBinary(30), 2);

        int sum = header + checksumPlaceholder + payloadLength + parameter;

        String sumBinary = VehicleHelper.padBinary(sum);
        String vehicleData = VehicleHelper.padBinary(3) + sumBinary
                + VehicleHelper.padBinary(1) + VehicleHelper.padBinary(30);

        VehicleHelper.binaryToBytes(vehicleData);

        // The bytes handed to VehicleHelper.sendRequest are this fixed eight-byte array.
        byte[] requestBuffer = {0, 3, 3, 4, 0, 1, 3, 0};

        if (requestBuffer != null)
            VehicleHelper.sendRequest(requestBuffer, getApplicationContext());

    }

    /**
     * Becomes true only just before an intended exit; while false, back press runs
     * checkNumbersOrExit instead of leaving.
     */
    boolean finishAllowed = false;

    @Override
    public void onBackPressed() {
        LinearLayout clickOutsideLayout = (LinearLayout) this.findViewById(R.id.clickoutside);
        // An open contact panel is closed and saved first, so back never leaves while the panel
        // shows.
        if (clickOutsideLayout.getVisibility() == View.VISIBLE)
            saveContactPanel();
        else if (finishAllowed) {
            super.onBackPressed();
            // Clears the foreground marker set in onCreate before the screen finishes.
            AppController.setPrefString("foreground_activity", "");
            finish();
        } else {
            checkNumbersOrExit();
        }
    }

    boolean busy = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(commandReceiver);
        AppController.setPrefString("foreground_activity", "");
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // The second field may take focus only once the first has exactly 10 characters; otherwise
        // focus and cursor move back to the first field with an error.
        if (v.getId() == R.id.emergency_number_2 && hasFocus) {
            if (this.firstNumberInput.getText().length() == 10) {
                this.secondNumberInput.setCursorVisible(true);
            } else {
                AppLogger.showToast(this, getString(R.string.first_mobile_error));
                this.secondNumberInput.clearFocus();
                this.secondNumberInput.setCursorVisible(false);
                this.firstNumberInput.requestFocus();
                this.firstNumberInput.setCursorVisible(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was cancelled, so nothing is retried.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is checked; code 240 retries the call and 241 the SMS with the
        // number saved in pendingNumber.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 240) {
            makeEmergencyCall(pendingNumber);
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 241)
            sendEmergencySms(pendingNumber);
    }
}
