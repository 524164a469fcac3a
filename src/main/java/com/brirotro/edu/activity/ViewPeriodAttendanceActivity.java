/*
 * Shows one student's attendance for a month on a calendar. On create it works out the student id:
 * a student login takes it from the session, and any other login takes it from intent extras. It
 * then sets up month-change and date-tap listeners and loads counts for the month on screen.
 * loadAttendance sends the student id, month and year as JSON and, when the status is "ok", fills
 * the present, absent and total counters and shows their container. Tapping a day other than
 * Sunday opens AttendancePeriodDetailActivity for that day. The help menu runs a chain of guide
 * steps through the builder and view kept in fields.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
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
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.brirotro.edu.calender.TodayRingDecorator;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * Activity to view monthly attendance
 */
public class ViewPeriodAttendanceActivity extends BaseAppCompatActivity implements OnDateSelectedListener {

    /**
     * Set once in onCreate; every loadAttendance request and every detail-screen intent use this
     * value.
     */
    private String studentId;

    /**
     * The guide step on screen now; it is replaced each time the dismissal listener builds the
     * next step.
     */
    private GuideView guideView;
    /**
     * Kept in a field so the dismissal listener can retarget the same builder for the next guide
     * step instead of making a new one.
     */
    private GuideView.Builder guideBuilder;

    /**
     * Hidden at the start of each load and shown only after an "ok" response, so counts from an
     * earlier month never stay on screen; the help guide checks its visibility before pointing at
     * it.
     */
    private View monthlyCounterContainer;
    private TextView presentCountView;
    private TextView absentCountView;
    private TextView totalCountView;
    MaterialCalendarView calendarView;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_periodtype_attendance_detail);

        // Must run before any request, because loadAttendance calls getService() on the same
        // ApiClient instance.
        ApiClient.getInstance().createService();

        absentCountView = (TextView) findViewById(R.id.tvAbsentCount);
        presentCountView = (TextView) findViewById(R.id.tvPresentCount);
        totalCountView = (TextView) findViewById(R.id.tvTotalCount);
        monthlyCounterContainer = findViewById(R.id.containerMonthlyCounter);

        showBanner(findViewById(R.id.adView), 17);

        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);

        // An exception anywhere in this block is only printed, and the steps after it are skipped.
        try {

            Intent intent;
            if (userData.isStudent()) {
                studentId = userData.userId;
                setToolbarTitle(getString(R.string.attendance_title));
            } else {
                intent = getIntent();
                studentId = intent.getStringExtra("Student_id");
                String studentName = intent.getStringExtra("Student_name");
                // Upper-cases only the first letter of the name, so "sam" gives the title
                // "Attendance - Sam".
                setToolbarTitle("Attendance - " + studentName.substring(0, 1).toUpperCase(Locale.getDefault()) + studentName.substring(1));
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Every month change, by arrow or swipe, starts a new request for the month now shown.
            calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                    loadAttendance(date);
                }
            });

            calendarView.setOnDateChangedListener(ViewPeriodAttendanceActivity.this);

            calendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
            calendarView.setSelectionColor(ContextCompat.getColor(this, R.color.white));
            calendarView.addDecorators(new TodayRingDecorator(this));

            // First load, for the month the calendar shows when the screen opens.
            loadAttendance(calendarView.getCurrentDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.help:
                showHelpGuide();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the help chain on the help menu item. Each dismissal moves to the next target: the
     * help item, then the calendar's first child, then its second child, then the counter
     * container.
     */
    private void showHelpGuide() {
        GuideView.Builder guideBuilder = new GuideView.Builder(this);
        guideBuilder.setTitle("Help");
        guideBuilder.setContentText("Displays this help screen");
        guideBuilder.setGravity(GuideView.Gravity.center);
        guideBuilder.setDismissType(GuideView.DismissType.outside);
        guideBuilder.setTargetView(findViewById(R.id.help));
        guideBuilder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View view) {
                // Each dismissed step leads to the next guide target
                switch (view.getId()) {
                    case R.id.help:
                        ViewPeriodAttendanceActivity.this.guideBuilder.setTitle(null);
                        ViewPeriodAttendanceActivity.this.guideBuilder.setContentText("Change Month by tapping on arrows or by swiping right or left");
                        ViewPeriodAttendanceActivity.this.guideBuilder.setTargetView(calendarView.getChildAt(0));
                        ViewPeriodAttendanceActivity.this.guideBuilder.build();
                        break;

                    default:
                        if (view.getId() == calendarView.getChildAt(0).getId()) {
                            ViewPeriodAttendanceActivity.this.guideBuilder.setTitle(null);
                            ViewPeriodAttendanceActivity.this.guideBuilder.setContentText("Tapping on the date will show all periods of that particular day along with attendance.\nThe ring represents today's date");
                            ViewPeriodAttendanceActivity.this.guideBuilder.setTargetView(calendarView.getChildAt(1));
                            ViewPeriodAttendanceActivity.this.guideBuilder.build();
                        } else {
                            if (view.getId() != calendarView.getChildAt(1).getId()
                                    || monthlyCounterContainer.getVisibility() != View.VISIBLE) {
                                // Ends the chain when the dismissed view is not the calendar's
                                // second child, which covers the last step, or when the counters
                                // are hidden because no load has succeeded.
                                return;
                            }
                            ViewPeriodAttendanceActivity.this.guideBuilder.setTitle(null);
                            ViewPeriodAttendanceActivity.this.guideBuilder.setContentText("This will display monthly attendance count");
                            ViewPeriodAttendanceActivity.this.guideBuilder.setTargetView(monthlyCounterContainer);
                            ViewPeriodAttendanceActivity.this.guideBuilder.build();
                        }
                        break;
                }
                // Builds and shows the step that the switch above configured, and keeps it as the
                // current guide view.
                ViewPeriodAttendanceActivity.this.guideView = ViewPeriodAttendanceActivity.this.guideBuilder.build();
                ViewPeriodAttendanceActivity.this.guideView.show();
            }
        });
        // The listener reads the field, not this local, so the field must point at this builder
        // before the first dismissal.
        this.guideBuilder = guideBuilder;
        this.guideView = this.guideBuilder.build();
        this.guideView.show();
    }

    /**
     * Asks the server for one month's present and absent counts for studentId and shows them in
     * the counter views. If the device is offline or the body cannot be built, it shows a toast
     * and sends no request.
     */
    private void loadAttendance(CalendarDay date) {

        // Hidden before the network check, so the counters also stay hidden when offline or when
        // the request fails.
        monthlyCounterContainer.setVisibility(View.GONE);

        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody requestBody = null;
        try {
            JSONObject inputObject = new JSONObject();
            inputObject.put("student_id", studentId);
            // Sends getMonth() + 1, so a getMonth() of 2 goes out as month 3.
            inputObject.put("month", (date.getMonth() + 1));
            inputObject.put("year", date.getYear());
            // getBytes("UTF-8") declares a checked exception; any failure here shows the generic
            // toast and returns before the dialog is shown.
            requestBody = RequestBody.create(MediaType.parse("application/json"), inputObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        // Shown before the request is queued. Both callbacks dismiss it, and it is also handed to
        // ApiCallback.
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchAttendanceCountMonthWise(userData.token, requestBody).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    // A missing body or non-JSON text throws here and lands in the catch, which
                    // shows the parsing toast.
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        // Sent only when the status is "ok"; a failed load sends no broadcast.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 8));

                        monthlyCounterContainer.setVisibility(View.VISIBLE);
                        int presentCount = json.getJSONObject("data").getInt("present");
                        int absentCount = json.getJSONObject("data").getInt("absent");
                        presentCountView.setText(String.valueOf(presentCount));
                        absentCountView.setText(String.valueOf(absentCount));
                        // The total is worked out here, not read from the response: a present
                        // count of 18 and an absent count of 2 show 20.
                        totalCountView.setText(String.valueOf(presentCount + absentCount));
                    } else {
                        // For any other status, the server's "messages" text is shown as it
                        // stands.
                        Toast.makeText(getApplicationContext(), json.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);

                // While ApiCallback is retrying, the dialog stays up and no error appears; only
                // the last failure dismisses it and shows the toast.
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

        // Checks the weekday of the tapped day in the device's default calendar.
        Date selectedDate = date.getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        // Sundays are treated as holidays
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            CommonUtils.showMessage(getApplicationContext(), "You have selected Holiday", Toast.LENGTH_LONG);
        } else {
            // "MM" and "dd" pad to two digits, so month 3, day 5 becomes "03" and "05", and the
            // date is sent as year-03-05.
            String month = (String) DateFormat.format("MM", selectedDate);
            String selectedYear = (String) DateFormat.format("yyyy", selectedDate);
            String selectedDay = (String) DateFormat.format("dd", selectedDate);
            Intent intent = new Intent(getApplicationContext(), AttendancePeriodDetailActivity.class);
            intent.putExtra("Student_id", studentId);
            intent.putExtra("Attendance_date", selectedYear + "-" + month + "-" + selectedDay);
            startActivity(intent);
        }
    }
}
