package com.brirotro.edu.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class AddTodoActivity extends BaseAppCompatActivity {
	private Context context;
	private EditText titleEditText;
	/**
	 * The date the picker opens on. It starts as today in onCreate and is replaced by each date
	 * the user picks.
	 */
	private Calendar calendar;
	/**
	 * dueDateFormat builds the request value, and displayDateFormat builds the label text.
	 */
	private SimpleDateFormat dueDateFormat, displayDateFormat;
	private String dueDate, displayDate,todoId,status;
	private InputMethodManager  inputMethodManager;
	private TextView dateTextView;
	private ApiCallback<ResponseBody> saveCallback;
	// Set once the title field was touched, so the keyboard is hidden before sending
	private boolean titleChanged = false;
	/**
	 * Decides both the toolbar title and whether send creates or updates.
	 */
	private boolean editMode = false;
	private MenuItem menuSend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_todo);
		context = AddTodoActivity.this;
		ApiClient.getInstance().createService();

		setToolbarTitle(getString(R.string.add_to_do_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Read before the title, banner and form values that depend on it.
		editMode = getIntent().getBooleanExtra("EDIT", false);
		if (editMode) {
			setToolbarTitle(getString(R.string.edit_to_do_title));
			todoId = getIntent().getStringExtra("ID");
			dueDate = getIntent().getStringExtra("DUE_DATE");
			status = getIntent().getStringExtra("STATUS");
		}
		showBanner(findViewById(R.id.adView),editMode ? 36 : 35);

		// Returning false lets the touch still reach the EditText, so focus and cursor placement
		// keep working.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleChanged = true;
				return false;
			}
		};

		// Shared by the create and update requests, so both react to the reply in the same way.
		saveCallback = new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					JSONObject jObject = new JSONObject(response.body().string());
					// The keyboard is hidden only on success. On any other status the form stays
					// open with an error message.
					if (jObject.getString("status").equalsIgnoreCase("ok")) {
						CommonUtils.hideKeyboard(inputMethodManager, titleEditText);
						setResult(Activity.RESULT_OK, new Intent());
						finish();
					} else {
						CommonUtils.showMessage(context, context.getResources().getString(R.string.error_problem_data), Toast.LENGTH_SHORT);
					}
					CommonUtils.hideActionProgress(menuSend);
				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.hideActionProgress(menuSend);
					Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);
				if (isRetrying()) {
					return;
				}
				CommonUtils.hideActionProgress(menuSend);
				CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
			}
		};

		ImageView dateChange = (ImageView) findViewById(R.id.todo_change_date);
		dateTextView = (TextView) findViewById(R.id.set_date_text);
		titleEditText = (EditText) findViewById(R.id.title_edittext);
		titleEditText.setOnTouchListener(touchListener);
		titleEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		LinearLayout dateLayout=(LinearLayout)findViewById(R.id.date_layout);
		dateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opens on the date held in calendar, which is today until a date is
				// picked. In edit mode it also starts on today, because DUE_DATE is never parsed
				// into calendar.
				DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						displayDateFormat = CommonUtils.getIsoDateFormat();
						// monthOfYear is zero-based, as GregorianCalendar expects, so it is passed
						// straight through. For example, picking 5 March gives monthOfYear 2.
						calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
						displayDateFormat = CommonUtils.getDisplayDateFormat();
						// Only the label changes here. The request date is rebuilt from the label
						// text at send time.
						displayDate = displayDateFormat.format(calendar.getTime());
						dateTextView.setText(displayDate);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				// The minimum is set one second before now, so today can still be picked while
				// earlier days are blocked.
				dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
				dpd.show();
			}
		});
		// This runs before onCreate returns, so calendar is always set before the date layout can
		// be clicked.
		calendar = Calendar.getInstance();
		displayDateFormat = CommonUtils.getDisplayDateFormat();
		dueDateFormat = CommonUtils.getIsoDateFormat();
		displayDate = displayDateFormat.format(calendar.getTime());

		if (editMode) {
			titleEditText.setText(getIntent().getStringExtra("TODO"));
			dateTextView.setText(dueDate);
		} else {
			dateTextView.setText(displayDate);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_send, menu);
		menuSend = menu.findItem(R.id.send);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				CommonUtils.hideKeyboard(inputMethodManager, titleEditText);
				finish();
				return true;
			case R.id.send:
				// The keyboard is hidden only if the title was touched since the last send, and
				// the flag is then reset.
				if (titleChanged) {
					hideKeyboard();
					titleChanged = false;
				}

				if (titleEditText.getText().toString().trim().equalsIgnoreCase("")) {
					CommonUtils.showMessage(context, context.getResources().getString(R.string.error_todo_add_title), Toast.LENGTH_LONG);
				} else if (CommonUtils.isNetworkAvailable(context)) {
					// saveTodoChanges sends the update and saveNewTodo sends the create.
					if (editMode) {
						saveTodoChanges();
					} else {
						saveNewTodo();
					}
				} else {
					CommonUtils.showNoInternetToast(context);
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void saveNewTodo() {
		try {
			CommonUtils.showActionProgress(menuSend);
			JSONObject params = new JSONObject();
			params.put("subject", titleEditText.getText().toString().trim());
			// The label holds the display form (dd-MM-yyyy); it is read back with that format.
			params.put("due_date", dueDateFormat.format(displayDateFormat.parse(dateTextView.getText().toString())));
			params.put("status", "TODO");
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
			ApiClient.getInstance().getService().createTodo(userData.token, body).enqueue(saveCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveTodoChanges() {
		try {
			CommonUtils.showActionProgress(menuSend);
			JSONObject params = new JSONObject();
			params.put("subject", titleEditText.getText().toString().trim());
			params.put("due_date", dueDateFormat.format(displayDateFormat.parse(dateTextView.getText().toString())));
			params.put("status", status);
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
			ApiClient.getInstance().getService().updateTodo(userData.token, todoId, body).enqueue(saveCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
