package com.zalderio.mahindra.xuv500.activities;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore once the item count has grown since the last load and the last visible item is
 * within visibleThreshold of the end.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	// Determines the threshold for loading more records
	private int visibleThreshold = 5;

	// Stores information of currently loaded page
	private int currentPage = 0;

	// Total Items in the list
	private int previousTotal = 0;

	// True if still loading more
	private boolean loading = true;

	// Sets first page to view
	private int startingPage = 0;

	// Layout manager views the children
	RecyclerView.LayoutManager layoutManager;

	/**
	 * Constructor with initialization of layoutmanager
	 * @param layoutManager represents linear layoutmanager
	 */
	public EndlessScrollListener(final LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	/**
	 * Interface for loading more data's
	 * @param page represents current page
	 * @param totalItemsCount represents total item count
	 * @param view represents the recyclerview
	 */
	public abstract void onLoadMore(final int page, final int totalItemsCount,
			final RecyclerView view);

	@Override
	public void onScrolled(final RecyclerView view, final int dx, final int dy) {
		int lastVisibleItem = 0;
		int totalItemCount = layoutManager.getItemCount();
		if (layoutManager instanceof StaggeredGridLayoutManager) {
			lastVisibleItem = findMax(((StaggeredGridLayoutManager) layoutManager)
					.findLastVisibleItemPositions(null));
		} else if (layoutManager instanceof GridLayoutManager) {
			lastVisibleItem = ((GridLayoutManager) layoutManager)
					.findLastVisibleItemPosition();
		} else if (layoutManager instanceof LinearLayoutManager) {
			lastVisibleItem = ((LinearLayoutManager) layoutManager)
					.findLastVisibleItemPosition();
		}

		// A shrinking list resets paging to startingPage. An empty list re-arms loading, so its
		// next growth is taken as a finished load.
		if (totalItemCount < previousTotal) {
			this.currentPage = this.startingPage;
			this.previousTotal = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}

		// loading stays true until the count grows, so a load that adds no items blocks further
		// calls.
		if (loading && (totalItemCount > previousTotal)) {
			loading = false;
			previousTotal = totalItemCount;
		}

		// With 20 items and last visible item 16, 16 + 5 > 20 requests page currentPage + 1.
		if (!loading
				&& (lastVisibleItem + visibleThreshold) > totalItemCount) {
			currentPage++;
			onLoadMore(currentPage, totalItemCount, view);
			loading = true;
		}
	}
	/**
	 * method for calculating the array
	 * @param lastVisiblePositions represents int array
	 * @return max represents integer max value
	 */
	public int findMax(final int[] lastVisiblePositions) {
		// An empty array returns 0. Seeding from the first entry keeps negative values correct.
		int max = 0;

		for (int i = 0; i < lastVisiblePositions.length; i++) {
			if (i == 0) {
				max = lastVisiblePositions[i];
			} else if (lastVisiblePositions[i] > max) {
				max = lastVisiblePositions[i];
			}
		}
		return max;
	}

}
