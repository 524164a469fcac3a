/*
 * Supplies three tab pages that each show the status of one announcement, for parents, students
 * and staff in that order. The constructor puts the announcement id into one Bundle under
 * "announcement_id", and getItem attaches that same Bundle to whichever fragment it creates. The
 * tabTitles array sets both the page count and the labels, so its order must match the case order
 * in getItem.
 */
package com.brirotro.edu.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brirotro.edu.fragment.ViewAnnouncementStatusParentFragment;
import com.brirotro.edu.fragment.ViewAnnouncementStatusStaffFragment;
import com.brirotro.edu.fragment.ViewAnnouncementStatusStudentFragment;

public class AnnouncementStatusPagerAdapter extends FragmentStatePagerAdapter {

    private String[] tabTitles = {"PARENT", "STUDENT", "STAFF"};
    private Bundle arguments;

    public AnnouncementStatusPagerAdapter(FragmentManager fm, String announcementId) {
        super(fm);
        arguments = new Bundle();
        arguments.putString("announcement_id", announcementId);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                Fragment fragment1 = new ViewAnnouncementStatusParentFragment();
                fragment1.setArguments(arguments);
                return fragment1;

            case 1:
                Fragment fragment2 = new ViewAnnouncementStatusStudentFragment();
                fragment2.setArguments(arguments);
                return fragment2;

            case 2:
                Fragment fragment3 = new ViewAnnouncementStatusStaffFragment();
                fragment3.setArguments(arguments);
                return fragment3;

            // getCount returns 3, so the pager only asks for positions 0 to 2.
            default:
                return null;

        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

}
