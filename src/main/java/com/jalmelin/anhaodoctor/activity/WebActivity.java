package com.jalmelin.anhaodoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

/**
 * Shows one web page inside the app. The caller passes the header text as "title" and the page
 * address as "url"; the progress bar runs while the page loads.
 */
public class WebActivity extends BaseActivity {
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initView();
	}

	private void initView() {
		Bundle bundle = getIntent().getExtras();
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setTitle(bundle.getString("title"));

		progressBar = (ProgressBar) findViewById(R.id.activity_web_progress);
		webView = (WebView) findViewById(R.id.activity_web_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl(bundle.getString("url"));
	}

}
