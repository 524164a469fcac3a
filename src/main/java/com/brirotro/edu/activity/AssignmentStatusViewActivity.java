/*
 * Shows a homework item's status in swipeable tabs. The homework_id extra is handed to the pager
 * adapter, an optional tab extra picks the opening page, and the tab strip is bound to the pager
 * once its adapter is set.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.brirotro.edu.adapter.ViewAssignmentStatusPagerAdapter;
import com.brirotro.skipsschool.R;

public class AssignmentStatusViewActivity extends BaseAppCompatActivity {

    /**
     * The title is set through the base toolbar helper, and the action bar's own title is hidden.
     */
    private void setupToolbar() {
        setToolbarTitle(getString(R.string.assignment_status_view_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_view);

        setupToolbar();
        showBanner(findViewById(R.id.adView), 19);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewAssignmentStatusPagerAdapter pagerAdapter = new ViewAssignmentStatusPagerAdapter(getSupportFragmentManager(), getIntent().getStringExtra("homework_id"));
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        if (getIntent().hasExtra("tab")) {
            viewPager.setCurrentItem(getIntent().getIntExtra("tab", 0));
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes the screen directly and consumes the event.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
