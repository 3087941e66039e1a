package nl.obvorix.framework.widget.list;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView with the view that shows below its groups while more are loading.
 */
public class ExpandableListViewWrapper {

	private final ExpandableListView listView;
	private final View loadingView;

	public ExpandableListViewWrapper(ExpandableListView listView, View loadingView) {
		this.listView = listView;
		this.loadingView = loadingView;
	}

	public void setLoadingViewVisible(boolean visible) {
		// Removing first keeps the loading view from being added twice when it is shown again.
		listView.removeFooterView(loadingView);
		if (visible) {
			listView.addFooterView(loadingView);
		}
	}
}
