/*
 * Drives a climate-control screen: taps on the toggles, releases of the fan and temperature bars
 * and the six vent buttons are each encoded as a bit-string frame and sent through
 * VehicleHelper.sendRequest. Each frame is byte 0, a checksum byte, then payload bytes, and the
 * checksum is the low 8 bits of the sum of all the other bytes. Incoming byte arrays reach
 * onDataReceived, become bit strings and are routed by bit length, byte length and first byte.
 * 192-bit climate frames go to applyClimateFrame, which stores them under the climate preference
 * and updates the controls, while loadClimateState and applySavedState rebuild the screen from
 * that stored frame on resume and again 6000 ms after most commands. AC, auto and rear AC states
 * are mirrored to a wearable as codes through sendClimateAction, and handleIntent accepts the same
 * codes back to drive the toggles.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.SimpleTextWatcher;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;
import com.zalderio.mahindra.xuv500.views.CustomVerticalSeekBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A simple {@link Activity} subclass.
 */
public class ClimateControl extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        VehicleDataTask.ResponseListener {

    /**
     * Static, and assigned in onCreate to this instance's bluetooth_settings button;
     * onDataReceived and onResume swap its icon between connected and not connected.
     */
    public static Button bluetoothButton;
    static int shortDelay = 700;
    static int longDelay = 4000;
    /**
     * Exact bit length the stored outtemp string needs for updateOutTemp to show it: one 32-bit
     * temperature word.
     */
    static int outTempLength = 32;
    protected ToggleButton acToggle, autoToggle, econToggle, airCircToggle, rearAcToggle;
    protected TextView temperatureLabel, econLabel, fanValueLabel, outTempLabel, hvacLabel;
    /**
     * Link state as seen in status frames. onDataReceived accepts a connect status only while this
     * is false and a disconnect status only while it is true; BluetoothClickListener sets it when
     * the manager reports state 3.
     */
    protected boolean connected = false;
    protected ArrayList<String> recentItems;
    ImageView ventIcon;
    /**
     * Runs during drags on both bars and on programmatic setProgress calls that change the value.
     * It only records the value and updates the fan label; no frame is sent until the finger lifts
     * in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        seekValue = progress;
        if (seekBar.getId() == R.id.fan_speed) {
            showFanLevel(progress);

        }
        AppLogger.logDebug("INside Progress Chagned:::");
    }

    /**
     * Progress 0 shows OFF and any other position clears the label, leaving the bar position as
     * the only level indicator.
     */
    private void showFanLevel(int level) {
        if (level == 0) {
            fanValueLabel.setText("OFF");
        } else {
            fanValueLabel.setText("");
        }
    }
    Vibrator vibrator;
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.fan_speed) {

            AppLogger.logDebug("INside ON Seek Start:::");
        }
    }

    /**
     * Last set-point picked on the temperature bar, rounded to two decimals. It is kept between
     * calls because applyTempProgress reads it for the HI/Lo test and to build the frame.
     */
    double tempValue;
    String unitSetting;
    /**
     * Frames are sent only when a drag ends, once per release, so dragging across several
     * positions sends a single frame for the final one.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.fan_speed:
                applyFanProgress(seekBar);
                break;
            case R.id.set_tempbar:
                applyTempProgress(seekBar);
                break;
        }

    }

    /**
     * Handles the three actions registered in onCreate. The control action carries a
     * climate_action code matching those sendClimateAction emits: "1", "3" and "5" switch AC, auto
     * and rear AC on, and "0", "2" and "4" switch them off. Each path sets the toggle and then
     * sends the same vehicle frame a tap would; other codes are ignored. recreate_climate_activity
     * rebuilds the screen and finish_activity closes it.
     */
    private void handleIntent(Intent intent) {
        String intentAction = intent.getAction();
        if ("/xuv_500_wear_climate_actions_control".equals(intentAction)) {
        String intentValue = intent.getStringExtra("climate_action");
            switch (intentValue) {
                case "1":
                    setAcState(true);
                    break;
                case "0":
                    setAcState(false);
                    break;
                case "3":
                    setAutoState(true);
                    break;
                case "2":
                    setAutoState(false);
                    break;
                case "5":
                    setRearAcState(true);
                    break;
                case "4":
                    setRearAcState(false);
                    break;
            }
        } else if (intentAction.equals("recreate_climate_activity")) {
            recreate();
        } else if (intentAction.equals("finish_activity")) {
            // Cleared before finish so the preference no longer names this screen; onDestroy and
            // onBackPressed clear it as well.
            AppController.setPrefString("foreground_activity", "");
            finish();
        }
    }

    private String outTempText;
    String displayedTemp;
    /**
     * Set when a fan frame is sent and cleared when a climate frame reports the fan level the bar
     * already shows. While it is set, applyClimateFrame leaves the fan bar where the user put it
     * instead of moving it to a different reported level.
     */
    boolean rearAcPending;
    /**
     * Last accepted set-points per unit in refreshTemperatureDisplay, kept across calls.
     */
    private float celsiusValue;
    private float fahrenheitValue;

    /**
     * The toggle must be set first, because sendAcCommand reads isChecked to choose between the on
     * and the off frame.
     */
    private void setAcState(boolean on) {
        acToggle.setChecked(on);
        sendAcCommand();
    }
    /**
     * True after a rear AC on frame is sent. The next climate frame that still reports rear AC off
     * shows the rear blower alert once and clears it; sending rear AC off clears it as well.
     */
    boolean rearAcWaiting = false;

    /**
     * Whole.decimal text of the last set-point, built by applyClimateFrame and applySavedState.
     * The unit-change branch of onDataReceived uses it to relabel the temperature with the new
     * unit symbol.
     */
    private String tempDisplay;
    /**
     * Rebuilds the screen from the climate preference, the last 192-bit frame stored by
     * applyClimateFrame, using the byte layout described there. It fills the saved* fields, which
     * applyClimateFrame later compares new values against to decide whether to defer its updates.
     * Nothing happens while the preference still holds its default "0".
     */
    private void loadClimateState() {
        climateData = VehicleHelper.getPreference(ClimateControl.this, "climate", "0");
        if (climateData != null && !"0".equalsIgnoreCase(climateData)) {
            savedAcFlag = climateData.substring(32, 40);
            savedEconFlag = climateData.substring(48, 56);
            savedFanBits = climateData.substring(64, 72);
            climateFrame = climateData.substring(80, 112);
            // The 32-bit temperature word holds a 15-bit whole part at bits 1–16 and the decimal
            // digit byte at bits 24–32; for whole 22 and decimal 5 the text becomes 22.5.
            tempBits = climateFrame.substring(1, 16);
            outTempDecimalBits = climateFrame.substring(24, 32);
            temperatureText = BinaryConverter.binaryToDecimal(tempBits) + "." + BinaryConverter.binaryToDecimal(outTempDecimalBits);
            savedAirCircFlag = climateData.substring(120, 128);
            savedRearFlag = climateData.substring(152, 160);
            savedVentMode = climateData.substring(168, 176);
            // The rear AC byte at bits 184–192 is read only when the stored string runs past 176
            // bits.
            if (climateData.length() > 176) {
                rearAcFlag = climateData.substring(184, 192);
                if (rearAcFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    rearAcToggle.setChecked(true);
                    // The wearable is told the restored rear AC state, "5" for on and "4" for off,
                    // although no vehicle frame is sent.
                    sendClimateAction("5");
                } else {
                    rearAcToggle.setChecked(false);
                    sendClimateAction("4");
                }
            }

            if (savedEconFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                econToggle.setChecked(true);
            } else {
                econToggle.setChecked(false);
            }
            // Applies the remaining saved fields: vent icon, auto, recirculation, AC and fan, and
            // sets econ again.
            applySavedState();
        }
    }
    private RelativeLayout ventControls;

    /**
     * Delay in ms for the updates applyClimateFrame defers when a value matches its saved copy.
     */
    int climateFrameLength = 2000;
    /**
     * Byte values of the request frame the onCreate runnable sends one second after start.
     */
    int fanIndexA = 0x03;
    int fanIndexB = 0x00;
    int modeIndexQ = 0x01;
    int modeIndexR = 0x0B;
    int blankCode = 0x00;
    /**
     * Delay in ms before that start-up request is sent.
     */
    int refreshDelay = 1000;
    /**
     * Compared with hv.length, so it counts bytes; an 18-byte array is 144 bits.
     */
    int mediaLength = 18;
    /**
     * Bit length; any 120-bit frame is stored under firststatusmedia.
     */
    int mediaStatusLength = 120;
    /**
     * Bit length (63 bytes) of the frame stored under ststionlist.
     */
    int stationListLength = 504;
    int windowSec = 3;
    int zeroIndexA = 0x00;
    int byteSum;
    private String payloadBits;
    /**
     * Compared with hv.length in bytes. A 24-byte array is 192 bits, the size of a climate frame,
     * so each climate frame is also stored under fmfreq.
     */
    int fmLength = 24;
    /**
     * Bit length (17 bytes) of the other frame stored under fmfreq.
     */
    int fmFreqLength = 136;

    /**
     * Bit length (4 bytes) of the mode and connection status frames, so bits 24–32 are their last
     * byte.
     */
    int statusFrameLength = 32;
    /**
     * Byte values of the frame BluetoothClickListener sends on a confirmed disconnect: 0, checksum
     * 0+1+1 = 2, 1, 1.
     */
    int zeroCode = 0x00;
    int oneCode = 0x01;
    /**
     * Compared with hv.length: a 20-byte fuel frame is 160 bits.
     */
    int ackLength = 20;
    /**
     * Bit length (64 bytes) of the frames led by R.string.thirteen that go to frameParser.
     */
    int longFrameLength = 512;
    /**
     * Compared with the bit length, so a 10-byte frame led by R.string.six goes to frameParser; a
     * 10-byte array also meets the tempFrameLenA test below.
     */
    int popupDelay = 80;
    /**
     * Bit length (24 bytes) of a climate frame.
     */
    int sixFrameLength = 192;
    int modeCodeA = 0x01;
    /**
     * Parses the 80-bit and 512-bit frames onDataReceived hands it, with this activity as context.
     */
    VehicleWarningHandler frameParser = new VehicleWarningHandler();
    /**
     * Bit length (53 bytes) of the frame stored under tiretronics.
     */
    int tiretronicsLength = 424;
    /**
     * Last progress of whichever bar moved or was set; applyTempProgress overwrites it with the
     * clamped temperature step.
     */
    int seekValue;
    int fanLevelValue;
    int tempProgress;
    /**
     * One Dialog reused for every popup; each popup dismisses the one showing and sets a new
     * content view before showing.
     */
    private Dialog alertDialog;
    private Button menuButton;
    private String climateData;
    private String savedAcFlag;
    private String savedEconFlag;
    private String savedFanBits;
    private String temperatureText;
    private String climateFrame;
    private String outTempBits;
    private String outTempDecimalBits;
    private String ventMode;
    private String savedVentMode;
    /**
     * Fan byte of the latest climate frame or saved state; the bar shows level n at progress n −
     * 1.
     */
    private byte fanLevel;
    private String airCircFlag;
    private String rearAcFlag;
    private String savedRearFlag;
    private String newRearAcFlag;
    private String savedAirCircFlag;
    private String tempBits;
    private SeekBar fanSeekBar;
    private Button settingsButton;
    CustomVerticalSeekBar tempSeekBar;
    private ImageView airInImage;
    private ImageView airOutImage;
    private float temperatureValue;
    private float seekBarProgress;
    /**
     * Shared by both unit tables. Celsius keys run 17.0–31.5 and Fahrenheit keys 62.0–90.0, so
     * entries never collide and both sets can sit in the map at once.
     */
    private HashMap<String, String> tempLabelMap = new HashMap<>();
    /**
     * Copy of the unitt preference, re-read before each use.
     */
    private String unitPref;
    /**
     * Bytes of the last frame built; when binaryToBytes returns null nothing is sent.
     */
    private byte[] frameBytes;
    /**
     * Bit string of the frame being built, or byte 0 of a received frame while verifyFrame runs.
     */
    private String messageBits;
    private String outTempFrame;
    private String outTempUnitFlag;
    private String outTempDecBits;
    private String fuelFrame;
    private String avgFuelEconomy;
    private String fuelLowBits;
    private String fuelHighBits;
    private int dteValue;
    private String ipodData;
    private String usbData;
    private String auxData;
    private String btAudioData;
    private String tunerData;
    private String cdData;
    /**
     * Set each time a temperature frame is sent: the temperature step, or 200.0 when the step is
     * 0.
     */
    double acDelay = 200.0;
    /**
     * Temperature bar position after the last release; 100 lies outside the bar's 0–30 range and
     * marks that no release has happened yet.
     */
    int lastTempProgress = 100;
    /**
     * Bar releases not yet matched by a climate frame. applyClimateFrame applies a frame only when
     * this is 0 or 1, so rapid releases skip one stale frame.
     */
    int pendingCount = 0;
    /**
     * Runs scheduleRefresh's delayed reloads on the main thread.
     */
    private Handler delayHandler;
    private BroadcastReceiver climateReceiver;
    private byte[] frameBytesAlt;
    /**
     * Set to 10 by fan and temperature releases respectively. A release that finds the other
     * counter at 10 resets that counter and pendingCount; each climate frame resets both to 0.
     */
    int ackCounterA = 0;
    int ackCounterB = 0;
    private Button infoButton;
    /**
     * Replaced on every rebuildCommander call; it wraps the current Bluetooth thread and reports
     * back through callbackTarget.
     */
    private VehicleDataTask commandSender;

    /**
     * Toggle first, since sendAutoCommand branches on isChecked.
     */
    private void setAutoState(boolean on) {
        autoToggle.setChecked(on);
        sendAutoCommand();
    }
    /**
     * Toggle first, since sendRearAcCommand branches on isChecked.
     */
    private void setRearAcState(boolean on) {
        rearAcToggle.setChecked(on);
        sendRearAcCommand();
    }

    /**
     * Bit length of the media source frame led by R.string.nineteen.
     */
    int mediaFrameLen = 120;
    /**
     * Bit length (14 bytes) of the frame whose last 4 bytes hold the outside temperature word.
     */
    int outTempFrameLength = 112;
    /**
     * Byte count of one unit-change frame form; tempFrameLenB is the bit length of the other (5
     * bytes). Both carry the unit byte at bits 32–40.
     */
    int tempFrameLenA = 10;
    int tempFrameLenB = 40;
    private String outTempRaw;
    double tempNumeric;

    /**
     * Sends the code as the bytes of its string on the climate actions path, the same path name
     * handleIntent receives as an action.
     */
    private void sendClimateAction(String action) {
        AppController.getApplication().sendPayloadToWear("/xuv_500_wear_climate_actions_control", action.getBytes());
    }
    /**
     * Applies a 192-bit climate frame unless bars were released more than once since the last
     * frame. Layout by bit range: 32–40 AC, 48–56 econ, 64–72 fan level, 80–112 temperature word,
     * 120–128 recirculation, 152–160 the byte that sets the auto toggle, 168–176 vent mode,
     * 184–192 rear AC. A value equal to its saved* copy from the last loadClimateState is applied
     * 2000 ms later instead of at once; the runnable reads the field when it runs, so a newer
     * frame within that window wins.
     */
    private void applyClimateFrame(String climateData) {
        // Example: one fan release makes pendingCount 1, so the next frame applies; two releases
        // make it 2, so one frame is skipped and the count drops to 1 for the following one.
        if (pendingCount == 1 || pendingCount == 0) {
            pendingCount = 0;
            // Stored before any parsing, so loadClimateState and the delayed reload see this frame
            // even if a later step throws.
            VehicleHelper.putPreference(ClimateControl.this, "climate", climateData);
            acFlag = climateData.substring(32, 40);
            econFlag = climateData.substring(48, 56);
            fanLevelBits = climateData.substring(64, 72);
            climateFrame = climateData.substring(80, 112);
            airCircFlag = climateData.substring(120, 128);
            tempBits = climateFrame.substring(1, 16);
            outTempDecimalBits = climateFrame.substring(24, 32);
            temperatureText = BinaryConverter.binaryToDecimal(tempBits) + "." + BinaryConverter.binaryToDecimal(outTempDecimalBits);
            fanLevelValue = Integer.parseInt(fanLevelBits, 2);
            tempNumeric = Double.parseDouble(temperatureText);
            // Moves the temperature bar and label at once; this step is never deferred.
            updateTemperatureDisplay(temperatureText);
            newRearAcFlag = climateData.substring(152, 160);
            ventMode = climateData.substring(168, 176);
            rearAcFlag = climateData.substring(184, 192);
            if (rearAcFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                rearAcToggle.setChecked(true);
                sendClimateAction("5");
            } else {
                // A pending rear AC on request answered by an off state shows the alert once.
                if (rearAcWaiting) {
                    rearAcWaiting = false;
                    showRearBlowerAlert();
                }
                rearAcToggle.setChecked(false);
                sendClimateAction("4");
            }
            // savedVentMode stays null until a stored frame has been loaded, so frames that arrive
            // before that are applied at once.
            if (savedVentMode != null && savedVentMode.equals(ventMode)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Mode bytes matching R.string.zero to R.string.five select icons big0 to
                        // big5; any other byte leaves the icon unchanged.
                        if (ventMode.equalsIgnoreCase(getResources().getString(R.string.zero))) {
                            ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big0);
                        } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.one))) {
                            ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big1);
                        } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.two))) {
                            ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big2);
                        } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.three))) {
                            ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big3);
                        } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.four))) {
                            ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big4);
                        } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.five))) {
                            ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big5);
                        }
                    }
                }, climateFrameLength);
            } else {
                // Same mapping as the deferred path, applied now because the mode differs from the
                // saved one.
                if (ventMode.equalsIgnoreCase(getResources().getString(R.string.zero))) {
                    ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big0);
                } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big1);
                } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.two))) {
                    ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big2);
                } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.three))) {
                    ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big3);
                } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.four))) {
                    ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big4);
                } else if (ventMode.equalsIgnoreCase(getResources().getString(R.string.five))) {
                    ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big5);
                }
            }
            // Econ only follows the frame here; whether it can be tapped is set by the AC block
            // below.
            if (savedEconFlag != null && savedEconFlag.equals(econFlag)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (econFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                            econToggle.setChecked(true);
                        } else {
                            econToggle.setChecked(false);
                        }
                    }
                }, climateFrameLength);
            } else {
                if (econFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    econToggle.setChecked(true);
                } else {
                    econToggle.setChecked(false);
                }
            }
            // This byte sets the auto toggle. The deferred on path only checks it and sends "3",
            // while the immediate on path also disables it, greys the label and sends "3" then
            // "7"; both off paths re-enable it and send "2" then "6".
            if (savedRearFlag != null && savedRearFlag.equals(newRearAcFlag)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (newRearAcFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                            autoToggle.setChecked(true);
                            sendClimateAction("3");
                        } else {
                            autoToggle.setEnabled(true);
                            hvacLabel.setTextColor(Color.parseColor("#00aeff"));
                            autoToggle.setChecked(false);
                            sendClimateAction("2");
                            sendClimateAction("6");
                        }
                    }
                }, climateFrameLength);
            } else {
                if (newRearAcFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    autoToggle.setChecked(true);
                    autoToggle.setEnabled(false);
                    hvacLabel.setTextColor(Color.parseColor("#80FFFFFF"));
                    sendClimateAction("3");
                    sendClimateAction("7");
                } else {
                    autoToggle.setEnabled(true);
                    hvacLabel.setTextColor(Color.parseColor("#00aeff"));
                    autoToggle.setChecked(false);
                    sendClimateAction("2");
                    sendClimateAction("6");
                }
            }
            // Recirculation on shows the inside arrow and hides the outside one; off does the
            // reverse.
            if (savedAirCircFlag != null && savedAirCircFlag.equals(airCircFlag)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (airCircFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                            airCircToggle.setChecked(true);
                            airInImage.setVisibility(View.VISIBLE);
                            airOutImage.setVisibility(View.INVISIBLE);
                            airInImage.setBackgroundResource(R.drawable.insidearrow);
                        } else {
                            airInImage.setVisibility(View.INVISIBLE);
                            airOutImage.setVisibility(View.VISIBLE);
                            airCircToggle.setChecked(false);
                            airOutImage.setBackgroundResource(R.drawable.arrowinn);
                        }
                    }
                }, climateFrameLength);
            } else {
                if (airCircFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    airCircToggle.setChecked(true);
                    airInImage.setVisibility(View.VISIBLE);
                    airOutImage.setVisibility(View.INVISIBLE);
                    airInImage.setBackgroundResource(R.drawable.insidearrow);
                } else {
                    airInImage.setVisibility(View.INVISIBLE);
                    airOutImage.setVisibility(View.VISIBLE);
                    airCircToggle.setChecked(false);
                    airOutImage.setBackgroundResource(R.drawable.arrowinn);
                }
            }
            // AC on enables econ and turns its label blue, AC off disables and greys it, so econ
            // can only be tapped while AC is on; the wearable gets "1" or "0".
            if (savedAcFlag != null && savedAcFlag.equals(acFlag)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (acFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                            acToggle.setChecked(true);
                            econToggle.setEnabled(true);
                            econLabel.setTextColor(Color.parseColor("#00aeff"));
                            sendClimateAction("1");
                        } else {
                            acToggle.setChecked(false);
                            econToggle.setEnabled(false);
                            econLabel.setTextColor(Color.parseColor("#80FFFFFF"));
                            sendClimateAction("0");
                        }
                    }
                }, climateFrameLength);
            } else {
                if (acFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    acToggle.setChecked(true);
                    econToggle.setEnabled(true);
                    econLabel.setTextColor(Color.parseColor("#00aeff"));
                    sendClimateAction("1");
                } else {
                    acToggle.setChecked(false);
                    econToggle.setEnabled(false);
                    econLabel.setTextColor(Color.parseColor("#80FFFFFF"));
                    sendClimateAction("0");
                }
            }
            // Level n shows as progress n − 1, so level 4 gives 3; level 0 gives −1, which SeekBar
            // clamps to 0.
            fanLevel = Byte.parseByte("" + BinaryConverter.binaryToDecimal(fanLevelBits));
            // If the bar already shows the reported level, the pending fan change is confirmed and
            // cleared. Otherwise the bar moves only when no change is pending, so a frame that
            // still reports the old level does not drag it back; after a drag to progress 5, a
            // frame reporting level 3 leaves the bar at 5.
            if (fanSeekBar.getProgress() == Math.max(fanLevel - 1, 0)) {
                rearAcPending = false;
                fanSeekBar.setProgress(fanLevel - 1);
            } else if (!rearAcPending) {
                fanSeekBar.setProgress(fanLevel - 1);
            }
            // Byte.parseByte limits each part to −128..127; a larger part throws here, after all
            // the controls above are updated.
            tempDisplay = (int) Byte.parseByte("" + BinaryConverter.binaryToDecimal(tempBits)) + "." + (int) Byte.parseByte("" + BinaryConverter.binaryToDecimal(outTempDecimalBits));
        } else {
            // Skipped frame: the count drops to 1 so the following frame is applied.
            pendingCount = 1;
        }
    }

    /**
     * Pushes the saved* fields filled by loadClimateState onto the controls and tells the wearable
     * the auto and AC states. Unlike applyClimateFrame it never defers and always moves the fan
     * bar. Any exception, such as a null saved field, is caught and the remaining steps are
     * skipped.
     */
    private void applySavedState() {
        try {
            if (savedVentMode.equalsIgnoreCase(getResources().getString(R.string.zero))) {
                ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big0);
            } else if (savedVentMode.equalsIgnoreCase(getResources().getString(R.string.one))) {
                ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big1);
            } else if (savedVentMode.equalsIgnoreCase(getResources().getString(R.string.two))) {
                ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big2);
            } else if (savedVentMode.equalsIgnoreCase(getResources().getString(R.string.three))) {
                ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big3);
            } else if (savedVentMode.equalsIgnoreCase(getResources().getString(R.string.four))) {
                ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big4);
            } else if (savedVentMode.equalsIgnoreCase(getResources().getString(R.string.five))) {
                ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big5);
            }
            if (savedEconFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                econToggle.setChecked(true);
            } else {
                econToggle.setChecked(false);
            }
            // savedRearFlag sets the auto toggle; its on path only checks it and sends "3",
            // leaving enabled state and label color as they were.
            if (savedRearFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                autoToggle.setChecked(true);
                sendClimateAction("3");
            } else {
                autoToggle.setChecked(false);
                autoToggle.setEnabled(true);
                hvacLabel.setTextColor(Color.parseColor("#00aeff"));
                sendClimateAction("2");
                sendClimateAction("6");
            }
            if (savedAirCircFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                airCircToggle.setChecked(true);
                airInImage.setVisibility(View.VISIBLE);
                airOutImage.setVisibility(View.INVISIBLE);
                airInImage.setBackgroundResource(R.drawable.insidearrow);
            } else {
                airInImage.setVisibility(View.INVISIBLE);
                airOutImage.setVisibility(View.VISIBLE);
                airCircToggle.setChecked(false);
                airOutImage.setBackgroundResource(R.drawable.arrowinn);
            }
            // Same AC rule as applyClimateFrame: econ can be tapped only while AC is on.
            if (savedAcFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                acToggle.setChecked(true);
                econToggle.setEnabled(true);
                econLabel.setTextColor(Color.parseColor("#00aeff"));
                sendClimateAction("1");
            } else {
                acToggle.setChecked(false);
                econToggle.setEnabled(false);
                econLabel.setTextColor(Color.parseColor("#80FFFFFF"));
                sendClimateAction("0");
            }
            fanLevel = Byte.parseByte("" + BinaryConverter.binaryToDecimal(savedFanBits));
            tempDisplay = BinaryConverter.binaryToDecimal(tempBits) + "." + BinaryConverter.binaryToDecimal(outTempDecimalBits);
            if (fanLevel == 0) {
                fanValueLabel.setText("OFF");
            } else {
                fanValueLabel.setText("");
            }
            // Moves the bar regardless of rearAcPending; level 1 gives progress 0.
            fanSeekBar.setProgress(fanLevel - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the outside temperature stored under outtemp, the 32-bit word onDataReceived keeps
     * from a 112-bit frame: bit 0 the unit flag, bits 1–16 the whole part, bits 24–32 the decimal
     * digit. A string of any other length, such as the default "0", leaves the label unchanged.
     */
    private void updateOutTemp() {
        if (!outTempRaw.equals(getResources().getString(R.string.zeroClimateInfo)) && outTempRaw.length() == outTempLength) {
            outTempFrame = outTempRaw.substring(0, 32);
            outTempBits = outTempFrame.substring(1, 16);
            outTempUnitFlag = outTempFrame.substring(0, 1);
            outTempDecBits = outTempFrame.substring(24, 32);
            outTempText = BinaryConverter.binaryToDecimal(outTempBits) + "." + BinaryConverter.binaryToDecimal(outTempDecBits);
            unitPref = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
            // Either value of the flag leads to a symbol chosen by the unitt preference alone.
            if (outTempUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
                if (unitPref.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
                    outTempLabel.setText("" + outTempText + getResources().getString(R.string.degree_celcius));
                } else {
                    outTempLabel.setText("" + outTempText + getResources().getString(R.string.degree_faren));
                }
            } else {
                if (unitPref.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
                    outTempLabel.setText("" + outTempText + getResources().getString(R.string.degree_celcius));
                } else {
                    outTempLabel.setText("" + outTempText + getResources().getString(R.string.degree_faren));
                }
            }
        }
    }
    /**
     * Each call posts another runnable without removing earlier ones, so several commands in a row
     * queue several reloads, each timeoutMs after its own command. The reload reads the preference
     * applyClimateFrame writes, so it shows the last applied frame.
     */
    private void scheduleRefresh() {
        // Re-read the saved climate state after each command
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadClimateState();
            }
        }, timeoutMs);
    }

    /**
     * Each call drops the previous VehicleDataTask and builds a new one around
     * BluetoothConnectionManager.connectedThread as it is now, with callbackTarget as listener;
     * both branches build the same kind of task.
     */
    private void rebuildCommander() {
        if (commandSender == null) {
            commandSender = new VehicleDataTask(BluetoothConnectionManager.connectedThread, callbackTarget, ClimateControl.this);
        } else {
            commandSender = new VehicleDataTask(BluetoothConnectionManager.connectedThread, callbackTarget, this);
        }
    }

    /**
     * Drops the reference, so the next rebuildCommander takes the null branch.
     */
    private void clearCommander() {
        if (commandSender != null) {
            commandSender = null;
        }
    }

    /**
     * Half-degree keys map to themselves, so a lookup returns the text it was given; refilling
     * only overwrites equal entries.
     */
    private void fillCelsiusTable() {
        tempLabelMap.put("17.0", "17.0");
        tempLabelMap.put("17.5", "17.5");
        tempLabelMap.put("18.0", "18.0");
        tempLabelMap.put("18.5", "18.5");
        tempLabelMap.put("19.0", "19.0");
        tempLabelMap.put("19.5", "19.5");
        tempLabelMap.put("20.0", "20.0");
        tempLabelMap.put("20.5", "20.5");
        tempLabelMap.put("21.0", "21.0");
        tempLabelMap.put("21.5", "21.5");
        tempLabelMap.put("22.0", "22.0");
        tempLabelMap.put("22.5", "22.5");
        tempLabelMap.put("23.0", "23.0");
        tempLabelMap.put("23.5", "23.5");
        tempLabelMap.put("24.0", "24.0");
        tempLabelMap.put("24.5", "24.5");
        tempLabelMap.put("25.0", "25.0");
        tempLabelMap.put("25.5", "25.5");
        tempLabelMap.put("26.0", "26.0");
        tempLabelMap.put("26.5", "26.5");
        tempLabelMap.put("27.0", "27.0");
        tempLabelMap.put("27.5", "27.5");
        tempLabelMap.put("28.0", "28.0");
        tempLabelMap.put("28.5", "28.5");
        tempLabelMap.put("29.0", "29.0");
        tempLabelMap.put("29.5", "29.5");
        tempLabelMap.put("30.0", "30.0");
        tempLabelMap.put("30.5", "30.5");
        tempLabelMap.put("31.0", "31.0");
        tempLabelMap.put("31.5", "31.5");

    }

    /**
     * Keys are whole degrees as String.valueOf(double) writes them, such as 75.0; values drop the
     * .0 and carry two leading spaces, "  75".
     */
    private void fillFahrenheitTable() {

        tempLabelMap.put("62.0", "  62");
        tempLabelMap.put("63.0", "  63");
        tempLabelMap.put("64.0", "  64");
        tempLabelMap.put("65.0", "  65");
        tempLabelMap.put("66.0", "  66");
        tempLabelMap.put("67.0", "  67");
        tempLabelMap.put("68.0", "  68");
        tempLabelMap.put("69.0", "  69");
        tempLabelMap.put("70.0", "  70");
        tempLabelMap.put("71.0", "  71");
        tempLabelMap.put("72.0", "  72");
        tempLabelMap.put("73.0", "  73");
        tempLabelMap.put("74.0", "  74");
        tempLabelMap.put("75.0", "  75");
        tempLabelMap.put("76.0", "  76");
        tempLabelMap.put("77.0", "  77");
        tempLabelMap.put("78.0", "  78");
        tempLabelMap.put("79.0", "  79");
        tempLabelMap.put("80.0", "  80");
        tempLabelMap.put("81.0", "  81");
        tempLabelMap.put("82.0", "  82");
        tempLabelMap.put("83.0", "  83");
        tempLabelMap.put("84.0", "  84");
        tempLabelMap.put("85.0", "  85");
        tempLabelMap.put("86.0", "  86");
        tempLabelMap.put("87.0", "  87");
        tempLabelMap.put("88.0", "  88");
        tempLabelMap.put("89.0", "  89");
        tempLabelMap.put("90.0", "  90");
    }
    private Button bluetoothButtonRef;
    /**
     * Opens the menu unless the vehicle configuration lacks the feature.
     */

    private void openMenu() {
        unitSetting = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
        // When vehicleConfig equals "00000000" a toast replaces the menu; otherwise Menu starts
        // with request code 2 and a RESULT_OK from it reaches onActivityResult.
        if ("00000000".equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0") {
            VehicleDataTask.showToast("Feature Not Available");
        } else {
            startActivityForResult(new Intent(ClimateControl.this, Menu.class), 2);
        }
    }
    /**
     * Five-byte frame 36, checksum, 2, 0, state, with state 1 when the toggle is checked and 0
     * otherwise. Afterwards the commander is rebuilt and a reload of the stored state is
     * scheduled.
     */
    private void sendAcCommand() {
        if (acToggle.isChecked()) {
            // Checksum of the other four bytes: 36+2+0+1 = 39, 00100111. The second term parses
            // "00000000" in base 10, which is 0 either way.
            checksumBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(0), 2) + Integer.parseInt(toBinary8(1), 2));
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(0) + toBinary8(1);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
        } else {
            // Off: 36+2+0+0 = 38.
            checksumBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(0), 2) + Integer.parseInt(toBinary8(0), 2));
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(0) + toBinary8(0);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
        }
        rebuildCommander();
        scheduleRefresh();
    }

    /**
     * Recirculation uses payload byte 4: checksum 36+2+4+1 = 43 for on and 42 for off.
     */
    private void sendRecircCommand() {
        if (airCircToggle.isChecked()) {
            checksumBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(4), 2) + Integer.parseInt(toBinary8(1), 2));
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(4) + toBinary8(1);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
        } else {
            checksumBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(4), 2) + Integer.parseInt(toBinary8(0), 2));
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(4) + toBinary8(0);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
        }
        rebuildCommander();
        scheduleRefresh();
    }
    /**
     * Auto uses payload byte 6: checksum 45 for on, 44 for off. The trim to the last 8 bits only
     * changes sums of 256 or more.
     */
    private void sendAutoCommand() {
        if (autoToggle.isChecked()) {
            payloadBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(6), 2) + Integer.parseInt(toBinary8(1), 2));
            if (payloadBits.length() > 8) {
                payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
            }
            messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(6) + toBinary8(1);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
            // The toggle stays disabled until a climate frame or saved state reports auto off and
            // re-enables it.
            autoToggle.setEnabled(false);
            sendClimateAction("7");
            hvacLabel.setTextColor(Color.parseColor("#80FFFFFF"));
            rebuildCommander();
            scheduleRefresh();
        } else {
            payloadBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(6), 2) + Integer.parseInt(toBinary8(0), 2));
            if (payloadBits.length() > 8) {
                payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
            }
            messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(6) + toBinary8(0);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
            // The off path sends no wearable code and schedules no reload here; onClick adds the
            // "2" code.
            rebuildCommander();
        }
    }

    /**
     * Rear AC uses payload byte 8: checksum 47 for on and 46 for off. The on path also arms
     * rearAcWaiting, so a later frame still reporting rear AC off raises the blower alert.
     */
    private void sendRearAcCommand() {
        if (rearAcToggle.isChecked()) {
            frameSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(8), 2) + Integer.parseInt(toBinary8(1), 2);
            checksumBits = toBinary8(frameSum);
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(8) + toBinary8(1);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
            rearAcWaiting = true;
            rebuildCommander();
        } else {
            frameSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(8), 2) + Integer.parseInt(toBinary8(0), 2);
            checksumBits = toBinary8(frameSum);
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(8) + toBinary8(0);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
            rebuildCommander();
            rearAcWaiting = false;
        }
        scheduleRefresh();
    }

    /**
     * Econ uses payload byte 1: checksum 40 for on and 39 for off.
     */
    private void sendEconCommand() {
        if (econToggle.isChecked()) {
            frameSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(1), 2) + Integer.parseInt(toBinary8(1), 2);
            checksumBits = toBinary8(frameSum);
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(1) + toBinary8(1);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
        } else {
            frameSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(1), 2) + Integer.parseInt(toBinary8(0), 2);
            checksumBits = toBinary8(frameSum);
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(1) + toBinary8(0);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
            }
        }
        rebuildCommander();
        scheduleRefresh();

    }

    /**
     * Shows or hides the panel holding the six vent buttons; each vent selection hides it again.
     */
    private void toggleVentControls() {
        if (ventControls.getVisibility() == View.VISIBLE) {
            ventControls.setVisibility(View.INVISIBLE);
        } else {
            ventControls.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Vent frames use payload byte 7 followed by the mode: the first five buttons send modes 1–5
     * and the sixth sends 0. Mode 1 gives checksum 36+2+7+1 = 46. The icon changes and the panel
     * hides right away, before any climate frame confirms the mode.
     */
    private void selectVentModeFirst() {
        ventSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(7), 2) + Integer.parseInt(toBinary8(1), 2);
        payloadBits = toBinary8(ventSum);
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(7) + toBinary8(1);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        rebuildCommander();
        ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big1);
        ventControls.setVisibility(View.INVISIBLE);
        scheduleRefresh();
    }

    private void selectVentModeSecond() {
        // Mode 2, checksum 47, icon big2.
        ventSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(7), 2) + Integer.parseInt(toBinary8(2), 2);
        payloadBits = toBinary8(ventSum);
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(7) + toBinary8(2);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        rebuildCommander();
        ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big2);
        ventControls.setVisibility(View.INVISIBLE);
        scheduleRefresh();
    }

    private void selectVentModeThird() {
        // Mode 3, checksum 48, icon big3.
        ventSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(7), 2) + Integer.parseInt(toBinary8(3), 2);
        payloadBits = toBinary8(ventSum);
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(7) + toBinary8(3);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        rebuildCommander();
        ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big3);
        ventControls.setVisibility(View.INVISIBLE);
        scheduleRefresh();

    }

    private void selectVentModeFourth() {
        // Mode 4, checksum 49, icon big4.
        ventSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(7), 2) + Integer.parseInt(toBinary8(4), 2);
        payloadBits = toBinary8(ventSum);
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(7) + toBinary8(4);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        rebuildCommander();
        ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big4);
        ventControls.setVisibility(View.INVISIBLE);
        scheduleRefresh();

    }

    private void selectVentModeFifth() {
        // Mode 5, checksum 50, icon big5.
        ventSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(7), 2) + Integer.parseInt(toBinary8(5), 2);
        payloadBits = toBinary8(ventSum);
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(7) + toBinary8(5);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        rebuildCommander();
        ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big5);
        ventControls.setVisibility(View.INVISIBLE);
        scheduleRefresh();
    }

    private void selectVentModeSixth() {
        // Mode 0, checksum 45, with icon big0, the icon applyClimateFrame shows for a zero mode
        // byte.
        ventSum = Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(7), 2) + Integer.parseInt(toBinary8(0), 2);
        payloadBits = toBinary8(ventSum);
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(36) + payloadBits + toBinary8(2) + toBinary8(7) + toBinary8(0);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        rebuildCommander();
        ventIcon.setBackgroundResource(R.drawable.climate_control_icon_big0);
        ventControls.setVisibility(View.INVISIBLE);
        scheduleRefresh();

    }
    private ImageButton ventFirstButton;
    private ImageButton ventSecondButton;
    private ImageButton ventThirdButton;
    private ImageButton ventFourthButton;
    private ImageButton ventFifthButton;
    private ImageButton ventSixthButton;

    /**
     * Closes the shared dialog only if it is showing.
     */
    private void dismissAlert() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog.cancel();
            }
        }
    }
    /**
     * Method to convert integer to binary value
     *
     * @param value - integer value.
     *
     * @return binary value eg:- 00001110
     */
    public String toBinary8(int value) {
        String binaryResult = Integer.toBinaryString(value);
        // Only pads: values of 256 or more come back longer than 8 characters (300 gives
        // 100101100), so callers whose sums can overflow keep the last 8. A negative value gives
        // 32 characters.
        if (binaryResult.length() < 8) {

            // Example: 5 is "101", so five zeros are prepended, giving 00000101.
            for (int i = 8 - binaryResult.length(); i > 0; i--) {
                binaryResult = "0" + binaryResult;
            }
        }
        return binaryResult;
    }

    /**
     * Reuses the shared dialog with its popup layout; the OK button only dismisses it. After
     * showing, the alert text is sent to the wearable on the alert path.
     */
    protected void showRearBlowerAlert() {
        dismissAlert();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.scorpiopopup);
        TextView textView = (TextView) alertDialog.findViewById(R.id.alertheader);
        textView.setText("Please switch on Rear AC blower");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        Window window = alertDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        Button okbutton = (Button) alertDialog.findViewById(R.id.ok);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        AppController.getApplication().sendPayloadToWear("/xuv_500_wear_climate_action_alert", textView.getText().toString().getBytes());
    }
    /**
     * Sets the temperature bar and label from a vehicle value given as "whole.decimal". In
     * Celsius, progress is twice the degrees above 17, so 20.0 gives 6. Exactly "32.0" shows
     * HI and "17.0" shows Lo. In Fahrenheit progress is the value minus 61, so 75 gives 14.
     * 91 and above shows HI, and 61 and below shows Lo.
     */
    public void updateTemperatureDisplay(String targetTemp) {
        unitPref = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
        if (unitPref.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
            // Example: 22.5 gives 11.0 and progress 11; values off the half-degree grid truncate,
            // so 22.2 gives 10.
            seekBarProgress = (float) (2 * (Double.parseDouble(targetTemp) - 17));
            int barPosition = (int) seekBarProgress;
            tempSeekBar.setProgress(barPosition);
            tempSeekBar.updateThumb();
            if ("32.0".equalsIgnoreCase(targetTemp)) {
                temperatureLabel.setText("    HI ");
            } else if ("17.0".equalsIgnoreCase(targetTemp)) {
                temperatureLabel.setText("    Lo ");
            } else {
                TextView textView = temperatureLabel;
                StringBuilder sb = new StringBuilder();
                sb.append("");
                // Celsius entries map to themselves, so the label shows targetTemp whether or not
                // refreshTemperatureDisplay has filled the table yet.
                sb.append(tempLabelMap.get(targetTemp) != null ? tempLabelMap.get(targetTemp) : targetTemp);
                sb.append(getResources().getString(R.string.degree_celcius));
                textView.setText(sb.toString());
            }
        } else {
            // Fahrenheit mode
            seekBarProgress = Double.valueOf(targetTemp).intValue() - 61;
            String progressText = Float.toString(seekBarProgress);
            int barPosition = (int) seekBarProgress;
            // Progress text containing "29.33" or "-0.66" is pinned to the ends of the bar, 30
            // and 0.
            if (progressText.contains("29.33")) {
                barPosition = 30;
            } else if (progressText.contains("-0.66")) {
                barPosition = 0;
            }
            tempSeekBar.setProgress(barPosition);
            tempSeekBar.updateThumb();
            if (Double.parseDouble(targetTemp) >= 91) {
                temperatureLabel.setText("    HI ");
            } else if (Double.parseDouble(targetTemp) <= 61) {
                temperatureLabel.setText("    Lo ");
            } else {
                // The label uses the table entry for targetTemp as given, so 75.0 shows as "  75"
                // plus the Fahrenheit symbol.
                fillFahrenheitTable();
                TextView textView = temperatureLabel;
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(tempLabelMap.get(targetTemp));
                sb.append(getResources().getString(R.string.degree_faren));
                textView.setText(sb.toString());
            }
        }
    }
    /**
     * Handles a frame received from the vehicle.
     */
    @Override
    public void onDataReceived(final byte[] hv) {
        // Parsing runs on the UI thread, so it is serialized with clicks and Handler callbacks
        // that share the same scratch fields. Every check below runs on each frame, a frame can
        // match more than one, and any exception ends processing of that frame.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hv.length > 0) {
                        // Each byte becomes 8 characters, so tests on responseText.length() count
                        // bits and tests on hv.length count bytes.
                        String responseText = VehicleHelper.bytesToBinary(hv);
                        String[] byteChunks = new String[responseText.length() / 8];
                        // byteChunks holds byte i at index i, the form verifyFrame expects.
                        for (int s = 0, i = 0; i < responseText.length(); s++, i = i + 8) {
                            byteChunks[s] = responseText.substring(i, i + 8);
                        }
                        if (responseText.length() == tiretronicsLength) {
                            VehicleHelper.putPreference(ClimateControl.this, "tiretronics", responseText);
                        }
                        // A 20-byte frame led by R.string.ten: byte 4 and byte 6 form the average
                        // fuel economy as whole.decimal, and bits 64–80 are a 16-bit value stored
                        // as iDecimalDTE; the raw frame is kept under fuel.
                        if (hv.length == ackLength && responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
                            fuelFrame = responseText.substring(32, 56);
                            fuelHighBits = fuelFrame.substring(0, 8);
                            fuelLowBits = fuelFrame.substring(16, 24);
                            avgFuelEconomy = BinaryConverter.binaryToDecimal(fuelHighBits) + "." + BinaryConverter.binaryToDecimal(fuelLowBits);
                            dteValue = BinaryConverter.binaryToDecimal(responseText.substring(64, 80));
                            VehicleHelper.putPreference(ClimateControl.this, "iDecimalDTE", String.valueOf(dteValue));
                            VehicleHelper.putPreference(ClimateControl.this, "mStrFinalaverageFuelEconomy", avgFuelEconomy);
                            VehicleHelper.putPreference(ClimateControl.this, "fuel", responseText);
                        }
                        // 32-bit frames led by R.string.seven report a mode in byte 3: the
                        // R.string.two value closes this screen with RESULT_OK and sets Accessmode
                        // to 1, the R.string.one value sets it to 0.
                        if (responseText.length() == 32 && responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))) {
                            if (responseText.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.two))) {
                                setResult(RESULT_OK);
                                finish();
                                AppLogger.showToast(ClimateControl.this, "Accessory mode");
                                VehicleHelper.putPreference(ClimateControl.this, "Accessmode", "1");
                            }
                        }
                        if (responseText.length() == 32 && responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.seven))) {
                            if (responseText.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.one))) {
                                VehicleHelper.putPreference(ClimateControl.this, "Accessmode", "0");
                            }
                        }
                        // Only the length pairs 80 bits for R.string.six and 512 bits for
                        // R.string.thirteen reach frameParser.
                        if (responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.six))) {
                            if (responseText.length() == popupDelay) {
                                frameParser.parseVehicleData(responseText, ClimateControl.this);
                            }
                        }
                        if (responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.thirteen))) {
                            if (responseText.length() == longFrameLength) {
                                frameParser.parseVehicleData(responseText, ClimateControl.this);
                            }
                        }
                        if (hv.length == fmLength || responseText.length() == fmFreqLength) {
                            VehicleHelper.putPreference(ClimateControl.this, "fmfreq", responseText);
                        }
                        // A 192-bit frame is a climate frame. timeoutMs returns to 6000 and both
                        // release counters are cleared before applyClimateFrame reads
                        // pendingCount, so only pendingCount decides whether it is applied.
                        if (!"0".equals(responseText) && responseText.length() == sixFrameLength) {
                            timeoutMs = 6000;
                            ackCounterA = 0;
                            ackCounterB = 0;
                            applyClimateFrame(responseText);
                        }
                        // Frames of 10 bytes or 40 bits carry the display unit at bits 32–40: the
                        // R.string.zero value stores unitt 0 and relabels both temperatures in
                        // Celsius, any other value stores 1 and relabels in Fahrenheit. Only the
                        // symbol changes; tempDisplay and outTempText keep the numbers from
                        // earlier frames.
                        if (hv.length == tempFrameLenA || responseText.length() == tempFrameLenB) {
                            if (responseText.substring(32, 40).equalsIgnoreCase(getResources().getString(R.string.zero))) {
                                VehicleHelper.putPreference(ClimateControl.this, "unitt", "0");
                                if (outTempUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
                                    temperatureLabel.setText(tempDisplay + getResources().getString(R.string.degree_celcius));
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_celcius));
                                } else {
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_celcius));

                                    temperatureLabel.setText(tempDisplay + getResources().getString(R.string.degree_celcius));
                                }
                            } else {
                                VehicleHelper.putPreference(ClimateControl.this, "unitt", "1");
                                if (outTempUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
                                    temperatureLabel.setText(tempDisplay + getResources().getString(R.string.degree_faren));
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_faren));
                                } else {
                                    temperatureLabel.setText(tempDisplay + getResources().getString(R.string.degree_faren));
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_faren));
                                }
                            }
                        }
                        String temperatureUnit = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
                        // A 112-bit frame holds the outside temperature word in its last 4 bytes,
                        // laid out as in updateOutTemp. The word is stored under outtemp so the
                        // label can be restored on the next start, and the whole frame under lamp.
                        if (responseText.length() == outTempFrameLength) {
                            outTempFrame = responseText.substring(80, 112);
                            outTempBits = outTempFrame.substring(1, 16);
                            outTempUnitFlag = outTempFrame.substring(0, 1);
                            outTempDecBits = outTempFrame.substring(24, 32);
                            outTempText = BinaryConverter.binaryToDecimal(outTempBits) + "." + BinaryConverter.binaryToDecimal(outTempDecBits);
                            if (outTempUnitFlag.equalsIgnoreCase(getResources().getString(R.string.oneClimateInfo))) {
                                if (temperatureUnit.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_celcius));
                                } else {
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_faren));
                                }
                            } else {
                                if (temperatureUnit.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_celcius));
                                } else {
                                    outTempLabel.setText(outTempText + getResources().getString(R.string.degree_faren));
                                }
                            }
                            VehicleHelper.putPreference(ClimateControl.this, "outtemp", (outTempFrame));
                            VehicleHelper.putPreference(ClimateControl.this, "lamp", responseText);
                        }
                        // Re-encoding the same bytes yields the same string, so responseText is
                        // unchanged for the checks below.
                        if (hv.length == mediaLength) {
                            responseText = VehicleHelper.bytesToBinary(hv);
                            VehicleHelper.putPreference(ClimateControl.this, "secondplayvolumestatusmedia", responseText);
                        }
                        // Stored whatever its first byte; a 120-bit frame led by R.string.nineteen
                        // is also split below.
                        if (responseText.length() == mediaStatusLength) {
                            VehicleHelper.putPreference(ClimateControl.this, "firststatusmedia", responseText);
                        }
                        if (responseText.length() == stationListLength) {
                            VehicleHelper.putPreference(ClimateControl.this, "ststionlist", responseText);
                        }
                        // Media source frame: bytes 4, 6, 8, 10, 12 and 14 are stored under
                        // IpodData, UsbData, AuxData, btAudioData, TunerData and CdData, and the
                        // frame again under firststatusmedia.
                        if (responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.nineteen))) {
                            if (responseText.length() == mediaFrameLen) {
                                ipodData = responseText.substring(32, 40);
                                VehicleHelper.putPreference(ClimateControl.this, "IpodData", ipodData);
                                usbData = responseText.substring(48, 56);
                                VehicleHelper.putPreference(ClimateControl.this, "UsbData", usbData);
                                auxData = responseText.substring(64, 72);
                                VehicleHelper.putPreference(ClimateControl.this, "AuxData", auxData);
                                btAudioData = responseText.substring(80, 88);
                                VehicleHelper.putPreference(ClimateControl.this, "btAudioData", btAudioData);
                                tunerData = responseText.substring(96, 104);
                                VehicleHelper.putPreference(ClimateControl.this, "TunerData", tunerData);
                                cdData = responseText.substring(112, 120);
                                VehicleHelper.putPreference(ClimateControl.this, "CdData", cdData);
                                VehicleHelper.putPreference(ClimateControl.this, "firststatusmedia", responseText);
                            }
                        }
                        // A 32-bit frame with R.string.four in byte 0 and byte 3 ends the session:
                        // the wearable is notified, the icon resets and the screen closes with
                        // RESULT_OK. The two branches differ only in the disconnect call made when
                        // the manager reports state 3.
                        if (responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.four))) {
                            if (responseText.substring(24, 32).equalsIgnoreCase(getResources().getString(R.string.four))) {
                                if (responseText.length() == statusFrameLength) {
                                    BluetoothConnectionManager.connectionState = -1;
                                    if (BluetoothConnectionManager.getInstance().getState() == 3) {
                                        BluetoothConnectionManager.getInstance().disconnect();
                                        sendHomeConnection();
                                        AppLogger.showToast(ClimateControl.this, getString(R.string.disconnestedscorpio));
                                        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    } else {
                                        BluetoothConnectionManager.connectionState = -1;
                                        sendHomeConnection();
                                        AppLogger.showToast(ClimateControl.this, getString(R.string.disconnestedscorpio));
                                        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                    // Cleared after sendHomeConnection ran, so that call read the
                                    // value from before this frame.
                                    AppState.bluetoothConnected = false;
                                }
                            }
                        }
                        // Connection status frames must pass the checksum. Byte 0 R.string.two
                        // with byte 2 R.string.one marks connected when byte 3 is R.string.zero
                        // and disconnected when it is R.string.two.
                        if (verifyFrame(byteChunks)) {
                            if (!connected && responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))) {
                                if (responseText.length() == statusFrameLength && responseText.substring(16, 24).equals(getResources().getString(R.string.one)) && responseText.substring(24, 32).equals(getResources().getString(R.string.zero))) {
                                    bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
                                    bluetoothButton.setTag("Connected");
                                    connected = true;
                                }
                            } else if (connected && responseText.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))) {
                                // The disconnect path closes the screen only while the manager
                                // still reports state 3; otherwise it only notifies, toasts and
                                // retags the button.
                                if (responseText.length() == statusFrameLength && responseText.substring(16, 24).equals(getResources().getString(R.string.one)) && responseText.substring(24, 32).equals(getResources().getString(R.string.two))) {
                                    AppLogger.showToast(ClimateControl.this, getString(R.string.disconnestedscorpio));
                                    sendHomeConnection();
                                    BluetoothConnectionManager.connectionState = -1;
                                    bluetoothButton.setTag("Not Connected");
                                    if (BluetoothConnectionManager.getInstance().getState() == 3) {
                                        BluetoothConnectionManager.getInstance().disconnect();
                                        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                                        connected = false;
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Tells the wear app whether the vehicle is connected.
     */
    public void sendHomeConnection(){
        // Sends "100" only when getState() is 3 and AppState.bluetoothConnected is set, and "400"
        // otherwise, as the bytes of the string.
        String status;
        if(BluetoothConnectionManager.getInstance().getState()==3 && AppState.bluetoothConnected){
            status= "100";
        }else {
            status = "400";
        }
        byte[] data = status.getBytes();
        AppController.getAppInstance().sendPayloadToWear("/xuv_500_wear_home_connection_control",data);
    }

    /**
     * Scratch sums for the rear AC, econ and vent frames.
     */
    int frameSum;
    int ventSum;

    /**
     * Checks that the checksum byte of a frame matches the sum of its other bytes.
     *
     * @param byteList the frame split into 8-bit binary strings
     * @return true if the checksum matches
     */
    private boolean verifyFrame(String[] byteList) {
        // Example: the AC-on frame 36, 39, 2, 0, 1 sums bytes 0, 2, 3 and 4 to 39, which matches
        // byte 1. A one-byte frame has no index 1, so this throws and onDataReceived's catch ends
        // that frame. Overwrites the messageBits and payloadBits scratch fields.
        messageBits = byteList[0];
        payloadBits = byteList[1];
        byteSum = 0;
        for (int i = 2; i < byteList.length; i++) {
            AppLogger.logDebug("Result Firest Value:::::" + byteSum);

            byteSum = byteSum + Integer.parseInt(byteList[i], 2);
            AppLogger.logDebug("Result Value:::::" + byteSum);
        }
        byteSum = byteSum + Integer.parseInt(messageBits, 2);
        String sumBits = toBinary8(byteSum);
        // Sums of 256 or more are compared on their low 8 bits: 300 becomes 00101100.
        if (sumBits.length() > 8) {
            sumBits = sumBits.substring(sumBits.length() - 8, sumBits.length());
        }
        return payloadBits.equalsIgnoreCase(sumBits);
    }

    int sinkOrder = 1;

    /**
     * Convert integer to 16- bit binary
     */
    public String toBinary16(int decimal) {
        // Used for the whole part of the temperature frame: 22 gives 0000000000010110, two bytes 0
        // and 22.
        String binaryResult = Integer.toBinaryString(decimal);
        if (binaryResult.length() < 16) {

            for (int i = 16 - binaryResult.length(); i > 0; i--) {
                binaryResult = "0" + binaryResult;
            }
        }
        return binaryResult;
    }

    /**
     * Any child returning RESULT_OK, such as Menu started by openMenu, closes this screen with
     * RESULT_OK too, so the result passes on to whatever started it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                setResult(Activity.RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.climatecontrol);
        // Handler for scheduleRefresh's reloads, bound to the main thread.
        delayHandler = new Handler();
        // The single Dialog every popup in this class reuses.
        alertDialog = new Dialog(this);
        infoButton = (Button) findViewById(R.id.info);
        recentItems = new ArrayList<>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        infoButton.setOnClickListener(this);
        tempSeekBar = (CustomVerticalSeekBar) findViewById(R.id.set_tempbar);
        tempSeekBar.setOnSeekBarChangeListener(this);
        temperatureLabel = (TextView) findViewById(R.id.temperature_value);
        airInImage = (ImageView) findViewById(R.id.airinn);
        hvacLabel = (TextView) findViewById(R.id.hvac_text);
        outTempLabel = (TextView) findViewById(R.id.out_temp_text);
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        // callbackTarget has to be set before rebuildCommander so the new task reports to this
        // activity.
        callbackTarget = this;
        rebuildCommander();
        menuButton = (Button) findViewById(R.id.settings);
        menuButton.setOnClickListener(this);
        fanValueLabel = (TextView) findViewById(R.id.fan_value);
        econLabel = (TextView) findViewById(R.id.econ_text);
        autoToggle = (ToggleButton) findViewById(R.id.auto_temp_v);
        autoToggle.setOnClickListener(this);
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.getBackground().setAlpha(200);
        acToggle = (ToggleButton) findViewById(R.id.acval);
        acToggle.setOnClickListener(this);
        airOutImage = (ImageView) findViewById(R.id.auto_temp_value);
        econToggle = (ToggleButton) findViewById(R.id.econ_v);
        econToggle.setOnClickListener(this);
        airCircToggle = (ToggleButton) findViewById(R.id.air_circ_mode);
        airCircToggle.setOnClickListener(this);
        rearAcToggle = (ToggleButton) findViewById(R.id.rearac);
        rearAcToggle.setOnClickListener(this);
        fanSeekBar = (SeekBar) findViewById(R.id.fan_speed);
        fanSeekBar.setOnSeekBarChangeListener(this);
        ventControls = (RelativeLayout) findViewById(R.id.vent_controls);
        // The vent panel starts hidden; tapping the vent icon shows it.
        ventControls.setVisibility(View.INVISIBLE);
        ventIcon = (ImageButton) findViewById(R.id.vent_mode);
        ventIcon.setOnClickListener(this);
        ventFirstButton = (ImageButton) findViewById(R.id.vent_mode_first_img);
        ventFirstButton.setOnClickListener(this);
        ventSecondButton = (ImageButton) findViewById(R.id.vent_mode_second_img);
        ventSecondButton.setOnClickListener(this);
        ventThirdButton = (ImageButton) findViewById(R.id.vent_mode_third_img);
        ventThirdButton.setOnClickListener(this);
        ventFourthButton = (ImageButton) findViewById(R.id.vent_mode_fourth_img);
        ventFourthButton.setOnClickListener(this);
        ventFifthButton = (ImageButton) findViewById(R.id.vent_mode_fifth_img);
        ventFifthButton.setOnClickListener(this);
        ventSixthButton = (ImageButton) findViewById(R.id.vent_mode_sixth_img);
        ventSixthButton.setOnClickListener(this);
        uiHandler = new Handler();
        bluetoothButtonRef = (Button) findViewById(R.id.bluetooth_settings);
        // Read once here; openMenu tests it.
        vehicleConfig = VehicleHelper.getPreference(ClimateControl.this, "vehicleconfiguration", "0");
        // Every change of the set-point or outside label, whether from code or a frame, is
        // forwarded as text to the wearable.
        temperatureLabel.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                AppController.getApplication().sendPayloadToWear("/xuv_500_wear_climate_action_temp_change", s.toString().getBytes());
            }
        });
        outTempLabel.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                AppController.getApplication().sendPayloadToWear("/xuv_500_wear_climate_action_out_temp_change", s.toString().getBytes());
            }
        });
        // Routes the control, recreate and finish broadcasts to handleIntent.
        climateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };

        bluetoothButtonRef.setOnClickListener(new BluetoothClickListener());
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            bluetoothButtonRef.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButtonRef.setTag("Connected");
        }
        climateData = VehicleHelper.getPreference(ClimateControl.this, "climate", "0");
        outTempRaw = VehicleHelper.getPreference(ClimateControl.this, "outtemp", "0");
        // Shows the stored outside temperature before any frame arrives.
        updateOutTemp();
        // Without a full 192-bit stored frame both labels show --.- and the fan bar 0. Otherwise
        // only rear AC and econ are restored here; onResume, which follows onCreate, applies the
        // rest through loadClimateState.
        if (climateData == "0" || (climateData.length() != 192)) {
            fanSeekBar.setProgress(0);
            temperatureLabel.setText("--.-");
            outTempLabel.setText("--.-");
        } else {
            savedAcFlag = climateData.substring(32, 40);
            savedEconFlag = climateData.substring(48, 56);
            savedFanBits = climateData.substring(64, 72);
            climateFrame = climateData.substring(80, 112);
            tempBits = climateFrame.substring(1, 16);
            outTempDecimalBits = climateFrame.substring(24, 32);
            temperatureText = BinaryConverter.binaryToDecimal(tempBits) + "." + BinaryConverter.binaryToDecimal(outTempDecimalBits);
            savedAirCircFlag = climateData.substring(120, 128);
            savedRearFlag = climateData.substring(152, 160);
            savedVentMode = climateData.substring(168, 176);
            if (climateData.length() > 176) {
                rearAcFlag = climateData.substring(184, 192);
                if (rearAcFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                    rearAcToggle.setChecked(true);
                    sendClimateAction("5");
                } else {
                    rearAcToggle.setChecked(false);
                    sendClimateAction("4");
                }
            }
            if (savedEconFlag.equalsIgnoreCase(getResources().getString(R.string.one))) {
                econToggle.setChecked(true);
            } else {
                econToggle.setChecked(false);
            }
            unitPref = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
        }
        // Touching one bar disables the other until the finger lifts, so only one bar can be
        // dragged and released at a time; returning false lets the bar still handle the touch.
        fanSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tempSeekBar.setEnabled(false);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tempSeekBar.setEnabled(true);
                }
                return false;
            }
        });
        tempSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    fanSeekBar.setEnabled(false);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    fanSeekBar.setEnabled(true);
                }
                return false;
            }
        });
        // One second after start a request frame is sent: 3, checksum, 1, 11. The checksum and
        // the frame both use modeIndexR (11), giving 3+0+1+11 = 15, binary 00001111.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // fanIndexB is parsed without a radix, but as 0 it reads the same in base 10.
                byteSum = Integer.parseInt(toBinary8(fanIndexA), 2) + Integer.parseInt(toBinary8(fanIndexB)) + Integer.parseInt(toBinary8(modeIndexQ), 2) + Integer.parseInt(toBinary8(modeIndexR), 2);
                payloadBits = toBinary8(byteSum);
                messageBits = toBinary8(fanIndexA) + payloadBits + toBinary8(modeIndexQ) + toBinary8(modeIndexR);
                frameBytesAlt = VehicleHelper.binaryToBytes(messageBits);
                if (frameBytesAlt != null) {
                    VehicleHelper.sendRequest(frameBytesAlt, getApplicationContext());
                }
                rebuildCommander();
            }
        }, refreshDelay);
        // The actions handleIntent understands.
        IntentFilter controlFilter = new IntentFilter("/xuv_500_wear_climate_actions_control");
        controlFilter.addAction("finish_activity");
        controlFilter.addAction("recreate_climate_activity");
        // The receiver is not exported, so broadcasts from other apps do not reach handleIntent.
        // Before API 33 a signature permission that only this app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(climateReceiver, controlFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(climateReceiver,controlFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Marks this screen as the foreground one; onDestroy, onBackPressed and finish_activity
        // clear it.
        AppController.setPrefString("foreground_activity", "climate_control_activity");

    }

    /**
     * Unregisters the receiver registered once in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(climateReceiver);
        AppController.setPrefString("foreground_activity", "");

    }

    /**
     * Runs after onCreate and on each return to the screen: it points the commander at this
     * activity, refreshes the outside temperature and the stored climate state, then repaints the
     * set-point and Bluetooth icon.
     */
    @Override
    protected void onResume() {
        super.onResume();
        callbackTarget = this;
        rebuildCommander();
        settingsButton.getBackground().setAlpha(200);
        outTempRaw = VehicleHelper.getPreference(ClimateControl.this, "outtemp", "0");
        updateOutTemp();
        // With no climate frame stored, temperatureText stays null and refreshTemperatureDisplay
        // throws; the catch leaves the labels as onCreate set them.
        try {
            loadClimateState();
            refreshTemperatureDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (BluetoothConnectionManager.getInstance().getState() == 3) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
        } else {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        }
        rebuildCommander();
        unitSetting = null;

    }

    /**
     * Repaints the set-point from temperatureText in the unit the unitt preference gives, first
     * converting a value that lies in the other unit's range, and then writes the shown value back
     * into temperatureText.
     */
    private void refreshTemperatureDisplay() {
        String temperatureUnit = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
        if (temperatureUnit.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
            float parsedTemp = Float.parseFloat(temperatureText);
            // In Celsius mode, 61-91 is read as Fahrenheit and converted, so 72 gives 22.2, and
            // 0-32 is already Celsius. Any other value leaves celsiusValue as it was, which is 0
            // before first use.
            if (parsedTemp >= 61 && parsedTemp <= 91) {
                parsedTemp = (parsedTemp - 32) / 1.8f;
                celsiusValue = parsedTemp;
            } else if (parsedTemp <= 32 && parsedTemp >= 0) {
                celsiusValue = parsedTemp;
            }
            // Example: 22.2 gives 10.4, so progress 10.
            seekBarProgress = 2 * (celsiusValue - 17);
            int barPosition = (int) seekBarProgress;
            tempSeekBar.setProgress(barPosition);
            tempSeekBar.updateThumb();
            // Locale.US keeps a dot as separator, so Double.parseDouble can read the text back;
            // 22.222 formats as 22.2.
            DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
            String tempVal = df.format(celsiusValue);
            double labelTemp = Double.parseDouble(tempVal);
            // HI and Lo return before temperatureText is rewritten, so it keeps its previous value
            // in those cases.
            if (labelTemp >= 32) {
                temperatureLabel.setText("    HI ");
                return;
            } else if (labelTemp <= 17) {
                temperatureLabel.setText("    Lo ");
                return;
            } else {
                fillCelsiusTable();
                // Only half-degree values find a table entry; 22.2 falls back to its own number,
                // giving the same text.
                temperatureLabel.setText("" + (tempLabelMap.get(String.valueOf(labelTemp)) != null ? tempLabelMap.get(String.valueOf(labelTemp)) : labelTemp) + getResources().getString(R.string.degree_celcius));
            }
            temperatureText = String.valueOf(labelTemp);
        } else {
            float parsedTemp = Float.parseFloat(temperatureText);
            // In Fahrenheit mode, 60-91 is already Fahrenheit and 32 or below is read as Celsius
            // and converted. 22.5 gives 72.5, which rounds up to 73 for the label.
            if (parsedTemp >= 60 && parsedTemp <= 91) {
                fahrenheitValue = parsedTemp;
            } else if (parsedTemp <= 32) {
                parsedTemp = (parsedTemp * 1.8f) + 32;
                fahrenheitValue = parsedTemp;
            }
            // Example: 72.5 ceils to 73, so progress 12.
            seekBarProgress = (int) Math.ceil(fahrenheitValue) - 61;
            String progressText = Float.toString(seekBarProgress);
            int barPosition = (int) seekBarProgress;
            // Same pinning as in updateTemperatureDisplay.
            if (progressText.contains("29.33")) {
                barPosition = 30;
            } else if (progressText.contains("-0.66")) {
                barPosition = 0;
            }
            tempSeekBar.setProgress(barPosition);
            tempSeekBar.updateThumb();
            int roundedTemp = (int) Math.ceil(fahrenheitValue);
            DecimalFormat df = new DecimalFormat("#.#");
            String tempVal = df.format(roundedTemp);
            double labelTemp = Double.parseDouble(tempVal);
            if (labelTemp >= 91) {
                // The Fahrenheit high label is spelled Hi here and HI in the other methods.
                temperatureLabel.setText("    Hi ");
            } else if (labelTemp <= 61) {
                temperatureLabel.setText("    Lo ");
            } else {
                fillFahrenheitTable();
                // 73 formats as "73", reads back as 73.0 and finds the key "73.0", so the label
                // shows "  73".
                temperatureLabel.setText("" + (tempLabelMap.get(String.valueOf(labelTemp)) != null ? tempLabelMap.get(String.valueOf(labelTemp)) : labelTemp) + getResources().getString(R.string.degree_faren));
            }
            // Stores the rounded whole value, for 73 the text 73.0.
            temperatureText = String.valueOf(labelTemp);
        }
    }

    private String tempString;

    /**
     * Sends the released fan position. Progress 0 goes out with payload byte 5 and value 0: 36,
     * 43, 2, 5, 0. Any other progress p goes out as level p + 1 with payload byte 2, so p = 3
     * gives 36, 44, 2, 2, 4; applyClimateFrame shows level n at progress n − 1, the inverse of
     * this.
     */
    private void applyFanProgress(SeekBar seekBar) {
        ackCounterA = 10;
        byte fanStep = Byte.parseByte("" + seekBar.getProgress());
        if (Integer.parseInt(String.valueOf(fanStep)) == 0) {
            checksumBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(5), 2) + Integer.parseInt(toBinary8(fanStep), 2));
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(5) + toBinary8(fanStep);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
                // Arms rearAcPending so applyClimateFrame does not move the bar back before the
                // new level is reported.
                rearAcPending = true;
            }
        } else {
            int fanCode = Integer.parseInt(String.valueOf(fanStep)) + 1;
            checksumBits = toBinary8(Integer.parseInt(toBinary8(36), 2) + Integer.parseInt(toBinary8(0)) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(2), 2) + Integer.parseInt(toBinary8(fanCode), 2));
            messageBits = toBinary8(36) + checksumBits + toBinary8(2) + toBinary8(2) + toBinary8(fanCode);
            frameBytes = VehicleHelper.binaryToBytes(messageBits);
            if (frameBytes != null) {
                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
                rearAcPending = true;
            }
        }
        rebuildCommander();
        // A temperature release since the last climate frame cancels out this one: counter and
        // pendingCount return to 0; otherwise the release adds to pendingCount.
        if (ackCounterB == 10) {
            ackCounterB = 0;
            pendingCount = 0;
        } else {
            pendingCount++;
        }
    }

    /**
     * Turns the released temperature step into a set-point, relabels and sends a seven-byte frame:
     * 38, checksum, 4, the whole part as two bytes, 46, the decimal digit. Celsius is 17 + 0.5 ×
     * step, so step 11 gives 22.5 and the frame 38, 115, 4, 0, 22, 46, 5. Fahrenheit is step + 61,
     * so step 14 gives 75 with decimal 0 and checksum 163.
     */
    private void applyTempProgress(SeekBar seekBar) {
        ackCounterB = 10;
        displayedTemp = temperatureLabel.getText().toString().trim();
        tempProgress = seekBar.getProgress();
        // Clamps to the bar's 0–30 range, which keeps Celsius in 17–32 and Fahrenheit in 61–91.
        if (tempProgress < 0) {
            tempProgress = 0;
        } else if (tempProgress >= 30) {
            tempProgress = 30;
        }
        seekValue = tempProgress;
        unitPref = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
        if (unitPref.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
            temperatureValue = 17.0f + 0.5f * tempProgress;
            if (temperatureValue >= 17 && temperatureValue <= 32) {
                tempValue = temperatureValue;
                tempValue *= 100;
                tempValue = Math.round(tempValue);
                tempValue /= 100;
                temperatureLabel.setText(tempValue + getResources().getString(R.string.degree_celcius));
            }
            // The clamp keeps the Celsius value in range, so tempValue is always refreshed before
            // this test; 32 shows HI and 17 shows Lo.
            if (tempValue >= 32) {
                temperatureLabel.setText("    HI  ");
            } else if (tempValue <= 17) {
                temperatureLabel.setText("    Lo  ");
            }
        } else {

            temperatureValue = tempProgress + 61.0f;
            if (temperatureValue >= 61 && temperatureValue <= 91) {
                tempValue = temperatureValue;
                tempValue *= 100;
                tempValue = Math.round(tempValue);
                tempValue /= 100;
                // Fahrenheit set-points are whole after ceil, so the table lookup uses keys like
                // 75.0.
                int temperatureProgressF = (int) Math.ceil(tempValue);
                DecimalFormat df = new DecimalFormat("#.#");
                String tempVal = df.format(temperatureProgressF);
                double temperatureProgressLabel = Double.parseDouble(tempVal);
                fillFahrenheitTable();
                temperatureLabel.setText(tempLabelMap.get(String.valueOf(temperatureProgressLabel)) + getResources().getString(R.string.degree_faren));
                if (temperatureProgressLabel >= 91) {
                    temperatureLabel.setText("    HI  ");
                } else if (temperatureProgressLabel <= 61) {
                    temperatureLabel.setText("    Lo  ");
                }
            }

        }
        unitPref = VehicleHelper.getPreference(ClimateControl.this, "unitt", "0");
        double fahrenheitValue1;
        // Celsius keeps the half degree, Fahrenheit is ceiled to a whole number, so 75.0 stays 75.
        if (unitPref.equalsIgnoreCase(getResources().getString(R.string.zeroClimateInfo))) {
            fahrenheitValue1 = tempValue;
        } else {
            int tempValueC = (int) Math.ceil(tempValue);
            DecimalFormat df = new DecimalFormat("#.#");
            String tempValC = df.format(tempValueC);
            fahrenheitValue1 = Double.parseDouble(tempValC);
        }
        tempString = Double.toString(fahrenheitValue1);
        // Double.toString always contains a dot here, splitting into whole and decimal digits:
        // 22.5 gives 22 and 5, 75.0 gives 75 and 0.
        if (tempString != null && tempString.contains(".")) {
            StringTokenizer tempStringToken = new StringTokenizer(tempString, ".");
            String fahreTempVal = tempStringToken.nextToken();
            String tempStringDecimal = tempStringToken.nextToken();
            tenthFactor = (int) Math.round(Double.parseDouble(tempStringDecimal));
            wholePart = Integer.parseInt(fahreTempVal);
            tempDecimalPart = Integer.parseInt(tempStringDecimal);
        }
        // The checksum adds the whole part as one byte while the frame carries it in two; for
        // parts under 256 the high byte is 0, so both agree.
        payloadBits = toBinary8(Integer.parseInt(toBinary8(38), 2) + Integer.parseInt(toBinary8(0), 2) + Integer.parseInt(toBinary8(4), 2) + Integer.parseInt(toBinary8(wholePart), 2) + Integer.parseInt(toBinary8(46), 2) + Integer.parseInt(toBinary8(tempDecimalPart), 2));
        if (payloadBits.length() > 8) {
            payloadBits = payloadBits.substring(payloadBits.length() - 8, payloadBits.length());
        }
        messageBits = toBinary8(38) + payloadBits + toBinary8(4) + toBinary16(wholePart) + toBinary8(46) + toBinary8(tempDecimalPart);
        frameBytes = VehicleHelper.binaryToBytes(messageBits);
        if (frameBytes != null) {
            acDelay = seekValue > 0 ? seekValue : 200.0;
            VehicleHelper.sendRequest(frameBytes, getApplicationContext());
        }
        // With the fan bar at 0, the bar and label return to the last released position after the
        // frame is sent; lastTempProgress at 100 means no earlier release, so the new position
        // stays.
        if (fanSeekBar.getProgress() == 0) {
            if (lastTempProgress != 100) {
                tempSeekBar.setProgress(lastTempProgress);
                tempSeekBar.updateThumb();
                temperatureLabel.setText(displayedTemp);
            }
        }
        // Recorded after any snap-back, so the next release with the fan at 0 returns here.
        lastTempProgress = tempSeekBar.getProgress();
        // Mirrors the check in applyFanProgress with the roles of the counters swapped.
        if (ackCounterA == 10) {
            ackCounterA = 0;
            pendingCount = 0;
        } else {
            pendingCount++;
        }
    }
    int wholePart;
    int tempDecimalPart;

    /**
     * Delay in ms of scheduleRefresh's reload.
     */
    private long timeoutMs = 6000;
    int tenthFactor;
    /**
     * Handles the Bluetooth button. With the manager in state 3 it asks to disconnect and, on OK,
     * sets AppState.pendingCommand to 3 and sends the frame 0, 2, 1, 1; otherwise it offers the
     * home screen, which OK reaches by finishing with RESULT_OK. The listener itself neither
     * disconnects nor changes the icon; onDataReceived does that on a disconnect status frame.
     */
    public class BluetoothClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bluetooth_settings) {
                v.startAnimation(AnimationUtils.loadAnimation(ClimateControl.this, R.anim.slidew));
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    // Marks the link up before asking, so a disconnect status frame is accepted
                    // afterwards.
                    connected = true;
                    dismissAlert();
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    TextView textView = (TextView) alertDialog.findViewById(R.id.alertheader);
                    textView.setText("Proceed to Disconnect?");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    Window window = alertDialog.getWindow();
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button okbutton = (Button) alertDialog.findViewById(R.id.ok);
                    Button cancelbutton = (Button) alertDialog.findViewById(R.id.cancel);
                    okbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppState.pendingCommand = 3;
                            // Checksum 0+1+1 = 2 from the three constants.
                            byteSum = Integer.parseInt(toBinary8(zeroCode), 2) + Integer.parseInt(toBinary8(oneCode), 2) + Integer.parseInt(toBinary8(modeCodeA), 2);
                            payloadBits = toBinary8(byteSum);
                            messageBits = toBinary8(zeroCode) + payloadBits + toBinary8(oneCode) + toBinary8(modeCodeA);
                            frameBytes = VehicleHelper.binaryToBytes(messageBits);
                            if (frameBytes != null) {
                                VehicleHelper.sendRequest(frameBytes, getApplicationContext());
                            }
                            rebuildCommander();
                            alertDialog.dismiss();
                        }
                    });
                    cancelbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    dismissAlert();
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.setContentView(R.layout.coustomalertdialog);
                    TextView textView = (TextView) alertDialog.findViewById(R.id.alertheader);
                    textView.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    Window window = alertDialog.getWindow();
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    Button okbutton = (Button) alertDialog.findViewById(R.id.ok);
                    Button cancelbutton = (Button) alertDialog.findViewById(R.id.cancel);
                    okbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // RESULT_OK makes the screen that started this one handle the return
                            // home.
                            setResult(Activity.RESULT_OK);
                            finish();
                            alertDialog.dismiss();
                        }
                    });
                    cancelbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    private String checksumBits;
    int zeroIndexB = 0x00;
    private VehicleDataTask.ResponseListener callbackTarget;
    private Handler uiHandler;
    private String vehicleConfig;

    /**
     * ToggleButton flips its checked state before this listener runs, so each send method reads
     * the new state. VehicleHelper.throttle is called before every click is dispatched.
     */
    @Override
    public void onClick(View view) {
        VehicleHelper.throttle();
        switch (view.getId()) {
            case R.id.vent_mode_first_img:
                selectVentModeFirst();
                break;
            case R.id.vent_mode_second_img:
                selectVentModeSecond();
                break;
            case R.id.vent_mode_third_img:
                selectVentModeThird();
                break;
            case R.id.vent_mode_fourth_img:
                selectVentModeFourth();
                break;
            case R.id.vent_mode_fifth_img:
                selectVentModeFifth();
                break;
            case R.id.vent_mode_sixth_img:
                selectVentModeSixth();
                break;
            case R.id.auto_temp_v:
                sendAutoCommand();
                // Wearable codes are sent after the vehicle frame: "3"/"2" for auto, "5"/"4" for
                // rear AC and "1"/"0" for AC, matching what handleIntent accepts.
                if (autoToggle.isChecked()) {
                    sendClimateAction("3");
                } else {
                    sendClimateAction("2");
                }
                break;
            case R.id.vent_mode:
                toggleVentControls();
                break;
            case R.id.settings:
                openMenu();
                break;
            case R.id.econ_v:
                sendEconCommand();
                break;
            case R.id.rearac:
                sendRearAcCommand();
                if (rearAcToggle.isChecked()) {
                    sendClimateAction("5");
                } else {
                    sendClimateAction("4");
                }
                break;
            case R.id.air_circ_mode:
                sendRecircCommand();
                break;
            case R.id.acval:
                sendAcCommand();
                if (acToggle.isChecked()) {
                    sendClimateAction("1");
                } else {
                    sendClimateAction("0");
                }
                break;
            case R.id.info:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.bluetooth_settings:
                setResult(Activity.RESULT_OK);
                // The commander is dropped before finishing in this case only.
                clearCommander();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Values of the latest climate frame; the deferred runnables in applyClimateFrame read them
     * when they run, not when they were posted.
     */
    private String fanLevelBits;
    private String acFlag;
    private String econFlag;
    /**
     * super.onBackPressed runs first, then RESULT_CANCELED is set and foreground_activity cleared.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        AppController.setPrefString("foreground_activity", "");
    }

}
