/*
 * Shows the vehicle's audio state and sends audio commands to the vehicle, mirroring most of what
 * it shows to a paired wearable through AppController.sendPayloadToWear. Each command is built as
 * binary text of four or more fields, where the second field is the sum of the others.
 * VehicleHelper.binaryToBytes turns that text into bytes and VehicleHelper.sendRequest sends them,
 * and most senders then call sendStatusRequest so that a new VehicleDataTask answers into
 * onDataReceived. onDataReceived turns each reply into a bit string and picks its handling by byte
 * count, bit length and first byte, updating the views and storing several frames as preferences.
 * onCreate redraws from those stored frames before fresh replies arrive and schedules delayed
 * requests for whatever is missing, while broadcasts let wearable actions reuse the same click
 * handlers.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.adapters.DateGridAdapter;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;
import com.zalderio.mahindra.xuv500.views.CustomVerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Activity that shows and controls the vehicle audio system.
 */
public class AudioControl extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, VehicleDataTask.ResponseListener {

	/**
	 * Set in onCreate and redrawn with the connected or plain Bluetooth icon by onCreate, onResume
	 * and the connection frames of onDataReceived; because it is static, it points at the view of
	 * the last instance that ran onCreate.
	 */
	public static Button bluetoothButton;

	/**
	 * Static flag set true when the tuner is picked by onBandClick or reported by a play/volume
	 * frame, and false when another source is picked or reported.
	 */
	public static boolean bandSelected;

	/**
	 * Listener handed to every VehicleDataTask that sendStatusRequest creates; onCreate and
	 * onResume set it to this, so with several instances alive the replies go to whichever one
	 * last ran either method.
	 */
	private static VehicleDataTask.ResponseListener callbackListener;

	/**
	 * Static reference to the date view; onDataReceived null-checks it before recoloring it.
	 */
	public static TextView dateText;

	/**
	 * Static end bit read only by decodeTextBytes, which sets it to 480 itself before reading, so
	 * the command senders that set it to 32 do not change what it decodes.
	 */
	static int bitLength;

	/**
	 * Read from the "progress" preference, default 5, whenever a fuel frame arrives.
	 */
	int currentVolume;

	/**
	 * Last volume level, taken from the seek bar on release or from a volume broadcast.
	 */
	int progressValue;

	/**
	 * Volume of the latest play/volume frame (bits 64 to 72); onDataReceived compares it with the
	 * slider to tell when a sent volume has been applied.
	 */
	int volumeLevel;

	/**
	 * Numeric play state of the latest play/volume frame (bits 32 to 40), compared with
	 * secondStatusVolume to decide whether the play button may be redrawn.
	 */
	int sourceVolume;

	/**
	 * Play state captured from the stored play/volume frame when the play button is pressed or
	 * onCreate runs, or -1 when no full frame was stored.
	 */
	int secondStatusVolume;

	/**
	 * Byte at bits 128 to 136 of the tuner frame, handed to DateGridAdapter together with the
	 * station rows.
	 */
	int frequencyValue;

	TextView fmText;

	TextView usbText;

	TextView auxText;

	TextView btText;

	TextView bandText;

	TextView ipodText;

	/**
	 * Normal background of the source label that currently carries its hover background; the next
	 * play/volume frame puts it back on selectedSourceView before it picks a new label.
	 */
	Drawable sourceDrawable;

	Button settingsAlphaButton;

	Button settingsButton;

	DrawerLayout drawerLayout;

	RelativeLayout optionsLayout;

	LinearLayout headerLayout;

	ImageView drawerToggleImage;

	Vibrator vibrator;

	Typeface digitFont;

	View itemView;

	ArrayList<String> stationItems;

	/**
	 * Source label that currently carries its hover background, restored through sourceDrawable
	 * when the source changes.
	 */
	TextView selectedSourceView;

	TextView fmLabel;

	TextView radioNameText;

	TextView songNameText;

	TextView textView1;

	/**
	 * Decimal text of the volume byte; onCreate and onDataReceived parse it back to set the
	 * slider.
	 */
	private String volumeText;

	/**
	 * Decoded names of the six preset slots of the station list, rebuilt together each time a
	 * 504-bit list is parsed.
	 */
	private String stationName1;

	private String stationName2;

	private String stationName3;

	private String stationName4;

	private String stationName5;

	private String stationName6;

	/**
	 * Current source as one of "band", "ipod", "usb", "AUX", "BT", "cd" or "OTHER". Several checks
	 * compare it with == against literals, which matches only while every assignment is a string
	 * literal, as every assignment in this class is; keep that when adding a source.
	 */
	private String currentSource;

	/**
	 * 64-bit name fields of the six preset slots, kept next to their decoded names.
	 */
	private String stationBits1;

	private String stationBits2;

	private String stationBits3;

	private String stationBits4;

	private String stationBits5;

	private String stationBits6;

	/**
	 * " MHz" or " KHz" from the last tuner frame; it stays null until one is read, and the station
	 * list then falls back to " KHz".
	 */
	private String frequencyUnit;

	/**
	 * Pieces of the 20-byte fuel frame: fuelBits holds bits 32 to 56, and its first and third
	 * bytes become the parts before and after the point in fuelEconomy.
	 */
	private String fuelHighBits;

	private String fuelEconomy;

	private String fuelLowBits;

	private String fuelBits;

	/**
	 * Binary text of the command being built. Together with commandSum, commandValue and
	 * commandBytes it is shared scratch for every sender, so each sender must build and send
	 * before another one starts; every caller that writes these fields runs on the main thread,
	 * which keeps them from interleaving.
	 */
	private String commandString;

	/**
	 * Stored vehicle configuration; openMenu refuses to open the menu when it is "00000000".
	 */
	private String vehicleConfiguration;

	private String firstStatusData;

	/**
	 * Sum field of the command being built, as binary text; it goes second in commandString.
	 */
	private String commandValue;

	private ImageView volumeImage;

	private ImageView volumeSymbolImage;

	private ImageView rightBeforeImage;

	private ImageView leftBeforeImage;

	private ImageView refreshImage;

	private ImageView playPauseImage;

	private ImageView rightImage;

	/**
	 * Bytes of commandString as produced by VehicleHelper.binaryToBytes; sendPacket skips a null
	 * value.
	 */
	private byte[] commandBytes;

	/**
	 * Availability byte of the iPod source; with usbData, auxData, btData, tunerData and cdData it
	 * comes from a 120-bit frame or from its preference, and a value equal to activeCodeValue
	 * highlights the label while anything else paints it white.
	 */
	private String ipodData;

	/**
	 * "bandcenter" while the tuner is the source, "cdcenter" after another source is picked by a
	 * click, or "ipod", "usb", "aux", "bt" or "cd" when a play/volume frame reports one; only
	 * "bandcenter" changes behaviour, switching the play button between mute/unmute and
	 * play/pause, and it is also compared with == against the literal.
	 */
	private String sourceTag;

	private String usbData;

	/**
	 * Whole reply as binary text, rebuilt for each frame in onDataReceived.
	 */
	private String statusData;

	private String auxData;

	private String btData;

	/**
	 * Byte at bits 48 to 56 of the tuner frame; "00000001" shows the station name instead of the
	 * frequency. It is stored as "flag" for the tuner branch of the play/volume frame.
	 */
	private String bandFlag;

	private String tunerData;

	private String cdData;

	/**
	 * Play state byte (bits 32 to 40) of the play/volume frame as binary text, compared with the
	 * pause, play, mute and unmute codes.
	 */
	private String volumeCode;

	/**
	 * Band byte (bits 32 to 40) of the tuner frame, matched against the fm, am, drm and dab codes.
	 */
	private String frequencyCode;

	/**
	 * 64-bit text field of the tuner frame (bits 56 to 120), decoded eight bits per character.
	 */
	private String frequencyBits;

	/**
	 * Byte taken from frequencyBits: bits 8 to 16, or bits 0 to 16 for the AM codes; frequencyLow
	 * is bits 24 to 32.
	 */
	private String frequencyHigh;

	private String radioDisplayText;

	private String frequencyLow;

	/**
	 * Source byte (bits 48 to 56) of the play/volume frame, compared with R.string.zero to five
	 * and with "11111111".
	 */
	private String sourceId;

	private String volumeBits;

	private ListView drawerList;

	/**
	 * True from the moment a volume command is sent until a play/volume frame reports the slider's
	 * level; while it is true, frames with another level leave the slider alone.
	 */
	private boolean volumeChangePending;

	/**
	 * Blocks play button redraws from frames whose state still equals the one captured at the last
	 * press.
	 */
	private boolean playStateChangePending;

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; it passes every intent it
	 * gets to handleBroadcast.
	 */
	private BroadcastReceiver controlReceiver;

	ArrayAdapter<String> listAdapter;

	ArrayList<String> listItems;

	CustomVerticalSeekBar volumeSeekBar;

	RelativeLayout optionsContainer;

	Button infoButton;

	HashMap<String, String> entry;

	/**
	 * Volume as a byte; Byte.parseByte throws NumberFormatException for levels above 127.
	 */
	byte volumeByte;

	int commandSum;

	/**
	 * Whole part read from the frequency text on a long press; stationFraction gets the digits
	 * after the point, so "98.3" gives 98 and 3.
	 */
	int stationMhz;

	int stationFraction;

	protected boolean timerRunning = false;

	protected boolean touchActive = false;

	/**
	 * True while the tuner is the reported source; onBandClick then sends code 26 instead of the
	 * source-select command.
	 */
	protected boolean bandMode = false;

	/**
	 * Set by connection frames and by the Bluetooth button while connected; it chooses which of
	 * the two connection frames onDataReceived looks for.
	 */
	protected boolean bluetoothConnected = false;

	int shortDelayMs = 700;

	/**
	 * First field of the mute and unmute commands; with zeroCode, added only to the sum, oneCode
	 * and muteCodeA or unmuteCodeA they give 17, sum, 1, then 6 to mute or 5 to unmute.
	 */
	int bandCode = 17;

	int zeroCode = 0;

	int oneCode = 1;

	int muteCodeA = 6;

	int unmuteCodeA = 5;

	/**
	 * Bit length of the connection and connection-lost frames.
	 */
	int connectionFrameLength = 32;

	int retryDelayMs = 3000;

	/**
	 * Fields of the source-select command: code 18, zeroField added only to the sum, oneField,
	 * then one of the source codes.
	 */
	int headerCode = 18;

	int zeroField = 0;

	int oneField = 1;

	/**
	 * Source codes are ipod 0, usb 1, aux 2, bt 3, band 4 and cd 5, in the same order as the
	 * R.string.zero to five branches that read the source byte of a play/volume frame.
	 */
	int cdCode = 5;

	int ipodCode = 0;

	/**
	 * Any reply of this bit length is stored as "climate", whatever its first byte.
	 */
	int climateFrameLength = 192;

	int bandSourceCode = 4;

	/**
	 * Bit length of frames with first byte R.string.six handed to VehicleWarningHandler.
	 */
	int sixFrameLength = 80;

	int longDelayMs = 1000;

	int auxCode = 2;

	int usbCode = 1;

	int btCode = 3;

	/**
	 * Bit length of frames with first byte R.string.thirteen handed to VehicleWarningHandler.
	 */
	int thirteenFrameLength = 512;

	/**
	 * Fields of the disconnect command sent from the Bluetooth dialog, 0, sum 2, 1, 1, built from
	 * shutdownCodeA, B and C only.
	 */
	int shutdownCodeA = 0;

	int shutdownCodeB = 1;

	int shutdownCodeC = 1;

	int shutdownCodeD = 0;

	/**
	 * Byte count that, like a 120-bit string, marks a reply as a source availability frame.
	 */
	int shortFrameLength = 30;

	/**
	 * Bit length of the source availability frame; onCreate uses a stored frame only at this
	 * length.
	 */
	int nineteenFrameLength = 120;

	/**
	 * Byte count of the song name frame.
	 */
	int twentyThreeFrameLength = 128;

	int presetFrameLength = 66;

	int byteBits = 8;

	int flagBits = 8;

	int codeBits = 8;

	/**
	 * Fields of the press command of R.id.audleft and R.id.audright: 0x11, sum, 0x01, then 0x08
	 * for audleft or 0x07 for audright; touchDownCode2 is the zero added only to the sum.
	 */
	int touchDownCode1 = 0x11;

	int touchDownCode2 = 0X00;

	int touchDownCode3 = 0X01;

	int touchDownCode4 = 0X07;

	int touchDownCode5 = 0X08;

	int presetCommandCode = 32;

	/**
	 * Byte count of the play/volume frame; its stored bit string is checked against
	 * volumeStatusLength, 72, and the pairs used in this class (18 bytes with 72 bits, 30 bytes
	 * with 120 bits) match four bits per received byte.
	 */
	int volumeFrameLength = 18;

	/**
	 * Byte count of the tuner frame; fmFrameLength is its bit length, and a reply matching either
	 * one is treated as a tuner frame.
	 */
	int fmByteLength = 24;

	int fmFrameLength = 136;

	int volumeStatusLength = 72;

	int stationBitsEnd = 264;

	int tunerDataStart = 96;

	/**
	 * Fields of the request onCreate sends when no tuner frame is stored: 3, sum 28, 1, 24.
	 */
	int fmRequestHeader = 3;

	int fmRequestChecksum = 0;

	int fmRequestLength = 1;

	int fmRequestParameter = 24;

	int statusRequestHeader = 3;

	int statusRequestChecksum = 0;

	int statusRequestLength = 1;

	int statusRequestParameter = 20;

	/**
	 * Receives the whole bit string of matching warning frames together with this activity as
	 * context.
	 */
	VehicleWarningHandler packetParser = new VehicleWarningHandler();

	/**
	 * Fields of the release command shared by R.id.audleft and R.id.audright: 0x11, sum 18, 0x01,
	 * 0x00; it is sent only for the cd, usb and ipod sources.
	 */
	int touchUpCode1 = 0x11;

	int touchUpCode2 = 0X00;

	int touchUpCode3 = 0X01;

	int touchUpCode4 = 0X00;

	int touchUpCode5 = 0X00;

	/**
	 * Value an availability byte must equal for its source label to be highlighted; any other
	 * value paints the label white, which the click handlers treat as not available.
	 */
	private String activeCodeValue = "00000001";
	/**
	 * Play state codes compared with bits 32 to 40 of the play/volume frame: pause 0, play 1,
	 * unmute 5 and mute 6, the same numbers onPlayPauseClick sends as the last command field.
	 */
	private String pauseCodeValue = "00000000";
	private String playCodeValue = "00000001";
	private String unmuteCodeValue = "00000101";
	private String muteCodeValue = "00000110";
	/**
	 * Band codes 0 to 9 compared with bits 32 to 40 of the tuner frame, each setting the band
	 * label and the unit.
	 */
	private String fmCodeValue = "00000000";
	private String fm1CodeValue = "00000001";
	private String fm2CodeValue = "00000010";
	private String autoFmCodeValue = "00000011";
	private String amCodeValue = "00000100";
	private String am1CodeValue = "00000101";
	private String am2CodeValue = "00000110";
	private String autoAmCodeValue = "00000111";
	private String drmCodeValue = "00001000";
	private String dabCodeValue = "00001001";

	/**
	 * Mute state of the tuner as last sent or reported; onPlayPauseClick flips it and frames reset
	 * it.
	 */
	private boolean unmuted = false;

	/**
	 * Pause state of the other sources as last sent or reported, flipped and reset the same way as
	 * unmuted.
	 */
	private boolean paused = false;

	/**
	 * Decodes binary text eight bits at a time into characters and skips zero groups, so
	 * "0100000100000000" gives 65 and 0 and returns "A". The length must be a multiple of eight,
	 * or substring throws at the last group. It also sets bitLength to 480, which only
	 * decodeTextBytes reads.
	 */
	public static String decodeText(String text) {
		bitLength = 480;
		int[] codes = new int[text.length() / 8];
		String decoded = "";
		for (int i = 0, codeIndex = 0; i < text.length(); i += 8, codeIndex++) {
			String currentChar = text.substring(i, i + 8);
			codes[codeIndex] = BinaryConverter.binaryToDecimal(currentChar);
			if (codes[codeIndex] != 0) {
				decoded = decoded + ((char) codes[codeIndex]);
			}
		}
		return decoded;
	}

	/**
	 * Joins the binary digits of each byte, padded to at least four digits, then keeps bits start
	 * to end when end fits: bytes 4 and 1 give "0100" + "0001" = "01000001". A negative byte
	 * yields 32 digits from Integer.toBinaryString, and a string shorter than end comes back
	 * whole.
	 */
	private static String toBinaryBits(byte[] bytearray, int start, int end) {
		String bytecode = "";
		for (int i = 0; i < bytearray.length; i++) {
			int abyte = Integer.parseInt(String.valueOf(bytearray[i]));
			String bits = Integer.toBinaryString(abyte);
			if (bits.length() < 4) {
				int padCount = 4 - bits.length();
				for (int j = 0; j < padCount; j++) {
					bits = 0 + bits;
				}
			}
			bytecode = bytecode + bits;
		}
		if (end <= bytecode.length()) {
			bytecode = bytecode.substring(start, end);

			String[] returnData = new String[bytecode.length() / 8];
			for (int i = 0, k = 0; i < bytecode.length(); i += 8, k++) {
				returnData[k] = bytecode.substring(i, i + 8);
			}
		}
		return bytecode;
	}

	/**
	 * Decodes the song name straight from the received bytes: bits 24 to 480 of the joined digits,
	 * which is 456 bits, or up to 57 characters, with zero groups dropped as in decodeText.
	 */
	public static String decodeTextBytes(byte[] bytearray) {
		bitLength = 480;
		String text = toBinaryBits(bytearray, 24, bitLength);
		int[] codes = new int[text.length() / 8];
		String decoded = "";
		for (int i = 0, codeIndex = 0; i < text.length(); i += 8, codeIndex++) {
			codes[codeIndex] = BinaryConverter.binaryToDecimal(text.substring(i, i + 8));
			if (codes[codeIndex] != 0) {
				decoded = decoded + ((char) codes[codeIndex]);
			}
		}
		return decoded;
	}

	/**
	 * Dispatches the broadcasts registered in onCreate.
	 * @param intent
	 * -received Intent
	 */
	private void handleBroadcast(final Intent intent) {
		// The filter built in onCreate admits only these four actions, so the action is not null
		// here and the default branch is not reached from controlReceiver.
		String action = intent.getAction();
		switch (action) {
		case "audio_control_data":
			handleControlData(intent);
			break;
		case "audio_volume_control_data":
			handleVolumeData(intent);
			break;
		case "recreate_audio_activity":
			// recreate rebuilds the activity through onDestroy and onCreate, so the restore from
			// preferences and the delayed requests run again.
			recreate();
			break;
		case "finish_activity":
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Press and release commands of R.id.audleft. A press sends 0x11, then 0x11 + 0 + 1 + 8 = 26,
	 * then 1 and 8, for any source; a release sends 0x11, 18, 1, 0 only for cd, usb and ipod and
	 * sends nothing otherwise. Moves and other actions send nothing, and each sent command is
	 * followed by a status request.
	 */
	private void handleTouchCommand(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!"cd".equalsIgnoreCase(currentSource)
					&& !"usb".equalsIgnoreCase(currentSource)
					&& !"ipod".equalsIgnoreCase(currentSource)) {
				return;
			}
			commandValue = VehicleHelper.padBinary(Integer.parseInt(
					VehicleHelper.padBinary(touchUpCode1), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(touchUpCode2), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(touchUpCode3), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(touchUpCode4), 2));
			commandString = VehicleHelper.padBinary(touchUpCode1)
					+ commandValue
					+ VehicleHelper.padBinary(touchUpCode3)
					+ VehicleHelper.padBinary(touchUpCode4);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			commandValue = VehicleHelper.padBinary(Integer.parseInt(
					VehicleHelper.padBinary(touchDownCode1), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(touchDownCode2), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(touchDownCode3), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(touchDownCode5), 2));
			commandString = VehicleHelper.padBinary(touchDownCode1)
					+ commandValue
					+ VehicleHelper.padBinary(touchDownCode3)
					+ VehicleHelper.padBinary(touchDownCode5);
		} else {
			return;
		}
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		sendPacket(commandBytes);
		sendStatusRequest();
	}

	/**
	 * Sends the message's bytes, in the platform default charset, to the wearable under the given
	 * path.
	 */
	private void sendToServer(String path, String message) {
		AppController.getAppInstance().sendPayloadToWear(path, message.getBytes());
	}

	@Override
	public void onClick(View view) {
		// VehicleHelper.throttle runs before every click is dispatched, including clicks that
		// handleControlData forwards through performClick.
		VehicleHelper.throttle();
		// Views registered with this listener but not listed here do nothing on click: the volume
		// symbol, R.id.audleft and R.id.audright, the last two sending their commands from touch
		// listeners. R.id.imageView1 loses this listener later in onCreate to one that opens the
		// drawer as well.
		switch (view.getId()) {
		case R.id.audcenter:
			onPlayPauseClick(view);
			break;
		case R.id.audleftbefore:
			onLeftClick(view);
			break;
		case R.id.audrightbefore:
			onRightClick(view);
			break;
		case R.id.aux:
			onAuxClick(view);
			break;
		case R.id.band:
			onBandClick(view);
			break;
		case R.id.blu:
			onBluetoothClick(view);
			break;
		case R.id.imageView1:
			drawerLayout.openDrawer(drawerList);
			break;
		case R.id.info:
			// Returns RESULT_OK to the caller, the same result the Bluetooth dialog and
			// onActivityResult use to close this screen.
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.ipod:
			onIpodClick(view);
			break;
		case R.id.refresh:
			sendRefreshCommand();
			break;
		case R.id.settings:
			openMenu();
			break;
		case R.id.usb:
			onUsbClick(view);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends code 25 with parameter 0 while the band label contains "AM" and 1 otherwise, so 25 + 0
	 * + 1 + 0 = 26 gives the fields 25, 26, 1, 0. The station list click sends the same code with
	 * the station number as its parameter.
	 */
	private void sendRefreshCommand() {
		if (fmLabel.getText().toString().contains("AM")) {
			commandSum = Integer.parseInt(VehicleHelper.padBinary(25), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(0), 2);
			commandValue = VehicleHelper.padBinary(commandSum);

			commandString = VehicleHelper.padBinary(25) + commandValue
					+ VehicleHelper.padBinary(1)
					+ VehicleHelper.padBinary(0);
		} else {
			commandSum = Integer.parseInt(VehicleHelper.padBinary(25), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(1), 2);
			commandValue = VehicleHelper.padBinary(commandSum);

			commandString = VehicleHelper.padBinary(25) + commandValue
					+ VehicleHelper.padBinary(1)
					+ VehicleHelper.padBinary(1);
		}
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		sendPacket(commandBytes);
		sendStatusRequest();

	}

	private void onBandClick(View view) {
		// A white label means the last availability frame marked the source as not available; the
		// click then only reports "audio_feature not available" to the wearable and shows a toast.
		// Before any frame colors the label, its layout color decides.
		if (bandText.getTextColors().getDefaultColor() != Color.WHITE) {
			view.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slidew));
			bandSelected = true;
			sourceTag = "bandcenter";
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggleImage.setVisibility(View.VISIBLE);
			drawerList.setVisibility(View.VISIBLE);
			optionsLayout.setEnabled(false);
			currentSource = "band";
			// The first click sends the source-select command 18, 23, 1, 4 (18 + 0 + 1 + 4).
			// bandMode turns true only once a play/volume frame, fresh or stored, reports the
			// tuner, and after that further clicks send 26, 28, 1, 1 instead.
			if (!bandMode) {
				commandSum = Integer.parseInt(
						VehicleHelper.padBinary(headerCode), 2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(zeroField), 2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(oneField), 2)
						+ Integer
								.parseInt(
										VehicleHelper.padBinary(bandSourceCode),
										2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(headerCode)
						+ commandValue
						+ VehicleHelper.padBinary(oneField)
						+ VehicleHelper.padBinary(bandSourceCode);
			} else if (bandMode) {
				commandSum = Integer.parseInt(VehicleHelper.padBinary(26), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(1), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(26) + commandValue
						+ VehicleHelper.padBinary(1)
						+ VehicleHelper.padBinary(1);
			}
			bitLength = 32;
			commandBytes = VehicleHelper.binaryToBytes(commandString);
			sendPacket(commandBytes);
			sendStatusRequest();
		}
		else{
			sendToServer("/xuv_500_wear_audio_selection_control", "audio_feature not available");
			AppLogger.showToast(AudioControl.this, getResources().getString(R.string.not_available));
		}

	}

	/**
	 * Same fields as onRightClick, 17, 21, 1, 3, sent for the wearable's "audio_next" without the
	 * animation.
	 */
	private void sendNextCommand() {
		commandSum = Integer.parseInt(VehicleHelper.padBinary(17), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(3), 2);
		commandValue = VehicleHelper.padBinary(commandSum);
		commandString = VehicleHelper.padBinary(17) + commandValue
				+ VehicleHelper.padBinary(1)
				+ VehicleHelper.padBinary(3);
		bitLength = 32;
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		sendPacket(commandBytes);
		sendStatusRequest();
	}

	/**
	 * VehicleHelper.sendRequest is skipped when binaryToBytes produced null.
	 */
	private void sendPacket(byte[] command) {
		if (command != null) {
			VehicleHelper.sendRequest(command, getApplicationContext());
		}
	}

	/**
	 * The task is created with the shared connection thread and callbackListener and is not kept
	 * here; when and what it answers is up to VehicleDataTask, and the listener's onDataReceived
	 * handles its replies.
	 */
	private void sendStatusRequest() {
		new VehicleDataTask(BluetoothConnectionManager.connectedThread,
				callbackListener, this);
	}

	/**
	 * Pads the binary text of an int to 16 digits, so 98 gives "0000000001100010". Values above
	 * 65535 stay longer and negatives give 32 digits, which changes the length of the preset store
	 * command.
	 */
	public String toBinary16(int integer) {

		String bits = Integer.toBinaryString(integer);
		if (bits.length() < 16) {
			int padCount = 16 - bits.length();
			for (int j = 0; j < padCount; j++) {
				bits = 0 + bits;
			}
		}
		return bits;
	}

	private void openMenu() {

		// Only a stored configuration of "00000000" blocks the menu; the default "0" and any other
		// value open it. The second test compares references and holds whenever the first one
		// does.
		if ("00000000".equalsIgnoreCase(vehicleConfiguration)
				&& vehicleConfiguration != "0") {
			VehicleDataTask.showToast("Feature Not Available");
		} else {
			// Request code 111 is not checked: onActivityResult closes this screen on any
			// RESULT_OK.
			startActivityForResult(new Intent(this, Menu.class), 111);
		}
	}

	/**
	 * Sends 17, 21, 1, 3 (17 + 0 + 1 + 3 = 21) for R.id.audrightbefore; onLeftClick sends
	 * parameter 4 instead.
	 */
	private void onRightClick(View view) {
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
		commandSum = Integer.parseInt(VehicleHelper.padBinary(17), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(3), 2);
		commandValue = VehicleHelper.padBinary(commandSum);
		commandString = VehicleHelper.padBinary(17) + commandValue
				+ VehicleHelper.padBinary(1)
				+ VehicleHelper.padBinary(3);
		bitLength = 32;
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		sendPacket(commandBytes);
		sendStatusRequest();
	}

	/**
	 * Sends 17, 22, 1, 4 for R.id.audleftbefore, the same fields sendPreviousCommand sends.
	 */
	private void onLeftClick(View view) {
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slidew));
		commandSum = Integer.parseInt(VehicleHelper.padBinary(17), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(4), 2);
		commandValue = VehicleHelper.padBinary(commandSum);
		commandString = VehicleHelper.padBinary(17) + commandValue
				+ VehicleHelper.padBinary(1)
				+ VehicleHelper.padBinary(4);
		bitLength = 32;
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		sendPacket(commandBytes);
		sendStatusRequest();
	}

	/**
	 * Unlike the iPod, USB and Bluetooth handlers, this one neither checks nor sets currentSource,
	 * so it sends again on each click and currentSource becomes "AUX" only when a play/volume
	 * frame reports it.
	 */
	private void onAuxClick(View view) {
		if (auxText.getTextColors().getDefaultColor() != Color.WHITE) {
			view.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slidew));
			bandSelected = false;
			sourceTag = "cdcenter";
			bandMode = false;
			drawerList.setVisibility(View.INVISIBLE);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggleImage.setVisibility(View.INVISIBLE);
			fmLabel.setVisibility(View.INVISIBLE);
			fmText.setVisibility(View.INVISIBLE);
			textView1.setVisibility(View.INVISIBLE);
			radioNameText.setVisibility(View.INVISIBLE);
			songNameText.setVisibility(View.VISIBLE);
			auxText.getTextColors().getDefaultColor();
			songNameText.setText("Playing from AUX");
			sendToServer("/xuv_500_wear_audio_band_song_control", songNameText
					.getText().toString());
			// Source-select command 18, 21, 1, 2 (18 + 0 + 1 + 2).
			commandSum = Integer.parseInt(
					VehicleHelper.padBinary(headerCode), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(zeroField), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(oneField), 2)
					+ Integer.parseInt(
							VehicleHelper.padBinary(auxCode), 2);
			commandValue = VehicleHelper.padBinary(commandSum);
			commandString = VehicleHelper.padBinary(headerCode)
					+ commandValue + VehicleHelper.padBinary(oneField)
					+ VehicleHelper.padBinary(auxCode);
			bitLength = 32;
			commandBytes = VehicleHelper.binaryToBytes(commandString);
			sendPacket(commandBytes);
			sendStatusRequest();
		}
		else{
			sendToServer("/xuv_500_wear_audio_selection_control", "audio_feature not available");
			AppLogger.showToast(AudioControl.this, getResources().getString(R.string.not_available));
		}

	}

	private void onIpodClick(View view) {
		if (ipodText.getTextColors().getDefaultColor() != Color.WHITE) {
			// A click on the current source does nothing and shows no toast. A status task is
			// started both before and after the command.
			if (currentSource != "ipod") {
				view.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slidew));

				sourceTag = "cdcenter";
				bandSelected = false;
				currentSource = "ipod";

				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerList.setVisibility(View.INVISIBLE);
				drawerToggleImage.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				ipodText.getTextColors().getDefaultColor();
				songNameText.setVisibility(View.VISIBLE);
				songNameText.setText("   Playing from iPod");
				sendToServer("/xuv_500_wear_audio_band_song_control", songNameText
						.getText().toString());
				radioNameText.setVisibility(View.INVISIBLE);
				sendStatusRequest();

				// Source-select command 18, 19, 1, 0 (18 + 0 + 1 + 0).
				commandSum = Integer.parseInt(
						VehicleHelper.padBinary(headerCode), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(zeroField),
								2)
						+ Integer.parseInt(VehicleHelper.padBinary(oneField),
								2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(ipodCode), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(headerCode)
						+ commandValue + VehicleHelper.padBinary(oneField)
						+ VehicleHelper.padBinary(ipodCode);
				bitLength = 32;
				commandBytes = VehicleHelper.binaryToBytes(commandString);
				sendPacket(commandBytes);
				sendStatusRequest();
			}
		}
		else{
			sendToServer("/xuv_500_wear_audio_selection_control", "audio_feature not available");
			AppLogger.showToast(AudioControl.this, getResources().getString(R.string.not_available));
		}
	}

	private void onUsbClick(View view) {
		if (usbText.getTextColors().getDefaultColor() != Color.WHITE) {
			// Same guard as onIpodClick; the command is 18, 20, 1, 1.
			if (currentSource != "usb") {
				view.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slidew));
				sourceTag = "cdcenter";
				bandMode = false;
				currentSource = "usb";
				bandSelected = false;
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerList.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				drawerToggleImage.setVisibility(View.INVISIBLE);
				songNameText.setText("Playing from USB");
				sendToServer("/xuv_500_wear_audio_band_song_control", songNameText
						.getText().toString());

				usbText.getTextColors().getDefaultColor();
				sendStatusRequest();
				commandSum = Integer.parseInt(
						VehicleHelper.padBinary(headerCode), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(zeroField), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(oneField), 2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(usbCode), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(headerCode)
						+ commandValue + VehicleHelper.padBinary(oneField)
						+ VehicleHelper.padBinary(usbCode);
				bitLength = 32;
				commandBytes = VehicleHelper.binaryToBytes(commandString);
				sendPacket(commandBytes);
				sendStatusRequest();
			}
		}else{
			sendToServer("/xuv_500_wear_audio_selection_control", "audio_feature not available");
			AppLogger.showToast(AudioControl.this, getResources().getString(R.string.not_available));
		}
	}

	private void onBluetoothClick(View view) {
		if (btText.getTextColors().getDefaultColor() != Color.WHITE) {
			// After the source-select command 18, 22, 1, 3 this toggles play/pause through
			// onPlayPauseClick with the Bluetooth label as its view. The label's own selected
			// state, not the play button's, then picks the half that runs, while paused is shared
			// with the play button; with sourceTag just set to "cdcenter", the toggle sends code
			// 17 with parameter 1 or 0.
			if (currentSource != "BT") {
				view.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slidew));
				sourceTag = "cdcenter";
				bandMode = false;
				bandSelected = false;
				currentSource = "BT";
				drawerToggleImage.setVisibility(View.INVISIBLE);
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerList.setVisibility(View.INVISIBLE);
				songNameText.setVisibility(View.VISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				radioNameText.setVisibility(View.INVISIBLE);

				btText.getTextColors().getDefaultColor();
				sendStatusRequest();
				commandSum = Integer.parseInt(
						VehicleHelper.padBinary(headerCode), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(zeroField), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(oneField), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(btCode), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(headerCode)
						+ commandValue + VehicleHelper.padBinary(oneField)
						+ VehicleHelper.padBinary(btCode);
				commandBytes = VehicleHelper.binaryToBytes(commandString);
				sendPacket(commandBytes);
				onPlayPauseClick(view);
				sendStatusRequest();
			}
		}else{
			sendToServer("/xuv_500_wear_audio_selection_control", "audio_feature not available");
			AppLogger.showToast(AudioControl.this, getResources().getString(R.string.not_available));
		}

	}

	/**
	 * Toggles mute on the tuner and play/pause on the other sources and sends the matching command
	 * without a status request. For the tuner the button image changes at once; for other sources
	 * only the command is sent, and onDataReceived draws the image from a later play/volume frame.
	 */
	private void onPlayPauseClick(View view) {
		// Set before sending, so status frames that still report the old state do not redraw the
		// button. onDataReceived clears it once the reported state differs from the one captured here.
		playStateChangePending = true;

		// Remembers the state byte (bits 32 to 40) of the last stored 72-bit status frame, so
		// onDataReceived can tell whether a later frame shows the change. Before any such frame is
		// stored there is no state to remember, and -1 lets the next frame redraw the button.
		String storedStatus = VehicleHelper
				.getPreference(this, "secondplayvolumestatusmedia", "0");
		if (storedStatus.length() >= 40) {
			volumeCode = storedStatus.substring(32, 40);
			secondStatusVolume = Integer.parseInt(volumeCode, 2);
		} else {
			secondStatusVolume = -1;
		}
		// Both halves toggle the same way from unmuted or paused; the view's selected state only
		// decides which half runs and is flipped at the end.
		if (view.isSelected()){
			// The == test matches because every assignment of "bandcenter" to sourceTag uses that
			// literal.
			if (sourceTag == "bandcenter") {
				// Mute is 17, 24, 1, 6 and unmute 17, 23, 1, 5; the last fields 6 and 5 are the
				// muteCodeValue and unmuteCodeValue that a later frame reports in its play state
				// byte.
				if (unmuted) {
					unmuted = false;
					playPauseImage
							.setBackgroundResource(R.drawable.imgradiomute);
					sendToServer("/xuv_500_wear_audio_actions_control",
							"audio_mute_action");
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(bandCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(zeroCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(oneCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(muteCodeA), 2));
					commandString = VehicleHelper.padBinary(bandCode)
							+ commandValue + VehicleHelper.padBinary(oneCode)
							+ VehicleHelper.padBinary(muteCodeA);

				} else {
					unmuted = true;
					playPauseImage
							.setBackgroundResource(R.drawable.imgradioplay);
					sendToServer("/xuv_500_wear_audio_actions_control",
							"audio_unmute_action");
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(bandCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(zeroCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(oneCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(unmuteCodeA), 2));
					commandString = VehicleHelper.padBinary(bandCode)
							+ commandValue + VehicleHelper.padBinary(oneCode)
							+ VehicleHelper.padBinary(unmuteCodeA);
				}

			} else {
				// Play is 17, 19, 1, 1 and pause 17, 18, 1, 0; the last fields equal playCodeValue
				// and pauseCodeValue.
				if (paused) {
					paused = false;
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(17), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(1), 2));
					commandString = VehicleHelper.padBinary(17)
							+ commandValue + VehicleHelper.padBinary(1)
							+ VehicleHelper.padBinary(1);
				} else {
					paused = true;
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(17), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(0), 2));
					commandString = VehicleHelper.padBinary(17)
							+ commandValue + VehicleHelper.padBinary(1)
							+ VehicleHelper.padBinary(0);
				}
			}
			commandBytes = VehicleHelper.binaryToBytes(commandString);
			sendPacket(commandBytes);
			view.setSelected(false);
		} else {
			if (sourceTag == "bandcenter") {
				if (!unmuted) {
					unmuted = true;
					playPauseImage
							.setBackgroundResource(R.drawable.imgradioplay);
					sendToServer("/xuv_500_wear_audio_actions_control",
							"audio_unmute_action");
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(bandCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(zeroCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(oneCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(unmuteCodeA), 2));
					commandString = VehicleHelper.padBinary(bandCode)
							+ commandValue + VehicleHelper.padBinary(oneCode)
							+ VehicleHelper.padBinary(unmuteCodeA);

				} else {
					unmuted = false;
					playPauseImage
							.setBackgroundResource(R.drawable.imgradiomute);
					sendToServer("/xuv_500_wear_audio_actions_control",
							"audio_mute_action");
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(bandCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(zeroCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(oneCode), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(muteCodeA), 2));
					commandString = VehicleHelper.padBinary(bandCode)
							+ commandValue + VehicleHelper.padBinary(oneCode)
							+ VehicleHelper.padBinary(muteCodeA);
				}
			} else {
				if (!paused) {
					paused = true;
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(17), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(0), 2));
					commandString = VehicleHelper.padBinary(17)
							+ commandValue + VehicleHelper.padBinary(1)
							+ VehicleHelper.padBinary(0);
				} else {
					paused = false;
					commandValue = VehicleHelper.padBinary(Integer.parseInt(
							VehicleHelper.padBinary(17), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
							+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
							+ Integer.parseInt(
									VehicleHelper.padBinary(1), 2));
					commandString = VehicleHelper.padBinary(17)
							+ commandValue + VehicleHelper.padBinary(1)
							+ VehicleHelper.padBinary(1);
				}
			}
			commandBytes = VehicleHelper.binaryToBytes(commandString);
			sendPacket(commandBytes);
			view.setSelected(true);
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audiocontrol);
		listItems = new ArrayList<String>();
		vibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);

		infoButton = (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);

		settingsButton = (Button) findViewById(R.id.settings);

		settingsButton.setOnClickListener(this);
		// Same view as settingsButton; onResume reapplies the alpha of 200 to its background.
		settingsAlphaButton = (Button) findViewById(R.id.settings);

		settingsAlphaButton.getBackground().setAlpha(200);
		optionsLayout = (RelativeLayout) findViewById(R.id.options);

		dateText = (TextView) findViewById(R.id.date);
		headerLayout = (LinearLayout) findViewById(R.id.title_header1);
		bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
		bluetoothButton.setOnClickListener(new BluetoothSettingsClickListener());

		drawerToggleImage = (ImageView) findViewById(R.id.imageView1);
		drawerToggleImage.setOnClickListener(this);
		drawerToggleImage.setFocusable(true);

		songNameText = (TextView) findViewById(R.id.songname);
		songNameText.setVisibility(View.VISIBLE);
		radioNameText = (TextView) findViewById(R.id.radioname);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.drawer);

		settingsButton = (Button) findViewById(R.id.settings);
		refreshImage = (ImageView) findViewById(R.id.refresh);
		refreshImage.setOnClickListener(this);
		volumeSymbolImage = (ImageView) findViewById(R.id.volumesymbol);
		volumeSymbolImage.setOnClickListener(this);
		refreshImage.setBackgroundColor(Color.TRANSPARENT);
		settingsButton.setOnClickListener(this);
		playPauseImage = (ImageView) findViewById(R.id.audcenter);
		playPauseImage.setOnClickListener(this);
		stationItems = new ArrayList<String>();
		// Assigned before the first sendStatusRequest, because the task constructor receives the
		// field's value at the moment of the call.
		callbackListener = this;
		sendStatusRequest();

		vehicleConfiguration = VehicleHelper.getPreference(this,
				"vehicleconfiguration", "0");

		// State 3 draws the connected icon; any other state starts
		// BluetoothConnectionManager.connect(this) from this screen.
		if(BluetoothConnectionManager.getInstance().getState() == 3)
		{
			bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
		}
		else
		{
			BluetoothConnectionManager.getInstance().connect(this);
		}
		// Rows 0 to 5 become station numbers 1 to 6 and are sent as code 25 with the number as
		// parameter: the third row gives 25 + 0 + 1 + 3 = 29, so the fields 25, 29, 1, 3.
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemView = view;
				int stationNumber = position + 1;

				commandSum = Integer.parseInt(VehicleHelper.padBinary(25),
						2)
						+ Integer.parseInt(VehicleHelper.padBinary(0),
								2)
						+ Integer.parseInt(VehicleHelper.padBinary(1),
								2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(stationNumber), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(25) + commandValue
						+ VehicleHelper.padBinary(1)
						+ VehicleHelper.padBinary(stationNumber);
				commandBytes = VehicleHelper.binaryToBytes(commandString);
				sendPacket(commandBytes);
				sendStatusRequest();
				// Each click replaces the drawer listener with one that only calls the default
				// behaviour, then closes the drawer.
				drawerLayout.setDrawerListener(
						new DrawerLayout.SimpleDrawerListener() {
							@Override
							public void onDrawerClosed(View drawerView) {
								super.onDrawerClosed(drawerView);
							}
						});

				drawerLayout.closeDrawer(drawerList);
			}

		});

		controlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcast(intent);
			}
		};

		// Replaces the activity-wide listener set earlier; both open the drawer.
		drawerToggleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerList);
			}
		});
		listAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.coustomalert, R.id.text1, listItems);
		// The digital font is applied only to the frequency text.
		digitFont = Typeface.createFromAsset(getAssets(), "fonts/digital-7.ttf");
		fmText = (TextView) findViewById(R.id.fmtext);
		fmText.setTypeface(digitFont);
		fmLabel = (TextView) findViewById(R.id.fm);

		textView1 = (TextView) findViewById(R.id.textView1);
		volumeSeekBar = (CustomVerticalSeekBar) findViewById(R.id.audio_volume);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		volumeImage = (ImageView) findViewById(R.id.audleft);
		volumeImage.setOnClickListener(this);
		leftBeforeImage = (ImageView) findViewById(R.id.audleftbefore);
		leftBeforeImage.setOnClickListener(this);
		rightBeforeImage = (ImageView) findViewById(R.id.audrightbefore);
		rightBeforeImage.setOnClickListener(this);
		rightImage = (ImageView) findViewById(R.id.audright);
		rightImage.setOnClickListener(this);
		optionsContainer = (RelativeLayout) findViewById(R.id.options);

		usbText = (TextView) findViewById(R.id.usb);
		usbText.setOnClickListener(this);

		auxText = (TextView) findViewById(R.id.aux);
		auxText.setOnClickListener(this);

		btText = (TextView) findViewById(R.id.blu);
		btText.setOnClickListener(this);

		bandText = (TextView) findViewById(R.id.band);
		bandText.setOnClickListener(this);

		ipodText = (TextView) findViewById(R.id.ipod);
		ipodText.setOnClickListener(this);

		firstStatusData = VehicleHelper.getPreference(this,
				"firststatusmedia", "0");

		// The colors come from the per-source preferences that only the 120-bit branch with first
		// byte R.string.nineteen stores, while this gate checks only the whole frame. When just
		// "firststatusmedia" exists, each per-source value is the default "0", so those labels
		// turn white and their clicks report the source as not available.
		if (!"0".equals(firstStatusData) && firstStatusData.length() == nineteenFrameLength) {
			ipodData = VehicleHelper.getPreference(this,
					"IpodData", "0");
			usbData = VehicleHelper.getPreference(this,
					"UsbData", "0");
			auxData = VehicleHelper.getPreference(this,
					"AuxData", "0");
			btData = VehicleHelper.getPreference(this,
					"btAudioData", "0");
			tunerData = VehicleHelper.getPreference(this,
					"TunerData", "0");
			cdData = VehicleHelper.getPreference(this,
					"CdData", "0");

			if (ipodData != null) {
				if (ipodData.equalsIgnoreCase(activeCodeValue)) {
					ipodText.setTextColor(Color.parseColor("#32cadb"));
				} else {
					ipodText.setTextColor(Color.WHITE);
				}
			}

			if (usbData != null) {
				if (usbData.equalsIgnoreCase(activeCodeValue)) {
					usbText.setTextColor(Color.parseColor("#32cadb"));
				} else {
					usbText.setTextColor(Color.WHITE);
				}
			}

			if (auxData != null) {
				if (auxData.equalsIgnoreCase(activeCodeValue)) {
					auxText.setTextColor(Color.parseColor("#32cadb"));
				} else {
					auxText.setTextColor(Color.WHITE);
				}
			}

			if (tunerData != null) {
				if (tunerData.equalsIgnoreCase(activeCodeValue)) {
					bandText.setTextColor(Color.parseColor("#32cadb"));
				} else {
					bandText.setTextColor(Color.WHITE);
				}
			}

			if (cdData != null) {
				cdData.equalsIgnoreCase(activeCodeValue);
			}

			if (btData != null) {
				if (btData.equalsIgnoreCase(activeCodeValue)) {
					btText.setTextColor(Color.parseColor("#32cadb"));
				} else {
					btText.setTextColor(Color.WHITE);
				}
			}

		}

		// Redraws the last play/volume frame: bits 32 to 40 hold the play state, 48 to 56 the
		// source and 64 to 72 the volume. A stored string of any length other than 72 is ignored,
		// and the screen waits for a fresh frame.
		String storedVolumeFrame = VehicleHelper.getPreference(this,
				"secondplayvolumestatusmedia", "0");

		if (!"0".equals(storedVolumeFrame) && storedVolumeFrame.length() == volumeStatusLength) {

			volumeCode = storedVolumeFrame.substring(32, 40);
			sourceId = storedVolumeFrame.substring(48, 56);
			// Seeds the play state that onDataReceived compares later frames against, as a press
			// of the play button would.
			secondStatusVolume = Integer.parseInt(volumeCode, 2);

			volumeBits = storedVolumeFrame.substring(64, 72);
			volumeText = "" + BinaryConverter.binaryToDecimal(volumeBits);
			if (Integer.parseInt(volumeText) == 0) {
				volumeSymbolImage
						.setBackgroundResource(R.drawable.imgradiomuteblur);
			} else {
				volumeSymbolImage
						.setBackgroundResource(R.drawable.imgradioplayblur);
			}
			// A volume byte of 00001100 sets the slider to 12 and sends "12" to the wearable.
			volumeSeekBar.setProgress(Integer.parseInt(volumeText));
			sendToServer("/xuv_500_wear_audio_volume_control",
					String.valueOf(volumeSeekBar.getProgress()));
			volumeSeekBar.refresh();
			// These branches mirror the source branches of the play/volume frame in
			// onDataReceived, with sourceId compared to R.string.zero to five for iPod, USB, AUX,
			// Bluetooth, tuner and CD. Here only the tuner branch sets bandMode, and none sets
			// bandSelected.
			if (sourceId
					.equalsIgnoreCase(getResources().getString(R.string.zero))) {
				headerLayout.setVisibility(View.VISIBLE);
				currentSource = "ipod";
				sendToServer("/xuv_500_wear_audio_selection_control",
						"audio_ipod_selection");
				selectedSourceView = ipodText;
				sourceTag = "ipod";
				sourceDrawable = getResources().getDrawable(R.drawable.audipod);
				ipodText.setBackgroundResource(R.drawable.ipad_hover);
				headerLayout
						.setBackgroundResource(R.drawable.audioipod);
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				volumeImage.setEnabled(true);
				volumeImage.getBackground().setAlpha(220);
				leftBeforeImage.setEnabled(true);
				leftBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.setEnabled(true);
				rightImage.setEnabled(true);
				rightImage.getBackground().setAlpha(220);
				playPauseImage.setEnabled(true);
				drawerToggleImage.setVisibility(View.INVISIBLE);
				drawerList.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				bandText.setText(R.string.Radio);
				radioNameText.setVisibility(View.GONE);
				songNameText.setVisibility(View.VISIBLE);
			} else if (sourceId.equalsIgnoreCase(getResources().getString(
					R.string.one))) {
				headerLayout.setVisibility(View.VISIBLE);
				Log.w("Inside usb", sourceId);
				selectedSourceView = usbText;
				sourceDrawable = getResources().getDrawable(R.drawable.audusb);
				usbText.setBackgroundResource(R.drawable.usb_hover);
				headerLayout
						.setBackgroundResource(R.drawable.audiousb);

				songNameText.setVisibility(View.VISIBLE);
				currentSource = "usb";
				sendToServer("/xuv_500_wear_audio_selection_control",
						"audio_usb_selection");
				volumeImage.setEnabled(true);
				volumeImage.getBackground().setAlpha(220);
				leftBeforeImage.setEnabled(true);
				leftBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.setEnabled(true);
				rightImage.setEnabled(true);
				rightImage.getBackground().setAlpha(220);
				playPauseImage.setEnabled(true);

				sourceTag = "usb";
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				drawerToggleImage.setVisibility(View.INVISIBLE);
				drawerList.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				bandText.setText(R.string.Radio);
				radioNameText.setVisibility(View.GONE);
			} else if (sourceId.equalsIgnoreCase(getResources().getString(
					R.string.two))) {
				headerLayout.setVisibility(View.VISIBLE);
				selectedSourceView = auxText;
				sourceDrawable = getResources().getDrawable(R.drawable.audaux);
				auxText.setBackgroundResource(R.drawable.auxll_hover);
				headerLayout
						.setBackgroundResource(R.drawable.audioaux);
				currentSource = "AUX";
				sendToServer("/xuv_500_wear_audio_selection_control",
						"audio_aux_selection");
				sourceTag = "aux";
				// AUX gets no transport controls: the previous, next, R.id.audleft, R.id.audright
				// and play buttons are disabled and dimmed to alpha 128, and the wearable is told
				// "audio_pause_action".
				volumeImage.setEnabled(false);
				volumeImage.getBackground().setAlpha(128);
				playPauseImage.setEnabled(false);
				playPauseImage
						.setBackgroundResource(R.drawable.pause_blur);
				sendToServer("/xuv_500_wear_audio_actions_control",
						"audio_pause_action");
				leftBeforeImage.setEnabled(false);
				leftBeforeImage.getBackground().setAlpha(128);
				rightBeforeImage.getBackground().setAlpha(128);
				rightBeforeImage.setEnabled(false);
				rightImage.setEnabled(false);
				rightImage.getBackground().setAlpha(128);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				drawerToggleImage.setVisibility(View.INVISIBLE);
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				bandText.setText(R.string.Radio);
				radioNameText.setVisibility(View.GONE);
				songNameText.setVisibility(View.VISIBLE);

			} else if (sourceId.equalsIgnoreCase(getResources().getString(
					R.string.three))) {
				headerLayout.setVisibility(View.VISIBLE);
				selectedSourceView = btText;
				sourceDrawable = getResources().getDrawable(R.drawable.audblu);
				btText.setBackgroundResource(R.drawable.bt_hover);
				songNameText.setVisibility(View.VISIBLE);
				headerLayout
						.setBackgroundResource(R.drawable.audiobt);
				currentSource = "BT";
				sendToServer("/xuv_500_wear_audio_selection_control",
						"audio_bt_selection");

				volumeImage.setEnabled(false);
				volumeImage.getBackground().setAlpha(128);
				leftBeforeImage.setEnabled(true);
				leftBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.setEnabled(true);
				rightImage.setEnabled(false);
				rightImage.getBackground().setAlpha(128);
				playPauseImage.setEnabled(true);
				sourceTag = "bt";
				drawerToggleImage.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				bandText.setText(R.string.Radio);
				radioNameText.setVisibility(View.GONE);
			} else if (sourceId.equalsIgnoreCase(getResources().getString(
					R.string.four))) {
				headerLayout.setVisibility(View.VISIBLE);
				selectedSourceView = bandText;
				sourceDrawable = getResources().getDrawable(R.drawable.audband);
				bandText.setBackgroundResource(R.drawable.band_hover);
				Log.w("Inside band", sourceId);
				songNameText.setVisibility(View.GONE);
				drawerToggleImage.setVisibility(View.VISIBLE);
				sourceTag = "bandcenter";
				sendToServer("/xuv_500_wear_audio_selection_control",
						"audio_band_selection");
				volumeImage.setEnabled(true);
				volumeImage.getBackground().setAlpha(220);
				leftBeforeImage.setEnabled(true);
				leftBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.setEnabled(true);
				rightImage.setEnabled(true);
				rightImage.getBackground().setAlpha(220);
				playPauseImage.setEnabled(true);
				currentSource = "band";
				headerLayout.setBackgroundResource(R.drawable.radiofmone);
				optionsLayout.setEnabled(false);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				bandMode = true;
				bandText.setText(R.string.band);

			} else if (sourceId.equalsIgnoreCase(getResources().getString(
					R.string.five))) {
				headerLayout.setVisibility(View.VISIBLE);
				headerLayout.setBackgroundResource(R.drawable.audiocd);
				sourceDrawable = getResources().getDrawable(R.drawable.audcd);
				currentSource = "cd";
				sourceTag = "cd";

				sendToServer("/xuv_500_wear_audio_selection_control",
						"audio_bt_selection");
				volumeImage.setEnabled(true);
				volumeImage.getBackground().setAlpha(220);
				leftBeforeImage.setEnabled(true);
				leftBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.getBackground().setAlpha(220);
				rightBeforeImage.setEnabled(true);
				rightImage.setEnabled(true);
				rightImage.getBackground().setAlpha(220);
				playPauseImage.setEnabled(true);
				songNameText.setVisibility(View.VISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				drawerToggleImage.setVisibility(View.GONE);
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				bandText.setText(R.string.Radio);
				radioNameText.setVisibility(View.GONE);

			} else if ("11111111".equalsIgnoreCase(sourceId)) {
				currentSource = "OTHER";
				headerLayout.setVisibility(View.INVISIBLE);
				songNameText.setVisibility(View.VISIBLE);
				songNameText.setText("  Playing from other source");
				sendToServer("/xuv_500_wear_audio_band_song_control", songNameText
						.getText().toString());
				volumeImage.setEnabled(false);
				volumeImage.getBackground().setAlpha(128);

				playPauseImage.setEnabled(false);
				playPauseImage
						.setBackgroundResource(R.drawable.pause_blur);
				sendToServer("/xuv_500_wear_audio_actions_control",
						"audio_pause_action");
				leftBeforeImage.setEnabled(false);
				leftBeforeImage.getBackground().setAlpha(128);
				rightBeforeImage.getBackground().setAlpha(128);
				rightBeforeImage.setEnabled(false);
				rightImage.setEnabled(false);
				rightImage.getBackground().setAlpha(128);
				songNameText.setVisibility(View.VISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				drawerToggleImage.setVisibility(View.GONE);
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				bandText.setText(R.string.Radio);
				radioNameText.setVisibility(View.GONE);

			}

			// Only AUX gets its song line set here, padded as "    Playing from AUX".
			if (currentSource != null
					&& "AUX".equalsIgnoreCase(currentSource)) {

				songNameText.setVisibility(View.VISIBLE);
				if ("BT".equalsIgnoreCase(currentSource)) {
					songNameText.setText("Playing from " + currentSource
							+ " Audio");
				} else {
					songNameText.setText("    Playing from " + currentSource);
				}
				sendToServer("/xuv_500_wear_audio_band_song_control", songNameText
						.getText().toString());
			}

			// Applies the stored play state to the play button; volumeCode was set earlier in this
			// same block, so it is not null here.
			if (sourceTag != null) {
				handleSourceAction(sourceTag);
			}

		}

		// One second after start this sends 3, 5, 1, 1 (3 + 0 + 1 + 1) and starts a status task.
		// The Handler is bound to the main thread, so the runnable does not interleave with the
		// click handlers that share the command fields.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				commandSum = Integer.parseInt(VehicleHelper.padBinary(3),
						2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(0), 2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(1), 2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(1), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				commandString = VehicleHelper.padBinary(3) + commandValue
						+ VehicleHelper.padBinary(1)
						+ VehicleHelper.padBinary(1);
				commandBytes = VehicleHelper.binaryToBytes(commandString);
				sendPacket(commandBytes);
				sendStatusRequest();
			}
		}, longDelayMs);

		// Press and release of R.id.audright. A press sends 0x11, 25, 1, 7 (0x11 + 0 + 1 + 7 = 25)
		// for any non-empty source, and a release sends 0x11, 18, 1, 0 only for cd, usb and ipod.
		// No status request follows, unlike handleTouchCommand.
		rightImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				AppLogger.logDebug("On Touch");

				// touchActive is true after a touch here and false after a touch on R.id.audleft.
				touchActive = true;
				if (currentSource != null && currentSource.trim().length() > 0) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						AppLogger.logDebug("On Touch up");
						if (!"cd".equalsIgnoreCase(currentSource)
								&& !"usb".equalsIgnoreCase(currentSource)
								&& !"ipod".equalsIgnoreCase(currentSource)) {
							return false;
						}
						int sum = Integer.parseInt(VehicleHelper.padBinary(touchUpCode1), 2)
								+ Integer.parseInt(VehicleHelper.padBinary(touchUpCode2), 2)
								+ Integer.parseInt(VehicleHelper.padBinary(touchUpCode3), 2)
								+ Integer.parseInt(VehicleHelper.padBinary(touchUpCode4), 2);
						commandValue = VehicleHelper.padBinary(sum);
						commandString = VehicleHelper.padBinary(touchUpCode1)
								+ commandValue
								+ VehicleHelper
										.padBinary(touchUpCode3)
								+ VehicleHelper
										.padBinary(touchUpCode4);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						commandSum = Integer.parseInt(VehicleHelper.padBinary(touchDownCode1), 2)
								+ Integer.parseInt(VehicleHelper.padBinary(touchDownCode2), 2)
								+ Integer.parseInt(VehicleHelper.padBinary(touchDownCode3), 2)
								+ Integer.parseInt(VehicleHelper.padBinary(touchDownCode4), 2);

						commandValue = VehicleHelper.padBinary(commandSum);
						commandString = VehicleHelper.padBinary(touchDownCode1)
								+ commandValue
								+ VehicleHelper.padBinary(touchDownCode3)
								+ VehicleHelper.padBinary(touchDownCode4);
					} else {
						return false;
					}
					commandBytes = VehicleHelper
							.binaryToBytes(commandString);
					sendPacket(commandBytes);
				}
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs and reaches onClick.
				return false;
			}
		});

		// A press here sends parameter 8 through handleTouchCommand, where R.id.audright sends 7.
		volumeImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				touchActive = false;
				if (currentSource != null && currentSource.trim().length() > 0) {
					handleTouchCommand(event);
				}
				return false;
			}
		});

		String storedFmFrame = VehicleHelper.getPreference(this,
				"fmfreq", "0");

		// The tuner restore runs only when currentSource is "band", which only the stored
		// play/volume frame above can have set. With no stored tuner frame, the request 3, 28, 1,
		// 24 goes out after three seconds.
		if ("0".equals(storedFmFrame)) {
			if (null != currentSource && currentSource == "band") {
				new Handler().postDelayed(
						new Runnable() {
							@Override
							public void run() {
								int sum = Integer.parseInt(VehicleHelper.padBinary(fmRequestHeader), 2)
										+ Integer.parseInt(VehicleHelper.padBinary(fmRequestChecksum), 2)
										+ Integer.parseInt(VehicleHelper.padBinary(fmRequestLength), 2)
										+ Integer.parseInt(VehicleHelper.padBinary(fmRequestParameter), 2);

								commandValue = VehicleHelper.padBinary(sum);
								commandString = VehicleHelper
										.padBinary(fmRequestHeader)
										+ commandValue
										+ VehicleHelper
												.padBinary(fmRequestLength)
										+ VehicleHelper
												.padBinary(fmRequestParameter);
								commandBytes = VehicleHelper
										.binaryToBytes(commandString);
								if (commandBytes != null) {
									timerRunning = false;
									VehicleHelper.sendRequest(commandBytes,
											getApplicationContext());
								}
								sendStatusRequest();
							}
						}, 3000L);
			}
		} else {
			// A stored tuner frame is used only at exactly 136 bits; one stored from a 24-byte
			// reply of another length is ignored.
			if (storedFmFrame.length() == fmFrameLength && null != currentSource
					&& currentSource == "band") {

				frequencyCode = storedFmFrame.substring(32, 40);
				bandFlag = storedFmFrame.substring(48, 56);
				frequencyBits = storedFmFrame.substring(56, 120);
				frequencyValue = Integer.parseInt(storedFmFrame.substring(128, 136), 2);

				radioDisplayText = decodeText(frequencyBits).trim();
				updateRadioDisplay();

				// Band codes 0 to 9 set the label. The FM codes choose MHz and the AM codes KHz,
				// and the frequencyUnit set here is what the station list restore below uses,
				// while DRM and DAB leave the unit unchanged.
				if (frequencyCode.equals(fmCodeValue)) {
					fmLabel.setText("FM");
					headerLayout.setBackgroundResource(R.drawable.radiofmone);
					frequencyUnit = " MHz";
					textView1.setText("MHz");
				} else if (frequencyCode.equals(fm1CodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.radiofmone);
					fmLabel.setText("FM1");
					frequencyUnit = " MHz";
					textView1.setText("MHz");
				} else if (frequencyCode.equals(fm2CodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.radiofmtwo);
					fmLabel.setText("FM2");
					frequencyUnit = " MHz";
					textView1.setText("MHz");
				} else if (frequencyCode.equals(autoFmCodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.autofm);
					fmLabel.setText("AUTO FM");
					refreshImage.setVisibility(View.VISIBLE);
					frequencyUnit = " MHz";
					textView1.setText("MHz");
				} else if (frequencyCode.equals(amCodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.radioam);
					fmLabel.setText("AM");
					frequencyUnit = " KHz";
					textView1.setText("KHz");

				} else if (frequencyCode.equals(am1CodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.radioam);
					fmLabel.setText("AM1");
					frequencyUnit = " KHz";
					textView1.setText("KHz");
				} else if (frequencyCode.equals(am2CodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.radioam);
					fmLabel.setText("AM2");
					frequencyUnit = " KHz";
					textView1.setText("KHz");
				} else if (frequencyCode.equals(autoAmCodeValue)) {
					headerLayout.setBackgroundResource(R.drawable.radioautoam);
					refreshImage.setVisibility(View.VISIBLE);
					fmLabel.setText("AUTO AM");
					frequencyUnit = " KHz";
					textView1.setText("KHz");
				} else if (frequencyCode.equals(drmCodeValue)) {
					fmLabel.setText("DRM");
				} else if (frequencyCode.equals(dabCodeValue)) {
					fmLabel.setText("DAB");
				}
			}
		}
		// For BT, cd, usb and ipod the last decoded song name is shown. The default "0" means no
		// name was stored, and the request 3, 27, 1, 23 is sent after three seconds instead.
		if (currentSource != null
				&& ("BT".equalsIgnoreCase(currentSource)
						|| "cd".equalsIgnoreCase(currentSource)
						|| "usb".equalsIgnoreCase(currentSource) || "ipod"
							.equalsIgnoreCase(currentSource))) {

			String savedSongName = VehicleHelper.getPreference(this,
					"SongName",
					"0");

			if (!"0".equals(savedSongName)) {
				if (!"0".equals(savedSongName)) {
					songNameText.setVisibility(View.VISIBLE);
					songNameText.setText(savedSongName);
				} else {
					songNameText.setVisibility(View.VISIBLE);
				}

				sendToServer("/xuv_500_wear_audio_band_song_control", songNameText
						.getText().toString());
			} else {

				new Handler().postDelayed(
						new Runnable() {
							int firstCode = 3;
							int secondCode = 0;
							int thirdCode = 1;
							int fourthCode = 23;

							@Override
							public void run() {
								int sum = Integer.parseInt(
										VehicleHelper.padBinary(firstCode), 2)
										+ Integer.parseInt(
												VehicleHelper
														.padBinary(secondCode),
												2)
										+ Integer.parseInt(
												VehicleHelper
														.padBinary(thirdCode),
												2)
										+ Integer.parseInt(
												VehicleHelper
														.padBinary(fourthCode),
												2);
								commandValue = VehicleHelper
										.padBinary(sum);
								commandString = VehicleHelper
										.padBinary(firstCode)
										+ commandValue
										+ VehicleHelper.padBinary(thirdCode)
										+ VehicleHelper.padBinary(fourthCode);
								commandBytes = VehicleHelper
										.binaryToBytes(commandString);
								if (commandBytes != null) {
									timerRunning = false;
									VehicleHelper.sendRequest(commandBytes,
											getApplicationContext());
								}
								sendStatusRequest();
							}
						}, 3000L);
			}
		}

		// The key "ststionlist" must stay spelled as it is in onDataReceived, which stores the
		// list under it. Only a 504-bit list for the tuner is drawn; in every other case, other
		// sources included, the request 3, 33, 1, 29 goes out after one second.
		String storedStationList = VehicleHelper.getPreference(this, "ststionlist",
				"0");

		if (!"0".equals(storedStationList) && storedStationList.length() == 504
				&& null != currentSource && currentSource == "band") {

			// Same 80-bit slot layout as in onDataReceived: slot i has its flag byte at 32 + 80 * i and
			// its 64-bit name directly after it.
			String stationFlag1 = storedStationList.substring(32, 40);
			String stationFlag2 = storedStationList.substring(112, 120);
			String stationFlag3 = storedStationList.substring(192, 200);
			String stationFlag4 = storedStationList.substring(272, 280);
			String stationFlag5 = storedStationList.substring(352, 360);
			String stationFlag6 = storedStationList.substring(432, 440);

			stationBits1 = storedStationList.substring(40, 104);
			stationName1 = decodeText(stationBits1);

			stationBits2 = storedStationList.substring(120, 184);
			stationName2 = decodeText(stationBits2);

			stationBits3 = storedStationList.substring(200, 264);
			stationName3 = decodeText(stationBits3);

			stationBits4 = storedStationList.substring(280, 344);
			stationName4 = decodeText(stationBits4);

			stationBits5 = storedStationList.substring(360, 424);
			stationName5 = decodeText(stationBits5);

			stationBits6 = storedStationList.substring(440, 504);
			stationName6 = decodeText(stationBits6);

			stationItems.clear();
			stationItems.add(stationName1);
			stationItems.add(stationName2);
			stationItems.add(stationName3);
			stationItems.add(stationName4);
			stationItems.add(stationName5);
			stationItems.add(stationName6);

			// Flags are parsed in slot order so that flagValues[i] belongs to stationItems[i].
			int[] flagValues = new int[] {
					Integer.parseInt(stationFlag1, 2),
					Integer.parseInt(stationFlag2, 2),
					Integer.parseInt(stationFlag3, 2),
					Integer.parseInt(stationFlag4, 2),
					Integer.parseInt(stationFlag5, 2),
					Integer.parseInt(stationFlag6, 2) };

			// Each slot flag must be 0 or 1: flag 0 appends the unit and flag 1 appends nothing,
			// so a slot named "98.3" with flag 0 reads "98.3 MHz".
			final String[] valueUnit = new String[2];
			if (" MHz".equalsIgnoreCase(frequencyUnit)) {
				valueUnit[0] = " MHz";
				valueUnit[1] = "";
			} else {
				valueUnit[0] = " KHz";
				valueUnit[1] = "";
			}

			ArrayList<HashMap<String, String>> stationRows = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < stationItems.size(); i++) {
				entry = new HashMap<String, String>();
				entry.put("freq", stationItems.get(i) + valueUnit[flagValues[i]]);
				stationRows.add(entry);
			}
			// The adapter gets frequencyValue, which stays 0 unless the tuner restore above read a
			// frame.
			DateGridAdapter stationAdapter = new DateGridAdapter(AudioControl.this, stationRows, frequencyValue);
			drawerList.setAdapter(stationAdapter);

			optionsLayout.setEnabled(true);

		} else {
			new Handler()
					.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									int sum = Integer.parseInt(
											VehicleHelper.padBinary(3), 2)
											+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
											+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
											+ Integer.parseInt(VehicleHelper.padBinary(29), 2);
									commandValue = VehicleHelper
											.padBinary(sum);
									commandString = VehicleHelper
											.padBinary(3)
											+ commandValue
											+ VehicleHelper
													.padBinary(1)
											+ VehicleHelper
													.padBinary(29);
									commandBytes = VehicleHelper
											.binaryToBytes(commandString);
									sendPacket(commandBytes);
									sendStatusRequest();
								}
							}, longDelayMs);
		}

		// A long press stores the shown frequency into the pressed slot, sending code 32, the sum,
		// 5, the station number, the whole part as 16 bits, 46 and the decimal part.
		drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				fmText = (TextView) findViewById(R.id.fmtext);
				// Expects fmText to hold digits such as "98.3" or "531". The "  --.-" placeholder
				// shown while auto storing does not parse, and the long press is then ignored.
				String frequencyDisplay = fmText.getText().toString();
				try {
					if (frequencyDisplay.contains(".")) {
						StringTokenizer tokens = new StringTokenizer(frequencyDisplay, ".");
						String first = tokens.nextToken();
						String second = tokens.nextToken();
						stationMhz = Integer.parseInt(first);
						stationFraction = Integer.parseInt(second);
					} else {
						stationMhz = Integer.parseInt(frequencyDisplay);
						stationFraction = 0;
					}
				} catch (NumberFormatException e) {
					return false;
				}
				int stationNumber = position + 1;

				// For slot 2 and "98.3" the sum is 32 + 0 + 5 + 2 + 98 + 46 + 3 = 186; the 16-bit
				// whole part enters the sum as a single number.
				commandSum = Integer.parseInt(VehicleHelper.padBinary(32),
						2)
						+ Integer.parseInt(VehicleHelper.padBinary(0),
								2)
						+ Integer.parseInt(VehicleHelper.padBinary(5),
								2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(stationNumber), 2)
						+ Integer.parseInt(toBinary16(stationMhz), 2)
						+ Integer.parseInt(VehicleHelper.padBinary(46), 2)
						+ Integer.parseInt(
								VehicleHelper.padBinary(stationFraction), 2);
				commandValue = VehicleHelper.padBinary(commandSum);
				// A sum above 255 keeps only its last eight digits, which is the sum modulo 256:
				// "531" in slot 1 gives 32 + 5 + 1 + 531 + 46 + 0 = 615, kept as 615 - 512 = 103.
				if (commandValue.length() > 8) {
					commandValue = commandValue.substring(
							commandValue.length() - 8, commandValue.length());
				}
				commandString = VehicleHelper.padBinary(32) + commandValue
						+ VehicleHelper.padBinary(5)
						+ VehicleHelper.padBinary(stationNumber)
						+ toBinary16(stationMhz)
						+ VehicleHelper.padBinary(46)
						+ VehicleHelper.padBinary(stationFraction);
				commandBytes = VehicleHelper.binaryToBytes(commandString);
				sendPacket(commandBytes);
				sendStatusRequest();
				return false;
			}
		});

		// A caller can ask for an immediate play/pause press with the extra "change_play_pause";
		// the click goes through onClick and its throttle.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("change_play_pause"))) {
			if (getIntent().getStringExtra("change_play_pause").equals(
					"change_play_pause")) {
				playPauseImage.performClick();
			}
		}

		// The filter lists exactly the four actions handleBroadcast handles.
		IntentFilter filter = new IntentFilter(
				"finish_activity");
		filter.addAction("audio_control_data");
		filter.addAction("audio_volume_control_data");
		filter.addAction("recreate_audio_activity");

		// The receiver is not exported, so only this app's broadcasts reach it: from API 33 by
		// the flag, which apps targeting API 34 must pass, and before that by a signature
		// permission that only this app holds.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(controlReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(controlReceiver, filter,
					getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		// Marks this screen as the foreground one; onDestroy and onBackPressed clear the marker.
		AppController.setPrefString("foreground_activity",
				"audio_control_activity");
	}

	/**
	 * Same display rule as the FM branch of onDataReceived: flag "00000001" shows the station name,
	 * otherwise the frequency is shown with label and unit, and "AUTOSTOR" shows "  --.-".
	 */
	private void updateRadioDisplay() {
		if ("00000001".equalsIgnoreCase(bandFlag)) {
			if (radioDisplayText.contains("AUTOSTOR")) {
				fmText.setText("  --.-");
				sendToServer("/xuv_500_wear_audio_band_song_control",
						fmText.getText().toString());
				radioNameText.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.VISIBLE);
				textView1.setVisibility(View.INVISIBLE);
				fmLabel.setVisibility(View.INVISIBLE);
			} else {
				radioNameText.setVisibility(View.VISIBLE);
				radioNameText.setText(radioDisplayText.trim());
				fmLabel.setVisibility(View.INVISIBLE);
				fmText.setVisibility(View.INVISIBLE);
				textView1.setVisibility(View.INVISIBLE);
			}
		} else {
			// The band label, digits and unit are made visible before the text is chosen, so here
			// the AUTOSTOR placeholder keeps the label and unit visible, which the same case in
			// onDataReceived hides.
			fmLabel.setVisibility(View.VISIBLE);
			fmText.setVisibility(View.VISIBLE);
			textView1.setVisibility(View.VISIBLE);
			if (radioDisplayText.contains("AUTOSTOR")) {
				fmText.setText("  --.-");
			} else {
				fmText.setText(radioDisplayText.trim());
			}
			sendToServer("/xuv_500_wear_audio_band_song_control",
					fmText.getText().toString());
			radioNameText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Applies a volume sent by broadcast: "10" sets the slider to 10 and sends 21, 32, 1, 10 (21 +
	 * 0 + 1 + 10). A missing or non-numeric extra, or a level above 127 for Byte.parseByte, is
	 * caught and only logged, and in the last case the slider has already moved.
	 */
	private void handleVolumeData(Intent intent) {
		try {
			progressValue = Integer.parseInt(intent
					.getStringExtra("audio_volume_control_data"));
			volumeSeekBar.setProgress(progressValue);
			sendToServer("/xuv_500_wear_audio_volume_control",
					String.valueOf(volumeSeekBar.getProgress()));
			if (progressValue == 0) {
				volumeSymbolImage
						.setBackgroundResource(R.drawable.imgradiomuteblur);
			} else {
				volumeSymbolImage
						.setBackgroundResource(R.drawable.imgradioplayblur);
			}

			volumeByte = Byte.parseByte("" + volumeSeekBar.getProgress());

			commandValue = VehicleHelper.padBinary(Integer.parseInt(
					VehicleHelper.padBinary(21), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
					+ Integer.parseInt(VehicleHelper.padBinary(volumeByte), 2));
			commandString = VehicleHelper.padBinary(21) + commandValue
					+ VehicleHelper.padBinary(1)
					+ VehicleHelper.padBinary(volumeByte);
			commandBytes = VehicleHelper.binaryToBytes(commandString);
			if (commandBytes != null) {
				// Marked only when bytes were built, so a null from binaryToBytes leaves later
				// frames free to move the slider.
				volumeChangePending = true;

				VehicleHelper.sendRequest(
						commandBytes,
						getApplicationContext());
			}
		} catch (Exception exp) {
			AppLogger.logError(exp.getMessage());
		}
	}

	/**
	 * Maps wearable commands onto the same paths as taps: source names press the labels, so the
	 * availability checks apply, while next and previous call the senders directly. A missing
	 * extra makes the switch throw, and the exception is caught and logged.
	 */
	private void handleControlData(Intent intent) {
		try {

			switch (intent
					.getStringExtra("audio_control_data")) {
			case "audio_pause_mute_unmute":
				// performClick reaches onClick and then onPlayPauseClick with the play button as
				// the view.
				playPauseImage.performClick();
				break;
			case "audio_next":
				sendNextCommand();
				break;
			case "audio_previous":
				sendPreviousCommand();
				break;
			case "audio_aux_selection":
				auxText.performClick();
				break;
			case "audio_ipod_selection":
				ipodText.performClick();
				break;
			case "audio_bt_selection":
				btText.performClick();
				break;
			case "audio_band_selection":
				bandText.performClick();
				break;
			case "audio_usb_selection":
				usbText.performClick();
				break;
			default:
				break;
			}

		} catch (Exception exp) {
			AppLogger.logError(exp.getMessage());
		}

	}

	/**
	 * Same fields as onLeftClick, 17, 22, 1, 4, without the animation.
	 */
	private void sendPreviousCommand() {
		commandSum = Integer.parseInt(VehicleHelper.padBinary(17), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(4), 2);
		commandValue = VehicleHelper.padBinary(commandSum);
		commandString = VehicleHelper.padBinary(17) + commandValue
				+ VehicleHelper.padBinary(1)
				+ VehicleHelper.padBinary(4);
		bitLength = 32;
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		sendPacket(commandBytes);
		sendStatusRequest();
	}

	/**
	 * Draws the play button from volumeCode of the restored frame: for the tuner 5 means unmute
	 * and 6 mute, for other sources 0 means pause and 1 play, and any other value leaves the
	 * button as it is. It sets unmuted or paused to match, so the next press toggles from the
	 * reported state; onCreate is its only caller.
	 */
	private void handleSourceAction(String source) {
		if ("bandcenter".equals(source)) {
			if (volumeCode.equals(unmuteCodeValue)) {
				playPauseImage.setBackgroundResource(R.drawable.imgradioplay);
				sendToServer("/xuv_500_wear_audio_actions_control",
						"audio_unmute_action");
				unmuted = true;
			} else if (volumeCode.equals(muteCodeValue)) {
				unmuted = false;
				playPauseImage.setBackgroundResource(R.drawable.imgradiomute);
				sendToServer("/xuv_500_wear_audio_actions_control",
						"audio_mute_action");
			}

		} else {
			if (volumeCode.equals(pauseCodeValue)) {
				paused = true;
				playPauseImage.setBackgroundResource(R.drawable.pause);
				sendToServer("/xuv_500_wear_audio_actions_control",
						"audio_pause_action");
			} else if (volumeCode.equals(playCodeValue)) {
				paused = false;
				playPauseImage.setBackgroundResource(R.drawable.play);
				sendToServer("/xuv_500_wear_audio_actions_control",
						"audio_play_action");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs the registration at the end of onCreate.
		unregisterReceiver(controlReceiver);
		AppController.setPrefString("foreground_activity", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Takes the listener back from any instance created since this one last ran.
			callbackListener = this;
			sendStatusRequest();
			settingsAlphaButton.getBackground().setAlpha(200);
			// Unlike onCreate, a state other than 3 only draws the plain icon and starts no
			// connection.
			if(BluetoothConnectionManager.getInstance().getState() == 3)
			{
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
			}
			else
				bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public void sendConnectionState() {
		String data;
		// The wearable gets "100" when the manager reports state 3 and AppState.bluetoothConnected
		// is true, and "400" otherwise.
		if (BluetoothConnectionManager.getInstance().getState() == 3
				&& AppState.bluetoothConnected)
			data = "100";
		else
			data = "400";
		byte[] bytes = data.getBytes();
		AppController
				.getAppInstance().sendPayloadToWear("/xuv_500_wear_home_connection_control", bytes);
	}

	/**
	 * Invoked when a response packet is received from the vehicle.
	 * 
	 * @param data
	 * - received packet
	 */
	@Override
	public void onDataReceived(final byte[] data) {
		// Parsing is posted to the main thread; the forward to the wearable at the end of this
		// method does not wait for it.
		this.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					// An empty reply is not parsed but is still forwarded to the wearable.
					if (data.length > 0) {
						statusData = VehicleHelper.bytesToBinary(data);
						String[] returnData = new String[statusData.length() / 8];
						for (int i = 0, j = 0; i < statusData.length(); i += 8, j++) {
							returnData[j] = statusData.substring(i, i + 8);
						}

						// fuel economy and distance to empty
						if (data.length == 20
								&& statusData
										.substring(0, 8)
										.equalsIgnoreCase(
												getResources()
														.getString(
																R.string.ten))) {
							fuelBits = statusData.substring(32, 56);
							fuelHighBits = fuelBits.substring(0, 8);
							fuelLowBits = fuelBits.substring(16, 24);

							fuelEconomy = BinaryConverter
									.binaryToDecimal(fuelHighBits)
									+ "."
									+ BinaryConverter.binaryToDecimal(fuelLowBits);
							int distanceToEmpty = BinaryConverter
									.binaryToDecimal(statusData.substring(64, 80));

							currentVolume = Integer.parseInt(VehicleHelper
									.getPreference(AudioControl.this,
											"progress", "5"));

							VehicleHelper.putPreference(AudioControl.this,
									"iDecimalDTE", String.valueOf(distanceToEmpty));
							VehicleHelper.putPreference(AudioControl.this,
									"mStrFinalaverageFuelEconomy",
									fuelEconomy);

							VehicleHelper.putPreference(AudioControl.this,
									"fuel", statusData);
						}

						// Frames whose first byte matches and whose length is 512 or 80 bits are
						// handed to VehicleWarningHandler.
						if (statusData
								.substring(0, 8)
								.equalsIgnoreCase(
										getResources().getString(
												R.string.thirteen))
								&& statusData.length() == thirteenFrameLength) {
							packetParser.parseVehicleData(statusData,
									AudioControl.this);
						}

						if (statusData
								.substring(0, 8)
								.equalsIgnoreCase(
										getResources().getString(
												R.string.six))
								&& statusData.length() == sixFrameLength) {
							packetParser.parseVehicleData(statusData,
									AudioControl.this);
						}

						if (statusData.length() == climateFrameLength) {
							VehicleHelper.putPreference(
									AudioControl.this,
									"climate",
									statusData);
						}

						// Connection frame: 32 bits, first byte R.string.two and bits 16 to 24
						// R.string.one. A last byte of R.string.zero marks the link connected;
						// R.string.two while connected disconnects, tells the wearable, clears
						// VehicleDataTask.pollingEnabled, resets the stored song name and closes
						// this screen with RESULT_OK. bluetoothConnected decides which of the two
						// frames is looked for.
						if (!bluetoothConnected
								&& statusData
										.substring(0, 8)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.two))
								&& statusData.length() == connectionFrameLength
								&& statusData
										.substring(16, 24)
										.equals(getResources().getString(
												R.string.one))
								&& statusData
										.substring(24, 32)
										.equals(getResources().getString(
												R.string.zero))) {
							bluetoothButton
									.setBackgroundResource(R.drawable.bluetooth_connected);
							bluetoothButton.setTag("Connected");
							bluetoothConnected = true;
						} else if (bluetoothConnected
								&& statusData
										.substring(0, 8)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.two))
								&& statusData.length() == connectionFrameLength
								&& statusData
										.substring(16, 24)
										.equals(getResources().getString(
												R.string.one))
								&& statusData
										.substring(24, 32)
										.equals(getResources().getString(
												R.string.two))) {
							bluetoothButton.setTag("Not Connected");

							BluetoothConnectionManager.connectionState = -1;

							// The disconnect steps run only while the manager reports state 3;
							// otherwise only the tag and connectionState change and the screen
							// stays open.
							if (BluetoothConnectionManager.getInstance()
									.getState() == 3) {
								BluetoothConnectionManager.getInstance()
										.disconnect();

								AppLogger
										.showToast(AudioControl.this,
												getString(R.string.disconnestedscorpio));

								sendConnectionState();

								VehicleDataTask.pollingEnabled = false;

								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth);
								bluetoothConnected = false;
								setResult(RESULT_OK);
								VehicleHelper.putPreference(
										AudioControl.this,
										"SongName",
										"0");
								finish();

							}
						}

						// Replies that are neither 120 bits nor 30 bytes may be tuner frames. A
						// 120-bit or 30-byte reply is taken as a source availability frame
						// whatever its first byte, and its bytes at bits 32, 48, 64, 80, 96 and
						// 112 color the labels.
						if (statusData.length() != nineteenFrameLength
								&& data.length != shortFrameLength) {
							if (data.length == fmByteLength
									|| statusData.length() == fmFrameLength) {

								// Stored as "fmfreq" for the tuner restore in onCreate, even when
								// the tuner is not the current source.
								VehicleHelper
										.putPreference(
												AudioControl.this,
												"fmfreq",
												statusData);

								frequencyCode = statusData.substring(32, 40);
								bandFlag = statusData.substring(48, 56);

								// Stored as "flag" for the tuner branch of the play/volume frame,
								// which shows the name or the frequency views from it.
								VehicleHelper.putPreference(AudioControl.this,
										"flag", bandFlag);
								frequencyBits = statusData.substring(56, 120);

								radioDisplayText = decodeText(frequencyBits);
								// The display changes only while the tuner is the current source;
								// for other sources the frame is only stored.
								if ("band".equalsIgnoreCase(currentSource)) {

									if ("00000001".equalsIgnoreCase(bandFlag)) {
										if (radioDisplayText.contains("AUTOSTOR")) {
											fmText.setText("  --.-");
											sendToServer(
													"/xuv_500_wear_audio_band_song_control",
													fmText.getText().toString());
											radioNameText.setVisibility(View.INVISIBLE);
											fmText.setVisibility(View.VISIBLE);
											textView1.setVisibility(View.INVISIBLE);
											fmLabel.setVisibility(View.INVISIBLE);
										} else {
											radioNameText.setVisibility(View.VISIBLE);
											radioNameText.setText(radioDisplayText
													.trim());
											fmLabel.setVisibility(View.INVISIBLE);
											fmText.setVisibility(View.INVISIBLE);
											textView1.setVisibility(View.INVISIBLE);
										}

									} else {
										fmLabel.setVisibility(View.VISIBLE);
										fmText.setVisibility(View.VISIBLE);
										textView1.setVisibility(View.VISIBLE);
										if (radioDisplayText.contains("AUTOSTOR")) {
											fmText.setText("  --.-");
											fmText.setVisibility(View.VISIBLE);
											textView1.setVisibility(View.INVISIBLE);
											fmLabel.setVisibility(View.INVISIBLE);
										} else {
											fmText.setText(radioDisplayText.trim());
										}

										sendToServer(
												"/xuv_500_wear_audio_band_song_control",
												fmText.getText().toString());
										radioNameText.setVisibility(View.INVISIBLE);
									}
								}

								// Below, for FM1, FM2 and AUTO FM, radioDisplayText is set to
								// "high.low" from these bytes after the display above was drawn
								// from the decoded text; bytes 98 and 3 give "98.3".
								frequencyHigh = frequencyBits.substring(8, 16);
								frequencyLow = frequencyBits.substring(24, 32);

								frequencyValue = Integer.parseInt(
										statusData.substring(128, 136), 2);

								if (frequencyValue > 0) {
									if (dateText != null)
										dateText.setTextColor(Color
												.parseColor("#FFFFFF"));
								} else {
									if (dateText != null)
										dateText.setTextColor(Color
												.parseColor("#FFFFFF"));
								}

								// Same band code table as the restore in onCreate; the unit set
								// here is used by the station list built from the next 504-bit
								// frame.
								if (frequencyCode.equals(fmCodeValue)) {
									fmLabel.setText("FM");
									headerLayout
											.setBackgroundResource(R.drawable.radiofmone);
									frequencyUnit = " MHz";
									textView1.setText("MHz");
								} else if (frequencyCode.equals(fm1CodeValue)) {
									fmLabel.setText("FM1");
									headerLayout
											.setBackgroundResource(R.drawable.radiofmone);
									radioDisplayText = BinaryConverter
											.binaryToDecimal(frequencyHigh)
											+ "."
											+ BinaryConverter.binaryToDecimal(frequencyLow);
									frequencyUnit = " MHz";
									textView1.setText("MHz");
								} else if (frequencyCode.equals(fm2CodeValue)) {
									fmLabel.setText("FM2");
									headerLayout
											.setBackgroundResource(R.drawable.radiofmtwo);
									radioDisplayText = BinaryConverter
											.binaryToDecimal(frequencyHigh)
											+ "."
											+ BinaryConverter.binaryToDecimal(frequencyLow);
									frequencyUnit = " MHz";
									textView1.setText("MHz");
								} else if (frequencyCode.equals(autoFmCodeValue)) {
									fmLabel.setText("AUTO FM");
									headerLayout
											.setBackgroundResource(R.drawable.autofm);
									refreshImage.setVisibility(View.VISIBLE);
									radioDisplayText = BinaryConverter
											.binaryToDecimal(frequencyHigh)
											+ "."
											+ BinaryConverter.binaryToDecimal(frequencyLow);
									frequencyUnit = " MHz";
									textView1.setText("MHz");
								} else if (frequencyCode.equals(amCodeValue)) {
									headerLayout
											.setBackgroundResource(R.drawable.radioam);
									fmLabel.setText("AM");
									frequencyHigh = frequencyBits.substring(0, 16);
									frequencyUnit = " KHz";
									textView1.setText("KHz");
								} else if (frequencyCode.equals(am1CodeValue)) {
									headerLayout
											.setBackgroundResource(R.drawable.radioam);
									frequencyHigh = frequencyBits.substring(0, 16);
									fmLabel.setText("AM1");
									frequencyUnit = " KHz";
									textView1.setText("KHz");
								} else if (frequencyCode.equals(am2CodeValue)) {
									headerLayout
											.setBackgroundResource(R.drawable.radioam);
									frequencyHigh = frequencyBits.substring(0, 16);
									fmLabel.setText("AM2");
									frequencyUnit = " KHz";
									textView1.setText("KHz");
								} else if (frequencyCode.equals(autoAmCodeValue)) {
									headerLayout
											.setBackgroundResource(R.drawable.radioautoam);
									refreshImage.setVisibility(View.VISIBLE);
									fmLabel.setText("AUTO AM");
									frequencyHigh = frequencyBits.substring(0, 16);
									frequencyUnit = " KHz";
									textView1.setText("KHz");
								} else if (drmCodeValue.equals(frequencyCode)) {
									fmLabel.setText("DRM");
								} else if (dabCodeValue.equals(frequencyCode)) {
									fmLabel.setText("DAB");
								}
							}
						} else {
							// The whole frame is stored as "firststatusmedia" whatever its first
							// byte; the per-source preferences are stored only by the
							// R.string.nineteen branch below.
							VehicleHelper.putPreference(
									AudioControl.this,
									"firststatusmedia",
									statusData);

							firstStatusData = VehicleHelper.getPreference(
									AudioControl.this,
									"firststatusmedia",
									"0");

							ipodData = statusData.substring(32, 40);
							usbData = statusData.substring(48, 56);
							auxData = statusData.substring(64, 72);
							btData = statusData.substring(80, 88);
							tunerData = statusData.substring(96, 104);
							cdData = statusData.substring(112, 120);

							if (ipodData != null) {
								if (ipodData
										.equalsIgnoreCase(activeCodeValue)) {
									ipodText.setTextColor(Color
											.parseColor("#32cadb"));
								} else {
									ipodText.setTextColor(Color.WHITE);
								}
							}

							if (usbData != null) {
								if (usbData
										.equalsIgnoreCase(activeCodeValue)) {
									usbText.setTextColor(Color
											.parseColor("#32cadb"));
								} else {
									usbText.setTextColor(Color.WHITE);
								}
							}

							if (auxData != null) {
								if (auxData
										.equalsIgnoreCase(activeCodeValue)) {
									auxText.setTextColor(Color
											.parseColor("#32cadb"));
								} else {
									auxText.setTextColor(Color.WHITE);
								}
							}

							if (tunerData != null) {
								if (tunerData
										.equalsIgnoreCase(activeCodeValue)) {
									bandText.setTextColor(Color
											.parseColor("#32cadb"));
								} else {
									bandText.setTextColor(Color.WHITE);
								}
							}

							if (cdData != null) {
								cdData.equalsIgnoreCase(activeCodeValue);
							}

							if (btData != null) {
								if (btData
										.equalsIgnoreCase(activeCodeValue)) {
									btText.setTextColor(Color
											.parseColor("#32cadb"));
								} else {
									btText.setTextColor(Color.WHITE);
								}
							}

						}

						// Only a 120-bit frame with first byte R.string.nineteen stores the six
						// availability bytes that onCreate reads back.
						if (statusData
								.substring(0, 8)
								.equalsIgnoreCase(
										getResources().getString(
												R.string.nineteen))
								&& statusData.length() == nineteenFrameLength) {

							ipodData = statusData.substring(32, 40);
							VehicleHelper.putPreference(
									AudioControl.this,
									"IpodData",
									ipodData);

							usbData = statusData.substring(48, 56);
							VehicleHelper.putPreference(
									AudioControl.this,
									"UsbData",
									usbData);

							auxData = statusData.substring(64, 72);
							VehicleHelper.putPreference(
									AudioControl.this,
									"AuxData",
									auxData);

							btData = statusData.substring(80, 88);
							VehicleHelper
									.putPreference(
											AudioControl.this,
											"btAudioData",
											btData);

							tunerData = statusData.substring(96, 104);
							VehicleHelper.putPreference(
									AudioControl.this,
									"TunerData",
									tunerData);

							cdData = statusData.substring(112, 120);
							VehicleHelper.putPreference(
									AudioControl.this,
									"CdData",
									cdData);

							VehicleHelper.putPreference(
									AudioControl.this,
									"firststatusmedia",
									statusData);

						} else if (data.length == volumeFrameLength) {
							// play state, active source and volume
							statusData = VehicleHelper.bytesToBinary(data);
							VehicleHelper
									.putPreference(
											AudioControl.this,
											"secondplayvolumestatusmedia",
											statusData);
							volumeCode = statusData.substring(32, 40);
							sourceId = statusData.substring(48, 56);
							volumeBits = statusData.substring(64, 72);
							volumeText = "" + BinaryConverter.binaryToDecimal(volumeBits);

							volumeLevel = Integer.parseInt(volumeBits, 2);

							sourceVolume = Integer.parseInt(volumeCode, 2);

							// Before the new source is picked, the previously selected label gets
							// its normal background back: switching from iPod to USB gives the
							// iPod label audipod again and the USB label usb_hover. The CD and
							// other-source branches leave selectedSourceView unchanged.
							if (data.length == volumeFrameLength) {
								if (selectedSourceView != null) {
									selectedSourceView
											.setBackgroundDrawable(sourceDrawable);
								}
							}

							// Each branch sets currentSource, sourceTag or the band flags and the
							// source label, enables the transport buttons at alpha 220 or disables
							// them at 128, and tells the wearable which source is selected.
							if (sourceId.equalsIgnoreCase(getResources()
									.getString(R.string.zero))) {
								headerLayout.setVisibility(View.VISIBLE);
								bandSelected = false;
								bandMode = false;
								selectedSourceView = ipodText;
								sourceTag = "ipod";
								currentSource = "ipod";
								volumeImage.setEnabled(true);
								volumeImage.getBackground().setAlpha(220);
								leftBeforeImage.setEnabled(true);
								leftBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.setEnabled(true);
								rightImage.setEnabled(true);
								rightImage.getBackground().setAlpha(220);
								playPauseImage.setEnabled(true);
								volumeImage.getBackground().setAlpha(220);
								sendToServer(
										"/xuv_500_wear_audio_selection_control",
										"audio_ipod_selection");
								sourceDrawable = getResources().getDrawable(
										R.drawable.audipod);

								ipodText.setBackgroundResource(R.drawable.ipad_hover);
								headerLayout
										.setBackgroundResource(R.drawable.audioipod);
								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
								drawerToggleImage.setVisibility(View.INVISIBLE);
								bandText.setText(R.string.Radio);
								radioNameText.setVisibility(View.GONE);
								songNameText.setVisibility(View.VISIBLE);
								fmLabel.setVisibility(View.INVISIBLE);
								fmText.setVisibility(View.INVISIBLE);
								textView1.setVisibility(View.INVISIBLE);
							} else if (sourceId.equalsIgnoreCase(getResources()
									.getString(R.string.one))) {
								headerLayout.setVisibility(View.VISIBLE);
								Log.w("Inside usb", sourceId);
								bandSelected = false;
								bandMode = false;
								selectedSourceView = usbText;
								sourceDrawable = getResources().getDrawable(
										R.drawable.audusb);
								usbText.setBackgroundResource(R.drawable.usb_hover);
								headerLayout
										.setBackgroundResource(R.drawable.audiousb);
								volumeImage.setEnabled(true);
								volumeImage.getBackground().setAlpha(220);
								leftBeforeImage.setEnabled(true);
								leftBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.setEnabled(true);
								rightImage.setEnabled(true);
								rightImage.getBackground().setAlpha(220);
								playPauseImage.setEnabled(true);
								currentSource = "usb";
								sendToServer(
										"/xuv_500_wear_audio_selection_control",
										"audio_usb_selection");

								sourceTag = "usb";
								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
								drawerToggleImage.setVisibility(View.INVISIBLE);
								drawerList.setVisibility(View.INVISIBLE);
								fmLabel.setVisibility(View.INVISIBLE);
								fmText.setVisibility(View.INVISIBLE);
								textView1.setVisibility(View.INVISIBLE);
								songNameText.setVisibility(View.VISIBLE);
								bandText.setText(R.string.Radio);
								radioNameText.setVisibility(View.GONE);
							} else if (sourceId.equalsIgnoreCase(getResources()
									.getString(R.string.two))) {
								headerLayout.setVisibility(View.VISIBLE);
								bandSelected = false;
								bandMode = false;
								selectedSourceView = auxText;
								sourceDrawable = getResources().getDrawable(
										R.drawable.audaux);
								auxText.setBackgroundResource(R.drawable.auxll_hover);
								headerLayout
										.setBackgroundResource(R.drawable.audioaux);

								currentSource = "AUX";
								sendToServer(
										"/xuv_500_wear_audio_selection_control",
										"audio_aux_selection");
								sourceTag = "aux";

								volumeImage.setEnabled(false);
								volumeImage.getBackground().setAlpha(128);
								leftBeforeImage.setEnabled(false);
								leftBeforeImage.getBackground().setAlpha(128);
								rightBeforeImage.getBackground().setAlpha(128);
								rightBeforeImage.setEnabled(false);
								playPauseImage
										.setBackgroundResource(R.drawable.pause_blur);
								sendToServer(
										"/xuv_500_wear_audio_actions_control",
										"audio_pause_action");
								playPauseImage.setEnabled(false);
								rightImage.setEnabled(false);
								rightImage.getBackground().setAlpha(128);

								drawerToggleImage.setVisibility(View.INVISIBLE);
								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
								bandText.setText(R.string.Radio);
								radioNameText.setVisibility(View.GONE);
								songNameText.setVisibility(View.VISIBLE);
								fmLabel.setVisibility(View.INVISIBLE);
								fmText.setVisibility(View.INVISIBLE);
								textView1.setVisibility(View.INVISIBLE);

							} else if (sourceId.equalsIgnoreCase(getResources()
									.getString(R.string.three))) {
								headerLayout.setVisibility(View.VISIBLE);
								bandMode = false;
								selectedSourceView = btText;
								sourceDrawable = getResources().getDrawable(
										R.drawable.audblu);
								btText.setBackgroundResource(R.drawable.bt_hover);
								songNameText.setVisibility(View.VISIBLE);
								headerLayout
										.setBackgroundResource(R.drawable.audiobt);
								bandSelected = false;
								currentSource = "BT";
								sendToServer(
										"/xuv_500_wear_audio_selection_control",
										"audio_bt_selection");
								volumeImage.setEnabled(false);
								volumeImage.getBackground().setAlpha(128);
								leftBeforeImage.setEnabled(true);
								leftBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.setEnabled(true);
								rightImage.setEnabled(false);
								rightImage.getBackground().setAlpha(128);
								playPauseImage.setEnabled(true);
								sourceTag = "bt";
								drawerToggleImage.setVisibility(View.INVISIBLE);
								fmLabel.setVisibility(View.INVISIBLE);
								fmText.setVisibility(View.INVISIBLE);
								textView1.setVisibility(View.INVISIBLE);
								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
								bandText.setText(R.string.Radio);
								radioNameText.setVisibility(View.GONE);
							} else if (sourceId.equalsIgnoreCase(getResources()
									.getString(R.string.four))) {
								headerLayout.setVisibility(View.VISIBLE);
								bandSelected = true;
								selectedSourceView = bandText;
								sendToServer(
										"/xuv_500_wear_audio_selection_control",
										"audio_band_selection");
								sourceDrawable = getResources().getDrawable(
										R.drawable.audband);
								bandText.setBackgroundResource(R.drawable.band_hover);
								Log.w("Inside band", sourceId);
								// The stored flag of the last tuner frame decides whether the name
								// or the frequency views are shown; with no stored flag the
								// frequency views are shown.
								String flag = VehicleHelper.getPreference(
										AudioControl.this,
										"flag", "0");
								if (flag != "0") {
									if ("00000001".equalsIgnoreCase(flag)) {
										radioNameText.setVisibility(View.VISIBLE);

										fmLabel.setVisibility(View.INVISIBLE);
										fmText.setVisibility(View.INVISIBLE);
										textView1.setVisibility(View.INVISIBLE);

									} else {
										radioNameText.setVisibility(View.GONE);

										fmLabel.setVisibility(View.VISIBLE);
										fmText.setVisibility(View.VISIBLE);
										textView1.setVisibility(View.VISIBLE);
									}
								} else {
									radioNameText.setVisibility(View.GONE);

									fmLabel.setVisibility(View.VISIBLE);
									fmText.setVisibility(View.VISIBLE);
									textView1.setVisibility(View.VISIBLE);
								}
								volumeImage.setEnabled(true);
								volumeImage.getBackground().setAlpha(220);
								leftBeforeImage.setEnabled(true);
								leftBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.setEnabled(true);
								rightImage.setEnabled(true);
								rightImage.getBackground().setAlpha(220);
								playPauseImage.setEnabled(true);
								drawerToggleImage.setVisibility(View.VISIBLE);
								sourceTag = "bandcenter";
								currentSource = "band";
								optionsLayout.setEnabled(false);

								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
								bandMode = true;
								bandText.setText(R.string.band);
								songNameText.setVisibility(View.INVISIBLE);
							} else if (sourceId.equalsIgnoreCase(getResources()
									.getString(R.string.five))) {
								headerLayout.setVisibility(View.VISIBLE);
								bandSelected = false;
								bandMode = false;
								sourceDrawable = getResources().getDrawable(
										R.drawable.audcd);
								headerLayout
										.setBackgroundResource(R.drawable.audiocd);
								currentSource = "cd";

								sendToServer(
										"/xuv_500_wear_audio_selection_control",
										"audio_bt_selection");
								sourceTag = "cd";
								volumeImage.setEnabled(true);
								volumeImage.getBackground().setAlpha(220);
								leftBeforeImage.setEnabled(true);
								leftBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.getBackground().setAlpha(220);
								rightBeforeImage.setEnabled(true);
								rightImage.setEnabled(true);
								rightImage.getBackground().setAlpha(220);
								playPauseImage.setEnabled(true);
								songNameText.setVisibility(View.VISIBLE);
								fmText.setVisibility(View.INVISIBLE);
								fmLabel.setVisibility(View.INVISIBLE);
								textView1.setVisibility(View.INVISIBLE);
								drawerToggleImage.setVisibility(View.GONE);
								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
								bandText.setText(R.string.Radio);
								radioNameText.setVisibility(View.GONE);

							} else if ("11111111".equalsIgnoreCase(sourceId)) {
								// A source byte of "11111111" disables the transport buttons,
								// hides the header and tells the wearable that playback is paused.
								currentSource = "OTHER";
								bandMode = false;
								headerLayout.setVisibility(View.INVISIBLE);
								fmText.setVisibility(View.INVISIBLE);
								fmLabel.setVisibility(View.INVISIBLE);
								textView1.setVisibility(View.INVISIBLE);
								songNameText.setVisibility(View.VISIBLE);
								radioNameText.setVisibility(View.GONE);
								songNameText.setText("");
								songNameText.setText("  Playing from other source");
								sendToServer(
										"/xuv_500_wear_audio_band_song_control",
										songNameText.getText().toString());
								volumeImage.setEnabled(false);
								volumeImage.getBackground().setAlpha(128);

								playPauseImage.setEnabled(false);
								playPauseImage
										.setBackgroundResource(R.drawable.pause_blur);

								sendToServer(
										"/xuv_500_wear_audio_actions_control",
										"audio_pause_action");
								leftBeforeImage.setEnabled(false);
								leftBeforeImage.getBackground().setAlpha(128);
								rightBeforeImage.getBackground().setAlpha(128);
								rightBeforeImage.setEnabled(false);
								rightImage.setEnabled(false);
								rightImage.getBackground().setAlpha(128);
								songNameText.setVisibility(View.VISIBLE);
								drawerToggleImage.setVisibility(View.GONE);
								drawerLayout
										.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
								bandText.setText(R.string.Radio);
								radioNameText.setVisibility(View.GONE);

							}

							// Only AUX gets a "   Playing from AUX" line here.
							if ("Aux".equalsIgnoreCase(currentSource)) {
								songNameText.setVisibility(View.VISIBLE);
								if ("BT".equalsIgnoreCase(currentSource)) {
									songNameText.setText("Playing from "
											+ currentSource + " Audio");
								} else {
									songNameText.setText("   Playing from "
											+ currentSource);
								}
								sendToServer(
										"/xuv_500_wear_audio_band_song_control",
										songNameText.getText().toString());
							}

							// A press captured state 1; frames still reporting 1 leave the button
							// alone while playStateChangePending is set, and the first frame
							// reporting 0 clears it and draws the pause image. With no press
							// pending, every frame redraws the button, and each redraw is followed
							// by a "Send_audio_callback" broadcast.
							if (secondStatusVolume != sourceVolume) {
								playStateChangePending = false;
								// The tuner reads 5 as unmute and 6 as mute, other sources 0 as
								// pause and 1 as play; any other value draws nothing but still
								// broadcasts.
								if (sourceTag == "bandcenter") {
									if (volumeCode.equals(unmuteCodeValue)) {
										playPauseImage
												.setBackgroundResource(R.drawable.imgradioplay);
										sendToServer(
												"/xuv_500_wear_audio_actions_control",
												"audio_unmute_action");
										unmuted = true;

									} else if (volumeCode.equals(muteCodeValue)) {
										unmuted = false;
										playPauseImage
												.setBackgroundResource(R.drawable.imgradiomute);
										sendToServer(
												"/xuv_500_wear_audio_actions_control",
												"audio_mute_action");
									}

									Intent reciever = new Intent(
											"Send_audio_callback");
									sendBroadcast(reciever);
								} else {
									if (volumeCode.equals(pauseCodeValue)) {
										playPauseImage
												.setBackgroundResource(R.drawable.pause);
										sendToServer(
												"/xuv_500_wear_audio_actions_control",
												"audio_pause_action");
										paused = true;
									} else if (volumeCode.equals(playCodeValue)) {
										playPauseImage
												.setBackgroundResource(R.drawable.play);
										sendToServer(
												"/xuv_500_wear_audio_actions_control",
												"audio_play_action");
										paused = false;
									}

									Intent reciever = new Intent(
											"Send_audio_callback");
									sendBroadcast(reciever);
								}
							} else {
								if (!playStateChangePending) {
									if (sourceTag == "bandcenter") {
										if (volumeCode.equals(unmuteCodeValue)) {
											unmuted = true;
											playPauseImage
													.setBackgroundResource(R.drawable.imgradioplay);
											sendToServer(
													"/xuv_500_wear_audio_actions_control",
													"audio_unmute_action");

										} else if (volumeCode.equals(muteCodeValue)) {
											unmuted = false;
											playPauseImage
													.setBackgroundResource(R.drawable.imgradiomute);
											sendToServer(
													"/xuv_500_wear_audio_actions_control",
													"audio_mute_action");
										}

										Intent reciever = new Intent(
												"Send_audio_callback");
										sendBroadcast(reciever);
									} else {
										if (volumeCode.equals(pauseCodeValue)) {
											playPauseImage
													.setBackgroundResource(R.drawable.pause);
											sendToServer(
													"/xuv_500_wear_audio_actions_control",
													"audio_pause_action");
											paused = true;
										} else if (volumeCode.equals(playCodeValue)) {
											playPauseImage
													.setBackgroundResource(R.drawable.play);
											sendToServer(
													"/xuv_500_wear_audio_actions_control",
													"audio_play_action");
											paused = false;
										}

										Intent reciever = new Intent(
												"Send_audio_callback");
										sendBroadcast(reciever);
									}

								}
							}

							// Releasing the slider at 12 sets volumeChangePending; frames still
							// reporting 8 leave the slider at 12, and the first frame reporting 12
							// clears the flag. With nothing pending, each frame moves the slider
							// to the reported level and sends it to the wearable.
							if (volumeSeekBar.getProgress() == volumeLevel) {
								volumeChangePending = false;
								volumeSeekBar.setProgress(Integer
										.parseInt(volumeText));
								sendToServer(
										"/xuv_500_wear_audio_volume_control",
										String.valueOf(volumeSeekBar
												.getProgress()));
								volumeSeekBar.refresh();
								if (volumeSeekBar.getProgress() == 0) {
									volumeSymbolImage
											.setBackgroundResource(R.drawable.imgradiomuteblur);
								} else {
									volumeSymbolImage
											.setBackgroundResource(R.drawable.imgradioplayblur);
								}
							} else {
								if (!volumeChangePending) {
									volumeSeekBar.setProgress(Integer
											.parseInt(volumeText));
									sendToServer(
											"/xuv_500_wear_audio_volume_control",
											String.valueOf(volumeSeekBar
													.getProgress()));
									volumeSeekBar.refresh();
									if (volumeSeekBar.getProgress() == 0) {
										volumeSymbolImage
												.setBackgroundResource(R.drawable.imgradiomuteblur);
									} else {
										volumeSymbolImage
												.setBackgroundResource(R.drawable.imgradioplayblur);
									}
								}
							}
						} else if (statusData.length() == 504) {
							// station list of the band
							VehicleHelper
									.putPreference(
											AudioControl.this,
											"ststionlist",
											statusData);
							String stationFlag1 = statusData.substring(32, 40);
							stationBits1 = statusData.substring(40, 104);
							String stationFlag2 = statusData.substring(112, 120);
							stationName1 = decodeText(stationBits1);
							stationBits2 = statusData.substring(120, 184);
							stationName2 = decodeText(stationBits2);
							String stationFlag3 = statusData.substring(192, 200);
							stationBits3 = statusData.substring(200, 264);
							stationName3 = decodeText(stationBits3);
							String stationFlag4 = statusData.substring(272, 280);
							stationBits4 = statusData.substring(280, 344);
							stationName4 = decodeText(stationBits4);
							String stationFlag5 = statusData.substring(352, 360);
							stationBits5 = statusData.substring(360, 424);
							stationName5 = decodeText(stationBits5);
							String stationFlag6 = statusData.substring(432, 440);
							stationBits6 = statusData.substring(440, 504);
							stationName6 = decodeText(stationBits6);

							stationItems.clear();
							stationItems.add(stationName1);
							stationItems.add(stationName2);
							stationItems.add(stationName3);
							stationItems.add(stationName4);
							stationItems.add(stationName5);
							stationItems.add(stationName6);

							int[] flagValues = new int[] {
									Integer.parseInt(stationFlag1, 2),
									Integer.parseInt(stationFlag2, 2),
									Integer.parseInt(stationFlag3, 2),
									Integer.parseInt(stationFlag4, 2),
									Integer.parseInt(stationFlag5, 2),
									Integer.parseInt(stationFlag6, 2) };

							final String[] valueUnit = new String[2];
							if (" MHz".equalsIgnoreCase(frequencyUnit)) {
								valueUnit[0] = " MHz";
								valueUnit[1] = "";
							} else {
								valueUnit[0] = " KHz";
								valueUnit[1] = "";
							}

							ArrayList<HashMap<String, String>> stationRows = new ArrayList<HashMap<String, String>>();
							for (int i = 0; i < stationItems.size(); i++) {
								entry = new HashMap<String, String>();
								entry.put("freq", stationItems.get(i)
										+ valueUnit[flagValues[i]]);
								stationRows.add(entry);
							}
							DateGridAdapter stationAdapter = new DateGridAdapter(
									AudioControl.this, stationRows,
									frequencyValue);
							drawerList.setAdapter(stationAdapter);

							optionsLayout.setEnabled(true);
						}

						// Access mode frames have 32 bits and first byte R.string.seven; a last
						// byte of R.string.two stores "Accessmode" as "1", and R.string.one stores
						// "0".
						if (statusData.length() == 32
								&& statusData
										.substring(0, 8)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.seven))
								&& statusData
										.substring(24, 32)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.two))) {
							VehicleHelper.putPreference(
									AudioControl.this,
									"Accessmode", "1");
						}
						// The else-if chain below hangs on this second check, so the
						// connection-lost and song frames are tested only when it fails.
						if (statusData.length() == 32
								&& statusData
										.substring(0, 8)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.seven))
								&& statusData
										.substring(24, 32)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.one))) {
							VehicleHelper.putPreference(
									AudioControl.this,
									"Accessmode", "0");

						} else if (statusData
								.substring(0, 8)
								.equalsIgnoreCase(
										getResources().getString(
												R.string.four))
								&& statusData
										.substring(24, 32)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.four))
								&& statusData.length() == connectionFrameLength) {
							// Connection-lost frame: 32 bits with first and last byte
							// R.string.four. The screen closes with RESULT_OK either way,
							// disconnect is called only while the manager reports state 3, and
							// AppState.bluetoothConnected is cleared after both paths.
							BluetoothConnectionManager.connectionState = -1;
							if (BluetoothConnectionManager.getInstance()
									.getState() == 3) {
								BluetoothConnectionManager.getInstance()
										.disconnect();
								AppLogger
										.showToast(AudioControl.this,
												getString(R.string.disconnestedscorpio));

								sendConnectionState();
								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth);
								setResult(RESULT_OK);
								finish();

							} else {
								BluetoothConnectionManager.connectionState = -1;
								AppLogger
										.showToast(AudioControl.this,
												getString(R.string.disconnestedscorpio));
								sendConnectionState();
								bluetoothButton
										.setBackgroundResource(R.drawable.bluetooth);
								setResult(RESULT_OK);
								finish();
							}
							AppState.bluetoothConnected = false;

						} else if (data.length == twentyThreeFrameLength
								&& statusData
										.substring(0, 8)
										.equalsIgnoreCase(
												getResources().getString(
														R.string.twentythree))) {
							// The 128-byte song frame is decoded from the raw bytes, stored as
							// "SongName" for onCreate, shown and sent to the wearable.
							String songName = decodeTextBytes(data);
							VehicleHelper
									.putPreference(
											AudioControl.this,
											"SongName",
											songName);

							songNameText.setText(songName);
							sendToServer(
									"/xuv_500_wear_audio_band_song_control",
									songNameText.getText().toString());
						}

					}
				} catch (Exception e) {
					// An exception ends the parsing of this frame only; the checks after the
					// failing step are skipped, and the next frame starts fresh.
					e.printStackTrace();
				}
			}
		});
		// The raw reply reaches the wearable whatever the parsing does.
		AppController
				.getAppInstance()
				.sendPayloadToWear("/xuv_500_wear_audio_control_response", data);

	}

	/**
	 * Closes this screen when the started menu returns RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code counts: RESULT_OK from the started menu closes this screen with
		// RESULT_OK, which passes the result on to this screen's caller.
		if (resultCode == RESULT_OK) {
			try {
				setResult(RESULT_OK);
				finish();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		// Clears the foreground marker, as onDestroy also does.
		AppController.setPrefString("foreground_activity", "");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Dragging sends nothing; the volume goes out only when the touch ends, in
		// onStopTrackingTouch.
		AppLogger.logDebug("INside Progress Chagned:::");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		AppLogger.logDebug("INside ON Seek Start:::");
	}

	/**
	 * Sends the new volume to the vehicle when the user releases the seek bar.
	 * 
	 * @param seekBar
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing at 12 sends 21, 34, 1, 12 (21 + 0 + 1 + 12); Byte.parseByte accepts levels up
		// to 127.
		progressValue = seekBar.getProgress();
		if (progressValue == 0) {
			volumeSymbolImage.setBackgroundResource(R.drawable.imgradiomuteblur);
		} else {
			volumeSymbolImage.setBackgroundResource(R.drawable.imgradioplayblur);
		}

		volumeByte = Byte.parseByte("" + seekBar.getProgress());
		commandValue = VehicleHelper.padBinary(Integer.parseInt(
				VehicleHelper.padBinary(21), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(0), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(1), 2)
				+ Integer.parseInt(VehicleHelper.padBinary(volumeByte), 2));
		commandString = VehicleHelper.padBinary(21) + commandValue
				+ VehicleHelper.padBinary(1)
				+ VehicleHelper.padBinary(volumeByte);
		commandBytes = VehicleHelper.binaryToBytes(commandString);
		if (commandBytes != null) {
			// Marks the volume as in flight. onDataReceived then leaves the slider alone until a frame
			// reports this same level.
			volumeChangePending = true;
			VehicleHelper.sendRequest(commandBytes, getApplicationContext());
		}
	}

	/**
	 * Handles the Bluetooth button: offers to disconnect or to go back to the
	 * home page.
	 */
	public class BluetoothSettingsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.bluetooth_settings) {
				view.startAnimation(AnimationUtils.loadAnimation(
						AudioControl.this, R.anim.slidew));

				// While the manager reports state 3 the dialog asks whether to disconnect;
				// otherwise it offers to leave this screen.
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					bluetoothConnected = true;

					final Dialog dialog = new Dialog(AudioControl.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);

					final TextView header = (TextView) dialog.findViewById(R.id.alertheader);
					header.setText("Proceed to Disconnect?");
					header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

					final Window window = dialog.getWindow();
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);
					Button ok = (Button) dialog.findViewById(R.id.ok);

					Button cancel = (Button) dialog.findViewById(R.id.cancel);

					ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// AppState.pendingCommand is set to 3 and
							// VehicleDataTask.pollingEnabled is cleared before the disconnect
							// command 0, 2, 1, 1 (0 + 1 + 1 = 2) is sent and a status task is
							// started.
							AppState.pendingCommand = 3;
							VehicleDataTask.pollingEnabled = false;
							commandSum = Integer
									.parseInt(
											VehicleHelper
													.padBinary(shutdownCodeA),
											2)
									+ Integer
											.parseInt(
													VehicleHelper
															.padBinary(shutdownCodeB),
													2)
									+ Integer
											.parseInt(
													VehicleHelper
															.padBinary(shutdownCodeC),
													2);
							commandValue = VehicleHelper.padBinary(commandSum);
							commandString = VehicleHelper
									.padBinary(shutdownCodeA)
									+ commandValue
									+ VehicleHelper
											.padBinary(shutdownCodeB)
									+ VehicleHelper
											.padBinary(shutdownCodeC);
							commandBytes = VehicleHelper
									.binaryToBytes(commandString);
							sendPacket(commandBytes);
							sendStatusRequest();
							dialog.dismiss();
						}
					});

					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});

					dialog.show();

				} else {
					final Dialog dialog = new Dialog(AudioControl.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setContentView(R.layout.coustomalertdialog);

					TextView header = (TextView) dialog.findViewById(R.id.alertheader);
					header.setText("Please click the bluetooth button from home page. Redirect to home page?");
					header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

					Window window = dialog.getWindow();
					window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.setGravity(Gravity.CENTER);
					Button ok = (Button) dialog.findViewById(R.id.ok);

					Button cancel = (Button) dialog.findViewById(R.id.cancel);

					ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// setResult comes before finish, so the caller receives RESULT_OK.
							setResult(RESULT_OK);
							finish();
							dialog.dismiss();
						}
					});

					cancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});

					dialog.show();

				}

			}
		}
	}
}
