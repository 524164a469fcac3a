/*
 * Shows an available app update and lets the user update now or skip. loadUpdateDetails fetches the
 * version, change log and remaining days from the server and stores them in EncryptedPrefs; when
 * offline, it falls back to the stored values. showUpdateDetails always renders from the
 * preferences, never from the response itself, so both paths display the same way. The update and
 * skip actions both record the current time under key "1" before leaving, and retry reruns the
 * same load.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EncryptedPrefs;
import com.brirotro.skipsschool.R;

import api.ApiCallback;
import api.ApiClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class ApplicationUpdateActivity extends BaseAppCompatActivity {

    // keys: "1" last update prompt time, "2" remaining days, "3" version, "4" change log
    private EncryptedPrefs preferences;
    /**
     * Set to this activity in onCreate, before any method that uses it runs.
     */
    private Context context;

    TextView noRecordView;
    TextView retryView;
    View mainContainer;
    View contentContainer;
    View skipContainer;

    /**
     * When offline, the stored details are used only if version, change log and remaining days are
     * all present. Otherwise a no-connection message with a retry link is shown.
     */
    private void loadUpdateDetails() {

        if (!CommonUtils.isNetworkAvailable(context)) {

            if(!TextUtils.isEmpty(preferences.getValue("3"))
                    && !TextUtils.isEmpty(preferences.getValue("4"))
                    && !TextUtils.isEmpty(preferences.getValue("2"))) {
                showUpdateDetails();
            } else {
                noRecordView.setText(R.string.no_record_tv_no_connection);
                noRecordView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.VISIBLE);
                mainContainer.setVisibility(View.VISIBLE);
            }
            return;
        }

        loadingDialog.show();
        ApiClient.getInstance().getService().checkAndroidVersion(String.valueOf(24)).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    loadingDialog.dismiss();
                    JSONObject jObj = new JSONObject(response.body().string());
                    if (jObj.getString("status").equalsIgnoreCase("ok")) {

                        JSONObject jObject = new JSONObject(jObj.getString("data"));

                        // A missing app_lifetime is stored as "-1", which showUpdateDetails treats
                        // as skippable with no day count.
                        preferences.putValue("2", jObject.has("app_lifetime") ? jObject.getString("app_lifetime") : "-1");
                        preferences.putValue("3", jObject.getString("version"));
                        preferences.putValue("4", jObject.getString("update_details"));

                        showUpdateDetails();

                    } else {
                        // A status other than "ok" shows the server's "messages" text, leaving the
                        // content and retry views unchanged.
                        noRecordView.setText(jObj.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    noRecordView.setText(R.string.toast_parsing_error);
                    noRecordView.setVisibility(View.VISIBLE);
                    retryView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if(isRetrying()) {
                    return;
                }
                // After the final failure, the retry link is shown. Any details on screen from an
                // earlier load stay visible.
                loadingDialog.dismiss();
                CommonUtils.showMessage(context, context.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.app_update_available));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void showUpdateDetails() {
        // show update details
        ((TextView) findViewById(R.id.tvVersionAvailable)).setText(String.format("Version Available: %s", preferences.getValue("3")));
        ((TextView) findViewById(R.id.tvChangeLog)).setText(preferences.getValue("4"));

        // show remaining days
        String remainingDays = preferences.getValue("2");
        // A value of 0 hides the skip option, so the user can only update. A value of -1 allows
        // skipping without a count. Any other value, for example "5", allows skipping and shows
        // "Remaining Days: 5". A non-numeric stored value makes parseInt throw here.
        switch (Integer.parseInt(remainingDays)) {
            case 0:
                skipContainer.setVisibility(View.GONE);
                break;

            case -1:
                findViewById(R.id.tvSkip).setVisibility(View.VISIBLE);
                skipContainer.setVisibility(View.VISIBLE);
                break;

            default:
                findViewById(R.id.tvSkip).setVisibility(View.VISIBLE);
                skipContainer.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvremainingDays)).setText(String.format("Remaining Days: %s", preferences.getValue("2")));
                findViewById(R.id.tvremainingDays).setVisibility(View.VISIBLE);
                break;
        }

        // show content UI
        mainContainer.setVisibility(View.VISIBLE);
        // Switches from any earlier message or retry state to the content view.
        noRecordView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onClickRetry(View v) {
        loadUpdateDetails();
    }

    /**
     * Records when the prompt was skipped, then returns to LauncherActivity with
     * "fromAppSoftUpdate" set and closes this screen.
     */
    public void onClickSkipContainer(View v) {
        preferences.putValue("1", String.valueOf(CommonUtils.getTodayDate().getTime()));

        Intent startIntent = new Intent(context, LauncherActivity.class);
        startIntent.putExtra("fromAppSoftUpdate", true);
        startActivity(startIntent);
        finish();
    }

    public void onClickUpdate(View v) {
        // Stores the same timestamp as skipping, then opens the store listing. This screen stays
        // open behind it.
        preferences.putValue("1", String.valueOf(CommonUtils.getTodayDate().getTime()));
        CommonUtils.openPlayStore(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        ApiClient.getInstance().createService();

        context = this;

        showBanner(findViewById(R.id.adView), 4);

        setupToolbar();

        // The preferences must exist before loadUpdateDetails runs, because both its online and
        // offline paths read or write them.
        preferences = new EncryptedPrefs(context, "MyAppPref", "YOUR_PREFS_KEY", true);

        // The views are bound here, after the preferences and before the first load, since both
        // load outcomes change their visibility.
        mainContainer = findViewById(R.id.exam_mainContainer);
        contentContainer = findViewById(R.id.containerContent);
        skipContainer = findViewById(R.id.containerSkip);
        noRecordView = (TextView) findViewById(R.id.noRecordTextView);
        retryView = (TextView) findViewById(R.id.tvRetry);

        loadUpdateDetails();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
