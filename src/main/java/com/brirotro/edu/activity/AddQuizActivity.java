/*
 * Builds a new quiz, or edits one, from a form holding a name, time and marks per question,
 * difficulty levels and target classes, then posts the form as JSON. When the intent carries a
 * quiz as JSON under "quizCategoryBean", the screen switches to edit mode: it fills in the fields,
 * locks all but the classes, and shows the active and notify switches. Standards, divisions and
 * difficulties are fetched from the server when their add icons are tapped and picked in
 * AlertDialogs backed by SelectionAdapter. Each pick becomes a token in one of two token views.
 * The send menu item checks the form, builds the payload from those tokens and calls the save or
 * the update endpoint, and saveCallback closes the screen when the server answers "ok".
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.ScoreItem;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.utils.AnnouncementUserCompletionView1;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.SimpleTokenStringView;
import com.brirotro.skipsschool.R;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lists below are shared by the add-icon handlers, the selection dialogs and the token
 * listeners. Standards and difficulties are fetched only while their list is still empty, so later
 * taps reuse what was loaded.
 */
public class AddQuizActivity extends BaseAppCompatActivity {

    /**
     * Kept as a field so the OK handler reads the adapter of the dialog now on screen;
     * showDifficultyDialog replaces it each time it runs.
     */
    SelectionAdapter difficultyAdapter;
    private AnnouncementUserCompletionView1 classView;
    private SimpleTokenStringView difficultyView;

    /**
     * The adapter wraps the standards list itself, so filling that list after a fetch is enough
     * for the dialog to show the new entries without a new adapter.
     */
    private ArrayAdapter standardAdapter;
    private List<String> standards = new ArrayList<>();
    /**
     * Division options for the standard picked last; the list is cleared and refilled on every
     * pick, with "ALL" at index 0 whenever the server returns any divisions.
     */
    private List<Option> divisions = new ArrayList<>();
    /**
     * Difficulty options carry the server id, and their selected flag is kept in step with the
     * tokens in difficultyView.
     */
    private List<Option> difficulties = new ArrayList<>();

    private EditText quizNameInput, timeInput, marksInput;
    private ImageView addClassesIcon;
    /**
     * Null means add mode; when it is set the screen edits that quiz, and several handlers branch
     * on this.
     */
    private Quiz quiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_quiz);

        // Edit mode starts only when the extra is present and not empty; otherwise quiz stays null
        // and the screen adds a new quiz.
        if (getIntent().hasExtra("quizCategoryBean") && !TextUtils.isEmpty(getIntent().getStringExtra("quizCategoryBean"))) {
            quiz = new Gson().fromJson(getIntent().getStringExtra("quizCategoryBean"), Quiz.class);
        }

        quizNameInput = findViewById(R.id.etQuizName);
        timeInput = findViewById(R.id.etTimePerQuestion);
        marksInput = findViewById(R.id.etMarksPerQuestion);
        addClassesIcon = findViewById(R.id.ivAddClasses);

        difficultyView = findViewById(R.id.tokenViewDifficulties);
        // Tokens come only from the dialog: duplicates are refused, typed text is never turned
        // into a token, and tapping a token deletes it.
        difficultyView.allowDuplicates(false);
        difficultyView.performBestGuess(false);
        difficultyView.setThreshold(0);
        difficultyView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // Consuming every key event blocks typing, so the difficulty dialog is the only way to add
        // tokens.
        difficultyView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return true;
            }
        });
        // A deleted token clears the selected flag of the option with the same id, so the next
        // dialog opens with that entry unchecked.
        difficultyView.setTokenListener(new TokenCompleteTextView.TokenListener<SimpleTokenStringView.TokenItem>() {
            @Override
            public void onTokenRemoved(SimpleTokenStringView.TokenItem tokenItem) {
                for (Option o : difficulties) {
                    if (tokenItem.id.equals(o.id)) {
                        o.selected = false;
                    }
                }
            }

            @Override
            public void onTokenAdded(SimpleTokenStringView.TokenItem tokenItem) {

            }
        });

        // Same setup for classes, whose tokens are StandardDivision pairs; a token with an empty
        // standard stands for all classes.
        classView = findViewById(R.id.tokenViewSelectedClasses);
        classView.allowDuplicates(false);
        classView.performBestGuess(false);
        classView.setThreshold(0);
        classView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        classView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return true;
            }
        });
        classView.setTokenListener(new TokenCompleteTextView.TokenListener<StandardDivision>() {
            @Override
            public void onTokenRemoved(StandardDivision tokenItem) {
                // An empty token stands for all classes and is shown when nothing else is left
                if (classView.getObjects().size() == 0) {
                    classView.addObject(new StandardDivision("", ""));
                } else {
                    classView.getObjects().remove(tokenItem);
                }

            }

            @Override
            public void onTokenAdded(StandardDivision tokenItem) {
                // An "ALL" division replaces the single divisions of its standard, and the other way round
                if (tokenItem.division.equals("ALL")) {

                    // Example: with tokens (5, A) and (5, B), adding (5, ALL) removes both, and
                    // adding (5, C) afterwards removes (5, ALL). Both branches also drop the empty
                    // all-classes token, because a specific choice replaces it; adding the empty
                    // token itself matches neither branch and removes nothing.
                    for (StandardDivision s : classView.getObjects()) {
                        if (s.standard.length() == 0) {
                            classView.removeObject(s);
                        } else if (s.standard.equals(tokenItem.standard) && !s.division.equals("ALL")) {
                            classView.removeObject(s);
                        }
                    }
                } else if (tokenItem.standard.length() != 0) {
                    for (StandardDivision s : classView.getObjects()) {
                        if (s.standard.length() == 0) {
                            classView.removeObject(s);
                        } else if (s.standard.equals(tokenItem.standard) && s.division.equals("ALL")) {
                            classView.removeObject(s);
                        }
                    }
                }
            }
        });

        // Dialog rows use the row_dialog_spinner layout, and the adapter is built once here over
        // the standards list.
        standardAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.row_dialog_spinner, standards);

        // The first tap fetches the standards. An empty answer leaves the list empty, so the next
        // tap fetches again; once the list holds names, taps go straight to the standard dialog.
        addClassesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (standards.size() == 0) {
                    if (CommonUtils.isNetworkAvailable(AddQuizActivity.this)) {
                        loadingDialog.show();
                        // ApiCallback gets the loading dialog. In onFailure, super runs first, and
                        // the handler returns at once while isRetrying() is true, so the dialog
                        // stays up and no error shows until retrying ends.
                        ApiClient.getInstance().getService().fetchStandards(userData.token).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
                                try {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    // The body is expected to be a JSON array of standard names;
                                    // each element's toString becomes one entry.
                                    JSONArray standardsArray = new JSONArray(apiResponse.body().string());
                                    // Clearing first keeps a second fetch from adding the same
                                    // names twice.
                                    standards.clear();
                                    // An empty array produces a toast built from the "standard"
                                    // preference text plus "s" and opens no dialog.
                                    if (standardsArray.toString().equalsIgnoreCase("[]")) {
                                        CommonUtils.showMessage(getApplicationContext(),  getPrefString("standard") + "s not available", Toast.LENGTH_LONG);
                                    } else {
                                        for (int i = 0; i < standardsArray.length(); i++) {
                                            standards.add(standardsArray.get(i).toString());
                                        }
                                        showStandardDialog();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Retrofit gives a null body for a non-2xx response, so such a
                                    // response also ends here and shows the parsing-error toast.
                                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                                super.onFailure(apiCall, t);
                                if (isRetrying()) {
                                    return;
                                }
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                CommonUtils.showMessage(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                            }
                        });
                    } else {
                        CommonUtils.showNoInternetToast(getApplicationContext());
                    }
                } else {
                    showStandardDialog();
                }
            }
        });


        findViewById(R.id.ivAddDifficulty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode difficulties are locked, so this icon does nothing.
                if (quiz != null) return;
                if (difficulties.isEmpty()) {
                    if (CommonUtils.isNetworkAvailable(AddQuizActivity.this)) {
                        loadingDialog.show();
                        ApiClient.getInstance().getService().fetchDifficulties(userData.token).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
                                try {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    // The difficulty response is an object with "status", "data"
                                    // and "messages"; each entry of "data" gives difficulty_name
                                    // as the label and difficulty_id as the id.
                                    JSONObject responseObj = new JSONObject(apiResponse.body().string());
                                    if (responseObj.getString("status").equalsIgnoreCase("ok")) {
                                        JSONArray difficultyArray = responseObj.getJSONArray("data");
                                        // The list is cleared only when the status is "ok"; any
                                        // other status leaves it as it was, so after a failed
                                        // first fetch the next tap asks again.
                                        difficulties.clear();
                                        for (int i = 0; i < difficultyArray.length(); i++) {
                                            Option o = new Option(difficultyArray.getJSONObject(i).getString("difficulty_name"),
                                                    difficultyArray.getJSONObject(i).getString("difficulty_id"));
                                            difficulties.add(o);
                                        }
                                        showDifficultyDialog();
                                    } else {
                                        // Any status other than "ok" shows the server's "messages"
                                        // text.
                                        Toast.makeText(getApplicationContext(), responseObj.getString("messages"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                                super.onFailure(apiCall, t);
                                if (isRetrying()) {
                                    return;
                                }
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                CommonUtils.showMessage(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                            }
                        });
                    } else {
                        CommonUtils.showNoInternetToast(getApplicationContext());
                    }
                } else {
                    showDifficultyDialog();
                }
            }
        });

        // A new quiz starts with the all-classes token, so it targets every class unless the user
        // narrows it.
        if (quiz == null) {
            setToolbarTitle(getString(R.string.add_quiz));
            classView.addObject(new StandardDivision("", ""));
        } else {
            setToolbarTitle(getString(R.string.edit_quiz));

            quizNameInput.setText(quiz.title);
            // Time and marks are cast to int before display, so the fields show whole numbers.
            timeInput.setText(String.valueOf((int) quiz.time));
            marksInput.setText(String.valueOf((int) quiz.marks));

            // Ids are turned into strings so they match the option ids that showDifficultyDialog
            // compares against.
            for (ScoreItem item : quiz.difficulty) {
                difficultyView.addObject(new SimpleTokenStringView.TokenItem(String.valueOf(item.id), item.title));
            }

            if (quiz.classes != null) {
                // All classes arrive as one entry with standard "ALL" and an empty division, which
                // maps back to the empty all-classes token. If quiz.classes is null no token is
                // added, and sending then stops at the classes check.
                if (quiz.classes.size() == 1 && quiz.classes.get(0).standard.equals("ALL") && TextUtils.isEmpty(quiz.classes.get(0).division)) {
                    classView.addObject(new StandardDivision("", ""));
                } else {
                    for (Quiz.QuizClass item : quiz.classes) {
                        classView.addObject(new StandardDivision(item.standard, item.division));
                    }
                }
            }

            // In edit mode only classes and the switches can change. The other fields are
            // disabled, difficulty tokens can no longer be deleted, and their containers are faded
            // to 0.3 alpha.
            quizNameInput.setEnabled(false);
            timeInput.setEnabled(false);
            marksInput.setEnabled(false);
            difficultyView.setEnabled(false);
            difficultyView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);
            findViewById(R.id.containerQuizName).setAlpha(0.3f);
            findViewById(R.id.containerQuizDifficulty).setAlpha(0.3f);
            findViewById(R.id.containerQuizTimePerQuestion).setAlpha(0.3f);
            findViewById(R.id.containerQuizMarksPerQuestion).setAlpha(0.3f);
            findViewById(R.id.containerQuizUpdateFields).setVisibility(View.VISIBLE);

            final SwitchCompat isActiveSwitch = findViewById(R.id.switchIsActive);
            // The notify switch shows only while the active switch is on.
            isActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    findViewById(R.id.switchNotifyUsers).setVisibility(b ? View.VISIBLE : View.GONE);
                }
            });
            // setChecked fires the listener only when the state changes, so the next statement
            // sets the notify switch's visibility directly for both cases.
            isActiveSwitch.setChecked(quiz.isActive);
            findViewById(R.id.switchNotifyUsers).setVisibility(quiz.isActive ? View.VISIBLE : View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        showBanner(findViewById(R.id.adView), 83);

        ApiClient.getInstance().createService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_quiz, menu);
        return true;
    }

    /**
     * Home hides the keyboard and closes the screen. Send checks, in order, the network, name,
     * classes, difficulties, time and marks; the first failure shows a toast and breaks to the
     * super call without sending.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                hideKeyboard();
                finish();
                return true;

            case R.id.send: {

                if (!CommonUtils.isNetworkAvailable(AddQuizActivity.this)) {
                    CommonUtils.showNoInternetToast(getApplicationContext());
                    break;
                }

                if (TextUtils.isEmpty(quizNameInput.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), "Please enter the Quiz Name!", Toast.LENGTH_SHORT).show();
                    break;
                }

                // This list is not normally empty, because the remove listener puts the
                // all-classes token back when the last token goes.
                List<StandardDivision> classes = classView.getObjects();
                if (classes == null || classes.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please select Classes", Toast.LENGTH_SHORT).show();
                    break;
                }

                List<SimpleTokenStringView.TokenItem> selected = difficultyView.getObjects();
                if (selected == null || selected.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please select at least one Difficulty level!", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (TextUtils.isEmpty(timeInput.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), "Please set the value for Time per Question!", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (TextUtils.isEmpty(marksInput.getText().toString().trim())) {
                    Toast.makeText(getApplicationContext(), "Please set the value for Marks per Question!", Toast.LENGTH_SHORT).show();
                    break;
                }

                JSONObject params = new JSONObject();
                RequestBody body;
                try {
                    params.put("quiz_name", quizNameInput.getText().toString());

                    List<String> ids = new ArrayList<>();
                    // The difficulty ids, not their labels, are sent under the "difficulty_name"
                    // key.
                    for (SimpleTokenStringView.TokenItem tokenItem : difficultyView.getObjects()) {
                        ids.add(tokenItem.id);
                    }
                    params.put("difficulty_name", new JSONArray(ids));

                    // The add listener removes the all-classes token as soon as a specific class
                    // is added, so when it is present it is the only token. It is detected by an
                    // empty standard in the first token and sent as ["ALL"]; otherwise Gson writes
                    // each StandardDivision as an object of its fields.
                    if(classes.get(0).standard.length() == 0){
                        params.put("classes", new JSONArray().put("ALL"));
                    } else {
                        params.put("classes", new JSONArray(new Gson().toJson(classes)));
                    }

                    params.put("time", timeInput.getText().toString());
                    params.put("marks", marksInput.getText().toString());
                    // Edit mode adds quiz_id, status 1 or 0 from the active switch, and notify 1
                    // only when both switches are on. Example: active on with notify off gives
                    // status 1, notify 0; active off gives notify 0 whatever the hidden notify
                    // switch says.
                    if (quiz != null) {
                        params.put("quiz_id", quiz.quizId);
                        params.put("status", ((SwitchCompat) findViewById(R.id.switchIsActive)).isChecked() ? 1 : 0);
                        params.put("notify", ((SwitchCompat) findViewById(R.id.switchIsActive)).isChecked() && ((SwitchCompat) findViewById(R.id.switchNotifyUsers)).isChecked() ? 1 : 0);
                    }

                    // getBytes with a charset name throws a checked exception, which is why this
                    // runs in the try. If it fails, the catch returns before anything is sent.
                    body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                hideKeyboard();
                loadingDialog.show();
                // An edit goes to updateQuizClass and a new quiz to saveQuizInfo; both share
                // saveCallback.
                if (quiz != null) {
                    ApiClient.getInstance().getService().updateQuizClass(userData.token, body).enqueue(saveCallback);
                } else {
                    ApiClient.getInstance().getService().saveQuizInfo(userData.token, body).enqueue(saveCallback);
                }

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The server's "messages" text is shown whatever the status. Only "ok" sets RESULT_OK for the
     * calling activity and closes the screen; a failure, once retries end, just dismisses the
     * loading dialog.
     */
    private ApiCallback<ResponseBody> saveCallback = new ApiCallback<ResponseBody>(loadingDialog) {
        @Override
        public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            try {
                JSONObject response = new JSONObject(apiResponse.body().string());
                Toast.makeText(getApplicationContext(), response.getString("messages"), Toast.LENGTH_SHORT).show();
                if (response.getString("status").equalsIgnoreCase("ok")) {
                    setResult(RESULT_OK);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
            super.onFailure(apiCall, t);
            if (isRetrying()) {
                return;
            }
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Every division picked in the dialog becomes a token for the given standard. Example: picking
     * A and C for standard 5 adds (5, A) and (5, C), and the token listener then settles conflicts
     * with "ALL". With no divisions the dialog has no rows and OK adds nothing.
     */
    private void showDivisionDialog(final String standard) {
        final SelectionAdapter adapter = new SelectionAdapter(divisions, false);
        new AlertDialog.Builder(this).setTitle("Division")
                .setAdapter(adapter, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Picks live in the selected flags of the shared divisions list, so they
                        // last only until the next standard's fetch clears it.
                        for (String d : adapter.getSelectedNames()) {
                            classView.addObject(new StandardDivision(standard, d));
                        }
                    }
                }).show();
    }

    /**
     * The flags are first rebuilt from the current tokens, since edit mode adds tokens without
     * touching the options. On OK the token view is cleared and rebuilt from the checked options,
     * so the dialog's picks replace the old tokens.
     */
    private void showDifficultyDialog() {
        for (Option op : difficulties) {
            op.selected = false;
            for (SimpleTokenStringView.TokenItem item : difficultyView.getObjects()) {
                if (item.id.equals(op.id)) {
                    op.selected = true;
                }
            }
        }
        difficultyAdapter = new SelectionAdapter(difficulties, true);
        new AlertDialog.Builder(this).setTitle("Select Difficulties")
                .setAdapter(difficultyAdapter, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        difficultyView.clear();
                        for (Option d : difficultyAdapter.getSelectedItems()) {
                            difficultyView.addObject(new SimpleTokenStringView.TokenItem(d.id, d.label));
                        }
                    }
                }).show();
    }

    /**
     * No entry is preselected (-1). Each pick fetches that standard's divisions again, then closes
     * this dialog and opens the division dialog; if the fetch fails, this dialog stays open.
     */
    private void showStandardDialog() {
        new AlertDialog.Builder(this).setTitle("Standard")
                .setSingleChoiceItems(standardAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface alertDialog, int i) {
                        final String standard = standards.get(i);
                        if (CommonUtils.isNetworkAvailable(AddQuizActivity.this)) {
                            loadingDialog.show();
                            ApiClient.getInstance().getService().fetchAttendanceDivision(userData.token, standard).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                                @Override
                                public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                                    try {
                                        // Here the dialog is closed before the body is read, so a
                                        // parse error does not leave it showing.
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        // The divisions come back as a JSON array of names. "ALL"
                                        // is put first only when the array is not empty, which
                                        // gives the index-0 position the adapter's exclusion rule
                                        // depends on.
                                        JSONArray divisionsArray = new JSONArray(response.body().string());
                                        divisions.clear();
                                        if (!divisionsArray.toString().equalsIgnoreCase("[]")) {
                                            divisions.add(new Option("ALL"));
                                            for (int j = 0; j < divisionsArray.length(); j++) {
                                                divisions.add(new Option(divisionsArray.get(j).toString()));
                                            }
                                        }
                                        alertDialog.dismiss();
                                        showDivisionDialog(standard);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                                    super.onFailure(apiCall, t);
                                    if (isRetrying()) {
                                        return;
                                    }
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    CommonUtils.showMessage(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                                }
                            });
                        } else {
                            CommonUtils.showNoInternetToast(getApplicationContext());
                        }
                    }
                }).show();
    }

    /**
     * The label is what a row shows. The id is set only for difficulties and stays null for
     * divisions. The selected flag is flipped by adapter rows and read back by the getSelected
     * methods.
     */
    public class Option {
        public String label;
        public String id;
        boolean selected;

        Option(String label) {
            this.label = label;
            this.selected = false;
        }

        Option(String label, String id) {
            this.label = label;
            this.id = id;
            this.selected = false;
        }
    }

    /**
     * The adapter changes the selected flags of the list it is given, so picks survive row
     * recycling and the dialogs' OK handlers can read them. With multiSelect true each click just
     * toggles its row; with false, "ALL" at index 0 and the single entries exclude each other.
     */
    class SelectionAdapter extends BaseAdapter {

        private final List<Option> items;
        private LayoutInflater inflater;
        private boolean multiSelect;

        SelectionAdapter(List<Option> items, boolean multiSelect) {
            this.items = items;
            this.multiSelect = multiSelect;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the dialogs pass a null click listener and work by position,
            // so ids are never used.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder as a tag, so the checkbox is looked up only once
            // per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_dialog_division, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.checkBox.setText(items.get(position).label);
            holder.checkBox.setChecked(items.get(position).selected);

            // The listener is set again on every bind so it captures the current position; a
            // recycled view would otherwise change the item it showed before.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!multiSelect) {
                        // The checkbox is then set to match the model flag. Example: items [ALL,
                        // A, B] with A and B checked; tapping ALL selects it, clears A and B, and
                        // the redraw unchecks them. Tapping A while ALL is checked unchecks ALL,
                        // and unchecking ALL changes nothing else.
                        items.get(position).selected = !items.get(position).selected;
                        ((AppCompatCheckBox) view).setChecked(items.get(position).selected);

                        // "ALL" (the first entry) and single entries exclude each other
                        if (items.get(position).label.equals("ALL")) {
                            if (items.get(position).selected) {
                                for (Option i : items) {
                                    if (i.label.equals("ALL")) {
                                        continue;
                                    }
                                    i.selected = false;
                                }
                                notifyDataSetChanged();
                            }
                        } else if (items.get(0).selected && items.get(position).selected) {
                            items.get(0).selected = false;
                            notifyDataSetChanged();
                        }
                    } else {
                        // The checkbox already toggles itself on click, so only the model flag
                        // needs flipping here.
                        items.get(position).selected = !items.get(position).selected;
                    }
                }
            });

            return convertView;
        }

        /**
         * Used by the difficulty dialog; returns the checked options in list order.
         */
        List<Option> getSelectedItems() {
            List<Option> selected = new ArrayList<>();
            for (Option item : this.items) {
                if (item.selected) {
                    selected.add(item);
                }
            }
            return selected;
        }

        /**
         * Used by the division dialog; returns the labels of the checked options in list order.
         */
        List<String> getSelectedNames() {
            List<String> selected = new ArrayList<>();
            for (Option item : this.items) {
                if (item.selected) {
                    selected.add(item.label);
                }
            }
            return selected;
        }

        private class ViewHolder {

            AppCompatCheckBox checkBox;

            ViewHolder(View v) {
                checkBox = v.findViewById(R.id.cb);
            }
        }
    }

}
