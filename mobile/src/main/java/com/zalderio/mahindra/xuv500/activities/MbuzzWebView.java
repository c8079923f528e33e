/*
 * Shows a press-release web page inside the app, with a progress bar for page loads and the shared
 * settings and info buttons. onCreate installs PressReleaseWebClient before loading the start URL,
 * and the client shows progressBar when a page starts and hides it when the page finishes. The
 * info button and any RESULT_OK returned from the Menu screen both finish this activity with
 * RESULT_OK, so that result passes back to whichever screen opened it.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalderio.mahindra.xuv500.R;
import com.zalderio.mahindra.xuv500.state.AppState;

/**
 * M'BUZZ WEB VIEW
 * 
 */
public class MbuzzWebView extends Activity implements OnClickListener{
	private WebView webView;
	private Button infoButton;
	private ProgressBar progressBar;
	/**
	 * The menu button.
	 */
	protected Button settingsButton;
	public class PressReleaseWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// starts the progress bar
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Loading the URL in this view and returning true keeps every link inside the app instead
		 * of handing it to an external browser.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			progressBar.setVisibility(View.VISIBLE);
			view.loadUrl(url);
			return true;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbuzz_webview);
		webView = (WebView) findViewById(R.id.mbuzzWebview);
		// progressBar is assigned only at the end of onCreate, but loadUrl works asynchronously,
		// so the page callbacks that use it arrive after it is set.
		webView.setWebViewClient(new PressReleaseWebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("http://www.carmaker.example/news-room/press-release?#showPressRelease");
		settingsButton= (Button) findViewById(R.id.settings);
		settingsButton.setOnClickListener(this);
		// 0xc8 is 200 of 255, about 78% opaque; onResume applies the same alpha again each time
		// the screen returns.
		settingsButton.getBackground().setAlpha(0xc8);
		infoButton= (Button) findViewById(R.id.info);
		infoButton.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings:
			Intent intent = new Intent(MbuzzWebView.this, Menu.class);
			startActivityForResult(intent,111);
			break;
		case R.id.info:
			AppState.setReturnHome(true);
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		settingsButton.getBackground().setAlpha(0xc8);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from Menu closes this screen with RESULT_OK as well, so the caller can close
		// in turn.
		if (resultCode == RESULT_OK) {
			try {
				setResult(RESULT_OK);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
