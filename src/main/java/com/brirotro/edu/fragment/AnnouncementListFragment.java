/*
 * Shows a paged list of announcements and ads from the API, caches each fetched page in the local
 * database, and shows that cache instead when there is no network. loadAnnouncements drives all
 * fetching through the shared pageNumber field: pull-to-refresh, the filter search button and
 * returning add or detail screens reset it to 1, endless scrolling requests the next page, page 1
 * replaces the list and later pages append to it. Item clicks open detail or greeting screens, ad
 * clicks record the click and then open a link, an inquiry dialog or the dialer, and ads scrolled
 * into view are marked viewed through a three-state readCount. A long click starts an action mode
 * for deleting several items, and a speed-dial FAB opens the two add screens. Admins and teachers
 * get a filter panel whose values are sent with every list request.
 */
package com.brirotro.edu.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.AddAnnouncementActivity;
import com.brirotro.edu.activity.AddAnnouncementForSelectedUserActivity;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.BirthdayGreetingsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.AnnouncementAdapter;
import com.brirotro.edu.beans.Announcement;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity captured in onCreate and used for intents, toasts, the database and casts to
     * SuperActivity; everything below assumes the fragment is attached to a SuperActivity.
     */
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Snapshot of the adapter's selection taken when deletion is confirmed; the delete response
     * callback reads this same list to remove rows from the database and the adapter, so it must
     * not be replaced while a delete request is in flight.
     */
    List<Announcement> selectedItems;

    private SwipeRefreshLayout swipeRefresh;
    private TextView noRecordText;
    private ProgressBar scrollProgress;

    /**
     * The main FAB toggles a speed-dial menu made of two secondary FABs with text labels; the
     * secondary views and labels start GONE and are shown only by the animator listeners in
     * toggleFabMenu.
     */
    private FloatingActionButton mainFab, addAnnouncementFab, addForUserFab;
    private TextView addAnnouncementLabel, addForUserLabel;
    /**
     * Dimming overlay behind the expanded FAB menu; it is clickable only while the menu is fully
     * expanded, and tapping it collapses the menu again.
     */
    private View fabBackgroundView;
    /**
     * Created lazily on the first toggleFabMenu call; expanding starts them together through
     * fabAnimatorSet, while collapsing reverses each animator on its own.
     */
    private ObjectAnimator mainFabRotateAnimator, addAnnouncementRotateAnimator, addAnnouncementScaleXAnimator,
            addAnnouncementScaleYAnimator, addAnnouncementAlphaAnimator, addForUserRotateAnimator,
            addForUserScaleXAnimator, addForUserScaleYAnimator, addForUserAlphaAnimator,
            addAnnouncementLabelAlphaAnimator, addForUserLabelAlphaAnimator, fabBackgroundAlphaAnimator;
    private AnimatorSet fabAnimatorSet;
    /**
     * fabExpanded is flipped at the end of every toggleFabMenu call, so animator end listeners see
     * the new state. actionModeActive is true from onCreateActionMode until onDestroyActionMode
     * and stops the scroll listener from re-enabling pull-to-refresh during selection.
     */
    boolean fabExpanded = false, actionModeActive = false;

    private EduDatabase database;
    /**
     * Id of the most recently clicked ad, sent as ad_id when the inquiry dialog is submitted.
     */
    private long selectedAnnouncementId;
    /**
     * Rows for the created-by spinner, each a map with "id" and "name"; after loadUsers succeeds,
     * index 0 is a placeholder with an empty id, so spinner positions map directly to list
     * indexes.
     */
    ArrayList<HashMap<String, String>> userList = new ArrayList<>();
    HashMap<String, String> userEntry;

    private AnnouncementAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so every change made here must be followed
     * by a notify call, and it must only be changed on the main thread.
     */
    private List<Announcement> announcements = new ArrayList<>();
    /**
     * Latest page parsed from the API; kept in a field because the database-saving AsyncTask reads
     * it after onResponse has returned.
     */
    private List<Announcement> fetchedAnnouncements;
    /**
     * Shared callback for the contact lookup started by an inquiry-type ad click; it fills the
     * contact fields and always ends by opening the inquiry dialog.
     */
    private ApiCallback<ResponseBody> contactCallback;
    /**
     * Guards the one-time construction of all FAB animators and their listeners in toggleFabMenu.
     */
    private boolean fabAnimatorsCreated = false;
    /**
     * Next page to request. It is reset to 1 by refresh, search, activity results and deletes that
     * empty the list, and it is incremented only after an "ok" response with a non-empty page, so
     * an empty or failed page is requested again on the next scroll.
     */
    private int pageNumber = 1;
    /**
     * Announcement to scroll to and highlight, read from the "Announcement_id" argument; -1 means
     * there is none.
     */
    private int targetAnnouncementId = -1;
    /**
     * Makes sure the online scroll-and-highlight to the target happens only once, even though the
     * target search runs after every appended page.
     */
    private boolean targetScrolled = false;

    /**
     * Duration in milliseconds for the whole FAB expand animation set.
     */
    private long animationDuration = 100;
    private String contactName, contactPhone, contactEmail;
    /**
     * Set once contact details have been parsed successfully; after that, inquiry ad clicks open
     * the dialog directly without another API call.
     */
    private boolean contactLoaded = false;

    // Selection mode
    private boolean selectionMode = false;

    /**
     * readCount states for ads: unviewed (0) becomes pending (-1) while the view request is in
     * flight, then viewed (1) on success or unviewed again on failure. Because only unviewed ads
     * are sent, the pending state keeps repeated scroll events from sending duplicate requests.
     */
    public static int viewedStatus = 1;
    public static int unviewedStatus = 0;
    public static int pendingStatus = -1;

    // Request Body
    JSONObject requestJson;
    /**
     * Shared by markViewed and recordAdClick; each call rebuilds both fields just before
     * enqueueing, so whichever method ran last owns their contents.
     */
    RequestBody requestBody;

    // Menu
    private ActionMode actionMode;
    /**
     * Built by createActionModeCallback in onCreateView before the long-click listener can pass it
     * to startSupportActionMode.
     */
    private ActionMode.Callback actionModeCallback;

    // Selection listener for adapter
    AnnouncementAdapter.AnnouncementListener itemClickListener;

    // Filters
    private View filterContainer, filterContent, currentSelectionContainer;
    /**
     * Dates picked in the filter panel; both start as the current date and are replaced with a new
     * GregorianCalendar when a date is chosen, or with a fresh current date on reset.
     */
    private Calendar startDate, endDate;
    private SimpleAdapter createdByAdapter;
    private EditText searchTitleEdit;
    /**
     * Filter values captured only when the search button is clicked, and null until then;
     * loadAnnouncements sends null instead of them for students and parents.
     */
    private String searchTitle, startDateFilter, endDateFilter, createdByFilter, forUserFilter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes back from both add screens and code 3 from the detail screen; on
        // RESULT_OK the list is reloaded from page 1. Turning the refresh indicator on first makes
        // loadAnnouncements treat this as a refresh, so it skips the full-screen progress dialog.
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 1 || requestCode == 2 || requestCode == 3)
                && resultCode == Activity.RESULT_OK) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    pageNumber = 1;
                    loadAnnouncements();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createService();
        database = new EduDatabase(context);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The filter menu item is visible only to admins and teachers, who are also the only users
        // whose filter values are sent with requests.
        inflater.inflate(R.menu.menu_announcement_list, menu);

        // set visibility of filter menu
        menu.findItem(R.id.menuFilter).setVisible(userSession.isAdmin() || userSession.isTeacher());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement, container, false);

        noRecordText = view.findViewById(R.id.noRecordTextView);

        fabBackgroundView = view.findViewById(R.id.fab_background_view);
        mainFab = view.findViewById(R.id.fab);
        addAnnouncementFab = view.findViewById(R.id.fab1);
        addForUserFab = view.findViewById(R.id.fab2);
        addAnnouncementLabel = view.findViewById(R.id.tv_fab1);
        addForUserLabel = view.findViewById(R.id.tv_fab2);

        // Load ad
        loadAd(view.findViewById(R.id.adView), 8);

        // initially set visibility of all views to false
        fabBackgroundView.setVisibility(View.GONE);
        addAnnouncementFab.setVisibility(View.GONE);
        addForUserFab.setVisibility(View.GONE);
        addAnnouncementLabel.setVisibility(View.GONE);
        addForUserLabel.setVisibility(View.GONE);

        scrollProgress = view.findViewById(R.id.progressbar_endless_scroll);
        recyclerView = view.findViewById(R.id.rv_announcements);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // set FAB visibility
        if (((userSession.userType.equals("staff") || userSession.userType.equals("faculty"))
                && getLoggedUser() != null && getLoggedUser().announcements.canAdd == 1)) {
            mainFab.setVisibility(View.VISIBLE);

            // hide on scroll
            CommonUtils.attachScrollListener(recyclerView, mainFab);
        } else
            mainFab.setVisibility(View.GONE);

        createActionModeCallback();

        itemClickListener = new AnnouncementAdapter.AnnouncementListener() {
            @Override
            public void onItemLongClicked(Announcement announcement, int position) {

                // selection mode can't be started for students and parents
                if (userSession.isStudent() || userSession.isParent())
                    return;

                // if current user is not authorized to delete return
                if (getLoggedUser() == null || getLoggedUser().announcements.canDelete != 1)
                    return;

                if (!selectionMode) {
                    // start selection mode
                    actionMode = ((SuperActivity) context).startSupportActionMode(actionModeCallback);
                    selectionMode = true;
                }
            }

            @Override
            public void onItemClicked(Announcement announcement, int position) {
                if (!selectionMode) {
                    if (announcement.type == 4) {
                        Intent intent = new Intent(context, BirthdayGreetingsActivity.class);
                        intent.putExtra("birthdayString", announcement.target);
                        intent.putExtra("isStudentBirthday", true);
                        startActivity(intent);
                    } else if (announcement.type == 5) {
                        Intent intent = new Intent(context, BirthdayGreetingsActivity.class);
                        intent.putExtra("birthdayString", announcement.target);
                        intent.putExtra("isStudentBirthday", false);
                        startActivity(intent);
                    } else {
                        // if click is not in selection mode start activity to view detail
                        Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                        intent.putExtra("announcementID", String.valueOf(announcement.announcementId));
                        // Request code 3 makes a RESULT_OK return from the detail screen reload
                        // the list.
                        startActivityForResult(intent, 3);
                    }

                } else {
                    // toggle selected status
                    announcement.expanded = !announcement.expanded;
                    actionMode.invalidate();

                    // update view
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onAdClicked(Announcement announcement, int position) {
                // register click with API
                recordAdClick(announcement);

                selectedAnnouncementId = announcement.announcementId;
                // handle ad type
                switch (announcement.type) {
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(announcement.target));
                        // Checking resolveActivity first avoids starting an intent that no
                        // installed app can handle, and the user gets a toast instead.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 2:
                        // If inquiry contact details haven't been fetched
                        if (!contactLoaded) {
                            if (!CommonUtils.isNetworkAvailable(context)) {
                                CommonUtils.showNoInternetToast(context);
                                return;
                            }
                            progressDialog.show();

                            // call API to load data
                            switch (userSession.userType.toLowerCase()) {
                                case "staff":
                                    ApiClient.getInstance().getService().fetchUserByType(userSession.token, "staff", userSession.userId).enqueue(contactCallback);
                                    break;
                                case "faculty":
                                    ApiClient.getInstance().getService().fetchUserByType(userSession.token, "staff", userSession.userId).enqueue(contactCallback);
                                    break;
                                case "parent":
                                    ApiClient.getInstance().getService().fetchUserByType(userSession.token, "parent", userSession.userId).enqueue(contactCallback);
                                    break;
                                case "student":
                                    ApiClient.getInstance().getService().searchStudentByUserId(userSession.token, userSession.userId).enqueue(contactCallback);
                                    break;
                            }
                        } else
                            showInquiryDialog();

                        break;

                    case 3:
                        // dial phone number
                        CommonUtils.dialPhoneNumber(context, announcement.target);

                        break;
                }
            }
        };

        // Reads the first element of data and builds the display name from first_name, adding a
        // space and last_name only when last_name is non-empty; for example first "A" and last "B"
        // give "A B", and an empty last name gives just "A". The dialog opens after a parse
        // failure as well, just without prefilled fields.
        contactCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    String responseString = response.body().string();

                    JSONObject rootObject = new JSONObject(responseString);
                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject jsonObject = rootObject.getJSONArray("data").getJSONObject(0);
                        contactName = jsonObject.getString("first_name") + (TextUtils.isEmpty(jsonObject.getString("last_name")) ?
                                "" : (" " + jsonObject.getString("last_name")));
                        contactPhone = jsonObject.getString("phone_no");
                        contactEmail = jsonObject.getString("email");
                        contactLoaded = true;
                    }
                } catch (Exception e) {
                    // A parse failure is shown in the empty-state text view rather than as a
                    // toast.
                    noRecordText.setText(R.string.toast_parsing_error);
                    noRecordText.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }

                showInquiryDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // When isRetrying() reports true, this handler stops after the super call;
                // otherwise it dismisses the progress dialog, shows a server error and still opens
                // the dialog so the user can type contact details by hand.
                super.onFailure(call, t);

                if (isRetrying())
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                showInquiryDialog();
            }
        };
        // The adapter shares the announcements list field, so later additions and removals here
        // are visible to it once notified.
        adapter = new AnnouncementAdapter(context, announcements, itemClickListener);
        // endless scrolling support in recyclerview
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // First check if connectivity is currently on
                if (!CommonUtils.isNetworkAvailable(context))
                    return;

                // Load the next page
                loadAnnouncements();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        // Tracks the range of completely visible rows so ads inside it can be marked viewed, and
        // enables pull-to-refresh only while the first row is completely visible and no action
        // mode is running.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int firstVisible, lastVisible;
            boolean initialCheckDone = false;

            // Walks the visible positions from first to last inclusive and sends a view request
            // only for ads still unviewed. A position of -1, reported when no row is completely
            // visible, makes get throw, and the catch stops the loop.
            void markVisibleAdsViewed() {
                if (announcements.isEmpty())
                    return;

                try {
                    for (int i = firstVisible; i <= lastVisible; i++) {
                        if (announcements.get(i).isAd == 1
                                && announcements.get(i).readCount == unviewedStatus)
                            markViewed(announcements.get(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                if (!actionModeActive)
                    swipeRefresh.setEnabled(firstVisible == 0);

                // The first onScrolled call, which also comes after the initial layout, checks the
                // ads visible on screen once; after that, ads are checked only when scrolling
                // comes to rest.
                if (initialCheckDone)
                    return;

                initialCheckDone = true;
                markVisibleAdsViewed();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // act only once scrolling has stopped
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    return;

                // For Ad items, check if view was marked
                markVisibleAdsViewed();
            }
        });
        recyclerView.setAdapter(adapter);

        // Bound after the scroll listeners were added; those listeners read the field only from
        // callbacks that run after onCreateView has finished.
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        // Both the main FAB and the overlay toggle the menu, so tapping outside the expanded menu
        // collapses it.
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFabMenu();
            }
        });
        fabBackgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFabMenu();
            }
        });

        // The button and its label share one listener. Each add screen is started with request
        // code 1 so a successful add reloads the list, and the menu is toggled closed behind it.
        View.OnClickListener addAnnouncementClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start add Announcement activity
                Intent intent = new Intent(context, AddAnnouncementActivity.class);
                startActivityForResult(intent, 1);
                toggleFabMenu();
            }
        };
        View.OnClickListener addForUserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start AddAnnouncementForSelectedUser activity
                Intent intent = new Intent(context, AddAnnouncementForSelectedUserActivity.class);
                startActivityForResult(intent, 1);
                toggleFabMenu();
            }
        };

        // attach listeners
        addAnnouncementFab.setOnClickListener(addAnnouncementClickListener);
        addAnnouncementLabel.setOnClickListener(addAnnouncementClickListener);
        addForUserFab.setOnClickListener(addForUserClickListener);
        addForUserLabel.setOnClickListener(addForUserClickListener);

        // announcement to scroll to, if passed in the arguments
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("Announcement_id")))
            targetAnnouncementId = Integer.parseInt(getArguments().getString("Announcement_id"));

        setupFilterViews(view);

        // Fetch announcements according to filters from API
        if (CommonUtils.isNetworkAvailable(context))
            loadAnnouncements();
        else {
            // Show from DB
            new AsyncTask<String, String, String>() {
                // Rows are collected off the main thread and merged into the shared list only in
                // onPostExecute, so the adapter's list is never changed from a background thread.
                private final List<Announcement> cached = new ArrayList<>();

                @Override
                protected String doInBackground(String... strings) {
                    // Offline, the cached announcements for this user are read in the
                    // background. They are added to the list and the adapter is notified in
                    // onPostExecute.
                    cached.addAll(database.getAnnouncements(userSession.userId));
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    announcements.addAll(cached);
                    adapter.notifyDataSetChanged();
                    // An empty cache shows the no-connection image above the empty-state text, and
                    // the target search is skipped.
                    if (announcements.isEmpty()) {
                        noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                        noRecordText.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Every cached row whose id matches the target is scrolled to, and its
                    // highlight is delayed by 200 ms so it is applied after the smooth scroll has
                    // started bringing the row on screen.
                    if (targetAnnouncementId != -1) {
                        for (int i = 0; i < announcements.size(); i++) {
                            if (announcements.get(i).announcementId == targetAnnouncementId) {
                                recyclerView.smoothScrollToPosition(i);
                                final int position = i;
                                recyclerView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.highlightItem(position);
                                    }
                                }, 200);
                            }
                        }
                    }
                }
            }.execute();
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle clicking events on menu item
        if (item.getItemId() == R.id.menuFilter) {

            // if filter container shown, hide it
            if (filterContainer.getVisibility() == View.VISIBLE) {
                hideFilterPanel();
            } else
                showFilterPanel();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.announcement_title));
    }

    /**
     * Builds the inquiry dialog for the ad in selectedAnnouncementId, prefilled with the loaded
     * contact fields. Name and contact number are required and email is optional but must be valid
     * if given; the request carries token, ad_id, name, phone and email, and the dialog stays open
     * unless the server answers with status "ok".
     */
    private void showInquiryDialog() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View alertView = layoutInflater.inflate(R.layout.custom_dialog_ad_inquiry, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(alertView)
                .create();
        AppCompatButton btnSend = alertView.findViewById(R.id.btnSend);
        alertView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard using whichever field currently has focus in the dialog
                // before dismissing it.
                View view = alertDialog.getCurrentFocus();
                if (view != null)
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        });

        // Set contact info
        ((EditText) alertView.findViewById(R.id.etUserName)).setText(contactName);
        ((EditText) alertView.findViewById(R.id.etUserContact)).setText(contactPhone);
        ((EditText) alertView.findViewById(R.id.etUserEmail)).setText(contactEmail);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (!CommonUtils.isNetworkAvailable(context)) {
                    CommonUtils.showNoInternetToast(context);
                    return;
                }

                String name = ((EditText) alertView.findViewById(R.id.etUserName)).getText().toString().trim();
                String contact = ((EditText) alertView.findViewById(R.id.etUserContact)).getText().toString().trim();
                String email = ((EditText) alertView.findViewById(R.id.etUserEmail)).getText().toString().trim();

                // check conditions
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(context, "Please enter your name!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(contact)) {
                    Toast.makeText(context, "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!TextUtils.isEmpty(email) && !CommonUtils.isValidEmail(email)) {
                    Toast.makeText(context, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The service is created again before the request, as in onCreate.
                ApiClient.getInstance().createService();

                // Create request body
                JSONObject ob = new JSONObject();
                RequestBody body;
                try {
                    ob.put("token", userSession.token);
                    ob.put("ad_id", String.valueOf(selectedAnnouncementId));
                    ob.put("name", name);
                    ob.put("phone", contact);
                    ob.put("email", email);
                    // The JSON is sent as UTF-8 bytes with an application/json media type; a JSON
                    // error aborts before the progress dialog is shown.
                    body = RequestBody.create(MediaType.parse("application/json"), ob.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                progressDialog.show();
                ApiClient.getInstance().getService().saveInfo(body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        try {
                            String responseString = response.body().string();

                            JSONObject rootObject = new JSONObject(responseString);
                            // The server's messages text is shown before the status is checked, so
                            // both success and failure messages reach the user.
                            Toast.makeText(context, rootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                                // dismiss dialog
                                if (alertDialog != null)
                                    alertDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        // When isRetrying() reports true, nothing more runs here; otherwise the
                        // progress dialog is closed, a server error is shown and the inquiry
                        // dialog stays open.
                        if (isRetrying())
                            return;

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Hides the keyboard whichever way the dialog is dismissed: the cancel button, a
        // successful send, or a tap outside it.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // hide keyboard
                try {
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Admins must have the created-by user list before the panel opens, so the first open calls
     * loadUsers, which shows the panel only on success; teachers, and admins whose list is already
     * loaded, get the panel straight away.
     */
    private void showFilterPanel() {
        if (userSession.isAdmin() && userList.isEmpty()) {
            loadUsers();
        } else
            ViewUtils.setFilterVisible(true, filterContainer, filterContent);
    }

    /**
     * Expands or collapses the speed-dial menu and ends any running selection mode first, so the
     * two are never active together. The animators are built on the first call. Expanding starts
     * the whole set unless it is already running, collapsing reverses each animator on its own,
     * and fabExpanded is flipped before any end callback fires, so those callbacks see the new
     * state.
     */
    private void toggleFabMenu() {

        // if selection mode is running then stop it
        if (actionMode != null)
            if (selectionMode) {
                actionMode.finish();
            }

        if (!fabAnimatorsCreated) {
            // When expanding, the main FAB turns to -45 degrees while each secondary FAB spins
            // from 360 to 0 degrees and grows from scale 0 and alpha 0 to full size; the labels
            // and overlay only fade in.
            mainFabRotateAnimator = ObjectAnimator.ofFloat(mainFab, "rotation", 0f, -45f);

            addAnnouncementRotateAnimator = ObjectAnimator.ofFloat(addAnnouncementFab, "rotation", 360f, 0f);
            addAnnouncementScaleXAnimator = ObjectAnimator.ofFloat(addAnnouncementFab, "scaleX", 0f, 1f);
            addAnnouncementScaleYAnimator = ObjectAnimator.ofFloat(addAnnouncementFab, "scaleY", 0f, 1f);
            addAnnouncementAlphaAnimator = ObjectAnimator.ofFloat(addAnnouncementFab, "alpha", 0f, 1f);

            addForUserRotateAnimator = ObjectAnimator.ofFloat(addForUserFab, "rotation", 360f, 0f);
            addForUserScaleXAnimator = ObjectAnimator.ofFloat(addForUserFab, "scaleX", 0f, 1f);
            addForUserScaleYAnimator = ObjectAnimator.ofFloat(addForUserFab, "scaleY", 0f, 1f);
            addForUserAlphaAnimator = ObjectAnimator.ofFloat(addForUserFab
                    , "alpha", 0f, 1f);

            addAnnouncementLabelAlphaAnimator = ObjectAnimator.ofFloat(addAnnouncementLabel, "alpha", 0f, 1f);
            addForUserLabelAlphaAnimator = ObjectAnimator.ofFloat(addForUserLabel, "alpha", 0f, 1f);
            fabBackgroundAlphaAnimator = ObjectAnimator.ofFloat(fabBackgroundView, "alpha", 0f, 1f);

            // This listener sits on an animator that runs both forward, through the set, and in
            // reverse on collapse, so it handles both directions. At the start everything is shown
            // but not clickable during the motion; at the end the views become clickable if the
            // menu is expanded, or GONE and unclickable if it is collapsing.
            fabBackgroundAlphaAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    addAnnouncementFab.setVisibility(View.VISIBLE);
                    addForUserFab.setVisibility(View.VISIBLE);

                    addAnnouncementLabel.setVisibility(View.VISIBLE);
                    addForUserLabel.setVisibility(View.VISIBLE);

                    fabBackgroundView.setVisibility(View.VISIBLE);

                    addAnnouncementFab.setClickable(false);
                    addForUserFab.setClickable(false);

                    addAnnouncementLabel.setClickable(false);
                    addForUserLabel.setClickable(false);

                    fabBackgroundView.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // to hide the animation when the reverse is over
                    if (fabExpanded) {
                        addAnnouncementFab.setVisibility(View.VISIBLE);
                        addForUserFab.setVisibility(View.VISIBLE);

                        addAnnouncementLabel.setVisibility(View.VISIBLE);
                        addForUserLabel.setVisibility(View.VISIBLE);

                        fabBackgroundView.setVisibility(View.VISIBLE);

                        addAnnouncementFab.setClickable(true);
                        addForUserFab.setClickable(true);

                        addAnnouncementLabel.setClickable(true);
                        addForUserLabel.setClickable(true);

                        fabBackgroundView.setClickable(true);
                    } else {
                        addAnnouncementFab.setVisibility(View.GONE);
                        addForUserFab.setVisibility(View.GONE);

                        addAnnouncementLabel.setVisibility(View.GONE);
                        addForUserLabel.setVisibility(View.GONE);

                        fabBackgroundView.setVisibility(View.GONE);

                        addAnnouncementFab.setClickable(false);
                        addForUserFab.setClickable(false);

                        addAnnouncementLabel.setClickable(false);
                        addForUserLabel.setClickable(false);

                        fabBackgroundView.setClickable(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // All twelve animators play together with one shared duration, so the menu expands as
            // a single motion.
            fabAnimatorSet = new AnimatorSet();
            fabAnimatorSet.setDuration(animationDuration);
            fabAnimatorSet.playTogether(mainFabRotateAnimator, addAnnouncementRotateAnimator,
                    addAnnouncementScaleXAnimator, addAnnouncementScaleYAnimator, addAnnouncementAlphaAnimator,
                    addForUserRotateAnimator, addForUserScaleXAnimator, addForUserScaleYAnimator, addForUserAlphaAnimator,
                    addAnnouncementLabelAlphaAnimator, addForUserLabelAlphaAnimator, fabBackgroundAlphaAnimator);

            // Collapsing reverses the child animators, not the set, so this listener runs only for
            // expansion. It does not touch the labels' clickability; that is handled by the
            // overlay animator's listener.
            fabAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    addAnnouncementFab.setVisibility(View.VISIBLE);
                    addForUserFab.setVisibility(View.VISIBLE);

                    addAnnouncementLabel.setVisibility(View.VISIBLE);
                    addForUserLabel.setVisibility(View.VISIBLE);

                    fabBackgroundView.setVisibility(View.VISIBLE);

                    addAnnouncementFab.setClickable(false);
                    addForUserFab.setClickable(false);

                    fabBackgroundView.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // to hide the animation when the reverse is over
                    if (fabExpanded) {
                        addAnnouncementFab.setVisibility(View.VISIBLE);
                        addForUserFab.setVisibility(View.VISIBLE);

                        addAnnouncementLabel.setVisibility(View.VISIBLE);
                        addForUserLabel.setVisibility(View.VISIBLE);

                        fabBackgroundView.setVisibility(View.VISIBLE);

                        addAnnouncementFab.setClickable(true);
                        addForUserFab.setClickable(true);

                        fabBackgroundView.setClickable(true);
                    } else {
                        addAnnouncementFab.setVisibility(View.GONE);
                        addForUserFab.setVisibility(View.GONE);

                        addAnnouncementLabel.setVisibility(View.GONE);
                        addForUserLabel.setVisibility(View.GONE);

                        fabBackgroundView.setVisibility(View.GONE);

                        addAnnouncementFab.setClickable(false);
                        addForUserFab.setClickable(false);

                        fabBackgroundView.setClickable(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            fabAnimatorsCreated = true;
        }

        // Reversing each animator plays it back from its current value, so collapsing mirrors the
        // expansion step by step.
        if (fabExpanded) {
            mainFabRotateAnimator.reverse();

            addAnnouncementRotateAnimator.reverse();
            addAnnouncementScaleXAnimator.reverse();
            addAnnouncementScaleYAnimator.reverse();
            addAnnouncementAlphaAnimator.reverse();

            addForUserRotateAnimator.reverse();
            addForUserScaleXAnimator.reverse();
            addForUserScaleYAnimator.reverse();
            addForUserAlphaAnimator.reverse();

            addAnnouncementLabelAlphaAnimator.reverse();
            addForUserLabelAlphaAnimator.reverse();
            fabBackgroundAlphaAnimator.reverse();
        } else {
            // A second tap while the expansion is still running does not restart the set.
            if (!fabAnimatorSet.isRunning())
                fabAnimatorSet.start();
        }

        fabExpanded = !fabExpanded;
    }

    /**
     * Requests the page in pageNumber using the current filters. Without a network it only stops
     * the refresh indicator and shows a toast. Page 1 replaces the list, any later page is
     * appended, and pageNumber advances only after an "ok" response with data, so empty or failed
     * pages are requested again later.
     */
    private void loadAnnouncements() {

        // First check if connectivity is currently on
        if (!CommonUtils.isNetworkAvailable(context)) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            CommonUtils.showNoInternetToast(context);
            return;
        }

        // refreshing always restarts from page 1
        if (swipeRefresh.isRefreshing())
            pageNumber = 1;

        // display progress
        if (!swipeRefresh.isRefreshing()) {
            // The full-screen dialog appears only for a page 1 load that is not a pull-to-refresh;
            // later pages show the small progress bar at the bottom instead.
            if (pageNumber == 1)
                progressDialog.show();
        }

        // show loading icon at bottom if should load next page
        if (pageNumber != 1)
            scrollProgress.setVisibility(View.VISIBLE);

        // Call API service to fetch announcements for the current page
        ApiClient.getInstance().getService().searchAnnouncements(userSession.token,
                (userSession.isStudent() || userSession.isParent()) ? null : searchTitle,
                (userSession.isStudent() || userSession.isParent()) ? null : startDateFilter,
                (userSession.isStudent() || userSession.isParent()) ? null : endDateFilter,
                (userSession.isStudent() || userSession.isParent()) ? null : createdByFilter,
                (userSession.isStudent() || userSession.isParent()) ? null : forUserFilter,
                pageNumber).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // hide filter panel
                    if (filterContainer.getVisibility() == View.VISIBLE)
                        hideFilterPanel();

                    // on first page, clear previous list and notify empty to adapter
                    if (pageNumber == 1) {
                        // On page 1 the old rows are cleared before the body is parsed, so a
                        // failed first page leaves the list empty and the empty-state text can
                        // show.
                        announcements.clear();
                        adapter.notifyDataSetChanged();
                    }

                    JSONObject rootObject = new JSONObject(response.body().string());

                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {

                        // notify the dashboard about the update
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 3));
                        // Two local broadcasts with the same action but dashboard_item 3 and 4 are
                        // sent on every successful response, before the data is checked.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 4));
                        // if there is no record, hide it before adding new data
                        if (noRecordText.getVisibility() == View.VISIBLE)
                            noRecordText.setVisibility(View.GONE);

                        fetchedAnnouncements = new ArrayList<>();
                        // Gson maps the data array into Announcement objects.
                        fetchedAnnouncements = new Gson().fromJson(rootObject.getString("data"), (new TypeToken<List<Announcement>>() {
                        }.getType()));

                        // if the fetchedAnnouncements are empty
                        if (fetchedAnnouncements.isEmpty()) {
                            if (scrollProgress.getVisibility() == View.VISIBLE)
                                scrollProgress.setVisibility(View.GONE);
                            // if no record is present then display the textView to inform the user
                            if (pageNumber == 1) {
                                if (rootObject.has("messages") && !TextUtils.isEmpty(rootObject.getString("messages")))
                                    noRecordText.setText(rootObject.getString("messages"));
                                else
                                    noRecordText.setText(R.string.no_record);
                                noRecordText.setVisibility(View.VISIBLE);
                            }

                            // if swipe layout refreshing remove it
                            if (swipeRefresh.isRefreshing())
                                swipeRefresh.setRefreshing(false);

                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            return;
                        }
                        // The page is written to the database for this user in the background and
                        // merged into the list only in onPostExecute, on the main thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void[] objects) {
                                database.saveAnnouncements(userSession.userId, fetchedAnnouncements);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // pageNumber has already been incremented by the time this runs;
                                // for example after page 1 it is 2 here, so the range-insert
                                // branch runs with index 0 on the list that was cleared earlier,
                                // notifying exactly the rows just added.
                                if (pageNumber == 1) {
                                    announcements.addAll(fetchedAnnouncements);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    int index = announcements.size();
                                    announcements.addAll(fetchedAnnouncements);
                                    int end = announcements.size();
                                    adapter.notifyItemRangeInserted(index, end - index);
                                }

                                // Searches the whole list after each page, so a target that
                                // arrives on a later page is still found; targetScrolled then
                                // stops any further scrolling to it.
                                if (!targetScrolled && targetAnnouncementId != -1) {
                                    for (int i = 0; i < announcements.size(); i++) {
                                        if (announcements.get(i).announcementId == targetAnnouncementId) {
                                            targetScrolled = true;
                                            recyclerView.smoothScrollToPosition(i);
                                            final int position = i;
                                            recyclerView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.highlightItem(position);
                                                }
                                            }, 200);
                                        }
                                    }
                                }

                                // on complete of fetching hide endless scroll bar
                                if (scrollProgress.getVisibility() == View.VISIBLE)
                                    scrollProgress.setVisibility(View.GONE);

                                if (swipeRefresh.isRefreshing())
                                    swipeRefresh.setRefreshing(false);

                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        }.execute();
                        // Runs right after execute and before onPostExecute, which is why
                        // onPostExecute sees the next page number.
                        pageNumber++;
                    } else {
                        // Hide endless scroll bar if visible
                        if (scrollProgress.getVisibility() == View.VISIBLE)
                            scrollProgress.setVisibility(View.GONE);

                        if (swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // A non-ok status on page 1 replaces the empty list with the server's
                        // message; on later pages the loaded rows stay and the message is shown as
                        // a toast.
                        if (pageNumber == 1) {
                            noRecordText.setText(rootObject.getString("messages"));
                            noRecordText.setVisibility(View.VISIBLE);
                        } else
                            Toast.makeText(context, rootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Any parse or IO error clears all three loading indicators before the toast
                    // so none of them stays on screen.
                    if (scrollProgress.getVisibility() == View.VISIBLE)
                        scrollProgress.setVisibility(View.GONE);
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // When isRetrying() reports true, the indicators are left as they are and nothing
                // else runs.
                if (isRetrying())
                    return;

                // Hide endless scroll bar if visible
                if (scrollProgress.getVisibility() == View.VISIBLE)
                    scrollProgress.setVisibility(View.GONE);

                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                // Show no record text if this event triggered on load of first page
                if (announcements.isEmpty()) {
                    noRecordText.setText(context.getResources().getString(R.string.server_error));
                    noRecordText.setVisibility(View.VISIBLE);
                } else
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the staff list for the admin created-by spinner. On "ok" it adds the "SELECT"
     * placeholder with an empty id, opens the filter panel, then appends one row per staff member;
     * for example two staff members give three rows, and spinner position 1 maps to the first one.
     */
    private void loadUsers() {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        progressDialog.show();
        ApiClient.getInstance().getService().fetchAnnouncementFacultyList(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    progressDialog.dismiss();
                    JSONObject rootObject = new JSONObject(response.body().string());

                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        userEntry = new HashMap<>();
                        userEntry.put("id", "");
                        userEntry.put("name", "SELECT");
                        userList.add(userEntry);

                        // show filter panel
                        ViewUtils.setFilterVisible(true, filterContainer, filterContent);

                        JSONArray jsonArray = rootObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // add to list
                            userEntry = new HashMap<>();
                            userEntry.put("id", jsonArray.getJSONObject(i).getString("user_id"));
                            userEntry.put("name", jsonArray.getJSONObject(i).getString("staff_name"));
                            userList.add(userEntry);
                        }

                        // update adapter
                        createdByAdapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(getActivity(), rootObject.getString("messages"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Errors are shown only while the fragment is still attached to an activity.
                    if (getActivity() == null)
                        return;
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (getActivity() == null)
                    return;

                // When isRetrying() reports true, the dialog is left open; otherwise it is closed
                // without any message.
                if (isRetrying())
                    return;

                progressDialog.dismiss();
            }
        });
    }

    private void hideFilterPanel() {
        // Closes the panel through the shared helper used when it was opened, so both directions
        // stay consistent.
        ViewUtils.setFilterVisible(false, filterContainer, filterContent);
    }

    @Override
    public void onRefresh() {
        pageNumber = 1;
        loadAnnouncements();
    }

    /**
     * Builds the contextual delete mode. Starting it locks the drawer and disables
     * pull-to-refresh; each invalidate updates the "Selected : n" title and hides delete while
     * nothing is selected; ending it clears the selection and restores the drawer, the flags and
     * pull-to-refresh.
     */
    private void createActionModeCallback() {

        actionModeCallback = new ActionMode.Callback() {

            int selectedCount = 0;
            MenuItem deleteMenuItem;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                ((SuperActivity) getActivity()).lockDrawer();

                actionModeActive = true;
                mode.getMenuInflater().inflate(R.menu.contextual_menu_announcement, menu);
                deleteMenuItem = menu.findItem(R.id.item_delete);
                swipeRefresh.setEnabled(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // The count comes from the adapter, which tracks selection on each item;
                // onItemClicked calls invalidate after every toggle so this runs again.
                selectedCount = adapter.getSelectedItems().size();

                // update title
                mode.setTitle("Selected : " + selectedCount);

                if (selectedCount == 0)
                    deleteMenuItem.setVisible(false);
                else
                    deleteMenuItem.setVisible(true);

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                if (item.getItemId() == R.id.item_delete) {
                    // Deletion needs confirmation. Selected ids go in one request as a JSON array,
                    // for example ids 5 and 9 give {"announcement_id":[5,9]}. On an "ok" status
                    // those rows are removed from the database and the adapter, an emptied list
                    // reloads from page 1, and the mode is finished; any other status only shows
                    // the server message.
                    new AlertDialog.Builder(context)
                            .setTitle("Confirm Delete")
                            .setMessage("Are you sure you want to delete selected items?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (!CommonUtils.isNetworkAvailable(context)) {
                                        CommonUtils.showNoInternetToast(context);
                                        return;
                                    }

                                    // get selected items
                                    selectedItems = adapter.getSelectedItems();

                                    List<Long> announcementIds = new ArrayList<>();
                                    for (Announcement announcement : selectedItems
                                            ) {
                                        announcementIds.add(announcement.announcementId);
                                    }

                                    // Nothing is sent when the selection is empty, although the
                                    // delete item is already hidden in that case.
                                    if (announcementIds.isEmpty())
                                        return;

                                    // prepare JSONObject
                                    JSONObject requestObject = new JSONObject();
                                    RequestBody requestData;
                                    try {
                                        requestObject.put("announcement_id", new JSONArray(announcementIds));
                                        requestData = RequestBody.create(MediaType
                                                        .parse("application/json")
                                                , requestObject.toString().getBytes(StandardCharsets.UTF_8));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    progressDialog.show();
                                    ApiClient.getInstance().getService().deleteAnnouncements(userSession.token, requestData)
                                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {

                                                @Override
                                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                    try {

                                                        // Nothing runs once the fragment has lost its
                                                        // activity, since the response may arrive after the
                                                        // user has left.
                                                        if (getActivity() == null)
                                                            return;

                                                        if (progressDialog.isShowing())
                                                            progressDialog.dismiss();

                                                        String responseString = response.body().string();

                                                        JSONObject rootObject = new JSONObject(responseString);
                                                        Toast.makeText(context, rootObject.getString("messages"), Toast
                                                                .LENGTH_SHORT).show();

                                                        // The selection and the action mode are kept when
                                                        // the server refuses, so the user can try again.
                                                        if (!rootObject.getString("status").equalsIgnoreCase("ok"))
                                                            return;

                                                        // remove deleted items from DB
                                                        for (Announcement a : selectedItems
                                                                ) {
                                                            database.deleteAnnouncementById(a.announcementId);
                                                        }

                                                        // update adapter
                                                        adapter.removeItems(selectedItems);

                                                        // reload if the list became empty
                                                        if (announcements.size() == 0) {
                                                            pageNumber = 1;
                                                            loadAnnouncements();
                                                        }

                                                        // Finish action mode
                                                        mode.finish();
                                                    } catch (Exception e) {
                                                        if (getActivity() == null || !isAdded())
                                                            return;

                                                        Toast.makeText(context, R.string
                                                                .toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                    super.onFailure(call, t);

                                                    if (getActivity() == null && !isAdded())
                                                        return;

                                                    // When isRetrying() reports true, the toast and
                                                    // dialog dismissal are skipped.
                                                    if (isRetrying())
                                                        return;

                                                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    if (progressDialog.isShowing())
                                                        progressDialog.dismiss();
                                                }
                                            });
                                }
                            })
                            .setNegativeButton("No", null)
                            .create()
                            .show();
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();
                // Clearing the adapter selection resets the per-item flags that the count and the
                // delete list were read from.
                if (adapter != null) {
                    adapter.clearSelection();
                    selectionMode = false;
                }
                actionModeActive = false;
                swipeRefresh.setEnabled(true);
            }
        };
    }

    /**
     * Reports one ad as viewed. The ad becomes pending before the request so scroll checks skip it
     * while the call is in flight; an "ok" status makes it viewed, while any other status, a parse
     * error or a network failure makes it unviewed again so the next idle scroll retries. No
     * network means no change at all.
     */
    private void markViewed(Announcement announcement) {

        if (!CommonUtils.isNetworkAvailable(context))
            return;

        // Change state of announcement to 'pending'
        announcement.readCount = pendingStatus;

        requestJson = new JSONObject();

        try {
            requestJson.put("ad_content_id", String.valueOf(announcement.announcementId));
            // The body sends the ad id as ad_content_id, the fixed screen_id "8" that loadAd also
            // receives in onCreateView, and the current user as viewed_by.
            requestJson.put("screen_id", String.valueOf(8));
            requestJson.put("viewed_by", userSession.userId);
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes(StandardCharsets.UTF_8));

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ApiClient.getInstance().getService().updateAdViewState(userSession.token, requestBody).
                enqueue(new ApiCallback<ResponseBody>(null) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        try {
                            JSONObject rootObject = new JSONObject(response.body().string());
                            if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                                announcement.readCount = viewedStatus;
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Update status of ad on failure
                        announcement.readCount = unviewedStatus;
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        // When isRetrying() reports true, the ad stays pending.
                        if (isRetrying())
                            return;

                        // Update status of ad on network error
                        announcement.readCount = unviewedStatus;
                    }
                });
    }

    // Search Views
    TextView startDateText, endDateText;
    /**
     * The created-by spinner lives in a container that is hidden for teachers; the for-user
     * spinner is always shown.
     */
    CustomSpinner createdBySpinner, forUserSpinner;

    /**
     * Wires the filter panel. Values are kept only in the views until the search button copies
     * them into the filter fields and reloads page 1; a date counts as unset while its text still
     * equals the placeholder string, and the created-by filter is empty at the placeholder
     * position.
     */
    private void setupFilterViews(View view) {

        // hide filter panel on touch outside
        view.findViewById(R.id.filterOutsideDummyTouchView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch landing outside the panel closes it and consumes the down event; other
                // events pass through.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideFilterPanel();
                        return true;

                    default:
                        return false;
                }
            }
        });

        // set reference for filter views
        filterContent = view.findViewById(R.id.filterContainerContent);
        filterContainer = view.findViewById(R.id.filterContainer);
        filterContainer.setVisibility(View.GONE);

        currentSelectionContainer = view.findViewById(R.id.currentSelectionContainer);
        currentSelectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show filter panel
                showFilterPanel();
            }
        });
        // The current-selection bar starts hidden, and tapping it reopens the panel.
        currentSelectionContainer.setVisibility(View.GONE);

        searchTitleEdit = view.findViewById(R.id.etSearchTitle);
        view.findViewById(R.id.ivResetSearchTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchTitleEdit.setText("");
            }
        });

        // Both pickers open on whatever date their Calendar field currently holds, and a chosen
        // date replaces that field and shows it in the display format.
        startDate = endDate = Calendar.getInstance();
        startDateText = view.findViewById(R.id.tvStartDate);
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        try {
                            startDate = new GregorianCalendar(year, month, day);
                            startDateText.setText(CommonUtils.getDisplayDateFormat().format(startDate.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DATE)).show();

            }
        });
        view.findViewById(R.id.ivResetStartDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting restores the placeholder text, which is exactly what the search button
                // checks to send an empty start date.
                startDate = Calendar.getInstance();
                startDateText.setText(R.string.select_start_date);
            }
        });

        endDateText = view.findViewById(R.id.tvEndDate);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        try {
                            endDate = new GregorianCalendar(year, month, day);
                            endDateText.setText(CommonUtils.getDisplayDateFormat().format(endDate.getTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE)).show();

            }
        });
        view.findViewById(R.id.ivResetEndDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDate = Calendar.getInstance();
                endDateText.setText(R.string.select_end_date);
            }
        });

        createdBySpinner = view.findViewById(R.id.createdBySpinner);
        // Teachers never see the created-by filter, so no adapter is created for them and their
        // createdByFilter stays "" on search.
        if (userSession.isTeacher())
            view.findViewById(R.id.containerCreatedBySpinner).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.containerCreatedBySpinner).setVisibility(View.VISIBLE);
            createdByAdapter = new SimpleAdapter(getActivity(), userList,
                    R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.text});
            createdBySpinner.setAdapter(createdByAdapter);
            view.findViewById(R.id.ivResetCreatedBySpinner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createdBySpinner.setSelection(0);
                }
            });
        }

        forUserSpinner = view.findViewById(R.id.forUserSpinner);
        // The selected label itself is sent as forUserFilter, including "ALL", which is at
        // position 0 and is what reset selects.
        final ArrayList<String> forUserOptions = new ArrayList<>(Arrays.asList("ALL", "STUDENT", "PARENT", "STAFF", "FACULTY"));
        final ArrayAdapter forUserAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_dropdown_item, R.id.text, forUserOptions);
        forUserSpinner.setAdapter(forUserAdapter);
        view.findViewById(R.id.ivResetForUserSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forUserSpinner.setSelection(0);
            }
        });

        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                searchTitle = searchTitleEdit.getText().toString().trim();
                // Dates are sent in ISO format only when the user has picked one; the placeholder
                // text maps to an empty string.
                startDateFilter = startDateText.getText().equals(getString(R.string.select_start_date)) ? "" :
                        CommonUtils.getIsoDateFormat().format(startDate.getTime());
                endDateFilter = endDateText.getText().equals(getString(R.string.select_end_date)) ? "" :
                        CommonUtils.getIsoDateFormat().format(endDate.getTime());
                // Position 0 is the "SELECT" placeholder, so it and an unloaded list both give an
                // empty filter; otherwise the spinner position indexes userList, for example
                // position 2 gives the second staff member's user_id.
                createdByFilter = (createdBySpinner == null || userList.isEmpty() || createdBySpinner.getSelectedItemPosition() == 0) ? "" :
                        userList.get(createdBySpinner.getSelectedItemPosition()).get("id");
                forUserFilter = forUserSpinner.getSelectedItem().toString();

                // A new search always starts over from the first page.
                pageNumber = 1;
                loadAnnouncements();
            }
        });
    }

    /**
     * Reports an ad click in the background and ignores the result: the callbacks are empty and no
     * dialog is used. Without a network the click is not recorded at all, and the caller still
     * acts on it.
     */
    private void recordAdClick(Announcement announcement) {
        if (!CommonUtils.isNetworkAvailable(context))
            return;

        requestJson = new JSONObject();
        try {
            requestJson.put("token", userSession.token);
            requestJson.put("user_id", userSession.userId);
            requestJson.put("ad_id", String.valueOf(announcement.announcementId));
            // ad_view_id is always sent as the fixed string "1".
            requestJson.put("ad_view_id", "1");
            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ApiClient.getInstance().getService().recordAdClick(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
