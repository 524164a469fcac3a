/*
 * Lists a student's exam results and opens a detail screen for the tapped row. Students see their
 * own results, while other users pass "Student_id" and "Student_name" in the intent. With a
 * connection, fetchExams sends a request whose shared examsCallback fills exams and refreshes the
 * adapter; for students and parents it also replaces each result in the local database. Offline,
 * exams is loaded from that database. A tap opens ResultDetailStaffActivity for staff with the
 * marks and summary values, or ResultDetailActivity for students and parents, which gets the marks
 * only when online.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.ResultExamListAdapter;
import com.brirotro.edu.beans.ExamResult2;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that displays list of student exams
 *
 */
public class ResultExamListActivity extends BaseAppCompatActivity {
	/**
	 * Backing list of the adapter; the callback adds to it in place, so notifyDataSetChanged shows
	 * the new rows.
	 */
	private ArrayList<ExamResult2> exams;
	private ListView examList;
	private Context context;
	/**
	 * studentName stays null for student users, so the "student_name" extra sent on a tap is null
	 * for them.
	 */
	private String studentId, studentName;
	private EduDatabase database;
	private TextView noRecordText;
	private ResultExamListAdapter adapter;
	/**
	 * Built once in onCreate and passed to each fetchExams call.
	 */
	private ApiCallback<ResponseBody> examsCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_result_exam_list );
		context = this;
		showBanner( findViewById( R.id.adView ), 29 );
		noRecordText = (TextView) findViewById( R.id.noRecordTextView );
		ApiClient.getInstance().createService();
		database   = new EduDatabase( context );
		examList   = (ListView) findViewById( R.id.result_exam_list );
		if ( userData.isStudent() ) {
			studentId = userData.userId;
			setToolbarTitle( "Results" );
		}
		else {
			Intent intent = getIntent();
			studentId = intent.getStringExtra( "Student_id" );
			studentName = intent.getStringExtra( "Student_name" );
			setToolbarTitle( "Results - " + studentName );
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setDisplayShowTitleEnabled( false );

		examsCallback = new ApiCallback<ResponseBody>( loadingDialog ) {

			@Override
			public void onResponse( Call<ResponseBody> call, Response<ResponseBody> response ) {
				try {
					JSONObject obj = new JSONObject( response.body().string() );
					if ( obj.getString( "status" ).equalsIgnoreCase(
							"ok" ) ) {
						LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast(
								new Intent( "on_app_foreground" ).putExtra( "dashboard_item", 15 ) );
						JSONArray results = obj.getJSONArray( "data" );

						for (int i = 0; i < results.length(); i++) {
							JSONObject ex = results.getJSONObject( i );
							// Each row stores its class as "[standard-division]", e.g. "[5-A]" for
							// standard 5 and division A. It also keeps the show flags and summary
							// values that are read on a tap.
							exams.add( new ExamResult2( Integer.parseInt( ex.getString( "result_id" ) ),
									ex.getString( "title" ), ex.getString( "result_date" ), ex.getString( "result_details" ),
									"[" + ex.getString( "standard" ) + "-" + ex.getString( "division" ) + "]",
									ex.getString( "show_total" ), ex.getString( "show_percentage" ), ex.getString( "total_marks" ), ex.getString( "percentage" ) ) );


							// Only students and parents keep an offline copy. An existing row with
							// the same result_id is deleted first, so the insert replaces it
							// rather than adding a second row. The stored copy leaves out the show
							// flags, total and percentage.
							if ( userData.isStudent()  || userData.isParent()) {
								if ( database.hasRowWithValue( "results", "result_id", ex.getString( "result_id" ) ) ) {
									database.deleteResultById( Integer.parseInt( ex.getString( "result_id" ) ) );
								}
								ExamResult2 exam = new ExamResult2(
										Integer.parseInt( ex.getString( "result_id" ) ), ex.getString( "title" ),
										ex.getString( "result_date" ), ex.getString( "result_details" ),
										"[" + ex.getString( "standard" ) + "-" + ex.getString( "division" ) + "]" );
								database.insertResult( studentId, ex.getString( "student_name" ), exam );
							}

						}
						// adapter is assigned in onCreate only after the request is enqueued, so
						// this line relies on it being set before the response is handled.
						adapter.notifyDataSetChanged();

					}
					else {
						// On a status other than "ok", the server's "messages" text is shown in
						// the empty view.
						noRecordText.setText( obj.getString( "messages" ) );
						CommonUtils.setEmptyView( examList, noRecordText );
					}
					if ( loadingDialog.isShowing() )
						loadingDialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText( context, R.string.toast_parsing_error, Toast.LENGTH_SHORT ).show();
					adapter.notifyDataSetChanged();
					if ( loadingDialog.isShowing() )
						loadingDialog.dismiss();
				}
			}
			@Override
			public void onFailure( Call<ResponseBody> call, Throwable t ) {
				super.onFailure( call, t );
				// While isRetrying reports true, the dialog and list are left untouched; only a
				// final failure shows the server error in the empty view.
				if ( isRetrying()) {
					return;
				}
				if ( loadingDialog.isShowing() ) {
					loadingDialog.dismiss();
				}
				noRecordText.setText( context.getResources().getString( R.string.server_error ) );
				CommonUtils.setEmptyView( examList, noRecordText );
			}
		};


		// exams must be assigned before the adapter is built below, because the adapter receives
		// this same list.
		if ( CommonUtils.isNetworkAvailable( context ) ) {
			exams = new ArrayList<>();
			fetchExams( studentId );
		}

		// load from database
		else {
			exams = database.getResults( studentId );
			// Offline with nothing stored, the empty view shows the no-connection image.
			if ( exams.isEmpty() ) {
				noRecordText.setCompoundDrawablesWithIntrinsicBounds( 0,
						R.drawable.ic_no_connection_image, 0, 0 );
				CommonUtils.setEmptyView( examList, noRecordText );
			}
		}

		adapter = new ResultExamListAdapter( context, exams );

		examList.setAdapter( adapter );
		examList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent;
				// For staff, the date, marks and summary values travel in the intent because the
				// staff screen reads nothing else. Percentage and total are sent only when their
				// show flag is "1".
				if ( !userData.isStudent() && !userData.isParent() ) {
					intent = new Intent( context, ResultDetailStaffActivity.class );
					intent.putExtra( "Result_date", exams.get( pos ).resultDate );
					intent.putExtra( "Result_Details", ( (TextView) view.findViewById( R.id.result_details ) ).getText().toString().trim() );

					if ( exams.get( pos ).showPercentage.equals( "1" ) ) {
						intent.putExtra( "percentage", exams.get( pos ).percentage );
					}

					if ( exams.get( pos ).showTotal.equals( "1" ) ) {
						intent.putExtra( "total_marks", exams.get( pos ).totalMarks );
					}
				}
				else {
					intent = new Intent( context, ResultDetailActivity.class );

					// Offline, students and parents get no marks extra, so ResultDetailActivity
					// falls back to the database using Result_id.
					if ( CommonUtils.isNetworkAvailable( context ) ) {
						if ( exams.get( pos ).showPercentage.equals( "1" ) ) {
							intent.putExtra( "percentage", exams.get( pos ).percentage );
						}
						if ( exams.get( pos ).showTotal.equals( "1" ) ) {
							intent.putExtra( "total_marks", exams.get( pos ).totalMarks );
						}
						intent.putExtra( "Result_date", exams.get( pos ).resultDate );
						intent.putExtra( "Result_Details", ( (TextView) view.findViewById( R.id.result_details ) ).getText().toString().trim() );
					}
				}
				intent.putExtra( "Student_id", studentId );
				// The result id and exam title are read from the tapped row's views, not from
				// exams.
				intent.putExtra( "Result_id", ( (TextView) view.findViewById( R.id.result_exam_id ) ).getText().toString().trim() );
				intent.putExtra( "student_name", studentName);
				intent.putExtra( "exam_title", ( (TextView) view.findViewById( R.id.result_exam_name ) ).getText().toString().trim() );
				startActivity( intent );
			}
		} );

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}


	private void fetchExams(String studentId) {
		loadingDialog.show();
		ApiClient
				.getInstance()
				.getService()
				.fetchResultByStudentId( userData.token, studentId ).enqueue( examsCallback );
	}

}
