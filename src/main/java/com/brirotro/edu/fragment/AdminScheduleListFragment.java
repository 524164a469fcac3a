/*
 * Shows an admin's timetable for one day and one standard-and-division pair, and lets the admin
 * move between days, add entries and open existing ones for editing. Opening the view fetches the
 * standards into the first spinner. Picking a standard fetches its divisions, and picking a
 * division clears the cached days and fetches events for the opening date. Each events response is
 * cached per date in two maps, and loadDay turns one cached day into EventTypes items that a child
 * ScheduleViewFragment draws. The day arrows, the date picker and the editor's return all lead
 * back to loadDay or fetchEvents, which share calendar, selectedDate, needsStartHour and
 * startHour.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddScheduleActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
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
 * progressDialog, userSession, getStringPref, getLoggedUser and loadAd are used here without being
 * declared, so they come from BaseFragment.
 */
public class AdminScheduleListFragment extends BaseFragment {

    /**
     * The pattern "dd MMM, EEEE yyyy" in the default locale is used both to write the day title
     * and to read it back. The title text is the date that showNextDay, showPreviousDay, the add
     * button and openScheduleEditor start from.
     */
    private SimpleDateFormat displayDateFormat;
    private TextView dayTitleView;

    private Context context;

    /**
     * Dates sent to the server and the keys of eventsByDate use this format. A cached day is found
     * only when the response's "date" string equals formatDate's output exactly.
     */
    private SimpleDateFormat apiDateFormat;

    /**
     * Each callback is built once in onCreateView and is reused by every request of its kind.
     */
    private ApiCallback<ResponseBody> standardsCallback;
    private ApiCallback<ResponseBody> divisionsCallback;
    private CustomSpinner standardSpinner, divisionSpinner;
    /**
     * Index 0 of each list always holds the placeholder label read from getStringPref, and real
     * names start at index 1. Every branch that rebuilds a list adds the label first, and
     * onActivityResult relies on this by treating position 0 as nothing chosen.
     */
    private ArrayList<String> standardList;
    private ArrayList<String> divisionList;
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    /**
     * Set from the spinners' current items. They are sent with every timetable request and handed
     * to the child schedule view.
     */
    private String selectedStandard, selectedDivision;

    private ApiCallback<ResponseBody> eventsCallback;
    /**
     * Both maps are keyed by the API date string and are filled in the same loop, one pair of
     * entries per date in a response. Any date found in eventsByDate therefore has a
     * dateInfoByDate entry from the same response. Entries build up across requests, and only
     * eventsByDate is cleared when the division changes.
     */
    private HashMap<String, JSONArray> eventsByDate,dateInfoByDate;
    /**
     * Holds the day being shown. It is replaced on every date pick or day shift, and loadDay and
     * the add*Entry methods read its year, month and day of month to place each item.
     */
    private Calendar calendar;
    /**
     * A new list is created on each loadDay call and handed whole to the child view.
     */
    private List<EventTypes> scheduleItems;
    /**
     * While true, the next event or lecture parsed by loadDay stores its start hour in startHour
     * and clears the flag. Every path that calls loadDay sets it to true first, so startHour
     * becomes the hour of the first non-break entry in array order.
     */
    private boolean needsStartHour = true;
    /**
     * initialDate is the opening day in API format, taken from the argument or from today.
     * selectedDate is the date of the last loadDay call and stays empty until the first one.
     */
    private String initialDate = "", selectedDate = "";
    /**
     * The first successful events response loads initialDate, and every later one loads
     * selectedDate.
     */
    private boolean initialLoad = true;
    private TextView noRecordTextView;
    private LinearLayout dayHeaderLayout;
    private AdminScheduleListFragment self;
    private FloatingActionButton addButton;
    private String selectedDateText;
    private int startHour;
    /**
     * Optional argument "timetablechangeDate", read in API format. When present, it replaces today
     * as the opening day.
     */
    private String timetableChangeDate=null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 465 is the request code used by both the add button and openScheduleEditor, so a
        // successful add or edit comes back here.
        if (requestCode == 465) {
            if (resultCode == Activity.RESULT_OK) {
                // The timetable is fetched again only when neither spinner sits on its placeholder
                // at index 0. The request uses selectedDate, or initialDate if no day has been
                // loaded yet.
                if (standardSpinner.getSelectedItemPosition() != 0 && divisionSpinner.getSelectedItemPosition() != 0)
                    fetchEvents(TextUtils.isEmpty(selectedDate) ? initialDate : selectedDate);

            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is kept as the context for the whole fragment. onResume later casts it
        // to SuperActivity.
        context = getActivity();
        self = this;
        // createService runs before any getService call made later in onCreateView.
        ApiClient.getInstance().createService();
        setHasOptionsMenu(true);

        // Starts at now. onCreateView may move it to the argument date.
        calendar = Calendar.getInstance();
        displayDateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
        apiDateFormat = CommonUtils.getIsoDateFormat();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_schedule, container, false);

        loadAd(view.findViewById(R.id.adView),15);

        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        // The message view stays visible, showing a prompt, an error or the no-connection image,
        // until loadDay finds a cached day and hides it.
        noRecordTextView.setVisibility(View.VISIBLE);

        dayHeaderLayout = (LinearLayout) view.findViewById(R.id.linear_for_day_header);
        dayTitleView = (TextView) view.findViewById(R.id.day_title);
        ImageView previousDayButton = (ImageView) view.findViewById(R.id.previous_day);
        ImageView nextDayButton = (ImageView) view.findViewById(R.id.next_day);

        standardSpinner = (CustomSpinner) view.findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) view.findViewById(R.id.division_select_spinner);
        addButton = (FloatingActionButton) view.findViewById(R.id.fabAdd);

        // The add button is shown only when the schedule add right is exactly 1.
        addButton.setVisibility(getLoggedUser().schedule.canAdd == 1 ? View.VISIBLE : View.GONE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The extras carry spinner positions, which include the placeholder at 0, and not
                // the names. The lists travel as JSON arrays.
                Intent addScheduleIntent = new Intent(getActivity(), AddScheduleActivity.class);
                addScheduleIntent.putExtra("selectedStandard",standardSpinner.getSelectedItemPosition());
                addScheduleIntent.putExtra("selectedDivision",divisionSpinner.getSelectedItemPosition());
                addScheduleIntent.putExtra("standardList",new com.google.gson.Gson().toJson(standardList));
                addScheduleIntent.putExtra("divisionList",new com.google.gson.Gson().toJson(divisionList));
                try {
                    // The title is parsed back into milliseconds. If parsing fails, the activity
                    // still starts, just without the "date" extra.
                    addScheduleIntent.putExtra("date",displayDateFormat.parse(dayTitleView.getText().toString()).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                startActivityForResult(addScheduleIntent, 465);
            }
        });

        standardList = new ArrayList<>();
        divisionList = new ArrayList<>();
        // Both lists were just created, so each starts holding only its placeholder label.
        if (standardList.isEmpty()) {
            standardList.add(getStringPref("standard"));
        }
        if (divisionList.isEmpty()) {
            divisionList.add(getStringPref("division"));
        }

        // The body is expected to be a JSON array of standard names, and each element's toString
        // becomes one spinner entry after the placeholder. Any exception, including a null body or
        // a body that is not an array, shows the parsing toast and leaves the list unchanged.
        standardsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONArray jsonArray = new JSONArray(responseString);
                    // Comparing the array's text with "[]" is the test for an array with no
                    // elements.
                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        standardList.clear();
                        CommonUtils.showMessage(context, getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        noRecordTextView.setText(getStringPref("standard") + "s not available");
                        standardList.add(getStringPref("standard"));
                        // By the time the response arrives, onCreateView has returned and
                        // standardAdapter has been assigned below. Setting it again makes the
                        // spinner show the changed list.
                        standardSpinner.setAdapter(standardAdapter);
                        // With no standards the spinner is locked on its placeholder, so no
                        // division request can follow.
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standardList.clear();
                        standardList.add(getStringPref("standard"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Elements are copied in server order. For example, a body of
                            // ["1","2"] gives the list [label, "1", "2"].
                            standardList.add(jsonArray.get(i).toString());

                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // A call being retried stops here without changing the screen.
                if (isRetrying()) return;
                noRecordTextView.setText(context.getResources().getString(R.string.server_error));

                noRecordTextView.setVisibility(View.VISIBLE);
            }
        };

        // Mirrors standardsCallback for the divisions of one standard. For an empty array it names
        // both labels in the message and locks the division spinner.
        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONArray jsonArray = new JSONArray(responseString);
                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        divisionList.clear();
                        CommonUtils.showMessage(context, getStringPref("division") + " not available for this " + getStringPref("standard") ,Toast.LENGTH_LONG);
                        divisionList.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionList.clear();
                        divisionList.add(getStringPref("division"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            divisionList.add(jsonArray.get(i).toString());

                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        };

        // Without a network, nothing is requested and the spinners keep only their placeholders,
        // so no selection can trigger a fetch.
        if (CommonUtils.isNetworkAvailable(context)) {
            noRecordTextView.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
            fetchStandards();
        } else {
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordTextView.setVisibility(View.VISIBLE);
        }
        standardAdapter = new SpinnerListAdapter(context, standardList);
        divisionAdapter = new SpinnerListAdapter(context, divisionList);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        // Choosing the placeholder fetches nothing. The check compares against the label while
        // ignoring case, so a real name equal to the label is treated as the placeholder as well.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedStandard = standardSpinner.getSelectedItem().toString();
                if (CommonUtils.isNetworkAvailable(context)) {
                    if (!selectedStandard.equalsIgnoreCase(getStringPref("standard")))
                        fetchDivisions(standardSpinner.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A real division triggers a fresh timetable load. The cache is cleared first so that days
        // fetched for an earlier standard or division are requested again.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedDivision = divisionSpinner.getSelectedItem().toString();
                if (!selectedDivision.equalsIgnoreCase(getStringPref("division")))
                    if (CommonUtils.isNetworkAvailable(context)) {
                        if (CommonUtils.isNetworkAvailable(context)) {
                            eventsByDate.clear();
                            // The request always uses the opening date. If the first load has
                            // already happened, the response shows selectedDate, which loadDay
                            // fetches separately when the response lacks it.
                            fetchEvents(initialDate);
                        } else {
                            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                            noRecordTextView.setVisibility(View.VISIBLE);
                            dayHeaderLayout.setVisibility(View.GONE);
                        }

                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (getArguments() != null)
        {
            timetableChangeDate=getArguments().getString("timetablechangeDate");
        }

        if(timetableChangeDate!=null)
        {
            // The argument is used as given for the first request. calendar moves to it only if it
            // parses in API format, and the title is written from calendar either way.
            initialDate=timetableChangeDate;

            try {
                Date date = apiDateFormat.parse(initialDate);
                calendar.setTime(date);
            }catch (Exception e){
                e.printStackTrace();
            }
            dayTitleView.setText(displayDateFormat.format(calendar.getTime()));

        }
        else {
            // Today in API format becomes the first date requested.
            initialDate = apiDateFormat.format(calendar.getTime());
            dayTitleView.setText(displayDateFormat.format(calendar.getTime()));
        }
        dayTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // The picker opens on calendar's current day. Calendar months start at 0, which
                // matches the month DatePickerDialog expects and returns.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        try {
                            // A new GregorianCalendar starts at midnight of the picked day.
                            // loadDay then reads its day of month for every item.
                            calendar = new GregorianCalendar(year, month, dayOfMonth);


                            selectedDateText = displayDateFormat.format(calendar.getTime());
                            dayTitleView.setText(selectedDateText);
                            // The title is parsed back and reformatted, so the date passed to
                            // loadDay is exactly what the title shows, in API format.
                            Date dateTime = displayDateFormat.parse(dayTitleView.getText().toString());
                            needsStartHour = true;
                            selectedDate = formatDate(dateTime);

                            loadDay(selectedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });


        eventsByDate = new HashMap<>();
        dateInfoByDate = new HashMap<>();
        // The body is a JSON object. Its "status" decides between filling the cache and showing
        // the server's "messages" text. Each element of "data" needs "date", "events" and
        // "dateinfo". A missing key throws, leaving the dates read so far cached and showing the
        // parsing toast.
        eventsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    String rawMessage = response.body().string();
                    JSONObject json = new JSONObject(rawMessage);

                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        // Sent once for every response whose status is "ok", before the data is
                        // read.
                        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 5));

                        JSONArray listData = json.getJSONArray("data");
                        for (int i = 0; i < listData.length(); i++) {
                            JSONObject dateInfoObject = listData.getJSONObject(i);
                            eventsByDate.put(dateInfoObject.getString("date"), dateInfoObject.getJSONArray("events"));
                            dateInfoByDate.put(dateInfoObject.getString("date"), dateInfoObject.getJSONArray("dateinfo"));


                        }
                        // After the cache is filled, the day to show is chosen. That is
                        // initialDate only for the first response, and otherwise selectedDate,
                        // which loadDay set before it requested this data.
                        if (initialLoad) {
                            initialLoad = false;
                            needsStartHour = true;
                            loadDay(initialDate);
                        } else {
                            needsStartHour = true;
                            loadDay(selectedDate);
                        }
                    } else {
                        noRecordTextView.setText(json.getString("messages"));
                        noRecordTextView.setVisibility(View.VISIBLE);

                        // Hiding the day header also hides the day arrows and the title.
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
                // As in the other callbacks, a call that is being retried returns here, leaving
                // the dialog and the screen untouched.
                if (isRetrying()) return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                noRecordTextView.setVisibility(View.VISIBLE);

            }
        };
        View.OnClickListener previousClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreviousDay();
            }
        };


        View.OnClickListener nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showNextDay();
            }
        };
        previousDayButton.setOnClickListener(previousClickListener);
        nextDayButton.setOnClickListener(nextClickListener);
        return view;
    }

    @Override
    public void onDestroy() {
        // fetchEvents shows the dialog, and eventsCallback normally dismisses it. It is also
        // dismissed here in case the fragment goes away with it still showing.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.timetable_title));
    }

    /**
     * Unlike fetchEvents, this does not show the progress dialog itself.
     */
    private void fetchDivisions(String standard) {
        ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, standard).enqueue(divisionsCallback);
    }

    private void fetchEvents(String date) {
        // The dialog is shown before enqueueing, and eventsCallback dismisses it on response or on
        // a final failure.
        progressDialog.show();
        ApiClient.getInstance().getService().fetchAdminTimetable(userSession.token, date,selectedStandard,selectedDivision).enqueue(eventsCallback);
    }

    private void fetchStandards() {
        ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(standardsCallback);
    }

    /**
     * The title is the only date source. shiftDayForward parses it, adds one day and rewrites it,
     * and the new title is then parsed again for loadDay. Calendar.add handles month and year
     * rollover. A title that fails to parse leaves the screen as it was.
     */
    public void showNextDay() {
        try {
            shiftDayForward(displayDateFormat.parse(dayTitleView.getText().toString()));
            Date date = displayDateFormat.parse(dayTitleView.getText().toString());
            needsStartHour = true;
            loadDay(formatDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showNextDay, moving one day back.
     */
    public void showPreviousDay() {
        try {
            shiftDayBack(displayDateFormat.parse(dayTitleView.getText().toString()));
            Date date = displayDateFormat.parse(dayTitleView.getText().toString());
            needsStartHour = true;
            loadDay(formatDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh calendar is set to the parsed title date. Because the display pattern has no time
     * part, the calendar lands at midnight of that day, and later item placement reads calendar.
     */
    private void shiftDayBack(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.add(Calendar.DATE, -1);

        selectedDateText = displayDateFormat.format(calendar.getTime());

        dayTitleView.setText(selectedDateText);
    }

    private void shiftDayForward(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.add(Calendar.DATE, 1);
        selectedDateText = displayDateFormat.format(calendar.getTime());

        dayTitleView.setText(selectedDateText);
    }

    /**
     * Converts a Date to the API string used for cache keys and requests.
     */
    private String formatDate(Date date) {
        return apiDateFormat.format(date.getTime());
    }

    /**
     * Builds one lecture or event item for the day held in calendar and appends it to
     * scheduleItems. For example, fromHour 9 and fromMinute 45 give a start time of 9:45 on that
     * day, and the end time is built the same way. The month arrives 0-based from
     * calendar.get(Calendar.MONTH).
     */
    private void addScheduleEntry(int id, String scheduleID, String subject, String topic, String fromTime,String toTime, String staffName,
                                  int currentYear, int month, int fromHour, int fromMinute, int toHour, int toMinute, String defaultNote,LinkedHashMap<String,String> otherDetails,String standard,
                                  String division, int staffID, int subjectID, String classRoom) {

        // Hour, minute, day of month, month and the year are set; seconds and milliseconds
        // stay from now.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, fromHour);
        startTime.set(Calendar.MINUTE, fromMinute);
        startTime.set(Calendar.MONTH, month);
        startTime.set(Calendar.YEAR, currentYear);
        startTime.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, toHour);
        endTime.set(Calendar.MINUTE, toMinute);
        // The end time takes the same year, month and day of month as the start.
        endTime.set(Calendar.MONTH, month);
        endTime.set(Calendar.YEAR, currentYear);
        endTime.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        EventTypes lecture = new EventTypes(id, scheduleID, subject, topic, startTime, endTime, fromTime, toTime, staffName,defaultNote,otherDetails, standard, division, staffID, subjectID,classRoom);
        scheduleItems.add(lecture);
    }


    /**
     * Sets selectedDate and then takes one of three paths. A cached day is turned into items and
     * shown. An uncached day is fetched, and its response calls loadDay again with the same date.
     * With no network, the no-connection state is shown. Failures inside one record skip only that
     * record, while other failures end the method after printing the stack trace.
     */
    private void loadDay(String date) {
        try {


            scheduleItems = new ArrayList<>();
            selectedDate = date;
            if (eventsByDate.containsKey(date)) {
                noRecordTextView.setVisibility(View.GONE);
                dayHeaderLayout.setVisibility(View.VISIBLE);
                // This is never null here, because the dateinfo array is cached together with the
                // events for the same date.
                JSONArray dateInfoArray=dateInfoByDate.get(date);
                JSONArray jArray = eventsByDate.get(date);
                String scheduleID = "", subject = "",topic="", fromTime = "",defaultNote="",toTime="", staffName = "",classRoom="",standard="",division="";
                int staffID = 0,subjectID=0;
                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject eachDataInfoObject = jArray.getJSONObject(i);
                        try {
                        if (eachDataInfoObject.getString("type").equalsIgnoreCase("break")) {
                            // Times are parsed as "H:MM" around the first colon, for example "
                            // 9:45" gives hour 9 and minute 45; a value with no colon throws, and
                            // the catch around this record then skips only that record.
                            int fromHour = Integer.parseInt(eachDataInfoObject.getString("start_time").trim().substring(0, eachDataInfoObject.getString("start_time").trim().indexOf(":")));
                            int endHour = Integer.parseInt(eachDataInfoObject.getString("end_time").trim().substring(0, eachDataInfoObject.getString("end_time").trim().indexOf(":")));
                            int fromMinute = Integer.parseInt(eachDataInfoObject.getString("start_time").trim().substring(eachDataInfoObject.getString("start_time").trim().indexOf(":") + 1));
                            int endMinute = Integer.parseInt(eachDataInfoObject.getString("end_time").trim().substring(eachDataInfoObject.getString("end_time").trim().indexOf(":") + 1));
                            // Break entries never set startHour, so a day whose first entries are
                            // breaks starts the view at its first event or lecture.
                            addBreakEntry(eachDataInfoObject.getString("id"), eachDataInfoObject.getString("start_time"), eachDataInfoObject.getString("end_time"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), fromHour, fromMinute, endHour, endMinute,eachDataInfoObject.getString("standard"),eachDataInfoObject.getString("division"));                         } else if (eachDataInfoObject.getString("type").equalsIgnoreCase("event")) {
                                int fromHour = Integer.parseInt(eachDataInfoObject.getString("start_time").trim().substring(0, eachDataInfoObject.getString("start_time").trim().indexOf(":")));
                                int endHour = Integer.parseInt(eachDataInfoObject.getString("end_time").trim().substring(0, eachDataInfoObject.getString("end_time").trim().indexOf(":")));
                                int fromMinute = Integer.parseInt(eachDataInfoObject.getString("start_time").trim().substring(eachDataInfoObject.getString("start_time").trim().indexOf(":") + 1));
                                int endMinute = Integer.parseInt(eachDataInfoObject.getString("end_time").trim().substring(eachDataInfoObject.getString("end_time").trim().indexOf(":") + 1));
                                // Only the first non-break entry in array order counts. For
                                // example, entries starting at "8:30" and then "7:15" give
                                // startHour 8.
                                if (needsStartHour) {
                                    needsStartHour = false;
                                    startHour = fromHour;
                                }

                                // Events take the event type constant (typeTwo) as their id, while lectures
                                // below take their index in the array.
                                addScheduleEntry(EventTypes.typeTwo,eachDataInfoObject.getString("id"), eachDataInfoObject.getString("event_name"), eachDataInfoObject.getString("topic") , eachDataInfoObject.getString("start_time"),
                                        eachDataInfoObject.getString("end_time"), eachDataInfoObject.getString("first_name"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                        fromHour, fromMinute, endHour, endMinute, "",new LinkedHashMap<String, String>(),eachDataInfoObject.getString("standard"),eachDataInfoObject.getString("division")
                                ,eachDataInfoObject.getInt("staff_id"),eachDataInfoObject.getInt("subject_id"),eachDataInfoObject.getString("classroom"));
                            } else {
                                int fromHour = Integer.parseInt(eachDataInfoObject.getString("start_time").trim().substring(0, eachDataInfoObject.getString("start_time").trim().indexOf(":")));
                                int endHour = Integer.parseInt(eachDataInfoObject.getString("end_time").trim().substring(0, eachDataInfoObject.getString("end_time").trim().indexOf(":")));
                                int fromMinute = Integer.parseInt(eachDataInfoObject.getString("start_time").trim().substring(eachDataInfoObject.getString("start_time").trim().indexOf(":") + 1));
                                int endMinute = Integer.parseInt(eachDataInfoObject.getString("end_time").trim().substring(eachDataInfoObject.getString("end_time").trim().indexOf(":") + 1));
                                if (needsStartHour) {
                                    needsStartHour = false;
                                    startHour = fromHour;
                                }
                                // These locals are declared outside the loop and are overwritten
                                // for each lecture before addScheduleEntry reads them.
                                scheduleID = eachDataInfoObject.getString("id");
                                subject = eachDataInfoObject.getString("subject");
                                topic = eachDataInfoObject.getString("topic");
                                fromTime = eachDataInfoObject.getString("start_time");
                                toTime = eachDataInfoObject.getString("end_time");
                                staffName = eachDataInfoObject.getString("first_name");
                                defaultNote = eachDataInfoObject.getString("default_note");
                                staffID = eachDataInfoObject.getInt("staff_id");
                                subjectID = eachDataInfoObject.getInt("subject_id");
                                classRoom = eachDataInfoObject.getString("classroom");
                                standard = eachDataInfoObject.getString("standard");
                                division = eachDataInfoObject.getString("division");
                                LinkedHashMap<String,String> otherDetails = new LinkedHashMap<>();
                                // other_details is first read as a string. An empty string leaves
                                // the map empty. Anything else must be a JSON object, or
                                // getJSONObject throws and this record is skipped. Every key is
                                // then copied as a string in the object's iteration order.
                                if(!(eachDataInfoObject.getString("other_details").isEmpty())){
                                    JSONObject jsonObject_otherDetails=eachDataInfoObject.getJSONObject("other_details");
                                    if(jsonObject_otherDetails.length()== 0){
                                        otherDetails = new LinkedHashMap<>();
                                    }else{
                                        for (Iterator iterator = jsonObject_otherDetails.keys(); iterator.hasNext();) {
                                           String key = (String) iterator.next();

                                            otherDetails.put(key, jsonObject_otherDetails.getString(key));
                                        }
                                    }
                                }

                                // A lecture's id is its index in the events array, so the third
                                // record gets 2.
                                addScheduleEntry(i, scheduleID, subject,topic, fromTime,toTime, staffName,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                        fromHour, fromMinute, endHour, endMinute,defaultNote,otherDetails,standard,division,staffID,subjectID,classRoom);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        }
                        if(dateInfoArray.length()>0) {
                            // First name as is, every further name appended in brackets
                            String dateInfoString = "";
                            // For dateinfo names A, B and C, the result is "A ( B ) ( C )". A
                            // single name is used as is.
                            for (int i = 0; i < dateInfoArray.length(); i++) {
                                JSONObject eventObject = dateInfoArray.getJSONObject(i);
                                if (dateInfoArray.length() > 1) {
                                    if (i == 0) {
                                        dateInfoString = eventObject.getString("name");
                                    } else {
                                        dateInfoString = dateInfoString + " ( " + eventObject.getString("name") + " )";
                                    }
                                } else {
                                    dateInfoString = eventObject.getString("name");
                                }
                            }
                            // The view's first hour is startHour from the first non-break entry.
                            // The date-info text is shown with the items.
                            showWeekView(scheduleItems, startHour, dateInfoString);
                        }
                        else{

                            showWeekView(scheduleItems, startHour, "");

                        }

                    } else {
                        // The date has an events array with no entries. Only the date-info text is
                        // built, and the view starts at hour 7.
                        String dateInfoString = "";
                        if (dateInfoArray.length() > 0) {
                            for (int i = 0; i < dateInfoArray.length(); i++) {
                                JSONObject eventObject = dateInfoArray.getJSONObject(i);
                                if (dateInfoArray.length() > 1) {
                                    if (i == 0) {
                                        dateInfoString = eventObject.getString("name");
                                    } else {
                                        dateInfoString = dateInfoString + " ( " + eventObject.getString("name") + " )";
                                    }
                                } else {
                                    dateInfoString = eventObject.getString("name");
                                }
                            }
                            showWeekView(scheduleItems, 7, dateInfoString);

                        } else {
                            showWeekView(scheduleItems, 7, "");

                        }
                    }
                }else if(CommonUtils.isNetworkAvailable(context)) {
                // selectedDate already equals date here, so the response's loadDay(selectedDate)
                // shows this day once it is cached. On the very first response, initialDate is
                // loaded instead.
                fetchEvents(date);
            } else {
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordTextView.setVisibility(View.VISIBLE);
                dayHeaderLayout.setVisibility(View.GONE);
            }
        } catch (
                Exception e
                )

        {
            e.printStackTrace();
        }

    }

    /**
     * Builds a break item in the same way addScheduleEntry builds its times. It takes the string
     * id and the EventTypes.typeOne constant.
     */
    private void addBreakEntry(String id, String startTime,String endTime, int currentYear, int month, int fromHour, int fromMinute, int toHour, int
            toMinute,String standard, String division) {
        Calendar startTime_cal = Calendar.getInstance();
        startTime_cal.set(Calendar.HOUR_OF_DAY, fromHour);
        startTime_cal.set(Calendar.MINUTE, fromMinute);
        startTime_cal.set(Calendar.MONTH, month);
        startTime_cal.set(Calendar.YEAR, currentYear);
        startTime_cal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        Calendar endTime_cal = Calendar.getInstance();
        endTime_cal.set(Calendar.HOUR_OF_DAY, toHour);
        endTime_cal.set(Calendar.MINUTE, toMinute);
        endTime_cal.set(Calendar.MONTH, month);
        endTime_cal.set(Calendar.YEAR, currentYear);
        endTime_cal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        EventTypes lecture = new EventTypes(id, EventTypes.typeOne, startTime_cal, endTime_cal,startTime, endTime,standard,division);
        scheduleItems.add(lecture);
    }


    /**
     * Each call replaces the child fragment in weekFrameLayout with a new ScheduleViewFragment.
     * That fragment receives the items, start hour, date-info text, current selection, title text
     * and this fragment.
     */
    private void showWeekView(List<EventTypes> scheduleItems, int startHour, String dateInfo) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.weekFrameLayout, new ScheduleViewFragment(context, scheduleItems, startHour, "fragment", dateInfo, selectedStandard,selectedDivision,dayTitleView.getText().toString(),this.self))
                .commit();
    }

    /**
     * Opens AddScheduleActivity for an existing item. Unlike the add button, it passes the event's
     * standard and division strings rather than spinner positions. It also passes the event's own
     * times, staff, subject, room and id. Request code 465 makes a successful save reload the day
     * through onActivityResult.
     */
    public void openScheduleEditor(EventTypes event){
        Intent editScheduleIntent = new Intent(getActivity(), AddScheduleActivity.class);
        editScheduleIntent.putExtra("selectedStandard",event.getStandard());
        editScheduleIntent.putExtra("selectedDivision",event.getDivision());
        editScheduleIntent.putExtra("standardList",new com.google.gson.Gson().toJson(standardList));
        editScheduleIntent.putExtra("divisionList",new com.google.gson.Gson().toJson(divisionList));
        editScheduleIntent.putExtra("scheduleID",event.getScheduleId());

        try {
            // The date again comes from the title. A parse failure only drops the "date" extra.
            editScheduleIntent.putExtra("date",displayDateFormat.parse(dayTitleView.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        editScheduleIntent.putExtra("startTimeMillis",event.getStartTime().getTimeInMillis());
        editScheduleIntent.putExtra("endTimeMillis",event.getEndTime().getTimeInMillis());

        editScheduleIntent.putExtra("facultyID",event.getFacultyId());
        editScheduleIntent.putExtra("facultyName",event.getTeacher());

        editScheduleIntent.putExtra("subjectID",event.getSubjectId());
        editScheduleIntent.putExtra("subjectName",event.getSubject());

        editScheduleIntent.putExtra("eventType",event.getId());
        editScheduleIntent.putExtra("classRoom",event.getRoom());
        startActivityForResult(editScheduleIntent, 465);
    }

}
