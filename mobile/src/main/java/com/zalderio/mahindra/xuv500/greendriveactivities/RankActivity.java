/*
 * Shows the user's monthly rank, average score, best score and top scorer name. initViews first
 * fills the views from values cached in preferences through showStoredRank. When online,
 * requestRank then posts an encrypted request, and the reply arrives in onResponse.
 * parseRankResponse displays that reply and writes the same preference keys, so the next visit and
 * any failed request show the last known values. The loading overlay and the fade-out animation
 * appear only while no month has been cached.
 */
package com.zalderio.mahindra.xuv500.greendriveactivities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.crypto.AesCrypto;
import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;
import com.zalderio.mahindra.xuv500.greendriveapp.BaseActivity;
import com.zalderio.mahindra.xuv500.payload.PayloadPostTask;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseActivity implements View.OnClickListener,
        Animation.AnimationListener, PayloadPostTask.TaskListener {

    private ImageView menuImage;
    private TextView avgScoreView;
    private TextView bestScoreView;
    private TextView rankView;
    private TextView rankTitleView;
    private TextView topScorerView;
    private LinearLayout loadingLayout;
    private PayloadPostTask requestTask;
    private TextView lastUpdatedView;
    private PopupWindow popupWindow;
    private ALog logger;
    /**
     * Played on the three score views on the first successful load; the listener callbacks below
     * do nothing.
     */
    private Animation fadeOutAnimation;
    private AesCrypto cipherHelper = new AesCrypto();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        initViews();
    }

    /** Initialising Views of Rank screen. */
    private void initViews() {
        ImageView homeImage = (ImageView) findViewById(R.id.imgHome);
        menuImage = (ImageView) findViewById(R.id.imgMenu);
        menuImage.setOnClickListener(this);
        homeImage.setOnClickListener(this);

        avgScoreView = (TextView) findViewById(R.id.txtvalavgscre);
        bestScoreView = (TextView) findViewById(R.id.txtvaluebestscore);
        rankView = (TextView) findViewById(R.id.txtvaluerank);
        rankTitleView = (TextView) findViewById(R.id.txtranktitle);
        topScorerView = (TextView) findViewById(R.id.topscorername);
        lastUpdatedView = (TextView) findViewById(R.id.lastupdate);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(this);

        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoading);
        popupWindow = new PopupWindow(this);
        logger = new ALog(this);
        // The overlay is shown only when online and no rank has been cached yet, since cached
        // values are displayed at once otherwise.
        loadingLayout.setVisibility(View.GONE);
        if (isNetworkAvailable(this)) {
            if (TextUtils.isEmpty(AppController.getPrefString("month")))
                loadingLayout.setVisibility(View.VISIBLE);
            showStoredRank();
            requestRank();
        } else {
            loadingLayout.setVisibility(View.GONE);
            logger.showErrorBar(getString(R.string.toast_please_enable_internet));
            showStoredRank();
        }
    }

    /** Show the rank stored in the preferences. */
    private void showStoredRank() {
        String storedRank = AppController.getPrefString("rank");
        String storedAvgScore = AppController.getPrefString("avg_score");
        String storedTopScore = AppController.getPrefString("topscore");
        String storedMonth = AppController.getPrefString("month");
        String storedName = AppController.getPrefString("name");
        String storedLastUpdate = AppController.getPrefString("lastupdate");
        // The prefix is added only when a timestamp was stored.
        if (!TextUtils.isEmpty(storedLastUpdate))
            lastUpdatedView.setText("Last updated at " + storedLastUpdate);
        else
            lastUpdatedView.setText(storedLastUpdate);
        topScorerView.setText(storedName);
        // The text "null" is what parseRankResponse caches for a JSON null, and it is shown as
        // "--".
        if (!"null".equals(storedAvgScore))
            avgScoreView.setText(storedAvgScore);
        else
            avgScoreView.setText("--");
        if (!"null".equals(storedRank))
            rankView.setText(storedRank);
        else
            rankView.setText("--");
        bestScoreView.setText(storedTopScore);
        // Without a cached month, the layout's own title is kept.
        if (!TextUtils.isEmpty(storedMonth))
            rankTitleView.setText(storedMonth);
    }

    /** Shows the rank from the server response and stores it in the preferences. */
    private void parseRankResponse(JSONObject response) {
        try {
            // The reply's status is not checked; only its data object is read.
            JSONObject jsonObject = response.getJSONObject("data");
            // org.json's getString turns a JSON null into the text "null", hence the checks below.
            // A missing key throws JSONException before any view is touched, so the cached values
            // stay on screen.
            String rank = jsonObject.getString("rank");
            String avgScore = jsonObject.getString("avg_score");
            String topScore = jsonObject.getString("topscore");
            String month = jsonObject.getString("month");
            String name = jsonObject.getString("name");
            if (!"null".equals(avgScore))
                avgScoreView.setText(avgScore);
            else
                avgScoreView.setText("--");
            if (!"null".equals(rank))
                rankView.setText(rank);
            else
                rankView.setText("--");
            rankTitleView.setText(month);
            bestScoreView.setText(topScore);
            // Checked before the month is stored below, so the animation runs only on the first
            // successful load.
            if(TextUtils.isEmpty(AppController.getPrefString("month"))) {
                avgScoreView.startAnimation(fadeOutAnimation);
                rankView.startAnimation(fadeOutAnimation);
                bestScoreView.startAnimation(fadeOutAnimation);
            }
            topScorerView.setText(name);
            // The last-updated time is the device's local time at this reply, formatted for the
            // default locale.
            String lastUpdate = DateFormat.getDateTimeInstance().format(
                    Calendar.getInstance().getTime());
            lastUpdatedView.setText("Last updated at " + lastUpdate);

            // Values are cached exactly as received, including "null" texts, for showStoredRank.
            AppController.setPrefString("rank", rank);
            AppController.setPrefString("avg_score", avgScore);
            AppController.setPrefString("topscore", topScore);
            AppController.setPrefString("month", month);
            AppController.setPrefString("name", name);
            AppController.setPrefString("lastupdate", lastUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * To request rank from the service.
     */
    private void requestRank() {
        try {
            String vin = AppController.getPrefString("vinvalues");
        	List<NameValuePair> parameters = new ArrayList<>();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payload_type", "rank_payload_filter");
            // Sends the single VIN from the last vehicle packet.
            jsonObject.put("vin", vin);
            String encryptedHex = AesCrypto.bytesToHex(cipherHelper.encrypt(jsonObject
                    .toString()));
            String decrypted = new String(cipherHelper.decrypt(encryptedHex),"UTF-8");
            decrypted = URLDecoder.decode(decrypted,"UTF-8");
            parameters.add(new BasicNameValuePair("mobile", encryptedHex));

            // Any earlier request is cancelled so only the latest reply is handled.
            if (requestTask != null)
                requestTask.cancel(true);

            requestTask = new PayloadPostTask(this,
                    AppController.getPrefStringOrDefault("prefTripServiceUrl", "https://trips.example/mobileapi/mobileservice"), true);
            requestTask.execute(parameters);
        } catch (Exception e) {
            ALog.logError("SummaryActivity", e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View v) {
        // VehicleHelper.throttle is called before any click is handled.
        VehicleHelper.throttle();
        switch (v.getId()) {
            case R.id.imgMenu:
            popupWindow = AppController.getApplication().toggleOptionsPopup(this, popupWindow,
                    menuImage, logger, true);
                break;
            case R.id.imgHome:
                AppController.openHomeActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onResponse(JSONObject response) {
        // The overlay is hidden on every reply; a null reply falls back to the cached values.
        loadingLayout.setVisibility(View.GONE);
        if (response == null) {
            logger.showErrorBar(getString(R.string.toast_failed_to_load_data));
            showStoredRank();
            return;
        }
        parseRankResponse(response);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending request is cancelled so its reply does not reach a destroyed screen.
        if (requestTask != null)
            requestTask.cancel(true);
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }

}
