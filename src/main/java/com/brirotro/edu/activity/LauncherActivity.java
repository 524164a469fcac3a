/*
 * The program's start and the screen every restart goes through. It routes on the stored session:
 * without a signed-in account to WelcomeActivity; otherwise, after the app-version check, to
 * ApplicationUpdateActivity when an update is offered, then, with the school's settings loaded, to
 * MunimjiAppExpiredActivity when the subscription has run out or runs out soon, else to Dashboard.
 * Extras: fromAppSoftUpdate (the update was skipped), skipSubscriptionRenewal (the expiry warning
 * was skipped) and fromPush (passed on to Dashboard, which then shows no start-up ad). A share
 * (ACTION_SEND / ACTION_SEND_MULTIPLE) is handed on to Dashboard with its type, EXTRA_TEXT and
 * streams (as ParcelableExtra / ParcelableArrayListExtra).
 */
package com.brirotro.edu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.AppSettings;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EncryptedPrefs;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Days before the end of the subscription from which the expiry warning is shown.
     */
    private static final int EXPIRY_WARNING_DAYS = 7;

    private Context context;
    private ProgressDialog loadingDialog;
    private EduDatabase database;
    private UserInfo userData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        loadingDialog = CommonUtils.createProgressDialog(this);

        // As in BaseAppCompatActivity: with accounts stored but none flagged, the first one is
        // signed in again.
        database = new EduDatabase(context);
        userData = database.getLoggedInUser();
        if (userData == null && database.getAllUsers().size() > 0) {
            database.activateFirstUser();
            userData = database.getLoggedInUser();
        }

        ApiClient.getInstance().createService();

        // The update screen shows an ad banner for the signed-in account, so the session is
        // checked first.
        if (userData == null) {
            open(new Intent(context, WelcomeActivity.class));
        } else if (getIntent().getBooleanExtra("fromAppSoftUpdate", false) || !CommonUtils.isNetworkAvailable(context)) {
            loadSchoolSettings();
        } else {
            checkAppVersion();
        }
    }

    /**
     * An "ok" reply means a newer version exists. A forced update (app_lifetime 0) is always
     * shown; one that may be skipped is not shown again on the day it was skipped, which the
     * update screen stores under key "1".
     */
    private void checkAppVersion() {
        loadingDialog.show();
        ApiClient.getInstance().getService().checkAndroidVersion(String.valueOf(24)).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CommonUtils.dismissDialog(loadingDialog);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        int appLifetime = json.getJSONObject("data").optInt("app_lifetime", -1);
                        String skippedOn = new EncryptedPrefs(context, "MyAppPref", "YOUR_PREFS_KEY", true).getValue("1");
                        if (appLifetime == 0 || !String.valueOf(CommonUtils.getTodayDate().getTime()).equals(skippedOn)) {
                            open(new Intent(context, ApplicationUpdateActivity.class));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSchoolSettings();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                CommonUtils.dismissDialog(loadingDialog);
                loadSchoolSettings();
            }
        });
    }

    /**
     * Loads the school's settings for the signed-in account: the days left in the subscription
     * and the SMS status go to AppSettings, the school's name, logo and attendance type to the
     * stored account. Offline or on a failed load the settings already held are used.
     */
    private void loadSchoolSettings() {
        if (!CommonUtils.isNetworkAvailable(context)) {
            checkSubscription();
            return;
        }

        loadingDialog.show();
        ApiClient.getInstance().getService().fetchSchoolInfo(userData.token, String.valueOf(24)).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CommonUtils.dismissDialog(loadingDialog);
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject data = json.getJSONObject("data");
                        AppSettings.getInstance().setDaysUntilExpiry(data.getInt("days_until_expiry"));
                        AppSettings.getInstance().setSmsStatus(data.optInt("sms_status", 0));
                        database.updateSchoolInfo(userData.token, data.optString("school_name"), data.optString("school_logo"),
                                data.optInt("school_logo_enable", 0), data.optString("attendance_type"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkSubscription();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                CommonUtils.dismissDialog(loadingDialog);
                checkSubscription();
            }
        });
    }

    /**
     * A subscription that has run out always leads to the renewal screen. One that runs out
     * within EXPIRY_WARNING_DAYS does so unless the warning was just skipped.
     */
    private void checkSubscription() {
        int daysUntilExpiry = AppSettings.getInstance().getDaysUntilExpiry();
        if (daysUntilExpiry <= 0 || (daysUntilExpiry <= EXPIRY_WARNING_DAYS
                && !getIntent().getBooleanExtra("skipSubscriptionRenewal", false))) {
            open(new Intent(context, MunimjiAppExpiredActivity.class));
            return;
        }

        Intent intent = new Intent(context, Dashboard.class);
        intent.putExtra("fromPush", getIntent().getBooleanExtra("fromPush", false));
        // A share into the app goes on to Dashboard, which offers where to add it.
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            intent.setAction(action);
            intent.setType(getIntent().getType());
            intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
            if (Intent.ACTION_SEND.equals(action)) {
                intent.putExtra("ParcelableExtra", (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                intent.putParcelableArrayListExtra("ParcelableArrayListExtra", getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }
        }
        open(intent);
    }

    private void open(Intent intent) {
        startActivity(intent);
        finish();
    }
}
