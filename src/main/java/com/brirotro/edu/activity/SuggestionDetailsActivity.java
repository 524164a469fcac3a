/*
 * Shows one suggestion with its reply thread and lets the user post a reply. onCreate builds the
 * list header, wires the send button and two API callbacks, then calls loadDetails, whose callback
 * parses the JSON response into the header views and the replies list and sets a new
 * SuggestionAdapter over that list. A reply goes out through sendReply, and its callback calls
 * loadDetails again on success, so the thread and the emptied input box are refreshed from the
 * server. Admins also see who posted the suggestion: class and roll details for a student, or the
 * children of a parent.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.beans.SuggestionReply;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionDetailsActivity extends BaseAppCompatActivity {

	private Context context;
	private ListView suggestionList;
	private FloatingActionButton sendButton;
	private EditText replyEditText;
	private SuggestionAdapter adapter;
	private View footerLayout;
	private SimpleDateFormat displayDateFormat, serverDateFormat;
	private TextView titleView, dateView, detailView, posterView,
			rollNumberView;

	/**
	 * suggestionId comes from the "suggestion_id" intent extra and is sent with both the details
	 * request and the reply request.
	 */
	private String formattedDate, suggestionId;
	private ImageView userPhoto;
	/**
	 * Filled only by detailsCallback, which clears it before each parse; SuggestionAdapter reads
	 * it directly, so the adapter shows whatever the latest load put here.
	 */
	private ArrayList<SuggestionReply> replies;
	/**
	 * One line per child of a parent poster, used both for the views in childrenLayout and for the
	 * long-click copy text.
	 */
	private List<String> posterNames = new ArrayList<>();
	/**
	 * Keeps the child TextViews from being added to childrenLayout more than once when the details
	 * are loaded again after a reply.
	 */
	private boolean childrenAdded = false;
	/**
	 * These two layouts and posterView are looked up only for admins and stay null otherwise, so
	 * every use of them sits behind a userData.isAdmin() check.
	 */
	private LinearLayout childrenLayout, studentDetailLayout;
	private ApiCallback<ResponseBody> detailsCallback, replyCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_suggestion_detail);
		context = this;
		ApiClient.getInstance().createService();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// If the extra is missing this is null, and the null is passed unchanged to both requests.
		suggestionId = getIntent().getStringExtra("suggestion_id");

		// Server times like "14:07:00" are parsed with serverDateFormat and shown through this
		// pattern as "02:07 PM …"; callers then upper-case the result.
		displayDateFormat = new SimpleDateFormat("hh:mm a dd MMM, yyyy",
				Locale.getDefault());
		serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());

		showBanner(findViewById(R.id.adView), 39);

		suggestionList = (ListView) findViewById(R.id.suggestionDetailList);
		sendButton = (FloatingActionButton) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (replyEditText.getText().toString().trim().length() == 0) {
					Toast.makeText(context, "Please enter some text!",
							Toast.LENGTH_SHORT).show();
				} else {
					hideKeyboard();
					if (replyEditText.getText().toString().trim()
							.equalsIgnoreCase("")) {
						CommonUtils
								.showMessage(
										context,
										context.getResources()
												.getString(
														R.string.error_suggestion_reply),
										Toast.LENGTH_SHORT);
					} else {
						sendReply();
					}
				}
			}
		});

		View headerLayout = View.inflate(context,
				R.layout.suggestion_detail_header, null);
		// Only admins get the poster rows made visible and their views looked up; for other users
		// the header shows just title, detail and date.
		if (userData.isAdmin()) {
			LinearLayout studentLayout = (LinearLayout) headerLayout
					.findViewById(R.id.posterLayout);
			studentLayout.setVisibility(View.VISIBLE);

			TextView poster = (TextView) headerLayout
					.findViewById(R.id.suggestionPosterLabel);
			poster.setVisibility(View.VISIBLE);

			childrenLayout = (LinearLayout) headerLayout
					.findViewById(R.id.childrenLayout);
			studentDetailLayout = (LinearLayout) headerLayout
					.findViewById(R.id.studentDetailLayout);
			posterView = (TextView) headerLayout
					.findViewById(R.id.suggestionPoster);
		}
		titleView = (TextView) headerLayout
				.findViewById(R.id.suggestion_title);
		detailView = (TextView) headerLayout
				.findViewById(R.id.suggestion_details);
		dateView = (TextView) headerLayout
				.findViewById(R.id.suggestion_creation_date);
		footerLayout = findViewById(R.id.footerLayout);
		replyEditText = (EditText) findViewById(R.id.reply_edittext);
		userPhoto = (ImageView) findViewById(R.id.reply_user_photo);
		loadUserPhoto();
		replyEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// The header is added before any adapter is set, so it scrolls as the first row of the
		// reply list.
		suggestionList.addHeaderView(headerLayout);
		// A long press copies a plain-text summary of the header to the clipboard: title, detail,
		// for admins the poster plus either the roll number line or each child line, and the date.
		headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				StringBuilder builder = new StringBuilder();

				builder.append("Title:\n");
				builder.append(titleView.getText().toString().trim());

				builder.append("\nDetail:\n");
				builder.append(detailView.getText().toString().trim());

				if (userData.isAdmin()) {
					builder.append("\nPosted by:\n");
					builder.append(posterView.getText().toString().trim());

					if (posterNames.size() == 0) {
						// The roll number view only exists once a student's suggestion has loaded
						if (rollNumberView != null) {
							builder.append("\n");
							builder.append(rollNumberView.getText().toString().trim());
						}
					} else {
						for (String name : posterNames) {
							builder.append("\n");
							builder.append(name);
						}
					}
				}

				builder.append("\nDate & Time: ");
				builder.append(dateView.getText().toString().trim());

				CommonUtils.copyToClipboard(context, builder.toString());

				return true;
			}
		});

		// Handles the details response: the status must be "ok", then replies come from
		// data.response and the header from the first item of data.suggestion. Any exception while
		// parsing hides the reply footer and shows a parsing error.
		detailsCallback = new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();

					JSONObject object = new JSONObject(response.body().string());

					// Cleared before the status check, so a non-"ok" reply still leaves the old
					// replies list empty.
					replies.clear();
					replyEditText.setText("");

					if (object.getString("status")
							.equalsIgnoreCase("ok")) {
						JSONObject mainData = object
								.getJSONObject("data");
						JSONObject jsonObject;

						JSONArray responseArray = mainData
								.getJSONArray("response");
						for (int i = 0; i < responseArray.length(); i++) {
							jsonObject = responseArray.getJSONObject(i);

							// Reply text has each backslash-quote turned into a quote and each
							// backslash-n into a newline, and backslash-r sequences dropped.
							formattedDate = displayDateFormat.format(
									serverDateFormat.parse(jsonObject
											.getString("created_date"))).toUpperCase();
							replies.add(new SuggestionReply(jsonObject
									.getString("user_name"),
									formattedDate, jsonObject.getString(
											"response_text")
											.replace("\\'", "'")
											.replace("\\n", "\n")
											.replace("\\r", ""),
									jsonObject
											.getString("image_username")));
						}

						jsonObject = mainData.getJSONArray("suggestion")
								.getJSONObject(0);

						// replaceAll takes a regex here, and "\\\\" matches one backslash, so
						// every backslash is removed from the subject.
						titleView.setText(jsonObject
								.getString("subject")
								.replaceAll("\\\\", ""));

						String description = jsonObject
								.getString("description")
								.replace("\\'", "'").replace("\\n", "\n")
								.replace("\\r", "");
						detailView.setText(description);
						dateView.setText(displayDateFormat.format(
								serverDateFormat.parse(jsonObject
										.getString("created_date")))
								.toUpperCase());

						if (userData.isAdmin()) {
							String fullName = jsonObject
									.getString("first_name")
									+ " "
									+ jsonObject
											.getString("last_name");

							// Any user_type other than "student" is labelled "[Parent]".
							if (jsonObject.getString("user_type")
									.equalsIgnoreCase("student")) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("classes");
								String classString = "";

								List<StandardDivision> standardDivisions = CommonUtils
										.parseSchoolItems(jsonArray.toString());
								// Each class becomes "[standard-division] ", so standard 5,
								// division A gives "[5-A] ".
								for (StandardDivision standardDivision : standardDivisions) {
									classString += "["
											+ standardDivision.standard + "-"
											+ standardDivision.division + "] ";
								}
								posterView.setText(fullName
										+ " [Student]"
										+ classString);

								studentDetailLayout
										.setVisibility(View.VISIBLE);
								// Assigned only on this student path, which is why the long-click
								// handler checks rollNumberView for null.
								rollNumberView = (TextView) headerLayout
										.findViewById(R.id.roll_number);
								rollNumberView.setText(getPrefString("roll_no")
										+ " - "
										+ jsonObject.getString("rollNumber"));
							} else {
								posterView.setText(fullName + " [Parent]");

								// A parent without a "student" key keeps childrenLayout hidden and
								// adds nothing to posterNames.
								if (jsonObject.has("student")) {
									childrenLayout.setVisibility(View.VISIBLE);

									JSONArray childrenArray = jsonObject
											.getJSONArray("student");
									JSONObject child;
									String classString;

									posterNames.clear();

									for (int i = 0; i < childrenArray.length(); i++) {
										child = childrenArray
												.getJSONObject(i);
										classString = "";

										for (StandardDivision standardDivision : CommonUtils
												.parseSchoolItems(child
														.getJSONArray(
																"classes")
														.toString())) {
											classString += "["
													+ standardDivision.standard
													+ "-"
													+ standardDivision.division
													+ "] ";
										}

										posterNames
												.add(child
														.getString("first_name")
														+ " "
														+ child
																.getString("last_name")
														+ " ["
														+ child
																.getString("rollNumber")
														+ "] " + classString);
									}

									if (!childrenAdded) {
										childrenAdded = true;
										LinearLayout.LayoutParams params;
										TextView textView;

										for (int i = 0; i < posterNames.size(); i++) {
											params = new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.WRAP_CONTENT,
													LinearLayout.LayoutParams.WRAP_CONTENT);
											params.gravity = Gravity.BOTTOM;

											textView = new TextView(context);
											textView.setLayoutParams(params);
											textView.setTextColor(ContextCompat
													.getColor(context,
															R.color.listview_cell_text_color));
											// getDimension returns pixels; dividing by density and
											// truncating gives the size passed to setTextSize,
											// e.g. 21 px at density 1.5 gives 14.
											textView.setTextSize((int) (getResources()
													.getDimension(R.dimen.sp_row_sub_title_mini)
													/ getResources().getDisplayMetrics().density));
											textView.setText(posterNames.get(i));
											childrenLayout.addView(textView);
										}
									}
								}
							}
						}

						// The footer with the reply box is shown only after a successful load;
						// failures and parse errors hide it.
						footerLayout.setVisibility(View.VISIBLE);
						// A new adapter is set on every successful load instead of notifying the
						// old one, so the list is rebuilt from replies.
						adapter = new SuggestionAdapter();
						suggestionList.setAdapter(adapter);
					} else {
						if (adapter != null)
							adapter.notifyDataSetChanged();
						footerLayout.setVisibility(View.GONE);
						CommonUtils.showMessage(context, context
								.getResources().getString(
										R.string.error_suggestion_details),
								Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();

					Toast.makeText(context, R.string.toast_parsing_error,
							Toast.LENGTH_SHORT).show();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					footerLayout.setVisibility(View.GONE);

					e.printStackTrace();
				}
			}

			// The base class handles the failure first; when isRetrying reports true, this
			// callback leaves the dialog and the error message to the retry.
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);

				if (isRetrying())
					return;

				footerLayout.setVisibility(View.GONE);
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showMessage(context,
						context.getResources().getString(R.string.server_error),
						Toast.LENGTH_LONG);
			}
		};

		// On an "ok" status it reports success and reloads the details, and that reload empties
		// replyEditText; otherwise it shows an upload error and keeps the typed text.
		replyCallback = new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (loadingDialog.isShowing())
					loadingDialog.dismiss();

				try {
					JSONObject object = new JSONObject(response.body().string());

					if (object.getString("status")
							.equalsIgnoreCase("ok")) {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.successfull_suggestion_reply),
								Toast.LENGTH_SHORT).show();

						loadDetails();
					} else {
						CommonUtils.showMessage(
								context,
								context.getResources()
										.getString(
												(R.string.error_upload_suggestion_reply)),
								Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					Toast.makeText(context, R.string.toast_parsing_error,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);

				if (isRetrying())
					return;

				if (loadingDialog.isShowing())
					loadingDialog.dismiss();
				CommonUtils.showMessage(context,
						context.getResources().getString(R.string.server_error),
						Toast.LENGTH_LONG);
			}
		};

		// Must be created before loadDetails runs, because detailsCallback clears and fills this
		// list.
		replies = new ArrayList<>();

		// Without a network nothing is requested, and the footer stays in its layout state with
		// the list showing only the header.
		if (CommonUtils.isNetworkAvailable(context)) {
			loadDetails();
		} else {
			CommonUtils.showNoInternetToast(context);
		}

		setToolbarTitle(getString(R.string.suggestion_details_title));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public void onBackPressed() {
		// When opened with the "startMainActivity" extra, back goes to SuperActivity with the
		// menu_name and showDashboard extras instead of simply closing.
		if (getIntent().hasExtra("startMainActivity")) {
			Intent intent = new Intent(context, SuperActivity.class);
			intent.putExtra("menu_name", 17);
			intent.putExtra("showDashboard", true);
			startActivity(intent);
			finish();
		} else finish();
	}

	@Override
	public void onDestroy() {
		// Dismissing the dialog before super.onDestroy keeps it from staying attached to a window
		// that is being destroyed.
		CommonUtils.dismissDialog(loadingDialog);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			hideKeyboard();
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Send reply to the suggestion
	 */
	private void sendReply() {
		try {
			// The reply is sent as a JSON body with suggestion_id and the trimmed text, encoded as
			// UTF-8.
			JSONObject object = new JSONObject();
			object.put("suggestion_id", suggestionId);
			object.put("response_text", replyEditText.getText()
					.toString().trim());

			RequestBody body = RequestBody.create(
					MediaType.parse("application/json"), object.toString().getBytes(("UTF-8")));
			// The dialog is shown only once the body is built, so an exception while building it
			// skips the request and leaves no dialog open.
			loadingDialog.show();
			ApiClient.getInstance().getService().sendReply(userData.token, body).enqueue(replyCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDetails() {
		// loadingDialog is dismissed by detailsCallback on both success and failure.
		loadingDialog.show();
		ApiClient.getInstance().getService().fetchSuggestion(userData.token, suggestionId).enqueue(detailsCallback);
	}

	private void loadUserPhoto() {
		RequestCreator creator = Picasso
				.with(context).load(
						CommonUtils.getProfileImageUrl(userData.displayName));
		creator.placeholder(R.drawable.ic_default_user_photo);
		creator.error(R.drawable.ic_default_user_photo);
		creator.transform(new CircleTransform());
		creator.into(userPhoto);
	}

	/**
	 * Reads the activity's replies list live; getItemId is the row position, since replies carry
	 * no id of their own.
	 */
	private class SuggestionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;

			// A new row is inflated only when there is none to reuse; its child views are kept in
			// a ViewHolder stored as the tag.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.list_row_suggestion_details, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.photo = (ImageView) view.findViewById(R.id.user_photo);
				viewHolder.username = (TextView) view.findViewById(R.id.replay_username);
				viewHolder.date = (TextView) view
						.findViewById(R.id.suggestion_replay_date);
				viewHolder.detail = (TextView) view
						.findViewById(R.id.suggestion_replay_detail);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Resetting to the default photo first keeps a reused row from showing the previous
			// reply's image while the new one loads.
			viewHolder.photo.setImageResource(R.drawable.ic_default_user_photo);
			viewHolder.username.setText(replies.get(position).getUserName());
			viewHolder.date.setText(replies.get(position).getDate());
			viewHolder.detail.setText(replies.get(position).getResponseText());

			RequestCreator creator = Picasso
					.with(context).load(
							CommonUtils.getProfileImageUrl(replies.get(position).getImageUsername()));
			creator.placeholder(R.drawable.ic_default_user_photo);
			creator.error(R.drawable.ic_default_user_photo);
			creator.transform(new CircleTransform());
			creator.into(viewHolder.photo);

			return view;
		}

		private class ViewHolder {
			ImageView photo;
			TextView username, date, detail;
		}

	}

}
