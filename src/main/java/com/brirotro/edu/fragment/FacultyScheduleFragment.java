/*
 * Shows a faculty member's timetable one day at a time and lets the user move between days, pick a
 * date, and add or edit entries. fetchSchedule asks the API for a date, and the callback stores
 * each returned day's "events" and "dateinfo" arrays in two maps keyed by date string. loadDay
 * then turns the cached arrays for one date into EventTypes items and hands them to a child
 * ScheduleViewFragment, or fetches the date if it is not cached yet. The arrows and the date
 * picker first update dayTitle and calendar, then call loadDay. Add and edit both open
 * AddScheduleActivity with request code 465, and a successful result triggers a refetch.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddScheduleActivity;
import com.brirotro.edu.activity.SuperActivity;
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

public class FacultyScheduleFragment extends BaseFragment {


    /**
     * Hour of the first non-break item on the shown day. It is captured only while
     * startHourPending is true and passed to the child view as its starting hour.
     */
    private int startHour;
    private Context context;
    private TextView dayTitle;
    /**
     * The day being shown. Its year, month and day are copied into every item's start and end
     * calendars, so it must be moved before loadDay builds items.
     */
    private Calendar calendar;
    /**
     * Rebuilt from empty on every loadDay call, so items from the previous day never carry over.
     */
    private List<EventTypes> scheduleItems;
    private String selectedDate;
    private FacultyScheduleFragment owner;
    private TextView noRecordView;
    private SimpleDateFormat displayDateFormat;
    private LinearLayout dayHeaderLayout;
    private FloatingActionButton addButton;
    /**
     * The presence of a key, even one mapped to an empty array, marks that date as already
     * fetched, so loadDay will not request it again.
     */
    private HashMap<String, JSONArray> eventsByDate;
    /**
     * Holds the same keys as eventsByDate and is filled from the same response. Its "name" entries
     * become the day's holiday text.
     */
    private HashMap<String, JSONArray> dateInfoByDate;
    private ApiCallback<ResponseBody> scheduleCallback;
    private SimpleDateFormat apiDateFormat;
    /**
     * Both hold dates in apiDateFormat. initialDate is the first day shown; currentDate is the
     * date most recently given to loadDay and stays empty until the first load.
     */
    private String initialDate = "",currentDate = "";
    /**
     * firstLoad decides which date the first successful response shows. startHourPending is set
     * back to true before each loadDay so that the new day's first non-break item resets
     * startHour.
     */
    private boolean firstLoad = true,startHourPending=true;
    /**
     * Optional fragment argument in apiDateFormat that replaces today as the first day shown.
     */
    private String timetableChangeDate = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the add button and openEditSchedule use 465. After a save, the shown date is
        // fetched again, and map entries for returned dates are overwritten by put.
        if (requestCode == 465 && resultCode == Activity.RESULT_OK) {
            fetchSchedule(TextUtils.isEmpty(currentDate) ? initialDate : currentDate);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is later cast to SuperActivity to set the toolbar title, and it is also
        // used for the network check and for toasts.
        context = getActivity();
        owner = this;
        // Prepares the service that fetchSchedule later obtains with getService.
        ApiClient.getInstance().createService();
        setHasOptionsMenu(true);
        calendar = Calendar.getInstance();
        // This format both writes dayTitle and parses it back. Navigation, add and edit all
        // recover the day from the title text, so the two uses must stay the same pattern and
        // locale.
        displayDateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
        apiDateFormat = CommonUtils.getIsoDateFormat();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_faculty_schedule, container, false);
        ((SuperActivity) context).setToolbarTitle(getString(R.string.timetable_title));
        loadAd(v.findViewById(R.id.adView), 15);

        noRecordView = (TextView) v.findViewById(R.id.noRecordTextView);
        dayHeaderLayout = (LinearLayout) v.findViewById(R.id.linear_for_day_header);

        dayTitle = (TextView) v.findViewById(R.id.day_title);
        ImageView previousDay = (ImageView) v.findViewById(R.id.previous_day);
        ImageView nextDay = (ImageView) v.findViewById(R.id.next_day);

        addButton = (FloatingActionButton) v.findViewById(R.id.fabAdd);
        // The add button only appears when the schedule canAdd flag equals 1.
        addButton.setVisibility(getLoggedUser().schedule.canAdd == 1 ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddScheduleActivity.class);
                try {
                    // The title has no time part, so the parsed value is midnight of the shown day
                    // in the default time zone. If parsing fails, the extra is left out and the
                    // activity still opens.
                    intent.putExtra("date", displayDateFormat.parse(dayTitle.getText().toString()).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                startActivityForResult(intent, 465);
            }
        });
        if(getArguments()!=null){
            timetableChangeDate = getArguments().getString("timetablechangeDate");
        }

        // When the argument is present, calendar is moved to it and the title is drawn from
        // calendar. If parsing fails, calendar stays at the current day.
        if (timetableChangeDate != null){
            initialDate = timetableChangeDate;
            try {
                Date date = apiDateFormat.parse(initialDate);
                calendar.setTime(date);

            } catch (Exception e) {
                e.printStackTrace();
            }

            dayTitle.setText(displayDateFormat.format(calendar.getTime()));
        }else {
            // Without the argument, the first day is the current day, and the cache key comes from
            // the same calendar as the title.
            initialDate = apiDateFormat.format(calendar.getTime());
            dayTitle.setText(displayDateFormat.format(calendar.getTime()));
        }


        dayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        try {
                            // DatePicker months are zero-based, which matches what
                            // GregorianCalendar expects. Replacing calendar also moves the year,
                            // month and day used for new items.
                            calendar = new GregorianCalendar(year, month, day);
                            selectedDate = displayDateFormat.format(calendar.getTime());
                            dayTitle.setText(selectedDate);
                            // The title is parsed back rather than the calendar being reused, so
                            // the key is derived in the same way as in showNextDay and
                            // showPreviousDay.
                            Date date = displayDateFormat.parse(dayTitle.getText().toString());
                            startHourPending = true;
                            currentDate = toApiDate(date);
                            loadDay(currentDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });

        eventsByDate = new HashMap<>();
        dateInfoByDate = new HashMap<>();

        // Created before the first fetch, because every request, including the ones from loadDay
        // and onActivityResult, reuses this single callback.
        scheduleCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The whole body is read as one string and parsed as JSON. Any null body,
                    // missing key or bad JSON falls through to the parsing toast.
                    String res = response.body().string();
                    JSONObject jObj = new JSONObject(res);

                    if (jObj.getString("status").equalsIgnoreCase("ok")) {
                        // Broadcast intent to Update Main Dashboard
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 5));
                        // One response may contain several days, and every one is cached. A day
                        // missing "events" or "dateinfo" throws, while the days stored before it
                        // stay in the maps.
                        JSONArray data = jObj.getJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject day = data.getJSONObject(i);
                            eventsByDate.put(day.getString("date"), day.getJSONArray("events"));
                            dateInfoByDate.put(day.getString("date"), day.getJSONArray("dateinfo"));
                        }

                        // The first response shows initialDate. Later responses show currentDate
                        // again, which loadDay set to the requested date before it fetched.
                        if (firstLoad) {
                            firstLoad = false;
                            startHourPending=true;
                            loadDay(initialDate);
                        } else {
                            startHourPending=true;

                            loadDay(currentDate);
                        }
                    } else {
                        // A status other than "ok" shows the server's "messages" text and hides
                        // the day header, so the arrows and title are not visible.
                        noRecordView.setText(jObj.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                        dayHeaderLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While ApiCallback is retrying, the dialog stays up and the error text waits
                // until the retries give up.
                if (isRetrying())
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                noRecordView.setText(context.getResources().getString(R.string.server_error));
                noRecordView.setVisibility(View.VISIBLE);
            }
        };

        // The first request is sent only when a network is available. Otherwise the no-connection
        // image is shown and the header is hidden.
        if (CommonUtils.isNetworkAvailable(context))
            fetchSchedule(initialDate);
        else {
            noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordView.setVisibility(View.VISIBLE);
            dayHeaderLayout.setVisibility(View.GONE);
        }

        View.OnClickListener onClickPreviosDay = new View.OnClickListener() {
            @Override
            public void onClick(View view) { showPreviousDay(); }
        };

        View.OnClickListener onClickNextDay = new View.OnClickListener() {
            @Override
            public void onClick(View view) { showNextDay(); }
        };

        previousDay.setOnClickListener(onClickPreviosDay);
        nextDay.setOnClickListener(onClickNextDay);
        return v;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog through CommonUtils before the fragment is torn down, since a
        // response may arrive after the view is gone.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.timetable_title));
    }

    /**
     * Builds and shows the timetable for one date from the cache. On a cache miss it fetches the
     * date, or shows the offline state when there is no network. Any exception, such as a
     * malformed time or missing key, is only printed, so that day is left undrawn and the previous
     * child view stays.
     */
    private void loadDay(String date) {
        try {
            JSONArray scheduleList;
            scheduleItems = new ArrayList<>();
            currentDate = date;

            if (eventsByDate.containsKey(date)) {
                noRecordView.setVisibility(View.GONE);
                dayHeaderLayout.setVisibility(View.VISIBLE);
                JSONArray dateInfos = dateInfoByDate.get(date);
                scheduleList = eventsByDate.get(date);
                // These locals shadow the startHour field, so the field is written only through
                // this.startHour.
                int startHour = 0, endHour = 0, startMinute = 0, endMinute = 0;

                if (scheduleList.length() > 0) {
                    for (int i = 0; i < scheduleList.length(); i++) {
                        JSONObject day = scheduleList.getJSONObject(i);

                        if (day.getString("type").equalsIgnoreCase("break")) {

                            // Times are split at the first colon. For example, " 9:05 " trims to
                            // "9:05", which gives hour 9 and minute 5. The text after the colon
                            // must be a bare integer, otherwise parseInt throws and the whole day
                            // is abandoned.
                            startHour = Integer.parseInt(day.getString("start_time").trim().substring(0, day.getString("start_time").trim().indexOf(":")));
                            endHour = Integer.parseInt(day.getString("end_time").trim().substring(0, day.getString("end_time").trim().indexOf(":")));
                            startMinute = Integer.parseInt(day.getString("start_time").trim().substring(day.getString("start_time").trim().indexOf(":") + 1));
                            endMinute = Integer.parseInt(day.getString("end_time").trim().substring(day.getString("end_time").trim().indexOf(":") + 1));

                            // Breaks never set startHour, so on a day that opens with a break the
                            // view starts at the first lesson or event instead.
                            addBreakItem(day.getString("id"), day.getString("topic"), day.getString("start_time"), day.getString("end_time"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startHour, startMinute, endHour, endMinute, day.getString("standard"), day.getString("division"));
                        } else if(day.getString("type").equalsIgnoreCase("event")){

                            startHour = Integer.parseInt(day.getString("start_time").trim().substring(0, day.getString("start_time").trim().indexOf(":")));
                            endHour = Integer.parseInt(day.getString("end_time").trim().substring(0, day.getString("end_time").trim().indexOf(":")));
                            startMinute = Integer.parseInt(day.getString("start_time").trim().substring(day.getString("start_time").trim().indexOf(":") + 1));
                            endMinute = Integer.parseInt(day.getString("end_time").trim().substring(day.getString("end_time").trim().indexOf(":") + 1));
                            // Only the first non-break item in server order sets the field. The
                            // list is not sorted, so an earlier lesson placed later in the array
                            // is not taken into account.
                            if(startHourPending){
                                startHourPending = false;
                                this.startHour = startHour;
                            }

                            // Events are tagged with EventTypes.typeTwo and show "first_name" as
                            // the faculty title. They carry no default note and an empty details
                            // map.
                            addScheduleItem(EventTypes.typeTwo, day.getString("id"), day.getString("event_name"),
                                    day.getString("topic"), day.getString("start_time"), day.getString("end_time"), day.getString("first_name"),
                                    day.getString("standard"), day.getString("division"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startHour, startMinute, endHour, endMinute, "",new LinkedHashMap<String, String>(),day.getInt("staff_id"),day.getInt("subject_id"), day.getString("classroom"));
                        }
                        else {

                            startHour = Integer.parseInt(day.getString("start_time").trim().substring(0, day.getString("start_time").trim().indexOf(":")));
                            endHour = Integer.parseInt(day.getString("end_time").trim().substring(0, day.getString("end_time").trim().indexOf(":")));
                            startMinute = Integer.parseInt(day.getString("start_time").trim().substring(day.getString("start_time").trim().indexOf(":") + 1));
                            endMinute = Integer.parseInt(day.getString("end_time").trim().substring(day.getString("end_time").trim().indexOf(":") + 1));


                            if(startHourPending){
                                startHourPending = false;
                                this.startHour = startHour;
                            }

                            // "other_details" is first read as a string, and an empty string skips
                            // parsing. A nested object comes back as its JSON text, for example
                            // "{}", which is not empty. The length check then skips an empty
                            // object.
                            String defaultNote = day.getString("default_note");
                            LinkedHashMap<String, String> otherDetails = new LinkedHashMap<>();
                            if (!day.getString("other_details").isEmpty()){
                                JSONObject jsonObject = day.getJSONObject("other_details");
                                if (jsonObject.length() != 0){
                                    Iterator<String> keys = jsonObject.keys();
                                    while (keys.hasNext()){
                                        String key = keys.next();
                                        otherDetails.put(key, jsonObject.getString(key));
                                    }
                                }
                            }
                            // Lessons take the loop index as their number. The faculty title is
                            // built from standard and division, so standard 7 with division B
                            // becomes "[7-B]".
                            addScheduleItem(i, day.getString("id"), day.getString("subject"),
                                    day.getString("topic"), day.getString("start_time"), day.getString("end_time"), "[" + day.getString("standard") + "-" + day.getString("division") + "]", day.getString("standard"), day.getString("division"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), startHour, startMinute, endHour, endMinute, defaultNote,otherDetails,day.getInt("staff_id"),day.getInt("subject_id"), day.getString("classroom"));
                        }
                    }

                    // Date-info names are joined with the first one bare and each later one in
                    // parentheses. For example, names A, B and C give "A ( B ) ( C )", while a
                    // single name is used unchanged.
                    if (dateInfos.length() > 0) {
                        String dateInfo="";
                        for (int j = 0; j < dateInfos.length(); j++) {
                            JSONObject day = dateInfos.getJSONObject(j);
                            if (dateInfos.length() > 1) {
                                if (j == 0) {
                                    dateInfo = day.getString("name");
                                } else {
                                    dateInfo += " ( " + day.getString("name") + " )";
                                }
                            } else {
                                dateInfo = day.getString("name");
                            }
                        }
                        // If every item was a break, startHourPending stays true and the field
                        // keeps the value it had from an earlier day.
                        showWeekFragment(scheduleItems, this.startHour, dateInfo);
                    } else {
                        showWeekFragment(scheduleItems, this.startHour, "");
                    }
                } else {//when no schedule is available for loged faculty
                    String dateInfo="";

                    if (dateInfos.length() > 0) {
                        for (int j = 0; j < dateInfos.length(); j++) {
                            JSONObject day = dateInfos.getJSONObject(j);
                            if (dateInfos.length() > 1) {
                                if (j == 0) {
                                    dateInfo = day.getString("name");
                                } else {
                                    dateInfo += " ( " + day.getString("name") + " )";
                                }
                            } else {
                                dateInfo = day.getString("name");
                            }
                        }
                        showWeekFragment(scheduleItems, 7, dateInfo);
                    } else {
                        showWeekFragment(scheduleItems, 7, "");
                    }
                }
            } else {
                // The date is not cached yet. Because currentDate already holds it, the callback
                // will call loadDay for this date once the response arrives.
                if (CommonUtils.isNetworkAvailable(context)) {
                    fetchSchedule(date);
                } else {
                    noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                    noRecordView.setVisibility(View.VISIBLE);
                    dayHeaderLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setNextDay writes the following day into the title, and that title is parsed again so
     * calendar and the cache key match what is displayed. Month and year rollover are handled by
     * Calendar.add.
     */
    public void showNextDay() {
        try {
            setNextDay(displayDateFormat.parse(dayTitle.getText().toString()));
            Date date = displayDateFormat.parse(dayTitle.getText().toString());
            calendar.setTime(date);
            startHourPending = true;
            loadDay(toApiDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showNextDay, going one day back.
     */
    public void showPreviousDay() {
        try {
            setPreviousDay(displayDateFormat.parse(dayTitle.getText().toString()));
            Date date = displayDateFormat.parse(dayTitle.getText().toString());
            calendar.setTime(date);
            startHourPending = true;
            loadDay(toApiDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog that scheduleCallback dismisses, then queues the request with the session
     * token and the date.
     */
    private void fetchSchedule(String date) {
        progressDialog.show();
        ApiClient.getInstance().getService().fetchStaffTimetableByDate(userSession.token, date).enqueue(scheduleCallback);
    }

    /**
     * Uses a separate Calendar only for the arithmetic and leaves the calendar field untouched, so
     * callers must sync it from the title afterwards.
     */
    private void setPreviousDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, -1);
        selectedDate = displayDateFormat.format(cal.getTime());
        dayTitle.setText(selectedDate);
    }

    private void setNextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        selectedDate = displayDateFormat.format(cal.getTime());
        dayTitle.setText(selectedDate);
    }

    /**
     * Formats a date in the API pattern, which is also the key format of both maps.
     */
    private String toApiDate(Date date) {
        return apiDateFormat.format(date.getTime());
    }

    /**
     * Wraps one lesson or event as an EventTypes item and appends it to scheduleItems. Callers
     * pass year and month from calendar, and the day of month is read from calendar directly, so
     * the item's times fall on the shown day.
     */
    private void addScheduleItem(int no, String Scheduleid, String subject, String topic, String start_time, String end_time, String facultyTitle, String standard, String division, int year, int month, int startHour, int startMinute, int endHour, int endMinute,String defaultNote,LinkedHashMap<String,String> otherDetails,int facultyID,int subjectID, String classRoom) {
        // Both calendars start from the current moment, and only hour, minute, day, month and year
        // are overwritten. Any other field keeps the current value.
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, startHour);
        startCal.set(Calendar.MINUTE, startMinute);
        startCal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.MONTH, month);
        startCal.set(Calendar.YEAR, year);
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, endHour);
        endCal.set(Calendar.MINUTE, endMinute);
        endCal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.MONTH, month);
        endCal.set(Calendar.YEAR, year);
        EventTypes eventTypes = new EventTypes(no, Scheduleid, subject, topic, startCal, endCal, start_time, end_time, facultyTitle, standard, division,defaultNote,otherDetails,facultyID,subjectID,classRoom);
        scheduleItems.add(eventTypes);
    }

    /**
     * Builds a break item of type EventTypes.typeOne in the same way as addScheduleItem. It has no
     * subject, teacher, note or room, only the time range, standard and division.
     */
    private void addBreakItem(String id, String topic, String start_time, String end_time, int year, int month, int startHour, int startMinute, int endHour, int endMinute, String standard, String division) {
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, startHour);
        startCal.set(Calendar.MINUTE, startMinute);
        startCal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        startCal.set(Calendar.MONTH, month);
        startCal.set(Calendar.YEAR, year);
        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, endHour);
        endCal.set(Calendar.MINUTE, endMinute);
        endCal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.MONTH, month);
        endCal.set(Calendar.YEAR, year);
        EventTypes eventTypes = new EventTypes(id,EventTypes.typeOne, startCal, endCal, start_time, end_time, standard, division);
        scheduleItems.add(eventTypes);
    }

    /**
     * Replaces the child view in weekFrameLayout on every load. It passes the items, the start
     * hour, the holiday text, the current title and this fragment as owner.
     */
    private void showWeekFragment(List<EventTypes> scheduleItems, int startTimeInt, String holidayName) {
        getChildFragmentManager().beginTransaction().replace(R.id.weekFrameLayout, new ScheduleViewFragment(context, scheduleItems, startTimeInt, "fragment", holidayName, dayTitle.getText().toString(), owner)).commit();
    }

    /**
     * Opens AddScheduleActivity pre-filled from an existing item, using the same request code 465,
     * so a successful save refetches the shown date.
     */
    public void openEditSchedule(EventTypes eventTypes) {
        Intent intent = new Intent(getActivity(), AddScheduleActivity.class);
        intent.putExtra("selectedStandard", eventTypes.getStandard());
        intent.putExtra("selectedDivision", eventTypes.getDivision());
        intent.putExtra("scheduleID", eventTypes.getScheduleId());

        try {
            // As with the add button, the date is midnight of the displayed title, and a parse
            // failure just leaves the extra out.
            intent.putExtra("date",displayDateFormat.parse(dayTitle.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The item's start and end calendars already carry the shown day's date, so these
        // millisecond values include both the date and the time of day.
        intent.putExtra("startTimeMillis", eventTypes.getStartTime().getTimeInMillis());
        intent.putExtra("endTimeMillis", eventTypes.getEndTime().getTimeInMillis());
        intent.putExtra("facultyID", eventTypes.getFacultyId());
        // The name always comes from the logged-in session and not from the item, while the
        // faculty ID comes from the item.
        intent.putExtra("facultyName", userSession.displayName);
        intent.putExtra("subjectID", eventTypes.getSubjectId());
        intent.putExtra("subjectName", eventTypes.getSubject());
        intent.putExtra("eventType", eventTypes.getId());
        intent.putExtra("classRoom", eventTypes.getRoom());

        startActivityForResult(intent, 465);
    }
}
