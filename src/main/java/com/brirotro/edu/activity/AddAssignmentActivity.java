/*
 * Lets a user create or edit a classwork and homework entry for a standard, division, period and
 * date, with file attachments. onCreate reads the launch extras, where a "period_id" extra
 * switches to edit mode. It then wires three spinners whose lists are refilled by chained server
 * callbacks: standards, then divisions, then periods. Camera, gallery, file-picker and share
 * results all feed the shared attachments list that the grid adapter displays. Send validates the
 * form, runs AttachmentUploadTask to turn every attachment into a server id, and then calls
 * submitWork, whose create or update callback finishes with RESULT_OK. Temporary upload and camera
 * folders are wiped both when the screen opens and when it is destroyed.
 */
package com.brirotro.edu.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import api.SchoolApiService;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.edu.adapter.AddAssignmentPeriodListAdapter;
import com.brirotro.edu.adapter.AttachmentGridAdapter;
import com.brirotro.edu.beans.Homework;
import com.brirotro.edu.beans.LabeledItem;
import com.brirotro.edu.beans.PeriodBean;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.FileCompressor;
import com.brirotro.edu.utils.FileUtils;
import com.brirotro.skipsschool.R;
import com.sybebex.activities.SybeBexActivity;
import com.welrevo.activities.MyGalleryPickerActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields and helpers used here but not declared in this class (prefs, loadingDialog, userData,
 * getPrefString, showBanner, setToolbarTitle, getModulePermissions) are inherited from
 * BaseAppCompatActivity.
 */
public class AddAssignmentActivity extends BaseAppCompatActivity {
    /**
     * Backs the attachment grid and is read by the upload task and by submitWork. The task treats
     * label as the server attachment id and subLabel as the local path. An empty label means not
     * uploaded yet, "FAIL" means the last attempt failed, and selected marks images that are
     * compressed before upload.
     */
    private List<LabeledItem> attachments = new ArrayList<>();
    /**
     * Read from prefs in onCreate, defaulting to 5. It caps what the pickers may return and how
     * many shared files are taken.
     */
    private int maxAttachments;
    /**
     * Byte limit derived in onCreate. It is compared with File.length() for shared files and
     * passed to the file picker as "sizeLimit".
     */
    private long maxAttachmentSize;
    private AttachmentGridAdapter attachmentAdapter;
    private RecyclerView attachmentsView;
    private Context context;
    /**
     * True only when the launch intent carries a "period_id" extra. It locks the standard,
     * division, period and work-date inputs and skips the standards request.
     */
    private boolean editMode = false;
    private EditText classworkEditText, homeworkEditText;
    private InputMethodManager inputManager;
    private TextView dueDateView, dayTitleView;
    private Calendar selectedDate;
    private Intent launchIntent;
    /**
     * These hold the intent extras. They start as "" so the length and isEmpty checks in onCreate
     * and elsewhere work when an extra is absent.
     */
    private String periodId = "", homeworkId = "", periodSubject = "", periodTime = "", periodDate = "", classworkDetails = "", homeworkDetails = "", dueDate = "";
    private String presetStandard = "", presetDivision = "";
    /**
     * The spinner texts. A standard or division equal to getPrefString("standard") or
     * getPrefString("division") is the placeholder entry, meaning nothing has been chosen yet.
     */
    private String selectedStandard, selectedDivision, selectedPeriodId, selectedDateText, dueDateText, classworkText, homeworkText;
    private SimpleDateFormat displayDateFormat, apiDateFormat;
    private PeriodBean defaultPeriod;
    private ArrayList<String> standards, divisions;
    private ArrayList<PeriodBean> periodList;
    private AddAssignmentPeriodListAdapter periodAdapter;
    private ArrayAdapter<String> standardAdapter, divisionAdapter;
    private CustomSpinner standardSpinner, divisionSpinner, periodSpinner;
    /**
     * Each callback is built once in onCreate and reused for every request of its kind, so
     * repeated loads all write into the same shared lists.
     */
    private ApiCallback<ResponseBody> standardsCallback, divisionsCallback, periodsCallback, workAddCallback, workUpdateCallback;
    /**
     * Set just before the camera is launched and read back in onActivityResult to find the photo.
     * The captured image comes back through this path, not through the result intent.
     */
    private String cameraImagePath;
    /**
     * Created in onCreate on the main thread, so posting to it from AttachmentUploadTask runs the
     * Runnable on the UI thread.
     */
    private Handler mainHandler;
    private Call<ResponseBody> uploadCall;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled capture (request code 7) can leave a file at the reserved path. It is
        // deleted here, and execution then reaches the RESULT_OK check below and returns.
        if (resultCode == RESULT_CANCELED && requestCode == 7) {
            if (TextUtils.isEmpty(cameraImagePath)) {
                return;
            }
            File tempFile = new File(cameraImagePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // The camera case is handled before the null-intent check because the photo is located by
        // cameraImagePath rather than by anything in the returned intent.
        if (requestCode == 7) {
            if (!TextUtils.isEmpty(cameraImagePath) && new File(cameraImagePath).exists()) {
                String picPath = cameraImagePath;
                // Camera shots get extension "jpg" and selected = true, so the upload task
                // compresses them. The empty label marks them as not yet uploaded.
                attachments.add(new LabeledItem("", picPath, "jpg", new File(picPath).getName(), true));
                attachmentAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Gallery (8) and file-picker (9) results deliver their paths in string-array extras, so
        // they need the intent.
        if (intent == null) {
            return;
        }

        switch (requestCode) {
            case 8:
                // Extension is the text after the last dot with the dot removed: "/pics/photo.JPG"
                // gives ".JPG" and then "JPG". A path with no dot gives "", which is rejected with
                // a toast and not added.
                String[] values = intent.getStringArrayExtra("selectedImagePathArray");
                for (String value : values) {
                    String extension;
                    if (value.lastIndexOf(".") == -1) {
                        extension = "";
                    } else {
                        extension = value.substring(value.lastIndexOf("."));
                        extension = extension.replace(".", "");
                    }
                    if (extension.length() == 0) {
                        Toast.makeText(context, "Invalid File: " + value, Toast.LENGTH_SHORT).show();
                    } else {
                        // Gallery picks are marked selected = true, so they are compressed before
                        // upload like camera shots.
                        attachments.add(new LabeledItem("", value, extension, new File(value).getName(), true));
                    }
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
            case 9:
                // Same extension rule as the gallery case, but file-picker items are added with
                // selected = false and are uploaded as they are.
                String[] files = intent.getStringArrayExtra("selectedFilePathArray");
                for (String value : files) {
                    String extension;
                    if (value.lastIndexOf(".") == -1) {
                        extension = "";
                    } else {
                        extension = value.substring(value.lastIndexOf("."));
                        extension = extension.replace(".", "");
                    }
                    if (extension.length() == 0) {
                        Toast.makeText(context, "Invalid File: " + value, Toast.LENGTH_SHORT).show();
                    } else {
                        attachments.add(new LabeledItem("", value, extension, new File(value).getName(), false));
                    }
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept as a field so the anonymous listeners and callbacks below can reach the activity.
        context = this;
        // The no-argument Handler binds to the current thread's Looper, which in onCreate is the
        // main thread.
        mainHandler = new Handler();
        setContentView(R.layout.activity_add_assignment);
        launchIntent = getIntent();
        String action = launchIntent.getAction();
        String type = launchIntent.getType();
        // Presence of "period_id" alone decides edit mode. Each other extra is optional and leaves
        // its field at "" when missing.
        if (launchIntent.hasExtra("period_id")) {
            editMode = true;
            periodId = launchIntent.getStringExtra("period_id");
            if (launchIntent.hasExtra("homework_id"))
                homeworkId = launchIntent.getStringExtra("homework_id");
            if (launchIntent.hasExtra("period_subject"))
                periodSubject = launchIntent.getStringExtra("period_subject");
            if (launchIntent.hasExtra("period_time"))
                periodTime = launchIntent.getStringExtra("period_time");
            if (launchIntent.hasExtra("period_date"))
                periodDate = launchIntent.getStringExtra("period_date");
            if (launchIntent.hasExtra("classwork_details"))
                classworkDetails = launchIntent.getStringExtra("classwork_details");
            if (launchIntent.hasExtra("homework_details"))
                homeworkDetails = launchIntent.getStringExtra("homework_details");
            if (launchIntent.hasExtra("due_date"))
                dueDate = launchIntent.getStringExtra("due_date");
            if (launchIntent.hasExtra("selectedStandard"))
                presetStandard = launchIntent.getStringExtra("selectedStandard");
            if (launchIntent.hasExtra("selectedDivision"))
                presetDivision = launchIntent.getStringExtra("selectedDivision");
        }
        // Placeholder period with id "0". submitWork turns a "0" period id into "", so choosing it
        // sends no period.
        defaultPeriod = new PeriodBean("0", "Select " + getPrefString("period"), false, "", "", "");
        // The edit title is shown only when existing work text was passed in. Edit mode entered
        // with just a period shows the add title.
        setToolbarTitle((editMode && (launchIntent.hasExtra("classwork_details") || launchIntent.hasExtra("homework_details"))) ? getString(R.string.edit_work_title) : getString(R.string.add_work_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Builds the service that the later getService() calls in this class rely on.
        ApiClient.getInstance().createService();
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        apiDateFormat = CommonUtils.getIsoDateFormat();
        displayDateFormat = CommonUtils.getDisplayDateFormat();

        showBanner(findViewById(R.id.adView), editMode ? 22 : 21);

        standardSpinner = (CustomSpinner) findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) findViewById(R.id.division_select_spinner);
        attachmentsView = (RecyclerView) findViewById(R.id.rvAttachments);
        // Attachments are shown three per row. Fixed size is off because the item count changes as
        // files are added.
        attachmentsView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        attachmentsView.setHasFixedSize(false);
        attachmentsView.setNestedScrollingEnabled(false);
        attachmentAdapter = new AttachmentGridAdapter(context, attachments);
        attachmentsView.setAdapter(attachmentAdapter);
        // Removes compressed copies and camera shots left from an earlier session before anything
        // new is added.
        clearTempFiles();
        maxAttachments = prefs.getInt("max_attachment_limit", 5);
        // The preference is multiplied by 1024 to give bytes. With the default 2048 the limit is
        // 1024 × 2048 = 2,097,152 bytes.
        maxAttachmentSize = 1024 * prefs.getLong("max_attachment_size", 2048L);

        periodSpinner = (CustomSpinner) findViewById(R.id.period_select_spinner);
        dayTitleView = (TextView) findViewById(R.id.day_title);
        LinearLayout dueDateLayout = (LinearLayout) findViewById(R.id.date_layout);
        LinearLayout assignmentDateLayout = (LinearLayout) findViewById(R.id.work_date_layout);
        dueDateView = (TextView) findViewById(R.id.set_date_text);
        classworkEditText = (EditText) findViewById(R.id.classwork_edittext);
        homeworkEditText = (EditText) findViewById(R.id.homework_edittext);

        homeworkEditText.setHint("Enter " + getPrefString("homework"));
        // Both text fields allow multi-line, sentence-capitalised input with suggestions turned
        // off.
        classworkEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        homeworkEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Work date and due date both start as today in display format. The work date is shown in
        // dayTitleView and the due date in dueDateView, and submitWork later parses both views.
        selectedDate = Calendar.getInstance();
        dueDateText = displayDateFormat.format(selectedDate.getTime());
        selectedDateText = displayDateFormat.format(selectedDate.getTime());

        dayTitleView.setText(dueDateText);
        dueDateView.setText(dueDateText);
        // Parses the "period_date" extra in edit mode with the pattern shown. An extra in any
        // other layout throws ParseException, which the edit block catches.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());
        if (editMode) {
            classworkEditText.setText(classworkDetails);
            homeworkEditText.setText(homeworkDetails);
            // Puts the cursor at the end of the prefilled classwork text.
            if (launchIntent.hasExtra("classwork_details")) {
                classworkEditText.setSelection(classworkEditText.getText().length());
            }
            // Existing attachments arrive as a JSON list of Homework.HomeworkAttachment. Each
            // becomes an item whose label is its attachmentId and whose path is empty. The upload
            // task skips it because the label is set, and submitWork resends that id.
            if (launchIntent.hasExtra("attachments")) {
                String json = launchIntent.getStringExtra("attachments");
                List<Homework.HomeworkAttachment> list = new Gson().fromJson(json, new TypeToken<List<Homework.HomeworkAttachment>>() {
                }.getType());
                for (Homework.HomeworkAttachment item : list) {
                    String name = item.fileName;
                    // Extension is taken from the file name: "notes.pdf" gives "pdf", and a name
                    // with no dot gives "".
                    String extension = name.lastIndexOf(".") == -1 ? "" : name.substring(name.lastIndexOf("."));
                    extension = extension.replace(".", "");
                    attachments.add(new LabeledItem(item.attachmentId, "", extension, name, false));
                }
            }
        }
        // The work date can be changed only in add mode. In edit mode its layout is also disabled
        // further down.
        if (!editMode) {
            assignmentDateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            try {
                                // DatePicker months are zero-based, as are GregorianCalendar's, so
                                // monthOfYear is passed straight through.
                                selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                selectedDateText = displayDateFormat.format(selectedDate.getTime());
                                dayTitleView.setText(selectedDateText);
                                Calendar cal = Calendar.getInstance();
                                // Keeps the due date from falling before the work date. If the
                                // newly picked work date is after the current due date, the due
                                // date is moved up to the work date.
                                Date dueDate = displayDateFormat.parse(dueDateText);
                                cal.setTime(dueDate);
                                if (CommonUtils.isAfterDay(selectedDate, cal)) {
                                    dueDateText = displayDateFormat.format(selectedDate.getTime());
                                    dueDateView.setText(dueDateText);
                                }
                                // Periods depend on the date, so they are reloaded only when a
                                // real standard and a real division are both chosen. Any exception
                                // in this handler is printed and dropped.
                                if (!selectedStandard.equalsIgnoreCase(getPrefString("standard")) && !selectedDivision.equalsIgnoreCase(getPrefString("division")))
                                    loadPeriods();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            });
        }
        // The due date can be changed in both modes. The picked day also becomes selectedDate, so
        // the next picker of either kind opens on it.
        dueDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // No comparison with the work date is made here. That is checked at send
                        // time with CommonUtils.daysBetween.
                        selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        dueDateText = displayDateFormat.format(selectedDate.getTime());
                        dueDateView.setText(dueDateText);
                    }
                }, selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
                // Days before today cannot be picked as a due date.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            }
        });
        // These lists are created once and shared with the adapters built at the end of onCreate.
        // The callbacks clear and refill them in place.
        standards = new ArrayList<>();
        divisions = new ArrayList<>();
        periodList = new ArrayList<>();
        if (!editMode) {
            // Choosing a real standard requests its divisions and empties the period list until a
            // division is picked. Choosing the placeholder resets the periods to just the
            // placeholder.
            standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedStandard = standardSpinner.getSelectedItem().toString();
                    if (!selectedStandard.equalsIgnoreCase(getPrefString("standard"))) {
                        loadDivisions(standardSpinner.getSelectedItem().toString());
                        periodList.clear();
                        // A fresh adapter is set over the shared list instead of calling
                        // notifyDataSetChanged.
                        periodAdapter = new AddAssignmentPeriodListAdapter(context, periodList);
                        periodSpinner.setAdapter(periodAdapter);
                        // Re-attaching divisionAdapter shows its current list. divisionsCallback
                        // replaces the contents when the new divisions arrive.
                        divisionSpinner.setAdapter(divisionAdapter);
                    } else {
                        periodList.clear();
                        periodList.add(defaultPeriod);
                        periodAdapter = new AddAssignmentPeriodListAdapter(context, periodList);
                        periodSpinner.setAdapter(periodAdapter);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // A real division, together with a real standard, triggers the period request for the
            // displayed work date. Otherwise only the placeholder period is offered.
            divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDivision = divisionSpinner.getSelectedItem().toString();
                    // Guards against a division event arriving while selectedStandard has not been
                    // set yet.
                    if (selectedStandard != null && selectedDivision != null) {
                        if (!selectedStandard.equalsIgnoreCase(getPrefString("standard")) && !selectedDivision.equalsIgnoreCase(getPrefString("division"))) {
                            loadPeriods();
                        } else {
                            periodList.clear();
                            periodList.add(defaultPeriod);
                            periodAdapter = new AddAssignmentPeriodListAdapter(context, periodList);
                            periodSpinner.setAdapter(periodAdapter);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);

                }
            });
            periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes periodList directly because that list backs the
                    // spinner's adapter.
                    selectedPeriodId = periodList.get(position).id;
                    // Prefill the texts when work already exists for this period
                    if (!selectedPeriodId.equalsIgnoreCase("0") && periodList.get(position).isAlreadyFilled) {
                        classworkEditText.setText(periodList.get(position).classwork);
                        homeworkEditText.setText(periodList.get(position).homework);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Expects a JSON array of standard names. The placeholder is always inserted at index 0,
        // so position 0 means nothing is chosen.
        standardsCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawBody = response.body().string();
                    final JSONArray jsonArray = new JSONArray(rawBody);
                    // Comparing the serialized array with "[]" is the empty check. With no
                    // standards, the spinner keeps only the placeholder and is disabled, so
                    // nothing further can be loaded.
                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        standards.clear();
                        CommonUtils.showMessage(context, getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
                        standards.add(getPrefString("standard"));
                        // The adapter is re-set to refresh the spinner. standardAdapter is
                        // assigned near the end of onCreate, after loadStandards has enqueued this
                        // callback.
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        standards.add(getPrefString("standard"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            standards.add(jsonArray.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base ApiCallback handles the failure first. While isRetrying() reports a
                // retry, the error message is held back.
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // Same shape as the standards callback, but it also dismisses the dialog that
        // loadDivisions showed. An empty array leaves only the placeholder and disables the
        // division spinner, so periods cannot be requested.
        divisionsCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawBody = response.body().string();
                    final JSONArray jsonArray = new JSONArray(rawBody);
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();

                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        divisions.add(getPrefString("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getPrefString("division"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            divisions.add(jsonArray.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        };

        // Expects an object with "status", and on "ok" a "data" array of periods. The list is
        // cleared first, so a failed parse leaves it empty until the next load.
        periodsCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawBody = response.body().string();
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    periodList.clear();
                    JSONObject jsonObject = new JSONObject(rawBody);
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        periodList.add(defaultPeriod);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // Only periods whose "work" is the text "false" are offered. Each is
                            // labelled by passing subject, start and end times, as in "maths (
                            // 09:00 - 09:45 )", through CommonUtils.capitalize.
                            if (jsonObject.getString("work").equalsIgnoreCase("false"))
                                periodList.add(new PeriodBean(jsonObject.getString("period_id"), CommonUtils.capitalize(jsonObject.getString("subject_name") + " ( " + jsonObject.getString("start_time") + " - " + jsonObject.getString("end_time") + " )"), jsonObject.getBoolean("work"), jsonObject.getString("classwork"), jsonObject.getString("homework"), jsonObject.getString("due_date")));
                        }
                        // A size of 1 means only the placeholder was added, so every period for
                        // that date already has work.
                        if (periodList.size() == 1)
                            Toast.makeText(context, "Assignments are already added for all " + getPrefString("period") + ".", Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-ok status still leaves the placeholder in place and shows the
                        // server's "messages" text.
                        periodList.add(defaultPeriod);
                        Toast.makeText(context, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                    // A new adapter is set over the refilled list so the spinner reflects it.
                    periodAdapter = new AddAssignmentPeriodListAdapter(context, periodList);
                    periodSpinner.setAdapter(periodAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
        };

        // Used by submitWork for new entries. On "ok" it hides the keyboard, returns RESULT_OK so
        // the caller can refresh, and finishes. Any other status keeps the screen open with an
        // error message.
        workAddCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawBody = response.body().string();
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(rawBody);
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(context, R.string.work_added, Toast.LENGTH_SHORT).show();
                        CommonUtils.hideKeyboard(inputManager, classworkEditText);
                        CommonUtils.hideKeyboard(inputManager, homeworkEditText);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        CommonUtils.showMessage(context, context.getResources().getString(R.string.error_add_work), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // Used by submitWork when editing an entry with a homework id. The success and error texts
        // depend on whether "classwork_details" was passed, that is, whether existing work text
        // was being edited.
        workUpdateCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(rawBody);
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        if (launchIntent.hasExtra("classwork_details")) {
                            Toast.makeText(context, R.string.work_updated, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.work_added, Toast.LENGTH_SHORT).show();
                        }
                        CommonUtils.hideKeyboard(inputManager, classworkEditText);
                        CommonUtils.hideKeyboard(inputManager, homeworkEditText);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        // The loading dialog is dismissed only on this non-ok branch. The success
                        // branch finishes the activity directly.
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        if (launchIntent.hasExtra("classwork_details")) {
                            CommonUtils.showMessage(context, context.getResources().getString(R.string.error_update_work), Toast.LENGTH_SHORT);
                        } else {
                            CommonUtils.showMessage(context, context.getResources().getString(R.string.error_add_work), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // In edit mode the spinners are locked to the values passed in. A non-empty preset is the
        // single entry of its list, and that spinner is disabled.
        if (editMode) {
            if (presetStandard.length() != 0) {
                selectedStandard = presetStandard;
                standards.add(selectedStandard);
                standardSpinner.setEnabled(false);
            }
            if (presetDivision.length() != 0) {
                selectedDivision = presetDivision;
                divisions.add(selectedDivision);
                divisionSpinner.setEnabled(false);
            }
            // The period spinner shows one disabled entry: "General Assignment" when "period_id"
            // is empty, otherwise "subject ( time )". Its id is "0", but send replaces the period
            // id with periodId.
            if (periodId.length() == 0) {
                periodList.add(new PeriodBean("0", "General Assignment", false, "", "", ""));
            } else {
                periodList.add(new PeriodBean("0", periodSubject + " ( " + periodTime + " )", false, "", "", ""));
            }
            periodSpinner.setEnabled(false);
            // The period spinner is greyed out to show that it is fixed.
            periodSpinner.setAlpha(0.5f);
            try {
                selectedDate = Calendar.getInstance();
                String todayDate = displayDateFormat.format(selectedDate.getTime());
                // The period date is reformatted from the intent pattern to the display format. It
                // becomes selectedDateText for due-date validation and dayTitleView text for the
                // related_date sent by submitWork.
                periodDate = displayDateFormat.format(isoDateFormat.parse(launchIntent.getStringExtra("period_date")));
                selectedDateText = periodDate;
                this.dueDateText = dueDate;
                // The due date falls back to today when the extra is missing, empty or
                // "0000-00-00". Any other value is shown and later parsed with displayDateFormat
                // in submitWork, so it is expected in that format.
                if (this.dueDateText.isEmpty() || !launchIntent.hasExtra("due_date") || this.dueDateText.equalsIgnoreCase("0000-00-00") || this.dueDateText.length() == 0)
                    this.dueDateText = todayDate;
                dueDateView.setText(dueDateText);
                dayTitleView.setText(periodDate);
            } catch (ParseException e) {
                // On a parse failure the work date display stays at today.
                e.printStackTrace();
            }
            assignmentDateLayout.setEnabled(false);
        }
        // Each list gets at least its placeholder, so every spinner has an entry at position 0
        // when its adapter is attached.
        if (standards.isEmpty()) {
            standards.add(getPrefString("standard"));
        }
        if (divisions.isEmpty()) {
            divisions.add(getPrefString("division"));
        }
        if (periodList.isEmpty()) {
            periodList.add(defaultPeriod);
        }

        // Only add mode fetches standards. Edit mode works entirely from the extras and makes no
        // request here.
        if (!editMode) {
            if (CommonUtils.isNetworkAvailable(context)) {
                loadStandards();
            } else {
                CommonUtils.showNoInternetToast(context);
            }
        }
        // The adapters wrap the same lists the callbacks later mutate, which is how server results
        // reach the spinners.
        standardAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, standards);
        standardSpinner.setAdapter(standardAdapter);
        divisionAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, divisions);
        divisionSpinner.setAdapter(divisionAdapter);
        periodAdapter = new AddAssignmentPeriodListAdapter(context, periodList);
        periodSpinner.setAdapter(periodAdapter);
        // Files shared into the app become attachments
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The single shared Uri is read from the "ParcelableExtra" key and wrapped in a list.
            // A null entry is skipped by addSharedFiles.
            Uri uri = launchIntent.getParcelableExtra("ParcelableExtra");
            ArrayList<Uri> sharedUris = new ArrayList<>(Collections.singletonList(uri));
            addSharedFiles(sharedUris);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // For multiple shares, going over the limit only triggers a toast here. addSharedFiles
            // takes at most maxAttachments of them.
            ArrayList<Uri> sharedUris = launchIntent.getParcelableArrayListExtra("ParcelableArrayListExtra");
            if (sharedUris != null) {
                if (sharedUris.size() > maxAttachments) {
                    Toast.makeText(context, "You can attach up to total " + maxAttachments + " attachments!", Toast.LENGTH_SHORT).show();
                }
                addSharedFiles(sharedUris);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attachment_send, menu);
        // Delete is shown only when editing an existing homework id, the user has delete or full
        // access, and the module permission has assignment.canDelete equal to 1. The null check
        // guards the second getModulePermissions() call.
        menu.findItem(R.id.delete).setVisible(editMode &&
                !TextUtils.isEmpty(homeworkId) &&
                (userData.hasDeleteAccess() || userData.hasFullAccess()) &&
                getModulePermissions() != null &&
                getModulePermissions().assignment.canDelete == 1);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Wipes the upload and camera folders so compressed copies and captured photos do not
        // outlive the screen.
        clearTempFiles();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send:
                // Both texts are trimmed, so whitespace-only input counts as empty in the checks
                // below.
                classworkText = classworkEditText.getText().toString().trim();
                homeworkText = homeworkEditText.getText().toString().trim();
                // Checks run in order: standard chosen, division chosen, at least one of the two
                // texts filled, and due date not before the work date. The first failure shows a
                // message and consumes the click.
                if (selectedStandard.equalsIgnoreCase(getPrefString("standard"))) {
                    CommonUtils.showMessage(context, "Please Select " + getPrefString("standard"), Toast.LENGTH_LONG);
                    return true;
                } else if (selectedDivision.equalsIgnoreCase(getPrefString("division"))) {
                    CommonUtils.showMessage(context, "Please Select " + getPrefString("division"), Toast.LENGTH_LONG);
                    return true;
                } else if (classworkText.equalsIgnoreCase("") && homeworkText.equalsIgnoreCase("")) {
                    CommonUtils.showMessage(context, "Please Enter Classwork or " + getPrefString("homework"), Toast.LENGTH_SHORT);
                    return true;
                } else if (CommonUtils.daysBetween(displayDateFormat, selectedDateText, dueDateText) < 0) {
                    CommonUtils.showMessage(context, "Due date should be greater than " + getPrefString("period") + " date.", Toast.LENGTH_LONG);
                    return true;
                }
                if (!CommonUtils.isNetworkAvailable(context)) {
                    CommonUtils.showNoInternetToast(context);
                    // Without a network the click falls through the switch to the superclass call
                    // at the end.
                    break;
                } else {
                    if (this.editMode) {
                        // In edit mode the period sent is the one from the intent, not the
                        // spinner's placeholder id.
                        this.selectedPeriodId = this.periodId;
                    }
                    // With no attachments the form is posted at once. Otherwise the upload task
                    // runs first and calls submitWork only after every attachment holds a server
                    // id.
                    if (attachments.size() == 0) {
                        submitWork();
                    } else {
                        new AttachmentUploadTask().execute();
                    }
                }
                return false;
            case R.id.attach:
                showAddAttachmentPopUp(findViewById(R.id.attach));
                return true;
            case R.id.delete:
                // After the user confirms, deleteWork is called with the token and homeworkId.
                // Only an "ok" status closes the screen with RESULT_OK.
                new AlertDialog.Builder(context)
                        .setTitle("Confirm Delete")
                        .setMessage("Are you sure you want to delete this Assignment?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CommonUtils.isNetworkAvailable(context)) {
                                    SchoolApiService apiService = ApiClient.getInstance().getService();
                                    Call<ResponseBody> callDeleteWork = apiService.deleteWork(userData.token, homeworkId);
                                    callDeleteWork.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {

                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            try {
                                                String rawBody = response.body().string();
                                                JSONObject jsonObject = new JSONObject(rawBody);
                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    Toast.makeText(context, R.string.work_deleted, Toast.LENGTH_SHORT).show();
                                                    CommonUtils.hideKeyboard(inputManager, classworkEditText);
                                                    CommonUtils.hideKeyboard(inputManager, homeworkEditText);
                                                    setResult(RESULT_OK, new Intent());
                                                    finish();
                                                } else {
                                                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_deletework), Toast.LENGTH_SHORT);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            super.onFailure(call, t);
                                            if (isRetrying()) {
                                                return;
                                            }
                                            CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                        }
                                    });
                                } else {
                                    CommonUtils.showNoInternetToast(context);
                                }
                            }
                        })
                        .setNegativeButton("No", null)
                        .create()
                        .show();
                return true;
            case android.R.id.home:
                // Up/close leaves without saving. The keyboard is hidden first so it does not stay
                // on screen over the previous activity.
                CommonUtils.hideKeyboard(inputManager, classworkEditText);
                CommonUtils.hideKeyboard(inputManager, homeworkEditText);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    public void showAddAttachmentPopUp(final View v) {
        // Dexter requests WRITE_EXTERNAL_STORAGE before any picker opens, because every source
        // writes into or reads from external storage folders.
        Dexter
                .withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Both temporary folders must exist before a source is offered. If either
                        // cannot be created, the popup is not shown.
                        if (!FileUtils.ensureDirectory(context, CommonUtils.getUploadsFolder(context)) ||
                                !FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) {
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The limit is checked when the popup opens. Pickers then get the
                        // remaining slots, so with a limit of 5 and 3 attached they may return 2.
                        if (attachments.size() >= maxAttachments) {
                            Toast.makeText(context, "You can attach up to total " + maxAttachments + " attachments!", Toast.LENGTH_SHORT).show();
                        } else {
                            PopupMenu attachPopup = new PopupMenu(context, v);
                            attachPopup.getMenuInflater().inflate(R.menu.popup_menu_attachment_assignment, attachPopup.getMenu());
                            attachPopup.show();
                            attachPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.camera:
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // resolveActivity returns null when no installed app
                                            // handles image capture, in which case a toast is
                                            // shown instead.
                                            if (intent.resolveActivity(getPackageManager()) != null) {
                                                File cameraDirectory = new File(CommonUtils.getCameraFolder(context));
                                                if (!FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) {
                                                    Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                    File image = new File(cameraDirectory, "CamAttachment_" + timestamp + ".jpg");
                                                    Uri photoURI;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        photoURI = FileProvider.getUriForFile(AddAssignmentActivity.this, "com.brirotro.skipsschool.provider", image);
                                                    } else {
                                                        photoURI = Uri.fromFile(image);
                                                    }
                                                    // Remembered for onActivityResult, which deletes the
                                                    // file on cancel or adds it on success.
                                                    cameraImagePath = image.getAbsolutePath();
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                                    startActivityForResult(intent, 7);
                                                }
                                            } else {
                                                Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                        case R.id.gallery:
                                            Intent galleryIntent = new Intent(AddAssignmentActivity.this, MyGalleryPickerActivity.class);
                                            galleryIntent.putExtra("maxSelectionLimit", remainingAttachmentSlots());
                                            startActivityForResult(galleryIntent, 8);
                                            break;
                                        case R.id.file:
                                            Intent filePickerIntent = new Intent(AddAssignmentActivity.this, SybeBexActivity.class);
                                            filePickerIntent.putExtra("maxSelectionLimit", remainingAttachmentSlots());
                                            // The file picker also gets the byte limit. Gallery
                                            // picks are not size-limited here, but they are
                                            // compressed before upload.
                                            filePickerIntent.putExtra("sizeLimit", maxAttachmentSize);
                                            startActivityForResult(filePickerIntent, 9);
                                            break;
                                    }
                                    return false;
                                }
                            });

                        }

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Storage Write permission is needed to add attachments!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                        // Continues the permission request without showing a custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void submitWork() {
        try {
            // Any exception from showing the dialog is printed, and the submission still goes
            // ahead.
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // Placeholder id "0" becomes "", which sends the entry without a period.
            if (selectedPeriodId.equalsIgnoreCase("0")) {
                selectedPeriodId = "";
            }
            // By this point every label must be a numeric server id. A non-numeric label throws
            // NumberFormatException, which ends in the catch below with a parsing toast and no
            // request.
            if (attachments.size() != 0) {
                List<Long> att = new ArrayList<>();
                for (LabeledItem item : attachments) {
                    att.add(Long.parseLong(item.label));
                }

                jsonObject.put("attachment_id", new JSONArray(att));
            }
            jsonObject.put("period_id", selectedPeriodId);
            // Both dates are read back from their views in display format and sent in the API
            // format from CommonUtils.getIsoDateFormat.
            jsonObject.put("related_date", apiDateFormat.format(displayDateFormat.parse(dayTitleView.getText().toString())));
            jsonObject.put("classworkdesc", classworkText);
            jsonObject.put("homeworkdesc", homeworkText);
            jsonObject.put("standard", selectedStandard);
            jsonObject.put("division", selectedDivision);
            jsonObject.put("due_date", apiDateFormat.format(displayDateFormat.parse(dueDateView.getText().toString())));
            // The JSON is sent as UTF-8 bytes with media type application/json.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
            // Update needs both edit mode and a homework id. Edit mode entered with only a period
            // id goes through createWork instead.
            if (editMode && !TextUtils.isEmpty(homeworkId)) {
                Call<ResponseBody> callToUpdateWork = ApiClient.getInstance().getService().updateWork(userData.token, homeworkId, requestBody);
                callToUpdateWork.enqueue(workUpdateCallback);
            } else {
                Call<ResponseBody> callToaddWork = ApiClient.getInstance().getService().createWork(userData.token, requestBody);
                callToaddWork.enqueue(workAddCallback);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes both temporary folders entirely, including any file still referenced by the
     * attachments list.
     */
    private void clearTempFiles() {
        File tempFolder = new File(CommonUtils.getUploadsFolder(context));
        FileUtils.deleteDirectory(tempFolder);
        tempFolder = new File(CommonUtils.getCameraFolder(context));
        FileUtils.deleteDirectory(tempFolder);
    }

    private int remainingAttachmentSlots() {
        // Remaining picker capacity. For example, a limit of 5 with 2 attached allows 3 more.
        return maxAttachments - attachments.size();
    }

    private void loadDivisions(String standard) {
        // Shows the loading dialog, which divisionsCallback dismisses on response or on final
        // failure.
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        Call<ResponseBody> call;
        call = ApiClient.getInstance().
                getService().
                fetchAttendanceDivision(userData.token, standard);
        call.enqueue(divisionsCallback);
    }

    private void loadPeriods() {
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        Call<ResponseBody> call;
        // Uses the ParsePosition overload of parse, which signals failure by returning null
        // instead of throwing ParseException. Periods are requested for the date currently shown
        // in dayTitleView.
        String date = apiDateFormat.format(displayDateFormat.parse(dayTitleView.getText().toString(), new java.text.ParsePosition(0)));
        call = ApiClient.getInstance().getService().fetchPeriodInfo(userData.token, selectedStandard, selectedDivision, date);
        call.enqueue(periodsCallback);
    }

    private void loadStandards() {
        // No loading dialog is shown for the standards request.
        Call<ResponseBody> call = ApiClient.getInstance().getService().fetchStandards(userData.token);
        call.enqueue(standardsCallback);
    }

    private void addSharedFiles(ArrayList<Uri> sharedUris) {
        // Processes at most maxAttachments of the shared items, without counting attachments
        // already in the list. For example, 7 shared items with a limit of 5 means only the first
        // 5 are examined.
        for (int i = 0; i < (sharedUris.size() > maxAttachments ? maxAttachments : sharedUris.size()); i++) {
            Uri uri = sharedUris.get(i);
            if (uri != null) {
                File file;
                if (uri.getScheme().equals("file")) {
                    file = new File(uri.getPath());
                    if (isInAppDataDirectory(file)) {
                        file = null;
                    }
                } else {
                    file = FileUtils.copyUriToFile(this,
                            uri,
                            Environment.getExternalStorageDirectory().toString() + "/"
                                    + getString(R.string.app_name) + "/.Uploads/",
                            FileUtils.getFileName(this, uri)
                    );
                }
                if (file != null && file.exists()) {
                    // For example, with the default limit of 2,097,152 bytes, a 3 MB file is
                    // refused with a toast and the loop moves on.
                    if (file.length() > maxAttachmentSize) {
                        Toast.makeText(context, "You can't file with size more than " + Formatter.formatShortFileSize(context, maxAttachmentSize), Toast.LENGTH_SHORT).show();
                    } else {
                        // Shared files are added with selected = false, so they are uploaded
                        // without compression. The extension follows the same last-dot rule as the
                        // pickers.
                        attachments.add(new LabeledItem("", file.getAbsolutePath(), file.getName().lastIndexOf(".") == -1 ? "" : file.getName().substring(file.getName().lastIndexOf(".")).replace(".", ""), file.getName(), false));
                    }
                }
            }
        }
        attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Canonical paths resolve symbolic links and ".." segments before comparing, so a disguised
     * path is judged by its real location. The deviceProtectedDataDir is checked too on Android N
     * and later.
     */
    private boolean isInAppDataDirectory(File file) {
        try {
            String path = file.getCanonicalPath();
            List<String> dataDirs = new ArrayList<>();
            dataDirs.add(getApplicationInfo().dataDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dataDirs.add(getApplicationInfo().deviceProtectedDataDir);
            }
            for (String dir : dataDirs) {
                if (dir == null) {
                    continue;
                }
                String base = new File(dir).getCanonicalPath();
                // Matching the base itself or base plus a separator stops a sibling such as "app2"
                // from counting as inside "app".
                if (path.equals(base) || path.startsWith(base + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // When a path cannot be resolved, the file is treated as inside the data directory, so
            // it is not attached.
            return true;
        }
    }

    /**
     * Uploads attachments one by one on a background thread with blocking calls. Results are
     * written into each LabeledItem's label, and onPostExecute on the main thread either posts the
     * form or reports failures. A later run retries only items whose label is still empty or
     * "FAIL".
     */
    class AttachmentUploadTask extends AsyncTask<String, String, String> {
        /**
         * Outcome codes stored in uploadStatus and switched on in onPostExecute. uploadStatus
         * stays 0 until doInBackground starts.
         */
        final static int RESULT_COMPLETED = 1;
        final static int RESULT_EXTERNAL_STORAGE_FAILED = 2;
        final static int RESULT_NO_NETWORK = 3;
        final static int RESULT_CANCELLED = 4;

        int uploadStatus = 0;

        @Override
        protected String doInBackground(String... strings) {
            uploadStatus = RESULT_COMPLETED;
            for (final LabeledItem attachment : attachments) {
                if (isCancelled()) {
                    uploadStatus = RESULT_CANCELLED;
                    break;
                }
                if (attachment.label.length() != 0 && !attachment.label.equals("FAIL")) { // already uploaded
                    continue;
                }
                String filePath;
                // Selected images are compressed into a freshly emptied uploads folder, so at most
                // one compressed copy exists at a time.
                if (attachment.selected) {
                    File uploadTempFolder = new File(CommonUtils.getUploadsFolder(context));
                    FileUtils.deleteDirectory(uploadTempFolder);
                    if (!FileUtils.ensureDirectory(context, uploadTempFolder.getAbsolutePath())) {
                        // If the uploads folder cannot be recreated, the whole run stops with this
                        // status.
                        uploadStatus = RESULT_EXTERNAL_STORAGE_FAILED;
                        return "";
                    }
                    filePath = FileCompressor.compressImage(new File(attachment.subLabel),
                            new File(CommonUtils.getUploadsFolder(context)), -1);
                    // The codes "0" to "4" signal a failed compression, anything else is the output path
                    switch (filePath) {
                        case "0":
                        case "1":
                        case "2":
                        case "3":
                        case "4":
                            filePath = "";
                            break;
                        default:
                            break;
                    }
                } else {
                    // Non-selected files are uploaded straight from their stored path.
                    filePath = new File(attachment.subLabel).getAbsolutePath();
                }
                File file = new File(filePath);
                // A missing file, including the "" path left by a failed compression, marks this
                // item "FAIL" and moves on to the next one.
                if (!file.exists()) {
                    attachment.label = "FAIL";
                    continue;
                }
                // The file is sent as a multipart form part named "file" with its own file name.
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
                try {
                    if (CommonUtils.isNetworkAvailable(context)) {
                        // Uses the service built by createServiceWithoutCache. Cancellation is
                        // checked once more before the blocking call is made.
                        uploadCall = ApiClient.getInstance().createServiceWithoutCache().uploadRawFile(userData.token, body);
                        if (isCancelled()) {
                            uploadStatus = RESULT_CANCELLED;
                            break;
                        }
                        // execute() blocks this background thread until the server answers. A null
                        // body or invalid JSON throws, and the item is marked "FAIL" below.
                        JSONObject jobj = new JSONObject(uploadCall.execute().body().string());
                        if (jobj.getString("status").equalsIgnoreCase("ok")) {
                            // The returned id is what submitWork later parses as a long.
                            attachment.label = jobj.getString("attachment_id");
                        } else {
                            attachment.label = "FAIL";
                            if ((jobj.getString("status").equalsIgnoreCase("error"))) {
                                final String message = jobj.getString("messages");
                                // A Toast must be shown from the main thread, so the server
                                // message is posted through mainHandler.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // When the server reports the image as too large, the item is
                                // switched to selected so the next attempt compresses it first.
                                if (message.equalsIgnoreCase("Image size is too large.")) {
                                    attachment.selected = true;
                                }
                            }
                        }
                    } else {
                        // Losing the network stops the whole run. Labels already set are kept, so
                        // the next attempt skips those items.
                        uploadStatus = RESULT_NO_NETWORK;
                        return "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    attachment.label = "FAIL";
                }
                // Removes this attempt's compressed copy before the next attachment is processed.
                FileUtils.deleteDirectory(new File(CommonUtils.getUploadsFolder(context)));
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog covers the whole upload
            // and then the submission.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            switch (uploadStatus) {
                case RESULT_COMPLETED:
                    // Refreshes the grid and then checks every label. Any empty or "FAIL" label
                    // blocks submission, so the user must press send again, which retries only
                    // those items.
                    attachmentAdapter.notifyDataSetChanged();
                    boolean oneFailed = false;
                    for (LabeledItem item : attachments) {
                        if (item.label.length() == 0 || item.label.equals("FAIL")) {
                            oneFailed = true;
                            break;
                        }
                    }
                    if (oneFailed) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // The error dialog is shown only while the activity is not finishing,
                        // since it needs a live window.
                        if (!((AppCompatActivity) context).isFinishing()) {
                            new android.support.v7.app.AlertDialog.Builder(context)
                                    .setTitle("Error")
                                    .setMessage("Some of your Attachment failed to upload.\nPlease try again!")
                                    .setIcon(R.drawable.ic_alert_yellow)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    } else {
                        // All attachments have ids, so the form is posted. The loading dialog
                        // stays up until the create or update callback handles it.
                        submitWork();
                    }
                    break;
                // Dismisses the dialog and explains that the compression folder could not be
                // accessed. Nothing is submitted.
                case RESULT_EXTERNAL_STORAGE_FAILED:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(context, "Unable to get access to Device's Internal/External Memory for Image Compression!", Toast.LENGTH_LONG).show();
                    break;
                // Dismisses the dialog and reports that there is no network. Items uploaded before
                // the connection dropped keep their ids for the next attempt.
                case RESULT_NO_NETWORK:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(context, "File uploading needs working internet connection", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
