/*
 * Screen that creates, edits or deletes one timetable entry, either a period or a break, for a
 * chosen standard and division. onCreate fills the form from Intent extras and builds four
 * cascading spinners: a standard loads its divisions, a division loads its faculties, and a
 * faculty loads its subjects, each fetched from the server, and resetting an upstream choice
 * clears the lists below it. Every list keeps a prompt item at index 0, and position 0 is treated
 * as "nothing chosen" throughout. A non-empty scheduleId switches to edit view, where standard and
 * division are fixed and never reloaded. Save and delete post one JSON body through
 * submitSchedule, and an "ok" status finishes the screen with RESULT_OK.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EventTypes;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The spinner adapters wrap the list fields directly, so those lists are only ever changed in
 * place and the adapter is then set again to refresh the spinner.
 */
public class AddScheduleActivity extends BaseAppCompatActivity {
    TextView dateText, startTimeText, endTimeText;

    /**
     * Start and end come from Calendar.getInstance(), so only their hour and minute are chosen by
     * the user; the date sent to the server comes from formattedDate, not from these two.
     */
    private Calendar dateCalendar, startCalendar, endCalendar;
    /**
     * API-format text of dateCalendar, updated together with dateText whenever the date changes so
     * the two always agree.
     */
    private String formattedDate;
    /**
     * Null in add view; set from the "scheduleID" extra in edit view, and that alone decides the
     * toolbar title, the "add"/"update" action and whether delete can be shown.
     */
    private String scheduleId;

    /**
     * Ids to preselect once the faculty or subject list arrives, with zero meaning none; the load
     * callbacks set them back to zero after the first match so later reloads don't force the same
     * choice.
     */
    private int facultyId, subjectId;
    private EditText classRoomEdit;
    CustomSpinner standardSpinner, divisionSpinner, facultySpinner, subjectSpinner;
    List<String> standardList = new ArrayList<>();
    List<String> divisionList = new ArrayList<>();
    /**
     * Each map holds "id" and "name"; index 0 is the prompt with id "-1", and the SimpleAdapters
     * display only "name".
     */
    ArrayList<HashMap<String, String>> subjectItems = new ArrayList<>();
    ArrayList<HashMap<String, String>> facultyItems = new ArrayList<>();

    ArrayAdapter standardAdapter, divisionAdapter;
    SimpleAdapter subjectAdapter, facultyAdapter;
    /**
     * Scratch reference reused for every faculty or subject map; each use assigns a fresh HashMap
     * before filling it, so no two list entries share a map.
     */
    HashMap<String, String> currentItem;

    private String facultyPrompt = "Please Select Faculty";
    private String subjectPrompt = "Please Select Subject";

    private boolean suppressFacultyLoad = true; // skips the first division reload while standard & division come preselected

    /**
     * Order matters: extras are read first, adapters are built over the final list objects,
     * preselections are applied, and the item-selected listeners are attached last; the spinners
     * still report their selections to those listeners afterwards, which is why
     * suppressFacultyLoad exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule);
        ApiClient.getInstance().createService();
        dateCalendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // End defaults to 30 minutes after start, so a form opened at 14:10 shows 14:10 to 14:40.
        endCalendar.setTimeInMillis(endCalendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(30));
        classRoomEdit = (EditText) findViewById(R.id.etClassRoom);
        standardSpinner = (CustomSpinner) findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) findViewById(R.id.divisionSpinner);
        facultySpinner = (CustomSpinner) findViewById(R.id.facultySpinner);
        subjectSpinner = (CustomSpinner) findViewById(R.id.subjectSpinner);
        dateText = (TextView) findViewById(R.id.tvDate);
        startTimeText = (TextView) findViewById(R.id.tvStartTime);
        endTimeText = (TextView) findViewById(R.id.tvEndTime);
        TextView radioButtonPeriod = (TextView) findViewById(R.id.radioButtonPeriod);
        radioButtonPeriod.setText(getPrefString("period"));

        ((RadioGroup) findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Break hides the faculty, subject and classroom inputs, but their spinner values
                // remain and are still sent by submitSchedule; only the save checks skip them for
                // a break.
                switch (checkedId) {
                    case R.id.radioButtonBreak:
                        facultySpinner.setVisibility(View.GONE);
                        subjectSpinner.setVisibility(View.GONE);
                        classRoomEdit.setVisibility(View.GONE);
                        break;
                    case R.id.radioButtonPeriod:
                        facultySpinner.setVisibility(View.VISIBLE);
                        subjectSpinner.setVisibility(View.VISIBLE);
                        classRoomEdit.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        Intent intent = getIntent();
        // Lists passed in the intent replace the defaults outright; without them each list holds
        // just its prompt, which makes the size check further down call loadStandards.
        if (intent.hasExtra("standardList")) {
            standardList = new Gson().fromJson(intent.getStringExtra("standardList"), new TypeToken<List<String>>() {
            }.getType());
        } else
            standardList.add(getPrefString("standard")); // prompt item for Standard

        if (intent.hasExtra("divisionList")) {
            divisionList = new Gson().fromJson(intent.getStringExtra("divisionList"), new TypeToken<List<String>>() {
            }.getType());
        } else
            divisionList.add(getPrefString("division")); // prompt item for Division

        if (intent.hasExtra("scheduleID"))
            scheduleId = intent.getStringExtra("scheduleID");

        // Each time extra treats 0 as absent, so an explicit 0 keeps the current-time default.
        if (intent.hasExtra("date")) {
            long timeMillis = intent.getLongExtra("date", 0);
            if (timeMillis != 0)
                dateCalendar.setTimeInMillis(timeMillis);
        }
        if (intent.hasExtra("startTimeMillis")) {
            long timeMillis = intent.getLongExtra("startTimeMillis", 0);
            if (timeMillis != 0)
                startCalendar.setTimeInMillis(timeMillis);
        }
        if (intent.hasExtra("endTimeMillis")) {
            long timeMillis = intent.getLongExtra("endTimeMillis", 0);
            if (timeMillis != 0)
                endCalendar.setTimeInMillis(timeMillis);
        }
        if (intent.hasExtra("facultyID")) {
            facultyId = intent.getIntExtra("facultyID", 0);
        }
        if (intent.hasExtra("subjectID")) {
            subjectId = intent.getIntExtra("subjectID", 0);
        }
        // eventType is read as a long, and any value other than EventTypes.typeOne checks the period
        // button; checking a button triggers the radio group listener above, which sets the field
        // visibility.
        if (intent.hasExtra("eventType")) {
            ((RadioButton) findViewById(R.id.radioButtonPeriod)).setChecked(!(intent.getLongExtra("eventType", 0) == EventTypes.typeOne));
            ((RadioButton) findViewById(R.id.radioButtonBreak)).setChecked(intent.getLongExtra("eventType", 0) == EventTypes.typeOne);
        }

        if (intent.hasExtra("classRoom")) {
            if (!TextUtils.isEmpty(intent.getStringExtra("classRoom")))
                classRoomEdit.setText(intent.getStringExtra("classRoom"));
        }

        // Formatted only after all extras are applied, so the texts show the final calendar
        // values.
        dateText.setText(CommonUtils.getDisplayDateFormat().format(dateCalendar.getTime()));
        formattedDate = CommonUtils.getIsoDateFormat().format(dateCalendar.getTime());
        // Start and end are shown as 24-hour "HH:mm" texts, and submitSchedule sends these texts
        // as they stand, so this format is what the server receives.
        startTimeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(startCalendar.getTime()));
        endTimeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(endCalendar.getTime()));
        setToolbarTitle(getString(TextUtils.isEmpty(scheduleId) ? R.string.add_schedule_title : R.string.edit_schedule_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        showBanner(findViewById(R.id.adView), 74);
        // Faculty list: prompt at index 0, plus for a faculty login that faculty at index 1, which
        // is later selected and locked.
        currentItem = new HashMap<>();
        currentItem.put("id", "-1");
        currentItem.put("name", facultyPrompt);
        facultyItems.add(currentItem);
        if (userData.isTeacher()) {
            currentItem = new HashMap<>();
            currentItem.put("id", userData.userId);
            currentItem.put("name", userData.displayName);
            facultyItems.add(currentItem);
        }
        currentItem = new HashMap<>();
        currentItem.put("id", "-1");
        currentItem.put("name", subjectPrompt);
        subjectItems.add(currentItem);
        // From here on the adapters hold these exact list objects, so reassigning standardList or
        // divisionList later would leave the spinners showing stale data.
        standardAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, standardList);
        standardSpinner.setAdapter(standardAdapter);
        divisionAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, divisionList);
        divisionSpinner.setAdapter(divisionAdapter);
        facultyAdapter = new SimpleAdapter(getApplicationContext(), facultyItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        facultySpinner.setAdapter(facultyAdapter);
        subjectAdapter = new SimpleAdapter(getApplicationContext(), subjectItems, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        subjectSpinner.setAdapter(subjectAdapter);
        // One item or fewer means only the prompt came in, so standards are fetched; loadStandards
        // itself returns at once in edit view.
        if (standardList.size() <= 1) // if standardList is not populated
            loadStandards();
        // In add view the extra is an int position into standardList. In edit view it is read as a
        // string instead, and the list shrinks to the prompt plus that one value, locked at
        // position 1 and dimmed.
        if (intent.hasExtra("selectedStandard")) {
            if (TextUtils.isEmpty(scheduleId)) {
                standardSpinner.setSelection(intent.getIntExtra("selectedStandard", 0));
                // Position 0 means nothing was preselected, so the flag is cleared and the user's
                // first pick loads divisions normally.
                if (standardSpinner.getSelectedItemPosition() == 0)
                    suppressFacultyLoad = false; // nothing preselected, so the first selection loads normally
            } else {
                standardList.clear();
                standardList.add(getPrefString("standard"));
                standardList.add(intent.getStringExtra("selectedStandard"));
                standardSpinner.setAdapter(standardAdapter);
                standardSpinner.setSelection(1);
                standardSpinner.setEnabled(false);
                standardSpinner.setAlpha(.5F);
            }
        }
        // Same handling as the standard extra: an int position in add view, a single fixed string
        // in edit view.
        if (intent.hasExtra("selectedDivision")) {
            if (TextUtils.isEmpty(scheduleId)) {
                divisionSpinner.setSelection(intent.getIntExtra("selectedDivision", 0));
                if (divisionSpinner.getSelectedItemPosition() == 0)
                    suppressFacultyLoad = false; // nothing preselected, so the first selection loads normally
            } else {
                divisionList.clear();
                divisionList.add(getPrefString("division"));
                divisionList.add(intent.getStringExtra("selectedDivision"));
                divisionSpinner.setAdapter(divisionAdapter);
                divisionSpinner.setSelection(1);
                divisionSpinner.setEnabled(false);
                divisionSpinner.setAlpha(.5F);
            }
        }

        // a faculty is preselected: load all faculties, or show only the given one
        if (facultyId != 0) {
            // If the user may pick a faculty, the full list is fetched and loadFaculties selects
            // the matching id when it arrives; otherwise the list is cut to the prompt plus one
            // entry built from "facultyID" and "facultyName", selected at position 1.
            if (userData.isAdmin()) {
                loadFaculties();
            } else {
                while (facultyItems.size() > 1) {
                    facultyItems.remove(facultyItems.size() - 1);
                }

                currentItem = new HashMap<>();
                currentItem.put("id", "" + facultyId);
                currentItem.put("name", intent.getStringExtra("facultyName"));
                facultyItems.add(currentItem);
                facultySpinner.setSelection(1);
            }
        }

        // a subject is preselected: show only the given one
        if (subjectId != 0) {
            // The subject list is cut to the prompt plus the given subject; a later loadSubjects
            // replaces it and selects the same id again through subjectId.
            while (subjectItems.size() > 1) {
                subjectItems.remove(subjectItems.size() - 1);
            }
            currentItem = new HashMap<>();
            currentItem.put("id", "" + subjectId);
            currentItem.put("name", intent.getStringExtra("subjectName"));
            subjectItems.add(currentItem);
            subjectSpinner.setSelection(1);
        }
        // Runs after the preselection steps, so a faculty login always ends on its own entry at
        // index 1 with the spinner disabled.
        if (userData.isTeacher()) {
            facultySpinner.setSelection(1);
            facultySpinner.setEnabled(false);
            facultySpinner.setAlpha(.5f);
        }
        if (TextUtils.isEmpty(scheduleId)) { // standard & division are fixed in edit view, so no reloading there
            // Position 0 clears divisions and everything below them. For a real standard, the
            // first callback while suppressFacultyLoad is true and canSelectFaculty() holds only
            // clears the flag, keeping the divisions that came with the intent; every later pick
            // reloads divisions. When canSelectFaculty() is false, divisions load even on the
            // first callback.
            standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        divisionList.clear();
                        divisionList.add(getPrefString("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        resetSubjects();
                        resetFaculties();
                    } else {
                        if (suppressFacultyLoad && userData.isAdmin()) {
                            suppressFacultyLoad = false;
                        } else
                            loadDivisions();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A real division loads faculties (for a faculty login that goes straight to
            // subjects); the prompt clears subjects and faculties.
            divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        resetSubjects();
                        resetFaculties();
                    } else
                        loadFaculties();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Attached in both views: position 0 clears subjects, and any real faculty fetches
        // subjects for the current standard, division and faculty.
        facultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    resetSubjects();
                else
                    loadSubjects();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_add_schedule, menu);
        // show delete-menu only in Edit-view and for users with schedule delete rights
        menu.findItem(R.id.menuDelete).setVisible(!TextUtils.isEmpty(scheduleId) && getModulePermissions() != null && getModulePermissions().schedule.canDelete == 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save checks run in a fixed order and show only the first failure: standard, division,
        // then faculty and subject only while Period is checked, then start not after end. The
        // full timestamps of both calendars are compared, and equal times pass; the 5-minute gap
        // is enforced only in the time pickers. Every branch still returns
        // super.onOptionsItemSelected.
        int id = item.getItemId();
        switch (id) {
            case R.id.menuSave:
                if (standardSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(getApplicationContext(), "Please Select " + getPrefString("standard"), Toast.LENGTH_SHORT).show();
                } else if (divisionSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(getApplicationContext(), "Please Select " + getPrefString("division"), Toast.LENGTH_SHORT).show();
                } else if (facultySpinner.getSelectedItemPosition() == 0 && ((RadioButton) findViewById(R.id.radioButtonPeriod)).isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please Select Faculty", Toast.LENGTH_SHORT).show();
                } else if (subjectSpinner.getSelectedItemPosition() == 0 && ((RadioButton) findViewById(R.id.radioButtonPeriod)).isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please Select Subject", Toast.LENGTH_SHORT).show();
                } else if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
                    Toast.makeText(getApplicationContext(), "Start-time must be lower than End-time!", Toast.LENGTH_SHORT).show();
                } else {
                    submitSchedule(TextUtils.isEmpty(scheduleId) ? "add" : "update");
                }
                break;
            case R.id.menuDelete: // ScheduleId will not be empty for this scenario
                // After confirmation, delete posts the same body as save with action "delete", so
                // the current form values travel along with the id.
                new AlertDialog.Builder(this)
                        .setTitle("Confirm Delete")
                        .setMessage("Are you sure you want to delete this Schedule?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                submitSchedule("delete");
                            }
                        })
                        .setNegativeButton("No", null)
                        .create()
                        .show();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picker opens on dateCalendar's day. The pick becomes a new GregorianCalendar at
     * midnight; DatePicker months are zero-based like Calendar.MONTH, so picking 5 March gives
     * month 2.
     */
    public void onClickDate(View view) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                dateCalendar = new GregorianCalendar(year, month, dayOfMonth);
                dateText.setText(CommonUtils.getDisplayDateFormat().format(dateCalendar.getTime()));
                formattedDate = CommonUtils.getIsoDateFormat().format(dateCalendar.getTime());
            }
        }, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DATE));
        datePickerDialog.show();
    }

    public void onClickStartTime(View view) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Builds today's calendar with the picked hour and minute. If the end no longer
                // passes hasMinimumGap, the end is pushed to start plus 5 minutes instead of
                // refusing the pick: start 10:40 with end 10:42 moves end to 10:45. The dialog's
                // last argument false opens it in 12-hour mode while the texts stay 24-hour.
                Calendar temp = Calendar.getInstance();
                temp.set(Calendar.HOUR_OF_DAY, hour);
                temp.set(Calendar.MINUTE, minute);
                // Only seconds are cleared here; hasMinimumGap clears seconds and milliseconds on
                // both calendars before it compares.
                temp.clear(Calendar.SECOND);
                startCalendar = temp;
                startTimeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(startCalendar.getTime()));
                if (!hasMinimumGap(startCalendar, endCalendar)) { // move endTime to 5 minutes after startTime
                    endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(5));
                    endTimeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(endCalendar.getTime()));
                }
            }
        }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    public void onClickEndTime(View view) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // A picked end that fails hasMinimumGap is refused with a toast and endCalendar
                // keeps its old value; unlike the start picker, nothing is adjusted.
                Calendar temp = Calendar.getInstance();
                temp.set(Calendar.HOUR_OF_DAY, hour);
                temp.set(Calendar.MINUTE, minute);
                temp.clear(Calendar.SECOND);
                if (!hasMinimumGap(startCalendar, temp)) {
                    Toast.makeText(getApplicationContext(), "Please make sure that there is minimum 5 minutes of gap between Start time and End time", Toast.LENGTH_LONG).show();
                } else {
                    endCalendar = temp;
                    endTimeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(endCalendar.getTime()));
                }
            }
        }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Builds one JSON body from the whole form and posts it, with action "add", "update" or
     * "delete". Offline, or if building the body throws, it returns without sending anything.
     */
    private void submitSchedule(final String action) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        RequestBody body = null;
        try {
            JSONObject requestBody = new JSONObject();
            // In add view scheduleId is null, and JSONObject.put with a null value leaves the key
            // out of the body.
            requestBody.put("id", scheduleId);
            requestBody.put("action", action);
            requestBody.put("event_type", ((RadioButton) findViewById(R.id.radioButtonPeriod)).isChecked() ? "period" : "break");
            requestBody.put("standard", standardSpinner.getSelectedItem().toString());
            requestBody.put("division", divisionSpinner.getSelectedItem().toString());
            // Ids come from the selected maps; when nothing is chosen, which a break allows, the
            // prompt's "-1" is parsed and sent as -1. A non-numeric id throws and lands in the
            // catch below with the "something went wrong" toast.
            requestBody.put("staff_id", Integer.parseInt((String) ((HashMap) facultySpinner.getSelectedItem()).get("id")));
            requestBody.put("subject_id", Integer.parseInt((String) ((HashMap) subjectSpinner.getSelectedItem()).get("id")));
            requestBody.put("date", formattedDate);
            // Sent exactly as displayed, e.g. "09:05".
            requestBody.put("start_time", startTimeText.getText().toString());
            requestBody.put("end_time", endTimeText.getText().toString());
            requestBody.put("classroom", classRoomEdit.getText().toString().trim());
            body = RequestBody.create(MediaType.parse("application/json"), requestBody.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().postScheduleAction(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The server's "messages" text is shown whatever the status. Only a
                // case-insensitive "ok" sets RESULT_OK and closes the screen; otherwise the form
                // stays open for another try. A missing key or unparsable reply falls into the
                // catch with a parsing-error toast.
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                hideKeyboard();

                try {
                    JSONObject mainObject = new JSONObject(response.body().string());
                    Toast.makeText(getApplicationContext(), mainObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (!mainObject.getString("status").equalsIgnoreCase("ok"))
                        return;
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // super.onFailure(call, t) runs first; when isRetrying() then reports true, the handler
                // returns without dismissing the dialog or showing a toast. Every loader below
                // follows the same pattern.
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }

        });
    }


    /**
     * Fetches divisions for the selected standard's text and rebuilds the list as prompt plus
     * results; an empty result leaves only the prompt and shows a toast. Subjects and faculties
     * are not cleared here.
     */
    private void loadDivisions() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchAttendanceDivision(userData.token, standardSpinner.getSelectedItem().toString()).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String responseString = response.body().string();
                    List<String> tempList = new Gson().fromJson(responseString, new TypeToken<List<String>>() {
                    }.getType());
                    divisionList.clear();
                    divisionList.add(getPrefString("division"));
                    divisionList.addAll(tempList);
                    divisionSpinner.setAdapter(divisionAdapter);
                    if (tempList.size() == 0)
                        Toast.makeText(getApplicationContext(), getPrefString("division") + " not available for this " + getPrefString("standard"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Placed after the try/catch so the dialog closes whether parsing worked or
                // failed; the other loaders dismiss before parsing instead.
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Otherwise the selected standard and division texts are posted, and the faculty list is
     * rebuilt from the "data" entries' staff_id and staff_name.
     */
    private void loadFaculties() {
        if (userData.isTeacher()) { // a faculty login only has its own faculty, so go on with the subjects
            loadSubjects();
            return;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody body = null;
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("toFetchStandard", standardSpinner.getSelectedItem().toString());
            requestBody.put("toFetchDivision", divisionSpinner.getSelectedItem().toString());
            body = RequestBody.create(MediaType.parse("application/json"), requestBody.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchScheduleFacultyList(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                try {
                    JSONObject mainObject = new JSONObject(response.body().string());
                    if (!mainObject.getString("status").equalsIgnoreCase("ok")) {
                        String errorMessage = mainObject.getString("messages");
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray jsonArray = mainObject.getJSONArray("data");
                    // Trims to the prompt before appending, so repeated loads never duplicate
                    // entries.
                    resetFaculties();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        currentItem = new HashMap<>();
                        currentItem.put("id", jsonObject.getString("staff_id"));
                        currentItem.put("name", jsonObject.getString("staff_name"));
                        facultyItems.add(currentItem);
                    }
                    facultySpinner.setAdapter(facultyAdapter);
                    // Selects once: the first entry whose id equals facultyId is chosen and
                    // facultyId is cleared. The prompt's "-1" is parsed too, so every id must be
                    // numeric or the loop throws into the parsing-error branch. Example: facultyId
                    // 12 with data ids "7" and "12" gives prompt, 7, 12 and selection 2.
                    if (facultyId != 0) {
                        for (int i = 0; i < facultyItems.size(); i++) {
                            if (Integer.parseInt(facultyItems.get(i).get("id")) == facultyId) {
                                facultySpinner.setSelection(i);
                                facultyId = 0;
                                break;
                            }
                        }
                    }
                    if (jsonArray.length() == 0)
                        Toast.makeText(getApplicationContext(), "Faculties are not available for this " + getPrefString("standard") + " & " + getPrefString("division"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On success the standard list becomes prompt plus results, and divisions, subjects and
     * faculties are all cleared, since nothing below a standard is valid until one is chosen
     * again.
     */
    private void loadStandards() {
        if (!TextUtils.isEmpty(scheduleId)) // in edit view standard & division is single selection & we don't need to load all these standards & divisions
            return;
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchStandards(userData.token).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    List<String> tempList = new Gson().fromJson(responseString, new TypeToken<List<String>>() {
                    }.getType());
                    standardList.clear();
                    standardList.add(getPrefString("standard"));
                    standardList.addAll(tempList);
                    standardSpinner.setAdapter(standardAdapter);
                    divisionList.clear();
                    divisionList.add(getPrefString("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                    resetSubjects();
                    resetFaculties();
                    if (tempList.size() == 0)
                        Toast.makeText(getApplicationContext(), getPrefString("standard") + " not available!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the standard, division and selected faculty id, then rebuilds subjects from the "data"
     * entries' subject_id and subject_name; subjectId is matched and cleared once, the same way
     * loadFaculties handles facultyId.
     */
    private void loadSubjects() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody body = null;
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("toFetchStandard", standardSpinner.getSelectedItem().toString());
            requestBody.put("toFetchDivision", divisionSpinner.getSelectedItem().toString());
            requestBody.put("toFetchFacultyId", Integer.parseInt((String) ((HashMap) facultySpinner.getSelectedItem()).get("id")));
            body = RequestBody.create(MediaType.parse("application/json"), requestBody.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().postScheduleSubjects(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                try {
                    JSONObject mainObject = new JSONObject(response.body().string());
                    if (!mainObject.getString("status").equalsIgnoreCase("ok")) {
                        String errorMessage = mainObject.getString("messages");
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray jsonArray = mainObject.getJSONArray("data");
                    resetSubjects();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        currentItem = new HashMap<>();
                        currentItem.put("id", jsonObject.getString("subject_id"));
                        currentItem.put("name", jsonObject.getString("subject_name"));
                        subjectItems.add(currentItem);
                    }
                    subjectSpinner.setAdapter(subjectAdapter);
                    if (subjectId != 0) {
                        for (int i = 0; i < subjectItems.size(); i++) {
                            if (Integer.parseInt(subjectItems.get(i).get("id")) == subjectId) {
                                subjectSpinner.setSelection(i);
                                subjectId = 0;
                                break;
                            }
                        }
                    }
                    if (jsonArray.length() == 0)
                        Toast.makeText(getApplicationContext(), "Subjects are not available!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying())
                    return;
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps index 0, the prompt, and removes index 1 until one item is left, e.g. size 4 to 3 to 2
     * to 1. A faculty login returns unchanged, so its own entry at index 1 is never dropped.
     */
    private void resetFaculties() {
        if (userData.isTeacher())
            return;
        while (facultyItems.size() > 1) {
            facultyItems.remove(1);
        }
        facultySpinner.setAdapter(facultyAdapter);
    }

    /**
     * Same trimming for subjects, with no faculty-login exception.
     */
    private void resetSubjects() {
        while (subjectItems.size() > 1) {
            subjectItems.remove(1);
        }
        subjectSpinner.setAdapter(subjectAdapter);
    }

    /**
     * Returns true when the second minus the first, compared by hour and minute of day, is at
     * least 5 minutes. Example: 10:00 and 10:07 give 7 minutes, so true; 10:00 and 10:03 give 3,
     * and 10:58 and 11:01 give 3, so false. Both arguments are changed in
     * place, which also clears seconds and milliseconds on startCalendar and endCalendar when they
     * are passed.
     */
    private boolean hasMinimumGap(Calendar calendar1, Calendar calendar2) {
        // Clear snd and mills
        calendar1.clear(Calendar.SECOND);
        calendar2.clear(Calendar.SECOND);

        calendar1.clear(Calendar.MILLISECOND);
        calendar2.clear(Calendar.MILLISECOND);

        return (calendar2.get(Calendar.HOUR_OF_DAY) * 60 + calendar2.get(Calendar.MINUTE))
                - (calendar1.get(Calendar.HOUR_OF_DAY) * 60 + calendar1.get(Calendar.MINUTE)) >= 5; // in minutes
    }

}
