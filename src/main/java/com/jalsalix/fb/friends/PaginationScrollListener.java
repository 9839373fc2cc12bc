/*
 * Scroll listener that asks FriendsOfFriendsFragment for the next page once the last row is
 * visible and paging is allowed.
 */
package com.jalsalix.fb.friends;

import android.widget.AbsListView;

class PaginationScrollListener implements AbsListView.OnScrollListener {
    final FriendsOfFriendsFragment owner;

    PaginationScrollListener(FriendsOfFriendsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // For example, first 40, visible 10 and total 50 reaches the end and fetches. hasMore is
        // cleared at once so further scroll events can't queue a duplicate request; the batch
        // response decides whether to set it again.
        if (this.owner.canLoadMore && this.owner.hasMore &&
                (totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
            owner.searchBox.setEnabled(false);
            this.owner.hasMore = false;
            this.owner.loadingMore = true;
            if (this.owner.listView.getFooterViewsCount() == 0) {
                this.owner.listView.addFooterView(owner.footerView);
            }
            this.owner.fetchFriendsBatch();
        }
    }
}
