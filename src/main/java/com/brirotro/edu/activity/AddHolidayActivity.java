/*
 * Lets a user create, edit or delete a school holiday or a multi-day vacation and send it to the
 * server. onCreate builds the form and sets both dates to today at midnight. When a JSON-encoded
 * Holiday arrives in the intent, it switches to edit mode and fills the form from it. The two date
 * pickers write the shared startDate and endDate calendars, which saveHoliday later formats
 * into a JSON body. Create, update and delete all enqueue the same holidayCallback, which closes
 * the screen with RESULT_OK once the server answers with status ok.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.brirotro.edu.beans.Holiday;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddHolidayActivity extends BaseAppCompatActivity {

    /**
     * Both start out pointing at the same midnight-of-today calendar. The pickers and edit-mode
     * parsing replace them with new Calendar objects, and saveHoliday reads them only at submit
     * time.
     */
    private Calendar startDate, endDate;
    /**
     * Null means a new holiday is being added. Non-null changes the title, the button text, the
     * delete menu item's visibility and which request is sent on submit.
     */
    private Holiday editingHoliday = null;
    private EditText holidayNameInput;
    private AppCompatButton applyButton;
    TextView dateTitleView, fromLabelView;
    View toDateContainer;
    /**
     * Shared by the create, update and delete requests, so all three end the same way on success.
     */
    private ApiCallback<ResponseBody> holidayCallback;
    private TextView startDateView, endDateView, dialogTitleView;
    private SwitchCompat sendNotificationSwitch;
    private DatePickerDialog datePickerDialog;

    /**
     * Shows a picker seeded with the current end date and writes the choice back to endDate and
     * its label. The picker's lower bound is the start date, so an end date earlier than the start
     * cannot be chosen.
     */
    public void onClickEndDate(View v) {
        dialogTitleView = new TextView(getApplicationContext());
        dialogTitleView.setText("Select Date");
        dialogTitleView.setTextColor(getResources().getColor(R.color.white));
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitleView.setPadding(0, 10, 0, 10);
        dialogTitleView.setTextSize(20);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        dialogTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // DatePicker reports months counted from zero, which is the base
                        // GregorianCalendar's constructor expects, so the value passes straight
                        // through. The new calendar's time is midnight.
                        endDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                        endDateView.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(endDate.getTime()));

                    }
                }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH),
                endDate.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.getDatePicker().setMinDate(startDate.getTime().getTime());

        datePickerDialog.setCustomTitle(dialogTitleView);

        datePickerDialog.show();
    }

    /**
     * Shows a picker seeded with the current start date. It sets no lower bound, so the start may
     * move either way. When the start moves past the end date, the end date is pulled forward to
     * match.
     */
    public void onClickStartDate(View v) {
        dialogTitleView = new TextView(getApplicationContext());
        dialogTitleView.setText("Select Date");
        dialogTitleView.setTextColor(getResources().getColor(R.color.white));
        dialogTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogTitleView.setPadding(0, 10, 0, 10);
        dialogTitleView.setTextSize(20);
        dialogTitleView.setBackgroundColor(getResources().getColor(R.color.purple));
        dialogTitleView.setTypeface(null, Typeface.BOLD);

        datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        startDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                        startDateView.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(startDate.getTime()));

                        // Example: with the end on day 10 and a new start on day 12, the end date
                        // and its label both become day 12. A start on day 8 leaves the end alone.
                        if (startDate.getTime().after(endDate.getTime())) {
                            endDate = startDate;
                            endDateView.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(endDate.getTime()));
                        }

                    }
                }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setCustomTitle(dialogTitleView);

        datePickerDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_holiday);

        // Runs before any getService() call made by this screen.
        ApiClient.getInstance().createService();

        showBanner(findViewById(R.id.adView), 81);

        startDateView = (TextView) findViewById(R.id.tvStartDate);
        endDateView = (TextView) findViewById(R.id.tvEndDate);
        sendNotificationSwitch = (SwitchCompat) findViewById(R.id.switchSendNotification);
        holidayNameInput = (EditText) findViewById(R.id.etHolidayName);

        applyButton = (AppCompatButton) findViewById(R.id.btnApplyLeave);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                saveHoliday();
            }
        });

        // The intent extra holds the Holiday as a JSON string. An absent or empty extra keeps the
        // screen in add mode.
        if (getIntent().hasExtra("holidayBean") && !TextUtils.isEmpty(getIntent().getStringExtra("holidayBean"))) {
            editingHoliday = new Gson().fromJson(getIntent().getStringExtra("holidayBean"), Holiday.class);
        }

        setToolbarTitle(getString((editingHoliday == null) ? R.string.activity_title_add_holiday : R.string.activity_title_edit_holiday));

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RadioButton radioHoliday = (RadioButton) findViewById(R.id.radioButtonHoliday);
        radioHoliday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDateMode(isChecked);
            }
        });

        dateTitleView = (TextView) findViewById(R.id.tvDateTitle);
        fromLabelView = (TextView) findViewById(R.id.tvLabelFrom);
        toDateContainer = findViewById(R.id.containerToDate);

        // Every date label in this screen uses this English pattern: day, short month name, year
        // and weekday name.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH);
        startDate = Calendar.getInstance();
        startDate.setTime(CommonUtils.getTodayDate());
        // Clearing the time fields makes today's value midnight, matching the midnight calendars
        // the pickers produce. As a result, the after() check in onClickStartDate compares whole
        // days only.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        endDate = startDate;

        startDateView.setText(sdf.format(startDate.getTime()));
        endDateView.setText(sdf.format(endDate.getTime()));

        // Starts in the single-date layout. The holiday radio's listener, registered above,
        // switches the layout when its checked state changes.
        setDateMode(true);

        if (editingHoliday != null) {
            applyButton.setText("Update");
            holidayNameInput.setText(editingHoliday.holidayName);
            // The type string decides which fields are read. A holiday, matched
            // case-insensitively, uses the single date field; anything else is treated as a
            // vacation and uses startDate and endDate.
            boolean isSingleDay = editingHoliday.type.equalsIgnoreCase("holiday");

            // These calls run after the holiday radio's listener is registered, so any change they
            // cause to that radio also updates the date layout.
            if (isSingleDay) radioHoliday.setChecked(true);
            else ((RadioButton) findViewById(R.id.radioButtonVacation)).setChecked(true);

            if (isSingleDay) {
                try {
                    startDate = Calendar.getInstance();
                    // Server dates are parsed with the ISO format from CommonUtils, and a parse
                    // failure is only printed.
                    startDate.setTime(CommonUtils.getIsoDateFormat().parse(editingHoliday.date));
                    endDate = startDate;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    startDate = Calendar.getInstance();
                    startDate.setTime(CommonUtils.getIsoDateFormat().parse(editingHoliday.startDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    endDate = Calendar.getInstance();
                    endDate.setTime(CommonUtils.getIsoDateFormat().parse(editingHoliday.endDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Labels are rewritten here because the ones set earlier in onCreate showed today's
            // date.
            startDateView.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(startDate.getTime()));
            endDateView.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(endDate.getTime()));
        }

        // Dismisses the loading dialog first, then shows the server's messages text whatever the
        // status. Only status ok sets RESULT_OK and closes the screen, so an error response leaves
        // the form open for another try.
        holidayCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Toast.makeText(AddHolidayActivity.this, json.getString("messages"), Toast.LENGTH_SHORT).show();

                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddHolidayActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() reports true, this returns before dismissing, so the loading
                // dialog stays on screen.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_holiday, menu);

        MenuItem item = menu.findItem(R.id.delete);

        // Delete is offered only in edit mode and only when the stored user data has holiday
        // permission equal to 1. Without stored data the item stays hidden.
        boolean show = editingHoliday != null && getModulePermissions() != null && getModulePermissions().holidays.canDelete == 1;
        item.setVisible(show);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.delete:

                new AlertDialog.Builder(AddHolidayActivity.this)
                        .setTitle("Confirm Delete")
                        .setMessage("Are you sure you want to delete this Holiday?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checks run in order: network first, then a non-empty id, and
                                // only then is the loading dialog shown. An early return therefore
                                // never leaves the dialog open.
                                if (!CommonUtils.isNetworkAvailable(AddHolidayActivity.this)) {
                                    CommonUtils.showNoInternetToast(getApplicationContext());
                                    return;
                                }

                                if (TextUtils.isEmpty(editingHoliday.id)) {
                                    Toast.makeText(getApplicationContext(), "Invalid Holiday ID!", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                loadingDialog.show();
                                // Uses the shared holidayCallback, so a successful delete also
                                // returns RESULT_OK and closes the screen.
                                ApiClient.getInstance().getService().deleteHoliday(userData.token, editingHoliday.id).enqueue(holidayCallback);
                            }
                        })
                        .setNegativeButton("No", null)
                        .create().show();


                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the name and checks the network, then builds a JSON body from the form. In add
     * mode it sends a create request; in edit mode it sends an update for editingHoliday's id.
     * Both dates and the radio-selected type are always included.
     */
    private void saveHoliday() {
        if (TextUtils.isEmpty(holidayNameInput.getText().toString().trim())) {
            Toast.makeText(AddHolidayActivity.this, "Holiday Name cannot be blank!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody body;

        JSONObject json = new JSONObject();
        try {
            // Editing keeps the holiday's existing repeat flag, converted to text. A new holiday
            // always sends 0.
            json.put("repeat_annually", editingHoliday != null ? "" + editingHoliday.repeatAnnually : "0");
            json.put("holiday_name", holidayNameInput.getText().toString().trim());
            // date and start_date both carry startDate in year-month-day form with zero-padded
            // month and day, so the server gets the single date under either key.
            json.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(startDate.getTime()));

            json.put("start_date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(startDate.getTime()));
            json.put("end_date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(endDate.getTime()));
            json.put("type", ((RadioButton) findViewById(R.id.radioButtonHoliday)).isChecked() ? "holiday" : "vacation");
            // The notification switch maps to is_published as yes or no.
            json.put("is_published", sendNotificationSwitch.isChecked() ? "yes" : "no");

            if (editingHoliday != null) {
                json.put("id", editingHoliday.id);
            }

            // A JSON or encoding error stops the submit here, before the loading dialog is shown
            // or the keyboard hidden.
            body = RequestBody.create(MediaType.parse("application/json"), json.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        hideKeyboard();

        if (editingHoliday == null) {
            ApiClient.getInstance().getService().requestHolidays(userData.token, body).enqueue(holidayCallback);
        } else {
            ApiClient.getInstance().getService().updateHoliday(userData.token, editingHoliday.id, body).enqueue(holidayCallback);
        }
    }

    /**
     * Only the title text and visibility change. The stored dates are untouched, so submitting in
     * holiday mode still sends whatever endDate currently holds.
     */
    void setDateMode(boolean holidayMode) {
        if (holidayMode) {
            dateTitleView.setText("Date");
            fromLabelView.setVisibility(View.GONE);
            toDateContainer.setVisibility(View.GONE);
        } else {
            dateTitleView.setText("Duration");
            fromLabelView.setVisibility(View.VISIBLE);
            toDateContainer.setVisibility(View.VISIBLE);
        }
    }

}
