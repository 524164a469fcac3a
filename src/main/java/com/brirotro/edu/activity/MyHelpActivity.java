/*
 * Shows a help overlay whose highlighter image leaves a transparent rectangle taken from the
 * intent's "x", "y", "width" and "height" extras. A "screen" extra of 1 also reveals the staff
 * leave-dates help container.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ViewFlipper;

import com.brirotro.edu.utils.MyHighlighterImageView;
import com.brirotro.skipsschool.R;

public class MyHelpActivity extends AppCompatActivity {

    public void onClickClose(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_help);

        MyHighlighterImageView imageView = (MyHighlighterImageView) findViewById(R.id.ivHighlighter);
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        Intent intent = getIntent();

        // Each nonzero value is widened by a 10-unit margin, so x=100 and width=50 become 90 and
        // 70. Missing or zero extras stay 0.
        imageView.setTransparentContainerLocation(
                intent.getIntExtra("x", 0) == 0 ? 0 : intent.getIntExtra("x", 0) - 10,
                intent.getIntExtra("y", 0) == 0 ? 0 : intent.getIntExtra("y", 0) - 10,
                intent.getIntExtra("width", 0) == 0 ? 0 : intent.getIntExtra("width", 0) + 20,
                intent.getIntExtra("height", 0) == 0 ? 0 : intent.getIntExtra("height", 0) + 20
        );

        if (intent.getIntExtra("screen", 0) == 1)
            findViewById(R.id.containerStaffIndividualLeaveDates).setVisibility(View.VISIBLE);

    }
}
