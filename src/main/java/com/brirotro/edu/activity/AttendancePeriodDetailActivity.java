/*
 * Loads one student's period-by-period attendance for one day and lists it. onCreate reads the
 * student id and a year-month-day date string from the intent, shows the date in the toolbar and,
 * when online, calls loadAttendance. The server's answer and the parse result then decide whether
 * the list or a message view is shown.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.brirotro.edu.adapter.AttendancePeriodAdapter;
import com.brirotro.edu.beans.PeriodAttendance;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class AttendancePeriodDetailActivity extends BaseAppCompatActivity {

    RecyclerView recyclerView;
    private ArrayList<PeriodAttendance> attendanceList;
    private AttendancePeriodAdapter attendanceAdapter;
    private TextView noRecordView;
    /**
     * Held so the callbacks below can use the activity as their Context.
     */
    private Context activityContext;
    private String studentId;
    private String attendanceDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_period_details);
        this.activityContext = this;
        showBanner(findViewById(R.id.adView), 17);
        this.noRecordView = (TextView) findViewById(R.id.noRecordTextView);
        ApiClient.getInstance().createService();
        this.recyclerView = (RecyclerView) findViewById(R.id.rv);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activityContext));
        this.attendanceList = new ArrayList<>();
        Intent intent = getIntent();
        this.studentId = intent.getStringExtra("Student_id");
        attendanceDate = intent.getStringExtra("Attendance_date");
        // Expects at least three dash-separated numeric parts, read as year, month and day;
        // anything else throws here. The month is lowered by one because Calendar months start at
        // 0, so a month part of 3 becomes index 2.
        String[] date = attendanceDate.split("-");
        Date d = new GregorianCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2])).getTime();
        SimpleDateFormat sdf = CommonUtils.getDisplayDateFormat();
        setToolbarTitle(sdf.format(d));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // When offline, no request is made, and the message view shows a no-connection image in
        // place of the list.
        if (CommonUtils.isNetworkAvailable(this.activityContext)) {
            loadAttendance();
        } else {
            this.noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            this.noRecordView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading dialog and fetches attendance for the stored id and the unconverted date
     * string. On status ok, the data array is parsed with Gson, appended to attendanceList and
     * shown through a newly created adapter.
     */
    private void loadAttendance() {
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchAttendances(userData.token, this.studentId, this.attendanceDate).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONObject jo = new JSONObject(responseString);

                    if (jo.getString("status").equalsIgnoreCase("ok")) {
                        List<PeriodAttendance> attendanceRecords = new Gson().fromJson(jo.getString("data"), new TypeToken<List<PeriodAttendance>>() {
                        }.getType());
                        attendanceList.addAll(attendanceRecords);
                        attendanceAdapter = new AttendancePeriodAdapter(activityContext, attendanceList);
                        recyclerView.setAdapter(attendanceAdapter);

                        // A successful but empty result hides the list and shows the message view
                        // with its layout text.
                        if (attendanceRecords.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            noRecordView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On any other status, the server's messages text is shown in place of the
                        // list.
                        recyclerView.setVisibility(View.GONE);
                        noRecordView.setText(jo.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                    }

                    // The dialog is closed here after a successful parse. When parsing throws, the
                    // dialog is closed in the catch block.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception ex) {
                    // A null body, invalid JSON or a missing key shows a parsing toast and the
                    // server-error message.
                    ex.printStackTrace();
                    Toast.makeText(activityContext, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    noRecordView.setText(activityContext.getResources().getString(R.string.server_error));
                    noRecordView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While the base callback is retrying, the views are left unchanged.
                if (isRetrying()) {
                    return;
                }

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                noRecordView.setText(activityContext.getResources().getString(R.string.server_error));
                noRecordView.setVisibility(View.VISIBLE);

                recyclerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home behaves like Back and consumes the event.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
