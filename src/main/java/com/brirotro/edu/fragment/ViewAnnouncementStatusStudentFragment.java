/*
 * Shows which students have seen an announcement, as a list that loads more pages as the user
 * scrolls. onCreateView builds the list, a scroll listener and a single response callback, then
 * asks for page 1. Each later page is requested when the scroll listener reports that the end of
 * the list was reached. The callback parses the JSON reply and appends one StudentStatus row per
 * record to items, the same list the adapter shows. The scroll listener, fetchData and the
 * callback share showDialog, isLoadingMore and page, and after the first scroll-triggered load the
 * first two never switch back.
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

public class ViewAnnouncementStatusStudentFragment extends BaseFragment
{
    private Context context;
    private ListView listView;
    /**
     * The adapter's backing list. Rows are only ever appended, so each page adds to the ones
     * already shown.
     */
    private ArrayList<StudentStatus> items;
    private ViewStatusStudentListAdapter adapter;
    private String announcementId;
    private ProgressBar progressBar;
    private ApiCallback<ResponseBody> responseCallback;
    private TextView emptyText;

    /**
     * True only until the first scroll-triggered load. It picks the blocking progressDialog for
     * the first request and the inline progressBar for every later one.
     */
    private boolean showDialog = true;
    /**
     * Set once a further page is requested. After that a non-ok status no longer swaps the list
     * for the empty-state message, so rows already shown stay visible.
     */
    private boolean isLoadingMore = false;
    /**
     * Page number sent to the server, starting at 1 and incremented before each scroll-triggered
     * request.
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
        // The arguments must carry announcement_id. Without an arguments bundle this line throws.
        announcementId = bundle.getString("announcement_id");

        progressBar = rootView.findViewById(R.id.progressbar_loading);
        emptyText = rootView.findViewById(R.id.noRecordTextView);

        listView = rootView.findViewById(R.id.mListView);
        EndlessScrollListener2 scrollListener =  new EndlessScrollListener2(listView, null) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // With no network nothing happens, and page is left unchanged, so the same page is
                // asked for on the next trigger.
                if (CommonUtils.isNetworkAvailable(context)) {
                    showDialog = false;
                    page++;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);
                    fetchData();
                }
            }
        };

        // One callback instance serves every page request. The showDialog and isLoadingMore flags
        // decide how each reply is shown.
        responseCallback = new ApiCallback<ResponseBody>(progressDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // For an unsuccessful HTTP reply Retrofit's body() is null, so this throws and
                    // ends in the catch block as a parsing error.
                    String jsonResponse = response.body().string();

                    JSONObject jsonObject = new JSONObject(jsonResponse);

                    if(jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for(int i=0; i<jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Example: classes [{5, A}, {6, B}] builds "[5-A] [6-B] ", with a
                            // trailing space. An empty array gives an empty string.
                            List<StandardDivision> classList = CommonUtils.parseSchoolItems(object.getJSONArray("classes").toString());
                            String classes = "";

                            for (StandardDivision classObj: classList) {
                                classes = classes+"["+classObj.standard+"-"+classObj.division+"] ";
                            }

                            // A missing key throws JSONException. Rows added before it stay in
                            // items, but the adapter is not notified in that pass.
                            items.add(new StudentStatus(object.getString("first_name")+" "+object.getString("last_name"), classes,
                                    object.getString("rollNumber"), object.getString("phone_no")));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Only the first page may show the server's message, since a non-ok reply
                        // there means there is nothing to list.
                        if(!isLoadingMore){
                            emptyText.setText(jsonObject.getString("messages"));
                            CommonUtils.setEmptyView(listView,emptyText);
                        }
                    }
                    // Only the first request showed the dialog. Later pages used progressBar,
                    // which every branch hides.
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
                // When isRetrying() is true, nothing below runs, so the indicators and the list
                // keep their current state.
                if (isRetrying())
                    return;
                if (showDialog && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressBar.setVisibility(View.GONE);

                // Unlike a non-ok status, a failure replaces the list with the server error text
                // even while more pages are loading.
                emptyText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView,emptyText);
            }
        };

        // The adapter must exist before fetchData, because the callback calls notifyDataSetChanged
        // on it when the reply arrives.
        adapter = new ViewStatusStudentListAdapter(context, items);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        fetchData();
        return rootView;
    }

    private void fetchData() {
        if (showDialog)
            progressDialog.show();
        // Asynchronous request for the current page with the inherited session token. The page
        // number is sent as text, so page 3 sends "3", and the reply goes to the shared callback.
        Call<ResponseBody> call = ApiClient.getInstance().getService().fetchAnnouncementSeenReport(userSession.token, announcementId, "student", String.valueOf(page));
        call.enqueue(responseCallback);
    }
}
