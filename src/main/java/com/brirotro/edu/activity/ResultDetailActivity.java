/*
 * Shows the subject-wise marks of one exam result in a list. The marks JSON comes from the
 * launching intent, from the local database, or from the server when the screen is opened from a
 * notification while online. onCreate reads the intent extras and picks the title and date from
 * the intent, or from the database when offline. It then either hands the JSON to populateMarks or
 * calls fetchResultDetails, whose response handler builds the same rows itself. Both paths append
 * to the shared marks list after a "Subject"/"Score" header row and bind that list to marksList.
 */
package com.brirotro.edu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.MarkListAdapter;
import com.brirotro.edu.beans.ExamResult;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ResultDetailActivity extends BaseAppCompatActivity {

	/**
	 * Holds the most recently parsed batch of marks; marks is the list the screen actually shows.
	 */
	private List<ExamResult> details = new ArrayList<>();
	private Context context;
	private Animation listAnimation;
	private SimpleDateFormat dateParser;
	private SimpleDateFormat monthYearFormat;
	private Date resultDate;
	private String resultDateText, examTitle;
	private EduDatabase database;
	/**
	 * Set from the "fromNotificationScreen" extra; when true, the title date and the marks come
	 * from the server response instead of the intent.
	 */
	private boolean fromNotification = false;
	private Intent intent;


	/**
	 * Hands RESULT_OK with an empty intent back to the caller before closing.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private ListView marksList;
	/**
	 * Rows bound to marksList: the header row first, then each parsed mark, then the optional
	 * total and percentage rows.
	 */
	private ArrayList<ExamResult> marks ;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		setContentView(R.layout.activity_result_detail);
		context=this;

		ApiClient.getInstance().createService();
		database = new EduDatabase(context);
		dateParser = CommonUtils.getIsoDateFormat();
		monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

		showBanner(findViewById( R.id.adView ), 30);
		marksList = (ListView) findViewById( R.id.student_marks_list );
		listAnimation = AnimationUtils.loadAnimation( context, android.R.anim.slide_in_left );
		marks = new ArrayList<>();
		setToolbarTitle( "Result" );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setDisplayShowTitleEnabled( false );
		intent = getIntent();
		fromNotification = intent.getBooleanExtra( "fromNotificationScreen", false );
		String resultId = intent.getStringExtra( "Result_id" );
		// Leaves at once when there is no connection and nothing is stored for this result id,
		// since no source could fill the list; a stored detail counts as present only when its
		// length is nonzero.
		if ( !CommonUtils.isNetworkAvailable( context ) && database.getResultDetail( resultId ).length() == 0 ) {
			CommonUtils.showNoInternetToast( context );
			finish();
			return;
		}
		if ( intent.hasExtra( "student_name" ) ) {
			intent.getStringExtra( "student_name" );
		}
		else {
			// Without a "student_name" extra, the stored student name goes into the title only
			// while offline.
			if ( !CommonUtils.isNetworkAvailable( context ) ) {
				String name = database.getResultStudentName( resultId );
				if ( name != null && name.length() != 0 ) {
					setToolbarTitle( "Result - " + name );
				}
			}
		}
		if ( intent.hasExtra( "exam_title" ) ) {
			examTitle = intent.getStringExtra( "exam_title" );
		}

		else {
			// Offline and without an "exam_title" extra, the title comes from the database row for
			// resultId; online it stays null here.
			if ( !CommonUtils.isNetworkAvailable( context ) ) {
				examTitle = database.getResultName( resultId );
			}
		}

		// Online and not from a notification, the title becomes "<exam title>, <Month Year>", e.g.
		// "Unit Test, March 2020". Offline, only the stored date is parsed. A parse failure is
		// just logged and leaves resultDate unchanged.
		try {
			if ( CommonUtils.isNetworkAvailable( context ) ) {
				if ( !fromNotification ) {
					resultDateText = intent.getStringExtra( "Result_date" );
					resultDate = dateParser.parse( resultDateText );
					setToolbarTitle( examTitle + ", " + monthYearFormat.format( resultDate ) );
				}
			}
			else {
				resultDate = dateParser.parse( database.getResultDate( resultId ) );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}


		// Marks passed in the intent take precedence. Otherwise a notification launch with a
		// connection fetches from the server, and every other case reads the stored JSON for
		// resultId.
		if ( intent.hasExtra( "Result_Details" ) ) {
			populateMarks( intent.getStringExtra( "Result_Details" ) );
		}


		else {
			if ( fromNotification ) {
				if ( CommonUtils.isNetworkAvailable( context ) ) {
					fetchResultDetails( userData.userId, userData.schoolId, resultId );

				}
				else {
					populateMarks( database.getResultDetail( resultId ) );
				}
			}
			else {
				populateMarks( database.getResultDetail( resultId ) );
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Parses markData as a JSON array of ExamResult and appends the header row and parsed rows to
	 * marks. It then adds "Total Marks" and "Percentage" rows when those extras exist. Each call
	 * appends, so a second call would repeat the header row.
	 */
	public void populateMarks(String markData) {
		Type type = new TypeToken<List<ExamResult>>() {
		}.getType();
		details = new Gson().fromJson( markData, type );
		marks.add( new ExamResult( "Subject", "Score", "" ) );
		marks.addAll( details );

		MarkListAdapter adapter = new MarkListAdapter( context, marks );
		if ( intent.hasExtra( "total_marks" ) ) {
			marks.add( new ExamResult( "Total Marks", intent.getStringExtra( "total_marks" ), "" ) );

		}
		if ( intent.hasExtra( "percentage" ) ) {
			marks.add( new ExamResult( "Percentage", intent.getStringExtra( "percentage" ), "" ) );
		}
		marksList.setAnimation( listAnimation );
		marksList.setAdapter( adapter );
	}

	/**
	 * Shows the loading dialog and requests the result for the user, school and exam ids with the
	 * user's token. The response fills marks in the same shape as populateMarks, but without total
	 * or percentage rows.
	 */
	public void fetchResultDetails(String uid, String sid, String eid) {
		loadingDialog.show();
		ApiClient
				.getInstance()
				.getService()
				.fetchResult( userData.token, uid, sid, eid ) .enqueue( new ApiCallback<ResponseBody>( loadingDialog ) {

			@Override
			public void onResponse( Call<ResponseBody> call, Response<ResponseBody> response ) {
				try {
					if ( loadingDialog.isShowing() ) {
						loadingDialog.dismiss();
					}

					// A null body or malformed JSON lands in the catch below, which shows a
					// parsing-error toast.
					JSONObject obj = new JSONObject( response.body().string() );


					if ( obj.getString( "status" ).equalsIgnoreCase( "ok" ) ) {

						// Only the first element of "data" is used.
						JSONObject data = obj.getJSONArray( "data" ) .getJSONObject( 0 );


						setToolbarTitle( "Result - " + data.getString( "student_name" ) );
						String name = data.getString( "title" );

						// For a notification launch, the student-name title set just above is
						// replaced by "<title>, <Month Year>" built from the server's result_date.
						if ( fromNotification ) {
							resultDateText = data.getString( "result_date" );
							resultDate = dateParser.parse( resultDateText );
							setToolbarTitle( name + ", " + monthYearFormat.format( resultDate ) );
						}
						Type type = new TypeToken<List<ExamResult>>() {
						}.getType();
						details = new Gson().fromJson( data.getString( "result_details" ), type );
						marks.add( new ExamResult( "Subject", "Score", "" ) );
						marks.addAll( details );
						MarkListAdapter adapter = new MarkListAdapter( context, marks );
						marksList.setAnimation( listAnimation );
						marksList.setAdapter( adapter );
					}
					else {
						CommonUtils.showMessage( context, context.getResources().getString( R.string.no_record ), Toast.LENGTH_SHORT );
					}

				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText( context, R.string.toast_parsing_error, Toast.LENGTH_SHORT ).show();
				}
			}

			@Override
			public void onFailure( Call<ResponseBody> call, Throwable t ) {
				super.onFailure( call, t );
				// While isRetrying reports true, the dialog stays up and no error is shown; only a
				// final failure dismisses it and shows the server error.
				if ( isRetrying()) {
					return;
				}
				if ( loadingDialog.isShowing() ) {
					loadingDialog.dismiss();
				}
				CommonUtils.showMessage( context, context.getResources().getString( R.string.server_error ), Toast.LENGTH_LONG );
			}
		} );

	}

}
