/*
 * Shows one exam's schedule as a list of dated subject rows. Online, the exam name and schedule
 * JSON come from the intent extras. Offline, they are read from EduDatabase using the Exam_id
 * extra, and the screen closes if the database holds no details either. When online and no
 * schedule JSON was passed, loadExamDetails fetches it and responseCallback fills the same
 * examItems list the adapter shows. Each ExamSchedule date in day/month/year form becomes a heading
 * in dd MMM , EEEE form.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.ExamDetailListAdapter;
import com.brirotro.edu.beans.ClassInfo;
import com.brirotro.edu.beans.ExamSchedule;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamDetailsActivity extends BaseAppCompatActivity {
    private ListView examListView;
    private EduDatabase dbHelper;

    /**
     * Backing list of the adapter. Both the local path and the API callback append to this same
     * instance, which the callback relies on when it notifies the adapter.
     */
    private ArrayList<ClassInfo> examItems;
    private List<ExamSchedule> examDetailList = new ArrayList<>();
    /**
     * examDetailsJson is replaced by the intent extra or the database value. A null result is what
     * triggers the network load.
     */
    private String examName, examDetailsJson = "", examId;

    private Context context;
    private ExamDetailListAdapter examAdapter;
    private TextView noRecordTextView;
    /**
     * Assigned in onCreate before loadExamDetails can use it.
     */
    private ApiCallback<ResponseBody> responseCallback;


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_detail);
        context = this;
        showBanner(findViewById(R.id.adView), 27);

        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        noRecordTextView.setText(getResources().getString(R.string.exam_detail_no_data));
        ApiClient.getInstance().createService();
        dbHelper = new EduDatabase(context);

        examListView = (ListView) findViewById(R.id.exam_detail_list);
        Intent intent = getIntent();

        try {
            examId = intent.getStringExtra("Exam_id");

            // Offline with nothing cached for this exam, there is nothing to show, so the screen
            // closes at once.
            if (!CommonUtils.isNetworkAvailable(context) && (dbHelper.getExamDetails(examId).length() == 0)) {
                CommonUtils.showNoInternetToast(context); // show network error toast
                finish();
                return;
            }

            examItems = new ArrayList<>();
            // Online, the intent extras are used even if the database also holds this exam.
            if (CommonUtils.isNetworkAvailable(context)) { // if Network Connection available?
                examName = intent.getStringExtra("Exam_name");
                examDetailsJson = intent.getStringExtra("Exam_details");
                if (examName != null) {
                    setToolbarTitle("Exam - " + examName);
                }

            } else { // If no Network Connection available then retrieve data from DB
                examName = dbHelper.getExamName(examId);
                examDetailsJson = dbHelper.getExamDetails(examId);
                setToolbarTitle("Exam - "+examName);
            }

            responseCallback = new ApiCallback<ResponseBody>(loadingDialog) {
                @Override
                public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {

                    try {
                        if (loadingDialog.isShowing()) { loadingDialog.dismiss(); } // hiding the dialog box
                        // parsing the response body
                        String responseBody = apiResponse.body().string();
                        JSONObject response = new JSONObject(responseBody);

                        // Only the first element of data is read. Its title renames the toolbar
                        // and its exam_details string is parsed into the schedule.
                        if (response.getString("status").equalsIgnoreCase("ok")) { //  if data received successfully...
                            JSONArray array = response.getJSONArray("data");
                            if (array.length() == 0) { // if empty records?
                                CommonUtils.setEmptyView(examListView, noRecordTextView);
                                return;
                            }
                            JSONObject examObject = array.getJSONObject(0);
                            examName = examObject.getString("title");
                            setToolbarTitle("Exam - "+examName);

                            Type listType = new TypeToken<List<ExamSchedule>>() {}.getType();
                            examDetailList = new Gson().fromJson(examObject.getString("exam_details"), listType);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM , EEEE", Locale.getDefault());

                            // preparing list view items
                            for (ExamSchedule examSchedule : examDetailList) {
                                // Dates are split on / as day/month/year. The month is made
                                // zero-based for GregorianCalendar, so a month part of 3 becomes
                                // Calendar month 2, the third month.
                                String[] parts = examSchedule.date.split("/");
                                Calendar cal = new GregorianCalendar(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                                // Each row gets the formatted date, the start and finish time,
                                // the capitalized subject, the details and the total.
                                examItems.add(new ClassInfo(simpleDateFormat.format(cal.getTime()), examSchedule.startTime + " - " + examSchedule.finishTime, CommonUtils.capitalize(examSchedule.subject), examSchedule.examDetails, examSchedule.total));
                            }

                            // Rows were added to the list the adapter already holds, so a notify
                            // is enough to show them.
                            examAdapter.notifyDataSetChanged();
                            if (array.length() == 0) { // if empty records?
                                CommonUtils.setEmptyView(examListView, noRecordTextView);
                            }

                        } else { // if status is not ok?
                            // A non-ok status shows the server's messages text as the empty view.
                            noRecordTextView.setText(response.getString("messages"));
                            CommonUtils.setEmptyView(examListView, noRecordTextView);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> apiCall, Throwable throwable) {
                    // While the base class reports a retry, the screen is left as it is. A final
                    // failure replaces the list with the server error text.
                    super.onFailure(apiCall, throwable);
                    if (isRetrying()) { return; } // if it's retrying...

                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss(); }

                    noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                    CommonUtils.setEmptyView(examListView, noRecordTextView);
                }
            };


            // No schedule is available locally, so it is fetched. The adapter is attached now so
            // the callback has one to notify.
            if (examDetailsJson == null) {
                setToolbarTitle("Exam");
                loadExamDetails();

                examAdapter = new ExamDetailListAdapter(context, examItems);
                examListView.setAdapter(examAdapter);
            } else {
                // Schedule JSON is available locally, so rows are built without a request, using
                // the same date conversion as the callback.
                Type listType = new TypeToken<List<ExamSchedule>>() {}.getType();
                examDetailList = new Gson().fromJson(examDetailsJson, listType);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM , EEEE", Locale.getDefault());

                ClassInfo item;
                // preparing list view items
                for (ExamSchedule examSchedule : examDetailList) {
                    String[] parts = examSchedule.date.split("/");
                    Calendar cal = new GregorianCalendar(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                    item = new ClassInfo(simpleDateFormat.format(cal.getTime()), examSchedule.startTime + " - " + examSchedule.finishTime, CommonUtils.capitalize(examSchedule.subject), examSchedule.examDetails , examSchedule.total);
                    examItems.add(item);
                }
            }

            // An empty list while offline shows the no-connection image instead.
            if (examItems.isEmpty() && !CommonUtils.isNetworkAvailable(context)) {
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                CommonUtils.setEmptyView(examListView, noRecordTextView);

            } else {
                // In the fetch case, this adapter replaces the one attached above. It wraps the
                // same examItems, so the callback's notify still updates the visible list.
                examAdapter = new ExamDetailListAdapter(context, examItems);
                examListView.setAdapter(examAdapter);
            }

        } catch (Exception e) {
            // A failure anywhere above, such as a date that doesn't parse, is only logged and
            // leaves the screen partly built.
            e.printStackTrace();
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * function hooked to menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
            finish();
            return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    /**
     * Function responsible for calling REST API to load the exam details
     */
    private void loadExamDetails() {
        // The request uses the user's token and examId. responseCallback must already be assigned,
        // as onCreate does before calling this.
        loadingDialog.show();
        ApiClient.getInstance().getService().fetchExamination(userData.token, examId).enqueue(responseCallback);
    }

}
