/*
 * Turns binary trip frames from the vehicle into JSON strings and sends them as explicit
 * broadcasts. Each payload byte array becomes a bit string through VehicleHelper.bytesToBinary.
 * Fixed bit ranges are then sliced out, numeric fields are read in base 2, and text fields are
 * read 8 bits per character by binaryToText. Several payloads work as pairs that share instance
 * state, so the parse call must come first. parseHeaderPayload fills headerJson for
 * broadcastHeaderPayload, parseTripSummary fills tripSummary, distanceBits and distanceCovered for
 * broadcastHistoryPayload and the pressure figures, and parseHistoryPayload fills historyJson for
 * broadcastSocialShare. parseHeaderPayload also stores the trip id and start date in preferences,
 * and broadcastDataPayload reads them back to build an end date.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalderio.mahindra.xuv500.activities.HomeActivity;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendrivereceiver.GreenDriveReceiver;
import com.zalderio.mahindra.xuv500.state.AppState;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-instance state between paired parse and broadcast calls, so both calls of a pair have
 * to go to the same instance. Only the intents and the id set are shared across instances.
 */
public class TripDataBroadcaster {

    /**
     * These intents are static and reused for every broadcast by every instance. Each send
     * overwrites the "msg" extra and the target class before sendBroadcast, so a payload only
     * lives in the intent until the next send of the same kind.
     */
    protected static Intent vinPayloadIntent = new Intent(
            "com.mahindra.greendrive.action.ACTION_VIN_PAYLOAD_RECEIVED"),
            historyPayloadIntent = new Intent(
                    "com.mahindra.greendrive.action.ACTION_HISTORY_PAYLOAD_RECEIVED"),
            header1PayloadIntent = new Intent(
                    "com.mahindra.greendrive.action.ACTION_HEADER_PAYLOAD_RECEIVED1"),
            header2PayloadIntent = new Intent(
                    "com.mahindra.greendrive.action.ACTION_HEADER_PAYLOAD_RECEIVED2"),
            dataPayloadIntent = new Intent(
                    "com.mahindra.greendrive.action.ACTION_DATA_PAYLOAD_RECEIVED"),
            socialShareIntent = new Intent(
                    "com.mahindra.greendrive.action.ACTION_SOCIAL_SHARE_REQUEST");

    /**
     * The context given to the constructor, used for every sendBroadcast call. The class set on
     * the intents comes from the passed context or from AppController.appContext instead.
     */
    private Context appContext;
    /**
     * Null until the matching parse method runs. A parse method replaces the object only after its
     * bit slicing succeeds, so a failed parse leaves the previous trip's object in place for the
     * following broadcast.
     */
    JSONObject headerJson, historyJson, tripSummary;
    /**
     * distanceBits holds the raw 16-bit distance field of the last trip summary and stays null
     * until parseTripSummary runs. The two saved values are reloaded from preferences on each data
     * payload.
     */
    private String savedStartDate, savedTripId, distanceBits;
    /**
     * Starts at 1, and setLocationTracking sets it to 1 or 0. It is copied into every JSON object
     * as location_tracking_info.
     */
    private Integer locationTrackingFlag = 1;
    /**
     * The last trip summary distance in tenths, for example raw 125 gives 12.5. The clutch and
     * brake pressures are divided by it.
     */
    float distanceCovered;
    /**
     * Placeholder trip ids already handed out by nextUniqueId.
     */
    private static final Set<Integer> uniqueIds = new HashSet<Integer>();

    /**
     * Building an instance also runs the first-launch preference defaults, so the constructor
     * writes to preferences.
     */
    public TripDataBroadcaster(Context context) {
        this.appContext = context;
        // Safe to run on every construction, because the method writes only while the first-launch
        // flag reads false.
        setDefaultPreferences();
    }

    /**
     * Function to compute the clutch pressure based on the distance covered.In
     * case the distance not covered,then the pressure is shown as column1/1 by
     * default.
     *
     * @param sDistanceCoveredLocal - the binary representation of the distance covered
     * @param iDistanceCovered      -the distance covered as retrieved from trip summary
     * @param sClutchPressureLocal  -the column1 as retrieved from trip summary payload.
     * @return the float value corresponding to the computed clutch pressure
     */

    private float parseClutchPressure(String sDistanceCoveredLocal, float iDistanceCovered,
                                      String sClutchPressureLocal) {
        // Divides the raw value by the summary distance only when three things hold: the top bit
        // of the 16-bit field is 1, the raw distance bits are not 255, and the distance passes
        // isValidDistance. For example, "1000000000001100" is 32780, and with distance 12.5 the
        // result is 2622.4. With a top bit of 0, "0000000000001100" gives 12. The condition
        // short-circuits, so the distance bits are parsed only when the top bit is 1. If
        // distanceBits is still null at that point, Long.parseLong throws NumberFormatException to
        // the caller.
        float clutchPressFinal = 0;
        if (("1".equals(sClutchPressureLocal.substring(0, 1))) &&
                (Long.parseLong(sDistanceCoveredLocal, 2) != 255)
                && isValidDistance(iDistanceCovered)) {

            // Going through String.valueOf and Float.parseFloat yields the same value as a float
            // cast of the long. The top bit stays part of the dividend, so the 32768 it adds is
            // not masked off.
            clutchPressFinal = Float.parseFloat(String.valueOf(Long
                    .parseLong(sClutchPressureLocal, 2)))
                    / iDistanceCovered;
        } else {
            clutchPressFinal = Float.parseFloat(String.valueOf(Long
                    .parseLong(sClutchPressureLocal, 2)));
        }
        return clutchPressFinal;
    }

    /**
     * Function to get a random id
     *
     * @return nextUniqueNumber to be allotted
     */

    public int nextUniqueId() {
        // Picks a start between 10 and 300 inclusive, because Math.random is below 1, so the
        // scaled part is 0 to 290. For example, 0.5 gives 10 + 145 = 155.
        int add = 10;
        int random = add + (int) (Math.random() * 291);
        // On a clash the candidate steps up by 10, for example 155, then 165, then 175, until it
        // finds an unused value. This can go past 300 once that run of values is taken.
        while (containsId(uniqueIds, random)) {
            random += 10;
        }
        // The id is recorded before it is returned, so a later call on any instance never returns
        // it again.
        uniqueIds.add(random);
        return random;
    }

    /**
     * Function to get the end date by adding the duration to the start date
     *
     * @param sDate     the start date of the trip in ddmmmyyyy format
     * @param sHours    the hour part of the trip duration
     * @param sMinutes  the minutes part of the trip duration
     * @return the end date in the same format as start date
     */

    private String formatEndDate(String sDate, String sHours, String sMinutes) {
        // Parses the start date as ddMMMyyyy, which sets the time to midnight. It then adds the
        // hours and minutes and formats only the date part. So a duration under 24 hours gives the
        // start date back, and 25 hours moves it one day on. A date that does not parse gives
        // "--". A non-numeric hours or minutes value throws NumberFormatException, which is not
        // caught here and goes to the caller.
        String sEndDate = "--";
        // The English locale keeps the three-letter month names fixed whatever the device
        // language, so that parse and format agree.
        DateFormat myDateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
        try {
            Date date = myDateFormat.parse(sDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.HOUR is added like HOUR_OF_DAY here, because add shifts the absolute time.
            cal.add(Calendar.HOUR, Integer.parseInt(sHours));
            cal.add(Calendar.MINUTE, Integer.parseInt(sMinutes));
            // Upper-casing turns a parsed month such as "Nov" into "NOV". Comparisons against the
            // fixed trip id string therefore use equalsIgnoreCase.
            sEndDate = myDateFormat.format(cal.getTime()).toUpperCase();
        } catch (ParseException e) {
            sEndDate = "--";
        }
        return sEndDate;
    }

    /** Function to check whether the given id exists
     *
     * @param globalIds - set of all the ids
     * @param id        - the id to be compared
     * @return boolean whether id found or not
     */

    public boolean containsId(Set<Integer> globalIds, int id) {
        // Walks the set linearly instead of calling contains, so each check is O(n) in the ids
        // handed out so far.
        boolean found = false;
        for (int value : globalIds) {
            if (value == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Function to check whether the given distance is valid or not
     * @param fDistance - distance to searched
     * @return boolean whether valid or not
     */

    public boolean isValidDistance(float fDistance) {
        // Rejects exactly 0, 6550 and 6553.5. 6553.5 is 65535 / 10, the all-ones 16-bit field in
        // tenths, and it is exact in float, so the comparison with the double literal matches.
        // parseTripSummary also uses this check for fuel economy.
        return (fDistance != 6553.5) && (fDistance != 6550)
                && (fDistance != 0);
    }

    /**
     * Function to initiate the default app preferences when the app is launched first.
     */

    private void setDefaultPreferences() {
        // Runs only while prefIsFirstTimeLaunched reads false. Setting it true in this block makes
        // every later construction skip the defaults.
        if (!AppController
                .getPrefBoolean("prefIsFirstTimeLaunched")) {
            AppController.setPrefInt(
                    "prefActiveStatusLevel", 1);
            AppController.setPrefBoolean(
                    "prefAutoSync", true);
            AppController.setPrefBoolean(
                    "prefServerUpdate", true);
            AppController.setPrefBoolean(
                    "prefLocationTracking", true);
            // The flag is written in the same block as the defaults, so the defaults are applied
            // once.
            AppController.setPrefBoolean(
                    "prefIsFirstTimeLaunched", true);
            AppController.setPrefBoolean(
                    "prefAutoSync", true);

        }
    }

    /**
     * Prepends one zero only when the string has 0 or 1 characters, so "7" becomes "07" and ""
     * becomes "0". Longer strings pass through unchanged. In the time formatting below, the outer
     * call wraps an "H:MM" string, so hours are never padded. For example, hours 7 and minutes 5
     * give "7:05".
     */
    public static String padTwoDigits(String sInputStr) {
        if (sInputStr.length() <= 1) {
            sInputStr = "0" + sInputStr;
        }
        return sInputStr;
    }

    /**
     * Function to convert a binary string to text, 8 bits per character, skipping zero characters.
     * @param sBinary - the binary string
     * @return the decoded text
     */
    public static String binaryToText(String sBinary) {
        // The array size assumes the length is a multiple of 8. Otherwise the last substring runs
        // past the end and throws StringIndexOutOfBoundsException. Zero bytes are skipped, so
        // padding anywhere in the field disappears. For example, "0100000100000000" decodes 65 and
        // then 0, giving "A".
        int[] charCodes = new int[sBinary.length() / 8];
        String sText = "";
        int index = 0;
        int end;
        // The loop moves by 8 bits each time, and charCodes only holds the current code for the
        // zero test.
        for (int start = 0; start < sBinary.length(); start = end) {
            end = start + 8;
            charCodes[index] = BinaryConverter.binaryToDecimal(sBinary.substring(start, end));
            // A field of all zero bits decodes to "", which callers replace with "NA" or "--".
            if (charCodes[index] != 0) {
                sText = sText + (char) charCodes[index];
            }
            index++;
        }
        return sText;
    }

    /**
     * Function to calculate the brake pressure based on the distance covered.By default the brake
     * pressure is displayed as column2/1.In case the distance is not covered, it is shown as is
     *
     * @param sDistanceCoveredLocal - the 16 bit binary representation of the distance covered from the infotainment,
     * @param iDistanceCovered -the distance covered in the trip
     * @param sBrakePressureLocal- the column2 as retrieved form the trip summary payload
     * @return the float value of the brake pressure
     */

    private float parseBrakePressure(String sDistanceCoveredLocal, float iDistanceCovered,
                                     String sBrakePressureLocal) {
        // Same rule as parseClutchPressure: the value is divided by the summary distance only when
        // the top bit is 1, the raw distance bits are not 255, and the distance is valid.
        // Otherwise the raw field is returned as a float. A null distanceBits throws
        // NumberFormatException only on the dividing path.
        float brakePressFinal = 0;
        // The first character of the 16-bit string is its most significant bit, so it decides
        // whether the value is a per-distance figure.
        if (("1".equals(sBrakePressureLocal.substring(0, 1))) &&
                (Long.parseLong(sDistanceCoveredLocal, 2) != 255)
                && isValidDistance(iDistanceCovered)) {
            brakePressFinal = Float.parseFloat(String.valueOf(Long
                    .parseLong(sBrakePressureLocal, 2)))
                    / iDistanceCovered;
        } else {
            brakePressFinal = Float.parseFloat(String.valueOf(Long
                    .parseLong(sBrakePressureLocal, 2)));
        }
        return brakePressFinal;
    }

    /**
     * Function to parse the current trip start date
     * @param sDate - the date digits of the trip id, day, month and year
     * @return the string of the parsed date
     */

    private String formatTripDate(String sDate) {
        // Expects decimal digits ending in two month digits and four year digits, with one or two
        // day digits in front. The last four digits become the year and the two before them the
        // month. Any slicing or parse failure, for example an input shorter than 7 characters, is
        // caught and gives "--".
        String sDateString = "--";
        try {
            DateFormat myDateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
            int yyyy, mm, dd;
            // Indexes from the end, so the digits that count are the last eight at most.
            yyyy = Integer.parseInt(sDate.substring(sDate.length() - 4,
                    sDate.length()));
            mm = Integer.parseInt(sDate.substring(sDate.length() - 6,
                    sDate.length() - 4));
            // Only an exact length of 8 gives a two-digit day. Any other length takes one day
            // digit just before the month.
            if (sDate.length() == 8) {
                dd = Integer.parseInt(sDate.substring(sDate.length() - 8,
                        sDate.length() - 6));
            } else {
                dd = Integer.parseInt(sDate.substring(sDate.length() - 7,
                        sDate.length() - 6));
            }
            int checkLengthMM = String.valueOf(mm).length();
            int checkLengthDD = String.valueOf(dd).length();
            String sLengthCheckMM = String.valueOf(mm);
            String sLengthCheckDD = String.valueOf(dd);
            if (checkLengthMM == 1) {
                sLengthCheckMM = "0" + sLengthCheckMM;
            }
            if (checkLengthDD == 1) {
                sLengthCheckDD = "0" + sLengthCheckDD;
            }
            // The zero padding and reparsing above give back the same integers. Calendar months
            // start at 0, so 1 is subtracted here.
            mm = Integer.parseInt(sLengthCheckMM) - 1;
            dd = Integer.parseInt(sLengthCheckDD);
            // GregorianCalendar is lenient by default, so an out-of-range month or day rolls into
            // the next month or year instead of failing.
            GregorianCalendar startCal = new GregorianCalendar(yyyy, mm, dd);
            sDateString = myDateFormat.format(startCal.getTime()).toUpperCase();
        } catch (Exception e) {
            sDateString = "--";
            e.printStackTrace();
        }
        return sDateString;
    }

    /**
     * Function invoked with the data payload and this parses the real time data used in the home screen
     * @param context- the context to initiate the context
     * @param bytes- the byte array in the data payload
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void broadcastDataPayload(Context context, byte[] bytes) {
        // Each field is followed by an 8-bit gap that is not read, so the offsets step by field
        // width plus 8. For example, end time is bits 32 to 47, then distance starts at 56. A
        // payload shorter than 1368 bits throws in the slicing, and the outer catch then sends
        // nothing.
        try {
            // All offsets below count bits in this string, not bytes of the array.
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            String sEndTime = sDataContent.substring(32, 48);
            String sDistanceCovered = sDataContent.substring(56, 72);
            String sTripScore = sDataContent.substring(80, 88);
            String sTripDuration = sDataContent.substring(96, 112);
            String sFuelEconomy = sDataContent.substring(120, 128);
            String sMaxSpeed = sDataContent.substring(136, 152);
            String sAvgSpeed = sDataContent.substring(160, 176);
            String sAggressiveAcceleration = sDataContent.substring(184, 192);
            String sUnwantedIdling = sDataContent.substring(200, 208);
            String sClutchOverride = sDataContent.substring(216, 224);
            String sGearRPMMismatch = sDataContent.substring(232, 240);
            String sOverspeeding = sDataContent.substring(248, 256);
            String sIdlingDuration = sDataContent.substring(264, 272);
            String sAggressiveBraking = sDataContent.substring(280, 288);
            // Posture info is 176 bits, sliced again below into its coordinates and hemisphere
            // flags.
            String sPostureInfo = sDataContent.substring(296, 472);
            String sTripViolations = sDataContent.substring(480, 488);
            String sCurrentLocation = sDataContent.substring(496, 1296);
            String sClutchPressure = sDataContent.substring(1304, 1320);
            String sBrakePressure = sDataContent.substring(1328, 1344);
            String sStartStop = sDataContent.substring(1352, 1368);

            JSONObject trip = new JSONObject();

            // The first 8 bits are skipped. Latitude is 72 bits, which is 9 characters, and
            // longitude is 80 bits, which is 10 characters. Each is followed by an 8-bit flag.
            String sLatitude = sPostureInfo.substring(8, 80);
            String sLatitudeFlag = sPostureInfo.substring(80, 88);
            String sLongitude = sPostureInfo.substring(88, 168);
            String sLongitudeFlag = sPostureInfo.substring(168, 176);

            AppLogger.log("CF Current :: " + sLatitude + ", " + sLongitude);
            AppLogger.log("CF Current :: " + binaryToText(sLatitude) + ", " + binaryToText(sLongitude));
            // Runs before the JSON is built. A latitude or longitude text without a '.' makes
            // saveCurrentLocation throw, and then the outer catch stops this whole payload from
            // being broadcast.
            saveCurrentLocation(binaryToText(sLatitude), binaryToText(sLongitude));
            String sLatitudeWithMarking, sLongitudeWithMarking;
            // A flag value of exactly 1 selects "S" (or "W" below), and any other value selects
            // "N" (or "E").
            if (Long.parseLong(sLatitudeFlag, 2) == 1) {
                sLatitudeWithMarking = binaryToText(sLatitude) + ",S";
            } else {
                sLatitudeWithMarking = binaryToText(sLatitude) + ",N";
            }

            if (Long.parseLong(sLongitudeFlag, 2) == 1) {
                sLongitudeWithMarking = binaryToText(sLongitude) + ",W";
            } else {
                sLongitudeWithMarking = binaryToText(sLongitude) + ",E";
            }

            try {

                // Hours are the first 8 bits, and a value of 255 gives "--". Minutes come from
                // bits 9 to 15, so bit 8 of the field is not read.
                if (Long.parseLong(sEndTime.substring(0, 8), 2) != 255) {
                    trip.put(
                            "end_time",
                            String.valueOf(padTwoDigits(BinaryConverter.binaryToDecimal(sEndTime
                                    .substring(0, 8))
                                    + ":"
                                    + padTwoDigits(""
                                    + BinaryConverter.binaryToDecimal(sEndTime
                                    .substring(9, 16))))));
                } else {
                    trip.put("end_time", "--");
                }

                // Both fields are in tenths. For example, a fuel byte of 45 gives 4.5, and a
                // distance of 1234 gives 123.4.
                float finalFuelEconomy = (float) Integer.parseInt(sFuelEconomy, 2) / 10;
                float finalDistanceCovered = (float) Integer.parseInt(sDistanceCovered, 2) / 10;

                // This checks the raw 16-bit distance against 255, and isValidDistance then
                // rejects 0, 6550 and 6553.5. For example, raw 65535 becomes 6553.5 and gives
                // "--".
                trip.put("distance_covered", Long.parseLong(sDistanceCovered, 2) != 255
                        && isValidDistance(finalDistanceCovered) ? String.valueOf(finalDistanceCovered) : "--");
                trip.put("trip_score", String.valueOf(BinaryConverter.binaryToDecimal(sTripScore)));

                // The duration is neither padded nor checked against 255, so 2 hours 5 minutes
                // comes out as "2:5".
                String sTripDurationHoursFinal = String.valueOf(BinaryConverter.binaryToDecimal(sTripDuration.substring(0, 8)));
                String sTripDurationMinutesFinal = String.valueOf(BinaryConverter.binaryToDecimal(sTripDuration.substring(9, 16)));
                String sTripDurationFinal = sTripDurationHoursFinal + ":" + sTripDurationMinutesFinal;
                AppLogger.log("Trip duration from infotainment " + sTripDuration);
                AppLogger.log("Trip duration in data payload " + sTripDurationFinal);
                // These preferences are written by parseHeaderPayload, so the end date here
                // depends on the last header parsed and not on this payload.
                savedTripId = AppController.getPrefString("prefCurrentTripIDInPayload");
                savedStartDate = AppController.getPrefString("prefCurrentStartDate");

                // When the saved id and date joined with "-" equal the fixed comparison string,
                // the end date is shown as "--".
                if (!("95-11Nov9679"
                        .equalsIgnoreCase(savedTripId + "-" + savedStartDate))) {
                    trip.put("end_date", formatEndDate(savedStartDate, sTripDurationHoursFinal, sTripDurationMinutesFinal));
                }else{
                    trip.put("end_date", "--");
                }


                trip.put("trip_duration", sTripDurationFinal);

                // A raw byte of 255 or a zero value gives "--".
                trip.put("fuel_economy", Long.parseLong(sFuelEconomy, 2) != 255 && finalFuelEconomy != 0 ?
                        String.valueOf(finalFuelEconomy) : "--");

                // The 16-bit average speed is used unscaled, and 65535 gives "--".
                if (Long.parseLong(sAvgSpeed, 2) != 65535) {
                    trip.put("avg_speed",
                            String.valueOf(Long.parseLong(sAvgSpeed, 2)));
                } else {
                    trip.put("avg_speed", "--");
                }
                trip.put("location_tracking_info", locationTrackingFlag);
                trip.put("max_speed",
                        String.valueOf(Long.parseLong(sMaxSpeed, 2)));
                trip.put("aggressive_acceleration",
                        String.valueOf(Long.parseLong(sAggressiveAcceleration, 2)));
                trip.put("aggressive_braking",
                        String.valueOf(Long.parseLong(sAggressiveBraking, 2)));
                trip.put("clutch_override",
                        String.valueOf(Long.parseLong(sClutchOverride, 2)));
                trip.put("gear_rpm_mismatch",
                        String.valueOf(Long.parseLong(sGearRPMMismatch, 2)));
                trip.put("overspeeding",
                        String.valueOf(Long.parseLong(sOverspeeding, 2)));
                trip.put("unwanted_idling",
                        String.valueOf(Long.parseLong(sUnwantedIdling, 2)));
                trip.put("idling_duration",
                        String.valueOf(Long.parseLong(sIdlingDuration, 2)));
                // sPostureInfo is always 176 characters here, so this branch puts in the marked
                // coordinates.
                if (sPostureInfo.length() > 1) {
                    trip.put("currentlocationcoordinates",
                            sLatitudeWithMarking + " " + sLongitudeWithMarking);
                } else {
                    trip.put("currentlocationcoordinates", "0.0");
                }


                // The 800-bit location field decodes to up to 100 characters. Text that is all
                // zero bytes becomes "NA".
                if (!TextUtils.isEmpty(binaryToText(sCurrentLocation))) {
                    trip.put("current_location", binaryToText(sCurrentLocation));
                } else {
                    trip.put("current_location", "NA");
                }

                // Both pressures use distanceBits and distanceCovered from the last
                // parseTripSummary on this instance, not this payload's distance.
                float clutchPressureFinal = parseClutchPressure(distanceBits, this.distanceCovered, sClutchPressure);

                float brakePressureFinal = parseBrakePressure(distanceBits, this.distanceCovered, sBrakePressure);

                // String.format without a locale uses the device default, so the decimal separator
                // may be a comma. For example, 2622.4 gives "2622.40" in an English locale.
                trip.put("clutchpress", String.format("%.2f", Double.parseDouble(String.valueOf(clutchPressureFinal))));
                trip.put("brakepress", String.format("%.2f", Double.parseDouble(String.valueOf(brakePressureFinal))));
                trip.put("tripviolation", String.valueOf(Long.parseLong(sTripViolations, 2)));
                trip.put("startstopduration", String.valueOf(Long.parseLong(sStartStop, 2)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The explicit class makes the broadcast go only to that receiver. The extra replaces
            // any JSON left in the shared static intent.
            dataPayloadIntent.putExtra("msg", trip.toString());
            dataPayloadIntent.setClass(AppController.appContext,
                    GreenDriveReceiver.class);
            appContext.sendBroadcast(dataPayloadIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // save the current location in SharedPrefernces , to read in any activity
    // whenever requried.
    void saveCurrentLocation(String sLatitude, String sLongitude) {

        Double doubleLatDegrees, doubleLatMinutes, doubleLonDegrees, doubleLonMinutes, doubleLatitude, doubleLongitude;

        // A decimal point is required. Without one, index 1 below throws
        // ArrayIndexOutOfBoundsException to the caller.
        String[] sLatitudeInput = sLatitude.split("\\.");
        String[] sLongitudeInput = sLongitude.split("\\.");

        // Reads a degrees-and-minutes value. Four integer digits split as two degree and two
        // minute digits, for example "1830.50" gives 18 and 30.50. Any other length splits three
        // and two, for example "07345.25" gives 73 and 45.25. Lengths below 5 in the else branch
        // throw StringIndexOutOfBoundsException.
        if (sLatitudeInput[0].length() == 4) {
            doubleLatDegrees = Double.parseDouble(sLatitudeInput[0].substring(0, 2));
            doubleLatMinutes = Double.parseDouble(sLatitudeInput[0].substring(2, 4) + "." + sLatitudeInput[1]);
        } else {
            doubleLatDegrees = Double.parseDouble(sLatitudeInput[0].substring(0, 3));
            doubleLatMinutes = Double.parseDouble(sLatitudeInput[0].substring(3, 5) + "." + sLatitudeInput[1]);
        }


        if (sLongitudeInput[0].length() == 4) {
            doubleLonDegrees = Double.parseDouble(sLongitudeInput[0].substring(0, 2));
            doubleLonMinutes = Double.parseDouble(sLongitudeInput[0].substring(2, 4) + "." + sLongitudeInput[1]);
        } else {
            doubleLonDegrees = Double.parseDouble(sLongitudeInput[0].substring(0, 3));
            doubleLonMinutes = Double.parseDouble(sLongitudeInput[0].substring(3, 5) + "." + sLongitudeInput[1]);
        }

        // Minutes become fractions of a degree: 18 + 30.5 / 60 = 18.5083…. The S and W flags are
        // not applied here.
        doubleLatitude = doubleLatDegrees + (doubleLatMinutes / 60);
        doubleLongitude = doubleLonDegrees + (doubleLonMinutes / 60);

        AppLogger.log("CF Current saveCurrentLocation : " + doubleLatitude + "," + doubleLongitude);

        String saveLatitude = String.valueOf(doubleLatitude);
        String saveLongitude = String.valueOf(doubleLongitude);

        // The values are stored as Double.toString text, so a zero result is saved as "0.0".
        VehicleHelper.putPreference(AppController.appContext,
                "currentLat", saveLatitude);
        VehicleHelper.putPreference(AppController.appContext,
                "currentLong", saveLongitude);

        // Reads the values back and treats "0.0", "" and "0" (the default when a key is missing)
        // as no fix. It shows the location notification in that case and cancels it otherwise.
        if (VehicleHelper.getPreference(AppController.appContext, "currentLat", "0").equals("0.0") ||
                VehicleHelper.getPreference(AppController.appContext, "currentLong", "0").equals("0.0") ||
                VehicleHelper.getPreference(AppController.appContext, "currentLat", "0").equals("") ||
                VehicleHelper.getPreference(AppController.appContext, "currentLong", "0").equals("") ||
                VehicleHelper.getPreference(AppController.appContext, "currentLat", "0").equals("0") ||
                VehicleHelper.getPreference(AppController.appContext, "currentLong", "0").equals("0")) {
            HomeActivity.getInstance().showLocationNotification(AppController.appContext);
        } else {
            HomeActivity.getInstance().cancelLocationNotification(AppController.appContext);
        }
    }

    public void parseHistoryPayload(byte[] bytes) {
        try {
            // Builds historyJson only. broadcastSocialShare later adds trip_id and
            // current_latitude and sends it, so both calls must reach the same instance in that
            // order.
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            String sStartTime = sDataContent.substring(32, 48);
            String sScore = sDataContent.substring(56, 64);
            String sDistanceCovered = sDataContent.substring(72, 88);
            String sAvgSpeed = sDataContent.substring(96, 112);
            String sSocialIdentifier = sDataContent.substring(120, 128);
            // The source and destination posture blocks are 176 bits each, with the same inner
            // layout as in the data payload.
            String sSourcePostureInfo = sDataContent.substring(136, 312);
            String sDestinationPostureInfo = sDataContent.substring(320, 496);
            String sFinalSourceLatitude = sSourcePostureInfo.substring(8, 80);
            String sFinalSourceLatitudeFlag = sSourcePostureInfo
                    .substring(80, 88);
            String sFinalSourceLongitude = sSourcePostureInfo
                    .substring(88, 168);
            String sFinalSourceLongitudeFlag = sSourcePostureInfo.substring(
                    168, 176);
            String sLatitudeFlag, sLongitudeFlag, sFinalSourceLatitudeWithCoordinates, sFinalSourceLongitudeWithCoordinates;
            // A flag value of exactly 1 gives "S" or "W", and any other value gives "N" or "E".
            if (Long.parseLong(sFinalSourceLatitudeFlag, 2) == 1) {
                sLatitudeFlag = binaryToText(sFinalSourceLatitude) + ",S";
            } else {
                sLatitudeFlag = binaryToText(sFinalSourceLatitude) + ",N";
            }
            if (Long.parseLong(sFinalSourceLongitudeFlag, 2) == 1) {
                sLongitudeFlag = binaryToText(sFinalSourceLongitude) + ",W";
            } else {
                sLongitudeFlag = binaryToText(sFinalSourceLongitude) + ",E";
            }
            sFinalSourceLatitudeWithCoordinates = sLatitudeFlag;
            sFinalSourceLongitudeWithCoordinates = sLongitudeFlag;
            String sFinalDestinationLatitude = sDestinationPostureInfo
                    .substring(8, 80);
            String sFinalDestinationLatitudeFlag = sDestinationPostureInfo
                    .substring(80, 88);
            String sFinalDestinationLongitude = sDestinationPostureInfo
                    .substring(88, 168);
            String sFinalDestinationLongitudeFlag = sDestinationPostureInfo
                    .substring(168, 176);
            String sLatitudeFlag2, sLongitudeFlag2, sFinalDestinationLatitudeWithCoordinates, sFinalDestinationLongitudeWithCoordinates;
            if (Long.parseLong(sFinalDestinationLatitudeFlag, 2) == 1) {
                sLatitudeFlag2 = binaryToText(sFinalDestinationLatitude) + ",S";
            } else {
                sLatitudeFlag2 = binaryToText(sFinalDestinationLatitude) + ",N";
            }
            if (Long.parseLong(sFinalDestinationLongitudeFlag, 2) == 1) {
                sLongitudeFlag2 = binaryToText(sFinalDestinationLongitude) + ",W";
            } else {
                sLongitudeFlag2 = binaryToText(sFinalDestinationLongitude) + ",E";
            }
            sFinalDestinationLatitudeWithCoordinates = sLatitudeFlag2;
            sFinalDestinationLongitudeWithCoordinates = sLongitudeFlag2;
            // The 800-bit source location decodes to up to 100 characters.
            String sSourceLocation = sDataContent.substring(504, 1304);

            // The object is replaced only after all slicing has succeeded. A short payload
            // therefore leaves the previous historyJson in place for the next social share.
            historyJson = new JSONObject();
            try {
                String sTripScore = String.valueOf(Long.parseLong(sScore, 2));
                historyJson.put("trip_score", sTripScore);
                // Unlike the other time fields, minutes here use all of bits 8 to 15, and neither
                // part is padded. For example, 9 and 7 give "9:7".
                if (Long.parseLong(sStartTime.substring(0, 8), 2) != 255) {
                    String sStartTimeHours = String.valueOf(BinaryConverter
                            .binaryToDecimal(sStartTime.substring(0, 8)));
                    String sStartTimeMinutes = String
                            .valueOf(BinaryConverter.binaryToDecimal(sStartTime.substring(8,
                                    16)));
                    String sStartTimeFinal = sStartTimeHours + ":"
                            + sStartTimeMinutes;
                    historyJson.put("start_time", sStartTimeFinal);
                } else {
                    historyJson.put("start_time", "--");
                }

                // The distance is kept as the raw 16-bit count, without the tenths scaling used
                // elsewhere. Only 65535 gives "--".
                if (Long.parseLong(sDistanceCovered, 2) != 65535) {
                    historyJson.put("distance_covered", String.valueOf(Long
                            .parseLong(sDistanceCovered, 2)));
                } else {
                    historyJson.put("distance_covered", "--");
                }

                if (Long.parseLong(sAvgSpeed, 2) != 65535) {
                    historyJson.put("avg_speed",
                            String.valueOf(Long.parseLong(sAvgSpeed, 2)));
                } else {
                    historyJson.put("avg_speed", "--");
                }
                // The social identifier is stored as its 8-character bit string, not as a number.
                historyJson.put("social_identifier", sSocialIdentifier);
                if (!TextUtils.isEmpty(binaryToText(sSourceLocation))) {
                    historyJson.put("source_location",
                            binaryToText(sSourceLocation));
                } else {
                    historyJson.put("source_location", "NA");
                }

                // The posture substrings are always 176 characters, so the coordinate branches are
                // the ones taken.
                if (sSourcePostureInfo.length() > 1) {
                    historyJson.put("sourcecoordinates",
                            sFinalSourceLatitudeWithCoordinates + " "
                                    + sFinalSourceLongitudeWithCoordinates);
                } else {
                    historyJson.put("sourcecoordinates", "NA");
                }

                if (sDestinationPostureInfo.length() > 1) {
                    historyJson.put("currentlocationcoordinates",
                            sFinalDestinationLatitudeWithCoordinates + " "
                                    + sFinalDestinationLongitudeWithCoordinates);
                } else {
                    historyJson.put("currentlocationcoordinates", "NA");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to parse the header payload of the current trip. The result is completed and
     * broadcast by broadcastHeaderPayload.
     * @param bytes -the bytes inside the block payload.
     * @param context - the context passed with the payload
     */
    public void parseHeaderPayload(byte[] bytes, Context context) {
        try {
            // Fills headerJson, which broadcastHeaderPayload completes with trip_id, start_date
            // and driver_name and then sends. This call also writes the trip id and start date
            // preferences read by broadcastDataPayload.
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            // This 32-bit field is read as an unsigned number whose decimal digits hold a date
            // followed by a two-digit id. Its maximum, 4294967295, has 10 digits, so at most 8
            // digits reach formatTripDate.
            String sCurrentTime = sDataContent.substring(32, 64);
            String sStartTime = sDataContent.substring(72, 88);
            String sDistanceCovered = sDataContent.substring(96, 112);
            String sScore = sDataContent.substring(120, 128);
            String sTripDuration = sDataContent.substring(136, 152);
            String sFuelEconomy = sDataContent.substring(160, 168);
            String sMaxSpeed = sDataContent.substring(176, 192);
            String sAvgSpeed = sDataContent.substring(200, 216);
            String sAggressiveAcceleration = sDataContent
                    .substring(224, 232);
            String sAggressiveBraking = sDataContent.substring(240, 248);
            String sClutchOverride = sDataContent.substring(256, 264);
            String sGearRPMMismatch = sDataContent.substring(272, 280);
            String sOverspeeding = sDataContent.substring(288, 296);
            String sUnwantedIdling = sDataContent.substring(304, 312);
            String sIdlingDuration = sDataContent.substring(320, 328);
            String sPostureInfo = sDataContent.substring(336, 512);
            String sLocation = sDataContent.substring(520, 1320);
            String sClutchPressure = sDataContent.substring(1328, 1344);
            String sBrakePressure = sDataContent.substring(1352, 1368);
            String sStartStop = sDataContent.substring(1376, 1392);

            // Replaced only after the bit slicing above succeeds, so a short payload leaves the
            // previous header's JSON for broadcastHeaderPayload.
            headerJson = new JSONObject();

            try {
                String sLatitude = sPostureInfo.substring(8, 80);
                String sLatitudeFlag = sPostureInfo
                        .substring(80, 88);
                String sLongitude = sPostureInfo
                        .substring(88, 168);
                String sLongitudeFlag = sPostureInfo.substring(
                        168, 176);
                String sLatitudeWithMarking, sLongitudeWithMarking;
                if (Long.parseLong(sLatitudeFlag, 2) == 1) {
                    sLatitudeWithMarking = binaryToText(sLatitude) + ",S";
                } else {
                    sLatitudeWithMarking = binaryToText(sLatitude) + ",N";
                }
                if (Long.parseLong(sLongitudeFlag, 2) == 1) {
                    sLongitudeWithMarking = binaryToText(sLongitude) + ",W";
                } else {
                    sLongitudeWithMarking = binaryToText(sLongitude) + ",E";
                }

                // The last two decimal digits become the numeric id, and the digits before them
                // become the date. For example, a value whose digits end in "07" gives id "07".
                String sTripIdStr = String.valueOf(Long.parseLong(sCurrentTime,
                        2));
                String sTripIdStringPart1, sTripIdStringPart2;
                // A one-digit value gives "0" for both parts. That "0" then fails to parse as a
                // date, so formatEndDate returns "--".
                if (sTripIdStr.length() > 1) {
                    sTripIdStringPart1 = formatTripDate(sTripIdStr.substring(0,
                            sTripIdStr.length() - 2));
                    sTripIdStringPart2 = sTripIdStr.substring(sTripIdStr.length() - 2,
                            sTripIdStr.length());
                } else {
                    sTripIdStringPart1 = "0";
                    sTripIdStringPart2 = "0";
                }

                // Both values are in tenths, as in the data payload. A raw fuel byte of 255 or a
                // zero result gives "--".
                float finalFuelEconomy = (float) Integer.parseInt(sFuelEconomy, 2) / 10;
                float finalDistanceCovered = (float) Integer.parseInt(sDistanceCovered, 2) / 10;

                if (Long.parseLong(sFuelEconomy, 2) != 255 && finalFuelEconomy != 0) {
                    headerJson.put("fuel_economy", String.valueOf(finalFuelEconomy));
                } else {
                    headerJson.put("fuel_economy", "--");
                }

                if (Long.parseLong(sDistanceCovered, 2) != 255 && isValidDistance(finalDistanceCovered)) {
                    headerJson.put("distance_covered", String.valueOf(finalDistanceCovered));
                } else {
                    headerJson.put("distance_covered", "--");
                }


                if (Long.parseLong(sStartTime.substring(0, 8), 2) != 255) {
                    headerJson.put("start_time",
                            String.valueOf(padTwoDigits(BinaryConverter.binaryToDecimal(sStartTime
                                    .substring(0, 8))
                                    + ":"
                                    + padTwoDigits(""
                                    + BinaryConverter.binaryToDecimal(sStartTime
                                    .substring(9, 16))))));
                } else {
                    headerJson.put("start_time", "--");
                }

                if (Long.parseLong(sAvgSpeed, 2) != 65535) {
                    headerJson.put("avg_speed",
                            String.valueOf(Long.parseLong(sAvgSpeed, 2)));
                } else {
                    headerJson.put("avg_speed", "--");
                }

                // Only here does a match with the fixed comparison string also put end_date. It is
                // set again after the duration is read below.
                if (!("95-11Nov9679"
                        .equalsIgnoreCase(sTripIdStringPart2 + "-" + sTripIdStringPart1))) {
                    headerJson.put("start_date", sTripIdStringPart1);
                } else {
                    headerJson.put("start_date", "--");
                    headerJson.put("end_date", "--");
                }
                headerJson.put("location_tracking_info", locationTrackingFlag);

                headerJson.put("trip_score",
                        String.valueOf(BinaryConverter.binaryToDecimal(sScore)));

                String sTripDurationHoursStr = String
                        .valueOf(BinaryConverter.binaryToDecimal(sTripDuration.substring(0,
                                8)));
                String sTripDurationMinutesStr = String
                        .valueOf(BinaryConverter.binaryToDecimal(sTripDuration.substring(9,
                                16)));
                String sTripDurationFinal = sTripDurationHoursStr + ":"
                        + sTripDurationMinutesStr;
                headerJson.put("trip_duration", sTripDurationFinal);

                // The end date is the start date moved on by the duration. A start date of "--"
                // from a failed formatTripDate makes formatEndDate return "--".
                if (!("95-11Nov9679"
                        .equalsIgnoreCase(sTripIdStringPart2 + "-" + sTripIdStringPart1))) {
                    String sEndDate = formatEndDate(sTripIdStringPart1,
                            sTripDurationHoursStr, sTripDurationMinutesStr);
                    headerJson.put("end_date", sEndDate);
                } else {
                    headerJson.put("end_date", "--");
                }

                // Stored even when the id matches the fixed comparison string.
                // broadcastDataPayload repeats the same comparison on these values.
                AppController.setPrefString(
                        "prefCurrentTripIDInPayload",
                        sTripIdStringPart2);
                AppController.setPrefString(
                        "prefCurrentStartDate",
                        sTripIdStringPart1);

                headerJson.put("max_speed",
                        String.valueOf(Long.parseLong(sMaxSpeed, 2)));

                headerJson.put("aggressive_acceleration",
                        String.valueOf(BinaryConverter
                                .binaryToDecimal(sAggressiveAcceleration)));
                headerJson.put("aggressive_braking",
                        String.valueOf(BinaryConverter
                                .binaryToDecimal(sAggressiveBraking)));
                headerJson.put("clutch_override",
                        String.valueOf(BinaryConverter.binaryToDecimal(sClutchOverride)));
                headerJson.put("gear_rpm_mismatch",
                        String.valueOf(BinaryConverter.binaryToDecimal(sGearRPMMismatch)));
                headerJson.put("overspeeding",
                        String.valueOf(BinaryConverter.binaryToDecimal(sOverspeeding)));
                headerJson.put("unwanted_idling",
                        String.valueOf(Long.parseLong(sUnwantedIdling, 2)));

                headerJson.put("idling_duration",
                        String.valueOf(BinaryConverter.binaryToDecimal(sIdlingDuration)));

                if (sPostureInfo.length() > 1) {
                    headerJson
                            .put("currentlocationcoordinates",
                                    sLatitudeWithMarking + " "
                                            + sLongitudeWithMarking);
                } else {
                    headerJson.put("currentlocationcoordinates", "NA");
                }

                if (!TextUtils.isEmpty(binaryToText(sLocation))) {
                    headerJson.put("source_location", binaryToText(sLocation));
                } else {
                    headerJson.put("source_location", "NA");
                }

                AppLogger.log("current location in header" + sLatitudeWithMarking + " "
                        + sLongitudeWithMarking);

                // As in the data payload, the pressures depend on the last parseTripSummary, not
                // on this header.
                float clutchPressureFinal = parseClutchPressure(distanceBits, this.distanceCovered, sClutchPressure);

                float brakePressureFinal = parseBrakePressure(distanceBits, this.distanceCovered, sBrakePressure);

                headerJson.put("clutchpress", String.format("%.2f", Double.parseDouble(String.valueOf(clutchPressureFinal))));
                headerJson.put("brakepress", String.format("%.2f", Double.parseDouble(String.valueOf(brakePressureFinal))));

                headerJson.put("startstopduration", String.valueOf(Long.parseLong(sStartStop, 2)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to parse the trip summary payload. The result is completed and broadcast by
     * broadcastHistoryPayload.
     * @param bytes -the byte array inside payload.
     */
    public void parseTripSummary(byte[] bytes) {
        try {
            // Set before any slicing, so the flag is true even when the rest of this method fails.
            AppState.tripSummaryReceived = true;
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            String sCurrentTime = sDataContent.substring(32, 64);
            String sStartTime = sDataContent.substring(72, 88);
            String sEndTime = sDataContent.substring(96, 112);
            // Assigned before the remaining parsing. If a later step throws, distanceBits holds
            // the new summary while distanceCovered keeps the old one until the next successful
            // run.
            distanceBits = sDataContent.substring(120, 136);
            String sScore = sDataContent.substring(144, 152);
            String sTripDuration = sDataContent.substring(160, 176);
            String sFuelEconomy = sDataContent.substring(184, 192);
            String sMaxSpeed = sDataContent.substring(200, 216);
            String sAvgSpeed = sDataContent.substring(224, 240);
            String sAggressiveAcceleration = sDataContent.substring(248, 256);
            String sAggressiveBraking = sDataContent.substring(264, 272);
            String sUnwantedIdling = sDataContent.substring(280, 288);
            String sClutchOverride = sDataContent.substring(296, 304);
            String sGearRPMMismatch = sDataContent.substring(312, 320);
            String sOverspeeding = sDataContent.substring(328, 336);
            String sIdlingDuration = sDataContent.substring(344, 352);
            String sSourcePostureInfo = sDataContent.substring(360, 536);
            String sDestinationPostureInfo = sDataContent.substring(544, 720);
            String sLocation = binaryToText(sDataContent.substring(728, 1528));
            // Unlike the header paths, there is no length check here. A value with one decimal
            // digit makes substring throw, and tripSummary is then left as it was.
            String sTripIdStr = String.valueOf(Long.parseLong(sCurrentTime, 2));
            String sTripIdStringPart1 = formatTripDate(sTripIdStr.substring(0,
                    sTripIdStr.length() - 2));
            String sTripIdStringPart2 = sTripIdStr.substring(
                    sTripIdStr.length() - 2, sTripIdStr.length());
            String sFinalSourceLatitude = sSourcePostureInfo.substring(8, 80);
            String sFinalSourceLatitudeFlag = sSourcePostureInfo
                    .substring(80, 88);
            String sFinalSourceLongitude = sSourcePostureInfo
                    .substring(88, 168);
            String sFinalSourceLongitudeFlag = sSourcePostureInfo.substring(
                    168, 176);
            String sLatitudeFlag, sLongitudeFlag, sFinalSourceLatitudeWithCoordinates, sFinalSourceLongitudeWithCoordinates;
            if (Long.parseLong(sFinalSourceLatitudeFlag, 2) == 1) {
                sLatitudeFlag = binaryToText(sFinalSourceLatitude) + ",S";
            } else {
                sLatitudeFlag = binaryToText(sFinalSourceLatitude) + ",N";
            }
            if (Long.parseLong(sFinalSourceLongitudeFlag, 2) == 1) {
                sLongitudeFlag = binaryToText(sFinalSourceLongitude) + ",W";
            } else {
                sLongitudeFlag = binaryToText(sFinalSourceLongitude) + ",E";
            }
            sFinalSourceLatitudeWithCoordinates = sLatitudeFlag;
            sFinalSourceLongitudeWithCoordinates = sLongitudeFlag;
            String sFinalDestinationLatitude = sDestinationPostureInfo
                    .substring(8, 80);
            String sFinalDestinationLatitudeFlag = sDestinationPostureInfo
                    .substring(80, 88);
            String sFinalDestinationLongitude = sDestinationPostureInfo
                    .substring(88, 168);
            String sFinalDestinationLongitudeFlag = sDestinationPostureInfo
                    .substring(168, 176);
            String sLatitudeFlag2, sLongitudeFlag2, sFinalDestinationLatitudeWithCoordinates, sFinalDestinationLongitudeWithCoordinates;
            if (Long.parseLong(sFinalDestinationLatitudeFlag, 2) == 1) {
                sLatitudeFlag2 = binaryToText(sFinalDestinationLatitude) + ",S";
            } else {
                sLatitudeFlag2 = binaryToText(sFinalDestinationLatitude) + ",N";
            }
            if (Long.parseLong(sFinalDestinationLongitudeFlag, 2) == 1) {
                sLongitudeFlag2 = binaryToText(sFinalDestinationLongitude) + ",W";
            } else {
                sLongitudeFlag2 = binaryToText(sFinalDestinationLongitude) + ",E";
            }
            sFinalDestinationLatitudeWithCoordinates = sLatitudeFlag2;
            sFinalDestinationLongitudeWithCoordinates = sLongitudeFlag2;
            tripSummary = new JSONObject();
            try {
                // Only the top 8 bits of the 32-bit field are checked against 255 before the trip
                // id "id-date" is built.
                if (Long.parseLong(sCurrentTime.substring(0, 8), 2) != 255) {
                    tripSummary.put("trip_id", sTripIdStringPart2 + "-" + sTripIdStringPart1);
                    tripSummary.put("start_date", String.valueOf(sTripIdStringPart1));
                } else {
                    tripSummary.put("trip_id", "--");
                    tripSummary.put("start_date", "--");
                }

                if (Long.parseLong(sStartTime.substring(0, 8), 2) != 255) {
                    tripSummary.put("start_time",
                            String.valueOf(padTwoDigits(BinaryConverter.binaryToDecimal(sStartTime
                                    .substring(0, 8))
                                    + ":"
                                    + padTwoDigits(""
                                    + BinaryConverter.binaryToDecimal(sStartTime
                                    .substring(9, 16))))));
                } else {
                    tripSummary.put("start_time", "--");
                }

                // End time is checked on the full 16 bits against 65535, while start time checks
                // only its hour byte against 255.
                if (Long.parseLong(sEndTime, 2) != 65535) {
                    tripSummary.put("end_time",
                            String.valueOf(padTwoDigits(BinaryConverter.binaryToDecimal(sEndTime
                                    .substring(0, 8))
                                    + ":"
                                    + padTwoDigits(""
                                    + BinaryConverter.binaryToDecimal(sEndTime
                                    .substring(9, 16))))));
                } else {
                    tripSummary.put("end_time", "--");
                }

                float finalFuelEconomy = (float) Integer.parseInt(sFuelEconomy, 2) / 10;
                // This value is stored in the field so that broadcastHistoryPayload and the data
                // and header pressures can divide by it.
                distanceCovered = (float) Integer.parseInt(distanceBits, 2) / 10;

                tripSummary.put("trip_score", String.valueOf(Long.parseLong(sScore, 2)));

                String sTripDurationHoursFinal;
                String sTripDurationMinutesFinal;
                // A raw value of 255 leaves out trip_duration and uses "0" hours and "0" minutes,
                // so the end date equals the start date.
                if (Long.parseLong(sTripDuration, 2) != 255) {

                    sTripDurationHoursFinal = String.valueOf(BinaryConverter
                            .binaryToDecimal(sTripDuration.substring(0, 8)));
                    sTripDurationMinutesFinal = String.valueOf(BinaryConverter
                            .binaryToDecimal(sTripDuration.substring(9, 16)));

                    String sTripDurationFinal = sTripDurationHoursFinal + ":"
                            + sTripDurationMinutesFinal;

                    tripSummary.put("trip_duration", sTripDurationFinal);

                    AppLogger.log("Trip duration and id " + sTripDurationFinal + " " +
                            sTripIdStringPart2);
                } else {
                    // The zero defaults keep formatEndDate able to parse the duration when the
                    // field is marked as 255.
                    sTripDurationMinutesFinal = "0";
                    sTripDurationHoursFinal = "0";
                }

                if (!("95-11Nov9679".equalsIgnoreCase(sTripIdStringPart2
                        + "-" + sTripIdStringPart1))) {
                    String sEndDate = formatEndDate(sTripIdStringPart1,
                            sTripDurationHoursFinal, sTripDurationMinutesFinal);
                    tripSummary.put("end_date", sEndDate);
                } else {
                    tripSummary.put("end_date", "--");
                }

                // The fuel byte in tenths peaks at 25.5, so of the isValidDistance rules only the
                // zero check can reject it.
                if (Long.parseLong(sFuelEconomy, 2) != 255 && isValidDistance(finalFuelEconomy)) {
                    tripSummary.put("fuel_economy", String.valueOf(finalFuelEconomy));
                } else {
                    tripSummary.put("fuel_economy", "--");
                }
                tripSummary.put("max_speed", String.valueOf(Long.parseLong(sMaxSpeed, 2)));
                if (Long.parseLong(sAvgSpeed, 2) != 65535) {
                    tripSummary.put("avg_speed", String.valueOf(Long.parseLong(sAvgSpeed, 2)));
                } else {
                    tripSummary.put("avg_speed", "--");
                }


                // Raw 65535 is rejected, as is any raw value whose tenths are 0, 6550 or 6553.5.
                // For example, 65500 gives 6550 and becomes "--".
                if (Long.parseLong(distanceBits, 2) != 65535 && isValidDistance(distanceCovered)) {
                    tripSummary.put("distance_covered", String.valueOf(distanceCovered));
                } else {
                    tripSummary.put("distance_covered", "--");
                }
                tripSummary.put("location_tracking_info", locationTrackingFlag);
                tripSummary.put("aggressive_acceleration", String
                        .valueOf(Long.parseLong(sAggressiveAcceleration, 2)));
                tripSummary.put("aggressive_braking", String
                        .valueOf(Long.parseLong(sAggressiveBraking, 2)));
                tripSummary.put("unwanted_idling",
                        String.valueOf(Long.parseLong(sUnwantedIdling, 2)));
                tripSummary.put("clutch_override",
                        String.valueOf(Long.parseLong(sClutchOverride, 2)));
                tripSummary.put("gear_rpm_mismatch",
                        String.valueOf(Long.parseLong(sGearRPMMismatch, 2)));
                tripSummary.put("overspeeding",
                        String.valueOf(Long.parseLong(sOverspeeding, 2)));
                tripSummary.put("idling_duration",
                        String.valueOf(Long.parseLong(sIdlingDuration, 2)));
                // Always "yes", whatever locationTrackingFlag holds.
                tripSummary.put("location_tracking", "yes");
                // The posture substrings always have 176 characters, so the coordinate text is
                // always used.
                if (!TextUtils.isEmpty(sSourcePostureInfo)) {
                    tripSummary.put("source_coordinates",
                            sFinalSourceLatitudeWithCoordinates + " "
                                    + sFinalSourceLongitudeWithCoordinates);
                } else {
                    tripSummary.put("source_coordinates", "0.0");
                }

                if (!TextUtils.isEmpty(sDestinationPostureInfo)) {
                    tripSummary
                            .put("destination_coordinates",
                                    sFinalDestinationLatitudeWithCoordinates
                                            + " "
                                            + sFinalDestinationLongitudeWithCoordinates);
                } else {
                    tripSummary.put("destination_coordinates", "0.0");
                }

                if (!TextUtils.isEmpty(sLocation)) {
                    tripSummary.put("source_location", sLocation);
                } else {
                    tripSummary.put("source_location", "NA");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to add the trip id, start date and driver name to the parsed header payload and
     * broadcast it.
     * @param bytes - the byte array inside the payload.
     * @param context - the context used as the target of the intent.
     */
    public void broadcastHeaderPayload(byte[] bytes, Context context) {
        try {
            String sStartDate = "0", sNumericId = "0";
            // Needs headerJson from parseHeaderPayload. If no header was parsed, the first put
            // throws NullPointerException, the outer catch takes it, and nothing is sent.
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            // The driver name takes 400 bits, which is 50 characters, and the 32-bit trip time
            // follows after an 8-bit gap.
            String sDriverNameStr = sDataContent.substring(32, 432);
            String sCurrentTime = sDataContent.substring(440, 472);
            String sTripIdStr = String.valueOf(Long.parseLong(sCurrentTime, 2));
            // Same split as the header parse: the last two decimal digits form the id and the rest
            // is the date. Values with one digit keep the "0" defaults.
            if (sTripIdStr.length() > 1) {
                sStartDate = formatTripDate(sTripIdStr.substring(0,
                        sTripIdStr.length() - 2));
                sNumericId = sTripIdStr.substring(sTripIdStr.length() - 2,
                        sTripIdStr.length());
            }

            String sTripId = sNumericId + "-" + sStartDate;
            try {
                // Any of three cases gives a placeholder id instead of the real one: a top byte of
                // 255, a match with the fixed comparison string, or an id of one character.
                if (Long.parseLong(sCurrentTime.substring(0, 8), 2) == 255 ||
                        ("95-11Nov9679".equalsIgnoreCase(
                                sTripId) || sNumericId.length() <= 1)) {

                    // The placeholder is "--" followed by a number from nextUniqueId, for example
                    // "--155". Each placeholder trip therefore gets a different id.
                    String placeholderPrefix = "--";
                    int randomId = nextUniqueId();
                    String copyOfRandomId = String.valueOf(randomId);
                    headerJson.put("trip_id", (placeholderPrefix + copyOfRandomId));
                    headerJson.put("start_date", "--");
                } else {

                    headerJson.put("trip_id", sNumericId + "-" + sStartDate);
                    headerJson.put("start_date", String.valueOf(sStartDate));

                }

                // Zero bytes are dropped, so a shorter name padded with zeros comes out without
                // padding.
                String sDriverNameFinal = String.valueOf(binaryToText(sDriverNameStr));

                headerJson.put("driver_name", sDriverNameFinal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The receiver stamps each trip row with the VIN it last received, so the VIN that the
            // car's vehicle-id frame left in "vinvalues" goes out ahead of the trip header.
            String vin = AppController.getPrefString("vinvalues");
            if (!TextUtils.isEmpty(vin)) {
                vinPayloadIntent.putExtra("msg", new JSONObject().put("vin", vin).toString());
                vinPayloadIntent.setClass(context, GreenDriveReceiver.class);
                appContext.sendBroadcast(vinPayloadIntent);
            }
            // Sent after the optional VIN broadcast, with the header JSON that parseHeaderPayload
            // built and this method completed.
            header1PayloadIntent.putExtra("msg", headerJson.toString());
            header1PayloadIntent.setClass(context, GreenDriveReceiver.class);
            appContext.sendBroadcast(header1PayloadIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to add the destination location, pressures and start stop duration to the parsed
     * trip summary and broadcast it as the history payload.
     * @param context -the context used as the target of the intent.
     * @param bytes- the byte array inside the payload.
     */
    public void broadcastHistoryPayload(Context context, byte[] bytes) {
        try {
            // Completes tripSummary from parseTripSummary, so that method must run first on this
            // instance. Only JSONException is caught here, so a short payload or a missing summary
            // sends its runtime exception on to the caller.
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            String sLocation = sDataContent.substring(32, 832);
            String sClutchPressure = sDataContent.substring(840, 856);
            String sBrakePressure = sDataContent.substring(864, 880);
            String sStartStop = sDataContent.substring(888, 904);

            // 800 bits of destination text. If it is empty after zero bytes are dropped, "NA" is
            // stored.
            if (!TextUtils.isEmpty(binaryToText(sLocation))) {
                tripSummary.put("destination_location", binaryToText(sLocation));
            } else {
                tripSummary.put("destination_location", "NA");
            }

            // The distance used here comes from the earlier summary on this instance. The brake
            // and clutch rules are described on their parse methods.
            float clutchPressureFinal = parseClutchPressure(distanceBits, distanceCovered, sClutchPressure);

            float brakePressureFinal = parseBrakePressure(distanceBits, distanceCovered, sBrakePressure);
            tripSummary.put("clutchpress", String.format("%.2f", Double.parseDouble(String.valueOf(clutchPressureFinal))));
            tripSummary.put("brakepress", String.format("%.2f", Double.parseDouble(String.valueOf(brakePressureFinal))));
            tripSummary.put("startstopduration", String.valueOf(Long.parseLong(sStartStop, 2)));
            // The JSON sent holds every field of the summary plus the four added here.
            historyPayloadIntent.putExtra("msg", tripSummary.toString());
            historyPayloadIntent.setClass(context, GreenDriveReceiver.class);
            appContext.sendBroadcast(historyPayloadIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to add the trip id and current latitude to the parsed history details and
     * broadcast the social share request.
     * @param context - the context passed with the payload
     * @param bytes - the byte array inside the payload.
     */
    public void broadcastSocialShare(Context context, byte[] bytes) {
        try {
            // Completes historyJson from parseHistoryPayload. If it was never parsed, the put
            // throws NullPointerException, the outer catch takes it, and nothing is sent.
            String sDataContent = VehicleHelper.bytesToBinary(bytes);
            String sCurrentLatitude = sDataContent.substring(32, 832);
            String sCurrentTime = sDataContent.substring(840, 872);
            String sTripIdStr = String.valueOf(Long.parseLong(sCurrentTime, 2));
            // There is no length check before the split. A value with one decimal digit makes
            // substring throw, and nothing is sent.
            String sStartDate = formatTripDate(sTripIdStr.substring(0,
                    sTripIdStr.length() - 2));
            String sNumericId = sTripIdStr.substring(sTripIdStr.length() - 2,
                    sTripIdStr.length());

            try {
                // Only the top 8 bits of the 32-bit time are checked against 255.
                if (Long.parseLong(sCurrentTime.substring(0, 8), 2) != 255) {
                    historyJson.put(
                            "trip_id",
                            sNumericId + "-"
                                    + sStartDate);
                } else {
                    historyJson.put("trip_id", "--");
                }

                // The 800-bit field decodes to up to 100 characters and is stored as text, with
                // "NA" when it is empty.
                if (!TextUtils.isEmpty(binaryToText(sCurrentLatitude))) {
                    historyJson.put("current_latitude", binaryToText(sCurrentLatitude));
                } else {
                    historyJson.put("current_latitude", "NA");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any trip_id or current_latitude from an earlier call is overwritten, because
            // historyJson is reused until the next parseHistoryPayload.
            socialShareIntent.putExtra("msg", historyJson.toString());
            socialShareIntent.setClass(AppController.appContext,
                    GreenDriveReceiver.class);
            appContext.sendBroadcast(socialShareIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocationTracking(Context context, byte[] bytes) {
        // Reads only bits 30 and 31, the last two of the first 32. There is no exception handling,
        // so a payload under 32 bits throws to the caller.
        String sLocationTracking = VehicleHelper.bytesToBinary(bytes).substring(30, 32);
        // Only "01" turns tracking on. "00", "10" and "11" all set the flag to 0.
        locationTrackingFlag = "01".equals(sLocationTracking) ? 1 : 0;
    }
}
