/*
 * Shows staff a list of exams, filtered by a standard spinner and a division spinner, with the
 * data fetched from a remote API. Creating the view requests the standards. Picking a real
 * standard requests its divisions and every exam for that standard, and picking a real division as
 * well requests the exams for that class. Three Retrofit callbacks share the exam list, the two
 * spinner lists and the progress dialog, each changing the lists in place and then refreshing the
 * adapters. Swipe-to-refresh repeats the narrowest query the current selection allows, and tapping
 * a row opens a detail screen with values read from that row's views.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.ExamDetailsStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.ExamListStaffAdapter;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.beans.DueDateStatus;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own refresh listener, which is registered on the swipe container when the
 * view is built.
 */
public class ExamListStaffFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private ListView listView;
    /**
     * The same list instance is wrapped by every ExamListStaffAdapter created here. The exams
     * callback clears and refills it, then notifies the adapter.
     */
    private ArrayList<DueDateStatus> exams;
    private ExamListStaffAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView noRecordText;
    private CustomSpinner standardSpinner, divisionSpinner;
    /**
     * Index 0 of each list holds the placeholder label from getStringPref, with real names after
     * it. The selection handlers compare the chosen item against that label to tell a real choice
     * from no choice.
     */
    private ArrayList<String> standards, divisions;
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    private String selectedStandard, selectedDivision;
    /**
     * True for loads started by a spinner, so a progress dialog is shown. onRefresh sets it to
     * false so that only the swipe indicator shows. loadExams, loadExamsForStandard and the exams
     * callback all read it.
     */
    private boolean showProgress = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The service is created here, before any load method calls getService().
        ApiClient.getInstance().createService();
        context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_staff_exam_list,
                container, false);

        loadAd(rootView.findViewById(R.id.adView), 26);

        noRecordText = (TextView) rootView.findViewById(R.id.noRecordTextView);

        listView = (ListView) rootView.findViewById(R.id.main_exams_list);

        standardSpinner = (CustomSpinner) rootView
                .findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) rootView
                .findViewById(R.id.division_select_spinner);
        exams = new ArrayList<DueDateStatus>();
        // The adapter is bound to the exams list itself, so later in-place changes only need
        // notifyDataSetChanged().
        adapter = new ExamListStaffAdapter(context, exams);
        listView.setAdapter(adapter);
        swipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_container);
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);
        // The scroll listener decides when pull-to-refresh is allowed (see onScroll).
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);

        standards = new ArrayList<>();
        divisions = new ArrayList<>();

        standardSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view,
                                               int position, long arg3) {

                        selectedStandard = standardSpinner.getSelectedItem()
                                .toString();

                        // Choosing the placeholder label sends no request, so the list stays as it
                        // is.
                        if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))) {
                            showProgress = true;
                            // Both requests are asynchronous. The division spinner is reattached
                            // at once and again when the divisions response rebuilds its list.
                            loadDivisions(standardSpinner.getSelectedItem()
                                    .toString());
                            loadExamsForStandard();
                            divisionSpinner.setAdapter(divisionAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

        divisionSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view,
                                               int position, long arg3) {
                        selectedDivision = divisionSpinner.getSelectedItem()
                                .toString();

                        if (selectedStandard != null
                                && selectedDivision != null) {
                            // A class query is sent only when neither selection is a placeholder.
                            // A division picked while the standard is still the placeholder does
                            // nothing.
                            if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))
                                    && !selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                                showProgress = true;
                                // The request is only queued here, so clearing the list and
                                // swapping in a new adapter takes effect before the response. The
                                // callback reads the adapter field when it runs, so it notifies
                                // this new adapter.
                                loadExams();
                                exams.clear();
                                adapter = new ExamListStaffAdapter(context,
                                        exams);
                                listView.setAdapter(adapter);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
        // Expects a JSON array of standard names. An empty array serializes back to "[]", which is
        // what the check tests. Example: ["5","6"] becomes [placeholder, "5", "6"]. This callback
        // and the divisions one use standardAdapter and divisionAdapter, which are assigned
        // further down in this method, so they rely on the response arriving after that.
        standardsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseStr = response.body().string();
                    JSONArray ja = new JSONArray(responseStr);
                    if (ja.toString().equalsIgnoreCase("[]")) {
                        standards.clear();
                        CommonUtils.showMessage(context,
                                getStringPref("standard") + "s not available",
                                Toast.LENGTH_LONG);
                        noRecordText.setText(getStringPref("standard") + "s not available");
                        CommonUtils.setEmptyView(listView, noRecordText);
                        // When no standards come back, only the placeholder is kept and the
                        // spinner is disabled, so no real selection can be made.
                        standards.add(getStringPref("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        standards.add(getStringPref("standard"));
                        for (int i = 0; i < ja.length(); i++) {
                            standards.add(ja.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // When isRetrying() reports true, the server error text is not shown for this
                // attempt.
                if (isRetrying()) {
                    return;
                }
                noRecordText.setText(context.getResources().getString(
                        R.string.server_error));
                CommonUtils.setEmptyView(listView, noRecordText);
            }
        };
        // Same shape as the standards callback, but for the divisions of the chosen standard. An
        // empty result disables the division spinner, leaving only the placeholder.
        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseStr = response.body().string();
                    JSONArray ja = new JSONArray(responseStr);
                    if (ja.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        noRecordText.setText(getStringPref("division")
                                + " not available for this " + getStringPref("standard"));
                        CommonUtils.setEmptyView(listView, noRecordText);
                        divisions.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getStringPref("division"));
                        for (int i = 0; i < ja.length(); i++) {
                            divisions.add(ja.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }
                noRecordText.setText(context.getResources().getString(
                        R.string.server_error));
                CommonUtils.setEmptyView(listView, noRecordText);
            }
        };
        // Expects an object whose "status" equals "ok" (any case) and whose "data" array holds the
        // exam rows. Any other status leaves the list empty and shows the server's "messages" text
        // instead.
        examsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseStr = response.body().string();
                    JSONObject jObject = new JSONObject(responseStr);
                    // The list is cleared before the status is checked, so rows from an earlier
                    // query never mix with new ones.
                    exams.clear();
                    if (jObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jArray = jObject.getJSONArray("data");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject object = jArray.getJSONObject(i);
                            // Each row becomes a DueDateStatus whose label bundles the class.
                            // Example: standard "5" and division "A" give "[5-A]". exam_id must
                            // parse as an int.
                            exams.add(new DueDateStatus(object
                                    .getString("title"), "["
                                    + object.getString("standard") + "-"
                                    + object.getString("division") + "]", Integer
                                    .parseInt(object.getString("exam_id")),
                                    object.getString("exam_details")));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        noRecordText.setText(jObject.getString("messages"));
                        CommonUtils.setEmptyView(listView, noRecordText);
                    }
                    // The dialog is dismissed only in progress mode, since a refresh never showed
                    // it.
                    if (showProgress) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    // Runs on every success path, so the swipe indicator stops after a refresh.
                    swipeRefresh.setRefreshing(false);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error,
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // As with the other callbacks, a pending retry suppresses all cleanup. Otherwise
                // the dialog and swipe indicator are stopped before the error text is shown.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                swipeRefresh.setRefreshing(false);
                noRecordText.setText(context.getResources().getString(
                        R.string.server_error));
                CommonUtils.setEmptyView(listView, noRecordText);
            }
        };
        // Puts the placeholder in each list before the adapters are built below, so both spinners
        // show their label at once.
        if (standards.isEmpty()) {
            standards.add(getStringPref("standard"));
        }
        if (divisions.isEmpty()) {
            divisions.add(getStringPref("division"));
        }
        // Offline, no standards are requested and the empty view shows the no-connection image.
        // The spinners then hold only their placeholders.
        if (CommonUtils.isNetworkAvailable(context)) {
            noRecordText.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
            CommonUtils.setEmptyView(listView, noRecordText);
            loadStandards();
        } else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_no_connection_image, 0, 0);
            CommonUtils.setEmptyView(listView, noRecordText);
        }

        // The spinner adapters are built from the shared lists. The callbacks later rebuild those
        // lists and reattach these same adapters.
        standardAdapter = new SpinnerListAdapter(context, standards);
        divisionAdapter = new SpinnerListAdapter(context, divisions);
        // Creating adapter for spinner
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses the shared progress dialog so it doesn't outlive the fragment.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The cast below needs the host activity to be a SuperActivity, or it throws
        // ClassCastException.
        super.onResume();
        ((SuperActivity) context)
                .setToolbarTitle(getString(R.string.exam_title));
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView arg0, int arg1) {
        }

        // Pull-to-refresh is enabled only when the list is scrolled to its very top
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Refresh turns on only when row 0 is the first visible row and its top edge sits at
            // 0. With no rows shown, getChildCount() is 0, so refresh stays off.
            boolean scrollEnable = false;
            if (listView != null && listView.getChildCount() > 0) {
                boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                if (firstItemVisible && topOfFirstItemVisible) {
                    scrollEnable = true;
                }
            }
            swipeRefresh.setEnabled(scrollEnable);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position,
                                long arg3) {

            // Extras are read from the tapped row's text views, not from the exams list, so the
            // row layout must contain all three view ids.
            Intent examDetailsIntent = new Intent(context,
                    ExamDetailsStaffActivity.class);

            examDetailsIntent.putExtra("Exam_id",
                    ((TextView) view.findViewById(R.id.examination_id))
                            .getText().toString().trim());
            examDetailsIntent.putExtra("Exam_name",
                    ((TextView) view.findViewById(R.id.exam_name)).getText()
                            .toString().trim());
            examDetailsIntent.putExtra("Exam_details",
                    ((TextView) view.findViewById(R.id.examination_details))
                            .getText().toString().trim());

            context.startActivity(examDetailsIntent);
        }
    };

    // This is to load all the available standards
    private void loadStandards() {
        // Sends the session token held by the base fragment. The reply is handled by
        // standardsCallback.
        ApiClient.getInstance().getService()
                .fetchStandards(userSession.token)
                .enqueue(standardsCallback);
    }

    /**
     * Assigned in onCreateView before loadStandards is first called.
     */
    private ApiCallback<ResponseBody> standardsCallback;

    // This is to load all the exams for the user selected details
    public void loadExams() {
        // Shows the dialog only in progress mode. examsCallback dismisses it.
        if (showProgress) {
            progressDialog.show();
        }
        ApiClient.getInstance().getService()
                .fetchExaminationsByClass(userSession.token, selectedStandard, selectedDivision)
                .enqueue(examsCallback);
    }

    /**
     * Same as loadExams but filters by standard only. It shares examsCallback, so its result
     * replaces the list.
     */
    public void loadExamsForStandard() {
        if (showProgress) {
            progressDialog.show();
        }
        ApiClient.getInstance().getService()
                .fetchExaminationsByStandard(userSession.token, selectedStandard)
                .enqueue(examsCallback);
    }

    private ApiCallback<ResponseBody> examsCallback;

    // This is to load all the available divisions for a selected standard
    private void loadDivisions(String stdName) {
        // Requests the divisions of stdName through fetchAttendanceDivision. divisionsCallback
        // rebuilds the division spinner from the reply.
        ApiClient.getInstance().getService()
                .fetchAttendanceDivision(userSession.token, stdName)
                .enqueue(divisionsCallback);
    }

    private ApiCallback<ResponseBody> divisionsCallback;

    /**
     * Expects selectedStandard to be non-null; the standard spinner's selection handler sets it.
     * Example: standard "5" with the division placeholder skips the first branch and calls
     * loadExamsForStandard.
     */
    @Override
    public void onRefresh() {
        if (CommonUtils.isNetworkAvailable(context)) {
            // Stays false until the next spinner selection sets it back to true, so refresh-driven
            // loads show no dialog.
            showProgress = false;
            if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))
                    && selectedDivision != null
                    && !selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                loadExams();
            } else if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))) {
                loadExamsForStandard();
            } else {
                // With no real standard chosen there is nothing to reload, so the indicator is
                // just stopped.
                swipeRefresh.setRefreshing(false);
            }
        } else {
            // Offline, the indicator is stopped at once and no request is made.
            swipeRefresh.setRefreshing(false);
            CommonUtils.showNoInternetToast(context);
        }
    }
}
