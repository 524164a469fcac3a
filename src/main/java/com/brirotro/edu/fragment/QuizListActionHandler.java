/*
 * Receives the adapter's per-row actions and turns them into UI. A tap opens the sub-category
 * dialog, the more button opens a popup menu for staff, and notify asks for confirmation. The
 * listeners it creates keep a reference to it and reach the fragment's session, progress dialog
 * and list through its fragment field.
 */
package com.brirotro.edu.fragment;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.View;

import com.brirotro.edu.adapter.QuizCategoryAdapter2;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.skipsschool.R;

class QuizListActionHandler implements QuizCategoryAdapter2.CategoryActionListener {

    final ExamListQuizModuleFragment fragment;

    QuizListActionHandler(ExamListQuizModuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(Quiz quiz, int position) {
        // The quiz's difficulty list is used as its sub-categories, and its quizId as the category
        // id.
        fragment.showSubCategoryDialog(quiz.difficulty, quiz.quizId, quiz.title, quiz);
    }

    @Override
    public void onMoreClick(Quiz quiz, int position, View anchor) {
        // Students and parents get no menu at all.
        if (fragment.userSession.isStudent() || fragment.userSession.isParent()) {
            return;
        }

        // Show popup menu associated with the RecyclerView item
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchor);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.popup_menu_quiz_more_option, popupMenu.getMenu());
        // A canEdit of 0 hides Edit; any other value leaves it visible.
        if (fragment.getLoggedUser().quiz.canEdit == 0) {
            // Can't edit
            popupMenu.getMenu().findItem(R.id.edit).setVisible(false);
        }
        popupMenu.show();
        // The row position is kept here and later used by DeleteQuizCallback to tell the adapter
        // which row was removed.
        popupMenu.setOnMenuItemClickListener(new QuizMoreMenuListener(this, quiz, position));
    }

    @Override
    public void onNotifyClick(Quiz quiz, int position, View anchor) {
        // Yes hands the quiz to NotifyUsersConfirmListener; No has no listener and only closes the
        // dialog.
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle("Notify Users?")
                .setMessage("Are you sure you want to notify users about this Quiz?")
                .setPositiveButton("Yes", new NotifyUsersConfirmListener(this, quiz))
                .setNegativeButton("No", null)
                .show();
    }
}
