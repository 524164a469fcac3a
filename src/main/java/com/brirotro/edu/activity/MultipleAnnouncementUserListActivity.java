/*
 * Shows the users passed in as a JSON selection list and lets the user change which of them stay
 * selected before returning the list. onCreate parses the list into selectedUsers,
 * sortAndCountSelection orders it and counts it, and a RecyclerView adapter shows each entry. Taps
 * on a row's icons change that entry's selected code, and updateSelection then adds, replaces or
 * removes the entry in selectedUsers and adjusts selectedCount. The done menu item returns
 * selectedUsers as JSON; leaving another way after any change asks for confirmation first and
 * returns no result.
 */
package com.brirotro.edu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.beans.SelectableStudent;
import com.brirotro.skipsschool.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The selected code on SelectableStudent is read here as 0 for nothing chosen, 1 for the student
 * icon on, 2 for the parent icon on, 3 for both, and 4 for the faculty icon on.
 */
public class MultipleAnnouncementUserListActivity extends BaseAppCompatActivity {

    /**
     * Holds this activity, set in onCreate, so that the click listeners and the dialog have a
     * Context.
     */
    private Context context;

    private Toolbar toolbar;
    private ActionBar actionBar;

    private TextView noRecordTextView;

    /**
     * Only looked up so that it can be hidden; this screen never shows it.
     */
    private View filterListView;

    private RecyclerView recyclerView;
    private UserAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Rows backing the adapter, filled once in onCreate and never shrunk, so a row stays on screen
     * after it is deselected and can be selected again.
     */
    private ArrayList<SelectableStudent> displayedUsers = new ArrayList<>();

    /**
     * Selection that is returned on done, keyed by studentId; parsed from the intent in onCreate
     * and then changed only by updateSelection.
     */
    private ArrayList<SelectableStudent> selectedUsers = new ArrayList<>();
    /**
     * Recipient total shown in the menu counter, where an entry with code 3 counts twice; set by
     * sortAndCountSelection and then adjusted by updateSelection.
     */
    private int selectedCount = 0;

    /**
     * Set by the first icon tap and never cleared; it decides whether back asks for confirmation.
     */
    private boolean hasSelectionChanges = false;

    /**
     * Binds each SelectableStudent to a row and turns icon taps into changes of its selected code,
     * which are then passed to updateSelection.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        /**
         * The same list object as displayedUsers, so the codes written here are seen by the
         * activity too.
         */
        private List<SelectableStudent> users;

        public UserAdapter(List<SelectableStudent> users) {
            this.users = users;
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * Each icon listener reads the row through getAdapterPosition, so the listener follows
         * whatever item the recycled holder currently shows.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {

            public ImageView userIcon;
            public ImageView studentIcon;
            public ImageView parentIcon;
            public ImageView facultyIcon;
            public TextView nameView;
            public TextView stdDivView;
            public TextView rollNoView;
            public TextView contactView;

            public UserViewHolder(View itemView) {
                super(itemView);

                userIcon = (ImageView) itemView.findViewById(R.id.iv_user);
                studentIcon = (ImageView) itemView.findViewById(R.id.iv_student);
                parentIcon = (ImageView) itemView.findViewById(R.id.iv_parent);
                facultyIcon = (ImageView) itemView.findViewById(R.id.iv_faculty);
                nameView = (TextView) itemView.findViewById(R.id.user_name);
                stdDivView = (TextView) itemView.findViewById(R.id.std_div);
                rollNoView = (TextView) itemView.findViewById(R.id.roll_no);
                contactView = (TextView) itemView.findViewById(R.id.contact_no);

                // The student icon switches only the student part of the code: 0 and 1 swap, 2 and
                // 3 swap, so the parent part is kept.
                studentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (users.get(getAdapterPosition()).selected) {
                            case 0:
                                users.get(getAdapterPosition()).selected = 1;
                                ((ImageView) v).setImageResource(R.drawable.ic_student);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case 1:
                                users.get(getAdapterPosition()).selected = 0;
                                ((ImageView) v).setImageResource(R.drawable.ic_student);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            case 2:
                                users.get(getAdapterPosition()).selected = 3;
                                ((ImageView) v).setImageResource(R.drawable.ic_student);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case 3:
                                users.get(getAdapterPosition()).selected = 2;
                                ((ImageView) v).setImageResource(R.drawable.ic_student);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                        }

                        // Runs after the code has changed, because updateSelection picks its
                        // action from the new code.
                        updateSelection(users.get(getAdapterPosition()));
                    }
                });

                // The parent icon switches only the parent part: 0 goes to 2, 1 goes to 3, and
                // back the other way.
                parentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (users.get(getAdapterPosition()).selected) {
                            case 0:
                                // The loop looks for another selected entry with the same parentId
                                // and shows a toast, then returns so the code below does not set
                                // the new value.
                                for (int i = 0; i < selectedUsers.size(); i++) {
                                    if (selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) && (selectedUsers.get(i).selected == 2 || selectedUsers.get(i).selected == 3)) {
                                        Toast.makeText(context, "This parent is already selected with another children", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                users.get(getAdapterPosition()).selected = 2;
                                ((ImageView) v).setImageResource(R.drawable.ic_parent);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case 1:
                                for (int i = 0; i < selectedUsers.size(); i++) {
                                    if (selectedUsers.get(i).parentId.equals(users.get(getAdapterPosition()).parentId) && (selectedUsers.get(i).selected == 2 || selectedUsers.get(i).selected == 3)) {
                                        Toast.makeText(context, "This parent is already selected with another children", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                // Reached when the student part was already on, so the result
                                // holds both parts.
                                users.get(getAdapterPosition()).selected = 3;
                                ((ImageView) v).setImageResource(R.drawable.ic_parent);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            // Turning the parent part off keeps the student part: 2 goes to 0 and
                            // 3 goes to 1.
                            case 2:
                                users.get(getAdapterPosition()).selected = 0;
                                ((ImageView) v).setImageResource(R.drawable.ic_parent);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                            case 3:
                                users.get(getAdapterPosition()).selected = 1;
                                ((ImageView) v).setImageResource(R.drawable.ic_parent);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                        }

                        updateSelection(users.get(getAdapterPosition()));
                    }
                });

                // Faculty rows use only codes 0 and 4, so this switch toggles between them and
                // leaves any other code as it is.
                facultyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        switch (users.get(getAdapterPosition()).selected) {
                            case 0:
                                users.get(getAdapterPosition()).selected = 4;
                                ((ImageView) v).setImageResource(R.drawable.ic_teacher_announcement);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_selected));
                                break;
                            case 4:
                                users.get(getAdapterPosition()).selected = 0;
                                ((ImageView) v).setImageResource(R.drawable.ic_teacher_announcement);
                                ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.multiple_announcement_user_deselected));
                                break;
                        }

                        updateSelection(users.get(getAdapterPosition()));
                    }
                });
            }
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // False leaves attaching the row to the RecyclerView, which does it when the row is
            // laid out.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_multiple_announcement, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {

            SelectableStudent curSelectedUser = users.get(position);

            holder.nameView.setText(curSelectedUser.name);

            // The code is copied back from selectedUsers by studentId on every bind, so
            // selectedUsers decides what a row shows; an entry removed from it is shown as 0.
            int indexOfSelected = findSelectedIndex(users.get(position).studentId);

            if (indexOfSelected != -1) {
                users.get(position).selected = selectedUsers.get(indexOfSelected).selected;
            } else {
                users.get(position).selected = 0;
            }

            // An empty parentId marks a faculty row, which shows its contact number and only the
            // faculty icon; any other row is treated as a student with class, roll number, student
            // and parent icons.
            if (curSelectedUser.parentId.length() == 0) { // Faculty



                holder.userIcon.setImageResource(R.drawable.ic_teacher_announcement);

                holder.contactView.setVisibility(View.VISIBLE);
                holder.facultyIcon.setVisibility(View.VISIBLE);
                holder.stdDivView.setVisibility(View.GONE);
                holder.rollNoView.setVisibility(View.GONE);
                holder.studentIcon.setVisibility(View.GONE);
                holder.parentIcon.setVisibility(View.GONE);

                holder.contactView.setText(curSelectedUser.contactNo);

                // Only codes 4 and 0 are handled, so any other code leaves the faculty icon as the
                // recycled holder last drew it.
                switch (users.get(position).selected) {
                    case 4:
                        holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                    case 0:
                        holder.facultyIcon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.facultyIcon.setColorFilter(ContextCompat.getColor(holder.facultyIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                }

            } else { // Student

                holder.userIcon.setImageResource(R.drawable.ic_student);

                holder.stdDivView.setVisibility(View.VISIBLE);
                holder.rollNoView.setVisibility(View.VISIBLE);
                holder.studentIcon.setVisibility(View.VISIBLE);
                holder.parentIcon.setVisibility(View.VISIBLE);
                holder.contactView.setVisibility(View.GONE);
                holder.facultyIcon.setVisibility(View.GONE);

                holder.stdDivView.setText(curSelectedUser.stdDiv);
                holder.rollNoView.setText(curSelectedUser.rollNo);

                // Each of the four codes tints the two icons on their own; for example code 2
                // tints the student icon as deselected and the parent icon as selected.
                switch (users.get(position).selected) {
                    case 0:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    case 1:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        break;
                    case 2:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_deselected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                    case 3:
                        holder.studentIcon.setImageResource(R.drawable.ic_student);
                        holder.studentIcon.setColorFilter(ContextCompat.getColor(holder.studentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        holder.parentIcon.setImageResource(R.drawable.ic_parent);
                        holder.parentIcon.setColorFilter(ContextCompat.getColor(holder.parentIcon.getContext(), R.color.multiple_announcement_user_selected));
                        break;
                }
            }
        }
    }

    /**
     * Walks the list in order, so a duplicate studentId resolves to its first entry; returns -1
     * when no entry matches.
     */
    private int findSelectedIndex(String id) {

        int indexOfSelected = -1;

        for (int i = 0; i < selectedUsers.size(); i++) {
            if (selectedUsers.get(i).studentId.equals(id)) {
                indexOfSelected = i;
                break;
            }
        }

        return indexOfSelected;
    }

    /**
     * Shows a confirmation dialog; cancel keeps the screen open and the positive button finishes
     * without calling setResult, so the caller gets no result from this path.
     */
    private void confirmExit() {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.dialog_title_exit_confirmation))
                .setMessage(getString(R.string.dialog_message_selected_users_lost))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Counts each entry once and an entry with code 3 a second time, and returns the entries with
     * code other than 4 first, followed by those with code 4, each group in its original order.
     * For example, entries A with code 3, F with code 4 and B with code 1 give the order A, B, F
     * and a count of 4.
     */
    private List<SelectableStudent> sortAndCountSelection() {

        List<SelectableStudent> tempList1 = new ArrayList<>();

        List<SelectableStudent> tempList2 = new ArrayList<>();

        // Reset first because this rebuilds the total from scratch.
        selectedCount = 0;
        for (SelectableStudent curSelectedUser : selectedUsers) {

            selectedCount++;

            if (curSelectedUser.selected != 4) { // Student
                tempList1.add(curSelectedUser);

                if (curSelectedUser.selected == 3) {
                    selectedCount++;
                }

            } else {
                tempList2.add(curSelectedUser);
            }
        }

        // Joining the two lists is what puts the faculty entries after the student entries.
        tempList1.addAll(tempList2);

        return tempList1;
    }

    @Override
    public void onBackPressed() {

        // Any icon tap sets this, even one later undone, so the dialog shows whenever a tap has
        // happened.
        if (hasSelectionChanges) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_parent_faculty_multiple_selection);

        context = this;

        showBanner(findViewById(R.id.adView), 14);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        filterListView = findViewById(R.id.filter_list);
        filterListView.setVisibility(View.GONE);

        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.loading);

        recyclerView = (RecyclerView) findViewById(R.id.rv_multiple_list);
        // A vertical LinearLayoutManager, whose orientation also decides the direction of the
        // divider added below.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        // The home-as-up arrow is only enabled when the layout has a toolbar, and the title is set
        // on it here instead of by the action bar.
        if (toolbar != null) {

            setSupportActionBar(toolbar);

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            setToolbarTitle("Selected Users");
        }

        Intent rcvdIntent = getIntent();

        Bundle bdl = rcvdIntent.getExtras();

        Type listType = new TypeToken<List<SelectableStudent>>() {
        }.getType();

        // The intent must carry a "selected_list" string holding a JSON array of
        // SelectableStudent; the parsed objects are the same ones later shown in the rows.
        selectedUsers = new Gson().fromJson(bdl.getString("selected_list"), listType);

        // The rows share their objects with selectedUsers, so a tap changes the code of the entry
        // that done returns.
        displayedUsers.addAll(sortAndCountSelection());

        // With an empty selection the adapter is never set and only the message is shown.
        if (displayedUsers.size() > 0) {

            adapter = new UserAdapter(displayedUsers);
            recyclerView.setAdapter(adapter);

        } else {
            noRecordTextView.setText("No Users Selected!");
            noRecordTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_multiple_announcement_selection, menu);
        // The counter item uses a custom layout, whose TextView onPrepareOptionsMenu fills.
        MenuItemCompat.setActionView(menu.findItem(R.id.counter), R.layout.multiple_user_selection_menu_counter_layout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.done:

                Intent intent = new Intent();
                // Returns the current selectedUsers in the same JSON form and under the same key
                // that onCreate reads.
                intent.putExtra("selected_list", new Gson().toJson(selectedUsers));

                setResult(Activity.RESULT_OK, intent);
                finish();

                return true;

            case android.R.id.home:
                // The toolbar arrow goes through the same confirmation as the back key.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem counterItem = menu.findItem(R.id.counter);
        TextView tvCounter = (TextView) counterItem.getActionView().findViewById(R.id.tv_counter);
        // Runs again each time updateSelection calls invalidateOptionsMenu, so the counter follows
        // selectedCount.
        tvCounter.setText("" + selectedCount);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Changes selectedUsers to match the new code of the tapped entry and adjusts the counter by
     * the number of recipients gained or lost. For example, a student going from 1 to 3 replaces
     * its entry and adds 1, and going from 3 to 2 replaces it and subtracts 1.
     */
    private void updateSelection(SelectableStudent anSelectedStudent) {

        hasSelectionChanges = true;

        int indexOfSelected = findSelectedIndex(anSelectedStudent.studentId);

        switch (anSelectedStudent.selected) {
            case 0:

                if (indexOfSelected != -1) {
                    // Code 0 is reached from 1, 2 or 4, each counted once, so dropping the entry
                    // takes 1 off the counter.
                    selectedUsers.remove(indexOfSelected);
                    selectedCount--;
                }

                break;
            case 1:

                // An existing entry reaching 1 or 2 must have come down from 3, so one recipient
                // is lost; a new entry came up from 0 and adds one.
                if (indexOfSelected != -1) {
                    selectedUsers.remove(indexOfSelected);
                    // Removing before adding keeps one entry per studentId, moving the tapped
                    // entry to the end of the list.
                    selectedUsers.add(anSelectedStudent);
                    selectedCount--;
                } else {
                    selectedUsers.add(anSelectedStudent);
                    selectedCount++;
                }

                break;
            case 2:

                if (indexOfSelected != -1) {
                    selectedUsers.remove(indexOfSelected);
                    selectedUsers.add(anSelectedStudent);
                    selectedCount--;
                } else {
                    selectedUsers.add(anSelectedStudent);
                    selectedCount++;
                }

                break;
            case 3:

                // Code 3 is only reached from 1 or 2, which already added the entry, so it is
                // replaced and gains its second recipient.
                if (indexOfSelected != -1) {
                    selectedUsers.remove(indexOfSelected);
                    selectedUsers.add(anSelectedStudent);
                    selectedCount++;
                }

                break;
            case 4:
                // A faculty entry is added only when it is missing, so a repeat call cannot add it
                // twice.
                if (indexOfSelected == -1) {
                    selectedUsers.add(anSelectedStudent);
                    selectedCount++;
                }
                break;
        }

        // Makes the menu prepare again so that the counter shows the new selectedCount.
        invalidateOptionsMenu();
    }

}
