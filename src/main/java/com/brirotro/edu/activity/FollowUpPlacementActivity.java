/*
 * Shows the follow-up comment thread for one placement, taken from the "id" intent extra. Users
 * with add rights can post comments and users with edit rights can change them. Loading, adding
 * and editing each send a JSON body whose "action_type" is "get", "add" or "edit" to the same
 * postFollowUp call, along with the user's token. A successful add or edit calls loadComments
 * again, which clears and refills the shared comments list that the adapter draws. Editing runs
 * through a chain of static listeners: the adapter's edit click builds the dialog kept in
 * editDialog, its show listener wires the Update button, and that button calls editComment. The
 * keyboardOpen and autoScroll flags are set by view listeners and steer back navigation and
 * scrolling.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.FollowUpCommentAdapter;
import com.brirotro.edu.beans.Comment;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the refresh listener so that pull-to-refresh reloads the thread through onRefresh.
 */
public class FollowUpPlacementActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    View container;
    EditText messageInput;
    ImageView sendButton;
    TextView noRightsText;
    SwipeRefreshLayout swipeRefresh;
    FollowUpCommentAdapter adapter;
    /**
     * This one list instance is handed to the adapter, and loadComments clears and refills it in
     * place, so the adapter and the scroll checks always read the same object.
     */
    List<Comment> comments = new ArrayList<>();
    /**
     * Set by EditCommentListener.onEditClick and dismissed by editComment on success; only the
     * most recently opened edit dialog is held here.
     */
    AlertDialog editDialog;

    /**
     * Sent as placement_id in every request; stays 0 when the intent has no "id" extra.
     */
    private int placementId = 0;
    private LinearLayoutManager layoutManager;
    /**
     * keyboardOpen is updated on every global layout pass; autoScroll records whether the last
     * comment was visible when the scroll state last changed.
     */
    private boolean keyboardOpen = false, autoScroll = true;

    @Override
    public void onBackPressed() {
        // When the screen was opened with a "fromPush" extra and the keyboard is closed, back
        // opens SuperActivity with the dashboard flag instead of returning to the previous screen;
        // every other case uses the default back behaviour.
        if (!keyboardOpen && getIntent()!=null && getIntent().hasExtra("fromPush")){
            // To open dashboard
            Intent intent = new Intent(getApplicationContext(), SuperActivity.class);
            intent.putExtra("menu_name", 32);
            intent.putExtra("showDashboard", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_up_placement);

        // The service is created here, before any getService call made by the load, add or edit
        // methods.
        ApiClient.getInstance().createService();

        showBanner(findViewById(R.id.adView), 73);

        Intent intent = getIntent();
        // Without an intent the method toasts and returns early, so none of the views, listeners
        // or the adapter below are set up.
        if (intent == null) {
            Toast.makeText(FollowUpPlacementActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        placementId = intent.getIntExtra("id", 0);

        setToolbarTitle(intent.getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        container = findViewById(R.id.containerMain);

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large height difference means the soft keyboard is shown
                int heightDiff = container.getRootView().getHeight() - container.getHeight();
                // The difference between the root height and the container height is compared with
                // the pixel value CommonUtils.dpToPx returns for 200. For example, a root of 1920
                // px and a container of 1100 px give 820 px, which exceeds a limit of 600 px and
                // marks the keyboard as open.
                keyboardOpen = heightDiff > CommonUtils.dpToPx(getApplicationContext(), 200.0F);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        View bottomBar = findViewById(R.id.bottomBar);
        messageInput = (EditText) findViewById(R.id.etMessage);
        noRightsText = (TextView) findViewById(R.id.tvNoRightsToAdd);

        messageInput = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageView) findViewById(R.id.ivSend);

        // Users whose canAdd is 0 see only the notice. The layout-change listener and the send
        // handler are registered only in the else branch, so these users also get no
        // scroll-on-shrink behaviour.
        if (getModulePermissions().placement.canAdd == 0) {
            noRightsText.setVisibility(View.VISIBLE);
            messageInput.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int bottom, int i4, int i5, int i6, final int oldBottom) {

                    // Keeps the last comment visible when the list shrinks
                    if (bottom < oldBottom && autoScroll && !comments.isEmpty()){
                        // Posting the scroll defers it until after the current layout pass, so it
                        // works against the new, smaller list height.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(comments.size() - 1);
                            }
                        });
                    }
                }
            });

            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button is dimmed while the trimmed text is shorter than 10 characters.
                    // For example, "  hello  " trims to 5 characters and gives alpha 0.5. It stays
                    // clickable, so the click handler repeats the check.
                    sendButton.setAlpha(s.toString().trim().length() < 10 ? 0.5f : 1f);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check counts trimmed text, so leading and trailing spaces do not count
                    // toward the 10 characters.
                    if (messageInput.getText().toString().trim().length() < 10){
                        Toast.makeText(getApplicationContext(), "Comment should be at least 10 character long", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FollowUpPlacementActivity.this.addComment();
                }
            });
        }

        // Kept in a field so the scroll listener can ask which item is last visible.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 20 comments, autoScroll becomes true only when position 19 is the last
                // visible one. With an empty list both sides are -1, because
                // findLastVisibleItemPosition returns NO_POSITION, so autoScroll stays true.
                autoScroll = layoutManager.findLastVisibleItemPosition() == comments.size() - 1;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Edit controls depend on canEdit being exactly 1. The listener holds this activity so
        // that its static helpers can reach editDialog and editComment.
        adapter = new FollowUpCommentAdapter(getApplicationContext(), comments, getModulePermissions().placement.canEdit == 1, new EditCommentListener(this));
        recyclerView.setAdapter(adapter);

        // The first load scrolls to the newest comment.
        loadComments(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow hides the keyboard and reuses onBackPressed, so the fromPush redirect
        // also applies here.
        if (item.getItemId() == android.R.id.home){
            hideKeyboard();
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void addComment(){
        // Without a network the screen is closed rather than left half-loaded; loadComments and
        // editComment follow the same rule.
        if (!CommonUtils.isNetworkAvailable(FollowUpPlacementActivity.this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            // Hides keyboard
            hideKeyboard();
            FollowUpPlacementActivity.this.finish();
            return;
        }

        JSONObject params = new JSONObject();
        RequestBody requestBody = null;
        try {
            params.put("action_type", "add");
            params.put("placement_id", placementId);
            params.put("comment", messageInput.getText().toString().trim());

            // The JSON is sent as UTF-8 bytes with an application/json type. Any failure while
            // building it returns before the loading dialog is shown.
            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    params.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
        ApiClient.getInstance()
                .getService().postFollowUp(userData.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(loadingDialog){

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // On an unsuccessful HTTP response Retrofit's body() is null. The
                            // resulting exception lands in the catch below, which shows a parse
                            // error and closes the screen.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Any status other than "ok", compared without case, shows the
                            // server's "messages" text and keeps the typed comment.
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                if (loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            } else {
                                // On success the input is cleared and the thread reloads, scrolled
                                // to the end. The loading dialog is left showing, so loadComments
                                // does not show it again, and its response handler dismisses it.
                                messageInput.setText("");
                                FollowUpPlacementActivity.this.loadComments(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            // Hides keyboard
                            hideKeyboard();
                            FollowUpPlacementActivity.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // Calls being resent show nothing, and the loading dialog is left as the base
                        // callback leaves it.
                        if (isRetrying()) {
                            return;
                        }

                        if (loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void loadComments(final boolean scrollToEnd) {
        if (!CommonUtils.isNetworkAvailable(FollowUpPlacementActivity.this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            // Hides keyboard
            hideKeyboard();
            FollowUpPlacementActivity.this.finish();
            return;
        }

        JSONObject params = new JSONObject();
        RequestBody requestBody = null;
        try {
            params.put("action_type", "get");
            params.put("placement_id", placementId);

            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    params.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // During pull-to-refresh the swipe spinner serves as the progress indicator, so the
        // loading dialog is not shown as well.
        if (!swipeRefresh.isRefreshing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        ApiClient.getInstance()
                .getService().postFollowUp(userData.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Both progress indicators are cleared before parsing, so every path
                        // below, including errors, leaves them hidden.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The list is cleared before "data" is parsed. If parsing then throws,
                            // the list stays empty, but the catch closes the screen anyway.
                            comments.clear();
                            // A TypeToken carries the generic List<Comment> type, which Gson could
                            // not get from a plain class because of type erasure.
                            Type collectionType = new TypeToken<List<Comment>>() {}.getType();
                            List<Comment> comments2 = new Gson().fromJson(jsonObject.getString("data"), collectionType);
                            comments.addAll(comments2);

                            // The adapter is notified even when the server returns no comments,
                            // so rows from an earlier load are removed.
                            adapter.notifyDataSetChanged();
                            if (!comments.isEmpty()) {
                                if (scrollToEnd)
                                    recyclerView.scrollToPosition(comments.size() - 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            // Hides keyboard
                            hideKeyboard();
                            FollowUpPlacementActivity.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) {
                            return;
                        }

                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the comment's own id along with placement_id. The text is sent untrimmed, exactly as
     * typed in the dialog.
     */
    private void editComment(int commentId, final String comment){
        if (!CommonUtils.isNetworkAvailable(FollowUpPlacementActivity.this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            // Hides keyboard
            hideKeyboard();
            FollowUpPlacementActivity.this.finish();
            return;
        }

        JSONObject params = new JSONObject();
        RequestBody requestBody;
        try {
            params.put("action_type", "edit");
            params.put("id", commentId);
            params.put("placement_id", placementId);
            params.put("comment", comment);

            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    params.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
        ApiClient.getInstance()
                .getService().postFollowUp(userData.token, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(loadingDialog){

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                if (loadingDialog.isShowing()){
                                    loadingDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                            } else {
                                // Dismissing the dialog fires EditDialogDismissListener, which
                                // hides the keyboard. The reload keeps the scroll position, and
                                // the loading dialog stays up until loadComments' response
                                // dismisses it.
                                editDialog.dismiss();
                                loadComments(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            // Hides keyboard
                            hideKeyboard();
                            FollowUpPlacementActivity.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) {
                            return;
                        }

                        if (loadingDialog.isShowing()){
                            loadingDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onRefresh() {
        // A manual refresh reloads without jumping to the last comment.
        loadComments(false);
    }

    /**
     * A static nested class with an explicit activity reference. It handles the adapter's clicks:
     * item clicks do nothing and edit clicks open the edit dialog.
     */
    static class EditCommentListener implements FollowUpCommentAdapter.OnCommentClickListener{

        final FollowUpPlacementActivity activity;

        EditCommentListener(FollowUpPlacementActivity activity){
            this.activity = activity;
        }

        @Override
        public void onItemClick(Comment comment, int position) {}

        @Override
        public void onEditClick(Comment comment, int position) {
            // The edit field is built in code, filled with the current comment, and has its cursor
            // placed after the last character.
            EditText commentField = new EditText(activity.getApplicationContext());
            commentField.setText(comment.comment);
            commentField.setTextSize(2.1311654E09F);
            commentField.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.sp_row_title));
            commentField.setSelection(commentField.getText().length());
            commentField.setTextColor(Color.BLACK);
            commentField.setHintTextColor(Color.GRAY);
            // Input is capped at 500 characters, and the field grows to at most 4 visible lines.
            commentField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            commentField.setHint("Edit your comment here");
            commentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            commentField.setMaxLines(4);

            // The Update button gets a null listener here and its real handler is attached in
            // onShow. AlertDialog's built-in button handling dismisses the dialog on every click,
            // whereas this way it stays open when validation or the request fails.
            activity.editDialog = new AlertDialog.Builder(activity)
                    .setTitle("Edit Comment")
                    .setView(commentField)
                    .setPositiveButton("Update", null)
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(new EditDialogDismissListener(this))
                    .create();
            try {
                // Asks for the keyboard to open together with the dialog; any exception is only
                // logged and the dialog is still shown.
                activity.editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The show listener receives the field and the comment it needs once the dialog's
            // buttons exist.
            activity.editDialog.setOnShowListener(new EditDialogShowListener(this, commentField, comment));
            activity.editDialog.show();
        }
    }

    /**
     * Runs for every way the dialog closes, including Cancel, a successful update and a touch
     * outside the dialog.
     */
    static class EditDialogDismissListener implements DialogInterface.OnDismissListener {
        final EditCommentListener listener;

        EditDialogDismissListener(EditCommentListener listener){
            this.listener = listener;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Hides keyboard
            listener.activity.hideKeyboard();
        }
    }

    static class EditDialogShowListener implements DialogInterface.OnShowListener {
        final EditCommentListener listener;
        final EditText input;
        final Comment comment;

        EditDialogShowListener(EditCommentListener listener, EditText input, Comment comment){
            this.listener = listener;
            this.input = input;
            this.comment = comment;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // getButton returns the button only after the dialog has been shown, which is why the
            // handler is attached here.
            Button b = listener.activity.editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new UpdateClickListener(this));
        }
    }

    static class UpdateClickListener implements View.OnClickListener {
        final EditDialogShowListener dialog;

        UpdateClickListener(EditDialogShowListener dialog){
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // The length check counts untrimmed text, so surrounding spaces count toward the
            // 10-character minimum.
            String updatedComment = dialog.input.getText().toString();
            if (updatedComment.length() < 10){
                Toast.makeText(dialog.listener.activity.getApplicationContext(), "Comment should be at least 10 character long", Toast.LENGTH_SHORT).show();
                return;
            }
            // Post API to update comment
            dialog.listener.activity.editComment(dialog.comment.id, updatedComment);
        }
    }
}
