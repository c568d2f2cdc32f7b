package com.fendevo.android.core.utils

import android.widget.AbsListView

/**
 * Calls onLoadMore once the end of the list shows, once for each new item count.
 */
abstract class InfiniteScrollListener : AbsListView.OnScrollListener {
    private var loadedCount = 0

    abstract fun onLoadMore()

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (totalItemCount != loadedCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadedCount = totalItemCount
            onLoadMore()
        }
    }
}
