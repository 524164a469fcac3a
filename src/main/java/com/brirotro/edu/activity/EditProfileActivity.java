/*
 * Lets a user edit their phone, email and address, and replace the profile photo. In the staff
 * flow the user can also set a gender. onCreate fills the fields from the launching intent, wires
 * the photo icon to showAddAttachmentPopUp and wires the update button to updateProfile. A photo
 * comes from the camera (request 58) or the gallery picker (request 59). Either way it goes
 * through a square UCrop step whose output path was reserved by reserveCameraImageFile in
 * cameraImagePath, and the crop result becomes selectedImageFile. updateProfile validates the form
 * and sends one multipart update whose endpoint depends on the user's role. An ok reply copies the
 * photo to a local Profile folder and finishes with RESULT_OK.
 */
package com.brirotro.edu.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.FileUtils;
import com.brirotro.skipsschool.R;
import com.welrevo.activities.MyGalleryPickerActivity;
import com.yalantis.ucrop.UCrop;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EditProfileActivity extends BaseAppCompatActivity {

    private EditText phoneEditText, emailEditText, addressEditText;
    private ImageView profileImageView, editImageView;
    private AppCompatButton updateButton;

    private Context context;
    /**
     * Absolute path of the latest file reserved by reserveCameraImageFile. It is read to delete an
     * abandoned camera capture and as the crop destination, so it must be set before the camera or
     * gallery is launched.
     */
    private String cameraImagePath;
    /**
     * Stays null until a crop succeeds. While it is null, the update is sent without a photo part.
     */
    private File selectedImageFile = null;
    private String imageUrl, userId;
    /**
     * Set only when the launching intent carries a fromStaff extra. It shows the gender controls
     * and makes a gender choice mandatory in updateProfile.
     */
    private boolean isFromStaff = false;


    /**
     * Builds a timestamped .jpg path in the camera folder, stores it in cameraImagePath and
     * returns it without creating the file. For example, a call at 14:05:09 yields
     * CamAttachment_<yyyyMMdd>_140509.jpg. It returns null after a toast when the folder can't be
     * created, and callers then launch nothing.
     */
    private File reserveCameraImageFile() {
        File imageFolder = new File(CommonUtils.getCameraFolder(context)); // Image Folder
        if (!FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) { // if unable to create temp folder?
            Toast.makeText(context, "Unable to create temporary directory to store camera Image!", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Locale.ENGLISH keeps the file name independent of the device locale. The name has
        // one-second resolution, so two calls within the same second produce the same path.
        String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()); // get current date & time
        File input = new File(imageFolder, "CamAttachment_" + dateStr + ".jpg");
        cameraImagePath = input.getAbsolutePath();
        return input;
    }


    /**
     * Runs from the update button and stops at the first failed check, with a toast and no dialog
     * shown. The checks run in this order: phone (only for a parent), email
     * format (only if something was typed), gender (staff flow only), then connectivity. After
     * that it shows loadingDialog and sends exactly one request; every path that follows closes
     * the dialog again.
     */
    private void updateProfile() {
        hideKeyboard();

        if (TextUtils.isEmpty(phoneEditText.getText().toString().trim()) && userData.isParent()) {
            Toast.makeText(context, "Please enter Phone Number!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.isEmpty(emailEditText.getText().toString().trim()) && !CommonUtils.isValidEmail(emailEditText.getText().toString().trim())) {
            Toast.makeText(context, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isFromStaff && !((RadioButton)findViewById(R.id.rbMale)).isChecked() && !((RadioButton)findViewById(R.id.rbFemale)).isChecked()) {
            Toast.makeText(context, "Please select Gender!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CommonUtils.isNetworkAvailable(context)) {
            CommonUtils.showNoInternetToast(context);
            return;
        }

        loadingDialog.show();
        MultipartBody.Part imagePart = null;
        final int roleId;


        // The photo goes under the form field name file, using the cropped file's own name. With
        // no crop, imagePart stays null and is passed as such.
        if (selectedImageFile != null) { // if a profile image was selected
            RequestBody imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), selectedImageFile);
            imagePart = MultipartBody.Part.createFormData("file", selectedImageFile.getName(), imageBody);
        }

        // Maps the role case-insensitively to the id that chooses the endpoint, so Student gives
        // 3. Faculty 0 and staff 1 use updateStudentProfile, while parent 2 and student 3 use
        // editProfile. Any other role gives -1, which sends nothing.
        switch (userData.userType.toLowerCase()) {
            case "student":
                roleId = 3;
                break;
            case "faculty":
                roleId = 0;
                break;
            case "parent":
                roleId = 2;
                break;
            case "staff":
                roleId = 1;
                break;
            default:
                roleId = -1;
        }

        switch (roleId) {
            case 0: // Faculty
            case 1: // Staff
                // Any state other than Male checked is sent as female. The staff flow has already
                // rejected the case where neither button is checked.
                String gender = ((RadioButton)findViewById(R.id.rbMale)).isChecked() ? "male" : "female";
                // The staff endpoint takes email before phone and also sends gender and the
                // userName intent extra. editProfile takes phone before email. Keep each
                // argument list in its endpoint's order.
                ApiClient.getInstance().createServiceWithoutCache().updateStudentProfile(userData.token, RequestBody.create(MediaType.parse("text/plain"), userId),
                            RequestBody.create(MediaType.parse("text/plain"), emailEditText.getText().toString().trim()),
                            RequestBody.create(MediaType.parse("text/plain"), phoneEditText.getText().toString().trim()),
                            RequestBody.create(MediaType.parse("text/plain"), gender),
                            RequestBody.create(MediaType.parse("text/plain"), addressEditText.getText().toString().trim()),
                            RequestBody.create(MediaType.parse("text/plain"), getIntent().getStringExtra("userName")), imagePart)
                            .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                                @Override
                                public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
                                    // The server's messages text is toasted whatever the status.
                                    // Only an ok status, in any case, saves the photo and closes
                                    // the screen, so a non-ok reply leaves the form open for
                                    // another try.
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss(); }
                                    try {
                                        JSONObject response = new JSONObject(apiResponse.body().string());
                                        Toast.makeText(context, response.getString("messages"), Toast.LENGTH_SHORT).show();
                                        if (response.getString("status").equalsIgnoreCase("ok")) { // if success?
                                            if (selectedImageFile != null) {// if image selected
                                                // Keeps a local copy of the uploaded photo under the
                                                // app-named Pictures/Profile folder on external
                                                // storage. The name is the lowercased user name plus
                                                // .png, so a user name of ABC gives abc.png.
                                                FileUtils.copyUriToFile(EditProfileActivity.this, Uri.fromFile(selectedImageFile), Environment.getExternalStorageDirectory()
                                                    .toString() + "/" + getString(R.string.app_name) + "/Pictures/Profile/",
                                                    userData.displayName.toLowerCase() + ".png");
                                            }
                                            // Lets the calling screen know the profile was changed
                                            // before this one closes.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> apiCall, Throwable throwable) {
                                    // The base class handles the failure first. While isRetrying
                                    // reports a retry in progress, the dialog stays up and no
                                    // error is shown. Only a failure with no retry closes the
                                    // dialog and shows the server error.
                                    super.onFailure(apiCall, throwable);
                                    if (isRetrying()) {
                                        return; } // if it's retrying...
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss(); }
                                    CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG); }
                            });
                break;
            case 2: // Parent
            case 3: // Student
                // Same reply handling as the staff branch. This endpoint receives no gender and no
                // user name.
                ApiClient.getInstance().createServiceWithoutCache().editProfile(userData.token, RequestBody.create(MediaType.parse("text/plain"), userId),
                        RequestBody.create(MediaType.parse("text/plain"), phoneEditText.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), emailEditText.getText().toString().trim()),
                        RequestBody.create(MediaType.parse("text/plain"), addressEditText.getText().toString().trim()), imagePart)
                        .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss(); }
                                try {
                                    JSONObject response = new JSONObject(apiResponse.body().string());
                                    Toast.makeText(context, response.getString("messages"), Toast.LENGTH_SHORT).show();
                                    if (response.getString("status").equalsIgnoreCase("ok")) { // if success?
                                        if (selectedImageFile != null) {// if image selected
                                            FileUtils.copyUriToFile(EditProfileActivity.this, Uri.fromFile(selectedImageFile), Environment.getExternalStorageDirectory()
                                                    .toString() + "/" + getString(R.string.app_name) + "/Pictures/Profile/",
                                                    userData.displayName.toLowerCase() + ".png");
                                        }
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> apiCall, Throwable throwable) {
                                super.onFailure(apiCall, throwable);
                                if (isRetrying()) {
                                    return; } // if it's retrying...
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss(); }
                                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG); }
                        });
                break;
            // Unknown role: nothing was sent, so the dialog opened above has to be closed here.
            default:
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss(); }
        }
    }

    /**
     * function to load Profile Image with Picasso
     */
    private void loadProfileImage(Uri imageUri) {
        // Takes the Uri of a finished crop. The request setup matches loadProfileImageUrl, which
        // onCreate uses for the initial remote image; both draw into profileImageView.
        RequestCreator requestCreator = Picasso.with(context).load(imageUri);
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_STORE});
        requestCreator.networkPolicy(NetworkPolicy.NO_CACHE, new NetworkPolicy[0]);
        requestCreator.placeholder(R.drawable.ic_default_user_photo);
        requestCreator.error(R.drawable.ic_default_user_photo);
        requestCreator.transform(new CircleTransform());
        requestCreator.into(profileImageView);
    }

    private void loadProfileImageUrl(String imageUrl) {
        // Called once from onCreate with the imageUrl extra. That value is still null when the
        // intent had no extras.
        RequestCreator requestCreator = Picasso.with(context).load(imageUrl);
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[]{MemoryPolicy.NO_STORE});
        requestCreator.networkPolicy(NetworkPolicy.NO_CACHE, new NetworkPolicy[0]);
        requestCreator.placeholder(R.drawable.ic_default_user_photo);
        requestCreator.error(R.drawable.ic_default_user_photo);
        requestCreator.transform(new CircleTransform());
        requestCreator.into(profileImageView);
    }


    /**
     * function to start Android UCrop library activity
     */
    private void cropImage(File orgImageFile) {
        // For a camera capture, source and destination are the same path, so the crop replaces the
        // capture in place. For a gallery pick, the destination is the fresh path reserved in the
        // camera folder and the picked file is left as it was.
        Uri sourceUri = Uri.fromFile(orgImageFile);
        Uri destUri = Uri.fromFile(new File(cameraImagePath));

        // Output is forced to a 1:1 ratio and at most 300x300 pixels. The result comes back
        // through onActivityResult under the crop branch.
        UCrop.of(sourceUri, destUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(300, 300)
                .start(this);
    }

    // ============== ANDROID ACTIVITY EVENTS ================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code: 58 is the camera, 59 the gallery picker, and 57 or
        // 69 a finished crop.
        super.onActivityResult(requestCode, resultCode, data); // calling Base Class method

        // Removes whatever the camera app left at the reserved path when the capture was
        // cancelled. This happens before the non-OK return below, which would otherwise skip it.
        if (resultCode == RESULT_CANCELED && requestCode == 58) { // if Cam Activity Cancelled?
            File file = new File(cameraImagePath); // delete the temp. file..
            if (file.exists()) {
                file.delete(); }
        }

        if (resultCode == UCrop.RESULT_ERROR && data != null) { // if UCrop Activity Results with Error...?
            Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                cropError.printStackTrace(); }
            Toast.makeText(context, "Unable to crop image!", Toast.LENGTH_SHORT).show();
        }

        if (resultCode != RESULT_OK) {
            return; }

        // The camera writes to the EXTRA_OUTPUT path instead of returning data. That is why this
        // branch sits before the null-intent return and reads cameraImagePath rather than the
        // intent.
        if (requestCode == 58) { // if CAM Activity results...?
            File f = new File(cameraImagePath);
            if (f.exists()) { // received file path exist?
                cropImage(f);
            } else {
                Toast.makeText(context, R.string.toast_attachment_camera_capture_failed, Toast.LENGTH_SHORT).show();
            }

        } else if (data == null) {
            return; // if intent is null?

        } else if (requestCode == 59) {
            // The picker was asked for at most one image, but every returned path is cropped in
            // turn. Each crop targets the same cameraImagePath.
            String[] paths = data.getStringArrayExtra("selectedImagePathArray");

            for (String path : paths) {
                String ext = "";
                // The extension is the text after the last dot, so /x/photo.jpg gives jpg. A path
                // with no dot, or one ending in a dot, gives an empty extension and is skipped
                // with a toast.
                int i = path.lastIndexOf(".");
                if (i != -1) {
                    ext = path.substring(path.lastIndexOf(".")).replace(".", "");
                }

                if (ext.length() == 0) {
                    Toast.makeText(context, "Invalid File: " + path, Toast.LENGTH_SHORT).show();
                    continue;
                }

                File imgFile = new File(path);
                cropImage(imgFile);
            }

        } else if ((requestCode == 57) || (requestCode == UCrop.REQUEST_CROP)) { // if UCrop Activity Results?
            // The cropped file becomes the pending upload and is shown at once. It is only held in
            // memory until updateProfile sends it.
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri.getPath() == null) {
                Toast.makeText(context, "Unable to get image!", Toast.LENGTH_SHORT).show();
                return;
            }

            CommonUtils.noOp("CROPPED IMAGE: " + resultUri.getPath());
            selectedImageFile = new File(resultUri.getPath());
            loadProfileImage(resultUri);

        } else if (requestCode == 96) { // if UCrop Activity Results with Error...?
            UCrop.getError(data);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        context = this;
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath"); }
        ApiClient.getInstance().createService();

        setToolbarTitle(getString(R.string.toolbar_title_edit_profile));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showBanner(findViewById(R.id.adView), 59);

        // ** Initializing Views....
        phoneEditText = (EditText) findViewById(R.id.etPhoneNo);
        emailEditText = (EditText) findViewById(R.id.etEmail);
        addressEditText = (EditText) findViewById(R.id.etAddress);
        profileImageView = (ImageView) findViewById(R.id.ivProfileImage);
        editImageView = (ImageView) findViewById(R.id.ivEdit);


        editImageView.setVisibility(View.VISIBLE); // make the image edit (figure) visible

        // receiving intent data for updating views
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            phoneEditText.setText(intent.getStringExtra("phone"));
            emailEditText.setText(intent.getStringExtra("email"));
            addressEditText.setText(intent.getStringExtra("address"));
            imageUrl = intent.getStringExtra("imageUrl");
            // A non-empty userID extra chooses whose profile is updated. An absent or empty one
            // falls back to the logged-in user.
            userId = !TextUtils.isEmpty(intent.getStringExtra("userID")) ? intent.getStringExtra("userID") : userData.userId;

            // Only the presence of the fromStaff key matters, not its value. An incoming gender of
            // male, in any case, preselects Male; any other value preselects Female.
            if (intent.hasExtra("fromStaff")) {
                isFromStaff = true;
                findViewById(R.id.containerGender).setVisibility(View.VISIBLE);
                findViewById(R.id.tvStudentName).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tvStudentName)).setText(intent.getStringExtra("student_name"));

                if (intent.getStringExtra("gender").equalsIgnoreCase("male"))
                    ((RadioButton)findViewById(R.id.rbMale)).setChecked(true);
                else
                    ((RadioButton)findViewById(R.id.rbFemale)).setChecked(true);
            }
        }

        loadProfileImageUrl(imageUrl);

        // Click Listener of EDIT Profile image button
        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddAttachmentPopUp(v);
            }
        });

        // Click Listener of SUBMIT button
        updateButton = (AppCompatButton) findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateProfile performs the validation and the update request.
                updateProfile();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    /**
     * Options Menu Click Listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home hides the keyboard and goes back. The event is still passed on to the base class.
        if (menuItem.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * function to display Add Attachment PopUp Menu
     *
     * @param v: View object
     */
    public void showAddAttachmentPopUp(final View v) {

        // The photo menu appears only after storage write permission is granted. Both menu options
        // depend on the uploads and camera folders created just below.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Both folders must exist before the menu is shown. If either cannot be
                        // created, the menu is not opened.
                        if (!FileUtils.ensureDirectory(context, CommonUtils.getUploadsFolder(context)) ||
                                !FileUtils.ensureDirectory(context, CommonUtils.getCameraFolder(context))) { // if unable to create temp folder?
                            Toast.makeText(context, "Unable to create temporary directory on Storage!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        PopupMenu attachMenu = new PopupMenu(context, v);
                        attachMenu.getMenuInflater().inflate(R.menu.popup_menu_profile_image_update, attachMenu.getMenu());
                        attachMenu.show();

                        attachMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                File outputFile;
                                Intent startIntent;

                                switch (item.getItemId()) {
                                    case R.id.camera:
                                        // The camera needs an installed capture app and a reserved
                                        // target path. From Android N onward, the path is shared
                                        // as a FileProvider content Uri, because handing a file
                                        // Uri to another app there throws FileUriExposedException.
                                        // Older versions get a plain file Uri.
                                        startIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (startIntent.resolveActivity(getPackageManager()) != null) {
                                            outputFile = reserveCameraImageFile();
                                            if (outputFile != null) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // android Nougat
                                                    Uri photoURI = FileProvider.getUriForFile(EditProfileActivity.this, "com.brirotro.skipsschool.provider", outputFile);
                                                    startIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                                } else {
                                                    startIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
                                                }

                                                startActivityForResult(startIntent, 58);
                                            }
                                        } else {
                                            Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                    case R.id.gallery:
                                        // The gallery option reserves a path too. The picker does
                                        // not use it, but cropImage later uses it as the
                                        // destination.
                                        outputFile = reserveCameraImageFile();
                                        if (outputFile != null) {
                                            startIntent = new Intent(EditProfileActivity.this, MyGalleryPickerActivity.class);
                                            startIntent.putExtra("maxSelectionLimit", 1);
                                            startActivityForResult(startIntent, 59);
                                        }
                                        break;
                                }

                                // Returning false reports the menu click as not consumed.
                                return false;
                            }

                        });
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Storage Write permission is needed to add or update profile image!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on with the system request without showing the user a
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }



}
