/*
 * Shows the user's notifications in a paged, pull-to-refresh RecyclerView in which ordinary
 * notifications and ad items share one list. loadNotifications requests the page held in
 * pageNumber, saves each ok page to EduDatabase on a background task and only then appends it to
 * the notifications list behind NotificationAdapter. When offline at start, parents and students
 * are shown the stored copy instead. A tap on an ordinary notification marks it read and routes by
 * its type to a fragment or activity, and a long-press starts an action mode for deleting several
 * items at once. Ad items report views and clicks to the server, and may open an inquiry dialog
 * prefilled from user details that are fetched once and cached in fields.
 */
package com.brirotro.edu.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import api.SchoolApiService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.AttendancePeriodDetailActivity;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.adapter.NotificationAdapter;
import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the swipe container's refresh listener, so a pull-down gesture calls onRefresh.
 */
public class NotificationListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private Context context;
    private RecyclerView recyclerView;
    private TextView emptyMessageView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;

    /**
     * List handed to the adapter when it is created; the fragment clears and appends to it
     * directly and follows each change with an adapter notify call, so those two steps must stay
     * paired.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * Page most recently parsed from a server response, assigned in loadNotifications.
     */
    private ArrayList<Notification> fetchedNotifications;
    private EduDatabase notificationDatabase;
    private ApiCallback<ResponseBody> responseCallback;
    private NotificationAdapter.NotificationListener adapterListener;
    private NotificationAdapter adapter;
    /**
     * Next page to request, starting at 1. Refresh and deleting the last item reset it to 1, and
     * it advances only after a page with status ok arrives, so a page that fails or comes back
     * non-ok is asked for again under the same number.
     */
    private int pageNumber = 1;
    /**
     * Fragment opened from an announcement or placement notification; each such tap replaces it.
     */
    private Fragment pendingFragment;
    private ActionMode actionMode;
    /**
     * True from the first long-press until the action mode is destroyed; while set, taps toggle
     * selection instead of opening the notification's target.
     */
    private boolean selectionMode = false;
    private ActionMode.Callback actionModeCallback;

    /**
     * Shared by markAdViewed and logAdClick, each of which overwrites it and sends it straight
     * away.
     */
    RequestBody requestBody;
    /**
     * Built anew by markAdViewed and logAdClick on each call before being turned into requestBody.
     */
    JSONObject requestJson;
    /**
     * Captured when a delete is confirmed and read again in the delete response handler, which
     * uses the same list to remove database rows and adapter items.
     */
    List<Notification> selectedNotifications;

    // view states of an ad item
    public static int STATUS_UNVIEWED = 0, STATUS_VIEWED = 1, STATUS_PENDING = -1;

    /**
     * Id of the ad clicked last, sent as ad_id when the inquiry form is submitted; onAdClicked
     * sets it before any path can open the inquiry dialog.
     */
    private long selectedAdId;

    /**
     * Set once the user-details lookup returns ok; after that, an inquiry ad opens the dialog at
     * once with the cached values below and no new request.
     */
    private boolean detailsLoaded = false;
    private String userName;
    private String userPhone;
    private String userEmail;
    /**
     * True while the contextual action mode is on. The scroll listener then leaves the
     * swipe-refresh enabled state alone, so the disable made when the mode starts holds.
     */
    boolean actionModeActive = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for toasts, dialogs, the database and the
        // SuperActivity casts throughout; it is stored here, before onCreateView uses it.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_notification, container, false);
        // Runs before this method and the listeners below obtain the service with getService for
        // their requests.
        ApiClient.getInstance().createService();
        notificationDatabase = new EduDatabase(context);

        emptyMessageView = v.findViewById(R.id.noRecordTextView);
        progressBar = v.findViewById(R.id.progressbar_loading);
        // The same 7 is sent as screen_id when an ad view is reported in markAdViewed.
        loadAd(v.findViewById(R.id.adView), 7);

        NotificationManager notifManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the status-bar notification posted under this id, since the list is now being
        // opened.
        notifManager.cancel(12345);

        recyclerView = v.findViewById(R.id.notification_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation()));

        // Paging is driven by the pageNumber field, not by the page argument, so the helper only
        // decides when another request is due.
        EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Returning here keeps offline scrolling quiet; loadNotifications would otherwise
                // show a no-internet toast every time this fires.
                if (!CommonUtils.isNetworkAvailable(context))
                    return;

                loadNotifications();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // Tracks the range of completely visible items and reports unviewed ads in it. This
        // happens when scrolling settles, and once on the first onScrolled call, which
        // RecyclerView also makes after a layout pass, so ads visible before any user scroll are
        // counted too.
        RecyclerView.OnScrollListener adScrollListener = new RecyclerView.OnScrollListener() {
            boolean initialScrollDone = false;
            int firstVisible, lastVisible;

            // Checks each position from firstVisible to lastVisible and reports every ad whose
            // readCount is still STATUS_UNVIEWED. markAdViewed moves the ad to STATUS_PENDING
            // first, so a second pass during its request skips it.
            void markVisibleAdsViewed() {
                if (notifications.isEmpty())
                    return;

                // The catch also stops the loop when a stored position does not fit the list, such
                // as -1 when no item is completely visible.
                try {
                    for (int i = firstVisible; i <= lastVisible; i++) {
                        if (notifications.get(i).isAd == 1 && notifications.get(i).readCount == STATUS_UNVIEWED) {
                            markAdViewed(notifications.get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state reports views, so ads that merely pass by during a drag or
                // fling are not counted.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        markVisibleAdsViewed();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only completely visible positions are used, so an ad that is half on screen is
                // not reported.
                firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();

                // Pull-to-refresh is enabled only when the first item is fully visible:
                // firstVisible 0 enables it, and 3 disables it. During action mode this is skipped
                // so the mode's disable stays in force.
                if (!actionModeActive)
                    swipeRefreshLayout.setEnabled(firstVisible == 0);

                // After the first call, reporting waits for the idle state in
                // onScrollStateChanged.
                if (initialScrollDone)
                    return;

                initialScrollDone = true;

                markVisibleAdsViewed();
            }
        };

        recyclerView.addOnScrollListener(adScrollListener);

        // Receives the user-details lookup started by an inquiry ad. Whatever the outcome, it ends
        // by opening the inquiry dialog; the fields are prefilled only if this or an earlier
        // lookup returned ok.
        responseCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                try {
                    //convert the response body to string
                    String body = response.body().string();
                    JSONObject rootObject = new JSONObject(body);

                    // Only the first element of the data array is read, and getString throws if
                    // any of the named keys is missing, which sends control to the catch.
                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONObject data = rootObject.getJSONArray("data").getJSONObject(0);
                        String last_name = data.getString("last_name");

                        // The last name is appended with a space only when it is non-empty:
                        // first_name X with an empty last_name gives X, and with last_name Y gives
                        // X Y.
                        userName = (data.getString("first_name") + (TextUtils.isEmpty(last_name) ? "" : " " + data.getString("last_name")));
                        userPhone = data.getString("phone_no");
                        userEmail = data.getString("email");

                        detailsLoaded = true;
                    }
                } catch (Exception e) {
                    // A parse failure is also written to the list's empty-message view; the dialog
                    // still opens below, holding whatever the fields held before.
                    emptyMessageView.setText(R.string.toast_parsing_error);
                    emptyMessageView.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }

                // Runs on every outcome of this callback, so the user can still fill the form by
                // hand.
                showInquiryDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While the callback reports a retry, nothing is dismissed or shown; the retried
                // call reports back later.
                if (isRetrying())
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();

                showInquiryDialog();
            }
        };

        // Receives row events from the adapter: long-press, tap on an ordinary item and tap on an
        // ad.
        adapterListener = new NotificationAdapter.NotificationListener() {
            @Override
            public void onItemLongClicked(Notification notification, int position) {
                // Only the first long-press starts the action mode; later long-presses in the same
                // mode change nothing here.
                if (!selectionMode) {
                    actionMode = ((SuperActivity) context).startSupportActionMode(actionModeCallback);
                    selectionMode = true;
                }
            }

            @Override
            public void onItemClicked(Notification notif, int position) {
                if (!selectionMode) {
                    String notifId = String.valueOf(notif.notificationId);
                    String target = notif.target;

                    // An unread item (notifIsRead "0" after trimming) is marked read in the
                    // database, on the server and in its row together, and only when online; an
                    // offline tap leaves it unread everywhere.
                    if (notif.notifIsRead.trim().equalsIgnoreCase("0") && CommonUtils.isNetworkAvailable(context)) {
                        notificationDatabase.updateNotificationRead(notifId, "1");
                        markNotificationRead(notifId);

                        notif.notifIsRead = "1";
                        adapter.notifyItemChanged(position);
                    }

                    // Routes by type using target as the destination's id: 0 announcements, 1
                    // result, 2 exam, 3 attendance, 4 fees, 5 placement, 6 a menu screen. Any
                    // other type only gets the read marking above.
                    switch (notif.type) {
                        case 0:
                            // Staff and teachers need canView on the matching module of the logged
                            // user. Other roles skip the check, and so does a null logged user, in
                            // which case the screen opens.
                            if ((userSession.isStaff()
                                    || userSession.isTeacher())
                                    && getLoggedUser() != null
                                    && getLoggedUser().announcements.canView == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_announcement, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // The fragment is added over this one in fragment_container rather
                            // than replacing it. Back-stacking lets Back return to this list, and
                            // commitAllowingStateLoss lets the commit go through even after the
                            // activity has saved its state.
                            pendingFragment = new AnnouncementListFragment();
                            Bundle announcementArgs = new Bundle();
                            announcementArgs.putString("Announcement_id", target);
                            pendingFragment.setArguments(announcementArgs);
                            FragmentTransaction transaction = ((SuperActivity) context)
                                    .getSupportFragmentManager()
                                    .beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            transaction.add(R.id.fragment_container, pendingFragment).commitAllowingStateLoss();
                            break;
                        case 1:
                            if ((userSession.isStaff() || userSession.isTeacher())
                                    && getLoggedUser() != null
                                    && getLoggedUser().result.canView == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_result, Toast.LENGTH_SHORT).show();
                                break;
                            }

                            // fromNotificationScreen tells ResultDetailActivity it was opened from
                            // here; results are requested with code 1, as for the other detail
                            // screens.
                            Intent resultIntent = new Intent(context, ResultDetailActivity.class);
                            resultIntent.putExtra("Result_id", target);
                            resultIntent.putExtra("fromNotificationScreen", true);
                            startActivityForResult(resultIntent, 1);
                            break;
                        case 2:
                            if ((userSession.isStaff() || userSession.isTeacher())
                                    && getLoggedUser() != null
                                    && getLoggedUser().examination.canView == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_exam, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            Intent examIntent = new Intent(context, ExamDetailsActivity.class);
                            examIntent.putExtra("Exam_id", target);
                            startActivityForResult(examIntent, 1);
                            break;
                        case 3:
                            // Attendance needs the network because the record is fetched first by
                            // loadAttendance.
                            if (CommonUtils.isNetworkAvailable(context)) {
                                loadAttendance(target);
                            } else {
                                CommonUtils.showNoInternetToast(context);
                            }
                            break;
                        case 4:
                            Intent studentIntent = new Intent(context, FeesDetailActivity.class);
                            studentIntent.putExtra("Student_id", target);
                            startActivityForResult(studentIntent, 1);
                            break;
                        // Parents are turned away before the rights check, which only applies to
                        // staff and teachers.
                        case 5:
                            //placement notification is not supported for parent
                            if (userSession.isParent()) {
                                Toast.makeText(context, "Sorry! Parent user can't access " + getString(R.string.text_dashboard_label_placement) + "!", Toast.LENGTH_SHORT).show();
                                break;
                            }

                            if ((userSession.isStaff() || userSession.isTeacher())
                                    && getLoggedUser() != null
                                    && getLoggedUser().placement.canView == 0) {
                                Toast.makeText(context, R.string.toast_no_rights_view_placement, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            pendingFragment = new CompanyListFragment();
                            Bundle placementArgs = new Bundle();
                            // target must hold an integer id for this type, because it is parsed
                            // with Integer.parseInt.
                            placementArgs.putInt("id", Integer.parseInt(target));
                            pendingFragment.setArguments(placementArgs);
                            // Reuses the transaction variable declared under case 0. All cases of
                            // a switch share one scope, and it is assigned here before use.
                            transaction = ((SuperActivity) context).getSupportFragmentManager().beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            transaction.add(R.id.fragment_container, pendingFragment).commitAllowingStateLoss();
                            break;
                        // For parents, target is first set as the current student on the activity,
                        // then menu screen 33 is opened for every role.
                        case 6:
                            if (userSession.isParent()) {
                                ((SuperActivity) getActivity()).setStudentId(target);
                            }

                            ((SuperActivity) getActivity()).openMenuScreen(33);
                            break;
                    }
                } else {
                    // In selection mode a tap flips the item's selected flag. invalidate reruns
                    // onPrepareActionMode, so the title count and the delete item follow the new
                    // selection.
                    notif.selected = !notif.selected;

                    actionMode.invalidate();
                    adapter.notifyItemChanged(position);
                }
            }

            // Ad types have their own numbering: 1 opens target as a URL, 2 opens the inquiry
            // form, 3 dials target as a phone number.
            @Override
            public void onAdClicked(Notification notif, int position) {
                // The click is logged before acting, for every ad type.
                logAdClick(notif);
                selectedAdId = notif.notificationId;
                switch (notif.type) {
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notif.target));
                        // resolveActivity returns null when no installed app handles the URL, so a
                        // toast is shown instead of letting startActivity throw.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        } else
                            Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // With details already cached, no lookup or progress dialog is needed.
                        if (detailsLoaded) {
                            showInquiryDialog();
                            break;
                        }

                        if (!CommonUtils.isNetworkAvailable(context)) {
                            CommonUtils.showNoInternetToast(context);
                            break;
                        }

                        // responseCallback dismisses this dialog on both success and failure.
                        progressDialog.show();

                        // userType is lowercased and mapped: staff 0, faculty 1, parent 2, student
                        // 3. Any other value keeps -1, and no lookup request is sent.
                        int role = -1;

                        switch (userSession.userType.toLowerCase()) {
                            case "staff":
                                role = 0;
                                break;
                            case "faculty":
                                role = 1;
                                break;
                            case "parent":
                                role = 2;
                                break;
                            case "student":
                                role = 3;
                                break;
                        }

                        // Staff and faculty are both looked up with the staff type, and parents
                        // with the parent type, each by userId.
                        if (role == 0
                                || role == 1) {
                            SchoolApiService schoolApiService = ApiClient.getInstance().getService();
                            Call<ResponseBody> call = schoolApiService.fetchUserByType(userSession.token, "staff", userSession.userId);
                            call.enqueue(responseCallback);
                        } else if (role == 2) {
                            SchoolApiService schoolApiService = ApiClient.getInstance().getService();
                            Call<ResponseBody> call = schoolApiService.fetchUserByType(userSession.token, "parent", userSession.userId);
                            call.enqueue(responseCallback);
                        } else if (role == 3) {
                            SchoolApiService schoolApiService = ApiClient.getInstance().getService();
                            // Students are looked up through a different endpoint, but the reply
                            // goes to the same responseCallback.
                            Call<ResponseBody> call = schoolApiService.searchStudentByUserId(userSession.token, userSession.userId);
                            call.enqueue(responseCallback);
                        }

                        break;
                    case 3:
                        CommonUtils.dialPhoneNumber(context, notif.target);
                        break;
                }
            }
        };

        // Created only after adapterListener is built, since the listener is passed in here.
        adapter = new NotificationAdapter(context, notifications, adapterListener);
        recyclerView.setAdapter(adapter);

        // The purple color scheme is set before the listener is registered.
        swipeRefreshLayout = v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Must run before any long-press, because onItemLongClicked passes actionModeCallback to
        // startSupportActionMode.
        createActionModeCallback();

        // Online, the first page is fetched. Offline, parents and students see the notifications
        // stored for their userId, and everyone else sees the no-connection image.
        if (CommonUtils.isNetworkAvailable(context)) {
            loadNotifications();
        } else if (userSession.isParent()
                || userSession.isStudent()) {
            // The no-connection image appears only if nothing is stored for this user.
            notifications.addAll(notificationDatabase.getNotifications(userSession.userId));
            adapter.notifyDataSetChanged();

            if (notifications.size() == 0) {
                emptyMessageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                emptyMessageView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyMessageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            emptyMessageView.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // The progress dialog is handed to CommonUtils.dismissDialog before the fragment is torn
        // down.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.notification_title));
    }

    /**
     * Builds the callback for multi-select. Creation locks the drawer and disables swipe-refresh,
     * each prepare updates the count and the delete item, delete asks for confirmation and then
     * posts the ids to the server, and destruction clears the selection and restores the drawer
     * and refresh.
     */
    private void createActionModeCallback() {

        actionModeCallback = new ActionMode.Callback() {
            // Refreshed from the adapter on every prepare; deleteItem is looked up once when the
            // menu is inflated.
            int selectedCount = 0;
            MenuItem deleteItem;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((SuperActivity) getActivity()).lockDrawer();
                // Set before swipe-refresh is disabled, so the scroll listener no longer
                // re-enables it while the mode is active.
                actionModeActive = true;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.contextual_menu_suggestion, menu);
                deleteItem = menu.findItem(R.id.item_delete);

                //disable swipeRefresh on action mode
                swipeRefreshLayout.setEnabled(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The selection lives in the adapter: with 2 items selected the title reads
                // "Selected : 2" and delete is shown, while 0 selected hides delete.
                selectedCount = adapter.getSelectedItems().size();

                mode.setTitle("Selected : " + selectedCount);

                if (selectedCount == 0)
                    deleteItem.setVisible(false);
                else
                    deleteItem.setVisible(true);

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.item_delete:
                        // The delete runs only after the user confirms; "No" closes the dialog and
                        // keeps the selection.
                        new AlertDialog.Builder(context)
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to delete selected items?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!CommonUtils.isNetworkAvailable(context)) {
                                            CommonUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        if (!CommonUtils.isNetworkAvailable(context)) {
                                            CommonUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        // The selected list is kept in a field so that the
                                        // response handler removes exactly the items that were
                                        // sent.
                                        selectedNotifications = adapter.getSelectedItems();
                                        List<String> selectedNotificationIds = new ArrayList<>();

                                        for (Notification notif : selectedNotifications) {
                                            selectedNotificationIds.add(String.valueOf(notif.notificationId));
                                        }

                                        // With nothing selected, no request is made and the dialog
                                        // just closes.
                                        if (selectedNotificationIds.size() == 0) return;

                                        JSONObject json = new JSONObject();
                                        RequestBody body;

                                        try {
                                            // Ids are sent as strings, for example
                                            // {"ids":["12","15"]}.
                                            json.put("ids", new JSONArray(selectedNotificationIds));
                                            body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes(StandardCharsets.UTF_8));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // The response and failure handlers both dismiss this
                                        // dialog.
                                        progressDialog.show();

                                        SchoolApiService service = ApiClient.getInstance().getService();
                                        Call<ResponseBody> call = service.moveToTrash(userSession.token, body);

                                        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                try {
                                                    if (progressDialog.isShowing())
                                                        progressDialog.dismiss();

                                                    String body = response.body().string();
                                                    JSONObject json = new JSONObject(body);

                                                    // The server's messages text is shown whatever the
                                                    // status, so the user sees the reason for a refusal.
                                                    Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();

                                                    // When the status is not ok, local data, the
                                                    // selection and the action mode stay as they are.
                                                    if (!json.getString("status").equalsIgnoreCase("ok"))
                                                        return;

                                                    // Rows are removed from the database first, so the
                                                    // offline cache does not show deleted items again.
                                                    for (Notification n : selectedNotifications) {
                                                        notificationDatabase.deleteNotificationById(n.notificationId);
                                                    }

                                                    adapter.removeItems(selectedNotifications);

                                                    // If the delete emptied the list, page 1 is fetched
                                                    // again to pick up anything still on the server.
                                                    if (notifications.size() == 0) {
                                                        pageNumber = 1;
                                                        loadNotifications();
                                                    }

                                                    // Ending the mode triggers onDestroyActionMode,
                                                    // which clears the selection and re-enables refresh.
                                                    mode.finish();
                                                } catch (Exception e) {
                                                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                super.onFailure(call, t);

                                                // While a retry is pending, the progress dialog
                                                // stays up for the retried call.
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
                                .create().show();
                        break;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();

                // selectionMode is only reset when the adapter exists, together with clearing its
                // selection.
                if (adapter != null) {
                    adapter.clearSelection();
                    selectionMode = false;
                }

                // Cleared before refresh is re-enabled, so the scroll listener controls the
                // enabled state again from its next call.
                actionModeActive = false;
                //re-enable swipeRefresh once action mode ends
                swipeRefreshLayout.setEnabled(true);
            }
        };
    }

    /**
     * Builds a new inquiry dialog on each call, prefilled from the cached userName, userPhone and
     * userEmail; TextView treats a null text as empty, so fields with no cached value start blank.
     * The dialog closes on cancel or on an ok reply from the server.
     */
    private void showInquiryDialog() {
        //create custom alert dialog
        View parentView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_ad_inquiry, null);

        // create the alert dialog
        final AlertDialog inquiryDialog = new AlertDialog.Builder(context)
                .setView(parentView)
                .create();

        // Views are looked up in parentView, the inflated custom layout, not in the fragment's
        // views.
        AppCompatButton btnSend = parentView.findViewById(R.id.btnSend);
        View btnCancel = parentView.findViewById(R.id.btnCancel);

        // The keyboard is hidden through the focused view's window token before dismissing, which
        // needs a view that has focus.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focus = inquiryDialog.getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }

                if (inquiryDialog != null)
                    inquiryDialog.dismiss();
            }
        });

        ((EditText) parentView.findViewById(R.id.etUserName)).setText(userName);
        ((EditText) parentView.findViewById(R.id.etUserContact)).setText(userPhone);
        ((EditText) parentView.findViewById(R.id.etUserEmail)).setText(userEmail);

        // Send checks, in this order, the network, a non-empty name, a non-empty phone and an
        // email that is either empty or valid, and stops at the first failure with a toast.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first, so it does not cover the toasts below.
                hideKeyboard();

                if (!CommonUtils.isNetworkAvailable(context)) {
                    CommonUtils.showNoInternetToast(context);
                    return;
                }

                // These locals shadow the cached fields, so edited values are sent but do not
                // change what the next dialog is prefilled with.
                String userName = ((EditText) parentView.findViewById(R.id.etUserName)).getText().toString().trim();
                String userPhone = ((EditText) parentView.findViewById(R.id.etUserContact)).getText().toString().trim();
                String userEmail = ((EditText) parentView.findViewById(R.id.etUserEmail)).getText().toString().trim();

                // Values are trimmed above, so input made only of spaces counts as empty.
                if (TextUtils.isEmpty(userName)) {
                    Toast.makeText(context, "Please enter your name!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(userPhone)) {
                    Toast.makeText(context, "Please enter Contact number!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Email is optional: an empty value is sent as is, and only a non-empty one must
                // pass isValidEmail.
                if (!TextUtils.isEmpty(userEmail)) {
                    if (!CommonUtils.isValidEmail(userEmail)) {
                        Toast.makeText(context, "Please enter valid Email address!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                ApiClient.getInstance().createService();

                JSONObject body = new JSONObject();
                RequestBody requestBody;

                try {
                    // The token travels inside the JSON body because saveInfo takes no separate
                    // token argument, and ad_id comes from selectedAdId as a string.
                    body.put("token", userSession.token);
                    body.put("ad_id", String.valueOf(selectedAdId));
                    body.put("name", userName);
                    body.put("phone", userPhone);
                    body.put("email", userEmail);

                    requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    return;
                }

                progressDialog.show();

                SchoolApiService service = ApiClient.getInstance().getService();
                // The progress dialog shown above is dismissed in both handlers of this call.
                Call<ResponseBody> call = service.saveInfo(requestBody);

                call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        JSONObject jsonResponse;

                        try {
                            jsonResponse = new JSONObject(response.body().string());

                            Toast.makeText(context, jsonResponse.getString("messages"), Toast.LENGTH_SHORT).show();

                            // Only an ok reply closes the form; otherwise it stays open with the
                            // user's input so it can be corrected and sent again.
                            if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                                if (inquiryDialog != null)
                                    inquiryDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        if (isRetrying())
                            return;

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });

        // Every way of closing the dialog hides the keyboard, and the try keeps a failure there
        // from escaping the dismiss.
        inquiryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    hideKeyboard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        inquiryDialog.show();
    }

    /**
     * Fetches the attendance record named by a notification and opens a detail screen for each
     * entry in its data array. The daily or period screen is chosen from the session's attendance
     * type; students start it plainly, and other roles start it for a result with code 1.
     */
    private void loadAttendance(String attendanceId) {
        progressDialog.show();

        SchoolApiService apiService = ApiClient.getInstance().getService();
        Call<ResponseBody> call = apiService.fetchAttendanceById(userSession.token, attendanceId);

        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    //convert the response body to string
                    String body = response.body().string();

                    //construct a json object from the output
                    JSONObject obj = new JSONObject(body);
                    // An ok status with an empty data array opens nothing, while any other status
                    // shows the no-record message.
                    if (obj.getString("status").equalsIgnoreCase("ok")) {
                        //Getting the json array for parsing the data
                        JSONArray jsonArray = obj.getJSONArray("data");

                        // Each entry opens its own screen, receiving its user_id, first_name and
                        // attendance_date.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject studentObj = jsonArray.getJSONObject(i);

                            Intent intent;

                            // Compared case-insensitively: "Daily" or "daily" selects the daily
                            // view, and any other type selects the period view.
                            if (userSession.attendanceType.equalsIgnoreCase("Daily")) {
                                intent = new Intent(context, ViewDailyAttendanceActivity.class);
                            } else {
                                intent = new Intent(context, AttendancePeriodDetailActivity.class);
                            }

                            intent.putExtra("Student_id", studentObj.getString("user_id"));
                            intent.putExtra("Student_name", studentObj.getString("first_name"));
                            intent.putExtra("Attendance_date", studentObj.getString("attendance_date"));

                            // The role check reads userType directly and case-insensitively, so
                            // "Student" matches as well.
                            if (userSession.userType.equalsIgnoreCase("student")) {
                                startActivity(intent);
                            } else {
                                startActivityForResult(intent, 1);
                            }
                        }
                    }else{
                        // The progress dialog is still dismissed after this message by the check
                        // just below.
                        CommonUtils.showMessage(context, context.getResources().getString(R.string.no_record),Toast.LENGTH_SHORT);
                    }

                    // The dialog is dismissed here on the success path and in the catch when
                    // parsing fails.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    // A missing key, a bad body or a null response body all land here and get the
                    // parsing-error toast.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While retrying, the dialog stays up and no error is shown.
                if (isRetrying())
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error),Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Tells the server a notification was read. The caller has already updated the database and
     * the row, so nothing here changes them, whatever the reply.
     */
    private void markNotificationRead(String notifId) {
        SchoolApiService service = ApiClient.getInstance().getService();
        Call<ResponseBody> call = service.markNotificationRead(userSession.token, notifId);

        // The response is ignored; progressDialog is passed only because ApiCallback is built with
        // one.
        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (isRetrying())
                    return;
            }
        });
    }

    /**
     * Loads pageNumber's page. A pull shows the swipe spinner, a first page without a pull shows
     * the progress dialog, and later pages show the bottom progress bar. Page 1 replaces the list,
     * and later pages are appended once saved to the database.
     */
    private void loadNotifications() {
        if (!CommonUtils.isNetworkAvailable(context)) {
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);

            CommonUtils.showNoInternetToast(context);
            return;
        }

        // A load that starts while the spinner is showing always restarts at page 1, matching
        // onRefresh.
        if (swipeRefreshLayout.isRefreshing())
            pageNumber = 1;

        // Pulls already show the spinner, so the dialog is only for a first page that was not
        // pulled.
        if (!swipeRefreshLayout.isRefreshing() && pageNumber == 1)
            progressDialog.show();

        // Later pages use the small bar so the existing list stays usable.
        if (pageNumber != 1)
            progressBar.setVisibility(View.VISIBLE);

        // Hidden for the request; each outcome below decides whether to show it again.
        emptyMessageView.setVisibility(View.GONE);

        SchoolApiService service = ApiClient.getInstance().getService();
        Call<ResponseBody> call = service.fetchNotifications(userSession.token, pageNumber);

        call.enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Page 1 empties the list as soon as any response arrives, before the body is
                    // parsed.
                    if (pageNumber == 1) {
                        notifications.clear();
                        adapter.notifyDataSetChanged();
                    }

                    //convert the response body to string
                    String body = response.body().string();

                    //now parsing string to json
                    JSONObject rootObject = new JSONObject(body);

                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        // Two local broadcasts on the on_app_foreground action, with
                        // dashboard_item 1 and 2, go to any receivers registered for that action.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 1));
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 2));

                        // data is parsed by Gson into Notification objects, so its field names
                        // must match the JSON keys.
                        final ArrayList<Notification> pageNotifications = new Gson().fromJson(rootObject.getString("data"), new TypeToken<List<Notification>>() {
                        }.getType());
                        fetchedNotifications = pageNotifications;

                        // Saves the page to the database off the main thread, then appends it on
                        // the main thread in onPostExecute. The visible list therefore only grows
                        // once the save has finished.
                        AsyncTask<Void, Void, Void> saveNotificationsTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void[] objects) {
                                //inserting notifications into local db
                                notificationDatabase.saveNotifications(userSession.userId, pageNotifications);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // When this response runs on the main thread, pageNumber has
                                // already been advanced below by the time this runs, so even a
                                // first page can take the else branch. Either branch appends
                                // correctly: an emptied list plus 20 items gives curSize 0 and an
                                // inserted range of 20.
                                if (pageNumber == 1) {
                                    notifications.addAll(pageNotifications);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    int curSize = notifications.size();
                                    notifications.addAll(pageNotifications);
                                    int newSize = notifications.size();

                                    adapter.notifyItemRangeInserted(curSize, newSize - curSize);
                                }
                                // An ok page that leaves the list empty shows the empty view with
                                // whatever text it last held.
                                if (notifications.isEmpty())
                                    emptyMessageView.setVisibility(View.VISIBLE);
                            }
                        };

                        // pageNumber is advanced right after the task starts, and only for ok
                        // pages, so the next scroll asks for the following page.
                        saveNotificationsTask.execute();

                        //update the page number of next request
                        pageNumber++;
                    } else {
                        // A non-ok reply on later pages changes nothing, so the list and
                        // pageNumber stay as they are.
                        if (pageNumber == 1) {
                            boolean noNotifs = true;
                            // If no regular notification (isAd 0) is in the list, it is cleared,
                            // ads included, before the server's message is shown.
                            for (Notification notification : notifications) {
                                if (notification.isAd == 0) {
                                    noNotifs = false;
                                    break;
                                }
                            }

                            if (noNotifs) {
                                if (notifications != null && adapter != null) {
                                    notifications.clear();
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            // The server's messages text explains the empty state, for example
                            // when there are no notifications.
                            emptyMessageView.setText(rootObject.getString("messages"));
                            emptyMessageView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // The toast always appears; the empty view only takes the error when there is
                    // nothing else to show.
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                    if (notifications.size() == 0) {
                        emptyMessageView.setText(R.string.toast_parsing_error);
                        emptyMessageView.setVisibility(View.VISIBLE);
                    }
                }

                // Runs after both the ok and error paths, so every indicator this request may have
                // started is cleared.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (isRetrying())
                    return;

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                // With items already listed, a failure only toasts, so the existing list stays
                // visible.
                if (notifications.isEmpty()) {
                    emptyMessageView.setText(context.getResources().getString(R.string.server_error));
                    emptyMessageView.setVisibility(View.VISIBLE);
                } else
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reports that an ad was seen. readCount goes from STATUS_UNVIEWED to STATUS_PENDING, then to
     * STATUS_VIEWED on an ok reply, or back to STATUS_UNVIEWED on a non-ok reply, a parse error or
     * a final failure, so a later idle scroll reports it again. Offline it returns before any
     * change, leaving the ad unviewed.
     */
    private void markAdViewed(Notification ad) {
        if (!CommonUtils.isNetworkAvailable(context))
            return;

        // Marked pending before the request so markVisibleAdsViewed skips this ad until the reply
        // arrives.
        ad.readCount = STATUS_PENDING;

        requestJson = new JSONObject();

        try {
            requestJson.put("ad_content_id", String.valueOf(ad.notificationId));
            // Ids are sent as strings; viewed_by is the session's userId.
            requestJson.put("screen_id", String.valueOf(7));
            requestJson.put("viewed_by", userSession.userId);

            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SchoolApiService apiService = ApiClient.getInstance().getService();
        Call<ResponseBody> call = apiService.updateAdViewState(userSession.token, requestBody);

        // No progress dialog is passed, so the report runs with no visible indicator.
        call.enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());

                    // Only an ok status counts as viewed; the early return keeps the reset below
                    // from undoing it.
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        ad.readCount = STATUS_VIEWED;
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on a non-ok status or any exception in parsing.
                ad.readCount = STATUS_UNVIEWED;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // During a retry the ad stays pending until the retried call reports back.
                if (isRetrying())
                    return;

                ad.readCount = STATUS_UNVIEWED;
            }
        });
    }

    /**
     * Records an ad click on the server without any visible indicator; the reply is ignored, and
     * clicks made offline are not recorded.
     */
    private void logAdClick(Notification ad) {
        if (!CommonUtils.isNetworkAvailable(context))
            return;

        requestJson = new JSONObject();

        try {
            requestJson.put("token", userSession.token);
            requestJson.put("user_id", userSession.userId);
            requestJson.put("ad_id", String.valueOf(ad.notificationId));
            // The token is sent both inside the body and as the call's token argument, and ad_id
            // is the clicked ad's id as a string.
            requestJson.put("ad_view_id", "1");

            requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SchoolApiService apiService = ApiClient.getInstance().getService();
        Call<ResponseBody> call = apiService.recordAdClick(userSession.token, requestBody);

        // Both handlers are empty, so success and failure look the same to the user.
        call.enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resetting here means the first page is fetched whether or not the spinner is still
        // showing when loadNotifications checks it.
        pageNumber = 1;
        loadNotifications();
    }
}
