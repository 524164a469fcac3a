/*
 * Loads a page into a WebView with JavaScript enabled, taking the address from the loadUrl extra
 * or a fixed default, and titles the toolbar from activityTitle or the app name. A
 * ProgressWebViewClient bound to loadingDialog is attached before loading starts.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.brirotro.edu.utils.ProgressWebViewClient;
import com.brirotro.skipsschool.R;

/**
 * This shows a general purpose WebView with given Url.
 * If there isn't any Url mentioned in the Intent, then it just load the default hardcoded Url.
 * The toolbar shows the given page title, or the app name when none is given.
 */

public class SimpleWebViewActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_view);

        WebView wvView = (WebView) findViewById(R.id.webView);

        String title = (getIntent().hasExtra("activityTitle")) ? getIntent().getStringExtra("activityTitle") : getString(R.string.app_name);
        setToolbarTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        wvView.setWebViewClient(new ProgressWebViewClient(loadingDialog, this));
        wvView.getSettings().setJavaScriptEnabled(true);
        wvView.loadUrl((getIntent().hasExtra("loadUrl")) ? getIntent().getStringExtra("loadUrl") : "https://www.schoolportal.example/");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, and the item is still passed to the superclass
        // handler afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
