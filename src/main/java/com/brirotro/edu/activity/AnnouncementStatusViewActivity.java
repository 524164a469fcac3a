/*
 * Shows how an announcement was received, split across pager tabs. onCreate sets up the toolbar
 * through setupToolbar, builds the pager adapter for the id passed as "announcement_id", and opens
 * the tab given by the optional "tab" extra, or 0 when the extra has no value. The TabLayout is
 * bound to the pager last, so the tabs reflect the page already chosen.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.brirotro.edu.adapter.AnnouncementStatusPagerAdapter;
import com.brirotro.skipsschool.R;

/**
 * Tabbed status view of an announcement.
 */
public class AnnouncementStatusViewActivity extends BaseAppCompatActivity {

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.announcement_status_view_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_view);

        setupToolbar();

        showBanner(findViewById(R.id.adView), 11);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        AnnouncementStatusPagerAdapter adapter = new AnnouncementStatusPagerAdapter(getSupportFragmentManager(),
                getIntent().getStringExtra("announcement_id"));
        viewPager.setAdapter(adapter);
        // Keeps pages up to two positions away from the current one alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        if(getIntent().hasExtra("tab")) {
            viewPager.setCurrentItem(getIntent().getIntExtra("tab", 0));
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen rather than navigating to a declared parent, returning to
                // whichever screen opened it.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
