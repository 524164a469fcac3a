/*
 * Shows the schedule for one exam to staff. The exam name and a JSON array of ExamSchedule entries
 * are read from the launching intent. Each entry's date is turned into a readable label, and the
 * entry is wrapped in a ClassInfo for ExamDetailListAdapter. An empty-state message is shown when
 * nothing can be listed.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.ExamDetailListAdapter;
import com.brirotro.edu.beans.ClassInfo;
import com.brirotro.edu.beans.ExamSchedule;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ExamDetailsStaffActivity extends BaseAppCompatActivity {

	/**
	 * Starts empty and is replaced by the Gson result in onCreate; it is only read there.
	 */
	private List<ExamSchedule> preExamDetailsList = new ArrayList<>();

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_detail);

		showBanner(findViewById(R.id.adView), 27);

		final TextView noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
		noRecordTextView.setText(getResources().getString(R.string.exam_detail_no_data));
		// Failures outside the inner try, such as getSupportActionBar returning null, are only
		// logged and leave the list without an empty view.
		try {
			ListView preExamListView = (ListView) findViewById(R.id.exam_detail_list);
			ArrayList<ClassInfo> exam_info = new ArrayList<>();
			Intent previous_intent = getIntent();
			setToolbarTitle(("Exam - " + previous_intent.getStringExtra("Exam_name")));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			try {
				Type resultType = new TypeToken<List<ExamSchedule>>() {
				}.getType();
				// A null or missing "Exam_details" extra makes fromJson return null, so the loop
				// below throws and is caught, which shows the empty view.
				preExamDetailsList = new Gson().fromJson(previous_intent.getStringExtra("Exam_details"), resultType);
				// Formats as day number, short month name and full weekday, in the device locale.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM , EEEE", Locale.getDefault());
				for (ExamSchedule x : preExamDetailsList) {
					// exam date arrives as day/month/year
					String[] date = x.date.split("/");
					// GregorianCalendar months are zero-based, so a middle field of 3 becomes 2
					// (March). A date with fewer than three parts or non-numeric text throws here,
					// which drops every row and shows the empty view.
					Calendar myCal = new GregorianCalendar(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
					exam_info.add(new ClassInfo(sdf.format(myCal.getTime()),
							x.startTime + " - " + x.finishTime,
							CommonUtils.capitalize(x.subject),
							x.examDetails,
							x.total));
				}
				// Reached with no rows when the JSON is an empty array.
				if (exam_info.isEmpty()) {
					noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
					CommonUtils.setEmptyView(preExamListView, noRecordTextView);
				} else {
					preExamListView.setAdapter(new ExamDetailListAdapter(this, exam_info));
				}
			} catch (Exception e) {
				e.printStackTrace();
				noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
				CommonUtils.setEmptyView(preExamListView, noRecordTextView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
