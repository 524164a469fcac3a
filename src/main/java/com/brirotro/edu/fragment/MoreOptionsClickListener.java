/*
 * Acts on the item picked from a quiz row's overflow menu, using the quiz and row position
 * captured when the menu was opened. Edit and score open staff screens with the quiz serialized to
 * JSON under "quizCategoryBean". Delete asks for confirmation and hands this listener to
 * DeleteConfirmListener, which reads the quiz and position from it.
 */
package com.brirotro.edu.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.gson.Gson;

import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.skipsschool.R;

class MoreOptionsClickListener implements PopupMenu.OnMenuItemClickListener {

    final QuizItemActions actions;
    final Quiz quiz;
    final int position;

    MoreOptionsClickListener(QuizItemActions actions, Quiz quiz, int position) {
        this.actions = actions;
        this.quiz = quiz;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.edit:
                intent = new Intent(actions.fragment.getActivity(), AddQuizActivity.class);
                intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));

                // Request code 55 is the one the fragment's onActivityResult watches for, so a
                // RESULT_OK return from editing reloads the list.
                actions.fragment.startActivityForResult(intent, 55);
                break;
            case R.id.delete:
                new AlertDialog.Builder(actions.fragment.getActivity())
                        .setTitle("Delete Quiz?")
                        .setMessage("Are you sure you want to delete this Quiz?")

                        .setPositiveButton("Yes", new DeleteConfirmListener(this))
                        .setNegativeButton("No", null)
                        .show();
                break;
            case R.id.score:
                intent = new Intent(actions.fragment.getActivity(), QuizScoreListStaffActivity.class);
                intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));

                // The score screen starts without a request code, so returning from it never
                // reloads the list.
                actions.fragment.startActivity(intent);
                break;
        }
        // Every branch returns false, so the click is reported as not consumed.
        return false;
    }
}
