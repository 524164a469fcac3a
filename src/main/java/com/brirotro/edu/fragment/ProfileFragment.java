/*
 * Shows a profile screen, either for the signed-in user or, when the fragment has arguments, for
 * the student those arguments name. onCreate builds one response callback that every fetch shares.
 * onCreateView binds the views, chooses which rows suit the viewer's role, then calls loadProfile,
 * which picks the endpoint and sends the request. The callback parses the first item of the "data"
 * array, fills the text rows, the custom-data list and the empty-field placeholders, and only then
 * reveals mainLayout. The profile image loads on its own path through loadProfileImage, and a
 * successful return from the edit screen reloads both.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiCallback;
import api.ApiClient;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.activity.ChangePasswordActivity;
import com.brirotro.edu.activity.CustomDataAdapter;
import com.brirotro.edu.activity.EditProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Working values for turning the "yyyy-mm-dd" birth date from the response into display text;
     * they are rebuilt on each successful response.
     */
    private String[] birthDateParts;
    private Calendar birthDate;
    private SimpleDateFormat dateFormat;
    /**
     * studentId and childUsername come only from the arguments; imageUrl starts as the signed-in
     * user's image and is swapped for the child's when a child is shown.
     */
    private String studentId, imageUrl, birthDateText, childUsername;
    /**
     * Parallel lists: the same index pairs a custom-data key with its value. Both are recreated on
     * every successful response, so a reload does not append duplicates.
     */
    private ArrayList<String> customDataKeys;
    private ArrayList<String> customDataValues;
    /**
     * Null means the signed-in user's own profile; non-null means a student's profile.
     * loadProfile, loadProfileImage, the menu, onResume and the callback all branch on this.
     */
    private Bundle arguments;
    private TextView profileName, emailText, addressText, grNumberText, standardDivisionText,
            userPhoneText, otherDetailsText, emergencyPhoneText, designationText;
    private ImageView profileImage;
    private View emailContainer, addressContainer, phoneContainer;
    private Context context;
    private ApiCallback<ResponseBody> responseCallback;
    private LinearLayout mainLayout;
    private TextView noRecordText;
    private CustomDataAdapter otherDetailsAdapter;
    RecyclerView otherRecyclerView;
    /**
     * Set only when the matching response field is non-empty, so an empty field leaves the earlier
     * value in place; they feed the extras for the edit screen.
     */
    String email, address, phone;
    /**
     * Read from the "singleChildren" argument and false by default. When true, the name, title and
     * image are taken from the response instead of the arguments.
     */
    private boolean singleChild;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ((SuperActivity) context).setToolbarTitle("Profile");

        loadAd(view.findViewById(R.id.adView), 49);

        noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
        designationText = (TextView) view.findViewById(R.id.tvDesignation);
        profileImage = (ImageView) view.findViewById(R.id.profilepic);
        profileName = (TextView) view.findViewById(R.id.profile_name);
        emailText = (TextView) view.findViewById(R.id.user_email_address);
        addressText = (TextView) view.findViewById(R.id.user_address_line1);
        grNumberText = (TextView) view.findViewById(R.id.gr_number);// Label and value
        userPhoneText = (TextView) view.findViewById(R.id.user_phone_number);
        emergencyPhoneText = (TextView) view.findViewById(R.id.emergency_phone_number);
        userPhoneText.setOnClickListener(this);
        emergencyPhoneText.setOnClickListener(this);
        // The underline marks the phone numbers as tappable; onClick dials whichever number is
        // tapped.
        userPhoneText.setPaintFlags(userPhoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emergencyPhoneText.setPaintFlags(emergencyPhoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        standardDivisionText = (TextView) view.findViewById(R.id.user_standard_and_division);//Label and value
        otherRecyclerView = (RecyclerView) view.findViewById(R.id.otherrecyclerview);
        otherRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        otherDetailsText = (TextView) view.findViewById(R.id.otherdetailstext);
        mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);

        View seperatorView = view.findViewById(R.id.seperator);
        // Default image is the signed-in user's; the argument branch below replaces it for a child
        // who is not the single child.
        imageUrl = CommonUtils.getProfileImageUrl(userSession.displayName);
        arguments = getArguments();
        emailContainer = view.findViewById(R.id.containerNoEmail);
        addressContainer = view.findViewById(R.id.containerNoAddress);
        phoneContainer = view.findViewById(R.id.containerNoPhone);
        try {
            if (arguments != null) {
                singleChild = arguments.getBoolean("singleChildren", false);
                studentId = arguments.getString("Student_id");
                childUsername = arguments.getString("Child_username");
                // With several children, the title and image come from the clicked child's
                // arguments. A single child's name and image are set later in the callback from
                // the fetched record.
                if (!singleChild) {
                    //imageurl of child clicked
                    imageUrl = CommonUtils.getProfileImageUrl(childUsername);
                    ((SuperActivity) context).setToolbarTitle("Profile - " + CommonUtils.capitalize(arguments.getString("Child_name")));
                }
                // A student viewed through arguments and a signed-in student both show the GR and
                // standard rows and hide the separator; every other role gets the reverse.
                seperatorView.setVisibility(View.GONE);
                grNumberText.setVisibility(View.VISIBLE);
                standardDivisionText.setVisibility(View.VISIBLE);
            } else if (userSession.isStudent()) {
                grNumberText.setVisibility(View.VISIBLE);
                seperatorView.setVisibility(View.GONE);
                standardDivisionText.setVisibility(View.VISIBLE);
            } else {
                grNumberText.setVisibility(View.GONE);
                seperatorView.setVisibility(View.VISIBLE);
                standardDivisionText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failure while reading arguments is only logged; loadProfile still runs with
            // whatever fields were set.
            e.printStackTrace();
        }
        // Must come after the findViewById calls, because loadProfile hides mainLayout and may
        // write to noRecordText.
        loadProfile();
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here so onCreateView, onClick and the callback can use it before and after the
        // view exists.
        context = getActivity();
        ApiClient.getInstance().createService();
        // One callback instance serves every request loadProfile sends, including the reload after
        // editing, so all responses go through the same parsing below.
        responseCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is read as a string and trimmed before parsing. Any exception from
                    // here on, such as a missing key, lands in the catch and shows the
                    // parsing-error text.
                    String json = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(json);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        // Only the first element of the "data" array is used.
                        JSONObject data = jsonObject.getJSONArray("data").getJSONObject(0);
                        customDataKeys = new ArrayList<>();
                        customDataValues = new ArrayList<>();
                        // Non-students get birth date and gender; students get the roll number
                        // instead.
                        if (!userSession.isStudent()) {
                            // Show birth date and gender
                            if (!data.getString("birth_date").isEmpty() && !data.getString("birth_date").equalsIgnoreCase("0000-00-00")) {
                                birthDateParts = data.getString("birth_date").split("-");
                                // GregorianCalendar counts months from zero, hence the minus one.
                                // Example: "2005-03-14" splits into 2005, 3 and 14, which becomes
                                // year 2005, month index 2 (March), day 14.
                                birthDate = new GregorianCalendar(Integer.parseInt(birthDateParts[0]), Integer.parseInt(birthDateParts[1]) - 1, Integer.parseInt(birthDateParts[2]));
                                dateFormat = CommonUtils.getDisplayDateFormat();
                                birthDateText = dateFormat.format(birthDate.getTime());
                            } else {
                                birthDateText = "";
                            }
                            ((TextView) getActivity().findViewById(R.id.user_birth_date)).setText(birthDateText);
                            getActivity().findViewById(R.id.user_birth_date).setVisibility(View.VISIBLE);
                            // When the "gender" key is absent, the gender row keeps the visibility
                            // the layout gave it.
                            if (data.has("gender")) {
                                if (!TextUtils.isEmpty(data.getString("gender").trim())) {
                                    getActivity().findViewById(R.id.user_gender).setVisibility(View.VISIBLE);
                                    ((TextView) getActivity().findViewById(R.id.user_gender)).setText(CommonUtils.capitalize(data.getString("gender")));
                                } else {
                                    getActivity().findViewById(R.id.user_gender).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Show roll number for students
                            ((TextView) getActivity().findViewById(R.id.user_roll_number)).setText(getStringPref("roll_no") + ": " + data.getString("rollNumber"));
                            getActivity().findViewById(R.id.user_roll_number).setVisibility(View.VISIBLE);
                        }
                        //single child: show the child's name and image
                        if (singleChild) {
                            // This uncapitalized name is overwritten below by the capitalized one
                            // that every path sets.
                            profileName.setText(data.getString("first_name") + " " + data.getString("last_name"));
                            imageUrl = CommonUtils.getProfileImageUrl(childUsername);
                            if (CommonUtils.isNetworkAvailable(context))
                                loadProfileImage();
                            ((SuperActivity) context).setToolbarTitle(CommonUtils.capitalize(data.getString("first_name")) + " " + CommonUtils.capitalize(data.getString("last_name")));
                        }

                        // Both the null check and the length check decide whether the "Other
                        // details" list appears at all.
                        JSONObject customDataJSON = data.getJSONObject("custom_data");
                        //set custom data if any
                        if (customDataJSON != null && customDataJSON.length() != 0) {
                            otherRecyclerView.setVisibility(View.VISIBLE);
                            otherDetailsText.setVisibility(View.VISIBLE);
                            // Keys are read in the JSON object's iteration order, and each value
                            // is stored as a string at the same index.
                            Iterator<String> iterator = customDataJSON.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                customDataKeys.add(key);
                                customDataValues.add(customDataJSON.getString(key));
                            }
                            otherDetailsAdapter = new CustomDataAdapter(customDataKeys, customDataValues);
                            otherRecyclerView.setAdapter(otherDetailsAdapter);
                            otherDetailsAdapter.notifyDataSetChanged();
                        } else {
                            otherRecyclerView.setVisibility(View.GONE);
                            otherDetailsText.setVisibility(View.GONE);
                        }
                        profileName.setText(CommonUtils.capitalize(data.getString("first_name")) + " " + CommonUtils.capitalize(data.getString("last_name")));
                        //Set address to text view
                        if (TextUtils.isEmpty(data.getString("address_line_1"))) {
                            addressText.setVisibility(View.GONE);
                        } else {
                            addressText.setVisibility(View.VISIBLE);
                            // The regex "\\\\" matches one backslash, so every backslash is
                            // removed. For example, 12\/B Road becomes 12/B Road.
                            addressText.setText(data.getString("address_line_1").replaceAll("\\\\", ""));
                            address = data.getString("address_line_1").replaceAll("\\\\", "");
                        }
                        //Set email to text view
                        if (TextUtils.isEmpty(data.getString("email"))) {
                            emailText.setVisibility(View.GONE);
                        } else {
                            emailText.setVisibility(View.VISIBLE);
                            emailText.setText(data.getString("email"));
                            email = data.getString("email");
                        }
                        //Set phone number to text view
                        if (data.has("phone_no") && !TextUtils.isEmpty(data.getString("phone_no"))) {
                            userPhoneText.setVisibility(View.VISIBLE);
                            userPhoneText.setText(data.getString("phone_no"));
                            phone = data.getString("phone_no");
                        } else {//phone-no
                            userPhoneText.setVisibility(View.GONE);
                        }
                        //Show GR number and standard-division list
                        if (userSession.isStudent() || arguments != null) {

                            grNumberText.setText(getStringPref("gr_no") + ": " + data.getString("gr_number"));

                            JSONArray standardDivisionArray = data.getJSONArray("classes");
                            List<StandardDivision> standardDivisionList = CommonUtils.parseSchoolItems(standardDivisionArray.toString());
                            String standardAndDivisionText = "";
                            for (StandardDivision item : standardDivisionList) {
                                // Each class becomes "[standard-division] ". For example, classes
                                // 5/A and 6/B give "[5-A] [6-B] ", with a trailing space.
                                standardAndDivisionText += "[" + item.standard + "-" + item.division + "] ";
                            }
                            standardDivisionText.setText(standardAndDivisionText);
                        }
                        //Set emergency phone number to text view
                        if (data.has("emergency_phone_no") && !TextUtils.isEmpty(data.getString("emergency_phone_no"))) {
                            emergencyPhoneText.setVisibility(View.VISIBLE);
                            emergencyPhoneText.setText(data.getString("emergency_phone_no"));
                        } else {//emergencyPhone
                            emergencyPhoneText.setVisibility(View.GONE);
                        }
                        if (userSession.isTeacher() || userSession.isStaff()) {
                            // Designation is only ever made visible here, and only for faculty or
                            // staff with a non-empty value; otherwise it keeps the layout's
                            // visibility.
                            if (data.has("designation") && !TextUtils.isEmpty(data.getString("designation"))) {
                                designationText.setVisibility(View.VISIBLE);
                                designationText.setText(data.getString("designation"));
                            }
                        }
                        // Each "no value" placeholder is shown exactly when its matching text row
                        // is hidden.
                        emailContainer.setVisibility(emailText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        addressContainer.setVisibility(addressText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        phoneContainer.setVisibility(userPhoneText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        // Revealed only after every row is filled; loadProfile hid it before the
                        // request.
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        // A status other than "ok" shows the error text and leaves mainLayout
                        // hidden.
                        noRecordText.setText(R.string.error_profile_view);
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                    // Reached after either status branch; the isShowing check avoids dismissing a
                    // dialog that is already gone.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception exception) {
                    CommonUtils.dismissDialog(progressDialog);
                    noRecordText.setText(R.string.toast_parsing_error);
                    noRecordText.setVisibility(View.VISIBLE);
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable exception) {
                // The superclass handles the failure first. While isRetrying() is true the error
                // text is skipped, and the dialog is left as it is.
                super.onFailure(call, exception);
                if (!isRetrying()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    noRecordText.setText(R.string.server_error);
                    noRecordText.setVisibility(View.VISIBLE);
                }

            }
        };

    }

    @Override
    public void onClick(View view) {
        // Both phone rows register this listener in onCreateView; each case dials the text
        // currently shown in its row.
        switch (view.getId()) {
            case R.id.emergency_phone_number:
                CommonUtils.dialPhoneNumber(context, emergencyPhoneText.getText().toString());
                break;
            case R.id.user_phone_number:
                CommonUtils.dialPhoneNumber(context, userPhoneText.getText().toString());
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Closes the shared progress dialog before the fragment goes away, so it does not stay on
        // screen after the fragment is destroyed.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 45 is the request code the edit-profile item uses. On success the image, the activity's
        // avatar and the profile data are all reloaded.
        if (requestCode == 45 && resultCode == Activity.RESULT_OK) {
            loadProfileImage();
            ((SuperActivity) getActivity()).refreshUserAvatar();
            loadProfile();
        }
    }

    private void loadProfile() {
        // Hidden until the callback fills the rows; it stays hidden when offline or on any error.
        mainLayout.setVisibility(View.GONE);
        if (CommonUtils.isNetworkAvailable(context)) {
            progressDialog.show();
            if (arguments == null) {//own profile

                // Maps the role to a code: student 3, parent 2, staff and faculty 1, anything else
                // -1. The value -1 matches no case below, so no request is sent for it.
                String userType = userSession.userType.toLowerCase();
                int roleCode = 0;
                switch (userType) {
                    case "student":
                        roleCode = 3;
                        break;
                    case "parent":
                        roleCode = 2;
                        break;
                    case "staff":
                        roleCode = 1;
                        break;
                    case "faculty":
                        roleCode = 1;
                        break;
                    default:
                        roleCode = -1;

                }

                switch (roleCode) {
                    case 0:
                    case 1:
                        // Staff and faculty are both fetched with the "staff" type and the
                        // signed-in user's id.
                        ApiClient.getInstance().getService().fetchUserByType(userSession.token, "staff", userSession.userId).enqueue(responseCallback);
                        break;
                    case 2:
                        ApiClient.getInstance().getService().fetchUserByType(userSession.token, "parent", userSession.userId).enqueue(responseCallback);
                        break;
                    case 3:
                        ApiClient.getInstance().getService().searchStudentByUserId(userSession.token, userSession.userId).enqueue(responseCallback);
                        break;
                }
            } else {//profile of the student passed in the arguments
                // The argument path always searches by the student id from the arguments, whatever
                // the viewer's role.
                ApiClient.getInstance().getService().searchStudentByUserId(userSession.token, studentId).enqueue(responseCallback);
            }
        } else {
            // When offline no request is sent; only the no-connection text shows.
            noRecordText.setText(R.string.no_record_tv_no_connection);
            noRecordText.setVisibility(View.VISIBLE);
        }
        // The image loads alongside the data request. A single child's image waits for the
        // callback, because its URL is chosen there.
        if (!singleChild && CommonUtils.isNetworkAvailable(context))
            loadProfileImage();
    }

    //Load the profile image
    private void loadProfileImage() {
        // Both branches pass MemoryPolicy.NO_CACHE and NO_STORE and use the default photo as both
        // placeholder and error image; only the own-profile branch adds NetworkPolicy.NO_CACHE.
        if (arguments == null) {//own profile
            RequestCreator requestCreator = Picasso.with(context).load(imageUrl);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
            requestCreator.placeholder(R.drawable.ic_default_user_photo);//Placeholder image
            //Error placeholder image which is seen when image from url cannot be loaded either due to server error or image broken image on url
            requestCreator.error(R.drawable.ic_default_user_photo);
            // The CircleTransform is added before the final call that targets profileImage.
            requestCreator.transform(new CircleTransform());
            requestCreator.into(profileImage);
        } else {//profile opened with arguments
            //Error placeholder image which is seen when image from url cannot be loaded either due to server error or image broken image on url
            RequestCreator requestCreator = Picasso.with(context).load(imageUrl);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            requestCreator.placeholder(R.drawable.ic_default_user_photo);//Placeholder image
            requestCreator.error(R.drawable.ic_default_user_photo);
            requestCreator.transform(new CircleTransform());
            requestCreator.into(profileImage);
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_profile, menu);
        // Change password appears only on the user's own profile; edit profile is always hidden.
        menu.findItem(R.id.change_password).setVisible(arguments == null);
        menu.findItem(R.id.edit_profile).setVisible(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile:
                Intent i = new Intent(context, EditProfileActivity.class);
                // Null or empty values are sent as empty strings, so the edit screen never
                // receives a null extra.
                i.putExtra("phone", !TextUtils.isEmpty(phone) ? phone : "");
                i.putExtra("email", !TextUtils.isEmpty(email) ? email : "");
                i.putExtra("address", !TextUtils.isEmpty(address) ? address : "");
                i.putExtra("imageUrl", !TextUtils.isEmpty(imageUrl) ? imageUrl : "");
                i.putExtra("userID", !TextUtils.isEmpty(studentId) ? studentId : "");
                // Request code 45 is what onActivityResult checks before it reloads the profile.
                startActivityForResult(i, 45);
                break;
            case R.id.change_password:
                Intent intent = new Intent(context, ChangePasswordActivity.class);
                startActivity(intent);
                break;

        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Resets the title only on the own profile; the argument path keeps the title set in
            // onCreateView or in the callback.
            if (arguments == null)
                ((SuperActivity) context).setToolbarTitle("Profile");
            // Turning the options menu on here means onCreateOptionsMenu runs after arguments has
            // been read, so the change-password check sees the right value.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
