/*
 * Base activity for the app's screens. On create it forces an English locale, loads the logged-in
 * user from the local database, starts crash reporting, builds the API service, and registers a
 * logout receiver and an app-foreground receiver. When the foreground broadcast reaches the
 * resumed instance, showAdIfDue compares the idle interval and last-shown time kept in AdManager,
 * and loadPopupAd may fetch an interstitial into a full-screen WebView dialog. The dialog is shown
 * only when the page finishes loading. The ad page can call back through a JavaScript bridge to
 * open a link, open an inquiry form that posts the user's details with the ad id, or dial a
 * number. Subclasses also get helpers for toolbar titles, banners, preference labels and module
 * permissions.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.AdView;
import com.brirotro.edu.utils.AdManager;
import com.brirotro.edu.utils.ArcProgressBar;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.ProgressWebViewClient;
import com.brirotro.skipsschool.R;

import api.ApiCallback;
import api.ApiClient;

import io.fabric.sdk.android.Fabric;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Gson target type for the "optout_screens" preference, a JSON array of screen-type integers
     * that showBanner parses.
     */
    private final Type optOutScreensType = new TypeToken<List<Integer>>() {
    }.getType();
    /**
     * Set in onCreate; stays null when the database holds no users, and then loadPopupAd does
     * nothing and getModulePermissions returns null.
     */
    UserInfo userData = null;
    ProgressDialog loadingDialog;
    View adPopupView;
    AlertDialog adDialog;
    SharedPreferences prefs;
    /**
     * Id of the most recently fetched popup ad, sent as "ad_id" when the inquiry form is
     * submitted.
     */
    int adId;
    /**
     * Recreated on each ad fetch and handed to the ad's WebView client; dismissed here on a failed
     * call, a non-ok status or a parse error.
     */
    ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    private IntentFilter logoutFilter;
    /**
     * Set just before the ad page loads, so the first URL the WebView asks about stays in the
     * WebView and later ones go to an external viewer.
     */
    private boolean ignoreNextUrl;
    Handler handler = new Handler();
    /**
     * Posted with the ad's auto-hide delay; the ad dialog's dismiss listener removes it, so it
     * cannot fire after a manual close.
     */
    Runnable dismissAdRunnable = new Runnable() {
        @Override
        public void run() {
            hidePopupAd();
        }
    };
    /**
     * Transition state: 1 after a fresh onCreate, 2 after the first onStart or after a recreate
     * from saved state; onStart plays the right-slide transition only at 2 or above.
     */
    private int screenState = 0;

    /**
     * Every open activity deriving from this class registers one, so a "com.package.ACTION_LOGOUT"
     * broadcast finishes all of them.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Flipped by onResume and onPause so that only the visible instance answers the foreground
     * broadcast, even though each live instance is registered.
     */
    private boolean inForeground = true;

    /**
     * True when launched with a true "fromPush" extra; the first showAdIfDue call then skips the
     * ad and clears it.
     */
    private boolean fromPush = false;

    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "on_app_foreground" is registered, and any other action falls through the
            // switch without effect.
            switch (intent.getAction()) {
                case "on_app_foreground":
                    if (!inForeground) {
                        return;
                    }
                    showAdIfDue();
                    break;
            }
        }
    };

    /**
     * Fetches an interstitial ad only when the network is up and a user is loaded. A non-ok status
     * postpones the next try. An ok status reads the ad fields, stores the idle interval, builds
     * the dialog and WebView, and loads the page; the dialog itself appears in onPageFinished.
     */
    private void loadPopupAd() {
        if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
            if (userData == null) {
                return;
            }

            // Created but not shown here; ProgressWebViewClient is given it along with this
            // activity.
            progressDialog = CommonUtils.createProgressDialog(BaseAppCompatActivity.this);
            ApiClient.getInstance().getService().fetchInterstitialAd(userData.token).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // A null body or missing field throws into the catch below, which
                        // dismisses the progress dialog and leaves AdManager untouched.
                        JSONObject res = new JSONObject(response.body().string());
                        String status = res.getString("status");

                        if (!status.equalsIgnoreCase("ok")) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // With no ad available the next fetch waits ten minutes: 10 × 60000 =
                            // 600000 ms counted from now.
                            AdManager.getInstance().setIdleDuration(DateUtils.MINUTE_IN_MILLIS * 10);
                            AdManager.getInstance().setLastShown(System.currentTimeMillis());
                        } else {
                            JSONObject data = res.getJSONObject("data");
                            adId = data.getInt("id");

                            final int redirectType = data.getInt("redirect_type");
                            final String redirectData = data.getString("redirect_data");

                            final String inquiryName = data.getString("inquiry_name");
                            final String inquiryPhone = data.getString("inquiry_phone");
                            final String inquiryEmail = data.getString("inquiry_email");

                            String loadUrl = data.getString("load_url");

                            final int canSkipAfter = data.getInt("can_skip_after_duration");
                            final int autoHideDuration = data.getInt("auto_hide_duration");

                            // The server sends seconds; for example 300 becomes 300000 ms in
                            // AdManager.
                            AdManager.getInstance().setIdleDuration(data.getInt("interstitial_idle_duration") * 1000);

                            adPopupView = getLayoutInflater().inflate(R.layout.custom_dialog_popup_ad, null);

                            // Full-screen and not cancelable, so the back key does not close it.
                            // Only the close icon, the auto-hide runnable, a successful inquiry or
                            // onDestroy dismiss it.
                            adDialog = new AlertDialog.Builder(BaseAppCompatActivity.this, android.R.style.Theme_Black_NoTitleBar)
                                    .setView(adPopupView)
                                    .setCancelable(false)
                                    .create();
                            WebView adWebView = (WebView) adPopupView.findViewById(R.id.adWebView);

                            final ArcProgressBar countDownBar = (ArcProgressBar) adPopupView.findViewById(R.id.exam_arcCountDownProgressBar);
                            final TextView countDownText = (TextView) adPopupView.findViewById(R.id.exam_tvCountDown);

                            ignoreNextUrl = true;

                            WebSettings webSettings = adWebView.getSettings();

                            adWebView.setWebViewClient(new ProgressWebViewClient(progressDialog, BaseAppCompatActivity.this) {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    // The close icon is visible at once unless a skip delay is
                                    // given; -1 means no delay.
                                    adPopupView.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);

                                    if (canSkipAfter != -1) {
                                        // Hidden and disabled until the arc animation ends, so the
                                        // user cannot skip early.
                                        adPopupView.findViewById(R.id.ivClose).setVisibility(View.GONE);
                                        adPopupView.findViewById(R.id.ivClose).setEnabled(false);


                                        // The arc starts full at 10000 and animates down to 0 over
                                        // canSkipAfter seconds; for example 5 gives a 5000 ms
                                        // animation.
                                        countDownBar.setMax(10000);
                                        countDownBar.setProgress(10000);
                                        countDownBar.setVisibility(View.VISIBLE);
                                        ObjectAnimator animation = ObjectAnimator.ofInt(countDownBar, "progress", 0);
                                        animation.setDuration(canSkipAfter * 1000);
                                        animation.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                adPopupView.findViewById(R.id.ivClose).setEnabled(true);
                                                adPopupView.findViewById(R.id.ivClose).setVisibility(View.VISIBLE);
                                            }
                                        });
                                        animation.start();
                                        countDownText.setVisibility(View.VISIBLE);

                                        // Ticks every second. Integer division truncates the
                                        // remaining time, so 4999 ms shows "4", and the text is
                                        // hidden when the timer ends.
                                        new CountDownTimer(canSkipAfter * 1000, 1000) {
                                            @Override
                                            public void onFinish() {
                                                countDownText.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                countDownText.setText(String.format(Locale.ENGLISH, "%d", millisUntilFinished / 1000));
                                            }
                                        }.start();
                                    }

                                    // Auto-hide counts from page load, not from the fetch; for
                                    // example 15 dismisses the ad 15000 ms after it appears. -1
                                    // keeps it up until closed.
                                    if (autoHideDuration != -1) {
                                        handler.postDelayed(dismissAdRunnable, autoHideDuration * 1000);
                                    }

                                    // The dialog is skipped if the activity is already finishing,
                                    // so it is not attached to a closing window.
                                    if (!isFinishing()) {
                                        adDialog.show();
                                    }
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning false keeps the first request in the WebView.
                                    // Later URLs open in an ACTION_VIEW activity and return true
                                    // so the WebView does not load them.
                                    if (ignoreNextUrl) {
                                        ignoreNextUrl = false;
                                        return false;
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                    return true;
                                }
                            });

                            webSettings.setJavaScriptEnabled(true);

                            // Exposed to page scripts as "Android". The string the page passes is
                            // ignored; redirect_type picks the action: 1 opens redirect_data as a
                            // URL, 2 opens the prefilled inquiry form, 3 dials redirect_data. Any
                            // other value does nothing.
                            adWebView.addJavascriptInterface(new Object() {
                                @JavascriptInterface
                                public void showToast(String toast) {
                                    // The page calls this on the WebView's bridge thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (redirectType) {
                                                case 1:
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectData));
                                                    // A null resolveActivity means no installed app
                                                    // handles the URL, so a toast is shown instead of
                                                    // calling startActivity.
                                                    if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                                                    }
                                                    break;

                                                case 2:
                                                    showInquiryDialog(inquiryName, inquiryPhone, inquiryEmail);
                                                    break;

                                                case 3:
                                                    CommonUtils.dialPhoneNumber(BaseAppCompatActivity.this, redirectData);
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }, "Android");

                            adPopupView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hidePopupAd();
                                }
                            });

                            // Every dismissal, however caused, cancels the pending auto-hide and
                            // restarts the idle interval from the moment the ad closed.
                            adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    handler.removeCallbacks(dismissAdRunnable);
                                    AdManager.getInstance().setLastShown(System.currentTimeMillis());
                                }
                            });


                            // Starts the chain: onPageFinished then sets up the skip countdown and
                            // auto-hide, and shows the dialog.
                            adWebView.loadUrl(loadUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure leaves AdManager unchanged, so the next foreground event
                    // tries again.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Reached only from the close icon, the auto-hide runnable and a successful inquiry, all of
     * which exist only after loadPopupAd built adDialog.
     */
    private void hidePopupAd() {
        if (adDialog.isShowing()) {
            adDialog.dismiss();
        }
    }

    /**
     * Uses the activity window's focused view; nothing happens when no view has focus.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Fetches an ad only when this launch did not come from a push and no ad dialog is showing.
     * Otherwise a fetch follows when the idle interval has passed; for example, last shown at T
     * with 600000 ms idle fetches once the clock reaches T + 600000.
     */
    public void showAdIfDue() {
        if (!fromPush && (adDialog == null || !adDialog.isShowing())) {
            long idleDuration = AdManager.getInstance().getIdleDuration();

            // -1 disables the popup ad, -2 shows it regardless of when it was last shown
            if (idleDuration == -1) {
                return;
            }

            long lastAdShownAt = AdManager.getInstance().getLastShown();

            // A last-shown value of -1 fetches immediately, as does the -2 idle setting.
            if (lastAdShownAt == -1 || idleDuration == -2) {
                loadPopupAd();
            } else if (lastAdShownAt + idleDuration <= System.currentTimeMillis()) {
                loadPopupAd();
            }
        } else {
            // Reached on a push launch or while an ad is showing; clearing the flag means only the
            // first check after a push launch is skipped.
            fromPush = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load default theme first
        setTheme(R.style.AppTheme);

        // explicitly reset the app's default locale to English
        Locale locale = new Locale("en");
        // Sets the JVM default locale and the application resources' configuration, so strings and
        // formats come out in English whatever the device locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);

        // Created for subclasses to use; onDestroy dismisses it if it is still showing.
        loadingDialog = CommonUtils.createProgressDialog(this);

        if (getIntent().hasExtra("fromPush")) {
            fromPush = getIntent().getBooleanExtra("fromPush", false);
        }

        EduDatabase dbHelper = new EduDatabase(getApplicationContext());
        userData = dbHelper.getLoggedInUser();

        prefs = getApplicationContext().getSharedPreferences("LoginPref", MODE_PRIVATE);

        // With no active user but stored users, the first one is activated and reloaded; with an
        // empty table userData stays null.
        if (userData == null && dbHelper.getAllUsers().size() > 0) {
            dbHelper.activateFirstUser();
            userData = dbHelper.getLoggedInUser();
        }

        screenState = 1;
        // Crash reporting is built with collection explicitly enabled and started against this
        // activity on every create.
        Crashlytics crashlytics = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build();
        Fabric.with(this, crashlytics);

        // A fresh launch plays the left-slide enter transition. A recreate from saved state sets
        // state 2, so onStart plays the right-slide one instead.
        if (savedInstanceState == null) {
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            screenState = 2;
        }

        logoutFilter = new IntentFilter();
        logoutFilter.addAction("com.package.ACTION_LOGOUT");
        // Registered on this activity's context and paired with unregisterReceiver in onDestroy.
        registerReceiver(logoutReceiver, logoutFilter);

        // Local-broadcast only; the handler still checks inForeground before acting.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(foregroundReceiver, new IntentFilter("on_app_foreground"));

        ApiClient.getInstance().createService();
    }

    @Override
    protected void onDestroy() {
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }

        // Dialogs are dismissed before super.onDestroy so none outlives this activity's window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Its dismiss listener also drops the pending auto-hide.
        if (adDialog != null && adDialog.isShowing()) {
            adDialog.dismiss();
        }

        if (foregroundReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(foregroundReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The screen name is the class's simple name with "Activity" removed; for example
        // BirthdayGreetingsActivity logs "BirthdayGreetings". Logging errors are printed and
        // ignored.
        analytics = FirebaseAnalytics.getInstance(BaseAppCompatActivity.this);

        try {
            if (userData != null) {
                CommonUtils.logScreen(analytics, getClass().getSimpleName().replace("Activity", ""), userData.userType, userData.userId, userData.displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first onStart after a fresh create only moves the state from 1 to 2; later onStart
        // calls, such as returning from another screen, play the right-slide transition.
        if (screenState > 1) {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        } else if (screenState == 1) {
            screenState++;
        }
    }

    /**
     * When the key is absent, it returns the key capitalized as a fallback label: "SECTION" and
     * "section" both give "Section". An empty key throws in substring, which is caught, and "" is
     * returned.
     */
    public String getPrefString(String key) {
        try {
            return prefs.getString(key, key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Expects the layout to contain the toolbar and a tvToolbarTitle view. The title is drawn in
     * that custom view rather than the action bar's own title, and null or empty becomes "".
     */
    void setToolbarTitle(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(TextUtils.isEmpty(title) ? "" : title);
    }

    /**
     * Returns without loading when screenType appears in the stored opt-out list; the "[]" default
     * opts out nothing. Otherwise currentView must be an AdView and is given the user's token and
     * id, the screen type, and image and click endpoints built from the "api.base.url" system
     * property.
     */
    public void showBanner(View currentView, int screenType) {
        String jsonScreensToOptOut = prefs.getString("optout_screens", "[]");
        List<Integer> optOutScreens = new Gson().fromJson(jsonScreensToOptOut, optOutScreensType);

        for (int screen : optOutScreens) {
            if (screenType == screen) {
                return;
            }
        }

        ((AdView) currentView).loadAd(userData.token, userData.userId, screenType, System.getProperty("api.base.url", "https://api.school-app.example") + "/V2.16.1/getAdImage", System.getProperty("api.base.url", "https://api.school-app.example") + "/V2.16.1/clickAd", new AdView.AdClickListener() {
        });
    }

    void setToolbarTitleRes(int resourceId) {
        setToolbarTitle(getString(resourceId));
    }

    /**
     * Returns null for no user, a student or a parent, or when childrenJson is null or empty.
     * Otherwise childrenJson is parsed as a ModulePermissions object.
     */
    protected ModulePermissions getModulePermissions() {
        if (userData == null || userData.isStudent() || userData.isParent()) {
            return null;
        }

        if (userData.childrenJson == null || userData.childrenJson.length() == 0) {
            return null;
        } else {
            return new Gson().fromJson(userData.childrenJson, ModulePermissions.class);
        }
    }

    /**
     * Shows a form prefilled with the ad's inquiry name, phone and email. Name and phone are
     * required; email may be empty but must pass isValidEmail when given. The details are posted
     * with the user's token and the current adId.
     */
    private void showInquiryDialog(String name, String phone, String email) {
        final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_ad_inquiry, null);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        AppCompatButton btnSend = (AppCompatButton) dialogView.findViewById(R.id.btnSend);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = dialog.getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The result of getSystemService is not null-checked here, unlike in
                    // hideKeyboard.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        ((EditText) dialogView.findViewById(R.id.etUserName)).setText(name);
        ((EditText) dialogView.findViewById(R.id.etUserContact)).setText(phone);
        ((EditText) dialogView.findViewById(R.id.etUserEmail)).setText(email);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
                    CommonUtils.showNoInternetToast(getApplicationContext());
                    return;
                }

                String name = ((EditText) dialogView.findViewById(R.id.etUserName)).getText().toString().trim();
                String phone = ((EditText) dialogView.findViewById(R.id.etUserContact)).getText().toString().trim();
                String email = ((EditText) dialogView.findViewById(R.id.etUserEmail)).getText().toString().trim();

                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getApplicationContext(), "Please enter your name!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(getApplicationContext(), "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!TextUtils.isEmpty(email) && !CommonUtils.isValidEmail(email)) {
                    Toast.makeText(getApplicationContext(), "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The API service is rebuilt before each submission.
                ApiClient.getInstance().createService();
                JSONObject data = new JSONObject();

                RequestBody body;

                try {
                    data.put("token", userData.token);
                    data.put("ad_id", String.valueOf(adId));
                    data.put("name", name);
                    data.put("phone", phone);
                    data.put("email", email);
                    // The JSON text is sent as UTF-8 bytes with an application/json media type.
                    body = RequestBody.create(MediaType.parse("application/json"), data.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                final ProgressDialog progress = CommonUtils.createProgressDialog(BaseAppCompatActivity.this);
                progress.show();

                // ApiCallback receives the progress dialog. On failure, when isRetrying reports
                // true, the handler returns without dismissing the progress or showing an error.
                ApiClient.getInstance().getService().saveInfo(body).enqueue(new ApiCallback<ResponseBody>(progress) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        try {
                            JSONObject res = new JSONObject(response.body().string());
                            // The server's "messages" text is shown whatever the status. On "ok"
                            // both the form and the popup ad close, and the ad's dismiss listener
                            // records the close time.
                            Toast.makeText(getApplicationContext(), res.getString("messages"), Toast.LENGTH_SHORT).show();

                            String status = res.getString("status");

                            if (status.equalsIgnoreCase("ok")) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }

                                hidePopupAd();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        if (isRetrying()) {
                            return;
                        }

                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Hides the keyboard however the form is closed; exceptions are printed and ignored.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }
}
