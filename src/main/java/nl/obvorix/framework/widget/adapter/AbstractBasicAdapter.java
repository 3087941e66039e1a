package nl.obvorix.framework.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nl.obvorix.framework.app.IActivityNonConfigurationChangeListener;

/**
 * An adapter that can contain headers and footers by using the method
 * {@link AbstractBasicAdapter#addFooterItem(int, Serializable, boolean)} and
 * {@link AbstractBasicAdapter#addHeaderItem(int, Serializable, boolean)}
 * 
 * You should use the {@link AbstractAdapterViewItemView} can be used to have
 * a reference to the view items instead of poor findViewById calls.
 *
 */
public abstract class AbstractBasicAdapter<TYPE>
extends BaseAdapter
implements Adapter,
IActivityNonConfigurationChangeListener 
{
	protected int FIXED_ITEMS_TYPE_COUNTER					= 0;
	
	// when you set an empty adapter list
	protected int TYPE_EMPTY_ADAPTER						= FIXED_ITEMS_TYPE_COUNTER++;

	protected static final int UNRESOLVED_ITEM_VIEW_TYPE	= 0;
	
	/**
	 * Positions are laid out as all headers first, then this list, then all footers.
	 */
	protected List<TYPE> list								= new Vector<TYPE>();
	protected LayoutInflater mInflater;
	
	// view infos
	protected List<FixedViewInfo> headerViewInfos;
	protected List<FixedViewInfo> footerViewInfos;
	
	/**
	 * Holds true only while every header and footer added so far is selectable; adding one
	 * non-selectable item makes it false.
	 */
	protected boolean areAllFixedViewsSelectable;

	public AbstractBasicAdapter(Context context)
	{
		super();
		this.mInflater	= LayoutInflater.from(context);
		this.headerViewInfos	= new ArrayList<FixedViewInfo>();
		this.footerViewInfos 	= new ArrayList<FixedViewInfo>();
		this.areAllFixedViewsSelectable = true;
	}


	/**
	 * Override this. Use this if you want to show a empty loading view, message when list is empty or other
	 */
	public void createFixedItem(int type){
		// Only the empty-adapter type is handled here; any other type just triggers a refresh,
		// unless a subclass has already added it.
		if(type == TYPE_EMPTY_ADAPTER){
			addHeaderItem(type, getFixedItemEmptyAdapterData(), false);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Override this. Return the layout id
	 */
	protected abstract int getFixedItemLayoutEmptyAdapter();
	
	protected Serializable getFixedItemEmptyAdapterData(){
		return null;
	}
	
	protected abstract AbstractAdapterViewItemView<Object> getNewFixedAdapterViewEmptyAdapter(View convertView);
	
	protected abstract int getItemLayout(int viewType);
	
	protected abstract AbstractAdapterViewItemView getNewAdapterView(View convertView, int viewType);
	
	/**
	 * 
	 * @param obj
	 * @return the type id, start with 0
	 */
	public int getItemViewType(TYPE obj){
		return UNRESOLVED_ITEM_VIEW_TYPE;
	}
	
	
    protected FixedViewInfo addHeaderItem(int type, Serializable data, boolean isSelectable) {
    	return addHeaderItem(type, data, isSelectable, -1); 
    }

    

    /**
     * Adds a new fixed header item, at the end of the headers when pos is -1,
     * otherwise at the given position.
     */
    protected FixedViewInfo addHeaderItem(int type, Serializable data, boolean isSelectable, int pos) {
        FixedViewInfo info = new FixedViewInfo(type, data, isSelectable);
        
        boolean addedParam=false;
        
        if(pos == -1){
	        // An ArrayList add returns true, so in practice both branches record the item as
	        // added.
	        addedParam = headerViewInfos.add(info);
	        
        }else{
        	// Throws IndexOutOfBoundsException when pos is outside 0..size.
        	headerViewInfos.add(pos, info);
        	addedParam = true;
        }

        if (addedParam) {
            // has something been selected before?
        	areAllFixedViewsSelectable = areAllFixedViewsSelectable && isSelectable;
            
        	notifyDataSetChanged();
        }else{
        	info =null;
        }
        
        return info;
    }


	protected FixedViewInfo addFooterItem(int type, Serializable data, boolean isSelectable) {
		return addFooterItem(type, data, isSelectable, -1);
		
	}
	
	/**
     * Adds a new fixed footer item, at the bottom of the list when pos is -1,
     * otherwise at the given position among the footers.
     */
    protected FixedViewInfo addFooterItem(int type, Serializable data, boolean isSelectable, int pos) {
        FixedViewInfo info = new FixedViewInfo(type, data, isSelectable);
        boolean addedParam=false;
        
        if(pos == -1){
	        addedParam = footerViewInfos.add(info);
	        
        }else{
        	// With pos 0 the new footer is placed directly after the list items, ahead of the
        	// footers already there.
        	footerViewInfos.add(pos, info);
        	addedParam = true;
        }
        
        if (addedParam) {
            // has something been selected before?
        	areAllFixedViewsSelectable = areAllFixedViewsSelectable && isSelectable;
            
        	notifyDataSetChanged();
        }else{
        	info =null;
        }
        
        return info;
    }
	
    /**
	 * Clears the list
     * @param keepHeadersAndFooters if true, it wont remove the fixed headers and footers
	 */
	public void reset(boolean keepHeadersAndFooters)
	{
		// A new list is assigned rather than clearing the old one, so a list handed in through
		// setList is left untouched.
		this.list		= new Vector<TYPE>();
		
		if(!keepHeadersAndFooters){
			headerViewInfos.clear();
			footerViewInfos.clear();
			areAllFixedViewsSelectable = true;
		}
		notifyDataSetChanged();
	}

	/**
	 * Override this to set another LayoutAnimationController on the adapter view
	 * @param adapterView
	 * @param listViewLayoutAnimator
	 */
	protected void getLayoutAnimationController(AdapterView<?> adapterView, LayoutAnimationController listViewLayoutAnimator)
	{
		adapterView.setLayoutAnimation(listViewLayoutAnimator);
	}
	
	
	protected void addToList(List<TYPE> list)
	{
		this.list.addAll(list);
		notifyDataSetChanged();
	}
	
	private boolean areAllListInfosSelectable(List<FixedViewInfo> infos){
		if(infos != null){
			for( FixedViewInfo info: infos){
				if(!info.isSelectable()){
					return false;
				}
			}
		}
		return true;
	}

	protected boolean removeHeader(FixedViewInfo headerInfoView) {
		boolean hasBeenRemoved = false;
		
		if(headerInfoView != null){
			hasBeenRemoved = headerViewInfos.remove(headerInfoView);
			
			// Removing an item can make the fixed views selectable again, so the flag is
			// recomputed from both lists.
			areAllFixedViewsSelectable = areAllListInfosSelectable(headerViewInfos) && areAllListInfosSelectable(footerViewInfos);
			
			notifyDataSetChanged();
		}

		return hasBeenRemoved;
	}
	
	/**
	 * Neither the selectable flag nor the views are refreshed here, so callers must call
	 * notifyDataSetChanged themselves.
	 */
	protected void removeAllHeaders(){
		headerViewInfos.clear();
	}


	protected boolean removeFooter(FixedViewInfo footerInfoView) {
		boolean hasBeenRemoved = false;
		
		if(footerInfoView != null){
			hasBeenRemoved = footerViewInfos.remove(footerInfoView);
			
			areAllFixedViewsSelectable = areAllListInfosSelectable(headerViewInfos) && areAllListInfosSelectable(footerViewInfos);
			
			notifyDataSetChanged();
		}
		
		return hasBeenRemoved;
	}
	protected void removeAllFooters(){
		footerViewInfos.clear();
	}

	@Override
	public int getCount() {
		// For example, 1 header, 10 list items and 1 footer give a count of 12.
		return (this.footerViewInfos.size() + this.headerViewInfos.size() + this.list.size() );
	}

	@Override
	public boolean areAllItemsEnabled() {
		return areAllFixedViewsSelectable && super.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		// A header or footer is enabled when it is selectable, a list item always.
		int footerPosition = position - this.headerViewInfos.size() - this.list.size();
		if (position < this.headerViewInfos.size()) {
			return this.headerViewInfos.get(position).isSelectable();
		} else if (footerPosition >= 0) {
			return this.footerViewInfos.get(footerPosition).isSelectable();
		}
		return super.isEnabled(position);
	}
	

	@Override
	public int getItemViewType(int position) {
		// only list items resolve their own view type, fixed items are headers or footers
		int adjPosition = position - this.headerViewInfos.size();
		if (adjPosition >= 0 && adjPosition < this.list.size()) {
			// getItem returns the list element for this position, because adjPosition has been
			// checked against the list range.
			TYPE data = (TYPE)getItem(position);
			return getItemViewType(data);
		}
		// Fixed views are never handed back as convertView for recycling.
		return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
	}
	
	
	@Override
	public Object getItem(int position) {
		Object item = null;

        // Header (negative positions will throw an IndexOutOfBoundsException)
        int numHeadersAndPlaceholders = this.headerViewInfos.size();
		if (position < numHeadersAndPlaceholders) {
			item = headerViewInfos.get(position).getData();
			return item;
		}

        // Adapter
		int adjPosition = position - numHeadersAndPlaceholders;
		int itemsCount = this.getList().size();
		if (adjPosition >= 0 && adjPosition < itemsCount) {
			item = this.list.get(adjPosition);
			return item;
		}

        // Footer
		adjPosition = position - numHeadersAndPlaceholders - itemsCount;
		// Positions past the footers return null instead of throwing.
		if( adjPosition >= 0 && adjPosition < footerViewInfos.size()){
			item = footerViewInfos.get(adjPosition).getData();
		}
		

		return item;
	}
	
	
	public List<TYPE> getList() {
		return list;
	}

	public void setList(List<TYPE> list) {
		// set values
		if(list == null){
			this.list = new Vector<TYPE>();
		}else{
			// The caller's list is kept as is, so later changes to it show up in the adapter once
			// notifyDataSetChanged is called.
			this.list = list;
		}
		
		notifyDataSetChanged();
	}
	

	@Override
	public long getItemId(int position) {
		// fixed items have no id
        long adapterId = -1L;
		
		int numHeadersAndPlaceholders = this.headerViewInfos.size();
		if (position >= numHeadersAndPlaceholders) {
			int adjPosition = position - numHeadersAndPlaceholders;
			int adapterCount = this.list.size();
			if (adjPosition < adapterCount) {
				// The id is the full adapter position, headers included, not the index within the
				// list.
				adapterId = position;
			}
		}
		return adapterId;
	}

	@Override
	public int getViewTypeCount() {
		// we just have one type of view in the list!
		return 1;
	}
	


	/***********************
	 * 
	 * HEADER implementation
	 * 
	 ***********************/
	
	
	/**
	 * Returns the layout for a fixed header or footer item of the given type
	 * @param type
	 * @return
	 */
	protected int getFixedItemLayout(int type){
		int layout = 0;
		if(type == TYPE_EMPTY_ADAPTER){
			layout = getFixedItemLayoutEmptyAdapter();
		}else{
			// A subclass adding another fixed type must override this method and
			// getNewFixedAdapterView.
			throw new IllegalStateException("You did not define a layout for a specific type! See AbstractBasicAdapter getFixedItemLayout(type)");
		}
		return layout;
	}
	
	protected AbstractAdapterViewItemView<Object> getNewFixedAdapterView(View convertView, int type){
		AbstractAdapterViewItemView<Object> adapterView = null;
		
		if(type == TYPE_EMPTY_ADAPTER){
			adapterView = getNewFixedAdapterViewEmptyAdapter(convertView);
		}else{
			throw new IllegalStateException("You did not define a new adapter for a specific type! See AbstractBasicAdapter getNewFixedAdapterView(convertecView, type)");
		}

		return adapterView;
	}
	
	private View getHeaderView(int position, View convertView, ViewGroup parent){
		View view = null;
		
		int numHeaders = headerViewInfos.size();
		if (position < numHeaders) {
			FixedViewInfo fvi = headerViewInfos.get(position);
			
			// header views are always created new, convertView is not reused
			view = mInflater.inflate(getFixedItemLayout(fvi.getType()), null);
			AbstractAdapterViewItemView<Object> adapterView = getNewFixedAdapterView(view, fvi.getType());
			// set adapter, saves view references in tag
			view.setTag(adapterView);
			// set info object
			adapterView.setInfoObject(fvi.getData(), position, headerViewInfos.size());
		}
		return view;
	}
	
	/***********************
	 * 
	 * ADAPTER implementation
	 * 
	 ***********************/
	
	
	protected View getAdapterView(int position, View convertView, ViewGroup parent){
		View view = null;
		
		// Adapter
		int adjPosition = position - headerViewInfos.size();
		// Callers must first rule out header positions, because a negative adjPosition would pass
		// this check.
		if (adjPosition < list.size()) {
			
			AbstractAdapterViewItemView adapterView;
			
			// when is it null?
			if(convertView == null)
			{
				// The layout depends on the view type, and getViewTypeCount reports few types, so
				// a recycled view is assumed to fit every list row.
				convertView       	= mInflater.inflate(getItemLayout(getItemViewType(position)), null);
				
				adapterView = getNewAdapterView(convertView, getItemViewType(position));
				convertView.setTag(adapterView);
			}
			else
			{
				adapterView = (AbstractAdapterViewItemView)convertView.getTag();
			}
			
			adapterView.setInfoObject(list.get(adjPosition), adjPosition, list.size());
			
			// do other stuff, nothing here!
			getPostAdapterView(position, convertView, parent);
			view = convertView;
		}
		
		return view;
	}
	
	protected void getPostAdapterView(int position, View convertView, ViewGroup parent){
		
	}
	

	
	/***********************
	 * 
	 * FOOTER implementation
	 * 
	 ***********************/
	
	
	private View getFooterView(int position, View convertView, ViewGroup parent){
		int adjPosition = position - headerViewInfos.size() - list.size();
		
		// Reached only once header and list have been ruled out; a position past the footers
		// throws IndexOutOfBoundsException.
		FixedViewInfo fvi = footerViewInfos.get(adjPosition);
		
		// footer views are always created new, convertView is not reused
		View view = mInflater.inflate(getFixedItemLayout(fvi.getType()), null);
		AbstractAdapterViewItemView<Object> adapterView = getNewFixedAdapterView(view, fvi.getType());
		// set adapter, saves view references in tag
		view.setTag(adapterView);
		// set info object
		adapterView.setInfoObject(fvi.getData(), adjPosition, footerViewInfos.size());
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		
		// The order matters: each getter returns null when the position is outside its own
		// section.
		view = getHeaderView(position, convertView, parent);

		if(view == null)
		{
			view = getAdapterView(position, convertView, parent);
		}
		
		if( view == null){
			view = getFooterView(position, convertView, parent);
		}
		
		return view;
	}
	
	
	@Override
	public void onSaveNonConfigurationChangeObjects(Map<String, Object> saveMap) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("headerViewInfos", this.headerViewInfos);
		map.put("footerViewInfos", this.footerViewInfos);
		map.put("list", this.getList() );
		// The entries are filed under the class name, so a subclass can store its own map next to
		// this one without a clash.
		saveMap.put(AbstractBasicAdapter.class.toString(), map);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onLoadNonConfigurationChangeObjects(Map<String, Object> savedValuesMap) {
		// Nothing is restored when nothing was saved under the key; the list comes back as whatever
		// List implementation was handed to setList.
		if(savedValuesMap != null && savedValuesMap.get(AbstractBasicAdapter.class.toString()) != null){
			Map<String, Object> map = (HashMap<String, Object>)savedValuesMap.get(AbstractBasicAdapter.class.toString());
			this.list = (List<TYPE>)map.get("list");
			this.headerViewInfos = (ArrayList<FixedViewInfo>)map.get("headerViewInfos");
			this.footerViewInfos = (ArrayList<FixedViewInfo>)map.get("footerViewInfos");
		}
	}
	
}
