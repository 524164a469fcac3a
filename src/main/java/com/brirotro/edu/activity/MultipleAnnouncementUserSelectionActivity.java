/*
 * Lets the user pick announcement recipients (students, their parents or staff) from server search
 * results, starting from and returning a JSON list of earlier picks under "selected_list". On
 * launch it fetches standards. Choosing a standard fetches its divisions and runs a search, and
 * typing in the search box runs a search after a one-second pause. The action-bar list switches
 * between student and faculty mode. Each search response replaces the shared users list and
 * installs a new UserAdapter, whose icon taps change a row's selected code and call
 * updateSelection, which keeps selectedUsers, selectedCount and the menu counter in step. The done
 * action sends selectedUsers back as the activity result.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.beans.SelectableStudent;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleAnnouncementUserSelectionActivity extends BaseAppCompatActivity implements ActionBar.OnNavigationListener
{
	private InputMethodManager inputMethodManager;

	private Context context;
	private View standardContainer;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private EditText searchEditText;
	private CustomSpinner standardSpinner;
	private CustomSpinner divisionSpinner;
	private TextView noRecordText;
	private RecyclerView recyclerView;
	private UserAdapter userAdapter;
	private ProgressBar progressBar;
	private LinearLayoutManager layoutManager;

	/**
	 * True while the action-bar list is on its second entry. It makes runSearch use staff search
	 * instead of student search, and UserViewHolder reads it when a row is built to choose which
	 * icons and texts to show.
	 */
	private boolean facultyMode = false;
	/**
	 * Recipients chosen so far across every search. They are decoded from the launching intent and
	 * sent back on done. Rows in users take their selected state from here when bound, matched by
	 * studentId.
	 */
	private ArrayList<SelectableStudent> selectedUsers;
	/**
	 * Rows of the latest search response. studentCallback and staffCallback clear and refill it,
	 * and every UserAdapter is handed this same list object.
	 */
	private ArrayList<SelectableStudent> users = new ArrayList<>();
	/**
	 * Spinner items. In every path below, index 0 holds the "standard" or "division" preference
	 * text as a placeholder, so a selection equal to it means no filter is chosen.
	 */
	private ArrayList<String> standards = new ArrayList<>();
	private ArrayList<String> divisions = new ArrayList<>();
	/**
	 * Trimmed search text, updated on every edit. The delayed search reads the field when it
	 * fires, so it uses the newest text.
	 */
	private String searchQuery = "";
	/**
	 * Current spinner texts. runSearch turns a placeholder value into an empty filter before
	 * sending.
	 */
	private String selectedStandard = "";
	private String selectedDivision = "";
	private SpinnerListAdapter standardAdapter;
	private SpinnerListAdapter divisionAdapter;
	/**
	 * Code matched in onActivityResult; results carrying any other request code are ignored.
	 */
	private int requestCode = 17;
	private ApiCallback<ResponseBody> standardCallback;
	private ApiCallback<ResponseBody> divisionCallback;
	private ApiCallback<ResponseBody> studentCallback;
	private ApiCallback<ResponseBody> staffCallback;
	/**
	 * Recipient count shown in the menu counter. A student-plus-parent entry (state 3) counts
	 * twice, so this can be larger than selectedUsers.size().
	 */
	private int selectedCount = 0;

	/**
	 * Shortest search text runSearch will send. Shorter non-empty text shows a toast and nothing
	 * is sent.
	 */
	private int minSearchLength = 3;

	/**
	 * Set by any icon tap through updateSelection. Once true, back asks for confirmation before
	 * leaving without returning the selection.
	 */
	private boolean hasChanges = false;

	@Override
	protected void onActivityResult	(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen only when a result for requestCode comes back OK with a true
		// cameFromList extra. A cancelled result or a missing intent is ignored.
		if (resultCode != RESULT_OK) return;
		if (data == null) return;

		if (requestCode == this.requestCode)
		{
			if (data.getBooleanExtra("cameFromList", false))
			{
				finish();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// With no change since launch, back leaves at once. Otherwise confirmExit asks first,
		// because leaving this way sets no result and the picks made here are dropped.
		if (hasChanges)
		{
			confirmExit();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_student_parent_faculty_multiple_selection);

		context = this;
		// Runs before any of the getService() requests below are queued.
		ApiClient.getInstance().createService();

		context.getSharedPreferences("LoginPref", MODE_PRIVATE);
		inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);

		// The launching intent must carry extras with a JSON array under selected_list.
		// countSelectedUsers walks the decoded list straight away, and the done action writes it
		// back under the same key.
		Bundle bundle = getIntent().getExtras();
		Type type = new TypeToken<List<SelectableStudent>>() {}.getType();
		selectedUsers = new Gson().fromJson(bundle.getString("selected_list"), type);

		countSelectedUsers();

		showBanner(findViewById(R.id.adView), 13);

		//----------- Initializing views --------------//

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		searchEditText = (EditText) findViewById(R.id.search_edittext);

		standardContainer = findViewById(R.id.container_std_div);
		standardSpinner = (CustomSpinner) findViewById(R.id.standard_select_spinner);
		divisionSpinner = (CustomSpinner) findViewById(R.id.division_select_spinner);

		noRecordText = (TextView) findViewById(R.id.noRecordTextView);
		progressBar = (ProgressBar) findViewById(R.id.loading);

		recyclerView = (RecyclerView) findViewById(R.id.rv_multiple_list);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
		// The adapter starts on the empty users list. Later responses install a fresh UserAdapter
		// instead of notifying this one.
		userAdapter = new UserAdapter(users);
		recyclerView.setAdapter(userAdapter);

		//----------- Initializing and adding listener to ActionBar --------------//

		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			// The action-bar list offers the two modes from this array. onNavigationItemSelected
			// treats position 0 as student search and position 1 as faculty search.
			ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource(context, R.array.multiple_announcement_selection_navigation, android.R.layout.simple_dropdown_item_1line);
			mSpinnerAdapter.setDropDownViewResource(R.layout.row_multiple_user_selection_dropdown_item);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		//----------- Initializing spinners --------------//

		standards.add(getPrefString("standard"));
		divisions.add(getPrefString("division"));
		standardAdapter = new SpinnerListAdapter(context, standards);
		divisionAdapter = new SpinnerListAdapter(context, divisions);
		standardSpinner.setAdapter(standardAdapter);
		divisionSpinner.setAdapter(divisionAdapter);

		//----------- Set listeners to the Spinners --------------//

		standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				selectedStandard = standardSpinner.getSelectedItem().toString();

				// Picking a real standard asks for that standard's divisions and searches it at
				// once, together with whatever selectedDivision still holds, which may be a
				// division picked under the previous standard. Picking the placeholder only
				// records it, and nothing is sent without a network.
				if (CommonUtils.isNetworkAvailable(context))
				{
					if (!selectedStandard.equalsIgnoreCase(getPrefString("standard")))
					{
						ApiClient.getInstance().getService().fetchAttendanceDivision(userData.token, selectedStandard).enqueue(divisionCallback);
						runSearch(selectedStandard, selectedDivision, "");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				selectedDivision = divisionSpinner.getSelectedItem().toString();

				// A placeholder division sends nothing from here. A real one is searched together
				// with the current standard.
				if (!selectedDivision.equalsIgnoreCase(getPrefString("division")))
				{
					if (CommonUtils.isNetworkAvailable(context))
					{
						runSearch(selectedStandard, selectedDivision, "");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		//----------- Initialize Callbacks --------------//

		standardCallback = new ApiCallback<ResponseBody>(loadingDialog)
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				try
				{
					// The body is a JSON array of standard names. The list is rebuilt in place
					// with the placeholder first, and the spinner is handed the same adapter again
					// so it redraws with the new items.
					JSONArray jsonArray = new JSONArray(response.body().string());

					// An empty array leaves only the placeholder and disables the spinner, so no
					// standard can be picked. A later non-empty response enables it again.
					if (jsonArray.toString().equalsIgnoreCase("[]"))
					{
						standards.clear();
						CommonUtils.showMessage(context, getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
						noRecordText.setText(getPrefString("standard") + "s not available");
						standards.add(getPrefString("standard"));
						standardSpinner.setAdapter(standardAdapter);
						standardSpinner.setEnabled(false);
					}
					else
					{
						standardSpinner.setEnabled(true);
						standards.clear();
						standards.add(getPrefString("standard"));
						for (int i = 0; i < jsonArray.length(); i++)
						{
							standards.add(jsonArray.get(i).toString());
						}
						standardSpinner.setAdapter(standardAdapter);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				super.onFailure(call, t);

				// While isRetrying() is true the error text is held back; it is only shown once
				// the call has finally failed.
				if (isRetrying()) return;

				noRecordText.setText(context.getResources().getString(R.string.server_error));
			}
		};

		divisionCallback = new ApiCallback<ResponseBody>(loadingDialog)
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				try
				{
					// Same rebuild as for standards. For example, ["A","B"] gives the items
					// placeholder, A, B.
					JSONArray jsonArray = new JSONArray(response.body().string());

					// When this standard has no divisions, the spinner keeps only its placeholder
					// and stays disabled until a later response brings divisions.
					if (jsonArray.toString().equalsIgnoreCase("[]"))
					{
						divisions.clear();
						CommonUtils.showMessage(context, getPrefString("division") + " not available for this " + getPrefString("standard"), Toast.LENGTH_LONG);
						divisions.add(getPrefString("division"));
						divisionSpinner.setAdapter(divisionAdapter);
						divisionSpinner.setEnabled(false);
					}
					else
					{
						divisionSpinner.setEnabled(true);
						divisions.clear();
						divisions.add(getPrefString("division"));
						for (int i = 0; i < jsonArray.length(); i++)
						{
							divisions.add(jsonArray.get(i).toString());
						}
						divisionSpinner.setAdapter(divisionAdapter);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				super.onFailure(call, t);

				if (isRetrying()) return;

				noRecordText.setText(context.getResources().getString(R.string.server_error));
			}
		};

		studentCallback = new ApiCallback<ResponseBody>(loadingDialog)
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				try
				{
					// The body is read before the progress bar is hidden. users is cleared before
					// the status check, so a non-ok status also leaves an empty list.
					String responseBody = response.body().string();
					progressBar.setVisibility(View.GONE);

					JSONObject jsonObject = new JSONObject(responseBody);
					users.clear();

					// On an ok status, each data item becomes one student row. Otherwise the
					// server's messages text is shown over the empty list.
					if (jsonObject.getString("status").equalsIgnoreCase("ok"))
					{
						JSONArray jsonArray = jsonObject.getJSONArray("data");

						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject object = jsonArray.getJSONObject(i);
							// stdDiv joins every class of the student. For example, classes 5-A
							// and 6-B give "[5-A] [6-B] " with a trailing space.
							List<StandardDivision> standardDivisions = CommonUtils.parseSchoolItems(object.getJSONArray("classes").toString());
							String stdDiv = "";
							for (StandardDivision item : standardDivisions)
							{
								stdDiv += "[" + item.standard + "-" + item.division + "] ";
							}
							// Student rows keep student_uid and parent_uid separately so the
							// parent icon can spot the same parent under another child. The roll
							// line is the roll_no preference label, then ": ", then rollNumber.
							users.add(new SelectableStudent(object.getString("student_uid"), object.getString("parent_uid"), CommonUtils.capitalize(object.getString("first_name") + " " + object.getString("last_name")), stdDiv, getPrefString("roll_no") + ": " + object.getString("rollNumber")));
						}

						// A new adapter is installed rather than notified. Its bind step restores
						// each row's selection from selectedUsers, so earlier picks show again in
						// fresh results.
						userAdapter = new UserAdapter(users);
						recyclerView.setAdapter(userAdapter);

						noRecordText.setVisibility(View.GONE);
					}
					else
					{
						userAdapter = new UserAdapter(users);
						recyclerView.setAdapter(userAdapter);

						noRecordText.setText(jsonObject.getString("messages"));
						noRecordText.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				super.onFailure(call, t);

				if (isRetrying()) return;

				// The progress bar is hidden only after retrying is over, so it stays up while a
				// retry is pending.
				progressBar.setVisibility(View.GONE);

				noRecordText.setText(context.getResources().getString(R.string.server_error));
			}
		};

		staffCallback = new ApiCallback<ResponseBody>(loadingDialog)
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				try
				{
					// Staff responses follow the same flow as studentCallback. Each row carries
					// user_id, full name and phone_no, with no class or parent data.
					String responseBody = response.body().string();
					progressBar.setVisibility(View.GONE);

					JSONObject jsonObject = new JSONObject(responseBody);
					users.clear();

					if (jsonObject.getString("status").equalsIgnoreCase("ok"))
					{
						JSONArray jsonArray = jsonObject.getJSONArray("data");

						for (int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject object = jsonArray.getJSONObject(i);
							users.add(new SelectableStudent(object.getString("user_id"), CommonUtils.capitalize(object.getString("first_name") + " " + object.getString("last_name")), object.getString("phone_no")));
						}

						userAdapter = new UserAdapter(users);
						recyclerView.setAdapter(userAdapter);

						noRecordText.setVisibility(View.GONE);
					}
					else
					{
						userAdapter = new UserAdapter(users);
						recyclerView.setAdapter(userAdapter);

						noRecordText.setText(jsonObject.getString("messages"));
						noRecordText.setVisibility(View.VISIBLE);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t)
			{
				super.onFailure(call, t);

				if (isRetrying()) return;

				progressBar.setVisibility(View.GONE);

				noRecordText.setText(context.getResources().getString(R.string.server_error));
			}
		};

		//----------- Fetch Standards for the first time when the activity is launched --------------//

		if (CommonUtils.isNetworkAvailable(context))
		{
			noRecordText.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division") + " or Enter name of Student in Search field");
			noRecordText.setVisibility(View.VISIBLE);
			ApiClient.getInstance().getService().fetchStandards(userData.token).enqueue(standardCallback);
		}
		else
		{
			noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
			noRecordText.setVisibility(View.VISIBLE);
		}

		//----------- Search listener for search EditText --------------//

		searchEditText.addTextChangedListener(new TextWatcher()
		{
			// One handler and one pending Runnable per watcher give a one-second debounce: each
			// edit cancels the previously scheduled search and schedules a new one.
			private Handler handler = new Handler();
			private Runnable pendingSearch = null;

			@Override
			public void beforeTextChanged(CharSequence ch, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence ch, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable edt)
			{
				try
				{
					// Stored before scheduling, so the Runnable sees the newest text even when it
					// was scheduled by an earlier keystroke.
					searchQuery = edt.toString().trim();

					if (pendingSearch != null)
					{
						handler.removeCallbacks(pendingSearch);
					}

					pendingSearch = new Runnable()
					{
						@Override
						public void run()
						{
							// Non-empty text is URL-encoded and searched with the current spinner
							// values. runSearch then checks the encoded length, so a character
							// that encodes to a %XX sequence counts as several.
							if (searchQuery.length() > 0)
							{
								if (CommonUtils.isNetworkAvailable(context))
								{
									runSearch(selectedStandard, selectedDivision, URLEncoder.encode(searchQuery));
								}
								else
								{
									noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
								}
							}
							else if (searchQuery.length() == 0)
							{
								// Clearing the box in student mode resets to the prompt when both
								// spinners sit on their placeholders. Otherwise it reruns the
								// class search with no name. In faculty mode, clearing the box
								// shows the faculty prompt over an empty list.
								if (!facultyMode)
								{
									if (selectedStandard.equalsIgnoreCase(getPrefString("standard")) && selectedDivision.equalsIgnoreCase(getPrefString("division")))
									{
										users.clear();
										userAdapter = new UserAdapter(users);
										recyclerView.setAdapter(userAdapter);
										noRecordText.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division") + " or Enter name of Student in Search field");
										noRecordText.setVisibility(View.VISIBLE);
									}
									else
									{
										runSearch(selectedStandard, selectedDivision, "");
									}
								}
								else
								{
									users.clear();
									userAdapter = new UserAdapter(users);
									recyclerView.setAdapter(userAdapter);
									noRecordText.setText("Please enter the name of Faculty in Search field");
									noRecordText.setVisibility(View.VISIBLE);
								}
							}
						}
					};

					// Fires 1000 ms after the last edit. For example, typing "ram" quickly sends
					// one search for "ram", not three.
					handler.postDelayed(pendingSearch, 1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_multiple_announcement_selection, menu);

		// The counter item uses a custom layout, and onPrepareOptionsMenu fills its tv_counter
		// text.
		MenuItemCompat.setActionView(menu.findItem(R.id.counter), R.layout.multiple_user_selection_menu_counter_layout);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// Every mode switch empties the current results before changing the layout of new rows.
		users.clear();
		userAdapter = new UserAdapter(users);
		recyclerView.setAdapter(userAdapter);

		switch (itemPosition)
		{
			case 0:
				standardContainer.setVisibility(View.VISIBLE);
				searchEditText.setHint("Student Search");
				facultyMode = false;
				// Setting the text to "" fires the text watcher, so about a second later its
				// empty-text branch runs for the new mode. In student mode with real spinner
				// values, that branch reruns the class search.
				searchEditText.setText("");
				noRecordText.setText("Please Select " + getPrefString("standard") + " and " + getPrefString("division") + " or Enter name of Student in Search field");
				noRecordText.setVisibility(View.VISIBLE);
				break;
			case 1:
				standardContainer.setVisibility(View.GONE);
				searchEditText.setHint("Faculty Search");
				facultyMode = true;
				searchEditText.setText("");
				noRecordText.setText("Please enter the name of Faculty in Search field");
				noRecordText.setVisibility(View.VISIBLE);
				break;
		}

		// The keyboard is hidden after each switch so the refreshed list and prompt can be seen.
		CommonUtils.hideKeyboard(inputMethodManager, searchEditText);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				CommonUtils.hideKeyboard(inputMethodManager, searchEditText);
				onBackPressed();
				return true;

			// Done returns selectedUsers as JSON under selected_list, the key it was read from, so
			// the caller gets back the merged list of old and new picks.
			case R.id.done:
				CommonUtils.hideKeyboard(inputMethodManager, searchEditText);

				Intent resultIntent = new Intent();
				resultIntent.putExtra("selected_list", new Gson().toJson(selectedUsers));
				setResult(RESULT_OK, resultIntent);
				finish();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs again after each invalidateOptionsMenu call from updateSelection, so the counter
		// follows selectedCount.
		TextView tvCounter = (TextView) menu.findItem(R.id.counter).getActionView().findViewById(R.id.tv_counter);
		tvCounter.setText(selectedCount + "");

		return super.onPrepareOptionsMenu(menu);
	}

	private void confirmExit()
	{
		// Cancel keeps the screen open. Yes finishes without setResult, so the picks made here are
		// not returned.
		new AlertDialog.Builder(context)
				.setTitle(getString(R.string.dialog_title_exit_confirmation))
				.setMessage(getString(R.string.dialog_message_selected_users_lost))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}

				})
				.create()
				.show();
	}

	private void countSelectedUsers()
	{
		// A student selected together with the parent counts as two recipients
		selectedCount = 0;
		// Rebuilt from the decoded list at launch. For example, entries in states 1, 3 and 4 give
		// a count of 4. After that, updateSelection adjusts the count in steps of one.
		for (SelectableStudent student : selectedUsers)
		{
			selectedCount++;
			if (student.selected == 3)
			{
				selectedCount++;
			}
		}
	}

	private int findUserPosition(String studentId)
	{
		// Linear scan for an exact studentId match. It returns the index in selectedUsers, or -1
		// when there is none. Faculty entries are matched through this same field.
		for (int i = 0; i < selectedUsers.size(); i++)
		{
			if (selectedUsers.get(i).studentId.equals(studentId)) return i;
		}
		return -1;
	}

	private void runSearch(String standard, String division, String searchText)
	{
		try
		{
			// A search is sent only when some filter is set. Both spinners on their placeholders
			// with empty text returns without doing anything.
			if (!(standard.equalsIgnoreCase(getPrefString("standard")) && division.equalsIgnoreCase(getPrefString("division")) && searchText.isEmpty()))
			{
				// In student mode, placeholder spinner values become empty strings. For example, a
				// chosen standard with the division placeholder searches the whole standard.
				if (!facultyMode)
				{
					if (standard.equalsIgnoreCase(getPrefString("standard")))
					{
						standard = "";
					}
					if (division.equalsIgnoreCase(getPrefString("division")))
					{
						division = "";
					}
					if (!searchText.isEmpty())
					{
						// Non-empty text shorter than minSearchLength shows a toast and sends
						// nothing. For example, "ab" has length 2 and is rejected.
						if (searchText.length() < minSearchLength)
						{
							Toast.makeText(context, "Please enter minimum 3 characters to search", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else
					{
						searchText = "";
					}

					progressBar.setVisibility(View.VISIBLE);

					// For example, standard "5" with no division and no name sends keyWord "",
					// standard "5", division "" and scope "student" as UTF-8 JSON, answered in
					// studentCallback.
					ApiClient.getInstance().getService().searchUsers(userData.token, RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(new SearchRequest(searchText, standard, division, "student")).getBytes("UTF-8"))).enqueue(studentCallback);
					return;
				}

				// Faculty mode ignores the spinners and needs search text. Staff search passes
				// null standard and division, which Gson leaves out of the body.
				if (!searchText.isEmpty() && searchText.length() != 0)
				{
					if (searchText.length() < minSearchLength)
					{
						Toast.makeText(context, "Please enter minimum 3 characters to search", Toast.LENGTH_SHORT).show();
						return;
					}

					progressBar.setVisibility(View.VISIBLE);

					ApiClient.getInstance().getService().searchUsers(userData.token, RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(new SearchRequest(searchText, null, null, "staff")).getBytes("UTF-8"))).enqueue(staffCallback);
					return;
				}

				// Reached in faculty mode with empty text while a spinner holds a non-placeholder
				// value.
				noRecordText.setText("Please enter the name of Faculty in Search field");
				noRecordText.setVisibility(View.VISIBLE);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	// selected: 0 none, 1 student, 2 parent, 3 student and parent, 4 faculty
	private void updateSelection(SelectableStudent value)
	{
		hasChanges = true;

		int position = findUserPosition(value.studentId);

		// Counts follow the icon transitions. Going from 0 to 1, 2 or 4 adds the entry and one to
		// the count. Going from 1 or 2 to 3 replaces the entry and adds one. Going from 3 to 1 or
		// 2 replaces it and subtracts one. Going to 0 removes it and subtracts one. For example,
		// tapping student then parent on one row takes the count from 0 to 1 to 2, which matches
		// countSelectedUsers.
		switch (value.selected)
		{
			case 0:
				if (position != -1)
				{
					selectedUsers.remove(position);
					selectedCount--;
				}
				break;
			case 1:
				if (position != -1)
				{
					selectedUsers.remove(position);
					// Remove-then-add moves an updated entry to the end of selectedUsers rather
					// than changing it in place.
					selectedUsers.add(value);
					selectedCount--;
				}
				else
				{
					selectedUsers.add(value);
					selectedCount++;
				}
				break;
			case 2:
				if (position != -1)
				{
					selectedUsers.remove(position);
					selectedUsers.add(value);
					selectedCount--;
				}
				else
				{
					selectedUsers.add(value);
					selectedCount++;
				}
				break;
			// State 3 is only reached from 1 or 2, whose entry is already listed, so nothing is
			// added when the entry is absent.
			case 3:
				if (position != -1)
				{
					selectedUsers.remove(position);
					selectedUsers.add(value);
					selectedCount++;
				}
				break;
			case 4:
				if (position == -1)
				{
					selectedUsers.add(value);
					selectedCount++;
				}
				break;
		}

		// Makes the menu prepare again, which redraws the counter from selectedCount.
		invalidateOptionsMenu();
	}

	/**
	 * Sent by Gson as {keyWord, standard, division, scope}; null values are left out.
	 */
	private class SearchRequest
	{
		/**
		 * keyWord receives the URL-encoded text from the watcher, or "" for a class-only search.
		 */
		String keyWord, standard, division, scope;

		public SearchRequest(String keyWord, String standard, String division, String scope) {
			this.keyWord = keyWord;
			this.standard = standard;
			this.division = division;
			this.scope = scope;
		}
	}

	/**
	 * Keeps the list it is given rather than a copy, so it reads the activity's users directly.
	 * Selection state lives on each row object and is refreshed from selectedUsers at bind time.
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder>
	{
		private List<SelectableStudent> users;

		public class UserViewHolder extends RecyclerView.ViewHolder
		{
			public ImageView userImage;
			public ImageView studentIcon;
			public ImageView parentIcon;
			public ImageView facultyIcon;
			public TextView nameText;
			public TextView stdDivText;
			public TextView rollNoText;
			public TextView contactText;

			public UserViewHolder(View view)
			{
				super(view);

				userImage = (ImageView) view.findViewById(R.id.iv_user);
				studentIcon = (ImageView) view.findViewById(R.id.iv_student);
				parentIcon = (ImageView) view.findViewById(R.id.iv_parent);
				facultyIcon = (ImageView) view.findViewById(R.id.iv_faculty);
				nameText = (TextView) view.findViewById(R.id.user_name);
				stdDivText = (TextView) view.findViewById(R.id.std_div);
				rollNoText = (TextView) view.findViewById(R.id.roll_no);
				contactText = (TextView) view.findViewById(R.id.contact_no);

				// facultyMode is read once, when the holder is built, so each row's icons and
				// texts follow the mode that was current at that time.
				if (facultyMode)
				{
					userImage.setImageResource(R.drawable.ic_teacher_announcement);
					stdDivText.setVisibility(View.GONE);
					rollNoText.setVisibility(View.GONE);

					studentIcon.setVisibility(View.GONE);
					parentIcon.setVisibility(View.GONE);
				}
				else
				{
					userImage.setImageResource(R.drawable.ic_student);
					contactText.setVisibility(View.GONE);

					facultyIcon.setVisibility(View.GONE);
				}

				studentIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Toggles the student part of the state while keeping any parent choice: 0
						// and 1 swap, and 2 and 3 swap. For example, a parent-only row (2) becomes
						// 3. The new state is then passed to updateSelection.
						switch (users.get(getAdapterPosition()).selected)
						{
							case 0:
								users.get(getAdapterPosition()).selected = 1;
								((ImageView) view).setImageResource(R.drawable.ic_student);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
								break;
							case 1:
								users.get(getAdapterPosition()).selected = 0;
								((ImageView) view).setImageResource(R.drawable.ic_student);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
								break;
							case 2:
								users.get(getAdapterPosition()).selected = 3;
								((ImageView) view).setImageResource(R.drawable.ic_student);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
								break;
							case 3:
								users.get(getAdapterPosition()).selected = 2;
								((ImageView) view).setImageResource(R.drawable.ic_student);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
								break;
						}
						getActivity().updateSelection(users.get(getAdapterPosition()));
					}
				});

				parentIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Toggles the parent part of the state: 0 and 2 swap, and 1 and 3 swap.
						// Adding a parent is blocked when that parentId is already selected
						// through another listed entry.
						switch (users.get(getAdapterPosition()).selected)
						{
							case 0:

								// Warns when the same parent is already picked through another
								// child, then returns, so the selection below does not go ahead.
								for (int i = 0; i < selectedUsers.size(); i++)
								{
									if (selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) && (selectedUsers.get(i).selected == 2 || selectedUsers.get(i).selected == 3))
									{
										Toast.makeText(context, "This parent is already selected with another children", Toast.LENGTH_LONG).show();
										return;
									}
								}

								users.get(getAdapterPosition()).selected = 2;
								((ImageView) view).setImageResource(R.drawable.ic_parent);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
								break;
							case 1:

								// Same same-parent check when adding the parent to a student-only
								// row. The row's own entry is in state 1, so it never blocks
								// itself.
								for (int i = 0; i < selectedUsers.size(); i++)
								{
									if (selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) && (selectedUsers.get(i).selected == 2 || selectedUsers.get(i).selected == 3))
									{
										Toast.makeText(context, "This parent is already selected with another children", Toast.LENGTH_LONG).show();
										return;
									}
								}

								users.get(getAdapterPosition()).selected = 3;
								((ImageView) view).setImageResource(R.drawable.ic_parent);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
								break;
							case 2:
								users.get(getAdapterPosition()).selected = 0;
								((ImageView) view).setImageResource(R.drawable.ic_parent);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
								break;
							case 3:
								users.get(getAdapterPosition()).selected = 1;
								((ImageView) view).setImageResource(R.drawable.ic_parent);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
								break;
						}
						getActivity().updateSelection(users.get(getAdapterPosition()));
					}
				});

				facultyIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Faculty rows toggle only between 0 and 4. Any other stored value leaves
						// the state unchanged but still calls updateSelection.
						switch (users.get(getAdapterPosition()).selected)
						{
							case 0:
								users.get(getAdapterPosition()).selected = 4;
								((ImageView) view).setImageResource(R.drawable.ic_teacher_announcement);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_selected));
								break;
							case 4:
								users.get(getAdapterPosition()).selected = 0;
								((ImageView) view).setImageResource(R.drawable.ic_teacher_announcement);
								((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.multiple_announcement_user_deselected));
								break;
						}
						getActivity().updateSelection(users.get(getAdapterPosition()));
					}
				});
			}
		}

		public UserAdapter(List<SelectableStudent> users)
		{
			this.users = users;
		}

		@Override
		public int getItemCount()
		{
			return users.size();
		}

		@Override
		public void onBindViewHolder(UserViewHolder holder, int position)
		{
			SelectableStudent user = users.get(position);
			holder.nameText.setText(user.name);

			// Each bind copies the state from selectedUsers into the row, or resets it to 0. This
			// makes fresh rows show earlier picks, and the icon taps start from the stored state.
			int pos = findUserPosition(user.studentId);
			if (pos != -1)
			{
				user.selected = selectedUsers.get(pos).selected;
			}
			else
			{
				user.selected = 0;
			}

			// Faculty rows colour only the faculty icon. Student rows colour the student and
			// parent icons separately; for example, state 3 marks both as selected.
			if (facultyMode)
			{
				holder.contactText.setText(user.contactNo);

				switch (user.selected)
				{
					case 0:
						holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
						holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_deselected));
						break;
					case 4:
						holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
						holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_selected));
						break;
				}
			}
			else
			{
				holder.stdDivText.setText(user.stdDiv);
				holder.rollNoText.setText(user.rollNo);

				switch (user.selected)
				{
					case 0:
						holder.studentIcon.setImageResource(R.drawable.ic_student);
						holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
						holder.parentIcon.setImageResource(R.drawable.ic_parent);
						holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
						break;
					case 1:
						holder.studentIcon.setImageResource(R.drawable.ic_student);
						holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
						holder.parentIcon.setImageResource(R.drawable.ic_parent);
						holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
						break;
					case 2:
						holder.studentIcon.setImageResource(R.drawable.ic_student);
						holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
						holder.parentIcon.setImageResource(R.drawable.ic_parent);
						holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
						break;
					case 3:
						holder.studentIcon.setImageResource(R.drawable.ic_student);
						holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
						holder.parentIcon.setImageResource(R.drawable.ic_parent);
						holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
						break;
				}
			}
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Every row uses the same layout. UserViewHolder hides the views that do not fit the
			// current mode.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_multiple_announcement, parent, false);
			return new UserViewHolder(view);
		}

		/**
		 * Lets the holder's click listeners reach updateSelection on the enclosing activity.
		 */
		final MultipleAnnouncementUserSelectionActivity getActivity()
		{
			return MultipleAnnouncementUserSelectionActivity.this;
		}
	}
}
