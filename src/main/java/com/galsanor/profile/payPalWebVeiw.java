package com.galsanor.profile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsanor.R;
import com.galsanor.application.GalsaNorApplication.GalsaNorApplication;

/**
 * Shows the PayPal approval page from the "url" extra. The page is left to load the app's return
 * or cancel URL, so the server sees it, and the screen then closes.
 */
public class payPalWebVeiw extends Activity {

	private WebView mWebview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal_webview);
		mWebview = (WebView) findViewById(R.id.paypalWebView);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (url != null && (url.contains("paypal/return") || url.contains("paypal/cancel"))) {
					finish();
				}
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("url") != null) {
			mWebview.loadUrl(bundle.getString("url"));
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GalsaNorApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GalsaNorApplication.activityPaused();
	}
}
