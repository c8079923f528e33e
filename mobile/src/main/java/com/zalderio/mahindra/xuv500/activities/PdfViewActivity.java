/*
 * Shows a fixed terms PDF by loading it through an online document viewer page, inside a
 * full-screen WebView with JavaScript enabled.
 */
package com.zalderio.mahindra.xuv500.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PdfViewActivity extends Activity {
 
    String pdfUrl = "http://www.carmaker.example/images/app_tandc.pdf";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        final WebView webView = new WebView(this);
 
        webView.getSettings().setJavaScriptEnabled(true);
 
        // The viewer takes the PDF address as its url query parameter, appended as is.
        String googleDocsUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + pdfUrl;
        webView.loadUrl(googleDocsUrl);
 
        setContentView(webView);
    }
}
