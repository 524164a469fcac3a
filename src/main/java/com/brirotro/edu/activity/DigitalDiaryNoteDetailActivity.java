/*
 * Shows one digital-diary note with its message thread, and lets the user reply, close the note,
 * send a notification or download its attachment. onCreate reads the note from the intent, binds
 * its header through bindNoteDetails, then fetches the thread through loadMessages. If the intent
 * carries no usable note, the thread response supplies it and binding happens at that point. Every
 * server action sends a JSON object with an "action" key (list, add, close or notification) and
 * the note id, then reads the reply's "status" and "messages" fields. The shared chatMessages
 * list, the scrolledToBottom and keyboardVisible flags and the menu item fields link the scroll,
 * keyboard, back and menu handling.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.adapter.ChatAdapter;
import com.brirotro.edu.beans.ChatMessage;
import com.brirotro.edu.beans.Complaint;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/**
 * Implementing OnRefreshListener makes pull-to-refresh on swipeRefreshLayout call onRefresh, which
 * reloads the thread without jumping to its end.
 */
public class DigitalDiaryNoteDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    ChatAdapter chatAdapter;
    TextView closedNoteText;
    EditText messageInput;
    ImageView sendButton;
    /**
     * Can stay null after onCreate when the intent extra yields no note; loadMessages then fills
     * it from the server's "data.message" field, so every reader must expect null until that reply
     * arrives.
     */
    Complaint note;
    View containerView;
    /**
     * The three menu item fields stay null until onCreateOptionsMenu runs, and that can happen
     * before or after bindNoteDetails, so updateMenuItems checks for null before touching them.
     */
    private MenuItem closeNoteItem;
    private MenuItem attachmentItem;
    private MenuItem notifyItem;

    private GuideView guideView;
    private GuideView.Builder guideBuilder;
    private LinearLayoutManager layoutManager;
    /**
     * Written only by the global layout listener in onCreate and read by onBackPressed, so it
     * reflects the most recent layout pass rather than the keyboard's state at the exact moment of
     * the call.
     */
    private boolean keyboardVisible = false;
    /**
     * Starts true so that a list shrink before the user has scrolled still keeps the last message
     * in view; the scroll listener recomputes it each time the scroll state changes.
     */
    private boolean scrolledToBottom = true;
    /**
     * One list instance for the whole activity: it is given to ChatAdapter, and the scroll and
     * layout listeners read its size, so reloads clear and refill it instead of assigning a new
     * list.
     */
    List<ChatMessage> chatMessages = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // The special route applies only when the screen was opened with a "fromPush" extra and
        // the keyboard is judged hidden; with the keyboard up, or without that extra, default back
        // handling runs.
        if (!keyboardVisible && getIntent() != null && getIntent().hasExtra("fromPush")) {
            // Opens SuperActivity with the menu_name and showDashboard extras and then finishes
            // this screen, replacing plain back handling for screens opened from a push.
            Intent openInbox = new Intent(getApplicationContext(), SuperActivity.class);
            openInbox.putExtra("menu_name", 35);
            openInbox.putExtra("showDashboard", true);
            startActivity(openInbox);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_digital_diary_note_detail);
        // Must run before any getService() call below, because loadMessages at the end of onCreate
        // already sends a request.
        ApiClient.getInstance().createService();
        showBanner(findViewById(R.id.adView), 89);

        // With a non-empty "title" extra such as "Homework", the toolbar reads the screen string,
        // then " - Homework"; otherwise only the screen string resource is used.
        if(!TextUtils.isEmpty(getIntent().getStringExtra("title"))){
            setToolbarTitle(getString(R.string.digital_diary_detail_screen)+" - "+ getIntent().getStringExtra("title"));
        }else{
            setToolbarTitleRes(R.string.digital_diary_detail_screen);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        containerView = findViewById(R.id.containerMain);
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large gap between root and container height means the soft keyboard is shown
                int heightDiff = containerView.getRootView().getHeight() - containerView.getHeight();
                // Example: a root height of 2000 px and a container height of 1200 px give a gap
                // of 800; if dpToPx returns 600 for 200, 800 > 600 and keyboardVisible becomes
                // true.
                keyboardVisible = heightDiff > CommonUtils.dpToPx(getApplicationContext(), 200.0f);
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        findViewById(R.id.bottomBar);
        messageInput = (EditText) findViewById(R.id.etMessage);
        closedNoteText = (TextView) findViewById(R.id.tvNoteClosed);
        messageInput = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageView) findViewById(R.id.ivSend);

        // Kept in a field because the scroll listener below asks it for the last visible position.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: with 10 messages the last index is 9, so the flag is true only when
                // item 9 is visible; with an empty list both sides are -1
                // (RecyclerView.NO_POSITION), so the flag stays true.
                scrolledToBottom = ((layoutManager.findLastVisibleItemPosition() == chatMessages.size() - 1));
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        chatAdapter = new ChatAdapter(getApplicationContext(), chatMessages, new ChatAdapter.OnChatMessageClickListener() {
            @Override
            public void onChatMessageClick(ChatMessage chatMessage, int position) {

            }
        }, userData);
        recyclerView.setAdapter(chatAdapter);

        // The note arrives as a JSON string in the "digitalDiaryNoteBean" extra and is converted
        // to a Complaint here.
        note = new Gson().fromJson(getIntent().getStringExtra("digitalDiaryNoteBean"), Complaint.class);
        // Needs recyclerView, closedNoteText, messageInput and sendButton, so it must come after
        // the findViewById calls above.
        bindNoteDetails();

        // Passing true makes the first successful load scroll to the newest message.
        loadMessages(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_digital_diary_note_detail, menu);

        // Once the items are stored, updateMenuItems can set their visibility; a call to it from
        // bindNoteDetails before this point returns early on the null attachmentItem.
        closeNoteItem = menu.findItem(R.id.menuItemCloseNote);
        notifyItem = menu.findItem(R.id.menuItemNotify);
        attachmentItem = menu.findItem(R.id.menuItemAttachment);
        updateMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;

            case R.id.help:
                showHelpGuide();
                break;

            case R.id.menuItemCloseNote:
                // Asks for confirmation first; only the "Yes" button sends the close request, and
                // "No" simply dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("Are you sure?")
                        .setMessage("You want to Close this note")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RequestBody body = null;
                                JSONObject dataJson = new JSONObject();
                                try {
                                    dataJson.put("action", "close");
                                    dataJson.put("id", note.complaintId);
                                    String jsonString = dataJson.toString();
                                    // The JSON text is turned into UTF-8 bytes for the request; a
                                    // failure here shows a toast and returns before any dialog or
                                    // request is started.
                                    body = RequestBody.create(MediaType.parse("application/json"), jsonString.getBytes("UTF-8"));
                                } catch (JSONException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                loadingDialog.show();
                                ApiClient.getInstance().getService().postDdChat(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                                        try {
                                            JSONObject responseJson = new JSONObject(response.body().string());
                                            Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                                            // The server's "messages" text is shown in every case,
                                            // but only an "ok" status sets RESULT_OK and finishes,
                                            // so the caller learns the note was closed.
                                            if (!responseJson.getString("status").equalsIgnoreCase("ok"))
                                                return;

                                            setResult(RESULT_OK);
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        super.onFailure(call, t);
                                        // When isRetrying() reports true the dialog is left up; it
                                        // is dismissed only when no retry is under way.
                                        if (isRetrying()) return;
                                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                                    }
                                });
                            }})
                        .setNegativeButton("No", null).show();
                break;

            case R.id.menuItemNotify:
                // Built like the close request but with action "notification"; the reply only
                // produces a toast, and the screen and menu stay as they are.
                RequestBody body = null;
                JSONObject dataJson = new JSONObject();
                try {
                    dataJson.put("action", "notification");
                    dataJson.put("id", note.complaintId);
                    String jsonString = dataJson.toString();
                    body = RequestBody.create(MediaType.parse("application/json"), jsonString.getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    // The break leaves the switch, so no request is sent and control reaches the
                    // super call at the end.
                    break;
                }
                loadingDialog.show();
                ApiClient.getInstance().getService().sendDdChat(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                        try {
                            JSONObject responseJson = new JSONObject(response.body().string());
                            Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (isRetrying()) return;
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    }
                });
                break;

            case R.id.menuItemAttachment:
                // A download is started only when the user has a non-empty token; attachmentId is
                // sent as a string together with the note's fileName.
                if (TextUtils.isEmpty(userData.token))
                    Toast.makeText(getApplicationContext(), "Invalid User!", Toast.LENGTH_SHORT).show();
                else
                    CommonUtils.downloadAttachment(this, String.valueOf(note.attachmentId), note.fileName, userData.token);
                break;

        }
        // Every branch, including handled ones, falls through to the superclass handler, and its
        // result becomes the return value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the trimmed input as a new message with action "add", and then reloads the whole
     * thread instead of adding the message locally.
     */
    private void sendMessage() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            // Without a network connection the screen closes after the toast, and the typed text
            // is not kept.
            finish();
            return;
        }
        RequestBody body = null;
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("action", "add");
            dataJson.put("id", note.complaintId);
            dataJson.put("message", messageInput.getText().toString().trim());
            String jsonString = dataJson.toString();
            body = RequestBody.create(MediaType.parse("application/json"), jsonString.getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown only if it is not already up, so a second tap while a request is
        // pending does not show it again.
        if (!loadingDialog.isShowing()) loadingDialog.show();

        ApiClient.getInstance().getService().postDdChatMessage(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseText = response.body().string();
                    JSONObject responseJson = new JSONObject(responseText);
                    if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // On success the dialog is deliberately left showing: loadMessages skips its
                    // own show() because the dialog is already visible, and its callback dismisses
                    // it after the thread is refreshed.
                    messageInput.setText("");
                    loadMessages(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    hideKeyboard();
                    // A reply that cannot be parsed closes the screen, after the keyboard is
                    // hidden.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                // The server_error toast appears only once retries are over, because of the
                // isRetrying() return above.
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the note header and, for open notes, wires the reply controls. Its callers only run it
     * past the null guard once: from onCreate when the intent gave a note, or from loadMessages
     * when the note was still null. That keeps the listeners below from being added twice.
     */
    private void bindNoteDetails() {
        if (note == null) return;
        ((TextView) findViewById(R.id.tvDate)).setText(note.date);
        ((TextView) findViewById(R.id.tvDescription)).setText(note.description);
        ((TextView) findViewById(R.id.tvStatus)).setVisibility(!TextUtils.isEmpty(note.closedBy) ? View.VISIBLE : View.GONE);
        // The arrow is mirrored by role: a parent sees a parent-written note as outgoing, and any
        // other user sees it as incoming; tvFrom shows typeText for parents and studentName for
        // everyone else.
        if (userData.isParent()) {
            ((TextView) findViewById(R.id.tvFrom)).setText(note.typeText);
            ((TextView) findViewById(R.id.tvType)).setVisibility(View.GONE);
            if (note.isFromParent) {
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            } else {
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_incoming_arrow_24dp);
            }
        } else {
            ((TextView) findViewById(R.id.tvFrom)).setText(note.studentName);
            ((TextView) findViewById(R.id.tvType)).setText(note.typeText);
            if (note.isFromParent) {
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_incoming_arrow_24dp);
            } else {
                ((ImageView) findViewById(R.id.ivDirection)).setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            }
        }

        if (!TextUtils.isEmpty(note.addedByUsername)) {
            // The photo URL comes from CommonUtils.getUserPhotoUrl with the author's username;
            // ic_default_user_photo is both the placeholder and the error image, and a
            // CircleTransform is added before the image is bound into ivIcon. Without a username, that default
            // image is set directly.
            RequestCreator requestCreator = Picasso.with(getApplicationContext()).load(CommonUtils.getProfileImageUrl(note.addedByUsername));
            requestCreator.placeholder(R.drawable.ic_default_user_photo);
            requestCreator.error(R.drawable.ic_default_user_photo);
            requestCreator.transform(new CircleTransform());
            requestCreator.into((ImageView) findViewById(R.id.ivIcon));
        } else {
            ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.ic_default_user_photo);
        }

        // On a closed note the input and send button are hidden and the closed label is shown, so
        // no listeners are attached.
        if (!TextUtils.isEmpty(note.closedBy)) {
            closedNoteText.setVisibility(View.VISIBLE);
            messageInput.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {

            // Keep the last message in view when the list shrinks, e.g. when the keyboard opens
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a shrink at the bottom edge counts, for example bottom going from 1800
                    // to 1100, and only when the user was already at the last message.
                    if (bottom < oldBottom) {
                        if (scrolledToBottom && !chatMessages.isEmpty()) {
                            // Posting defers the scroll until the current layout pass has
                            // finished, so it uses the new, smaller size.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(chatMessages.size() - 1);
                                }
                            });
                        }
                    }
                }
            });
            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable text) {
                    // The send icon is dimmed to half opacity while the trimmed text is empty; for
                    // example, "   " dims it and " hi " does not.
                    sendButton.setAlpha(text.toString().trim().length() == 0 ? 0.5f : 1f);
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Whitespace-only input is ignored here, which matches the trimming
                    // sendMessage applies to the text it sends.
                    if (messageInput.getText().toString().trim().length() == 0)
                        return;

                    sendMessage();
                }
            });
        }
        // Called here as well because the menu may already exist, in which case
        // onCreateOptionsMenu's own call ran before note was set.
        updateMenuItems();
    }

    private void updateMenuItems() {
        if (note == null || attachmentItem == null) return;
        // The attachment icon depends only on attachmentId being non-zero, and it is set even for
        // closed notes.
        attachmentItem.setVisible(note.attachmentId != 0);
        // For a closed note the method returns before close and notify are adjusted, so they keep
        // their inflated visibility.
        if (note == null || !TextUtils.isEmpty(note.closedBy))return;
        // The user who did not write the note gets "close" and the writer gets "notify"; for
        // example, a parent viewing a parent-written note sees notify, and staff viewing it see
        // close.
        if (note.isFromParent) {
            if (userData.isParent()) {
                closeNoteItem.setVisible(false);
                notifyItem.setVisible(true);
            } else {
                closeNoteItem.setVisible(true);
                notifyItem.setVisible(false);
            }
        } else {
            if (userData.isParent()) {
                closeNoteItem.setVisible(true);
                notifyItem.setVisible(false);
            } else {
                closeNoteItem.setVisible(false);
                notifyItem.setVisible(true);
            }
        }
    }

    /**
     * Shows a chain of guides starting at the help icon; each time a guide finishes with a view,
     * the callback picks the next visible item in the order help, attachment, notify, close.
     */
    private void showHelpGuide() {

        // The wording names the other party: staff for a parent user, and parents for everyone
        // else.
        String msg = "This will send a notification to the respective " + (userData.isParent() ? "faculty or staff" : "parent") + " user.";
        // A single builder is reused, and each step overwrites its title, text and target while
        // keeping the gravity and dismiss settings chosen here.
        guideBuilder = new GuideView.Builder(this);
        guideBuilder.setTitle("Help");
        guideBuilder.setContentText("Displays this help screen");
        guideBuilder.setGravity(GuideView.Gravity.center);
        guideBuilder.setDismissType(GuideView.DismissType.outside);
        guideBuilder.setTargetView(findViewById(R.id.help));
        // Example: with the attachment hidden and notify visible, the help guide leads to notify,
        // then to close only if close is visible, and otherwise the chain stops.
        guideBuilder.setGuideListener(new GuideView.GuideListener() {
            @Override
            public void onDismiss(View view) {
                // Chain to the guide for the next visible menu item
                switch (view.getId()) {
                    case R.id.help:
                        if (attachmentItem.isVisible()) {
                            guideBuilder.setTitle("Attachments");
                            guideBuilder.setContentText("User can download the attachment file by touching this attachment icon");
                            guideBuilder.setTargetView(findViewById(R.id.menuItemAttachment));
                        } else if (notifyItem.isVisible()) {
                            guideBuilder.setTitle("Notify");
                            guideBuilder.setContentText(msg);
                            guideBuilder.setTargetView(findViewById(R.id.menuItemNotify));
                        } else if (closeNoteItem.isVisible()) {
                            guideBuilder.setTitle("Close Note");
                            guideBuilder.setContentText("Touch this icon to resolve this note and this will prevent the further threading communication");
                            guideBuilder.setTargetView(findViewById(R.id.menuItemCloseNote));
                        } else {
                            // No later item is visible, so the callback returns without building
                            // another guide and the chain ends.
                            return;
                        }
                        break;

                    case R.id.menuItemAttachment:
                        if (notifyItem.isVisible()) {
                            guideBuilder.setTitle("Notify");
                            guideBuilder.setContentText(msg);
                            guideBuilder.setTargetView(findViewById(R.id.menuItemNotify));
                        } else if (closeNoteItem.isVisible()) {
                            guideBuilder.setTitle("Close Note");
                            guideBuilder.setContentText("Touch this icon to resolve this note and this will prevent the further threading communication");
                            guideBuilder.setTargetView(findViewById(R.id.menuItemCloseNote));
                        } else {
                            return;
                        }
                        break;

                    case R.id.menuItemNotify:
                        if (closeNoteItem.isVisible()) {
                            guideBuilder.setTitle("Close Note");
                            guideBuilder.setContentText("Touch this icon to resolve this note and this will prevent the further threading communication");
                            guideBuilder.setTargetView(findViewById(R.id.menuItemCloseNote));
                        } else {
                            return;
                        }
                        break;

                    default:
                        return;
                }

                // A new GuideView is built from the updated builder and shown, which in turn
                // reports back to this same callback.
                guideView = guideBuilder.build();
                guideView.show();
            }
        });
        // Shows the first guide, which targets the help icon.
        guideView = guideBuilder.build();
        guideView.show();
    }

    /**
     * Requests the full thread with action "list" and replaces chatMessages with the reply;
     * scrollToBottom decides whether the view jumps to the newest message afterwards.
     */
    private void loadMessages(final boolean scrollToBottom) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }

        RequestBody body = null;
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("action", "list");
            // When note is still null, the "id" intent extra is sent instead, as a string, with
            // "0" if that extra is absent.
            dataJson.put("id", note != null ? Integer.valueOf(note.complaintId) : ("" + getIntent().getIntExtra("id", 0)));
            String jsonString = dataJson.toString();
            body = RequestBody.create(MediaType.parse("application/json"), jsonString.getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }



        // The blocking dialog is shown only when swipeRefreshLayout.isRefreshing() is false and no dialog is
        // already up.
        if (!swipeRefreshLayout.isRefreshing() && !loadingDialog.isShowing()) loadingDialog.show();

        ApiClient.getInstance().getService().postDdChatMessage(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                // Both progress indicators are cleared before the reply is parsed, so they also
                // end on a non-ok status or a parse error.
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                try {
                    String responseText = response.body().string();
                    JSONObject responseJson = new JSONObject(responseText);
                    if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The reply's "data" object carries "message", the note itself, and "chat",
                    // the thread.
                    JSONObject data = responseJson.getJSONObject("data");

                    // Fills in the note only when the intent did not give one, so bindNoteDetails
                    // wires the reply controls exactly once.
                    if (note == null) {
                        note = new Gson().fromJson(data.getString("message"), Complaint.class);
                        bindNoteDetails();
                    }

                    // Clearing and refilling keeps the same list that the adapter and the
                    // listeners hold.
                    chatMessages.clear();
                    List<ChatMessage> tempList = new Gson().fromJson(data.getString("chat"), new TypeToken<List<ChatMessage>>() {
                    }.getType());

                    chatMessages.addAll(tempList);

                    if (!chatMessages.isEmpty()) {
                        chatAdapter.notifyDataSetChanged();
                        // Jumps to the last index, size - 1; for example, with 12 messages it
                        // shows item 11.
                        if (scrollToBottom) recyclerView.scrollToPosition(chatMessages.size() - 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    hideKeyboard();
                    // A reply that cannot be parsed closes the screen, as in sendMessage.
                    finish();

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // As elsewhere, the dialog and toast are skipped while isRetrying() reports true.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onRefresh() {
        // Passing false reloads the thread without moving the user's scroll position.
        loadMessages(false);
    }
}
