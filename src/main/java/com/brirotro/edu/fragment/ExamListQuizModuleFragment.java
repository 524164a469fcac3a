/*
 * Lists the quiz module's quizzes in a RecyclerView and routes taps on them. Data enters through
 * the public displayQuizList, which refills quizList, the list that the adapter and the delete
 * callback share. QuizListActionHandler receives row taps from the adapter and calls back into
 * showSubCategoryDialog and the package-visible fields. Staff get an add button and open a chosen
 * sub-category's question list. Students and parents play the sub-category as an exam and see
 * their score. Activities started with request codes 88 and 55 report back through
 * onActivityResult.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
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

import com.google.gson.Gson;

import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.ExamPlayActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.QuizCategoryAdapter2;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.ScoreItem;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExamListQuizModuleFragment extends BaseFragment {

    private RecyclerView examRecyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Set in onCreate, so it is ready before onCreateView. It is used as the Context for views and
     * dialogs and is cast to SuperActivity in onResume.
     */
    private Context hostContext;
    /**
     * Set only for students and parents from the "userID" argument; it stays null for staff and is
     * sent to ExamPlayActivity as an extra.
     */
    private String userId;

    private TextView noRecordView;

    /**
     * Created once in onCreateView and handed to each adapter that displayQuizList builds.
     */
    private QuizCategoryAdapter2.CategoryActionListener itemListener;

    /**
     * Stays null until displayQuizList receives a non-empty list; DeleteQuizCallback notifies it
     * when a row is removed.
     */
    QuizCategoryAdapter2 quizAdapter;
    /**
     * DeleteQuizCallback removes deleted quizzes from this list.
     */
    List<Quiz> quizList = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 88 is the request code for a finished exam play and 55 for adding or editing a quiz.
        // Only a successful result from either triggers a refresh: staff reload both tabs from the
        // server through the quiz module.
        if ((requestCode == 88
                || requestCode == 55) && resultCode == Activity.RESULT_OK) {
            handleConnectionState();
            // The fragment in R.id.fragment_container must be a QuizModuleFragment for this cast
            // to succeed.
            if (userSession.isAdmin() || userSession.isTeacher())
                ((QuizModuleFragment) getFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        }
    }

    /**
     * Does nothing while a network is available. When offline, admins and teachers see the
     * no-connection image in the no-record view in place of the list.
     */
    private void handleConnectionState() {
        if (!CommonUtils.isNetworkAvailable(hostContext)) {
            if (userSession.isAdmin() || userSession.isTeacher()) {
                noRecordView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordView.setVisibility(View.VISIBLE);
                examRecyclerView.setVisibility(View.GONE);
                return;
            }
            progressDialog.show();

            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exam_list_quiz_module, container, false);
        // Students and parents need a "userID" argument. Without it a toast appears and
        // onCreateView returns null, so no view is built and no later setup runs.
        if (userSession.isStudent() || userSession.isParent()) {
            if (!getArguments().containsKey("userID")) {
                Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
                return null;
            }
            userId = getArguments().getString("userID");
        }

        // Builds a fresh client and service for this fragment's requests.
        ApiClient.getInstance().createService();

        loadAd(rootView.findViewById(R.id.adView), 67);

        // Setup RecyclerView
        examRecyclerView = rootView.findViewById(R.id.rvExam);
        layoutManager = new LinearLayoutManager(hostContext);
        examRecyclerView.setLayoutManager(layoutManager);
        examRecyclerView.addItemDecoration(new DividerItemDecoration(examRecyclerView.getContext(), layoutManager.getOrientation()));
        noRecordView = rootView.findViewById(R.id.noRecordTextView);

        itemListener = new QuizListActionHandler(this);

        // Setup FAB
        final FloatingActionButton fab = rootView.findViewById(R.id.fabAddExam);
        // The add button shows only for a role other than student or parent, with a logged user
        // whose quiz.canAdd is 1. Only in that case does it hide and show with scrolling;
        // otherwise it is hidden for good.
        if ((!userSession.isStudent() && !userSession.isParent()) && getLoggedUser() != null &&
                getLoggedUser().quiz.canAdd == 1) {
            CommonUtils.attachScrollListener(examRecyclerView, fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddQuizActivity.class);
                    // Request code 55 brings a successful save back to onActivityResult, which
                    // refreshes the lists.
                    startActivityForResult(intent, 55);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) hostContext).setToolbarTitle(getString(R.string.fragment_quiz_title));
    }

    /**
     * Kept as fields so the row click listener can dismiss the dialog it belongs to; each call to
     * showSubCategoryDialog replaces both.
     */
    AlertDialog subCategoryDialog;
    View dialogView;
    /**
     * QuizListActionHandler passes quiz.difficulty as subCategories, quiz.quizId as categoryId and
     * quiz.title as categoryTitle. An empty list ends with a toast and no dialog.
     */
    final void showSubCategoryDialog(final List<ScoreItem> subCategories, final int categoryId, final String categoryTitle, final Quiz quiz) {

        // No sub-category
        if (subCategories.isEmpty()) {
            Toast.makeText(hostContext, "Oops!! No sub-category found for this Quiz!", Toast.LENGTH_SHORT).show();
            return;
        }

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_list, null);
        subCategoryDialog = new AlertDialog.Builder(hostContext)
                .setView(dialogView)
                .create();

        TextView dialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        dialogTitle.setText("Sub-categories");

        ListView listViewSubCateg = dialogView.findViewById(R.id.listView);
        listViewSubCateg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (subCategoryDialog != null) {
                    subCategoryDialog.dismiss();
                }
                // Staff receive the whole quiz as JSON plus the tapped index. Other roles receive
                // titles and ids of the category and sub-category, and request code 88 lets a
                // finished exam trigger a refresh.
                if (userSession.isAdmin() || userSession.isTeacher()) {
                    Intent intent = new Intent(getActivity(), QuizQuestionListStaffActivity.class);

                    intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                    intent.putExtra("selectedSubCategoryIndex", position);

                    startActivity(intent);

                } else {

                    Intent intent = new Intent(getActivity(), ExamPlayActivity.class);

                    intent.putExtra("categoryTitle", categoryTitle);
                    intent.putExtra("userID", userId);
                    intent.putExtra("subCategoryTitle", subCategories.get(position).title);
                    intent.putExtra("categoryID", categoryId);
                    intent.putExtra("subCategoryID", subCategories.get(position).id);

                    startActivityForResult(intent, 88);
                }
            }
        });

        listViewSubCateg.setAdapter(new BaseAdapter() {

            // Created once per dialog adapter and reused for every row it inflates.
            LayoutInflater inflater = LayoutInflater.from(hostContext);

            class SubCategoryViewHolder {
                TextView titleView, scoreView;

                SubCategoryViewHolder(View view) {
                    titleView = view.findViewById(R.id.tvTitle);
                    scoreView = view.findViewById(R.id.tvScore);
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
                // Every row reports id 0; the click listener uses the position, not the id.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                SubCategoryViewHolder holder;
                // A recycled row already carries its holder in its tag, so the two findViewById
                // lookups run only when a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_quiz_sub_category, parent, false);
                    holder = new SubCategoryViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (SubCategoryViewHolder) convertView.getTag();
                }

                holder.titleView.setText(subCategories.get(position).title);
                if (userSession.isAdmin() || userSession.isTeacher()) {
                    holder.scoreView.setVisibility(View.GONE); // Hide score for staff/admin
                } else {
                    // A score of 7.5 shows as "Correct Answer: 7.50". Locale.ENGLISH keeps the dot
                    // as the decimal separator whatever the device locale is.
                    holder.scoreView.setText("Correct Answer: " + String.format(Locale.ENGLISH, "%.2f", subCategories.get(position).score));
                }
                return convertView;
            }
        });

        subCategoryDialog.show();
    }

    /**
     * The field quizList takes the argument list and the adapter shows it. An empty list shows the
     * no-record text rather than an empty RecyclerView.
     */
    public void displayQuizList(List<Quiz> quizList) {
        // Keeps the same list instance, so an adapter already built on it sees the new contents.
        this.quizList.clear();
        this.quizList.addAll(quizList);

        // On an empty list any earlier adapter stays attached to the hidden RecyclerView. A
        // non-empty list always gets a new adapter.
        if (quizList.isEmpty()) {
            noRecordView.setVisibility(View.VISIBLE);
            noRecordView.setText(R.string.no_record);
            examRecyclerView.setVisibility(View.GONE);
        } else {
            quizAdapter = new QuizCategoryAdapter2(this.quizList, itemListener, getLoggedUser());
            examRecyclerView.setAdapter(quizAdapter);
            examRecyclerView.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
        }
    }
}
