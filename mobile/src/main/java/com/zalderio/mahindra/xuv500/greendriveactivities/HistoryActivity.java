/*
 * Lists the user's trips, fetched page by page from a trip service for a from/to date range the
 * user picks, and opens a trip's summary when a row is tapped. Each picked date passes through
 * applyDate, which checks it and stores it both in a calendar and in a preference. search and the
 * scroll listener read those preferences and call requestHistory, which posts an encrypted JSON
 * request; onResponse then fills the static tripRecords array and the adapter. The paging fields
 * (loadedCount, currentPage, totalCount, adapterReady, isLoading) are shared by these methods, and
 * resetFilters with resetListIfNoData returns them to an empty start. onDataReceived separately
 * decodes a vehicle data packet into the VIN and uuid preferences that later requests read.
 */
package com.zalderio.mahindra.xuv500.greendriveactivities;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.adapters.TripHistoryAdapter;
import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.crypto.AesCrypto;
import com.zalderio.mahindra.xuv500.database.DbHelper;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.zalderio.mahindra.xuv500.payload.PayloadPostTask;
import com.zalderio.mahindra.xuv500.utils.VehicleDataTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Activity to show the history of all trips made by the corresponding user. */
public class HistoryActivity extends BaseActivity implements View.OnClickListener,
        PayloadPostTask.TaskListener, VehicleDataTask.ResponseListener {

    private static final String LOG_TAG = "HistoryActivity";

    private ListView listView;
    private ImageView menuImage;
    private TextView fromDateView, toDateView;
    private LinearLayout loadingLayout;
    private TripHistoryAdapter adapter;
    /**
     * Both calendars start at the current moment. applyDate replaces them with the picked day at
     * midnight, and search compares the two.
     */
    private Calendar fromCalendar = Calendar.getInstance();
    private Calendar toCalendar = Calendar.getInstance();
    private PopupWindow popupWindow;
    private PayloadPostTask requestTask;
    private ALog logger;
    /**
     * Static so that getTripRecords can hand the records out. Its length is the server's total,
     * but only indices below loadedCount are filled and the rest stay null. resetFilters, and so
     * onDestroy, set it back to null.
     */
    private static ContentValues[] tripRecords;
    private ProgressBar footerProgress;
    private DatePickerDialog datePickerDialog;
    private AesCrypto cipherHelper = new AesCrypto();

    /**
     * loadedCount is the number of filled records. currentPage is the page number sent as the
     * request offset; it starts at 1 and rises after each stored page. totalCount is the total the
     * server reports on the first page.
     */
    private int loadedCount = 0, currentPage = 1, totalCount = 0;
    /**
     * adapterReady stays false until the first page of a search has built the adapter, so later
     * pages append instead of reallocating. isLoading blocks overlapping page requests while one
     * is in flight.
     */
    private boolean adapterReady = false, isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
    }

    /** Initialising Views of History screen. */
    public void initViews() {
        listView = (ListView) findViewById(R.id.historyListView);
        ImageView homeImage = (ImageView) findViewById(R.id.imgHome);
        menuImage = (ImageView) findViewById(R.id.imgMenu);
        ImageView searchImage = (ImageView) findViewById(R.id.imgSearch);
        ImageView resetImage = (ImageView) findViewById(R.id.imgReset);
        fromDateView = (TextView) findViewById(R.id.txtFromDateSelector);
        toDateView = (TextView) findViewById(R.id.txtToDateSelector);
        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);

        homeImage.setOnClickListener(this);
        menuImage.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        resetImage.setOnClickListener(this);
        fromDateView.setOnClickListener(this);
        toDateView.setOnClickListener(this);

        popupWindow = new PopupWindow(this);
        logger = new ALog(this);
        // Added as a list footer while a later page loads, and removed in onResponse.
        footerProgress = new ProgressBar(this);
        Drawable footerIcon = getResources().getDrawable(R.drawable.progressbar);
        footerProgress.setIndeterminateDrawable(footerIcon);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without a trip id view are ignored.
                TextView tripIdView = (TextView) view.findViewById(R.id.txtTripId);
                if (tripIdView == null)
                    return;
                Intent intent = new Intent(HistoryActivity.this, SummaryActivity.class);
                intent.putExtra("extraTripId", tripIdView.getText().toString().trim());
                intent.putExtra("tripposition", Integer.toString(position));
                // Only when search results are loaded is the summary screen told it is showing
                // filtered history, together with how many records are filled.
                if (tripRecords != null) {
                    intent.putExtra("history_filter", true);
                    intent.putExtra("extraLength", loadedCount);
                }
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Fires when the last row is visible and more records remain. With nothing loaded
                // both counts are 0, so an empty list never triggers a request. isLoading keeps
                // repeated scroll events from stacking requests.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && loadedCount < totalCount && !isLoading && isNetworkAvailable(HistoryActivity.this)) {
                    String fromDate = AppController.getPrefString("prefHistoryFilterFromDate");
                    String toDate = AppController.getPrefString("prefHistoryFilterToDate");

                    /** Requesting to the server to download more data. */
                    requestHistory(fromDate, toDate, currentPage, 10);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (logger != null)
            logger.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored summaries and no history-only entries, the user is sent to the home
        // screen. This activity is not finished, so resetListIfNoData still runs.
        if (DbHelper.getInstance().getSummaryCount() <= 0
                && DbHelper.getInstance().getHistoryAloneCount() <= 0) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        // Builds the empty adapter on first show; onClick and search rely on it being non-null.
        resetListIfNoData();
    }
    
    /** Keeps the second hex digit of each 8-bit group whose first hex digit is 0. */
    private String decodeBinary(String bin) {
        // Bits are read in groups of 8. Each group is parsed in base 2 and cast to a byte before
        // formatting, and a group whose hex text starts with any digit other than 0 adds nothing.
        // The length must be a multiple of 8, or substring throws; an empty input returns null.
        if (bin.length() > 0) {
            String output = "";
            int offset = 0;
            String[] temp = new String[bin.length() / 8];
            int index = 0;
            while (offset < bin.length()) {
                temp[index] = bin.substring(offset, offset + 8);
                temp[index] = VehicleHelper.toHexByte((byte) Integer.parseInt(temp[index], 2));
                if (temp[index].startsWith("0")) {
                    temp[index] = temp[index].substring(1, 2);
                    output = output + temp[index];
                }
                index++;
                offset += 8;
            }
            return output;
        }
        return null;
    }

    /** To show the date picker dialog. */
    private void showDatePicker(final TextView dateView) {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date each time, not on the previously picked one.
        datePickerDialog = new DatePickerDialog(HistoryActivity.this, R.style.dialog_calendar,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        applyDate(dateView, year, month, day);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        datePickerDialog.show();
    }

    /**
     * Method to update the date picked up from the calendar.
     * 
     * @param dateView - the date view to update
     * @param year - year
     * @param month - month
     * @param day - day
     */
    private void applyDate(TextView dateView, int year, int month, int day) {
        // DatePicker months are 0-based, so month + 1 is shown. Both parts are left-padded to two
        // digits; for example, day 5 and month index 2 give "05" and "03".
        String dateString = String.valueOf(day);
        String monthString = String.valueOf(month + 1);
        if (day < 10)
            dateString = 0 + dateString;
        if (month < 9)
            monthString = 0 + monthString;

        // Starts from the current time and overwrites the date fields. The checks below reset the
        // time to midnight, so the stored calendars hold the day at 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        // A rejected date leaves the view, the calendar and the preference unchanged.
        if (isFutureDate(calendar)) {
            logger.showErrorBar(getString(R.string.toast_please_check_dates));
            return;
        }
        if (!isWithinLastSixMonths(calendar)) {
            logger.showErrorBar(getString(R.string.toast_date_not_more_than_180));
            return;
        }

        dateView.setText(dateString + "/" + monthString + "/" + year);
        // The preference is saved as year-month-day with padded parts, the form sent to the server
        // as from_date or to_date.
        if (dateView == fromDateView) {
            fromCalendar = calendar;
            AppController.setPrefString("prefHistoryFilterFromDate",year + "-" + monthString + "-" + dateString);
        } else {
            toCalendar = calendar;
            AppController.setPrefString("prefHistoryFilterToDate",year + "-" + monthString + "-" + dateString);
        }
    }

    /**
     * Method to check whether the date is within the last six months.
     * 
     * @param calendar - refernce to {@link Calendar}
     * @return true if the date is not older than six months
     */
    private boolean isWithinLastSixMonths(Calendar calendar) {
        // Both sides are truncated to midnight so only the day counts. The argument itself is
        // modified in place.
        Calendar compareCalendar = Calendar.getInstance();
        compareCalendar.set(Calendar.HOUR_OF_DAY, 0);
        compareCalendar.set(Calendar.MINUTE, 0);
        compareCalendar.set(Calendar.SECOND, 0);
        compareCalendar.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The boundary is today minus six calendar months and is inclusive. If today is the 15th
        // of month index 7, the 15th of month index 1 passes and the 14th fails.
        // Calendar.compareTo returns only -1, 0 or 1, so != -1 means on or after the boundary.
        compareCalendar.add(Calendar.MONTH, -6);
        if (calendar.compareTo(compareCalendar) != -1)
            return true;
        else
            return false;
    }

    /**
     * Request history data from the server based on the parameters.
     * 
     * @param from - from date
     * @param to - to date
     * @param pageIndex - offset sent with the request
     * @param pageSize - no of payload sets to be requested
     */
    private void requestHistory(String from, String to, int pageIndex, int pageSize) {

        try {
            // The VIN taken from the last vehicle packet is sent unless the database holds VINs;
            // in that case an array of all of them replaces it.
            String vin = AppController.getPrefString("vinvalues");
        	List<NameValuePair> parameters = new ArrayList<>();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payload_type", "history_payload_filter");
            jsonObject.put("from_date", from);
            jsonObject.put("to_date", to); 
            jsonObject.put("order", "desc");
            // The page number, not a record offset, is sent as offset.
            jsonObject.put("offset", pageIndex);
            jsonObject.put("limit", pageSize);
            jsonObject.put("vin", vin);
            String[] vinNumbers = DbHelper.getInstance().getVins();
            if(vinNumbers.length > 0) {
            	JSONArray vinArray = new JSONArray();
            	for(int i = 0; i < vinNumbers.length; i++) {
            		vinArray.put(vinNumbers[i]);
            	}
            	jsonObject.put("vin", vinArray);
            }
           
            // The JSON is encrypted, hex-encoded and posted as the single "mobile" form field.
            String encryptedHex = AesCrypto.bytesToHex(cipherHelper.encrypt(jsonObject
                    .toString()));
            String decrypted = new String(cipherHelper.decrypt(encryptedHex),"UTF-8");
            decrypted = URLDecoder.decode(decrypted,"UTF-8");
            
            parameters.add(new BasicNameValuePair("mobile", encryptedHex));
            
            // Any earlier request is cancelled so only the latest reply reaches onResponse.
            if (requestTask != null)
                requestTask.cancel(true);
            isLoading = true;

            // The first page of a search shows the full loading layout. Later pages show the
            // footer spinner instead, and onResponse removes it.
            if (!adapterReady)
                loadingLayout.setVisibility(View.VISIBLE);
            else
                listView.addFooterView(footerProgress);

            // The service URL comes from preferences and falls back to the built-in default.
            requestTask = new PayloadPostTask(this,
                    AppController.getPrefStringOrDefault("prefTripServiceUrl", "https://trips.example/mobileapi/mobileservice"), true);
            requestTask.execute(parameters);
        } catch (Exception e) {
            ALog.logError(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Method to check whether the date selected is a future date or not.
     * 
     * @param fromCalendar - reference to {@link Calendar}
     * @return true, if its a future date else false
     */
    private boolean isFutureDate(Calendar fromCalendar) {
        // Uses the same midnight truncation as isWithinLastSixMonths, so today itself is not a
        // future date. The argument is modified in place.
        Calendar compareCalendar = Calendar.getInstance();
        compareCalendar.set(Calendar.HOUR_OF_DAY, 0);
        compareCalendar.set(Calendar.MINUTE, 0);
        compareCalendar.set(Calendar.SECOND, 0);
        compareCalendar.set(Calendar.MILLISECOND, 0);

        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        if (fromCalendar.compareTo(compareCalendar) == 1)
            return true;
        else
            return false;
    }

    /** Requests the trips between the selected from & to dates from the server. */
    private void search() {
        try {
            // Both dates must be picked. applyDate sets each preference together with its
            // calendar, so passing this check also means the calendars compared next come from
            // picks.
            if (TextUtils.isEmpty(AppController.getPrefString("prefHistoryFilterFromDate"))
                     || TextUtils.isEmpty(AppController.getPrefString("prefHistoryFilterToDate"))) {
                logger.showErrorBar(getString(R.string.toast_please_select_start_end_date));
                return;
            }

            // An end date before the start date is rejected; equal dates are allowed.
            if (toCalendar.compareTo(fromCalendar) == -1) {
                logger.showErrorBar(getString(R.string.toast_please_check_dates));
                return;
            }
            if (isNetworkAvailable(this)) {
                // A new search drops earlier results. The adapter is emptied and adapterReady
                // cleared, so onResponse reallocates tripRecords from the new total.
                currentPage = 1;
                adapterReady = false;
                tripRecords = null;
                loadedCount = 0;
                adapter.setCount(loadedCount);
                adapter.notifyDataSetChanged();
                String fromDate = AppController.getPrefString("prefHistoryFilterFromDate");
                String toDate = AppController.getPrefString("prefHistoryFilterToDate");

                /** Requesting to the server to download more data. */
                requestHistory(fromDate, toDate, currentPage, 10);
            } else {
                logger.showErrorBar(getString(R.string.toast_please_enable_internet));
            }
        } catch (Exception ex) {
            ALog.logError(LOG_TAG, ex.getMessage(), ex);
        }
    }

    /** Reset the from & to dates and the loaded trip records. */
    private void resetFilters() {
        // Clears paging state, the static records and the date preferences. The calendars and the
        // adapter are left as they are, so the caller must rebuild the list, as resetListIfNoData
        // does.
        totalCount = 0;
        loadedCount = 0;
        currentPage = 1;
        adapterReady = false;
        tripRecords = null;
        AppController.setPrefString("prefHistoryFilterFromDate","");
        AppController.setPrefString("prefHistoryFilterToDate","");
        fromDateView.setText(getString(R.string.from));
        toDateView.setText(getString(R.string.to));
    }

    /** Reset the list if no data is loaded. */
    private void resetListIfNoData() {
        // Runs only when no records are loaded. It gives the list a fresh empty adapter and clears
        // the filters.
        if (tripRecords == null) {
            adapter = new TripHistoryAdapter(HistoryActivity.this);
            listView.setAdapter(adapter);
            resetFilters();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        // Loading indicators are cleared first so they disappear on every outcome, including a
        // null reply and errors.
        isLoading = false;
        loadingLayout.setVisibility(View.GONE);
        listView.removeFooterView(footerProgress);
        if (response == null) {
            logger.showErrorBar(getString(R.string.toast_failed_to_load_data));
            return;
        }
        try {
            String status = response.getString("payload_type");
            // Anything other than a successful history reply counts as no data.
            if (status.equals("history_payload_filter")
                    && response.getString("message").equals("success")) {
                JSONArray array = response.getJSONArray("payloads");
                // Only the first page of a search sets the total and allocates the array; later
                // pages write after loadedCount.
                if (!adapterReady) {
                    totalCount = response.getInt("total");
                    tripRecords = new ContentValues[totalCount];
                    loadedCount = 0;
                }

                int index = 0;
                int i;
                // Copies at most the items received and never past totalCount, so extra items are
                // dropped. With a total of 23 and pages of 10, the pages fill indices 0-9, 10-19
                // and 20-22; after that the scroll condition stops further requests.
                for (index = loadedCount, i = 0; i < array.length() && index < totalCount; index++, i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    tripRecords[index] = new ContentValues();
                    tripRecords[index].put("trip_id", jsonObject.getString("trip_id"));
                    tripRecords[index].put("start_time", jsonObject.getString("start_time"));
                    tripRecords[index].put("end_time", jsonObject.getString("end_time"));
                    tripRecords[index].put("start_date", jsonObject.getString("start_date"));
                    tripRecords[index].put("end_date", jsonObject.getString("end_date"));
                    tripRecords[index].put("distance_covered",
                            jsonObject.getDouble("distance_covered"));

                    tripRecords[index].put("trip_score", jsonObject.getInt("trip_score"));
                    tripRecords[index]
                            .put("trip_duration", jsonObject.getString("trip_duration"));
                    tripRecords[index].put("fuel_economy",
                            jsonObject.getDouble("fuel_economy"));
                    tripRecords[index].put("max_speed", jsonObject.getInt("max_speed"));
                    tripRecords[index].put("avg_speed", jsonObject.getInt("avg_speed"));

                    tripRecords[index].put("aggressive_acceleration",
                            jsonObject.getInt("aggressive_acceleration"));
                    tripRecords[index].put("aggressive_braking", jsonObject.getInt("aggressive_braking"));
                    tripRecords[index].put("unwanted_idling",
                            jsonObject.getInt("unwanted_idling"));
                    tripRecords[index].put("clutch_override",
                            jsonObject.getInt("clutch_override"));
                    tripRecords[index].put("gear_rpm_mismatch",
                            jsonObject.getInt("gear_rpm_mismatch"));
                    tripRecords[index].put("overspeeding",
                            jsonObject.getInt("overspeeding"));
                    tripRecords[index].put("idling_duration",
                            jsonObject.getInt("idling_duration"));
                    tripRecords[index].put("source_location",
                            jsonObject.getString("source_location"));
                    tripRecords[index].put("destination_location",
                            jsonObject.getString("destination_location"));
                }
                loadedCount = index;

                // The first page creates the adapter over the array; later pages only raise its
                // visible count.
                if (!adapterReady) {
                    adapterReady = true;
                    adapter = new TripHistoryAdapter(this, tripRecords, loadedCount);
                    listView.setAdapter(adapter);
                } else {
                    adapter.setCount(loadedCount);
                    adapter.notifyDataSetChanged();
                }
                // The page advances only after a page has been stored.
                currentPage++;
            } else if (!adapterReady) {

                logger.showShortInfoBar(getString(R.string.toast_no_trip_undertaken));
            }
        } catch (JSONException ex) {
            logger.showErrorBar(getString(R.string.toast_failed_to_load_data));
            ALog.logError(LOG_TAG, ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.showErrorBar(getString(R.string.toast_failed_to_load_data));
            ALog.logError(LOG_TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View view) {
        // VehicleHelper.throttle is called before any click is handled.
        VehicleHelper.throttle();
        switch (view.getId()) {
            case R.id.txtFromDateSelector:
                // Needs the adapter that onResume created.
                adapter.notifyDataSetChanged();
                showDatePicker(fromDateView);
                break;

            case R.id.txtToDateSelector:
                showDatePicker(toDateView);
                break;

            case R.id.imgMenu:
                popupWindow = AppController.getApplication().toggleOptionsPopup(this,
                        popupWindow, menuImage, logger, true);
                break;

            case R.id.imgHome:
                AppController.openHomeActivity(this);
                break;

            case R.id.imgSearch:
                search();
                break;

            case R.id.imgReset:
                // resetFilters nulls tripRecords, so the next call always replaces the adapter
                // with an empty one.
                resetFilters();
                resetListIfNoData();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (requestTask != null)
            requestTask.cancel(true);
        // Clears the static records and the date preferences, so a later instance starts empty and
        // builds its adapter in onResume.
        resetFilters();
        if (popupWindow.isShowing())
            popupWindow.dismiss();
        if (datePickerDialog != null && datePickerDialog.isShowing())
            datePickerDialog.dismiss();
    }

    /**
     * Method to get the all history trip records.
     * 
     * @return all history trip records
     */
    public static ContentValues[] getTripRecords() {
        // May be null. When it is not, the entries from loadedCount on are null.
        return tripRecords;
    }

	@Override
	public void onDataReceived(final byte[] bytes) {
		
		// Decoding and the preference writes run on the UI thread.
		runOnUiThread(new Runnable() {
			 
            @Override
            public void run() {
                try {
                	if( bytes.length > 0) {
            			String bits = bytesToBinary(bytes);
        				int offset1 = 0;
        				String[] temp1 = new String[bits.length() / 8];
        				int index1 = 0;
        				while (offset1 + 8 <= bits.length()) {
        					temp1[index1] = bits.substring(offset1, offset1 + 8);
        					index1++;
        					offset1 += 8;
        				}

        				// Only a 384-bit string whose first 8 bits match the R.string.five
        				// resource is decoded; other packets are ignored.
        				if (bits.length() == 384
        						&& bits.substring(0, 8).equalsIgnoreCase(
        								getResources().getString(R.string.five))) {
        					// Bits 32-191 hold the uuid (20 groups of 8), and bits 248-383 hold
        					// the VIN text (17 groups of 8).
        					String uuidBits = bits.substring(32, 192);
        					String vinBits = bits.substring(248, 384);      

        					String uuid = decodeBinary(uuidBits);
        					String vin = VehicleHelper.binaryToText(vinBits);
        					VehicleHelper.getPreference(HistoryActivity.this, "echasis", null);
        					// The last 8 VIN characters are stored as echasis. A VIN shorter than
        					// 8 characters throws, and the catch below swallows it, so vinvalues
        					// and uuid are then not written.
        					if (!vin.isEmpty())
        						VehicleHelper.putPreference(HistoryActivity.this, "echasis", vin.substring(vin.length() - 8,vin.length()));
        					
        					// vinvalues is the VIN that requestHistory and RankActivity send.
        					AppController.setPrefString("vinvalues",vin);
        					VehicleHelper.putPreference(HistoryActivity.this, "uuid",uuid);
        				}                		
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		
	}
	/**
	 * Converts the bytes to a string of binary digits, each padded to at least four digits.
	 * */
	public static String bytesToBinary(byte[] bytes) {
		String s = "";
		for (int i = 0; i < bytes.length; i++) {
			// Integer.toBinaryString sees the byte sign-extended to an int, so a negative byte
			// yields 32 digits. Non-negative values get their minimal digits, padded only to four:
			// 5 becomes "0101" but 20 stays "10100". The total length therefore depends on the
			// byte values, which is why onDataReceived checks it.
			String s2 = Integer.toBinaryString(Integer.parseInt(bytes[i] + ""));
			if (s2.length() < 4) {
				int offset = 4 - s2.length();
				for (int j = 0; j < offset; j++) {
					s2 = "0" + s2;
				}
			}
			s = s + s2;
		}
		String[] temp = new String[s.length() / 8];
        int index = 0;
		int offset = 0;
		while (offset + 8 <= s.length()) {
			temp[index] = s.substring(offset, offset + 8);
			index++;
			offset += 8;
		}		
		return s;
	}

}
