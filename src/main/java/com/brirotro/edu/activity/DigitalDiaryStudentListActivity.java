/*
 * Lets the user pick students for a digital diary entry, starting from a JSON list of already
 * selected students passed in the launching intent and returning the final selection as JSON when
 * "done" is chosen. It runs in one of three modes. In "showJustSelected" mode it only lists the
 * passed-in students and makes no network call. With class selection it chains standards, then
 * divisions for the chosen standard, then students, and each spinner keeps a placeholder at
 * position 0 that means nothing is chosen. Without class selection it loads students at once with
 * empty filters. All callbacks share displayedStudents, clearing and refilling that same list and
 * then notifying the adapter, while updateEmptyView and showMessage switch between the list and
 * the empty-state text.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import api.SchoolApiService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.adapter.DiaryStudentAdapter;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.beans.StudentInfo2;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Digital diary student list activity.
 */

public class DigitalDiaryStudentListActivity extends BaseAppCompatActivity {

    private RecyclerView studentListView;
    private TextView noRecordTextView;
    private TextView selectedCountTextView;
    private DiaryStudentAdapter studentAdapter;
    /**
     * Starts as an empty list so its size can be shown when the intent has no "selectedStudents"
     * extra; otherwise onCreate replaces it with the parsed list before it is handed to the
     * adapter.
     */
    List<StudentInfo2> selectedStudents = new ArrayList<>();
    /**
     * The adapter receives this exact list object, so every change is made in place with clear and
     * addAll and is followed by notifyDataSetChanged; assigning a new list would leave the adapter
     * showing the old one.
     */
    private List<StudentInfo2> displayedStudents;
    private boolean showJustSelected = false;
    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    /**
     * Both spinner lists always keep the placeholder label from the preferences at index 0, so a
     * server entry at index i appears at spinner position i+1.
     */
    private ArrayList<String> standardItems;
    private ArrayList<String> divisionItems;
    private SpinnerListAdapter standardAdapter;
    private SpinnerListAdapter divisionAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_diary_student_list);

        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        selectedCountTextView = (TextView) findViewById(R.id.tvSelectedStudents);

        // The extra is expected to be a JSON array of StudentInfo2 in the same shape that the done
        // action writes back.
        if (getIntent().hasExtra("selectedStudents")) {
            selectedStudents = new Gson()
                    .fromJson(
                            getIntent().getStringExtra("selectedStudents"),
                            new TypeToken<List<StudentInfo2>>() {
                            }.getType()
                    );
        }
        // Created before the adapter is built, because the adapter is given this reference.
        displayedStudents = new ArrayList<>();

        showJustSelected = getIntent().getBooleanExtra("showJustSelected", false);
        // In this mode the list shows exactly the passed-in students, and later code in onCreate
        // skips every network request.
        if (showJustSelected) {
            displayedStudents.addAll(selectedStudents);

        }

        setToolbarTitle(getString(showJustSelected ? R.string.digital_diary_selected_student_list_title : R.string.digital_diary_student_list_title));
        // The count is taken from the passed-in list because the adapter does not exist yet;
        // afterwards it is always recomputed from the adapter.
        updateSelectedCount(selectedStudents.size());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        studentListView = (RecyclerView) findViewById(R.id.rvStudentList);
        studentListView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        studentListView.setLayoutManager(manager);
        studentListView.addItemDecoration(new DividerItemDecoration(studentListView.getContext(), manager.getOrientation()));
        // Both selection callbacks recount from the adapter's getSelectedStudents instead of
        // keeping a running total, so the label matches whatever the adapter currently holds.
        studentAdapter = new DiaryStudentAdapter(getApplicationContext(), displayedStudents, selectedStudents, getPrefString("roll_no"), new DiaryStudentAdapter.SelectionListener() {
            @Override
            public void onStudentChecked(StudentInfo2 studentInfo, int studentIndex) {
                updateSelectedCount(studentAdapter.getSelectedStudents().size());
            }

            @Override
            public void onSelectionChanged() {
                updateSelectedCount(studentAdapter.getSelectedStudents().size());
            }
        });
        studentListView.setAdapter(studentAdapter);

        // Picker mode either shows the standard/division filters or, without class selection,
        // hides them and loads every student directly.
        if (!showJustSelected) {
            if (userData.isAdmin()) {
                standardSpinner = (CustomSpinner) findViewById(R.id.standard_select_spinner);
                divisionSpinner = (CustomSpinner) findViewById(R.id.division_select_spinner);

                standardItems = new ArrayList<>();
                divisionItems = new ArrayList<>();

                // The lists were just created, so both checks pass and each spinner starts with
                // only its placeholder until the server answers.
                if (standardItems.isEmpty()) {
                    standardItems.add(getPrefString("standard"));
                }

                if (divisionItems.isEmpty()) {
                    divisionItems.add(getPrefString("division"));
                }

                standardAdapter = new SpinnerListAdapter(getApplicationContext(), standardItems);
                divisionAdapter = new SpinnerListAdapter(getApplicationContext(), divisionItems);
                standardSpinner.setAdapter(standardAdapter);
                divisionSpinner.setAdapter(divisionAdapter);
                // Initial empty-state prompt, shown while displayedStudents is still empty.
                noRecordTextView.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division"));

                SchoolApiService mApiService = ApiClient.getInstance().getService();
                // The standards response is parsed as a bare JSON array; each element's toString
                // becomes one spinner entry.
                Call<ResponseBody> apiCall = mApiService.fetchStandards(userData.token);
                apiCall.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        try {
                            String standardsResponse = response.body().string();
                            JSONArray standards = new JSONArray(standardsResponse);

                            // An empty array serialises to "[]". The spinner is then reset to only
                            // its placeholder and disabled, so no division request can be started.
                            if (standards.toString().equalsIgnoreCase("[]")) {
                                standardItems.clear();
                                CommonUtils.showMessage(getApplicationContext(), getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
                                noRecordTextView.setText(getPrefString("standard") + "s not available");
                                // displayedStudents is still empty at this point, so this makes
                                // the "not available" text visible.
                                updateEmptyView();

                                standardItems.add(getPrefString("standard"));
                                // The adapter is set again after the backing list changes, so the
                                // spinner rebinds to the new contents.
                                standardSpinner.setAdapter(standardAdapter);
                                standardSpinner.setEnabled(false);
                            } else {
                                // For example, ["5","6"] yields [placeholder, "5", "6"], so
                                // choosing "6" selects position 2.
                                standardSpinner.setEnabled(true);
                                standardItems.clear();
                                standardItems.add(getPrefString("standard"));
                                for (int i = 0; i < standards.length(); i++) {
                                    standardItems.add(standards.get(i).toString());
                                }

                                standardSpinner.setAdapter(standardAdapter);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        // When isRetrying() is true the handler stops here and leaves the
                        // empty-state text untouched.
                        if (isRetrying()) {
                            return;
                        }

                        noRecordTextView.setText(getResources().getString(R.string.server_error));
                        updateEmptyView();
                    }
                });

                standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Only a real standard (position above 0) triggers a divisions request,
                        // which uses the selected item's text as the standard value.
                        if (i != 0) {
                            if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
                                CommonUtils.showNoInternetToast(getApplicationContext());
                                return;
                            }

                            // The dialog is shown here and dismissed later by loadStudents or by
                            // the failure path.
                            if (!loadingDialog.isShowing()) {
                                loadingDialog.show();
                            }

                            SchoolApiService apiService = ApiClient.getInstance().getService();
                            Call<ResponseBody> apiCall = apiService.fetchAttendanceDivision(userData.token, standardSpinner.getSelectedItem().toString());
                            apiCall.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    // Students are requested as soon as the division response
                                    // arrives, before the divisions are parsed, so the division
                                    // spinner is still at its placeholder and loadStudents sends
                                    // an empty division.
                                    loadStudents();

                                    try {
                                        String divisionResponse = response.body().string();
                                        JSONArray divisions = new JSONArray(divisionResponse);

                                        // With no divisions, the spinner holds only its
                                        // placeholder and is disabled, so the student list stays
                                        // filtered by standard alone.
                                        if (divisions.toString().equalsIgnoreCase("[]")) {
                                            divisionItems.clear();

                                            showMessage(getPrefString("division") + " not available for this " + getPrefString("standard"));
                                            divisionItems.add(getPrefString("division"));
                                            divisionSpinner.setAdapter(divisionAdapter);
                                            divisionSpinner.setEnabled(false);
                                        } else {
                                            // showMessage puts this text in the empty view when no
                                            // students are shown, and otherwise shows it as a
                                            // toast.
                                            showMessage("Please select " + getPrefString("division"));
                                            divisionSpinner.setEnabled(true);

                                            divisionItems.clear();
                                            divisionItems.add(getPrefString("division"));
                                            // Same offset as the standards: server index i lands
                                            // at spinner position i+1.
                                            for (int i = 0; i < divisions.length(); i++) {
                                                divisionItems.add(divisions.get(i).toString());
                                            }

                                            divisionSpinner.setAdapter(divisionAdapter);
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    super.onFailure(call, t);

                                    if (isRetrying()) {
                                        return;
                                    }

                                    // Unlike onResponse, this path dismisses the dialog itself
                                    // because loadStudents is not reached.
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }

                                    noRecordTextView.setText(getResources().getString(R.string.server_error));
                                    updateEmptyView();
                                }
                            });

                            // Runs right after enqueueing, before any response, so the spinner
                            // shows the current divisionItems; the callback rebinds it again after
                            // refilling the list.
                            divisionSpinner.setAdapter(divisionAdapter);
                        } else {
                            // Going back to the standard placeholder resets the divisions to only
                            // their placeholder and empties the student list, so no stale students
                            // stay visible.
                            divisionItems.clear();
                            divisionItems.add(getPrefString("division"));
                            divisionSpinner.setAdapter(divisionAdapter);

                            displayedStudents.clear();
                            studentAdapter.notifyDataSetChanged();

                            showMessage("Please select " + getPrefString("standard"));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Any real division reloads students using both the current standard and
                        // this division.
                        if (i != 0) {
                            loadStudents();
                        } else {
                            displayedStudents.clear();
                            studentAdapter.notifyDataSetChanged();

                            // The combined prompt appears only when both spinners are unset; if a
                            // standard is chosen, the list is cleared and the existing text stays.
                            if (standardSpinner.getSelectedItemPosition() == 0) {
                                showMessage("Please Select " + getPrefString("standard") + " and " + getPrefString("division"));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // A server error toast is shown whenever the division spinner reports no
                        // selection.
                        CommonUtils.showMessage(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
            } else {
                // With class selection off, both spinner fields stay null, so loadStudents sends
                // empty strings for standard and division.
                findViewById(R.id.containerDtdDiv).setVisibility(View.GONE);
                loadStudents();
            }
        } else {
            // Selected-only mode needs no filters; this call shows the empty view if no students
            // were passed in.
            findViewById(R.id.containerDtdDiv).setVisibility(View.GONE);
            updateEmptyView();
        }

        ((EditText) findViewById(R.id.search_edittext)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typed text goes to the adapter's filter only when there are students to filter.
                if (studentAdapter != null && !displayedStudents.isEmpty()) {
                    studentAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_digital_diary_student_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like back, so no result is set.
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                return true;

            case R.id.done:
                hideKeyboard();

                Intent resultIntent = new Intent();
                // Written under the same key and in the same JSON list form that onCreate reads,
                // so the caller can pass the result back in unchanged.
                resultIntent.putExtra("selectedStudents", new Gson().toJson(studentAdapter.getSelectedStudents()));
                setResult(Activity.RESULT_OK, resultIntent);
                finish();

                return true;

            case R.id.toggle_selection:
                // After toggleAll, the label is refreshed through the adapter's SelectionListener,
                // not here.
                studentAdapter.toggleAll();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateSelectedCount(int count) {
        // For example, a count of 3 renders a bold "Selected Students:" label followed by 3.
        selectedCountTextView.setText(Html.fromHtml("<b>Selected Students: </b>" + count));
    }

    // Shows the message in the empty view when no students are listed, otherwise as a toast.
    private void showMessage(String msg) {
        // Callbacks can arrive after the activity starts finishing, so no views are touched then.
        if (isFinishing()) {
            return;
        }

        // Besides choosing where the message goes, this also sets which of the list and the empty
        // text is visible.
        if (displayedStudents.isEmpty()) {
            noRecordTextView.setText(msg);
            studentListView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            studentListView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    // Fetches the students for the selected standard and division; an unselected spinner sends an empty value.
    private void loadStudents() {
        // Without a network the dialog is dismissed as well, because the standard listener may
        // already have shown it before this call.
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            return;
        } else {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        SchoolApiService mApiService = ApiClient.getInstance().getService();
        // Position 0 means unset and is sent as "". For example, standard at position 2 ("6") with
        // division at position 0 sends "6" and "".
        Call<ResponseBody> apiCall = mApiService.searchStudentsByClass(userData.token,
                (standardSpinner != null && standardSpinner.getSelectedItemPosition() != 0) ? standardSpinner.getSelectedItem().toString() : "",
                (divisionSpinner != null && divisionSpinner.getSelectedItemPosition() != 0) ? divisionSpinner.getSelectedItem().toString() : "");
        apiCall.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String apiResponse;
                JSONObject object;
                ((EditText) findViewById(R.id.search_edittext)).setText("");
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                try {
                    apiResponse = response.body().string();
                    object = new JSONObject(apiResponse);

                    // The response is a JSON object; a status other than "ok" shows its "messages"
                    // text and leaves the current list unchanged.
                    if (!object.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(object.getString("messages"));
                        return;
                    }

                    // "data" holds the student array as a string and is parsed into the same type
                    // as the intent extra.
                    List<StudentInfo2> receivedStudents = new Gson()
                            .fromJson(
                                    object.getString("data"),
                                    new TypeToken<List<StudentInfo2>>() {
                                    }.getType()
                            );
                    // The list is replaced in place so the adapter's reference stays valid; an
                    // empty result then shows the empty view.
                    displayedStudents.clear();
                    displayedStudents.addAll(receivedStudents);
                    studentAdapter.notifyDataSetChanged();
                    updateEmptyView();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The parse error is routed through showMessage, so it appears in the empty
                    // view only if no students are listed, and as a toast otherwise.
                    showMessage(getString(R.string.toast_parsing_error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // When a retry is in progress the empty view is left as it is.
                if (isRetrying()) {
                    return;
                }

                // The server error text becomes visible only if displayedStudents is empty;
                // otherwise the previous list stays on screen.
                noRecordTextView.setText(getResources().getString(R.string.server_error));
                updateEmptyView();
            }
        });
    }

    // Shows the list when it has students, otherwise the empty-state text.
    private void updateEmptyView() {
        // Visibility depends only on displayedStudents, not on the adapter's filtered results, so
        // a search with no matches still shows the list view.
        if (displayedStudents.isEmpty()) {
            studentListView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            studentListView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
        }
    }

}
