/*
 * Collects a suggestion title and detail, checks them when the send action is tapped, and posts
 * them as a JSON body to the suggestion endpoint with the user's token. onCreate must run first,
 * because it builds the service client, the keyboard manager and submitCallback, which the send
 * path relies on. The send menu item, captured in onCreateOptionsMenu, doubles as the progress
 * indicator. It switches to progress before the request and is restored when the callback reports
 * back. On an "ok" status the activity hands RESULT_OK back to its caller and finishes.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import org.json.JSONObject;

public class AddSuggestionActivity extends BaseAppCompatActivity {
	private MenuItem menuSend;
	private ApiCallback<ResponseBody> submitCallback;
	private InputMethodManager inputMethodManager;
	private EditText titleEditText, detailEditText;
	/**
	 * Filled only after every check has passed, just before sending, so both hold trimmed,
	 * non-empty text.
	 */
	private String subject, description;
	private Context context;

	/**
	 * Sends the suggestion. It hides the keyboard and shows progress on the send item, then writes
	 * subject and description into a UTF-8 JSON body and enqueues the post. The reply arrives
	 * asynchronously in submitCallback. Any exception while building the body is only printed.
	 */
	private void sendSuggestion() {
		hideKeyboard();
		CommonUtils.showActionProgress(menuSend);
		try {
			JSONObject params = new JSONObject();
			params.put("subject", subject);
			params.put("description", description);
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
			ApiClient.getInstance().getService().postSuggestion(userData.token, body).enqueue(submitCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_suggestion);
		context = AddSuggestionActivity.this;
		// The service must exist before getService is used in the send path.
		ApiClient.getInstance().createService();
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		setToolbarTitle(getString(R.string.add_suggestion_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		//---------------- ID DECLARATION--------------------//
		showBanner(findViewById(R.id.adView),38);
		titleEditText = (EditText) findViewById(R.id.suggestion_title_edittext);
		detailEditText = (EditText) findViewById(R.id.suggestion_detail_edittext);
		// Multi-line input with capitalised sentences and no keyboard suggestions.
		detailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Passing loadingDialog hands the dialog to the base callback. Both branches below restore
		// the send item only once a final outcome is known.
		submitCallback = new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					JSONObject jObject = new JSONObject(response.body().string());
					// The status is compared case-insensitively. A body without "status", or one
					// that is not JSON, throws and lands in the catch, which shows the parsing
					// toast.
					if (jObject.getString("status").equalsIgnoreCase("ok")) {
						Toast.makeText(context, R.string.suggestion_created, Toast.LENGTH_SHORT).show();
						// The empty Intent carries only the result code back to the caller.
						setResult(Activity.RESULT_OK, new Intent());
						finish();
					} else {
						CommonUtils.showMessage(context, context.getResources().getString(R.string.error_create_suggestion), Toast.LENGTH_SHORT);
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
				// While the base callback is retrying, the UI is left alone, so the progress stays
				// on the send item until the retry finishes.
				if (isRetrying()) {
					return;
				}
				CommonUtils.hideActionProgress(menuSend);
				CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_send, menu);
		// menuSend stays null until the menu is created, and the progress helpers receive whatever
		// it holds at that moment.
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
				CommonUtils.hideKeyboard(inputMethodManager, detailEditText);
				finish();
				return true;
			case R.id.send:
				// The checks run in order: blank title, blank detail, detail longer than 1000
				// characters after trimming, then network. The first check that fails shows its
				// message and nothing is sent. For example, a detail of 1001 letters fails the
				// third check, while one of exactly 1000 letters passes.
				if (titleEditText.getText().toString().trim().equalsIgnoreCase("")) {
					CommonUtils.showMessage(context, context.getResources().getString(R.string.error_suggestion_add_title), Toast.LENGTH_SHORT);

				} else if (detailEditText.getText().toString().trim().equalsIgnoreCase("")) {
					CommonUtils.showMessage(context, context.getResources().getString(R.string.error_suggestion_add_detail), Toast.LENGTH_SHORT);

				} else if (detailEditText.getText().toString().trim().length() > 1000) {
					CommonUtils.showMessage(context, context.getResources().getString(R.string.error_suggestion_long_detail), Toast.LENGTH_SHORT);

				} else if (CommonUtils.isNetworkAvailable(context)) {
					subject = titleEditText.getText().toString().trim();
					description = detailEditText.getText().toString().trim();
					sendSuggestion();
				} else {
					CommonUtils.showNoInternetToast(context);
				}
				// The send item is reported as handled whether or not a request was made.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
