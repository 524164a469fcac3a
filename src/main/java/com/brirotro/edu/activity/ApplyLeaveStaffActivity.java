/*
 * Lets a staff member request leave: it loads the available leave types from the server, gathers a
 * date range, optional half-day settings and a reason, then posts the request and closes with
 * RESULT_OK once the server answers "ok". onCreate builds the form with today as both start and
 * end, then calls loadLeaveTypes, which fills the leave type spinner. The two date pickers replace
 * the startDate and endDate fields and call updateDurationOptions. That method picks which
 * half-day modes are offered, and setPartialDayMode shows the matching half spinners. The apply
 * button runs submitLeave, which checks the form and maps the chosen labels to numeric codes in
 * the JSON body.
 */
package com.brirotro.edu.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.ApiCallback;
import api.ApiClient;
import com.brirotro.edu.beans.leave.LeaveType;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both network calls share the inherited loadingDialog. Each shows it before the request, and the
 * callbacks dismiss it.
 */
public class ApplyLeaveStaffActivity extends BaseAppCompatActivity {

  /**
   * partialDayModeSpinner always holds either leaveModes or immediateLeaveModes.
   * partialDayOneSpinner and partialDayTwoSpinner hold days, set each time setPartialDayMode runs.
   */
  private CustomSpinner leaveTypeSpinner, partialDayModeSpinner, partialDayOneSpinner, partialDayTwoSpinner;
  private TextView tvStartDate, tvEndDate;
  private SwitchCompat switchPartialDays;
  private LeaveTypeAdapter leaveTypeAdapter;
  /**
   * containerPartialDays is shown only while the switch is on. The two inner containers are
   * toggled by setPartialDayMode.
   */
  private View containerPartialDays, containerPartialDayOneSpinner, containerPartialDayTwoSpinner;

  private TextView tvOnePartialDay, tvTwoPartialDay;
  private EditText etComment;
  private AppCompatButton btnApplyLeave;
  View mainContainer;
  View errorContainer;
  TextView tvError;

  /**
   * Index 0 is always the "Select Leave Type" placeholder with id "-1". The server's types follow
   * from index 1.
   */
  private List<LeaveType> leaveTypes;

  /**
   * Both are set to midnight of the current date in onCreate and share one Calendar object until a
   * picker assigns a new one. They are only ever reassigned, never changed in place, so the
   * sharing is harmless.
   */
  private Calendar startDate, endDate;
  private DatePickerDialog datePickerDialog;
  /**
   * The custom dialog title, rebuilt on every picker click.
   */
  private TextView textView;
  /**
   * The position of each label equals the case in setPartialDayMode and the "type" code sent by
   * submitLeave, for example "Start Day Only" is position 2 and type 2.
   */
  private String[] leaveModes = new String[]{"None", "All Days", "Start Day Only", "End Day Only",
      "Start & End Day"};
  /**
   * The first two entries of leaveModes, so positions 0 and 1 mean the same thing whichever list
   * is showing. It is offered when start and end fall on the same day.
   */
  private String[] immediateLeaveModes = new String[]{"None", "All Days"};
  /**
   * submitLeave matches these exact labels and sends First Half as 1 and Second Half as 2.
   */
  private String[] days = new String[]{"First Half", "Second Half"};

  /**
   * Opens a picker preset to the current endDate. Choosing a date replaces endDate and refreshes
   * the half-day options.
   */
  public void onClickEndDate(View view) {
    textView = new TextView(getApplicationContext());
    textView.setText("Select End Date");
    textView.setTextColor(getResources().getColor(R.color.white));
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
    textView.setPadding(0, 10, 0, 10);
    textView.setTextSize(20);
    textView.setBackgroundColor(getResources().getColor(R.color.purple));
    textView.setTypeface(null, Typeface.BOLD);

    datePickerDialog =
        new DatePickerDialog(ApplyLeaveStaffActivity.this, new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            endDate = new GregorianCalendar(year, month, dayOfMonth);
            tvEndDate.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(
                endDate.getTime()));
            updateDurationOptions();
          }
        }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH),
            endDate.get(Calendar.DAY_OF_MONTH));

    DatePicker datePicker = datePickerDialog.getDatePicker();
    // Because the minimum is the current startDate, this picker cannot produce an end before the
    // start. The start picker handles the opposite case on its own.
    datePicker.setMinDate(startDate.getTime().getTime()); // min endDate : selected startDate
    datePickerDialog.setCustomTitle(textView);
    datePickerDialog.show();
  }

  /**
   * Retries the leave type load after the error screen, once ViewUtils has handled the clicked
   * view.
   */
  public void onClickRefresh(View view) {
    ViewUtils.bounce(view);
    loadLeaveTypes();
  }

  /**
   * Opens a picker preset to the current startDate. It has no minimum date, so a start later than
   * the end is possible and is fixed inside the listener.
   */
  public void onClickStartDate(View view) {
    textView = new TextView(getApplicationContext());
    textView.setText("Select Start Date");
    textView.setTextColor(getResources().getColor(R.color.white));
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
    textView.setPadding(0, 10, 0, 10);
    textView.setTextSize(20);
    textView.setBackgroundColor(getResources().getColor(R.color.purple));
    textView.setTypeface(null, Typeface.BOLD);

    datePickerDialog = new DatePickerDialog(ApplyLeaveStaffActivity.this,
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // The new Calendar is at midnight, so the after() check below compares whole days
            // against endDate.
            startDate = new GregorianCalendar(year, month, dayOfMonth);
            tvStartDate.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(
                startDate.getTime()));
            // Pushes the end forward to the new start so the range never runs backwards. For
            // example, if the end is the 5th and the new start is the 8th, both become the 8th.
            if (startDate.getTime().after(endDate.getTime())) {
              endDate = startDate;
              tvEndDate.setText(new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(
                  endDate.getTime()));
            }
            // Runs on every pick. Moving the start onto or off the end date switches between the
            // two-mode and five-mode lists.
            updateDurationOptions();
          }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
        startDate.get(Calendar.DAY_OF_MONTH));

    datePickerDialog.setCustomTitle(textView);
    datePickerDialog.show();
  }

  /**
   * Builds the form, sets both dates to today, and starts loading leave types. The form cannot be
   * submitted usefully until that load fills the spinner.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_apply_leave_staff);
    // Runs before either request method calls getService() on the same ApiClient instance.
    ApiClient.getInstance().createService();
    setToolbarTitle(getString(R.string.activity_title_apply_staff_leave));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    showBanner(findViewById(R.id.adView), 68);

    leaveTypeSpinner = (CustomSpinner) findViewById(R.id.leaveTypeSpinner);
    partialDayModeSpinner = (CustomSpinner) findViewById(R.id.partialDayModeSpinner);
    partialDayOneSpinner = (CustomSpinner) findViewById(R.id.partialDayOneSpinner);
    partialDayTwoSpinner = (CustomSpinner) findViewById(R.id.partialDayTwoSpinner);
    tvStartDate = (TextView) findViewById(R.id.tvStartDate);
    tvEndDate = (TextView) findViewById(R.id.tvEndDate);
    switchPartialDays = (SwitchCompat) findViewById(R.id.switchPartialDays);
    containerPartialDays = findViewById(R.id.containerPartialDays);
    containerPartialDayOneSpinner = findViewById(R.id.containerPartialDayOneHalf);
    containerPartialDayTwoSpinner = findViewById(R.id.containerPartialDayTwoHalf);
    tvOnePartialDay = (TextView) findViewById(R.id.tvOnePartialDay);
    tvTwoPartialDay = (TextView) findViewById(R.id.tvTwoPartialDay);
    etComment = (EditText) findViewById(R.id.etComment);
    btnApplyLeave = (AppCompatButton) findViewById(R.id.btnApplyLeave);
    btnApplyLeave.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        submitLeave();
      }
    });

    mainContainer = findViewById(R.id.exam_mainContainer);
    errorContainer = findViewById(R.id.errorContainer);

    tvError = (TextView) findViewById(R.id.tvError);

    // Removes the time of day so the stored dates are plain days and the date comparisons work on
    // whole days.
    startDate = Calendar.getInstance();
    startDate.setTime(CommonUtils.getTodayDate());
    startDate.set(Calendar.HOUR_OF_DAY, 0);
    startDate.set(Calendar.MINUTE, 0);
    startDate.set(Calendar.SECOND, 0);
    startDate.set(Calendar.MILLISECOND, 0);
    // Start and end begin equal, which is why the mode spinner starts with immediateLeaveModes
    // below.
    endDate = startDate;

    tvStartDate.setText(
        new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(startDate.getTime()));
    tvEndDate.setText(
        new SimpleDateFormat("dd MMM yyyy, EEEE", Locale.ENGLISH).format(endDate.getTime()));

    partialDayModeSpinner.setAdapter(
        new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
            new ArrayList(Arrays.asList(immediateLeaveModes))));

    // Whenever the mode changes, setPartialDayMode shows or hides the half-day spinners to match.
    partialDayModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        setPartialDayMode(i);
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    switchPartialDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        containerPartialDays.setVisibility(b ? View.VISIBLE : View.GONE);
        // Turning the switch off resets the mode to "None" (position 0). setPartialDayMode hides
        // the half spinners for that position.
        if (!b) partialDayModeSpinner.setSelection(0);
      }
    });

    loadLeaveTypes();
  }

  /**
   * Up navigation hides the keyboard and goes back, and the item is still passed to the
   * superclass.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      hideKeyboard();
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Takes a position in leaveModes or immediateLeaveModes. Each case sets a new days adapter,
   * which returns the half spinners to "First Half".
   */
  private void setPartialDayMode(int mode) {
    switch (mode) {
      case 1:
        containerPartialDayOneSpinner.setVisibility(View.VISIBLE);
        containerPartialDayTwoSpinner.setVisibility(View.GONE);
        tvOnePartialDay.setText("Duration: ");
        partialDayOneSpinner.setAdapter(
            new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
                new ArrayList(Arrays.asList(days))));
        break;
      case 2:
        containerPartialDayOneSpinner.setVisibility(View.VISIBLE);
        containerPartialDayTwoSpinner.setVisibility(View.GONE);
        tvOnePartialDay.setText("Start Day: ");
        partialDayOneSpinner.setAdapter(
            new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
                new ArrayList(Arrays.asList(days))));
        break;
      case 3:
        containerPartialDayOneSpinner.setVisibility(View.VISIBLE);
        containerPartialDayTwoSpinner.setVisibility(View.GONE);
        tvOnePartialDay.setText("End Day: ");
        partialDayOneSpinner.setAdapter(
            new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
                new ArrayList(Arrays.asList(days))));
        break;
      // "Start & End Day" is the only mode that needs two half-day choices, so it is the only case
      // that shows the second container.
      case 4:
        containerPartialDayOneSpinner.setVisibility(View.VISIBLE);
        containerPartialDayTwoSpinner.setVisibility(View.VISIBLE);
        tvOnePartialDay.setText("Start Day: ");
        partialDayOneSpinner.setAdapter(
            new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
                new ArrayList(Arrays.asList(days))));
        tvTwoPartialDay.setText("End Day:   ");
        partialDayTwoSpinner.setAdapter(
            new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
                new ArrayList(Arrays.asList(days))));
        break;
      // Covers "None" (0) and any other position by hiding both half spinners.
      default:
        containerPartialDayOneSpinner.setVisibility(View.GONE);
        containerPartialDayTwoSpinner.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Shows the error panel without hiding mainContainer.
   */
  private void showError(String error) {
    errorContainer.setVisibility(View.VISIBLE);
    // Passing null or an empty message, as the offline check does, shows the generic connection
    // message.
    tvError.setText(
        TextUtils.isEmpty(error) ? getString(R.string.internet_connection_message) : error);
  }

  /**
   * Fetches the leave types and fills leaveTypeSpinner. It is called from onCreate and again from
   * the refresh button.
   */
  private void loadLeaveTypes() {
    // When offline it returns before building a request, leaving only the error panel showing.
    if (!CommonUtils.isNetworkAvailable(this)) {
      showError(null);
      return;
    }

    JSONObject jsonObject = new JSONObject();
    RequestBody requestBody;
    try {
      // Asks for every leave type. The leave_type filter is sent empty.
      jsonObject.put("action_type", "all_leave_type");
      jsonObject.put("leave_type", "");

      requestBody =
          RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
    } catch (JSONException | UnsupportedEncodingException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong,
          Toast.LENGTH_SHORT).show();
      return;
    }

    loadingDialog.show();
    ApiClient.getInstance()
        .getService()
        .fetchLeaveTypes(userData.token, requestBody)
        .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
          // Any failure to read or parse the response ends in the catch below, which shows a
          // parsing error.
          @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            try {
              JSONObject node = new JSONObject(response.body().string());
              // A status other than "ok" shows the server's "messages" text and leaves the spinner
              // unchanged.
              String status = node.getString("status");
              if (!status.equalsIgnoreCase("ok")) {
                showError(node.getString("messages"));
                return;
              }

              // Reads the "data" string into a LeaveType list, with the target type given by the
              // anonymous TypeToken subclass.
              List<LeaveType> list = new Gson().fromJson(node.getString("data"),
                  new TypeToken<List<LeaveType>>() {
                  }.getType());
              // An empty list shows an error instead of a spinner that would hold only the
              // placeholder.
              if (list.isEmpty()) {
                showError("Oops!\nNo Leave Types available!");
                return;
              }

              leaveTypes = new ArrayList<>();
              // The placeholder makes index 0 mean "nothing chosen". submitLeave rejects position
              // 0.
              leaveTypes.add(new LeaveType("-1", "Select Leave Type"));
              leaveTypes.addAll(list);
              leaveTypeAdapter = new LeaveTypeAdapter(getApplicationContext(), leaveTypes);
              leaveTypeSpinner.setAdapter(leaveTypeAdapter);

              // The form becomes visible and the error panel is hidden only on a fully successful
              // load.
              mainContainer.setVisibility(View.VISIBLE);
              errorContainer.setVisibility(View.GONE);
            } catch (Exception e) {
              e.printStackTrace();
              showError(getString(R.string.toast_parsing_error));
              Toast.makeText(ApplyLeaveStaffActivity.this,
                  R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            }
          }

          // The base callback runs first. While it is retrying, the dialog stays up and no error
          // is shown.
          @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
            super.onFailure(call, t);
            if (isRetrying()) return;
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            showError(getString(R.string.server_error));
          }
        });
  }

  /**
   * Validates the form and submits the leave request. A Toast stops it at the
   * first failed check, in the order leave type, reason, then network.
   */
  private void submitLeave() {
    // Position 0 is the placeholder, which also keeps its id "-1" from being sent.
    if (leaveTypeSpinner.getSelectedItemPosition() == 0) {
      Toast.makeText(this, "Please select a leave type!", Toast.LENGTH_SHORT).show();
      return;
    }

    // Trimmed, so a reason made only of spaces counts as blank.
    if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
      Toast.makeText(this, "Reason cannot be blank!", Toast.LENGTH_SHORT).show();
      return;
    }

    if (!CommonUtils.isNetworkAvailable(this)) {
      CommonUtils.showNoInternetToast(getApplicationContext());
      return;
    }

    JSONObject jsonObject = new JSONObject();
    RequestBody requestBody;
    try {
      // "paid_leave" is sent for every request. The chosen type travels as leave_type_id.
      jsonObject.put("leave_type", "paid_leave");
      // The selected item is the LeaveType returned by LeaveTypeAdapter.getItem. Its string id is
      // sent as an integer.
      jsonObject.put("leave_type_id", Integer.parseInt(((LeaveType) leaveTypeSpinner.getSelectedItem()).id));
      // Uses the day-month-year form, unlike the longer form shown on screen.
      jsonObject.put("start_date", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(startDate.getTime()));
      jsonObject.put("end_date", new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(endDate.getTime()));
      // Switch off, or mode "None", sends type 0 with no half-day fields. For example, "Start &
      // End Day" with First Half then Second Half sends type 4, start_day 1, end_day 2.
      if (switchPartialDays.isChecked()) {
        // Matches the spinner's label text, so these cases must stay identical to the strings in
        // leaveModes and days.
        switch (partialDayModeSpinner.getSelectedItem().toString()) {
          case "None":
            jsonObject.put("type", 0);
            break;
          case "All Days":
            jsonObject.put("type", 1);
            switch (partialDayOneSpinner.getSelectedItem().toString()) {
              case "First Half":
                jsonObject.put("all_days", 1);
                break;
              case "Second Half":
                jsonObject.put("all_days", 2);
                break;
            }
            break;
          case "Start Day Only":
            jsonObject.put("type", 2);
            switch (partialDayOneSpinner.getSelectedItem().toString()) {
              case "First Half":
                jsonObject.put("start_day", 1);
                break;
              case "Second Half":
                jsonObject.put("start_day", 2);
                break;
            }
            break;
          case "End Day Only":
            jsonObject.put("type", 3);
            switch (partialDayOneSpinner.getSelectedItem().toString()) {
              case "First Half":
                jsonObject.put("end_day", 1);
                break;
              case "Second Half":
                jsonObject.put("end_day", 2);
                break;
            }
            break;
          case "Start & End Day":
            jsonObject.put("type", 4);
            switch (partialDayOneSpinner.getSelectedItem().toString()) {
              case "First Half":
                jsonObject.put("start_day", 1);
                break;
              case "Second Half":
                jsonObject.put("start_day", 2);
                break;
            }
            switch (partialDayTwoSpinner.getSelectedItem().toString()) {
              case "First Half":
                jsonObject.put("end_day", 1);
                break;
              case "Second Half":
                jsonObject.put("end_day", 2);
                break;
            }
            break;
        }
      } else {
        jsonObject.put("type", 0);
      }
      // Sends the same trimmed reason that passed the blank check.
      jsonObject.put("reason", etComment.getText().toString().trim());

      requestBody =
          RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
    } catch (JSONException | UnsupportedEncodingException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong,
          Toast.LENGTH_SHORT).show();
      return;
    }

    loadingDialog.show();
    hideKeyboard();
    ApiClient.getInstance()
        .getService()
        .applyLeave(userData.token, requestBody)
        .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
          // The server's "messages" text is shown whatever the status. Only "ok" returns RESULT_OK
          // to the caller and closes the screen.
          @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
            try {
              JSONObject nodes = new JSONObject(response.body().string());
              Toast.makeText(ApplyLeaveStaffActivity.this, nodes.getString("messages"),
                  Toast.LENGTH_SHORT).show();
              if (nodes.getString("status").equalsIgnoreCase("ok")) {
                setResult(RESULT_OK);
                finish();
              }
            } catch (Exception e) {
              e.printStackTrace();
              Toast.makeText(ApplyLeaveStaffActivity.this,
                  R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            }
          }

          // On failure it only dismisses the dialog, after the base callback's handling and unless
          // that callback is retrying.
          @Override public void onFailure(Call<ResponseBody> call, Throwable t) {
            super.onFailure(call, t);
            if (isRetrying()) return;
            if (loadingDialog.isShowing()) loadingDialog.dismiss();
          }
        });
  }

  /**
   * Compares the two displayed date strings. Equal text means a one-day leave, which offers only
   * "None" and "All Days". Otherwise all five modes are offered, with a new adapter in either
   * case.
   */
  private void updateDurationOptions() {
    partialDayModeSpinner.setAdapter(
        new ArrayAdapter(getApplicationContext(), R.layout.spinner_dropdown_item,
            new ArrayList(Arrays.asList(
                tvStartDate.getText().toString().equals(tvEndDate.getText().toString())
                    ? immediateLeaveModes : leaveModes))));
  }

  /**
   * Serves the leaveTypes list to the spinner, placeholder included. Each row shows the type's
   * name.
   */
  class LeaveTypeAdapter extends BaseAdapter {

    List<LeaveType> leaveTypes;
    LayoutInflater inflater;

    LeaveTypeAdapter(Context context, List<LeaveType> leaveTypes) {
      this.inflater = LayoutInflater.from(context);
      this.leaveTypes = leaveTypes;
    }

    @Override public int getCount() {
      return leaveTypes.size();
    }

    @Override public LeaveType getItem(int i) {
      return leaveTypes.get(i);
    }

    /**
     * Always 0, so callers must use positions or getItem rather than item ids.
     */
    @Override public long getItemId(int i) {
      return 0;
    }

    @Override public View getView(int i, View convertView, ViewGroup parent) {
      // A new row is inflated on every call, and the recycled convertView is ignored.
      convertView = inflater.inflate(R.layout.spinner_dropdown_staff_leave_type, null);

      ((TextView) convertView.findViewById(R.id.title)).setText(leaveTypes.get(i).name);

      return convertView;
    }
  }
}
