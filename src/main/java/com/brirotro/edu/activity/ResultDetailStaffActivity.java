/*
 * Displays a result's marks for staff users using only intent extras, with no network or database
 * access. onCreate parses "Result_date" for the title and parses the "Result_Details" JSON array
 * of ExamResult. It builds the rows as a "Subject"/"Score" header, the parsed marks, then optional
 * "Total Marks" and "Percentage" rows. ResultExamListActivity adds those two extras only when the
 * exam's show flags are "1".
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.MarkListAdapter;
import com.brirotro.edu.beans.ExamResult;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity that displays student marks inside list view
 */
public class ResultDetailStaffActivity extends BaseAppCompatActivity {

	/**
	 * Parsed marks from the Result_Details extra, before the header and summary rows are added
	 * around them.
	 */
	private List<ExamResult> details = new ArrayList<>();
	private Date resultDate;

	/**
	 * Hands RESULT_OK with an empty intent back to the caller before closing.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_detail);
		SimpleDateFormat dateParser = CommonUtils.getIsoDateFormat();
		SimpleDateFormat monthYearFormat = new SimpleDateFormat(
				"MMMM yyyy", Locale.getDefault());
		showBanner(findViewById(R.id.adView), 30);
		ListView marksList = (ListView) findViewById(R.id.student_marks_list);
		ArrayList<ExamResult> marks = new ArrayList<>();
		setToolbarTitle("Result");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		Intent intent = getIntent();
		String resultDateText = intent.getStringExtra("Result_date");
		String resultDetails = intent.getStringExtra("Result_Details");
		String title = intent.getStringExtra("exam_title");
		// A missing or malformed date is only logged, leaving resultDate as it was.
		try {
			resultDate = dateParser.parse(resultDateText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The title reads "<exam title>, <Month Year>", e.g. "Finals, June 2021".
		setToolbarTitle(title + ", " + monthYearFormat.format(resultDate));

		Type type = new TypeToken<List<ExamResult>>() {
		}.getType();
		details = new Gson().fromJson(resultDetails, type);
		marks.add(new ExamResult("Subject", "Score", ""));
		marks.addAll(details);
		if (intent.hasExtra("total_marks")) {
			marks.add(new ExamResult("Total Marks", intent.getStringExtra("total_marks"), ""));

		}
		if (intent.hasExtra("percentage")) {
			marks.add(new ExamResult("Percentage", intent.getStringExtra("percentage"), ""));

		}
		if (marks.isEmpty()) {
			CommonUtils.showMessage(this,
					getResources().getString(R.string.no_record),
					Toast.LENGTH_SHORT);
		} else {
			marksList.setAdapter(new MarkListAdapter(this, marks));
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
