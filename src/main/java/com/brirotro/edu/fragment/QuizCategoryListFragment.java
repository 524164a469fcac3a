/*
 * Shows the quiz categories for the current user and lets staff manage them. Admins and teachers
 * fetch from the server and bind the reply directly. Parents and students fetch for the user id
 * passed in the arguments, store the result in the local database, then display what is read back,
 * and fall back to that stored copy when offline. Tapping a category opens a sub-category dialog
 * that leads to the question list or the play screen. The static nested listeners each keep a
 * reference back up the chain (CategoryListener → QuizItemMenuListener → DeleteConfirmListener →
 * DeleteResponseCallback) to reach the fragment's session, progress dialog and list. onCreateView
 * must run before any load, because it builds the views, the database and loadCallback.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.QuizCategoryAdapter;
import com.brirotro.edu.adapter.QuizCategoryAdapter.QuizCategoryListener;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.ScoreItem;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the swipe refresh listener so the pull gesture on the list is routed to onRefresh.
 */
public class QuizCategoryListFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private TextView noRecordTextView;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * The list is replaced wholesale on each load and shared with the callbacks. Its size decides
	 * whether an error message may replace the list on screen.
	 */
	List<Quiz> quizCategories = new ArrayList<>();
	/**
	 * Created once in onCreateView and handed to every QuizCategoryAdapter built afterwards.
	 */
	private QuizCategoryAdapter.QuizCategoryListener adapterListener;
	QuizCategoryAdapter adapter;

	/**
	 * Holds the most recently built sub-category dialog so its row click handler can dismiss it.
	 */
	View dialogView;
	AlertDialog dialog;
	private Context context;

	/**
	 * Set only for parents and students, from the "userID" argument. It is sent to the listing
	 * endpoint and, after Integer.parseInt, used as the database key.
	 */
	private String userId;

	private EduDatabase database;

	/**
	 * One callback instance serves both fetch endpoints, so their replies are handled identically.
	 */
	private ApiCallback<ResponseBody> loadCallback;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 88 is the code used to launch QuizPlayActivity and 55 the code used to launch
		// AddQuizActivity for add or edit. Only RESULT_OK triggers a reload, so a cancelled screen
		// leaves the list untouched.
		if ((requestCode == 88 || requestCode == 55) && resultCode == Activity.RESULT_OK) {
			loadQuizzes();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached from the host activity here and later used for toasts, the database, formatting
		// and the SuperActivity cast in onResume.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quiz_category_list,
				container, false);

		// Parents and students must receive an arguments bundle containing "userID". Without that
		// key a toast is shown and no view is created.
		if (userSession.isParent() || userSession.isStudent()) {
			if (getArguments().containsKey("userID")) {
				userId = getArguments().getString("userID");
			} else {
				Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
				return null;
			}
		}

		// Creates the service before any getService() call below and in fetchFromServer.
		ApiClient.getInstance().createService();
		database = new EduDatabase(context);

		loadAd(view.findViewById(R.id.adView), 67);

		recyclerView = (RecyclerView) view.findViewById(R.id.rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.addItemDecoration(new DividerItemDecoration(
				recyclerView.getContext(),
				((LinearLayoutManager) recyclerView.getLayoutManager())
						.getOrientation()));

		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.purple);
		swipeRefreshLayout.setOnRefreshListener(this);

		noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);

		adapterListener = new CategoryListener(this);

		FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fabAdd);
		// The add button is shown only to staff whose logged-in user has quiz.canAdd equal to 1. A
		// null logged user hides it as well.
		if (userSession.isParent() || userSession.isStudent() || getLoggedUser() == null ||
				getLoggedUser().quiz.canAdd != 1) {
			fab.setVisibility(View.GONE);
		} else {
			CommonUtils.attachScrollListener(recyclerView, fab);
			fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =
                            new Intent(getActivity(), AddQuizActivity.class);
                    // Code 55 makes onActivityResult reload the list after a successful add.
                    startActivityForResult(intent, 55);
                }
            });
		}

		// Parses the body as JSON. A status other than "ok" (compared case-insensitively) shows
		// the server's "messages" text instead of the list. Otherwise the "data" array is
		// deserialized with Gson into Quiz objects and shown.
		loadCallback = new ApiCallback<ResponseBody>(progressDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call,
										 Response<ResponseBody> response) {
				try {
					// For a non-success HTTP reply Retrofit gives a null body, so this line throws
					// and control passes to the catch block.
					String responseString = response.body().string();

					JSONObject json = new JSONObject(responseString);
					if (!json.getString("status").equalsIgnoreCase("ok")) {
						noRecordTextView.setText(json.getString("messages"));
						noRecordTextView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);

						// The early return skips the shared cleanup at the end, so the progress
						// dialog and swipe spinner are cleared here too.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						swipeRefreshLayout.setRefreshing(false);
						return;
					}

					// Sent only when the status is "ok".
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground")
							.putExtra("dashboard_item", 29));

					quizCategories = new ArrayList<>();

					// Gson returns null when "data" is JSON null, which is why an empty list is
					// substituted below.
					quizCategories = new Gson().<List<Quiz>>fromJson(
							json.getString("data"),
							new TypeToken<List<Quiz>>() {}.getType());
					if (quizCategories == null) {
						quizCategories = new ArrayList<>();
					}

					if (quizCategories.isEmpty()) {
						noRecordTextView.setVisibility(View.VISIBLE);
						noRecordTextView.setText(R.string.no_record);
						recyclerView.setVisibility(View.GONE);
					} else {
						// Staff bind the server list directly. Parents and students save it under
						// their numeric id and re-read it, so online and offline both display the
						// stored copy.
						if (userSession.isAdmin() || userSession.isTeacher()) {
							adapter = new com.brirotro.edu.adapter.QuizCategoryAdapter(quizCategories, adapterListener, getLoggedUser());
							recyclerView.setAdapter(adapter);
							recyclerView.setVisibility(View.VISIBLE);
						} else {
							database.saveQuizCategories(Integer.parseInt(userId), quizCategories);
							loadFromDatabase();
						}

						noRecordTextView.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					Toast.makeText(context, R.string.toast_parsing_error,
							Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
					// The error text replaces the list only when nothing is held. A failure after
					// the reset above leaves the list empty, so the message shows. A failure
					// earlier, such as an unparsable body, keeps the categories already on screen.
					if (quizCategories.size() == 0) {
						noRecordTextView
								.setText(R.string.toast_parsing_error);
						noRecordTextView.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
					}
				}

				// Reached after both a successful parse and a caught exception.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);
				// When isRetrying() reports true, the rest is skipped, so the progress dialog and
				// spinner stay up for the next attempt.
				if (isRetrying()) {return;}

				if (progressDialog.isShowing())
					progressDialog.dismiss();
				swipeRefreshLayout.setRefreshing(false);

				// The server error message replaces the list only when no categories are held, so
				// a failed refresh keeps old data visible.
				if (quizCategories.size() == 0) {
					noRecordTextView.setText(context.getResources()
							.getString(R.string.server_error));
					noRecordTextView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
			}
		};

		loadQuizzes();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		(((SuperActivity) context))
				.setToolbarTitle(getString(R.string.fragment_quiz_title));
	}

	/**Fetch data from server*/
    final void fetchFromServer () {
        // A swipe already shows its own spinner, so the progress dialog is shown only for other
        // loads, such as the first load or a reload after a result.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressDialog.show();
        }

        // Staff call fetchQuiz with just the token. Everyone else calls fetchListing with the
        // token and userId.
        if (userSession.isAdmin() || userSession.isTeacher()) {
            ApiClient.getInstance().getService().fetchQuiz(userSession.token).enqueue(loadCallback);
        } else {
            ApiClient.getInstance().getService().fetchListing (userSession.token, userId).enqueue(loadCallback);
        }
    }

	/**
	 * Load available quiz categories.
	 */
	private void loadQuizzes() {
		// Offline, staff get only the no-connection image. Other roles read the stored categories.
		// The database read is synchronous, so the progress dialog is shown and dismissed around
		// it.
		if (CommonUtils.isNetworkAvailable(context)) {
			fetchFromServer();
		} else {
			if (userSession.isAdmin() || userSession.isTeacher()) {
				noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_no_connection_image, 0, 0);
				noRecordTextView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			} else {
				progressDialog.show();
				loadFromDatabase();
				progressDialog.dismiss();
			}
		}
	}

	private void loadFromDatabase() {
		// Callers reach this offline or right after saving a non-empty list, so the empty case is
		// shown with the no-connection image.
		quizCategories = database.getQuizCategories(Integer.parseInt(userId));

		if (quizCategories.isEmpty()) {
			noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
			noRecordTextView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			adapter = new QuizCategoryAdapter(quizCategories, adapterListener, getLoggedUser());
			recyclerView.setAdapter(adapter);
			recyclerView.setVisibility(View.VISIBLE);
			noRecordTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Show sub category list available under a quiz category.
	 *
	 * @param subCategories
	 *            sub category list for a quiz category.
	 */
	final void showSubCategoryDialog(List<ScoreItem> subCategories, final int categoryId, final String categoryTitle, final Quiz quizCategoryBean) {
		// An empty sub-category list produces a toast and no dialog.
		if (subCategories.isEmpty()) {
			Toast.makeText(context, "Oops!! No sub-category found for this Quiz!", Toast.LENGTH_SHORT).show();
			return;
		}

		// Inflated with a null parent because the view becomes the dialog's content rather than a
		// child of the fragment layout.
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
		dialog = new AlertDialog.Builder(context).setView(dialogView).create();

		((TextView) dialogView.findViewById(R.id.tv_dialog_title)).setText("Sub-categories");

		ListView listView = (ListView) dialogView.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// Staff open the question list with the whole Quiz serialized to JSON plus the
				// tapped index. Others open the play screen with category and sub-category ids and
				// titles, under code 88, so finishing with RESULT_OK reloads the categories and
				// their scores.
				if (userSession.isAdmin() || userSession.isTeacher()) {
					Intent intent = new Intent(getActivity(), QuizQuestionListStaffActivity.class);
					intent.putExtra("quizCategoryBean", new Gson().toJson(quizCategoryBean));
					intent.putExtra("selectedSubCategoryIndex", position);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), QuizPlayActivity.class);
					intent.putExtra("categoryTitle", categoryTitle);
					intent.putExtra("userID", userId);
					intent.putExtra("subCategoryTitle", subCategories.get(position).title);
					intent.putExtra("categoryID", categoryId);
					intent.putExtra("subCategoryID", subCategories.get(position).id);
					startActivityForResult(intent, 88);
				}
			}
		});

		// Every row reports id 0; the click handler works from the position instead.
		listView.setAdapter(new BaseAdapter() {
			LayoutInflater inflater = LayoutInflater.from(context);

			@Override
			public int getCount() {
				return subCategories.size();
			}

			@Override
			public Object getItem(int position) {
				return subCategories.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				ViewHolder item;
				// A new row creates its ViewHolder and stores it as the tag. A recycled row reuses
				// the holder, avoiding repeated findViewById calls.
				if (view == null) {
					view = inflater.inflate(R.layout.list_row_quiz_sub_category, parent, false);
					item = new ViewHolder(view);
					view.setTag(item);
				} else {
					item = (ViewHolder) view.getTag();
				}
				item.titleView.setText(subCategories.get(position).title);
				// Staff see no score. Others see it with two decimals in an English locale, so 7.5
				// becomes "Score: 7.50" with a dot separator on any device locale.
				if (userSession.isAdmin() || userSession.isTeacher()) {
					item.scoreView.setVisibility(View.GONE);
				} else {
					item.scoreView.setText("Score: " + String.format(Locale.ENGLISH, "%.2f", subCategories.get(position).score));
				}

				return view;
			}

			class ViewHolder {
				TextView titleView, scoreView;

				ViewHolder (View view) {
					titleView = (TextView) view.findViewById(R.id.tvTitle);
					scoreView = (TextView) view.findViewById(R.id.tvScore);
				}
			}
		});

		dialog.show();
	}

	@Override
	public void onRefresh() {
		// Mirrors loadQuizzes but without the progress dialog. Offline, no callback will stop the
		// spinner, so it is stopped here. Online, loadCallback stops it.
		if (CommonUtils.isNetworkAvailable(context)) {
			fetchFromServer();
		} else {
			if (userSession.isAdmin() || userSession.isTeacher()) {
				noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_no_connection_image, 0, 0);
				noRecordTextView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			} else {
				loadFromDatabase();
			}
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * A static class holding an explicit fragment reference. The listeners created from it reach
	 * the fragment through this field.
	 */
	static class CategoryListener implements QuizCategoryListener {
		final QuizCategoryListFragment fragment;

		CategoryListener (QuizCategoryListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onItemClick(Quiz categoryBean, int categoryPosition) {
			// The category's difficulty list serves as its sub-categories, and quizId as the
			// category id.
			fragment.showSubCategoryDialog(categoryBean.difficulty, categoryBean.quizId, categoryBean.title, categoryBean);
		}

		@Override
		public void onMoreClick(Quiz categoryBean, int position, View itemView) {
			// Parents and students get no popup menu.
			if (fragment.userSession.isParent() || fragment.userSession.isStudent()) {return;}
			PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), itemView);
			popupMenu.getMenuInflater().inflate(R.menu.popup_menu_quiz_more_option, popupMenu.getMenu());

			// The edit entry is hidden when the logged user's quiz.canEdit is 0. The other
			// inflated entries stay as they are.
			if (fragment.getLoggedUser().quiz.canEdit == 0) {
				popupMenu.getMenu().findItem(R.id.edit).setVisible(false);
			}

			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(
					new QuizItemMenuListener(this, categoryBean, position));
		}

		@Override
		public void onNotifyClick(Quiz categoryBean, int position, View itemView) {
			// Only "Yes" carries a listener. "No" just closes the dialog.
			new AlertDialog.Builder (fragment.getActivity())
					.setTitle("Notify Users?").setMessage("Are you sure you want to notify users about " +
						"this Quiz?").setPositiveButton("Yes", new NotifyConfirmListener(this, categoryBean))
					.setNegativeButton("No", null).show();
		}
	}

	static class QuizItemMenuListener implements PopupMenu.OnMenuItemClickListener {
		/**
		 * Captures the quiz and its adapter position at the moment the popup opens. The delete
		 * path later uses both.
		 */
		final CategoryListener categoryListener; final Quiz quiz; final int position;

		QuizItemMenuListener (CategoryListener categoryListener, Quiz categoryBean, int position) {
			this.categoryListener = categoryListener;
			this.quiz = categoryBean;
			this.position = position;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Edit reuses AddQuizActivity with the serialized quiz under code 55, so a successful
			// save reloads the list. Scores open without expecting a result. Delete asks for
			// confirmation first.
			switch (item.getItemId()) {
			case R.id.edit:
				Intent intent = new Intent(categoryListener.fragment.getActivity(), AddQuizActivity.class);
				intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
				categoryListener.fragment.startActivityForResult(intent, 55);
				break;
			case R.id.score:
				Intent scoreIntent = new Intent(categoryListener.fragment.getActivity(), QuizScoreListStaffActivity.class);
				scoreIntent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
				categoryListener.fragment.startActivity(scoreIntent);
				break;
			case R.id.delete:
				new AlertDialog.Builder (categoryListener.fragment.getActivity())
						.setTitle("Delete Quiz?").setMessage("Are you sure you want to " +
						"delete this Quiz?")
						.setPositiveButton("Yes",
                                new DeleteConfirmListener (this))
						.setNegativeButton("No", null).show();
				break;
			}
			return false;
		}
	}

	/**Delete a quiz*/
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		final QuizItemMenuListener menuListener;

		DeleteConfirmListener (QuizItemMenuListener menuListener) {
			this.menuListener = menuListener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The quiz id is sent as a string. Offline, only a no-internet toast is shown and
			// nothing is sent.
			if (CommonUtils.isNetworkAvailable(menuListener.categoryListener.fragment.getActivity())) {
				menuListener.categoryListener.fragment.progressDialog.show();
				ApiClient.getInstance().getService().deleteQuiz(menuListener.categoryListener.fragment.userSession
                        .token, String.valueOf(menuListener.quiz.quizId))
						.enqueue(new DeleteResponseCallback(this, menuListener.categoryListener.fragment.progressDialog));
			} else {
				CommonUtils.showNoInternetToast(menuListener.categoryListener.fragment.getActivity());
			}
		}
	}

	/**Send notification about a quiz to users*/
	static class NotifyConfirmListener implements DialogInterface.OnClickListener {
		final CategoryListener categoryListener;
		final Quiz quiz;

		NotifyConfirmListener (CategoryListener categoryListener, Quiz quiz) {
            this.categoryListener = categoryListener;
            this.quiz = quiz;
        }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (CommonUtils.isNetworkAvailable(categoryListener.fragment.getActivity())) {
				RequestBody body;
				// Builds the body {"quiz_id": id, "notify": 1} as UTF-8 JSON. JSONObject.put and
				// getBytes("UTF-8") both declare checked exceptions, hence the catch that shows a
				// generic toast and sends nothing.
				JSONObject json = new JSONObject();
				try {
					json.put("quiz_id", quiz.quizId);
					json.put("notify", 1);
					body = RequestBody.create (
							MediaType.parse("application/json"),
							json.toString().getBytes("UTF-8"));
				} catch (Exception e) {
					Toast.makeText(categoryListener.fragment.getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					return;
				}

				categoryListener.fragment.progressDialog.show();
				ApiClient.getInstance().getService().postNotification(categoryListener.fragment.userSession.token, body)
						.enqueue(new NotifyResponseCallback(this, categoryListener.fragment.progressDialog));
			} else {
				CommonUtils.showNoInternetToast(categoryListener.fragment.getActivity());
			}
		}
	}

	static class NotifyResponseCallback extends ApiCallback<ResponseBody> {
		final NotifyConfirmListener confirmListener;

		NotifyResponseCallback (NotifyConfirmListener confirmListener, ProgressDialog progressDialog) {
            super(progressDialog);
            this.confirmListener = confirmListener;
        }

		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
			try {
				// The dialog is dismissed before parsing, so a bad body still clears it. Parse
				// errors are only printed, and no toast appears.
				if (confirmListener.categoryListener.fragment.progressDialog.isShowing()) {
					confirmListener.categoryListener.fragment.progressDialog.dismiss();
				}

				JSONObject json = new JSONObject(response.body().string());
				Toast.makeText(confirmListener.categoryListener.fragment.getActivity(), json.getString("messages"), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t) {
			super.onFailure(call, t);
			if (isRetrying()) {return;}

			// As in the load callback, a pending retry leaves the progress dialog showing.
			if (confirmListener.categoryListener.fragment.progressDialog.isShowing()) {
				confirmListener.categoryListener.fragment.progressDialog.dismiss();
			}
		}
	}

	static class DeleteResponseCallback extends ApiCallback<ResponseBody> {
		final DeleteConfirmListener confirmListener;

		DeleteResponseCallback (DeleteConfirmListener confirmListener, ProgressDialog progressDialog) {
            super(progressDialog);
            this.confirmListener = confirmListener;
        }

		@Override
		public void onResponse (Call<ResponseBody> call, Response<ResponseBody> response) {
			try {
				// Dismissed first, so a body that fails to parse cannot leave the dialog stuck on
				// screen.
				if (confirmListener.menuListener.categoryListener.fragment.progressDialog.isShowing()) {
					confirmListener.menuListener.categoryListener.fragment.progressDialog.dismiss();
				}

				JSONObject json = new JSONObject (response.body().string());
				Toast.makeText(confirmListener.menuListener.categoryListener.fragment
						.getActivity(), json.getString("messages"), Toast.LENGTH_SHORT).show();
				// On "ok", the adapter is told the row at the stored position is gone and the Quiz
				// is dropped from the list. A full refetch follows to replace the list with the
				// server's copy.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					confirmListener.menuListener.categoryListener.fragment.adapter
							.notifyItemRemoved(confirmListener.menuListener.position);
					confirmListener.menuListener.categoryListener.fragment.quizCategories
							.remove(confirmListener.menuListener.quiz);
					// Re-enqueues loadCallback. The swipe is not refreshing here, so the progress
					// dialog is shown again until the reply arrives.
					confirmListener.menuListener.categoryListener.fragment.fetchFromServer();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t) {
			super.onFailure(call, t);
			if (isRetrying()) {return;}

			if (confirmListener.menuListener.categoryListener.fragment.progressDialog.isShowing()) {
				// Mirrors the notify failure path: once no retry is pending, the dialog is cleared
				// and no message is shown.
				confirmListener.menuListener.categoryListener.fragment.progressDialog.dismiss();
			}
		}
	}
}
