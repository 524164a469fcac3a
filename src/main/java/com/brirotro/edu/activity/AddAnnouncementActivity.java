/*
 * Writes an announcement for groups: the roles it goes to (students, parents, staff, faculty) and
 * the classes whose students and parents get it (the "All" token: every class). The title, detail,
 * SMS text, attachments, their upload and the publish reply are those of the selected-users
 * screen, which this one extends. The list's add button starts it empty, the Dashboard with shared
 * content, and the detail screen, to edit an unpublished announcement, with announcementId and the
 * announcement's fields. A new announcement is posted; an edit is put under its id, which
 * publishes it. RESULT_OK makes the caller reload.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.utils.AnnouncementUserCompletionView1;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAnnouncementActivity extends AddAnnouncementForSelectedUserActivity {

    /** The roles as the server names them, and the check box of each, in the same order. */
    private static final String[] ROLES = {"student", "parent", "staff", "faculty"};
    private static final int[] ROLE_BOXES = {R.id.cbRoleStudent, R.id.cbRoleParent, R.id.cbRoleStaff, R.id.cbRoleFaculty};

    private AnnouncementUserCompletionView1 classView;
    /** Empty for a new announcement. */
    private String announcementId;

    /** Called back with the item the user picked from a list the server sent. */
    private interface OnPicked {
        void picked(String item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An edit keeps the SMS text the announcement was saved with.
        String smsText = getIntent().getStringExtra("smsText");
        if (!TextUtils.isEmpty(announcementId) && !TextUtils.isEmpty(smsText)) {
            sendSmsCheckBox.setChecked(true);
            smsTextEdit.setText(smsText);
        }
    }

    @Override
    protected int contentLayout() {
        return R.layout.activity_add_announcement;
    }

    /**
     * Wires the class tokens and their picker, and in edit mode ticks the saved roles and shows
     * the saved classes. An empty class list shows the "All" token.
     */
    @Override
    protected void setUpRecipients() {
        announcementId = getIntent().getStringExtra("announcementId");
        classView = findViewById(R.id.tokenViewSelectedClasses);
        classView.allowDuplicates(false);
        classView.performBestGuess(false);
        classView.setThreshold(0);
        classView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // Classes are not typed: they come from the picker and go by a tap on their token.
        classView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                return true;
            }
        });
        classView.setTokenListener(new TokenCompleteTextView.TokenListener<StandardDivision>() {
            @Override
            public void onTokenAdded(StandardDivision added) {
                // A class replaces the "All" token.
                if (added.standard.length() != 0) {
                    for (StandardDivision s : classView.getObjects()) {
                        if (s.standard.length() == 0) {
                            classView.removeObject(s);
                        }
                    }
                }
            }

            @Override
            public void onTokenRemoved(StandardDivision removed) {
                // With the last class gone the announcement goes to every class again.
                if (classView.getObjects().isEmpty()) {
                    classView.addObject(new StandardDivision("", ""));
                }
            }
        });
        findViewById(R.id.ivAddClasses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickClass();
            }
        });

        List<StandardDivision> classes = null;
        if (!TextUtils.isEmpty(announcementId)) {
            String[] roles = new Gson().fromJson(getIntent().getStringExtra("announcementSelectedRoles"), String[].class);
            for (int i = 0; i < ROLES.length; i++) {
                ((CheckBox) findViewById(ROLE_BOXES[i])).setChecked(roles != null && Arrays.asList(roles).contains(ROLES[i]));
            }
            classes = new Gson().fromJson(getIntent().getStringExtra("announcementSelectedClass"), new TypeToken<List<StandardDivision>>() {}.getType());
        }
        if (classes == null || classes.isEmpty()) {
            classView.addObject(new StandardDivision("", ""));
        } else {
            for (StandardDivision c : classes) {
                classView.addObject(c);
            }
        }
    }

    private List<String> selectedRoles() {
        List<String> roles = new ArrayList<>();
        for (int i = 0; i < ROLES.length; i++) {
            if (((CheckBox) findViewById(ROLE_BOXES[i])).isChecked()) {
                roles.add(ROLES[i]);
            }
        }
        return roles;
    }

    /** At least one role is ticked; otherwise says so. */
    @Override
    protected boolean checkRecipients() {
        if (selectedRoles().isEmpty()) {
            CommonUtils.showMessage(this, getString(R.string.error_announcement_select_roles), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** selected_roles, and selected_classes as [{standard, division}] (empty: every class). */
    @Override
    protected void putRecipients(JSONObject paramObj) throws JSONException {
        paramObj.put("selected_roles", new JSONArray(selectedRoles()));
        JSONArray classes = new JSONArray();
        for (StandardDivision c : classView.getObjects()) {
            if (c.standard.length() != 0) {
                classes.put(new JSONObject().put("standard", c.standard).put("division", c.division));
            }
        }
        paramObj.put("selected_classes", classes);
    }

    @Override
    protected Call<ResponseBody> publishCall(RequestBody body) {
        if (TextUtils.isEmpty(announcementId)) {
            return ApiClient.getInstance().getService().postAnnouncements(userData.token, body);
        }
        return ApiClient.getInstance().getService().updateAnnouncement(userData.token, announcementId, body);
    }

    /** A standard, then one of its divisions: that class becomes a token. */
    private void pickClass() {
        pick(ApiClient.getInstance().getService().fetchStandards(userData.token), getPrefString("standard"), new OnPicked() {
            @Override
            public void picked(final String standard) {
                pick(ApiClient.getInstance().getService().fetchAttendanceDivision(userData.token, standard), getPrefString("division"), new OnPicked() {
                    @Override
                    public void picked(String division) {
                        classView.addObject(new StandardDivision(standard, division));
                    }
                });
            }
        });
    }

    /** Sends the call, whose reply is a bare JSON array of names, and lets the user pick one. */
    private void pick(Call<ResponseBody> call, final String label, final OnPicked onPicked) {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(this);
            return;
        }
        loadingDialog.show();
        call.enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONArray array = new JSONArray(response.body().string());
                    final String[] items = new String[array.length()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = array.get(i).toString();
                    }
                    if (items.length == 0) {
                        CommonUtils.showMessage(AddAnnouncementActivity.this, label + " not available", Toast.LENGTH_LONG);
                        return;
                    }
                    new AlertDialog.Builder(AddAnnouncementActivity.this).setTitle(label)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onPicked.picked(items[i]);
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddAnnouncementActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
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
                CommonUtils.showMessage(AddAnnouncementActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        });
    }
}
