/*
 * Shows one student's profile, fetched from the server by the user id passed in the launching
 * intent. onCreate checks that id, binds every view and wires the buttons, then calls loadProfile.
 * loadProfile requests the record and, in its callback, fills or hides each field row, the
 * custom-data list and the status, and finally builds the intent for the edit screen. The main
 * layout stays hidden until a response with status ok arrives; each failure path shows the
 * no-record text instead. The edit button starts that prepared intent for a result, and a
 * RESULT_OK reply runs loadProfile again so the screen shows the saved values.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentProfileActivity extends BaseAppCompatActivity {

    /**
     * Id of the student shown, read from the "userID" extra; onCreate finishes the activity before
     * any request when it is empty, so loadProfile always runs with a non-empty value.
     */
    private String userId;
    ImageView backButton, announcementButton, editButton, profileImage, callButton,
            parentPhoneButton, parentEmergencyPhoneButton;
    private View mainLayout;
    TextView nameText, classesText, rollNoText, grNoText, phoneText, emailText, addressText,
            genderText, birthDateText, admissionDateText, statusText, noRecordText, parentNameText,
            parentEmailText, parentAddressText, parentPhoneText, parentEmergencyPhoneText,
            otherDetailsText;
    /**
     * Each container wraps one optional field row; loadProfile hides it when the matching JSON
     * value is empty, so no blank label is left on screen.
     */
    View classesContainer, rollNoContainer, grNoContainer, phoneContainer, emailContainer,
            addressContainer, birthDateContainer, admissionDateContainer, statusContainer,
            parentNameContainer, parentEmailContainer, parentAddressContainer,
            parentPhoneContainer, parentEmergencyPhoneContainer;

    /**
     * Assigned only at the end of a fully parsed response, so it stays null until the first
     * successful load and the edit click does nothing before then; a failed reload keeps the
     * intent from the last successful one.
     */
    private Intent editProfileIntent;

    /**
     * Request code that onActivityResult matches to know the result came back from the edit
     * screen.
     */
    private static final int UPDATE_REQUEST_CODE = 45;
    RecyclerView otherDetailsRecycler;
    private CustomDataAdapter otherDetailsAdapter;
    /**
     * Parallel lists of custom_data keys and values, one pair per index; allocated once in
     * onCreate and cleared before each refill so a reload does not append duplicates.
     */
    private ArrayList<String> detailKeys,detailValues;

    /**
     * Reloads only when the edit screen started with UPDATE_REQUEST_CODE returns RESULT_OK; a
     * cancelled edit leaves the shown data as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadProfile();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_profile);

        // An absent or empty "userID" extra ends the activity with a toast; the return skips the
        // view binding and the request, both of which need the id.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("userID"))) {
            userId = getIntent().getStringExtra("userID");
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The API client is initialised here, before loadProfile issues the profile request.
        ApiClient.getInstance().createService();

        showBanner(findViewById(R.id.adView), 32);

        mainLayout = findViewById(R.id.mainLayout);
        // Hidden until the server answers with status ok, so an empty or half-filled profile is
        // not shown while the request is in flight.
        mainLayout.setVisibility(View.GONE);

        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        announcementButton = findViewById(R.id.ivAnnouncement);
        announcementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent announcementIntent = new Intent(getApplicationContext(), ActivityOneToOneAnnouncement.class);
                // The announcement screen receives the same id under the key "student_id".
                announcementIntent.putExtra("student_id", userId);
                startActivity(announcementIntent);
            }
        });

        otherDetailsRecycler = (RecyclerView) findViewById(R.id.otherrecyclerview);
        // The default vertical LinearLayoutManager stacks the custom-data rows one below another.
        otherDetailsRecycler.setLayoutManager(new LinearLayoutManager(this));

        otherDetailsText = (TextView)findViewById(R.id.otherdetailstext);

        editButton = findViewById(R.id.ivEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers clicks made before a successful load has built the intent.
                if (editProfileIntent != null) {
                    startActivityForResult(editProfileIntent, UPDATE_REQUEST_CODE);
                }
            }
        });

        // The edit button is hidden when there is no stored user or it has no Student edit right.
        editButton.setVisibility(getModulePermissions() == null || getModulePermissions().student.canEdit == 0 ? View.GONE : View.VISIBLE);

        profileImage = findViewById(R.id.ivProfileImage);

        callButton = findViewById(R.id.ivCall);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from the view tag, which loadProfile sets only when the phone
                // value is non-empty, the same case in which this row is shown.
                CommonUtils.dialPhoneNumber(StudentProfileActivity.this, v.getTag().toString());
            }
        });

        parentPhoneButton = findViewById(R.id.ivParentPhone);
        parentPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.dialPhoneNumber(StudentProfileActivity.this, v.getTag().toString());
            }
        });

        parentEmergencyPhoneButton = findViewById(R.id.ivParentPhoneEmergency);
        parentEmergencyPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.dialPhoneNumber(StudentProfileActivity.this, v.getTag().toString());
            }
        });

        nameText = findViewById(R.id.tvName);
        classesText = findViewById(R.id.tvClasses);
        rollNoText = findViewById(R.id.tvRollNo);
        grNoText = findViewById(R.id.tvGRNo);
        phoneText = findViewById(R.id.tvPhone);
        emailText = findViewById(R.id.tvEmail);
        addressText = findViewById(R.id.tvAddress);
        genderText = findViewById(R.id.tvGender);
        birthDateText = findViewById(R.id.tvBirthDate);
        admissionDateText = findViewById(R.id.tvAdmissionDate);
        TextView jobTypeText = findViewById(R.id.tvJobType);
        statusText = findViewById(R.id.tvStatus);
        parentNameText = findViewById(R.id.tvParentName);
        parentEmailText = findViewById(R.id.tvParentEmail);
        parentAddressText = findViewById(R.id.tvParentAddress);
        parentPhoneText = findViewById(R.id.tvParentPhone);
        parentEmergencyPhoneText = findViewById(R.id.tvParentPhoneEmergency);
        noRecordText = findViewById(R.id.noRecordTextView);

        classesContainer = findViewById(R.id.containerClasses);
        rollNoContainer = findViewById(R.id.containerRollNo);
        grNoContainer = findViewById(R.id.containerGRNo);
        phoneContainer = findViewById(R.id.containerPhone);
        emailContainer = findViewById(R.id.containerEmail);
        addressContainer = findViewById(R.id.containerAddress);
        birthDateContainer = findViewById(R.id.containerBirthDate);
        admissionDateContainer = findViewById(R.id.containerAdmissionDate);
        View jobTypeContainer = findViewById(R.id.containerJobType);
        statusContainer = findViewById(R.id.containerStatus);
        parentNameContainer = findViewById(R.id.containerParentName);
        parentEmailContainer = findViewById(R.id.containerParentEmail);
        parentAddressContainer = findViewById(R.id.containerParentAddress);
        parentPhoneContainer = findViewById(R.id.containerParentPhone);
        parentEmergencyPhoneContainer = findViewById(R.id.containerParentPhoneEmergency);

        // Created here, before loadProfile, so the response handler can clear and refill them on
        // every load.
        detailKeys=new ArrayList<String>();
        detailValues=new ArrayList<String>();

        loadProfile();
    }

    /**
     * Fetches the student profile and fills the screen. With no network, it shows the no-record
     * view and makes no request.
     */
    private void loadProfile() {
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            mainLayout.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            // Shown before the request and dismissed in both callbacks; the ApiCallback also
            // receives it.
            loadingDialog.show();

            // enqueue runs the call off the main thread; Retrofit on Android delivers the
            // callbacks on the main thread, which is why they update views directly.
            ApiClient.getInstance()
                    .getService()
                    .searchStudentByUserId(userData.token, userId)
                    .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            // Dismissed before parsing so the dialog closes on every outcome of a
                            // response, including the catch below.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            try {
                                // Retrofit gives a null body for non-2xx responses; the resulting
                                // exception, like a JSONException from any missing key below, goes
                                // to the catch and shows the parsing error.
                                JSONObject data = new JSONObject(response.body().string());

                                // Any status other than "ok", compared case-insensitively, shows
                                // the server's "messages" text in place of the profile.
                                if (!data.getString("status").equalsIgnoreCase("ok")) {
                                    mainLayout.setVisibility(View.GONE);
                                    noRecordText.setText(data.getString("messages"));
                                    noRecordText.setVisibility(View.VISIBLE);
                                    return;
                                }

                                // Shown before the fields are filled; if parsing fails later, the
                                // catch hides it again.
                                mainLayout.setVisibility(View.VISIBLE);

                                // Only the first row is used; an empty data array throws and ends
                                // in the catch.
                                JSONObject rowData = data.getJSONArray("data").getJSONObject(0);

                                String imageUrl = CommonUtils.getProfileImageUrl(
                                        rowData.getString("user_name"));

                                // NO_CACHE and NO_STORE make Picasso neither read nor write its
                                // memory cache, so a photo changed in the edit screen is fetched
                                // again on reload; the placeholder and error drawable fill the
                                // view while loading or on failure, and CircleTransform crops the
                                // image round.
                                RequestCreator picasso = Picasso.with(getApplicationContext()).load(imageUrl);
                                picasso.placeholder(R.drawable.ic_default_user_photo);
                                picasso.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                                picasso.error(R.drawable.ic_default_user_photo);
                                picasso.transform(new CircleTransform());
                                picasso.into(profileImage);

                                imageUrl = CommonUtils.getProfileImageUrl(
                                        rowData.getString("user_name"));

                                picasso = Picasso.with(getApplicationContext()).load(imageUrl);
                                picasso.placeholder(R.drawable.ic_default_user_photo);
                                picasso.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                                picasso.error(R.drawable.ic_default_user_photo);
                                picasso.transform(new CircleTransform());
                                picasso.into(profileImage);

                                // An is_active of "0" picks the inactive ring; any other value,
                                // for example "1", picks the active one. The same test sets the
                                // status text further down.
                                int drawableResId = rowData.getString("is_active").equalsIgnoreCase("0") ? R.drawable.circle_staff_inactive_stroke : R.drawable.circle_staff_active_stroke;
                                profileImage.setBackgroundResource(drawableResId);

                                nameText.setText(rowData.getString("first_name") + " " + rowData.getString("last_name"));

                                // Each class adds "[standard - division] ", so classes {5, A} and
                                // {6, B} give "[5 - A] [6 - B] " with a trailing space; an empty
                                // array leaves the string empty and hides the row.
                                String classes = "";
                                JSONArray arr = rowData.getJSONArray("classes");

                                for(int i = 0 ; i< arr.length(); i++) {
                                    classes += "[";

                                    classes += arr.getJSONObject(i).getString("standard") + " - " + arr.getJSONObject(i).getString("division") + "] ";
                                }

                                // Read before any optional row is filled; a missing custom_data
                                // key throws here and the catch hides the layout and shows the
                                // parsing error.
                                JSONObject otherDetailsData=rowData.getJSONObject("custom_data");


                                if (TextUtils.isEmpty(classes)) {
                                    classesContainer.setVisibility(View.GONE);
                                } else {
                                    classesText.setText(classes);
                                    classesContainer.setVisibility(View.VISIBLE);
                                }

                                // Each row below follows the same rule: an empty value hides its
                                // container, a non-empty one sets the text and shows it, so a row
                                // hidden on one load reappears on a later load that has a value.
                                if (TextUtils.isEmpty(rowData.getString("rollNumber"))) {
                                    rollNoContainer.setVisibility(View.GONE);
                                } else {
                                    rollNoText.setText(rowData.getString("rollNumber"));
                                    rollNoContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("gr_number"))) {
                                    grNoContainer.setVisibility(View.GONE);
                                } else {
                                    grNoText.setText(rowData.getString("gr_number"));
                                    grNoContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("phone_no"))) {
                                    phoneContainer.setVisibility(View.GONE);
                                } else {
                                    // The tag set here is the number the call button dials.
                                    callButton.setTag(rowData.getString("phone_no"));
                                    phoneText.setText(rowData.getString("phone_no"));
                                    phoneContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("email"))) {
                                    emailContainer.setVisibility(View.GONE);
                                } else {
                                    emailText.setText(rowData.getString("email"));
                                    emailContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("address_line_1"))) {
                                    addressContainer.setVisibility(View.GONE);
                                } else {
                                    addressText.setText(rowData.getString("address_line_1"));
                                    addressContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("birth_date"))) {
                                    birthDateContainer.setVisibility(View.GONE);
                                } else {
                                    birthDateText.setText(rowData.getString("birth_date"));
                                    birthDateContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("admission_date"))) {
                                    admissionDateContainer.setVisibility(View.GONE);
                                } else {
                                    admissionDateText.setText(rowData.getString("admission_date"));
                                    admissionDateContainer.setVisibility(View.VISIBLE);
                                }

                                // Gender has no container to hide; an empty value leaves whatever
                                // text the view already held, from the layout or from an earlier
                                // load.
                                if (!TextUtils.isEmpty(rowData.getString("gender"))) {
                                    genderText.setText(rowData.getString("gender"));
                                }

                                if (TextUtils.isEmpty(rowData.getString("parent_name"))) {
                                    parentNameContainer.setVisibility(View.GONE);
                                } else {
                                    parentNameText.setText(rowData.getString("parent_name"));
                                    parentNameContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("parent_email"))) {
                                    parentEmailContainer.setVisibility(View.GONE);
                                } else {
                                    parentEmailText.setText(rowData.getString("parent_email"));
                                    parentEmailContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("permanent_address1"))) {
                                    parentAddressContainer.setVisibility(View.GONE);
                                } else {
                                    parentAddressText.setText(rowData.getString("permanent_address1"));
                                    parentAddressContainer.setVisibility(View.VISIBLE);
                                }

                                if (TextUtils.isEmpty(rowData.getString("parent_phone_no"))) {
                                    parentPhoneContainer.setVisibility(View.GONE);
                                } else {
                                    parentPhoneButton.setTag(rowData.getString("parent_phone_no"));
                                    parentPhoneText.setText(rowData.getString("parent_phone_no"));
                                    parentPhoneContainer.setVisibility(View.VISIBLE);
                                }

                                // An empty custom_data object hides both the list and its heading.
                                if(otherDetailsData.length()!=0){
                                    otherDetailsRecycler.setVisibility(View.VISIBLE);
                                    otherDetailsText.setVisibility(View.VISIBLE);

                                    // Each custom_data entry becomes one key/value row in the list
                                    detailKeys.clear();
                                    detailValues.clear();
                                    for (Iterator<String> iter = otherDetailsData.keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        detailKeys.add(key);
                                        detailValues.add(otherDetailsData.getString(key));
                                    }
                                    // A new adapter is built on every load over the same two
                                    // shared lists.
                                    otherDetailsAdapter = new CustomDataAdapter(detailKeys,detailValues);
                                    otherDetailsRecycler.setAdapter(otherDetailsAdapter);
                                    otherDetailsAdapter.notifyDataSetChanged();
                                }else{
                                    otherDetailsRecycler.setVisibility(View.GONE);
                                    otherDetailsText.setVisibility(View.GONE);
                                }


                                if (TextUtils.isEmpty(rowData.getString("parent_emergency_phone_no"))) {
                                    parentEmergencyPhoneContainer.setVisibility(View.GONE);
                                } else {
                                    parentEmergencyPhoneButton.setTag(rowData.getString("parent_emergency_phone_no"));
                                    parentEmergencyPhoneText.setText(rowData.getString("parent_emergency_phone_no"));
                                    parentEmergencyPhoneContainer.setVisibility(View.VISIBLE);
                                }

                                // Status is shown after every successful parse, unlike the
                                // optional rows above.
                                statusText.setText(rowData.getString("is_active").equalsIgnoreCase("0") ? "INACTIVE" : "ACTIVE");
                                statusContainer.setVisibility(View.VISIBLE);

                                // Built last, so it is only replaced once every getString above
                                // has succeeded; the extras repeat the values just shown, with
                                // empty strings in place of empty values.
                                editProfileIntent = new Intent(getApplicationContext(), EditProfileActivity.class);

                                editProfileIntent.putExtra("email", !TextUtils.isEmpty(rowData.getString("email")) ? rowData.getString("email") : "");
                                editProfileIntent.putExtra("phone", !TextUtils.isEmpty(rowData.getString("phone_no")) ? rowData.getString("phone_no") : "");
                                editProfileIntent.putExtra("address", !TextUtils.isEmpty(rowData.getString("address_line_1")) ? rowData.getString("address_line_1") : "");
                                editProfileIntent.putExtra("userName", !TextUtils.isEmpty(rowData.getString("user_name")) ? rowData.getString("user_name") : "");
                                // The image URL is derived from user_name the same way as for the
                                // profile photo above.
                                editProfileIntent.putExtra("imageUrl", !TextUtils.isEmpty(rowData.getString("user_name")) ? CommonUtils.getProfileImageUrl(rowData.getString("user_name")) : "");
                                editProfileIntent.putExtra("userID", !TextUtils.isEmpty(userId) ? userId : "");
                                // Always true when the edit screen is opened from here.
                                editProfileIntent.putExtra("fromStaff", true);
                                editProfileIntent.putExtra("gender", !TextUtils.isEmpty(rowData.getString("gender")) ? rowData.getString("gender") : "");
                                // Reads the name back from nameText, so this line must stay after
                                // the name is set.
                                editProfileIntent.putExtra("student_name", !TextUtils.isEmpty(nameText.getText().toString()) ? nameText.getText().toString() : "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                mainLayout.setVisibility(View.GONE);
                                noRecordText.setText(getString(R.string.toast_parsing_error));
                                noRecordText.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                             // The parent callback runs first, before the retry check. While it
                             // resends a timed-out call, this returns without touching the views.
                             super.onFailure(call, t);

                            if (isRetrying()) {
                                return;
                            }

                            // On a final failure the dialog is closed and a generic server error
                            // replaces the profile; editProfileIntent keeps its previous value.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            mainLayout.setVisibility(View.GONE);
                            noRecordText.setText(getString(R.string.server_error));
                            noRecordText.setVisibility(View.VISIBLE);
                        }
                    });

        }
    }
}
