/*
 * Shows a full-screen WebView that loads the URL passed in the intent's "URL" extra, with the
 * layout's button row hidden. While the WebView has history, the back key steps back through it;
 * once there is none, the key falls through to normal handling.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.ixlaren.android.pe.R;

public class HelpPageActivity extends MyActivity 
    	implements View.OnKeyListener {

	private WebView browser;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.webview);
		
		findViewById(R.id.button_row).setVisibility(View.GONE);

		browser = (WebView) findViewById(R.id.browser);
		browser.setWebViewClient(new HelpWebViewClient(this));
		browser.setOnKeyListener(this);
		
		Intent intent = getIntent();
		String uri = intent.getStringExtra("URL");
		browser.loadUrl(uri);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()){
			browser.goBack();
			// Returning true consumes the key, so back does not reach the activity while there are
			// earlier pages.
			return true;
		}
		return false;
	}
}
