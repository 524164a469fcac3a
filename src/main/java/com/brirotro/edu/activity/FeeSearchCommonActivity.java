/*
 * Sets up a toolbar with an up arrow and places StudentSearchByNameFragment in fragmentContainer.
 * The up arrow hides the keyboard and then goes back the same way the system back button does.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.brirotro.edu.fragment.StudentSearchByNameFragment;
import com.brirotro.skipsschool.R;

/**
 * The fees "search by student" screen: hosts StudentSearchByNameFragment, whose rows open the
 * chosen student's fees.
 */
public class FeeSearchCommonActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_search_common);
        setToolbarTitle(getString(R.string.activity_title_fees_search_by_student));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and replacing it here would swap in a new instance and drop the restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new StudentSearchByNameFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
