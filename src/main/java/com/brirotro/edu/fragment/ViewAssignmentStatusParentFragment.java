/*
 * Lists the parents involved in a homework item, each with their linked students, and pulls in
 * further pages as the list is scrolled. onCreateView sets up the list, a scroll listener and one
 * shared response callback, then requests page 1. The listener requests each following page
 * through fetchData. The callback turns every JSON record into a ParentStatus holding the parent's
 * name, phone and formatted student lines, and appends it to items, which the adapter displays.
 * The page counter and the showDialog and isLoadingMore flags are shared across these parts, and
 * once more pages are loaded the flags stay in their later-page state.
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

import com.brirotro.edu.adapter.ViewStatusParentListAdapter;
import com.brirotro.edu.beans.ParentStatus;
import com.brirotro.edu.beans.StandardDivision;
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

public class ViewAssignmentStatusParentFragment extends BaseFragment
{
    private Context context;
    private ListView listView;
    /**
     * Same list the adapter holds. Each page's parents are appended, never replaced.
     */
    private ArrayList<ParentStatus> items;
    private ViewStatusParentListAdapter adapter;
    private String homeworkId;
    private ProgressBar progressBar;
    private ApiCallback<ResponseBody> responseCallback;
    private TextView emptyText;

    /**
     * Cleared on the first scroll-triggered load and never set again. From then on progressBar
     * replaces the blocking progressDialog.
     */
    private boolean showDialog = true;
    /**
     * Once true, a non-ok reply leaves the current rows in place instead of showing the
     * empty-state text.
     */
    private boolean isLoadingMore = false;
    /**
     * Starts at 1 and is incremented before each extra request, whether or not that request
     * succeeds.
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
        context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        // The fragment must be created with a homework_id argument. A null arguments bundle would
        // throw here.
        homeworkId = bundle.getString("homework_id");

        progressBar = rootView.findViewById(R.id.progressbar_loading);
        emptyText = rootView.findViewById(R.id.noRecordTextView);

        listView = rootView.findViewById(R.id.mListView);
        EndlessScrollListener2 scrollListener =  new EndlessScrollListener2(listView, null) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // Offline triggers are ignored without advancing page, so the next trigger asks
                // for the same page again.
                if (CommonUtils.isNetworkAvailable(context)) {
                    showDialog = false;
                    page++;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);
                    fetchData();
                }
            }
        };

        // A single callback handles replies for all pages. Its branches depend on the flags set by
        // the scroll listener.
        responseCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // Retrofit gives a null body for unsuccessful HTTP replies, which throws here
                    // and is reported as a parsing error.
                    String jsonResponse = response.body().string();

                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    if(jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for(int i=0; i<jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            List<String> studentList = new ArrayList<>();
                            // The student array is optional. A parent without it still gets a row,
                            // with an empty student list.
                            if(object.has("student")){
                                JSONArray studentArr = object.getJSONArray("student");
                                for(int j=0; j<studentArr.length();j++){
                                    JSONObject obj = studentArr.getJSONObject(j);
                                    List<StandardDivision> classList = CommonUtils.parseSchoolItems(obj.getJSONArray("classes").toString());
                                    String classes = "";
                                    for (StandardDivision classObj: classList) {
                                        classes = classes+"["+classObj.standard+"-"+classObj.division+"] ";
                                    }
                                    // Example: a student with roll number 12 in class 5-A gives
                                    // "first last [12][5-A] ". There is no space between the roll
                                    // number and the classes, and a trailing space follows the
                                    // last class.
                                    studentList.add(obj.getString("first_name")+" "+obj.getString("last_name")+" ["+obj.getString("rollNumber")+"]"+classes);
                                }
                            }
                            // Any missing key such as phone_no throws JSONException. Parents
                            // parsed before it remain in items, but the adapter is not refreshed
                            // for them in that pass.
                            items.add(new ParentStatus(object.getString("first_name")+" "+object.getString("last_name"),
                                    object.getString("phone_no"), studentList));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // The server's message replaces the list only for the first page.
                        if(!isLoadingMore){
                            emptyText.setText(jsonObject.getString("messages"));
                            CommonUtils.setEmptyView(listView,emptyText);
                        }
                    }
                    // Later pages never showed the dialog, so only progressBar needs hiding for
                    // them, and every branch hides it.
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
                // If isRetrying() is true, the method returns here and the indicators and list are
                // left as they are.
                if (isRetrying())
                    return;
                progressBar.setVisibility(View.GONE);
                if (showDialog && progressDialog.isShowing())
                    progressDialog.dismiss();

                // This error text replaces the list even when earlier pages are already shown,
                // unlike the non-ok branch.
                emptyText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView,emptyText);
            }
        };

        // The adapter is created before fetchData runs, since the callback refreshes it once the
        // reply comes back.
        adapter = new ViewStatusParentListAdapter(context, items);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        fetchData();
        return rootView;
    }

    private void fetchData() {
        if (showDialog)
            progressDialog.show();

        // Asks for the "parent" view of the homework's seen report for the current page, using the
        // inherited session token. Page 2 is sent as "2".
        Call<ResponseBody> call = ApiClient.getInstance().getService().fetchHomeworkSeenReport(userSession.token, homeworkId, "parent", String.valueOf(page));
        call.enqueue(responseCallback);
    }
}
