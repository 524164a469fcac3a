/*
 * Shows the user's suggestions in a pull-to-refresh list loaded from the server, and lets admins
 * select several by long press and move them to trash from a contextual action bar. onCreate
 * builds two callbacks kept in fields: suggestionCallback refills the list that the attached
 * adapter reads, and actionModeCallback runs the selection title and the delete flow. Both
 * callbacks use views that are assigned in onCreateView, which also starts the first fetch.
 * Non-admins get a floating button that opens the add screen with request code 1, and a successful
 * return rebuilds the adapter and refetches. Selection state is split between the adapter's
 * selectionMode flag, each item's selected flag and the fragment's actionMode.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.AddSuggestionActivity;
import com.brirotro.edu.activity.SuggestionDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.SuggestionItem;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SuggestionAdapter adapter;
    /**
     * The list the current adapter holds by reference. It is replaced together with the adapter in
     * onCreateView and onActivityResult, and refilled in place by suggestionCallback, which reads
     * the field at response time and so always reaches the attached adapter's list.
     */
    private ArrayList<SuggestionItem> suggestions;
    /**
     * The last list parsed from the server. Each successful response reassigns it to the list Gson
     * returns, so the clear() before that acts only on the previous list. After that it is used
     * only to pick which view is visible.
     */
    private ArrayList<SuggestionItem> fetchedSuggestions = new ArrayList<>();
    /**
     * The contextual mode started by the first long press in the adapter, and finished in
     * onRefresh and onDestroy. It stays null until a long press happens.
     */
    private ActionMode actionMode;
    private TextView noRecordText;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * A single callback shared by every fetch, whether it comes from the initial load, a pull, a
     * return from the add screen or a delete.
     */
    private ApiCallback<ResponseBody> suggestionCallback;
    private RecyclerView recyclerView;
    private Context context;
    private ActionMode.Callback actionModeCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call on the floating button.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // This runs only when the user is not an admin and the network is up. The button is shown
            // only in that same state, so the refetch follows the same role check as the button.
            if (!userSession.isAdmin() && CommonUtils.isNetworkAvailable(context)) {
                // A new list and adapter drop the old rows and reset the adapter's selectionMode
                // to false before the refetch fills the list.
                suggestions = new ArrayList<>();
                adapter = new SuggestionAdapter(suggestions);
                recyclerView.setAdapter(adapter);
                swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // createService is called here, ahead of the getService calls made in onRefresh and in the
        // delete flow.
        ApiClient.getInstance().createService();

        setHasOptionsMenu(true);

        // null is passed instead of a progress dialog, because the swipe spinner shows progress
        // for fetches.
        suggestionCallback = new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The spinner is stopped before parsing, so it also stops when parsing throws.
                swipeRefresh.setRefreshing(false);
                try {
                    // When the HTTP status is not a success, Retrofit's body() is null, so the
                    // resulting NullPointerException lands in the catch and shows the
                    // parsing-error toast.
                    JSONObject details = new JSONObject(response.body().string());
                    if (details.getString("status").equalsIgnoreCase("ok")) {
                        // This broadcast is sent for every "ok" status before the list is parsed,
                        // so it goes out even if reading the list then throws.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 17));
                        fetchedSuggestions.clear();
                        // The list is cleared and refilled in place rather than replaced, because
                        // the adapter keeps a reference to this exact list.
                        suggestions.clear();
                        // The rows are read from data.suggestion, and a missing key throws a
                        // JSONException that is handled by the catch. For example, three items
                        // give a list size of 3, so the list is shown and the text hidden, while
                        // zero items hide the list and show the no-record text.
                        fetchedSuggestions = new Gson().fromJson(details.getJSONObject("data").getJSONArray("suggestion").toString(), new TypeToken<List<SuggestionItem>>() {
                        }.getType());
                        suggestions.addAll(fetchedSuggestions);
                        adapter.notifyDataSetChanged();
                        recyclerView.setVisibility(fetchedSuggestions.size() == 0 ? View.GONE : View.VISIBLE);
                        noRecordText.setVisibility(fetchedSuggestions.size() == 0 ? View.VISIBLE : View.GONE);
                    } else {
                        // For a non-ok status the server's "messages" text is shown, and the rows
                        // from the last successful fetch stay in the list but are hidden.
                        noRecordText.setText(details.getString("messages"));
                        recyclerView.setVisibility(View.GONE);
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // If isRetrying() has already dealt with the failure, nothing more is done
                // here, and the refresh spinner is left as it is.
                if (isRetrying())
                    return;

                // This runs after a failure that is not being retried: it stops the spinner and
                // replaces the list with the server-error text.
                swipeRefresh.setRefreshing(false);
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                recyclerView.setVisibility(View.GONE);
                noRecordText.setVisibility(View.VISIBLE);
            }
        };

        actionModeCallback = new ActionMode.Callback() {
            // Both fields persist across calls: deleteMenuItem is cached when the mode is created,
            // and selectedCount is recomputed on every prepare.
            int selectedCount = 0;
            MenuItem deleteMenuItem;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.contextual_menu_suggestion, menu);
                // The delete item is cached so that onPrepareActionMode can toggle its visibility
                // without another lookup.
                deleteMenuItem = menu.findItem(R.id.item_delete);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // This reruns whenever onClick calls actionMode.invalidate(), and it counts the
                // selected flags in the adapter's list. Selecting two rows shows "Selected : 2"
                // with delete visible, and deselecting both shows 0 with delete hidden while the
                // mode stays open.
                selectedCount = adapter.getSelectedSuggestions().size();
                mode.setTitle("Selected : " + selectedCount);
                ((SuperActivity) getActivity()).lockDrawer();

                if (selectedCount == 0) deleteMenuItem.setVisible(false);
                else deleteMenuItem.setVisible(true);
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                // Only the delete item is handled, and the method returns false for every item.
                switch (item.getItemId()) {
                    case R.id.item_delete:
                        new AlertDialog.Builder(context)
                                .setTitle("Confirm Delete")
                                .setMessage("Are you sure you want to delete selected items?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // When offline, "Yes" only shows a toast and nothing is
                                        // built or sent.
                                        if (!CommonUtils.isNetworkAvailable(context)) {
                                            CommonUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        // The IDs are taken from the rows whose selected flag is
                                        // set, in list order.
                                        List<SuggestionItem> selectedSuggestions = adapter.getSelectedSuggestions();
                                        List<String> suggestionIdsToDelete = new ArrayList<>();
                                        for (SuggestionItem suggestion : selectedSuggestions) {
                                            suggestionIdsToDelete.add(suggestion.suggestionId);
                                        }

                                        // With no row selected nothing is sent; the delete item is
                                        // also hidden in that state.
                                        if (suggestionIdsToDelete.size() == 0) return;

                                        if (!CommonUtils.isNetworkAvailable(context)) {
                                            CommonUtils.showNoInternetToast(context);
                                            return;
                                        }

                                        JSONObject deleteObj = new JSONObject();
                                        RequestBody deleteBody;
                                        try {
                                            // The body has the form {"ids":[...]}, so selected IDs
                                            // "a" and "b" give {"ids":["a","b"]}.
                                            deleteObj.put("ids", new JSONArray(suggestionIdsToDelete));
                                            // The body is sent as UTF-8 bytes with a JSON media
                                            // type, and getBytes is what can throw
                                            // UnsupportedEncodingException.
                                            deleteBody = RequestBody.create(MediaType.parse("application/json"), deleteObj.toString().getBytes("UTF-8"));
                                        } catch (JSONException | UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // The dialog is shown before the request and handed to the
                                        // ApiCallback below, and onResponse dismisses it.
                                        progressDialog.show();

                                        ApiClient
                                                .getInstance()
                                                .getService()
                                                .moveToTrash(userSession.token, deleteBody)
                                                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        try {
                                                            // The dialog is dismissed before parsing, so it also
                                                            // closes when the body cannot be read.
                                                            if (progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }

                                                            String responseStr = response.body().string();
                                                            JSONObject details = new JSONObject(responseStr);
                                                            if (details.getString("status").equalsIgnoreCase("ok")) {
                                                                Toast.makeText(context, details.getString("messages"), Toast.LENGTH_SHORT).show();
                                                                // Finishing the mode triggers onDestroyActionMode,
                                                                // which clears the selection and unlocks the drawer,
                                                                // and the refetch then shows the list without the
                                                                // trashed rows.
                                                                mode.finish();
                                                                swipeRefresh.setRefreshing(true);
                                                                onRefresh();
                                                            } else {
                                                                // For a non-ok status the mode stays open, so the
                                                                // selection is kept for another try.
                                                                CommonUtils.showMessage(context, details.getString("messages"), Toast.LENGTH_SHORT);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                        super.onFailure(call, t);

                                                        if (isRetrying())
                                                            return;

                                                        CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                                    }
                                                });
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create()
                                .show();
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((SuperActivity) getActivity()).unlockDrawer();

                if (adapter != null) {
                    // Clearing the selection also resets selectionMode, so the next tap opens the
                    // details screen instead of toggling a row.
                    adapter.clearSelection();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_suggestions, container, false);

        loadAd(rootView.findViewById(R.id.adView), 37);

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

        noRecordText = (TextView) rootView
                .findViewById(R.id.noRecordTextView);

        // The adapter constructor reads colours through the fragment's context, so context must
        // already be set in onCreate.
        suggestions = new ArrayList<>();
        adapter = new SuggestionAdapter(suggestions);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        // When online, the first fetch starts here. When offline, a no-connection image is shown
        // above the text and the list is hidden, and nothing loads until the user pulls to
        // refresh.
        if (CommonUtils.isNetworkAvailable(context)) {
            swipeRefresh.setRefreshing(true);
            onRefresh();
        } else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_no_connection_image, 0, 0);

            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        }

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.add_suggestion);

        // Adding is hidden for admins. The same check enables long press, so the
        // two actions are never both on.
        if(userSession.isAdmin())
            fab.setVisibility(View.GONE);

        // The listener is attached for every role, but admins cannot reach it because the button
        // is hidden.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is what onActivityResult checks before it refetches.
                startActivityForResult(new Intent(context, AddSuggestionActivity.class), 1);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Finishing an open mode here runs onDestroyActionMode, which unlocks the drawer before
        // the fragment goes away.
        if (actionMode != null)
            actionMode.finish();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.suggestion_title));
    }

    @Override
    public void onRefresh() {
        // When offline, this stops the spinner that the caller turned on and shows a toast, and no
        // request is made.
        if (!CommonUtils.isNetworkAvailable(context)) {
            swipeRefresh.setRefreshing(false);
            CommonUtils.showNoInternetToast(context);
            return;
        }

        // Any open selection is ended first, because the response clears and replaces the rows
        // that the contextual bar is counting.
        if (actionMode != null)
            actionMode.finish();
        ApiClient.getInstance().getService().fetchAllSuggestions(userSession.token).enqueue(suggestionCallback);
    }

    /**
     * The adapter is a non-static inner class, so it reads the fragment's context, userSession,
     * actionMode and actionModeCallback directly.
     */
    public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
        private List<SuggestionItem> suggestions;
        private boolean selectionMode = false;
        private int selectedColor;
        private int normalColor;

        /**
         * The list is kept by reference and is not copied, so changes the fragment makes to it
         * show up after a notify call.
         */
        SuggestionAdapter(List<SuggestionItem> suggestions) {
            this.suggestions = suggestions;

            selectedColor = SuggestionFragment.this.context.getResources().getColor(R.color.orange);
            normalColor = SuggestionFragment.this.context.getResources().getColor(R.color.white);
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        /**
         * Returns a new list of the rows whose selected flag is set, in display order; for
         * example, with rows 0 and 2 selected it holds those two.
         */
        List<SuggestionItem> getSelectedSuggestions() {
            List<SuggestionItem> selectedList = new ArrayList<>();
            for (SuggestionItem suggestion : suggestions) {
                if (suggestion.selected) selectedList.add(suggestion);
            }
            return selectedList;
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new SuggestionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row_suggestion_list, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder suggestionViewHolder, int pos) {
            SuggestionItem suggestion = suggestions.get(pos);
            suggestionViewHolder.nameView.setText(suggestion.subject);
            // The card colour shows the selection state: orange when the row is selected and white
            // otherwise.
            suggestionViewHolder.cardView.setCardBackgroundColor(suggestion.selected ? selectedColor : normalColor);
        }

        void clearSelection() {
            for (SuggestionItem suggestion : suggestions) {
                if (suggestion.selected) suggestion.selected = false;
            }
            notifyDataSetChanged();
            selectionMode = false;
        }

        public class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            TextView nameView;
            CardView cardView;

            public SuggestionViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.suggestionName);
                cardView = (CardView) itemView.findViewById(R.id.cvContainer);
                itemView.setOnClickListener(this);
                // Only admins get a long-press listener, so for other users a tap always opens the
                // details screen.
                if(userSession.isAdmin())
                    itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A view holder can have no position during layout changes, and in that case the
                // tap is ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                if (selectionMode) {
                    // In selection mode a tap toggles the row's selected flag. The invalidate call
                    // then reruns onPrepareActionMode to update the count and the delete item, and
                    // the notify call redraws the card colour.
                    suggestions.get(getAdapterPosition()).selected = !suggestions.get(getAdapterPosition()).selected;
                    actionMode.invalidate();
                    notifyItemChanged(getAdapterPosition());
                } else {
                    // The details screen receives the suggestion's id and subject as extras.
                    Intent intent = new Intent(context, SuggestionDetailsActivity.class);
                    intent.putExtra("suggestion_id", suggestions.get(getAdapterPosition()).suggestionId);
                    intent.putExtra("suggestion_name", suggestions.get(getAdapterPosition()).subject);
                    context.startActivity(intent);
                }
            }

            @Override
            public boolean onLongClick(View view) {
                if (!selectionMode) {
                    // The context is cast to SuperActivity, so the host activity must be one. The
                    // mode is started only once, while selectionMode is false.
                    actionMode = ((SuperActivity) SuggestionFragment.this.context).startSupportActionMode(actionModeCallback);
                    selectionMode = true;
                }
                // Returning false leaves the long press unconsumed, so Android also delivers
                // onClick on release, and because selectionMode is now true that click selects the
                // pressed row.
                return false;
            }
        }
    }
}
