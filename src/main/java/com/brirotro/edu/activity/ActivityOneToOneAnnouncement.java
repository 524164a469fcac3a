/*
 * Sends an announcement to one student, the one whose id StudentProfileActivity passes in the
 * "student_id" extra. The user writes a title and a detail text; send checks both and the
 * connection, then posts them with the student's id to the single-announcement endpoint. An ok
 * reply closes the screen.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

public class ActivityOneToOneAnnouncement extends BaseAppCompatActivity {

    private EditText titleEdit;
    private EditText detailEdit;
    private String studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_to_one_announcement);

        // Without a student there is nobody to send to, so the screen closes at once.
        studentId = getIntent().getStringExtra("student_id");
        if (TextUtils.isEmpty(studentId)) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setToolbarTitle(getString(R.string.one_to_one_announcement_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleEdit = findViewById(R.id.etTitle);
        detailEdit = findViewById(R.id.etDescription);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnnouncement();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops with a message at the first blank field or when offline; otherwise posts
     * {announcement_title, announcement_detail, user_id}.
     */
    private void sendAnnouncement() {
        hideKeyboard();
        String title = titleEdit.getText().toString().trim();
        String detail = detailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.error_one_to_one_announcement_title, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(detail)) {
            Toast.makeText(this, R.string.error_one_to_one_announcement_detail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(this);
            return;
        }

        RequestBody body;
        try {
            JSONObject params = new JSONObject();
            params.put("announcement_title", title);
            params.put("announcement_detail", detail);
            params.put("user_id", studentId);
            body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        ApiClient.getInstance().getService().postAnnouncementSingle(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                try {
                    JSONObject reply = new JSONObject((response.isSuccessful() ? response.body() : response.errorBody()).string());
                    if (reply.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(ActivityOneToOneAnnouncement.this, R.string.one_to_one_announcement_sent, Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        CommonUtils.showMessage(ActivityOneToOneAnnouncement.this, reply.getString("messages"), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ActivityOneToOneAnnouncement.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                CommonUtils.showMessage(ActivityOneToOneAnnouncement.this, getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        });
    }
}
