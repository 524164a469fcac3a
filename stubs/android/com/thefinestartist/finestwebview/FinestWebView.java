/*
 * Stand-in for FinestWebView (com.thefinestartist.finestwebview, artifact
 * com.thefinestartist:finestwebview), which is not served on Maven Central. The library's own web
 * screen is not available, so Builder.show opens the page in the device's browser; the look
 * settings (colours, icons, menu) belong to that screen and change nothing in the browser.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FinestWebView {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder toolbarColor(int color) {
            return this;
        }

        public Builder titleColor(int color) {
            return this;
        }

        public Builder iconDefaultColorRes(int colorRes) {
            return this;
        }

        public Builder urlColorRes(int colorRes) {
            return this;
        }

        public Builder progressBarColorRes(int colorRes) {
            return this;
        }

        public Builder showSwipeRefreshLayout(boolean show) {
            return this;
        }

        public Builder updateTitleFromHtml(boolean update) {
            return this;
        }

        public Builder showIconBack(boolean show) {
            return this;
        }

        public Builder showIconForward(boolean show) {
            return this;
        }

        public Builder showIconMenu(boolean show) {
            return this;
        }

        public Builder showUrl(boolean show) {
            return this;
        }

        public Builder showDivider(boolean show) {
            return this;
        }

        public void show(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
