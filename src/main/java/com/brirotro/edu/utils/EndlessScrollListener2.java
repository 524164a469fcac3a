package com.brirotro.edu.utils;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView variant of EndlessScrollListener. When a SwipeRefreshLayout is given, pull-to-refresh
 * is only enabled while the list is scrolled to its top, so scrolling up inside the list does
 * not start a refresh.
 */
public abstract class EndlessScrollListener2 implements AbsListView.OnScrollListener {
    /**
     * Items left below the last visible one when the next page is requested.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final ListView listView;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessScrollListener2(ListView listView, SwipeRefreshLayout swipeRefreshLayout) {
        this.listView = listView;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (swipeRefreshLayout != null) {
            boolean atTop = firstVisibleItem == 0
                    && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop());
            swipeRefreshLayout.setEnabled(atTop);
        }

        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
