/*
 * Full-screen birthday greeting: it removes the title bar, status bar and (on API 14 and up) the
 * navigation bar, then renders the "birthdayString" intent extra as HTML. It inherits the base
 * activity's user loading, logout and ad handling.
 */
package com.brirotro.edu.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirotro.skipsschool.R;

public class BirthdayGreetingsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, which any window-feature request must precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_birthday_greetings);

        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Hide the navigation bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        "oakridge".hashCode();

        // Without the extra the layout's own text stays; a null or empty extra renders as an empty
        // string.
        if (getIntent() != null && getIntent().hasExtra("birthdayString")) {
            ((TextView) findViewById(R.id.tvBirthdayText)).setText(Html.fromHtml(TextUtils.isEmpty(getIntent().getStringExtra("birthdayString")) ? "" : getIntent().getStringExtra("birthdayString")));
        }
    }
}
