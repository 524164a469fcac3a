/*
 * Shows the signed-in user's quizzes and routes row actions through QuizItemActions. Parents and
 * students read quizzes from the local EduDatabase, keyed by a numeric user id taken from the
 * "userID" argument. Admins and teachers get their list pushed in through updateQuizList. The
 * listener and callback classes in this package read and change the adapter, quizList and the
 * inherited progressDialog and userSession directly, so these must stay in step. Tapping a quiz
 * opens a sub-category dialog that leads to the staff question list or the play screen.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiClient;

import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.QuizCategoryAdapter;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.ScoreItem;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuizListModuleFragment extends BaseFragment {

    /**
     * A numeric id held as a string; Integer.parseInt runs on it for every database read and
     * write, so a non-numeric value throws there.
     */
    private String userId;
    private Context context;
    private EduDatabase quizDatabase;
    private TextView noRecordText;
    private RecyclerView recyclerView;
    private QuizCategoryAdapter.QuizCategoryListener itemListener;
    /**
     * Package-visible because DeleteResponseCallback removes rows through this adapter and
     * quizList after a delete.
     */
    QuizCategoryAdapter adapter;
    List<Quiz> quizList = new ArrayList<>();
    /**
     * Kept in fields so the sub-category click listener can dismiss the dialog it belongs to.
     */
    View dialogView;
    AlertDialog dialog;

    private void loadQuizzes() {
        // Only parents and students load here, synchronously from the database; staff see the
        // no-connection image until updateQuizList supplies their list.
        if (!userSession.isAdmin() && !userSession.isTeacher()) {
            progressDialog.show();
            displayQuizzes();
            progressDialog.dismiss();
        } else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    void displayQuizzes() {
        // Replaces quizList with the list the database returns for this user and, when that list
        // has rows, wraps it in a new adapter.
        quizList = quizDatabase.getQuizCategories(Integer.parseInt(userId));
        if (quizList.isEmpty()) {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_data_image, 0, 0);
            noRecordText.setVisibility(View.VISIBLE);
            noRecordText.setText(R.string.no_record);
            recyclerView.setVisibility(View.GONE);
        } else {
            adapter = new QuizCategoryAdapter(quizList, itemListener, getLoggedUser());
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 55 comes back from adding or editing a quiz, 88 from playing one. Either way the list is
        // reloaded, and only when the result is RESULT_OK: staff lists from the server, through the
        // quiz module that holds both tabs.
        if ((requestCode == 88 || requestCode == 55) && (resultCode == Activity.RESULT_OK)) {
            // Requires the fragment in fragment_container to be a QuizModuleFragment, or the cast
            // throws.
            if (userSession.isAdmin() || userSession.isTeacher())
                ((QuizModuleFragment) getFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
            else loadQuizzes();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and later cast to SuperActivity in onResume, so it must be
        // one.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_quiz_list_module, container, false);

        // Parents and students need a "userID" argument; without one the fragment shows an error
        // toast and returns no view.
        if (userSession.isParent() || userSession.isStudent()) {
            if (getArguments().containsKey("userID")) {
                userId = getArguments().getString("userID");
            } else {
                Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // createService runs here, before any row action calls getService to enqueue a request.
        ApiClient.getInstance().createService();

        quizDatabase = new EduDatabase(context);

        loadAd(root.findViewById(R.id.adView), 67);
        recyclerView = (RecyclerView) root.findViewById(R.id.rvQuiz);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        noRecordText = (TextView) root.findViewById(R.id.noRecordTextView);

        itemListener = new QuizItemActions(this);

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fabAddQuiz);
        // The add button appears only for staff whose logged user has quiz canAdd equal to 1, and
        // its request code 55 makes onActivityResult reload after a successful add.
        if (!userSession.isParent() && !userSession.isStudent() && getLoggedUser() !=null && getLoggedUser().quiz.canAdd ==1) {
            CommonUtils.attachScrollListener(recyclerView, fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddQuizActivity.class);

                    startActivityForResult(intent, 55);
                }
            });
        } else fab.setVisibility(View.GONE);

        // Runs after noRecordText, recyclerView and itemListener are set, all of which loadQuizzes
        // and displayQuizzes use.
        loadQuizzes();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_quiz_title));
    }

    /**
     * For parents and students, onCreateView overwrites this value from the "userID" argument.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    final void showSubCategoryDialog(final List<ScoreItem> subCategories, final int categoryId, final String categoryTitle, final Quiz quiz) {
        // An empty list ends with a toast and no dialog.
        if (subCategories.isEmpty()) {
            Toast.makeText(context, "Oops!! No sub-category found for this Quiz!", Toast.LENGTH_SHORT).show();
            return;
        }
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_list, null);

        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        dialogTitle.setText("Sub-categories");

        ListView dialogListView = (ListView) dialogView.findViewById(R.id.listView);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Staff open the question list at the tapped sub-category index; others play it
                // with request code 88, which reloads their list on RESULT_OK.
                if (userSession.isAdmin() || userSession.isTeacher()) {
                    Intent intent = new Intent(getActivity(), QuizQuestionListStaffActivity.class);
                    intent.putExtra("quizCategoryBean", new com.google.gson.Gson().toJson(quiz));
                    intent.putExtra("selectedSubCategoryIndex", position);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), QuizPlayActivity.class);
                    intent.putExtra("categoryTitle", categoryTitle);
                    intent.putExtra("userID", userId);
                    intent.putExtra("subCategoryTitle", subCategories.get(position).title);
                    intent.putExtra("categoryID", categoryId);
                    intent.putExtra("subCategoryID", subCategories.get(position).id);

                    startActivityForResult(intent, 88);
                }
            }
        });

        dialogListView.setAdapter(new BaseAdapter() {
            LayoutInflater inflater = LayoutInflater.from(context);

            class SubCategoryViewHolder {
                TextView titleView;
                TextView scoreView;

                SubCategoryViewHolder(View v) {
                    titleView = (TextView) v.findViewById(R.id.tvTitle);
                    scoreView = (TextView) v.findViewById(R.id.tvScore);
                }
            }

            @Override
            public int getCount() {
                return subCategories.size();
            }

            @Override
            public Object getItem(int position) {
                return subCategories.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0, so the click listener relies on position instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SubCategoryViewHolder viewHolder = null;

                // Rows are recycled: a new row gets a holder stored as its tag, and a reused row
                // takes its holder back from that tag.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_quiz_sub_category, parent, false);
                    viewHolder = new SubCategoryViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = ((SubCategoryViewHolder) convertView.getTag());
                }

                viewHolder.titleView.setText(subCategories.get(position).title);
                // Staff rows hide the score, while other users see it with two decimals in English
                // locale, so a score of 7.5 reads "Score: 7.50" with a dot on any device.
                if (userSession.isAdmin() || userSession.isTeacher()) {
                    viewHolder.scoreView.setVisibility(View.GONE);
                } else
                    viewHolder.scoreView.setText("Score: " + String.format(Locale.ENGLISH, "%.2f", subCategories.get(position).score));


                return convertView;
            }
        });

        dialog.show();
    }

    public void updateQuizList(List<Quiz> quizzes) {
        // For staff, quizList takes the new quizzes and the fresh adapter shows it.
        quizList.clear();
        // The clear above empties the same list object the current adapter was built on, before
        // either branch runs.
        if (quizzes.isEmpty()) {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_data_image, 0, 0);
            noRecordText.setVisibility(View.VISIBLE);
            noRecordText.setText(R.string.no_record);
            recyclerView.setVisibility(View.GONE);
        } else {
            if (userSession.isAdmin() || userSession.isTeacher()) {
                quizList.addAll(quizzes);
                adapter = new QuizCategoryAdapter(quizList, itemListener, getLoggedUser());
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                // Parents and students store the server result in the database first, then
                // displayQuizzes reads it back, replacing quizList and the adapter.
                quizDatabase.saveQuizCategories(Integer.parseInt(userId), quizzes);
                displayQuizzes();
            }

            noRecordText.setVisibility(View.GONE);
        }
    }
}
