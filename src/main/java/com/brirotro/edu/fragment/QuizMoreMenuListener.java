/*
 * Acts on the popup menu choice for one quiz row and keeps the quiz and its adapter position for
 * later steps. Edit opens AddQuizActivity with the quiz as JSON. Score opens the staff score list
 * with the same JSON. Delete asks for confirmation and hands itself to DeleteQuizConfirmListener,
 * whose callback later reads quiz and position from here.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.google.gson.Gson;

import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.skipsschool.R;

class QuizMoreMenuListener implements PopupMenu.OnMenuItemClickListener {

    final QuizListActionHandler actionHandler;
    final Quiz quiz;
    final int position;

    QuizMoreMenuListener(QuizListActionHandler actionHandler, Quiz quiz, int position) {
        this.actionHandler = actionHandler;
        this.quiz = quiz;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.edit:
                Intent intent = new Intent(actionHandler.fragment.getActivity(), AddQuizActivity.class);
                intent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                // Started from the fragment with request code 55, so a successful save returns to
                // the fragment's onActivityResult and refreshes the lists.
                actionHandler.fragment.startActivityForResult(intent, 55);
                break;

            case R.id.score:
                Intent scoreIntent = new Intent(actionHandler.fragment.getActivity(), QuizScoreListStaffActivity.class);
                scoreIntent.putExtra("quizCategoryBean", new Gson().toJson(quiz));
                actionHandler.fragment.startActivity(scoreIntent);
                break;

            case R.id.delete:
                // Nothing is deleted until Yes is pressed; No has no listener and only closes the
                // dialog.
                new AlertDialog.Builder(actionHandler.fragment.getActivity())
                        .setTitle("Delete Quiz?")
                        .setMessage("Are you sure you want to delete this Quiz?")
                        .setPositiveButton("Yes", new DeleteQuizConfirmListener(this))
                        .setNegativeButton("No", null)
                        .show();
                break;
        }

        // Returns false for every item, including ids that match no case.
        return false;
    }
}
