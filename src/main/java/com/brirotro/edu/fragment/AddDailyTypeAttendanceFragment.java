/*
 * Lets a user pick a standard, a division and a day, then loads that day's roll list into a
 * three-column grid. The adapter that grid uses handles marking and submitting attendance. Data
 * flows in a chain: onCreateView fetches standards, choosing a standard fetches divisions, and
 * choosing a division calls loadAttendance. The replies fill standardItems, divisionItems and
 * students in place, and the spinner adapters and each new AddAttendanceAdapter read those lists.
 * The shown day lives in the dayTitle text, which every request parses back into a date. Index 0
 * of each spinner is a placeholder label, and position 0 counts as no selection.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.AddAttendanceAdapter;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.beans.StudentInfo;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

public class AddDailyTypeAttendanceFragment extends BaseFragment {

    private TextView dayTitle, messageText;
    private View dateContainer, previousDayView, nextDayView;
    private View statusContainer;
    private TextView presentText, absentText, totalText;
    private RecyclerView attendanceRecycler;

    private Context context;
    private View rootView;
    private GridLayoutManager layoutManager;
    private CustomSpinner standardSpinner, divisionSpinner;

    private SimpleDateFormat dateFormat;

    /**
     * Backing lists of the two spinner adapters; the callbacks clear and refill them in place and
     * always put the placeholder label back at index 0 first.
     */
    private ArrayList<String> standardItems, divisionItems;

    /**
     * Set from the spinner selections and sent with each roll request and to each new adapter;
     * selectedDivision stays null until the division spinner first reports a selection.
     */
    private String selectedDivision, selectedStandard;

    /**
     * Calendar for the shown day; it seeds the date picker's initial values and is replaced on
     * every day change.
     */
    private Calendar c;
    private String formattedDate;
    private SpinnerListAdapter standardAdapter, divisionAdapter;

    /**
     * One list shared by reference with every AddAttendanceAdapter built here; it is cleared and
     * refilled, never replaced, and updateStatusCounts reads each entry's status from it.
     */
    private ArrayList<StudentInfo> students = new ArrayList<>();

    private AddAttendanceAdapter attendanceAdapter;
    /**
     * Handed to every adapter so a save by the adapter recomputes the present and absent totals.
     */
    AddAttendanceAdapter.AttendanceSavedListener attendanceListener;

    /**
     * Set in onCreateOptionsMenu and passed into each adapter.
     */
    private MenuItem sendMenuItem;
    /**
     * True only for a teacher or staff user whose attendance add right is 1; passed to each
     * adapter.
     */
    private boolean canAddAttendance = false;

    /**
     * Built in onCreateView and reused for every request of their kind; each reads and writes the
     * shared lists and views.
     */
    private ApiCallback<ResponseBody> standardCallback, divisionCallback, attendanceCallback;

    private GuideView guideView;
    /**
     * One builder is reused and reconfigured for every step of the help sequence.
     */
    private GuideView.Builder guideBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cached here because the callbacks and listeners need a Context
        // after onCreateView returns.
        context = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_attendance, menu);
        sendMenuItem = menu.findItem(R.id.atttendance_send);

        // Teachers and staff whose attendance add right is 0 lose the send action; other users keep it
        // visible.
        if ((userSession.isTeacher() || userSession.isStaff()) && getLoggedUser() != null) {
            if (getLoggedUser().attendance.canAdd == 0) {
                sendMenuItem.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_dailytype_attendance, container, false);
        // Without this call onCreateOptionsMenu never runs, so sendMenuItem would stay null.
        setHasOptionsMenu(true);
        // The service must exist before the getService calls made below and from the listeners.
        ApiClient.getInstance().createService();

        canAddAttendance = (userSession.isTeacher() || userSession.isStaff()) && getLoggedUser() != null
                && getLoggedUser().attendance.canAdd == 1;

        loadAd(rootView.findViewById(R.id.adView), 16);

        messageText = rootView.findViewById(R.id.noRecordTextView);
        standardSpinner = rootView.findViewById(R.id.standard_select_spinner);
        divisionSpinner = rootView.findViewById(R.id.division_select_spinner);
        attendanceRecycler = rootView.findViewById(R.id.rvAttendance);


        // Three student tiles per row; showHelpGuide also asks this manager for the first fully
        // visible tile.
        layoutManager = new GridLayoutManager(context, 3);
        attendanceRecycler.setLayoutManager(layoutManager);

        // The message stays visible and the grid stays hidden until a roll list actually arrives.
        messageText.setVisibility(View.VISIBLE);
        attendanceRecycler.setVisibility(View.GONE);

        standardItems = new ArrayList<>();
        divisionItems = new ArrayList<>();


        // Both lists were just created, so this always seeds index 0 with the placeholder label.
        if (standardItems.isEmpty()) {
            standardItems.add(getStringPref("standard"));
        }

        if (divisionItems.isEmpty()) {
            divisionItems.add(getStringPref("division"));
        }

        dateContainer = rootView.findViewById(R.id.containerDate);
        dayTitle = rootView.findViewById(R.id.day_title);
        previousDayView = rootView.findViewById(R.id.previous_day);
        nextDayView = rootView.findViewById(R.id.next_day);

        // Day, short month, weekday and year; the same pattern is used to format dayTitle and to
        // parse it back, so both must stay in step.
        dateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());

        //Have current date in date picker view initially
        c = Calendar.getInstance();
        formattedDate = dateFormat.format(Calendar.getInstance().getTime());

        //Calendar container click listener to show calendar dialog
        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker's month is zero-based, as GregorianCalendar expects, so the chosen
                // day goes straight into a new calendar at midnight.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            formattedDate = dateFormat.format(c.getTime());
                            //update dayTitle
                            dayTitle.setText(formattedDate);
                            // loadAttendance does nothing unless both spinners are past their
                            // placeholder.
                            loadAttendance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                datePickerDialog.show();
            }
        });

        //Show the current date
        dayTitle.setText(dateFormat.format(c.getTime()));

        //Previous day view listener
        previousDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The current day is read back from the title text, shifted by one, written
                    // back, and then reloaded for the same standard and division.
                    moveToPreviousDay(dateFormat.parse(dayTitle.getText().toString()));
                    loadAttendance();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        //Next day view listener
        nextDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    moveToNextDay(dateFormat.parse(dayTitle.getText().toString()));
                    loadAttendance();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        statusContainer = rootView.findViewById(R.id.statusContainer);
        presentText = rootView.findViewById(R.id.tvPresent);
        absentText = rootView.findViewById(R.id.tvAbsent);
        totalText = rootView.findViewById(R.id.tvTotal);

        // Called by the adapter after it saves, so the totals reflect the statuses it just changed
        // in students.
        attendanceListener = new AddAttendanceAdapter.AttendanceSavedListener() {
            @Override
            public void onAttendanceSaved() {
                updateStatusCounts();
            }
        };

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // A new standard resets the grid: a fresh adapter is built over students with the
                // current selection and the day in ISO form, and the prompt replaces the grid. If
                // the day cannot be parsed, the old adapter stays and no divisions are fetched.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                try {
                    attendanceAdapter = new AddAttendanceAdapter(
                            context, students, selectedStandard, selectedDivision,
                            CommonUtils.getIsoDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime()),
                            userSession.token, "", false, sendMenuItem, canAddAttendance,
                            attendanceListener);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_date_parsing, Toast.LENGTH_SHORT).show();
                    return;
                }
                attendanceRecycler.setAdapter(attendanceAdapter);
                messageText.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
                messageText.setVisibility(View.VISIBLE);
                attendanceRecycler.setVisibility(View.GONE);
                // The network check comes first, so going offline shows the toast even when the
                // placeholder is chosen. Online, position 0 stops before the request.
                if (CommonUtils.isNetworkAvailable(context)) {
                    if (standardSpinner.getSelectedItemPosition() == 0) {
                        return;
                    }
                    // The dialog shown here is dismissed by divisionCallback on both success and
                    // final failure.
                    progressDialog.show();
                    ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, selectedStandard).enqueue(divisionCallback);
                } else {
                    CommonUtils.showNoInternetToast(context);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Totals belong to the previous division, so they are hidden until the new roll
                // list says attendance was taken.
                statusContainer.setVisibility(View.GONE);
                selectedDivision = divisionSpinner.getSelectedItem().toString();
                // A real division is recognised by its label differing from the placeholder,
                // ignoring case. While offline nothing happens at all, not even a toast.
                if (!selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                    if (CommonUtils.isNetworkAvailable(context)) {
                        students.clear();
                        loadAttendance();
                    }
                } else {
                    // Choosing the placeholder empties students and installs an empty adapter, so
                    // the send and toggle actions act on no students.
                    students.clear();
                    try {
                        attendanceAdapter = new AddAttendanceAdapter(
                                context, students, selectedStandard, selectedDivision,
                                CommonUtils.getIsoDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime()),
                                userSession.token, "", false, sendMenuItem, canAddAttendance, attendanceListener);
                    } catch (ParseException e) {
                        Toast.makeText(getActivity(), R.string.error_date_parsing, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    messageText.setVisibility(View.VISIBLE);
                    attendanceRecycler.setVisibility(View.GONE);
                    attendanceRecycler.setAdapter(attendanceAdapter);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Handles the standards list requested at the end of onCreateView; no dialog was shown for
        // that request, so none is dismissed here.
        standardCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    messageText.setVisibility(View.VISIBLE);
                    attendanceRecycler.setVisibility(View.GONE);
                    // The body must be a JSON array of names; each element is turned into spinner
                    // text with toString.
                    String resp = response.body().string();
                    JSONArray jsonArray = new JSONArray(resp);
                    // An empty array leaves only the placeholder and disables the spinner, so no
                    // division request can follow.
                    if ((jsonArray.toString().equalsIgnoreCase("[]"))) {
                        standardItems.clear();
                        CommonUtils.showMessage(context, getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        messageText.setText(getStringPref("standard") + "s not available");
                        standardItems.add(getStringPref("standard"));
                        // The adapter is set again because its list was changed in place.
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        messageText.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
                        standardSpinner.setEnabled(true);
                        standardItems.clear();
                        standardItems.add(getStringPref("standard"));

                        // With names a, b returned, standardItems becomes placeholder, a, b, so
                        // the first real standard is at position 1.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            standardItems.add(jsonArray.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // The base class runs first; while it is retrying, the message and grid are left
                // as they are.
                super.onFailure(call, error);

                if (isRetrying()) {
                    return;
                }

                messageText.setText(context.getResources().getString(R.string.server_error));
                messageText.setVisibility(View.VISIBLE);
                attendanceRecycler.setVisibility(View.GONE);
            }
        };

        divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Dismisses the dialog shown by the standard spinner before the result is
                    // read and applied.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String resp = response.body().string();
                    JSONArray jsonArray = new JSONArray(resp);
                    // No divisions for this standard: only the placeholder remains and the spinner
                    // is disabled, so loadAttendance is never reached.
                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        divisionItems.clear();
                        messageText.setText(getStringPref("division") + " not available for this " + getStringPref("standard"));
                        messageText.setVisibility(View.VISIBLE);
                        attendanceRecycler.setVisibility(View.GONE);
                        divisionItems.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionItems.clear();
                        divisionItems.add(getStringPref("division"));

                        for (int i = 0; i < jsonArray.length(); i++) {
                            divisionItems.add(jsonArray.get(i).toString());
                        }

                        divisionSpinner.setAdapter(divisionAdapter);
                        messageText.setText("Please Select " + getStringPref("division"));
                        messageText.setVisibility(View.VISIBLE);
                        attendanceRecycler.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // The base failure handling runs first; the dialog stays up only while a retry is
                // under way.
                super.onFailure(call, error);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                CommonUtils.showMessage(context,
                        context.getResources().getString(R.string.server_error),
                        Toast.LENGTH_LONG);
            }
        };

        // Starts the chain by fetching standards. Offline, only the no-connection image is added
        // to the message, and nothing retries later.
        if (CommonUtils.isNetworkAvailable(context)) {
            messageText.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
            ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(standardCallback);
        } else {
            //No Internet connection
            messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            messageText.setVisibility(View.VISIBLE);
        }

        // These adapters wrap the same lists the callbacks refill, which is why the callbacks only
        // need to set them again.
        standardAdapter = new SpinnerListAdapter(context, standardItems);
        divisionAdapter = new SpinnerListAdapter(context, divisionItems);

        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);

        // Applies a roll list. With status ok, data.student_data is read as a JSON string and
        // converted by Gson into StudentInfo objects, which refill students. A new adapter is then
        // shown in the grid. Any other status shows the server's messages text instead.
        attendanceCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    String str = response.body().string();
                    JSONObject jsonObject = new JSONObject(str);
                    String status = jsonObject.getString("status");

                    if (status.equalsIgnoreCase("ok")) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        students.clear();
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the List<StudentInfo> element
                        // type, which Gson needs to build StudentInfo objects rather than maps.
                        Type type = new TypeToken<List<StudentInfo>>() {
                        }.getType();
                        List<StudentInfo> studentInfoList = gson.fromJson(dataObj.getString("student_data"), type);
                        students.addAll(studentInfoList);
                        attendanceAdapter = new AddAttendanceAdapter(context, students,
                                selectedStandard, selectedDivision,
                                CommonUtils.getIsoDateFormat().format(dateFormat.parse(dayTitle.getText().toString()).getTime()),
                                userSession.token, "", false, sendMenuItem, canAddAttendance, attendanceListener);
                        messageText.setVisibility(View.GONE);
                        attendanceRecycler.setVisibility(View.VISIBLE);
                        attendanceRecycler.setAdapter(attendanceAdapter);

                        // Totals are shown only when the server says attendance was already taken
                        // for this day; otherwise they stay hidden.
                        if (dataObj.getBoolean("attendance_taken")) {
                            updateStatusCounts();
                        } else {
                            statusContainer.setVisibility(View.GONE);
                        }
                    } else {
                        statusContainer.setVisibility(View.GONE);
                        messageText.setText(jsonObject.getString("messages"));
                        messageText.setVisibility(View.VISIBLE);
                        attendanceRecycler.setVisibility(View.GONE);
                    }
                    // The flag is stored before the guide opens, so the guide opens automatically
                    // only after the first roll response, whatever its status.
                    if (prefs.getBoolean("firstTimeNewAttendanceScreen", true)) {
                        prefs.edit().putBoolean("firstTimeNewAttendanceScreen", false).apply();
                        showHelpGuide();
                    }
                } catch (Exception e) {
                    // A missing body, a missing key, bad JSON or an unparseable day all end here
                    // with one parsing toast.
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // As in the other callbacks, the base class handles the failure first and the view
                // is left alone during a retry.
                super.onFailure(call, error);

                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageText.setText(context.getResources().getString(R.string.server_error));
                messageText.setVisibility(View.VISIBLE);
                attendanceRecycler.setVisibility(View.GONE);
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonUtils.dismissDialog(progressDialog);
        CommonUtils.dismissDialog(progressDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both actions use attendanceAdapter, which is first created when the standard spinner
            // reports a selection.
            case R.id.atttendance_send:
                attendanceAdapter.validateAndSubmit();
                break;
            case R.id.help:
                showHelpGuide();
                break;
            case R.id.toggle_selection:
                attendanceAdapter.toggleAllStatus();
                break;
        }
        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.attendance_title));
    }

    /**
     * Requests the roll list for the selected division, standard and shown day. It returns without
     * a request when either spinner is at its placeholder. The day is read from dayTitle and
     * reformatted with CommonUtils' ISO format before sending, and attendanceCallback applies the
     * reply.
     */
    private void loadAttendance() {
        if (standardSpinner.getSelectedItemPosition() == 0
                || divisionSpinner.getSelectedItemPosition() == 0) {
            return;
        }
        try {
            progressDialog.show();
            ApiClient.getInstance().getService()
                    .fetchRollNumbers(userSession.token,
                            selectedDivision, selectedStandard,
                            CommonUtils.getIsoDateFormat()
                                    .format(dateFormat.parse(dayTitle.getText().toString()).getTime())).enqueue(attendanceCallback);
        } catch (ParseException e) {
            // A parse failure happens before the request is queued, so the dialog shown above has
            // to be closed here.
            Toast.makeText(context, R.string.error_date_parsing, Toast.LENGTH_SHORT).show();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Counts a status of p, in any case, as present and every other value as absent; for example,
     * statuses p, P and a give present 2, absent 1, total 3. With no students the totals keep
     * their previous visibility and text.
     */
    private void updateStatusCounts() {
        if (students.isEmpty()) {
            return;
        }
        int presentCount = 0;
        int absentCount = 0;
        for (StudentInfo student : students) {
            if (student.status.equalsIgnoreCase("p")) {
                presentCount++;
            } else {
                absentCount++;
            }
        }
        statusContainer.setVisibility(View.VISIBLE);
        presentText.setText("Present: " + presentCount);
        absentText.setText("Absent: " + absentCount);
        totalText.setText("Total: " + students.size());
    }

    /**
     * Runs a chain of highlight steps: help, then toggle, then save, then a student tile. Each
     * step's dismissal triggers the next, and the chain needs an attached activity to find its
     * target views.
     */
    private void showHelpGuide() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        guideBuilder = new GuideView.Builder(getActivity());
        guideBuilder.setTitle("Help");
        guideBuilder.setContentText("Displays this help screen");
        guideBuilder.setGravity(GuideView.Gravity.auto);
        guideBuilder.setDismissType(GuideView.DismissType.outside);
        guideBuilder.setTargetView(getActivity().findViewById(R.id.help));
        // Dismissing one help step shows the next one
        guideBuilder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View targetView) {
                switch (targetView.getId()) {
                    case R.id.help:
                        guideBuilder.setTitle("Toggle");
                        guideBuilder.setContentText("This will invert the current selection");
                        guideBuilder.setTargetView(getActivity().findViewById(R.id.toggle_selection));

                        guideBuilder.build();
                        break;
                    case R.id.toggle_selection:
                        guideBuilder.setTitle("Save");
                        guideBuilder.setContentText("This will submit the attendance");
                        guideBuilder.setTargetView(getActivity().findViewById(R.id.atttendance_send));
                        guideBuilder.build();

                        break;
                    case R.id.atttendance_send:
                        // The student tile step is skipped, ending the chain, when the grid has no
                        // students to point at.
                        if (students.isEmpty()) {
                            return;
                        }
                        guideBuilder.setTitle("Student Tile");
                        guideBuilder.setContentSpan((Spannable) Html.fromHtml(
                                "Represents roll-number and name of student<br/><br/>" +
                                        "<b><font color='#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.attendance_present) & 0x00ffffff) + "'>GREEN</font></b> means Present<br/>" +
                                        "<b><font color='#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.attendance_absent) & 0x00ffffff) + "'>RED</font></b> means Absent<br/><br/>" +
                                        "<b>SINGLE TAP</b>: toggle the status<br/><b>LONG PRESS</b>: reveal detailed information"));
                        // Points at the first grid tile that is completely on screen.
                        guideBuilder.setTargetView(layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()));
                        guideBuilder.build();
                        break;
                    default:
                        // Any other target ends the sequence without showing another step.
                        return;
                }
                guideView = guideBuilder.build();
                guideView.show();
            }
        });
        guideView = guideBuilder.build();
        guideView.show();
    }

    /**
     * Calendar.add rolls into the next month or year, so a step past the last day of a month lands
     * on the 1st of the next month. The new day is written to dayTitle, where the next request
     * reads it.
     */
    private void moveToNextDay(Date date) {
        c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        formattedDate = dateFormat.format(c.getTime());
        dayTitle.setText(formattedDate);
    }

    /**
     * Mirrors moveToNextDay with a step of minus one, so a step back from the 1st lands on the
     * last day of the previous month.
     */
    private void moveToPreviousDay(final Date date) {
        c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, -1);
        formattedDate = dateFormat.format(c.getTime());
        dayTitle.setText(formattedDate);
    }
}
