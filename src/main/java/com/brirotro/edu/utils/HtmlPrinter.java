package com.brirotro.edu.utils;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirotro.skipsschool.R;

/**
 * Prints an HTML page through the system print dialog.
 */
public class HtmlPrinter {

    /**
     * Kept until printing starts, as the page must stay loaded while it is handed to the printer.
     */
    private WebView webView;

    /**
     * context must be an Activity: the print dialog opens over it.
     */
    public void printHtml(final Context context, String html) {
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                String jobName = context.getString(R.string.app_name) + " Document";
                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
                if (printManager != null) {
                    printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                }
                webView = null;
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
