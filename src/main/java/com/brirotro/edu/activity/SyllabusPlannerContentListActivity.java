/*
 * The content files of one syllabus subject (extra "syllabusPlannerSubjectBean", the Gson JSON of
 * a SyllabusSubject), page by page; a tapped file is downloaded. With "showTopicList" the menu
 * also leads to the subject's topics.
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
import com.brirotro.edu.adapter.SyllabusContentAdapter;
import com.brirotro.edu.beans.FileAttachment;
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

public class SyllabusPlannerContentListActivity extends BaseAppCompatActivity {
    /**
     * Parsed from the intent; supplies the title and the id for each page request, and is
     * re-serialized for the topic screen.
     */
    private SyllabusSubject subject;
    /**
     * Grows by one page per successful load and is never cleared while the screen is open.
     */
    private List<FileAttachment> contents = new ArrayList<>();
    private SyllabusContentAdapter adapter;
    private TextView noRecordText;
    /**
     * The next page to request; it starts at 1 and advances only when a page returns rows.
     */
    private int pageNumber = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syllabus_planner_content_list);
        ApiClient.getInstance().createService();

        // Gson returns null for a null string, so a missing extra ends the screen here before any
        // view is set up.
        subject = new Gson().fromJson(getIntent().getStringExtra("syllabusPlannerSubjectBean"), SyllabusSubject.class);
        if (subject == null) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setToolbarTitle(subject.subjectName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (CommonUtils.isNetworkAvailable(SyllabusPlannerContentListActivity.this)) {
                    loadPage();
                }
            }
        });
        adapter = new SyllabusContentAdapter(this, contents, new SyllabusContentAdapter.ContentClickListener() {
            @Override
            public void onContentClick(FileAttachment content, int position) {
                // The tapped file is downloaded by its attachment id and name with the signed-in
                // token.
                CommonUtils.downloadAttachment(SyllabusPlannerContentListActivity.this, content.attachmentId, content.fileName, userData.token);
            }
        }, false);
        recyclerView.setAdapter(adapter);

        // Offline at start, only the no-connection text is shown and no page is requested; a later
        // scroll can still load once online.
        if (CommonUtils.isNetworkAvailable(this)) {
            loadPage();
        } else {
            noRecordText.setText(R.string.syllabus_no_connection);
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without the extra no menu is inflated, so menuTopics cannot be chosen.
        if (getIntent().getBooleanExtra("showTopicList", false)) {
            getMenuInflater().inflate(R.menu.menu_syllabus_planner_content_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menuTopics) {
            Intent intent = new Intent(this, SyllabusPlannerTopicListActivity.class);
            // showTopicList-style extras are not passed on; the topic screen opened here gets no
            // "showContentList", so its menu stays hidden and the two screens cannot chain.
            intent.putExtra("syllabusPlannerSubjectBean", new Gson().toJson(subject));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadPage() {
        RequestBody requestBody;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("syllabus_subject_id", subject.subjectId);
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first page shows the loading dialog; later pages load silently while scrolling.
        if (pageNumber == 1) {
            loadingDialog.show();
        }
        ApiClient.getInstance().getService().postContentDetails(userData.token, requestBody, pageNumber).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    if (root.getString("status").equalsIgnoreCase("ok")) {
                        List<FileAttachment> page = new Gson().fromJson(root.getString("data"), new TypeToken<List<FileAttachment>>() {
                        }.getType());
                        // For example, a first page of 10 files makes contents 10 long and
                        // pageNumber 2; an empty page leaves pageNumber unchanged, so the next
                        // scroll asks for the same page again.
                        contents.addAll(page);
                        if (page.size() > 0) {
                            pageNumber++;
                        }
                        adapter.notifyDataSetChanged();
                    } else if (pageNumber == 1) {
                        noRecordText.setText(root.getString("messages"));
                    }
                    // If the first page was ok but empty, the text view becomes visible with
                    // whatever text it already holds.
                    noRecordText.setVisibility(contents.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure leaves pageNumber and contents as they were, so the same
                    // page can be requested again.
                    Toast.makeText(SyllabusPlannerContentListActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(SyllabusPlannerContentListActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
