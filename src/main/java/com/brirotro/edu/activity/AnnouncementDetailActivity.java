/*
 * Shows the detail screen for one announcement. onCreate reads the announcement id from the
 * launching intent, then either fetches the record from the server through fetchAnnouncement, which
 * also caches it in EduDatabase for this user, or reads the cached copy through
 * loadOfflineAnnouncement when offline. Both paths end in showAnnouncement, which fills the header
 * views, renders the HTML body in a WebView and, for admin or faculty users, shows seen/total
 * counts for each audience. The announcement field is the shared state that the edit menu, the
 * attachments dialog and the edit screen launch read later. Pull-to-refresh repeats the server
 * fetch, and an OK result from an edit screen closes this screen with OK too.
 */
package com.brirotro.edu.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import com.brirotro.edu.beans.Notice;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.ProgressWebViewClient;
import com.brirotro.skipsschool.R;

import api.ApiCallback;
import api.ApiClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class AnnouncementDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the announcement content. Every load path toggles it opposite to noRecordView:
     * showAnnouncement shows it and hides the message, and each error path does the reverse.
     */
    View contentContainer;
    TextView noRecordView;

    ImageView iconView;
    TextView titleView;
    TextView dateView;
    TextView unpublishedView;
    TextView senderView;
    WebView webView;
    View webViewContainer;
    View countStatusContainer;

    /**
     * Null until onCreateOptionsMenu runs. showAnnouncement only changes its visibility when it
     * already exists, so a load that finishes before the menu is built leaves the item as the menu
     * resource defines it.
     */
    MenuItem editMenuItem;

    /**
     * The record currently shown, from the server or the local cache. It is null before the first
     * successful load, and onFailure uses that null to choose between a full-screen error and a
     * toast.
     */
    Notice announcement;
    String announcementId;

    private EduDatabase database;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Set to true just before the HTML is loaded, so that shouldOverrideUrlLoading lets the first
     * navigation stay inside the WebView. Every later navigation is offered to an external app.
     */
    private boolean ignoreNextUrl;

    /**
     * Fetches the announcement from the server by announcementId, using the user token. With no
     * network it only stops the refresh spinner and shows a toast, so the current content stays.
     * The blocking loading dialog is shown only when a pull-to-refresh did not start the call,
     * because the spinner already shows progress in that case.
     */
    private void fetchAnnouncement() {

        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            if(swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        if(!swipeRefreshLayout.isRefreshing()) {
            loadingDialog.show();
        }

        ApiClient.getInstance().getService().fetchAnnouncementDetail(userData.token, announcementId).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                try {
                    // Any exception while reading or parsing the body, or a missing "status" key,
                    // ends in the catch. The catch shows the error view if nothing has loaded yet,
                    // and otherwise only a parsing toast that leaves the views as they were.
                    JSONObject jObj = new JSONObject(response.body().string());
                    if (jObj.getString("status").equalsIgnoreCase("ok")) {

                        // If fromJson throws, announcement keeps the record on screen. A "data"
                        // value of JSON null leaves it null, which the check below handles.
                        announcement = new Gson().fromJson(jObj.getString("data"), Notice.class);

                        if(announcement == null) {
                            noRecordView.setText(R.string.toast_something_went_wrong);
                            noRecordView.setVisibility(View.VISIBLE);
                            contentContainer.setVisibility(View.GONE);
                            return;
                        }
                        // Caches the fresh copy under this user's id, so that
                        // loadOfflineAnnouncement can show it later without a network.
                        database.saveAnnouncement(userData.userId, announcement);
                        showAnnouncement();

                    } else {

                        // The server reported a status other than "ok", and its "messages" text
                        // replaces the content area.
                        noRecordView.setText(jObj.getString("messages"));
                        noRecordView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    if(announcement == null) {
                        noRecordView.setText(R.string.toast_parsing_error);
                        noRecordView.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                    }
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();;
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() reports true, the method returns early and leaves the spinner
                // and dialog up until a later outcome arrives.
                if(isRetrying()) {
                    return;
                }

                if(swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if(loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // If nothing has loaded yet, the error replaces the whole screen. If an earlier
                // announcement is still displayed, only a toast appears and the old content stays
                // visible.
                if(announcement == null) {
                    noRecordView.setText(R.string.server_error);
                    noRecordView.setVisibility(View.VISIBLE);
                    contentContainer.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the cached copy for this user and id. A cached record with empty details counts as
     * missing, so the no-connection message appears instead of a partial screen.
     */
    private void loadOfflineAnnouncement() {

        announcement = database.getAnnouncement(userData.userId, announcementId);

        if (announcement != null && !TextUtils.isEmpty(announcement.details)) {
            showAnnouncement();

        } else {
            noRecordView.setText(R.string.no_record_tv_no_connection);
            noRecordView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the announcement field into the views, so callers must have set it to a non-null
     * value. It also registers a scroll listener that enables pull-to-refresh only while the
     * WebView is scrolled to its top. Because of this, swiping down inside scrolled content
     * scrolls the content instead of triggering a refresh.
     */
    void showAnnouncement() {
        // code to handle RefreshLayout and WebView
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
            }
        });

        noRecordView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);

        // Editing is offered only for unpublished announcements, where isPublished is the text "0"
        // in any letter case. An empty value or any other value hides the item.
        if(editMenuItem != null) {
            editMenuItem.setVisible(announcement != null
                    && !TextUtils.isEmpty(announcement.isPublished)
                    && announcement.isPublished.equalsIgnoreCase("0"));
        }

        titleView.setText(announcement.title);

        if(!TextUtils.isEmpty(announcement.sentBy)) {
            // Built with Html.fromHtml so that the "Sent By:" label appears in bold. When sentBy
            // is empty, the view keeps the visibility the layout gives it.
            senderView.setText(Html.fromHtml("<b>Sent By: </b>" + announcement.sentBy));
            senderView.setVisibility(View.VISIBLE);
        }

        try {
            // Server dates use the pattern "yyyy-MM-dd HH:mm:ss" and are parsed with an English
            // locale, so parsing does not depend on the device locale. If parsing fails, the raw
            // string is shown as received.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateView.setText(CommonUtils.getDisplayDateFormat().format(format.parse(announcement.date)));
        } catch (ParseException e) {
            dateView.setText(announcement.date);
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(announcement.isPublished) && announcement.isPublished.equalsIgnoreCase("0")) {
            unpublishedView.setVisibility(View.VISIBLE);
        }

        // type is matched in lower case, so "Faculty" and "FACULTY" both pick the teacher icon.
        // Only "system" gets the purple circle. Any unmatched type falls back to the default icon
        // on orange.
        switch (announcement.type.toLowerCase()) {
            case "faculty":
                iconView.setImageResource(R.drawable.ic_teacher_announcement);
                iconView.setBackgroundResource(R.drawable.circle_orange_filled);
                break;

            case "staff":
                iconView.setImageResource(R.drawable.ic_admin_announcement);
                iconView.setBackgroundResource(R.drawable.circle_orange_filled);
                break;

            case "system":
                iconView.setImageResource(R.drawable.ic_system_announcement);
                iconView.setBackgroundResource(R.drawable.circle_purple);
                break;

            default:
                iconView.setImageResource(R.drawable.ic_original_admin_announcement);
                iconView.setBackgroundResource(R.drawable.circle_orange_filled);
                break;
        }

        // An empty body hides the whole WebView area. Otherwise the loading dialog is shown and
        // handed to ProgressWebViewClient along with this activity.
        if(TextUtils.isEmpty(announcement.details)) {
            webViewContainer.setVisibility(View.GONE);
        } else {
            loadingDialog.show();

            // let the first URL load through inside the WebView
            ignoreNextUrl = true;
            webView.setWebViewClient(new ProgressWebViewClient(loadingDialog, this) {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // open other links in an external app if one can handle them
                    if(ignoreNextUrl) {
                        ignoreNextUrl = false;
                        return false;
                    }
                    // Any later link is sent to an app that can handle ACTION_VIEW for it, and
                    // returning true stops the WebView from loading the link itself. If no such
                    // app exists, returning false lets the WebView load the link in place.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                        return true;
                    }
                    return false;
                }

            });
            // Loads the HTML string directly with no base URL or MIME type, declaring UTF-8
            // encoding.
            webView.loadDataWithBaseURL(null, announcement.details, null, "UTF-8", null);
        }

        // Counts appear only for admin or faculty users and only while online. Each count reads
        // seen/total; for example, 12 parents who saw it out of 40 shows "12/40". seenUser and
        // totalUser must be present in the record for this block to run.
        if(userData.isAdmin() || userData.isTeacher()) {
            if(CommonUtils.isNetworkAvailable(getApplicationContext())) {
                countStatusContainer.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvCountParent))
                        .setText(announcement.seenUser.parentCount + "/" + announcement.totalUser.parentCount);
                ((TextView) findViewById(R.id.tvCountStudent))
                        .setText(announcement.seenUser.studentCount + "/" + announcement.totalUser.studentCount);
                ((TextView) findViewById(R.id.tvCountFaculty))
                        .setText(announcement.seenUser.staffCount + "/" + announcement.totalUser.staffCount);
            }
        }

        // The attachments link shows only when the list has at least one entry.
        // onClickViewAttachments relies on this, because its adapter reads
        // announcement.attachments without a null check.
        findViewById(R.id.tvViewAttachments).setVisibility(
                announcement == null
                        || announcement.attachments == null
                        || announcement.attachments.size() <= 0
                        ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the edit screen started by openEditScreen, and code 1 is handled the
        // same way. After a successful edit, this screen returns OK to its own caller and closes.
        if((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Tab 2 is faculty. The parent and student handlers below pass 0 and 1, matching the legend on
     * openStatusView.
     */
    public void onClickStatusCountFaculty(View v) {
        openStatusView(2);
    }

    public void onClickStatusCountParent(View v) {
        openStatusView(0);
    }

    public void onClickStatusCountStudent(View v) {
        openStatusView(1);
    }

    /**
     * Lists the attachments in a dialog, and tapping a row downloads that attachment by its id and
     * file name with the user token. This handler is reachable only when tvViewAttachments is
     * visible, which requires a non-empty attachment list.
     */
    public void onClickViewAttachments(View v) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
        ((TextView) dialogLayout.findViewById(R.id.tv_dialog_title)).setText("Attachments");

        final Dialog dialog = new AlertDialog.Builder(AnnouncementDetailActivity.this)
                .setView(dialogLayout)
                .create();

        ListView listView = (ListView) dialogLayout.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty token blocks the download with a toast. The row position indexes
                // straight into announcement.attachments, which matches the adapter's row order.
                if(userData.token.equals("")) {
                    Toast.makeText(AnnouncementDetailActivity.this, "Invalid User!", Toast.LENGTH_SHORT).show();
                    return;
                }

                CommonUtils.downloadAttachment(AnnouncementDetailActivity.this,
                        announcement.attachments.get(position).attachmentId,
                        announcement.attachments.get(position).fileName,
                        userData.token);
            }
        });

        // The adapter reads announcement.attachments directly rather than keeping a copy. Every
        // row reports item id 0.
        listView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = getLayoutInflater();
            @Override
            public int getCount() {
                return announcement.attachments.size();
            }

            @Override
            public Object getItem(int position) {
                return announcement.attachments.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // A recycled row keeps its ViewHolder in the tag, so the TextView lookup runs once
                // per inflated row and not on every bind.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.dialog_row_attachment, parent, false);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.titleView.setText(announcement.attachments.get(position).fileName);

                return convertView;
            }

            class ViewHolder {
                TextView titleView;
                ViewHolder(View v) {
                    titleView = (TextView) v.findViewById(R.id.tvTitle);
                }
            }
        });

        dialog.show();
    }

    /**
     * Views must be bound before either load path runs, because both paths write to them. The
     * database is created before the choice because both paths use it. A missing "announcementID"
     * extra closes the screen with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_detail);

        showBanner(findViewById(R.id.adView), 63);

        ApiClient.getInstance().createService();

        // initialization code
        noRecordView = (TextView) findViewById(R.id.noRecordTextView);

        iconView = (ImageView) findViewById(R.id.ivIcon);
        titleView = (TextView) findViewById(R.id.tvTitle);

        senderView = (TextView) findViewById(R.id.tvSender);
        dateView = (TextView) findViewById(R.id.tvDate);
        unpublishedView = (TextView) findViewById(R.id.tvUnpublished);

        contentContainer = findViewById(R.id.exam_mainContainer);
        webViewContainer = findViewById(R.id.containerWebView);
        webView = (WebView) findViewById(R.id.webView);
        countStatusContainer = findViewById(R.id.containerCountStatus);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this);

        setToolbarTitle(getString(R.string.title_activity_announcement_detail));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if(getIntent().getStringExtra("announcementID") == null) {
            Toast.makeText(AnnouncementDetailActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            announcementId = getIntent().getStringExtra("announcementID");
        }

        database = new EduDatabase(getApplicationContext());

        // When online, the announcement comes from the server, which also refreshes the cache.
        // When offline, only the cached copy is used.
        if(CommonUtils.isNetworkAvailable(getApplicationContext())) {
            fetchAnnouncement();
        } else {
            loadOfflineAnnouncement();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_announcement_detail, menu);
        // Kept so that showAnnouncement can show or hide the item once the announcement is known.
        editMenuItem = menu.findItem(R.id.editAnnouncement);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.editAnnouncement:
                // Passes the currently loaded record; editAnnouncement checks rights before
                // anything opens.
                editAnnouncement(announcement);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Detaches the listener held in scrollListener, so the view tree stops calling into this
        // activity once it is stopped.
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

    /**
     * Passes every editable field to AddAnnouncementActivity as extras. The id is converted to a
     * string, and roles, attachments and classes are serialized to JSON with Gson. The screen is
     * started for result with code 2, which onActivityResult treats as a finished edit.
     */
    private void openEditScreen(Notice tempAnnouncement) {
        Intent i = new Intent(AnnouncementDetailActivity.this, AddAnnouncementActivity.class);
        i.putExtra("announcementId",String.valueOf(tempAnnouncement.noticeId));
        i.putExtra("announcementDateTime", tempAnnouncement.date);
        i.putExtra("announcementTitle", tempAnnouncement.title);
        i.putExtra("announcementDetail", tempAnnouncement.details);
        i.putExtra("smsText", tempAnnouncement.smsText);
        i.putExtra("announcementSelectedRoles",new Gson().toJson(tempAnnouncement.selectedRoles));
        i.putExtra("attachments", new Gson().toJson(tempAnnouncement.attachments));
        i.putExtra("announcementSelectedClass", new Gson().toJson(tempAnnouncement.selectedClasses));
        startActivityForResult(i, 2);
    }

    /**
     * Opens the status screen on the given tab by passing both the id and the tab index. An empty
     * announcementId stops with a toast instead.
     */
    public void openStatusView(int i) { // 0 = P, 1 = S, 2 = F
        if(TextUtils.isEmpty(announcementId)) {
            Toast.makeText(AnnouncementDetailActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent hsIntent = new Intent(getApplicationContext(), AnnouncementStatusViewActivity.class);
        hsIntent.putExtra("announcement_id", announcementId);
        hsIntent.putExtra("tab", i);
        startActivity(hsIntent);
    }

    /**
     * Editing needs an admin or faculty role plus an editAnnouncement right equal to 1 in the
     * stored user data; otherwise only a toast appears. If the body contains any of the listed
     * HTML tags, the user must confirm a warning dialog before the editor opens. "<br /" is
     * matched without its closing bracket, so it catches both "<br />" and "<br / >".
     */
    void editAnnouncement(final Notice tempAnnouncement) {

        boolean canEdit = false;

        if(userData.isAdmin() || userData.isTeacher()) {
            if(getModulePermissions() != null) {
                if(getModulePermissions().announcements.canEdit == 1) {
                    canEdit = true;
                }
            }
        }

        if (!canEdit) {
            Toast.makeText(AnnouncementDetailActivity.this, R.string.toast_no_rights_edit_announcement, Toast.LENGTH_SHORT).show();

        } else {
            final String details = tempAnnouncement.details;
            if(details.contains("<br /") ||
                    details.contains("<p>") ||
                    details.contains("<b>") ||
                    details.contains("<i>") ||
                    details.contains("<u>")) {

                AlertDialog prompt = new AlertDialog.Builder(AnnouncementDetailActivity.this)
                        .setTitle("Edit Warning")
                        .setMessage(R.string.announcement_edit_warning)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                openEditScreen(tempAnnouncement);
                            }
                        })
                        .create();
                prompt.show();

            } else {
                openEditScreen(tempAnnouncement);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is already showing, so fetchAnnouncement skips the loading dialog on
        // this path.
        fetchAnnouncement();
    }
}
