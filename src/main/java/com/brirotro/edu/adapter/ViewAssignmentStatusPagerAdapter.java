/*
 * Supplies the two tabs of the homework status screen, PARENT and STUDENT, as fragments. Both
 * fragments receive the homework id under "homework_id" through one Bundle that is filled in the
 * constructor and shared between them.
 */
package com.brirotro.edu.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brirotro.edu.fragment.ViewAssignmentStatusParentFragment;
import com.brirotro.edu.fragment.ViewAssignmentStatusStudentFragment;

public class ViewAssignmentStatusPagerAdapter extends FragmentStatePagerAdapter {
    private String[] pageTitles = new String[]{"PARENT", "STUDENT"};
    Bundle arguments = new Bundle();
    public ViewAssignmentStatusPagerAdapter(FragmentManager fragmentManager, String homeworkId) {
        super(fragmentManager);
        arguments.putString("homework_id", homeworkId);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: {
                Fragment fragment = new ViewAssignmentStatusParentFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            case 1: {
                Fragment fragment = new ViewAssignmentStatusStudentFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
            // getCount is fixed at 2, so the pager asks only for positions 0 and 1 and never
            // reaches the null return.
            default:break;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes pageTitles directly, so positions must stay at 0 or 1, matching getCount.
        return pageTitles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
