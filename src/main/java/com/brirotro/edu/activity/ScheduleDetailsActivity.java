/*
 * Shows one day of a student's timetable and lets the user step a day back or forward, or pick a
 * date from a dialog. onCreate takes the student id and the starting date from the session or the
 * Intent, then loadSchedule asks the server for that date. responseCallback caches every returned
 * day's events and dateinfo arrays by date string and calls showDay. showDay turns the cached
 * entries for a date into EventTypes objects, works out the first hour and an info caption, and
 * replaces the ScheduleViewFragment; for an uncached date it requests that date instead.
 * Day-to-day navigation reads the date back from the dayTitle text: each move writes a new title,
 * parses it back, sets pendingFirstHour and calls showDay.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.fragment.ScheduleViewFragment;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EventTypes;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the timetable of a single day with its classes, breaks and events.
 */

public class ScheduleDetailsActivity extends BaseAppCompatActivity {
    /**
     * Set to this activity in onCreate so the anonymous listeners and the response callback can
     * use it as a Context.
     */
    private Context context;

    /**
     * The launching Intent; its timetablechangeDate extra also decides, in back and up handling,
     * whether LauncherActivity is opened before finishing.
     */
    private Intent intent;
    private LinearLayout dayHeader;
    private TextView noRecordText;
    private TextView dayTitle;

    /**
     * Whose timetable is requested: the session user for students, otherwise an id taken from the
     * Intent extras.
     */
    private String studentId;
    /**
     * Cache of each day's events array, keyed by the server-format date string from the response;
     * this class only adds entries and never removes them, so revisiting a date needs no new
     * request.
     */
    private HashMap<String, JSONArray> eventsByDate;
    /**
     * Cache of each day's dateinfo array under the same keys as eventsByDate; showDay reads it
     * only after finding the date in eventsByDate, so both are filled together.
     */
    private HashMap<String, JSONArray> dateInfoByDate;

    // Used to store separately the starting date and currently showing date
    private String initialDate = "";
    private String currentDate = "";
    private String displayDate;

    // True until the first response has been handled, which then shows the starting date
    private boolean initialLoad = true;

    /**
     * Starts at the current moment, is moved to the Intent's date at start-up, is replaced by
     * the picker's choice and is moved by showDay to each cached day it builds; its YEAR and MONTH
     * are passed into every entry that showDay builds, and the add methods take its day of month.
     */
    private Calendar calendar;
    /**
     * Display format for dayTitle (day, short month, weekday name, year); navigation parses the
     * title back with this same format and the default locale, so any new pattern must still parse
     * its own output.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Format of the date strings sent to the server and used as cache keys.
     */
    private SimpleDateFormat serverDateFormat;

    /**
     * Entries for the day being built; showDay creates a fresh list on each call and the add
     * methods append to it, so they only work after showDay has reset it.
     */
    private List<EventTypes> events;
    /**
     * Start hour of the first class or event on the shown day, passed to the fragment as its first
     * hour; break entries never set it.
     */
    private int firstEventHour;

    // When true, the start hour of the next class or event is stored as the first hour
    private boolean pendingFirstHour = true;

    private ApiCallback<ResponseBody> responseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_detail);
        context = this;
        intent = getIntent();

        // Runs before any loadSchedule call reaches getService() at the end of onCreate.
        ApiClient.getInstance().createService();

        showBanner(findViewById(R.id.adView), 15);

        dayTitle = findViewById(R.id.day_title);

        ImageView dayBefore = findViewById(R.id.previous_day);
        ImageView dayAfter = findViewById(R.id.next_day);

        dateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());

        noRecordText = findViewById(R.id.noRecordTextView);
        dayHeader = findViewById(R.id.linear_for_day_header);

        calendar = Calendar.getInstance();

        dayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the year, month and day held in calendar, so it starts on
                // the starting date or the last day shown.
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        try {
                            // The picked date replaces calendar, so the next picker and the year
                            // and month given to new entries follow it; month is zero-based, as in
                            // Calendar.
                            calendar = new GregorianCalendar(year, month, dayOfMonth);
                            displayDate = dateFormat.format(calendar.getTime());
                            dayTitle.setText(displayDate);
                            // The title is parsed back rather than read from calendar, the same
                            // way the arrow buttons get their date; a parse failure lands in the
                            // catch and the day is not changed.
                            Date selectedDate = ScheduleDetailsActivity.this.dateFormat.parse(dayTitle.getText().toString());
                            // The first hour is taken again from the selected date's entries
                            pendingFirstHour = true;
                            currentDate = formatServerDate(selectedDate);
                            showDay(currentDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        eventsByDate = new HashMap<>();
        dateInfoByDate = new HashMap<>();

        // Setting up toolbar
        if (userData.userType.equalsIgnoreCase("student")) {
            studentId = userData.userId;
            setToolbarTitle(getString(R.string.timetable_title));
        } else {
            String name;
            if (intent.hasExtra("timetableChangeID")) {
                studentId = intent.getStringExtra("timetableChangeID");
                name = intent.getStringExtra("timetableChangeName");
            } else {
                studentId = intent.getStringExtra("Student_id");
                name = intent.getStringExtra("Student_name");
            }
            setToolbarTitle(getString(R.string.timetable_title) + " - " + name);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        serverDateFormat = CommonUtils.getIsoDateFormat();

        // Starts on the date passed in the intent, otherwise on the current day
        if (getIntent().hasExtra("timetablechangeDate")) {
            initialDate = getIntent().getStringExtra("timetablechangeDate");
            try {
                Date initialDisplayDate = this.serverDateFormat.parse(initialDate);
                calendar.setTime(initialDisplayDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dayTitle.setText(dateFormat.format(calendar.getTime()));
        } else {
            // With no extra, today's date in server format becomes both the first request and the
            // first day shown.
            initialDate = this.serverDateFormat.format(calendar.getTime());
            dayTitle.setText(dateFormat.format(calendar.getTime()));
        }

        // Implement API call response
        responseCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The reply text is parsed as a JSON object whose status, data and messages
                    // keys are read below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // The dialog shown by loadSchedule is dismissed before status is checked, so
                    // it closes for both ok and error replies.
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        // On success an on_app_foreground Intent carrying dashboard_item 6 is
                        // passed on with the application context before the data is read.
                        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 6));

                        // Each item of data is one day: its date string keys both caches, and a
                        // date that is already cached is overwritten by the newer arrays.
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        for (int x = 0; x < dataArray.length(); x++) {
                            JSONObject dt = dataArray.getJSONObject(x);
                            eventsByDate.put(dt.getString("date"), dt.getJSONArray("events"));
                            dateInfoByDate.put(dt.getString("date"), dt.getJSONArray("dateinfo"));
                        }
                        // The first reply shows initialDate; later replies come from showDay
                        // fetching an uncached day, so they show currentDate, which showDay set
                        // before making the request.
                        if (initialLoad) {
                            initialLoad = false;
                            // The first hour is taken from the entries that have just been loaded
                            pendingFirstHour = true;
                            showDay(initialDate);
                        } else {
                            // The first hour is taken from the entries that have just been loaded
                            pendingFirstHour = true;
                            showDay(currentDate);
                        }
                    } else {
                        // A non-ok status shows the server's messages text and hides the day
                        // header; the caches and the fragment are left as they were.
                        noRecordText.setText(jsonObject.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        dayHeader.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base handler runs first; when isRetrying() then reports true, the dialog and
                // the views are left untouched.
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();

                noRecordText.setText(context.getResources().getString(R.string.server_error));
                noRecordText.setVisibility(View.VISIBLE);
            }
        };

        // The previous-day arrow calls showPreviousDay, which moves the title one day back and shows
        // that day.
        dayBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousDay();
            }
        });

        // The next-day arrow calls showNextDay, which moves the title one day forward and shows
        // that day.
        dayAfter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextDay();
            }
        });

        // Without a network, the no-connection image replaces the schedule and no request is made.
        if (CommonUtils.isNetworkAvailable(context)) {
            loadSchedule(studentId, this.initialDate);
        } else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordText.setVisibility(View.VISIBLE);
            dayHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // With a timetablechangeDate extra, LauncherActivity is started before finishing,
                // so up leads there; otherwise the activity just finishes.
                if (intent.hasExtra("timetablechangeDate")) {
                    startActivity(new Intent(this, LauncherActivity.class));
                    finish();
                } else {
                    finish();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the up button: with a timetablechangeDate extra, LauncherActivity is
        // started first.
        if (intent.hasExtra("timetablechangeDate")) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * Builds and shows the day for a server-format date, or requests that date when it is not
     * cached. Breaks are added without touching the first hour; the first class or event seen
     * while pendingFirstHour is true sets firstEventHour. A day with no events uses 7 as the first
     * hour. Any exception, including a time without a colon, is caught at the bottom and the
     * fragment is not replaced.
     */
    private void showDay(String date) {
        try {
            events = new ArrayList<>();
            // Recorded before the cache check so that, if a request is needed, the reply handler
            // shows this same date.
            currentDate = date;
            if (eventsByDate.containsKey(date)) {
                calendar.setTime(serverDateFormat.parse(date));
                noRecordText.setVisibility(View.GONE);
                dayHeader.setVisibility(View.VISIBLE);
                JSONArray dateInfo = dateInfoByDate.get(date);
                JSONArray dayEvents = this.eventsByDate.get(date);
                if (dayEvents.length() > 0) {
                    for (int i = 0; i < dayEvents.length(); i++) {
                        JSONObject jsonObject = dayEvents.getJSONObject(i);

                        if (jsonObject.getString("type").equalsIgnoreCase("break")) {
                            // Times are trimmed and split at the first colon, so " 09:45 " gives
                            // hour 9 and minute 45; a time with no colon makes substring throw.
                            int starttime_hour = Integer.parseInt(jsonObject.getString("start_time").trim().substring(0, jsonObject.getString("start_time").trim().indexOf(":")));
                            int endtime_hour = Integer.parseInt(jsonObject.getString("end_time").trim().substring(0, jsonObject.getString("end_time").trim().indexOf(":")));
                            int starttime_minutes = Integer.parseInt(jsonObject.getString("start_time").trim().substring(jsonObject.getString("start_time").trim().indexOf(":") + 1));
                            int endtime_minutes = Integer.parseInt(jsonObject.getString("end_time").trim().substring(jsonObject.getString("end_time").trim().indexOf(":") + 1));

                            //break types
                            addBreakEntry(jsonObject.getString("id"), jsonObject.getString("start_time"), jsonObject.getString("end_time"), this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), starttime_hour, starttime_minutes, endtime_hour, endtime_minutes, jsonObject.getString("standard"), jsonObject.getString("division"));

                        } else if (jsonObject.getString("type").equalsIgnoreCase("event")) {
                            int starttime_hour = Integer.parseInt(jsonObject.getString("start_time").trim().substring(0, jsonObject.getString("start_time").trim().indexOf(":")));
                            int endtime_hour = Integer.parseInt(jsonObject.getString("end_time").trim().substring(0, jsonObject.getString("end_time").trim().indexOf(":")));
                            int starttime_minutes = Integer.parseInt(jsonObject.getString("start_time").trim().substring(jsonObject.getString("start_time").trim().indexOf(":") + 1));
                            int endtime_minutes = Integer.parseInt(jsonObject.getString("end_time").trim().substring(jsonObject.getString("end_time").trim().indexOf(":") + 1));

                            // Only the first class or event after pendingFirstHour was set fixes
                            // the hour; entries are read in array order, so a later entry that
                            // starts earlier does not change it.
                            if (pendingFirstHour) {
                                pendingFirstHour = false;
                                firstEventHour = starttime_hour;
                            }

                            // event types
                            addEventEntry(EventTypes.typeTwo, jsonObject.getString("event_name"), jsonObject.getString("topic"), jsonObject.getString("start_time"), jsonObject.getString("end_time"), jsonObject.getString("first_name"), this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), starttime_hour, starttime_minutes, endtime_hour, endtime_minutes, "", new LinkedHashMap<String, String>(), jsonObject.getString("standard"), jsonObject.getString("division"), jsonObject.getString("classroom"));
                        } else {
                            int starttime_hour = Integer.parseInt(jsonObject.getString("start_time").trim().substring(0, jsonObject.getString("start_time").trim().indexOf(":")));
                            int endtime_hour = Integer.parseInt(jsonObject.getString("end_time").trim().substring(0, jsonObject.getString("end_time").trim().indexOf(":")));
                            int starttime_minutes = Integer.parseInt(jsonObject.getString("start_time").trim().substring(jsonObject.getString("start_time").trim().indexOf(":") + 1));
                            int endtime_minutes = Integer.parseInt(jsonObject.getString("end_time").trim().substring(jsonObject.getString("end_time").trim().indexOf(":") + 1));

                            if (pendingFirstHour) {
                                pendingFirstHour = false;
                                firstEventHour = starttime_hour;
                            }

                            // Classes use the loop index i as the entry id, take subject as the
                            // title and keep their default_note and other_details; events instead
                            // get EventTypes.typeTwo, an empty note and an empty map.
                            String defaultNote = jsonObject.getString("default_note");
                            LinkedHashMap<String, String> otherDetails = new LinkedHashMap<>();
                            // other_details is read as a string first, so an empty string skips
                            // it; otherwise it must be a JSON object, and its keys are copied into
                            // the LinkedHashMap in the order keys() returns them.
                            if (!jsonObject.getString("other_details").isEmpty()) {
                                JSONObject otherDetailsObject = jsonObject.getJSONObject("other_details");
                                if (otherDetailsObject.length() != 0) {
                                    Iterator<String> keys = otherDetailsObject.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        String value = otherDetailsObject.getString(key);
                                        otherDetails.put(key, value);
                                    }
                                }
                            }

                            // class types
                            addEventEntry(i, jsonObject.getString("subject"), jsonObject.getString("topic"), jsonObject.getString("start_time"), jsonObject.getString("end_time"), jsonObject.getString("first_name"), this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), starttime_hour, starttime_minutes, endtime_hour, endtime_minutes, defaultNote, otherDetails, jsonObject.getString("standard"), jsonObject.getString("division"), jsonObject.getString("classroom"));
                        }
                    }
                    // The dateinfo names form the caption: a single name is used as it is, while
                    // several names give the first followed by each of the others in brackets, so
                    // A, B, C becomes "A ( B ) ( C )"; an empty array gives an empty caption.
                    String info = "";
                    if (dateInfo.length() > 0) {
                        for (int i = 0; i < dateInfo.length(); i++) {
                            JSONObject jsonObject = dateInfo.getJSONObject(i);
                            if (dateInfo.length() > 1) {
                                if (i == 0) {
                                    info = jsonObject.getString("name");
                                } else {
                                    info += " ( " + jsonObject.getString("name") + " )";
                                }
                            } else {
                                info = jsonObject.getString("name");
                            }
                        }
                        showWeekFragment(events, firstEventHour, info);
                    } else {
                        showWeekFragment(events, firstEventHour, "");
                    }
                } else {
                    // With no events, the same caption is built and 7 is passed as the first hour.
                    String info = "";
                    if (dateInfo.length() > 0) {
                        for (int i = 0; i < dateInfo.length(); i++) {
                            JSONObject jsonObject = dateInfo.getJSONObject(i);
                            if (dateInfo.length() > 1) {
                                if (i == 0) {
                                    info = jsonObject.getString("name");
                                } else {
                                    info += " ( " + jsonObject.getString("name") + " )";
                                }
                            } else {
                                info = jsonObject.getString("name");
                            }
                        }
                        showWeekFragment(events, 7, info);
                    } else {
                        showWeekFragment(events, 7, "");
                    }
                }
            } else {
                // An uncached date is fetched; the reply handler caches it and calls
                // showDay(currentDate) again.
                if (CommonUtils.isNetworkAvailable(context)) {
                    loadSchedule(studentId, currentDate);
                } else {
                    noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                    noRecordText.setVisibility(View.VISIBLE);
                    dayHeader.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves forward one day: advanceDate rewrites the title, and parsing the title again
     * afterwards gives the new date, which is turned into server format and shown with a fresh
     * first hour.
     */
    public void showNextDay() {
        try {
            advanceDate(dateFormat.parse(dayTitle.getText().toString()));
            Date newDate = dateFormat.parse(dayTitle.getText().toString());
            pendingFirstHour = true;
            currentDate = formatServerDate(newDate);
            showDay(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of showNextDay that moves one day back through rewindDate.
     */
    public void showPreviousDay() {
        try {
            rewindDate(dateFormat.parse(dayTitle.getText().toString()));
            Date newDate = dateFormat.parse(dayTitle.getText().toString());
            pendingFirstHour = true;
            currentDate = formatServerDate(newDate);
            showDay(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // Moves the shown date one day forward
    private void advanceDate(Date currentDate) {
        // Calendar.add with DATE rolls over months and years, so the last day of a month moves to
        // the first day of the next.
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(currentDate);
        newDate.add(Calendar.DATE, 1);

        displayDate = dateFormat.format(newDate.getTime());
        dayTitle.setText(displayDate);
    }

    // Moves the shown date one day back
    private void rewindDate(Date currentDate) {
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(currentDate);
        newDate.add(Calendar.DATE, -1);

        displayDate = dateFormat.format(newDate.getTime());
        dayTitle.setText(displayDate);
    }

    /**
     * date.getTime() is a long; DateFormat.format(Object) accepts a Number as milliseconds, so
     * this formats the same instant as the Date itself would.
     */
    private String formatServerDate(Date date) {
        return serverDateFormat.format(date.getTime());
    }

    /**
     * Both from and to start from the current moment; hour, minute, day of month (from calendar),
     * month and year are set on both, so other fields such as seconds keep the current values.
     */
    private void addEventEntry(int id, String title, String topic, String startTime, String endTime,
                               String teacher, int year, int month, int hourOfDayStart, int minuteStart,
                               int hourOfDayEnd, int minuteEnd, String defaultNote,
                               LinkedHashMap<String, String> otherDetails,
                               String standard, String division, String classroom) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
        from.set(Calendar.MINUTE, minuteStart);
        from.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        from.set(Calendar.MONTH, month);
        from.set(Calendar.YEAR, year);

        Calendar to = Calendar.getInstance();
        to.set(Calendar.HOUR_OF_DAY, hourOfDayEnd);
        to.set(Calendar.MINUTE, minuteEnd);
        to.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        to.set(Calendar.MONTH, month);
        to.set(Calendar.YEAR, year);

        events.add(new EventTypes(id, title, topic, from, to, startTime, endTime, teacher, defaultNote, otherDetails, standard, division, classroom));
    }

    /**
     * Same time handling as addEventEntry, but builds a break entry from the string id with
     * EventTypes.typeOne.
     */
    private void addBreakEntry(String id, String startTime, String endTime, int year, int month,
                               int hourOfDayStart, int minuteStart,
                               int hourOfDayEnd, int minuteEnd, String standard,
                               String division) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
        from.set(Calendar.MINUTE, minuteStart);
        from.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        from.set(Calendar.MONTH, month);
        from.set(Calendar.YEAR, year);

        Calendar to = Calendar.getInstance();
        to.set(Calendar.HOUR_OF_DAY, hourOfDayEnd);
        to.set(Calendar.MINUTE, minuteEnd);
        to.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        to.set(Calendar.MONTH, month);
        to.set(Calendar.YEAR, year);

        events.add(new EventTypes(id, EventTypes.typeOne, from, to, startTime, endTime, standard, division));
    }

    /**
     * Each call replaces the fragment in weekFrameLayout with a new ScheduleViewFragment, so every
     * shown day rebuilds the view from the given list.
     */
    private void showWeekFragment(List<EventTypes> eventList, int firstHour, String info) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.weekFrameLayout, new ScheduleViewFragment(context, eventList, firstHour, info, "activity"))
                .commit();
    }

    /**
     * Shows loadingDialog, which responseCallback's handlers dismiss; the day sent here, plus any
     * other days the server returns, ends up in the caches.
     */
    private void loadSchedule(String userId, String lastDate) {
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchAppTimetable(userData.token, userId, lastDate).enqueue(responseCallback);
    }
}
