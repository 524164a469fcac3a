/*
 * Shows a staff member's profile, which arrives as a string in the staffBean extra and is turned
 * into a StaffProfile. onCreate leaves at once with a toast when there are no extras, then binds
 * every view, requests the round profile photo for the user name and fills in the fields. Each
 * optional row is only made visible when its value is non-empty, so empty values leave rows at
 * their layout visibility; status is always shown and colours the photo ring.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.beans.StaffProfile;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

public class StaffProfileActivity extends BaseAppCompatActivity {
    /**
     * Built from the staffBean extra in onCreate; the call button reads its phoneNo later.
     */
    private StaffProfile staffBean;

    ImageView ivBack, ivProfileImage, ivCall;
    TextView tvName, tvDesignation, tvClasses, tvSubjects;
    TextView tvPhone, tvEmail, tvAddress;
    TextView tvJoiningDate, tvJobType, tvStatus;

    View containerClasses, containerSubjects;
    View containerPhone, containerEmail, containerAddress;
    View containerJoiningDate, containerJobType, containerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_profile);

        Bundle extras = getIntent().getExtras();
        // With no extras there is no profile to read, so the activity finishes and returns before
        // any view is bound.
        if (extras == null) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showBanner(findViewById(R.id.adView), 78);

        // The staffBean extra is read as a string and turned into a StaffProfile; every value
        // shown below comes from this object.
        staffBean = new Gson().fromJson(extras.getString("staffBean"), StaffProfile.class);

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivProfileImage = findViewById(R.id.ivProfileImage);

        ivCall = findViewById(R.id.ivCall);
        ivCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials whatever phoneNo holds, even when the phone row stays hidden because that
                // value is empty.
                CommonUtils.dialPhoneNumber(StaffProfileActivity.this, staffBean.phoneNo);
            }
        });

        tvName = findViewById(R.id.tvName);
        tvDesignation = findViewById(R.id.tvDesignation);
        tvClasses = findViewById(R.id.tvClasses);
        tvSubjects = findViewById(R.id.tvSubjects);

        tvPhone = findViewById(R.id.tvPhone);
        tvEmail = findViewById(R.id.tvEmail);
        tvAddress = findViewById(R.id.tvAddress);

        tvJoiningDate = findViewById(R.id.tvJoiningDate);
        tvJobType = findViewById(R.id.tvJobType);
        tvStatus = findViewById(R.id.tvStatus);

        containerClasses = findViewById(R.id.containerClasses);
        containerSubjects = findViewById(R.id.containerSubjects);
        containerPhone = findViewById(R.id.containerPhone);
        containerEmail = findViewById(R.id.containerEmail);
        containerAddress = findViewById(R.id.containerAddress);
        containerJoiningDate = findViewById(R.id.containerJoiningDate);
        containerJobType = findViewById(R.id.containerJobType);
        containerStatus = findViewById(R.id.containerStatus);

        // Populating the view
        RequestCreator requestCreator = Picasso.with(getApplicationContext()).load(CommonUtils.getProfileImageUrl(staffBean.userName));
        requestCreator.placeholder(R.drawable.ic_default_user_photo);
        requestCreator.error(R.drawable.ic_default_user_photo);
        requestCreator.transform(new CircleTransform());
        requestCreator.into(ivProfileImage);

        // The ring around the photo shows status, using separate drawables for active and
        // inactive.
        ivProfileImage.setBackgroundResource(staffBean.status ? R.drawable.circle_staff_active_stroke : R.drawable.circle_staff_inactive_stroke);

        tvName.setText(staffBean.firstName + " " + staffBean.lastName);
        tvDesignation.setText(staffBean.degree);
        // An empty degree hides the designation line instead of leaving a blank gap.
        tvDesignation.setVisibility(TextUtils.isEmpty(staffBean.degree)? View.GONE: View.VISIBLE);

        // Each optional container becomes visible only with a non-empty value and is never hidden
        // here, so an empty value leaves the row at whatever visibility the layout gives it.
        if(!TextUtils.isEmpty(staffBean.classes)) {
            tvClasses.setText(staffBean.classes);
            containerClasses.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(staffBean.subjects)) {
            tvSubjects.setText(staffBean.subjects);
            containerSubjects.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(staffBean.phoneNo)) {
            tvPhone.setText(staffBean.phoneNo);
            containerPhone.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(staffBean.email)) {
            tvEmail.setText(staffBean.email);
            containerEmail.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(staffBean.address)) {
            tvAddress.setText(staffBean.address);
            containerAddress.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(staffBean.joinDate)) {
            tvJoiningDate.setText(staffBean.joinDate);
            containerJoiningDate.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(staffBean.jobType)) {
            tvJobType.setText(staffBean.jobType);
            containerJobType.setVisibility(View.VISIBLE);
        }

        // Status is always shown, as ACTIVE or INACTIVE depending on the boolean.
        tvStatus.setText(staffBean.status? "ACTIVE" : "INACTIVE");
        containerStatus.setVisibility(View.VISIBLE);
    }
}
