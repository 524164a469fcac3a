/*
 * Runs the main signed-in screen: a navigation drawer whose list can show either the user's menu
 * entries or the other stored accounts, plus a fragment container for the chosen screen. onCreate
 * checks the current user, fills the header avatars and then gets the menu entries from the
 * intent, the local database or a network call, depending on the user type. buildDrawerMenu
 * appends the fixed entries and opens the screen named by the intent's menu id. openMenuScreen
 * maps each numeric id to a fragment or a separate activity, by role and, for parents, by how many
 * children are linked. DrawerMenuAdapter sends each tap to an account switch, the login dialog or
 * openMenuScreen.
 */
package com.brirotro.edu.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.beans.StudentBean;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.beans.DrawerMenuItem;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.fragment.AboutFragment;
import com.brirotro.edu.fragment.AddDailyTypeAttendanceFragment;
import com.brirotro.edu.fragment.AddPeriodTypeAttendanceFragment;
import com.brirotro.edu.fragment.AdminScheduleListFragment;
import com.brirotro.edu.fragment.AnnouncementListFragment;
import com.brirotro.edu.fragment.AssignmentListFragment;
import com.brirotro.edu.fragment.BaseFragment;
import com.brirotro.edu.fragment.ChildListFragment;
import com.brirotro.edu.fragment.ChildrenFragment;
import com.brirotro.edu.fragment.CompanyListFragment;
import com.brirotro.edu.fragment.DigitalDiaryNoteListingFragment;
import com.brirotro.edu.fragment.ExamListFragment;
import com.brirotro.edu.fragment.ExamListStaffFragment;
import com.brirotro.edu.fragment.FacultyScheduleFragment;
import com.brirotro.edu.fragment.FeedbackFormListFragment;
import com.brirotro.edu.fragment.FeedbackFragment;
import com.brirotro.edu.fragment.FeesAdminFragment;
import com.brirotro.edu.fragment.GalleryFragment;
import com.brirotro.edu.fragment.HolidayFragment;
import com.brirotro.edu.fragment.LeaveAdminFacultyFragment;
import com.brirotro.edu.fragment.LeaveStudentParentFragment;
import com.brirotro.edu.fragment.NotificationListFragment;
import com.brirotro.edu.fragment.PickupPointListFragment;
import com.brirotro.edu.fragment.ProfileFragment;
import com.brirotro.edu.fragment.QuizModuleFragment;
import com.brirotro.edu.fragment.RemoveAdsFragment;
import com.brirotro.edu.fragment.RouteChoiceSelectionFragment;
import com.brirotro.edu.fragment.RouteListFragment;
import com.brirotro.edu.fragment.StaffLeaveFragment;
import com.brirotro.edu.fragment.StaffListFragment;
import com.brirotro.edu.fragment.StaffResultStudentListFragment;
import com.brirotro.edu.fragment.StaffStudentSearchFragment;
import com.brirotro.edu.fragment.SuggestionFragment;
import com.brirotro.edu.fragment.SyllabusPlannerSubjectListListFragment;
import com.brirotro.edu.fragment.TodoFragment;
import com.brirotro.edu.gcm.PushGcmListenerService;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.LoginHandler;
import com.brirotro.edu.utils.LogoutHandler;
import com.brirotro.edu.utils.SessionResetHandler;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on userData and loadingDialog from the base class; every user-dependent path below
 * assumes userData was loaded before onCreate runs.
 */
public class SuperActivity extends BaseAppCompatActivity {


    /**
     * Self reference used as the Context inside anonymous listeners and network callbacks, where
     * this would mean the inner object.
     */
    private SuperActivity activity;
    /**
     * Launch intent; openMenuScreen reads extras from it later (dates, links, flags), so it is
     * only assigned when onCreate passes its user check.
     */
    private Intent intent;
    /**
     * Local store for stored accounts, linked children and cached access rights; every account
     * switch and child lookup goes through it.
     */
    private EduDatabase db;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    /**
     * avatarView1 shows the current user and avatarView2 to avatarView4 show up to three other
     * stored accounts. avatarView5 is only made visible when there are more than three;
     * dropDownIcon toggles the account list and is hidden for students.
     */
    private ImageView avatarView1, avatarView2, avatarView3, avatarView4, avatarView5, dropDownIcon;
    private TextView usernameView, schoolNameView;

    /**
     * One RecyclerView serves both lists; showMultipleUsers swaps its adapter between accessList
     * and multiUserList.
     */
    private RecyclerView drawerMenuView;
    private LinearLayoutManager drawerLayoutManager;

    /**
     * Replaced each time the list is swapped, so dashboardReceiver refreshes whichever list is
     * currently attached.
     */
    private DrawerMenuAdapter drawerAdapter;

    /**
     * App-side id opened once the menu is built; 123 matches no case in openMenuScreen, so without
     * a menu_name extra the default notification list opens.
     */
    private int menuName = 123;
    /**
     * Taken from the feedbackID extra; getStringExtra can leave it null, which TextUtils.isEmpty
     * in case 23 treats as empty.
     */
    private String feedbackId = "";
    /**
     * One-shot child id from the studentID extra or setStudentId. Cases 11, 29, 33 and 35 set it
     * back to null once used, so the next tap on the same entry takes the normal per-role path.
     */
    private String studentId;
    /**
     * One-shot route id from the routeID extra; case 11 clears it after opening that route's
     * pickup points.
     */
    private String routeId;

    /**
     * Set by the drawer listener on open and close, and also flipped by showMultipleUsers after it
     * picks a list, so its value decides which list the next header tap shows.
     */
    private boolean drawerOpen = true;
    /**
     * Last fragment built by openMenuScreen. Branches that start an activity or show a dialog
     * leave it unchanged; since that fragment is already added, the replace step is skipped.
     */
    private Fragment currentFragment = null;
    /**
     * Created lazily on the first openMenuScreen call so that only one listener is ever added to
     * the fragment manager.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Closes this activity on the app-wide FINISH_MAIN_ACTIVITY broadcast; it is only created and
     * registered on the normal onCreate path.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * Handles the local on_app_foreground broadcast. sortOrder serves as the unread count shown in
     * a row's badge, and this clears it for the first entry whose appSideId matches
     * dashboard_item. Example: an entry with id 9 and sortOrder 5, with dashboard_item 9, becomes
     * 0 and its badge hides on rebind.
     */
    private BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the extra is missing.
            int appSideId = intent.getIntExtra("dashboard_item", -1);

            for (DrawerMenuItem item : accessList) {
                // Skipping entries already at zero avoids a needless redraw.
                if (item.appSideId == appSideId && item.sortOrder != 0) {
                    item.sortOrder = 0;
                    if (drawerAdapter != null)
                        drawerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    /**
     * Menu entries for the current user. The source depends on the user type, and buildDrawerMenu
     * appends fixed entries to whatever list is here.
     */
    private List<DrawerMenuItem> accessList = new ArrayList<>();
    /**
     * Other stored accounts for the account list, followed by one add-account entry with id -2
     * that the adapter renders as an icon row.
     */
    private List<DrawerMenuItem> multiUserList = new ArrayList<>();

    /**
     * Always true in this class, so every branch of openMenuScreen that starts an activity also
     * finishes this one and returns before the fragment step.
     */
    private boolean finishOnNavigate = true;

    /**
     * Copied from the isPickup extra and passed unchanged to RouteChoiceSelectionFragment; stays
     * -1 when the extra is absent.
     */
    private int pickupFlagValue = -1;

    /**
     * Sets up the toolbar and drawer, then loads the menu for the current user and opens the first
     * screen. With no user or an empty userType it finishes at once with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super);

        activity = SuperActivity.this;
        db = new EduDatabase(activity);

        // The API service must exist before loadAccessList or loadChildrenList call getService.
        ApiClient.getInstance().createService();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title goes in a custom TextView instead (see setToolbarTitle).
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        avatarView1 = (ImageView) findViewById(R.id.ivUser);
        avatarView2 = (ImageView) findViewById(R.id.ivUser1);
        avatarView3 = (ImageView) findViewById(R.id.ivUser2);
        avatarView4 = (ImageView) findViewById(R.id.ivUser3);
        avatarView5 = (ImageView) findViewById(R.id.ivUser4);
        dropDownIcon = (ImageView) findViewById(R.id.ivDropDown);


        // A missing user or blank type sends control to the else branch, which finishes the
        // activity; none of the drawer wiring below runs then.
        if(userData!=null && !TextUtils.isEmpty(userData.userType))
        {
            if (userData.isStudent()) {
                dropDownIcon.setVisibility(View.GONE);
            }

            usernameView = (TextView) findViewById(R.id.tvUsername);
            schoolNameView = (TextView) findViewById(R.id.tvSchoolName);

            drawerMenuView = (RecyclerView) findViewById(R.id.rvDrawerMenu);
            drawerMenuView.setHasFixedSize(true);
            drawerLayoutManager = new LinearLayoutManager(getApplicationContext());
            drawerMenuView.setLayoutManager(drawerLayoutManager);
            // The list sits inside a scrolling drawer, so its own nested scrolling is turned off.
            drawerMenuView.setNestedScrollingEnabled(false);

            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout
                    , toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            // The toggle drives the hamburger icon; syncState aligns the icon with the drawer's
            // current open or closed state.
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();

            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };

            // Registered on the activity, so it must be unregistered in onDestroy; the null check
            // there covers the path where it is never created.
            SuperActivity.this.registerReceiver(finishReceiver, new IntentFilter("com.package.FINISH_MAIN_ACTIVITY"));

            // Local broadcasts stay inside the app process.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dashboardReceiver, new IntentFilter("on_app_foreground"));

            // Resets the push service's static unread counter and empties its static message list.
            PushGcmListenerService.notificationCount = 0;
            PushGcmListenerService.notificationMessages.removeAll(PushGcmListenerService.notificationMessages);

            // Also tags avatarView1 with the user id, which onClickProfileImage uses to tell the
            // own profile from another account.
            loadAvatar(userData.displayName, userData.userId, avatarView1);
            usernameView.setText(userData.displayName);
            schoolNameView.setText(userData.schoolName);

            // Students get no account switcher: the list stays empty, no drawer listener is added,
            // and showMultipleUsers returns early.
            if (!userData.isStudent()) {
                multiUserList = db.getLoggedOutUsers();

                // Fills avatar slots from the stored accounts. Example: with four accounts, the
                // first two load into avatarView2 and avatarView3, avatarView5 is made visible,
                // and avatarView4 is not loaded.
                switch (multiUserList.size()) {
                    case 0:

                        break;
                    case 1:
                        loadAvatar(multiUserList.get(0).displayName, multiUserList.get(0).userId, avatarView2);
                        break;
                    case 2:
                        loadAvatar(multiUserList.get(0).displayName, multiUserList.get(0).userId, avatarView2);
                        loadAvatar(multiUserList.get(1).displayName, multiUserList.get(1).userId, avatarView3);
                        break;
                    case 3:
                        loadAvatar(multiUserList.get(0).displayName, multiUserList.get(0).userId, avatarView2);
                        loadAvatar(multiUserList.get(1).displayName, multiUserList.get(1).userId, avatarView3);
                        loadAvatar(multiUserList.get(2).displayName, multiUserList.get(2).userId, avatarView4);
                        break;

                    default:
                        loadAvatar(multiUserList.get(0).displayName, multiUserList.get(0).userId, avatarView2);
                        loadAvatar(multiUserList.get(1).displayName, multiUserList.get(1).userId, avatarView3);
                        avatarView5.setVisibility(View.VISIBLE);
                }

                // Added after the avatar switch so the add-account row never counts toward the
                // slots.
                multiUserList.add(new DrawerMenuItem(-2, getString(R.string.text_drawer_label_add_account), R.drawable.ic_add));

                // Tracks the drawer state for showMultipleUsers. Closing the drawer sets the flag
                // false and then swaps back to the menu list, so the drawer always reopens on the
                // menu.
                drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        drawerOpen = true;
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        drawerOpen = false;
                        showMultipleUsers(null);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });
            }

            intent = getIntent();

            // Without extras, menuName keeps 123 and the default screen opens.
            if (intent.getExtras() != null) {
                menuName = intent.getIntExtra("menu_name", 123);
                feedbackId = intent.getStringExtra("feedbackID");
                studentId = intent.getStringExtra("studentID");
                routeId = intent.getStringExtra("routeID");

                // hasExtra keeps -1 when the flag is absent rather than reading a default.
                if (intent.hasExtra("isPickup"))
                    pickupFlagValue = intent.getIntExtra("isPickup", -1);

                // switch to another logged-in account
                if (intent.hasExtra("Multilogin")) {
                    boolean multilogin = intent.getBooleanExtra("Multilogin", false);
                    if (multilogin) {
                        String userMasterID = intent.getStringExtra("usermasterid");
                        // switchAccount replaces userData immediately, so the user-type switch
                        // below builds the menu for the newly selected account while the delayed
                        // relaunch is pending.
                        switchAccount(userMasterID);
                    }
                }
            }

            // The user type decides where menu entries come from. Any other userType value builds
            // no menu and opens no screen.
            switch (userData.userType) {
                case "parent":

                    // A parent with no stored child fetches the children first; loadChildrenList
                    // then builds the menu itself, so this path breaks without calling
                    // buildDrawerMenu.
                    if (db.getChild(userData.userId) == null) {
                        loadChildrenList();
                        break;
                    }

                    // Parents and students pass no rights JSON and a children JSON array, with
                    // "[]" standing in when the stored value is empty.
                    accessList = CommonUtils.buildDashboardItems(activity, userData.userType, null,
                            TextUtils.isEmpty(userData.childrenJson) ? "[]" : userData.childrenJson);

                    buildDrawerMenu();
                    break;
                case "student":
                    accessList = CommonUtils.buildDashboardItems(activity, userData.userType, null,
                            TextUtils.isEmpty(userData.childrenJson) ? "[]" : userData.childrenJson);

                    buildDrawerMenu();
                    break;
                case "faculty":
                case "staff":

                    // The caller may pass the menu already serialized as JSON, which skips the
                    // network call.
                    if (intent.hasExtra("accessListArray")) {
                        Type type = new TypeToken<List<DrawerMenuItem>>() {
                        }.getType();
                        // Gson returns null for a null string, and the check below treats that the
                        // same as an empty list.
                        accessList = new Gson().fromJson(intent.getStringExtra("accessListArray"), type);
                    }

                    // No usable entries means fetching rights from the server; loadAccessList
                    // calls buildDrawerMenu on success.
                    if (accessList == null || accessList.size() == 0) {
                        loadAccessList();
                    } else
                        buildDrawerMenu();
                    break;
            }

        }
        else
        {
            // Finishing before the toast is fine, since the toast is shown from the application
            // and outlives the activity.
            finish();

            Toast.makeText(activity, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unregisters both receivers; finishReceiver is null when onCreate took its early-finish
     * branch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (finishReceiver != null)
            unregisterReceiver(finishReceiver);

        if(dashboardReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dashboardReceiver);
    }

    /**
     * Takes a View so it can serve as a click handler; the argument is not used. When the flag is
     * true it shows accounts with an up arrow, otherwise the menu with a down arrow, then flips
     * the flag. Example: drawer opens (true), a tap shows accounts (now false), and a second tap
     * shows the menu (true again).
     */
    public void showMultipleUsers(View v) {
        if (userData.isStudent()) {
            return;
        }

        if (drawerOpen) {
            dropDownIcon.setImageResource(R.drawable.ic_menu_white_dropup);

            // A new adapter per swap, because the adapter is bound to one list.
            drawerAdapter = new DrawerMenuAdapter(multiUserList);

            drawerMenuView.setAdapter(drawerAdapter);
        } else {
            dropDownIcon.setImageResource(R.drawable.ic_menu_white_dropdown);

            drawerAdapter = new DrawerMenuAdapter(accessList);

            drawerMenuView.setAdapter(drawerAdapter);
        }

        drawerOpen = !drawerOpen;
    }

    /**
     * Staff and faculty path: fetches access rights, caches them for this user, builds entries
     * from them and then the drawer. Being offline, a non-ok status, a parse error or a failed
     * call all finish the activity, since there would be no menu.
     */
    private void loadAccessList() {
        if (!CommonUtils.isNetworkAvailable(activity)) {
            CommonUtils.showNoInternetToast(activity);

            finish();

            return;
        }

        loadingDialog.show();

        ApiClient.getInstance().getService().fetchStaffRights(userData.token, userData.userId).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body throws NullPointerException here, which the catch turns into the
                    // parsing-error toast and finish.
                    JSONObject rootObject = new JSONObject(response.body().string());

                    if (!rootObject.getString("status").equalsIgnoreCase("ok")) {
                        CommonUtils.showMessage(activity, activity.getResources().getString(R.string.error_access_rights), Toast.LENGTH_SHORT);
                        finish();
                        return;
                    }

                    // Stores the raw data object against the user id before building the entries
                    // from the same JSON.
                    db.updateAccessRightsByMasterUid(userData.userId, rootObject.getJSONObject("data").toString());

                    // Rights JSON goes in the third argument and the children JSON is null, the
                    // reverse of the parent and student calls.
                    accessList = CommonUtils.buildDashboardItems(activity, userData.userType,
                            rootObject.getJSONObject("data").toString(), null);

                    buildDrawerMenu();

                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(activity, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                // The dialog is dismissed only after a successful build; the early returns finish
                // the activity instead.
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // While the base callback is retrying, the dialog and activity are left as they
                // are, since another response is still due.
                if (isRetrying())
                    return;


                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();

                CommonUtils.showMessage(activity, activity.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);

                finish();

            }
        });
    }

    /**
     * Parent first-run path: fetches the parent's children and stores any not yet in the database,
     * then builds the menu. The entries come from userData.childrenJson rather than from the
     * fetched array; errors finish the activity as in loadAccessList.
     */
    private void loadChildrenList() {
        if (!CommonUtils.isNetworkAvailable(activity)) {
            CommonUtils.showNoInternetToast(activity);

            finish();

            return;
        }

        loadingDialog.show();

        ApiClient.getInstance().getService().fetchStudentListByParent(userData.token, userData.userId).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    String responseStatus = jsonObject.getString("status");

                    if (responseStatus.equalsIgnoreCase("ok")) {
                        JSONArray array = jsonObject.getJSONArray("data");

                        // Each child needs user_id, first_name and user_name; a missing key throws
                        // and ends in the parsing-error branch.
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject obj = array.getJSONObject(i);

                            // hasChild makes a repeat fetch skip children already stored, so no
                            // duplicate rows appear.
                            if (!db.hasChild(userData.userId, obj.getString("user_id"))) {
                                db.insertChild(userData.userId, obj.getString("user_id"),
                                        obj.getString("first_name"), obj.getString("user_name"));
                            }
                        }

                        accessList = CommonUtils.buildDashboardItems(activity, "parent", null,
                                TextUtils.isEmpty(userData.childrenJson) ? "[]" : userData.childrenJson);

                        buildDrawerMenu();
                    } else {
                        Toast.makeText(activity, R.string.toast_error_getting_children_list, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(activity, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();

                    finish();

                    return;
                }

                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if (isRetrying())
                    return;


                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();

                CommonUtils.showMessage(activity, getString(R.string.server_error), Toast.LENGTH_SHORT);

                finish();

            }
        });
    }

    /**
     * On Yes, when more than one account is stored only this session is reset and the others stay;
     * with a single account a full logout runs. Offline, only a toast appears, and the alert
     * closes either way because its buttons dismiss it.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(activity)
                .setTitle("Confirm Logout")
                .setMessage(userData.displayName + "! Are you sure you want to Logout?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!CommonUtils.isNetworkAvailable(activity)) {
                            CommonUtils.showNoInternetToast(activity);

                            return;
                        }

                        if (db.getAllUsers().size() > 1) {
                            new SessionResetHandler(activity, userData.token, userData.userId,
                                    userData.userType, false, false);
                        } else {
                            new LogoutHandler(activity, userData.token, userData.userId, userData.userType, "MainActivity");
                        }
                    }
                })
                .setNegativeButton("No", null)
                .create()
                .show();
    }

    /**
     * Appends the staff list entry (admins only), About and Log out after the role entries, so
     * they always come last. Then it opens the initial screen. Each call appends again, so it runs
     * once per load of accessList.
     */
    private void buildDrawerMenu() {
        if (userData.isAdmin()) {
            accessList.add(new DrawerMenuItem(34, getString(R.string.text_drawer_label_staff_list),
                    R.drawable.ic_teacher_announcement));
        }

        accessList.add(new DrawerMenuItem(24, getString(R.string.text_drawer_label_about_edu), R.drawable.ic_menubar_about));
        accessList.add(new DrawerMenuItem(26, getString(R.string.text_drawer_label_log_out), R.drawable.ic_menubar_logout));

        drawerAdapter = new DrawerMenuAdapter(accessList);

        drawerMenuView.setAdapter(drawerAdapter);

        // The first screen opens only here, after the entries exist, because the parent and staff
        // paths may reach this point asynchronously.
        openMenuScreen(menuName);

    }

    /**
     * Dialog for adding another account while signed in. It cannot be cancelled by back or an
     * outside touch, so only Cancel closes it. Submit checks for empty fields, rejects accounts
     * already stored and needs network before handing off to LoginHandler.
     */
    private void showLoginDialog() {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard from popping up when the dialog first shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.custom_dialog_login);

        final EditText username_edit = (EditText) dialog.findViewById(R.id.username_edittext);

        TextView institute_name = (TextView)dialog.findViewById(R.id.change_instituteTextView);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageViewCreatingImpact);

        final EditText password_edit = (EditText) dialog.findViewById(R.id.password_edittext);

        Button submit_btn = (Button) dialog.findViewById(R.id.submit_button);

        // Password input types switch to a monospace font, so this keeps the field's font matching
        // the username field.
        password_edit.setTypeface(Typeface.DEFAULT);
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Keyboard hiding is best effort; any failure is logged and the submit
                    // continues.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String username = username_edit.getText().toString().trim();
                String password = password_edit.getText().toString().trim();

                // Both fields blank gets its own message before the single-field checks.
                if (username.length() == 0 && password.length() == 0) {
                    CommonUtils.showMessage(activity, activity.getResources().getString(R.string.error_login_username_and_password), Toast.LENGTH_SHORT);
                } else if (username.length() == 0) {
                    CommonUtils.showMessage(activity, activity.getResources().getString(R.string.error_login_username), Toast.LENGTH_SHORT);
                } else if (password.length() == 0) {
                    CommonUtils.showMessage(activity, activity.getResources().getString(R.string.error_login_password), Toast.LENGTH_SHORT);
                } else {

                    boolean isAlreadyLogin = false;
                    for (UserInfo user : db.getAllUsers()) {
                        // A stored account matches when the typed name equals schoolCode + "." +
                        // displayName, ignoring case and outer spaces. Example: schoolCode "abc"
                        // and displayName "jdoe" match a typed "ABC.Jdoe".
                        String fs_instituteCode_username = user.schoolCode.trim()+"."+user.displayName.trim();
                        if (fs_instituteCode_username.equalsIgnoreCase(username)) {
                            CommonUtils.showMessage(activity, activity.getResources().getString(R.string.error_already_logged), Toast.LENGTH_SHORT);
                            isAlreadyLogin = true;
                            break;
                        }
                    }

                    if (!isAlreadyLogin) {
                        if (!CommonUtils.isNetworkAvailable(activity)) {
                            CommonUtils.showNoInternetToast(activity);
                        } else {
                            // The dialog stays open here; only Cancel dismisses it.
                            new LoginHandler(activity, username, password, true, false);
                        }
                    }

                }
            }
        });

        Button cancel_btn = (Button) dialog.findViewById(R.id.cancel_button);

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * loadAvatar bypasses the image caches, so this fetches the header avatar again, for example
     * after a profile photo change.
     */
    public void refreshUserAvatar() {
        loadAvatar(userData.displayName, userData.userId, avatarView1);
    }


    /**
     * Closes an open drawer first. When launched with showDashboard, back goes to LauncherActivity
     * flagged fromPush and this activity finishes. Otherwise default back handling applies, with
     * any exception logged.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
                return;
            }


            if (getIntent().hasExtra("showDashboard")) {
                Intent intent = new Intent(activity, LauncherActivity.class);
                intent.putExtra("fromPush", true);
                activity.startActivity(intent);
                finish();
                return;
            }

            super.onBackPressed();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles taps on header avatars using the user id that loadAvatar stored as the view tag. The
     * own id opens the profile, another id switches account, and an untagged or blank-tagged view
     * does nothing.
     */
    public void onClickProfileImage(View v) {
        String userId = (String) v.getTag();

        if(userId != null && userId.trim().length()!=0) {
            if (userId.equalsIgnoreCase(userData.userId)) {
                currentFragment = new ProfileFragment();

                // Unlike openMenuScreen this keeps the back stack. commitAllowingStateLoss avoids
                // the exception a commit throws after the state has been saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment).commitAllowingStateLoss();

                drawerLayout.closeDrawers();
            } else {
                switchAccount(userId);
            }
        }

    }

    /**
     * Collapses any expanded action view first so its layout does not cover the title; a null or
     * empty title shows as blank.
     */
    @Override
    public void setToolbarTitle(String titleText) {
        if(toolbar != null && toolbar.hasExpandedActionView())
            toolbar.collapseActionView();

        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(TextUtils.isEmpty(titleText) ? "" : titleText);
    }

    /**
     * Sets the one-shot child id read by the next openMenuScreen call for cases 11, 29, 33 or 35.
     */
    public void setStudentId(String id) {
        studentId = id;
    }

    /**
     * Marks the account as logged in, reloads userData and closes the drawer. After 250 ms on the
     * main thread it starts LauncherActivity and broadcasts ACTION_LOGOUT. A null or blank id is
     * ignored.
     */
    public void switchAccount(String userId) {
        if (userId == null || userId.trim().length()==0)
            return;

        db.setUserLoggedIn(userId);
        // userData is replaced at once, so code running right after this call already sees the new
        // account.
        userData = db.getLoggedInUser();

        drawerLayout.closeDrawers();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, LauncherActivity.class);
                activity.startActivity(intent);

                Intent logoutIntent = new Intent();
                logoutIntent.setAction("com.package.ACTION_LOGOUT");
                activity.sendBroadcast(logoutIntent);
            }
        }, 250);

    }

    /**
     * Null-safe so fragments may call it at any point; locked closed means the drawer cannot be
     * swiped open.
     */
    public void lockDrawer() {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Maps an app-side id to a screen. Most ids replace the fragment; some start an activity and
     * finish this one, and 25 and 26 only act. For parents, one linked child opens that child's
     * screen directly, while several open a ChildListFragment tagged with the screen type. The
     * chosen fragment then replaces the container with the back stack emptied.
     */
    public void openMenuScreen(int appSideId) {
        // Non-parents keep true, so their branches act as the single-user case.
        boolean singleChildren = true;

        StudentBean selectedChild = null;

        if (userData.isParent()) {
            ArrayList<StudentBean> linkedChildren = db.getChildren(userData.userId);
            singleChildren = linkedChildren.size() <= 1;
            // Looked up only for parents; for other roles it stays null.
            selectedChild = db.getChild(userData.userId);
        }

        // Ids 1 and 2, and 3 and 4, open the same screens.
        switch (appSideId) {
            case 1:
                //notification screen
                currentFragment = new NotificationListFragment();
                break;
            case 2:
                currentFragment = new NotificationListFragment();
                break;
            case 3:
                //announcements
                currentFragment = new AnnouncementListFragment();
                break;
            case 4:
                currentFragment = new AnnouncementListFragment();
                break;
            case 5:
                // Admins get the schedule list; others get their own schedule, jumping to a date
                // when the intent carries timetablechangeDate.
                if (userData.isAdmin()) {
                    currentFragment = new AdminScheduleListFragment();
                }
                else {
                    currentFragment = new FacultyScheduleFragment();
                    if (intent.hasExtra("timetablechangeDate")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("timetablechangeDate", intent.getStringExtra("timetablechangeDate"));
                        currentFragment.setArguments(bundle);
                    }
                }

                break;
            case 6:
                // Schedule: students open their own; parents open one child's or choose from the
                // child list.
                if (userData.isStudent()) {
                    startActivity(new Intent(activity, ScheduleDetailsActivity.class));
                    if (finishOnNavigate) {
                        finish();
                        return;
                    }
                } else {

                    if (singleChildren) {
                        Intent intent = new Intent(activity, ScheduleDetailsActivity.class);
                        intent.putExtra("Student_id", selectedChild.studentId);
                        intent.putExtra("Student_name", selectedChild.name);
                        startActivity(intent);
                        if (finishOnNavigate) {
                            finish();
                            return;
                        }
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("childListScreenType", "schedule");
                        currentFragment.setArguments(bundle);
                    }
                }

                break;
            case 7:
                //add attendance
                if (userData.attendanceType.equalsIgnoreCase("Daily")) {
                    currentFragment = new AddDailyTypeAttendanceFragment();
                } else {
                    currentFragment = new AddPeriodTypeAttendanceFragment();
                }

                break;
            case 8:
                //view attendance
                Intent attendanceIntent;

                // Same type choice for viewing, but as an activity, with the child's id and name
                // added for parents.
                if (userData.attendanceType.equalsIgnoreCase("Daily")) {
                    attendanceIntent = new Intent(activity, ViewDailyAttendanceActivity.class);
                } else {
                    attendanceIntent = new Intent(activity, ViewPeriodAttendanceActivity.class);
                }

                if (userData.isStudent()) {
                    startActivity(attendanceIntent);
                    if (finishOnNavigate) {
                        finish();
                        return;
                    }
                } else {

                    if (singleChildren) {
                        attendanceIntent.putExtra("Student_id", selectedChild.studentId);
                        attendanceIntent.putExtra("Student_name", selectedChild.name);
                        startActivity(attendanceIntent);
                        if (finishOnNavigate) {
                            finish();
                            return;
                        }
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("childListScreenType", "attendance");
                        currentFragment.setArguments(bundle);
                    }
                }

                break;
            case 9:
                //assignment screen
                currentFragment = new AssignmentListFragment();
                break;
            case 10:
                // An assignmentDate extra wins over role checks; parents also get the changed
                // child's id and name so the list opens for that child.
                if (intent.hasExtra("assignmentDate")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("assignmentDate", intent.getStringExtra("assignmentDate"));

                    currentFragment = new AssignmentListFragment();
                    if (userData.isParent()) {
                        currentFragment = new AssignmentListFragment();
                        bundle.putString("assignmentDate", intent.getStringExtra("assignmentDate"));

                        bundle.putString("assignmentChangeID", intent.getStringExtra("assignmentChangeID"));

                        bundle.putString("assignmentChangeName", intent.getStringExtra("assignmentChangeName"));
                    }

                    currentFragment.setArguments(bundle);
                } else if (userData.isStudent()) {
                    currentFragment = new AssignmentListFragment();
                } else {

                    if (singleChildren) {
                        currentFragment = new AssignmentListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("Student_id", selectedChild.studentId);
                        bundle.putString("Student_name", selectedChild.name);
                        currentFragment.setArguments(bundle);
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("childListScreenType", "assignment");
                        currentFragment.setArguments(bundle);
                    }

                }

                break;
            case 11:
                // Transport: admins and teachers get routes, or the pickup points of the one-shot
                // routeId. Parents and students get route choice with the pickup flag.
                if (userData.isAdmin() || userData.isTeacher()) {
                    //transportation admin/faculty module
                    currentFragment = new RouteListFragment();

                    if (!TextUtils.isEmpty(routeId)) {
                        currentFragment = new PickupPointListFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("routeID", routeId);
                        currentFragment.setArguments(bundle);

                        routeId = null;
                    }

                } else if (userData.isParent()) {
                    //transportation for Parent Module

                    if (singleChildren) {
                        Bundle bundle = new Bundle();

                        currentFragment = new RouteChoiceSelectionFragment();
                        bundle.putString("childName", selectedChild.name);
                        bundle.putInt("isPickup", pickupFlagValue);
                        bundle.putString("userID", selectedChild.studentId);
                        currentFragment.setArguments(bundle);
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("childListScreenType", "transportation");
                        currentFragment.setArguments(bundle);

                        // A one-shot studentId bypasses the child list, with a blank child name,
                        // and is then cleared.
                        if (!TextUtils.isEmpty(studentId)) {
                            Bundle b = new Bundle();
                            currentFragment = new RouteChoiceSelectionFragment();
                            b.putString("childName", "");
                            b.putInt("isPickup", pickupFlagValue);
                            b.putString("userID", studentId);
                            currentFragment.setArguments(b);

                            studentId = null;
                        }

                    }
                } else if (userData.isStudent()) {
                    //transportation for Student Module
                    Bundle bundle = new Bundle();
                    currentFragment = new RouteChoiceSelectionFragment();
                    bundle.putString("childName", "");
                    bundle.putInt("isPickup", pickupFlagValue);
                    bundle.putString("userID", userData.userId);
                    currentFragment.setArguments(bundle);

                }
                break;
            case 12:
                // exam screen
                currentFragment = new ExamListStaffFragment();
                break;
            case 13:
                currentFragment = new ExamListFragment();
                break;
            case 14:
                currentFragment = new StaffResultStudentListFragment();
                break;
            case 15:
                if (userData.isStudent()) {
                    startActivity(new Intent(activity, ResultExamListActivity.class));
                    if (finishOnNavigate) {
                        finish();
                        return;
                    }
                } else {

                    if (singleChildren) {
                        Intent intent = new Intent(activity, ResultExamListActivity.class);
                        intent.putExtra("Student_id", selectedChild.studentId);
                        intent.putExtra("Student_name", selectedChild.name);
                        startActivity(intent);
                        if (finishOnNavigate) {
                            finish();
                            return;
                        }
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("childListScreenType", "result");
                        currentFragment.setArguments(bundle);
                    }
                }

                break;
            case 16:
                //todo screen
                currentFragment = new TodoFragment();
                break;
            case 17:
                currentFragment = new SuggestionFragment();
                break;
            case 18:
                currentFragment = new StaffStudentSearchFragment();
                break;
            case 19:
                //gallery screen
                currentFragment = new GalleryFragment();
                // Declared at switch level, so it stays in scope for the rest of the switch; later
                // cases name their bundles b to avoid clashing with it.
                Bundle bundle = new Bundle();

                // Passes the launch intent's action and type on to the gallery; a YouTubeLink
                // extra replaces the single and list parcelable extras.
                bundle.putString("intentAction", intent.getAction());
                bundle.putString("intentType", intent.getType());

                if (intent.hasExtra("YouTubeLink")) {
                    bundle.putString("YouTubeLink", intent.getStringExtra("YouTubeLink"));
                } else {
                    bundle.putParcelable("ParcelableExtra",
                            intent.getParcelableExtra("ParcelableExtra"));

                    bundle.putParcelableArrayList("ParcelableArrayListExtra",
                            intent.getParcelableArrayListExtra("ParcelableArrayListExtra"));
                }

                currentFragment.setArguments(bundle);

                break;
            case 20:
                //holiday screen
                currentFragment = new HolidayFragment();
                break;
            case 21:
                //fees
                if (userData.isAdmin() || userData.isTeacher()) {
                    //screen is common for both admin/faculty
                    currentFragment = new FeesAdminFragment();
                } else if (userData.isStudent()) {
                    Intent feesIntent = new Intent(activity, FeesDetailActivity.class);
                    feesIntent.putExtra("Student_id", userData.userId);
                    startActivity(feesIntent);
                    if (finishOnNavigate) {
                        finish();
                        return;
                    }
                } else if (userData.isParent()) {

                    if (singleChildren) {
                        Intent feesIntent = new Intent(activity, FeesDetailActivity.class);
                        feesIntent.putExtra("Student_id", selectedChild.studentId);
                        startActivity(feesIntent);
                        if (finishOnNavigate) {
                            finish();
                            return;
                        }
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle b = new Bundle();
                        b.putString("childListScreenType", "fees");
                        currentFragment.setArguments(b);
                    }
                }

                break;
            case 22:
                //my profile
                if (!userData.isParent()) {
                    currentFragment = new ProfileFragment();
                } else if (singleChildren) {
                    currentFragment = new ProfileFragment();

                    Bundle profileBundle = new Bundle();
                    profileBundle.putString("Student_id", selectedChild.studentId);
                    profileBundle.putString("Child_name", selectedChild.name);
                    profileBundle.putString("Child_username", selectedChild.username);
                    profileBundle.putBoolean("singleChildren", singleChildren);
                    currentFragment.setArguments(profileBundle);
                } else {
                    currentFragment = new ChildrenFragment();
                }
                break;
            case 23:
                // Give Us Feedback Screen
                currentFragment = new FeedbackFragment();

                // Arguments are set only when a feedback id came with the intent.
                if (!TextUtils.isEmpty(feedbackId)) {
                    Bundle b = new Bundle();
                    b.putString("feedbackID", feedbackId);
                    currentFragment.setArguments(b);
                }

                break;
            case 24:
                // About screen
                currentFragment = new AboutFragment();
                break;
            case 25:
                // Rate app
                CommonUtils.openPlayStore(activity);
                break;
            case 26:
                //log out
                confirmLogout();
                break;
            case 27:
                //leave management admin/faculty
                currentFragment = new LeaveAdminFacultyFragment();
                break;
            case 28:
                //leave management student/parent
                currentFragment = new LeaveStudentParentFragment();

                // Opens the leave screen on its confirmed tab when the intent asks for it.
                if (intent.hasExtra("show_confirmed_tab")) {

                    Bundle b = new Bundle();
                    b.putBoolean("show_confirmed_tab", true);
                    currentFragment.setArguments(b);
                }
                break;
            case 29:
                //competition screen
                if (!TextUtils.isEmpty(studentId)) {
                    currentFragment = new QuizModuleFragment();
                    Bundle b = new Bundle();
                    b.putString("userID", studentId);
                    currentFragment.setArguments(b);
                    studentId = null;
                } else if (userData.isParent()) {
                    if (singleChildren) {
                        currentFragment = new QuizModuleFragment();
                        Bundle b = new Bundle();
                        b.putString("userID", selectedChild.studentId);
                        currentFragment.setArguments(b);
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle b = new Bundle();
                        b.putString("childListScreenType", "quiz");
                        currentFragment.setArguments(b);
                    }
                } else if (userData.isStudent()) {

                    currentFragment = new QuizModuleFragment();
                    Bundle b = new Bundle();
                    b.putString("userID", userData.userId);
                    currentFragment.setArguments(b);

                } else {
                    currentFragment = new QuizModuleFragment();
                }

                break;
            case 30:
                //staff leave management for admin
                currentFragment = new StaffLeaveFragment();
                break;
            case 31:
                //special day offers screen
                currentFragment = new RemoveAdsFragment();
                break;
            case 32:
                //company ad screen
                currentFragment = new CompanyListFragment();
                break;
            case 33:
                //Syllabus Planner
                if (userData.isAdmin() || userData.isTeacher()) {
                    //module for admin/faculty
                    currentFragment = new SyllabusPlannerSubjectListListFragment();
                } else if (!TextUtils.isEmpty(studentId)) {
                    currentFragment = new SyllabusPlannerSubjectListListFragment();
                    Bundle b = new Bundle();
                    b.putString("userID", studentId);
                    currentFragment.setArguments(b);
                    studentId = null;
                } else if (userData.isParent()) {
                    if (singleChildren) {
                        currentFragment = new SyllabusPlannerSubjectListListFragment();
                        Bundle b = new Bundle();
                        b.putString("userID", selectedChild.studentId);
                        b.putString("studentName", selectedChild.name);

                        currentFragment.setArguments(b);
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle b = new Bundle();
                        b.putString("childListScreenType", "syllabus_planner");
                        currentFragment.setArguments(b);
                    }
                } else if (userData.isStudent()) {
                    currentFragment = new SyllabusPlannerSubjectListListFragment();
                    Bundle b = new Bundle();
                    b.putString("userID", userData.userId);
                    currentFragment.setArguments(b);
                }

                break;
            case 34:
                currentFragment = new StaffListFragment();
                break;
            case 35:
                //Digital Diary
                if (userData.isAdmin() || userData.isTeacher()) {
                    //module for admin/faculty
                    currentFragment = new DigitalDiaryNoteListingFragment();
                } else if (!TextUtils.isEmpty(studentId)) {
                    currentFragment = new DigitalDiaryNoteListingFragment();
                    Bundle b = new Bundle();
                    b.putString("userID", studentId);
                    currentFragment.setArguments(b);
                    studentId = null;
                } else if (userData.isParent()) {
                    if (singleChildren) {
                        currentFragment = new DigitalDiaryNoteListingFragment();
                        Bundle b = new Bundle();
                        b.putString("userID", selectedChild.studentId);
                        b.putString("studentName", selectedChild.name);
                        currentFragment.setArguments(b);
                    } else {
                        currentFragment = new ChildListFragment();
                        Bundle b = new Bundle();
                        b.putString("childListScreenType", "digital_diary");
                        currentFragment.setArguments(b);
                    }
                } else if (userData.isStudent()) {
                    currentFragment = new DigitalDiaryNoteListingFragment();
                    Bundle b = new Bundle();
                    b.putString("userID", userData.userId);
                    currentFragment.setArguments(b);
                }

                break;
            case 36:
                // Feedback Form List Screen
                currentFragment = new FeedbackFormListFragment();
                break;
            default:
                // Any unmapped id, including the default 123, opens the notification list.
                currentFragment = new NotificationListFragment();
        }


        // refresh the visible fragment when the back stack changes
        if (backStackListener == null) {
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null) {
                        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                        if (fragment instanceof BaseFragment)
                            ((BaseFragment) fragment).onResume();
                    }
                }
            };
            getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        }

        // A fragment that is already added means no new screen was chosen, so nothing is
        // committed.
        if (currentFragment != null && !currentFragment.isAdded()) {
            // Hides the keyboard so it does not linger over the next screen.
            hideKeyboard();

            FragmentManager manager = getSupportFragmentManager();

            // Queues one pop per entry, so the new screen starts on an empty back stack. Example:
            // with 3 entries, 3 pops are queued before the replace.
            for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                manager.popBackStack();
            }

            manager.beginTransaction().replace(R.id.fragment_container, currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Loads a circular avatar whose URL is built from the display name, not the id. It skips the
     * memory cache and the HTTP cache so a changed photo shows at once, and falls back to the
     * default photo while loading or on error. The user id is saved as the view tag for click
     * handling.
     */
    private void loadAvatar(String name, String userId, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);

        RequestCreator creator = Picasso.with(activity)
                .load(CommonUtils.getProfileImageUrl(name));

        creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);

        creator.networkPolicy(NetworkPolicy.NO_CACHE);

        creator.placeholder(R.drawable.ic_default_user_photo)
                .error(R.drawable.ic_default_user_photo)
                .transform(new CircleTransform())
                .into(imageView);

        imageView.setTag(userId);
    }

    /**
     * Renders three row kinds by appSideId: -1 is a stored account with avatar and school name, -2
     * is the add-account icon row, and any other id is a menu entry with an optional unread badge.
     * The list is held by reference, so changes to it appear after a notify.
     */
    public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.MenuViewHolder> {
        List<DrawerMenuItem> items;

        DrawerMenuAdapter(List<DrawerMenuItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            DrawerMenuItem item = items.get(position);

            holder.titleView.setText(item.displayName);

            // Rows are recycled, so the badge is hidden first and shown again only for menu
            // entries with a count.
            holder.unreadBadge.setVisibility(View.GONE);

            if (item.appSideId == -1) {
                holder.iconView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);

                holder.subtitleView.setText(item.schoolName);

                loadAvatar(item.displayName, item.userId, holder.avatarView);

            } else if (item.appSideId == -2) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.avatarView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);

                holder.iconView.setImageResource(item.iconResId);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                // An OutOfMemoryError while decoding the icon is logged, and the row keeps
                // whatever image the recycled view held.
                try {
                    holder.iconView.setImageResource(item.iconResId);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }

                if (item.sortOrder != 0) {
                    // Caps the badge text. Example: a count of 150 shows "99+" and a count of 7
                    // shows "7".
                    holder.unreadBadge.setText(item.sortOrder > 99 ? "99+" : String.valueOf(item.sortOrder));
                    holder.unreadBadge.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_drawer_list, parent, false));
        }

        /**
         * Holds the row views and routes taps: -1 switches account, -2 opens the login dialog, and
         * anything else opens that menu screen.
         */
        public class MenuViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            ImageView avatarView;
            TextView titleView, subtitleView, unreadBadge;

            public MenuViewHolder(View itemView) {
                super(itemView);

                iconView = (ImageView) itemView.findViewById(R.id.ivItemIcon);
                avatarView = (ImageView) itemView.findViewById(R.id.ivMultipleUserIcon);
                titleView = (TextView) itemView.findViewById(R.id.tvTitle);
                subtitleView = (TextView) itemView.findViewById(R.id.tvSubTitle);


                unreadBadge = (TextView) itemView.findViewById(R.id.tvUnreadCount);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the row is being removed or the layout is pending, so
                        // the tap is dropped.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;

                        try {
                            // The drawer closes before the action runs so the chosen screen is not
                            // left under it.
                            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }

                            if (items.get(getAdapterPosition()).appSideId == -1) {
                                switchAccount(items.get(getAdapterPosition()).userId);
                            } else if (items.get(getAdapterPosition()).appSideId == -2) {
                                showLoginDialog();
                            } else {
                                openMenuScreen(items.get(getAdapterPosition()).appSideId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }

    }
}
