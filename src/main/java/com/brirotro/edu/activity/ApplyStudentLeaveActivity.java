/*
 * Collects a leave request (a date range, a reason from a fixed list, a comment, at most one
 * attachment and, for parent accounts, a child) and posts it as a multipart request. onCreate
 * builds the spinners and sets both dates to today. The two date-picker handlers and
 * showAddAttachmentPopUp update the shared fields. Attachments arrive through onActivityResult
 * under request codes 7 (camera), 8 (gallery) and 9 (file picker). submitLeave validates those
 * fields, sends them through one of two service calls depending on whether the user is a parent,
 * and finishes with RESULT_OK when the server answers with status ok.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.edu.adapter.AttachmentGridAdapter;
import com.brirotro.edu.beans.LabeledItem;
import com.brirotro.edu.beans.StudentBean;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ApplyStudentLeaveActivity extends BaseAppCompatActivity {
    /**
     * Absolute path of the file the camera app is told to write. It is set just before request 7
     * is launched and read back in onActivityResult. It is saved and restored across recreation
     * because the activity can be destroyed while the camera app is in front.
     */
    private String cameraImagePath;
    private TextView startDateView;
    private TextView endDateView;
    private RecyclerView attachmentsRecyclerView;
    private AttachmentGridAdapter attachmentAdapter;
    private CustomSpinner reasonSpinner;
    private CustomSpinner childSpinner;
    private EditText commentEditText;
    private ArrayAdapter<String> reasonAdapter;
    /**
     * Spinner entries, filled in onCreate. Index 0 is a prompt, and submitLeave rejects the form
     * while it is still selected.
     */
    private ArrayList<String> reasons = new ArrayList<>();
    /**
     * Dates are shown with English month and weekday names whatever the device locale, and are
     * sent to the server as day-month-year joined by dashes.
     */
    private String displayDateFormat = "dd MMM yyyy, EEEE";
    private String apiDateFormat = "dd-MM-yyyy";
    private Calendar startDate;
    private Calendar endDate;
    private DatePickerDialog datePickerDialog;
    private AppCompatButton submitButton;
    private TextView dialogTitleView;
    /**
     * Set in onCreate only when a parent has exactly one child. While it is empty, submitLeave
     * reads the id from the selected child spinner row instead.
     */
    private String selectedChildId = "";
    private View childSelectionContainer;
    /**
     * Backs the attachment grid. The adapter is given this same list, so additions appear once
     * notifyDataSetChanged is called.
     */
    private List<LabeledItem> attachments = new ArrayList<>();
    /**
     * Cap on attachments. With 1, the popup refuses once one item is present, and pickers are told
     * how many slots remain.
     */
    private int maxAttachments = 1;
    /**
     * Last file added by any picker or the camera. Only this file is uploaded by submitLeave.
     */
    private File attachedFile;
    /**
     * Size limit handed to the document picker. It is computed in onCreate as the stored
     * preference multiplied by 1024.
     */
    private long maxAttachmentSize;

    /**
     * Turns camera and picker results into grid items, keyed by the request codes used in
     * showAddAttachmentPopUp. Each accepted path is appended to attachments and becomes
     * attachedFile, so when several paths come back, the last one is what submitLeave uploads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture can still leave the file the camera was pointed at. It is removed
        // here, before the RESULT_OK check below returns early.
        if (resultCode == RESULT_CANCELED && requestCode == 7) {
            File file = new File(cameraImagePath);
            if (file.exists()) {
                file.delete();
            }
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // camera capture
            case 7:
                // The camera result carries no data. Success is judged only by whether the file
                // chosen before launch now exists.
                if (cameraImagePath != null) {
                    if (new File(cameraImagePath).exists()) {
                        // Camera shots are always recorded with extension jpg, matching the name
                        // given at launch, and with the flag set to true.
                        attachments.add(new LabeledItem("",
                                cameraImagePath,
                                "jpg",
                                new File(cameraImagePath).getName(),
                                true));
                        attachedFile = new File(cameraImagePath);
                        attachmentAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // gallery picker
            case 8:
                if (data == null) {
                    return;
                }

                // The item flag is the inverse of the picker's video flag, so a pure image result
                // is marked true. The gallery is launched with videos hidden.
                boolean isResultContainVideos = data.hasExtra("isResultContainVideos") && data.getBooleanExtra("isResultContainVideos", false);
                String[] imagePath = data.getStringArrayExtra("selectedImagePathArray");
                String extension;
                for (String imgPath : imagePath) {
                    // The extension is the text after the last dot, with dots removed: a path
                    // ending in report.final.png yields png. A path with no dot yields an empty
                    // string, which is reported and skipped.
                    extension = imgPath.lastIndexOf(".") == -1 ? "" : imgPath.substring(imgPath.lastIndexOf(".")).replace(".", "");
                    if (extension.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Invalid File: " + imgPath, Toast.LENGTH_SHORT).show();
                        continue;
                    }

                    attachments.add(new LabeledItem("",
                            imgPath,
                            extension,
                            new File(imgPath).getName(),
                            !isResultContainVideos));
                    attachedFile = new File(imgPath);
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
            // file picker
            case 9:
                if (data == null) {
                    return;
                }

                // Document picks use the same extension rule as gallery picks but are always
                // flagged false.
                String[] filePath = data.getStringArrayExtra("selectedFilePathArray");
                String ext;
                for (String path : filePath) {
                    ext = path.lastIndexOf(".") == -1 ? "" : path.substring(path.lastIndexOf(".")).replace(".", "");
                    if (ext.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Invalid File: " + path, Toast.LENGTH_SHORT).show();
                        continue;
                    }

                    attachments.add(new LabeledItem("",
                            path,
                            ext,
                            new File(path).getName(),
                            false));
                    attachedFile = new File(path);
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Builds the form, restores the pending camera path and decides how the child is chosen for
     * parent accounts. Both dates start at the current moment, so both views show today until a
     * picker changes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_leave);
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        // The service is created here because submitLeave calls getService on the same ApiClient
        // singleton.
        ApiClient.getInstance().createService();
        setToolbarTitle(getString(R.string.activity_title_apply_leave));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showBanner(findViewById(R.id.adView), 60);

        // When no value is stored, the default gives 2048 × 1024 = 2,097,152.
        maxAttachmentSize = prefs.getLong("max_attachment_size", 2048) * 1024;

        attachmentsRecyclerView = (RecyclerView) findViewById(R.id.rvAttachments);
        // Attachments are laid out three per row.
        attachmentsRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        attachmentsRecyclerView.setHasFixedSize(false);
        attachmentsRecyclerView.setNestedScrollingEnabled(false);
        attachmentAdapter = new AttachmentGridAdapter(getApplicationContext(), attachments);
        attachmentsRecyclerView.setAdapter(attachmentAdapter);

        reasonSpinner = (CustomSpinner) findViewById(R.id.reasonSpinner);
        childSpinner = (CustomSpinner) findViewById(R.id.childSpinner);

        // Order matters: position 0 is the placeholder checked in submitLeave, and the text of the
        // selected entry is what gets sent as the reason.
        reasons.add("Select a Reason");
        reasons.add("Going out of station");
        reasons.add("Health issues");
        reasons.add("Urgent work");
        reasons.add("Other");
        reasonAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_dropdown_item, reasons);
        reasonSpinner.setAdapter(reasonAdapter);

        childSelectionContainer = findViewById(R.id.containerChildSelection);
        // Non-parents skip child selection entirely, and submitLeave uses the other service call
        // for them.
        if (userData.isParent()) {
            EduDatabase dbEdu = new EduDatabase(getApplicationContext());
            ArrayList<StudentBean> children = dbEdu.getChildren(userData.userId);
            // With no children the form cannot be submitted, so the activity closes. The return
            // also skips setting up the date views and the submit button.
            if (children.size() == 0) {
                Toast.makeText(ApplyStudentLeaveActivity.this, "Sorry! This parent is having no child!", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else if (children.size() == 1) {
                selectedChildId = dbEdu.getChild(userData.userId).id;
            } else {
                // With several children, the container is shown and each child becomes a map row.
                // The row's name is displayed, and its id is read back from the selected row at
                // submit time.
                childSelectionContainer.setVisibility(View.VISIBLE);
                childSpinner = (CustomSpinner) findViewById(R.id.childSpinner);
                List<HashMap<String, String>> list = new ArrayList<>();
                HashMap<String, String> map;
                for (StudentBean child : children) {
                    map = new HashMap<>();
                    map.put("id", child.id);
                    map.put("name", child.name);
                    list.add(map);
                }
                SimpleAdapter adapter = new SimpleAdapter(
                        getApplicationContext(),
                        list,
                        R.layout.spinner_dropdown_item,
                        new String[]{"name"},
                        new int[]{R.id.text});
                childSpinner.setAdapter(adapter);
            }
        }
        startDateView = (TextView) findViewById(R.id.tvStartDate);
        endDateView = (TextView) findViewById(R.id.tvEndDate);
        commentEditText = (EditText) findViewById(R.id.etComment);
        submitButton = (AppCompatButton) findViewById(R.id.btnApplyLeave);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLeave();
            }
        });

        // Calendar.getInstance carries the current time of day. submitLeave compares only the day
        // part, so the equal-day defaults pass validation.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        startDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startDate.getTime()));
        endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endDate.getTime()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    /**
     * Home behaves like Back, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a date picker seeded with the current start date, under a bold custom title. A pick
     * replaces startDate with a new calendar at midnight. DatePicker months are zero-based, which
     * is what GregorianCalendar expects.
     */
    public void onClickStartDate(View view) {
        dialogTitleView = new TextView(getApplicationContext());
        dialogTitleView.setText("Select Start Date");
        dialogTitleView.setTextColor(getResources().getColor(R.color.white));
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitleView.setPadding(0, 10, 0, 10);
        dialogTitleView.setTextSize(20);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        dialogTitleView.setTypeface(null, Typeface.BOLD);
        datePickerDialog = new DatePickerDialog(ApplyStudentLeaveActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                startDate = new GregorianCalendar(year, month, dayOfMonth);
                startDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(startDate.getTime()));

                // Keeps the range ordered: a start after the end pulls the end along with it. Both
                // fields then refer to one Calendar, and later picks assign new objects rather
                // than changing that one.
                if (startDate.getTime().after(endDate.getTime())) {
                    endDate = startDate;
                    endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endDate.getTime()));
                }
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DATE));
        datePickerDialog.setCustomTitle(dialogTitleView);
        datePickerDialog.show();
    }

    /**
     * Same dialog for the end date. Nothing here stops an end before the start; submitLeave
     * rejects that case instead.
     */
    public void onClickEndDate(View view) {
        dialogTitleView = new TextView(getApplicationContext());
        dialogTitleView.setText("Select End Date");
        dialogTitleView.setTextColor(getResources().getColor(R.color.white));
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitleView.setPadding(0, 10, 0, 10);
        dialogTitleView.setTextSize(20);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        dialogTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(ApplyStudentLeaveActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                endDate = new GregorianCalendar(year, month, dayOfMonth);
                endDateView.setText(new SimpleDateFormat(displayDateFormat, Locale.ENGLISH).format(endDate.getTime()));
            }
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE));
        datePickerDialog.setCustomTitle(dialogTitleView);
        datePickerDialog.show();
    }

    /**
     * Checks storage write permission through Dexter, creates the uploads and camera folders,
     * enforces the attachment cap, then offers file, gallery or camera in a popup. Each choice
     * starts an activity whose result returns to onActivityResult under codes 9, 8 and 7
     * respectively.
     */
    public void showAddAttachmentPopUp(final View view) {
        Dexter.withActivity(this)
                .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Context context = ApplyStudentLeaveActivity.this;
                        if (FileUtils.ensureDirectory(context, CommonUtils.getUploadsFolder(context))
                                && FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) {

                            // This is checked only after the permission and both folders succeed.
                            // With a cap of 1, a second attempt ends at this toast.
                            if (attachments.size() >= maxAttachments) {
                                Toast.makeText(context, "You can attach up to total " + maxAttachments + " attachment!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            PopupMenu popup = new PopupMenu(context, view);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.popup_menu_attachment_assignment, popup.getMenu());
                            // The voice note entry of the shared menu is hidden for leave
                            // requests.
                            popup.getMenu().findItem(R.id.recordVoiceNote).setVisible(false);
                            popup.show();
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.file:
                                            Intent fileIntent = new Intent(ApplyStudentLeaveActivity.this, SybeBexActivity.class);
                                            // Passes how many more items may be picked. From an
                                            // empty grid with a cap of 1, this is 1 − 0 = 1.
                                            fileIntent.putExtra("maxSelectionLimit", remainingAttachmentSlots());
                                            fileIntent.putExtra("sizeLimit", maxAttachmentSize);
                                            // The document picker accepts only pdf, doc and docx,
                                            // within the size limit computed in onCreate.
                                            fileIntent.putExtra("supportedFileTypeExtensions", new String[]{
                                                    ".pdf",
                                                    ".doc",
                                                    ".docx"
                                            });
                                            startActivityForResult(fileIntent, 9);
                                            break;

                                        case R.id.gallery:
                                            Intent galleryIntent = new Intent(ApplyStudentLeaveActivity.this, MyGalleryPickerActivity.class);
                                            galleryIntent.putExtra("maxSelectionLimit", remainingAttachmentSlots());
                                            galleryIntent.putExtra("isShowVideo", false);
                                            startActivityForResult(galleryIntent, 8);
                                            break;

                                        case R.id.camera:
                                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // resolveActivity is null when no installed app
                                            // handles image capture, which leads to the toast
                                            // below.
                                            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                                File photoStorageDir = new File(CommonUtils.getCameraFolder(context));
                                                if (!FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) {
                                                    Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
                                                    return false;
                                                }

                                                // The photo is named with a timestamp to the second,
                                                // inside the camera folder.
                                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                File photoFile = new File(photoStorageDir, "CamAttachment_" + timeStamp + ".jpg");
                                                // From API 24, handing a file Uri to another app
                                                // throws FileUriExposedException, so a FileProvider
                                                // content Uri is used instead. Its authority must
                                                // match a provider declared for the app.
                                                if (Build.VERSION.SDK_INT >= 24) {
                                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ApplyStudentLeaveActivity.this, "com.brirotro.skipsschool.provider", photoFile));
                                                } else {
                                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                                }

                                                // The path is stored before launch so that
                                                // onActivityResult can find the file or delete it.
                                                cameraImagePath = photoFile.getAbsolutePath();
                                                startActivityForResult(cameraIntent, 7);
                                            } else {
                                                Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                    }
                                    return false;
                                }
                            });
                        } else {
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Storage Write permission is needed to add attachments!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the permission request simply goes ahead.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Cap minus current count. This is what the pickers receive as their selection limit.
     */
    private int remainingAttachmentSlots() {
        return maxAttachments - attachments.size();
    }

    /**
     * Validates the form, checks connectivity, then sends the fields as text/plain parts plus an
     * optional file part. Each failed check shows a toast and returns before the loading dialog
     * appears.
     */
    private void submitLeave() {
        if (reasonSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(ApplyStudentLeaveActivity.this, "Please select a reason!", Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(commentEditText.getText().toString().trim())) {
            Toast.makeText(ApplyStudentLeaveActivity.this, "Comment cannot be blank!", Toast.LENGTH_SHORT).show();
            return;
        } else if (new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(endDate.getTime()).compareTo(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(startDate.getTime())) < 0) {
            Toast.makeText(ApplyStudentLeaveActivity.this, "End date cannot be greater than Start date!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CommonUtils.isNetworkAvailable(ApplyStudentLeaveActivity.this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        MultipartBody.Part multipartBody = null;
        // A file must have been recorded and the grid must not be empty. Otherwise null is passed
        // as the file part.
        if (attachedFile != null && !attachments.isEmpty()) {
            // The file goes out under the form field name file, with its own name as the filename.
            RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), attachedFile);
            multipartBody = MultipartBody.Part.createFormData("file", attachedFile.getName(), body);
        }

        loadingDialog.show();
        hideKeyboard();

        // Shared by both service calls below.
        ApiCallback<ResponseBody> callback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is closed first, so it is gone whether or not parsing succeeds.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                try {
                    JSONObject jo = new JSONObject(response.body().string());
                    // The server's messages text is shown for success and failure alike. Only
                    // status ok, in any letter case, closes the form and reports RESULT_OK to the
                    // caller.
                    Toast.makeText(ApplyStudentLeaveActivity.this, jo.getString("messages"), Toast.LENGTH_SHORT).show();

                    if (jo.getString("status").equalsIgnoreCase("ok")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception ex) {
                    // A null body, invalid JSON, or a missing status or messages key ends here,
                    // and the form stays open for another attempt.
                    ex.printStackTrace();
                    Toast.makeText(ApplyStudentLeaveActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base callback runs first, since it decides whether a retry is under way.
                super.onFailure(call, t);

                // While ApiCallback is retrying the call, the rest is skipped here.
                if (isRetrying()) {
                    return;
                }

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };

        // Parents call submitLeaveApplicationBasic with an extra child id. The other fields are the same in
        // both calls.
        if (userData.isParent()) {
            // Dates are sent as dd-MM-yyyy, so day 5 of month 3 goes out as 05-03 followed by the
            // four-digit year. The child id is the single-child id when it is set, otherwise the
            // id of the selected spinner row.
            ApiClient.getInstance().getService().submitLeaveApplicationBasic(
                    userData.token,
                    RequestBody.create(MediaType.parse("text/plain"), userData.userId),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(startDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(endDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), reasonSpinner.getSelectedItem().toString()),
                    RequestBody.create(MediaType.parse("text/plain"), commentEditText.getText().toString().trim()),
                    RequestBody.create(MediaType.parse("text/plain"), !TextUtils.isEmpty(selectedChildId) ? selectedChildId : ((HashMap<String, String>) childSpinner.getSelectedItem()).get("id")),
                    multipartBody
            ).enqueue(callback);
        } else {
            ApiClient.getInstance().getService().applyLeaveMultipart(
                    userData.token,
                    RequestBody.create(MediaType.parse("text/plain"), userData.userId),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(startDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat(apiDateFormat, Locale.ENGLISH).format(endDate.getTime())),
                    RequestBody.create(MediaType.parse("text/plain"), reasonSpinner.getSelectedItem().toString()),
                    RequestBody.create(MediaType.parse("text/plain"), commentEditText.getText().toString().trim()),
                    multipartBody
            ).enqueue(callback);
        }
    }
}
