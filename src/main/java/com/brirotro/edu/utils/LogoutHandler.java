package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.beans.StudentBean;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the only stored account out: the constructor tells the server, deletes the account and
 * everything stored for it, and restarts the app at its start screen. From the push service
 * (source "GCM_SERVICE": the server has already ended the session) only the stored data is
 * deleted.
 */
public class LogoutHandler {
    private ProgressDialog progressDialog;

    /**
     * source is the caller: "MainActivity", "Agreement" or "GCM_SERVICE".
     */
    public LogoutHandler(final Context context, String token, final String userId, String role, String source) {
        if ("GCM_SERVICE".equals(source)) {
            clearAccount(context, userId);
            context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).edit().clear().apply();
            return;
        }

        RequestBody body = logoutBody(context, userId, role);
        if (body == null) {
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        if (context instanceof Activity) {
            progressDialog = CommonUtils.createProgressDialog(context);
            progressDialog.show();
        }

        ApiClient.getInstance().getService().logout(token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CommonUtils.dismissDialog(progressDialog);
                clearAccount(context, userId);
                context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).edit().clear().apply();
                restartApp(context);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                CommonUtils.dismissDialog(progressDialog);
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * {"user_id", "user_type", "registration_id"}: the server ends the session and stops
     * pushing to this device for the account. Null if it cannot be built.
     */
    static RequestBody logoutBody(Context context, String userId, String role) {
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            json.put("user_type", role);
            json.put("registration_id", CommonUtils.getAppPreferences(context).getString("registration_id", ""));
            return RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes what is stored for the account (its children and their results, notifications,
     * announcements, exams, results), then the account itself; another stored account, if any,
     * becomes the logged-in one.
     */
    static void clearAccount(Context context, String userId) {
        EduDatabase database = new EduDatabase(context);
        for (StudentBean child : database.getChildren(userId)) {
            database.deleteResultsByUser(child.studentId);
        }
        database.deleteChildrenByParent(userId);
        database.deleteNotificationsByUser(userId);
        database.deleteAnnouncementsByUser(userId);
        database.deleteExamsByUser(userId);
        database.deleteResultsByUser(userId);
        database.deleteUserByMasterUid(userId);
    }

    /**
     * Closes every screen and opens the start screen, which routes on the stored accounts.
     */
    static void restartApp(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
