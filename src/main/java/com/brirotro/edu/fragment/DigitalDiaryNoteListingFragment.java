/*
 * Shows a paged list of digital diary notes and lets the user narrow it by class, date, faculty,
 * type, status and direction. Filter state lives in the widgets themselves: spinner positions, the
 * day title text, statusFilter and directionFilter. Each time loadNotes asks for a page, it reads
 * that state into a JSON body. Every page lands in notesCallback, which replaces or grows the
 * shared notes list behind DiaryNoteAdapter and then mirrors the active filters into removable
 * chips via updateSelectionSummary. onCreateView builds every widget, list and callback before the
 * first loads start, so all of them exist before any reply arrives.
 */
package com.brirotro.edu.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddDigitalDiaryNoteActivity;
import com.brirotro.edu.activity.DigitalDiaryNoteDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.DiaryNoteAdapter;
import com.brirotro.edu.beans.Complaint;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * Role checks on userSession decide which filters are shown and which endpoint is called. Staff
 * and admin send class filters and use the staff notes call. Parents and students use the student
 * call, and for them student_id is put into the body.
 */
public class DigitalDiaryNoteListingFragment extends BaseFragment {

    /**
     * One label per active filter. Each label is shown together with its matching outside icon,
     * and the whole chip row hides when all six labels are GONE.
     */
    private TextView noRecordText, classesText, dateText, facultyText, typeText, statusText, directionText;
    private RecyclerView notesList;
    private DiaryNoteAdapter.OnDiaryNoteClickListener itemClickListener;
    private LinearLayoutManager layoutManager;
    private DiaryNoteAdapter adapter;
    private GuideView.Builder guideBuilder;
    private GuideView guideView;

    private View filterOutsideTouchView, filterContainer, filterContainerContent, currentSelectionContainer;
    /**
     * The outside icons clear one filter and reload at once. The reset icons only clear the widget
     * inside the panel and wait for the search button.
     */
    private ImageView outsideDateIcon, outsideClassIcon, outsideFacultyIcon, outsideTypeIcon, outsideStatusIcon, outsideDirectionIcon,
            resetClassesIcon, resetDateIcon, resetFacultyIcon, resetTypeIcon;

    private ProgressBar paginationProgress;
    private String studentId, studentName;
    private SimpleDateFormat dateFormat;
    private AppCompatButton searchButton;
    /**
     * Shared by reference with DiaryNoteAdapter. It is reassigned once in onCreateView before the
     * adapter is built and only mutated afterwards, because a later reassignment would leave the
     * adapter showing the old list.
     */
    private List<Complaint> notes = new ArrayList<>();
    /**
     * Index 0 of each list is a placeholder row with id -1 meaning no filter. loadNotes and
     * updateSelectionSummary treat position 0 as unset, and clearFacultyList keeps that row.
     */
    ArrayList<HashMap<String, String>> facultyItems = new ArrayList<>();
    ArrayList<HashMap<String, String>> typeItems = new ArrayList<>();
    /**
     * Replaced with a fresh map for every row. The lists keep references to the maps, so reusing
     * one map would make all rows alike.
     */
    HashMap<String, String> spinnerItem;
    SimpleAdapter facultyAdapter, typeAdapter;
    private String facultyHint = "Select Faculty", allLabel = "ALL", dateString;
    private TextView dayTitle;
    /**
     * Next page to request. A value of 1 means the next reply replaces the list instead of
     * appending. loadNotes(true) sets it back to 1, and notesCallback advances it only after a
     * non-empty page.
     */
    private int pageNumber = 1;
    private Calendar calendar;
    Animator revealAnimator;
    /**
     * Both values come from the checked radio button's tag. In loadNotes, 1 sends all, 2 sends
     * open or sent, 3 sends closed or received, and any other value sends an empty string.
     */
    private int statusFilter = 1, directionFilter = 1;
    RadioButton statusAllRadio, directionAllRadio;

    private ArrayList<String> standards, divisions;
    private CustomSpinner standardSpinner, divisionSpinner, facultySpinner, typeSpinner;


    private ArrayAdapter<String> standardAdapter, divisionAdapter;
    /**
     * notesCallback serves every notes request, first and later pages alike, and branches on
     * pageNumber. divisionCallback serves every loadDivisions call.
     */
    private ApiCallback<ResponseBody> notesCallback, divisionCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before the switch. Request 59 comes from the add-note button and 60
        // from opening a note's detail; an OK result from either reloads from page 1 so the list
        // reflects the change.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 59:
                case 60:
                    if (CommonUtils.isNetworkAvailable(getActivity())) {
                        loadNotes(true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the help and filter actions
        // handled in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_digital_diary_note_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_digital_diary_note_list,
                container, false);

        ApiClient.getInstance().createService();

        Bundle args = this.getArguments();
        // Only a parent reads the student from the arguments. For other roles studentId stays
        // null.
        if (userSession.isParent() && args != null) {
            studentId = args.getString("userID");
            studentName = args.getString("studentName");
        }

        // Pattern of the day title. moveToNextDay and moveToPreviousDay parse the title back with
        // it, so the arrows work only while the title holds text in this pattern.
        dateFormat = new SimpleDateFormat("dd MMM, EEEE yyyy", Locale.getDefault());

        loadAd(v.findViewById(R.id.adView), 87);

        paginationProgress = (ProgressBar) v.findViewById(R.id.paginationLoading);

        standardSpinner = (CustomSpinner) v.findViewById(R.id.standardSpinner);
        divisionSpinner = (CustomSpinner) v.findViewById(R.id.divisionSpinner);
        resetClassesIcon = (ImageView) v.findViewById(R.id.ivResetClasses);
        resetDateIcon = (ImageView) v.findViewById(R.id.ivResetDate);
        resetFacultyIcon = (ImageView) v.findViewById(R.id.ivResetFaculty);
        resetTypeIcon = (ImageView) v.findViewById(R.id.ivResetType);
        // These reset icons inside the panel only move a widget back to its placeholder. The
        // change takes effect when the search button reloads.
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
        resetTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTypeFilter();
            }
        });

        RadioGroup statusRadioGroup = (RadioGroup) v.findViewById(R.id.rgStatus);
        RadioGroup directionRadioGroup = (RadioGroup) v.findViewById(R.id.rgDirection);
        statusAllRadio = (RadioButton) v.findViewById(R.id.rbStatusALL);
        directionAllRadio = (RadioButton) v.findViewById(R.id.rbDirectionALL);
        // Each radio button's tag holds its number. This listener is the only place statusFilter
        // changes, including when the outside status icon checks the ALL button.
        statusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRB = (RadioButton) group.findViewById(checkedId);
                statusFilter = Integer.parseInt(checkedRB.getTag().toString());
            }
        });
        directionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRB = (RadioButton) group.findViewById(checkedId);
                directionFilter = Integer.parseInt(checkedRB.getTag().toString());
            }
        });

        facultySpinner = (CustomSpinner) v.findViewById(R.id.facultySpinner);
        typeSpinner = (CustomSpinner) v.findViewById(R.id.typeSpinner);

        // Roles other than staff lose the class and faculty filters. Those spinners stay at
        // position 0, so loadNotes and loadFaculties send empty class values for them.
        if (!userSession.isStaff()) {
            standardSpinner.setVisibility(View.GONE);
            divisionSpinner.setVisibility(View.GONE);
            resetClassesIcon.setVisibility(View.GONE);
            facultySpinner.setVisibility(View.GONE);
            resetFacultyIcon.setVisibility(View.GONE);
        }

        searchButton = (AppCompatButton) v.findViewById(R.id.btnSearch);
        // Search always restarts at page 1 with whatever the panel now holds. On a reply,
        // notesCallback also closes the panel and rebuilds the chips.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotes(true);
            }
        });

        noRecordText = (TextView) v.findViewById(R.id.noRecordTextView);
        classesText = (TextView) v.findViewById(R.id.tvClasses);
        dateText = (TextView) v.findViewById(R.id.tvDate);
        facultyText = (TextView) v.findViewById(R.id.tvFaculty);
        typeText = (TextView) v.findViewById(R.id.tvType);
        statusText = (TextView) v.findViewById(R.id.tvStatus);
        directionText = (TextView) v.findViewById(R.id.tvDirection);
        notesList = (RecyclerView) v.findViewById(R.id.rvStudentList);

        layoutManager = new LinearLayoutManager(getActivity());
        notesList.setLayoutManager(layoutManager);
        notesList.addItemDecoration(new DividerItemDecoration(notesList.getContext(), layoutManager.getOrientation()));
        // The listener's page argument is ignored. loadNotes(false) uses the fragment's own
        // pageNumber, which notesCallback advances after each non-empty page. Example: after two
        // pages, pageNumber is 3 and the next scroll asks for page 3.
        notesList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    return;
                }
                loadNotes(false);
            }
        });

        filterOutsideTouchView = v.findViewById(R.id.filterOutsideDummyTouchView);
        // A touch that starts outside the panel closes it. Only ACTION_DOWN is consumed; other
        // events return false.
        filterOutsideTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilterPanel();
                    return true;
                }
                return false;
            }
        });

        filterContainerContent = v.findViewById(R.id.filterContainerContent);
        filterContainer = v.findViewById(R.id.filterContainer);
        currentSelectionContainer = v.findViewById(R.id.currentSelectionContainer);
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterPanel();
            }
        });

        outsideDateIcon = (ImageView) v.findViewById(R.id.ivOutsideDate);
        outsideClassIcon = (ImageView) v.findViewById(R.id.ivOutsideClass);
        outsideFacultyIcon = (ImageView) v.findViewById(R.id.ivOutsideFaculty);
        outsideTypeIcon = (ImageView) v.findViewById(R.id.ivOutsideType);
        outsideStatusIcon = (ImageView) v.findViewById(R.id.ivOutsideStatus);
        outsideDirectionIcon = (ImageView) v.findViewById(R.id.ivOutsideDirection);

        // Each outside chip icon clears its filter, hides its own label and icon at once, and
        // reloads from page 1. The chip row is rebuilt again when the reply arrives.
        outsideClassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetClassFilter();
                classesText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });

        outsideDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDateFilter();
                dateText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideFacultyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFacultyFilter();
                facultyText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTypeFilter();
                typeText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        // Checking the ALL radio fires the group listener, which stores that button's tag in
        // statusFilter before loadNotes reads it. The direction icon below works the same way
        // through directionFilter.
        outsideStatusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusAllRadio.setChecked(true);
                statusText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });
        outsideDirectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                directionAllRadio.setChecked(true);
                directionText.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
                loadNotes(true);
            }
        });

        // notes is still empty here, so this shows the empty-text view and hides the list until
        // the first page arrives.
        updateEmptyView();
        dayTitle = (TextView) v.findViewById(R.id.day_title);

        final ImageView previousDay = (ImageView) v.findViewById(R.id.previous_day);
        final ImageView nextDay = (ImageView) v.findViewById(R.id.next_day);
        // Seeds the date picker with the current day. onDateSet replaces it with the picked day,
        // so the dialog reopens on the last choice.
        calendar = Calendar.getInstance();

        dayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a date only rewrites calendar, dateString and the title. No request is
                // made until search or a day arrow is pressed.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        try {

                            calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            dateString = dateFormat.format(calendar.getTime());
                            dayTitle.setText(dateString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();

            }
        });

        FloatingActionButton fab = (FloatingActionButton) v
                .findViewById(R.id.add_work);
        // Opens the add screen with request 59, whose OK result reloads the list in
        // onActivityResult. Parents also pass the student id and name read from the arguments.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent addDiaryIntent = new Intent(getActivity(), AddDigitalDiaryNoteActivity.class);
                if (userSession.isParent()) {
                    addDiaryIntent.putExtra("studentID", studentId);
                    addDiaryIntent.putExtra("studentName", studentName);
                }
                startActivityForResult(addDiaryIntent, 59);
            }
        });

        // For non-parents the button shows only when the digital diary add permission equals 1, and
        // then it follows list scrolling. For parents its visibility is left as the layout sets
        // it.
        if (!userSession.isParent()) {
            if (getLoggedUser() != null && getLoggedUser().digitalDiary.canAdd == 1) {
                CommonUtils.attachScrollListener(notesList, fab);
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }


        // The day arrows do nothing offline. Online, they shift the title by one day and reload
        // from page 1.
        final View.OnClickListener onPreviousDayAction = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    moveToPreviousDay();
                }
            }
        };
        final View.OnClickListener onNextDayAction = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    moveToNextDay();
                }
            }
        };

        previousDay.setOnClickListener(onPreviousDayAction);
        nextDay.setOnClickListener(onNextDayAction);

        standards = new ArrayList<>();
        divisions = new ArrayList<>();
        notes = new ArrayList<>();

        // Opens the detail screen with request 60, passing the clicked item under
        // digitalDiaryNoteBean. The tapped row is the shared element of the transition.
        itemClickListener = new DiaryNoteAdapter.OnDiaryNoteClickListener() {
            @Override
            public void onDiaryNoteClick(Complaint item, int position, View view) {

                Intent diaryIntentDetail = new Intent(getActivity(), DigitalDiaryNoteDetailActivity.class);
                diaryIntentDetail.putExtra("digitalDiaryNoteBean", new Gson().toJson(item));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view,
                        ViewCompat.getTransitionName(view));
                startActivityForResult(diaryIntentDetail, 60, options.toBundle());
            }
        };

        adapter = new DiaryNoteAdapter(getActivity(), notes, itemClickListener, userSession.isParent());
        notesList.setAdapter(adapter);

        // Position 0 is the standard placeholder, so divisions collapse to their own placeholder.
        // Any real standard triggers loadDivisions, whose callback refills the same divisions list
        // later; setting the adapter here only redraws what the list holds now.
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    divisions.clear();
                    divisions.add(getStringPref("division"));
                    divisionSpinner.setAdapter(divisionAdapter);
                } else {
                    loadDivisions(standardSpinner.getSelectedItem().toString());
                    divisionSpinner.setAdapter(divisionAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Faculties reload for every division choice except one case: the placeholder is selected
        // and it is the only entry. That case occurs after a standard reset or an empty division
        // reply.
        divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0 && divisions.size() == 1) {

                } else {
                    loadFaculties();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A reply whose array text is [] leaves only the placeholder, shows a message and disables
        // the spinner. Otherwise the placeholder goes first and the reply's entries follow, so
        // position 0 still means no division. Example: a reply with two divisions gives three
        // spinner rows.
        divisionCallback = new ApiCallback<ResponseBody> (progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String body = response.body().string();
                    JSONArray divisionNames = new JSONArray(body);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (divisionNames.toString().equalsIgnoreCase("[]")) {
                        divisions.clear();
                        showMessage(getStringPref("division") + " not available for this " + getStringPref("standard"));
                        divisions.add(getStringPref("division"));
                        divisionSpinner.setAdapter(divisionAdapter);
                        divisionSpinner.setEnabled(false);
                        return;
                    } else {
                        divisionSpinner.setEnabled(true);
                    }
                    divisions.clear();

                    divisions.add(getStringPref("division"));
                    for (int j = 0; j < divisionNames.length(); j++) {
                        divisions.add(divisionNames.get(j).toString());
                    }

                    divisionSpinner.setAdapter(divisionAdapter);

                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            // A failure that the base callback is retrying is ignored here. Only the final failure
            // closes the dialog and reports a server error through showMessage.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessage(getActivity().getResources()
                        .getString(R.string.server_error));
            }
        };

        // Both class lists start with their placeholder, so the spinners have a position 0 before
        // any reply.
        if (standards.isEmpty()) {
            standards.add(getStringPref("standard"));
        }

        if (divisions.isEmpty()) {
            divisions.add(getStringPref("division"));
        }
        // The faculty placeholder shows facultyHint and the type placeholder shows allLabel, both
        // with id -1. loadNotes never sends these ids, because it checks for position 0 first.
        spinnerItem = new HashMap<>();
        spinnerItem.put("id", "-1");
        spinnerItem.put("name", facultyHint);
        facultyItems.add(spinnerItem);

        spinnerItem = new HashMap<>();
        spinnerItem.put("id", "-1");
        spinnerItem.put("name", allLabel);
        typeItems.add(spinnerItem);

        // The adapters wrap these lists themselves. Later clear and add calls on standards,
        // divisions, facultyItems and typeItems show up when the adapter is set again.
        standardAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, standards);
        standardSpinner.setAdapter(standardAdapter);
        divisionAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, divisions);
        divisionSpinner.setAdapter(divisionAdapter);

        facultyAdapter =
                new SimpleAdapter(getActivity(), facultyItems, R.layout.spinner_dropdown_item, new String[]
                        {"name"}, new int[]
                        {R.id.text});
        facultySpinner.setAdapter(facultyAdapter);
        typeAdapter =
                new SimpleAdapter(getActivity(), typeItems, R.layout.spinner_dropdown_item, new String[]
                        {"name"}, new int[]
                        {R.id.text});
        typeSpinner.setAdapter(typeAdapter);

        // Runs for every page. On page 1 the list is cleared before the status check, so a non-ok
        // reply leaves it empty and showMessage puts the server message in the empty view. The
        // chip summary and panel close happen before parsing, so they update even when the body is
        // rejected.
        notesCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                paginationProgress.setVisibility(View.GONE);
                try {
                    if (pageNumber == 1) {
                        notes.clear();
                        adapter.notifyDataSetChanged();
                    }
                    updateSelectionSummary();
                    hideFilterPanel();
                    JSONObject rootObject = new JSONObject(
                            responseBody.string());
                    // An ok status first sends an on_app_foreground Intent carrying dashboard_item
                    // 35. The data string is then turned into the page's Complaint items.
                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground")
                                .putExtra("dashboard_item", 35));
                        List<Complaint> newItems = new Gson().fromJson(rootObject
                                        .getString("data"),
                                new TypeToken<List<Complaint>>() {
                                }.getType());
                        // Page 1 redraws everything; later pages only announce the appended range.
                        // Example: with 10 notes held and 10 arriving, oldSize is 10, newSize is
                        // 20, and notifyItemRangeInserted(10, 10) is called.
                        if (pageNumber == 1) {
                            notes.addAll(newItems);
                            adapter.notifyDataSetChanged();
                        } else {
                            int oldSize = notes.size();
                            notes.addAll(newItems);
                            int newSize = notes.size();
                            adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                        }

                        // An empty page leaves pageNumber unchanged, so the next scroll asks for
                        // the same page again instead of moving past it.
                        if (!newItems.isEmpty()) {
                            pageNumber++;
                        }
                        updateEmptyView();

                    } else {
                        showMessage(rootObject.getString("messages"));
                    }

                } catch (Exception e) {
                    // A malformed body or missing field lands here after any page-1 clear, so a
                    // failed first page can leave notes empty.
                    e.printStackTrace();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.toast_something_went_wrong,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Retried failures are ignored. The final failure toasts and closes the dialog if
                // one is showing.
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        // The panel and chip row start hidden. toggleFilterPanel and updateSelectionSummary reveal
        // them.
        filterContainer.setVisibility(View.GONE);
        currentSelectionContainer.setVisibility(View.GONE);

        // Staff load standards first, and that call then loads page 1 whatever its outcome; other
        // roles load page 1 directly. Types load for every role. Offline, only the empty view with
        // a no-connection image is shown.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            // Sets the empty-view text while notes is still empty, so the text stays until a page
            // arrives.
            showMessage(getString(R.string.no_record));
            if (userSession.isStaff()) {
                loadStandards();

            } else if (userSession.isAdmin()) {
                loadNotes(true);
            } else {
                loadNotes(true);
            }
            loadTypes();
        } else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyView();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Closes the shared progress dialog so it is not left showing once the fragment is
        // destroyed.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions still fall through to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.help:
                showHelp();
                break;
            case R.id.menuFilter:
                toggleFilterPanel();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Parents see which student's diary is open, using the name taken from the arguments.
        if (userSession.isParent()) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.digital_diary_title) + " - " + studentName);
        } else {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.digital_diary_title));
        }
    }

    /**
     * With no notes, the message replaces the empty-view text. With notes, it becomes a toast and
     * the list stays shown. Returns early when getActivity() is null.
     */
    private void showMessage(String message) {
        if (getActivity() == null) {
            return;
        }

        if (notes.isEmpty()) {
            noRecordText.setText(message);
            notesList.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            notesList.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills standards with the placeholder followed by the reply's entries. When the reply is an
     * empty array, only the placeholder remains and the spinner is disabled. Whether the reply
     * parses, fails to parse or fails outright, it ends by loading page 1, so the first list load
     * for staff waits for this reply.
     */
    private void loadStandards() {
        progressDialog.show();

        ApiClient
                .getInstance()
                .getService()
                .fetchStandards(userSession.token)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String body = response.body().string();
                            JSONArray classes = new JSONArray(body);
                            if (classes.toString().equalsIgnoreCase("[]")) {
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
                                for (int j = 0; j < classes.length(); j++) {
                                    standards.add(classes.get(j).toString());
                                }

                                standardSpinner.setAdapter(standardAdapter);

                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        // Faculties load here only for roles other than staff. Staff get them
                        // through the division spinner's listener.
                        if (!userSession.isStaff()) {
                            loadFaculties();
                        }
                        loadNotes(true);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) {
                            return;
                        }
                        showMessage(getActivity().getResources().getString(R.string.server_error));
                        if (!userSession.isStaff()) {
                            loadFaculties();
                        }
                        loadNotes(true);
                    }
                });
    }

    /**
     * Starts by putting the faculty spinner back on its placeholder and trimming the list to it,
     * so each reply replaces rather than adds to earlier faculties. Staff and admin send the
     * selected class, using an empty string for a placeholder position. Other roles send studentId
     * with empty class fields.
     */
    private void loadFaculties() {
        resetFacultyFilter();
        clearFacultyList();

        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        RequestBody body;
        try {
            JSONObject filter = new JSONObject();
            if (userSession.isStaff() || userSession.isAdmin()) {
                filter.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                filter.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                filter.put("student_id", studentId);
                filter.put("standard", "");
                filter.put("division", "");
            }
            // The filter goes out as UTF-8 bytes of its JSON text with an application/json media
            // type. Any failure while building it aborts the request with a toast.
            body = RequestBody.create(MediaType.parse("application/json"), filter.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        // Each data entry becomes a row built from staff_id and staff_name after the placeholder.
        // An empty data array still resets the adapter and adds a toast naming the class labels.
        ApiClient.getInstance().getService().fetchAssignmentFacultyList(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject rootObject = new JSONObject(response.body().string());
                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray data = rootObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject itemObj = data.getJSONObject(i);
                            spinnerItem = new HashMap<>();
                            spinnerItem.put("id", itemObj.getString("staff_id"));
                            spinnerItem.put("name", itemObj.getString("staff_name"));
                            facultyItems.add(spinnerItem);
                        }
                        facultySpinner.setAdapter(facultyAdapter);
                        if (data.length() == 0) {
                            Toast.makeText(getActivity(), "Faculties are not available for this " + getStringPref("standard") + " " +
                                    "& " + getStringPref("division"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), rootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for the list action and appends each entry's id and text to typeItems after the ALL
     * placeholder. typeItems is not trimmed first, so a second call would add entries after the
     * first set. It also resets and trims the faculty spinner in the same way loadFaculties does.
     */
    private void loadTypes() {
        resetFacultyFilter();
        clearFacultyList();

        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        RequestBody body;
        try {
            JSONObject filter = new JSONObject();
            filter.put("action", "list");
            body = RequestBody.create(MediaType.parse("application/json"), filter.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        ApiClient.getInstance().getService().fetchDdTypes(userSession.token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject rootObject = new JSONObject(response.body().string());
                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray data = rootObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject itemObj = data.getJSONObject(i);
                            spinnerItem = new HashMap<>();
                            spinnerItem.put("id", itemObj.getString("id"));
                            spinnerItem.put("name", itemObj.getString("text"));
                            typeItems.add(spinnerItem);
                        }
                        typeSpinner.setAdapter(typeAdapter);
                        if (data.length() == 0) {
                            Toast.makeText(getActivity(), "Types are not available!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), rootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows exactly one of the list and the empty text, based only on whether notes holds
     * anything. Unlike showMessage, it leaves the empty text's wording alone.
     */
    private void updateEmptyView() {
        if (notes.isEmpty()) {
            notesList.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            notesList.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        }
    }

    /**
     * From Lollipop on, shrinks the panel content with a circular clip from radius to 0 over 300
     * ms, around the same centre toggleFilterPanel uses. The container is hidden only when the
     * animation ends, so the shrink stays visible. The radius is the larger side: a 600 by 400
     * panel gives 600. Older versions hide the panel at once.
     */
    private void hideFilterPanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());
            int cx = filterContainerContent.getLeft() + filterContainerContent.getRight();
            int cy = filterContainerContent.getTop();
            revealAnimator =
                    ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, radius, 0);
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
     * Selecting position 0 on the standard spinner makes its listener collapse divisions to the
     * placeholder. Only spinners not already at 0 are moved.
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
     * loadNotes and updateSelectionSummary compare the title against this placeholder text to
     * decide that no date is set. calendar is not reset, so the picker still opens on the last
     * chosen day.
     */
    private void resetDateFilter() {
        dayTitle.setText(getString(R.string.select_date_assignment));
    }

    /**
     * Position 0 is the faculty placeholder, which loadNotes sends as an empty faculty_id.
     */
    private void resetFacultyFilter() {
        facultySpinner.setSelection(0);
    }

    /**
     * Removes index 1 until only the placeholder is left, then sets the adapter again so the
     * spinner redraws the shorter list.
     */
    private void clearFacultyList() {
        while (facultyItems.size() > 1) {
            facultyItems.remove(1);
        }
        facultySpinner.setAdapter(facultyAdapter);
    }

    /**
     * Position 0 is the ALL row, which loadNotes sends as an empty type_id.
     */
    private void resetTypeFilter() {
        typeSpinner.setSelection(0);
    }

    /**
     * Starts a hint tour at the help action. guideBuilder is stored before the first hint shows
     * because the dismiss listener reuses it for every later hint. The listener switches on the id
     * of the view whose hint was dismissed: help leads to menuFilter, menuFilter to add_work,
     * add_work to the first fully visible row, and any other id ends the tour.
     */
    private void showHelp() {
        if (getActivity() == null) {
            return;
        }
        final GuideView.Builder builder = new GuideView.Builder(getActivity());

        builder.setTitle("Help");
        builder.setContentText("Displays this help screen");
        builder.setGravity(GuideView.Gravity.auto);
        builder.setDismissType(GuideView.DismissType.outside);
        builder.setTargetView(getActivity().findViewById(R.id.help));
        // Each dismissed hint opens the next one in the tour.
        builder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View v) {
                switch (v.getId()) {
                    case R.id.add_work:
                        // With no notes there is no row to point at, since
                        // findFirstCompletelyVisibleItemPosition gives no position, so the tour
                        // stops here.
                        if (notes.isEmpty()) {
                            return;
                        }
                        guideBuilder.setTitle("Digital Diary Note");
                        guideBuilder.setContentSpan((Spannable) Html.fromHtml(userSession.isParent() ?
                                "This row displays the Note Type, Description of the note, Creation date and" +
                                        " the direction arrow in bottom right corner depicts whether the note is received or sent.\n" +
                                        "If a Note is closed, the label named CLOSED will appear." :
                                "This row displays the name of the student, Note Type, Description of the note, Creation date and " +
                                        "the direction arrow in bottom right corner depicts whether the note is received or sent.\n" +
                                        "If a Note is closed, the label named CLOSED will appear."
                        ));
                        guideBuilder.setTargetView(layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()));
                        guideBuilder.build();
                        break;
                    case R.id.help:
                        guideBuilder.setTitle("Filter");
                        guideBuilder.setContentText("User this filter option to filter the list using various parameters");
                        guideBuilder.setTargetView(getActivity().findViewById(R.id.menuFilter));
                        guideBuilder.build();
                        break;
                    case R.id.menuFilter:
                        guideBuilder.setTitle("Add Note");
                        guideBuilder.setContentText("This will open the new screen to add new Digital Diary Note");
                        guideBuilder.setTargetView(getActivity().findViewById(R.id.add_work));
                        guideBuilder.build();
                        break;
                    default:
                        return;
                }
                guideView = guideBuilder.build();
                guideView.show();
            }
        });
        guideBuilder = builder;
        guideView = guideBuilder.build();
        guideView.show();
    }

    /**
     * A visible panel is closed through hideFilterPanel. Otherwise the container is made visible
     * first; from Lollipop on, the content then grows from radius 0 to the larger side over 300
     * ms. On older versions the panel simply appears.
     */
    private void toggleFilterPanel() {
        if (filterContainer.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
            return;
        }
        filterContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = Math.max(filterContainerContent.getWidth(), filterContainerContent.getHeight());
            int cx = filterContainerContent.getLeft() + filterContainerContent.getRight();
            int cy = filterContainerContent.getTop();
            revealAnimator =
                    ViewAnimationUtils.createCircularReveal(filterContainerContent, cx, cy, 0, radius);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.start();
        }
    }

    /**
     * Rebuilds the chip row from the current widget state. It runs on every notes reply, so the
     * chips show what the list was loaded with. Each filter gets a label and outside icon only
     * when it differs from its default.
     */
    private void updateSelectionSummary() {
        // Example: standard 5 with division at position 0 gives Class: 5-ALL; with division A
        // selected it gives Class: 5-A.
        if ((userSession.isStaff() || userSession.isAdmin()) && (standardSpinner.getSelectedItemPosition() != 0 || divisionSpinner.getSelectedItemPosition() != 0)) {
            if (divisionSpinner.getSelectedItemPosition() == 0) {
                classesText.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-ALL");
            } else {
                classesText.setText("Class: " + standardSpinner.getSelectedItem().toString() + "-" + divisionSpinner.getSelectedItem().toString());
            }
            classesText.setVisibility(View.VISIBLE);
            outsideClassIcon.setVisibility(View.VISIBLE);
        } else {
            classesText.setVisibility(View.GONE);
            outsideClassIcon.setVisibility(View.GONE);
        }

        // Any title other than the placeholder counts as a chosen date. The title text goes
        // through the Date(String) constructor and CommonUtils.getIsoDateFormat() for the label,
        // the same conversion loadNotes sends.
        if (!dayTitle.getText().toString().equals(getString(R.string.select_date_assignment))) {
            dateText.setVisibility(View.VISIBLE);
            outsideDateIcon.setVisibility(View.VISIBLE);
            dateText.setText("Date: " + CommonUtils.getIsoDateFormat().format(new Date(dayTitle.getText().toString())));
        } else {
            dateText.setVisibility(View.GONE);
            outsideDateIcon.setVisibility(View.GONE);
        }

        if (facultySpinner.getSelectedItemPosition() != 0) {
            facultyText.setVisibility(View.VISIBLE);
            outsideFacultyIcon.setVisibility(View.VISIBLE);
            facultyText.setText("Faculty: " + ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("name"));
        } else {
            facultyText.setVisibility(View.GONE);
            outsideFacultyIcon.setVisibility(View.GONE);
        }

        if (typeSpinner.getSelectedItemPosition() != 0) {
            typeText.setVisibility(View.VISIBLE);
            outsideTypeIcon.setVisibility(View.VISIBLE);
            typeText.setText("Type: " + ((HashMap<String, String>) typeSpinner.getSelectedItem()).get("name"));
        } else {
            typeText.setVisibility(View.GONE);
            outsideTypeIcon.setVisibility(View.GONE);
        }

        // A status of 2 reads OPEN and any other value besides 1 reads CLOSED. Direction below
        // follows the same rule with SENT and RECEIVED.
        if (statusFilter != 1) {
            statusText.setVisibility(View.VISIBLE);
            outsideStatusIcon.setVisibility(View.VISIBLE);
            statusText.setText("Status: " + (statusFilter == 2 ? "OPEN" : "CLOSED"));
        } else {
            statusText.setVisibility(View.GONE);
            outsideStatusIcon.setVisibility(View.GONE);
        }

        if (directionFilter != 1) {
            directionText.setVisibility(View.VISIBLE);
            outsideDirectionIcon.setVisibility(View.VISIBLE);
            directionText.setText("Direction: " + (directionFilter == 2 ? "SENT" : "RECEIVED"));
        } else {
            directionText.setVisibility(View.GONE);
            outsideDirectionIcon.setVisibility(View.GONE);
        }

        if (classesText.getVisibility() == View.GONE &&
                dateText.getVisibility() == View.GONE &&
                facultyText.getVisibility() == View.GONE &&
                typeText.getVisibility() == View.GONE &&
                statusText.getVisibility() == View.GONE &&
                directionText.getVisibility() == View.GONE) {
            currentSelectionContainer.setVisibility(View.GONE);
        } else {
            currentSelectionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the dialog and sends the chosen standard. divisionCallback fills the divisions list
     * and dismisses the dialog.
     */
    private void loadDivisions(String standard) {

        progressDialog.show();

        ApiClient
                .getInstance()
                .getService()
                .fetchAttendanceDivision(userSession.token, standard)
                .enqueue(divisionCallback);
    }

    /**
     * Adds one day through Calendar, so month and year roll over; the last day of a month becomes
     * the first of the next. The result is written back to dateString and the title in dateFormat.
     * calendar is not updated, so the picker keeps its own last value.
     */
    private void shiftDateForward(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, 1);
        dateString = dateFormat.format(c.getTime());
        dayTitle.setText(dateString);
    }

    /**
     * reset true restarts from page 1 and makes notesCallback replace the list; false asks for the
     * current pageNumber and appends. Offline, it only toasts and closes the dialog, and
     * pageNumber has already been reset by then.
     */
    private void loadNotes(boolean reset) {
        if (reset) {
            pageNumber = 1;
        }
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        RequestBody body;
        try {
            JSONObject filter = new JSONObject();
            filter.put("action", "list");
            // Staff and admin send the selected class, or empty strings for placeholder positions.
            // Other roles always send empty class fields.
            if (userSession.isStaff() || userSession.isAdmin()) {
                filter.put("standard", standardSpinner.getSelectedItemPosition() == 0 ? "" : standardSpinner.getSelectedItem().toString());
                filter.put("division", divisionSpinner.getSelectedItemPosition() == 0 ? "" : divisionSpinner.getSelectedItem().toString());
            } else {
                filter.put("standard", "");
                filter.put("division", "");
            }
            // The date is sent empty while the title holds the placeholder. Otherwise it is the
            // title reformatted by CommonUtils.getIsoDateFormat().
            filter.put("date", dayTitle.getText().toString().equals(getString(R.string.select_date_assignment)) ?
                    "" : CommonUtils.getIsoDateFormat().format(new Date(dayTitle.getText().toString())));
            filter.put("faculty_id", facultySpinner.getSelectedItemPosition() == 0 ?
                    "" : ((HashMap<String, String>) facultySpinner.getSelectedItem()).get("id"));
            filter.put("type_id", typeSpinner.getSelectedItemPosition() == 0 ?
                    "" : ((HashMap<String, String>) typeSpinner.getSelectedItem()).get("id"));
            // Example: statusFilter 3 and directionFilter 2 send status closed and direction sent,
            // while 1 sends all for either.
            filter.put("status", statusFilter == 1 ? "all" : (statusFilter == 2 ? "open" : (statusFilter == 3 ? "closed" : "")));
            filter.put("direction", directionFilter == 1 ? "all" : (directionFilter == 2 ? "sent" : (directionFilter == 3 ? "received" : "")));
            // Only parents and students add student_id. For a parent it is the id from the
            // fragment arguments.
            if (userSession.isParent() || userSession.isStudent()) {
                filter.put("student_id", studentId);
            }
            body = RequestBody.create(MediaType.parse("application/json"), filter.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        // Later pages show the small bar under the list. Page 1 shows the blocking dialog unless
        // it is already open, as when loadStandards opened it.
        if (pageNumber != 1) {
            paginationProgress.setVisibility(View.VISIBLE);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        // Both endpoints take the same body and page number and report to notesCallback.
        if (userSession.isStaff() || userSession.isAdmin()) {
            ApiClient
                    .getInstance()
                    .getService()
                    .postDdMessages(userSession.token, body, pageNumber)
                    .enqueue(notesCallback);
        } else {
            ApiClient
                    .getInstance()
                    .getService()
                    .queryDdMessages(userSession.token, body, pageNumber)
                    .enqueue(notesCallback);
        }
    }

    /**
     * Mirrors shiftDateForward with one day subtracted, so the first of a month steps back to the
     * last day of the previous month.
     */
    private void shiftDateBackward(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, -1);
        dateString = dateFormat.format(c.getTime());
        dayTitle.setText(dateString);
    }

    /**
     * Parses the current title with dateFormat. If the title is not in that pattern, the
     * ParseException is caught and neither the title nor the list changes. Otherwise the title
     * moves one day forward and page 1 reloads.
     */
    private void moveToNextDay() {
        try {
            shiftDateForward(dateFormat.parse(dayTitle.getText().toString()));
            loadNotes(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors moveToNextDay one day back, with the same handling of a title that does not parse.
     */
    private void moveToPreviousDay() {
        try {
            shiftDateBackward(dateFormat.parse(dayTitle.getText().toString()));
            loadNotes(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
