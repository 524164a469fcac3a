/*
 * Shows one student's daily attendance for a month on a calendar, with leave, present and absent
 * days marked and counted. The student and month come from the intent or the session, and each
 * month change refetches through the shared attendanceCallback. That callback turns the server's
 * per-status lists of day numbers into CalendarDay lists and calendar decorators, using the
 * current month and year fields. A menu item runs a chain of guide overlays, where each dismissal
 * chooses the next target.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.brirotro.edu.calender.DotDecorator;
import com.brirotro.edu.calender.LeaveDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.brirotro.edu.calender.TodayRingDecorator;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * Implements OnMonthChangedListener so that paging the calendar updates month and year and
 * triggers a new request.
 */
public class ViewDailyAttendanceActivity extends BaseAppCompatActivity implements OnMonthChangedListener {

    private SimpleDateFormat dateFormat;
    private int month, year;
    private MaterialCalendarView calendarView;
    private String studentId;
    private Date selectedDate;
    /**
     * dayNumbers is reused, cleared and reassigned for each of the three status lists in turn.
     */
    private List<Integer> dayNumbers = new ArrayList<>();
    private ArrayList<CalendarDay> presentDays = new ArrayList<>();
    private ArrayList<CalendarDay> absentDays = new ArrayList<>();
    private ArrayList<CalendarDay> leaveDays = new ArrayList<>();
    TextView absentCountView, presentCountView, leaveCountView;
    private Context context;
    private GuideView.Builder guideBuilder;
    private GuideView guideView;
    /**
     * One callback serves every request. It reads the month and year fields at response time, so
     * they must still describe the requested month when the response arrives.
     */
    private ApiCallback<ResponseBody> attendanceCallback;
    private Call<ResponseBody> attendanceCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_dailytype_attendance_detail);
        context = this;
        ApiClient.getInstance().createService();
        showBanner(findViewById(R.id.adView), 17);
        dateFormat = CommonUtils.getIsoDateFormat();

        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        absentCountView = (TextView) findViewById(R.id.tvAbsentCount);
        presentCountView = (TextView) findViewById(R.id.tvPresentCount);
        leaveCountView = (TextView) findViewById(R.id.tvLeaveCount);

        Intent intent = getIntent();
        // A student session always views its own record; any other user views the student passed
        // in the intent.
        studentId = userData.isStudent() ? userData.userId : intent.getStringExtra("Student_id");
        String title = userData.isStudent() ? "Attendance" : "Attendance - " +
                intent.getStringExtra("Student_name");
        setToolbarTitle(title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//Removing the title from toolbar from base
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        calendarView.setOnMonthChangedListener(this);
        calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        calendarView.setSelectionColor(ContextCompat.getColor(this, R.color.white));
        calendarView.addDecorators(new DayViewDecorator[]{new TodayRingDecorator(this)});

        // Keeps the loading dialog open on a retried failure and dismisses it on every other path.
        attendanceCallback = new ApiCallback<ResponseBody>(loadingDialog) {

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {

                try {
                    JSONObject rootObject = new JSONObject(response.body().string());

                    // A status other than "ok" shows the server's "messages" text and skips all
                    // calendar updates.
                    if (!rootObject.getString("status").equalsIgnoreCase("ok")) {

                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        Toast.makeText(context, rootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After a successful response, broadcasts on_app_foreground with
                    // dashboard_item 8 before decorating.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground").
                            putExtra("dashboard_item", 8));

                    JSONObject dataObject = rootObject.getJSONObject("data");
                    dayNumbers.clear();
                    leaveDays.clear();

                    // Each of leave, present and absent is a JSON array string of day numbers for
                    // the current month. Each day is joined with year and month as year-month-day,
                    // without zero padding, then parsed with the ISO format. For example, day 5 of
                    // month 3 becomes "-3-5" after the year.
                    dayNumbers = new Gson().fromJson(dataObject.getString("leave"), new TypeToken<List<Integer>>() {
                    }.getType());

                    for (Integer day : dayNumbers) {
                        selectedDate = dateFormat.parse((year) + "-" + (month) + "-" + day);
                        leaveDays.add(CalendarDay.from(selectedDate));
                    }

                    calendarView.addDecorator(new LeaveDecorator(context, leaveDays));
                    // The count shown is the number of day entries the server listed for that
                    // status.
                    leaveCountView.setText(dayNumbers.size() + "");
                    dayNumbers.clear();
                    presentDays.clear();

                    dayNumbers = new Gson().fromJson(dataObject.getString("present"), new TypeToken<List<Integer>>() {
                    }.getType());

                    for (Integer day : dayNumbers) {
                        selectedDate = dateFormat.parse((year) + "-" + (month) + "-" + day);
                        presentDays.add(CalendarDay.from(selectedDate));
                    }

                    calendarView.addDecorator(new DotDecorator(context, Color.GREEN, presentDays));
                    presentCountView.setText(dayNumbers.size() + "");
                    dayNumbers.clear();
                    absentDays.clear();

                    dayNumbers = new Gson().fromJson(dataObject.getString("absent"), new TypeToken<List<Integer>>() {
                    }.getType());

                    for (Integer day : dayNumbers) {
                        selectedDate = dateFormat.parse((year) + "-" + (month) + "-" + day);
                        absentDays.add(CalendarDay.from(selectedDate));
                    }

                    calendarView.addDecorator(new DotDecorator(context, Color.RED, absentDays));
                    absentCountView.setText(dayNumbers.size() + "");


                } catch (Exception e) {
                    // Any JSON, Gson or date-parsing failure shows a parsing toast. The dialog is
                    // still dismissed below.
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A request replaced by a newer one is dropped silently.
                if (call.isCanceled()) {
                    if (call == attendanceCall && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    return;
                }
                super.onFailure(call, t);

                // super.onFailure runs first; when it has started a retry, the dialog stays up and
                // no error is shown.
                if (isRetrying())
                    return;

                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();

                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error),
                        Toast.LENGTH_LONG);
            }
        };

        // Attendance_date is read by position: characters 0–4 give the year and 5–7 give the
        // one-based month, as in a yyyy-MM-… string. A string that is too short or not numeric
        // lands in the catch, which shows a toast and sends no request.
        if (intent.hasExtra("Attendance_date")) {

            try {
                month = Integer.parseInt(intent.getStringExtra("Attendance_date").substring(5, 7));
                year = Integer.parseInt(intent.getStringExtra("Attendance_date").substring(0, 4));
                // The month distance counts whole years as 12 months. For example, with the
                // current month index 5 (one-based 6) and a requested month 11 of the previous
                // year, diff is 12 + 6 − 11 = 7.
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
                //compute diff between current month and requested month
                int diff = (Calendar.getInstance().get(Calendar.YEAR) - year) * 12 + (currentMonth + 1) - month;

                // Goes back one month per unit of diff; a zero or negative diff moves the
                // calendar nowhere.
                calendarView.setOnMonthChangedListener(null);
                for (int i = 0; i < diff; i++) {
                    calendarView.goToPrevious();
                }
                calendarView.setOnMonthChangedListener(this);

                loadAttendance();
            } catch (Exception e) {
                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else {
            // Calendar.MONTH is zero-based, so one is added to match the one-based month the
            // request and the date strings use.
            month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            year = Calendar.getInstance().get(Calendar.YEAR);
            loadAttendance();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The help item starts the guide chain instead of opening a screen.
            case R.id.help:
                showHelpGuide();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Without a network it only shows a toast and leaves the previous counts and decorations as
     * they were.
     */
    private void loadAttendance() {
        if (attendanceCall != null)
            attendanceCall.cancel();
        if (!CommonUtils.isNetworkAvailable(context)) {
            CommonUtils.showNoInternetToast(context);
            return;
        }
        // Counts show "-" until the response fills them in.
        absentCountView.setText("-");
        presentCountView.setText("-");
        leaveCountView.setText("-");
        loadingDialog.show();
        // Sends the access token, student id and the current month and year, with the shared
        // attendanceCallback handling the response.
        attendanceCall = ApiClient.getInstance().getService().fetchDailyAttendance(userData.token, studentId, month, year);
        attendanceCall.enqueue(attendanceCallback);

    }

    /**
     * Shows a guide on the help icon first; each later step is created when the previous guide is
     * dismissed.
     */
    private void showHelpGuide() {
        guideBuilder = new GuideView.Builder(this);
        guideBuilder.setTitle("Help");
        guideBuilder.setContentText("Displays this help screen");
        guideBuilder.setGravity(GuideView.Gravity.center);
        guideBuilder.setDismissType(GuideView.DismissType.outside);
        guideBuilder.setTargetView(findViewById(R.id.help));
        guideBuilder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View view) {
                // The dismissed view's id picks the next target: help icon, then calendar child 0,
                // then child 1, then the counts layout.
                int id = view.getId();
                if (id == R.id.help) {
                    guideBuilder.setTitle(null);
                    guideBuilder.setContentText("Change Month by tapping on arrows or by swiping right or left");
                    guideBuilder.setTargetView(calendarView.getChildAt(0));
                    guideBuilder.build();
                } else if (id == calendarView.getChildAt(0).getId()) {
                    guideBuilder.setTitle(null);
                    guideBuilder.setContentText("The RED dot represents the Absent and the GREEN dot represents Present, while GRAY background represents leave status." +
                            "\nThe ring represents today's date.");
                    guideBuilder.setTargetView(calendarView.getChildAt(1));
                    guideBuilder.build();
                } else {
                    // After child 1 the chain continues only if the counts layout is visible. Any
                    // other id, including the counts layout itself, ends the chain here.
                    if (id != calendarView.getChildAt(1).getId() || findViewById(R.id.relative_for_days_textview).getVisibility() != View.VISIBLE)
                        return;
                    guideBuilder.setTitle(null);
                    guideBuilder.setContentText("This will display monthly attendance count");
                    guideBuilder.setTargetView(findViewById(R.id.relative_for_days_textview));
                    guideBuilder.build();
                }
                // The builder now holds the next step's target and text, and this build creates
                // the guide that is actually shown.
                guideView = guideBuilder.build();
                guideView.show();
            }
        });

        guideView = guideBuilder.build();
        guideView.show();

    }

    /**
     * Reads the newly shown month from its date, updates month and year, and reloads attendance
     * for it.
     */
    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        Date simpleDate = date.getDate();
        // Formatting with "MM" gives a one-based month, matching the fields set in onCreate.
        month = Integer.parseInt((String) DateFormat.format("MM", simpleDate));
        year = Integer.parseInt((String) DateFormat.format("yyyy", simpleDate));
        loadAttendance();
    }
}
