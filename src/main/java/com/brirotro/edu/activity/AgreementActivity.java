/*
 * Shows the agreement page for the user's role in a WebView, with the loading dialog following
 * each page load. The send action acts as acceptance. It posts the user id to the agreement check,
 * registers the push token when that applies, and moves on to LauncherActivity. For a parent it
 * also starts fetching the children list and stores any new children locally. The close action
 * logs out, or resets the session when the screen was opened with isMultilogin.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.LogoutHandler;
import com.brirotro.edu.utils.SessionResetHandler;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementActivity extends BaseAppCompatActivity {
	private Context context;
	private WebView webView;
	/**
	 * Taken from the "isMultilogin" extra. It makes close reset the session instead of logging
	 * out, and makes send register the push token even without a stored id.
	 */
	private boolean multilogin = false;
	/**
	 * Posts {"id": userId} to the agreement check. The success handler is empty and failures get
	 * only the base callback's handling, so nothing here waits on the reply.
	 */
	private void postAgreementCheck() {
		try {
			JSONObject parameters = new JSONObject();
			parameters.put("id", userData.userId);
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), parameters.toString().getBytes("UTF-8"));
			ApiClient.getInstance().getService().checkAgreement(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					super.onFailure(call, t);
					if (isRetrying()) {
						return;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		ApiClient.getInstance().createService();
		setToolbarTitle(getString(R.string.agreement_title));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
		context = AgreementActivity.this;
		multilogin = getIntent().getBooleanExtra("isMultilogin", false);
		webView = (WebView) findViewById(R.id.agreement_list_webview);
		showBanner(findViewById(R.id.adView),5);
		// JavaScript is switched on for the loaded agreement page.
		webView.getSettings().setJavaScriptEnabled(true);
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// context is this activity, so the check skips dialog work once it is finishing.
				if (((AppCompatActivity)context).isFinishing()) {
					return;
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (((AppCompatActivity)context).isFinishing()) {
					return;
				}

				// The WebView is made visible as soon as a page starts loading, and the dialog is
				// shown only if it is not already up.
				webView.setVisibility(View.VISIBLE);
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
		};
		webView.setWebViewClient(webViewClient);
		// Parents and students get one agreement page, and every other role gets the other.
		if (userData.isParent() || userData.isStudent()) {
			webView.loadUrl("https://api.portal.example/parent_or_student_agreement.html");
		} else {
			webView.loadUrl("https://api.portal.example/admin_agreement.html");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Close needs a network connection. Without one only a toast appears and the
				// activity stays open.
				if (!CommonUtils.isNetworkAvailable(context)) {
					CommonUtils.showNoInternetToast(context);
				} else {
					if (multilogin) {
						new SessionResetHandler(context, userData.token, userData.userId, userData.userType, false, true);
					} else {
						new LogoutHandler(context, userData.token, userData.userId, userData.userType, "Agreement");
					}
				}
				return true;
			case R.id.send:
				// The agreement request is enqueued and not awaited before moving on.
				postAgreementCheck();
				String regId = CommonUtils.getAppPreferences(context).getString("registration_id", "");
				// The token is registered when multilogin is set or when a registration id is
				// stored. With multilogin and nothing stored, an empty string is passed.
				if (multilogin || !regId.isEmpty()) {
					CommonUtils.registerPushToken(context, regId, userData.userId.trim(), userData.token.trim());
				}

				// Every role ends at LauncherActivity. Only the parent branch also fetches the
				// children.
				if (userData.isStudent()) {
					Intent studentActivity = new Intent(context, LauncherActivity.class);
					context.startActivity(studentActivity);
					finish();
				} else if (userData.isParent()) {
					ApiCallback<ResponseBody> fetchStudentsCallback = new ApiCallback<ResponseBody>(loadingDialog) {
						@Override
						public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
							try {
								JSONObject jObject = new JSONObject(response.body().string());
								if (jObject.getString("status").equalsIgnoreCase("ok")) {
									JSONArray dataArray = jObject.getJSONArray("data");
									EduDatabase database = new EduDatabase(context);
									int i;
									// A child is inserted only when it is not already stored for
									// this parent, so repeated runs add no duplicates. For
									// example, if two entries arrive and one is already stored, a
									// single insert happens.
									for (i = 0; i < dataArray.length(); i++) {
										JSONObject childJsonData = dataArray.getJSONObject(i);
										if (!database.hasChild(userData.userId, childJsonData.getString("user_id"))) {
											database.insertChild(userData.userId, childJsonData.getString("user_id"),
													childJsonData.getString("first_name"),
													childJsonData.getString("user_name"));
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(Call<ResponseBody> call, Throwable t) {
							super.onFailure(call, t);
							if (isRetrying()) {
								return;
							}
						}
					};
					// The fetch is enqueued and the activity finishes right away, so its result is
					// handled by the callback after navigation.
					ApiClient.getInstance().getService().fetchStudentListByParent(userData.token, userData.userId).enqueue(fetchStudentsCallback);

					Intent parentActivity = new Intent(context, LauncherActivity.class);
					context.startActivity(parentActivity);
					finish();
				} else {
					Intent studentActivity = new Intent(context, LauncherActivity.class);
					context.startActivity(studentActivity);
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
