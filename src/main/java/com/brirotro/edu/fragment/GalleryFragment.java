/*
 * Lists top-level gallery albums in a two-column grid, lets teachers or admins with add rights
 * create albums, and opens a tapped album in GalleryInnerActivity. When the fragment arguments
 * carry both "intentAction" and "intentType" it runs in a share mode: the first album tap forwards
 * that action, type and the shared media extras or YouTube link, then clears the arguments so
 * later taps open albums plainly. loadAlbums refills the albums list the adapter holds, and runs
 * on view creation, on swipe refresh and after GalleryInnerActivity returns RESULT_OK for request
 * 178. createAlbum appends the new album locally and opens it unless share mode is still active.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.GalleryInnerActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.GalleryAdapter;
import com.brirotro.edu.beans.GalleryCategory;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

		public class GalleryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * albums is the list instance the adapter was built with, so it is cleared and refilled in
	 * place rather than replaced; fetchedAlbums holds the last list parsed from the server.
	 */
	private ArrayList<GalleryCategory>	albums, fetchedAlbums;
	private GalleryAdapter				adapter;
	private RecyclerView				recyclerView;
	private TextView					noRecordText;
	private SwipeRefreshLayout			swipeRefresh;
	private Context						context;
	/**
	 * Share-mode data read in onCreate; set to null after the first album tap, which ends share
	 * mode for later taps and for createAlbum.
	 */
	private Bundle						arguments;
	/**
	 * Assigned near the end of onCreateView, after the adapter listener that hides it is created;
	 * that listener only runs on a tap, by which time the field is set.
	 */
	private View						albumSelectionInstruction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured once here and reused by the click listeners, the callbacks and onResume.
		arguments = getArguments();
		context = getActivity();
		ApiClient.getInstance().createService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery, container, false);
		loadAd(view.findViewById(R.id.adView), 40);

		noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_add_album);
		// A fresh list on each view creation, passed to the adapter built below.
		albums = new ArrayList<>();
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(R.color.purple);
		swipeRefresh.setOnRefreshListener(this);

		recyclerView = (RecyclerView) view.findViewById(R.id.rv);

		// Two columns; the same manager is read in the scroll listener to decide whether
		// pull-to-refresh is allowed.
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Pull-to-refresh only while the first item is fully visible
				boolean isCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
				swipeRefresh.setEnabled(isCompletelyVisible);
			}
		});
		adapter = new GalleryAdapter(context, albums, new GalleryAdapter.OnGalleryItemClickListener() {
			@Override
			public void onItemClick(GalleryCategory category, int position) {
				// Offline, a tap shows a toast and opens nothing, leaving share mode and arguments
				// unchanged for another try.
				if (!CommonUtils.isNetworkAvailable(context)) {
					CommonUtils.showNoInternetToast(context);
					return;
				}
				Intent intent = new Intent(context, GalleryInnerActivity.class);
				intent.putExtra("category_id", category.catId);
				intent.putExtra("category_name", category.catName);
				// Share mode needs both "intentAction" and "intentType" non-empty; with either
				// missing the tap opens the album plainly.
				if (arguments != null && !TextUtils.isEmpty(arguments.getString("intentAction")) && !TextUtils.isEmpty(arguments.getString("intentType"))) {
					intent.setAction(arguments.getString("intentAction"));
					intent.setType(arguments.getString("intentType"));
					// Without a YouTube link the shared media go on as Parcelable extras;
					// otherwise the link is forwarded.
					if (TextUtils.isEmpty(arguments.getString("YouTubeLink"))) {
						intent.putExtra("ParcelableExtra", (Parcelable) arguments.getParcelable("ParcelableExtra"));
						intent.putExtra("ParcelableArrayListExtra", arguments.getParcelableArrayList("ParcelableArrayListExtra"));
						
					}
					else {
						intent.putExtra("YouTubeLink", arguments.getString("YouTubeLink"));
					}
					// Clearing arguments ends share mode: the next tap opens an album without
					// forwarding anything, and createAlbum will open a newly created album again.
					arguments = null;
					albumSelectionInstruction.setVisibility(View.GONE);
				}
				// Request code 178 is the one onActivityResult checks before reloading the album
				// list.
				startActivityForResult(intent, 178);
			}
		});
		recyclerView.setAdapter(adapter);

		// The add button shows only for a teacher or admin whose logged user has gallery.canAdd
		// equal to 1; anyone else gets no button and no create dialog.
		boolean canAddNewAlbum = (userSession.isTeacher() || userSession.isAdmin()) && getLoggedUser() != null && getLoggedUser().gallery.canAdd == 1;
		if (!canAddNewAlbum)
			fab.setVisibility(View.GONE);
		else {
			CommonUtils.attachScrollListener(recyclerView, fab);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_add_gallery_album, null);
					final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
					AppCompatButton add = (AppCompatButton) dialogView.findViewById(R.id.bt_add);
					AppCompatButton cancel = (AppCompatButton) dialogView.findViewById(R.id.bt_cancel);

					add.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String albumName = ((EditText) dialogView.findViewById(R.id.et_album_name)).getText().toString().trim();
							// The name is trimmed first, so a name of only spaces counts as empty
							// and the dialog stays open.
							if (albumName.length() == 0)
								Toast.makeText(getActivity(), "Album name can't be empty!", Toast.LENGTH_SHORT).show();
							else {
								if (!CommonUtils.isNetworkAvailable(context)) CommonUtils.showNoInternetToast(context);
								else {
									// The dialog closes only once the name is non-empty and the
									// device is online; otherwise it stays up so the user can
									// correct the name or retry.
									if (alertDialog != null) alertDialog.dismiss();
									createAlbum(albumName);
								}
							}

						}
					});
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (alertDialog != null) alertDialog.dismiss();
						}
					});
					// On every dismissal, whether from add, cancel or a touch outside, the soft
					// keyboard is asked to stay hidden; the catch covers a fragment no longer
					// attached, where getActivity() is null.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							try {
								getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					alertDialog.show();
				}
			});
		}

		albumSelectionInstruction = view.findViewById(R.id.tvAlbumSelectionInstruction);
		// Same share-mode test as the album tap listener, so the instruction is shown exactly when
		// a tap would forward shared data.
		if (arguments != null && !TextUtils.isEmpty(arguments.getString("intentAction")) && !TextUtils.isEmpty(arguments.getString("intentType"))) {
			albumSelectionInstruction.setVisibility(View.VISIBLE);
			ViewUtils.highlight(albumSelectionInstruction);
		}
		
		if (CommonUtils.isNetworkAvailable(context))
			loadAlbums();
		else {
			// Offline, no request is made; albums is still empty, so updateEmptyState shows the
			// no-record text with the no-connection image above it.
			noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
			updateEmptyState();
		}
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results from GalleryInnerActivity leave the list as it is.
		if (resultCode != Activity.RESULT_OK) return;
		if (requestCode == 178) {
			if (CommonUtils.isNetworkAvailable(context)) loadAlbums();
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses the shared progress dialog before the fragment is destroyed, since a callback
		// may still be holding it open.
		CommonUtils.dismissDialog(progressDialog);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		((SuperActivity) context).setToolbarTitle(getString(R.string.gallery_title));
	}

	@Override
	public void onRefresh() {
		if (CommonUtils.isNetworkAvailable(context))
			loadAlbums();
		else {
			// No load runs offline, so the refresh spinner is stopped here instead of in a
			// callback.
			swipeRefresh.setRefreshing(false);
			CommonUtils.showNoInternetToast(context);
		}
	}

	/**
	 * With no albums the message replaces the grid; with albums already shown the grid stays and
	 * the message appears as a toast. The early return covers callbacks that arrive after the
	 * fragment is detached.
	 */
	private void showMessage(String message) {
		if (getActivity() == null) return;
		if (albums.isEmpty()) {
			noRecordText.setText(message);
			recyclerView.setVisibility(View.GONE);
			noRecordText.setVisibility(View.VISIBLE);
		}
		else {
			recyclerView.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadAlbums() {
		// During a swipe refresh the layout shows its own spinner, so the dialog is shown only for
		// the other load paths.
		if (!swipeRefresh.isRefreshing()) progressDialog.show();
		ApiCallback<ResponseBody> callback = new ApiCallback<ResponseBody>(progressDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (progressDialog.isShowing()) progressDialog.dismiss();
				swipeRefresh.setRefreshing(false);
				try {
					String responseBody = response.body().string();
					JSONObject root = new JSONObject(responseBody);
					// Cleared before the status check, so a non-"ok" reply leaves albums empty and
					// showMessage puts the server's message in place of the grid.
					albums.clear();
					if (root.getString("status").equalsIgnoreCase("ok")) {
						// Sent only on an "ok" status, with dashboard item 19 as the extra.
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 19));
						fetchedAlbums = new Gson().fromJson(root.getString("data"), new TypeToken<List<GalleryCategory>>() {
						}.getType());
						albums.addAll(fetchedAlbums);
						updateEmptyState();
					}
					else showMessage(root.getString("messages"));
					// Runs for both branches so the adapter reflects the cleared or refilled list.
					adapter.notifyDataSetChanged();
				}
				catch (Exception e) {
					// The list may already have been cleared when parsing fails, so the adapter is
					// notified here too to stay in step with it.
					adapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable throwable) {
				super.onFailure(call, throwable);
				if (isRetrying()) return;
				if (progressDialog.isShowing()) progressDialog.dismiss();
				swipeRefresh.setRefreshing(false);
				// albums is not cleared on this path, so previously loaded albums stay on screen
				// and the error appears as a toast; with none loaded it replaces the grid.
				showMessage(context.getResources().getString(R.string.server_error));
			}
		};
		// The parent id 0 asks for the top-level albums.
		ApiClient.getInstance().getService().fetchCategories(userSession.token, 0).enqueue(callback);
	}

	private void updateEmptyState() {
		if (albums.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			noRecordText.setVisibility(View.VISIBLE);
		}
		else {
			recyclerView.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends a JSON body with the single key "cat_name", for example {"cat_name":"Sports Day"} for
	 * the name "Sports Day", encoded as UTF-8 bytes.
	 */
	void createAlbum(final String albumName) {
		progressDialog.show();
		JSONObject object = new JSONObject();
		try {
			object.put("cat_name", albumName);
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
			ApiCallback<ResponseBody> callback = new ApiCallback<ResponseBody>(progressDialog) {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try {
						if (progressDialog.isShowing()) progressDialog.dismiss();
						String responseBody = response.body().string();
						JSONObject object = new JSONObject(responseBody);
						if (!object.getString("status").equalsIgnoreCase("ok")) {
							Toast.makeText(getActivity(), object.getString("messages"), Toast.LENGTH_SHORT).show();
							return;
						}
						// The new album is added from the returned "inserted_id" and the entered
						// name without reloading the list; updateEmptyState swaps out the
						// no-record text if this is the first album.
						String categoryId = object.getString("inserted_id");
						
						albums.add(new GalleryCategory(categoryId, albumName, null));
						adapter.notifyDataSetChanged();
						updateEmptyState();
						// In share mode the new album is only added to the grid, so the user picks
						// it with a tap and the shared media are forwarded through the normal tap
						// path.
						if (arguments != null && !TextUtils.isEmpty(arguments.getString("intentAction")) && !TextUtils.isEmpty(arguments.getString("intentType")))
							return;
						Intent intent = new Intent(context, GalleryInnerActivity.class);
						intent.putExtra("category_id", categoryId);
						intent.putExtra("category_name", albumName);
						// Uses the same request code as an album tap, so a RESULT_OK from the new
						// album also reloads the list.
						startActivityForResult(intent, 178);
					}
					catch (Exception e) {
						Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable throwable) {
					super.onFailure(call, throwable);
					if (isRetrying()) return;
					if (progressDialog.isShowing()) progressDialog.dismiss();
					Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
				}
			};

			ApiClient.getInstance().getService().createCategory(userSession.token, body).enqueue(callback);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
