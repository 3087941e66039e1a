package nl.obvorix.framework.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.cache.lazy.ILazyLoadListener;
import nl.obvorix.framework.cache.lazy.ILazyObjectContainer;
import nl.obvorix.framework.widget.list.ExpandableListViewWrapper;
import nl.obvorix.framework.widget.list.IExpandableGroup;

public abstract class AbstractLazyLoadingExpandableListAdapter
extends AbstractLoadingExpandableListAdapter
implements ILazyLoadListener {
	
	public AbstractLazyLoadingExpandableListAdapter(ExpandableListViewWrapper listView,
			Context context)
	{
		this(listView, context, 0);
	}
	
	/**
	 * The preloadLimit argument is accepted but never stored or used.
	 */
	public AbstractLazyLoadingExpandableListAdapter(ExpandableListViewWrapper listView,
			Context context, int preloadLimit)
	{
		super(listView, context);
	}
	
	public String getLazyLoadPart() {
		return ILazyObjectContainer.LAZY_LOAD_PART_ALL;
	}
	
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent)
	{
		AbstractAdapterViewItemView<Object> adapterView;
		// when is it null?
		if(convertView == null)
		{
			convertView       	= layoutInflater.inflate(getChildLayout(groupPosition, childPosition), null);
			
			adapterView         = getNewChildAdapterView(convertView, groupPosition, childPosition);
			convertView.setTag(adapterView);
		}
		else
		{
			adapterView = (AbstractAdapterViewItemView<Object>)convertView.getTag();
		}
		
		Object childData = list.get(groupPosition).getChildren().get(childPosition);
		if(childData instanceof ILazyObjectContainer){
			// lazy load child data
			ILazyObjectContainer lazyObjectContainer = (ILazyObjectContainer)childData;
    		Application.getLazyCacheManager().loadObject(
    				lazyObjectContainer,
    				getLazyLoadPart(),
    				this
			);
		}
		
		adapterView.setInfoObject(childData, childPosition, getChildrenCount(groupPosition));
		
		
		// Reaching the last child of the last group starts loading the next page.
		if((groupPosition == list.size()-1) && (childPosition == list.get(groupPosition).getChildren().size()-1)) {
    		loadNextDataSet();
    	}
		return convertView;
	}


	/* (non-Javadoc)
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 * 
	 * Wraps the getNewGroupAdapterView so it starts loading the next dataset.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		AbstractAdapterViewItemView<IExpandableGroup> adapterView;
		// when is it null?
		if(convertView == null)
		{
			// load data only when view is null
			convertView       	= layoutInflater.inflate(getGroupLayout(groupPosition), null);
			
			adapterView         = getNewGroupAdapterView(convertView, groupPosition);
			convertView.setTag(adapterView);
		}
		else
		{
			adapterView = (AbstractAdapterViewItemView<IExpandableGroup>)convertView.getTag();
		}

		IExpandableGroup data = list.get(groupPosition);
		adapterView.setInfoObject(data, groupPosition, getGroupCount());
		
		// The next page is loaded on the last group when it is collapsed or has no children; when
		// it is expanded with children, its last child starts the load instead.
		if((!isExpanded || getChildrenCount(groupPosition) == 0) && groupPosition == (list.size()-1)) {
    		loadNextDataSet();
    	}
		
		return convertView;
	}
	
	
	@Override
	public void notifyLazyObjectLoaded(ILazyObjectContainer lazyObjectContainer) {
		notifyDataSetChanged();
	}


}
