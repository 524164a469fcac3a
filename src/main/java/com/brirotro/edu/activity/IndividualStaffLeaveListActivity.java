/*
 * Shows one leave group's days and lets the user change a day's status. onCreate reads the group
 * id from the intent, wires a LeaveDayAdapter over leaveDays and calls loadLeaveDays, which
 * replaces the list's contents with the server's days. A status action from the adapter first asks
 * for confirmation, then updateDayStatus posts the new status and, on success, patches only that
 * day and its row. leaveId must be set in onCreate before either request runs, since both send it
 * as leave_id.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.LeaveDayAdapter;
import com.brirotro.edu.beans.StaffLeave.LeaveDay;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the days of one staff leave group ("mainLeaveID", titled "title") with each day's status.
 * On the user's own leaves ("isShowingOwnLeaves") a day can be cancelled; on another staff
 * member's leave each day can be confirmed or rejected. A successful change updates the day in
 * place and sets RESULT_OK, so StaffLeaveFragment reloads its groups.
 */
public class IndividualStaffLeaveListActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private TextView noRecordText;
    /**
     * Handed to the adapter once and never reassigned; loadLeaveDays clears and refills it in
     * place, then calls notifyDataSetChanged.
     */
    private List<LeaveDay> leaveDays = new ArrayList<>();
    private LeaveDayAdapter adapter;
    /**
     * Null when the intent has no "mainLeaveID"; org.json drops a key put with a null value, so
     * the requests would then carry no leave_id.
     */
    private String leaveId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_staff_leave_list);
        // The service must exist before loadLeaveDays, at the end of onCreate, calls getService.
        ApiClient.getInstance().createService();

        setToolbarTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        leaveId = getIntent().getStringExtra("mainLeaveID");
        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        // Action codes are the status codes they set: 1 reject, 2 confirm, 3 cancel.
        adapter = new LeaveDayAdapter(this, leaveDays, new LeaveDayAdapter.OnLeaveDayClickListener() {
            @Override
            public void onStatusAction(final LeaveDay leaveDay, final int position, final int action) {
                // Picking the status a day already has does nothing; for example, confirm (2) on a
                // day whose status is 2 opens no dialog.
                if (leaveDay.status == action) return;
                // The dialog title is the day's date; its message is chosen by action code, where
                // 3 gives the cancel text, 2 the confirm text and any other value the reject text.
                new AlertDialog.Builder(IndividualStaffLeaveListActivity.this)
                        .setTitle(leaveDay.date)
                        .setMessage(action == 3 ? R.string.staff_leave_confirm_cancel : action == 2 ? R.string.staff_leave_confirm_confirm : R.string.staff_leave_confirm_reject)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position captured at the tap is the row that is refreshed
                                // once the server accepts the change.
                                updateDayStatus(leaveDay, position, action);
                            }
                        })
                        .setNegativeButton("No", null)
                        .create().show();
            }

            @Override
            public void onLeaveDayLongClick(LeaveDay leaveDay, int position) {
            }
        }, getIntent().getBooleanExtra("isShowingOwnLeaves", false));
        recyclerView.setAdapter(adapter);

        loadLeaveDays();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the list for a text line; used when offline, when the server says not ok, when there
     * are no days, on a parse error and on a failed call.
     */
    private void showMessage(String message) {
        noRecordText.setText(message);
        noRecordText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Fetches the days of the leave group; "data" holds the days (date, halfDay, status,
     * cancellable).
     */
    private void loadLeaveDays() {
        // Offline, the message is shown and no request or loading dialog is started.
        if (!CommonUtils.isNetworkAvailable(this)) {
            showMessage(getString(R.string.no_record_tv_no_connection));
            return;
        }
        RequestBody body;
        try {
            JSONObject object = new JSONObject();
            object.put("leave_id", leaveId);
            // Sends a body of the form {"leave_id": leaveId} as UTF-8 JSON.
            body = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before enqueueing; each outcome below dismisses it unless a retry is under way.
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchLeaveDetailStatus(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    // Retrofit gives a null body for a non-2xx reply; the resulting exception
                    // lands in the catch and shows the parsing error.
                    JSONObject json = new JSONObject(response.body().string());
                    // A non-ok reply shows the server's "messages" text but leaves any days
                    // already loaded in leaveDays.
                    if (!json.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(json.getString("messages"));
                        return;
                    }
                    // A missing or malformed "data" value also ends in the catch; clearing happens
                    // only after parsing succeeds, so earlier rows survive a bad reply.
                    List<LeaveDay> days = new Gson().fromJson(json.getString("data"), new TypeToken<List<LeaveDay>>() {
                    }.getType());
                    leaveDays.clear();
                    leaveDays.addAll(days);
                    adapter.notifyDataSetChanged();
                    // An ok reply with an empty array shows the no-record text instead of an empty
                    // list.
                    if (leaveDays.isEmpty()) {
                        showMessage(getString(R.string.no_record));
                    } else {
                        noRecordText.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.toast_parsing_error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // super.onFailure may start a retry; while isRetrying() is true, the dialog stays
                // up and no error is shown.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                showMessage(getString(R.string.server_error));
            }
        });
    }

    /**
     * Sends the new status of one day of the group through the staff leave endpoint, which the
     * group list also uses with its own action_type.
     */
    private void updateDayStatus(final LeaveDay leaveDay, final int position, final int status) {
        // Offline, only a toast is shown; the day keeps its status and no dialog appears.
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(this);
            return;
        }
        RequestBody body;
        try {
            JSONObject object = new JSONObject();
            // Example body: {"action_type":"leave_status","leave_id":"…","date":"<day's
            // date>","status":2}; action_type picks the per-day status change on this shared
            // endpoint.
            object.put("action_type", "leave_status");
            object.put("leave_id", leaveId);
            object.put("date", leaveDay.date);
            object.put("status", status);
            body = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().createStaffLeave(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The server's message is toasted whether or not the change was accepted.
                    Toast.makeText(IndividualStaffLeaveListActivity.this, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        // The local status changes only on an ok reply; a confirm on the day at
                        // position 3 sets its status to 2 and redraws row 3 alone.
                        leaveDay.status = status;
                        adapter.notifyItemChanged(position);
                        // Once set, RESULT_OK stays even if a later change fails, so the caller
                        // reloads after any successful change.
                        setResult(RESULT_OK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(IndividualStaffLeaveListActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // As in the load, a pending retry keeps the dialog and suppresses the error toast.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(IndividualStaffLeaveListActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
