package com.zalderio.mahindra.xuv500.stubs.greendrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the green-drive web services that the phone program posts to: the trip service
 * ("https://trips.example/mobileapi/mobileservice": history searches and rank) and the sync service
 * ("https://sync.example/mobileapi/mobileservice": trip headers, finished trips and live data
 * rows). Both answer on one address here, a small HTTP server on this machine, written from what
 * the phone sends and parses (greendriveactivities.HistoryActivity and RankActivity,
 * payload.PayloadSyncer and PayloadPostTask).
 *
 * <p>Every request is a form post. Sync posts carry {@code mobile} = {"payload_type":
 * "header_payload|history_payload|data_payload", "payloads": [hex, ...]} and
 * {@code mobile_type=android}, where each hex string is one row encrypted with the app's own
 * scheme (crypto.AesCrypto: AES/CBC/PKCS5Padding with its key and IV); the rows are decrypted and
 * stored, and the reply is {"payload_type": same, "message": "success"}. Trip-service posts carry
 * {@code mobile} = hex of the encrypted request JSON: "history_payload_filter" (from_date, to_date
 * as yyyy-MM-dd, offset = page number from 1, limit, vin as a string or an array) is answered from
 * the stored finished trips, newest first; "rank_payload_filter" (vin) is answered with the
 * driver's rank by this month's average score among the stored vehicles.
 *
 * <p>Start: {@code new GreenDriveWebService(0).start()} (a free loopback port, see {@link #url()}),
 * or {@code main} with a port number. The phone program is pointed at it through its preferences
 * {@code prefTripServiceUrl} and {@code prefSyncServiceUrl} (file "GreenDrivePreference").
 */
public class GreenDriveWebService {

    /** The app's AES key and IV (crypto.AesCrypto). */
    private static final byte[] KEY = "PLACEHOLDER_KEY_".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "kcdef7634yt297h5".getBytes(StandardCharsets.US_ASCII);
    /** Service path the phone posts to. */
    public static final String PATH = "/mobileapi/mobileservice";

    private final HttpServer server;
    /** Finished trips (history payloads) by vin + trip_id, in arrival order. */
    private final Map<String, JSONObject> finishedTrips = new LinkedHashMap<>();
    /** Trip headers by vin + trip_id. */
    private final Map<String, JSONObject> headers = new LinkedHashMap<>();
    /** Live data rows, in arrival order. */
    private final List<JSONObject> dataRows = new ArrayList<>();
    /** Every request's form fields as received. */
    private final List<Map<String, String>> requests = new ArrayList<>();

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public GreenDriveWebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
    }

    /** Starts answering. */
    public GreenDriveWebService start() {
        server.start();
        return this;
    }

    /** Stops at once. */
    public void stop() {
        server.stop(0);
    }

    /** The address to set in the phone's prefTripServiceUrl and prefSyncServiceUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The finished trips stored so far (decrypted rows), oldest first. */
    public synchronized List<JSONObject> finishedTrips() {
        return new ArrayList<>(finishedTrips.values());
    }

    /** The trip headers stored so far (decrypted rows), oldest first. */
    public synchronized List<JSONObject> headers() {
        return new ArrayList<>(headers.values());
    }

    /** The live data rows stored so far (decrypted rows), oldest first. */
    public synchronized List<JSONObject> dataRows() {
        return new ArrayList<>(dataRows);
    }

    /** Every request's form fields so far, oldest first. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** Stores a finished trip as if the phone had synced it (for starts and checks). */
    public synchronized void putFinishedTrip(JSONObject trip) throws JSONException {
        finishedTrips.put(trip.optString("vin") + "|" + trip.getString("trip_id"), trip);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            Map<String, String> form = parseForm(read(exchange.getRequestBody()));
            String mobile = form.get("mobile");
            if (mobile == null) {
                throw new IllegalArgumentException("no mobile field");
            }
            synchronized (this) {
                requests.add(form);
                if (mobile.trim().startsWith("{")) {
                    reply = sync(new JSONObject(mobile)).toString();
                } else {
                    reply = query(new JSONObject(decrypt(mobile))).toString();
                }
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"message\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Stores a batch of encrypted rows. */
    private JSONObject sync(JSONObject batch) throws Exception {
        String type = batch.getString("payload_type");
        JSONArray payloads = batch.getJSONArray("payloads");
        for (int i = 0; i < payloads.length(); i++) {
            JSONObject row = new JSONObject(decrypt(payloads.getString(i)));
            String key = row.optString("vin") + "|" + row.optString("trip_id");
            if ("header_payload".equals(type)) {
                headers.put(key, row);
            } else if ("history_payload".equals(type)) {
                finishedTrips.put(key, row);
            } else if ("data_payload".equals(type)) {
                dataRows.add(row);
            } else {
                throw new IllegalArgumentException("unknown payload_type " + type);
            }
        }
        return new JSONObject().put("payload_type", type).put("message", "success");
    }

    /** Answers a history search or a rank request. */
    private JSONObject query(JSONObject request) throws Exception {
        String type = request.getString("payload_type");
        if ("history_payload_filter".equals(type)) {
            return history(request);
        } else if ("rank_payload_filter".equals(type)) {
            return rank(request.optString("vin"));
        }
        throw new IllegalArgumentException("unknown payload_type " + type);
    }

    private JSONObject history(JSONObject request) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date from = day.parse(request.getString("from_date"));
        Date to = day.parse(request.getString("to_date"));
        Set<String> vins = new HashSet<>();
        Object vin = request.opt("vin");
        if (vin instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) vin).length(); i++) {
                vins.add(((JSONArray) vin).getString(i));
            }
        } else if (vin != null) {
            vins.add(String.valueOf(vin));
        }
        List<JSONObject> matches = new ArrayList<>();
        final Map<JSONObject, Date> dates = new HashMap<>();
        for (JSONObject trip : finishedTrips.values()) {
            Date start = tripDate(trip);
            if (vins.contains(trip.optString("vin")) && start != null
                    && !start.before(from) && !start.after(to)) {
                matches.add(trip);
                dates.put(trip, start);
            }
        }
        Collections.sort(matches, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int byDate = dates.get(a).compareTo(dates.get(b));
                return byDate != 0 ? byDate : a.optString("start_time").compareTo(b.optString("start_time"));
            }
        });
        if (!"asc".equals(request.optString("order"))) {
            Collections.reverse(matches);
        }
        JSONObject reply = new JSONObject().put("payload_type", "history_payload_filter");
        if (matches.isEmpty()) {
            return reply.put("message", "no records").put("total", 0).put("payloads", new JSONArray());
        }
        int limit = request.optInt("limit", 10);
        int first = (Math.max(request.optInt("offset", 1), 1) - 1) * limit;
        JSONArray page = new JSONArray();
        for (int i = first; i < matches.size() && i < first + limit; i++) {
            page.put(historyRecord(matches.get(i)));
        }
        return reply.put("message", "success").put("total", matches.size()).put("payloads", page);
    }

    /** A stored finished trip in the shape HistoryActivity reads. */
    private static JSONObject historyRecord(JSONObject trip) throws JSONException {
        JSONObject record = new JSONObject();
        for (String key : new String[] {"trip_id", "start_time", "end_time", "start_date", "end_date",
                "trip_duration"}) {
            record.put(key, trip.optString(key, "--"));
        }
        for (String key : new String[] {"distance_covered", "trip_score", "fuel_economy", "max_speed",
                "avg_speed", "aggressive_acceleration", "aggressive_braking", "unwanted_idling",
                "clutch_override", "gear_rpm_mismatch", "overspeeding", "idling_duration"}) {
            record.put(key, trip.optDouble(key, 0));
        }
        record.put("source_location", trip.optString("source_address", "NA"));
        record.put("destination_location", trip.optString("destination_address", "NA"));
        return record;
    }

    private JSONObject rank(String vin) throws JSONException {
        Calendar now = Calendar.getInstance();
        Map<String, double[]> totals = new HashMap<>();
        int topScore = -1;
        String topName = "";
        for (JSONObject trip : finishedTrips.values()) {
            Date start = tripDate(trip);
            if (start == null) {
                continue;
            }
            Calendar when = Calendar.getInstance();
            when.setTime(start);
            if (when.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                    || when.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {
                continue;
            }
            int score = trip.optInt("trip_score");
            double[] sum = totals.get(trip.optString("vin"));
            if (sum == null) {
                sum = new double[2];
                totals.put(trip.optString("vin"), sum);
            }
            sum[0] += score;
            sum[1]++;
            if (score > topScore) {
                topScore = score;
                topName = trip.optString("driver_name", "");
            }
        }
        JSONObject data = new JSONObject();
        double[] mine = totals.get(vin);
        if (mine == null) {
            data.put("rank", JSONObject.NULL).put("avg_score", JSONObject.NULL);
        } else {
            double average = mine[0] / mine[1];
            int rank = 1;
            for (double[] other : totals.values()) {
                if (other[0] / other[1] > average) {
                    rank++;
                }
            }
            data.put("rank", String.valueOf(rank)).put("avg_score", String.valueOf(Math.round(average)));
        }
        data.put("topscore", topScore < 0 ? "--" : String.valueOf(topScore));
        data.put("name", topName);
        data.put("month", new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(now.getTime()));
        return new JSONObject().put("payload_type", "rank_payload_filter").put("message", "success")
                .put("data", data);
    }

    /** The trip's start date (ddMMMyyyy, as the phone stores it), or null. */
    private static Date tripDate(JSONObject trip) {
        try {
            return new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH).parse(trip.optString("start_date"));
        } catch (ParseException e) {
            return null;
        }
    }

    /** Decrypts one hex string with the app's scheme. */
    static String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Runs the stand-in until the process ends.
     *
     * @param args the port (default 8089)
     */
    public static void main(String[] args) throws IOException {
        GreenDriveWebService service = new GreenDriveWebService(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("green-drive trip and sync service stand-in at " + service.url());
    }
}
