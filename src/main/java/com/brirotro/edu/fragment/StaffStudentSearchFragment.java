/*
 * Lets staff find students by standard, division and name text, and switch a student between
 * active and inactive. onCreate builds the row click listener and three server callbacks, and
 * onCreateView builds the views, lists and adapters those callbacks fill, so the callbacks depend
 * on views created later. The standard list loads first. Picking a standard loads its divisions,
 * and the spinners, the search box (after a one-second pause) and a successful status change all
 * funnel into searchStudents. Shared state is selectedStandard, selectedDivision and searchText.
 * The first entry of each spinner is a label from getStringPref that stands for "nothing chosen".
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.StudentSearchListAdapter;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.beans.StudentBean2;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaffStudentSearchFragment extends BaseFragment {
    private Context context;
    private ListView resultListView;
    private StudentSearchListAdapter studentAdapter;
    /**
     * Backing list shared with studentAdapter; studentSearchCallback clears and refills it in
     * place, then notifies the adapter, so the list object itself must not be swapped while this
     * adapter is in use.
     */
    private ArrayList<StudentBean2> students;
    /**
     * Latest trimmed text of the search box, set in afterTextChanged and read later by the delayed
     * search runnable and after a status update.
     */
    private String searchText;
    private TextView noRecordTextView;
    private AdapterView.OnItemClickListener itemClickListener;
    private ApiCallback<ResponseBody> studentSearchCallback;
    private StudentSearchListAdapter.OnStudentClickListener itemActionListener;


    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    private ArrayList<String> standardList, divisionList;
    /**
     * Start empty and take the spinner's text once a selection listener runs; a value equal to
     * getStringPref("standard") or getStringPref("division") means no real standard or division is
     * chosen.
     */
    private String selectedStandard = "", selectedDivision = "";
    private ProgressBar loadingBar;
    private ApiCallback<ResponseBody> standardListCallback;
    private ApiCallback<ResponseBody> divisionListCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached activity, used by every listener and callback below for toasts, resources and
        // network checks.
        context=getActivity();
        // The service is created here so the later getService() calls in loadStandards,
        // loadDivisions and searchStudents have one to use.
        ApiClient.getInstance().createService();

         itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row carries the student's status as text; "0" means inactive, which only
                // adds a toast, and the profile still opens below when the network is up.
                TextView _statusView = (TextView) view.findViewById(R.id.is_student_active);
                String status = _statusView.getText().toString();
                if (status.equalsIgnoreCase("0")) {
                    CommonUtils.showMessage(context,
                            context.getResources().getString(R.string.inactive_student), Toast.LENGTH_SHORT);
                }
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    CommonUtils.showNoInternetToast(getActivity());
                    return;
                }
                // The student id comes from the row's result_student_id text, trimmed, and is
                // passed to the profile screen under the "userID" extra.
                Intent i = new Intent(context, StudentProfileActivity.class);
                TextView student_id = (TextView) view.findViewById(R.id.result_student_id);
                i.putExtra("userID", student_id.getText().toString().trim());
                startActivity(i);
            }
        };

         studentSearchCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is read as a string once; parsing errors, and any missing key in a
                    // student object, fall through to the catch below.
                    String res = response.body().string();
                    loadingBar.setVisibility(View.GONE);
                    JSONObject jObj = new JSONObject(res);
                    // Clearing first makes each response replace the previous results rather than
                    // append to them.
                    students.clear();
                    if (jObj.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jarr = jObj.getJSONArray("data");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject obj = jarr.getJSONObject(i);
                            // Each class becomes "[standard-division] " with a trailing space,
                            // e.g. classes 5-A and 5-B give "[5-A] [5-B] ".
                            ArrayList<StandardDivision> classList = CommonUtils.parseSchoolItems(obj.getJSONArray("classes").toString());
                            String standards = "";
                            for (StandardDivision s : classList) {
                                standards += "[" + s.standard + "-" + s.division + "]" + " ";
                            }
                            // First and last name are joined and capitalized together; the roll
                            // number is prefixed with the label from getStringPref("roll_no"), so
                            // a label "Roll No" and rollNumber 12 give "Roll No: 12".
                            students.add(new StudentBean2(obj.getString("user_id"), CommonUtils.capitalize(obj.getString("first_name") + " " + obj.getString("last_name")), obj.getString("user_name"), getStringPref("roll_no") + ": " + obj.getString("rollNumber"), obj.getString("gr_number"), standards, obj.getString("status"), obj.getString("email"), obj.getString("address_line_1"), obj.getString("phone_no"), obj.getString("admission_date"), obj.getString("birth_date"), obj.getString("parent_name"), obj.getString("gender")));
                        }
                        studentAdapter.notifyDataSetChanged();
                    } else {
                        // A status other than "ok" empties the list and shows the server's
                        // "messages" text as the empty view, so old results do not stay on screen.
                        students.removeAll(students);
                        studentAdapter.notifyDataSetChanged();
                        noRecordTextView.setText(jObj.getString("messages"));
                        CommonUtils.setEmptyView(resultListView, noRecordTextView);
                    }
                } catch (Exception e) {
                    // On a parse failure the empty view shows the parsing error text in place of
                    // results.
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    noRecordTextView.setText(context.getResources().getString(R.string.toast_parsing_error));
                    CommonUtils.setEmptyView(resultListView, noRecordTextView);
                    e.printStackTrace();

                }
                // Hiding the bar here as well covers the catch path, where the hide after reading
                // the body may never run.
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // On failure, isRetrying lets the base callback's retry stand. Otherwise the
                // loading bar is hidden and the empty view shows a server error.
                if (isRetrying()) {
                    return;
                }
                loadingBar.setVisibility(View.GONE);
                noRecordTextView.setText(context.getResources()
                        .getString(R.string.server_error));
                CommonUtils.setEmptyView(resultListView, noRecordTextView);
            }
        };

        standardListCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONArray responseArray = new JSONArray(responseString);
                    // An empty JSON array prints as "[]", which marks a school with no standards.
                    if (responseArray.toString().equalsIgnoreCase("[]")) {
                        standardList.clear();
                        CommonUtils.showMessage(context,
                                getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        noRecordTextView.setText(getStringPref("standard") + "s not available");
                        CommonUtils.setEmptyView(resultListView, noRecordTextView);
                        // The label is put back as the only entry so the disabled spinner still
                        // shows its heading.
                        standardList.add(getStringPref("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standardList.clear();
                        // The label always goes first, so position 0 stays the "nothing chosen"
                        // entry that the selection listeners test against by text.
                        standardList.add(getStringPref("standard"));
                        for (int i = 0; i < responseArray.length(); i++) {
                            // Each array element is turned to its string form, so a number 5
                            // becomes "5", and that text is later sent back as the standard.
                            standardList.add(responseArray.get(i).toString());
                        }
                        // Setting the adapter again makes the spinner redraw the list that was
                        // just refilled.
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }
                noRecordTextView.setText(context.getResources()
                        .getString(R.string.server_error));
                CommonUtils.setEmptyView(resultListView, noRecordTextView);
            }
        };
        divisionListCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseString = response.body().string();
                    JSONArray responseArray = new JSONArray(responseString);
                    // Same empty-array test for the divisions of the chosen standard.
                    if (responseArray.toString().equalsIgnoreCase("[]")) {
                        divisionList.clear();
                        CommonUtils.showMessage(context,
                                getStringPref("division") + " not available for this " + getStringPref("standard"), Toast.LENGTH_LONG);
                        // The label alone keeps the disabled division spinner readable when the
                        // standard has no divisions.
                        divisionList.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionList.clear();
                        // Divisions are rebuilt with the label first, as with standards, so the
                        // division listener can detect "no division" by text.
                        divisionList.add(getStringPref("division"));
                        for (int i = 0; i < responseArray.length(); i++) {
                            divisionList.add(responseArray.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }
                noRecordTextView.setText(context.getResources()
                        .getString(R.string.server_error));
                CommonUtils.setEmptyView(resultListView, noRecordTextView);
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_staff_student_search, container,
                false);
        // Loads the banner ad into adView; the meaning of the number passed is not shown here.
        loadAd(layout.findViewById(R.id.adView), 31);
        noRecordTextView = (TextView) layout.findViewById(R.id.noRecordTextView);
        loadingBar = (ProgressBar) layout.findViewById(R.id.loading);
        resultListView = (ListView) layout.findViewById(R.id.result_student_list);

        EditText searchEdittext = (EditText) layout.findViewById(R.id.search_edittext);

        standardSpinner = (CustomSpinner) layout.findViewById(R.id.standard_select_spinner);
        divisionSpinner = (CustomSpinner) layout.findViewById(R.id.division_select_spinner);
        // The empty view shows whenever the list has no rows, carrying prompts, server messages or
        // errors.
        CommonUtils.setEmptyView(resultListView, noRecordTextView);

        // Created here, before the adapter that wraps it, and filled later by
        // studentSearchCallback from onCreate.
        students = new ArrayList<>();
        itemActionListener = new StudentSearchListAdapter.OnStudentClickListener() {
            @Override
            public void onStudentClick(final StudentBean2 student, int adapterPosition) {
                // Does nothing unless a user is logged in and has the Student module's edit
                // permission. Any other value than 0 lets the dialog open.
                if (getLoggedUser() == null || getLoggedUser().student.canEdit == 0) {
                    return;
                }
                // Handle item click for icon with adapter position
                final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_activate_deactivate_student, null);
                // A fresh dialog is built on each icon click, bound to the student passed by the
                // adapter.
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setView(dialogView)
                        .create();

                ((TextView) dialogView.findViewById(R.id.tvStudentName)).setText(Html.fromHtml("<b>Student Name: </b>" + student.name));
                ((TextView) dialogView.findViewById(R.id.tvParentName)).setText(Html.fromHtml("<b>Parent Name: </b>" + student.parentName));
                Button btActivate = (AppCompatButton) dialogView.findViewById(R.id.btActive);
                Button btDeactivate = (AppCompatButton) dialogView.findViewById(R.id.btInactive);
                // An inactive student ("0") gets only the Activate button plus the parent
                // checkbox; an active student gets only Deactivate, with the checkbox and the
                // parent name hidden.
                if (student.status.equalsIgnoreCase("0")) {//Inactive
                    ((CheckBox) dialogView.findViewById(R.id.cbUpdateParentsAlso)).setText("Activate Parent as well");
                    btDeactivate.setVisibility(View.GONE);
                } else {
                    ((CheckBox) dialogView.findViewById(R.id.cbUpdateParentsAlso)).setText("Deactivate Parent as well");
                    btActivate.setVisibility(View.GONE);
                    dialogView.findViewById(R.id.cbUpdateParentsAlso).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.tvParentName).setVisibility(View.GONE);
                }

                // One listener serves both buttons; which status is requested comes from the
                // clicked view's tag, sent as is_active.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        String comment = ((EditText) dialogView.findViewById(R.id.etComment)).getText().toString().trim();
                        // A non-empty comment is required before any request is built.
                        if (TextUtils.isEmpty(comment)) {
                            Toast.makeText(context, "Comments can't be empty!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!CommonUtils.isNetworkAvailable(context)) {
                            CommonUtils.showNoInternetToast(context);
                            return;

                        }
                        RequestBody requestBody;
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // The body identifies the student by username and user id, with type
                            // "student" and an empty email.
                            jsonObject.put("email", "");
                            jsonObject.put("type", "student");
                            jsonObject.put("username", student.userName);
                            jsonObject.put("comment", comment);
                            jsonObject.put("user_id", student.userId);
                            jsonObject.put("is_active", view.getTag().toString());
                            // The parent checkbox becomes 1 or 0 in parent_status.
                            jsonObject.put("parent_status", ((CheckBox) dialogView.findViewById(R.id.cbUpdateParentsAlso)).isChecked() ? 1 : 0);
                            // The JSON is sent as UTF-8 bytes with an application/json media type.
                            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            // If the body cannot be built, the dialog closes and nothing is sent.
                            if (alertDialog != null)
                                alertDialog.dismiss();
                            return;
                        }

                        // The shared progress dialog is shown before the request; the ApiCallback
                        // below is given the same dialog.
                        progressDialog.show();
                        ApiClient.getInstance().getService().updateStatus(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(response.body().string());
                                    // The server's message is toasted whether or not the change
                                    // succeeded.
                                    Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

                                    // On a status other than "ok" the dialog stays open, so the
                                    // comment and choice remain for another try.
                                    if (!jsonObject.getString("status").equalsIgnoreCase("ok"))
                                        return;

                                    if (alertDialog != null)
                                        alertDialog.dismiss();
                                    // Repeats the search with the spinners' current text and the
                                    // current search text, URL-encoded as in the typing path, so
                                    // the list shows the new status.
                                    searchStudents(standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString(), TextUtils.isEmpty(searchText) ? "" : URLEncoder.encode(searchText));


                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                                super.onFailure(call, throwable);
                                if (isRetrying()) {return;}
                                // When the base callback does not retry, the progress dialog is
                                // closed and a server error toast shown.
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                };
                btActivate.setOnClickListener(listener);
                btDeactivate.setOnClickListener(listener);
               // After the dialog closes the keyboard is forced hidden; the try catches failures
               // such as getActivity() returning null once the fragment is detached.
               alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        } catch (Exception e) {
                              e.printStackTrace();
                        }
                    }
                });
                alertDialog.show();
            }
        };
        // The adapter gets the icon-click listener for the status dialog, while row clicks go
        // through itemClickListener to open the profile.
        studentAdapter = new StudentSearchListAdapter(context, students, itemActionListener);
        resultListView.setAdapter(studentAdapter);
        resultListView.setOnItemClickListener(itemClickListener);

        standardList = new ArrayList<>();
        divisionList = new ArrayList<>();
        // Both lists are new and empty here, so each always starts with its label entry.
        if (standardList.isEmpty()) standardList.add(getStringPref("standard"));
        if (divisionList.isEmpty()) divisionList.add(getStringPref("division"));

        // Standards are requested only when online; offline, the empty view shows the
        // no-connection image and the spinners keep just their labels.
        if (CommonUtils.isNetworkAvailable(context)) {
            noRecordTextView.setText("Please Select "+getStringPref("standard")+" and "+getStringPref("division"));
            loadStandards();
        } else {
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordTextView.setVisibility(View.VISIBLE);
        }

        // Each adapter wraps the list the matching callback refills, and the callbacks set it on
        // the spinner again to refresh it.
        standardAdapter = new SpinnerListAdapter(context, standardList);
        divisionAdapter = new SpinnerListAdapter(context, divisionList);
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);


        // Choosing a real standard loads its divisions and searches right away by standard only,
        // since the division selected before belongs to the previous standard.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection is recorded even offline, so later searches use it.
                selectedStandard = standardSpinner.getSelectedItem().toString();
                if (!CommonUtils.isNetworkAvailable(context)) return;
                // Choosing the label entry triggers no request.
                if (!selectedStandard.equalsIgnoreCase(getStringPref("standard"))) {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    // The division is reset to its label before searching, which makes
                    // searchStudents take the standard-only branch.
                    selectedDivision = getStringPref("division");
                    searchStudents(selectedStandard, selectedDivision, "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recorded before the label test, so choosing the label again clears the division
                // choice for later text searches.
                selectedDivision = divisionSpinner.getSelectedItem().toString();
                // Only a real division searches, combining it with the selected standard and no
                // name text.
                if (!selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                    if (!CommonUtils.isNetworkAvailable(context)) return;
                    searchStudents(selectedStandard, selectedDivision, "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchEdittext.addTextChangedListener(new TextWatcher() {
            // The handler is created on the UI thread, so the delayed search runs there and may
            // touch views.
            private Handler handler = new Handler();
            private Runnable _searchRunnable = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    searchText = s.toString().trim();
                    // Removing the pending runnable debounces typing: keys within one second of
                    // each other cancel the earlier search, so typing "ann" quickly sends one
                    // search for "ann".
                    if (_searchRunnable != null) {
                        handler.removeCallbacks(_searchRunnable);
                    }
                    _searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The length is read from searchText when the runnable runs, which is
                            // the latest text by then.
                            if (searchText.length() > 0) {
                                if (CommonUtils.isNetworkAvailable(context)) {
                                    searchStudents(selectedStandard, selectedDivision, URLEncoder.encode(searchText));
                                } else {
                                    noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                                    CommonUtils.setEmptyView(resultListView, noRecordTextView);
                                }
                            } else if (searchText.length() == 0) {
                                // With empty text and neither spinner chosen, the list is emptied
                                // locally and no request is made; a new adapter is built over the
                                // same list.
                                if (selectedStandard.equalsIgnoreCase(getStringPref("standard")) && selectedDivision.equalsIgnoreCase(getStringPref("division"))) {
                                    students.clear();
                                    studentAdapter = new StudentSearchListAdapter(context, students, itemActionListener);
                                    resultListView.setAdapter(studentAdapter);
                                } else {
                                    // Empty text with a standard or division chosen falls back to
                                    // the spinner-only search.
                                    searchStudents(selectedStandard, selectedDivision, "");
                                }

                            }
                        }
                    };
                    // One second after the last edit the runnable runs.
                    handler.postDelayed(_searchRunnable, 1000); // 1 Second delay.
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the hosting activity to be a SuperActivity to set the toolbar title.
        setHasOptionsMenu(true);
        ((SuperActivity) context).setToolbarTitle(getString(R.string.students_title));
        // Refreshes rows on return, e.g. from the profile screen; the null check covers a resume
        // before the adapter exists.
        if (studentAdapter != null) {
            studentAdapter.notifyDataSetChanged();
        }
    }

    private void loadStandards() {
        // The response goes to standardListCallback, which fills standardList and enables or
        // disables the spinner.
        ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(standardListCallback);
    }

    private void loadDivisions(String selectedStandard) {
        // The standard is sent as its spinner text; the divisions come back to
        // divisionListCallback.
        ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, selectedStandard).enqueue(divisionListCallback);
    }

    private void searchStudents(String standard, String division, String searchText) {
        // The loading bar is hidden again by studentSearchCallback, on a response or on a
        // failure that is not retried.
        loadingBar.setVisibility(View.VISIBLE);
        // The request is chosen by what is set: standard "5", division label, no text goes by
        // standard; "5", "A", no text goes by class; both labels with text "ann" go by first name;
        // "5", division label, "ann" go by standard and name; every other combination, such as
        // "5", "A", "ann", goes by class and name.
        if (!standard.equalsIgnoreCase(getStringPref("standard")) && division.equalsIgnoreCase(getStringPref("division")) && searchText.isEmpty()) {
            ApiClient.getInstance().getService().searchStudentsByStandard(userSession.token, standard).enqueue(studentSearchCallback);
        } else if (!standard.equalsIgnoreCase(getStringPref("standard")) && !division.equalsIgnoreCase(getStringPref("division")) && searchText.isEmpty()) {
            ApiClient.getInstance().getService().searchStudentsByClass(userSession.token, standard, division).enqueue(studentSearchCallback);
        } else if (!searchText.isEmpty() && division.equalsIgnoreCase(getStringPref("division")) && standard.equalsIgnoreCase(getStringPref("standard"))) {
            ApiClient.getInstance().getService().searchStudentsByFirstName(userSession.token, searchText).enqueue(studentSearchCallback);
        } else if (!searchText.isEmpty() && division.equalsIgnoreCase(getStringPref("division")) && !standard.equalsIgnoreCase(getStringPref("standard"))) {
            ApiClient.getInstance().getService().searchStudentsByName(userSession.token, standard, searchText).enqueue(studentSearchCallback);
        } else {
            ApiClient.getInstance().getService().searchStudentsByClassAndName(userSession.token, standard, division, searchText).enqueue(studentSearchCallback);
        }
    }
}
