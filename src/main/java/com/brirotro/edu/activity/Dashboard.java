/*
 * Shows the signed-in user's dashboard as a three-column grid of items built from access rights.
 * It also sends content shared into the app to the matching add screen, and offers logout,
 * add-account and switch-user actions. onCreate binds views, registers two receivers and calls
 * loadDashboardContent. For admin or staff that fetches rights from the server and needs a
 * network; for other users it builds items from the cached children JSON. Both paths replace
 * accessList and call setupAdapter. The adapter shows accessList, dashboardReceiver edits its
 * items in place, and the share options serialize it with Gson.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.adapter.DashboardAdapter;
import com.brirotro.edu.beans.DrawerMenuItem;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.AdManager;
import com.brirotro.edu.utils.AdView;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.LoginHandler;
import com.brirotro.edu.utils.LogoutHandler;
import com.brirotro.edu.utils.SessionResetHandler;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class Dashboard extends BaseAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Opened in onCreate and used by the account menu, user switching and the add-account
     * duplicate check.
     */
    private EduDatabase database;
    /**
     * Set to this activity in onCreate before any other method reads it, so every later use
     * depends on that assignment coming first.
     */
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Replaced as a whole list, not edited, by both dashboard-loading paths. The adapter keeps the
     * list it was built with, so each replacement is followed by setupAdapter.
     */
    List<DrawerMenuItem> accessList = new ArrayList<>();
    private DashboardAdapter adapter;
    /**
     * Registered with the global broadcast system for the finish action in onCreate. Its finish()
     * call goes through the overridden finish below, so a shared-content launch also removes its
     * task.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Falls back to -1 when the extra is absent, which matches no item unless some
            // appSideId is itself -1.
            int dashboardItem = intent.getIntExtra("dashboard_item", -1);

            for (DrawerMenuItem item : accessList) {
                // Only an item whose sortOrder is not already 0 is changed. The break stops at the
                // first match, so just one item with that id is reset.
                if (item.appSideId == dashboardItem && item.sortOrder != 0) {
                    item.sortOrder = 0;
                    if (adapter != null) {
                        // The adapter holds the same list instance, so the in-place change to
                        // sortOrder shows after this refresh. Before setupAdapter has run, adapter
                        // is still null and only the list changes.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };

    private ImageView toolbarIcon;
    private TextView toolbarTitle;
    private AdView adView;
    /**
     * The intent that started the activity. finish reads it to decide whether to remove the whole
     * task.
     */
    private Intent launchIntent;
    /**
     * Holds five drawable ids that onCreate fills in order; the length fixed here sets how many
     * slots it writes.
     */
    private Integer[] countryFlags = new Integer[5];


    private void loadStaffRights() {
        // The dialog is shown before the call and closed on every outcome below, except when
        // onFailure reports a retry.
        loadingDialog.show();

        Call<ResponseBody> call = ApiClient.getInstance().getService()
                .fetchStaffRights(userData.token, userData.userId);

        call.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> callResponse) {
                try {
                    // Retrofit returns a null body for unsuccessful HTTP responses. The
                    // NullPointerException that follows lands in the catch below, which closes the
                    // dialog and shows the parsing toast.
                    JSONObject jsonObject = new JSONObject(callResponse.body().string());

                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        EduDatabase database = new EduDatabase(context);

                        JSONObject dataObj = jsonObject.getJSONObject("data");

                        // Saves the rights under this user's id, so the server's data object is
                        // stored locally as JSON text.
                        database.updateAccessRightsByMasterUid(userData.userId, dataObj.toString());

                        // Passes the same data object as text and null for children JSON; the
                        // cached path below does the reverse.
                        accessList = CommonUtils.buildDashboardItems(context, userData.userType, jsonObject.getString("data"), null);
                        setupAdapter();

                        CommonUtils.inflateLayout(context, getLayoutInflater());

                        // show ad on app start
                        if (AdManager.getInstance().isAppStarted()) {
                            showAdIfDue();
                        } else {
                            AdManager.getInstance().setAppStartTime(System.currentTimeMillis());
                            AdManager.getInstance().setAppStarted(true);
                        }

                    } else {
                        // A status other than ok leaves accessList and the adapter as they were
                        // and only shows the error.
                        CommonUtils.showMessage(context, context.getResources().getString(R.string.error_access_rights), Toast.LENGTH_SHORT);
                    }

                    // Dismissed after success or a non-ok status. If parsing throws, the
                    // catch dismisses the dialog and shows a toast.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // The base ApiCallback handling runs first. When isRetrying() is then true, this
                // method returns early and leaves the dialog showing and the activity open.
                super.onFailure(call, error);
                if (isRetrying()) {
                    return;
                }

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                // Admin and staff have no cached dashboard, so a failed rights request closes the
                // activity.
                finish();
            }
        });
    }

    private void setupToolbar() {
        findViewById(R.id.toolbarIconRoundBg).setVisibility(View.VISIBLE);
        toolbarIcon.setImageResource(R.mipmap.ic_launcher);
        toolbarTitle.setText(userData.displayName);
    }

    private void loadDashboardContent() {
        // Admin and staff always need fresh rights from the server. Every other user type is built
        // offline from childrenJson, with "[]" passed when it is null or empty.
        if (userData.isAdmin() ||
                userData.isStaff()) {
            if (CommonUtils.isNetworkAvailable(context)) {
                loadStaffRights();
            } else {
                CommonUtils.showNoInternetToast(context);
                // Reached from onCreate before launchIntent is assigned, so this finish takes the
                // plain super.finish() branch.
                finish();
            }
        } else {
            //  load dashboard from cache
            accessList = CommonUtils.buildDashboardItems(context, userData.userType, null,
                    TextUtils.isEmpty(userData.childrenJson) ? "[]" : userData.childrenJson);
            setupAdapter();
            CommonUtils.inflateLayout(context, getLayoutInflater());

            // On the cached path the ad start logic runs only when a network is available;
            // offline, the AdManager flag is left untouched.
            if (CommonUtils.isNetworkAvailable(context)) {

                // show ad on app start
                if (AdManager.getInstance().isAppStarted()) {
                    showAdIfDue();
                } else {
                    AdManager.getInstance().setAppStartTime(System.currentTimeMillis());
                    AdManager.getInstance().setAppStarted(true);
                }
            }
        }
    }

    private void setupAdapter() {
        // Builds a fresh adapter on each call, replacing the previous one. The flag is true for
        // admin or staff users.
        adapter = new DashboardAdapter(context, accessList,
                userData.isAdmin() ||
                        userData.isStaff());
        recyclerView.setAdapter(adapter);

        adView.setOnAdLoadListener(new AdView.AdLoadListener() {
        });
        showBanner(adView, 6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        countryFlags[0] = R.drawable.canada;
        countryFlags[1] = R.drawable.usa;
        countryFlags[2] = R.drawable.uk;
        countryFlags[3] = R.drawable.australia;
        countryFlags[4] = R.drawable.newzealand;

        Random r = new Random();
        int randomNum = r.nextInt(countryFlags.length);
        int r1 = countryFlags[randomNum];

        context = this;
        View mainLayout = findViewById(R.id.mainLayout);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // The grid's size does not depend on its adapter contents, so RecyclerView can skip
        // re-measuring it when items change.
        recyclerView.setHasFixedSize(true);
        // Lays dashboard items out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

        toolbarIcon = (ImageView) findViewById(R.id.toolbarIcon);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        adView = (AdView) findViewById(R.id.adView);

        database = new EduDatabase(context);

        // Registered on the application context's LocalBroadcastManager. onDestroy unregisters it
        // from the same manager.
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dashboardReceiver,
                new IntentFilter("on_app_foreground"));

        // register finish broadcaster
        registerReceiver(finishReceiver, new IntentFilter("com.package.FINISH_MAIN_ACTIVITY"));

        // Must run before loadDashboardContent, because loadStaffRights calls getService() on the
        // same ApiClient instance.
        ApiClient.getInstance().createService();

        setupToolbar();
        loadDashboardContent();

        launchIntent = getIntent();

        // Share handling runs only when the launch intent carries extras and its action is
        // ACTION_SEND or ACTION_SEND_MULTIPLE.
        if (launchIntent != null && launchIntent.getExtras() != null) {

            if (!TextUtils.isEmpty(launchIntent.getAction()) &&
                    (launchIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) ||
                            launchIntent.getAction().equals(Intent.ACTION_SEND))) {


                // This return leaves onCreate early, so for these users the Play Services check
                // further down is also skipped.
                if (userData.isStudent() || userData.isParent()) {
                    Toast.makeText(context, "Students or Parents can't add contents to the App!", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String type = launchIntent.getType();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose ACTION");

                // Plain text that is a YouTube URL skips the options dialog and goes straight to
                // SuperActivity with the link.
                if (!TextUtils.isEmpty(type) && type.equals("text/plain") && !TextUtils.isEmpty(launchIntent.getStringExtra(Intent.EXTRA_TEXT))
                        && CommonUtils.isYoutubeUrl(launchIntent.getStringExtra(Intent.EXTRA_TEXT))) {

                    // Only a canAdd value of exactly 1 grants the right; any other value blocks
                    // the action.
                    if (getModulePermissions().gallery.canAdd != 1) {
                        Toast.makeText(context, "Seems like the user has no rights to add YouTube video links to Gallery!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final Intent intent = new Intent(getApplicationContext(), SuperActivity.class);
                    // Uses the same menu_name value and serialized accessList as the gallery
                    // option in the dialog below.
                    intent.putExtra("menu_name", 19);
                    intent.putExtra("accessListArray", new com.google.gson.Gson().toJson(accessList));
                    intent.setAction(launchIntent.getAction());
                    intent.setType(launchIntent.getType());
                    intent.putExtra("YouTubeLink", launchIntent.getStringExtra(Intent.EXTRA_TEXT));
                    startActivity(intent);

                    // Returning here also skips the Play Services dialog for this launch.
                    return;
                }

                // Only image MIME types get the fourth option, so which == 3 can occur only for
                // them. For example, "image/jpeg" gives four choices and "application/pdf" gives
                // three.
                String[] options = (!TextUtils.isEmpty(type) && type.contains("image/")) ? (new String[]{"Add Announcement - GROUP",
                        "Add Announcement - INDIVIDUAL", "Add Assignment", "Add to Gallery Album"}) :
                        (new String[]{"Add Announcement - GROUP",
                                "Add Announcement - INDIVIDUAL", "Add Assignment"});

                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Stays null when a rights check fails, because that branch breaks before
                        // assigning it. The null check below then ends the click with only the
                        // toast shown.
                        Intent intent = null;

                        switch (which) {
                            case 0:
                                if (getModulePermissions().announcements.canAdd != 1) {
                                    Toast.makeText(context, "Seems like the user has no rights to add an Announcement!", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                intent = new Intent(getApplicationContext(), AddAnnouncementActivity.class);
                                break;
                            case 1:
                                if (getModulePermissions().announcements.canAdd != 1) {
                                    Toast.makeText(context, "Seems like the user has no rights to add an Announcement!", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                intent = new Intent(getApplicationContext(), AddAnnouncementForSelectedUserActivity.class);
                                break;
                            case 2:
                                if (getModulePermissions().assignment.canAdd != 1) {
                                    Toast.makeText(context, "Seems like the user has no rights to add an Assignment!", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                intent = new Intent(getApplicationContext(), AddAssignmentActivity.class);
                                break;

                            case 3:
                                if (getModulePermissions().gallery.canAdd != 1) {
                                    Toast.makeText(context, "Seems like the user has no rights to upload images to Gallery!", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                                intent = new Intent(getApplicationContext(), SuperActivity.class);
                                intent.putExtra("menu_name", 19);
                                intent.putExtra("accessListArray", new com.google.gson.Gson().toJson(accessList));
                                break;
                        }

                        if (intent == null) {
                            return;
                        }

                        // Forwards the share action and MIME type, plus whatever parcelables the
                        // launch intent holds under these two keys, so the target screen receives
                        // the shared content.
                        intent.setAction(launchIntent.getAction());
                        intent.setType(launchIntent.getType());
                        intent.putExtra("ParcelableExtra",
                                (Parcelable) launchIntent.getParcelableExtra("ParcelableExtra"));
                        intent.putExtra("ParcelableArrayListExtra",
                                launchIntent.getParcelableArrayListExtra("ParcelableArrayListExtra"));
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton("Cancel", null);

                builder.create().show();
            }
        }

        // show dialog only if Google Play services are not installed on the device
        if (!CommonUtils.isGooglePlayServicesAvailable(getApplicationContext())) {
            // check 'dont show message again' from prefs
            if (!prefs.getBoolean("prefs_dont_show_again_google_play_service_install_dialog", false)) {
                // show dialog just for info.
                View view = getLayoutInflater().inflate(R.layout.dialog_layout_checkbox_dont_show_again, null);
                final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.cbDoNotShowThisMessageAgain);

                new AlertDialog.Builder(this)
                        .setTitle("Alert!")
                        .setMessage("Google Play Services not found on the device. Push notifications will not work on this device.")
                        .setView(view)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Ok button stores the choice. Closing the dialog another
                                // way saves nothing, so it appears again on the next launch.
                                prefs.edit().putBoolean("prefs_dont_show_again_google_play_service_install_dialog", checkBox.isChecked()).apply();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        if (dashboardReceiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dashboardReceiver);
        }
    }

    /**
     * Switch active session to new user
     */
    public void switchUser(final String userId) {
        // A null or empty id is ignored and the session stays unchanged.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Marks the chosen user as logged in in the database, then reloads userData from it, so
        // userData reflects the new session before the relaunch.
        database.setUserLoggedIn(userId);
        userData = database.getLoggedInUser();

        // Runs 250 ms later on the main thread. It starts LauncherActivity and then sends the
        // logout broadcast through this activity's context.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, LauncherActivity.class);
                context.startActivity(intent);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.package.ACTION_LOGOUT");
                context.sendBroadcast(broadcastIntent);
            }
        }, 250);
    }

    @Override
    public void finish() {
        // finishAndRemoveTask needs API 21, so older devices always fall through to a plain
        // finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A launch from a share action finishes and also removes its task. Any other launch,
            // or a null launchIntent, takes the plain finish path.
            if (launchIntent != null && !TextUtils.isEmpty(launchIntent.getAction()) && (launchIntent.getAction().equals(Intent.ACTION_SEND_MULTIPLE) ||
                    launchIntent.getAction().equals(Intent.ACTION_SEND))) {
                super.finishAndRemoveTask();
                return;
            }
        }

        super.finish();
    }

    public void onClickMenu(View view) {
        PopupMenu menu = new PopupMenu(context, view);
        menu.getMenuInflater().inflate(R.menu.popup_menu_dashboard, menu.getMenu());

        // Parents get neither the switch-user nor the add-account item made visible here.
        if (!userData.isParent()) {
            // show 'switch user' menu option only if any other user is currently logged out.
            if (database.getLoggedOutUsers().size() > 0) {
                menu.getMenu().findItem(R.id.switchUser).setVisible(true);
            }

            menu.getMenu().findItem(R.id.addAccount).setVisible(true);
        }

        menu.show();

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.logout:
                        new AlertDialog.Builder(context)
                                .setTitle("Confirm Logout")
                                .setMessage(userData.displayName + "! Are you sure you want to Logout?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Network is checked before choosing a handler, so offline
                                        // taps show a toast and the dialog just closes.
                                        if (!CommonUtils.isNetworkAvailable(context)) {
                                            CommonUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        // With one stored user the session is fully logged out
                                        // through LogoutHandler. With two or more,
                                        // SessionResetHandler is used instead and receives the
                                        // same token, id and type.
                                        if (database.getAllUsers().size() <= 1) {
                                            // there's only one user
                                            new LogoutHandler(context, userData.token, userData.userId,
                                                    userData.userType, "MainActivity");
                                        } else {
                                            // there are more than one users
                                            new SessionResetHandler(context,
                                                    userData.token, userData.userId,
                                                    userData.userType, false, false);
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create().show();
                        break;
                    case R.id.addAccount:
                        OnClickAddAccount(null);
                        break;

                    case R.id.switchUser:
                        onClickSeeMoreUsers(null);

                        break;
                }
                // Returning false after every item means this listener never reports the click as
                // consumed.
                return false;
            }
        });
    }

    public void onClickSeeMoreUsers(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
        final Dialog seeMoreDialog = new AlertDialog.Builder(context).setView(dialogView).create();

        // Read once when the dialog is built. Both the list rows and the click handler index into
        // this same snapshot.
        final List<DrawerMenuItem> users = database.getLoggedOutUsers();
        TextView tvDialogtitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tvDialogtitle.setText("Switch User");
        ListView listView = (ListView) dialogView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (seeMoreDialog != null) {
                    seeMoreDialog.dismiss();
                }
                // Dismisses the dialog first, then switches to the tapped row's user id, which
                // switchUser saves and relaunches with.
                switchUser(users.get(position).userId);
            }
        });
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = LayoutInflater.from(Dashboard.this.context);

            @Override
            public int getCount() {
                return users.size();
            }

            @Override
            public Object getItem(int position) {
                return users.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AccountViewHolder holder;
                if (convertView == null) {
                    // Rows are inflated only when no recycled view is passed in. The holder is
                    // kept in the view's tag and reused on later calls.
                    convertView = inflater.inflate(R.layout.list_row_drawer_list, parent, false);
                    holder = new AccountViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (AccountViewHolder) convertView.getTag();
                }

                // Loads the profile image URL built from the display name into a circle. The
                // default photo is shown while loading and if the load fails.
                RequestCreator requestCreator = Picasso.with(Dashboard.this.context)
                        .load(CommonUtils.getProfileImageUrl(users.get(position).displayName));
                requestCreator.placeholder(R.drawable.ic_default_user_photo);
                requestCreator.error(R.drawable.ic_default_user_photo);
                requestCreator.transform(new CircleTransform());
                requestCreator.into(holder.userIcon);

                holder.title.setText(users.get(position).displayName);
                holder.subtitle.setText(users.get(position).schoolName);

                return convertView;
            }

            class AccountViewHolder {
                ImageView userIcon;
                TextView title;
                TextView subtitle;

                AccountViewHolder(View itemView) {
                    this.userIcon = (ImageView) itemView.findViewById(R.id.ivMultipleUserIcon);
                    this.title = (TextView) itemView.findViewById(R.id.tvTitle);
                    this.subtitle = (TextView) itemView.findViewById(R.id.tvSubTitle);

                    // Hides the layout's item icon so each row shows only the user image, title
                    // and subtitle.
                    itemView.findViewById(R.id.ivItemIcon).setVisibility(View.GONE);
                }
            }
        });
        seeMoreDialog.show();
    }

    public void OnClickAddAccount(View view) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Not cancelable, so back and outside taps are ignored and only the Cancel button closes
        // it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_login);
        // set the custom dialog components - text, image and button
        final EditText usernameEdit = (EditText) dialog.findViewById(R.id.username_edittext);
        TextView changeInstituteTextView = (TextView) dialog.findViewById(R.id.change_instituteTextView);

        final ImageView login_institute_logo = (ImageView) dialog.findViewById(R.id.imageViewCreatingImpact);

        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.password_edittext);
        Button dialogButtonSubmit = (Button) dialog.findViewById(R.id.submit_button);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.cancel_button);
        dialogButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyboard hiding is wrapped so any failure there is only logged and does not stop
                // the login checks.
                try {
                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String username = usernameEdit.getText().toString().trim();
                String r_password = passwordEdit.getText().toString().trim();
                // Checks both fields together first, so an empty form gets one combined message
                // rather than only the username error.
                if (username.length() == 0 && r_password.length() == 0) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_login_username_and_password), Toast.LENGTH_SHORT);
                } else if (username.length() == 0) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_login_username), Toast.LENGTH_SHORT);
                } else if (r_password.length() == 0) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_login_password), Toast.LENGTH_SHORT);
                } else {
                    //check if user is already logged in. if yes then, stop logging in again and notify that user is already logged in
                    List<UserInfo> userInfos = database.getAllUsers();

                    for (UserInfo userInfo : userInfos) {
                        // Compares the typed username, case-insensitively, with each stored user's
                        // trimmed school code, a dot and trimmed display name. For example, code
                        // "abc" with name "john" gives "abc.john", which matches a typed
                        // "ABC.John".
                        if ((userInfo.schoolCode.trim() + "." + userInfo.displayName.trim()).equalsIgnoreCase(username)) {
                            //stop doing anything and show toast for error with appropriate message
                            CommonUtils.showMessage(context, context.getResources().getString(R.string.error_already_logged), Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    if (CommonUtils.isNetworkAvailable(context)) {
                        // A login is attempted only after every check above has passed. The dialog
                        // is not dismissed here, so it stays open behind the login.
                        new LoginHandler(context, username, r_password, true, false);
                    } else {
                        CommonUtils.showNoInternetToast(context);
                    }

                }
            }
        });

        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dismissal happens after the keyboard attempt, whether or not that attempt threw.
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
