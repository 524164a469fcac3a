package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.brirotro.edu.activity.AgreementActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;

import api.ApiCallback;
import api.ApiClient;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs an account in: the constructor sends the login, stores the account as the logged-in one
 * with its rights and the school's settings, and opens the agreement (first sign-in) or the app.
 */
public class LoginHandler {
    private final Context context;
    private final boolean addAccount;
    private final boolean fromRegistration;
    private ProgressDialog progressDialog;

    /**
     * addAccount: another account is added to the ones already signed in (the screens of the
     * current account are closed). fromRegistration: the account was just registered, so the
     * registration and sign-in screens behind are closed too.
     */
    public LoginHandler(Context context, String username, String password, boolean addAccount, boolean fromRegistration) {
        this.context = context;
        this.addAccount = addAccount;
        this.fromRegistration = fromRegistration;

        RequestBody body;
        try {
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            json.put("device_type", "android");
            body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        if (context instanceof Activity) {
            progressDialog = CommonUtils.createProgressDialog(context);
            progressDialog.show();
        }

        ApiClient.getInstance().getService().login(null, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CommonUtils.dismissDialog(progressDialog);
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    if (!root.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(LoginHandler.this.context, root.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    onLoggedIn(root.getJSONObject("data"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginHandler.this.context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                CommonUtils.dismissDialog(progressDialog);
                Toast.makeText(LoginHandler.this.context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onLoggedIn(JSONObject data) throws JSONException {
        String token = data.getString("token");
        String userId = data.getString("user_id");
        JSONObject rights = data.optJSONObject("access_rights");
        String rightsJson = rights == null ? "{}" : rights.toString();
        boolean showRemoveAds = data.optInt("show_remove_ads_option", 0) == 1;

        UserInfo user = new UserInfo(token, userId, data.getString("user_name"), data.getString("user_type"),
                data.optString("attendance_type"), data.optString("school_id"), data.optString("school_code"),
                data.optString("school_name"), data.optString("school_logo"), data.optInt("school_logo_enable", 0) == 1,
                rightsJson, showRemoveAds);

        EduDatabase database = new EduDatabase(context);
        database.saveUser(user);
        database.updateAccessRightsByToken(token, rightsJson);
        database.updateRemoveAdsOption(token, showRemoveAds);

        // The school's labels ("standard", "division", "roll_no", ...) and upload limits.
        SharedPreferences.Editor editor = context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).edit();
        JSONObject labels = data.optJSONObject("labels");
        if (labels != null) {
            Iterator<String> keys = labels.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                editor.putString(key, labels.getString(key));
            }
        }
        if (data.has("max_attachment_limit")) {
            editor.putInt("max_attachment_limit", data.getInt("max_attachment_limit"));
        }
        if (data.has("max_attachment_size")) {
            editor.putLong("max_attachment_size", data.getLong("max_attachment_size"));
        }
        if (data.has("max_attachment_video_size")) {
            editor.putLong("max_attachment_video_size", data.getLong("max_attachment_video_size"));
        }
        JSONArray optOutScreens = data.optJSONArray("optout_screens");
        editor.putString("optout_screens", optOutScreens == null ? "[]" : optOutScreens.toString());
        editor.apply();

        AppSettings.getInstance().setDaysUntilExpiry(data.optInt("days_until_expiry", 0));
        AppSettings.getInstance().setSmsStatus(data.optInt("sms_status", 0));

        Intent intent;
        if (data.optInt("is_agree", 0) == 1) {
            String registrationId = CommonUtils.getAppPreferences(context).getString("registration_id", "");
            if (!registrationId.isEmpty()) {
                CommonUtils.registerPushToken(context, registrationId, userId, token);
            }
            intent = new Intent(context, LauncherActivity.class);
        } else {
            intent = new Intent(context, AgreementActivity.class);
            intent.putExtra("isMultilogin", addAccount);
        }
        if (addAccount || fromRegistration) {
            // The screens of the other account, or the registration and sign-in screens, close.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        if (!addAccount && !fromRegistration && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
