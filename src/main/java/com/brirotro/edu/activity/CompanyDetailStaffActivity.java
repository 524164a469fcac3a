/*
 * Shows a staff detail screen for one placement company. It reads the company id and an optional
 * title from the launching intent, requests the company detail from the API, and fills two pager
 * pages (company details and job description) from the JSON reply. Each labelled field goes
 * through setDetailText, which hides empty values, and a whole container is hidden when all its
 * fields are empty, with a no-record message shown in its place. The selected tab, kept in
 * selectedTab, decides which attachment list the toolbar menu item and the attachments dialog work
 * on. Once the company logo arrives, its colours tint the collapsing toolbar and the system bars.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.SpecificationAdapter;
import com.brirotro.edu.beans.Placement;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.myFont.FontLoader;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CompanyDetailStaffActivity extends BaseAppCompatActivity {

    /**
     * Backing list shared with jobDescriptionAdapter. It is refilled in place and then
     * notifyDataSetChanged is called, so the adapter keeps the same list reference.
     */
    List<Placement> jobDescriptionList = new ArrayList<>();
    TextView cp2ContactView, cp1ContactView;
    View containerCp, containerCompanyDetails1, containerCompanyDetails2;
    ReadMoreTextView additionalInfoView;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    TextView applicationDeadlineView;
    ImageView logoImageView;
    /**
     * -1 is the start value and also the default when the intent has no "id" extra; in that case
     * it is sent to the API as the string "-1".
     */
    private int companyId = -1;
    RecyclerView jdRecyclerView;
    TextView cp1NameView,
            cp1DesignationView, cp2NameView,
            cp2DesignationView, emailView, addressView, leadYearView, salaryPackageView, countryView, stateView, cityView, brandView, categoryView, expectedProfileView, industryView, jobLocationView, rapportView, sourceView, specificProfileView, companyForView, statusView;
    private SpecificationAdapter jobDescriptionAdapter;
    /**
     * 0 means the company details page; every other value is treated as the job description page
     * by updateAttachmentsMenu and showAttachmentsDialog.
     */
    private int selectedTab = 0;
    /**
     * Set first from the intent title, then overwritten by company_name from the server reply;
     * onClickFollowUp passes it on.
     */
    private String companyTitle;
    View containerCp1, containerCp2, containerJobDescriptionView,
            bottomBarView;
    private TextView noRecordJdView, noRecordCompanyDetailView;
    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Both stay null until the server reply is parsed. jobDescriptionAttachments also stays null
     * when the reply's specification object is empty.
     */
    ArrayList<Placement.PlacementAttachment> companyAttachments, jobDescriptionAttachments;
    /**
     * Null until onCreateOptionsMenu inflates the menu; updateAttachmentsMenu does nothing while
     * it is null.
     */
    private MenuItem attachmentsMenuItem;

    /**
     * Kept in a field and also set as the logo view's tag, so both the activity and the view hold
     * a reference to it. Its onBitmapLoaded callback receives the logo.
     */
    Target logoTarget;


    /**
     * Shows the item only when the current tab's list is non-null and non-empty. For example, on
     * tab 1 with jobDescriptionAttachments still null, the item is hidden. Called after each tab
     * change and after the reply is parsed.
     */
    private void updateAttachmentsMenu() {
        if (attachmentsMenuItem == null) return;

        if (selectedTab == 0) {
            attachmentsMenuItem.setVisible(companyAttachments != null && !companyAttachments.isEmpty());
        } else {
            attachmentsMenuItem.setVisible(jobDescriptionAttachments != null && !jobDescriptionAttachments.isEmpty());
        }
    }


    @Override
    public void onBackPressed() {
        // Only the presence of "fromPush" is checked, not its value. In that case back opens
        // SuperActivity with menu_name 32 and showDashboard true and then finishes this screen
        // instead of doing the default back behaviour.
        if (getIntent() != null && getIntent().hasExtra("fromPush")) {
            Intent intent = new Intent(getApplicationContext(), SuperActivity.class);
            intent.putExtra("menu_name", 32);
            intent.putExtra("showDashboard", true);
            startActivity(intent);
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Opens FollowUpPlacementActivity for this company. The title sent is the server's
     * company_name if the reply was already parsed, otherwise the intent title, or null if neither
     * is set.
     */
    public void onClickFollowUp(View view) {
        Intent intent = new Intent(getApplicationContext(), FollowUpPlacementActivity.class);
        intent.putExtra("id", companyId);
        intent.putExtra("title", companyTitle);
        startActivity(intent);
    }

    /**
     * Binds every view, then sets up the pager, the tabs, the job description list and the logo
     * callback, and only then reads the intent and starts the request. That order lets the reply
     * handler fill views and adapters that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_detail_staff);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showBanner(findViewById(R.id.adView), 72);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        logoImageView = (ImageView) findViewById(R.id.expandedImage);

        applicationDeadlineView = (TextView) findViewById(R.id.tvApplicationDeadline);
        additionalInfoView = (ReadMoreTextView) findViewById(R.id.tvCompanyAdditionalInfo);
        // The expandable additional info text gets the Nunito font from FontLoader explicitly.
        additionalInfoView.setTypeface(FontLoader.getTypeface("Nunito-Regular.ttf", getApplicationContext()));
        bottomBarView = findViewById(R.id.bottomBar);
        noRecordJdView = (TextView) findViewById(R.id.noRecordJDTextView);
        noRecordCompanyDetailView = (TextView) findViewById(R.id.noRecordCompanyDetailTextView);

        cp1NameView = (TextView) findViewById(R.id.tvCp1Name);
        cp1ContactView = (TextView) findViewById(R.id.tvCp1Contact);
        cp1DesignationView = (TextView) findViewById(R.id.tvCp1Designation);

        cp2NameView = (TextView) findViewById(R.id.tvCp2Name);
        cp2ContactView = (TextView) findViewById(R.id.tvCp2Contact);
        cp2DesignationView = (TextView) findViewById(R.id.tvCp2Designation);

        containerCp1 = findViewById(R.id.containerCp1);
        containerCp2 = findViewById(R.id.containerCp2);
        containerCp = findViewById(R.id.containerCp);
        containerCompanyDetails1 = findViewById(R.id.containerCompanyDetails1);
        emailView = (TextView) findViewById(R.id.tvEmail);
        addressView = (TextView) findViewById(R.id.tvAddress);
        leadYearView = (TextView) findViewById(R.id.tvLeadYear);
        salaryPackageView = (TextView) findViewById(R.id.tvSalaryPackage);
        countryView = (TextView) findViewById(R.id.tvCountry);
        stateView = (TextView) findViewById(R.id.tvState);
        cityView = (TextView) findViewById(R.id.tvCity);
        containerCompanyDetails2 = findViewById(R.id.containerCompanyDetails2);
        brandView = (TextView) findViewById(R.id.tvBrand);
        categoryView = (TextView) findViewById(R.id.tvCategory);
        expectedProfileView = (TextView) findViewById(R.id.tvExpectedProfile);
        industryView = (TextView) findViewById(R.id.tvIndustry);
        jobLocationView = (TextView) findViewById(R.id.tvJobLocation);
        rapportView = (TextView) findViewById(R.id.tvRapport);
        sourceView = (TextView) findViewById(R.id.tvSource);
        specificProfileView = (TextView) findViewById(R.id.tvSpecificProfile);
        companyForView = (TextView) findViewById(R.id.tvCompanyFor);
        statusView = (TextView) findViewById(R.id.tvStatus);
        containerJobDescriptionView = findViewById(R.id.containerJobDescriptionDetails);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter hands out the two pages that already exist in the layout, and
        // setupWithViewPager builds the tabs from its getPageTitle values.
        viewPager.setAdapter(new DetailsPagerAdapter());
        tabLayout.setupWithViewPager(viewPager);

        // Only onTabSelected does work: it copies the tab's position into selectedTab and
        // refreshes the menu item. The other two callbacks are empty.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                updateAttachmentsMenu();
            }
        });
        jdRecyclerView = (RecyclerView) findViewById(R.id.rvJD);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        jdRecyclerView.setLayoutManager(linearLayoutManager);
        jdRecyclerView.addItemDecoration(new DividerItemDecoration(jdRecyclerView.getContext(), linearLayoutManager.getOrientation()));
        // Nested scrolling is turned off so the list scrolls together with its page rather than on
        // its own.
        jdRecyclerView.setNestedScrollingEnabled(false);

        this.logoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                logoImageView.setImageBitmap(bitmap);
                // Tint the collapsing toolbar and system bars with the logo's dark vibrant color
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
                        // When the logo has no dark vibrant swatch, the default toolbar and bar
                        // colours stay as they are.
                        if (swatch == null) return;

                        collapsingToolbar.setContentScrimColor(swatch.getRgb());

                        // Status and navigation bar colour setters exist only from Lollipop on,
                        // and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for those colours to
                        // be drawn.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.setStatusBarColor(swatch.getRgb());
                            window.setNavigationBarColor(swatch.getRgb());
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        logoImageView.setTag(logoTarget);

        // Row clicks do nothing. An attachment click uses the button's tag as the attachment id
        // and the button's text as the file name for the download.
        jobDescriptionAdapter = new SpecificationAdapter(getApplicationContext(), jobDescriptionList, new SpecificationAdapter.OnSpecificationClickListener() {
            @Override
            public void onItemClick(Placement placement, int position) {

            }

            @Override
            public void onAttachmentClick(Placement placement, AppCompatButton attachmentButton) {
                // A button without a tag has no attachment id, so there is nothing to download.
                if (attachmentButton.getTag() == null) return;
                CommonUtils.downloadAttachment(CompanyDetailStaffActivity.this, (String) attachmentButton.getTag(), attachmentButton.getText().toString(), userData.token);
            }
        });
        jdRecyclerView.setAdapter(jobDescriptionAdapter);

        Intent intent = getIntent();
        // Without an intent there is no company id, so the screen reports an error and closes.
        if (intent == null) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        companyId = intent.getIntExtra("id", -1);

        // The intent title is shown at once so the bar is not blank while the request runs; it is
        // replaced later by the server's name.
        if (intent.hasExtra("title") && !TextUtils.isEmpty(intent.getStringExtra("title"))) {
            companyTitle = intent.getStringExtra("title");
            getSupportActionBar().setTitle(intent.getStringExtra("title"));
        }
        // Called last, after all views and adapters are ready, because the reply handler writes
        // into them.
        getCompanyDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_company_profile_jd_list, menu);
        // Stored so updateAttachmentsMenu can change the item's visibility later; the reply may
        // have come in before the menu was built.
        attachmentsMenuItem = menu.findItem(R.id.attachments);
        updateAttachmentsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so the up button also follows the fromPush redirect.
        // super is still called for every item.
        switch (item.getItemId()) {
            case R.id.attachments:
                showAttachmentsDialog();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the staff follow-up bar once the reply's data is parsed; the student screen shows its apply bar. */
    void showBottomBar(JSONObject data) throws Exception {
        bottomBarView.setVisibility(View.VISIBLE);
    }

    /**
     * The details request for one company; the student screen asks the student endpoint.
     */
    Call<ResponseBody> requestCompanyDetails(String id) {
        return ApiClient.getInstance().getService().fetchStaffCompanyDetails(userData.token, id);
    }

    /**
     * With no network it shows a toast and closes the screen; nothing retries the request.
     */
    private void getCompanyDetails() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            finish();
            return;
        }
        // The check keeps the shared loading dialog from being shown twice.
        if (!loadingDialog.isShowing()) loadingDialog.show();
        // The company id is sent as text, so the default -1 goes out as "-1".
        Call<ResponseBody> apiCall = requestCompanyDetails(String.valueOf(companyId));
        apiCall.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            // Handles a reply. Any status other than "ok" (case ignored) shows the server's
            // "messages" text and closes the screen. Every key read with getString must exist; a
            // missing key throws, and the catch below shows a parse error and closes the screen.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    String jsonStr = response.body().string();
                    JSONObject jObj = new JSONObject(jsonStr);
                    if(!jObj.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), jObj.getString("messages"), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // Both pages are made visible only after the status check passes, so a failed
                    // reply never shows empty pages.
                    findViewById(R.id.page_one).setVisibility(View.VISIBLE);
                    findViewById(R.id.page_two).setVisibility(View.VISIBLE);
                    jObj = jObj.getJSONObject("data");

                    JSONObject companyDetailJson = jObj.getJSONObject("company");
                    companyTitle = companyDetailJson.getString("company_name");
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(companyTitle);
                    collapsingToolbar.setTitle(companyTitle);

                    // Status 0 shows a red INACTIVE badge; any other number shows a green ACTIVE
                    // badge.
                    if(companyDetailJson.getInt("status") == 0) {
                        statusView.setBackgroundResource(R.drawable.rounded_corner_red_background);
                        statusView.setText(Html.fromHtml("<b>Status: </b>INACTIVE"));
                    } else {
                        statusView.setBackgroundResource(R.drawable.rounded_corner_green_background);
                        statusView.setText(Html.fromHtml("<b>Status: </b>ACTIVE"));
                    }
                    statusView.setVisibility(View.VISIBLE);

                    // optString gives an empty string when logo_url is missing, so no image
                    // request starts. Otherwise the request is given the same poster drawable as
                    // placeholder and error image and delivers its result to logoTarget.
                    if (!TextUtils.isEmpty(companyDetailJson.optString("logo_url"))) {
                        RequestCreator requestCreator = Picasso.with(getApplicationContext()).load(companyDetailJson.optString("logo_url"));
                        requestCreator.placeholder(R.drawable.ic_dashboard_placement_poster);
                        requestCreator.error(R.drawable.ic_dashboard_placement_poster);
                        requestCreator.into(logoTarget);
                    }

                    // Contact person 1 is hidden only when name, number and designation are all
                    // empty. Otherwise each line is shown or hidden on its own by setDetailText,
                    // so a contact with only a name shows just that line.
                    if (TextUtils.isEmpty(companyDetailJson.getString("contact_name1")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("contact_number1")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("designation1"))) {
                        containerCp1.setVisibility(View.GONE);
                    } else {
                        containerCp1.setVisibility(View.VISIBLE);
                        setDetailText(cp1NameView, companyDetailJson.getString("contact_name1"), "Name");
                        setDetailText(cp1ContactView, companyDetailJson.getString("contact_number1"), "Contact");
                        setDetailText(cp1DesignationView, companyDetailJson.getString("designation1"), "Designation");
                    }

                    if (TextUtils.isEmpty(companyDetailJson.getString("contact_name2")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("contact_number2")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("designation2"))) {
                        containerCp2.setVisibility(View.GONE);
                    } else {
                        containerCp2.setVisibility(View.VISIBLE);
                        setDetailText(cp2NameView, companyDetailJson.getString("contact_name2"), "Name");
                        setDetailText(cp2ContactView, companyDetailJson.getString("contact_number2"), "Contact");
                        setDetailText(cp2DesignationView, companyDetailJson.getString("designation2"), "Designation");
                    }
                    // The outer contact section hides only when both contact blocks are hidden.
                    // This code never sets it back to visible.
                    if (containerCp1.getVisibility() == View.GONE && containerCp2.getVisibility() == View.GONE) {
                        containerCp.setVisibility(View.GONE);
                    }

                    // Same rule for the seven address and general fields: the block hides only
                    // when every one of them is empty.
                    if (TextUtils.isEmpty(companyDetailJson.getString("email")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("address")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("lead_year")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("salary_package")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("country")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("state")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("city"))) {
                        containerCompanyDetails1.setVisibility(View.GONE);
                    } else {
                        containerCompanyDetails1.setVisibility(View.VISIBLE);
                        setDetailText(emailView, companyDetailJson.getString("email"), "Email");
                        setDetailText(addressView, companyDetailJson.getString("address"), "Address");
                        setDetailText(leadYearView, companyDetailJson.getString("lead_year"), "Lead Year");
                        setDetailText(salaryPackageView, companyDetailJson.getString("salary_package"), "Salary Package");
                        setDetailText(countryView, companyDetailJson.getString("country"), "Country");
                        setDetailText(stateView, companyDetailJson.getString("state"), "State");
                        setDetailText(cityView, companyDetailJson.getString("city"), "City");
                    }

                    // Same rule for the nine profile fields of the second details block.
                    if (TextUtils.isEmpty(companyDetailJson.getString("brand")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("category")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("expected_profile")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("industry")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("job_location")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("rapport")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("source")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("specific_profile")) &&
                            TextUtils.isEmpty(companyDetailJson.getString("company_for"))) {
                        containerCompanyDetails2.setVisibility(View.GONE);
                    } else {
                        containerCompanyDetails2.setVisibility(View.VISIBLE);
                        setDetailText(brandView, companyDetailJson.getString("brand"), "Brand");
                        setDetailText(categoryView, companyDetailJson.getString("category"), "Category");
                        setDetailText(expectedProfileView, companyDetailJson.getString("expected_profile"), "Expected Profile");
                        setDetailText(industryView, companyDetailJson.getString("industry"), "Industry");
                        setDetailText(jobLocationView, companyDetailJson.getString("job_location"), "Job Location");
                        setDetailText(rapportView, companyDetailJson.getString("rapport"), "Rapport");
                        setDetailText(sourceView, companyDetailJson.getString("source"), "Source");
                        setDetailText(specificProfileView, companyDetailJson.getString("specific_profile"), "Specific Profile");
                        setDetailText(companyForView, companyDetailJson.getString("company_for"), "Company For");
                    }

                    // The company page shows its no-record text only when the contact, details 1
                    // and details 2 sections are all hidden. If even one contact field is filled,
                    // the text stays hidden.
                    if (containerCp.getVisibility() == View.GONE && containerCompanyDetails1.getVisibility() == View.GONE && containerCompanyDetails2.getVisibility() == View.GONE) {
                        noRecordCompanyDetailView.setVisibility(View.VISIBLE);
                    } else {
                        noRecordCompanyDetailView.setVisibility(View.GONE);
                    }

                    // The text stored under "attachments" is parsed by Gson into a list. The menu
                    // item is then refreshed, because the item may have been hidden before this
                    // list existed.
                    companyAttachments = new Gson().<ArrayList<Placement.PlacementAttachment>>fromJson(companyDetailJson.getString("attachments"), new TypeToken<List<Placement.PlacementAttachment>>(){}.getType());
                    updateAttachmentsMenu();

                    JSONObject specificationJsonObject = jObj.getJSONObject("specification");
                    // A specification object with no keys at all hides the whole job description
                    // block and shows no_record in its place.
                    if (specificationJsonObject.length() == 0) {
                        containerJobDescriptionView.setVisibility(View.GONE);
                        noRecordJdView.setVisibility(View.VISIBLE);
                        noRecordJdView.setText(R.string.no_record);
                    } else {
                        noRecordJdView.setVisibility(View.GONE);
                        containerJobDescriptionView.setVisibility(View.VISIBLE);

                        // Job description attachments are set only on this branch, so the menu
                        // stays hidden on tab 1 when there is no specification.
                        jobDescriptionAttachments = new Gson().<ArrayList<Placement.PlacementAttachment>>fromJson(specificationJsonObject.getString("attachments"), new TypeToken<List<Placement.PlacementAttachment>>(){}.getType());
                        setDetailText(applicationDeadlineView, specificationJsonObject.getString("application_last_date"), "Last Date of Apply");
                        // The additional info view is only ever made visible here; when the value
                        // is empty, it keeps the visibility it has in the layout.
                        if (!TextUtils.isEmpty(specificationJsonObject.getString("additional_info"))) {
                            additionalInfoView.setVisibility(View.VISIBLE);
                            additionalInfoView.setText(specificationJsonObject.getString("additional_info"));
                        }
                        // The job_description text is parsed into Placement items and copied into
                        // the shared list. An empty list hides the RecyclerView but keeps the rest
                        // of the block, such as the deadline.
                        ArrayList<Placement> specificationList = new Gson().<ArrayList<Placement>>fromJson(specificationJsonObject.getString("job_description"), new TypeToken<List<Placement>>(){}.getType());
                        if (!specificationList.isEmpty()) {
                            jdRecyclerView.setVisibility(View.VISIBLE);
                            jobDescriptionList.clear();
                            jobDescriptionList.addAll(specificationList);
                            jobDescriptionAdapter.notifyDataSetChanged();
                        } else {
                            jdRecyclerView.setVisibility(View.GONE);
                        }
                    }
                    // The bottom bar appears only after the whole reply has been parsed without an
                    // exception.
                    showBottomBar(jObj);


                } catch (Exception e) {
                    // Any failure while parsing, whether from JSON, Gson or a null, ends in the
                    // same parse-error toast and closes the screen.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            // super handles the failure first. When isRetrying() reports true, it returns and
            // leaves the dialog up for the next attempt. On a final failure, job description items
            // already shown get a toast; otherwise the error text goes into the job description
            // no-record view.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                if (!jobDescriptionList.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                } else {
                    noRecordJdView.setText(R.string.server_error);
                    noRecordJdView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds a dialog that lists the current tab's attachments. The title, the row count, the row
     * text and the click target all read selectedTab, so they refer to the same list.
     */
    public void showAttachmentsDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.custom_dialog_list, null);
        TextView title = (TextView) layout.findViewById(R.id.tv_dialog_title);
        title.setText(selectedTab == 0 ? "Company Attachments" : "Job Description Attachments");
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();

        ListView listView = (ListView) layout.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty user id blocks the download with an "Invalid User!" toast.
                if (userData.userId.equals("")) {
                    Toast.makeText(CompanyDetailStaffActivity.this, "Invalid User!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // position indexes the same list the adapter draws from, so the clicked row
                // matches the file downloaded.
                if (selectedTab == 0) {
                    CommonUtils.downloadAttachment(CompanyDetailStaffActivity.this, companyAttachments.get(position).attachmentId, companyAttachments.get(position).fileName, userData.token);
                } else {
                    CommonUtils.downloadAttachment(CompanyDetailStaffActivity.this, jobDescriptionAttachments.get(position).attachmentId, jobDescriptionAttachments.get(position).fileName, userData.token);
                }
            }
        });
        // The adapter reads selectedTab on every call and does not copy the lists.
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = getLayoutInflater();
            @Override
            public int getCount() {
                return (selectedTab == 0 ? companyAttachments : jobDescriptionAttachments).size();
            }

            @Override
            public Object getItem(int position) {
                return (selectedTab == 0 ? companyAttachments : jobDescriptionAttachments).get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are not used, so every row returns 0.
                return 0;
            }

            // Holds the row's title view so a reused row skips the findViewById lookup.
            class AttachmentViewHolder {
                TextView titleView;

                AttachmentViewHolder(View v) {
                    titleView = (TextView) v.findViewById(R.id.tvTitle);
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AttachmentViewHolder attachmentViewHolder;
                // A new row is inflated only when there is no view to recycle; a recycled row gets
                // its holder back from the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dialog_row_attachment, parent, false);
                    attachmentViewHolder = new AttachmentViewHolder(convertView);
                    convertView.setTag(attachmentViewHolder);
                } else {
                    attachmentViewHolder = (AttachmentViewHolder) convertView.getTag();
                }
                attachmentViewHolder.titleView.setText((selectedTab == 0 ? companyAttachments : jobDescriptionAttachments).get(position).fileName);

                return convertView;
            }
        });

        dialog.show();
    }

    /**
     * Hides the view when value is null or empty. Otherwise it shows the title in bold before the
     * value; for example, title "Category" with value "IT" becomes "<b>Category: </b>IT", shown as
     * a bold "Category:" followed by IT. The value is placed into the HTML as it is.
     */
    public void setDetailText(TextView view, String value, String title) {
        if (TextUtils.isEmpty(value)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(Html.fromHtml("<b>" + title + ": </b>" + value));
        }
    }

    /**
     * Pager over the two fixed pages from the activity layout: 0 is company details and 1 is job
     * description.
     */
    class DetailsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Always two pages, which matches the two cases handled in getPageTitle and
            // instantiateItem.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:  return "COMPANY DETAILS";
                case 1: return "JOB DESCRIPTION";
                // Positions other than 0 and 1 fall back to the default page title.
                default: return super.getPageTitle(position);
            }
        }

        // The pages already exist in the layout; hand them out by position
        @Override
        public Object instantiateItem(View collection, int position) {
            int id = 0;

            switch (position) {
                case 0:
                    id = R.id.page_one;
                    break;

                case 1:
                    id = R.id.page_two;
                    break;
            }

            // Looks the page up through the activity's findViewById, not through the collection
            // argument, so the same layout view is returned every time for a position.
            return findViewById(id);
        }
    }
}
