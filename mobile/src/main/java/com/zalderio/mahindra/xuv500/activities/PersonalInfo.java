package com.zalderio.mahindra.xuv500.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AlertUtil;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.DateValidator;
import com.zalderio.mahindra.xuv500.utils.InputValidator;
import com.zalderio.mahindra.xuv500.utils.PermissionHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Class PersonalInfo is used to details about the user.
 */
@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class PersonalInfo extends Activity implements OnClickListener, OnFocusChangeListener,
        VehicleDataTask.ResponseListener {

    /** The photo upload. */
    private PHOTO_UPLOAD photoUpload;

    /** The data listener. */
    private VehicleDataTask.ResponseListener dataListener;

    /** The dataTask. */
    private VehicleDataTask dataTask;

    /** The info button. */
    Button infoButton;

    /** The settings button. */
    Button settingsButton;

    /** The settings button, disabled. */
    protected Button disabledSettingsButton;

    /** The submit button. */
    Button submitButton;

    /** The permission helper. */
    private PermissionHelper permissionHelper;

    /** The name field. */
    EditText nameField;

    /** The address field. */
    EditText addressField;

    /** The telephone field. */
    EditText telephoneField;

    /** The alternate field. */
    EditText alternateField;

    /** The email field. */
    EditText emailField;

    /** The dob field. */
    EditText dobField;

    /** The licence field. */
    EditText licenceField;

    /** The reg no field. */
    EditText regNoField;

    /** The place field. */
    EditText placeField;

    /** The engine field. */
    EditText engineField;

    /** The insurance field. */
    EditText insuranceField;

    /** The year field. */
    EditText yearField;

    /** The colorfield. */
    EditText colorField;

    /** The fuel type field. */
    EditText fuelTypeField;

    /** The fuel tank field. */
    EditText tankSizeField;

    /** The chassis number view. */
    TextView engineChasisView;

    /** The emergency field. */
    EditText emergencyField;

    /** The emergency two field. */
    EditText emergencyTwoField;

    /** The own photo button. */
    ImageButton ownPhotoButton;

    /** The vehicle photo button. */
    ImageButton vehiclePhotoButton;

    /** The clear button. */
    ImageView clearButton;

    // Value of the "ownphoto" preference as read by loadPhotos: the gallery path last picked, or
    // "no" when no photo was set or the data was cleared.
    String ownPhotoPath;

    // Value of the "vehphoto" preference; loadPhotos only compares it with "no", because the image
    // it shows is read from the saved JPEG file and not from this path.
    String vehPhotoPath;

    /** The last field key. */
    String lastFieldKey;

    /** The average fuel. */
    String averageFuel;

    /** The fuel part one. */
    String fuelPartOne;

    /** The fuel part two. */
    String fuelPartTwo;

    /** The fuel data. */
    String fuelData;

    /** The vehicle config. */
    String vehicleConfig;

    /** The photo size. */
    int photoSize;

    Vibrator vibrator;

    /** The bluetooth button. */
    public static Button bluetoothButton;

    /** The options. */
    BitmapFactory.Options decodeOptions;

    /** The call button. */
    View callButton;

    /** The media source data. */
    private String auxData, usbData, btAudioData, tunerData, cdData;

    /** The received CRC, the command and the iPod data. */
    private String receivedCrc, commandCode, ipodData;

    /** The button two. */
    View callButtonTwo;

    /** The handler. */
    private Handler handler;

    /** The pending call number. */
    private String pendingCallNumber;

    /** The list adapter. */
    protected ArrayAdapter<String> listAdapter;

    /** The list items. */
    protected ArrayList<String> listItems;

    /** Whether the vehicle is connected. */
    protected boolean connected = false;

    /** The frame length. */
    protected int frameLength = 700;

    /** The timeout ma. */
    protected int timeoutMA = 4000;

    /** The length in characters of a 4-byte status frame. */
    protected int statusFrameLength = 32;

    /** The ten frame length. */
    protected int tenFrameLength = 20;

    /** The big frame length. */
    protected int bigFrameLength = 512;

    /** The cmd off. */
    protected int cmdOff = 0;

    /** The mode one. */
    protected int modeOne = 1;

    /** The mode two. */
    protected int modeTwo = 1;

    /** The post delay. */
    protected int postDelay = 1000;

    // seqCode, zeroValue, flagOne and elevenValue are summed into the checksum of the command that
    // scheduleRequest sends; zeroValue is added to the sum but is not placed in the command
    // string.
    protected int seqCode = 3;

    protected int zeroValue = 0;

    // This value is compared with data.length, so it counts received nibble bytes.
    protected int shortFrameLength = 24;

    // A 136-character response is stored whole as "fmfreq" by processMediaFrame, as is any 24-byte
    // response.
    protected int fmFrameLength = 136;

    protected int expectedLength;

    protected int flagOne = 1;

    // An 80-character frame whose header group matches R.string.six is handed to frameParser by
    // processMediaFrame.
    protected int sixFrameLength = 80;

    protected int elevenValue = 11;

    // This value is compared with data.length, so it counts received nibble bytes.
    protected int shortLength = 18;

    // statusLength and mediaLength are both 120, so any 120-character frame is stored as
    // "firststatusmedia" by processStatusFrame and, when its header matches R.string.nineteen, is
    // also split by parseInfoFrame, which stores the same string under that key.
    protected int statusLength = 120;

    // climateLength, stationLength and lampLength are response lengths in characters at which the
    // handlers store the whole binary string: 192 as "climate", 504 as "ststionlist" and 112 as
    // "lamp". None of these checks looks at the header group.
    protected int climateLength = 192;

    protected int stationLength = 504;

    protected int lampLength = 112;

    protected int noLength = 0;

    protected int mediaLength = 120;
    
    // checksum, receivedCrc and commandCode are overwritten by verifyChecksum for every incoming
    // frame, and by the disconnect dialog and scheduleRequest when they build commands. All of
    // these run on the main thread, so the values do not interleave within one call.
    protected int checksum;

    // Id of the field that last gained or lost focus, or of the date field after a date is picked.
    // It stays 0 until then, and validateFields stores nothing while it is 0.
    int focusedViewId = 0;

    // validate takes a kind number: this class passes 2 for every email check and 4 for every date
    // check.
    InputValidator validator = new InputValidator();

    // Used only by saveDob, to check the date text against the "dd/MM/yyyy" pattern after the
    // validator check.
    private DateValidator dateValidator;

    // Receives the 80-character frames with header R.string.six and the 512-character frames with
    // header R.string.thirteen.
    VehicleWarningHandler frameParser = new VehicleWarningHandler();

    // Bytes of the command built by scheduleRequest; disconnectBytes holds those built in the
    // disconnect dialog. Sending is skipped when binaryToBytes gives null.
    private byte[] connectBytes;

    private byte[] disconnectBytes;

    // Scales the source so that its shorter side equals size, copies the top-left size×size
    // square, masks it to a circle on a transparent ARGB_8888 bitmap, and rotates the result by
    // orientation degrees when that is positive. A null source returns null. Example: 400×300 at
    // size 100 gives ratios 4 and 3; the smaller, 3, scales the image to 133×100, and the square
    // from (0,0) to (100,100) is kept, so the right-hand 33 columns are dropped.
    public static Bitmap toCircleBitmap(Bitmap original, int size, int orientation) {
        Bitmap output = null;
        if (original != null) {
            // A source already size×size skips scaling. A smaller source has a ratio below 1 and
            // is enlarged: 50×80 at size 100 gives ratios 0.5 and 0.8, so it is scaled to 100×160.
            if (original.getWidth() != size || original.getHeight() != size) {
                float widthRatio = (float) original.getWidth() / (float) size;
                float heightRatio = (float) original.getHeight() / (float) size;
                float ratioFactor = Math.min(widthRatio, heightRatio);
                // Dividing by the smaller ratio makes the shorter side exactly size and the longer
                // side at least size, so the size×size square taken below lies inside the image;
                // filter false selects nearest-neighbour scaling.
                original = Bitmap.createScaledBitmap(original, (int) (original.getWidth() / ratioFactor),
                        (int) (original.getHeight() / ratioFactor), false);
            }

            // The circle is drawn into this new bitmap; the scaled source is only read.
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            int x = 0, y = 0;
            final Rect rect = new Rect(x, y, size, size);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // x and y are both 0 here, so the canvas is filled with fully transparent black before
            // the mask is drawn.
            canvas.drawARGB(x, y, y, y);
            int color = Color.parseColor("#BAB399");
            paint.setColor(color);
            // size / 2 is integer division before the cast, so an odd size such as 101 gives 50,
            // not 50.5.
            float roundPx = (float) (size / 2);
            // For size 100 the circle is centred at 50.7 with radius 50.1. Its colour does not
            // show in the result; SRC_IN below uses only its alpha.
            canvas.drawCircle(roundPx + 0.7f, roundPx + 0.7f, roundPx + 0.1f, paint);
            // With SRC_IN the next draw keeps the photo only where the circle was painted and
            // leaves everything else transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The same rectangle as source and destination copies the top-left size×size pixels
            // without further scaling.
            canvas.drawBitmap(original, rect, rect, paint);
            // Zero or a negative orientation skips the rotation; otherwise createBitmap with the
            // matrix returns a rotated copy that replaces output.
            if (orientation > y) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                output = Bitmap.createBitmap(output, y, y, size, size, matrix, true);
            }

        }
        return output;
    }

    /**
     * Receives the images picked from the gallery and the result of the Menu screen.
     *
     * @param requestCode
     *            the request code.
     * @param resultCode
     *            the result code.
     * @param data
     *            the intent obtained from other applications.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 100 and 110 come from pickUserPhoto and pickVehiclePhoto, and 111 from openMenu;
        // any other code is ignored.
        switch (requestCode) {
        case 100:
            onOwnPhotoPicked(resultCode, data);
            break;
        case 110:
            onVehiclePhotoPicked(resultCode, data);
            break;
        case 111:
            // When the Menu screen ends with RESULT_OK, this screen also returns RESULT_OK and
            // closes, so both screens close together; any other result leaves this screen open.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Used to retrieve the Image from the gallery.
     *
     * @param resultCode
     *            the result code.
     * @param data
     *            the Intent.
     */
    private void onOwnPhotoPicked(int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bp;
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION };

            // The file path and the orientation of the picked image are read from the media store,
            // and the cursor is closed before any decoding starts.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String orientation = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // A null orientation ends the pick with the image error toast before the path is
            // looked at.
            if (orientation == null) {
                AppLogger.showToast(this, getResources().getString(R.string.toast_image_size_error));
            } else {
                if (picturePath != null && picturePath.trim().length() > 0) {
                    // The file is decoded with decodeOptions (RGB_565) and circled after rotating
                    // by the media store's orientation value.
                    bp = BitmapFactory.decodeFile(picturePath, decodeOptions);
                    Bitmap b = toCircleBitmap(bp, photoSize, Integer.parseInt(orientation));
                    // The path and orientation are stored before the file is written, so they
                    // remain in preferences even when savePhotoFile fails.
                    VehicleHelper.putPreference(this, "ownphoto", picturePath);
                    VehicleHelper.putPreference(this, "ownorient", "" + orientation);
                    // JPEG keeps no transparency, so the saved file is decoded and circled again,
                    // with rotation 0 because the rotation is already in its pixels, before it is
                    // shown. When saving fails the button keeps its old image.
                    if (savePhotoFile(b, "ownphoto")) {
                        Bitmap pb = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "Mahindra"
                                + File.separator + "ownphoto" + ".jpg");
                        bp = toCircleBitmap(pb, photoSize, 0);
                        ownPhotoButton.setImageBitmap(bp);
                        return;
                    }
                } else {
                    AppLogger.showToast(this, "Unable to find selected image path. Please select other image");
                }
            }
        }
    }

    /**
     * Used to pick the Vehicle photo from the gallery.
     *
     * @param resultCode
     *            the result code.
     * @param data
     *            the Intent.
     */
    private void onVehiclePhotoPicked(int resultCode, Intent data) {
        // Follows the same steps as onOwnPhotoPicked up to the orientation check; decoding, saving
        // and display are done in saveVehiclePhoto.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION };

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String orientation = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            // A null orientation shows the image error toast and leaves the vehicle photo
            // unchanged.
            if (orientation == null) {
                AppLogger.showToast(this, getResources().getString(R.string.toast_image_size_error));
            } else {
                saveVehiclePhoto(picturePath, orientation);
            }
        }
    }

    /**
     * Add on Focus Change events related operations to perform.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Called when a field gains focus and again when it loses it; each save method records the
        // field's key in both cases and writes the preference only on loss. The date field has no
        // focus listener set in onCreate, so its value is saved through showDate instead. Ids not
        // listed here go to dispatchFocusChange.
        focusedViewId = v.getId();
        switch (v.getId()) {
        case R.id.name:
            saveName(hasFocus);
            break;
        case R.id.address:
            saveAddress(hasFocus);
            break;
        case R.id.telephone:
            saveTelephone(hasFocus);
            break;
        case R.id.email:
            saveEmail(hasFocus);
            break;
        case R.id.alternate:
            saveAlternate(hasFocus);
            break;
        case R.id.dob:
            saveDob(hasFocus);
            break;
        case R.id.licence:
            saveLicence(hasFocus);
            break;
        case R.id.regno:
            saveRegNo(hasFocus);
            break;
        case R.id.place:
            savePlace(hasFocus);
            break;
        default:
            dispatchFocusChange(v, hasFocus);
            break;
        }
    }

    /**
     * Perform focus change actions for remaining fields.
     *
     * @param v
     *            the View.
     * @param hasFocus
     *            the Focus event.
     */
    private void dispatchFocusChange(View v, boolean hasFocus) {
        // The emergency fields only record their key here; their values are saved by the text
        // watchers and editor actions set in onCreate, and by validateFields when the screen is
        // left.
        focusedViewId = v.getId();
        switch (v.getId()) {
        case R.id.engine:
            saveEngineNo(hasFocus);
            break;
        case R.id.insurance:
            saveInsurance(hasFocus);
            break;
        case R.id.year:
            saveYear(hasFocus);
            break;
        case R.id.color:
            saveColor(hasFocus);
            break;
        case R.id.ftype:
            saveFuelType(hasFocus);
            break;
        case R.id.tanksize:
            saveTankSize(hasFocus);
            break;
        case R.id.emergency:
            lastFieldKey = "emergency";
            break;
        case R.id.emergency_two:
            lastFieldKey = "emergency2";
            break;
        default:
            break;
        }
    }

    /**
     * Call the emergency contact number.
     *
     * @param num
     *            the number to call.
     */
    private void callNumber(String num) {
        // An empty number shows the first_mobile_error alert instead of starting a call.
        if (num.length() > 0) {
            // Kept so the call can be placed once the permission is granted.
            pendingCallNumber = num;
            // ACTION_CALL places the call directly and needs CALL_PHONE. Without it, the
            // permission is requested with code 240, and onRequestPermissionsResult calls this
            // method again with pendingCallNumber once it is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + num));
                startActivity(callIntent);
            } else {
                permissionHelper.requestCallPermission(this, 240);
            }
        } else {
            AlertUtil.showAlert(this, getString(R.string.first_mobile_error));
        }
    }

    /**
     * Used to save the vehicle photo.
     *
     * @param path
     *            the Photo path.
     * @param orientation
     *            the image orientation.
     */
    private void saveVehiclePhoto(String path, String orientation) {
        // A null or blank path shows the path toast and changes nothing.
        if (path != null && path.trim().length() > 0) {
            // Any exception from decoding, parsing the orientation text or saving is caught and
            // reported with the image error toast.
            try {
                Bitmap vehBitmap = BitmapFactory.decodeFile(path, decodeOptions);
                Bitmap bp = toCircleBitmap(vehBitmap, photoSize, Integer.parseInt(orientation));
                VehicleHelper.putPreference(this, "vehphoto", path);
                VehicleHelper.putPreference(this, "vehorient", "" + orientation);
                // As for the user photo, the saved JPEG is decoded and circled again at rotation 0
                // before it is shown; a failed save leaves the button unchanged.
                if (savePhotoFile(bp, "vehphoto")) {
                    Bitmap pb = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "Mahindra"
                            + File.separator + "vehphoto" + ".jpg");
                    bp = toCircleBitmap(pb, photoSize, 0);
                    vehiclePhotoButton.setImageBitmap(bp);
                    return;
                }
            } catch (Exception e) {
                AppLogger.showToast(this, getResources().getString(R.string.toast_image_size_error));
                e.printStackTrace();
            }
        } else {
            AppLogger.showToast(this, "Unable to find selected image path. Please select other image");
        }
    }

    /**
     * Launch the Menu screen unless the feature is not available.
     */
    private void openMenu() {
        // A stored "vehicleconfiguration" equal to "00000000" (case ignored) keeps the Menu screen
        // from opening and shows a toast. onCreate reads the key with a default of "0", which lets
        // the menu open.
        if ("00000000".equalsIgnoreCase(vehicleConfig) && vehicleConfig != "0") {
            VehicleDataTask.showToast("Feature Not Available");
            return;
        }
        Intent intent = new Intent(this, Menu.class);
        // Code 111 sends the Menu result to onActivityResult, where RESULT_OK closes this screen
        // as well.
        startActivityForResult(intent, 111);
    }

    /**
     * Restore the field values from the preferences.
     */
    public void restoreFields() {
        // Each field is set only when its key holds a value; a null leaves the text from the
        // layout. This must run after onCreate has found every field, since each setText needs its
        // view; the vehicle fields follow in restoreVehicleFields and restoreExtraFields.
        String tmp = VehicleHelper.getPreference(this, "name", null);
        if (tmp != null) {
            nameField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "address", null);
        if (tmp != null) {
            addressField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "tele", null);
        if (tmp != null) {
            telephoneField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "email", null);
        if (tmp != null) {
            emailField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "altern", null);
        if (tmp != null) {
            alternateField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "dob", null);
        if (tmp != null) {
            dobField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "licence", null);
        if (tmp != null) {
            licenceField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "regno", null);
        if (tmp != null) {
            regNoField.setText(tmp);
        }
        tmp = VehicleHelper.getPreference(this, "place", null);
        if (tmp != null) {
            placeField.setText(tmp);
        }
        restoreVehicleFields();
    }

    /**
     * on onDataReceived Helps to receive data.
     */
    @Override
    public void onDataReceived(final byte[] data) {
        // The frame handlers change views such as bluetoothButton, so they run through
        // runOnUiThread, which posts the work to the UI thread unless the caller is already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processIncomingBytes(data);
            }
        });
    }

    /**
     * Saves the image as a JPEG file in the Mahindra folder of the external storage.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public boolean savePhotoFile(Bitmap image, String name) {
        // A null image shows the path toast and returns false.
        if (image != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The image is compressed to JPEG at quality 40 in memory first, and the resulting
                // bytes are written in one call.
                image.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                // The folder is created when missing; mkdir makes one level only. The file name is
                // fixed for each kind of photo, so each new pick replaces the previous file.
                File mahindraFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Mahindra");
                if (!mahindraFile.exists())
                    mahindraFile.mkdir();
                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Mahindra" + File.separator + name
                        + ".jpg");
                // createNewFile does nothing when the file exists, and the FileOutputStream then
                // replaces its contents.
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(baos.toByteArray());
                fos.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            AppLogger.showToast(this, "Unable to find selected image path. Please select other image");
            return false;
        }
    }

    /**
     * Validate fields before saving.
     *
     * @return the string
     */
    public String validateFields() {
        // Nothing is stored until some field has had focus. Then the current text of that view is
        // checked and stored, which covers a field that still has focus when the user leaves,
        // since no focus-lost event has saved it yet.
        if (focusedViewId != 0 && lastFieldKey != null) {
            // focusedViewId comes from the focus handlers of the EditText fields or from showDate,
            // so the cast here gets one of those fields.
            EditText tempField = (EditText) findViewById(focusedViewId);
            String fKey;
            // Only email and dob are checked here. Every other key is stored as typed, the
            // telephone and alternate numbers included, without the 13-character limit their save
            // methods apply.
            if (lastFieldKey.equalsIgnoreCase("email") || lastFieldKey.equalsIgnoreCase("dob")) {
                if (lastFieldKey.equalsIgnoreCase("email")) {
                    fKey = "email";
                    // Empty text passes. Invalid non-empty text returns "Email" without storing,
                    // and the callers show "Please enter a valid Email".
                    if (!validator.validate(2, tempField.getText().toString().trim())
                            && !(tempField.getText().toString().trim().length() == 0))
                        return "Email";
                } else {
                    fKey = "dob";
                    if (!validator.validate(4, tempField.getText().toString().trim())
                            && !(tempField.getText().toString().trim().length() == 0)) {
                        return "Date";
                    }
                }
            } else {
                fKey = lastFieldKey;
            }
            // For email and dob, fKey equals lastFieldKey as well. Example: with focus still on
            // the registration field holding " AB12 ", "regno" is stored as "AB12".
            VehicleHelper.putPreference(this, fKey, tempField.getText().toString().trim());
        }
        // "ok" is also returned when no field has had focus.
        return "ok";
    }

    /**
     * Clear the preference stored data.
     */
    public void clearStoredData() {
        // The photo keys are reset to "no", the value that hasStoredData and loadPhotos treat as
        // no photo; the JPEG files stay on disk but are no longer shown. The text keys are set to
        // null, so restoreFields skips them.
        VehicleHelper.putPreference(this, "ownphoto", "no");
        VehicleHelper.putPreference(this, "vehphoto", "no");
        VehicleHelper.putPreference(this, "name", null);
        VehicleHelper.putPreference(this, "address", null);
        VehicleHelper.putPreference(this, "tele", null);
        VehicleHelper.putPreference(this, "email", null);
        VehicleHelper.putPreference(this, "altern", null);
        VehicleHelper.putPreference(this, "dob", null);
        VehicleHelper.putPreference(this, "licence", null);
        VehicleHelper.putPreference(this, "regno", null);
        VehicleHelper.putPreference(this, "place", null);
        VehicleHelper.putPreference(this, "engineno", null);
        VehicleHelper.putPreference(this, "insurance", null);
        VehicleHelper.putPreference(this, "year", null);
        VehicleHelper.putPreference(this, "make", null);
        VehicleHelper.putPreference(this, "mode", null);
        VehicleHelper.putPreference(this, "color", null);
        VehicleHelper.putPreference(this, "ftype", null);
        VehicleHelper.putPreference(this, "ftank", null);
        VehicleHelper.putPreference(this, "emergency", null);
        VehicleHelper.putPreference(this, "emergency2", null);
    }

    /**
     * Whether stored data exists or not.
     *
     * @return true, if successful
     */
    public boolean hasStoredData() {
        // Returns true at the first text key that holds non-blank text, checked in the order
        // below, or when either photo key holds anything other than "no" (case ignored). Text that
        // is only whitespace counts as empty, and the result is false only when every checked key
        // is empty.
        String tmp = VehicleHelper.getPreference(this, "name", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "address", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "tele", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "email", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "altern", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "dob", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "licence", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "regno", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "place", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "engineno", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "insurance", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "year", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "make", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "mode", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "color", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "ftype", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "ftank", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "echasis", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "emergency", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        tmp = VehicleHelper.getPreference(this, "emergency2", null);
        if (tmp != null && tmp.trim().length() > 0)
            return true;
        // The default "no" makes a photo key that was never set count as no photo.
        tmp = VehicleHelper.getPreference(this, "ownphoto", "no");
        if (!"no".equalsIgnoreCase(tmp))
            return true;
        tmp = VehicleHelper.getPreference(this, "vehphoto", "no");
        if (!"no".equalsIgnoreCase(tmp))
            return true;
        return false;
    }

    /**
     * On photo upload, represents which type of photo to upload.
     */
    public enum PHOTO_UPLOAD {

        /** The user photo. */
        USER_PHOTO, /** The vehicle photo. */
        VEHICLE_PHOTO
    }

    /**
     * Saves the focused field and leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // The focused field is checked and stored first; on success the photo drawing caches are
        // dropped and the screen finishes, and on failure a toast names the bad field. In both
        // cases the data task reference is dropped and super.onBackPressed runs afterwards.
        String rst = validateFields();
        if ("ok".equalsIgnoreCase(rst)) {
            ownPhotoButton.destroyDrawingCache();
            vehiclePhotoButton.destroyDrawingCache();
            finish();
        } else {
            AppLogger.showToast(this, "Please enter a valid " + rst);
        }
        cancelDataTask();
        super.onBackPressed();
    }

    /**
     * Handling onClick events related operations to perform.
     *
     * @param v
     *            The View.
     */
    @Override
    public void onClick(View v) {
        // throttle runs before every click is dispatched below.
        VehicleHelper.throttle();
        switch (v.getId()) {
        case R.id.ownphoto:
            // photoUpload is set before the picker starts, so that a permission request made by
            // the picker resumes the same picker.
            photoUpload = PHOTO_UPLOAD.USER_PHOTO;
            pickUserPhoto();
            break;
        case R.id.vehphoto:
            photoUpload = PHOTO_UPLOAD.VEHICLE_PHOTO;
            pickVehiclePhoto();
            break;
        case R.id.info:
            saveAndExit();
            // saveAndExit finishes only when the fields are valid; otherwise the screen stays open.
            if (!isFinishing()) break;
            // Reached only after saveAndExit has finished the screen; it sets returnHome in
            // AppState, then sets RESULT_OK again and calls finish.
            AppState.setReturnHome(true);
            setResult(Activity.RESULT_OK);
            finish();
            break;
        case R.id.settings:
            openMenu();
            break;
        case R.id.callview:
            // The emergency numbers are read from the fields at click time and trimmed, not from
            // preferences.
            callNumber(emergencyField.getText().toString().trim());
            break;
        case R.id.callview1:
            callNumber(emergencyTwoField.getText().toString().trim());
            break;
        case R.id.clear:
            showClearDialog();
            break;
        default:
            break;
        }
    }

    // Handles the Bluetooth button only. When the connection manager reports state 3 it offers to
    // send the disconnect command; in any other state it offers to open the home screen instead.
    public class BluetoothClickListener implements OnClickListener {

        /**
         * Handle onClick event for the bluetooth button.
         *
         * @param v
         *            a parameter of the type View.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bluetooth_settings) {
                Animation animation = AnimationUtils.loadAnimation(PersonalInfo.this, R.anim.slidew);
                v.startAnimation(animation);
                // The reading task is dropped before the dialog opens; a new one is started only
                // after the disconnect command has been sent.
                cancelDataTask();
                Button yes, no;
                final Dialog dialog;
                if (BluetoothConnectionManager.getInstance().getState() == 3) {
                    // connected is set to true here, so the next checked reply with header
                    // R.string.two and a 32-character length is treated by processResponse as a
                    // disconnect reply.
                    connected = true;
                    dialog = new Dialog(PersonalInfo.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.coustomalertdialog);
                    TextView tview = (TextView) dialog.findViewById(R.id.alertheader);
                    tview.setText("Proceed to Disconnect?");
                    tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
                    Window window = dialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    yes = (Button) dialog.findViewById(R.id.ok);
                    no = (Button) dialog.findViewById(R.id.cancel);
                    yes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppState.pendingCommand = 3;

                            // The checksum is the sum of the command group and the two payload
                            // groups: with cmdOff 0, modeOne 1 and modeTwo 1 it is 2. The command
                            // string is command group, checksum, then payload, which is the layout
                            // verifyChecksum expects in replies.
                            checksum = Integer.parseInt(VehicleHelper.padBinary(cmdOff), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(modeOne), 2)
                                    + Integer.parseInt(VehicleHelper.padBinary(modeTwo), 2);
                            receivedCrc = VehicleHelper.padBinary(checksum);
                            commandCode = (VehicleHelper.padBinary(cmdOff)) + receivedCrc + VehicleHelper.padBinary(modeOne)
                                    + VehicleHelper.padBinary(modeTwo);

                            // When the conversion gives null nothing is sent, but the reading task
                            // still starts and the dialog still closes.
                            disconnectBytes = VehicleHelper.binaryToBytes(commandCode);
                            if (disconnectBytes != null)
                                VehicleHelper.sendRequest(disconnectBytes, getApplicationContext());

                            // The new task reads the reply; handleDisconnect closes the screen
                            // once the reply confirms the disconnect.
                            startDataTask();
                            dialog.dismiss();
                        }
                    });

                    no.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    dialog = new Dialog(PersonalInfo.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.coustomalertdialog);
                    TextView tview = (TextView) dialog.findViewById(R.id.alertheader);
                    tview.setText("Please click the bluetooth button from home page. Redirect to home page?");
                    tview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                    Window window = dialog.getWindow();
                    window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.CENTER);
                    yes = (Button) dialog.findViewById(R.id.ok);
                    no = (Button) dialog.findViewById(R.id.cancel);
                    yes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens HomeActivity and closes this screen before dismissing the
                            // dialog.
                            startActivity(new Intent(PersonalInfo.this, HomeActivity.class));
                            finish();
                            dialog.dismiss();
                        }
                    });

                    no.setOnClickListener(new OnClickListener() {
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

    /**
     * on create helps to create the views.
     *
     * @param savedInstanceState
     *            a parameter of the type Bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found and listeners attached first, restoreFields then fills the fields from
        // preferences, loadPhotos sets photoSize and decodeOptions, which later photo picks rely
        // on, and scheduleRequest starts the link traffic last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personalinfo);
        dateValidator = new DateValidator();
        permissionHelper = new PermissionHelper();
        infoButton = (Button) findViewById(R.id.info);
        listItems = new ArrayList<String>();
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        bluetoothButton.setOnClickListener(new BluetoothClickListener());
        dataListener = this;
        handler = new Handler();
        infoButton.setOnClickListener(this);
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        ownPhotoButton = (ImageButton) findViewById(R.id.ownphoto);
        ownPhotoButton.setOnClickListener(this);
        clearButton = (ImageView) findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        // This is the same view as settingsButton, disabled right after its listener is attached;
        // a disabled view receives no clicks, so the settings case of onClick does not run while
        // it stays disabled.
        disabledSettingsButton = (Button) findViewById(R.id.settings);
        disabledSettingsButton.setEnabled(false);
        vehiclePhotoButton = (ImageButton) findViewById(R.id.vehphoto);
        vehiclePhotoButton.setOnClickListener(this);
        nameField = (EditText) findViewById(R.id.name);
        nameField.setOnFocusChangeListener(this);
        addressField = (EditText) findViewById(R.id.address);
        addressField.setOnFocusChangeListener(this);
        telephoneField = (EditText) findViewById(R.id.telephone);
        telephoneField.setOnFocusChangeListener(this);
        alternateField = (EditText) findViewById(R.id.alternate);
        alternateField.setOnFocusChangeListener(this);
        emailField = (EditText) findViewById(R.id.email);
        emailField.setOnFocusChangeListener(this);
        dobField = (EditText) findViewById(R.id.dob);
        // The date field cannot take focus, so a tap reaches the click listener set in
        // setupDatePicker, which opens a date picker instead of the keyboard.
        dobField.setFocusable(false);
        setupDatePicker();
        licenceField = (EditText) findViewById(R.id.licence);
        licenceField.setOnFocusChangeListener(this);
        regNoField = (EditText) findViewById(R.id.regno);
        regNoField.setOnFocusChangeListener(this);
        placeField = (EditText) findViewById(R.id.place);
        placeField.setOnFocusChangeListener(this);
        engineField = (EditText) findViewById(R.id.engine);
        engineField.setOnFocusChangeListener(this);
        insuranceField = (EditText) findViewById(R.id.insurance);
        insuranceField.setOnFocusChangeListener(this);
        yearField = (EditText) findViewById(R.id.year);
        yearField.setOnFocusChangeListener(this);
        colorField = (EditText) findViewById(R.id.color);
        colorField.setOnFocusChangeListener(this);
        fuelTypeField = (EditText) findViewById(R.id.ftype);
        fuelTypeField.setOnFocusChangeListener(this);
        tankSizeField = (EditText) findViewById(R.id.tanksize);
        tankSizeField.setOnFocusChangeListener(this);
        engineChasisView = (TextView) findViewById(R.id.enginechasis);
        emergencyField = (EditText) findViewById(R.id.emergency);
        // The default "0" has length 1, so only a stored number of ten or more characters is put
        // in the field here; restoreExtraFields later sets it again for any stored value other
        // than "0".
        if ((VehicleHelper.getPreference(this, "emergency", "0").length()) >= 10) {
            emergencyField.setText(VehicleHelper.getPreference(this, "emergency", "0"));
        }
        emergencyField.setOnFocusChangeListener(this);
        emergencyField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Saves each time the text is exactly ten characters long: typing the tenth digit
                // stores the number, while an eleventh digit, or deleting down to nine, stores
                // nothing and leaves the last stored value.
                if (emergencyField.getText().length() == 10) {
                    String emergency_number = emergencyField.getText().toString().trim();
                    VehicleHelper.putPreference(PersonalInfo.this, "emergency", emergency_number);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        emergencyTwoField = (EditText) findViewById(R.id.emergency_two);
        if ((VehicleHelper.getPreference(this, "emergency2", "0").length()) >= 10) {
            emergencyTwoField.setText(VehicleHelper.getPreference(this, "emergency2", "0"));
        }
        emergencyTwoField.setOnFocusChangeListener(this);
        emergencyTwoField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // TextView.length() is the length of the text, so the same ten-character rule
                // applies to the second number.
                if (emergencyTwoField.length() == 10) {
                    String emergency_numberTwo = emergencyTwoField.getText().toString().trim();
                    VehicleHelper.putPreference(PersonalInfo.this, "emergency2", emergency_numberTwo);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });
        submitButton = (Button) findViewById(R.id.info);
        submitButton.setOnClickListener(this);
        callButton = (View) findViewById(R.id.callview);
        callButton.setOnClickListener(this);
        callButtonTwo = (View) findViewById(R.id.callview1);
        callButtonTwo.setOnClickListener(this);
        // Read once here; openMenu compares it with "00000000".
        vehicleConfig = VehicleHelper.getPreference(this, "vehicleconfiguration", "0");
        listAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.coustomalert, R.id.text1, listItems);
        restoreFields();
        emergencyField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On any editor action a number shorter than ten characters is cleared with a
                // toast; a valid one is stored only for IME_ACTION_NEXT. Returning false lets the
                // keyboard's own handling of the action go ahead.
                if (emergencyField.getText().length() < 10) {
                    emergencyField.setText("");
                    AppLogger.showToast(PersonalInfo.this, getString(R.string.first_mobile_error));
                } else {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        String emergency_number = emergencyField.getText().toString().trim();
                        VehicleHelper.putPreference(PersonalInfo.this, "emergency", emergency_number);
                    }
                }
                return false;
            }

        });
        emergencyTwoField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // checkEmergencyTwo tests the first number and moves focus back to it when it is
                // not ten characters long; the second number is still stored on IME_ACTION_DONE
                // whatever its own length.
                checkEmergencyTwo();
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String emergency_numberTwo = emergencyTwoField.getText().toString().trim();
                    VehicleHelper.putPreference(PersonalInfo.this, "emergency2", emergency_numberTwo);
                }
                return false;
            }
        });
        loadPhotos();
        scheduleRequest();
    }

    /**
     * Sends the initial request after a delay and starts reading the response.
     */
    private void scheduleRequest() {

        // This Handler is created on the UI thread during onCreate, so run executes there after
        // postDelay, 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // With seqCode 3, zeroValue 0, flagOne 1 and elevenValue 11 the sum is 15. The
                // command string is the seqCode group, the checksum, then the flagOne and
                // elevenValue groups, so zeroValue adds only to the sum.
                checksum = Integer.parseInt(VehicleHelper.padBinary(seqCode), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(zeroValue)) + Integer.parseInt(VehicleHelper.padBinary(flagOne), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(elevenValue), 2);
                receivedCrc = VehicleHelper.padBinary(checksum);

                commandCode = VehicleHelper.padBinary(seqCode) + receivedCrc + VehicleHelper.padBinary(flagOne)
                        + VehicleHelper.padBinary(elevenValue);

                connectBytes = VehicleHelper.binaryToBytes(commandCode);
                expectedLength = 112;

                if (connectBytes != null)
                    VehicleHelper.sendRequest(connectBytes, getApplicationContext());

                // The reading task starts after the send, so that the reply is processed.
                startDataTask();
            }
        }, postDelay);
    }

    /**
     * Set up the date picker of the date of birth field.
     */
    private void setupDatePicker() {
        // One Calendar is shared by the dialog and the listener: each pick updates it, so the
        // picker reopens at the last picked date, or at today the first time.
        final Calendar calendar = Calendar.getInstance();
        final OnDateSetListener datePickerListener = new OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                calendar.set(Calendar.YEAR, selectedYear);
                calendar.set(Calendar.MONTH, selectedMonth);
                calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                showDate(calendar);
            }
        };
        dobField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(PersonalInfo.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                        datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Dates after the current moment cannot be selected.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });
        dobField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

    }

    /**
     * Cancel the data task.
     */
    private void cancelDataTask() {
        // Only the reference is dropped; the next startDataTask creates a new task.
        if (dataTask != null) {
            dataTask = null;
        }
    }

    private void loadPhotos() {
        // The size of every circle is the height of the roundcar drawable, which is decoded here
        // only to measure it; circles use it for both width and height.
        photoSize = BitmapFactory.decodeResource(getResources(), R.drawable.roundcar).getHeight();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        // RGB_565 takes two bytes per pixel instead of four and has no alpha; toCircleBitmap draws
        // onto an ARGB_8888 bitmap, so the circle still gets transparent corners.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inDither = true;
        decodeOptions.outHeight = photoSize;
        decodeOptions.outWidth = photoSize;
        // Each photo is loaded in its own try block, so a failure with one still lets the other
        // load.
        try {
            ownPhotoPath = VehicleHelper.getPreference(this, "ownphoto", "no");
            // A photo is shown only when its key is not "no" and the saved file exists; the
            // original gallery path is not opened again.
            if (!"no".equals(ownPhotoPath)) {
                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Mahindra" + File.separator + "ownphoto"
                        + ".jpg");
                if (f.exists()) {
                   Bitmap pb = toCircleBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator
                            + "Mahindra" + File.separator + "ownphoto" + ".jpg"), photoSize, 0);
                    ownPhotoButton.setImageBitmap(pb);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            vehPhotoPath = VehicleHelper.getPreference(this, "vehphoto", "no");
            if (!"no".equals(vehPhotoPath)) {
                File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Mahindra" + File.separator + "vehphoto"
                        + ".jpg");
                if (f.exists()) {
                    Bitmap map = toCircleBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator
                            + "Mahindra" + File.separator + "vehphoto" + ".jpg"), photoSize, 0);
                    vehiclePhotoButton.setImageBitmap(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start reading the serial input stream.
     */
    private void startDataTask() {
        // A new VehicleDataTask is created on every call, with this activity as listener, and
        // replaces any previous reference.
        if (dataTask == null) {
            // The task reads from the shared BluetoothConnectionManager.connectedThread and
            // reports to dataListener, which onCreate sets to this activity.
            dataTask = new VehicleDataTask(BluetoothConnectionManager.connectedThread, dataListener, this);
        } else {
            dataTask = null;
            dataTask = new VehicleDataTask(BluetoothConnectionManager.connectedThread, dataListener, this);
        }
        dataTask.execute();
    }

    /**
     * Validate and show Date.
     *
     * @param calendar
     *            Calendar.
     */
    private void showDate(Calendar calendar) {
        // Locale.US with "dd/MM/yyyy" turns 5 March 1990 into "05/03/1990", the form saveDob
        // checks with dateValidator.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        dobField.setText(sdf.format(calendar.getTime()));
        // The date is saved straight away, since this field gets no focus events; it also becomes
        // the field validateFields checks, to match the "dob" key saveDob records.
        focusedViewId = dobField.getId();
        saveDob(false);
    }

    // Every save method follows this pattern: the text is trimmed, the key is recorded on each
    // focus change, and the preference is written only when focus is lost.
    private void saveName(boolean hasFocus) {
        String temp = nameField.getText().toString().trim();
        lastFieldKey = "name";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "name", temp);
        }
    }

    private void saveAddress(boolean hasFocus) {
        String temp = addressField.getText().toString().trim();
        lastFieldKey = "address";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "address", temp);
        }
    }

    private void saveTelephone(boolean hasFocus) {
        String temp = telephoneField.getText().toString().trim();
        lastFieldKey = "tele";
        if (!hasFocus) {
            // More than 13 characters after trimming clears the field with a toast and stores
            // nothing, so the value stored before stays; 13 or fewer, empty included, is stored.
            if (temp.length() > 13) {
                telephoneField.setText("");
                AppLogger.showToast(this, "Please Enter a valid phone number");
                return;
            }
            VehicleHelper.putPreference(this, "tele", temp);
        }
    }

    private void saveEmail(boolean hasFocus) {
        String temp = emailField.getText().toString().trim();
        lastFieldKey = "email";
        if (!hasFocus) {
            // Empty text is stored as empty; invalid text clears the field with an alert and is
            // not stored, so the previous stored email stays.
            if (validator.validate(2, temp) || temp.length() == 0) {
                VehicleHelper.putPreference(this, "email", temp);
            } else {
                emailField.setText("");
                AlertUtil.showAlert(this, "Please Enter a valid Email id");
                return;
            }
        }
    }

    private void saveAlternate(boolean hasFocus) {
        String temp = alternateField.getText().toString().trim();
        lastFieldKey = "altern";
        if (!hasFocus) {
            // The same 13-character limit as for the telephone number applies to the alternate
            // number.
            if (temp.length() > 13) {
                alternateField.setText("");
                AppLogger.showToast(this, "Please Enter a valid alternate number");
                return;
            }
            VehicleHelper.putPreference(this, "altern", temp);
        }
    }

    private void saveDob(boolean hasFocus) {
        String temp = dobField.getText().toString().trim();
        lastFieldKey = "dob";
        if (!hasFocus) {
            // The text must pass the validator check (kind 4), which empty text passes, and then
            // the dateValidator pattern check; failing either clears the field with an alert and
            // leaves the stored date unchanged.
            if (validator.validate(4, temp) || temp.length() == 0) {
                if (dateValidator.validate(temp, "dd/MM/yyyy")) {
                    VehicleHelper.putPreference(this, "dob", temp);
                } else {
                    dobField.setText("");
                    AlertUtil.showAlert(this, "Please Enter a valid Date");
                    return;
                }
            } else {
                dobField.setText("");
                AlertUtil.showAlert(this, "Please Enter a valid Date");
                return;
            }
        }
    }

    private void saveLicence(boolean hasFocus) {
        String temp = licenceField.getText().toString().trim();
        lastFieldKey = "licence";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "licence", temp);
        }
    }

    private void saveRegNo(boolean hasFocus) {
        String temp = regNoField.getText().toString().trim();
        lastFieldKey = "regno";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "regno", temp);
        }
    }

    private void savePlace(boolean hasFocus) {
        String temp = placeField.getText().toString().trim();
        lastFieldKey = "place";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "place", temp);
        }
    }

    private void saveEngineNo(boolean hasFocus) {
        String temp = engineField.getText().toString().trim();
        lastFieldKey = "engineno";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "engineno", temp);
        }
    }

    private void saveInsurance(boolean hasFocus) {
        String temp = insuranceField.getText().toString().trim();
        lastFieldKey = "insurance";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "insurance", temp);
        }
    }

    private void saveYear(boolean hasFocus) {
        String temp = yearField.getText().toString().trim();
        lastFieldKey = "year";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "year", temp);
        }
    }

    private void saveColor(boolean hasFocus) {
        String temp = colorField.getText().toString().trim();
        lastFieldKey = "color";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "color", temp);
        }
    }

    private void saveFuelType(boolean hasFocus) {
        String temp = fuelTypeField.getText().toString().trim();
        lastFieldKey = "ftype";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "ftype", temp);
        }
    }

    private void saveTankSize(boolean hasFocus) {
        String temp = tankSizeField.getText().toString().trim();
        lastFieldKey = "ftank";
        if (!hasFocus) {
            VehicleHelper.putPreference(this, "ftank", temp);
        }
    }

    private void pickVehiclePhoto() {
        photoUpload = PHOTO_UPLOAD.VEHICLE_PHOTO;
        // Without READ_EXTERNAL_STORAGE, code 242 is requested, and onRequestPermissionsResult
        // reopens whichever picker photoUpload names.
        if (permissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && permissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setType("image/*");
            // The chosen image comes back to onActivityResult with code 110.
            startActivityForResult(pickPhoto, 110);

        } else {
            permissionHelper.requestPermission(PersonalInfo.this, 242);
        }
    }

    private void pickUserPhoto() {
        photoUpload = PHOTO_UPLOAD.USER_PHOTO;
        if (permissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && permissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setType("image/*");
            // The chosen image comes back to onActivityResult with code 100.
            startActivityForResult(pickPhoto, 100);
        } else {

            permissionHelper.requestPermission(PersonalInfo.this, 242);
        }
    }

    /**
     * Write the RequestPermissionsResult operations to perform.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as with an interrupted request, is ignored. Only the first result
        // is checked, and a denial does nothing.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 240) {
            // pendingCallNumber was set by callNumber before it asked for the permission, so this
            // dials the same number.
            callNumber(pendingCallNumber);
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 242) {
            // USER_PHOTO reopens the user picker; any other value of photoUpload reopens the
            // vehicle picker.
            if (photoUpload == PHOTO_UPLOAD.USER_PHOTO) {
                pickUserPhoto();
                return;
            }
            pickVehiclePhoto();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connected icon needs both manager state 3 and AppState.bluetoothConnected, which
        // disconnectBluetooth clears. The tag is set only in this branch; the other branch keeps
        // whatever tag was set before.
        if (BluetoothConnectionManager.getInstance().getState() == 3 && AppState.bluetoothConnected) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            return;
        }
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
    }

    /**
     * Splits the received bytes into 8-bit groups and hands them to the frame handlers.
     *
     * @param data
     *            the received bytes.
     */
    private void processIncomingBytes(byte[] data) {
        try {
            // An empty array is ignored.
            if (data.length > 0) {

                // The Bluetooth button is made clickable as soon as any data arrives.
                bluetoothButton.setClickable(true);
                String response = VehicleHelper.bytesToBinary(data);
                // Each received byte becomes four characters, so 8 bytes give 32 characters and
                // four 8-character groups. When the length is not a multiple of 8, the last
                // substring runs past the end and throws, and the catch below then skips every
                // handler for that frame.
                String[] binarySplit = new String[response.length() / 8];
                for (int textCounter = 0, textByte = 0; textCounter < response
                        .length(); textByte++, textCounter = textCounter + 8)
                    binarySplit[textByte] = response.substring(textCounter,
                            textCounter + 8);
                // Every handler sees every frame and decides by its own header group and length,
                // so one frame can be stored by more than one handler. Checks on data.length count
                // received nibble bytes, and checks on response.length() count characters, four
                // per nibble byte.
                parseFuelEconomy(response, data);
                processMediaFrame(response, data);
                processStatusFrame(response, data);
                parseInfoFrame(response);
                processFrame(binarySplit, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the disconnect frame and the checked connect and disconnect responses.
     *
     * @param binarySplit
     *            the response split into 8-bit groups.
     * @param response
     *            the response as a binary string.
     */
    private void processFrame(String[] binarySplit, String response) {
        // A 32-character frame whose first and fourth groups both match R.string.four tears the
        // link down. This check does not depend on the checksum test that follows.
        if ((response.substring(0, 8)).equalsIgnoreCase(getResources().getString(
                R.string.four))
                && ((response.substring(24, 32))
                .equalsIgnoreCase(getResources().getString(
                        R.string.four))
                && response.length() == statusFrameLength)) {
            disconnectBluetooth();
        }
        // Verify the payload received is correct one or not.
        if (verifyChecksum(binarySplit)) {
            processResponse(response);
        }
    }

    /**
     * Compares the received CRC with the one calculated from the other groups.
     *
     * @param binarySplit
     *            the response split into 8-bit groups.
     */
    private boolean verifyChecksum(String[] binarySplit) {
        // Group 0 is the command, group 1 the received checksum, and the rest the payload. At
        // least two groups are needed; a shorter frame throws here and processIncomingBytes
        // catches it.
        commandCode = binarySplit[0];
        receivedCrc = binarySplit[1];
        checksum = 0;
        for (int byteCounter = 2; byteCounter < binarySplit.length; byteCounter++) {
            AppLogger.log("Result Firest Value:::::" + checksum);
            checksum += Integer.parseInt(binarySplit[byteCounter], 2);
            AppLogger.log("Result Value:::::" + checksum);

        }
        // The expected checksum is the command group plus every payload group: command 3 with
        // payload 1 and 11 gives 15.
        checksum += Integer.parseInt(commandCode, 2);
        String crcCalculated = VehicleHelper.padBinary(checksum);
        AppLogger.log("REceived CRC length::::::" + receivedCrc.length());
        // When the sum needs more than eight characters, only the last eight are compared: 300,
        // written in binary as 100101100, becomes 00101100, which is 44, or 300 minus 256.
        if (crcCalculated.length() > 8) {
            crcCalculated = crcCalculated.substring(
                    crcCalculated.length() - 8, crcCalculated.length());
            AppLogger.log("REceived CRC String::::::" + receivedCrc
                    + "Calculated CRC String::" + crcCalculated);
        }
        // The comparison ignores case; both strings are binary digits.
        return receivedCrc.equalsIgnoreCase(crcCalculated);
    }

    /**
     * Stores the status responses in the preferences.
     *
     * @param response
     *            the response as a binary string.
     * @param data
     *            the received bytes.
     */
    private void processStatusFrame(String response, byte[] data) {
        // shortLength counts received nibble bytes, so this is an 18-nibble frame of 72
        // characters.
        if (data.length == shortLength) {
            // For an 18-byte frame the string is rebuilt from the same bytes and stored whole as
            // "secondplayvolumestatusmedia".
            response = VehicleHelper.bytesToBinary(data);
            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia", response);
        }

        // No header is checked, so every 120-character frame is stored here.
        if (response.length() == statusLength) {
            VehicleHelper.putPreference(this, "firststatusmedia", response);
        }

        if (response.length() == stationLength) {
            VehicleHelper.putPreference(this, "ststionlist", response);
        }

        // For a 32-character frame with header R.string.seven, a fourth group matching
        // R.string.two stores Accessmode "1" and one matching R.string.one stores "0"; any other
        // fourth group leaves Accessmode as it was.
        if (response.length() == statusFrameLength
                && response.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.seven))
                && response.substring(24, 32).equalsIgnoreCase(
                getResources().getString(R.string.two))) {
            VehicleHelper.putPreference(this, "Accessmode", "1");
        }

        if (response.length() == statusFrameLength
                && response.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.seven))
                && response.substring(24, 32).equalsIgnoreCase(
                getResources().getString(R.string.one))) {
            VehicleHelper.putPreference(this, "Accessmode", "0");
        }
    }

    /**
     * Stores the media source data of the info frame.
     *
     * @param response
     *            the response as a binary string.
     */
    private void parseInfoFrame(String response) {
        // Accepts a 120-character frame with header R.string.nineteen. Groups 4, 6, 8, 10, 12 and
        // 14 (every other group from the fifth to the last) are stored under the six source keys,
        // and the groups between them are not read.
        if (response.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.nineteen))
                && response.length() == mediaLength) {
            ipodData = response.substring(32, 40);
            VehicleHelper.putPreference(this, "IpodData", ipodData);
            usbData = response.substring(48, 56);
            VehicleHelper.putPreference(this, "UsbData", usbData);
            auxData = response.substring(64, 72);
            VehicleHelper.putPreference(this, "AuxData", auxData);
            btAudioData = response.substring(80, 88);
            VehicleHelper.putPreference(this, "btAudioData", btAudioData);

            tunerData = response.substring(96, 104);
            VehicleHelper.putPreference(this, "TunerData", tunerData);
            cdData = response.substring(112, 120);
            VehicleHelper.putPreference(this, "CdData", cdData);
            VehicleHelper.putPreference(this, "firststatusmedia", response);

        }
    }
    
    /**
     * Handles the vehicle data, lamp, FM and climate frames.
     *
     * @param response
     *            the response as a binary string.
     * @param data
     *            the received bytes.
     */
    private void processMediaFrame(String response, byte[] data) {

        // The two frame kinds are checked independently: 80 characters with header R.string.six,
        // or 512 with header R.string.thirteen, both go to frameParser.parseVehicleData with this
        // activity as context.
        if (response.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.six))
                && response.length() == sixFrameLength) {
            frameParser.parseVehicleData(response, this);
        }

        if (response.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.thirteen))
                && response.length() == bigFrameLength) {
            frameParser.parseVehicleData(response, this);
        }

        // No header is checked, so any 112-character frame is stored as "lamp".
        if (response.length() == lampLength) {
            VehicleHelper.putPreference(this, "lamp", response);
        }

        // shortFrameLength counts 24 received nibble bytes, a 96-character frame. The
        // 136-character alternative is a 17-byte frame.
        if (data.length == shortFrameLength
                || response.length() == fmFrameLength) {
            VehicleHelper.putPreference(this, "fmfreq", response);
        }

        // No header is checked, so any 192-character frame is stored as "climate".
        if (response.length() == climateLength) {
            VehicleHelper.putPreference(this, "climate", response);
        }

    }

    /**
     * @param response
     *            parse the incoming fuel data.
     */
    private void parseFuelEconomy(String response, byte[] data) {
        // tenFrameLength counts received nibble bytes, so this is a 20-nibble (80-character)
        // frame headed by R.string.ten. response holds the binary string, as in the other
        // handlers.
        if (data.length == tenFrameLength && response.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.ten))) {
            // fuelData holds groups 4 to 6; the average takes group 4 as the whole part and group
            // 6 as the fraction, skipping group 5. No zero padding is added: 12 and 5 give "12.5",
            // while 12 and 50 give "12.50".
            fuelData = response.substring(32, 56);
            fuelPartOne = fuelData.substring(0, 8);
            fuelPartTwo = fuelData.substring(16, 24);
            averageFuel = BinaryConverter.binaryToDecimal(fuelPartOne) + "." + BinaryConverter.binaryToDecimal(fuelPartTwo);
            // Characters 64 to 80, groups 8 and 9, are read as one 16-bit number and end exactly
            // at the end of the 80-character frame: 0000000100101100 is stored as "300".
            VehicleHelper.putPreference(this, "iDecimalDTE", Integer.toString(BinaryConverter.binaryToDecimal(response.substring(64, 80))));
            VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", averageFuel);
            // The full binary string is also stored, as "fuel".
            VehicleHelper.putPreference(this, "fuel", response);
        }
    }

    /**
     * Handles the connect and disconnect responses.
     *
     * @param response
     *            the response as a binary string.
     */
    private void processResponse(String response) {
        // Reached only after the checksum matched. The connected flag decides how a 32-character
        // reply with header R.string.two is read: while it is false, a fourth group matching
        // R.string.zero is a connect reply; while it is true, a fourth group matching R.string.two
        // is a disconnect reply. Anything else is ignored.
        AppLogger.log("Respnse is TRUE:::");
        // Connect
        if (!connected && response.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && response.length() == statusFrameLength && response.substring(24, 32).equals(getResources().getString(R.string.zero))) {
            handleConnect(response);
        } else if (connected && response.substring(0, 8).equalsIgnoreCase(getResources().getString(R.string.two))
                && response.length() == statusFrameLength && response.substring(24, 32).equals(getResources().getString(R.string.two))) {
            handleDisconnect(response);
        }
    }


    /**
     * Disconnects the Bluetooth connection and shows the disconnected state.
     */
    private void disconnectBluetooth() {
        // connectionState is set to -1 in every case; disconnect is called only when the manager
        // reports state 3. The icon is then reset and AppState.bluetoothConnected cleared, so
        // onResume does not show the connected icon.
        BluetoothConnectionManager.connectionState = -1;
        if (BluetoothConnectionManager.getInstance().getState() == 3)
            BluetoothConnectionManager.getInstance().disconnect();
        else
            BluetoothConnectionManager.connectionState = -1;
        AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
        bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        AppState.bluetoothConnected = false;
    }

    /**
     * @param response
     *            the disconnect response.
     */
    private void handleDisconnect(String response) {
        // The third group must match R.string.one, or the reply is ignored. The screen closes with
        // RESULT_OK only when the manager still reports state 3; otherwise it stays open and
        // connected remains true.
        if ((response.substring(16, 24)).equals(getResources().getString(R.string.one))) {
            BluetoothConnectionManager.connectionState = -1;
            bluetoothButton.setTag("Not Connected");
            AppLogger.showToast(this, getString(R.string.disconnestedscorpio));
            if (BluetoothConnectionManager.getInstance().getState() == 3) {
                BluetoothConnectionManager.getInstance().disconnect();
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                connected = false;
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * @param response
     *            the connect response.
     */
    private void handleConnect(String response) {
        // A third group matching R.string.one shows the connected icon and tag and sets connected;
        // any other value leaves the state unchanged.
        if ((response.substring(16, 24).equals(getResources().getString(R.string.one)))) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
            bluetoothButton.setTag("Connected");
            connected = true;
        }
    }

    // As in restoreFields, a field is set only when its key holds a non-null value.
    private void restoreVehicleFields() {
        String temp = VehicleHelper.getPreference(this, "engineno", null);
        if (temp != null) {
            engineField.setText(temp);
        }
        temp = VehicleHelper.getPreference(this, "insurance", null);
        if (temp != null) {
            insuranceField.setText(temp);
        }
        temp = VehicleHelper.getPreference(this, "year", null);
        if (temp != null) {
            yearField.setText(temp);
        }
        temp = VehicleHelper.getPreference(this, "color", null);
        if (temp != null) {
            colorField.setText(temp);
        }
        restoreExtraFields();
    }

    private void restoreExtraFields() {
        String temp = VehicleHelper.getPreference(this, "ftype", null);
        if (temp != null) {
            fuelTypeField.setText(temp);
        }
        temp = VehicleHelper.getPreference(this, "ftank", null);
        if (temp != null) {
            tankSizeField.setText(temp);
        }
        // The chassis view shows the last eight characters of "vinvalues": a 17-character value
        // "ABCDEFGHJKLMNPRST" gives "KLMNPRST". The length is taken from the trimmed text but the
        // cut is made on the text as stored; values of eight characters or fewer are shown whole,
        // and a missing value shows empty text.
        String chassisTemp = "";
        if (AppController.getPrefString("vinvalues") != null) {
            chassisTemp = AppController.getPrefString("vinvalues");
            if (chassisTemp != null && chassisTemp.trim().length() > 8) {
                chassisTemp = chassisTemp.substring(chassisTemp.trim().length() - 8, chassisTemp.trim().length());
            }
        }
        if (chassisTemp != null) {
            engineChasisView.setText(chassisTemp);
        }
        temp = VehicleHelper.getPreference(this, "emergency", null);
        // "0" counts as unset, matching the default that onCreate uses for these keys.
        if (temp != null && !("0".equals(temp))) {
            emergencyField.setText(temp);
        }
        temp = VehicleHelper.getPreference(this, "emergency2", null);
        if (temp != null && !("0".equals(temp))) {
            emergencyTwoField.setText(temp);
        }
    }

    // Stores the focused field. On "ok" it sets RESULT_OK and finishes; otherwise it shows a toast
    // and the screen stays, which onClick detects with isFinishing.
    private void saveAndExit() {
        String rst = validateFields();
        if ("ok".equalsIgnoreCase(rst)) {
            ownPhotoButton.destroyDrawingCache();
            vehiclePhotoButton.destroyDrawingCache();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            AppLogger.showToast(this, "Please enter a valid " + rst);
        }
    }

    private void showClearDialog() {
        // The confirmation dialog opens only when something is stored; otherwise an alert says
        // there is nothing to clear.
        if (hasStoredData()) {
            final Dialog dialog = new Dialog(PersonalInfo.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.personalaertclear);
            Window window = dialog.getWindow();
            window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            Button yes = (Button) dialog.findViewById(R.id.ok);
            Button no = (Button) dialog.findViewById(R.id.cancel);
            yes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After clearing, the screen finishes and restarts with the same intent; the
                    // new instance reads the emptied preferences, so its fields come up blank and
                    // no photos are shown.
                    clearStoredData();
                    dialog.dismiss();
                    finish();
                    startActivity(getIntent());
                }
            });
            no.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {
            AlertUtil.showAlert(this, "No data to clear");
        }
    }

    // The second number can be edited only once the first has exactly ten characters; otherwise a
    // toast is shown, the second field loses its cursor and focus, and focus returns to the first
    // field.
    private void checkEmergencyTwo() {
        if (emergencyField.getText().length() == 10) {
            emergencyTwoField.setCursorVisible(true);
        } else {
            AppLogger.showToast(this, getString(R.string.first_mobile_error));
            emergencyTwoField.clearFocus();
            emergencyTwoField.setCursorVisible(false);
            emergencyField.requestFocus();
            emergencyField.setCursorVisible(true);
        }
    }

}
