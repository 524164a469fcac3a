/*
 * Shows staff a searchable list of students, narrowed by a standard and a division picked from two
 * spinners, and opens a student's exam results on tap. Standards load when the view is built.
 * Picking a standard loads its divisions and that standard's students, picking a division reloads
 * the students, and typed search text is sent after a pause. loadStudents picks one of five server
 * queries from which of standard, division and search are set, treating the "standard" and
 * "division" preference labels as placeholders meaning none chosen. All student replies pass
 * through one shared callback that drops any reply whose request URL differs from the latest
 * call's.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.ResultExamListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.StudentSearchListAdapter;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.beans.StudentBean2;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the spinner listeners, the search watcher and the three
 * network callbacks, all of which run on the main thread.
 */
public class StaffResultStudentListFragment extends BaseFragment {


    private TextView emptyView;
    private ListView listView;
    private StudentSearchListAdapter studentAdapter;
    /**
     * The adapter holds this same list object, so the callback clears and refills it in place and
     * then calls notifyDataSetChanged to redraw.
     */
    private ArrayList<StudentBean2> students;
    private Context context;
    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    /**
     * Index 0 of each list is always the placeholder label from preferences, and the rest are
     * values from the server.
     */
    private ArrayList<String> standards, divisions;
    /**
     * Holds either a real value or the placeholder label, and is null until a spinner listener
     * first runs; the search runnable skips its work while either is null.
     */
    private String selectedStandard;
    private String selectedDivision;
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    private ProgressBar progressBar;
    /**
     * Written by the text watcher and read later by the delayed runnable, so the runnable always
     * uses the most recent text, not the text at the moment it was posted.
     */
    private String searchText;
    private AdapterView.OnItemClickListener itemClickListener;
    private ApiCallback<ResponseBody> studentsCallback;
    /**
     * The most recent student request, used by isStaleStudentsCall to tell current replies from
     * superseded ones.
     */
    private Call<ResponseBody> studentsCall;
    private ApiCallback<ResponseBody> standardsCallback;
    private ApiCallback<ResponseBody> divisionsCallback;

    /**
     * The callbacks are built here, before any view exists, yet they use views assigned in
     * onCreateView; this works because they only run for requests sent from onCreateView or later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = getActivity();
        ApiClient.getInstance().createService();
        context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);

        setHasOptionsMenu(true);


        // The student id and name are read from the tapped row's TextViews rather than from the
        // students list, so they depend on the row layout holding those ids.
        itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                TextView studentStatusView = (TextView) view.findViewById(R.id.is_student_active);
                String studentStatus = studentStatusView.getText().toString();

                // A status of "0" only adds a short notice; the exam list still opens below either
                // way.
                if (studentStatus.equalsIgnoreCase("0")) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.inactive_student), Toast.LENGTH_SHORT);
                }

                Intent in = new Intent(context, ResultExamListActivity.class);
                in.putExtra("Student_id", ((TextView) view.findViewById(R.id.result_student_id)).getText().toString().trim());


                in.putExtra("Student_name", ((TextView) view.findViewById(R.id.result_student_name)).getText().toString().trim());

                startActivity(in);
            }
        };


        // All student loads share this one callback. Replies to overlapping requests other than
        // the latest one are ignored, so only the latest request sets the list.
        studentsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> apiResponse) {
                // The stale check comes before hiding the progress bar, so an older reply cannot
                // hide it while the newer request is still loading.
                if (isStaleStudentsCall(call)) return;
                try {
                    progressBar.setVisibility(View.GONE);
                    String response = apiResponse.body().string();

                    JSONObject searchObj = new JSONObject(response);
                    // The list is cleared before the status check, so whatever the result, the old
                    // rows never stay mixed with new ones.
                    students.clear();
                    if (searchObj.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray searchArray = searchObj.getJSONArray("data");

                        for (int i = 0; i < searchArray.length(); i++) {

                            JSONObject student = searchArray.getJSONObject(i);

                            JSONArray standardArray = student.getJSONArray("classes");
                            // The "classes" array is turned into StandardDivision items and
                            // flattened into one label for the row.
                            ArrayList<StandardDivision> schoolItems = CommonUtils.parseSchoolItems(standardArray.toString());

                            Iterator<StandardDivision> iterator = schoolItems.iterator();
                            String standardMsg = "";
                            while (iterator.hasNext()) {
                                StandardDivision schoolItem = iterator.next();
                                // For example, items (5, A) and (6, B) give "[5-A] [6-B] ", with a
                                // trailing space.
                                standardMsg = standardMsg + "[" + schoolItem.standard + "-" + schoolItem.division + "] ";

                            }
                            // The roll number is shown with the preference label "roll_no" as its
                            // prefix, e.g. a label of "Roll" and rollNumber 12 give "Roll: 12".
                            // Any missing key throws and jumps to the catch, leaving the rows
                            // added so far unshown until the next notify.
                            students.add(new StudentBean2(student.getString("user_id"), CommonUtils.capitalize(student.getString("first_name") + " " + student.getString("last_name")), student.getString("user_name"), getStringPref("roll_no") + ": " + student.getString("rollNumber"), student.getString("gr_number"), standardMsg, student.getString("status"), null, null, null, student.getString("admission_date"), student.getString("birth_date"), student.getString("parent_name"), student.getString("gender")));
                        }

                        studentAdapter.notifyDataSetChanged();
                    } else {
                        students.removeAll(students);
                        studentAdapter.notifyDataSetChanged();
                        // On a non-ok status, the server's "messages" text becomes the empty-list
                        // text.
                        emptyView.setText(searchObj.getString("messages"));
                        CommonUtils.setEmptyView(listView, emptyView);
                    }


                } catch (Exception ex) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable th) {
                super.onFailure(call, th);
                // While the base callback is retrying, the error view waits. Stale failures are
                // ignored, like stale replies.
                if (isRetrying() || isStaleStudentsCall(call)) return;
                progressBar.setVisibility(View.GONE);
                emptyView.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView, emptyView);
            }
        };

        standardsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> apiResponse) {
                try {
                    String response = apiResponse.body().string();
                    JSONArray arr = new JSONArray(response);
                    // An empty JSON array serialises to "[]", so this branch means the server has
                    // no standards.
                    if (arr.toString().equalsIgnoreCase("[]")) {
                        standards.clear();
                        CommonUtils.showMessage(context, getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        emptyView.setText(getStringPref("standard") + "s not available");
                        CommonUtils.setEmptyView(listView, emptyView);
                        // The placeholder is put back so the disabled spinner still shows its
                        // label.
                        standards.add(getStringPref("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        // Position 0 is the placeholder; choosing it does nothing in the standard
                        // listener, so the user must pick a real entry to load anything.
                        standards.add(getStringPref("standard"));
                        for (int i = 0; i < arr.length(); i++) {
                            standards.add(arr.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable th) {
                super.onFailure(call, th);
                if (isRetrying()) return;
                emptyView.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView, emptyView);
            }

        };

        divisionsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> apiResponse) {
                try {
                    String response = apiResponse.body().string();
                    JSONArray arr = new JSONArray(response);
                    // An empty array here leaves the division spinner with only its placeholder
                    // and disables it. Students of the whole standard were already requested by
                    // the standard listener, so the list still fills.
                    if (arr.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        CommonUtils.showMessage(context, getStringPref("division") + " not available for this " + getStringPref("standard"), Toast.LENGTH_LONG);
                        divisions.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getStringPref("division"));
                        for (int i = 0; i < arr.length(); i++) {
                            divisions.add(arr.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable th) {
                super.onFailure(call, th);
                if (isRetrying()) return;
                emptyView.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView, emptyView);
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the view itself.
        View rootView = inflater.inflate(R.layout.fragment_staff_results,
                container, false);
        // ad loading
        loadAd(rootView.findViewById(R.id.adView), 28);
        //ad loading end
        emptyView = (TextView) rootView.findViewById(R.id.noRecordTextView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        listView = (ListView) rootView.findViewById(R.id.result_student_list);
        listView.setOnItemClickListener(itemClickListener);
        EditText searchBox = (EditText) rootView.findViewById(R.id.search_edittext);
        standardSpinner = (CustomSpinner) rootView.findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) rootView.findViewById(R.id.division_select_spinner);
        // Wires the empty-text view to the list, so the prompt shows while there are no rows.
        CommonUtils.setEmptyView(listView, emptyView);


        students = new ArrayList<StudentBean2>();
        studentAdapter = new StudentSearchListAdapter(context, students);
        listView.setAdapter(studentAdapter);


        standards = new ArrayList<String>();
        divisions = new ArrayList<String>();
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the placeholder does nothing. A real standard reloads its divisions and
                // the students together. The division is reset to the placeholder, since the one
                // chosen before may belong to the previous standard.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                // With no network, picking a standard is silently ignored and the stored selection
                // is not acted on.
                if (CommonUtils.isNetworkAvailable(context)) {
                    if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))) {
                        selectedDivision = getStringPref("division");
                        loadDivisions(standardSpinner.getSelectedItem().toString());
                        // Because the division was just reset to the placeholder, this call takes
                        // the by-standard query in loadStudents.
                        loadStudents(selectedStandard, selectedDivision, "");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDivision = divisionSpinner.getSelectedItem().toString();

                // Going back to the placeholder division does not reload the whole standard's
                // list; the rows of the last division stay.
                if (!selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                    if (CommonUtils.isNetworkAvailable(context)) {
                        loadStudents(selectedStandard, selectedDivision, "");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Seeds each spinner with its placeholder label, so a prompt shows before any server data
        // arrives.
        if (standards.isEmpty()) {
            standards.add(getStringPref("standard"));
        }
        if (divisions.isEmpty()) {
            divisions.add(getStringPref("division"));
        }
        // Online, the empty view asks the user to choose and the standards request starts.
        // Offline, only a no-connection image shows and nothing is requested.
        if (CommonUtils.isNetworkAvailable(context)) {
            emptyView.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
            loadStandards();
        } else {
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            emptyView.setVisibility(View.VISIBLE);
        }

        // These adapters are created after loadStandards is called. Retrofit's enqueue delivers
        // replies later on the Android main thread, after this method returns, so the adapters
        // exist by the time standardsCallback uses them.
        standardAdapter = new SpinnerListAdapter(context, standards);
        divisionAdapter = new SpinnerListAdapter(context, divisions);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);
        searchBox.addTextChangedListener(new TextWatcher() {
            Handler handler = new Handler();
            Runnable sendFilterRequest = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {

                    searchText = s.toString().trim();
                    // Cancelling the pending runnable on each keystroke restarts the wait, so fast
                    // typing sends only one request for the final text.
                    if (sendFilterRequest != null) {
                        handler.removeCallbacks(sendFilterRequest);
                    }
                    sendFilterRequest = new Runnable() {
                        @Override
                        public void run() {
                            if (searchText != null && selectedStandard != null && selectedDivision != null) {
                                if (searchText.length() > 0) {
                                    if (CommonUtils.isNetworkAvailable(context)) {
                                        // Text is URL-encoded before it reaches the query; for
                                        // example "ram kumar" becomes "ram+kumar". Any non-empty
                                        // text stays non-empty after encoding, so the search
                                        // checks in loadStudents still hold.
                                        loadStudents(selectedStandard, selectedDivision, URLEncoder.encode(searchText));
                                    } else {
                                        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                                        CommonUtils.setEmptyView(listView, emptyView);
                                    }
                                } else if (searchText.length() == 0) {
                                    // Clearing the box with no standard or division chosen sends
                                    // no request; it empties the list and attaches a fresh adapter
                                    // over the same list object.
                                    if (selectedStandard.equalsIgnoreCase(getStringPref("standard")) && selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                                        students.clear();
                                        studentAdapter = new StudentSearchListAdapter(context, students);
                                        listView.setAdapter(studentAdapter);

                                    } else {
                                        // Otherwise an empty search reloads the unfiltered list
                                        // for the current standard and division.
                                        loadStudents(selectedStandard, selectedDivision, "");
                                    }
                                }
                            }

                        }
                    };

                    // debounce: only query once typing pauses for a second
                    handler.postDelayed(sendFilterRequest, 1000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });


        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.result_title));
    }

    private void loadStandards() {

        // The reply goes to standardsCallback, which rebuilds the standard spinner.
        ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(standardsCallback);

    }


    private void loadDivisions(String standard) {

        // Divisions come from the attendance endpoint. The reply goes to divisionsCallback, which
        // rebuilds the division spinner.
        ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, standard).enqueue(divisionsCallback);
    }


    private void loadStudents(String standard, String division, String search) {


        // The bar is shown here and hidden only by the reply or failure of the latest call.
        progressBar.setVisibility(View.VISIBLE);
        Call<ResponseBody> studentApi;
        // Queries are chosen by which inputs differ from the placeholders. Standard "5",
        // placeholder division and empty search uses the by-standard query. Standard "5" with
        // division "A" uses by-class. Only search text uses by-first-name. Standard "5" with
        // search text uses by-name. Any other mix, such as a real division with search text, uses
        // class-and-name.
        if (!standard.equalsIgnoreCase(getStringPref("standard")) && division.equalsIgnoreCase(getStringPref("division")) && search.isEmpty()) {
            studentApi = ApiClient.getInstance().getService().searchStudentsByStandard(userSession.token, standard);
        } else if (!standard.equalsIgnoreCase(getStringPref("standard")) && !division.equalsIgnoreCase(getStringPref("division")) && search.isEmpty()) {
            studentApi = ApiClient.getInstance().getService().searchStudentsByClass(userSession.token, standard, division);
        } else if (!search.isEmpty() && division.equalsIgnoreCase(getStringPref("division")) && standard.equalsIgnoreCase(getStringPref("standard"))) {
            studentApi = ApiClient.getInstance().getService().searchStudentsByFirstName(userSession.token, search);
        } else if (!search.isEmpty() && division.equalsIgnoreCase(getStringPref("division")) && !standard.equalsIgnoreCase(getStringPref("standard"))) {
            studentApi = ApiClient.getInstance().getService().searchStudentsByName(userSession.token, standard, search);
        } else {
            studentApi = ApiClient.getInstance().getService().searchStudentsByClassAndName(userSession.token, standard, division, search);
        }
        // Recorded before enqueueing, so the shared callback can compare every reply against this
        // call.
        studentsCall = studentApi;
        studentApi.enqueue(studentsCallback);
    }

    private boolean isStaleStudentsCall(Call<ResponseBody> call) {
        // A reply is stale only when its URL differs from the latest request's. For example, after
        // loading standard "5" and then division "A", the standard-only reply has a different URL
        // and is dropped, while a reply whose URL matches the latest is handled. A null
        // studentsCall never marks a reply as stale.
        return studentsCall != null && !call.request().url().equals(studentsCall.request().url());
    }
}
