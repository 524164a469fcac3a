/*
 * Lets a user write an announcement with a title, detail text, optional SMS text and file
 * attachments, pick its recipients, and publish it to the server, either as a new announcement or
 * as an edit of one passed in through intent extras. Attachments come from the camera, gallery
 * picker, file picker, voice recorder or share intents, and all of them end up in one list that is
 * shared with the grid adapter. Sending first validates the form. If there are attachments,
 * AttachmentUploadTask uploads each pending file one at a time and stores the returned id in its
 * label, and only when every label holds an id does submitAnnouncement post the JSON body. The
 * temporary upload and camera folders are wiped on create and on destroy.
 */
package com.brirotro.edu.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.edu.adapter.AttachmentGridAdapter;
import com.brirotro.edu.beans.LabeledItem;
import com.brirotro.edu.beans.SelectableStudent;
import com.brirotro.edu.utils.AppSettings;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.FileCompressor;
import com.brirotro.edu.utils.FileUtils;
import com.brirotro.edu.utils.VoiceRecordDialog;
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
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAnnouncementForSelectedUserActivity extends BaseAppCompatActivity
{
    private TextView userCounterText;
    private View selectedUserView;
    private TextView addUserText;
    private EditText titleEdit;
    private EditText detailEdit;

    CheckBox sendSmsCheckBox;
    private TextInputLayout smsTextLayout;
    EditText smsTextEdit;

    private InputMethodManager inputMethodManager;
    private Calendar calendar;
    private MenuItem sendMenuItem;
    /**
     * Replaced as a whole by the list decoded from the recipient screens (request codes 17 and
     * 18). Each entry's selected code decides which ids are sent and how many users the counter
     * shows.
     */
    private ArrayList<SelectableStudent> selectedUsers = new ArrayList<>();
    private SimpleDateFormat timeFormat;

    RecyclerView attachmentsRecycler;
    /**
     * The same list instance is handed to AttachmentGridAdapter, so it must be changed in place
     * and followed by notifyDataSetChanged, never reassigned. The upload task and
     * submitAnnouncement read each item's label as empty (not uploaded yet), FAIL (an attempt
     * failed) or the server attachment id. They read subLabel as the local file path.
     */
    private List<LabeledItem> attachments = new ArrayList<>();
    private AttachmentGridAdapter attachmentAdapter;

    private Context context;

    /**
     * Set on the background thread for each upload and run synchronously with execute, so the task
     * waits for each server reply before moving to the next file.
     */
    private Call<ResponseBody> uploadCall;

    private ApiCallback<ResponseBody> publishCallback;

    /**
     * Read from preferences in onCreate. The two sizes below are in bytes once multiplied there.
     */
    private int maxAttachmentCount;
    private long maxAttachmentSize;
    private long maxVideoSize;
    /**
     * Absolute path chosen before the camera app is launched. The handler for request 7 checks
     * this file or deletes it.
     */
    private String cameraFilePath;
    private boolean isEditMode;
    private String title;
    private String detail;
    private String dateTime;
    
    /**
     * Routes picker results by request code: 7 is the camera, 8 the gallery, 9 the file picker,
     * and 17 and 18 the recipient screens. A cancelled camera shot deletes the reserved file,
     * since the camera app may already have created it. Any other result that is not OK is
     * ignored. The camera returns before the null-data check because it writes straight to
     * cameraFilePath and sends back no data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_CANCELED && requestCode==7){
            File file = new File(cameraFilePath);
            if(file.exists()) file.delete();
        }
        if (resultCode != Activity.RESULT_OK) return;
        if(requestCode == 7){
            // The capture counts as successful only if the camera app actually wrote the file at
            // the path given in EXTRA_OUTPUT.
            if(new File(cameraFilePath).exists()){
                String subLabel = cameraFilePath;
                attachments.add(new LabeledItem("", subLabel, "jpg", new File(subLabel).getName(), true));
                attachmentAdapter.notifyDataSetChanged();
            }else{
                Toast.makeText(context, R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (data == null) return;
        final String[] filePathArray;
        switch (requestCode){
            case 8:
                // One flag covers the whole batch: if the gallery reports any video, every item in
                // this result is added with the compress flag off.
                boolean isResultContainVideos = data.hasExtra("isResultContainVideos") && data.getBooleanExtra("isResultContainVideos", false);
                filePathArray = data.getStringArrayExtra("selectedImagePathArray");
                for (String filepath : filePathArray) {
                    // The extension is the text after the last dot. photo.JPG gives JPG, a.tar.gz
                    // gives gz, and a path with no dot gives an empty string, which is refused
                    // with a toast.
                    String extension = filepath.lastIndexOf(".")==-1 ? "" : filepath.substring(filepath.lastIndexOf(".")).replace(".", "");
                    if(extension.length()==0){
                        Toast.makeText(context, "Invalid File: "+filepath, Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    attachments.add(new LabeledItem("", filepath, extension, new File(filepath).getName(), !isResultContainVideos));
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
            case 9:
                filePathArray = data.getStringArrayExtra("selectedFilePathArray");
                for (String filepath : filePathArray) {
                    String extension = filepath.lastIndexOf(".")==-1 ? "" : filepath.substring(filepath.lastIndexOf(".")).replace(".", "");
                    if(extension.length()==0){
                        Toast.makeText(context, "Invalid File: "+filepath, Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    attachments.add(new LabeledItem("", filepath, extension, new File(filepath).getName(), false));
                }
                attachmentAdapter.notifyDataSetChanged();
                break;
            case 17:
                Bundle b = data.getExtras();
                Type listType = new TypeToken<List<SelectableStudent>>() {}.getType();
                // Both recipient screens return the full updated selection as JSON under
                // selected_list, so the current list is replaced rather than merged.
                selectedUsers = new Gson().fromJson(b.getString("selected_list"), listType);
                updateUserCounter();
                break;
            case 18:
                b = data.getExtras();
                listType = new TypeToken<List<SelectableStudent>>() {}.getType();
                selectedUsers = new Gson().fromJson(b.getString("selected_list"), listType);
                updateUserCounter();
        }
    }

    /**
     * Builds the form and loads the attachment limits. If an announcementId extra is present, it
     * switches to edit mode and prefills the title, detail and existing server attachments. It
     * then handles share intents and wires up the optional SMS section. Most of the setup runs
     * inside one try block, so a failure there is only logged, and the later share and SMS setup
     * still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentLayout());
        context = AddAnnouncementForSelectedUserActivity.this;

        attachmentsRecycler = findViewById(R.id.rvAttachments);
        attachmentsRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        attachmentsRecycler.setHasFixedSize(false);
        attachmentsRecycler.setNestedScrollingEnabled(false);
        attachmentAdapter = new AttachmentGridAdapter(context, attachments);
        attachmentsRecycler.setAdapter(attachmentAdapter);

        // Runs before any attachment is added, so compressed or camera files left from an earlier
        // session are gone. Attachments restored in edit mode are server ids and don't depend on
        // these folders.
        clearAttachmentCache();

        maxAttachmentCount = prefs.getInt("max_attachment_limit", 5);
        // Preference values are multiplied by 1024 to get bytes, so the default 2048 gives
        // 2,097,152 bytes. The count defaults to 5.
        maxAttachmentSize = prefs.getLong("max_attachment_size", 2048) * 1024;
        maxVideoSize = prefs.getLong("max_attachment_video_size", 2048) * 1024;

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            // Edit mode needs a non-empty announcementId extra. A missing extras bundle is treated
            // as a new announcement.
            isEditMode = intent.getExtras() != null && !TextUtils.isEmpty(intent.getStringExtra("announcementId"));
            CommonUtils.getDisplayDateFormat();
            CommonUtils.getIsoDateFormat();
            new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            if(isEditMode){
                setToolbarTitle(getString(R.string.edit_announcement_title));
                intent.getStringExtra("announcementId");
                title = intent.getStringExtra("announcementTitle");
                detail = intent.getStringExtra("announcementDetail");
                intent.getStringExtra("announcementDate");
                dateTime = intent.getStringExtra("announcementDateTime");
                // Keeps only the time without seconds. A value like 'd 10:30:00' becomes
                // '10:30:00' after the first space, then '10:30' before the last colon. With no
                // space, indexOf gives -1, so the first cut keeps the whole string.
                dateTime = dateTime.substring(dateTime.indexOf(" ")+1, dateTime.length());
                dateTime = dateTime.substring(0, dateTime.lastIndexOf(":"));

                try {
                    // Existing attachments become items whose label already holds the server
                    // attachment_id and whose path is empty. The upload task therefore skips them,
                    // and submitAnnouncement sends their ids unchanged. A parse error stops adding
                    // further attachments but keeps edit mode.
                    JSONArray attachments = new JSONArray(intent.getStringExtra("attachments"));
                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject attachmentObject = attachments.getJSONObject(i);
                        String file_name = attachmentObject.getString("file_name");
                        this.attachments.add(new LabeledItem(
                                attachmentObject.getString("attachment_id"),
                                "",
                                file_name.lastIndexOf(".")==-1 ? "" : file_name.substring(file_name.lastIndexOf(".")).replace(".", ""),
                                file_name,
                                false
                        ));
                    }
                    attachmentAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else
                setToolbarTitle(getString(R.string.add_announcement_title));

            ApiClient.getInstance().createService();

            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            showBanner(findViewById(R.id.adView), 12);

            titleEdit = findViewById(R.id.etTitle);
            detailEdit = findViewById(R.id.etDescription);
            setUpRecipients();

            // Shared by every publish request. On a reply it dismisses the loading dialog and
            // stops the send-action progress. Status ok returns RESULT_OK to the caller and closes
            // the screen, and any other status shows the server's messages text. An unreadable or
            // non-JSON body, including the null body Retrofit gives for an error response, ends in
            // the parsing-error toast.
            publishCallback = new ApiCallback<ResponseBody>(loadingDialog) {
                @Override
                public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    try {
                        String response_str = response.body().string();
                        CommonUtils.hideActionProgress(sendMenuItem);

                        JSONObject responseJson = new JSONObject(response_str);

                        if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                            Toast.makeText(context, R.string.announcement_publish, Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                        else{
                            CommonUtils.showMessage(context, responseJson.getString("messages"), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.hideActionProgress(sendMenuItem);
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> apiCall, Throwable error) {
                    super.onFailure(apiCall, error);
                    // While isRetrying reports a retry in progress, nothing is shown, so the user
                    // sees only the outcome of the final attempt.
                    if (isRetrying())
                        return;
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    CommonUtils.hideActionProgress(sendMenuItem);
                }
            };

            calendar = Calendar.getInstance();
            calendar.clear(Calendar.SECOND);

            detailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            if(isEditMode){
                titleEdit.setText(title);
                // The detail arrives as HTML and is shown formatted. On send, only the editor's
                // plain text is posted.
                detailEdit.setText(Html.fromHtml(detail));
            }else
                timeFormat.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Share intents from other apps: a single shared Uri is wrapped in a one-item list, and a
        // null Uri is later skipped by addUrisAsAttachments.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri imageUri = intent.getParcelableExtra("ParcelableExtra");
            ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(imageUri));
            addUrisAsAttachments(imageUris);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra("ParcelableArrayListExtra");
            if (imageUris != null) {
                // Only a warning. addUrisAsAttachments itself handles at most maxAttachmentCount
                // of the Uris, for example the first 5 of 7.
                if(imageUris.size() > maxAttachmentCount)
                    Toast.makeText(context, "You can attach up to total "+maxAttachmentCount+" attachments!", Toast.LENGTH_SHORT).show();
                addUrisAsAttachments(imageUris);
            }
        }

        sendSmsCheckBox = findViewById(R.id.cbSendSMS);
        smsTextLayout = findViewById(R.id.textInputSmsText);
        smsTextEdit = findViewById(R.id.etSmsText);
        sendSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                smsTextLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
        // When the SMS status is 0, the SMS section stays hidden and no text mirroring is set up.
        if(AppSettings.getInstance().getSmsStatus() == 0) findViewById(R.id.containerSMS).setVisibility(View.GONE);
        else{
            findViewById(R.id.containerSMS).setVisibility(View.VISIBLE);
            // Every edit of the title or detail rewrites the SMS text as the title, a newline,
            // then the detail. This replaces anything typed into the SMS field by hand.
            titleEdit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    smsTextEdit.setText(String.format("%s\n%s", titleEdit.getText().toString(), detailEdit.getText().toString()));
                }
                @Override public void afterTextChanged(Editable editable) {}
            });
            detailEdit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    smsTextEdit.setText(String.format("%s\n%s", titleEdit.getText().toString(), detailEdit.getText().toString()));
                }
                @Override public void afterTextChanged(Editable editable) {}
            });
        }
    }

    /**
     * Wires the recipient summary and the add link; the group composer (AddAnnouncementActivity)
     * puts its role and class pickers here instead.
     */
    protected void setUpRecipients() {
        userCounterText = findViewById(R.id.tv_user_counter);
        selectedUserView = findViewById(R.id.selected_user_view);
        addUserText = findViewById(R.id.tv_add_user);

        // Tapping the summary opens the list screen with the current selection serialised to
        // JSON. Its result comes back as request 17.
        selectedUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent previewIntent = new Intent(context, MultipleAnnouncementUserListActivity.class);
                previewIntent.putExtra("selected_list", new Gson().toJson(selectedUsers));
                startActivityForResult(previewIntent, 17);
            }
        });

        // The add link opens the selection screen in the same way, and its result comes back
        // as request 18.
        addUserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent previewIntent = new Intent(context, MultipleAnnouncementUserSelectionActivity.class);
                previewIntent.putExtra("selected_list", new Gson().toJson(selectedUsers));
                startActivityForResult(previewIntent, 18);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_send, menu);
        // Kept so the publish callback can stop the progress shown on the send action.
        sendMenuItem = menu.findItem(R.id.send);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing before super.onDestroy avoids leaking the dialog window. The cache clean-up
        // also removes any compressed or camera files left from this session.
        CommonUtils.dismissDialog(loadingDialog);
        clearAttachmentCache();
        super.onDestroy();
    }

    /**
     * Send checks, in order, for a non-blank title, a non-blank detail, at least one recipient and
     * network access, and stops with a message at the first failure. With no attachments it
     * publishes directly. Otherwise AttachmentUploadTask uploads the pending files and publishes
     * only if all of them succeed. Every path except home falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                CommonUtils.hideKeyboard(inputMethodManager, titleEdit);
                CommonUtils.hideKeyboard(inputMethodManager, detailEdit);

                finish();
                return true;

            case R.id.send:
                CommonUtils.hideKeyboard(inputMethodManager, titleEdit);
                CommonUtils.hideKeyboard(inputMethodManager, detailEdit);

                if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_todo_add_title), Toast.LENGTH_SHORT);
                    break;
                } else if (detailEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_suggestion_add_detail), Toast.LENGTH_SHORT);
                    break;
                } else if (!checkRecipients()) {
                    break;
                } else if (!CommonUtils.isNetworkAvailable(context)) {
                    CommonUtils.showNoInternetToast(context);
                    break;
                }
                if (attachments.size() == 0) {
                    submitAnnouncement();
                    break;
                }
                new AttachmentUploadTask().execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Asks for storage write permission through Dexter. Only once it is granted does it make sure
     * the uploads and camera folders exist and that a slot is free, and then it shows the source
     * menu anchored to v. The rationale callback simply continues the request, so the system
     * prompt appears again without any explanation dialog.
     */
    public void showAddAttachmentPopUp(final View v){
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if(!FileUtils.ensureDirectory(context, CommonUtils.getUploadsFolder(context)) ||
                                !FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))){
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(attachments.size() >= maxAttachmentCount){
                            Toast.makeText(context, "You can attach up to total "+maxAttachmentCount+" attachments!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        PopupMenu popup = new PopupMenu(context, v);
                        popup.getMenuInflater().inflate(R.menu.popup_menu_attachment_assignment, popup.getMenu());
                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.recordVoiceNote:
                                        new VoiceRecordDialog(AddAnnouncementForSelectedUserActivity.this, new VoiceRecordDialog.OnRecordingSavedListener() {
                                            @Override
                                            public void onRecordingSaved(String filePath) {
                                                // Recordings with no extension are refused, like
                                                // picked files. Accepted recordings are added with
                                                // the compress flag off and marked checked.
                                                String extension = filePath.lastIndexOf(".")==-1 ? "" : filePath.substring(filePath.lastIndexOf(".")).replace(".", "");
                                                if(extension.length()==0){
                                                    Toast.makeText(AddAnnouncementForSelectedUserActivity.this.context, "Invalid File: "+filePath, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                LabeledItem item = new LabeledItem("", filePath, extension, new File(filePath).getName(), false);
                                                item.checked = true;
                                                attachments.add(item);
                                                attachmentAdapter.notifyDataSetChanged();
                                            }
                                        }).show();
                                        break;
                                    case R.id.camera:
                                        // resolveActivity guards against devices with no camera
                                        // app, where startActivityForResult would throw
                                        // ActivityNotFoundException.
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                            File cameraFolder = new File(CommonUtils.getCameraFolder(context));
                                            if (!FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) {
                                                Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
                                                break;
                                            }
                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                            File photoFile = new File(cameraFolder, "CamAttachment_"+timeStamp+".jpg");
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AddAnnouncementForSelectedUserActivity.this, "com.brirotro.skipsschool.provider", photoFile));
                                            else cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                            // Stored before launching so the result handler knows
                                            // which file to check or delete.
                                            cameraFilePath = photoFile.getAbsolutePath();
                                            startActivityForResult(cameraIntent, 7);
                                        }else
                                            Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                        break;
                                    case R.id.gallery:
                                        Intent intent = new Intent(AddAnnouncementForSelectedUserActivity.this, MyGalleryPickerActivity.class);
                                        // The pickers get only the free slots: a limit of 5 with 2
                                        // attached allows 3 more. The gallery is given
                                        // maxVideoSize for videos, and the file picker is given
                                        // maxAttachmentSize.
                                        intent.putExtra("maxSelectionLimit", remainingAttachmentSlots());
                                        intent.putExtra("isShowVideo", true);
                                        intent.putExtra("videoSizeLimit", maxVideoSize);
                                        startActivityForResult(intent, 8);
                                        break;
                                    case R.id.file:
                                        intent = new Intent(AddAnnouncementForSelectedUserActivity.this, SybeBexActivity.class);
                                        intent.putExtra("maxSelectionLimit", remainingAttachmentSlots());
                                        intent.putExtra("sizeLimit", maxAttachmentSize);
                                        startActivityForResult(intent, 9);
                                        break;
                                }
                                return false;
                            }
                        });
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Storage Write permission is needed to add attachments!", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /** The layout; the group composer has its own. */
    protected int contentLayout() {
        return R.layout.activity_add_announcement_for_selected_user;
    }

    /** At least one user is selected; otherwise says so. */
    protected boolean checkRecipients() {
        if (selectedUsers.size()==0) {
            CommonUtils.showMessage(context, context.getResources().getString(R.string.error_announcement_select_users), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** The publish request: a new announcement for the selected users. */
    protected Call<ResponseBody> publishCall(RequestBody body) {
        return ApiClient.getInstance().getService().postAnnouncementsMultiple(userData.token, body);
    }

    /**
     * Turns each recipient's selected code into ids: codes 1 and 4 send the student id, 2 sends
     * the parent id, and 3 sends both. Other codes add nothing. Ids repeated across entries are
     * merged through a HashSet, which also loses their order.
     */
    protected void putRecipients(JSONObject paramObj) throws JSONException {
        List<Long> userIds = new ArrayList<>();
        for (SelectableStudent selectableStudent : selectedUsers) {
            switch (selectableStudent.selected) {
                case 1:
                    userIds.add(Long.parseLong(selectableStudent.studentId));
                    break;
                case 2:
                    userIds.add(Long.parseLong(selectableStudent.parentId));
                    break;
                case 3:
                    userIds.add(Long.parseLong(selectableStudent.studentId));
                    userIds.add(Long.parseLong(selectableStudent.parentId));
                    break;
                case 4:
                    userIds.add(Long.parseLong(selectableStudent.studentId));
                    break;
            }
        }
        Set<Long> userIdSet = new HashSet<>();
        userIdSet.addAll(userIds);
        userIds.clear();
        userIds.addAll(userIdSet);
        paramObj.put("user_id", new JSONArray(userIds));
    }

    /**
     * Every attachment label must already be a numeric server id, which the upload task ensures
     * before calling this. An error while building the body is only logged, and no request is
     * sent.
     */
    private void submitAnnouncement(){
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("announcement_title", titleEdit.getText().toString().trim());
            paramObj.put("announcement_detail", detailEdit.getText().toString().trim());
            putRecipients(paramObj);
            if(attachments.size()!=0){
                List<Long> attachmentIds = new ArrayList<>();
                for (LabeledItem labeledItem : attachments)
                    attachmentIds.add(Long.parseLong(labeledItem.label));
                paramObj.put("attachments", new JSONArray(attachmentIds));
            }
            paramObj.put("send_sms_enable", sendSmsCheckBox.isChecked() ? 1 : 0);
            // The SMS text is sent only when the box is ticked and the text is not blank.
            // Otherwise an empty string goes along with send_sms_enable.
            String sms_title = !TextUtils.isEmpty(smsTextEdit.getText().toString().trim()) && sendSmsCheckBox.isChecked() ? smsTextEdit.getText().toString().trim() : "";
            paramObj.put("send_sms_title", sms_title);

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramObj.toString().getBytes("UTF-8"));
            // The dialog may already be showing from the upload task, hence the check.
            // publishCallback dismisses it when the reply arrives.
            if (!loadingDialog.isShowing())
                loadingDialog.show();
            publishCall(body).enqueue(publishCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the uploads folder, the camera folder and the external cache directory outright,
     * including any files still waiting to be sent. It runs only at create and destroy.
     */
    private void clearAttachmentCache(){
        File uploadsFolder = new File(CommonUtils.getUploadsFolder(context));
        FileUtils.deleteDirectory(uploadsFolder);
        File cameraFolder = new File(CommonUtils.getCameraFolder(context));
        FileUtils.deleteDirectory(cameraFolder);
        FileUtils.deleteDirectory(context.getExternalCacheDir());
    }

    /**
     * Free attachment slots: a limit of 5 with 2 attached gives 3. The pickers receive this as
     * their selection cap.
     */
    private int remainingAttachmentSlots(){
        return maxAttachmentCount - attachments.size();
    }

    private boolean isInsideAppDataDir(File file){
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Each entry counts once, and code 3, which sends both the student and the parent, counts
     * twice: entries with codes 1, 3 and 2 show 4 Users. The count is taken before the duplicate
     * merge done in submitAnnouncement.
     */
    private void updateUserCounter() {
        int counter = 0;
        for (SelectableStudent su : selectedUsers) {
            counter++;
            if (su.selected == 3) {
                counter++;
            }
        }
        userCounterText.setText(counter + " Users");
    }

    /**
     * Uploads pending attachments one by one on a background thread and writes each returned
     * attachment id into the item's label. Back on the main thread, it then either reports
     * failures or calls submitAnnouncement. Items that already hold an id are skipped, so sending
     * again after a partial failure resends only the empty or FAIL items.
     */
    class AttachmentUploadTask extends AsyncTask<String, String, String> {

        /** 1 - finished, 2 - upload folder not created, 3 - no internet connection, 4 - cancelled */
        int resultState = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String[] p) {
            // Starts as finished. Only a cancellation, a folder error or lost network changes it.
            resultState = 1;
            for (LabeledItem attachment : attachments) {
                if(isCancelled()){
                    resultState = 4;
                    break;
                }

                if(attachment.label.length()==0 || attachment.label.equals("FAIL")){
                    String attachmentFilePath = "";
                    if(attachment.selected){
                        // The uploads folder is wiped and recreated for each image, so it holds
                        // only the current compressed file.
                        File uploadFolder = new File(CommonUtils.getUploadsFolder(context));
                        FileUtils.deleteDirectory(uploadFolder);
                        if(!FileUtils.ensureDirectory(context, uploadFolder.getAbsolutePath())){
                            resultState = 2;
                            return "";
                        }
                        // A failure code here leaves an empty path, which fails the exists check
                        // below and marks the item FAIL instead of stopping the batch.
                        attachmentFilePath = FileCompressor.compressImage(new File(attachment.subLabel), new File(CommonUtils.getUploadsFolder(context)), -1);
                        // Codes "0" to "4" mean the compression failed
                        switch (attachmentFilePath){
                            case "0":
                                attachmentFilePath = "";
                                break;
                            case "1":
                                attachmentFilePath = "";
                                break;
                            case "2":
                                attachmentFilePath = "";
                                break;
                            case "3":
                                attachmentFilePath = "";
                                break;
                            case "4":
                                attachmentFilePath = "";
                                break;
                            default:
                        }
                    }else
                        attachmentFilePath = new File(attachment.subLabel).getAbsolutePath();

                    // Files without the compress flag are sent from their original path. A file
                    // removed since it was picked is marked FAIL, and the loop moves on.
                    File attachmentFile = new File(attachmentFilePath);
                    if(!attachmentFile.exists()){
                        attachment.label = "FAIL";
                        continue;
                    }

                    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), attachmentFile);
                    MultipartBody.Part body = MultipartBody.Part.createFormData("file", attachmentFile.getName(), requestFile);
                    try {
                        // Network is checked before every upload. Losing it stops the whole batch
                        // with state 3 and leaves the later items unchanged.
                        if(!CommonUtils.isNetworkAvailable(context)){
                            resultState = 3;
                            return "";
                        }
                        // Uses the service without a response cache and runs the call
                        // synchronously on this thread, sending the module name as a plain-text
                        // part next to the file.
                        uploadCall = ApiClient.getInstance().createServiceWithoutCache().uploadFile(
                                userData.token,
                                RequestBody.create(MediaType.parse("text/plain"), "announcement"),
                                body);
                        if(isCancelled()){
                            resultState = 4;
                            return "";
                        }

                        String resp = uploadCall.execute().body().string();
                        JSONObject responseObject = new JSONObject(resp);
                        if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                            attachment.label = responseObject.getString("attachment_id");
                        }else{
                            attachment.label = "FAIL";
                            if(responseObject.getString("status").equalsIgnoreCase("error")){
                                final String string = responseObject.getString("messages");
                                // Toasts must be shown on the main thread, so the server message
                                // is posted through a main-looper Handler.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, string, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // This exact server message turns on the compress flag, so the
                                // next send attempt compresses the file before uploading it again.
                                if(string.equalsIgnoreCase("Image size is too large."))
                                    attachment.selected = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any network or parse error marks only this item FAIL, and the loop moves
                        // on to the next one.
                        attachment.label = "FAIL";
                    }

                    // Removes the compressed copy after each attempt, whether the upload succeeded
                    // or not.
                    FileUtils.deleteDirectory(new File(CommonUtils.getUploadsFolder(context)));
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The labels are checked only after a full pass. Any empty or FAIL label shows the
            // error dialog, and the user's next send retries just those items. A cancelled run
            // (state 4) shows nothing.
            if(resultState==1) {
                attachmentAdapter.notifyDataSetChanged();

                boolean isNotAllPassed = false;
                for (LabeledItem attachment : attachments) {
                    if (attachment.label.length() == 0 || attachment.label.equals("FAIL")) {
                        isNotAllPassed = true;
                        break;
                    }
                }
                if (isNotAllPassed) {
                    if(loadingDialog.isShowing()) loadingDialog.dismiss();
                    new AlertDialog.Builder(context).setTitle("Error")
                        .setMessage("Some of your Attachment failed to upload.\nPlease try again!")
                        .setIcon(R.drawable.ic_alert_yellow)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                }else
                    submitAnnouncement();

            }else
                switch (resultState){
                    case 2:
                        if(loadingDialog.isShowing()) loadingDialog.dismiss();
                        Toast.makeText(context, "Unable to get access to Device's Internal/External Memory for Image Compression!", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        if(loadingDialog.isShowing()) loadingDialog.dismiss();
                        Toast.makeText(context, "File uploading needs working internet connection", Toast.LENGTH_SHORT).show();
                        break;
                }
        }
    }

    private void addUrisAsAttachments(ArrayList<Uri> imageUris) {
        for (int i = 0; i < (imageUris.size() > maxAttachmentCount ? maxAttachmentCount : imageUris.size()); i++) {
            Uri uri = imageUris.get(i);
            if(uri == null) continue;
            File filePath;
            if(uri.getScheme().equals("file")) {
                filePath = new File(uri.getPath());
                if(isInsideAppDataDir(filePath)) continue;
            }
            else{
                String fileName = FileUtils.getFileName(this, uri);
                if(fileName != null){
                    // getName keeps only the last path component, so a reported name like
                    // a/../b.txt becomes b.txt before it is used as the copy's file name.
                    fileName = new File(fileName).getName();
                    if(fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) continue;
                }
                filePath = FileUtils.copyUriToFile(this, uri,
                        Environment.getExternalStorageDirectory().toString()+'/'+getString(R.string.app_name)+"/.Uploads/",
                        fileName);
            }
            if(filePath == null || !filePath.exists()) continue;
            if(filePath.length() > maxAttachmentSize){
                Toast.makeText(context, "You can't file with size more than "+ Formatter.formatShortFileSize(context, maxAttachmentSize), Toast.LENGTH_SHORT).show();
                continue;
            }

            attachments.add(new LabeledItem(
                    "",
                    filePath.getAbsolutePath(),
                    filePath.getName().lastIndexOf(".")==-1?"":filePath.getName().substring(filePath.getName().lastIndexOf(".")).replace(".", ""),
                    filePath.getName(),
                    false
            ));
        }
        // Called once after the loop, so the grid redraws a single time for the whole batch.
        attachmentAdapter.notifyDataSetChanged();
    }
}
