/*
 * Reuses the staff screen and changes two hooks. requestCompanyDetails points the load at the
 * student endpoint. showBottomBar swaps the follow-up view for the apply controls. After an apply
 * or cancel call answered with status ok, the reply's data object goes straight back into
 * showBottomBar, so the bar is redrawn from the server's state without reloading the whole screen.
 */
package com.brirotro.edu.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A student's view of one placement company and its job description: the staff screen with the
 * same extras ("id", "title", "fromPush") and layout, loaded from the student details endpoint.
 * Its bottom bar applies for the job, or cancels the application, in place of the follow-up.
 */
public class CompanyDetailStudentActivity extends CompanyDetailStaffActivity {

    /**
     * Only the call changes; it passes the same token and id arguments to the student endpoint.
     */
    @Override
    Call<ResponseBody> requestCompanyDetails(String id) {
        return ApiClient.getInstance().getService().fetchCompanyDetailsForStudent(userData.token, id);
    }

    /** data.is_applied 1: "Applied" and the remove button; 0: "Apply". */
    @Override
    void showBottomBar(JSONObject data) throws Exception {
        // The parent's bar is drawn first and these settings come after it, so they override
        // whatever the parent set on the shared views.
        super.showBottomBar(data);
        findViewById(R.id.tvFollowUp).setVisibility(View.GONE);
        // Any value other than 1 counts as not applied; a missing key throws to the caller.
        boolean applied = data.getInt("is_applied") == 1;
        TextView applyView = (TextView) findViewById(R.id.tvApply);
        applyView.setVisibility(View.VISIBLE);
        applyView.setText(applied ? R.string.placement_applied : R.string.placement_apply);
        // The listener is set again on every redraw. After a successful apply the old listener is
        // removed, and tapping "Applied" does nothing.
        applyView.setOnClickListener(applied ? null : v -> applyOrCancel("apply"));
        findViewById(R.id.ivRemoveResume).setVisibility(applied ? View.VISIBLE : View.GONE);
        // The remove listener is attached even while the view is hidden; it can only be tapped
        // when the view is visible, which happens only in the applied state.
        findViewById(R.id.ivRemoveResume).setOnClickListener(v -> applyOrCancel("cancel"));
    }

    /** action "apply" or "cancel"; the reply's data gives the new state. */
    private void applyOrCancel(String action) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        RequestBody body;
        try {
            JSONObject params = new JSONObject();
            // Sent as an int taken from the "id" extra, or -1 when that extra is absent.
            params.put("placement_id", getIntent().getIntExtra("id", -1));
            params.put("action_type", action);
            body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().applyOrCancelJobApplication(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    Toast.makeText(getApplicationContext(), reply.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (reply.getString("status").equalsIgnoreCase("ok")) {
                        // The bar is redrawn from reply.data, so it must hold is_applied; if it
                        // does not, the catch shows the parsing toast after the messages toast.
                        showBottomBar(reply.getJSONObject("data"));
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() reports true the dialog stays up and no toast is shown.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
