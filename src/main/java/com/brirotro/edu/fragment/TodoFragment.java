/*
 * Shows the user's to-do items in three tabs (to do, in progress, completed), fetched from the
 * server for today's date and sorted into per-tab lists by each item's status. fetchTodos sends
 * the request and loadCallback refills all the per-tab lists, then redraws whichever tab
 * currentTab names. Status changes come from two places, and both send the new status to the same
 * endpoint and reload the lists on success. A left swipe on a row reveals per-row status buttons,
 * which send one id through changeItemStatus. A long press starts a multi-select action mode,
 * which sends a comma-joined id list through updateSelectedStatus or deleteSelectedTodos. Every
 * flow depends on currentTab and the per-tab lists staying index-aligned with the rows on screen,
 * because list positions are turned back into ids by indexing those lists.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddTodoActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.TodoReminderActivity;
import com.brirotro.edu.beans.StringTriple;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * Fragment host for the to-do screen. Its fields are shared between the network callbacks, the
 * list adapter and the swipe listener, which are all inner classes reading the same state.
 */
public class TodoFragment extends BaseFragment {

    private View rootView;
    private ListView todoListView;
    private AlertDialog statusDialog;
    private GuideView guideView;
    private GuideView.Builder guideBuilder;
    private SimpleDateFormat parseDateFormat, displayDateFormat;
    private Context hostContext;
    private TextView emptyView;
    private String reminderCount, currentTab, todayDate, pendingStatus, selectedIdsCsv;
    private LinearLayout defaultBackgroundLayout, statusConfirmLayout;
    private Animation flipAnimation;
    /**
     * One list of (id, cleaned subject, display date) triples per tab. The adapter is given one of
     * these lists directly, so removing a row through the adapter also removes it here.
     */
    private ArrayList<StringTriple> todoItems, inProgressItems, completedItems;
    /**
     * Parallel lists per tab: index i of the id, subject and date lists describes the same item as
     * index i of that tab's triple list. This alignment is what lets a row position be mapped to
     * an id. selectedIds holds the ids picked in action mode.
     */
    private ArrayList<String> selectedIds, todoIds, todoSubjects, todoDates, inProgressIds,
            inProgressSubjects, inProgressDates, completedIds, completedSubjects, completedDates;
    private MenuItem reminderBadgeItem;
    /**
     * Scratch values for the edit flow. selectedDate is also overwritten while parsing each item
     * in loadCallback.
     */
    private String selectedDate, selectedId, selectedSubject;
    private int selectedTabIndex;
    /**
     * Non-null while the multi-select contextual bar is active. The back key and the tab clicks
     * check it to end the selection first.
     */
    private ActionMode actionMode = null;
    /**
     * The adapter most recently built by showList. An empty tab does not replace it.
     */
    private TodoAdapter listAdapter;
    /**
     * Only assigned when the server reports a non-zero reminder count, which is also the only case
     * in which the badge click that reads it is attached.
     */
    private JSONArray reminderData;
    /**
     * Created once in onCreate and reused for every request of their kind.
     */
    private ApiCallback<ResponseBody> loadCallback, changeStatusCallback, bulkStatusCallback, bulkDeleteCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the add screen, 2 the edit screen and 3 the reminder screen. After any
        // of them reports RESULT_OK, the list is reloaded and shown on the to-do tab.
        if ((requestCode == 1 || requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
            if (CommonUtils.isNetworkAvailable(hostContext)) {
                currentTab = "todo";
                fetchTodos();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because the callbacks and listeners need a Context after the calls that
        // create them return.
        hostContext = getActivity();
        setHasOptionsMenu(true);
        // Sets up the API service on the shared client before any callback or request below uses
        // getService.
        ApiClient.getInstance().createService();
        // Handles the list load. It rebuilds every per-tab list from scratch, so a reload never
        // leaves stale rows behind.
        loadCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseData = response.body().string();
                    // All twelve lists are cleared before parsing, so the triples and the parallel
                    // id, subject and date lists stay the same length and order.
                    todoItems.clear();
                    inProgressItems.clear();
                    completedItems.clear();
                    completedIds.clear();
                    completedSubjects.clear();
                    completedDates.clear();
                    inProgressIds.clear();
                    inProgressSubjects.clear();
                    inProgressDates.clear();
                    todoIds.clear();
                    todoSubjects.clear();
                    todoDates.clear();

                    JSONObject responseObject = new JSONObject(responseData);
                    String status = responseObject.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        // Signals a successful load to local broadcast receivers, using the action
                        // and extra shown.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 16));
                        // An empty or "0" count hides the reminder badge. Any other value shows it
                        // and stores the count and the reminder array for the badge click.
                        if (!responseObject.getString("count").equalsIgnoreCase("") && !responseObject.getString("count").equalsIgnoreCase("0")) {
                            reminderBadgeItem.setVisible(true);
                            reminderCount = responseObject.getString("count");
                            // Rebuilding the options menu makes onCreateOptionsMenu run again, and
                            // that is where the badge text and click handler are set from
                            // reminderCount.
                            getActivity().invalidateOptionsMenu();
                            reminderData = responseObject.getJSONArray("reminder_data");
                        } else {
                            reminderBadgeItem.setVisible(false);
                            reminderCount = "0";
                        }
                        // Each element of "data" must carry id, subject, status and due_date. A
                        // missing key throws, and the whole load falls through to the
                        // parsing-error toast.
                        JSONArray todosArray = responseObject.getJSONArray("data");
                        for (int a = 0; a < todosArray.length(); a++) {
                            JSONObject todoObject = todosArray.getJSONObject(a);

                            // Converts the server date from the ISO pattern to the display
                            // pattern. The display form is what the rows show and what the edit
                            // screen receives as DUE_DATE.
                            selectedDate = displayDateFormat.format(parseDateFormat.parse(todoObject.getString("due_date")));
                            String todoTitle = todoObject.getString("subject");
                            // Items are sorted by status compared without regard to case. Anything
                            // that is neither COMPLETED nor INPROCESS, including an unknown value,
                            // lands on the to-do tab.
                            if (todoObject.getString("status").equalsIgnoreCase("COMPLETED")) {
                                completedIds.add(todoObject.getString("id"));
                                completedSubjects.add(todoObject.getString("subject"));
                                completedDates.add(selectedDate);
                                // The subject shown in the row has every backslash removed, so a
                                // subject like Math\'s test shows as Math's test. The parallel
                                // subject list keeps the raw text.
                                completedItems.add(new StringTriple(todoObject.getString("id"), todoTitle.replaceAll("\\\\", ""), selectedDate));
                            } else if (todoObject.getString("status").equalsIgnoreCase("INPROCESS")) {
                                inProgressIds.add(todoObject.getString("id"));
                                inProgressSubjects.add(todoObject.getString("subject"));
                                inProgressDates.add(selectedDate);
                                inProgressItems.add(new StringTriple(todoObject.getString("id"), todoTitle.replaceAll("\\\\", ""), selectedDate));
                            } else {
                                todoIds.add(todoObject.getString("id"));
                                todoSubjects.add(todoObject.getString("subject"));
                                todoDates.add(selectedDate);
                                todoItems.add(new StringTriple(todoObject.getString("id"), todoTitle.replaceAll("\\\\", ""), selectedDate));
                            }
                        }
                        if (currentTab.equalsIgnoreCase("todo")) {
                            styleTodoTab();
                            showList(todoItems, "todoView");
                        } else if (currentTab.equalsIgnoreCase("inprogress")) {
                            styleInProgressTab();
                            showList(inProgressItems, "inProgressView");
                        } else {
                            styleCompletedTab();
                            showList(completedItems, "CompletedView");
                        }
                        // When the server returns no items at all, the shared empty-view helper is
                        // also applied on top of the per-tab empty state set by showList.
                        if (todosArray.length() == 0) {
                            CommonUtils.setEmptyView(todoListView, emptyView);
                        }
                    } else {
                        // A non-ok status shows the server's "messages" text in place of the list.
                        emptyView.setText(responseObject.getString("messages"));
                        CommonUtils.setEmptyView(todoListView, emptyView);
                    }
                    // The progress dialog is dismissed here on the parse path that finishes
                    // without an exception, and in the catch below otherwise.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    // Any exception while reading or parsing the body, including a null body or a
                    // bad date, ends here with a toast and a refresh of the shown list.
                    Toast.makeText(hostContext, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While the base callback reports a retry in progress, the dialog and the screen
                // are left as they are, so the user sees no error until retrying stops.
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A final failure replaces the list with the server-error text.
                emptyView.setText(hostContext.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(todoListView, emptyView);
            }
        };
        // Handles the single-item status change sent from the swipe buttons. On success it reloads
        // everything so the item moves to its new tab.
        changeStatusCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseData = response.body().string();
                    JSONObject object = new JSONObject(responseData);
                    String successStatus = object.getString("status");
                    if (successStatus.equalsIgnoreCase("ok")) {
                        Toast.makeText(hostContext, R.string.successful_todo_update, Toast.LENGTH_SHORT).show();
                        fetchTodos();
                    } else {
                        Toast.makeText(hostContext, R.string.error_problem_data, Toast.LENGTH_SHORT).show();
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    Toast.makeText(hostContext, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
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
                CommonUtils.showMessage(hostContext, hostContext.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };
        // Handles a status change for all ids selected in action mode.
        bulkStatusCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseData = response.body().string();
                    JSONObject object = new JSONObject(responseData);
                    String successStatus = object.getString("status");
                    if (successStatus.equalsIgnoreCase("ok")) {
                        SparseBooleanArray checked = listAdapter.getCheckedStates();
                        // Checked positions are walked from highest to lowest. Removing a later
                        // row first keeps the positions of earlier checked rows valid; going
                        // upward would shift them after each removal.
                        for (int a = checked.size() - 1; a >= 0; a--) {
                            if (checked.valueAt(a)) {
                                Object selecteditem = listAdapter.getItem(checked.keyAt(a));
                                listAdapter.removeItem(selecteditem);
                                removeParallelEntry(checked.keyAt(a));
                            }
                        }
                        // Ending the action mode triggers onDestroyActionMode, which clears the
                        // adapter's checks and the selected ids.
                        actionMode.finish();
                        Toast.makeText(hostContext, R.string.successful_todo_update, Toast.LENGTH_SHORT).show();
                        // The local removals above give immediate feedback. The reload then
                        // rebuilds all tabs from the server's state.
                        fetchTodos();
                    } else {
                        CommonUtils.showMessage(hostContext, hostContext.getResources()
                                .getString(R.string.error_problem_data), Toast.LENGTH_SHORT);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    Toast.makeText(hostContext, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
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
                CommonUtils.showMessage(hostContext, hostContext.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };
        // Handles deletion of the ids selected in action mode, using the same high-to-low row
        // removal as the bulk status change.
        bulkDeleteCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseData = response.body().string();
                    JSONObject object = new JSONObject(responseData);
                    String successStatus = object.getString("status");

                    if (successStatus.equalsIgnoreCase("ok")) {
                        SparseBooleanArray checked = listAdapter.getCheckedStates();
                        for (int a = checked.size() - 1; a >= 0; a--) {
                            if (checked.valueAt(a)) {
                                Object selecteditem = listAdapter.getItem(checked.keyAt(a));
                                listAdapter.removeItem(selecteditem);
                                removeParallelEntry(checked.keyAt(a));
                            }
                        }
                        // The selection is reset here and again when the action mode ends, so no
                        // deleted id stays selected.
                        clearSelection();
                        actionMode.finish();
                        Toast.makeText(hostContext, R.string.successful_todo_delete, Toast.LENGTH_SHORT).show();
                        fetchTodos();
                    } else {
                        CommonUtils.showMessage(hostContext, hostContext.getResources()
                                .getString(R.string.error_problem_delete_todo), Toast.LENGTH_SHORT);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    Toast.makeText(hostContext, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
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
                CommonUtils.showMessage(hostContext, hostContext.getResources()
                        .getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // The menu carries the help item and the reminder badge. The badge is drawn by a
            // custom action view layout, not by the menu item's own icon.
            inflater.inflate(R.menu.menu_add_item, menu);
            reminderBadgeItem = menu.findItem(R.id.reminder_badge);
            MenuItemCompat.setActionView(reminderBadgeItem, R.layout.todo_remainder_count);
            // Before the first load finishes, reminderCount is null and the badge keeps whatever
            // visibility the menu resource gives it.
            if (reminderCount != null) {
                if (!reminderCount.equalsIgnoreCase("") && !reminderCount.equalsIgnoreCase("0")) {
                    reminderBadgeItem.setVisible(true);
                    // The badge action view is expected to be a Button, and it shows the reminder
                    // count as its text.
                    Button badge = (Button) MenuItemCompat.getActionView(reminderBadgeItem);
                    badge.setText(reminderCount);
                    badge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the reminder screen with today's ISO date and the reminder
                            // array as a JSON string. Request code 3 makes onActivityResult reload
                            // the list when that screen returns RESULT_OK.
                            Intent intent = new Intent(hostContext, TodoReminderActivity.class);
                            intent.putExtra("todayReminderDate", todayDate);
                            intent.putExtra("reminderJSONArray", reminderData.toString());
                            startActivityForResult(intent, 3);
                        }
                    });
                } else {
                    reminderBadgeItem.setVisible(false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_todo, container, false);
        //super
        loadAd(rootView.findViewById(R.id.adView), 34);
        emptyView = (TextView) rootView.findViewById(R.id.noRecordTextView);

        // remove the notification from drawer
        ((NotificationManager) hostContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("todoNotification", Integer.parseInt(userSession.userId));

        // Today's date in the ISO pattern. It is sent with every list request and handed to the
        // reminder screen.
        todayDate = CommonUtils.getIsoDateFormat().format(System.currentTimeMillis());

        selectedIds = new ArrayList<>();
        TextView todoTab = (TextView) rootView.findViewById(R.id.todo_tab);
        TextView inProgressTab = (TextView) rootView.findViewById(R.id.inprogress_tab);
        TextView completedTab = (TextView) rootView.findViewById(R.id.completed_tab);

        todoListView = (ListView) rootView.findViewById(R.id.todoList);
        // With the modal multi-choice mode, a long press on a row starts the contextual action
        // mode and later taps toggle rows.
        todoListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Swipes are detected on the whole list, not per row. The listener maps the touch point
        // back to a row.
        todoListView.setOnTouchListener(new SwipeTouchListener());
        todoListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // The selected ids are joined just before the request is built, for example ids 12
                // and 15 become "12,15". Delete waits for the user's confirmation before sending.
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        new android.support.v7.app.AlertDialog.Builder(hostContext)
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to delete ToDo(s)?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        selectedIdsCsv = TextUtils.join(",", selectedIds);
                                        deleteSelectedTodos();
                                    }
                                }).setNegativeButton("No", null).create().show();
                        break;
                    case R.id.item_status_change:
                        selectedIdsCsv = TextUtils.join(",", selectedIds);
                        showStatusDialog();
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((SuperActivity) getActivity()).lockDrawer();
                // Stored so the callbacks, tab clicks and back key can end the mode later.
                actionMode = mode;
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.contextual_menu_todo, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();
                // Runs however the mode ends (back key, tab switch, success callback), so both the
                // adapter's checked rows and the id selection start empty next time.
                listAdapter.clearChecked();
                clearSelection();
                actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed, since the inflated
                // items never vary.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                String selectedId = "";

                // The position indexes the current tab's id list. This works because the ListView
                // rows come from the matching triple list in the same order.
                switch (currentTab) {
                    case "completed":
                        selectedId = completedIds.get(position);
                        break;
                    case "inprogress":
                        selectedId = inProgressIds.get(position);
                        break;
                    case "todo":
                        selectedId = todoIds.get(position);
                        break;
                }
                // The framework's checked flag is not consulted. Each call flips the id's
                // membership, so checking adds it and unchecking removes it.
                if (!(selectedIds.contains(selectedId))) {
                    selectedIds.add(selectedId);
                } else if (selectedIds.contains(selectedId)) {
                    selectedIds.remove(selectedId);
                }
                // The title counts the ListView's own checked rows, while listAdapter keeps its
                // own mirror of those positions for the bulk callbacks.
                mode.setTitle(todoListView.getCheckedItemCount() + " Selected");
                listAdapter.toggleChecked(position);
            }
        });

        // The lists are created before loadCallback can run. Its response is delivered on the main
        // thread after this method returns, so these lists and the date formats assigned below are
        // both ready by then.
        todoItems = new ArrayList<>();
        inProgressItems = new ArrayList<>();
        completedItems = new ArrayList<>();
        todoIds = new ArrayList<>();
        todoSubjects = new ArrayList<>();
        todoDates = new ArrayList<>();
        inProgressIds = new ArrayList<>();
        inProgressSubjects = new ArrayList<>();
        inProgressDates = new ArrayList<>();
        completedIds = new ArrayList<>();
        completedSubjects = new ArrayList<>();
        completedDates = new ArrayList<>();
        if (CommonUtils.isNetworkAvailable(hostContext)) {
            currentTab = "todo";
            fetchTodos();
        } else {
            // With no network, only the empty view is shown, with an offline image. No request is
            // sent and currentTab stays unset until a tab is tapped.
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            CommonUtils.setEmptyView(todoListView, emptyView);
        }
        parseDateFormat = CommonUtils.getIsoDateFormat();
        displayDateFormat = CommonUtils.getDisplayDateFormat();
        // Each tab click redraws from the lists already loaded, with no request. Switching tabs
        // also ends any active selection, because selected positions belong to the old tab's list.
        todoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = "todo";
                styleTodoTab();
                showList(todoItems, "todoView");
                if (actionMode != null) {
                    actionMode.finish();
                    clearSelection();
                }
            }
        });

        inProgressTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = "inprogress";
                styleInProgressTab();
                showList(inProgressItems, "inProgressView");
                if (actionMode != null) {
                    actionMode.finish();
                    clearSelection();
                }
            }
        });

        completedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = "completed";
                styleCompletedTab();
                showList(completedItems, "CompletedView");
                if (actionMode != null) {
                    actionMode.finish();
                    clearSelection();
                }
            }
        });
        // Two 130-pixel footers leave 260 pixels of empty, non-selectable space below the last
        // row.
        addListFooter();
        addListFooter();

        FloatingActionButton addFab = (FloatingActionButton) rootView.findViewById(R.id.add_todo);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(hostContext, AddTodoActivity.class);
                // Request code 1 makes onActivityResult reload the list after a successful add.
                startActivityForResult(intent, 1);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Ends any open contextual bar so it does not outlive the fragment.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Help starts the guided tour; every other item goes to the default handling.
            case R.id.help:
                showHelpGuide();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((SuperActivity) hostContext).setToolbarTitle(getString(R.string.todo_title));
            if (getView() != null) {
                // The root view must be focusable and focused to receive the back key through the
                // key listener below.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-up of the back key is handled. While a selection is active,
                        // back ends the selection instead of leaving the screen. Returning true
                        // consumes the key in both cases.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            if (actionMode != null) {
                                actionMode.finish();
                                clearSelection();
                                actionMode = null;
                            } else {
                                ((SuperActivity) hostContext).onBackPressed();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forgets the selected ids and the joined id string. It does not touch the ListView's or the
     * adapter's checked rows.
     */
    private void clearSelection() {
        selectedIds.clear();
        selectedIds = new ArrayList<>();
        selectedIdsCsv = "";
    }

    /**
     * Removes one position from the current tab's parallel id, subject and date lists.
     */
    private void removeParallelEntry(int position) {
        if (currentTab.equalsIgnoreCase("inprogress")) {
            inProgressIds.remove(position);
            inProgressSubjects.remove(position);
            inProgressDates.remove(position);
        } else if (currentTab.equalsIgnoreCase("completed")) {
            completedIds.remove(position);
            completedSubjects.remove(position);
            completedDates.remove(position);
        } else {
            todoIds.remove(position);
            todoSubjects.remove(position);
            todoDates.remove(position);
        }
    }

    /**
     * Highlights the completed tab (filled background, white icon and text) and greys the other
     * two. The three style methods mirror each other, so a change to one tab's look must be made
     * in all three.
     */
    private void styleCompletedTab() {
        rootView.findViewById(R.id.completed_tab).setBackgroundResource(R.drawable.todo_tab);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed_white, 0, 0, 0);
        rootView.findViewById(R.id.todo_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_todo_grey, 0, 0, 0);
        rootView.findViewById(R.id.inprogress_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inprogress_grey, 0, 0, 0);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setTextColor(0xffffffff);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
        ((TextView) rootView.findViewById(R.id.todo_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
    }

    /**
     * Same pattern as styleCompletedTab, with the in-progress tab highlighted.
     */
    private void styleInProgressTab() {
        rootView.findViewById(R.id.inprogress_tab).setBackgroundResource(R.drawable.todo_tab);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inprogress_white, 0, 0, 0);
        rootView.findViewById(R.id.todo_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_todo_grey, 0, 0, 0);
        rootView.findViewById(R.id.completed_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed_grey, 0, 0, 0);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setTextColor(0xffffffff);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
        ((TextView) rootView.findViewById(R.id.completed_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
    }

    /**
     * Same pattern, with the to-do tab highlighted.
     */
    private void styleTodoTab() {
        rootView.findViewById(R.id.todo_tab).setBackgroundResource(R.drawable.todo_tab);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_todo_white, 0, 0, 0);
        rootView.findViewById(R.id.inprogress_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_inprogress_grey, 0, 0, 0);
        rootView.findViewById(R.id.completed_tab).setBackgroundResource(R.drawable.todo_white_tab);
        ((TextView) rootView.findViewById(R.id.completed_tab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_completed_grey, 0, 0, 0);
        ((TextView) rootView.findViewById(R.id.todo_tab)).setTextColor(0xffffffff);
        ((TextView) rootView.findViewById(R.id.inprogress_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));
        ((TextView) rootView.findViewById(R.id.completed_tab)).setTextColor(getResources().getColor(R.color.listview_cell_text_color));

    }

    /**
     * Runs a tour of steps chained through one builder: the help item, then the add button, then
     * the first visible row. Each dismissal sets the next target.
     */
    private void showHelpGuide() {
        if (getActivity() == null) return;
        guideBuilder = new GuideView.Builder(getActivity());
        guideBuilder.setTitle("Help");
        guideBuilder.setContentText("Displays this help screen");
        guideBuilder.setGravity(GuideView.Gravity.auto);
        guideBuilder.setDismissType(GuideView.DismissType.outside);
        guideBuilder.setTargetView(getActivity().findViewById(R.id.help));
        // Every step reuses guideBuilder, so a step's title and text stay on the builder until the
        // next step overwrites them.
        guideBuilder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View targetView) {
                // After the help step, the add button is targeted next. After the add step, the
                // first row is targeted only when the to-do or in-progress tab has items and the
                // row view exists; the completed tab never reaches that step.
                switch (targetView.getId()) {
                    case R.id.help:
                        guideBuilder.setTitle("Add TODO");
                        guideBuilder.setContentText("User can add new TODOs");
                        guideBuilder.setTargetView(getActivity().findViewById(R.id.add_todo));
                        guideBuilder.build();
                        break;
                    case R.id.add_todo:
                        if (("todo".equals(currentTab) && !todoIds.isEmpty()) || ("inprogress".equals(currentTab) && !inProgressIds.isEmpty())) {
                            if (todoListView.getChildCount() > 0) {
                                if (todoListView.getChildAt(0) != null) {
                                    guideBuilder.setTitle("TODO Task");//task title
                                    guideBuilder.setContentSpan((Spannable) Html.fromHtml("Swipe <b>LEFT</b> to change the status"));
                                    guideBuilder.setTargetView(todoListView.getChildAt(0));//{row which has to highlight}
                                    guideBuilder.build();
                                    // Leaves the switch so the row step is built and shown below.
                                    // Reaching the return after the nested checks ends the tour.
                                    break;
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }
                // Shared by the cases that break out of the switch: the builder now holds the next
                // step's target and text.
                guideView = guideBuilder.build();
                guideView.show();
            }
        });
        guideView = guideBuilder.build();
        guideView.show();
    }

    /**
     * Offers the three statuses with the current tab preselected. Picking a different one sends
     * the selected ids with that status in one request.
     */
    private void showStatusDialog() {
        final CharSequence[] items = {"To Do",
                "In Progress",
                "Completed"};

        AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
        if (currentTab.equalsIgnoreCase("todo")) {
            selectedTabIndex = 0;
        } else if (currentTab.equalsIgnoreCase("inprogress")) {
            selectedTabIndex = 1;
        } else {
            selectedTabIndex = 2;
        }
        builder.setSingleChoiceItems(items, selectedTabIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Picking the status already selected does nothing and leaves the dialog open. Any
                // other pick closes the dialog and sends the request, or shows the no-internet
                // toast when offline.
                if (selectedTabIndex != item) {
                    switch (item) {
                        case 0:
                            statusDialog.dismiss();
                            pendingStatus = "TODO";
                            if (CommonUtils.isNetworkAvailable(hostContext)) {
                                updateSelectedStatus();
                            } else {
                                CommonUtils.showNoInternetToast(hostContext);
                            }
                            break;
                        case 1:
                            statusDialog.dismiss();
                            pendingStatus = "INPROCESS";
                            if (CommonUtils.isNetworkAvailable(hostContext)) {
                                updateSelectedStatus();
                            } else {
                                CommonUtils.showNoInternetToast(hostContext);
                            }
                            break;
                        case 2:
                            statusDialog.dismiss();
                            pendingStatus = "COMPLETED";
                            if (CommonUtils.isNetworkAvailable(hostContext)) {
                                updateSelectedStatus();
                            } else {
                                CommonUtils.showNoInternetToast(hostContext);
                            }
                            break;
                    }
                }
            }
        });
        // Kept in a field because the item listener must dismiss this dialog and is created before
        // the dialog exists.
        statusDialog = builder.create();
        statusDialog.show();
    }

    /**
     * Sends one item's new status, taken from pendingStatus, which the swipe button sets just
     * before this call.
     */
    private void changeItemStatus(String todoItemId) {
        try {
            progressDialog.show();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", pendingStatus);
            jsonObject.put("id", todoItemId);

            // The body is the JSON object encoded as UTF-8 and labelled as application/json, for
            // example {"status":"COMPLETED","id":"42"}.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
            // Uses the same endpoint as the bulk change but a different callback, so success
            // reloads without touching action-mode rows.
            ApiClient.getInstance().getService().updateTodoStatus(userSession.token, body).enqueue(changeStatusCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every selected id in one request. It relies on selectedIdsCsv having been joined in
     * the confirm dialog just before.
     */
    private void deleteSelectedTodos() {
        try {
            progressDialog.show();
            JSONObject jsonObject = new JSONObject();
            // All ids go in one string field, comma-joined, for example "12,15".
            jsonObject.put("id", selectedIdsCsv);

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
            ApiClient.getInstance().getService().deleteTodo(userSession.token, body).enqueue(bulkDeleteCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The response is delivered to loadCallback, which draws the tab named by currentTab, so
     * callers set currentTab first when they want a particular tab.
     */
    private void fetchTodos() {
        progressDialog.show();
        ApiClient.getInstance().getService().fetchTodoByReminderDate(userSession.token, todayDate).enqueue(loadCallback);
    }

    /**
     * Bulk form of changeItemStatus. Both ids and status come from fields set by the action-mode
     * menu and the status dialog.
     */
    private void updateSelectedStatus() {
        try {
            progressDialog.show();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", pendingStatus);
            jsonObject.put("id", selectedIdsCsv);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
            ApiClient.getInstance().getService().updateTodoStatus(userSession.token, body).enqueue(bulkStatusCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a blank horizontal strip as a list footer.
     */
    private void addListFooter() {
        LinearLayout footer = new LinearLayout(hostContext);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        // A ListView footer needs AbsListView layout params. The height is 130 pixels, not
        // density-independent units.
        footer.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 130));
        // Passing false makes the footer not selectable, so taps and checks never land on it.
        todoListView.addFooterView(footer, null, false);
    }

    /**
     * Shows the given tab's triples, or the empty-list text when there are none. A new adapter is
     * built each time, so checked rows from the previous adapter are dropped.
     */
    private void showList(ArrayList<StringTriple> items, String tabType) {
        if (items.size() == 0) {
            emptyView.setText(getString(R.string.todo_empty_list));
            emptyView.setVisibility(View.VISIBLE);
            todoListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            todoListView.setVisibility(View.VISIBLE);
            // tabType tells the adapter which parallel subject and date lists to read when the
            // edit icon is tapped.
            listAdapter = new TodoAdapter(hostContext, items, tabType);
            todoListView.setAdapter(listAdapter);
        }
    }

    /**
     * Adapter over one tab's triple list. It also tracks checked positions for the bulk callbacks
     * and starts the edit screen from a row's edit icon.
     */
    private class TodoAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<StringTriple> items;
        private int clickedPosition;
        private LayoutInflater inflater;
        private SparseBooleanArray checkedStates;
        private String tabType;

        public TodoAdapter(Context context, ArrayList<StringTriple> items, String tabType) {
            this.context = context;
            // The caller's list is kept, not copied, so removeItem changes the fragment's tab list
            // too.
            this.items = items;
            this.tabType = tabType;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            checkedStates = new SparseBooleanArray();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Row ids are simply positions, so they change whenever a row is removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return items.size() + 1; //one type for each position, plus one
        }

        /**
         * Giving every position its own view type means a recycled row view only returns to the
         * position it was built for. Per-row state, such as a row flipped open by a swipe,
         * therefore never shows up on a different item.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view stores its child views in a holder as its tag, so later calls skip
            // the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_todo, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.todoName);
                holder.idView = (TextView) convertView.findViewById(R.id.todoId);
                holder.dateView = (TextView) convertView.findViewById(R.id.todoDate);
                holder.editButton = (ImageView) convertView.findViewById(R.id.todo_edit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(items.get(position).getSecond());
            holder.idView.setText(items.get(position).getFirst());
            holder.dateView.setText(items.get(position).getThird());
            // A row with an empty id has no edit icon.
            if (items.get(position).getFirst().equalsIgnoreCase("")){
                holder.editButton.setVisibility(View.GONE);
            } else {
                holder.editButton.setVisibility(View.VISIBLE);
            }
            // The position is stored on the icon itself, because the click handler reads it back
            // from the view's tag.
            holder.editButton.setTag(position);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position indexes the parallel lists of the tab this adapter was built
                    // for. The subject is the raw server text, with backslashes removed just
                    // below.
                    clickedPosition = Integer.parseInt(v.getTag().toString());
                    if (tabType.equalsIgnoreCase("todoView")) {
                        selectedId = todoIds.get(clickedPosition);
                        selectedSubject = todoSubjects.get(clickedPosition);
                        selectedDate = todoDates.get(clickedPosition);
                    } else if (tabType.equalsIgnoreCase("inProgressView")) {
                        selectedId = inProgressIds.get(clickedPosition);
                        selectedSubject = inProgressSubjects.get(clickedPosition);
                        selectedDate = inProgressDates.get(clickedPosition);
                    } else {
                        selectedId = completedIds.get(clickedPosition);
                        selectedSubject = completedSubjects.get(clickedPosition);
                        selectedDate = completedDates.get(clickedPosition);
                    }
                    Intent editIntent = new Intent(hostContext, AddTodoActivity.class);
                    editIntent.putExtra("EDIT", true);
                    editIntent.putExtra("TODO", selectedSubject.replaceAll("\\\\", ""));

                    // STATUS follows currentTab rather than tabType. The two agree because
                    // showList is always called with the tab that was just selected.
                    switch (currentTab) {
                        case "completed":
                            editIntent.putExtra("STATUS", "COMPLETED");
                            break;
                        case "inprogress":
                            editIntent.putExtra("STATUS", "INPROCESS");
                            break;
                        case "todo":
                            editIntent.putExtra("STATUS", "TODO");
                            break;
                    }
                    editIntent.putExtra("DUE_DATE", selectedDate);
                    editIntent.putExtra("ID", selectedId);
                    // Request code 2 makes onActivityResult reload the list after a successful
                    // edit.
                    startActivityForResult(editIntent, 2);
                }
            });

            return convertView;
        }

        /**
         * A fresh empty array drops every checked position at once.
         */
        public void clearChecked() {
            checkedStates = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /**
         * The parameter is an Object, so the Object overload of ArrayList.remove is chosen and the
         * element is removed by equals, not by index.
         */
        public void removeItem(Object item) {
            items.remove(item);
            notifyDataSetChanged();
        }

        public void toggleChecked(int position) {
            // A missing position reads as false, so the first toggle of a row checks it.
            setItemChecked(position, !checkedStates.get(position));
        }

        public void setItemChecked(int position, boolean isChecked) {
            // Only true entries are stored; unchecking deletes the key. That is why every entry
            // the bulk callbacks visit holds true.
            if (isChecked) {
                checkedStates.put(position, true);
            } else {
                checkedStates.delete(position);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the live array, not a copy. Callers removing rows must not toggle checks while
         * iterating it.
         */
        public SparseBooleanArray getCheckedStates() {
            return checkedStates;
        }

        private class ViewHolder {
            private TextView nameView, idView, dateView;
            private ImageView editButton;
        }
    }

    /**
     * Detects horizontal swipes on list rows from the touch down and up points. A left swipe flips
     * a row to show status buttons, and a right swipe flips it back.
     */
    private class SwipeTouchListener implements View.OnTouchListener {
        private View swipedItemView;
        private int swipePosition, firstVisiblePosition, relativePosition;
        private float upX, downX, upY, downY;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every branch returns false, so the ListView still receives each event and keeps its
            // scrolling, taps and long-press selection.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down point is stored so the up event can measure how far the finger
                    // travelled.
                    downX = event.getX();
                    downY = event.getY();
                    return false;
                case MotionEvent.ACTION_UP:
                    upX = event.getX();
                    upY = event.getY();

                    // The deltas are down minus up, so a positive deltaX means the finger moved
                    // left. For example, down at x=400 and up at x=250 gives 150, which exceeds
                    // 100 and reveals the buttons.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;
                    // The row is found from the point where the finger lifted. Outside any row
                    // this gives INVALID_POSITION (-1), which the range checks in the helpers
                    // reject.
                    int swipePosition = todoListView.pointToPosition((int) upX, (int) upY);
                    // Horizontal movement of more than 100 pixels counts as a swipe. Smaller
                    // horizontal movement is checked as a vertical swipe, which does nothing.
                    if (Math.abs(deltaX) > 100) {
                        if (deltaX < 0) {
                            hideStatusButtons(swipePosition);
                            return false; // Left to Right swipe action
                        }
                        if (deltaX > 0) {
                            revealStatusButtons(swipePosition);
                            return false; // Right to left swipe action
                        }
                    } else {
                        if (Math.abs(deltaY) > 100) {
                            if (deltaY < 0) {
                                return false; // Top to bottom swipe action
                            }
                        }
                    }
                    return false;
            }
            return false;
        }

        /**
         * Flips the swiped row to its status-button side and wires each button to send that row's
         * id with a new status.
         */
        private void revealStatusButtons(int swipePosition) {
            try {
                this.swipePosition = swipePosition;
                // Turns the adapter position into an index among the visible child views. For
                // example, with the first visible position 5 and no headers, a swipe on position 7
                // targets child 2.
                firstVisiblePosition = todoListView.getFirstVisiblePosition() - todoListView.getHeaderViewsCount();
                relativePosition = swipePosition - firstVisiblePosition;
                // A row that is off screen, or the -1 from a miss, is ignored.
                if (relativePosition < 0 || todoListView.getChildCount() <= relativePosition) {
                    return;
                }
                swipedItemView = todoListView.getChildAt(relativePosition);
                if (swipedItemView != null) {
                    defaultBackgroundLayout = (LinearLayout) swipedItemView.findViewById(R.id.todo_default_background);
                    statusConfirmLayout = (LinearLayout) swipedItemView.findViewById(R.id.todo_status_confirm);
                    final ImageView todoButton = (ImageView) swipedItemView.findViewById(R.id.btn_todo);
                    final ImageView inProgressButton = (ImageView) swipedItemView.findViewById(R.id.btn_inprogress);
                    final ImageView completeButton = (ImageView) swipedItemView.findViewById(R.id.btn_complete);
                    final View rowView = swipedItemView;
                    final LinearLayout rowConfirmLayout = statusConfirmLayout;
                    final LinearLayout rowDefaultLayout = defaultBackgroundLayout;
                    // Each tab hides the button for its own status, so only the two real changes
                    // are offered.
                    if (currentTab.equalsIgnoreCase("todo")) {
                        todoButton.setVisibility(View.GONE);
                        inProgressButton.setVisibility(View.VISIBLE);
                        completeButton.setVisibility(View.VISIBLE);
                    } else if (currentTab.equalsIgnoreCase("inprogress")) {
                        inProgressButton.setVisibility(View.GONE);
                        todoButton.setVisibility(View.VISIBLE);
                        completeButton.setVisibility(View.VISIBLE);
                    } else if (currentTab.equalsIgnoreCase("completed")) {
                        completeButton.setVisibility(View.GONE);
                        // With the complete button hidden, the in-progress button is aligned to
                        // the right edge to take its place.
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) inProgressButton.getLayoutParams();
                        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        inProgressButton.setLayoutParams(lParams);
                        todoButton.setVisibility(View.VISIBLE);
                        inProgressButton.setVisibility(View.VISIBLE);
                    }
                    // The flip-in animation only plays when the row is not already open, so a
                    // second swipe on an open row does not replay it.
                    if (statusConfirmLayout.getVisibility() == View.GONE) {
                        flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin);
                        swipedItemView.startAnimation(flipAnimation);
                        defaultBackgroundLayout.setVisibility(View.GONE);
                        statusConfirmLayout.setVisibility(View.VISIBLE);
                    }
                    todoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String todoItemId = "";
                            // The to-do button is hidden on the to-do tab, so one of these two
                            // branches always picks an id from the list matching the visible rows.
                            if (currentTab.equalsIgnoreCase("inprogress")) {
                                todoItemId = inProgressIds.get(swipePosition);
                            } else if (currentTab.equalsIgnoreCase("completed")) {
                                todoItemId = completedIds.get(swipePosition);
                            }
                            pendingStatus = "TODO";
                            if (CommonUtils.isNetworkAvailable(hostContext)) {
                                changeItemStatus(todoItemId);
                            } else {
                                CommonUtils.showNoInternetToast(hostContext);
                            }
                            // After a button is pressed, the row flips back to its normal side,
                            // whether or not the request was sent.
                            if (rowConfirmLayout.getVisibility() == View.VISIBLE) {
                                flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                                rowView.startAnimation(flipAnimation);
                                rowConfirmLayout.setVisibility(View.GONE);
                                rowDefaultLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Same pattern for in-progress: the id comes from the to-do or completed list,
                    // the only tabs where this button shows.
                    inProgressButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String todoItemId = "";
                            if (currentTab.equalsIgnoreCase("todo")) {
                                todoItemId = todoIds.get(swipePosition);
                            } else if (currentTab.equalsIgnoreCase("completed")) {
                                todoItemId = completedIds.get(swipePosition);
                            }
                            pendingStatus = "INPROCESS";
                            if (CommonUtils.isNetworkAvailable(hostContext)) {
                                changeItemStatus(todoItemId);
                            } else {
                                CommonUtils.showNoInternetToast(hostContext);
                            }
                            if (rowConfirmLayout.getVisibility() == View.VISIBLE) {
                                flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                                rowView.startAnimation(flipAnimation);
                                rowConfirmLayout.setVisibility(View.GONE);
                                rowDefaultLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Same pattern for completed: the id comes from the in-progress or to-do list,
                    // the only tabs where this button shows.
                    completeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String todoItemId = "";
                            if (currentTab.equalsIgnoreCase("inprogress")) {
                                todoItemId = inProgressIds.get(swipePosition);
                            } else if (currentTab.equalsIgnoreCase("todo")) {
                                todoItemId = todoIds.get(swipePosition);
                            }
                            pendingStatus = "COMPLETED";
                            if (CommonUtils.isNetworkAvailable(hostContext)) {
                                changeItemStatus(todoItemId);
                            } else {
                                CommonUtils.showNoInternetToast(hostContext);
                            }
                            if (rowConfirmLayout.getVisibility() == View.VISIBLE) {
                                flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                                rowView.startAnimation(flipAnimation);
                                rowConfirmLayout.setVisibility(View.GONE);
                                rowDefaultLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Flips a swiped row back to its normal side if its status buttons are showing. It uses
         * the same position-to-child mapping and range check as revealStatusButtons.
         */
        private void hideStatusButtons(int swipePosition) {
            try {
                this.swipePosition = swipePosition;
                firstVisiblePosition = todoListView.getFirstVisiblePosition() - todoListView.getHeaderViewsCount();
                relativePosition = swipePosition - firstVisiblePosition;
                if (relativePosition < 0 || todoListView.getChildCount() <= relativePosition) {
                    return;
                }
                swipedItemView = todoListView.getChildAt(relativePosition);
                defaultBackgroundLayout = (LinearLayout) swipedItemView.findViewById(R.id.todo_default_background);
                statusConfirmLayout = (LinearLayout) swipedItemView.findViewById(R.id.todo_status_confirm);
                // A closed row is left alone, so a right swipe on it does not play the reverse
                // animation.
                if (statusConfirmLayout.getVisibility() == View.VISIBLE) {
                    flipAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
                    swipedItemView.startAnimation(flipAnimation);
                    statusConfirmLayout.setVisibility(View.GONE);
                    defaultBackgroundLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
