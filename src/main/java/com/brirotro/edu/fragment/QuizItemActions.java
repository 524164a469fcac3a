/*
 * Receives row events from QuizCategoryAdapter for the quiz list fragment it wraps. A row tap
 * opens the fragment's sub-category dialog. The notify button asks for confirmation before
 * NotifyConfirmListener sends anything. The more button shows a staff-only popup whose choices
 * MoreOptionsClickListener handles.
 */
package com.brirotro.edu.fragment;

import android.app.AlertDialog;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.brirotro.edu.adapter.QuizCategoryAdapter;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.skipsschool.R;

class QuizItemActions implements QuizCategoryAdapter.QuizCategoryListener {

    final QuizListModuleFragment fragment;

    QuizItemActions(QuizListModuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(Quiz item, int position) {
        // The quiz's difficulty list is what the dialog shows as sub-categories; the quiz id and
        // title are passed along for the play screen.
        fragment.showSubCategoryDialog(item.difficulty, item.quizId, item.title, item);
    }

    @Override
    public void onNotifyClick(Quiz item, int position, View view) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle("Notify Users?")
                .setMessage("Are you sure you want to notify users about this Quiz?")

                .setPositiveButton("Yes", new NotifyConfirmListener(this, item))
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public void onMoreClick(Quiz item, int position, View view) {
        // Parents and students get no overflow menu at all.
        if (fragment.userSession.isParent() || fragment.userSession.isStudent()) {
            return;
        }

        PopupMenu popup = new PopupMenu(fragment.getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_quiz_more_option, popup.getMenu());
        // The edit entry is hidden when the logged user's quiz canEdit is 0, while delete and
        // score stay.
        if (fragment.getLoggedUser().quiz.canEdit == 0) {
            popup.getMenu().findItem(R.id.edit).setVisible(false);
        }
        popup.show();
        // The listener keeps the row position from this click, which the delete callback later
        // uses to remove the row.
        popup.setOnMenuItemClickListener(new MoreOptionsClickListener(this, item, position));
    }
}
