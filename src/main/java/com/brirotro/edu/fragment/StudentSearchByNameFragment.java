/*
 * Lets the user find students by standard, division and name text. It loads the list of standards
 * and shows the matching students in a list. When a standard is picked, the fragment fetches that
 * standard's divisions and loads its students. Picking a division, or pausing for one second after
 * typing, starts a new search. Every search passes through loadStudents, which picks one of five
 * API requests and sends it to the shared studentsCallback; that callback refills the students
 * list the adapter displays. Index 0 of each spinner list holds a placeholder label from
 * preferences, which means "not chosen".
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.StudentSearchAdapter;
import com.brirotro.edu.beans.StudentInfo2;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StudentSearchByNameFragment extends BaseFragment {
    /**
     * Context captured in onCreateView and reused by the network callbacks and listeners for
     * toasts, resources and connectivity checks.
     */
    Context activity;
    EditText searchEditText;
    /**
     * The adapter is built on this very list, so results are cleared and refilled in place and
     * then announced with notifyDataSetChanged rather than by swapping the list.
     */
    List<StudentInfo2> students = new ArrayList<>();
    RecyclerView studentRecyclerView;
    StudentSearchAdapter studentAdapter;
    TextView messageView;
    private CustomSpinner standardSpinner, divisionSpinner;
    private SpinnerListAdapter standardAdapter, divisionAdapter;
    /**
     * Backing lists for the two spinners. Whenever they are refilled, the preference label goes
     * back in at index 0, so spinner position 0 means nothing is selected.
     */
    private ArrayList<String> standards = new ArrayList<>(), divisions = new ArrayList<>();
    /**
     * One callback shared by all five search requests in loadStudents. It is assigned near the end
     * of onCreateView, after the listeners that trigger searches are installed.
     */
    private ApiCallback<ResponseBody> studentsCallback;
    /**
     * Latest trimmed text from the search box. Both spinner listeners read it, so a spinner change
     * keeps any name filter already typed. It starts empty, so a first spinner pick searches by
     * class alone.
     */
    private String searchText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student_search_by_name, container, false);
        activity = getActivity();
        // The service is created before any getService call below enqueues a request.
        ApiClient.getInstance().createService();
        loadAd(view.findViewById(R.id.adView), 54);

        messageView = view.findViewById(R.id.noRecordTextView);
        standardSpinner = view.findViewById(R.id.standardSpinner);
        divisionSpinner = view.findViewById(R.id.divisionSpinner);
        searchEditText = view.findViewById(R.id.etSearch);

        studentRecyclerView = view.findViewById(R.id.rvStudentList);
        studentRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        studentRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(studentRecyclerView.getContext(), layoutManager.getOrientation());
        studentRecyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter receives the shared students list and the label stored under the "roll_no"
        // preference.
        studentAdapter = new StudentSearchAdapter(getActivity(), students, getStringPref("roll_no"));
        studentRecyclerView.setAdapter(studentAdapter);

        // Searching Spinner Setup
        standardAdapter = new SpinnerListAdapter(activity, standards);
        divisionAdapter = new SpinnerListAdapter(activity, divisions);
        // Placeholders are added before the adapters are attached, so each spinner opens showing
        // its label.
        standards.add(getStringPref("standard"));
        divisions.add(getStringPref("division"));
        standardSpinner.setAdapter(standardAdapter);
        divisionSpinner.setAdapter(divisionAdapter);

        messageView.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
        messageView.setVisibility(View.VISIBLE);
        // Standards are requested only when online. Offline, the spinner keeps just its
        // placeholder and the prompt above stays visible.
        if (CommonUtils.isNetworkAvailable(activity)) {
            ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // The body must be a JSON array of strings. For example, ["5","6"] makes
                        // the list [placeholder, "5", "6"]. A missing body or a non-array reply
                        // throws and lands in the parsing-error toast.
                        String json = response.body().string();
                        List<String> standardNames = new Gson().fromJson(json, new TypeToken<List<String>>() {
                        }.getType());
                        standards.clear();
                        standards.add(getStringPref("standard"));
                        standards.addAll(standardNames);
                        // The adapter is set again so the spinner redraws from the refilled list.
                        standardSpinner.setAdapter(standardAdapter);
                        // A size of 1 means the server returned an empty array, leaving only the
                        // placeholder.
                        if (standards.size() == 1) {
                            Toast.makeText(activity, getStringPref("standard") + "s not available", Toast.LENGTH_SHORT).show();
                            messageView.setText(getStringPref("standard") + "s not available");
                            messageView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    super.onFailure(call, t);
                    // A call being resent shows no error.
                    if (isRetrying()) return;
                    messageView.setText(activity.getResources().getString(R.string.server_error));
                    messageView.setVisibility(View.VISIBLE);
                }
            });
        }

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, final int position, long id) {
                // Returning to the placeholder standard only resets divisions to their
                // placeholder. The student list currently shown is left untouched.
                if (position == 0) {
                    divisions.clear();
                    divisions.add(getStringPref("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                } else {
                    if (!CommonUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Divisions are requested for the standard text now showing in the spinner.
                    ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, standardSpinner.getSelectedItem().toString()).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String json = response.body().string();
                                List<String> divisionNames = new Gson().fromJson(json, new TypeToken<List<String>>() {
                                }.getType());
                                divisions.clear();
                                divisions.add(getStringPref("division"));
                                divisions.addAll(divisionNames);
                                divisionSpinner.setAdapter(divisionAdapter);
                                if (divisions.size() == 1) {
                                    Toast.makeText(activity, getStringPref("division") + " not available for this " + getStringPref("standard"), Toast.LENGTH_SHORT).show();
                                    messageView.setText(getStringPref("division") + "s not available");
                                    messageView.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(activity, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            if (isRetrying()) return;
                            messageView.setText(activity.getResources().getString(R.string.server_error));
                            messageView.setVisibility(View.VISIBLE);
                        }
                    });
                    // Students are loaded at the same time as the division fetch, using the
                    // division placeholder label. loadStudents therefore runs a by-standard search
                    // when no text is typed, or a name search within the standard when text is
                    // present.
                    loadStudents(standardSpinner.getSelectedItem().toString(), getStringPref("division"), searchText);
                }
            }

            public void onNothingSelected(AdapterView parent) {
                // do nothing
            }
        });


        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, final int position, long id) {
                // Re-selecting the division placeholder triggers no search, so earlier results
                // stay on screen.
                if (position == 0) {
                    return;
                }
                if (CommonUtils.isNetworkAvailable(activity)) {
                    loadStudents(standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString(), searchText);
                } else {
                    Toast.makeText(activity, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                }
            }

            public void onNothingSelected(AdapterView parent) {
                // do nothing
            }
        });

        // Runs the search one second after the user stops typing.
        searchEditText.addTextChangedListener(new TextWatcher() {
            // The Handler is created on the thread running onCreateView, so the posted search runs
            // there too and can touch the views.
            private Handler handler = new Handler();
            private Runnable searchRunnable = null;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    searchText = editable.toString().trim();
                    // Cancelling the pending search means only the last edit within a second
                    // fires. For example, typing "an" and then "ann" 400 ms later drops the first
                    // search; one search runs 1000 ms after "ann".
                    if (searchRunnable != null) {
                        handler.removeCallbacks(searchRunnable);
                    }
                    searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!CommonUtils.isNetworkAvailable(activity)) {
                                CommonUtils.showNoInternetToast(activity);
                                return;
                            }
                            // The search reads the field searchText when it runs, which by then
                            // holds the latest edit.
                            loadStudents(standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString(), searchText);
                        }
                    };
                    handler.postDelayed(searchRunnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        studentsCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Any earlier prompt or error is hidden before the new result is handled. The
                    // dialog opened by loadStudents is closed here.
                    messageView.setVisibility(View.GONE);
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    // The list is emptied before parsing, so a non-ok status leaves no stale rows
                    // once the adapter is notified.
                    students.clear();
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    // The reply is expected to be an object with a "status" member. When that is
                    // "ok", the text of "data" is parsed by Gson as a list of StudentInfo2.
                    // Otherwise "messages" is shown in place of results.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        List<StudentInfo2> fetchedStudents = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<StudentInfo2>>() {
                        }.getType());
                        students.addAll(fetchedStudents);
                        studentAdapter.notifyDataSetChanged();
                    } else {
                        studentAdapter.notifyDataSetChanged();
                        messageView.setText(jsonObject.getString("messages"));
                        messageView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // The message view is used here, not only a toast, so the empty result area
                    // explains itself.
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    messageView.setText(activity.getResources().getString(R.string.server_error));
                    messageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                // The progress dialog shown in loadStudents is closed only once the call is not
                // being resent.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(activity, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        };

        return view;
    }

    // Picks the search request from which of standard, division and name text are set.
    private void loadStudents(String standard, String division, String searchText) {
        // With no standard chosen and no text typed, there is nothing to search. The list is
        // emptied and the prompt shown without any request.
        if (standardSpinner.getSelectedItemPosition() == 0 && TextUtils.isEmpty(searchText)) {
            students.clear();
            studentAdapter.notifyDataSetChanged();
            messageView.setText("Please Select " + getStringPref("standard") + " and " + getStringPref("division"));
            messageView.setVisibility(View.VISIBLE);
            return;
        }
        // The keyboard is hidden and the dialog shown before the request. The dialog is later
        // dismissed by studentsCallback.
        hideKeyboard();
        progressDialog.show();
        // The request is chosen by comparing the arguments, ignoring case, with the preference
        // labels that act as placeholders. Example: ("5", placeholder, "") searches by standard;
        // ("5", "A", "") by class; (placeholder, placeholder, "ann") by first name; ("5",
        // placeholder, "ann") by name within a standard. Every other combination, such as ("5",
        // "A", "ann"), falls to the class-and-name search.
        if (!standard.equalsIgnoreCase(getStringPref("standard")) && division.equalsIgnoreCase(getStringPref("division")) && searchText.isEmpty()) {
            ApiClient.getInstance().getService().searchStudentsByStandard(userSession.token, standard).enqueue(studentsCallback);
        } else if (!standard.equalsIgnoreCase(getStringPref("standard")) && !division.equalsIgnoreCase(getStringPref("division")) && searchText.isEmpty()) {
            ApiClient.getInstance().getService().searchStudentsByClass(userSession.token, standard, division).enqueue(studentsCallback);
        } else if (!searchText.isEmpty() && division.equalsIgnoreCase(getStringPref("division")) && standard.equalsIgnoreCase(getStringPref("standard"))) {
            ApiClient.getInstance().getService().searchStudentsByFirstName(userSession.token, searchText).enqueue(studentsCallback);
        } else if (!searchText.isEmpty() && division.equalsIgnoreCase(getStringPref("division")) && !standard.equalsIgnoreCase(getStringPref("standard"))) {
            ApiClient.getInstance().getService().searchStudentsByName(userSession.token, standard, searchText).enqueue(studentsCallback);
        } else {
            // This request also covers a placeholder standard combined with a real division and
            // text, because no earlier branch matches that case.
            ApiClient.getInstance().getService().searchStudentsByClassAndName(userSession.token, standard, division, searchText).enqueue(studentsCallback);
        }

    }
}
