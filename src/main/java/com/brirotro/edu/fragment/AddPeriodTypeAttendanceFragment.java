/*
 * Lists the class periods of one chosen day so attendance can be taken for a period, or a schedule
 * added. Teachers have the standard/division filter hidden and get their own timetable at once.
 * Other users pick a standard, then a division, and each pick starts a server request whose
 * callback refills the spinner lists. The text in dayTitle holds the current day: the day buttons
 * parse it back, and loadPeriods turns it into the date sent to the server. loadPeriods does
 * nothing while either spinner is still on its placeholder at position 0, so it can only fetch
 * after both real selections.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.brirotro.edu.activity.AddPeriodTypeAttendanceRollNumberListActivity;
import com.brirotro.edu.activity.AddScheduleActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.PeriodListAdapter;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.beans.PeriodBean;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPeriodTypeAttendanceFragment extends BaseFragment {

    /**
     * Request code for the add-schedule screen; onActivityResult matches it to refresh the period
     * list after a schedule is saved.
     */
    private static final int REQUEST_ADD_SCHEDULE = 465;
    private ListView periodListView;
    private TextView noRecordText;
    private Context context;
    private PeriodListAdapter periodAdapter;

    /**
     * Backing list of periodListView. Clicks index into it by position, so every refresh clears
     * and refills this same instance and wraps it in a new PeriodListAdapter.
     */
    private ArrayList<PeriodBean> periodList;
    /**
     * Selected day in dateFormat text, starting as today; passed on to the roll-number screen as
     * "display_date".
     */
    private String displayDate;
    /**
     * Same day in ISO format, set only by loadPeriods; it stays null until loadPeriods first gets
     * past its early returns.
     */
    private String attendanceDate;
    /**
     * Pattern of day, short month, weekday and year in the default locale. dayTitle text is parsed
     * back with this same instance, so format and parse must keep using one pattern and locale.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Seeds the initial day of the date picker; the other date steps read dayTitle instead.
     */
    private Calendar calendar;
    private TextView dayTitle;
    private View dateContainer, filterList;
    private View nextDayButton, previousDayButton;

    private SpinnerListAdapter standardAdapter, divisionAdapter;
    /**
     * Position 0 of each list holds the placeholder label from getStringPref, so real entries
     * start at 1 and position 0 means nothing is chosen.
     */
    private ArrayList<String> standardList, divisionList;
    private String selectedStandard, selectedDivision;
    private CustomSpinner standardSpinner, divisionSpinner;
    private String periodName = "";

    /**
     * Each callback writes into the shared lists, spinners and empty-view text; the standard and
     * division callbacks also reattach the spinner adapters.
     */
    private ApiCallback<ResponseBody> standardCallback;
    private ApiCallback<ResponseBody> divisionCallback;
    private ApiCallback<ResponseBody> periodCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the add-schedule screen reports success, so the new schedule shows up
        // in the list.
        if (requestCode == REQUEST_ADD_SCHEDULE && resultCode == Activity.RESULT_OK) {

            // An admin still on a placeholder has no class to load, so nothing happens. Any other
            // user falls through, and loadPeriods makes its own placeholder check while the filter
            // is visible.
            if (standardSpinner.getSelectedItemPosition() == 0 || divisionSpinner.getSelectedItemPosition() == 0) {
                if (userSession.isAdmin())
                    return;
            }

            loadPeriods();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity, used for adapters, toasts and dialogs; onResume also casts it to
        // SuperActivity.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_periodtype_periodlist_attendance, container, false);

        // Builds the service that every later getService call in this class uses.
        ApiClient.getInstance().createService();

        dateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
        displayDate = dateFormat.format(Calendar.getInstance().getTime());

        loadAd(view.findViewById(R.id.adView), 16);

        filterList = view.findViewById(R.id.filter_list);
        standardSpinner = view.findViewById(R.id.standard_select_spinner);
        divisionSpinner = view.findViewById(R.id.division_select_spinner);
        dateContainer = view.findViewById(R.id.containerDate);
        dayTitle = view.findViewById(R.id.day_title);
        previousDayButton = view.findViewById(R.id.previous_day);
        nextDayButton = view.findViewById(R.id.next_day);
        calendar = Calendar.getInstance();
        // The title starts at today and is the text the buttons and loadPeriods parse.
        dayTitle.setText(dateFormat.format(calendar.getTime()));

        // Hiding the filter also turns off the spinner check in loadPeriods, because that check
        // tests this view's visibility.
        if (userSession.isTeacher()) {
            filterList.setVisibility(View.GONE);
        }

        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the day held in calendar. monthOfYear is zero-based, as
                // GregorianCalendar expects, so it is passed through unchanged.
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            // Keeps calendar in step so the next picker opens on the chosen day.
                            calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            displayDate = dateFormat.format(calendar.getTime());
                            dayTitle.setText(displayDate);
                            loadPeriods();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                dialog.show();
            }
        });

        previousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The current day comes from the title text rather than from calendar.
                    // moveToPreviousDay rewrites the title before loadPeriods parses it again.
                    moveToPreviousDay(dateFormat.parse(dayTitle.getText().toString()));
                    loadPeriods();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same flow as the previous-day button, one day forward.
                    moveToNextDay(dateFormat.parse(dayTitle.getText().toString()));
                    loadPeriods();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        noRecordText = view.findViewById(R.id.noRecordTextView);
        periodListView = view.findViewById(R.id.timetablePeriodList);
        standardList = new ArrayList<>();
        divisionList = new ArrayList<>();

        periodList = new ArrayList<>();

        // A real standard fetches its divisions and empties the period list. Resetting the
        // division adapter puts that spinner back on its placeholder, so periods from the old
        // class cannot be loaded. Choosing the placeholder only empties the list.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //Spinner : Standard
                selectedStandard = standardSpinner.getSelectedItem().toString();
                if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))) {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    periodList.clear();
                    periodAdapter = new PeriodListAdapter(context, periodList);
                    periodListView.setAdapter(periodAdapter);
                    divisionSpinner.setAdapter(divisionAdapter);
                } else {
                    periodList.clear();
                    periodAdapter = new PeriodListAdapter(context, periodList);
                    periodListView.setAdapter(periodAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The body is a JSON array of standard names; each element is used as text through
        // toString.
        standardCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string();
                    JSONArray array = new JSONArray(data);
                    // An empty array serializes as "[]". The list then keeps only the placeholder
                    // and the spinner is disabled, so no division request can follow.
                    if (array.toString().equalsIgnoreCase("[]")) {
                        standardList.clear();
                        CommonUtils.showMessage(context, getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        noRecordText.setText(getStringPref("standard") + "s not available");
                        CommonUtils.setEmptyView(periodListView, noRecordText);
                        standardList.add(getStringPref("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standardList.clear();
                        // The placeholder goes back first so position 0 keeps meaning "nothing
                        // chosen". For example, a response of two standards gives three entries,
                        // and picking the second standard selects position 2.
                        standardList.add(getStringPref("standard"));
                        for (int i = 0; i < array.length(); i++) {
                            standardList.add(array.get(i).toString());
                        }
                        // Reattaching the adapter makes the spinner show the refilled list it
                        // wraps.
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

                // While the base callback is retrying, no error is shown, because a later response
                // may still arrive.
                if (isRetrying()) {
                    return;
                }
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(periodListView, noRecordText);
            }
        };

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //Spinner : Division
                selectedDivision = divisionSpinner.getSelectedItem().toString();
                // Periods load only when both the standard and the division differ from their
                // placeholder labels, compared ignoring case. Otherwise the list is emptied.
                if (!getStringPref("standard").equalsIgnoreCase(selectedStandard) && !selectedDivision.equalsIgnoreCase(getStringPref("division")))
                    loadPeriods();
                else {
                    periodList.clear();
                    periodAdapter = new PeriodListAdapter(context, periodList);
                    periodListView.setAdapter(periodAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Parses a JSON array of division names and closes the dialog shown by loadDivisions.
        divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string();
                    JSONArray array = new JSONArray(data);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    if (array.toString().equalsIgnoreCase("[]")) {
                        divisionList.clear();
                        // No divisions for this standard: the spinner keeps only the placeholder
                        // and is disabled, and the empty view shows the message.
                        noRecordText.setText(getStringPref("division") + " not available for this " + getStringPref("standard"));
                        CommonUtils.setEmptyView(periodListView, noRecordText);
                        divisionList.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionList.clear();
                        divisionList.add(getStringPref("division"));
                        for (int i = 0; i < array.length(); i++) {
                            divisionList.add(array.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                        // After a successful load the period list is empty, so the empty view
                        // prompts for a division.
                        noRecordText.setText("Please Select " + getStringPref("division"));
                        CommonUtils.setEmptyView(periodListView, noRecordText);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(periodListView, noRecordText);
            }
        };

        // Expects a JSON object with "status", "data" and "messages". For teachers the periods sit
        // in the "events" array of the first "data" element; for other users "data" itself is the
        // period array.
        periodCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    JSONObject jsonObject;
                    JSONArray periodArray;

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    String data = response.body().string();

                    // Emptied before parsing so rows from an earlier day or class never mix with
                    // the new ones.
                    periodList.clear();

                    jsonObject = new JSONObject(data);
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        if (userSession.isTeacher()) {
                            periodArray = jsonObject.getJSONArray("data").getJSONObject(0).getJSONArray("events");
                            // An empty day shows the message, but the add-schedule row below is
                            // still appended when that right is granted.
                            if (periodArray.length() == 0) {
                                noRecordText.setText("No data available!");
                                CommonUtils.setEmptyView(periodListView, noRecordText);
                            }
                        } else
                            periodArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < periodArray.length(); i++) {
                            JSONObject eachPeriod = periodArray.getJSONObject(i);
                            // Teacher rows carry their own standard and division, because a click
                            // must know the class; other rows carry a staff name, which the click
                            // adds to periodName.
                            if (userSession.isTeacher()) {
                                periodList.add(new PeriodBean(
                                        eachPeriod.getString("id"),
                                        CommonUtils.capitalize(eachPeriod.getString("subject")),
                                        eachPeriod.getString("start_time"),
                                        eachPeriod.getString("end_time"),
                                        eachPeriod.getString("standard"),
                                        eachPeriod.getString("division")
                                ));
                            } else {
                                periodList.add(new PeriodBean(
                                        eachPeriod.getString("id"),
                                        CommonUtils.capitalize(eachPeriod.getString("subject")),
                                        eachPeriod.getString("start_time"),
                                        eachPeriod.getString("end_time"),
                                        eachPeriod.getString("staff_name")
                                ));
                            }
                        }

                        // Entry with id "-1" opens the add-schedule screen
                        if (getLoggedUser().schedule.canAdd == 1) {
                            periodList.add(new PeriodBean("-1"));
                        }

                        // A fresh adapter over the refilled list; the row positions it shows match
                        // periodList indexes.
                        periodAdapter = new PeriodListAdapter(context, periodList);
                        periodListView.setAdapter(periodAdapter);

                    } else {
                        // On a non-ok status, users with the schedule add right still get the add-schedule row so a schedule
                        // can be created for an empty day; others see the server message.
                        if (getLoggedUser().schedule.canAdd == 1) {
                            periodList.add(new PeriodBean("-1"));
                            periodAdapter = new PeriodListAdapter(context, periodList);
                            periodListView.setAdapter(periodAdapter);
                            Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                        } else {
                            // Without the add right the server message becomes the empty-view
                            // text.
                            noRecordText.setText(jsonObject.getString("messages"));
                            CommonUtils.setEmptyView(periodListView, noRecordText);
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(periodListView, noRecordText);
            }
        };

        // On first creation both lists are empty, so each gets its placeholder before the adapters
        // wrap these same list objects.
        if (standardList.isEmpty())
            standardList.add(getStringPref("standard"));

        if (divisionList.isEmpty())
            divisionList.add(getStringPref("division"));

        standardAdapter = new SpinnerListAdapter(context, standardList);
        divisionAdapter = new SpinnerListAdapter(context, divisionList);

        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);

        // Handles a period click: the "-1" row opens the add-schedule screen; any other row opens
        // the roll-number screen for that period.
        periodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int positionClicked, long idClicked) {

                // periodName is the subject alone, or "subject - staff name" when the row has a
                // staff name.
                periodName = periodList.get(positionClicked).subject;
                if (!TextUtils.isEmpty(periodList.get(positionClicked).staffName))
                    periodName += " - " + periodList.get(positionClicked).staffName;

                String periodId = periodList.get(positionClicked).id;

                // Id "-1" marks the add-schedule row appended for the schedule add right; the real period fields
                // are not used for it.
                if (periodId.equals("-1")) {
                    Intent scheduleIntent = new Intent(getActivity(), AddScheduleActivity.class);
                    // Only admins pass the spinner positions and both lists as JSON, so the
                    // add-schedule screen can start on the same class.
                    if (userSession.isAdmin()) {
                        scheduleIntent.putExtra("selectedStandard", standardSpinner.getSelectedItemPosition());
                        scheduleIntent.putExtra("selectedDivision", divisionSpinner.getSelectedItemPosition());
                        scheduleIntent.putExtra("standardList", new Gson().toJson(standardList));
                        scheduleIntent.putExtra("divisionList", new Gson().toJson(divisionList));
                    }
                    try {
                        // The date is sent as epoch milliseconds of the parsed title, which is the
                        // start of that day in the default time zone. If parsing fails, the extra
                        // is left out.
                        scheduleIntent.putExtra("date", dateFormat.parse(dayTitle.getText().toString()).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    startActivityForResult(scheduleIntent, REQUEST_ADD_SCHEDULE);
                } else {
                    if (userSession.isTeacher()) {
                        // Teachers have no spinner selection, so the class comes from the clicked
                        // row.
                        selectedStandard = periodList.get(positionClicked).standard;
                        selectedDivision = periodList.get(positionClicked).division;
                    }
                    Intent intent = new Intent(context, AddPeriodTypeAttendanceRollNumberListActivity.class);
                    intent.putExtra("standard", selectedStandard);
                    intent.putExtra("division", selectedDivision);
                    intent.putExtra("period_id", periodId);
                    // attendanceDate is the value set by the loadPeriods call that filled this
                    // list, so it matches displayDate.
                    intent.putExtra("attendance_date", attendanceDate);
                    intent.putExtra("display_date", displayDate);
                    intent.putExtra("period_name", periodName);
                    intent.putExtra("period_duration", periodList.get(positionClicked).startTime + " - " + periodList.get(positionClicked).endTime);
                    startActivity(intent);
                }
            }
        });

        // Teachers get their timetable right away. Other users see a prompt, and the standards
        // list is requested only when the network is up.
        if (userSession.isTeacher()) {
            loadPeriods();
        } else {
            noRecordText.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
            noRecordText.setVisibility(View.VISIBLE);

            if (CommonUtils.isNetworkAvailable(context)) {

                loadStandards();

            } else {
                // Offline, no request is made, and the spinners keep only their placeholders.
                noRecordText.setText(R.string.internet_connection_message);
            }

        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonUtils.dismissDialog(progressDialog);
        CommonUtils.dismissDialog(progressDialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.attendance_title));
    }

    private void loadPeriods() {
        // Offline, the list is emptied and the empty view shows the connection message, so no
        // stale periods stay on screen.
        if (!CommonUtils.isNetworkAvailable(context)) {
            noRecordText.setText(R.string.internet_connection_message);
            CommonUtils.setEmptyView(periodListView, noRecordText);
            periodList.clear();
            periodAdapter = new PeriodListAdapter(context, periodList);
            periodListView.setAdapter(periodAdapter);
            return;
        }

        // A visible filter means a non-teacher; a placeholder in either spinner stops the request
        // before the dialog is shown.
        if (filterList.getVisibility() == View.VISIBLE) {
            if (standardSpinner.getSelectedItemPosition() == 0 || divisionSpinner.getSelectedItemPosition() == 0) {
                return;
            }
        }

        try {
            // Turns the displayed day into the ISO date the server expects. On a parse error the
            // previous attendanceDate is kept, and the request is still sent.
            attendanceDate = CommonUtils.getIsoDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }


        // Shown here and dismissed by periodCallback on a response or on a final failure; the
        // catch below also dismisses it when the request body cannot be built.
        progressDialog.show();

        if (userSession.isTeacher()) {
            // Teachers fetch their own timetable by token and date, with no class in the request.
            ApiClient.getInstance().getService().fetchStaffTimetable(userSession.token, attendanceDate, false).enqueue(periodCallback);
        } else {
            // Other users send the chosen class and day as a JSON body under keys
            // "toFetchStandard", "toFetchDivision" and "date".
            JSONObject obj = new JSONObject();

            try {
                obj.put("toFetchStandard", selectedStandard);
                obj.put("toFetchDivision", selectedDivision);
                obj.put("date", attendanceDate);

                // The body is encoded explicitly as UTF-8 bytes, so names outside ASCII reach the
                // server intact.
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), obj.toString().getBytes(StandardCharsets.UTF_8));

                ApiClient.getInstance().getService().fetchPeriodList(userSession.token, body).enqueue(periodCallback);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

        }
    }


    private void loadDivisions(String selectedStandard) {
        // loadDivisions shows the dialog itself; divisionCallback dismisses it on both success and
        // failure.
        progressDialog.show();
        // The parameter shadows the selectedStandard field; the request uses the spinner text
        // passed in by the caller.
        ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, selectedStandard).enqueue(divisionCallback);
    }

    /**
     * No dialog is shown here, so the standards request runs without one.
     */
    private void loadStandards() {
        ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(standardCallback);
    }

    /**
     * Builds a fresh Calendar from the parsed title and adds one day; Calendar.add carries over
     * month and year, so the last day of December becomes the first of January in the next year.
     * It updates calendar, displayDate and the title but loads nothing; the caller runs
     * loadPeriods.
     */
    private void moveToNextDay(Date currentDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.DATE, 1);
        calendar = c;
        displayDate = dateFormat.format(c.getTime());
        dayTitle.setText(displayDate);
    }

    /**
     * Mirror of moveToNextDay: subtracting one day from the first of a month gives the last day of
     * the previous month, and the title, displayDate and calendar all take the new day.
     */
    private void moveToPreviousDay(Date currentDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.DATE, -1);
        calendar = c;
        displayDate = dateFormat.format(c.getTime());
        dayTitle.setText(displayDate);
    }
}
