/*
 * Opens a full-screen web view on the URL passed in the intent's url extra.
 */
package io.lansatix.vpnclient.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import io.lansatix.vpnclient.core.VpnWebViewClient;

/**
 * Shows the page given in the extra "url".
 */
public class WebViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// Passing true keeps link taps inside this web view instead of starting a browser.
		webView.setWebViewClient(new VpnWebViewClient(this, true));
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
