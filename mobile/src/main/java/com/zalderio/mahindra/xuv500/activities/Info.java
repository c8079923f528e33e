/*
 * Shows the info screen. onCreate inflates the layout, makes this activity the click listener for
 * the contact and URL labels, and underlines the developer label. onClick then turns each tap into
 * an outgoing intent: a browser view for the URL label, a feedback mail for the contact label, or
 * the Settings screen for the setting id.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.utils.VehicleHelper;

/**
 * This class represents the info page which displays the developer details.
 * 
 */
public class Info extends Activity implements OnClickListener {

    /** The developer contact and url labels. */
    TextView zalderioLabel, zalderioUrlLabel;

    /** The contact label text. */
    String zalderioLabelText;

    /** The developer label. */
    TextView developerLabel;

    /**
     * Sends the feedback mail.
     */
    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle mail, and EXTRA_EMAIL
        // must be given as a String array rather than a single String.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"mobapps@carmaker.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Re: Carmaker Mobile app - Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "Email :");
        startActivity(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        VehicleHelper.throttle();
        Intent i = null;
        // Each case either sets i and breaks to the shared startActivity below, or returns on its
        // own. The mail case and the default case return, so startActivity is never reached with a
        // null intent.
        switch (view.getId()) {
        case R.id.contusurl:
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/"));
            break;
        case R.id.zalderio:
            sendFeedbackEmail();
            return;
        case R.id.setting:
            i = new Intent(Info.this, Settings.class);
            break;
        default:
            return;
        }
        startActivity(i);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        developerLabel = (TextView) findViewById(R.id.Develop);
        zalderioUrlLabel = (TextView) findViewById(R.id.contusurl);
        zalderioLabel = (TextView) findViewById(R.id.zalderio);
        zalderioLabel.setOnClickListener(this);
        zalderioLabelText = zalderioLabel.getText().toString();
        zalderioUrlLabel.setOnClickListener(this);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the label's existing paint flags and only adds the
        // underline.
        developerLabel.setPaintFlags(developerLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

}
