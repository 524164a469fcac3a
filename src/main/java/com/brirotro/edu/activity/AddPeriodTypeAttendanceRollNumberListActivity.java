/*
 * Loads the students of one class for one period and date and shows them as a three-column grid of
 * tiles. Permitted staff or admins can mark and submit attendance through AddAttendanceAdapter.
 * onCreate reads the class, period and date from the intent, builds attendanceCallback, and only
 * then calls loadRollNumbers, which starts the fetch. The callback fills the shared students list
 * and creates the adapter. If attendance was already taken, it calls showAttendanceCounts to show
 * present, absent and total counts, and the adapter's save listener calls showAttendanceCounts
 * again. A step-by-step help walkthrough runs on the first visit and from the help menu item.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.AddAttendanceAdapter;
import com.brirotro.edu.beans.StudentInfo;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class AddPeriodTypeAttendanceRollNumberListActivity extends BaseAppCompatActivity {
    private Context context;
    private RecyclerView rollNumberList;
    private GridLayoutManager layoutManager;
    /**
     * The adapter receives this same list object, and showAttendanceCounts counts it.
     */
    private ArrayList<StudentInfo> students = new ArrayList<>();
    /**
     * Set in onCreateOptionsMenu and passed to the adapter when the roll numbers arrive. The
     * adapter gets whatever value the field holds at that moment.
     */
    private MenuItem sendMenuItem;

    private String standard = "", division = "";
    private String periodId;
    private String attendanceDate;
    private AddAttendanceAdapter attendanceAdapter;
    private TextView noRecordText, classLabel, periodLabel, dateLabel;
    private ApiCallback<ResponseBody> attendanceCallback;
    private View statusContainer;
    private TextView presentCountView, absentCountView, totalCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_periodtype_attendance);

        context = this;

        final Intent intent = getIntent();
        // standard, division, attendance_date and period_id feed the fetch and the adapter.
        // period_name, display_date and period_duration are only displayed.
        standard = intent.getStringExtra("standard");
        division = intent.getStringExtra("division");
        attendanceDate = intent.getStringExtra("attendance_date");
        periodId = intent.getStringExtra("period_id");

        ApiClient.getInstance().createService();

        setToolbarTitle(getString(R.string.attendance_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        showBanner(findViewById(R.id.adView), 16);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        classLabel = (TextView) findViewById(R.id.tv_class);
        periodLabel = (TextView) findViewById(R.id.tv_period);
        dateLabel = (TextView) findViewById(R.id.tvDate);

        rollNumberList = (RecyclerView) findViewById(R.id.rvAttendance);
        // Three tiles per row.
        layoutManager = new GridLayoutManager(context, 3);
        rollNumberList.setLayoutManager(layoutManager);

        statusContainer = findViewById(R.id.statusContainer);
        presentCountView = (TextView) findViewById(R.id.tvPresent);
        absentCountView = (TextView) findViewById(R.id.tvAbsent);
        totalCountView = (TextView) findViewById(R.id.tvTotal);

        classLabel.setText(standard + "-" + division);
        periodLabel.setText(intent.getStringExtra("period_name"));
        // Shows the display date followed by the period duration in brackets.
        dateLabel.setText(intent.getStringExtra("display_date") + " (" + intent.getStringExtra("period_duration") + ")");

        attendanceCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    String rawResponse = response.body().string();

                    JSONObject json = new JSONObject(rawResponse);

                    if (json.getString("status").equalsIgnoreCase("ok")) {

                        JSONObject data = json.getJSONObject("data");

                        // student_data is itself a JSON string inside data, which Gson decodes
                        // into the list.
                        List<StudentInfo> students = new Gson().fromJson(data.getString("student_data"), new TypeToken<List<StudentInfo>>() {
                        }.getType());

                        // Appended to the field rather than replacing it, so the adapter and the
                        // counts work on one list holding every student received.
                        AddPeriodTypeAttendanceRollNumberListActivity.this.students.addAll(students);

                        // The boolean argument is true only for admins or staff whose stored
                        // attendance access right is 1. Example: staff with right 0 get false
                        // here, and onCreateOptionsMenu also hides their send item. The listener
                        // refreshes the counts after each save.
                        attendanceAdapter = new AddAttendanceAdapter(context, AddPeriodTypeAttendanceRollNumberListActivity.this.students, standard, division,
                                attendanceDate, userData.token, periodId, true, sendMenuItem,
                                (userData.isAdmin() || userData.isStaff()) && getModulePermissions() != null && getModulePermissions().attendance.canAdd == 1
,                                new AddAttendanceAdapter.AttendanceSavedListener() {
                            @Override
                            public void onAttendanceSaved() {
                                showAttendanceCounts();
                            }
                        });

                        rollNumberList.setVisibility(View.VISIBLE);
                        rollNumberList.setAdapter(attendanceAdapter);

                        // When the server reports that attendance for this period is already
                        // taken, the counts are shown at once.
                        if (data.getBoolean("attendance_taken")) {
                            showAttendanceCounts();
                        }
                    } else {
                        noRecordText.setText(json.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        rollNumberList.setVisibility(View.GONE);
                    }

                    // The walkthrough runs once, on the first response parsed this far, whether or
                    // not the status was ok. The prefs flag is cleared before showing it.
                    if (prefs.getBoolean("firstTimeNewAttendanceScreen", true)) {
                        prefs.edit().putBoolean("firstTimeNewAttendanceScreen", false).apply();
                        showHelp();
                    }

                } catch (Exception e) {
                    // Any parsing error, including a missing key, shows a parsing toast and leaves
                    // the grid as it was.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() reports true, this returns before touching the dialog or the
                // error text.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                noRecordText.setText(context.getResources().getString(R.string.server_error));
                noRecordText.setVisibility(View.VISIBLE);

                rollNumberList.setVisibility(View.GONE);
            }
        };

        loadRollNumbers();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_attendance, menu);

        sendMenuItem = menu.findItem(R.id.atttendance_send);

        // Hidden only for admins or staff whose stored attendance right is 0. Other users keep the
        // send item.
        if ((userData.isAdmin() || userData.isStaff()) && getModulePermissions() != null && getModulePermissions().attendance.canAdd == 0)
            sendMenuItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy() so the dialog is not left attached to a finished
        // activity.
        CommonUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.atttendance_send:
                // the adapter exists only after the roll numbers have loaded
                if (attendanceAdapter != null) attendanceAdapter.validateAndSubmit();
                break;
            case R.id.help:
                showHelp();
                break;
            case R.id.toggle_selection:
                if (attendanceAdapter != null) attendanceAdapter.toggleAllStatus();
                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading dialog and enqueues the roll-number fetch. This must run after
     * attendanceCallback is assigned, since that object is passed to enqueue. The service takes
     * division before standard.
     */
    private void loadRollNumbers() {
        loadingDialog.show();

        ApiClient.getInstance().getService().fetchRollNumbersForPeriod(userData.token, division, standard, attendanceDate, periodId).enqueue(attendanceCallback);
    }

    /**
     * Counts statuses in students: p, in any case, is present, and every other value counts as
     * absent. Example: 30 students with 27 marked P give Present: 27, Absent: 3, Total: 30. With
     * no students it returns early and the summary stays hidden.
     */
    private void showAttendanceCounts() {
        if (students.isEmpty()) return;

        int numPresent = 0;
        int numAbsent = 0;

        for (StudentInfo s : students) {
            if (s.status.equalsIgnoreCase("p")) {
                numPresent++;
            } else {
                numAbsent++;
            }
        }

        statusContainer.setVisibility(View.VISIBLE);
        presentCountView.setText("Present: " + numPresent);
        absentCountView.setText("Absent: " + numAbsent);
        totalCountView.setText("Total: " + students.size());
    }

    /**
     * Hold the walkthrough's current view and the builder reused for every step.
     */
    private GuideView guideView;
    private GuideView.Builder guideBuilder;

    /**
     * Opens the walkthrough at the help menu item. The listener chains further steps by the id of
     * the view it receives: help leads to toggle, toggle to save, and save to the student tile.
     * Any other id ends the chain.
     */
    private void showHelp() {
        guideBuilder = new GuideView.Builder(this);
        guideBuilder.setTitle("Help");
        guideBuilder.setContentText("Displays this help screen");
        guideBuilder.setGravity(GuideView.Gravity.auto);
        guideBuilder.setDismissType(GuideView.DismissType.outside);
        guideBuilder.setTargetView(findViewById(R.id.help));
        guideBuilder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View view) {

                switch (view.getId()) {
                    case R.id.help:
                        guideBuilder.setTitle("Toggle");
                        guideBuilder.setContentText("This will invert the current selection");
                        guideBuilder.setTargetView(findViewById(R.id.toggle_selection));
                        guideBuilder.build();
                        break;
                    case R.id.toggle_selection:
                        guideBuilder.setTitle("Save");
                        guideBuilder.setContentText("This will submit the attendance");
                        guideBuilder.setTargetView(findViewById(R.id.atttendance_send));
                        guideBuilder.build();
                        break;
                    case R.id.atttendance_send:
                        // The tile step is skipped when there are no students, since there is no
                        // tile to point at.
                        if (students.isEmpty()) return;

                        guideBuilder.setTitle("Student Tile");
                        // Masking with 0xffffff drops the alpha byte so the color fits an HTML
                        // font tag. For example, 0xFF4CAF50 becomes 4caf50.
                        guideBuilder.setContentSpan((Spannable) Html.fromHtml("Represents roll-number and name of student<br/><br/>" +
                                "<b><font color='#" + Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.attendance_present) & 0xffffff) + "'>GREEN</font></b> means Present<br/>" +
                                "<b><font color='#" + Integer.toHexString(ContextCompat.getColor(getApplicationContext(), R.color.attendance_absent) & 0xffffff) + "'>RED</font></b> means Absent<br/><br/>" +
                                "<b>SINGLE TAP</b>: toggle the status<br/>" +
                                "<b>LONG PRESS</b>: reveal detailed information"));
                        // Targets the first tile that is fully visible in the grid.
                        guideBuilder.setTargetView(layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()));
                        guideBuilder.build();
                        break;
                    default:
                        return;
                }

                guideView = guideBuilder.build();
                guideView.show();
            }
        });
        guideView = guideBuilder.build();
        guideView.show();
    }

}
