/*
 * Lets a user pick a class (standard and division), list the students whose fees are due on a
 * chosen date or for a chosen installment, and send reminder notifications to selected students.
 * The filter lists load from the server in a chain: picking a standard fetches its divisions, and
 * picking a division while the installment radio button is checked fetches that class's
 * installments. Every spinner list keeps a placeholder at index 0, so a selected position of 0
 * means nothing is chosen. The search button validates the filters and posts them. The reply
 * refills the students list shared with FeeDueAdapter, and the reminder menu item is shown only
 * when rows come back. Selection mode, keyed off the reminder button's visibility, lets the chosen
 * students' keys be posted as notifications.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.adapter.FeeDueAdapter;
import com.brirotro.edu.beans.FeeDue;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeSearchByDueDateOrInstallmentActivity extends BaseAppCompatActivity {

    /**
     * Gson target for one entry of the installments response; loadInstallments copies key into the
     * map's "id" (later sent as fees_structure_id) and value into its "name" (the text the
     * installment spinner shows).
     */
    public class KeyValue {
        @SerializedName("key")
        public String key;
        @SerializedName("value")
        public String value;
    }

    /**
     * Both menu items are assigned in onCreateOptionsMenu; the search request and
     * toggleSelectionMode change their visibility, so those paths rely on the menu having been
     * created first.
     */
    private MenuItem toggleSelectionItem, sendReminderItem;
    private Context context;
    private CustomSpinner standardSpinner, divisionSpinner;
    private AppCompatButton sendReminderButton, searchButton;
    /**
     * Scratch map reused whenever an installment entry is built; a new HashMap is created before
     * each add, so entries already in installments are never overwritten.
     */
    private HashMap<String, String> currentItem;
    /**
     * Holds the chosen due date and seeds the date picker's initial year, month and day; each pick
     * replaces it with a new GregorianCalendar.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    /**
     * Label of the placeholder installment entry, paired with id "-1" at index 0.
     */
    private String defaultOptionLabel = "Select one";
    private View dueDateContainer, currentSelectionContainer, filterContainer, filterOutsideTouchView, filterContainerContent;
    Animator revealAnimator;
    private RadioButton installmentRadioButton;
    /**
     * dueDate is the ISO-formatted date sent in due-date searches. selectedStandard and
     * selectedDivision record the class last used for a request (the standard when divisions are
     * fetched, both when installments arrive); they are compared with the spinners to skip
     * reloading installments for an unchanged class, and an empty string means none recorded.
     */
    private String dueDate, selectedStandard = "", selectedDivision = "";
    private CustomSpinner installmentSpinner;
    private TextView dueDateText, classText, dateOrInstallmentText, counterText;
    private RadioGroup radioGroup;
    private ArrayAdapter<String> standardAdapter, divisionAdapter;
    private SimpleAdapter installmentAdapter;
    /**
     * Backing list of installmentAdapter; each map has "id" and "name", with the placeholder entry
     * first after every fill.
     */
    private ArrayList<HashMap<String, String>> installments = new ArrayList<>();
    /**
     * Backing lists of standardAdapter and divisionAdapter; every fill starts with the "standard"
     * or "division" preference label as the index-0 placeholder, then appends the server values.
     */
    private ArrayList<String> standards = new ArrayList<>();
    private ArrayList<String> divisions = new ArrayList<>();
    /**
     * Passed to FeeDueAdapter when it is created; search callbacks clear and refill this same list
     * in place and then call notifyDataSetChanged, rather than giving the adapter a new list.
     */
    private List<FeeDue> students = new ArrayList<>();
    private RecyclerView recyclerView;
    private FeeDueAdapter studentAdapter;
    private TextView noRecordText;

    @Override
    public void onBackPressed() {
        // Back first closes an open filter panel and stays on the screen; only when the panel is
        // already hidden does it leave.
        if (filterContainer.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_search_by_due_or_installment);


        setToolbarTitle(getString(R.string.activity_title_fees_student_search));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        context = getApplicationContext();

        // The service is created here, before any getService() call made by the listeners and
        // loaders below.
        ApiClient.getInstance().createService();

        showBanner(findViewById(R.id.adView), 55);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        dueDateContainer = findViewById(R.id.dueDateSearchContainer);
        dueDateText = (TextView) findViewById(R.id.tvDueDateSearch);
        classText = (TextView) findViewById(R.id.tvClasses);
        dateOrInstallmentText = (TextView) findViewById(R.id.tvDateOrInstallment);
        counterText = (TextView) findViewById(R.id.tvCounterDisplay);
        standardSpinner = (CustomSpinner) findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) findViewById(R.id.divisionSpinner);
        installmentSpinner = (CustomSpinner) findViewById(R.id.installmentSpinner);

        sendReminderButton = (AppCompatButton) findViewById(R.id.btnSendNotificationReminder);
        sendReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReminders();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioButtonDue: {
                        dueDateContainer.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.radioButtonInstallment: {
                        dueDateContainer.setVisibility(View.GONE);
                        // Switching to installment mode fetches installments only when the
                        // spinners differ from the recorded class; if both match, the current
                        // installment list is kept as it is.
                        if(selectedStandard.equals(standardSpinner.getSelectedItem().toString()) && selectedDivision.equals(divisionSpinner.getSelectedItem().toString())) {
                            break;
                        }
                        loadInstallments();
                        break;
                    }
                }
            }
        });
        installmentRadioButton = (RadioButton) findViewById(R.id.radioButtonInstallment);
        recyclerView = (RecyclerView) findViewById(R.id.rvStudentList);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext() ,layoutManager.getOrientation()));
        studentAdapter = new FeeDueAdapter(getApplicationContext(), students, getPrefString("roll_no"));
        recyclerView.setAdapter(studentAdapter);

        // Each class list is seeded with its placeholder so position 0 exists before the server
        // lists arrive.
        standards.add(getPrefString("standard"));
        divisions.add(getPrefString("division"));

        // The installment list starts empty, so this leaves it holding just the placeholder entry.
        addInstallmentPlaceholder();

        standardAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, standards);
        standardSpinner.setAdapter(standardAdapter);

        divisionAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, divisions);
        divisionSpinner.setAdapter(divisionAdapter);

        // Each map's "name" value is bound into the text view of the shared dropdown row layout.
        installmentAdapter = new SimpleAdapter(context, installments, R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        installmentSpinner.setAdapter(installmentAdapter);

        searchButton = (AppCompatButton) findViewById(R.id.btnSearch);

        filterContainer = findViewById(R.id.filterContainer);
        filterContainerContent = findViewById(R.id.filterContainerContent);
        filterOutsideTouchView = findViewById(R.id.filterOutsideDummyTouchView);
        currentSelectionContainer = findViewById(R.id.currentSelectionContainer);

        // Prompt stays visible until the first search replaces or hides it.
        noRecordText.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division"));
        noRecordText.setVisibility(View.VISIBLE);
        loadStandards();
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Placeholder standard chosen: divisions and installments are reset to just their
                // placeholders and the adapters are set again so the spinners reload; nothing is
                // fetched.
                if(position == 0) {
                    divisions.clear();
                    divisions.add(getPrefString("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                    installments.clear();
                    addInstallmentPlaceholder();
                    installmentSpinner.setAdapter(installmentAdapter);
                    return;
                }
                if (!CommonUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Recorded before the request is sent, so it holds the chosen standard even if the
                // divisions call fails.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                loadingDialog.show();
                // The reply body is a JSON array of strings; for example ["A","B"] leaves
                // divisions as [placeholder, "A", "B"], so the real divisions start at position 1.
                ApiClient.getInstance().getService().fetchAttendanceDivision(userData.token, standardSpinner.getSelectedItem().toString()).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            List<String> results = new Gson().fromJson(response.body().string(), new TypeToken<List<String>>() {
                            }.getType());
                            divisions.clear();
                            divisions.add(getPrefString("division"));
                            divisions.addAll(results);
                            // The adapter is set again instead of only being notified, so the
                            // spinner reloads its items from the refilled list.
                            divisionSpinner.setAdapter(divisionAdapter);
                            // An empty array still leaves the placeholder in place, and the toast
                            // explains why nothing else can be picked.
                            if (results.size() == 0) {
                                Toast.makeText(context, getPrefString("division") + " not available for this " + getPrefString("standard"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        // The dialog is dismissed after both a successful parse and a parse
                        // failure, since both branches fall through to here.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // super.onFailure runs first; when isRetrying() then reports true, the
                        // handler returns without touching the dialog or showing a toast.
                        super.onFailure(call, t);
                        if (isRetrying()) return;
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Placeholder division chosen: selectedDivision is cleared so a later real pick
                // counts as a change, and installments go back to the placeholder alone.
                if(position == 0) {
                    selectedDivision = "";
                    installments.clear();
                    addInstallmentPlaceholder();
                    installmentSpinner.setAdapter(installmentAdapter);
                    return;
                }
                if (!CommonUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Installments are fetched only in installment mode and only when standard or
                // division differs from the recorded class; due-date mode needs nothing until the
                // search.
                if(installmentRadioButton.isChecked() && (!selectedStandard.equals(standardSpinner.getSelectedItem().toString()) || !selectedDivision.equals(divisionSpinner.getSelectedItem().toString()))) {
                    loadInstallments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Due date starts at today with seconds cleared; the visible text uses the display format
        // while dueDate uses the ISO format sent to the server.
        calendar = Calendar.getInstance();
        calendar.clear(Calendar.SECOND);

        dueDateText.setText(CommonUtils.getDisplayDateFormat().format(calendar.getTime()));
        dueDate = CommonUtils.getIsoDateFormat().format(calendar.getTime());

        dueDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current calendar date, and its month is zero-based like
                // Calendar's. A pick updates both the visible text and dueDate, so the next search
                // uses the new date.
                datePickerDialog = new DatePickerDialog(FeeSearchByDueDateOrInstallmentActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar = new GregorianCalendar(year, month, dayOfMonth);
                        dueDateText.setText(CommonUtils.getDisplayDateFormat().format(calendar.getTime()));
                        dueDate = CommonUtils.getIsoDateFormat().format(calendar.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel opens at once; loadStandards then returns early without a request when
                // standards were already loaded.
                showFilterPanel();
                loadStandards();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search request is sent only after validateInputs passes.
                if (!validateInputs()) return;
                searchStudents();
            }
        });

        filterOutsideTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A down touch outside the panel closes it and is consumed, so the touch does not
                // reach the views underneath; other actions are passed on.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilterPanel();
                    return true;
                }
                return false;
            }
        });

        installmentSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Warns when the installment spinner is tapped while standard or division is still
                // on its placeholder; returning false still lets the spinner handle the touch and
                // open.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP && (standardSpinner.getSelectedItemPosition() == 0 || divisionSpinner.getSelectedItemPosition() == 0)) {
                    Toast.makeText(context,"Please select "+getPrefString("standard")+" & "+ getPrefString("division") +" both",Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fees_search_by_due_date, menu);
        toggleSelectionItem = menu.findItem(R.id.toggleSelection);
        sendReminderItem = menu.findItem(R.id.sendReminder);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                hideKeyboard();
                onBackPressed();
                break;
            }
            case R.id.toggleSelection: {
                // Guards the toggle-all action when there is no adapter or no listed student, so
                // selection is never toggled on an empty list.
                if (studentAdapter == null || students.size() == 0) {
                    Toast.makeText(context, "There are no items!", Toast.LENGTH_SHORT).show();
                    break;
                }
                studentAdapter.toggleAllSelection();
                break;
            }
            case R.id.sendReminder: {
                // The reminder menu item only switches selection mode; the request itself is sent
                // by the reminder button.
                toggleSelectionMode();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Searches the students of the selected class by due date or by installment.
    private void searchStudents() {
        RequestBody requestBody;
        try {
            // Builds {"SclFees": {standard, division, filter_by, and either fees_structure_id or
            // due_date}}; installment mode sends filter_by "installment" with the selected map's
            // id, and due-date mode sends "due-date" with dueDate.
            final JSONObject requestJson = new JSONObject();
            requestJson.put("standard", standardSpinner.getSelectedItem().toString());
            requestJson.put("division", divisionSpinner.getSelectedItem().toString());
            if (installmentRadioButton.isChecked()) {
                requestJson.put("filter_by", "installment");
            } else {
                requestJson.put("filter_by", "due-date");
            }
            if (installmentRadioButton.isChecked()) {
                // The installment spinner's selected item is the HashMap from installments;
                // validateInputs has already rejected position 0, so the placeholder id "-1" is
                // not sent.
                requestJson.put("fees_structure_id", ((HashMap<String, String>) installmentSpinner.getSelectedItem()).get("id"));
            } else {
                requestJson.put("due_date", dueDate);
            }
            final JSONObject json = new JSONObject();
            json.put("SclFees", requestJson);
            requestBody = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong while sending Standard or Division!", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        // The reminder item is hidden before every search and shown again only when the reply
        // holds at least one student, so it cannot act on an earlier result list.
        sendReminderItem.setVisible(false);
        ApiClient.getInstance().getService().postStudentDueDateMissReport(userData.token, requestBody).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The header is refreshed before the body is read, so the class, the filter
                    // and a zero count appear even when the status is not ok.
                    hideFilterPanel();
                    noRecordText.setVisibility(View.GONE);
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    students.clear();
                    // Leaves any active selection mode by hiding the reminder button, since the
                    // previous rows are being cleared.
                    sendReminderButton.setVisibility(View.GONE);
                    classText.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
                    dateOrInstallmentText.setText(installmentRadioButton.isChecked() ? ("Installment: " + ((HashMap<String, String>) installmentSpinner.getSelectedItem()).get("name")) : "Due Date: " + dueDateText.getText());
                    counterText.setText("Showing 0 Results");
                    final JSONObject object = new JSONObject(response.body().string());
                    // Any status other than "ok" (case-insensitive) shows the server's messages
                    // text in place of the list, which was already cleared above.
                    if (!object.getString("status").equalsIgnoreCase("ok")) {
                        studentAdapter.notifyDataSetChanged();
                        noRecordText.setText(object.getString("messages"));
                        noRecordText.setVisibility(View.VISIBLE);
                        return;
                    }
                    // getString returns the data value as JSON text, which Gson parses into FeeDue
                    // rows; an empty array leaves the count at 0 and the reminder item hidden.
                    List<FeeDue> studentList = new Gson().fromJson(object.getString("data"), new TypeToken<List<FeeDue>>() {
                    }.getType());
                    if(studentList.size() > 0) {
                        sendReminderItem.setVisible(true);
                    }
                    counterText.setText("Showing " + studentList.size() + " Results");
                    students.addAll(studentList);
                    studentAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    students.clear();
                    studentAdapter.notifyDataSetChanged();
                    noRecordText.setText(context.getResources().getString(R.string.server_error));
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                // A failure without retry clears the list and shows the server error message; the
                // dialog is not dismissed in this handler.
                students.clear();
                studentAdapter.notifyDataSetChanged();
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                noRecordText.setVisibility(View.VISIBLE);
            }
        });
    }

    // Adds the placeholder entry to the installment list.
    private void addInstallmentPlaceholder() {
        // Appends rather than replaces, so callers clear installments first when they want a fresh
        // list; the "-1" id marks the entry validateInputs rejects at position 0.
        currentItem = new HashMap<>();
        currentItem.put("id", "-1");
        currentItem.put("name", defaultOptionLabel);
        installments.add(currentItem);
    }

    private void loadStandards() {
        // The network check runs before the already-loaded check, so an offline tap on the
        // selection header still shows the no-internet toast.
        if (!CommonUtils.isNetworkAvailable(context)) {
            CommonUtils.showNoInternetToast(context);
            return;
        }
        // Standards are fetched only once: once anything beyond the placeholder is in the list,
        // later calls such as header taps return here.
        if (standards.size() > 1) return;
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchStandards(userData.token).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Here the dialog is dismissed before parsing, so a parse failure does not
                    // leave it showing.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    List<String> results = new Gson().fromJson(response.body().string(), new TypeToken<List<String>>() {
                    }.getType());
                    standards.clear();
                    standards.add(getPrefString("standard"));
                    // For example a reply of ["5","6"] leaves standards as [placeholder, "5",
                    // "6"].
                    standards.addAll(results);
                    standardSpinner.setAdapter(standardAdapter);
                    // With no standards only the placeholder remains, so the message is shown both
                    // as a toast and in place of the list.
                    if (results.size() == 0) {
                        Toast.makeText(context, getPrefString("standard")+"s not available", Toast.LENGTH_SHORT).show();
                        noRecordText.setText(getPrefString("standard")+"s not available");
                        noRecordText.setVisibility(View.VISIBLE);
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
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                noRecordText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadInstallments() {
        // Checked in this order, so one message covers both missing and the later checks name only
        // the spinner still on its placeholder.
        if (standardSpinner.getSelectedItemPosition() == 0 && divisionSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please select " + getPrefString("standard") + " & " + getPrefString("division") + " both", Toast.LENGTH_SHORT).show();
            return;
        }
        if (standardSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("standard") + "!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (divisionSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("division") + "!", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody requestBody;
        try {
            // Unlike the search, this body is a flat {"standard", "division"} object with no
            // SclFees wrapper.
            final JSONObject requestJson = new JSONObject();
            requestJson.put("standard", standardSpinner.getSelectedItem().toString());
            requestJson.put("division", divisionSpinner.getSelectedItem().toString());
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong while sending Standard or Division!", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        ApiClient.getInstance().getService().fetchInstallmentsByClass(userData.token, requestBody).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The class is recorded only when a reply arrives, so after a failure the next
                    // selection is treated as a change and fetched again; onFailure also clears
                    // both.
                    selectedStandard = standardSpinner.getSelectedItem().toString();
                    selectedDivision = divisionSpinner.getSelectedItem().toString();
                    final JSONObject json = new JSONObject(response.body().string());
                    // Each KeyValue becomes a map after the placeholder; for example key "7" with
                    // value "Term 1" becomes {"id":"7","name":"Term 1"} at position 1.
                    List<KeyValue> installmentList = new Gson().fromJson(json.getString("data"), new TypeToken<List<KeyValue>>() {
                    }.getType());
                    installments.clear();
                    addInstallmentPlaceholder();
                    for (KeyValue installment : installmentList) {
                        currentItem = new HashMap<>();
                        currentItem.put("id", installment.key);
                        currentItem.put("name", installment.value);
                        installments.add(currentItem);
                    }
                    // Setting the adapter again makes the spinner reload the refilled list; an
                    // empty reply leaves only the placeholder, which the toast explains.
                    installmentSpinner.setAdapter(installmentAdapter);
                    if (installmentList.size() == 0) {
                        Toast.makeText(context, "Installments are not available for this Class", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                selectedDivision = "";
                selectedStandard = "";
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideFilterPanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Runs the circular reveal in reverse over 300 ms, shrinking the radius from the
            // larger of the content's width and height to 0 around the given centre.
            int finalRadius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());
            int cx = (filterContainerContent.getLeft() + filterContainerContent.getRight());
            int cy = filterContainerContent.getTop();
            revealAnimator = ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, finalRadius, 0);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // The container is hidden only when the animation ends so the shrink stays
                    // visible; before Lollipop there is no animation and it is hidden at once.
                    filterContainer.setVisibility(View.GONE);
                }
            });
            revealAnimator.start();
        } else {
            filterContainer.setVisibility(View.GONE);
        }
    }

    private void sendReminders() {
        // Keys of the rows currently selected in the adapter; they are posted as the student_data
        // JSON array.
        List<String> rollNumbers = studentAdapter.getSelectedKeys();
        if (rollNumbers.size() == 0) {
            Toast.makeText(context, "No item is selected!", Toast.LENGTH_SHORT).show();
            return;
        }
        final JSONObject fetchJson = new JSONObject();
        RequestBody requestBody;
        try {
            fetchJson.put("student_data", new JSONArray(rollNumbers));
            requestBody = RequestBody.create(MediaType.parse("application/json"), fetchJson.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        // Any parsed reply shows the server's messages text; only an "ok" status calls
        // toggleSelectionMode, which leaves selection mode because the reminder button is visible.
        ApiClient.getInstance().getService().postDueDateMissNotification(userData.token, requestBody).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    if(json.getString("status").equalsIgnoreCase("ok")) {
                        toggleSelectionMode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showFilterPanel() {
        // Made visible before the reveal starts, since the animation grows the content from radius
        // 0 to the larger of its width and height; before Lollipop it simply appears.
        filterContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int finalRadius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());
            int cx = (filterContainerContent.getLeft() + filterContainerContent.getRight());
            int cy = filterContainerContent.getTop();
            revealAnimator = ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, 0, finalRadius);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.start();
        }
    }

    private void toggleSelectionMode() {
        // With no adapter or no students, selection mode is neither entered nor left; only a toast
        // is shown.
        if (studentAdapter == null || students.size() == 0) {
            Toast.makeText(context, "There are no items!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reminder button's visibility is the mode flag: entering selects every student and
        // shows the toggle-all item and the button, and leaving clears all selections and hides
        // both.
        if (sendReminderButton.getVisibility() != View.VISIBLE) {
            toggleSelectionItem.setVisible(true);
            studentAdapter.selectAll(true);
            sendReminderButton.setVisibility(View.VISIBLE);
        } else {
            toggleSelectionItem.setVisible(false);
            studentAdapter.selectAll(false);
            sendReminderButton.setVisibility(View.GONE);
        }
    }

    private boolean validateInputs() {
        // Checks run in order and stop at the first failure, so only one toast appears; the
        // installment check applies only in installment mode, where position 0 is the "-1"
        // placeholder.
        if (standardSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("standard") + "!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (divisionSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select a " + getPrefString("division") + "!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (installmentRadioButton.isChecked() && installmentSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Please Select an Installment!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
