package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the given progress dialog while a page loads and dismisses it when the page has finished.
 */
public class ProgressWebViewClient extends WebViewClient {
    private final ProgressDialog progressDialog;
    private final Context context;

    public ProgressWebViewClient(ProgressDialog progressDialog, Context context) {
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A dialog can only be shown while its activity is still running.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
