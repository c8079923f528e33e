/*
 * Shows an online owner's manual in a WebView, with a progress bar that is visible while a page
 * loads and hidden once it finishes. The info button marks a return home in AppState and closes
 * the screen with RESULT_OK. The settings button opens Menu for a result. If Menu later returns
 * RESULT_OK, onActivityResult closes this screen in turn.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;

public class UserManual extends Activity implements View.OnClickListener {

    /**
     * Its background alpha is set to 200 of 255 in onCreate, onClick and onResume.
     */
    protected Button settingsButton;
    private WebView manualWebView;
    private Button infoButton;
    private ProgressBar progressBar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the child finishes with RESULT_OK, this screen passes the same result upward and
        // closes, so the close spreads down the activity stack. The request code is not checked.
        if (resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.info:
                // The return-home flag is recorded before finishing, so the caller's
                // onActivityResult sees RESULT_OK together with the flag already set.
                AppState.setReturnHome(true);
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.settings:
                Intent intent = new Intent(UserManual.this, Menu.class);
                // Request code 111 is not checked when the result comes back; any RESULT_OK closes
                // this screen.
                startActivityForResult(intent, 111);
                settingsButton.getBackground().setAlpha(200);
                break;

            default:
                break;
        }
    }

    /**
     * A non-static inner class, so it can reach the outer activity's progressBar field.
     */
    public class ManualWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL in the same view keeps followed links inside
            // this WebView instead of passing them to another app.
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);
        manualWebView = (WebView) findViewById(R.id.mbuzzWebview);
        // The client is attached before loadUrl, so the first page load also shows and hides the
        // progress bar.
        manualWebView.setWebViewClient(new ManualWebViewClient());
        manualWebView.getSettings().setJavaScriptEnabled(true);
        manualWebView.loadUrl("https://www.owner-portal.example/owner-manual/New-Age-XUV500%20W6_W8_W10/owners-manual-XUV500%20W6_W8_W10.html");
        settingsButton = (Button) findViewById(R.id.settings);
        settingsButton.setOnClickListener(this);
        settingsButton.getBackground().setAlpha(200);
        infoButton = (Button) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the button alpha each time the screen returns to the foreground, for example
        // after Menu closes.
        settingsButton.getBackground().setAlpha(200);
    }
}
