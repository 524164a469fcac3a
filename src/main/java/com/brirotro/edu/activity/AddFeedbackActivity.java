/*
 * Collects a feedback subject and description and posts them to the feedback endpoint with the
 * user's token. The send menu item shows progress while the request runs. On an "ok" status the
 * activity hands RESULT_OK back to FeedbackFragment, which reloads its list, and finishes.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

/**
 * Control runs from onCreate into the send item, through the three checks in
 * onOptionsItemSelected, into sendFeedback, and ends in one of its two callbacks, which close the
 * screen only on an ok status.
 */
public class AddFeedbackActivity extends BaseAppCompatActivity {
	/**
	 * Filled in onCreateOptionsMenu, which runs before the send item can be tapped; sendFeedback
	 * and both callbacks hand it to CommonUtils to show and hide the progress.
	 */
	private MenuItem menuSend;
	private EditText subjectEditText, descriptionEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_feedback);
		// createService runs here once per screen, ahead of the getService call in sendFeedback.
		ApiClient.getInstance().createService();

		setToolbarTitle(getString(R.string.add_feedback_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

		subjectEditText = (EditText) findViewById(R.id.etFeedbackSubject);
		descriptionEditText = (EditText) findViewById(R.id.etFeedbackDescription);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_send, menu);
		menuSend = menu.findItem(R.id.send);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				hideKeyboard();
				finish();
				return true;
			case R.id.send:
				// Both fields are trimmed, so text made only of spaces counts as empty and is
				// stopped by the checks below.
				String subject = subjectEditText.getText().toString().trim();
				String description = descriptionEditText.getText().toString().trim();
				// Checks run in order: subject, then description, then network. Only the first
				// failing one shows its toast, and the request is sent only when all three pass.
				if (subject.isEmpty()) {
					Toast.makeText(this, R.string.error_feedback_add_subject, Toast.LENGTH_SHORT).show();
				} else if (description.isEmpty()) {
					Toast.makeText(this, R.string.error_feedback_add_description, Toast.LENGTH_SHORT).show();
				} else if (CommonUtils.isNetworkAvailable(this)) {
					sendFeedback(subject, description);
				} else {
					CommonUtils.showNoInternetToast(this);
				}
				// The send item is consumed whether or not a request was started.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts subject and description as text parts; no file is attached.
	 */
	private void sendFeedback(String subject, String description) {
		hideKeyboard();
		CommonUtils.showActionProgress(menuSend);
		MediaType textType = MediaType.parse("text/plain");
		ApiClient.getInstance().getService().submitFeedback(userData.token,
				RequestBody.create(textType, subject),
				RequestBody.create(textType, description),
				(MultipartBody.Part) null).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Progress is hidden before parsing, so it goes away even when the body cannot be
				// read.
				CommonUtils.hideActionProgress(menuSend);
				try {
					// For an unsuccessful HTTP status Retrofit's body() is null, so this throws
					// and the catch shows the parsing toast; a missing status or messages key ends
					// the same way.
					JSONObject jsonObject = new JSONObject(response.body().string());
					if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
						Toast.makeText(AddFeedbackActivity.this, R.string.feedback_created, Toast.LENGTH_SHORT).show();
						// The result is set before finish so that it goes back with the closing
						// screen.
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						// Any status other than ok, compared ignoring case, keeps the screen open
						// with the server's messages text, so the user can edit and send again.
						Toast.makeText(AddFeedbackActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(AddFeedbackActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);
				// While isRetrying() reports true, the progress stays and nothing is shown; only
				// the final failure hides it and shows the long server-error toast.
				if (isRetrying()) {
					return;
				}
				CommonUtils.hideActionProgress(menuSend);
				Toast.makeText(AddFeedbackActivity.this, R.string.server_error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
