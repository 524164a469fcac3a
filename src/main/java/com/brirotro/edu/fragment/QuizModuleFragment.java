/*
 * Shows quizzes and exams on two pager tabs, loading them from the server, or offline leaving
 * students and parents with the quiz tab alone. onCreateView builds the adapter, both child
 * fragments and the custom tab views, then calls loadContent, which either takes the offline path
 * or calls loadQuizzes; an online swipe-to-refresh also lands in loadQuizzes. The shared
 * responseCallback parses the reply and splits the entries into quizItems and examItems by
 * quizType. It then drops or re-adds the Exams tab depending on whether any exams came back.
 * Students and parents fetch a per-user listing whose quizzes are saved to the local database,
 * while teachers and admins fetch all quizzes and hand them straight to the quiz tab.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuizModuleFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter tabAdapter;
    private Context context;
    private String userId;
    private EduDatabase database;
    private TextView noRecordTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Whole parsed reply: cleared before each request and replaced on each ok response.
     */
    private List<Quiz> items = new ArrayList<>();
    /**
     * One callback instance serves both endpoints chosen in loadQuizzes, so both replies are read
     * the same way: a status field plus a data array of Quiz objects.
     */
    private ApiCallback<ResponseBody> responseCallback = new ApiCallback<ResponseBody>(progressDialog) {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // A missing body or malformed JSON throws here and ends in the parsing-error toast
                // in the catch, after which the dialog and spinner are still cleared below.
                String responseString = response.body().string();
                JSONObject jsonObject = new JSONObject(responseString);
                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

                    // Notify the dashboard about this item
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 29));

                    items = new ArrayList<>();
                    Gson gson = new Gson();
                    String jsonString = jsonObject.getString("data");
                    Type type = new TypeToken<List<Quiz>>() {
                    }.getType();
                    // Gson yields null when data is JSON null, so the fallback below lets the loop
                    // run zero times instead of throwing.
                    items = gson.fromJson(jsonString, type);
                    if (items == null) items = new ArrayList<>();

                    // Any quizType other than quiz, compared ignoring case, counts as an exam; for
                    // example types quiz, exam and test give one quiz and two exams. A null
                    // quizType throws into the catch.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).quizType.equalsIgnoreCase("quiz")) {
                            quizItems.add(items.get(i));
                        } else {
                            examItems.add(items.get(i));
                        }
                    }

                    // With no exams the tab is dropped; removeTab does nothing if an earlier reply
                    // already removed it.
                    if (examItems.isEmpty()) {
                        tabAdapter.removeTab(examListFragment, "Exams");
                        tabAdapter.notifyDataSetChanged();
                    } else {
                        examListFragment.displayQuizList(examItems);
                        // The adapter holds two fragments only while both tabs exist, so any other
                        // size means the exam tab was removed earlier and it is appended back
                        // after the quiz tab.
                        if (tabAdapter.getFragments().size() != 2) {
                            tabAdapter.addTab(examListFragment, "Exams");
                            tabAdapter.notifyDataSetChanged();
                        }
                    }

                    // Quizzes of a given user are kept in the local database
                    if (!userSession.isTeacher() && !userSession.isAdmin()) {
                        // Integer.parseInt throws on a null or non-numeric userId, which the catch
                        // reports as a parsing error.
                        database.saveQuizCategories(Integer.parseInt(userId), quizItems);
                        quizListFragment.displayQuizzes();
                    } else {
                        quizListFragment.updateQuizList(quizItems);
                    }

                } else {
                    // A non-ok status clears the dialog, the spinner and the exam tab here and
                    // returns early, skipping the shared cleanup after the try.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    tabAdapter.removeTab(examListFragment, "Exams");
                    tabAdapter.notifyDataSetChanged();

                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                items.size();
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
            // The base callback runs first; while it reports a retry in progress, the dialog and
            // spinner stay up for the next attempt.
            super.onFailure(call, throwable);
            if (isRetrying()) {
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);
            items.size();
        }
    };
    /**
     * Both lists are cleared at the start of each loadQuizzes, so a refresh never appends to an
     * earlier reply's split.
     */
    private List<Quiz> quizItems = new ArrayList<>();
    private List<Quiz> examItems = new ArrayList<>();
    private QuizListModuleFragment quizListFragment;
    private ExamListQuizModuleFragment examListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for toasts, the database and network checks made later from callbacks.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_quiz_module, container, false);

        // Students and parents must arrive with a userID argument; without one, no view is created
        // and only a toast is shown.
        if (userSession.isStudent() || userSession.isParent()) {
            if (getArguments().containsKey("userID")) {
                userId = getArguments().getString("userID");
            } else {
                Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // Init class objects
        ApiClient.getInstance().createService();
        database = new EduDatabase(context);
        tabAdapter = new TabPagerAdapter(getFragmentManager());
        quizListFragment = new QuizListModuleFragment();
        examListFragment = new ExamListQuizModuleFragment();
        // Both child tabs receive the same userID read above, only on the student and parent path.
        if (userSession.isStudent() || userSession.isParent()) {
            Bundle args = new Bundle();
            args.putString("userID", userId);
            quizListFragment.setArguments(args);
            examListFragment.setArguments(args);
        }

        // Initialize class UI elements
        viewPager = (ViewPager) v.findViewById(R.id.viewpager_quiz);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs_quiz);
        noRecordTextView = (TextView) v.findViewById(R.id.noRecordTextView);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        // Pull-to-refresh calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Setup Quiz and Exams tab view pager
        setupViewPager(viewPager);

        // Set tab title (Quiz and Exam) and its icon
        TextView tabOne = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        tabOne.setText("Quiz");
        tabOne.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz, 0, 0, 0);
        tabOne.setPadding(10, 0, 0, 0);
        // getTabAt(0) and getTabAt(1) return tabs only because setupViewPager has already attached
        // the two-page adapter; before that they would return null.
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        tabTwo.setText("Exam");
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.test, 0, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        // Runs last because both of its branches touch the adapter or the no-record view set up
        // above.
        loadContent();
        return v;
    }

    /**
     * Clears the previous split so the callback starts from empty lists. The blocking progress
     * dialog is shown only for a non-swipe load, since a swipe already shows its own spinner.
     */
    private void loadQuizzes() {
        examItems.clear();
        quizItems.clear();
        items.clear();

        if (!swipeRefreshLayout.isRefreshing()) {
            progressDialog.show();
        }
        // Anyone who is neither teacher nor admin gets the per-user listing for userId; teachers
        // and admins get the general quiz list.
        if (!userSession.isTeacher() && !userSession.isAdmin()) {
            ApiClient.getInstance().getService().fetchListing(userSession.token, userId).enqueue(responseCallback);
        } else {
            ApiClient.getInstance().getService().fetchQuiz(userSession.token).enqueue(responseCallback);
        }
    }

    /**
     * Offline, students and parents keep only the quiz tab, which is given the userId to work
     * from; teachers and admins get the no-connection image instead.
     */
    private void loadContent() {
        // Without a network connection, show the stored quizzes or the no connection view
        if (!CommonUtils.isNetworkAvailable(context)) {
            if (!userSession.isTeacher() && !userSession.isAdmin()) {
                progressDialog.show();
                quizListFragment.setUserId(userId);
                tabAdapter.removeTab(examListFragment, "Exams");
                tabAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
            } else {
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        } else {
            loadQuizzes();
        }
    }

    /**
     * Order fixes page positions, quiz at 0 and exam at 1, which the custom tab views in
     * onCreateView rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        tabAdapter.addTab(quizListFragment, "Quiz");
        tabAdapter.addTab(examListFragment, "Exam");
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Online, the spinner is stopped by responseCallback; offline it is stopped here after either
     * falling back to loadContent or showing the no-connection view.
     */
    @Override
    public void onRefresh() {
        if (CommonUtils.isNetworkAvailable(context)) {
            loadQuizzes();
        } else {
            if (!userSession.isTeacher() && !userSession.isAdmin()) {
                loadContent();
            } else {
                // Show no internet connection UI
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Keeps fragments and titles as parallel lists indexed by page position, so every add or
     * remove changes both together.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public List<Fragment> getFragments() {
            return fragments;
        }

        /**
         * Finds the page by fragment and ignores the title argument; an absent fragment is left
         * alone. Callers must call notifyDataSetChanged afterwards for the pager to notice.
         */
        public void removeTab(Fragment fragment, String title) {
            int index = fragments.indexOf(fragment);
            if (index >= 0) {
                fragments.remove(index);
                titles.remove(index);
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
