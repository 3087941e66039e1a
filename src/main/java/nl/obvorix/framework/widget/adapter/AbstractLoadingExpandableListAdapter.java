/*
 * An expandable list adapter that grows in pages. loadNextDataSet marks a load as running, shows
 * the list's loading footer and calls the subclass's loadDataSet, which adds groups with addToList
 * and ends with loadDataSetDone. Further calls are ignored while a load runs or after
 * setAllObjectsLoaded, which also hides the footer. Groups and children come straight from list,
 * so positions index that list and each group's getChildren.
 */
package nl.obvorix.framework.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Vector;

import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.widget.list.ExpandableListViewWrapper;
import nl.obvorix.framework.widget.list.IExpandableGroup;

/**
 * Expandable list adapter that loads its groups page by page: loadNextDataSet asks the subclass for
 * the next page and shows the list's loading view until setAllObjectsLoaded.
 */
public abstract class AbstractLoadingExpandableListAdapter extends BaseExpandableListAdapter {

	protected List<IExpandableGroup> list = new Vector<IExpandableGroup>();
	protected LayoutInflater layoutInflater;
	protected ExpandableListViewWrapper listView;

	// to prevent multiple loads
	private boolean isLoading = false;
	/**
	 * Set by setAllObjectsLoaded and cleared only by setNotAllObjectsLoaded; while it is true,
	 * loadNextDataSet does nothing.
	 */
	private boolean allObjectsLoaded;

	public AbstractLoadingExpandableListAdapter(ExpandableListViewWrapper listView, Context context) {
		this.listView = listView;
		this.layoutInflater = LayoutInflater.from(context);
	}

	protected abstract int getGroupLayout(int groupPosition);

	protected abstract int getChildLayout(int groupPosition, int childPosition);

	protected abstract AbstractAdapterViewItemView<IExpandableGroup> getNewGroupAdapterView(View convertView, int groupPosition);

	protected abstract AbstractAdapterViewItemView<Object> getNewChildAdapterView(View convertView, int groupPosition, int childPosition);

	/**
	 * Starts loading the next page; the subclass adds it with addToList and then calls
	 * loadDataSetDone, and setAllObjectsLoaded after the last page.
	 */
	protected abstract CustomRunnable loadDataSet();

	public void loadNextDataSet() {
		if (!isLoading && !allObjectsLoaded) {
			this.isLoading = true;
			listView.setLoadingViewVisible(true);
			loadDataSet();
		}
	}

	/**
	 * This only clears the running flag; the loading footer stays, because only
	 * setAllObjectsLoaded hides it.
	 */
	protected void loadDataSetDone() {
		this.isLoading = false;
	}

	public boolean isLoading() {
		return isLoading;
	}

	protected void setAllObjectsLoaded() {
		this.allObjectsLoaded = true;
		listView.setLoadingViewVisible(false);
	}

	/**
	 * Lets loading resume. The footer is not shown here; it comes back with the next
	 * loadNextDataSet that starts a load.
	 */
	public void setNotAllObjectsLoaded() {
		this.allObjectsLoaded = false;
	}

	protected void addToList(List<? extends IExpandableGroup> groups) {
		this.list.addAll(groups);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, and hasStableIds reports false, so the list does not treat an
		// id as the same item after the data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
