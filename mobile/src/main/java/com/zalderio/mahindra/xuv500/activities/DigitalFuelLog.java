package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.utils.BinaryConverter;
import com.zalderio.mahindra.xuv500.utils.BluetoothConnectionManager;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;
import com.zalderio.mahindra.xuv500.utils.VehicleWarningHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for managing Fuel Log list.
 */
public class DigitalFuelLog extends Activity implements View.OnClickListener, VehicleDataTask.ResponseListener {
    /** Button to go to back main page */
    Button infoButton;
    /** Button to go to options page */
    Button settingsButton;
    /** Button to go to back main page */
    Button infoButton2;
    /** Button to navigate to add fuel log page */
    LinearLayout addFuelLogLayout;
    /** View to display average fuel economy */
    TextView averageAfeView;
    /** View to display fuel log list */
    ListView fuelListView;
    /** View to display total cost of fuel */
    TextView totalCostView;
    /** View to display cost per Km */
    TextView costPerKmView;
    /** DB to fetch fuel log data */
    ReminderDb database;
    /** List to add fuel log rows */
    ArrayList<HashMap<String, String>> rowList;
    /** List to add all rows */
    ArrayList<String> stringList;
    /** Bluetooth Button to navigate to Bluetooth setting page */
    public static Button bluetoothButton;
    /** Flag set/unset for Bluetooth disconnection */
    protected boolean disconnectRequested = false;
    /**
     * Instance variable for the Bluetooth data connection.
     */
    private VehicleDataTask dataTask;
    /**
     * Byte frame value.
     */
    protected int frameSize = 32;
    /**
     * Short delay in ms.
     */
    protected int shortDelayMs = 700;
    /**
     * Long delay of 3 secs.
     */
    protected int longDelayMs = 3000;
    /**
     * Frame value of mode.
     */
    protected int modeBits = 3;
    /**
     * Frame value of offset.
     */
    protected int offsetValue = 0;
    /**
     * Frame length for 6th frame.
     */
    protected int sixFrameLength = 80;
    /**
     * Frame value of spare bit.
     */
    protected int spareCount = 0;
    /**
     * Frame value of four bit.
     */
    protected int stepValue = 1;
    /**
     * Byte length of the 2nd frame.
     */
    protected int secondFrameLength = 18;
    /**
     * Frame length for first frame.
     */
    protected int firstFrameLength = 120;
    /**
     * Length of radio station list.
     */
    protected int stationListLength = 504;
    /**
     * Byte length of fm frame.
     */
    protected int fmByteLength = 24;
    /**
     * Frame length of fm frame.
     */
    protected int fmFrameLength = 136;
    /**
     * Value of one bit.
     */
    protected int unitValue = 1;
    /**
     * Value of zero bit.
     */
    protected int zeroFlag = 0;
    /**
     * Byte length for 10th frame.
     */
    protected int tenByteLength = 20;
    /**
     * Frame value of trailer bit.
     */
    protected int trailerBits = 1;
    /**
     * Frame length for climate frame.
     */
    protected int climateFrameLength = 192;
    /**
     * Frame length for 13th frame.
     */
    protected int thirteenFrameLength = 512;
    /**
     * Frame length for lamp frame.
     */
    protected int lampFrameLength = 112;
    /**
     * Frame value of suffix bit.
     */
    protected int suffixBits = 11;
    /**
     * Delay in ms of 1 sec.
     */
    protected int delayMillis = 1000;
    /**
     * Frame length for 19th frame.
     */
    protected int nineteenFrameLength = 120;
    /**
     * Vibrator service instance.
     */
    Vibrator vibrator;
    /**
     * Instance variable for handling response from the bluetooth.
     */
    protected VehicleDataTask.ResponseListener responseListener;
    /**
     * Instance variable for binding into list view.
     */
    protected ArrayAdapter<String> listAdapter;
    /**
     * Instance variable for handling the list of all data.
     */
    protected ArrayList<String> itemList;
    /**
     * The checksum value which is calculated for checksum bytes.
     */
    protected int checksum;
    /**
     * The calculated checksum value of frame.
     */
    private String checksumBits;
    /**
     * Calculated frame value for sending request.
     */
    private String commandBits;
    /**
     * Converted byte value from calculated binary value of frame.
     */
    private byte[] commandBytes;
    /**
     * The command code that is passed from the app.
     */
    protected int commandCode;

    /**
     * {@inheritDoc}.
     * 
     * @param savedInstanceState
     *        the save instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_fuel_log);
        // The database is created before initViews, and views are found before setListeners
        // attaches listeners to them.
        database = new ReminderDb(getApplicationContext());
        initViews();
        setListeners();
        scheduleInit();

    }

    /**
     * Schedules a command code for the bluetooth.
     */
    public void scheduleInit() {

        // Sends the first request delayMillis (1000 ms) after onCreate. The Handler is created on
        // the UI thread, so the runnable runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Parsing each padded string back with radix 2 returns the field value. With the
                // field defaults the sum is 3 + 0 + 1 + 11 = 15. offsetValue is parsed without a
                // radix, which yields 0 for its default of 0.
                checksum = Integer.parseInt(VehicleHelper.padBinary(modeBits), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(offsetValue))
                        + Integer.parseInt(VehicleHelper.padBinary(trailerBits), 2)
                        + Integer.parseInt(VehicleHelper.padBinary(suffixBits), 2);
                checksumBits = VehicleHelper.padBinary(checksum);
                // Frame order is mode, checksum, trailer, then the literal 11. The checksum above
                // must cover the same fields.
                commandBits = VehicleHelper.padBinary(modeBits) + checksumBits
                        + VehicleHelper.padBinary(trailerBits)
                        + VehicleHelper.padBinary(11);
                commandBytes = VehicleHelper.binaryToBytes(commandBits);

                commandCode = 112;
                // The request is sent only when the conversion produced bytes. The connection is
                // created either way.
                if (commandBytes != null) {
                    VehicleHelper.sendRequest(commandBytes, getApplicationContext());
                }
                createConnection();
            }
        }, delayMillis);
    }

    /**
     * Creates a connection.
     */
    private void createConnection() {
        // Always leaves a newly built task bound to the current responseListener. responseListener
        // must be set first, which initViews and onResume both do.
        if (dataTask == null) {
            dataTask = new VehicleDataTask(BluetoothConnectionManager.connectedThread,
                    responseListener, this);
        } else {
            dataTask = null;
            dataTask = new VehicleDataTask(BluetoothConnectionManager.connectedThread,
                    responseListener, this);
        }

    }

    /**
     * Refreshes the fuel log data; currently does nothing.
     */
    public void refresh() {
    }

    /**
     * Call this method to receive click events from each Button from main screen.
     *
     * @param target
     *        the clicked component
     */
    @Override
    public void onClick(View target) {
        VehicleHelper.throttle();
        switch (target.getId()) {
            case R.id.settings:
                // Settings opens only when vehicleHelper reports the feature as available. The
                // result comes back under request code 111.
                if (!vehicleHelper.isFeatureUnavailable()) {
                    // To redirect to Setting page
                    Intent intent = new Intent(DigitalFuelLog.this, Menu.class);
                    startActivityForResult(intent, 111);
                }
                break;
            case R.id.info:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.addfuellog:
                openNewEntry(target);
                break;
            case R.id.clear:
                showDeleteDialog();
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        responseListener = this;
        createConnection();
        // The connected icon is shown only when the manager reports state 3 and AppState.bluetoothConnected
        // is also true. Otherwise the plain icon is shown.
        if ((BluetoothConnectionManager.getInstance().getState() == 3
                && AppState.bluetoothConnected)) {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth_connected);
        } else {
            bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
        }
        createConnection();
        refresh();
    }
    
    /**
	 * The Class BluetoothSettingsClickListener.
	 */
	public class BluetoothSettingsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bluetooth_settings:
				// The current task is dropped before either dialog is shown.
				clearDataTask();
				if (BluetoothConnectionManager.getInstance().getState() == 3) {
					// Only this path sets disconnectRequested. The flag is later passed to
					// handleResponse with each frame.
					disconnectRequested = true;
					vehicleHelper.showConfirmDialog("Disconnect", DigitalFuelLog.this);
				} else {
					vehicleHelper.showConfirmDialog("Redirect", DigitalFuelLog.this);
				}
				break;
			}
		}
		
		private void clearDataTask() {
			if (dataTask != null) {
				dataTask = null;
			}
		}
	}


    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (bluetoothButton == findViewById(R.id.bluetooth_settings)) {
            bluetoothButton = null;
        }
        super.onDestroy();
    }

    /**
     * Action for back button.
     */
    @Override
    public void onBackPressed() {
        // A first back press only hides the fuel-filled panel. The activity finishes only when
        // that panel is not visible.
        if (((LinearLayout) findViewById(R.id.fuelfilledlayout)).getVisibility() == View.VISIBLE) {
            ((LinearLayout) findViewById(R.id.fuelfilledlayout)).setVisibility(View.GONE);
        } else {
            // Back returns RESULT_CANCELED, while the info button returns RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    /**
     * Method to open New entry dialog.
     * 
     * @param target
     *        instance of view
     */
    private void openNewEntry(final View target) {

        // Opens the new-entry screen 300 ms after the tap, passing id -1 with edit false.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent(DigitalFuelLog.this, DigitalFuelLogNewEntry.class);
                intent.putExtra("id", -1);
                intent.putExtra("edit", false);
                startActivity(intent);

            }
        }, 300);
    }
    /**
     * Sets listener for the buttons.
     */
    public void setListeners() {
        infoButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        addFuelLogLayout.setOnClickListener(this);
        infoButton2.setOnClickListener(this);
        // The Bluetooth button is handled by its own listener, not by this activity's onClick.
        bluetoothButton.setOnClickListener(new BluetoothSettingsClickListener());
        ((ImageView) findViewById(R.id.clear)).setOnClickListener(this);
    }
    /**
     * Initializes the view elements.
     */
    public void initViews() {
        responseListener = this;
        rowList = new ArrayList<HashMap<String, String>>();
        stringList = new ArrayList<String>();
        itemList = new ArrayList<String>();
        infoButton = (Button) findViewById(R.id.info);
        settingsButton = (Button) findViewById(R.id.settings);
        // Looks up the same R.id.info view as infoButton, so both fields refer to one button.
        infoButton2 = (Button) findViewById(R.id.info);
        averageAfeView = (TextView) findViewById(R.id.average_afe);
        fuelListView = (ListView) findViewById(R.id.fuelloglist);
        addFuelLogLayout = (LinearLayout) findViewById(R.id.addfuellog);
        totalCostView = (TextView) findViewById(R.id.totalcost4fuel);
        costPerKmView = (TextView) findViewById(R.id.costperkm_txtvw);
        // bluetoothButton is static, so it holds the button of the most recently created instance.
        bluetoothButton = (Button) findViewById(R.id.bluetooth_settings);
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The adapter is backed by itemList, so changes to that list are what it shows.
        listAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.coustomalert, R.id.text1, itemList);

    }

    /**
     * Method to display dialog to confirm Delete fuellog.
     */
    void showDeleteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.coustomalertdialog);

        TextView headerText = (TextView) dialog.findViewById(R.id.alertheader);
        headerText.setText(getResources().getString(R.string.delete_all_records));
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        Button okButton = (Button) dialog.findViewById(R.id.ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three stored totals are reset to "0" before the rows are deleted, so they
                // match an empty log.
                VehicleHelper.putPreference(DigitalFuelLog.this, "TotalFuelCost",
                        "0");
                VehicleHelper.putPreference(DigitalFuelLog.this, "AFEvalues", "0");
                VehicleHelper.putPreference(DigitalFuelLog.this, "AFEcount", "0");
                database.deleteAll();
                dialog.dismiss();
                refresh();
            }
        });
        dialog.show();
    }

    /**
     * {@inheritDoc}.
     * 
     * @param b the bytes received from the bluetooth
     */
    @Override
    public void onDataReceived(final byte[] b) {

        // processResponse changes views such as bluetoothButton, so it is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                processResponse(b);
            }
        });
    }

    /**
     * Processes the command code after receiving the response from the bluetooth.
     * 
     * @param response the byte array which corresponds to the response received from the bluetooth.
     */
    private void processResponse(byte[] response) {

        try {
            // An empty response is ignored. A null response throws inside the try and is only
            // logged.
            if (response.length > 0) {
                bluetoothButton.setClickable(true);
                /* for getting array of bytes then convert to binary */
                String binaryResponse = VehicleHelper.bytesToBinary(response);

                /* for splitting every byte for putting frame */
                String[] byteChunks = new String[binaryResponse.length() / 8];
                int j = 0;
                int chunkEnd = 8;
                int k = 0;
                while (j < binaryResponse.length()) {
                    byteChunks[k] = binaryResponse.substring(j, chunkEnd);
                    j += 8;
                    chunkEnd += 8;
                    k++;
                }

                // Each handler decides for itself by length and header byte, so one response can
                // be stored by more than one of them.
                handleTenFrames(binaryResponse, response);

                handleClimateFrames(binaryResponse, response);

                /* saving in sharedpreferences to respective values */
                handleStatusFrames(binaryResponse, response);

                handleFirstStatus(binaryResponse);

                vehicleHelper.handleResponse(byteChunks,
                        binaryResponse, disconnectRequested,
                        bluetoothButton, this);
            }
        } catch (Exception e) {
            // Any parse error drops the whole frame. Handlers after the failing one do not run for
            // it.
            AppLogger.logException(e);
        }

    }

    /**
     * Handle first status of the bluetooth.
     * 
     * @param binaryResponse the binary response
     */
    private void handleFirstStatus(String binaryResponse) {
        // Only a 120-bit frame with header R.string.nineteen is split. The even bytes 4, 6, 8, 10,
        // 12 and 14 each go to their own preference, and the odd bytes are not stored.
        if (binaryResponse.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.nineteen))
                && binaryResponse.length() == nineteenFrameLength) {
            VehicleHelper.putPreference(this, "IpodData",
                    binaryResponse.substring(32, 40));
            VehicleHelper.putPreference(this, "UsbData",
                    binaryResponse.substring(48, 56));
            VehicleHelper.putPreference(this, "AuxData",
                    binaryResponse.substring(64, 72));
            VehicleHelper.putPreference(this, "btAudioData",
                    binaryResponse.substring(80, 88));
            VehicleHelper.putPreference(this, "TunerData",
                    binaryResponse.substring(96, 104));
            VehicleHelper.putPreference(this, "CdData",
                    binaryResponse.substring(112, 120));
            VehicleHelper.putPreference(this, "firststatusmedia",
                    binaryResponse);
   
        }
    }

    /**
     * Handle status frames.
     * 
     * @param binaryResponse the binary of the bluetooth response
     * @param response the byte response
     */
    private void handleStatusFrames(String binaryResponse, byte[] response) {
        // 18 bytes is 144 bits. The binary string is rebuilt from the bytes, and the checks below
        // use the rebuilt string.
        if (response.length == secondFrameLength) {
            binaryResponse = VehicleHelper.bytesToBinary(response);
            VehicleHelper.putPreference(this, "secondplayvolumestatusmedia",
                    binaryResponse);
      
        }
        // 120 bits is 15 bytes. Any 15-byte frame is stored here, whatever its header.
        // handleFirstStatus additionally stores it when the header matches.
        if (binaryResponse.length() == firstFrameLength) {
            VehicleHelper.putPreference(this, "firststatusmedia", binaryResponse);
       
        }
        if (binaryResponse.length() == stationListLength) {
            VehicleHelper.putPreference(this, "ststionlist", binaryResponse);
       
        }
        // A 4-byte frame with header R.string.seven sets Accessmode to "1" when its last byte
        // matches R.string.two. It sets "0" when the last byte matches R.string.one, and leaves
        // the value alone otherwise.
        if (binaryResponse.length() == 32
                && binaryResponse.substring(0, 8).equalsIgnoreCase(
                        getResources().getString(R.string.seven))
                && binaryResponse.substring(24, 32).equalsIgnoreCase(
                        getResources().getString(R.string.two))) {
            VehicleHelper.putPreference(this, "Accessmode", "1");
        }
        if (binaryResponse.length() == 32
                && binaryResponse.substring(0, 8).equalsIgnoreCase(
                        getResources().getString(R.string.seven))
                && binaryResponse.substring(24, 32).equalsIgnoreCase(
                        getResources().getString(R.string.one))) {
            VehicleHelper.putPreference(this, "Accessmode", "0");
        }

    }

    /**
     * Handle climate frames.
     * 
     * @param binaryResponse the binary representation of response
     * @param response the byte response of the bluetooth
     */
    private void handleClimateFrames(String binaryResponse, byte[] response) {
        // 192 bits is a 24-byte response.
        if (binaryResponse.length() == climateFrameLength) {
            VehicleHelper.putPreference(this, "climate", binaryResponse);
        }
        // 512 bits is a 64-byte response. Both the header byte and the length must match before
        // the warning handler parses it.
        if (binaryResponse.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.thirteen))
                && binaryResponse.length() == thirteenFrameLength) {
            // Calling warning handler
            warningHandler.parseVehicleData(binaryResponse, this);
        }
        // A 24-byte response is also 192 bits, so it matches both this test and the climate test
        // above and is stored under both "climate" and "fmfreq". The 136-bit length is a 17-byte
        // response.
        if (response.length == fmByteLength
                || binaryResponse.length() == fmFrameLength) {
            VehicleHelper.putPreference(this, "fmfreq", binaryResponse);
           
        }
        // 80 bits is a 10-byte response with header R.string.six.
        if (binaryResponse.substring(0, 8).equalsIgnoreCase(
                getResources().getString(R.string.six))
                && binaryResponse.length() == sixFrameLength) {
            warningHandler.parseVehicleData(binaryResponse, this);
        }
        // 112 bits is a 14-byte response.
        if (binaryResponse.length() == lampFrameLength) {
            VehicleHelper.putPreference(this, "lamp", binaryResponse);
        }
    }

    /**
     * Handle ten frames.
     * 
     * @param binaryResponse the binary representation of response
     * @param response the byte response of the bluetooth
     */
    private void handleTenFrames(String binaryResponse, byte[] response) {
        // Runs at most once: every path ends in a break, so this works as a guarded block. It only
        // acts on a 20-byte response (160 bits) whose first byte matches R.string.ten.
        while (true) {
            if (!(response.length == tenByteLength
                    && binaryResponse.substring(0, 8).equalsIgnoreCase(
                            getResources().getString(R.string.ten)))) {
                break;
            }
            // Takes bytes 4 to 6. Byte 4 becomes the whole part and byte 6 the fractional part,
            // and byte 5 is skipped. For example, 00001100 and 00000101 give "12.5". The parts are
            // joined as plain integers, so a fractional byte of 50 gives "12.50".
            String economyBits = binaryResponse.substring(32, 56);

            String economyIntegerBits = economyBits.substring(0, 8);
            String economyFractionBits = economyBits.substring(16, 24);

            String averageEconomy = BinaryConverter.binaryToDecimal(economyIntegerBits)
                    + "." + BinaryConverter.binaryToDecimal(economyFractionBits);

            // Bits 64 to 80 are bytes 8 and 9, read as one 16-bit value.
            VehicleHelper.putPreference(this, "iDecimalDTE",
                    Integer.toString(BinaryConverter
                            .binaryToDecimal(binaryResponse.substring(64, 80))));
            VehicleHelper.putPreference(this, "mStrFinalaverageFuelEconomy", averageEconomy);
            VehicleHelper.putPreference(this, "fuel", binaryResponse);
            break;
        }
    }
    /**
     * Class object for handling warnings and parsing vehicle data.
     */
    VehicleWarningHandler warningHandler = new VehicleWarningHandler();
    /**
     * Class object for helper methods like VehicleHelper.isFeatureUnavailable etc.
     */
    VehicleHelper vehicleHelper = new VehicleHelper();
    /**
     * Instance variable for handling fuel economy storing.
     */
    float fuelEconomy = 0;
    /**
     * Instance variable for row count.
     */
    int rowCount = 0;

}
