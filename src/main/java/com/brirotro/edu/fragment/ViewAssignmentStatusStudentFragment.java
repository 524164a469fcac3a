/*
 * Shows which students have seen a homework item, loading one page at a time as the list is
 * scrolled. onCreateView creates the list, a scroll listener and a single response callback, then
 * requests the first page. The scroll listener triggers fetchData for each following page. The
 * callback converts every JSON record into a StudentStatus (name, class string, roll number,
 * phone) and appends it to items, the list the adapter renders. The page counter and the flags
 * showDialog and isLoadingMore are shared among these parts, and the flags keep their later-page
 * values once scrolling has loaded more.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.ViewStatusStudentListAdapter;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.beans.StudentStatus;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener2;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewAssignmentStatusStudentFragment extends BaseFragment
{
    private Context context;
    private ListView listView;
    /**
     * Backing list given to the adapter. Replies only append to it, so pages accumulate.
     */
    private ArrayList<StudentStatus> items;
    private ViewStatusStudentListAdapter adapter;
    private String homeworkId;
    private ProgressBar progressBar;
    private ApiCallback<ResponseBody> responseCallback;
    private TextView emptyText;

    /**
     * True only for the first request, which uses progressDialog. Scroll-triggered requests use
     * progressBar, and the flag is never restored.
     */
    private boolean showDialog = true;
    /**
     * After the first extra page, a non-ok reply no longer clears the list into the empty-state
     * view.
     */
    private boolean isLoadingMore = false;
    /**
     * 1-based page number, incremented before each scroll-triggered request.
     */
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_view, container, false);

        items = new ArrayList<>();

        Bundle bundle = this.getArguments();
        // A homework_id argument is required. A null arguments bundle throws here.
        homeworkId = bundle.getString("homework_id");

        progressBar = rootView.findViewById(R.id.progressbar_loading);
        emptyText = rootView.findViewById(R.id.noRecordTextView);

        listView = rootView.findViewById(R.id.mListView);
        EndlessScrollListener2 scrollListener =  new EndlessScrollListener2(listView, null) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // Without a network the trigger is ignored and page stays the same.
                if (CommonUtils.isNetworkAvailable(context)) {
                    showDialog = false;
                    page++;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);
                    fetchData();
                }
            }
        };

        // Shared by every page request, so each reply is handled according to the current flags.
        responseCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // A null body, as Retrofit returns for unsuccessful HTTP replies, throws here
                    // and is shown as a parsing error.
                    String jsonResponse = response.body().string();

                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    if(jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for(int i=0; i<jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Example: classes [{7, C}] becomes "[7-C] ", with a trailing space.
                            // An empty array leaves the string empty.
                            List<StandardDivision> classList = CommonUtils.parseSchoolItems(object.getJSONArray("classes").toString());
                            String classes = "";

                            for (StandardDivision classObj: classList) {
                                classes = classes+"["+classObj.standard+"-"+classObj.division+"] ";
                            }

                            // A missing field throws JSONException. Rows appended before it stay
                            // in items, but notifyDataSetChanged is skipped for that reply.
                            items.add(new StudentStatus(object.getString("first_name")+" "+object.getString("last_name"),
                                    classes, object.getString("rollNumber"), object.getString("phone_no")));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // A non-ok status shows the server message only when no extra page has
                        // been requested yet.
                        if(!isLoadingMore){
                            emptyText.setText(jsonObject.getString("messages"));
                            CommonUtils.setEmptyView(listView,emptyText);
                        }
                    }
                    // The dialog belongs to the first request alone, while progressBar is hidden
                    // whatever the outcome.
                    if (showDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    progressBar.setVisibility(View.GONE);

                } catch (Exception e) {
                    if (showDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() is true, the UI is left unchanged and the method returns.
                if (isRetrying())
                    return;
                if (showDialog && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressBar.setVisibility(View.GONE);

                // A failure always swaps in the server error view, even when earlier pages are on
                // screen.
                emptyText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView,emptyText);
            }
        };

        // Assigned before fetchData so the callback can notify the adapter when data arrives.
        adapter = new ViewStatusStudentListAdapter(context, items);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        fetchData();
        return rootView;
    }

    private void fetchData() {
        if (showDialog)
            progressDialog.show();

        // Asks for the "student" view of the homework's seen report for the current page, with the
        // inherited session token. Page 4 is sent as "4".
        Call<ResponseBody> call = ApiClient.getInstance().getService().fetchHomeworkSeenReport(userSession.token, homeworkId, "student", String.valueOf(page));
        call.enqueue(responseCallback);
    }
}
