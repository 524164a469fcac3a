/*
 * Lists feedback forms for the signed-in user in a paged RecyclerView and opens each one either in
 * a detail screen or in an in-app web view. Every load runs through loadFeedbackForms, which posts
 * a fixed {"action":"form_list"} body. Non-parents request by page alone. Parents also send a
 * child id: on an empty list it comes from the local database or a pick dialog, and once rows
 * exist it comes from selectedChildId. Each reply handler clears feedbackForms on page 1, appends
 * the parsed page and advances pageNumber only when the page had rows; scrolling near the end asks
 * for the next page, and a successful detail screen reloads from page 1.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.FeedFormDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.FeedbackListAdapter;
import com.brirotro.edu.beans.Announcement2;
import com.brirotro.edu.beans.StudentBean;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.skipsschool.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.thefinestartist.finestwebview.FinestWebView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FeedbackFormListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private FeedbackListAdapter adapter;
    private TextView emptyView;
    /**
     * Rebuilt by every loadFeedbackForms call before a request goes out; the pick dialog reads
     * this field when a child is tapped, not when the dialog opens.
     */
    private  RequestBody requestBody;
    /**
     * The adapter receives this list instance in onCreateView, and the reply handlers change it in
     * place and then notify the adapter rather than handing it a new list.
     */
    private List<Announcement2> feedbackForms = new ArrayList<>();
    /**
     * Next page to request. It is set back to 1 for a first-page load and grows by one only after
     * a reply with at least one row.
     */
    private int pageNumber = 1;
    /**
     * Inline indicator for later pages; the first page uses the inherited progressDialog instead.
     */
    private ProgressBar progressBar;
    /**
     * Passed to the detail screen as "selectedbundle" with the chosen child id under "selected".
     * It stays null for non-parents, and the later-page branch leaves it as an earlier load set
     * it.
     */
    private Bundle selectedArgs;
    /**
     * Stays "" until a parent's child is chosen, either in the dialog or as the only child. The
     * later-page branch sends this value.
     */
    String selectedChildId = "";

    /**
     * Reloads from page 1 when the detail screen opened with request code 61 finishes with
     * RESULT_OK; a cancelled result or no network leaves the list as it is. Because the list
     * usually holds rows by then, a parent's reload reuses selectedChildId instead of asking for a
     * child again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 61) {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    loadFeedbackForms(true);

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_form_list,
                container, false);
        ApiClient.getInstance().createService();
        loadAd(view.findViewById(R.id.adView), 90);
        progressBar = view.findViewById(R.id.paginationLoading);

        emptyView = view.findViewById(R.id.noRecordTextView);
        recyclerView = view.findViewById(R.id.rvStudentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // Asks for the next page whenever the listener reports that more rows are needed; the page
        // sent comes from pageNumber, and nothing is requested while offline.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    return;
                }
                loadFeedbackForms(false);

            }
        });
        // A fresh list is created here so that the adapter and the reply handlers share the same
        // instance from this point on.
        feedbackForms = new ArrayList<>();
        adapter = new FeedbackListAdapter(getActivity(), feedbackForms, new FeedbackListAdapter.OnFeedbackClickListener() {
            @Override
            public void onItemClick(Announcement2 item, int position, View view) {
                // Rows whose type is exactly "normal" open the detail screen for result 61, with
                // the row serialised to JSON by Gson plus the current child selection. Every other
                // type opens its webviewUrl in a web view, and nothing happens if the fragment has
                // no context.
                if (item.type.equals("normal")) {
                    Intent intent = new Intent(getActivity(), FeedFormDetailActivity.class);
                    intent.putExtra("feedbackFormBean", new Gson().toJson(item));
                    intent.putExtra("selectedbundle", selectedArgs);
                    startActivityForResult(intent, 61);
                } else {
                    if (getContext() == null) {
                        return;
                    }
                    FinestWebView.Builder webViewBuilder = new FinestWebView.Builder(getContext());
                    webViewBuilder.toolbarColor(Color.parseColor("#00526b"));
                    webViewBuilder.titleColor(Color.parseColor("#ffffff"));
                    webViewBuilder.iconDefaultColorRes(R.color.white);
                    webViewBuilder.urlColorRes(R.color.white);
                    webViewBuilder.progressBarColorRes(R.color.white);
                    webViewBuilder.showSwipeRefreshLayout(true);
                    webViewBuilder.updateTitleFromHtml(true);
                    webViewBuilder.showIconBack(true);
                    webViewBuilder.showIconMenu(false);
                    webViewBuilder.showUrl(false);
                    webViewBuilder.showDivider(false);
                    webViewBuilder.showIconForward(true);
                    webViewBuilder.show(item.webviewUrl);
                }

            }
        });
        recyclerView.setAdapter(adapter);

        // With a network, the no-record text goes into the empty view first (the list is still
        // empty, so showMessage shows it) and stays visible until a reply with rows swaps in the
        // list. Offline, the empty view gets the no-connection image and no request is made.
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.no_record));
            loadFeedbackForms(true);

        } else {
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            updateEmptyState();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the inherited progress dialog so a dialog opened by a pending load does not
        // outlive the fragment.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar title is set on every resume; the host activity must be a SuperActivity or the
     * cast throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.digital_feedback_form_list_title));
    }

    /**
     * Puts the message in the empty view while the list has no rows, or shows it as a short toast
     * over a non-empty list, and does nothing once the fragment has no activity. Example: a
     * non-"ok" status on page 1 clears the list before this call, so the server text lands in the
     * empty view; on a later page the rows stay and the text appears as a toast.
     */
    private void showMessage(String message) {
        if (getActivity() == null)
            return;

        if (feedbackForms.isEmpty()) {
            emptyView.setText(message);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Only toggles visibility; the empty view keeps whatever text or image was set on it earlier.
     */
    private void updateEmptyState() {
        if (feedbackForms.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts one page request. loadFirstPage only resets pageNumber; old rows are cleared later,
     * in the reply handler when pageNumber is 1, so the current rows stay visible until the reply
     * arrives.
     */
    private void loadFeedbackForms(boolean loadFirstPage) {
        if (loadFirstPage) {
            pageNumber = 1;
        }
        // Offline, a toast is shown and the progress dialog is closed if it is still open; apart
        // from the reset above, no state changes.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            return;
        }
        // The body is the same for every page and every child; the page and the child id travel as
        // separate arguments of the service call.
        try {
            JSONObject contentObject = new JSONObject();
            contentObject.put("action", "form_list");
             requestBody = RequestBody.create(MediaType.parse("application/json"), contentObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception excp) {
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            excp.printStackTrace();
            return;
        }

        // Later pages use the inline progressBar so the list stays usable; page 1 uses the dialog,
        // shown only if it is not already up.
        if (pageNumber != 1) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
      // Parents need a child id with every request. An empty list means no child is fixed for this
      // screen yet (first load, or a reload after an empty result), so the children are read
      // again; a non-empty list means one was already chosen and selectedChildId is reused.
      if(userSession.isParent())
      {
          if(feedbackForms.isEmpty())
          {
              EduDatabase eduDatabase = new EduDatabase(getContext());

              final ArrayList<StudentBean> children = eduDatabase.getChildren(userSession.userId);
              // With exactly one child, the request goes out right away and no dialog is shown.
              // Zero children closes the progress dialog and shows the no-record message.
              if (children.isEmpty()) {
                  if (progressDialog.isShowing())
                      progressDialog.dismiss();
                  showMessage(getString(R.string.no_record));
                  return;
              }
              if(children.size() ==1)
              {
                  // Stored before the call so that later pages and reloads, which take the
                  // non-empty branch once rows exist, send the same child.
                  selectedChildId = children.get(0).id;
                  ApiClient.getInstance().getService().postStudentFeedback(userSession.token, requestBody,pageNumber,children.get(0).id).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                      @Override
                      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                          // Both progress views are cleared first so that every exit below,
                          // including the early return on a non-ok status and the catch, leaves no
                          // spinner showing.
                          if (progressDialog.isShowing()) {
                              progressDialog.dismiss();
                          }
                          progressBar.setVisibility(View.GONE);
                          try {

                              // Clearing before the status check means a failed first-page reply
                              // also empties the list, so showMessage puts the server text into
                              // the empty view instead of a toast.
                              if(pageNumber ==1)
                                  feedbackForms.clear();
                              JSONObject responsObject = new JSONObject(response.body().string());
                              if (!responsObject.getString("status").equalsIgnoreCase("ok")) {
                                  showMessage(responsObject.getString("messages"));
                                  return;
                              }



                              // In this branch the selection bundle is built only after an ok
                              // reply, so an error reply leaves selectedArgs as it was, which is
                              // null on a first load.
                              selectedArgs = new Bundle();
                              selectedArgs.putString("selected", children.get(0).id);
                              // Sent after every ok reply and before parsing, so the broadcast
                              // goes out even if the data field then fails to parse.
                              LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 36));
                              // The "data" field is read as text and parsed by Gson into
                              // Announcement2 objects; a missing field or a non-list value throws
                              // and ends in the generic toast below, with the list already cleared
                              // on page 1.
                              List<Announcement2> newItems = new Gson().fromJson(responsObject.getString("data"), new TypeToken<List<Announcement2>>() {
}.getType());
                              // Page 1 refreshes the whole adapter because the old rows were just
                              // cleared; later pages announce only the appended range. Example:
                              // with 10 rows held and 5 arriving, oldSize is 10, newSize is 15 and
                              // notifyItemRangeInserted(10, 5) is called.
                              if (pageNumber == 1) {
                                  feedbackForms.addAll(newItems);
                                  adapter.notifyDataSetChanged();
                              } else {
                                  int oldSize = feedbackForms.size();
                                  feedbackForms.addAll(newItems);
                                  int newSize = feedbackForms.size();
                                  adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                              }
                              // An empty page leaves pageNumber unchanged, so the next scroll asks
                              // for the same page again. Example: after pages 1 and 2 both
                              // returned rows, pageNumber is 3; if page 3 comes back empty it
                              // stays 3.
                              if (!newItems.isEmpty()) {
                                  pageNumber++;
                              }


                              updateEmptyState();
                          } catch (Exception excp) {
                              excp.printStackTrace();
                              if (getActivity() != null) {
                                  Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                              }
                          }
                      }

                      @Override
                      public void onFailure(Call<ResponseBody> call, Throwable t) {
                          super.onFailure(call, t);
                          if (isRetrying()) {
                              return;
                          }
                          if (getActivity() != null) {
                              Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                          }
                          if (progressDialog.isShowing()) {
                              progressDialog.dismiss();
                          }
                          progressBar.setVisibility(View.GONE);
                      }
                  });
              }else
              {
                  // Several children: the user picks one before the list is requested
                  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                  // Names are the keys, so children sharing a name collapse into one entry holding
                  // the later child's id, and the dialog lists names in the HashMap's key order
                  // rather than the database order.
                  final HashMap<String, String> childIdMap = new HashMap<String, String>();

                  builder.setTitle("Select Child");
                  for (int i = 0; i< children.size(); i++)
                  {
                      childIdMap.put(children.get(i).name, children.get(i).id);
                  }

                  // The tapped index "which" points into this same array, so the tapped name is
                  // turned back into an id through childIdMap.
                  final CharSequence[] sequences = childIdMap.keySet().toArray(new CharSequence[0]);
                  builder.setItems(sequences, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Here both selectedArgs and selectedChildId are set before the request,
                          // so they hold the chosen child even if the reply fails.
                          selectedArgs = new Bundle();
                          selectedArgs.putString("selected", childIdMap.get(sequences[which].toString()));
                          selectedChildId = childIdMap.get(sequences[which].toString());
                          // The reply handling matches the single-child branch except that the
                          // selection was already stored on the tap.
                          ApiClient.getInstance().getService().postStudentFeedback(userSession.token, requestBody,pageNumber,childIdMap.get(sequences[which].toString())).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                              @Override
                              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                  if (progressDialog.isShowing()) {
                                      progressDialog.dismiss();
                                  }
                                  progressBar.setVisibility(View.GONE);
                                  try {

                                      if(pageNumber ==1)
                                          feedbackForms.clear();
                                      JSONObject responsObject = new JSONObject(response.body().string());
                                      if (!responsObject.getString("status").equalsIgnoreCase("ok")) {
                                          showMessage(responsObject.getString("messages"));
                                          return;
                                      }
                                      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 36));
                                      List<Announcement2> newItems = new Gson().fromJson(responsObject.getString("data"), new TypeToken<List<Announcement2>>() {
}.getType());
                                      if (pageNumber == 1) {
                                          feedbackForms.addAll(newItems);
                                          adapter.notifyDataSetChanged();
                                      } else {
                                          int oldSize = feedbackForms.size();
                                          feedbackForms.addAll(newItems);
                                          int newSize = feedbackForms.size();
                                          adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                                      }
                                      if (!newItems.isEmpty()) {
                                          pageNumber++;
                                      }


                                      updateEmptyState();
                                  } catch (Exception excp) {
                                      excp.printStackTrace();
                                      if (getActivity() != null) {
                                          Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                      }
                                  }
                              }

                              @Override
                              public void onFailure(Call<ResponseBody> call, Throwable t) {
                                  super.onFailure(call, t);
                                  if (isRetrying()) {
                                      return;
                                  }
                                  if (getActivity() != null) {
                                      Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                  }
                                  if (progressDialog.isShowing()) {
                                      progressDialog.dismiss();
                                  }
                                  progressBar.setVisibility(View.GONE);
                              }
                          });
                      }
                  });
                  // The dialog cannot be dismissed with back or an outside tap, so a parent with
                  // several children must choose one before any list loads; the progress dialog
                  // opened earlier stays up until the chosen child's reply arrives.
                  Dialog dialog = builder.create();
                  dialog.setCancelable(false);
                  dialog.show();
              }


          }else
          {
              // Reply handling is the same as in the branches above: clear on page 1, append, and
              // advance only on a non-empty page.
              ApiClient.getInstance().getService().postStudentFeedback(userSession.token, requestBody,pageNumber,selectedChildId).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                  @Override
                  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                      if (progressDialog.isShowing()) {
                          progressDialog.dismiss();
                      }
                      progressBar.setVisibility(View.GONE);
                      try {
                          if(pageNumber ==1)
                              feedbackForms.clear();
                          JSONObject responsObject = new JSONObject(response.body().string());
                          if (!responsObject.getString("status").equalsIgnoreCase("ok")) {
                              showMessage(responsObject.getString("messages"));
                              return;
                          }
                          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 36));
                          List<Announcement2> newItems = new Gson().fromJson(responsObject.getString("data"), new TypeToken<List<Announcement2>>() {
}.getType());
                          if (pageNumber == 1) {
                              feedbackForms.addAll(newItems);
                              adapter.notifyDataSetChanged();
                          } else {
                              int oldSize = feedbackForms.size();
                              feedbackForms.addAll(newItems);
                              int newSize = feedbackForms.size();
                              adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                          }
                          if (!newItems.isEmpty()) {
                              pageNumber++;
                          }


                          updateEmptyState();
                      } catch (Exception excp) {
                          excp.printStackTrace();
                          if (getActivity() != null) {
                              Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                          }
                      }
                  }

                  @Override
                  public void onFailure(Call<ResponseBody> call, Throwable t) {
                      super.onFailure(call, t);
                      if (isRetrying()) {
                          return;
                      }
                      if (getActivity() != null) {
                          Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                      }
                      if (progressDialog.isShowing()) {
                          progressDialog.dismiss();
                      }
                      progressBar.setVisibility(View.GONE);
                  }
              });
          }
      }else {
          // Non-parents call postStudentFeedbackPage with no child id; the reply handling matches
          // the parent branches.
          ApiClient.getInstance().getService().postStudentFeedbackPage(userSession.token, requestBody,pageNumber).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                  if (progressDialog.isShowing()) {
                      progressDialog.dismiss();
                  }
                  progressBar.setVisibility(View.GONE);
                  try {

                      if(pageNumber ==1)
                          feedbackForms.clear();
                      JSONObject responsObject = new JSONObject(response.body().string());
                      if (!responsObject.getString("status").equalsIgnoreCase("ok")) {
                          showMessage(responsObject.getString("messages"));
                          return;
                      }
                      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 36));
                      List<Announcement2> newItems = new Gson().fromJson(responsObject.getString("data"), new TypeToken<List<Announcement2>>() {
}.getType());
                      if (pageNumber == 1) {
                          feedbackForms.addAll(newItems);
                          adapter.notifyDataSetChanged();
                      } else {
                          int oldSize = feedbackForms.size();
                          feedbackForms.addAll(newItems);
                          int newSize = feedbackForms.size();
                          adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                      }
                      if (!newItems.isEmpty()) {
                          pageNumber++;
                      }


                      updateEmptyState();
                  } catch (Exception excp) {
                      excp.printStackTrace();
                      if (getActivity() != null) {
                          Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                      }
                  }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                  super.onFailure(call, t);
                  if (isRetrying()) {
                      return;
                  }
                  if (getActivity() != null) {
                      Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                  }
                  if (progressDialog.isShowing()) {
                      progressDialog.dismiss();
                  }
                  progressBar.setVisibility(View.GONE);
              }
          });
      }


    }


}
