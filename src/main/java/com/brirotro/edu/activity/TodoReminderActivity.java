/*
 * Shows one day's to-do reminders and lets the user mark each one completed. The list starts from
 * the JSON the intent carries, with no network call. A tap opens a confirm dialog, and "Yes" runs
 * completeTodo, which posts the new status. When the server answers "ok", completeTodo sets
 * RESULT_OK and calls loadReminders, which fetches the same day again and passes the array back
 * through showReminders. The `reminders` list is shared: the adapter renders it, and showReminders
 * clears and refills it. Each request shows loadingDialog before it is enqueued, and each callback
 * path dismisses it.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.beans.StringTriple;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the to-do reminders of one day. It first shows the reminders TodoFragment passes in
 * "reminderJSONArray" (objects with id, subject and due_date, like the to-do list items). A tap on
 * a row marks that to-do completed; after a successful change the reminders of
 * "todayReminderDate" are fetched again and the screen returns RESULT_OK, so the caller reloads.
 */
public class TodoReminderActivity extends BaseAppCompatActivity {

    private ListView reminderListView;
    private TextView noRecordText;
    /**
     * Holds the "todayReminderDate" extra, which is sent as is in fetchTodosForReminder; it is
     * only read after a successful completion.
     */
    private String reminderDate;
    /**
     * (id, subject, display date) per reminder, in the order the server sent them.
     */
    private ArrayList<StringTriple> reminders = new ArrayList<>();
    /**
     * Wraps the same `reminders` instance, so showReminders must call notifyDataSetChanged after
     * changing that list.
     */
    private ArrayAdapter<StringTriple> reminderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_reminder);
        // Runs before any tap can reach getService() in completeTodo or loadReminders.
        ApiClient.getInstance().createService();

        setToolbarTitle(getString(R.string.todo_reminder_title));
        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noRecordText = (TextView) findViewById(R.id.noRecordTextView);
        reminderListView = (ListView) findViewById(R.id.reminderList);
        reminderAdapter = new ArrayAdapter<StringTriple>(this, R.layout.list_row_todo_reminder, R.id.todoName, reminders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call does the inflating and reuses convertView, so the override only
                // sets the two texts.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.todoName)).setText(getItem(position).getSecond());
                ((TextView) row.findViewById(R.id.todoDate)).setText(getItem(position).getThird());
                return row;
            }
        };
        reminderListView.setAdapter(reminderAdapter);
        reminderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list the adapter renders, so it picks the triple of the
                // tapped row.
                final StringTriple reminder = reminders.get(position);
                // "No" has a null listener, so it only closes the dialog and nothing is sent.
                new AlertDialog.Builder(TodoReminderActivity.this)
                        .setTitle(reminder.getSecond())
                        .setMessage(R.string.todo_reminder_complete_confirm)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the id (first) goes to the server; the subject was shown in
                                // the title.
                                completeTodo(reminder.getFirst());
                            }
                        })
                        .setNegativeButton("No", null)
                        .create().show();
            }
        });

        // A missing or malformed "reminderJSONArray" is caught inside showReminders, which then
        // shows the parsing toast and the no-record text.
        reminderDate = getIntent().getStringExtra("todayReminderDate");
        showReminders(getIntent().getStringExtra("reminderJSONArray"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Whatever result was set so far, RESULT_OK after a completion, goes back to the
            // caller.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the list with the reminders of a JSON array; due dates go from the ISO form to the
     * display form, and backslashes are removed from subjects as on the to-do list.
     */
    private void showReminders(String reminderJson) {
        // Clearing first makes a refetch replace the rows instead of appending to them.
        reminders.clear();
        try {
            // If an element fails, for example a missing key or an unparsable due_date, the loop
            // stops there; rows added before it stay listed and a toast appears.
            JSONArray array = new JSONArray(reminderJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject reminder = array.getJSONObject(i);
                // The regex "\\\\" matches one backslash, so a subject Ann\'s becomes Ann's.
                reminders.add(new StringTriple(reminder.getString("id"),
                        reminder.getString("subject").replaceAll("\\\\", ""),
                        CommonUtils.getDisplayDateFormat().format(CommonUtils.getIsoDateFormat().parse(reminder.getString("due_date")))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
        }
        // Runs even after a parse error, so the view matches whatever was added.
        reminderAdapter.notifyDataSetChanged();
        // Exactly one of the no-record text and the list is visible.
        noRecordText.setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);
        reminderListView.setVisibility(reminders.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the COMPLETED status for one to-do, the same request the to-do list sends.
     */
    private void completeTodo(String todoId) {
        // Checked before the dialog is shown, so this early return needs no dismiss.
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(this);
            return;
        }
        RequestBody body;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "COMPLETED");
            jsonObject.put("id", todoId);
            body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            // Returning before loadingDialog.show() leaves no dialog to close.
            return;
        }
        loadingDialog.show();
        ApiClient.getInstance().getService().updateTodoStatus(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The isShowing check avoids dismissing a dialog that is already gone.
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    // For a non-2xx reply Retrofit's body() is null, so that case ends in the
                    // parse-error toast.
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(TodoReminderActivity.this, R.string.successful_todo_update, Toast.LENGTH_SHORT).show();
                        // Set before the refetch, so the caller reloads even if loadReminders
                        // fails or the user leaves first.
                        setResult(RESULT_OK);
                        // The list is rebuilt from the server rather than by removing the tapped
                        // row locally.
                        loadReminders();
                    } else {
                        // A reply without "messages" throws here and falls through to the
                        // parse-error toast.
                        Toast.makeText(TodoReminderActivity.this, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TodoReminderActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // When isRetrying() is true after super.onFailure, the dialog stays up and no
                // toast is shown.
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(TodoReminderActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the day's to-dos again and shows their "reminder_data"; a reply without reminders
     * leaves the list empty.
     */
    private void loadReminders() {
        loadingDialog.show();
        // reminderDate comes from the intent, so the refetch asks for the same day the screen
        // opened with.
        ApiClient.getInstance().getService().fetchTodosForReminder(userData.token, reminderDate).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        // optJSONArray returns null when "reminder_data" is absent or not an
                        // array; "[]" then gives an empty list and the no-record text.
                        JSONArray reminderData = json.optJSONArray("reminder_data");
                        // Going back through a string reuses showReminders' backslash removal and
                        // date formatting.
                        showReminders(reminderData == null ? "[]" : reminderData.toString());
                    } else {
                        Toast.makeText(TodoReminderActivity.this, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TodoReminderActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) return;
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                Toast.makeText(TodoReminderActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
