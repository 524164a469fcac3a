/*
 * Shows a paged list of syllabus subjects, filtered by standard, division, faculty and subject,
 * and lets permitted users add, edit or delete subjects. Setup loads filters in a chain: standards
 * first for admin and staff, whose callback starts the page load and then faculties or subjects,
 * and faculties always hand on to subjects. Every list request goes through loadPage, which turns
 * spinner positions into a JSON body (position 0 is a placeholder and means no filter). The
 * request then shares pageNumber with pageCallback, which grows the list and advances the page.
 * The spinner adapters wrap field lists that are edited in place and then re-set.
 */
package com.brirotro.edu.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.SyllabusPlannerContentListActivity;
import com.brirotro.edu.activity.SyllabusPlannerTopicListActivity;
import com.brirotro.edu.adapter.SyllabusSubjectAdapter;
import com.brirotro.edu.beans.SyllabusSubject;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyllabusPlannerSubjectListListFragment extends BaseFragment {
    /**
     * Backs subjectSpinnerAdapter. Index 0 is always the "Select Subject" placeholder with id
     * "-1", and clearSubjectItems trims the list back to that single entry, so a selected position
     * of 0 reads as no subject filter.
     */
    ArrayList<HashMap<String, String>> subjectItems = new ArrayList<>();
    /**
     * Backs facultySpinnerAdapter with the same layout: a "Select Faculty" placeholder with id
     * "-1" at index 0, followed by the staff entries returned by the faculty request.
     */
    ArrayList<HashMap<String, String>> facultyItems = new ArrayList<>();
    /**
     * Scratch reference reused each time a spinner map entry is built. It only holds the most
     * recently created map, not the user's choice; selections are always read back from the
     * spinners.
     */
    HashMap<String, String> selectedItem;
    SimpleAdapter facultySpinnerAdapter, subjectSpinnerAdapter;
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private SyllabusSubjectAdapter listAdapter;
    private View currentSelectionContainer;
    private View filterContainer;
    private View filterContent;
    private View filterTouchView;
    private TextView classTextView, subjectTextView, facultyTextView;
    private ImageView outsideClassIcon, outsideFacultyIcon, outsideSubjectIcon;
    private ImageView resetClassIcon, resetFacultyIcon, resetSubjectIcon;
    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;
    private CustomSpinner facultySpinner, subjectSpinner;
    private AppCompatButton searchButton;
    private ProgressBar paginationProgress;
    private ArrayAdapter<String> standardAdapter;
    private ArrayAdapter<String> divisionAdapter;
    /**
     * Back the filter spinners' ArrayAdapters. Index 0 is the label read from the "standard" or
     * "division" preference, and the server values follow it, so position 0 means no class filter.
     */
    private ArrayList<String> standards;
    private ArrayList<String> divisions;
    /**
     * Lists for the add/edit dialog, rebuilt on every dialog opening. In add mode dialogStandards
     * copies standards, placeholder included; in edit mode both hold only the edited subject's own
     * values.
     */
    private ArrayList<String> dialogStandards;
    private ArrayList<String> dialogDivisions;
    /**
     * Holds the most recent circular reveal, whether opening or closing the filter panel; a new
     * one replaces it on each call.
     */
    Animator revealAnimator;
    /**
     * The same list instance is handed to listAdapter, so every add, clear or remove here has to
     * be followed by the matching notify call for the rows to stay in step.
     */
    private ArrayList<SyllabusSubject> subjects = new ArrayList<>();
    /**
     * Subject id taken from the "id" argument, 0 meaning none. The first non-empty page response
     * marks and scrolls to the matching row, then resets this to 0 so later pages don't repeat it.
     */
    private int pendingHighlightId = 0;
    /**
     * Taken from the "userID" argument and sent as user_id in place of class filters when the
     * session is a parent or student.
     */
    private String userId;
    private String facultyPlaceholder = "Select Faculty";
    private String subjectPlaceholder = "Select Subject";
    /**
     * Created once in onCreateView and reused for every page request, so first-page and scroll
     * loads share one response handler.
     */
    private ApiCallback<ResponseBody> pageCallback;
    private ApiCallback<ResponseBody> standardCallback;
    private ApiCallback<ResponseBody> divisionCallback;
    /**
     * The list request most recently enqueued. A reset load cancels it first, and
     * pageCallback.onFailure ignores cancelled calls.
     */
    private Call<ResponseBody> pageCall;
    /**
     * Page number sent with the next list request. It is reset to 1 by loadPage(true) and
     * increased by pageCallback only when a page returns rows; a value of 1 also makes the
     * callback clear the list.
     */
    private int pageNumber = 1;
    /**
     * Overwritten from the "shouldOpenTopic" field of every ok page response; it picks which
     * activity a tapped subject opens.
     */
    private boolean shouldOpenTopic = true;

    /**
     * Only read when building the adapter's final argument; nothing in this class assigns it after
     * initialization.
     */
    private Boolean readOnly = false;

    /**
     * Request code 1 comes from the subject tap's startActivityForResult. An OK result reloads
     * from page 1, so changes made on the next screen show up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadPage(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_syllabusplanner_subject_list, menu);
    }

    /**
     * Wires all views and network callbacks before any request starts, because the requests fired
     * at the end depend on the spinner adapters and callbacks built above them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle saved) {
        View view = inflater.inflate(R.layout.fragment_syllabus_planner_subject_list, container, false);

        ApiClient.getInstance().createService();

        setHasOptionsMenu(true);
        loadAd(view.findViewById(R.id.adView), 75);

        emptyTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Scroll-driven loads pass false, so they keep the stored pageNumber and append. The page
        // argument from the listener is not used; the fragment's own counter decides which page is
        // requested.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!CommonUtils.isNetworkAvailable(getActivity()))
                    return;
                loadPage(false);
            }
        });

        // A missing "id" argument and an id of 0 are treated alike: no row is highlighted.
        if (getArguments() != null && getArguments().getInt("id") != 0) {
            pendingHighlightId = getArguments().getInt("id");
        }

        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("userID"))) {
            userId = getArguments().getString("userID");
        }

        // Parent and student lists are requested by user_id, so a missing userId only raises a
        // toast and setup carries on without it.
        if ((userSession.isParent() || userSession.isStudent()) && TextUtils.isEmpty(userId)) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }

        // The adapter receives the subjects list itself, and the two click callbacks below cover a
        // row tap and a tap on a row's menu view.
        listAdapter = new SyllabusSubjectAdapter(subjects, new SyllabusSubjectAdapter.SubjectClickListener() {
            @Override
            public void onSubjectClick(SyllabusSubject subject, int position) {
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    CommonUtils.showNoInternetToast(getActivity());
                    return;
                }
                Intent i;
                // The target depends on shouldOpenTopic from the latest page response, and each
                // target is given the opposite list flag as an extra.
                if (shouldOpenTopic) {
                    i = new Intent(getActivity(), SyllabusPlannerTopicListActivity.class);
                    i.putExtra("showContentList", true);
                } else {
                    i = new Intent(getActivity(), SyllabusPlannerContentListActivity.class);
                    i.putExtra("showTopicList", true);
                }

                // The subject travels as Gson JSON. Request code 1 ties the result back to
                // onActivityResult, which reloads on RESULT_OK.
                i.putExtra("syllabusPlannerSubjectBean", new Gson().toJson(subject));
                startActivityForResult(i, 1);
            }

            @Override
            public void onSubjectViewClick(final SyllabusSubject subject, final int position, View view) {
                // The popup appears only for users who are neither parent nor student and have a
                // non-zero canEdit or canDelete. Each menu item is then hidden on its own when its
                // flag is 0.
                if (!userSession.isParent() && !userSession.isStudent()
                        && getLoggedUser() != null && (getLoggedUser().syllabus.canEdit != 0 || getLoggedUser().syllabus.canDelete != 0)) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    popup.getMenuInflater().inflate(R.menu.popup_menu_syllabusplanner_topic, popup.getMenu());

                    if (getLoggedUser().syllabus.canEdit == 0) {
                        popup.getMenu().findItem(R.id.edit).setVisible(false);
                    }

                    if (getLoggedUser().syllabus.canDelete == 0) {
                        popup.getMenu().findItem(R.id.delete).setVisible(false);
                    }

                    // The listener is attached right after show(); the user cannot click an item
                    // before this synchronous call returns.
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Delete Subject?")
                                            .setMessage("Are you sure you want to delete this Subject? \n" + subject.subjectName)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                                                        CommonUtils.showNoInternetToast(getActivity());
                                                        return;
                                                    }
                                                    final RequestBody requestBody;
                                                    try {
                                                        final JSONObject jsonObj = new JSONObject();
                                                        // The body looks like
                                                        // {"action":"delete_subject","syllabus_subject_id":42}
                                                        // for a subject whose subjectId is 42, and it is
                                                        // posted to the same postSyllabus endpoint that add
                                                        // and edit use.
                                                        jsonObj.put("action", "delete_subject");
                                                        jsonObj.put("syllabus_subject_id", subject.subjectId);
                                                        requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                        e.printStackTrace();
                                                        return;
                                                    }

                                                    progressDialog.show();
                                                    ApiClient.getInstance().getService().postSyllabus(userSession.token, requestBody)
                                                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                                @Override
                                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                                    try {
                                                                        if (progressDialog.isShowing()) {
                                                                            progressDialog.dismiss();
                                                                        }

                                                                        // The server's "messages" text is toasted whatever
                                                                        // the status. Only an "ok" status, compared without
                                                                        // case, changes the list.
                                                                        final JSONObject content = new JSONObject(response.body().string());
                                                                        Toast.makeText(getActivity(), content.getString("messages"), Toast.LENGTH_SHORT).show();
                                                                        if (content.getString("status").equalsIgnoreCase("ok")) {
                                                                            // The row is dropped locally and then the whole list
                                                                            // is reloaded from page 1, so the final contents
                                                                            // come from the server.
                                                                            listAdapter.notifyItemRemoved(position);
                                                                            subjects.remove(subject);
                                                                            loadPage(true);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                        if (getActivity() != null) {
                                                                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(Call<ResponseBody> call, Throwable
                                                                        error) {
                                                                    super.onFailure(call, error);
                                                                    // When the base callback reports a retry in
                                                                    // progress, the progress dialog is left up for the
                                                                    // retried call to close.
                                                                    if (isRetrying()) return;
                                                                    if (progressDialog.isShowing()) {
                                                                        progressDialog.dismiss();
                                                                    }
                                                                }
                                                            });
                                                }
                                            })
                                            .setNegativeButton("No", null)
                                            .show();
                                    break;
                                case R.id.edit:
                                    showSubjectDialog(subject, position);
                                    break;
                            }
                            return false;
                        }
                    });
                }
            }
        }, userSession.isParent() || userSession.isStudent() || readOnly || getLoggedUser() == null
                || (getLoggedUser().syllabus.canEdit == 0 && getLoggedUser().syllabus.canDelete == 0));
        recyclerView.setAdapter(listAdapter);
        filterTouchView = view.findViewById(R.id.filterOutsideDummyTouchView);
        // An ACTION_DOWN on the transparent view behind the filter panel closes the panel and
        // consumes the touch; other actions fall through.
        filterTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilterPanel();
                    return true;
                }
                return false;
            }
        });
        filterContent = view.findViewById(R.id.filterContainerContent);
        filterContainer = view.findViewById(R.id.filterContainer);
        currentSelectionContainer = view.findViewById(R.id.currentSelectionContainer);
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterPanel();
            }
        });
        standardSpinner = (CustomSpinner) view.findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) view.findViewById(R.id.divisionSpinner);
        resetClassIcon = (ImageView) view.findViewById(R.id.ivResetClasses);
        resetFacultyIcon = (ImageView) view.findViewById(R.id.ivResetFaculty);
        resetSubjectIcon = (ImageView) view.findViewById(R.id.ivResetSubject);
        resetClassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetClassFilter();
            }
        });
        resetFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFacultyFilter();
            }
        });
        resetSubjectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSubjectFilter();
            }
        });
        facultySpinner = (CustomSpinner) view.findViewById(R.id.facultySpinner);
        subjectSpinner = (CustomSpinner) view.findViewById(R.id.subjectSpinner);
        // Admins keep every spinner. Parents and students lose the class spinners, since their
        // list is keyed by user_id, and staff lose the faculty spinner.
        if (!userSession.isAdmin()) {
            if (userSession.isParent() || userSession.isStudent()) {
                standardSpinner.setVisibility(View.GONE);
                divisionSpinner.setVisibility(View.GONE);
                resetClassIcon.setVisibility(View.GONE);
            }

            if (userSession.isStaff()) {
                facultySpinner.setVisibility(View.GONE);
                resetFacultyIcon.setVisibility(View.GONE);
            }
        }
        searchButton = (AppCompatButton) view.findViewById(R.id.btnSearch);
        // Search reloads from page 1 with whatever the four spinners currently show.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage(true);
            }
        });
        emptyTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        paginationProgress = (ProgressBar) view.findViewById(R.id.paginationLoading);
        classTextView = (TextView) view.findViewById(R.id.tvClasses);
        facultyTextView = (TextView) view.findViewById(R.id.tvFaculty);
        subjectTextView = (TextView) view.findViewById(R.id.tvSubject);
        filterTouchView = view.findViewById(R.id.filterOutsideDummyTouchView);
        filterTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilterPanel();
                    return true;
                }
                return false;
            }
        });
        filterContent = view.findViewById(R.id.filterContainerContent);
        filterContainer = view.findViewById(R.id.filterContainer);
        currentSelectionContainer = view.findViewById(R.id.currentSelectionContainer);
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterPanel();
            }
        });
        outsideClassIcon = (ImageView) view.findViewById(R.id.ivOutsideClass);
        outsideFacultyIcon = (ImageView) view.findViewById(R.id.ivOutsideFaculty);
        outsideSubjectIcon = (ImageView) view.findViewById(R.id.ivOutsideSubject);
        // Each chip's clear icon resets that filter, hides its label and itself, and reloads page
        // 1. updateFilterLabels then recomputes the whole chip row from the spinners.
        outsideClassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetClassFilter();
                classTextView.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadPage(true);
            }
        });
        outsideFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFacultyFilter();
                facultyTextView.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadPage(true);
            }
        });
        outsideSubjectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSubjectFilter();
                subjectTextView.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                loadPage(true);
            }
        });
        // Handles every list response, first page and appended pages alike. The pageNumber read
        // here is the value at response time, which matches the request because the counter only
        // advances in this callback.
        pageCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The response can arrive after the fragment is detached, so nothing touches views
                // in that case.
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                paginationProgress.setVisibility(View.GONE);
                try {
                    // The list is cleared before parsing, so on page 1 a parse failure or non-ok
                    // status leaves an empty list with the message shown in the empty view.
                    if (pageNumber == 1) {
                        subjects.clear();
                    }

                    // Runs on every response, so the chips always match the filters that produced
                    // the rows and the panel closes after a search.
                    updateFilterLabels();
                    hideFilterPanel();

                    final String body = response.body().string();
                    final JSONObject content = new JSONObject(body);
                    if (content.getString("status").equalsIgnoreCase("ok")) {
                        // getBoolean throws if the key is absent, which sends the whole response
                        // to the parsing-error branch.
                        shouldOpenTopic = content.getBoolean("shouldOpenTopic");
                        final List<SyllabusSubject> result = new Gson().fromJson(content.getString("data"),
                                new TypeToken<List<SyllabusSubject>>() {
                                }.getType());

                        // Page 1 redraws everything. For later pages only the new range is
                        // announced: with 20 rows held and 10 returned,
                        // notifyItemRangeInserted(20, 10) is called.
                        if (pageNumber == 1) {
                            subjects.addAll(result);
                            listAdapter.notifyDataSetChanged();
                        } else {
                            int curSize = subjects.size();
                            subjects.addAll(result);
                            int newSize = subjects.size();
                            listAdapter.notifyItemRangeInserted(curSize, newSize - curSize);
                        }

                        // An empty page leaves pageNumber unchanged, so a later scroll asks for
                        // the same page again.
                        if (!result.isEmpty()) {
                            pageNumber++;

                            // Only the first matching row is marked selected and scrolled to. The
                            // id is cleared once a non-empty page has been searched, found or not.
                            if (pendingHighlightId != 0) {
                                for (int i = 0; i < subjects.size(); i++) {
                                    if (subjects.get(i).subjectId == pendingHighlightId) {
                                        subjects.get(i).selected = true;
                                        recyclerView.smoothScrollToPosition(i);
                                        listAdapter.notifyItemChanged(i);
                                        break;
                                    }
                                }

                                pendingHighlightId = 0;
                            }
                        }

                        updateEmptyState();

                    } else {
                        showMessage(content.getString("messages"));
                    }
                } catch (Exception e) {
                    // Leaves quietly when the activity is gone and the fragment is detached;
                    // otherwise the error is logged and shown.
                    if (getActivity() == null && !isAdded()) {
                        return;
                    }

                    e.printStackTrace();
                    showMessage(getString(R.string.toast_parsing_error));
                }
            }

            // Cancelled calls come from loadPage(true) replacing an earlier request, so they
            // return before the base handling and show no error.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                if (call.isCanceled()) {
                    return;
                }
                super.onFailure(call, error);
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessage(getString(R.string.server_error));
            }
        };

        // The list is still empty here, so the empty view shows until a page arrives.
        updateEmptyState();

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.add_work);

        // Adding needs canAdd to equal 1 exactly; for anyone else the button is hidden and gets no
        // listener.
        if (userSession.isParent() || userSession.isStudent() || getLoggedUser() == null || getLoggedUser().syllabus.canAdd != 1) {
            fab.setVisibility(View.GONE);
        } else {
            CommonUtils.attachScrollListener(recyclerView, fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A null subject opens the dialog in add mode, and the position argument is
                    // unused in that mode.
                    showSubjectDialog(null, 0);

                }
            });
        }
        // Created before the listeners and callbacks that fill them. The placeholders and adapters
        // are attached further down, before any request is sent.
        standards = new ArrayList<>();
        divisions = new ArrayList<>();

        // Position 0 (the placeholder) resets the divisions to just their placeholder. Any other
        // standard starts an async division fetch, and setAdapter re-binds the spinner at once,
        // before the fetch returns.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    divisions.clear();
                    divisions.add(getStringPref("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                } else {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    divisionSpinner.setAdapter(divisionAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fills the standards after the placeholder, or leaves only the placeholder and disables
        // the spinner when the server sends an empty JSON array. Whatever the parse result, it
        // then starts the first page load and the faculty or subject chain.
        standardCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final String string = response.body().string();
                    final JSONArray content = new JSONArray(string);

                    if (content.toString().equalsIgnoreCase("[]")) {
                        standards.clear();
                        CommonUtils.showMessage(getActivity(), getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        showMessage(getStringPref("standard") + "s not available");
                        standards.add(getStringPref("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standards.clear();
                        standards.add(getStringPref("standard"));
                        for (int i = 0; i < content.length(); i++) {
                            standards.add(content.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                loadPage(true);

                // Staff skip faculties because their faculty spinner is hidden; loadFaculties
                // would otherwise end in loadSubjects anyway.
                if (!userSession.isStaff()) {
                    loadFaculties();
                } else {
                    loadSubjects();
                }
            }

            // On a final failure the page load and the faculty or subject chain still run, with no
            // standards loaded.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                super.onFailure(call, error);
                if (isRetrying()) return;
                if (getActivity() == null) {
                    return;
                }

                showMessage(getActivity().getResources().getString(R.string.server_error));

                if (!userSession.isStaff()) {
                    loadFaculties();
                } else {
                    loadSubjects();
                }
                loadPage(true);
            }
        };

        // Position 0 with only the placeholder present means no divisions are loaded yet, for
        // example right after the standard was reset, so there is nothing to narrow faculties by.
        // Any other selection reloads faculties, which in turn reload subjects.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 && divisions.size() == 1) {
                    return;
                }
                loadFaculties();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Mirrors standardCallback for divisions, but it dismisses the dialog itself and starts no
        // further requests; the division listener drives what follows.
        divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    final String string = response.body().string();
                    final JSONArray content = new JSONArray(string);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // An empty array leaves only the placeholder and disables the spinner, so the
                    // division filter stays at position 0.
                    if (content.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        showMessage(getStringPref("division") + " not available for this " + getStringPref("standard"));
                        divisions.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisions.clear();
                        divisions.add(getStringPref("division"));
                        for (int i = 0; i < content.length(); i++) {
                            divisions.add(content.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                super.onFailure(call, error);
                if (isRetrying()) return;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }
                showMessage(getActivity().getResources().getString(R.string.server_error));
            }
        };

        // Both lists are still empty at this point, so each gets its preference placeholder at
        // index 0 before its adapter is built.
        if (standards.isEmpty()) standards.add(getStringPref("standard"));
        if (divisions.isEmpty()) divisions.add(getStringPref("division"));

        // Placeholders with id "-1" go in at index 0. clearFacultyItems and clearSubjectItems rely
        // on them, since they keep index 0 and drop the rest.
        selectedItem = new HashMap<>();
        selectedItem.put("id", "-1");
        selectedItem.put("name", facultyPlaceholder);
        facultyItems.add(selectedItem);

        selectedItem = new HashMap<>();
        selectedItem.put("id", "-1");
        selectedItem.put("name", subjectPlaceholder);
        subjectItems.add(selectedItem);
        // The adapters wrap the field lists themselves. Callbacks change those lists and call
        // setAdapter again, so the spinners pick up the new contents.
        standardAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_dropdown_item,
                standards);
        standardSpinner.setAdapter(standardAdapter);

        divisionAdapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_dropdown_item,
                divisions);
        divisionSpinner.setAdapter(divisionAdapter);
        facultySpinnerAdapter = new SimpleAdapter(
                getActivity(),
                facultyItems,
                R.layout.spinner_dropdown_item, new String[]{"name"},
                new int[]{R.id.text});
        facultySpinner.setAdapter(facultySpinnerAdapter);

        subjectSpinnerAdapter = new SimpleAdapter(
                getActivity(),
                subjectItems,
                R.layout.spinner_dropdown_item, new String[]{"name"},
                new int[]{R.id.text});
        subjectSpinner.setAdapter(subjectSpinnerAdapter);
        // Both the panel and the chip row start hidden; updateFilterLabels shows the chip row once
        // a filter is active.
        filterContainer.setVisibility(View.GONE);
        currentSelectionContainer.setVisibility(View.GONE);

        // Online, the empty view text is set first, since the list is empty. Admin and staff start
        // with standards, whose callback loads the page; others load faculties and the page
        // directly.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.no_record));
            if (userSession.isAdmin() || userSession.isStaff()) {
                loadStandards();
            } else {
                loadFaculties();
                loadPage(true);
            }
        } else {
            // Offline, no request is sent; the empty view just gets the no-connection image.
            emptyTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        }

        return view;
    }

    /**
     * The filter menu item toggles the panel based on its current visibility; other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuFilter) {
            if (filterContainer.getVisibility() == View.VISIBLE) {
                hideFilterPanel();
            } else {
                showFilterPanel();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parents see the student's name in the title when the "studentName" argument is set. This
     * path reads getArguments() without a null check.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (userSession.isParent()) {
            if (!TextUtils.isEmpty(getArguments().getString("studentName"))) {

                ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title) + " - " + getArguments().getString("studentName"));
            } else {
                ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title));
            }
        } else {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title));
        }
    }

    /**
     * The dialog shown here is dismissed by divisionCallback on a response or a final failure.
     */
    private void loadDivisions(String standard) {
        progressDialog.show();
        ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, standard)
                .enqueue(divisionCallback);
    }

    /**
     * With no rows, the message replaces the list in the empty view. Once rows exist, the list
     * stays and the message is only a toast.
     */
    private void showMessage(String message) {
        if (getActivity() == null) {
            return;
        }

        if (subjects.isEmpty()) {
            emptyTextView.setText(message);
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Results go to standardCallback, which continues the setup chain.
     */
    private void loadStandards() {
        progressDialog.show();
        ApiClient.getInstance().getService().fetchStandards(userSession.token)
                .enqueue(standardCallback);
    }

    /**
     * The old faculty choice and entries are cleared before the network check, so an offline call
     * still leaves the spinner showing just the placeholder.
     */
    private void loadFaculties() {
        resetFacultyFilter();

        clearFacultyItems();

        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        final RequestBody requestBody;
        try {
            final JSONObject jsonObj = new JSONObject();
            // Admin and staff send the chosen class, with "" for placeholders. Parents and
            // students send empty class fields plus user_id, and any other role sends only the
            // empty class fields.
            if (userSession.isAdmin() || userSession.isStaff()) {
                jsonObj.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                jsonObj.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                jsonObj.put("standard", "");
                jsonObj.put("division", "");

                if (userSession.isParent() || userSession.isStudent())
                    jsonObj.put("user_id", userId);
            }

            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        progressDialog.show();
        ApiClient.getInstance().getService().fetchSyllabusFacultyList(userSession.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            final JSONObject content = new JSONObject(response.body().string());
                            if (content.getString("status").equalsIgnoreCase("ok")) {
                                final JSONArray results = content.getJSONArray("data");
                                for (int i = 0; i < results.length(); i++) {
                                    final JSONObject object = results.getJSONObject(i);
                                    selectedItem = new HashMap<>();
                                    selectedItem.put("id", object.getString("staff_id"));
                                    selectedItem.put("name", object.getString("staff_name"));
                                    facultyItems.add(selectedItem);
                                }
                                facultySpinner.setAdapter(facultySpinnerAdapter);
                                if (results.length() == 0) {
                                    Toast.makeText(getActivity(), "Faculties are not available for this " + getStringPref("standard") + " & " + getStringPref("division"), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(getActivity(), content.getString("messages"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (getActivity() != null && isAdded()) {
                                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The subject list is loaded after every faculty response, including
                        // non-ok and unparsable ones, so the chain always reaches subjects.
                        loadSubjects();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                        super.onFailure(call, error);
                        if (getActivity() == null && !isAdded()) {
                            return;
                        }
                        // loadSubjects runs after a final failure too, but not while the base
                        // callback is retrying.
                        if (isRetrying()) return;
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        loadSubjects();
                    }
                });
    }


    /**
     * Reached from the end of the faculty chain while its progress dialog may still be up, so it
     * only shows the dialog when hidden and dismisses it on each early exit.
     */
    private void loadSubjects() {
        resetSubjectFilter();
        clearSubjectItems();

        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        final RequestBody requestBody;
        try {
            final JSONObject jsonObj = new JSONObject();
            // The request body is built the same way as in loadFaculties, so subjects are narrowed
            // by the same class selection.
            if (userSession.isAdmin() || userSession.isStaff()) {
                jsonObj.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                jsonObj.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                jsonObj.put("standard", "");
                jsonObj.put("division", "");

                if (userSession.isParent() || userSession.isStudent())
                    jsonObj.put("user_id", userId);
            }

            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        ApiClient.getInstance().getService().fetchSyllabusSubjects(userSession.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            final JSONObject content = new JSONObject(response.body().string());
                            if (content.getString("status").equalsIgnoreCase("ok")) {
                                final JSONArray results = content.getJSONArray("data");
                                // Trims the list back to the placeholder again just before
                                // appending, so only this response's subjects follow it.
                                clearSubjectItems();
                                for (int i = 0; i < results.length(); i++) {
                                    final JSONObject object = results.getJSONObject(i);
                                    selectedItem = new HashMap<>();
                                    selectedItem.put("id", object.getString("subject_id"));
                                    selectedItem.put("name", object.getString("subject_name"));
                                    subjectItems.add(selectedItem);
                                }
                                subjectSpinner.setAdapter(subjectSpinnerAdapter);
                            } else
                                Toast.makeText(getActivity(), content.getString("messages"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                        super.onFailure(call, error);
                        if (getActivity() == null) {
                            return;
                        }

                        if (isRetrying()) return;

                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Toggles between the list and the empty view by row count alone, leaving the empty view's
     * text untouched.
     */
    private void updateEmptyState() {
        if (getActivity() == null) {
            return;
        }
        if (subjects.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks the reveal radius from max(width, height) of the panel content to 0 over 300 ms, and
     * hides the container only when the animation ends. Before Lollipop the container is hidden at
     * once.
     */
    private void hideFilterPanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int diag = Math.max(filterContent.getWidth(), filterContent.getHeight());

            int cx = filterContent.getLeft() + filterContent.getRight();
            int cy = filterContent.getTop();
            revealAnimator = ViewAnimationUtils.createCircularReveal(
                    filterContent,
                    cx,
                    cy,
                    diag,
                    0);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    filterContainer.setVisibility(View.GONE);
                }
            });
            revealAnimator.start();
        } else {
            filterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each class spinner is moved back to the placeholder only when it is elsewhere. A change of
     * standard reaches the standard listener, which resets the division list.
     */
    private void resetClassFilter() {
        if (standardSpinner.getSelectedItemPosition() != 0) {
            standardSpinner.setSelection(0);
        }

        if (divisionSpinner.getSelectedItemPosition() != 0) {
            divisionSpinner.setSelection(0);
        }
    }

    /**
     * Only the selection changes; the faculty entries stay until clearFacultyItems runs.
     */
    private void resetFacultyFilter() {
        facultySpinner.setSelection(0);
    }

    /**
     * Removes from index 1 until only the placeholder is left; with four entries, three removals
     * happen. setAdapter then refreshes the spinner.
     */
    private void clearFacultyItems() {
        while (facultyItems.size() > 1)
            facultyItems.remove(1);
        facultySpinner.setAdapter(facultySpinnerAdapter);
    }


    private void resetSubjectFilter() {
        subjectSpinner.setSelection(0);
    }

    /**
     * Same trimming as clearFacultyItems, applied to the subject list and spinner.
     */
    private void clearSubjectItems() {
        while (subjectItems.size() > 1)
            subjectItems.remove(1);
        subjectSpinner.setAdapter(subjectSpinnerAdapter);
    }

    /**
     * Returns early if already visible. Otherwise the container is shown before the reveal starts,
     * because the circle grows from radius 0 to max(width, height) on a visible view.
     */
    private void showFilterPanel() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        filterContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = filterContent.getLeft() + filterContent.getRight();
            int cy = filterContent.getTop();
            int diag = Math.max(filterContent.getWidth(), filterContent.getHeight());

            revealAnimator = ViewAnimationUtils.createCircularReveal(
                    filterContent,
                    cx,
                    cy,
                    0,
                    diag);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.start();
        }
    }

    /**
     * Rebuilds the chip row from the spinner positions. For example, standard "5" with the
     * division placeholder gives "Class: 5-ALL". The class chip is shown only to admin and staff,
     * and the chip row hides once all three chips are gone.
     */
    private void updateFilterLabels() {
        if (userSession.isAdmin() || userSession.isStaff()) {
            if (standardSpinner.getSelectedItemPosition() == 0 && divisionSpinner.getSelectedItemPosition() == 0) {
                classTextView.setVisibility(View.GONE);
                outsideClassIcon.setVisibility(View.GONE);
            } else {
                if (divisionSpinner.getSelectedItemPosition() == 0)
                    classTextView.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-ALL");
                else
                    classTextView.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());

                classTextView.setVisibility(View.VISIBLE);
                outsideClassIcon.setVisibility(View.VISIBLE);
            }
        } else {
            classTextView.setVisibility(View.GONE);
            outsideClassIcon.setVisibility(View.GONE);
        }

        if (facultySpinner.getSelectedItemPosition() == 0) {
            facultyTextView.setVisibility(View.GONE);
            outsideFacultyIcon.setVisibility(View.GONE);
        } else {
            facultyTextView.setVisibility(View.VISIBLE);
            outsideFacultyIcon.setVisibility(View.VISIBLE);
            // The spinner item is one of the faculty maps, so the chip shows its "name" value.
            facultyTextView.setText("Faculty: " + (String) ((HashMap) facultySpinner.getSelectedItem()).get("name"));
        }

        if (subjectSpinner.getSelectedItemPosition() == 0) {
            subjectTextView.setVisibility(View.GONE);
            outsideSubjectIcon.setVisibility(View.GONE);
        } else {
            subjectTextView.setVisibility(View.VISIBLE);
            outsideSubjectIcon.setVisibility(View.VISIBLE);
            subjectTextView.setText("Subject: " + (String) ((HashMap) subjectSpinner.getSelectedItem()).get("name"));
        }

        if (classTextView.getVisibility() == View.GONE &&
                facultyTextView.getVisibility() == View.GONE &&
                subjectTextView.getVisibility() == View.GONE) {
            currentSelectionContainer.setVisibility(View.GONE);
        } else {
            currentSelectionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null subject means add; otherwise the dialog edits that subject in place. The local
     * spinner variables named standardSpinner and divisionSpinner shadow the filter fields of the
     * same name within this method.
     */
    private void showSubjectDialog(final SyllabusSubject subject, final int position) {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        // The dismiss listener hides the keyboard and sets the window's soft input mode, so the
        // keyboard does not return after the dialog closes.
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_syllabusplanner_add_subject, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideKeyboard();
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        dialog.show();

        TextView titleTV = (TextView) view.findViewById(R.id.tv_dialog_title);
        titleTV.setText(subject == null ? "Add New Subject" : "Update Subject");

        final CustomSpinner standardSpinner = (CustomSpinner) view.findViewById(R.id.standardSpinner);
        final CustomSpinner divisionSpinner = (CustomSpinner) view.findViewById(R.id.divisionSpinner);
        final CustomSpinner spinnerSubject = (CustomSpinner) view.findViewById(R.id.spinnerSubject);
        final CustomSpinner spinnerTeacher = (CustomSpinner) view.findViewById(R.id.spinnerTeacher);
        final EditText lectureCount = (EditText) view.findViewById(R.id.etLectureCount);
        dialogStandards = new ArrayList<>();
        dialogStandards.addAll(standards);
        dialogDivisions = new ArrayList<>();
        // In edit mode the class is fixed: each list holds only the subject's value at position 0,
        // and both spinners are disabled. That is why the add button skips the position-0 class
        // checks when subject is set.
        if (subject != null) {
            dialogStandards.clear();
            dialogDivisions.clear();
            dialogStandards.add(subject.standard);
            dialogDivisions.add(subject.division);
            standardSpinner.setEnabled(false);
            divisionSpinner.setEnabled(false);

            lectureCount.setText(String.valueOf(subject.totalLecture));
        }

        standardSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_item, dialogStandards));
        final ArrayAdapter divisionsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_dropdown_item, dialogDivisions);
        divisionSpinner.setAdapter(divisionsAdapter);


        // Both lists start with a placeholder whose id is "-1", so position 0 means nothing chosen
        // and a match at server index i lands at spinner position i + 1.
        final ArrayList subjectItems = new ArrayList();
        final ArrayList teacherItems = new ArrayList();
        selectedItem = new HashMap<>();
        selectedItem.put("id", "-1");
        selectedItem.put("name", "Select Subject");
        subjectItems.add(selectedItem);

        selectedItem = new HashMap<>();
        selectedItem.put("id", "-1");
        selectedItem.put("name", "Select Teacher");
        teacherItems.add(selectedItem);

        final SimpleAdapter subjectAdapter = new SimpleAdapter(getActivity(), subjectItems,
                R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
        final SimpleAdapter teacherAdapter = new SimpleAdapter(getActivity(), teacherItems,
                R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});

        spinnerSubject.setAdapter(subjectAdapter);
        spinnerTeacher.setAdapter(teacherAdapter);

        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Edit mode keeps its single fixed standard, so selection events there change
                // nothing.
                if (subject != null) return;

                // Divisions are reset to the placeholder before any fetch, so picking a new
                // standard never leaves the previous standard's divisions in place.
                dialogDivisions.clear();
                dialogDivisions.add(getStringPref("division"));
                divisionSpinner.setAdapter(divisionsAdapter);

                if (position == 0)
                    return;

                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    CommonUtils.showNoInternetToast(getActivity());
                    return;
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
                ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, standardSpinner.getSelectedItem().toString())
                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    final String string = response.body().string();
                                    final JSONArray content = new JSONArray(string);
                                    if (progressDialog.isShowing()) progressDialog.dismiss();
                                    // An empty array disables the division spinner and leaves just
                                    // the placeholder. Otherwise the divisions are appended after
                                    // it.
                                    if (content.toString().equalsIgnoreCase("[]")) {
                                        Toast.makeText(getActivity(), getStringPref("division") + " not available for this " + getStringPref("standard"), Toast.LENGTH_SHORT).show();
                                        divisionSpinner.setEnabled(false);
                                    } else {
                                        divisionSpinner.setEnabled(true);
                                        for (int i = 0; i < content.length(); i++) {
                                            dialogDivisions.add(content.get(i).toString());
                                        }

                                        divisionSpinner.setAdapter(divisionsAdapter);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable error) {
                                super.onFailure(call, error);
                                if (isRetrying()) return;
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The teacher list is reset on every division change, so teachers from an earlier
                // class never remain.
                teacherItems.clear();
                selectedItem = new HashMap<>();
                selectedItem.put("id", "-1");
                selectedItem.put("name", "Select Teacher");
                teacherItems.add(selectedItem);
                spinnerTeacher.setAdapter(teacherAdapter);

                // In add mode position 0 is the placeholder and stops here. In edit mode position
                // 0 is the subject's real division, so teachers are still fetched.
                if (position == 0 && (subject == null))
                    return;

                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    CommonUtils.showNoInternetToast(getActivity());
                    return;
                }

                final RequestBody requestBody;
                try {
                    final JSONObject jsonObj = new JSONObject();
                    // Teachers are looked up for the logged user and the chosen standard and
                    // division.
                    jsonObj.put("user_id", userSession.userId);
                    jsonObj.put("standard", standardSpinner.getSelectedItem().toString());
                    jsonObj.put("division", divisionSpinner.getSelectedItem().toString());
                    requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
                ApiClient.getInstance().getService().querySyllabusFacultyList(userSession.token, requestBody)
                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    final JSONObject content = new JSONObject(response.body().string());
                                    if (content.getString("status").equalsIgnoreCase("ok")) {
                                        // In edit mode the teacher whose name equals
                                        // subject.staffName is preselected; a match at server
                                        // index 2 selects position 3, and no match leaves the
                                        // placeholder.
                                        int selectedPos = 0;
                                        final JSONArray results = content.getJSONArray("data");
                                        for (int i = 0; i < results.length(); i++) {
                                            final JSONObject object = results.getJSONObject(i);
                                            selectedItem = new HashMap<>();
                                            selectedItem.put("id", object.getString("staff_id"));
                                            selectedItem.put("name", object.getString("staff_name"));
                                            if (subject != null) {
                                                if (object.getString("staff_name").equals(subject.staffName)) {
                                                    selectedPos = i + 1;
                                                }
                                            }
                                            teacherItems.add(selectedItem);
                                        }
                                        spinnerTeacher.setAdapter(teacherAdapter);
                                        spinnerTeacher.setSelection(selectedPos);
                                    } else
                                        Toast.makeText(getActivity(), content.getString("messages"), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable error) {
                                super.onFailure(call, error);
                                if (isRetrying()) return;
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // In edit mode the single fixed division is selected, so the division listener can load
        // teachers for the subject's class.
        if (subject != null) {
            divisionSpinner.setSelection(0);
        }
        // The subject catalogue needs only user_id, so it loads once per dialog no matter which
        // class is chosen.
        final RequestBody requestBody;
        try {
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("user_id", userSession.userId);
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
        ApiClient.getInstance().getService().querySyllabusSubjects(userSession.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            final JSONObject content = new JSONObject(response.body().string());
                            if (content.getString("status").equalsIgnoreCase("ok")) {
                                // Each ok response sends the "on_app_foreground" local broadcast
                                // with dashboard_item 33.
                                LocalBroadcastManager.getInstance(getActivity())
                                        .sendBroadcast(new Intent("on_app_foreground")
                                                .putExtra("dashboard_item", 33));

                                // As with teachers, a name match with subject.subjectName at
                                // server index i selects spinner position i + 1, and 0 means no
                                // match.
                                int selectedPos = 0;
                                final JSONArray results = content.getJSONArray("data");
                                // The local subjectItems declared in this method shadows the field
                                // of the same name. It is cut back to its placeholder and then
                                // appended to here.
                                while (subjectItems.size() > 1)
                                    subjectItems.remove(1);
                                for (int i = 0; i < results.length(); i++) {
                                    final JSONObject object = results.getJSONObject(i);
                                    selectedItem = new HashMap<>();
                                    selectedItem.put("id", object.getString("subject_id"));
                                    selectedItem.put("name", object.getString("subject_name"));
                                    subjectItems.add(selectedItem);

                                    if (subject != null) {
                                        if (object.getString("subject_name").equals(subject.subjectName)) {
                                            selectedPos = i + 1;
                                        }
                                    }
                                }
                                spinnerSubject.setAdapter(subjectAdapter);
                                spinnerSubject.setSelection(selectedPos);
                            } else
                                Toast.makeText(getActivity(), content.getString("messages"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                        super.onFailure(call, error);
                        if (isRetrying()) return;
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

        final AppCompatButton btnAdd = (AppCompatButton) view.findViewById(R.id.btnAdd);
        btnAdd.setText(subject == null ? "ADD" : "UPDATE");

        view.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(lectureCount.getWindowToken(), 0);

                // Standard, division and subject are required in add mode. Edit mode only requires
                // a subject, since its class spinners hold only real values.
                if (standardSpinner.getSelectedItemPosition() == 0) {
                    if (subject == null) {
                        Toast.makeText(getActivity(), "Please select " + getStringPref("standard"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (divisionSpinner.getSelectedItemPosition() == 0) {
                    if (subject == null) {
                        Toast.makeText(getActivity(), "Please select " + getStringPref("division"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (spinnerSubject.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), "Please select Subject", Toast.LENGTH_SHORT).show();
                    return;
                }

                final RequestBody requestBody;
                try {
                    final JSONObject jsonObj = new JSONObject();
                    // Example add body: action "add_subject", the chosen class, subject_id from
                    // the selected map, staff_id "" when no teacher is picked, syllabus_subject_id
                    // "", and lecture 0 when the field is blank. A lecture count that cannot be
                    // parsed as an int ends in the catch below and sends nothing.
                    jsonObj.put("action", subject == null ? "add_subject" : "edit_subject");
                    jsonObj.put("standard", standardSpinner.getSelectedItem().toString());
                    jsonObj.put("division", divisionSpinner.getSelectedItem().toString());
                    jsonObj.put("subject_id", ((HashMap) spinnerSubject.getSelectedItem()).get("id"));
                    jsonObj.put("staff_id", spinnerTeacher.getSelectedItemPosition() == 0 ? ""
                            : (String) ((HashMap) spinnerTeacher.getSelectedItem()).get("id"));
                    jsonObj.put("syllabus_subject_id", subject != null ? Integer.valueOf(subject.subjectId) : "");
                    jsonObj.put("lecture", TextUtils.isEmpty(lectureCount.getText().toString().trim()) ? 0 : Integer.parseInt(lectureCount.getText().toString().trim()));

                    requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                progressDialog.show();
                ApiClient.getInstance().getService().postSyllabus(userSession.token, requestBody)
                        .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // The dialog closes only on an ok status. Otherwise the server
                                // message is toasted and the form stays open for another try.
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    final JSONObject content = new JSONObject(response.body().string());
                                    Toast.makeText(getActivity(), content.getString("messages"), Toast.LENGTH_SHORT).show();
                                    if (content.getString("status").equalsIgnoreCase("ok")) {
                                        dialog.dismiss();
                                        if (subject == null) {
                                            // A new subject's position in the list is decided by
                                            // the server, so the list is reloaded from page 1.
                                            loadPage(true);
                                        } else {
                                            // After a successful edit, the row is updated in place
                                            // from the dialog's current selections instead of
                                            // reloading the list. The teacher name comes from the
                                            // selected teacher item, and is empty if no teacher
                                            // was chosen.
                                            subject.subjectName = (String) ((HashMap) spinnerSubject.getSelectedItem()).get("name");
                                            subject.staffName = spinnerTeacher.getSelectedItemPosition() == 0 ? ""
                                                    : (String) ((HashMap) spinnerTeacher.getSelectedItem()).get("name");
                                            subject.totalLecture = TextUtils.isEmpty(lectureCount.getText().toString().trim()) ? 0 :
                                                    Integer.parseInt(lectureCount.getText().toString().trim());
                                            listAdapter.notifyItemChanged(position);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable error) {
                                super.onFailure(call, error);
                                if (isRetrying()) return;
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Single entry point for list requests. true starts over at page 1 and cancels any request
     * still pending; false fetches the stored pageNumber and appends.
     */
    private void loadPage(final boolean resetPage) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (resetPage) {
            pageNumber = 1;
        }

        // Offline, the message goes to the empty view or a toast, and any dialog left from the
        // setup chain is closed.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.internet_connection_message));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }
        final RequestBody requestBody;
        try {
            final JSONObject jsonObj = new JSONObject();
            // Admin and staff filter by class, using "" for placeholder positions. Other roles
            // send user_id instead. Faculty and subject ids are "" when their spinner is on the
            // placeholder, so a body with every field empty asks for the unfiltered list.
            if (userSession.isAdmin() || userSession.isStaff()) {
                jsonObj.put("standard", (!userSession.isAdmin() && !userSession.isStaff()) || standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                jsonObj.put("division", (!userSession.isAdmin() && !userSession.isStaff()) || divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                jsonObj.put("user_id", userId);
            }
            jsonObj.put("faculty_id", facultySpinner.getSelectedItemPosition() == 0 ? ""
                    : (String) ((HashMap) facultySpinner.getSelectedItem()).get("id"));
            jsonObj.put("subject_id", subjectSpinner.getSelectedItemPosition() == 0 ? ""
                    : (String) ((HashMap) subjectSpinner.getSelectedItem()).get("id"));
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // Later pages show the small inline bar under the list; page 1 uses the blocking progress
        // dialog, shown only if not already up.
        if (pageNumber != 1) {
            paginationProgress.setVisibility(View.VISIBLE);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The previous call is cancelled before pageCall is replaced, so a stale first-page
        // response cannot overwrite a newer one. Its failure callback returns early because the
        // call is cancelled.
        if (resetPage && pageCall != null) {
            pageCall.cancel();
        }
        // Admin and staff use the class-based endpoint, and everyone else uses the per-user
        // endpoint. Both take the same body and page number and report to pageCallback.
        if (userSession.isAdmin() || userSession.isStaff()) {
            pageCall = ApiClient.getInstance().getService().fetchSyllabusList(userSession.token, requestBody, pageNumber);
        } else {
            pageCall = ApiClient.getInstance().getService().fetchStudentSyllabusList(userSession.token, requestBody, pageNumber);
        }
        pageCall.enqueue(pageCallback);
    }
}
