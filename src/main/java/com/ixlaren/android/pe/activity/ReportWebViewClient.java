/*
 * Intercepts every link in the report web view, so the view never navigates by itself. A link with
 * three parts separated by "::" closes the report and returns its two numbers as X and Y.
 */
package com.ixlaren.android.pe.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ReportWebViewClient extends WebViewClient {
    final ReportActivity activity;

    ReportWebViewClient(ReportActivity reportActivity) {
        this.activity = reportActivity;
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        String[] parts = url.split("::");
        // For example, "a::12::34" yields X 12 and Y 34, while a non-numeric part makes parseInt
        // throw.
        if (parts.length == 3) {
            Intent intent = new Intent();
            intent.putExtra("X", Integer.parseInt(parts[1]));
            intent.putExtra("Y", Integer.parseInt(parts[2]));
            // Result code 3 carries X and Y on the parent activity, or on this one without a parent.
            (this.activity.getParent() != null ? this.activity.getParent() : this.activity).setResult(3, intent);
            this.activity.finish();
        }
        System.out.println("DDD URL: " + url);
        return true;
    }
}
