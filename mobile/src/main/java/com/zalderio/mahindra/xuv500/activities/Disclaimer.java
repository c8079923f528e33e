/*
 * Shows a disclaimer screen whose terms and policy labels act as underlined links. The activity
 * itself is the click listener for both links and picks the action by view id. Each action first
 * checks connectivity through DeviceUtils. With a connection, terms open PdfViewActivity and the
 * policy opens a web page; without one, a toast with the internet error string is shown instead.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.AppLogger;
import com.zalderio.mahindra.xuv500.greendreiveutils.DeviceUtils;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

public class Disclaimer extends Activity implements View.OnClickListener {
    String policyText;
    TextView termsView, policyView, policyLinkView, termsLinkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer);
        termsView = (TextView)findViewById(R.id.terms);
        policyView = (TextView)findViewById(R.id.policy);

        // These look up the same two ids as the lines above, so each link field and its matching
        // view field refer to one TextView.
        termsLinkView = (TextView)findViewById(R.id.terms);
        policyLinkView = (TextView)findViewById(R.id.policy);
        policyLinkView.setOnClickListener(this);
        policyText = policyLinkView.getText().toString();
        termsLinkView.setOnClickListener(this);
        // OR-ing the underline flag keeps whatever paint flags the view already had and only adds
        // underlining.
        policyView.setPaintFlags(policyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsView.setPaintFlags(termsView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void openPrivacyPolicy() {
        if(isNetworkAvailable()){
            // The implicit VIEW intent hands the URL to whichever installed app handles web links.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.carmaker.example/privacy-policy")));
        } else {
            AppLogger.showToast(Disclaimer.this, getString(R.string.interneterror));
        }
    }

    private void openTermsPdf() {
        if(isNetworkAvailable()){
            Intent intent = new Intent(this, PdfViewActivity.class);
            startActivity(intent);
        } else {
            AppLogger.showToast(Disclaimer.this, getString(R.string.interneterror));
        }
    }

    private boolean isNetworkAvailable(){
        return DeviceUtils.isNetworkConnected(Disclaimer.this);
    }

    @Override
    public void onClick(View v) {
        // This runs before the id switch, so it is called on every click, even for ids that match
        // no case.
        VehicleHelper.throttle();
        switch (v.getId()){
            case R.id.setting:
                startActivity(new Intent(this, Settings.class));
                break;
            case R.id.terms:
                openTermsPdf();
                break;
            case R.id.policy:
                openPrivacyPolicy();
                break;
        }
    }
}
