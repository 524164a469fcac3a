/*
 * Shows a paged, filterable list of assignments for the logged-in user, with filters for class
 * (standard and division), date, faculty and subject chosen in a slide-out panel. onCreateView
 * wires the views and callbacks, then starts a chain of requests. Admins and teachers fetch
 * standards first, and that callback goes on to fetch faculties or subjects and then the first
 * assignment page. Other users fetch faculties and the first page directly, and the faculty
 * request goes on to fetch subjects once it settles. loadAssignments builds one JSON body from the
 * current filter widgets and shares pageNumber, assignmentCall and the assignments list with
 * assignmentCallback, which appends each page and moves the page counter on. In every spinner, the
 * hint row at index 0 means no filter and is sent as an empty string.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.AssignmentStatusViewActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.AssignmentListAdapter;
import com.brirotro.edu.beans.Homework;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * userSession, progressDialog, getStringPref, getLoggedUser and loadAd are not declared here, so
 * they come from BaseFragment and are shared with it.
 */
public class AssignmentListFragment extends BaseFragment
{

    /**
     * Used for both the add screen and the edit screen, so onActivityResult reloads the list after
     * either one returns RESULT_OK.
     */
    private static final int REQUEST_CODE = 59;
    private ProgressBar paginationProgress;
    private String studentId;
    private String studentName;
    private TextView noRecordText, classesText, dateText, facultyText, subjectText;
    private CustomSpinner subjectSpinner, facultySpinner;
    private CustomSpinner standardSpinner, divisionSpinner;
    /**
     * Each faculty or subject row is a map with "id" and "name" keys. Index 0 always holds the
     * hint row, whose id is "-1"; it is added in onCreateView and kept by the reset methods.
     */
    ArrayList<HashMap<String, String>> subjectItems = new ArrayList<>();
    ArrayList<HashMap<String, String>> facultyItems = new ArrayList<>();
    /**
     * Scratch reference that is reused for every row built; once added, each row belongs to the
     * list that holds it.
     */
    HashMap<String, String> currentItem;
    SimpleAdapter subjectAdapter;
    SimpleAdapter facultyAdapter;
    private ArrayList<String> standardList, divisionList;
    private ArrayAdapter<String> standardAdapter, divisionAdapter;
    private RecyclerView recyclerView;
    /**
     * The adapter is given this same list object when it is created. After that, code must add to
     * it or clear it in place, followed by the matching notify call, and must not reassign it.
     */
    private List<Homework> assignments = new ArrayList<>();
    private SimpleDateFormat dueDateFormat, serverDateFormat, displayFormat;
    private View filterContainer, filterContent, selectionContainer;
    private ImageView clearClassIcon, clearDateIcon, clearFacultyIcon, clearSubjectIcon, resetClassesIcon, resetSubjectIcon, resetDateIcon, resetFacultyIcon;
    private String facultyHint = "Select Faculty";
    private String subjectHint = "Select Subject";
    private AppCompatButton searchButton;
    private TextView dayTitle;
    /**
     * Holds the last date written to dayTitle by the picker or the day arrows; requests read
     * dayTitle's text, not this field.
     */
    private String selectedDate;
    /**
     * Supplies the date picker's starting date. A picked date replaces it, but the previous and
     * next day arrows do not.
     */
    private Calendar calendar;
    private ApiCallback<ResponseBody> standardCallback, assignmentCallback;
    private ApiCallback<ResponseBody> divisionCallback;
    private StringBuilder detailsBuilder;
    /**
     * Next page to request. A refreshing load resets it to 1, and assignmentCallback moves it on
     * only when a page came back with rows, so further scrolls keep asking for the same page until
     * one returns data.
     */
    private int pageNumber = 1;
    private AssignmentListAdapter.AssignmentActionListener itemListener;
    private AssignmentListAdapter adapter;
    /**
     * Latest assignment request, kept so that a refresh can cancel it before the page counter is
     * reset.
     */
    private Call<ResponseBody> assignmentCall;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, such as a cancelled add or edit, leaves the list as it is. The reload
        // starts again from page 1, and only when a network connection is available.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE) {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    loadAssignments(true);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the filter menu entry handled in
        // onOptionsItemSelected never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_assignment_list, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assignment_list, container, false);
        // Called before any request in this fragment uses getService().
        ApiClient.getInstance().createService();

        final Bundle args = getArguments();
        // studentId is only filled for parents and students, and it is only sent by
        // loadAssignments for those two roles. A student uses their own user id. A parent takes
        // the child from the arguments, preferring the assignmentChangeID and assignmentChangeName
        // keys over Student_id and Student_name.
        if (userSession.isParent() || userSession.isStudent()) {
            if (userSession.isStudent()) {
                studentId = userSession.userId;
            } else if (args != null) {
                if (args.containsKey("assignmentChangeID")) {
                    studentId = args.getString("assignmentChangeID");
                    studentName = args.getString("assignmentChangeName");
                } else {
                    studentId = args.getString("Student_id");
                    studentName = args.getString("Student_name");
                }
            }
        }

        // serverDateFormat parses dates from the server and from the arguments. dueDateFormat
        // formats due dates for display and for the edit screen. displayFormat is the day title's
        // format, and the day arrows parse the title back with it, so the title text and this
        // pattern must stay in step.
        serverDateFormat = CommonUtils.getIsoDateFormat();
        dueDateFormat = CommonUtils.getDisplayDateFormat();
        displayFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());

        loadAd(view.findViewById(R.id.adView), 18);

        paginationProgress = (ProgressBar) view.findViewById(R.id.paginationLoading);
        standardSpinner = (CustomSpinner) view.findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) view.findViewById(R.id.divisionSpinner);
        resetClassesIcon = (ImageView) view.findViewById(R.id.ivResetClasses);
        resetDateIcon = (ImageView) view.findViewById(R.id.ivResetDate);
        resetFacultyIcon = (ImageView) view.findViewById(R.id.ivResetFaculty);
        resetSubjectIcon = (ImageView) view.findViewById(R.id.ivResetSubject);

        // The reset icons inside the panel only clear their widget. The list is not reloaded until
        // Search is pressed.
        resetClassesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
            }
        });

        resetDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDateFilter();
            }
        });

        resetFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultyFilter();
            }
        });

        resetSubjectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSubjectFilter();
            }
        });

        facultySpinner = (CustomSpinner) view.findViewById(R.id.facultySpinner);
        subjectSpinner = (CustomSpinner) view.findViewById(R.id.subjectSpinner);
        // Admins see every filter. A non-admin teacher loses the faculty filter. Every other
        // non-admin user loses the class filter, and loadAssignments sends an empty standard and
        // division for them anyway.
        if (!userSession.isAdmin()) {
            if (userSession.isTeacher()) {
                facultySpinner.setVisibility(View.GONE);
                resetFacultyIcon.setVisibility(View.GONE);
            } else {
                standardSpinner.setVisibility(View.GONE);
                divisionSpinner.setVisibility(View.GONE);
                resetClassesIcon.setVisibility(View.GONE);
            }
        }


        searchButton = (AppCompatButton) view.findViewById(R.id.btnSearch);

        // Search always restarts from page 1 with whatever the panel currently holds.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAssignments(true);
            }
        });

        noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
        classesText = (TextView) view.findViewById(R.id.tvClasses);
        dateText = (TextView) view.findViewById(R.id.tvDate);
        facultyText = (TextView) view.findViewById(R.id.tvFaculty);
        subjectText = (TextView) view.findViewById(R.id.tvSubject);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvStudentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        // Each further page is appended through loadAssignments(false), which keeps pageNumber as
        // it is; the page number the listener passes in is not used.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    return;
                }
                loadAssignments(false);
            }
        });


        // A touch-down outside the panel closes the panel and consumes the event. Other touch
        // actions pass through.
        view.findViewById(R.id.filterOutsideDummyTouchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilter();
                    return true;
                }
                return false;
            }
        });

        filterContent = view.findViewById(R.id.filterContainerContent);
        filterContainer = view.findViewById(R.id.filterContainer);
        selectionContainer = view.findViewById(R.id.currentSelectionContainer);
        // Tapping the row of summary chips reopens the filter panel.
        selectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter();
            }
        });


        clearDateIcon = (ImageView) view.findViewById(R.id.ivOutsideDate);
        clearClassIcon = (ImageView) view.findViewById(R.id.ivOutsideClass);
        clearFacultyIcon = (ImageView) view.findViewById(R.id.ivOutsideFaculty);
        clearSubjectIcon = (ImageView) view.findViewById(R.id.ivOutsideSubject);

        // Each chip's clear icon resets one filter, hides its own chip and reloads from page 1 at
        // once, unlike the reset icons inside the panel.
        clearClassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
                classesText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadAssignments(true);
            }
        });

        clearDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDateFilter();
                dateText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadAssignments(true);
            }
        });

        clearFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultyFilter();
                facultyText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadAssignments(true);
            }
        });

        clearSubjectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSubjectFilter();
                subjectText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadAssignments(true);
            }
        });

        // The list is still empty at this point, so this shows the no-record view until data
        // arrives.
        updateEmptyState();


        dayTitle = (TextView) view.findViewById(R.id.day_title);

        ImageView previousDay = (ImageView) view.findViewById(R.id.previous_day);
        ImageView nextDay = (ImageView) view.findViewById(R.id.next_day);

        calendar = Calendar.getInstance();
        // Without this argument the calendar starts at today and the title keeps whatever text the
        // layout gives it.
        if (args != null && args.containsKey("assignmentDate")) {
            // A push opens the list on its work's date (yyyy-MM-dd).
            calendar.setTime(serverDateFormat.parse(args.getString("assignmentDate"), new java.text.ParsePosition(0)));
            dayTitle.setText(displayFormat.format(calendar.getTime()));
        }


        dayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            // Picking a date only changes the title and the picker's starting
                            // date; the list reloads on Search. The calendar is replaced so that
                            // the picker reopens on the chosen day.
                            calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            selectedDate = displayFormat.format(calendar.getTime());
                            dayTitle.setText(selectedDate);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        FloatingActionButton addWork = (FloatingActionButton) view.findViewById(R.id.add_work);
        // Shown only to teachers or admins whose logged user exists and has assignment.canAdd
        // equal to 1. In that case the button is tied to the list's scrolling and opens the add
        // screen for a result.
        if (!(userSession.isTeacher() || userSession.isAdmin()) || getLoggedUser() == null || getLoggedUser().assignment.canAdd != 1) {
            addWork.hide();
        } else {
            CommonUtils.attachScrollListener(recyclerView, addWork);
            addWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent newItem = new Intent(getActivity(), AddAssignmentActivity.class);
                    startActivityForResult(newItem, REQUEST_CODE);
                }
            });
        }

        // The day arrows do nothing while offline. Online, they shift the title by one day and
        // reload from page 1.
        View.OnClickListener previousDayClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    previousDay();
                }
            }
        };

        View.OnClickListener nextDayClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    nextDay();
                }
            }
        };

        previousDay.setOnClickListener(previousDayClick);
        nextDay.setOnClickListener(nextDayClick);

        standardList = new ArrayList<>();
        divisionList = new ArrayList<>();
        // This list is the one handed to the adapter below, so this reassignment must happen
        // before the adapter is created.
        assignments = new ArrayList<>();
        itemListener = new AssignmentListAdapter.AssignmentActionListener() {
            @Override
            public void onItemClick(Homework item, int position) {
                // Only staff-side users can open the edit screen. A teacher or admin is stopped
                // only when the logged user is known and canEdit is 0, so a null logged user still
                // reaches the editor.
                if (!userSession.isParent() && !userSession.isStudent()) {
                    if (userSession.isTeacher() || userSession.isAdmin()) {
                        if(getLoggedUser() != null && getLoggedUser().assignment.canEdit == 0) {
                            Toast.makeText(getActivity(), R.string.toast_no_rights_edit_assignment, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The editor receives the work's period, ids, texts, class and attachments,
                    // and is started for REQUEST_CODE so that saving it refreshes the list.
                    Intent editItem = new Intent(getActivity(), AddAssignmentActivity.class);
                    editItem.putExtra("period_id", item.periodId);
                    editItem.putExtra("homework_id", item.homeworkId);
                    editItem.putExtra("period_subject", item.subjectName);
                    editItem.putExtra("period_time", item.startTime + " - " + item.endTime);
                    // The period date is the work's own date, in the title's format.
                    editItem.putExtra("period_date", displayFormat.format(serverDateFormat.parse(item.date, new java.text.ParsePosition(0))));
                    editItem.putExtra("classwork_details", item.classwork);
                    editItem.putExtra("homework_details", item.homework);
                    try {
                        // If the due date fails to parse, due_date is left out of the intent and
                        // the edit screen still opens.
                        editItem.putExtra("due_date", dueDateFormat.format(serverDateFormat.parse(item.dueDate)));
                    } catch (ParseException e) {

                        e.printStackTrace();
                    }
                    editItem.putExtra("selectedStandard", item.standard);
                    editItem.putExtra("selectedDivision", item.division);
                    // Attachments travel as one JSON string, because the intent extras here only
                    // carry plain values.
                    Gson gson = new Gson();
                    editItem.putExtra("attachments"
                            , gson.toJson(item.attachments));
                    startActivityForResult(editItem, REQUEST_CODE);
                }
            }

            @Override
            public void onStudentStatusClick(Homework item, int position) {
                Intent intent = new Intent(getActivity(), AssignmentStatusViewActivity.class);
                intent.putExtra("homework_id", String.valueOf(item.homeworkId));
                intent.putExtra("tab", 1);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(Homework item, int position) {
                // The copy text has this layout: a heading line, then "Assignment Date:", then the
                // classwork, then the homework section. A blank periodId marks a work with no
                // period, which is headed "General Assignment" instead of its subject and time.
                detailsBuilder = new StringBuilder();
                detailsBuilder.append(TextUtils.isEmpty(item.periodId) ? "General Assignment" :
                        item.subjectName + " (" + item.startTime + " - " + item.endTime + ")");
                detailsBuilder.append("\nAssignment Date: ").append(displayFormat.format(serverDateFormat.parse(item.date, new java.text.ParsePosition(0))))
                        .append("\nClasswork:").append("\n").append(item.classwork);
                // The homework section and due date are added only when homework text exists. If
                // the due date fails to parse, the copied text ends with "Due Date: " and nothing
                // after it.
                if(!TextUtils.isEmpty(item.homework)) {

                    detailsBuilder.append("\n").append(getStringPref("homework")).append(":")
                            .append("\n").append(item.homework).append("\nDue Date: ");
                    try {
                        detailsBuilder.append(dueDateFormat.format(serverDateFormat.parse(item.dueDate)));
                    } catch (ParseException e) {

                        e.printStackTrace();
                    }
                }
                CommonUtils.copyToClipboard(getActivity(), detailsBuilder.toString());
            }

            @Override
            public void onParentStatusClick(Homework item, int position) {
                Intent intent = new Intent(getActivity(), AssignmentStatusViewActivity.class);
                intent.putExtra("homework_id", String.valueOf(item.homeworkId));
                intent.putExtra("tab", 0);
                startActivity(intent);
            }
        };
        adapter = new AssignmentListAdapter(getActivity(), userSession, assignments, itemListener);
        recyclerView.setAdapter(adapter);
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint row, so the divisions collapse to their single hint row.
                // Any real standard fetches its divisions. Setting the adapter right away shows
                // the old list until divisionCallback replaces it.
                if(position == 0) {
                    divisionList.clear();
                    divisionList.add(getStringPref("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                }
                else {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    divisionSpinner.setAdapter(divisionAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Rebuilds the standard list with the hint first, followed by each array element's text.
        // After any response, even one that fails to parse, it fetches faculties or subjects and
        // then the first assignment page. Only admins and teachers call loadStandards, so the
        // non-teacher branch is reached by admins.
        standardCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String respString = response.body().string();
                    JSONArray jsonArray = new JSONArray(respString);
                    if (jsonArray.toString() == null){
                        standardList.clear();
                        CommonUtils.showMessage(getActivity(), getStringPref("standard") + "s not available", Toast.LENGTH_LONG);
                        showStatusMessage(getStringPref("standard") + "s not available");
                        standardList.add(getStringPref("standard"));
                        standardSpinner.setAdapter(standardAdapter);
                        standardSpinner.setEnabled(false);
                    } else {
                        standardSpinner.setEnabled(true);
                        standardList.clear();
                        standardList.add(getStringPref("standard"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            standardList.add(jsonArray.get(i).toString());
                        }
                        standardSpinner.setAdapter(standardAdapter);
                    }
                } catch (Exception e){
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                if (!userSession.isTeacher()){
                    loadFaculties();
                } else {
                    loadSubjects();
                }
                loadAssignments(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() is true, this returns without showing an error or starting
                // the next requests.
                if (isRetrying()) {
                    return;
                }
                if (getActivity() != null) {
                    showStatusMessage(getActivity().getResources().getString(R.string.server_error));
                    if (!userSession.isTeacher()) {
                        loadFaculties();
                    } else {
                        loadSubjects();
                    }
                    loadAssignments(true);
                }

            }
        };


        // The hint selection is skipped while the list holds only the hint row, as it does after a
        // reset. Any other change, including a return to the hint of a filled list, reloads the
        // faculty list for the new class, and that in turn reloads the subjects.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((position == 0) && (divisionList.size() == 1)) {
                    return;
                }
                loadFaculties();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // An empty array leaves only the hint row, disables the spinner and shows a message.
        // Otherwise the hint stays at index 0, each element's text follows it, and the spinner is
        // enabled again.
        divisionCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String respString = response.body().string();
                    JSONArray jsonArray = new JSONArray(respString);

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    if (jsonArray.toString().equalsIgnoreCase("[]")) {
                        divisionList.clear();
                        showStatusMessage(getStringPref("division") + " not available for this " + getStringPref("standard"));
                        divisionList.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                    } else {
                        divisionSpinner.setEnabled(true);
                        divisionList.clear();
                        divisionList.add(getStringPref("division"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            divisionList.add(jsonArray.get(i).toString());
                        }
                        divisionSpinner.setAdapter(divisionAdapter);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (getActivity() != null) {
                    showStatusMessage(getActivity().getResources().getString(R.string.server_error));
                }
            }
        };
        // The hint rows must exist at index 0 before the adapters are built. The callbacks and
        // reset code keep index 0 as the hint, and position 0 is treated as no filter.
        if (standardList.isEmpty()) {
            standardList.add(getStringPref("standard"));
        }
        if (divisionList.isEmpty()) {
            divisionList.add(getStringPref("division"));
        }

        currentItem = new HashMap<String, String>();
        currentItem.put("id", "-1");
        currentItem.put("name", facultyHint);
        facultyItems.add(currentItem);

        currentItem = new HashMap<String, String>();
        currentItem.put("id", "-1");
        currentItem.put("name", subjectHint);
        subjectItems.add(currentItem);

        standardAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, standardList);
        standardSpinner.setAdapter(standardAdapter);

        divisionAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, divisionList);
        divisionSpinner.setAdapter(divisionAdapter);
        // SimpleAdapter binds each row's "name" value to R.id.text, so getSelectedItem returns the
        // row map itself, and later code reads "id" and "name" from it.
        facultyAdapter = new SimpleAdapter(getActivity(), facultyItems, R.layout.spinner_dropdown_item,
                new String[]{"name"}, new int[]{R.id.text});
        facultySpinner.setAdapter(facultyAdapter);

        subjectAdapter = new SimpleAdapter(getActivity(), subjectItems, R.layout.spinner_dropdown_item,
                new String[]{"name"}, new int[]{R.id.text});
        subjectSpinner.setAdapter(subjectAdapter);

        // Shared by every assignment request, whether it is a refresh or a next page. It relies on
        // pageNumber still holding the value that was sent, so a restart from page 1 cancels any
        // request that is still pending.
        assignmentCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                paginationProgress.setVisibility(View.GONE);
                try {
                    // On page 1 the list is cleared before the body is read, so a refresh that
                    // returns an error status or fails to parse leaves the list empty.
                    if (pageNumber == 1) {
                        assignments.clear();
                    }
                    // The chips are rebuilt from the widgets' current state, and the panel is
                    // closed on every response that gets this far, error status included.
                    updateSelectionSummary();
                    hideFilter();

                    JSONObject result = new JSONObject(response.body().string());
                    if (!result.getString("status").equalsIgnoreCase("ok")) {
                        showStatusMessage(result.getString("messages"));
                    } else {
                        // Every ok response, even an empty page, sends this local broadcast with
                        // dashboard_item set to 10.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground")
                                .putExtra("dashboard_item", 10));
                        List<Homework> homeworkList = new Gson().fromJson(result.getString("data"),
                                new TypeToken<List<Homework>>() {
                                }.getType());

                        // Entries without an id are not shown
                        List<Homework> validItems = new ArrayList<>();
                        for (Homework item : homeworkList) {
                            if (!TextUtils.isEmpty(item.homeworkId)) {
                                validItems.add(item);
                            }
                        }


                        // For example, page 1 returns 10 rows and 2 of them lack an id: the list
                        // becomes the other 8 and is redrawn whole. If page 2 then returns 10
                        // valid rows, curSize is 8 and rows 8 to 17 are announced as inserted.
                        if (pageNumber == 1) {
                            assignments.addAll(validItems);
                            adapter.notifyDataSetChanged();
                        } else {
                            int curSize = assignments.size();
                            assignments.addAll(validItems);
                            adapter.notifyItemRangeInserted(curSize, assignments.size() - curSize);
                        }

                        // The counter moves on from the raw row count, so a page whose rows all
                        // lack ids still advances it, while an empty page leaves it where it is.
                        if (!homeworkList.isEmpty()) {
                            pageNumber++;
                        }
                        updateEmptyState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A refresh cancels the previous call. That call's failure is dropped here before
                // the base handler sees it, so no error is shown for it.
                if (call.isCanceled()) {
                    return;
                }
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                paginationProgress.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        filterContainer.setVisibility(View.GONE);
        selectionContainer.setVisibility(View.GONE);

        // The first load runs only when a network connection is available. The no_record text is
        // set first so that an empty result already has its message.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            showStatusMessage(getString(R.string.no_record));
            // Users who are neither admin nor teacher have no class filter, so the faculty request
            // (which chains to subjects) and the first page start together. Staff wait for
            // loadStandards, whose callback starts the rest.
            if (!userSession.isAdmin() && !userSession.isTeacher()) {
                loadFaculties();
                loadAssignments(true);
            } else {
                loadStandards();
            }
        } else {
            // Offline, the no-record view gets the no-connection image and nothing is requested.
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The shared dialog is dismissed before the fragment goes, since callbacks may have left
        // it showing.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu entry only opens the panel; the click is still passed to the superclass.
        if (item.getItemId() == R.id.menuFilter) {
            showFilter();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Parents see the chosen child's name from the arguments in the title.
        if (userSession.isParent()) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.assignment_title) + " - " + studentName);
        } else {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.assignment_title));
        }
    }

    /**
     * With an empty list the message replaces the no-record text and the list is hidden. With rows
     * on screen the list stays and the message is only toasted.
     */
    private void showStatusMessage(String message) {
        if(getActivity() == null) {
            return;
        }
        if (assignments.isEmpty()) {

            noRecordText.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the dialog for standardCallback, which chains the remaining startup requests.
     */
    private void loadStandards() {
        progressDialog.show();
        ApiClient.getInstance()
                .getService()
                .fetchStandards(userSession.token)
                .enqueue(standardCallback);
    }

    /**
     * Reads the current day back from the title text. When the title shows the placeholder instead
     * of a date, the parse throws; the exception is caught and nothing is loaded.
     */
    private void nextDay() {
        try {
            setNextDate(displayFormat.parse(dayTitle.getText().toString()));
            loadAssignments(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void previousDay() {
        try {
            setPreviousDate(displayFormat.parse(dayTitle.getText().toString()));
            loadAssignments(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the faculty choice and list back to the hint row before the request, then refills
     * them from the response. When offline it stops after the toast, so the subject request in the
     * chain does not run.
     */
    private void loadFaculties() {
        resetFacultyFilter();
        resetFacultyList();
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        RequestBody body;
        try {

            // Setup the json body for requesting Faculties
            JSONObject postData = new JSONObject();
            if (userSession.isAdmin() || userSession.isTeacher()) {
                // Staff send the chosen standard and division, with a hint position sent as an
                // empty string; everyone else always sends empty values. loadSubjects and
                // loadAssignments build the same fields in the same way.
                postData.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" :
                        standardSpinner.getSelectedItem().toString());
                postData.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" :
                        divisionSpinner.getSelectedItem().toString());
            } else {
                postData.put("standard", "");
                postData.put("division", "");
            }
            body = RequestBody.create(MediaType.parse("application/json"),
                    postData.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        progressDialog.show();
        ApiClient.getInstance()
                .getService()
                .fetchAssignmentFacultyList(userSession.token, body)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {
                            // An error status is toasted and the chain still moves on to subjects.
                            // Otherwise each entry's staff_id and staff_name become a row after
                            // the hint.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                loadSubjects();
                                return;
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject currentStaff = jsonArray.getJSONObject(i);
                                currentItem = new HashMap<String, String>();
                                currentItem.put("id", currentStaff.getString("staff_id"));
                                currentItem.put("name", currentStaff.getString("staff_name"));
                                facultyItems.add(currentItem);
                            }
                            facultySpinner.setAdapter(facultyAdapter);

                            // An empty array still leaves the hint row in place, so the spinner is
                            // never empty.
                            if (jsonArray.length() == 0) {
                                Toast.makeText(getActivity(), "Faculties are not available for this "
                                        + getStringPref("standard") + " & " + getStringPref("division"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A detached fragment returns here, which also skips loadSubjects.
                            if (getActivity() == null) {
                                return;
                            }
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                        loadSubjects();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A final failure toasts an error and still fetches subjects, except while
                        // retrying or after the fragment has been detached.
                        super.onFailure(call, t);

                        if (getActivity() == null) {
                            return;
                        }
                        if (isRetrying()) {
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        loadSubjects();
                    }
                });
    }

    /**
     * Last step of the filter chain. It clears the subject choice and list to the hint row, then
     * fills them from the response and closes the dialog.
     */
    private void loadSubjects() {
        resetSubjectFilter();
        resetSubjectList();

        if (getActivity() != null && !CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        RequestBody body;
        try {

            // Setup the json body for requesting Subjects
            JSONObject postData = new JSONObject();
            if (userSession.isAdmin() || userSession.isTeacher()) {
                postData.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" :
                        standardSpinner.getSelectedItem().toString());
                postData.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" :
                        divisionSpinner.getSelectedItem().toString());
            } else {
                postData.put("standard", "");
                postData.put("division", "");
            }
            body = RequestBody.create(MediaType.parse("application/json"),
                    postData.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // The dialog is shown only if an earlier step in the chain has not already left it
        // visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        ApiClient.getInstance()
                .getService()
                .fetchAssignmentSubjects(userSession.token, body)

                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // This response ends the chain, so the dialog is closed before the body is
                        // parsed.
                        if (progressDialog.isShowing() && getActivity() != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            // Clearing again here means that when several subject requests
                            // overlap, the last response replaces the rows instead of adding to
                            // the earlier ones.
                            resetSubjectList();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject currentSubject = jsonArray.getJSONObject(i);
                                currentItem = new HashMap<String, String>();
                                // Each entry's subject_id and subject_name become a row after the
                                // hint.
                                currentItem.put("id", currentSubject.getString("subject_id"));
                                currentItem.put("name", currentSubject.getString("subject_name"));
                                subjectItems.add(currentItem);
                            }
                            subjectSpinner.setAdapter(subjectAdapter);

                            if (jsonArray.length() == 0) {
                                Toast.makeText(getActivity(), "Faculties are not available for this "
                                        + getStringPref("standard") + " & " + getStringPref("division"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            if (getActivity() == null) {
                                return;
                            }
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // Returns when the fragment has no activity or is not added, so no toast
                        // is shown on a detached screen.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        if (isRetrying()) {
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Unlike showStatusMessage, this only switches visibility and never changes the text.
     */
    private void updateEmptyState() {
        if (assignments.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        }
    }

    private void hideFilter() {
        ViewUtils.setFilterVisible(false, filterContainer, filterContent);
    }

    /**
     * Moving the standard spinner to position 0 fires its listener, which collapses the division
     * list to the hint row.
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
     * The placeholder text marks that no date is set: loadAssignments sends an empty date, and the
     * summary hides the date chip when the title equals it.
     */
    private void resetDateFilter() {
        dayTitle.setText(getString(R.string.select_date_assignment));
    }

    /**
     * Only moves the selection to the hint row; the faculty rows stay in the list.
     */
    private void resetFacultyFilter() {
        facultySpinner.setSelection(0);
    }

    private void resetFacultyList() {
        // Removes rows from index 1 until only the hint is left; re-setting the adapter then
        // redraws the spinner.
        while (facultyItems.size() > 1) {
            facultyItems.remove(1);
        }
        facultySpinner.setAdapter(facultyAdapter);
    }

    private void resetSubjectFilter() {
        subjectSpinner.setSelection(0);
    }

    private void resetSubjectList() {
        while (subjectItems.size() > 1) {
            subjectItems.remove(1);
        }
        subjectSpinner.setAdapter(subjectAdapter);
    }

    private void showFilter() {
        ViewUtils.setFilterVisible(true, filterContainer, filterContent);
    }

    /**
     * Rebuilds the four chips from the current widgets. For example, a chosen standard with the
     * division left on its hint shows "Class: <standard>-ALL". The whole chip row is hidden only
     * when all four chips are hidden.
     */
    private void updateSelectionSummary() {

        if ((userSession.isAdmin() || userSession.isTeacher()) && (!(standardSpinner.getSelectedItemPosition() == 0) || !(divisionSpinner.getSelectedItemPosition() == 0))) {
            if (divisionSpinner.getSelectedItemPosition() == 0) {
                classesText.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + "ALL");
            } else {
                classesText.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
            }
            classesText.setVisibility(View.VISIBLE);
            clearClassIcon.setVisibility(View.VISIBLE);
        } else {
            classesText.setVisibility(View.GONE);
            clearClassIcon.setVisibility(View.GONE);
        }

        if (dayTitle.getText().toString().equals(getString(R.string.select_date_assignment))) {
            dateText.setVisibility(View.GONE);
            clearDateIcon.setVisibility(View.GONE);
        } else {
            dateText.setVisibility(View.VISIBLE);
            clearDateIcon.setVisibility(View.VISIBLE);
            // The title text is turned into a Date through java.util.Date's string constructor,
            // then shown in the ISO format that the request also uses.
            dateText.setText("Date: " + CommonUtils.getIsoDateFormat().format(new Date(dayTitle.getText().toString())));
        }

        if (facultySpinner.getSelectedItemPosition() == 0) {
            facultyText.setVisibility(View.GONE);
            clearFacultyIcon.setVisibility(View.GONE);
        } else {
            facultyText.setVisibility(View.VISIBLE);
            clearFacultyIcon.setVisibility(View.VISIBLE);
            // The spinner's selected item is the row map, so its "name" value is the label shown
            // on the chip.
            facultyText.setText("Faculty: " + (String) ((HashMap) facultySpinner.getSelectedItem()).get("name"));
        }

        if (subjectSpinner.getSelectedItemPosition() == 0) {
            subjectText.setVisibility(View.GONE);
            clearSubjectIcon.setVisibility(View.GONE);
        } else {
            subjectText.setVisibility(View.VISIBLE);
            clearSubjectIcon.setVisibility(View.VISIBLE);
            subjectText.setText("Subject: " + (String) ((HashMap) subjectSpinner.getSelectedItem()).get("name"));
        }

        if (classesText.getVisibility() == View.GONE && dateText.getVisibility() == View.GONE && facultyText.getVisibility() == View.GONE && subjectText.getVisibility() == View.GONE) {
            selectionContainer.setVisibility(View.GONE);
        } else {
            selectionContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setNextDate(Date currentDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Calendar.add carries over month and year ends, so the last day of a month moves to the
        // first day of the next.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        selectedDate = displayFormat.format(cal.getTime());
        dayTitle.setText(selectedDate);
    }

    private void loadDivisions(String standard) {
        // divisionCallback dismisses this dialog whether the request succeeds or fails.
        progressDialog.show();
        ApiClient.getInstance().getService()
                .fetchAttendanceDivision(userSession.token, standard)
                .enqueue(divisionCallback);
    }

    /**
     * With clearList true, the pending call is cancelled (its failure is then ignored by
     * assignmentCallback) and loading restarts at page 1. With clearList false, it requests the
     * current pageNumber, which the callback has already moved past the last page that returned
     * rows.
     */
    private void loadAssignments(boolean clearList) {
        if (clearList) {
            if (assignmentCall != null) {
                assignmentCall.cancel();
            }
            pageNumber = 1;
        }

        // When offline, pageNumber keeps any reset made above, so the next Search or scroll starts
        // from that page.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        RequestBody body;
        try {

            // Setup the json body for requesting Assignments
            JSONObject postData = new JSONObject();
            if (userSession.isAdmin() || userSession.isTeacher()) {
                postData.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" :
                        standardSpinner.getSelectedItem().toString());
                postData.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" :
                        divisionSpinner.getSelectedItem().toString());
            } else {
                postData.put("standard", "");
                postData.put("division", "");
            }
            // The placeholder title sends an empty date; any other title is converted to the ISO
            // format, just as updateSelectionSummary does for the date chip.
            postData.put("date", dayTitle.getText().toString().equals(getString(R.string.select_date_assignment)) ? ""
                    : CommonUtils.getIsoDateFormat().format(new Date(dayTitle.getText().toString())));
            // Faculty and subject send the "id" of the selected row map, or an empty string when
            // the hint row is selected.
            postData.put("faculty_id", facultySpinner.getSelectedItemPosition() == 0 ? "" :
                    (String) ((HashMap) facultySpinner.getSelectedItem()).get("id"));
            postData.put("subject_id", subjectSpinner.getSelectedItemPosition() == 0 ? "" :
                    (String) ((HashMap) subjectSpinner.getSelectedItem()).get("id"));
            if (userSession.isParent() || userSession.isStudent()) {
                postData.put("student_id", studentId);
            }
            body = RequestBody.create(MediaType.parse("application/json"),
                    postData.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // Later pages show the small footer bar, while the first page uses the blocking dialog;
        // assignmentCallback hides both.
        if (pageNumber != 1) {
            paginationProgress.setVisibility(View.VISIBLE);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        // Admins and teachers use the staff list endpoint; everyone else uses the student
        // endpoint, which also receives student_id. Both share the same callback and paging.
        if (userSession.isAdmin() || userSession.isTeacher()) {
            assignmentCall = ApiClient.getInstance().getService()
                    .fetchAssignmentList(userSession.token, body, pageNumber);
            assignmentCall.enqueue(assignmentCallback);
        } else {
            assignmentCall = ApiClient.getInstance().getService()
                    .fetchStudentAssignmentList(userSession.token, body, pageNumber);
            assignmentCall.enqueue(assignmentCallback);
        }
    }

    private void setPreviousDate(Date currentDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Calendar.add carries back across month and year starts, so the first day of a month
        // moves to the last day of the previous one.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        selectedDate = displayFormat.format(cal.getTime());
        dayTitle.setText(selectedDate);
    }
}
