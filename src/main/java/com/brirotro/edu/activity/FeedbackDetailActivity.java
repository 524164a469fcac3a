/*
 * Shows one feedback thread. It fetches the feedback item and its replies for the id passed in the
 * launching intent, fills a header from the first feedback entry, and lists the replies in a
 * RecyclerView. onCreate sets up the views and, when a network is available, calls
 * loadFeedbackDetails. onClickSend posts a reply as JSON and, when the status is "ok", reloads the
 * whole thread and scrolls to the bottom. The reply box is shown only while the feedback status is
 * "open"; otherwise the footer is shown. Both request callbacks share the inherited loadingDialog,
 * and the attachment Picasso instance is kept until onDestroy.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.adapter.FeedbackConversationAdapter;
import com.brirotro.edu.beans.ApiResponse;
import com.brirotro.edu.beans.FeedbackResponse;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FeedbackDetailActivity extends BaseAppCompatActivity {
    private Context context;
    private View headerLayout, footerLayout, messageWriterBox;
    private TextView headerTitle, headerDescription, headerTimestamp;
    private ImageView headerImage;
    private EditText messageEditText;
    private NestedScrollView nestedScrollView;
    private LinearLayoutManager layoutManager;
    private RecyclerView conversationList;
    /**
     * Read from the "feedback_id" intent extra and sent with both the fetch request and the reply
     * request.
     */
    private String feedbackId;
    /**
     * serverDateFormat parses response strings of the form "yyyy-MM-dd HH:mm:ss", and
     * displayDateFormat re-formats them, so a time of 14:07:00 is shown as "02:07 PM" followed by
     * the day, month and year. Both formats use the device locale.
     */
    private SimpleDateFormat serverDateFormat, displayDateFormat;
    /**
     * Cleared and refilled from the response on each successful fetch, then handed to a newly
     * created adapter.
     */
    private List<ApiResponse> conversationItems = new ArrayList<>();
    /**
     * Created lazily the first time an attachment is loaded and shut down in onDestroy.
     */
    private Picasso attachmentPicasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);

        context = FeedbackDetailActivity.this;
        // Builds the service that the later getService() calls in this class rely on.
        ApiClient.getInstance().createService();

        if (getIntent().hasExtra("feedback_id"))
            feedbackId = getIntent().getStringExtra("feedback_id");
        else {
            Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT).show();
            finish();
        }

        displayDateFormat = new SimpleDateFormat("hh:mm a dd MMM, yyyy", Locale.getDefault());
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        setupToolbar();
        showBanner(findViewById(R.id.adView), 46);

        headerLayout = findViewById(R.id.headerLayout);
        footerLayout = findViewById(R.id.footerLayout);
        // The header and footer stay hidden until a fetch succeeds, so no empty header is shown
        // while loading.
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);

        headerTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        headerDescription = (TextView) findViewById(R.id.tvHeaderDescription);
        headerTimestamp = (TextView) findViewById(R.id.tvHeaderTimestamp);
        headerImage = (ImageView) findViewById(R.id.ivHeaderImage);

        nestedScrollView = findViewById(R.id.nestedScrollView);
        nestedScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        messageWriterBox = findViewById(R.id.llMessageWriterBox);

        conversationList = findViewById(R.id.rvConversation);
        // Nested scrolling is disabled, so the RecyclerView scrolls together with the outer
        // NestedScrollView; fullScroll on that outer view then reaches the last reply.
        conversationList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        conversationList.addItemDecoration(new DividerItemDecoration(conversationList.getContext(), layoutManager.getOrientation()));
        conversationList.setLayoutManager(layoutManager);
        conversationList.setNestedScrollingEnabled(false);

        messageEditText = findViewById(R.id.etMessage);
        final FloatingActionButton sendButton = findViewById(R.id.buttonSend);

        // Hidden until the fetched feedback status says whether replies are allowed.
        messageWriterBox.setVisibility(View.GONE);

        // When offline, nothing is fetched and the header, footer and reply box all stay hidden.
        if (CommonUtils.isNetworkAvailable(context))
            loadFeedbackDetails(false);
        else CommonUtils.showNoInternetToast(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // Closes the soft keyboard before the activity finishes so it does not stay open over
            // the previous screen.
            hideKeyboard();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Shutting down releases this Picasso instance's worker threads and memory cache. The
        // field is cleared so the instance is not used again.
        if (attachmentPicasso != null) {
            attachmentPicasso.shutdown();
            attachmentPicasso = null;
        }
        super.onDestroy();
    }

    private void setupToolbar() {
        setToolbarTitle("Feedback Details");

        // setting up back button  here
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is set through setToolbarTitle, so the action bar's own title is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Checks are run in order: empty text, then length, then network. Each failed check shows a
     * message and returns before any request is made. Text is trimmed first, so input that is only
     * spaces counts as empty.
     */
    public void onClickSend(View view) {
        final String text = messageEditText.getText().toString().trim();

        if (text.length() == 0) {
            Toast.makeText(context, "Please enter text", Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit of 2000 applies to the trimmed text, counted in Java chars. The same number
        // fills the placeholder in the limit message.
        if (text.length() > 2000) {
            Toast.makeText(context, String.format(getString(R.string.toast_feedback_detail_reply_max_limit), 2000), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CommonUtils.isNetworkAvailable(context)) {
            CommonUtils.showNoInternetToast(context);
            return;
        }

        try {
            loadingDialog.show();

            // JSONException from put and UnsupportedEncodingException from getBytes both fall to
            // the outer catch, which only prints the stack trace.
            JSONObject body = new JSONObject();
            body.put("feedback_id", feedbackId);
            body.put("response_text", text);

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString().getBytes("UTF-8"));

            ApiClient.getInstance().getService()
                    .addResponse(userData.token, requestBody)
                    .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // Retrofit gives a null body for unsuccessful HTTP responses.
                                // string() then throws, and that case ends in the parsing-error
                                // toast below, as does a reply without a "status" key.
                                JSONObject topObj = new JSONObject(response.body().string());

                                // On success, the thread is reloaded with scrollToBottom set to
                                // true. That reload also empties the input field and brings the
                                // new reply into view.
                                if (topObj.getString("status").equalsIgnoreCase("ok"))
                                    loadFeedbackDetails(true);
                                else
                                    CommonUtils.showMessage(context, "Something went wrong while sending message", Toast.LENGTH_SHORT);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            }

                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            super.onFailure(call, t);
                            // When the shared ApiCallback has already reported the failure,
                            // isRetrying() returns true and the generic server-error message is
                            // skipped.
                            if (isRetrying())
                                return;

                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();

                            // Reached only when the shared callback is not retrying. The dialog is
                            // dismissed before the server-error message is shown.
                            CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog.show();
    }

    /**
     * Fetches the feedback item and its replies and rebuilds the header, the reply list and the
     * visibility of the reply box. When scrollToBottom is true and at least one reply exists, the
     * outer scroll view is moved to its end. Any exception while parsing or binding ends in a
     * single parsing-error toast, and views not yet updated keep their earlier state.
     */
    private void loadFeedbackDetails(final boolean scrollToBottom) {
        hideKeyboard();
        loadingDialog.show();

        ApiClient.getInstance().getService()
                .fetchIndividualFeedback(userData.token, feedbackId)
                .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String output = response.body().string();
                            // Both the list and the input are cleared as soon as a response
                            // arrives, before its status is checked.
                            conversationItems.clear();
                            messageEditText.setText("");

                            // Gson maps the raw JSON onto FeedbackResponse. A missing status field
                            // leaves it null, and the check below then throws into the catch.
                            FeedbackResponse feedbackResponse = new Gson().fromJson(output, FeedbackResponse.class);

                            if (feedbackResponse.status.equalsIgnoreCase("ok")) {
                                String imageUrl = "";
                                // Only the first feedback entry is used. An empty feedback list
                                // makes get(0) throw, which ends in the parsing-error toast.
                                if (feedbackResponse.data.feedback.get(0).attachmentId.trim().length() != 0)
                                    imageUrl = System.getProperty("api.base.url", "https://api.service.example") + "/V2.16.1/getfeedbackattachment/" + feedbackResponse.data.feedback.get(0).attachmentId;

                                // handling data
                                headerTitle.setText(feedbackResponse.data.feedback.get(0).subject);
                                headerDescription.setText(feedbackResponse.data.feedback.get(0).description);
                                // parse throws ParseException when createdDate does not match
                                // serverDateFormat; that is caught below like other parse errors.
                                headerTimestamp.setText(displayDateFormat.format(serverDateFormat.parse(feedbackResponse.data.feedback.get(0).createdDate)).toUpperCase());

                                if (imageUrl.trim().length() != 0) {
                                    // Picasso instance that sends the auth token when downloading the attachment
                                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                                    // The interceptor adds the AUTH header to every attachment
                                    // request made through this client. Without it, the attachment
                                    // endpoint gets no token, unlike the other API calls, which
                                    // pass userData.token explicitly.
                                    builder.addInterceptor(new Interceptor() {
                                        @Override
                                        public okhttp3.Response intercept(Chain chain) throws IOException {
                                            Request.Builder _builder = chain.request().newBuilder();
                                            // userData.token is read when each request is made,
                                            // not when the interceptor is created.
                                            _builder.addHeader("AUTH", userData.token);
                                            return chain.proceed(_builder.build());
                                        }
                                    });
                                    // A new client is built on every load, but it is only used
                                    // when attachmentPicasso is still null; later loads reuse the
                                    // first instance and its downloader.
                                    OkHttpClient okHttpClient = builder.build();
                                    // A separate Picasso instance is built once for this screen
                                    // because its downloader has to carry this user's token.
                                    if (attachmentPicasso == null) {
                                        Picasso.Builder builder_picasso = new Picasso.Builder(context);
                                        builder_picasso.downloader(new OkHttp3Downloader(okHttpClient));
                                        attachmentPicasso = builder_picasso.build();
                                    }
                                    RequestCreator requestCreator = attachmentPicasso.load(imageUrl);
                                    // Picasso needs a target size before centerCrop, which scales
                                    // the image to cover 600x400 and crops what overflows.
                                    requestCreator.resize(600, 400);
                                    requestCreator.centerCrop();
                                    requestCreator.placeholder(R.drawable.ic_image);
                                    // The same drawable is used while loading and when the
                                    // download fails, so a failed attachment still shows the
                                    // generic image.
                                    requestCreator.error(R.drawable.ic_image);
                                    requestCreator.into(headerImage);
                                } else headerImage.setVisibility(View.GONE);

                                // replies written by the user show the user's name, others the support team
                                for (FeedbackResponse.FeedbackReply conversationItem : feedbackResponse.data.response)
                                    conversationItems.add(new ApiResponse(
                                            conversationItem.userType.equalsIgnoreCase("user") ? userData.displayName : getString(R.string.text_edu_support_team),
                                            conversationItem.text,
                                            displayDateFormat.format(serverDateFormat.parse(conversationItem.createdDate)).toUpperCase(),
                                            conversationItem.userType.equalsIgnoreCase("user") ? userData.displayName : ""));

                                // Only the leading fields are checked: a status of "open" shows
                                // the reply box and hides the footer, and any other status does
                                // the reverse.
                                headerLayout.setVisibility(View.VISIBLE);
                                if (feedbackResponse.data.feedback.get(0).status.equalsIgnoreCase("open")) {
                                    footerLayout.setVisibility(View.GONE);
                                    messageWriterBox.setVisibility(View.VISIBLE);
                                } else {
                                    footerLayout.setVisibility(View.VISIBLE);
                                    messageWriterBox.setVisibility(View.GONE);
                                }

                                // With zero replies no adapter is set and no scroll is scheduled,
                                // even when scrollToBottom is true.
                                if (conversationItems.size() != 0) {
                                    FeedbackConversationAdapter feedbackConversationAdapter = new FeedbackConversationAdapter(context, conversationItems);
                                    conversationList.setAdapter(feedbackConversationAdapter);

                                    if (scrollToBottom)
                                        try {
                                            // The 500 ms delay gives the new adapter's rows time
                                            // to be laid out before the scroll is measured.
                                            nestedScrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Scrolls the outer NestedScrollView to its bottom
                                                    // edge and brings the newest reply into view.
                                                    nestedScrollView.fullScroll(View.FOCUS_DOWN);
                                                }
                                            }, 500);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                }
                            } else {
                                // A status other than "ok" hides the reply box so no reply can be
                                // sent for this feedback.
                                messageWriterBox.setVisibility(View.GONE);
                                Toast.makeText(context, "Error while getting data", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }

                        // Runs after both the success path and the catch, so the dialog is closed
                        // however parsing ended.
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // While retrying, the method returns early and skips hiding the reply box
                        // and the server-error message.
                        if (isRetrying())
                            return;

                        // After a failed fetch the reply box is hidden, so no reply can be sent.
                        messageWriterBox.setVisibility(View.GONE);

                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();

                        CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    }
                });
    }
}
