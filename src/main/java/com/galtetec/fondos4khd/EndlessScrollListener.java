package com.galtetec.fondos4khd;

import android.widget.AbsListView;

/**
 * Asks for the next page once, when the user scrolls near the end of what is loaded. Page 1 is
 * loaded at start, so the first page asked for is 2; when the list shrinks (a new category), the
 * count starts again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	// Items left below the visible ones when the next page is asked for
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A smaller total means the list was replaced. Resetting with loading true makes its first
		// growth count as page 1.
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 0;
			previousTotalItemCount = 0;
			loading = true;
		}
		// Growth ends the pending request and records the page it brought.
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}
		// Example: 20 items, 6 visible from item 10: 10+6+5=21 >= 20 asks for page 2 once. Loading
		// stays true until the total grows.
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			loading = true;
			onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
