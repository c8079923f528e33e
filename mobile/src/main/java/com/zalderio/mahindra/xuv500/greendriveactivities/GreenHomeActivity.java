/*
 * Shows a driving trip (ID, score as five leaf icons, fuel economy, previous score and four
 * behaviour gauges drawn from 11-frame image sets) and shares a rendered trip card to Facebook,
 * Twitter or WhatsApp. Live values come from shared preferences through refreshTripInfo, which
 * runs on resume and on the trip-update broadcast; a launch intent flagged history_filter shows
 * its own trip through updateTripUi instead. Each share path checks storage permissions (asking
 * with code 242 and resuming through pendingShare), fills the share layout, captures it to a JPEG
 * in Pictures/GreenDriveShots with saveBitmap, and hands that file to the target app with an
 * ACTION_SEND intent. After a share attempt, sendScoreData may send a status frame through
 * VehicleDataTask.sendToDevice. onDataReceived decodes 384-bit replies into stored uuid and vin
 * values.
 */
package com.zalderio.mahindra.xuv500.greendriveactivities;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.zalderio.mahindra.xuv500.greendriveservice.GreenDriveService;
import com.zalderio.mahindra.xuv500.greendrivesocialnw.TwitterLoginHelper;
import com.zalderio.mahindra.xuv500.greendriveview.CacheImageView;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.PermissionHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * This activity will handle trip updating UI
 */
public class GreenHomeActivity extends BaseActivity implements View.OnClickListener,
		TwitterLoginHelper.LoginListener, VehicleDataTask.ResponseListener {
	/**
	 * Last JPEG written by saveBitmap. Each share method reads it right after loadTripShareLayout,
	 * and shareImageTo sends it, so every save replaces the file that the next share uses.
	 */
	File savedImageFile;
	private TextView tripIdText,scoreText,previousScoreText,fuelEconomyText,suffixUnitText;
	private ImageView homeButton, menuButton, facebookButton, googlePlusButton,
			twitterButton, moreShareButton;
	/**
	 * Static gate for sendScoreData: while false, no status frame is sent. The WhatsApp and
	 * Twitter buttons clear it before they start a share.
	 */
	public static boolean shareInProgress;
	/**
	 * Static, so the posted share runnables and the static helpers can reach the spinner.
	 * bindViews reassigns it to this activity's view.
	 */
	public static LinearLayout loadingLayout;
	private RelativeLayout socialShareLayout;
	public static ALog log;
	private CacheImageView overspeedImage, gearImage, accelerationImage,
			idlingImage;
	private ImageView mobileDataIcon;
	private TwitterLoginHelper socialHelper;
	private PopupWindow popupMenu;
	private Intent launchIntent;
	private ContentValues previousTripValues;
    /**
     * scaleOnSave makes the next saveBitmap shrink the capture. scaleBitmap clears it again, so it
     * applies to one save only.
     */
    private boolean pendingSave=false,canShareFacebook,scaleOnSave=false;
    private ShareDialog shareDialog;
    private ImageView leafOne,leafTwo,leafThree,leafFour,leafFive;
	private static GreenHomeActivity instance;
	private CallbackManager callbackManager;
	private PermissionHelper permissionHelper;

	public static GreenHomeActivity getInstance() {
		if (instance == null) {
			instance = new GreenHomeActivity();
		}
		return instance;
	}

	/**
	 * Records which share is waiting for storage permission, so onRequestPermissionsResult can
	 * resume the matching method.
	 */
	public enum SOCIAL_SHARE {
		FACEBOOOK_SHARE, TWITTER_SHARE, WHATSAPP_SHARE
	};

	private Intent ackIntent = new Intent(
			"com.mahindra.greendrive.action.ACTION_SOCIAL_SHARE_REQUEST_ACK");
	private ContentValues[] tripRecords;
	private boolean  facebookSharePending;
	private JSONObject tripJson;
	private SOCIAL_SHARE pendingShare;
	/**
	 * Eleven frames each, indexed 0 to 10 by a 0–100 gauge value divided by 10, so 100 selects the
	 * last frame and 9 selects the first.
	 */
	private int[] idlingFrames = { R.raw.img_braking_0, R.raw.img_braking_1,
			R.raw.img_braking_2, R.raw.img_braking_3, R.raw.img_braking_4,
			R.raw.img_braking_5, R.raw.img_braking_6, R.raw.img_braking_7,
			R.raw.img_braking_8, R.raw.img_braking_9, R.raw.img_braking_10, };

	private int[] accelerationFrames = { R.raw.img_accelerator_0,
			R.raw.img_accelerator_1, R.raw.img_accelerator_2,
			R.raw.img_accelerator_3, R.raw.img_accelerator_4,
			R.raw.img_accelerator_5, R.raw.img_accelerator_6,
			R.raw.img_accelerator_7, R.raw.img_accelerator_8,
			R.raw.img_accelerator_9, R.raw.img_accelerator_10 };

	private int[] overspeedFrames = { R.raw.img_overspeed_0,
			R.raw.img_overspeed_1, R.raw.img_overspeed_2,
			R.raw.img_overspeed_3, R.raw.img_overspeed_4,
			R.raw.img_overspeed_5, R.raw.img_overspeed_6,
			R.raw.img_overspeed_7, R.raw.img_overspeed_8,
			R.raw.img_overspeed_9, R.raw.img_overspeed_10 };

	private int[] gearFrames = { R.raw.img_gearselection_0,
			R.raw.img_gearselection_1, R.raw.img_gearselection_2,
			R.raw.img_gearselection_3, R.raw.img_gearselection_4,
			R.raw.img_gearselection_5, R.raw.img_gearselection_6,
			R.raw.img_gearselection_7, R.raw.img_gearselection_8,
			R.raw.img_gearselection_9, R.raw.img_gearselection_10 };

	/**
	 * Receives both live trip updates and connectivity or Bluetooth link changes; bindViews
	 * registers it and onDestroy unregisters it.
	 */
	private BroadcastReceiver tripUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.mahindra.greendrive.action.ACTION_CURRENT_TRIP_UI_UPDATE")) {
				// When the screen shows a history trip, live updates are ignored so they don't
				// overwrite the stored trip's values.
				if (!launchIntent.getBooleanExtra("history_filter", false))
					refreshTripInfo();
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
					|| BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
					|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				updateMobileDataIcon();
			}
		}
	};

	/**
	 * The Handler binds to the calling thread's looper, so updateTripUi runs on a later pass of
	 * that loop rather than inside onCreate itself.
	 */
	private void postTripUpdate(final Intent intent) {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				updateTripUi(intent);
			}
		});
	}
	/**
	 * Depth-first delete: children first, then the directory itself, because a non-empty directory
	 * can't be deleted. It returns false at the first child that fails and leaves the remaining
	 * children in place. A null or non-existent path returns false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {

		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
				if (!success) {
					return false;
				}
			}
			return fileOrDirectory.delete();
		} else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
			return fileOrDirectory.delete();
		} else {
			return false;
		}
	}

	/**
	 * Deletes the app cache directory. Failures are swallowed, because the share paths call this
	 * only as a best-effort cleanup after an error.
	 */
	public static void clearCache(Context context) {
		try {
			deleteRecursive(context.getCacheDir());
		} catch (Exception e) {
		}
	}

	/**
	 * Callback for scanFile. It does nothing, so the media scan runs without the activity waiting
	 * on its result.
	 */
	class MediaScanListener implements
			MediaScannerConnection.OnScanCompletedListener {
		@Override
		public void onScanCompleted(String path, Uri uri) {
		}
	}



	/**
	 * Concatenates each byte's Integer.toBinaryString, left-padded with zeros to at least four
	 * digits. For example, byte 5 gives "101", which is padded to "0101". The returned string is
	 * what onDataReceived slices into 8-bit groups and fixed bit ranges.
	 */
	public static String bytesToBinary(byte[] response) {
		String binaryString = "";

		for (int i = 0; i < response.length; i++) {
			String temp = Integer.toBinaryString(Integer.parseInt("" + response[i]));
			if (temp.length() < 4) {
				int loop = 4 - temp.length();
				for (int idx = 0; idx < loop; idx++) {
					temp = "0" + temp;
				}
			}
			binaryString += temp;
		}

		String[] strArray = new String[binaryString.length() / 8];
		for (int idx = 0, i = 0; idx < binaryString.length(); idx += 8, i++) {
			strArray[i] = new String(binaryString.substring(idx, idx + 8));
		}
		return binaryString;
	}


	/**
	 * Maps a 0–100 score to green leaves, one per ten points above 40. For example, 85 falls in
	 * 80–89 and gives four green leaves and one grey; 49 gives all grey. A score above 100 matches
	 * no branch and leaves the icons unchanged.
	 */
	private void setLeafImages(int tripScore) {
		if (tripScore >= 90 && tripScore <= 100) {
			leafOne.setImageResource(R.drawable.leaf_green);
			leafTwo.setImageResource(R.drawable.leaf_green);
			leafThree.setImageResource(R.drawable.leaf_green);
			leafFour.setImageResource(R.drawable.leaf_green);
			leafFive.setImageResource(R.drawable.leaf_green);
		}
		else if (tripScore >= 80 && tripScore <= 89) {
			leafOne.setImageResource(R.drawable.leaf_green);
			leafTwo.setImageResource(R.drawable.leaf_green);
			leafThree.setImageResource(R.drawable.leaf_green);
			leafFour.setImageResource(R.drawable.leaf_green);
			leafFive.setImageResource(R.drawable.leaf_grey);
		}else if (tripScore >= 70 && tripScore <= 79) {
			leafOne.setImageResource(R.drawable.leaf_green);
			leafTwo.setImageResource(R.drawable.leaf_green);
			leafThree.setImageResource(R.drawable.leaf_green);
			leafFour.setImageResource(R.drawable.leaf_grey);
			leafFive.setImageResource(R.drawable.leaf_grey);
		}else if (tripScore >=60 && tripScore <= 69) {
			leafOne.setImageResource(R.drawable.leaf_green);
			leafTwo.setImageResource(R.drawable.leaf_green);
			leafThree.setImageResource(R.drawable.leaf_grey);
			leafFour.setImageResource(R.drawable.leaf_grey);
			leafFive.setImageResource(R.drawable.leaf_grey);
		}else if (tripScore >= 50 && tripScore <= 59) {
			leafOne.setImageResource(R.drawable.leaf_green);
			leafTwo.setImageResource(R.drawable.leaf_grey);
			leafThree.setImageResource(R.drawable.leaf_grey);
			leafFour.setImageResource(R.drawable.leaf_grey);
			leafFive.setImageResource(R.drawable.leaf_grey);
		}else if (tripScore < 50) {
			leafOne.setImageResource(R.drawable.leaf_grey);
			leafTwo.setImageResource(R.drawable.leaf_grey);
			leafThree.setImageResource(R.drawable.leaf_grey);
			leafFour.setImageResource(R.drawable.leaf_grey);
			leafFive.setImageResource(R.drawable.leaf_grey);
		}

	}

	/**
	 * Adds the saved JPEG to the media store so gallery and share targets can see it. The listener
	 * ignores the result.
	 */
	private void scanMediaFile(Context context,String filePath) {
		try {
			MediaScannerConnection.scanFile(context, new String[] { filePath },
                    null, new MediaScanListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the screen from a history intent's string extras. The score must parse as an int for
	 * setLeafImages. Each gauge value is divided by 10 to pick a frame; for example, "47" gives
	 * 47/10 = 4, so the frame at index 4 is shown, while "100" shows index 10.
	 */
	private void updateTripUi(Intent intent) {
		String tripId = intent.getStringExtra("trip_id");
		String tripScore = intent.getStringExtra("trip_score");
		String acceleration = intent.getStringExtra("aggressive_acceleration");
		String previousScore = intent.getStringExtra("previous_score");
		String fuelEconomy = intent.getStringExtra("fuel_economy");
		String overspeeding = intent.getStringExtra("overspeeding");
		String idling = intent.getStringExtra("unwanted_idling");
		String gearMismatch = intent.getStringExtra("gear_rpm_mismatch");
		// A trip ID starting with "--" marks a missing ID, and only "--" is shown.
		if ("--".equals(tripId.substring(0, 2))) {
			tripIdText.setText("--");
		} else {
			tripIdText.setText(tripId);
		}
		Log.i("TripScore", tripScore);
		Log.i("fuel values", fuelEconomy);
		scoreText.setText(tripScore);
		setLeafImages(Integer.parseInt(tripScore));
		// A fuel economy of "0.0" or "-0.0" counts as no data: "--" is shown and the unit suffix
		// is hidden.
		if (!"-0.0".equals(fuelEconomy) && !"0.0".equals(fuelEconomy)) {
			fuelEconomyText.setText(fuelEconomy);
			suffixUnitText.setVisibility(View.VISIBLE);
		} else {
			fuelEconomyText.setText("--");
			suffixUnitText.setVisibility(View.INVISIBLE);
		}
		if (previousScore != null && !"NA".equals(previousScore)) {
			previousScoreText.setText(previousScore);
		} else {
			previousScoreText.setText("--");
		}
		overspeedImage.loadImage(overspeedFrames[Integer.parseInt(overspeeding) / 10], true);
		accelerationImage.loadImage(accelerationFrames[Integer.parseInt(acceleration) / 10], true);
		gearImage.loadImage(gearFrames[Integer.parseInt(gearMismatch) / 10], true);
		idlingImage.loadImage(idlingFrames[Integer.parseInt(idling) / 10], true);
	}

	/**
	 * Captures the view into Pictures/GreenDriveShots/<current millis>.jpg and sets
	 * savedImageFile. It returns that file, or null when the directory can't be made. On an
	 * IOException the info bar is shown but the file is still returned and scanned.
	 */
	private File saveBitmap(Context context,View view) {
		Log.d("Save bit map:", "method in");
		File directory = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"GreenDriveShots");

		directory.mkdirs();

		Log.d("Save bit map:", "directory created");
		if (directory.exists()) {

		    savedImageFile = new File(directory.getPath() + File.separator
					+ System.currentTimeMillis() + ".jpg");
			Log.d("Save bit map:", savedImageFile.getAbsolutePath());
			FileOutputStream fos = null;
			Bitmap sentImage= captureView(view);
			// Only the Twitter path sets scaleOnSave, so only its next capture is shrunk to
			// 400x500.
			if(scaleOnSave){
				sentImage= scaleBitmap(sentImage);
			}
			try {
				savedImageFile.createNewFile();
				fos = new FileOutputStream(savedImageFile);


			/* compress the image, the quality already reduced here ( 0-100] mention the quality to save */
				try {
					sentImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					fos.flush();
				} finally {
					fos.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.i("TAG", "There was an issue saving the image.");
				log.showShortInfoBar("There was an issue saving the image.");
			}
			scanMediaFile(context,savedImageFile.getAbsolutePath());
			return savedImageFile;
		} else {
			if (!directory.mkdirs()) {
				Log.i("ATG", "Can't create directory to save the image");
			}
			log.showShortInfoBar("Can't create directory to save the image");
			return null;
		}
	}


	/**
	 * Renders the view offscreen at its current size. The background drawable is drawn first, or
	 * white when the view has none, so the JPEG has no transparent areas. A view with zero width
	 * or height makes createBitmap throw; the catch then shows an info bar, clears the cache and
	 * returns null.
	 */
	private Bitmap captureView(View view) {
		try {
			Bitmap screenShot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screenShot);
			Drawable bgDrawable = view.getBackground();
			if (bgDrawable != null)
				bgDrawable.draw(canvas);
			else
				canvas.drawColor(Color.WHITE);
			view.draw(canvas);
			return screenShot;
		} catch (Exception e) {
			log.showShortInfoBar("Please try later");
			clearCache(this);
			return null;
		}
	}

	/**
	 * Stretches the image to exactly 400x500, without keeping its aspect ratio. It clears
	 * scaleOnSave first, so the flag is consumed even when scaling fails and null is returned.
	 */
	public Bitmap scaleBitmap(Bitmap srcBmp){
		try {
			scaleOnSave = false;
			return Bitmap.createScaledBitmap(srcBmp, 400, 500, true);
		} catch (Exception e) {
			log.showShortInfoBar("Please try later");
			clearCache(this);
			return null;
		}
	}

	/**
	 * Sends savedImageFile to one named app through a content URI from the app's FileProvider
	 * authority, so the target app can read the file without direct file-path access. It returns
	 * false on any exception, such as the target having no matching activity. The caller passes
	 * this result to sendScoreData as status 1 or 0.
	 */
	private boolean shareImageTo(String packageName){

		try {
			Log.i("Sharing intent:",packageName+"URL:"+savedImageFile.getAbsolutePath());

			loadingLayout.setVisibility(View.GONE);
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			Uri imageUri = FileProvider.getUriForFile(this,
					"com.zalderio.mahindra.xuv500.provider",
					new File(savedImageFile.getAbsolutePath()));
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.setPackage(packageName);
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
			startActivity(shareIntent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses each 8-bit group with Byte.parseByte in radix 2, so a group whose value is above 127
	 * throws; onDataReceived's catch handles that. Only groups whose toHexByte string starts with
	 * "0" add a character, namely that string's second one. Other groups are dropped, and an empty
	 * input returns null.
	 */
	private String binaryToText(String str) {
		if (str.length() > 0) {
			String[] binaryText = new String[str.length() / 8];
			String text = "";
			int j = 0;
			for (int i = 0; i < str.length(); i += 8, j++) {
				binaryText[j] = VehicleHelper.toHexByte(Byte.parseByte(str.substring(i, i + 8), 2));
				if (binaryText[j].startsWith("0")) {
					binaryText[j] = binaryText[j].substring(1, 2);
					text = text + binaryText[j];
				}
			}
			return text;
		}
		return null;
	}

	/**
	 * Starts a share that arrives in the launch intent, chosen by the NWCHECK extra. Each branch
	 * waits 2000 ms before calling the share method. Because bindViews runs from both onCreate and
	 * onPostCreate, this runs twice per creation.
	 */
	private void handleShareRequest(Intent shareIntent) {
		try {
			// FACEBOOK also needs extraNeedToShare to be true. Removing that extra afterwards
			// keeps the second run from posting a second Facebook share.
			String fromModule = shareIntent.getStringExtra("NWCHECK");
			if (shareIntent.getBooleanExtra("extraNeedToShare", false)
					&& "FACEBOOK".equals(fromModule)) {
				loadingLayout.setVisibility(View.VISIBLE);
				if (!isNetworkAvailable(this)) {
					loadingLayout.setVisibility(View.GONE);
					log.showErrorBar(getString(R.string.toast_please_enable_internet));
					return;
				}
				if (!AppController.getPrefBoolean("prefIsTripOngoing")) {
					loadingLayout.setVisibility(View.GONE);
					log.showLongInfoBar(getString(R.string.toast_no_ongoing_trip));
					return;
				}
				try {
					facebookSharePending = true;
					canShareFacebook = ShareDialog.canShow(SharePhotoContent.class);
					new Handler()
							.postDelayed(
									new Runnable() {
										@Override
										public void run() {
											shareToFacebook(GreenHomeActivity.this);
										}
									}, 2000L);
				} catch (Exception e) {
					loadingLayout.setVisibility(View.GONE);
					ALog.logError("HomeActivity", e.getMessage(), e);
				}
				shareIntent.removeExtra("extraNeedToShare");
			} else if (fromModule != null
					&& !"FACEBOOK".equals(fromModule)
					&& "TWITTER".equals(fromModule)) {
				loadingLayout.setVisibility(View.VISIBLE);
				// Each run increments twitterShareCount, and shareToTwitter(true) shares only when
				// it reads exactly 2. Starting from 0, the two runs reach 2. The first delayed
				// call resets the count and shares; the second then sees 0 and only hides the
				// spinner.
				AppState.twitterShareCount++;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						shareToTwitter(true);
					}
				}, 2000L);
			} else if (fromModule != null
					&& !"FACEBOOK".equals(fromModule)
					&& !"TWITTER".equals(fromModule)
					&& "WHATSAPP".equals(fromModule)) {
				// No spinner or checks here, because shareToWhatsApp does its own network and trip
				// checks.
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {

					@Override
					public void run() {
						shareToWhatsApp();
					}
				}, 2000L);

			}
		} catch (Exception e) {
			loadingLayout.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/**
	 * Binds every view and click listener and creates the static ALog and the Twitter helper. It
	 * also registers tripUiReceiver for the trip-update, connectivity and ACL link actions, then
	 * handles any share request in the launch intent.
	 */
	private void bindViews() {
		socialShareLayout = (RelativeLayout) findViewById(R.id.trip_social_share);
		tripIdText = (TextView) findViewById(R.id.txtTripId);
		scoreText = (TextView) findViewById(R.id.txtScore);
		previousScoreText = (TextView) findViewById(R.id.txtPreviousScore);
		fuelEconomyText = (TextView) findViewById(R.id.txtFuelEconomy);
		suffixUnitText = (TextView)findViewById(R.id.suffixunit);
		homeButton = (ImageView) findViewById(R.id.imgHome);
		menuButton = (ImageView) findViewById(R.id.imgMenu);
		facebookButton = (ImageView) findViewById(R.id.imgShareFacebook);
		googlePlusButton = (ImageView) findViewById(R.id.imgShareGooglePlus);
		twitterButton = (ImageView) findViewById(R.id.imgShareTwitter);
		mobileDataIcon = (ImageView) findViewById(R.id.imgMobileData);
		moreShareButton = (ImageView) findViewById(R.id.moreshare);
		moreShareButton.setOnClickListener(this);

		overspeedImage = (CacheImageView) findViewById(R.id.overspeed);
		gearImage = (CacheImageView) findViewById(R.id.gearselection);
		accelerationImage = (CacheImageView) findViewById(R.id.accelaration);
		idlingImage = (CacheImageView) findViewById(R.id.vehicleidling);
		loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);

		homeButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		googlePlusButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);

		log = new ALog(this);

		leafFive = (ImageView) findViewById(R.id.leaffive);
		leafOne= (ImageView)findViewById(R.id.leafone);
		leafTwo= (ImageView)findViewById(R.id.leaftwo);
		leafThree= (ImageView)findViewById(R.id.leafthree);
		leafFour= (ImageView)findViewById(R.id.leaffour);

		socialHelper = new TwitterLoginHelper(this, this);
		popupMenu = new PopupWindow(this);

		IntentFilter tripUiIntentFilter = new IntentFilter();
		tripUiIntentFilter.addAction("com.mahindra.greendrive.action.ACTION_CURRENT_TRIP_UI_UPDATE");
		tripUiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		tripUiIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		tripUiIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		registerReceiver(tripUiReceiver, tripUiIntentFilter);
		canShareFacebook = ShareDialog.canShow(SharePhotoContent.class);
		handleShareRequest(getIntent());
	}

	private void hideLoading(){
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Registered with shareDialog in onCreate; results reach it only because onActivityResult
	 * forwards them to callbackManager. On cancel or error it sends status 0 and deletes the saved
	 * screenshots.
	 */
	private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			hideLoading();
		}

		@Override
		public void onCancel() {
			hideLoading();
			log.showErrorBar(getString(R.string.toast_share_message_not_posted));
			sendScoreData(0);
			clearTempImages();
		}

		@Override
		public void onError(FacebookException exception) {
			hideLoading();
			log.showShortInfoBar(getString(R.string.toast_share_message_not_posted));
			sendScoreData(0);
			clearTempImages();
		}
	};
	/**
	 * pendingShare is set before the permission check so that a later permission grant can call
	 * this method again. Storage must be readable and writable because the card is saved as a
	 * public JPEG. Note that the card image is saved by loadTripShareLayout before the network and
	 * trip checks, so a file is written even when those checks stop the share.
	 */
	private void shareToWhatsApp() {

		pendingShare=SOCIAL_SHARE.WHATSAPP_SHARE;
		if(permissionHelper.hasPermission(GreenHomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
				permissionHelper.hasPermission(GreenHomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			clearCache(this);
			loadTripShareLayout();
			if (VehicleHelper.isPackageInstalled(this, "com.whatsapp")) {
				if (!isNetworkAvailable(getApplicationContext())) {
					log.showErrorBar(getString(R.string.toast_please_enable_internet));
					return;
				}
				if (!AppController.getPrefBoolean("prefIsTripOngoing")) {
					log.showLongInfoBar(getString(R.string.toast_no_ongoing_trip));
					return;
				}
				// Reads the share message preference; the result is not kept.
				AppController.getPrefString("prefCurrentTripShareMessage");

				if (savedImageFile == null || TextUtils.isEmpty(savedImageFile.getAbsolutePath().
						toString())) {
					return;
				}
				int data = 0;
				// A second installed-app check. The layout is then saved again, so savedImageFile
				// points to the newest capture when shareImageTo runs.
				if (isAppInstalled("com.whatsapp")) {
					loadTripShareLayout();

					if (savedImageFile != null && savedImageFile.getAbsoluteFile() != null) {
						if(shareImageTo("com.whatsapp")){
							data = 1;
						}
						sendScoreData(data);

					}else {
						loadingLayout.setVisibility(View.GONE);
						log.showShortInfoBar("Image was not created successfully");
					}
				}else{
					loadingLayout.setVisibility(View.GONE);
					log.showShortInfoBar(
							getString(R.string.toast_install_whatsapp));
					sendScoreData(data);
				}
			} else {
				log.showShortInfoBar(
						getString(R.string.toast_install_whatsapp));
			}
		}
		else {
			permissionHelper.requestPermission(GreenHomeActivity.this,242);
		}

	}

	/**
	 * The icon is on only when the network is available, the prefServerUpdate preference is true
	 * and BluetoothConnectionManager's state equals 3. Any other combination shows it off.
	 */
	private void updateMobileDataIcon() {
		if (isNetworkAvailable(this)
				&& AppController.getPrefBoolean("prefServerUpdate")
				&& BluetoothConnectionManager.getInstance()
				.getState() == 3) {
			mobileDataIcon.setImageResource(R.drawable.ic_mobile_data_on);
		} else {
			mobileDataIcon.setImageResource(R.drawable.ic_mobile_data_off);
		}
	}

	/**
	 * Fills the screen from the current-trip preferences while a trip is ongoing, and shows zero
	 * defaults otherwise. The previous score comes from the database. Each gauge value is divided
	 * by 10, and the text of the float before its decimal point becomes the frame index. For
	 * example, 47 gives 4.7, whose text "4.7" has three characters, so "4" is used; 100 gives
	 * "10.0", which has four, so "10" is used; 5 gives "0.5", so "0" is used.
	 */
	private void refreshTripInfo() {
		previousTripValues = DbHelper.getInstance().getPreviousTripScore();
		if (AppController.getPrefBoolean("prefIsTripOngoing")) {

			float acceleration = AppController
					.getPrefInt("prefCurrentTripAcceleration");
			float gear = AppController.getPrefInt("prefCurrentTripGearSelection");
			float idling = AppController.getPrefInt("prefCurrentTripIdling");
			float overspeed = AppController.getPrefInt("prefCurrentOverspeed");

			float idleMod = (idling / 10);
			float accMod = (acceleration / 10);
			float gearMod = (gear / 10);
			float overspeedMod = (overspeed / 10);
           if ("--".equals(AppController.getPrefString("prefCurrentTripID")
					.substring(0, 2))) {
				tripIdText.setText(("--"));
			}
			else {
				tripIdText.setText((AppController.getPrefString("prefCurrentTripID")));
		   }
			scoreText.setText(String.valueOf((AppController
					.getPrefInt("prefCurrentTripScore"))));
			// A fuel value of "--" leaves the old fuel text in place and only hides the unit
			// suffix.
			if (!"--".equals(AppController.getPrefString("prefCurrentTripFuel"))) {
				fuelEconomyText.setText(String.valueOf((AppController
						.getPrefString("prefCurrentTripFuel"))));
				suffixUnitText.setVisibility(View.VISIBLE);
			} else {
				suffixUnitText.setVisibility(View.INVISIBLE);
			}

			String idleModStr = "";
			if (String.valueOf(idleMod).contains(".")) {
				if (String.valueOf(idleMod).length() >= 4)
					idleModStr = String.valueOf(idleMod).substring(0, 2);
				else
					idleModStr = String.valueOf(idleMod).substring(0, 1);
			} else {
				idleModStr = Float.toString(idleMod);
			}

			String gearModStr = "";
			if (String.valueOf(gearMod).contains(".")) {
				if (String.valueOf(gearMod).length() >= 4)
					gearModStr = String.valueOf(gearMod).substring(0, 2);
				else
					gearModStr = String.valueOf(gearMod).substring(0, 1);
			} else {
				gearModStr = Float.toString(gearMod);
			}

			String accModStr = "";
			if (String.valueOf(accMod).contains(".")) {
				if (String.valueOf(accMod).length() >= 4)
					accModStr = String.valueOf(accMod).substring(0, 2);
				else
					accModStr = String.valueOf(accMod).substring(0, 1);
			} else {
				accModStr = Float.toString(accMod);
			}

			String overspeedModStr = "";
			if (String.valueOf(overspeedMod).contains(".")) {
				if (String.valueOf(overspeedMod).length() >= 4) {
					overspeedModStr = String.valueOf(overspeedMod).substring(0, 2);
				} else {
					overspeedModStr = String.valueOf(overspeedMod).substring(0, 1);
				}
			} else {
				overspeedModStr = Float.toString(overspeedMod);
			}

			overspeedImage
					.loadImage(
							overspeedFrames[Integer
									.parseInt(overspeedModStr)], true);
			accelerationImage.loadImage(accelerationFrames[Integer
					.parseInt(accModStr)], true);
			gearImage.loadImage(
					gearFrames[Integer.parseInt(gearModStr)], true);
			idlingImage
					.loadImage(
							idlingFrames[Integer
									.parseInt(idleModStr)], true);
			Log.i("Previous Score",
					String.valueOf(previousTripValues.getAsString("Previous TripScore")));
			// The previous score is shown only when the key exists and its text isn't the string
			// "null"; otherwise "--" is shown.
			if (previousTripValues != null
					&& previousTripValues
					.containsKey("Previous TripScore")
					&& !("null".equals((previousTripValues.getAsString("Previous TripScore"))))) {
				previousScoreText
						.setText(String
								.valueOf((previousTripValues
										.getAsString("Previous TripScore"))));
			} else {
				previousScoreText.setText(("--"));
			}
			int tripScore = AppController.getPrefInt("prefCurrentTripScore");
			setLeafImages(tripScore);

		} else {
			// With no ongoing trip, every field is reset, and each gauge shows frame 0.
			tripIdText.setText("");
			scoreText.setText(("00"));
			fuelEconomyText.setText(("--"));
			overspeedImage.loadImage(
					overspeedFrames[0], true);
			accelerationImage.loadImage(accelerationFrames[0], true);
			gearImage.loadImage(
					gearFrames[0], true);
			idlingImage
					.loadImage(
							idlingFrames[0], true);
			previousScoreText.setText("0.0");

		}
		updateMobileDataIcon();
	}

	/**
	 * Fills the share card and then saves it as an image through saveBitmap. A history launch
	 * intent supplies the values from its extras on the whole-trip background. Otherwise the last
	 * row of getSummaryTrips is used on the current-trip background.
	 */
	private void loadTripShareLayout() {
		try {
			if (launchIntent != null && launchIntent.getBooleanExtra("history_filter", false)) {
				launchIntent.putExtra("history_filter", true);
				{

					// setBackground exists only from API 16; older versions use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) {
						findViewById(R.id.trip_social_share)
								.setBackgroundDrawable(
										getResources()
												.getDrawable(
														R.drawable.bg_entire_trip_sharing_new));
					} else {
						findViewById(R.id.trip_social_share)
								.setBackground(
										getResources()
												.getDrawable(
														R.drawable.bg_entire_trip_sharing_new));
					}
					String startTime = launchIntent
							.getStringExtra("start_time");
					String endTime = launchIntent
							.getStringExtra("end_time");
					String tripScore = launchIntent
							.getStringExtra("trip_score");

					((TextView) findViewById(R.id.social_trip_score_share))
							.setText(String.valueOf(tripScore));

					// A distance of "0.0" or "-0.0" shows "--" and hides the km label; the average
					// speed below is treated the same way when it is "0".
					if (!"0.0".equalsIgnoreCase(String.valueOf(launchIntent.
							getStringExtra("distance_covered"))) &&
							!"-0.0".equalsIgnoreCase(String.valueOf(launchIntent.
									getStringExtra("distance_covered")))) {
						findViewById(R.id.social_trip_distance_km)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.social_trip_distance))
								.setText(String.valueOf(launchIntent
										.getStringExtra("distance_covered")));
					}else{
						((TextView) findViewById(R.id.social_trip_distance))
								.setText("--");
						findViewById(R.id.social_trip_distance_km)
								.setVisibility(View.GONE);
					}
					if (!"0".equals(String.valueOf(launchIntent.
							getStringExtra("avg_speed")))) {
						findViewById(R.id.social_trip_average_speed_kmph)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.social_trip_average_speed))
								.setText(String.valueOf(launchIntent
										.getStringExtra("avg_speed")));
					} else {
						((TextView) findViewById(R.id.social_trip_average_speed))
								.setText("--");
						findViewById(R.id.social_trip_average_speed_kmph)
								.setVisibility(View.GONE);
					}

					((TextView) findViewById(R.id.social_trip_start_place))
							.setText(launchIntent
									.getStringExtra("source_location"));
					((TextView) findViewById(R.id.social_trip_end_place))
							.setText(launchIntent
									.getStringExtra("destination_location"));

					// Times of "--" or "NA" show "--"; any other time goes through
					// VehicleHelper.formatTime. The date views are shown only when their value is
					// non-null.
					if ("--".equals(startTime) || startTime.equals("NA")) {
						((TextView) findViewById(R.id.social_trip_start_time))
								.setText("--");
					} else {
						((TextView) findViewById(R.id.social_trip_start_time))
								.setText(VehicleHelper.formatTime(startTime));
					}
					if (endTime.equals("NA") || "--".equals(endTime)) {
						((TextView) findViewById(R.id.social_trip_end_time))
								.setText("--");
					} else {
						((TextView) findViewById(R.id.social_trip_end_time))
								.setText(VehicleHelper.formatTime(endTime));
					}
					if (launchIntent
							.getStringExtra("start_date") != null) {

						findViewById(R.id.social_trip_start_date)
								.setVisibility(View.VISIBLE);
						{
							((TextView) findViewById(R.id.social_trip_start_date))
									.setText(launchIntent
											.getStringExtra("start_date"));
						}

					} else {
						findViewById(R.id.social_trip_start_date)
								.setVisibility(View.GONE);
					}

					if (launchIntent
							.getStringExtra("end_date") != null) {

						findViewById(R.id.social_trip_end_date).setVisibility(
								View.VISIBLE);
						{
							((TextView) findViewById(R.id.social_trip_end_date))
									.setText(launchIntent
											.getStringExtra("end_date"));
						}
					} else {
						findViewById(R.id.social_trip_end_date).setVisibility(
								View.GONE);
					}
				}
			} else {
				// The last row is used as the current trip. An empty array makes rowCount -1, so
				// the indexing throws. The catch then shows "Please try later" and clears the
				// cache, and no image is saved. A null array skips filling the card but still
				// saves it.
				tripRecords = DbHelper.getInstance().getSummaryTrips();
				int rowCount = 0;
				if (tripRecords != null)
					rowCount = tripRecords.length - 1;
				if (Build.VERSION.SDK_INT < 16) {
					findViewById(R.id.trip_social_share)
							.setBackgroundDrawable(
									getResources()
											.getDrawable(
													R.drawable.bg_current_trip_sharing_new));
				} else {
					findViewById(R.id.trip_social_share)
							.setBackground(
									getResources()
											.getDrawable(
													R.drawable.bg_current_trip_sharing_new));
				}
				if (tripRecords != null) {
					String startTime = tripRecords[rowCount]
							.getAsString("start_time");
					String endTime = tripRecords[rowCount]
							.getAsString("end_time");
					int tripScore = tripRecords[rowCount]
							.getAsInteger("trip_score");

					((TextView) findViewById(R.id.social_trip_score_share))
							.setText(String.valueOf(tripScore));
					if (!"0.0".equalsIgnoreCase(String.valueOf(tripRecords[rowCount].
							getAsFloat("distance_covered"))) &&
							!"-0.0".equalsIgnoreCase(String.valueOf(tripRecords[rowCount].
									getAsFloat("distance_covered")))) {
						findViewById(R.id.social_trip_distance_km)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.social_trip_distance))
								.setText(String.valueOf(tripRecords[rowCount]
										.getAsInteger("distance_covered")));
					}else{
						((TextView) findViewById(R.id.social_trip_distance))
								.setText("--");
						findViewById(R.id.social_trip_distance_km)
								.setVisibility(View.GONE);
					}
					if (!"0".equals(String.valueOf
							(tripRecords[rowCount]
									.getAsInteger("avg_speed")))) {
						findViewById(R.id.social_trip_average_speed_kmph)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.social_trip_average_speed))
								.setText(String.valueOf(tripRecords[rowCount]
										.getAsInteger("avg_speed")));
					} else {
						((TextView) findViewById(R.id.social_trip_average_speed))
								.setText("--");
						findViewById(R.id.social_trip_average_speed_kmph)
								.setVisibility(View.GONE);
					}
					((TextView) findViewById(R.id.social_trip_start_place))
							.setText(tripRecords[rowCount]
									.getAsString("source_location"));
					((TextView) findViewById(R.id.social_trip_end_place))
							.setText(tripRecords[rowCount]
									.getAsString("destination_location"));

					if ("--".equals(startTime) || startTime.equals("NA")) {
						((TextView) findViewById(R.id.social_trip_start_time))
								.setText("--");
					} else {
						((TextView) findViewById(R.id.social_trip_start_time))
								.setText(VehicleHelper.formatTime(startTime));
					}
					if (endTime.equals("NA") || "--".equals(endTime)) {
						((TextView) findViewById(R.id.social_trip_end_time))
								.setText("--");
					} else {
						((TextView) findViewById(R.id.social_trip_end_time))
								.setText(VehicleHelper.formatTime(endTime));
					}
					if (tripRecords[rowCount]
							.getAsString("start_date") != null) {

						findViewById(R.id.social_trip_start_date)
								.setVisibility(View.VISIBLE);
						{
							((TextView) findViewById(R.id.social_trip_start_date))
									.setText(tripRecords[rowCount]
											.getAsString("start_date"));
						}

					} else {
						findViewById(R.id.social_trip_start_date)
								.setVisibility(View.GONE);
					}

					if (tripRecords[rowCount]
							.getAsString("end_date") != null) {

						findViewById(R.id.social_trip_end_date).setVisibility(
								View.VISIBLE);
						{
							((TextView) findViewById(R.id.social_trip_end_date))
									.setText(tripRecords[rowCount]
											.getAsString("end_date"));
						}
					} else {
						findViewById(R.id.social_trip_end_date).setVisibility(
								View.GONE);
					}

				}
			}
			// save the filled share layout as an image
			saveBitmap(this,socialShareLayout);
		} catch (Exception e) {
			log.showShortInfoBar("Please try later");
			clearCache(this);
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when no package by that name is installed,
	 * which is turned into false.
	 */
	public Boolean isAppInstalled(String packageName) {

		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends only while shareInProgress is set. The field order is msn, checksum, cmm, zero field,
	 * then status (1 when the share intent was launched, else 0).
	 */
	public void sendScoreData(int status) {
		// With status 1, the sent frame records that the target app's share activity was started.
		if (shareInProgress) {
			String msn = VehicleHelper.padBinary(44);
			String zeroField = VehicleHelper.padBinary(0);
			String cmm = VehicleHelper.padBinary(2);
			String screenId = VehicleHelper.padBinary(status);
			//Calculate the checksum
			int checksum = Integer.parseInt(msn, 2) + Integer.parseInt(zeroField) +
					Integer.parseInt(cmm, 2) + Integer.parseInt(zeroField, 2)
					+ Integer.parseInt(screenId, 2);
			String checksumBits = VehicleHelper.padBinary(checksum);
			String binaryFormat = msn + checksumBits + cmm + zeroField + screenId;
			byte[] sharePayload = VehicleHelper.binaryToBytes(binaryFormat);
			// binaryToBytes may return null, and then nothing is sent.
			if (sharePayload != null) {
				VehicleDataTask.sendToDevice(sharePayload);
			}
		}
	}

	/**
	 * With afterSignIn false, this runs a full share: it resets twitterShareCount, checks network,
	 * trip and app, then saves and sends the card. With true, it only hides the spinner and, when
	 * the count is exactly 2, resets it and reruns with false. scaleOnSave is set so that the
	 * first capture in this call is shrunk.
	 */
	public void shareToTwitter(boolean afterSignIn) {
		pendingShare=SOCIAL_SHARE.TWITTER_SHARE;
		if(permissionHelper.hasPermission(GreenHomeActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)&&
				permissionHelper.hasPermission(GreenHomeActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			scaleOnSave=true;
			loadTripShareLayout();
			if (!afterSignIn) {
				AppState.twitterShareCount = 0;

				if (!isNetworkAvailable(this)) {
					loadingLayout.setVisibility(View.GONE);
					log.showErrorBar(getString(R.string.toast_please_enable_internet));
					return;
				}
				if (!AppController.getPrefBoolean("prefIsTripOngoing")) {
					loadingLayout.setVisibility(View.GONE);
					log.showLongInfoBar(getString(R.string.toast_no_ongoing_trip));
					return;
				}
				loadingLayout.setVisibility(View.GONE);

				if (isAppInstalled("com.twitter.android")) {

					loadTripShareLayout();

					if (savedImageFile != null && savedImageFile.getAbsoluteFile() != null) {
						int data = 0;
						if(shareImageTo("com.twitter.android")){
							data=1;
						}
						sendScoreData(data);

					} else {
						loadingLayout.setVisibility(View.GONE);
						log.showShortInfoBar("Image was not created successfully");
					}
				} else {
					loadingLayout.setVisibility(View.GONE);
					log.showShortInfoBar(
							getString(R.string.toast_install_twitter));
					sendScoreData(0);
				}
			} else {
				loadingLayout.setVisibility(View.GONE);
				// A count of 2 comes from the two handleShareRequest runs; any other count stops
				// here without sharing.
				if (AppState.twitterShareCount == 2) {
					AppState.twitterShareCount = 0;
					shareToTwitter(false);
				}
			}
		}
		else {
			permissionHelper.requestPermission(GreenHomeActivity.this,242);
		}
	}

	/**
	 * Runs on the UI thread because it writes preferences and may update the database from the
	 * response. Any parse error is caught and only printed.
	 */
	@Override
	public void onDataReceived(final byte[] data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (data.length > 0) {
						String str = bytesToBinary(data);
						String[] strArray = new String[str.length() / 8];
						for (int idx = 0, i = 0; idx < str.length(); idx += 8, i++) {
							strArray[i] = str.substring(idx, idx + 8);
						}
						// response carrying the uuid and the vin
						if (str.length() == 384 && str.substring(0, 8).equalsIgnoreCase(getResources().
								getString(R.string.five))) {
							String uuidBits = str.substring(32, 192);
							String vinBits = str.substring(248, 384);
							String uuid = binaryToText(uuidBits);
							String vin = VehicleHelper.binaryToText(vinBits);

							String storedVin = VehicleHelper.getPreference(GreenHomeActivity.this, "echasis", null);
							// When a stored echasis value exists and differs from the decoded vin,
							// the trip tables are cleared, green drive is switched off and "0" is
							// sent to the wear path.
							if (!TextUtils.isEmpty(storedVin) && !storedVin.equals(vin)) {
								DbHelper.getInstance().clearTripTables();
								AppLogger.log("Green drive status false 1");
								AppController.setPrefBoolean("GreenDrive", false);
								AppController.getApplication().sendPayloadToWear("/xuv_500_green_drive_status",
										"0".getBytes());
							}
							if (!vin.isEmpty()) {
								// Only the last 8 characters of the vin are stored; a vin shorter
								// than 8 characters throws and is caught below.
								VehicleHelper.putPreference(GreenHomeActivity.this, "echasis", vin.substring((vin.length() - 8), vin.length()));
							}
							AppController.setPrefString("vinvalues", vin);
							VehicleHelper.putPreference(GreenHomeActivity.this, "uuid", uuid);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public Boolean isFacebookInstalled() {

		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shares the card by sending the JPEG to the Facebook app with ACTION_SEND rather than through
	 * shareDialog. This needs storage permission, network, an ongoing trip and the installed app,
	 * and each failure hides the spinner.
	 */
	public void shareToFacebook(Context context) {
		pendingShare=SOCIAL_SHARE.FACEBOOOK_SHARE;
		if(permissionHelper.hasPermission(GreenHomeActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)&&
				permissionHelper.hasPermission(GreenHomeActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			loadingLayout.setVisibility(View.VISIBLE);
			if (!isNetworkAvailable(getApplicationContext())) {
				loadingLayout.setVisibility(View.GONE);
				log.showErrorBar(getString(R.string.toast_please_enable_internet));
				return;
			}
			if (!AppController.getPrefBoolean("prefIsTripOngoing")) {
				loadingLayout.setVisibility(View.GONE);
				log.showLongInfoBar(getString(R.string.toast_no_ongoing_trip));
				return;
			}

		    if (isFacebookInstalled()) {

				loadTripShareLayout();
				if (savedImageFile != null && savedImageFile.getAbsoluteFile() != null) {
					int shareStatus = 0;
					if(shareImageTo("com.facebook.katana")){
						shareStatus=1;
					}
					sendScoreData(shareStatus);
				} else {
					loadingLayout.setVisibility(View.GONE);
					log.showShortInfoBar("Image was not created successfully");
				}
			} else {
				loadingLayout.setVisibility(View.GONE);
				log.showShortInfoBar(
						getString(R.string.toast_install_facebook));
				sendScoreData(0);
			}
		}
		else {
			permissionHelper.requestPermission(GreenHomeActivity.this,242);
		}
	}

	/**
	 * Called by TwitterLoginHelper when a sign-in attempt ends; it clears the spinner and reports
	 * the result.
	 */
	@Override
	public void onLoginResult(boolean success) {
		loadingLayout.setVisibility(View.GONE);
		if (success) {
			log.showShortInfoBar(getString(R.string.toast_twitter_authenticated_success));
		} else {
			log.showErrorBar(getString(R.string.toast_twitter_authenticated_failure));
		}
	}


	/**
	 * Deletes each file in GreenDriveShots and then the folder. It runs at onCreate and after a
	 * failed or cancelled Facebook share, so old captures don't build up in the public Pictures
	 * folder.
	 */
	public void clearTempImages() {
		try {
			File directory = new File( Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"GreenDriveShots");

			if (directory.isDirectory() && directory.exists()) {
				for (String child : directory.list()) {
					new File(directory, child).delete();
				}
				directory.delete();
			}
		} catch (Exception e) {
			AppLogger.log("Error in process" + e.getMessage());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			try {
				// The Facebook SDK delivers share results through this call to callbackManager;
				// without it, facebookCallback never fires.
				callbackManager.onActivityResult(requestCode, resultCode, data);
			} catch (Exception exception) {
				ALog.logError("HomeActivity", exception.getMessage(), exception);
			}
	}

	@Override
	public void onClick(View widgetView) {
		// VehicleHelper.throttle runs before any action is dispatched.
		VehicleHelper.throttle();
		switch (widgetView.getId()) {
			case R.id.imgHome:
				finish();
				break;
			case R.id.imgMenu:
				// toggleOptionsPopup returns the popup to keep, which onDestroy dismisses if it is
				// showing.
				popupMenu = AppController.getApplication().toggleOptionsPopup(this, popupMenu, menuButton, log, false);
				break;
			case R.id.imgShareFacebook:
				Log.d("Item pressed", "facebook");
					facebookSharePending=false;
					shareToFacebook(this);
			break;
			// The button with id imgShareGooglePlus starts the WhatsApp share.
			case R.id.imgShareGooglePlus:
				Log.d("Item pressed", "watsapp");
			shareInProgress=false;
			shareToWhatsApp();
			break;
			case R.id.imgShareTwitter:
				Log.d("Item pressed", "twitter");
				loadingLayout.setVisibility(View.VISIBLE);
				shareInProgress = false;
				
				shareToTwitter(false);
				getWindow().setSoftInputMode(
		                 WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				break;
			// Shares the stored text message instead of an image, and only during an ongoing trip.
			case R.id.moreshare:
				if (AppController.getPrefBoolean("prefIsTripOngoing")) {
					String shareText =
							AppController.getPrefString("prefCurrentTripShareMessage");
					VehicleHelper.shareText(this, shareText);
				} else {
					log.showLongInfoBar(getString(R.string.toast_no_ongoing_trip));
				}
				break;

		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback manager and share dialog exist before any Facebook result can arrive.
		// permissionHelper is set before bindViews, because handleShareRequest inside it schedules
		// share methods that read permissionHelper.
		callbackManager=CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		permissionHelper=new PermissionHelper();
		shareDialog.registerCallback(callbackManager, facebookCallback);
		setContentView(R.layout.greendrive_activity_home);
		bindViews();
		// launchIntent is set only after bindViews. A history_filter intent then shows its stored
		// trip through the posted updateTripUi.
		launchIntent = getIntent();
		if (launchIntent != null
				&& launchIntent.getBooleanExtra("history_filter", false))
			postTripUpdate(launchIntent);
		clearTempImages();
		if (!VehicleHelper.isUserPolicyAccepted(this)) {
			showUserPolicyDialog();
		}
	}

	/**
	 * Asks the user's consent to send trip data to the green-drive service. Accept stores
	 * "userPolicy" = "1", which every sync path needs; Decline leaves sync off and the dialog
	 * comes again the next time green drive opens.
	 */
	private void showUserPolicyDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.user_policy_message)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						VehicleHelper.putPreference(GreenHomeActivity.this, "userPolicy", "1");
					}
				})
				.setNegativeButton(R.string.decline, null).show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the popup first keeps its window from outliving the activity; only the
		// overspeed gauge's image cache is cleared here.
		if (popupMenu.isShowing()) {
			popupMenu.dismiss();
		}
		overspeedImage.clearCache();
		unregisterReceiver(tripUiReceiver);
		tripJson = null;
		super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// Twitter callback intents are passed to the helper only once a driver name has been
			// stored; otherwise the intent is ignored.
			if (TextUtils.isEmpty(AppController.
					getPrefString("prefInitialDriverName"))) {
			} else {
				socialHelper.handleCallback(intent);
			}
			} catch (Exception e) {
				ALog.logError("HomeActivity", e.getMessage(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (log != null){
			log.hide();}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs bindViews a second time after onCreate, which finds the views again and repeats
		// handleShareRequest on the launch intent.
		bindViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first permission result is checked. Twitter resumes through the afterSignIn
		// path, which shares only when twitterShareCount is 2.
		if(grantResults.length > 0&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&requestCode==242){
		// pendingShare names the share method that last asked for permission, so the grant resumes
		// that one; Twitter resumes through its afterSignIn path.
		if(pendingShare==SOCIAL_SHARE.FACEBOOOK_SHARE)
			shareToFacebook(this);
		else if(pendingShare==SOCIAL_SHARE.WHATSAPP_SHARE)
			shareToWhatsApp();
		else if(pendingShare==SOCIAL_SHARE.TWITTER_SHARE)
			shareToTwitter(true);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts GreenDriveService if it isn't running, then refreshes the trip values shown on
		// screen.
		if (!isServiceRunning(this, GreenDriveService.class.getName())) {
			startService(new Intent(AppController.getAppContext(),
					GreenDriveService.class));
		}
		refreshTripInfo();
	}
}
