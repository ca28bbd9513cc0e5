package com.ixlaren.android.pe.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * custom WebViewClient that forces all links to use webview instead of standard browser 
 */

class HelpWebViewClient extends WebViewClient {
    final HelpPageActivity activity;
     
    HelpWebViewClient(final HelpPageActivity activity) {
         this.activity = activity;
    } 

	/**
	 * Returning true tells WebView the URL was handled here, after loading it in this same view.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
	    view.loadUrl(url);
	    return true;
	}
}
