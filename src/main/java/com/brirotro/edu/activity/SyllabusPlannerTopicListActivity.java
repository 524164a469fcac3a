/*
 * The topics of one syllabus subject (extra "syllabusPlannerSubjectBean", the Gson JSON of a
 * SyllabusSubject), page by page. A tapped topic opens this screen again for that topic (extra
 * "syllabusPlannerTopicBean"), which lists the topic's sub-topics. With "showContentList" the menu
 * also leads to the subject's content files.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.SyllabusSubTopicAdapter;
import com.brirotro.edu.adapter.SyllabusTopicAdapter;
import com.brirotro.edu.beans.StaffSubTopic;
import com.brirotro.edu.beans.StaffTopicDetail;
import com.brirotro.edu.beans.SyllabusSubject;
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

import org.json.JSONObject;

public class SyllabusPlannerTopicListActivity extends BaseAppCompatActivity {
    private SyllabusSubject subject;
    /**
     * Null on the topic list; the topic whose sub-topics are listed otherwise.
     */
    private StaffTopicDetail topic;
    /**
     * Filled only on the topic list, where topic is null.
     */
    private List<StaffTopicDetail> topics = new ArrayList<>();
    /**
     * Filled only on a sub-topic list, where topic is set.
     */
    private List<StaffSubTopic> subTopics = new ArrayList<>();
    /**
     * Held as the base adapter type so getItemCount works for whichever list is shown.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private TextView noRecordText;
    /**
     * Next page to request for the active list; it advances only when a page returns rows.
     */
    private int pageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus_planner_topic_list);
        ApiClient.getInstance().createService();

        subject = new Gson().fromJson(getIntent().getStringExtra("syllabusPlannerSubjectBean"), SyllabusSubject.class);
        // Gson returns null for a missing extra, so topic is null and the screen shows the
        // subject's topics.
        topic = new Gson().fromJson(getIntent().getStringExtra("syllabusPlannerTopicBean"), StaffTopicDetail.class);
        // Only the subject is required; a missing topic just selects topic-list mode.
        if (subject == null) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setToolbarTitle(topic == null ? subject.subjectName : topic.topic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (CommonUtils.isNetworkAvailable(SyllabusPlannerTopicListActivity.this)) {
                    loadPage();
                }
            }
        });

        // The mode is fixed here; the adapter, the list used and the endpoint all follow from
        // whether topic is null.
        if (topic == null) {
            adapter = new SyllabusTopicAdapter(this, topics, new SyllabusTopicAdapter.TopicClickListener() {
                @Override
                public void onTopicClick(StaffTopicDetail clickedTopic, int position) {
                    // Opens a new copy of this screen one level down; the topic goes in as JSON,
                    // and with topic set that copy lists sub-topics.
                    Intent intent = new Intent(SyllabusPlannerTopicListActivity.this, SyllabusPlannerTopicListActivity.class);
                    intent.putExtra("syllabusPlannerSubjectBean", new Gson().toJson(subject));
                    intent.putExtra("syllabusPlannerTopicBean", new Gson().toJson(clickedTopic));
                    startActivity(intent);
                }

                @Override
                public void onTopicViewClick(StaffTopicDetail clickedTopic, int relatedPosition, View view) {
                }
            }, true);
        } else {
            // Sub-topic rows ignore clicks, so a sub-topic list opens nothing further.
            adapter = new SyllabusSubTopicAdapter(this, subTopics, new SyllabusSubTopicAdapter.SubTopicClickListener() {
                @Override
                public void onItemClick(StaffSubTopic subTopic, int position) {
                }

                @Override
                public void onItemViewClick(StaffSubTopic subTopic, int relatedPosition, View view) {
                }
            }, true);
        }
        recyclerView.setAdapter(adapter);

        if (CommonUtils.isNetworkAvailable(this)) {
            loadPage();
        } else {
            noRecordText.setText(R.string.syllabus_no_connection);
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only on the topic list and only with the extra; sub-topic lists never
        // have it.
        if (topic == null && getIntent().getBooleanExtra("showContentList", false)) {
            getMenuInflater().inflate(R.menu.menu_syllabus_planner_topic_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menuContents) {
            Intent intent = new Intent(this, SyllabusPlannerContentListActivity.class);
            // No "showTopicList" is passed, so the content screen opened here shows no menu
            // leading back.
            intent.putExtra("syllabusPlannerSubjectBean", new Gson().toJson(subject));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Topics come from the syllabus details list, sub-topics from the sub-topic list; each page
     * that returns rows moves pageNumber on.
     */
    private void loadPage() {
        RequestBody requestBody;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("syllabus_subject_id", subject.subjectId);
            // On a sub-topic list the body becomes {"syllabus_subject_id": …, "topic_id": …}; on
            // the topic list it carries the subject id alone.
            if (topic != null) {
                jsonObject.put("topic_id", topic.topicId);
            }
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first page shows the loading dialog; later pages load silently on scroll.
        if (pageNumber == 1) {
            loadingDialog.show();
        }
        // One callback serves both endpoints, so it must branch on topic exactly as the request
        // choice below does.
        ApiCallback<ResponseBody> callback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    if (root.getString("status").equalsIgnoreCase("ok")) {
                        int added;
                        if (topic == null) {
                            // For example, a first topic page of 8 rows gives added = 8, and
                            // pageNumber becomes 2.
                            List<StaffTopicDetail> page = new Gson().fromJson(root.getString("data"), new TypeToken<List<StaffTopicDetail>>() {
                            }.getType());
                            topics.addAll(page);
                            added = page.size();
                        } else {
                            List<StaffSubTopic> page = new Gson().fromJson(root.getString("data"), new TypeToken<List<StaffSubTopic>>() {
                            }.getType());
                            subTopics.addAll(page);
                            added = page.size();
                        }
                        // An empty page leaves pageNumber unchanged, so the next scroll asks for
                        // the same page again.
                        if (added > 0) {
                            pageNumber++;
                        }
                        adapter.notifyDataSetChanged();
                    } else if (pageNumber == 1) {
                        noRecordText.setText(root.getString("messages"));
                    }
                    // Uses the active adapter's count, so the empty text tracks whichever list
                    // this screen shows.
                    noRecordText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure leaves pageNumber and the lists unchanged, so the same page
                    // can be fetched again.
                    Toast.makeText(SyllabusPlannerTopicListActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // A pending retry keeps the dialog up and suppresses the error toast.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(SyllabusPlannerTopicListActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        };
        // The endpoint must match the list type the callback parses: topics from
        // fetchSyllabusDetails, sub-topics from postSubtopics.
        if (topic == null) {
            ApiClient.getInstance().getService().fetchSyllabusDetails(userData.token, requestBody, pageNumber).enqueue(callback);
        } else {
            ApiClient.getInstance().getService().postSubtopics(userData.token, requestBody, pageNumber).enqueue(callback);
        }
    }
}
