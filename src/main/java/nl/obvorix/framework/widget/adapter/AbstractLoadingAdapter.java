/*
 * Adds paged loading on top of the basic adapter: a loading footer, a busy flag that lets one page
 * request run at a time, and a flag that marks the end of the data. Showing the last list item
 * calls loadNextDataSet, which sets the busy flag, puts the footer back if it is gone and calls
 * loadDataSet. Subclasses must call loadDataSetDone when a page has arrived, or no further page
 * loads. When the data runs out they call setAllObjectsLoaded, which also removes the footer.
 * reset clears both flags and starts loading again, and both flags and the footer info survive
 * configuration changes.
 */
package nl.obvorix.framework.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.util.debug.Debug;

public abstract class AbstractLoadingAdapter<TYPE>
extends AbstractBasicAdapter<TYPE>
{
	
	/**
	 * Parent field initialisers run first, so the empty-adapter type takes 0 from the shared
	 * counter and this type takes 1.
	 */
	protected final int TYPE_LOADING_FOOTER = FIXED_ITEMS_TYPE_COUNTER++;
	
	//to prevent multiple loads!
    private boolean isLoading = false;
	private FixedViewInfo loadingFooterFixedView;
	private boolean allObjectsLoaded;

	public AbstractLoadingAdapter(Context context)
	{
		super(context);
	}

	
	@Override
	public void reset(boolean keepHeadersAndFooters)
	{
		// Both flags are cleared before the closing loadNextDataSet call, which would otherwise
		// return without loading.
		loadDataSetDone();
		// when setting the allobjecs to false the loading bar will be reloaded.
		setNotAllObjectsLoaded();
		// remove loading footer and it will reappear again
		if(!keepHeadersAndFooters){
			// Removing through removeLoadingFooter nulls the reference, so the footer is built
			// again below once super has cleared the lists; when footers are kept, the existing
			// one stays and is not added twice.
			removeLoadingFooter();
		}
		super.reset(keepHeadersAndFooters);
		
		// try to re add the loading view
		if(loadingFooterFixedView == null){
			createFixedItem(TYPE_LOADING_FOOTER);
		}
			
		// update adapter views
		notifyDataSetChanged();
		
		// load next dataset
		loadNextDataSet();
	}

	/**
	 * Override this
	 */
	@Override
	public void createFixedItem(int type){
		if(type == TYPE_LOADING_FOOTER){
			if(loadingFooterFixedView != null){
				throw new IllegalStateException("You can only add 1 loading footer view!");
			}
			// Inserted at index 0 of the footers, so it sits directly under the list items; it is
			// not selectable, which makes areAllItemsEnabled false.
			loadingFooterFixedView = addFooterItem(type, getFixedItemLoadingData(), false, 0);
		}

		// The parent still runs for every type, which handles the empty-adapter type and calls
		// notifyDataSetChanged.
		super.createFixedItem(type);
	}
	
	protected abstract Serializable getFixedItemLoadingData();

	protected abstract int getFixedItemLayoutLoading();
	
	protected abstract AbstractAdapterViewItemView<Object> getNewFixedAdapterViewLoading(View convertView);

	protected abstract CustomRunnable loadDataSet();
	
	@Override
	protected int getFixedItemLayout(int type) {
		return type == TYPE_LOADING_FOOTER ? getFixedItemLayoutLoading() : super.getFixedItemLayout(type);
	}
	

	@Override
	protected AbstractAdapterViewItemView<Object> getNewFixedAdapterView(View convertView, int type){
		return type == TYPE_LOADING_FOOTER ? getNewFixedAdapterViewLoading(convertView) : super.getNewFixedAdapterView(convertView, type);
	}
	
	public boolean removeLoadingFooter() {
		if(loadingFooterFixedView == null){
			return false;
		}else{
			// The reference is cleared only when the footer was really in the list, and false is
			// returned otherwise.
			boolean hasBeenRemoved = removeFooter(loadingFooterFixedView);
			if(hasBeenRemoved){
				loadingFooterFixedView = null;
			}
			return hasBeenRemoved;
		}
	}
	
	@Override
	protected void getPostAdapterView( final int position, View v, ViewGroup parent){
		// for ListView
		int adjPosition = position - headerViewInfos.size();
        // Fires when the last list item is bound, since adjPosition is the zero-based index into
        // the list.
        if (adjPosition == (list.size() - 1) ) {
    		loadNextDataSet();
    	}
	}

	
	@Override
	protected View getAdapterView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// Adapter
		int adjPosition = position - headerViewInfos.size();
		if (adjPosition < list.size()) {
			
			AbstractAdapterViewItemView adapterView;
			
			// when is it null?
			if(convertView == null)
			{
				convertView       	= mInflater.inflate(getItemLayout(getItemViewType(position)), null);
				
				adapterView = getNewAdapterView(convertView, getItemViewType(position));
				convertView.setTag(adapterView);
			}
			else
			{
				adapterView = (AbstractAdapterViewItemView)convertView.getTag();
			}
			
			adapterView.setInfoObject(list.get(adjPosition), adjPosition, list.size());
			
			// loads the next data set when the last item is shown
			getPostAdapterView(position, convertView, parent);
			view = convertView;
		}
		
		return view;
	}
	
	
	public void loadNextDataSet()
	{
		Debug.d("this.isLoading="+this.isLoading);
		Debug.d("this.allObjectsLoaded="+this.allObjectsLoaded);
		if( !isLoading && !allObjectsLoaded )
		{
			// Set before loadDataSet is called, so any call that arrives before loadDataSetDone
			// returns at once.
			this.isLoading = true;
			// re add fixed item
			if(loadingFooterFixedView == null){
				createFixedItem(TYPE_LOADING_FOOTER);
			}
			// The returned CustomRunnable is not kept here.
			loadDataSet();
		}
	}

	protected void loadDataSetDone()
	{
		this.isLoading = false;
	}
	
	public boolean isLoading()
	{
		return isLoading;
	}
	
	/**
	 * While this flag is set, loadNextDataSet does nothing until setNotAllObjectsLoaded or reset
	 * clears it.
	 */
	protected void setAllObjectsLoaded(){
		this.allObjectsLoaded = true;
		removeLoadingFooter();
	}
	
	public void setNotAllObjectsLoaded(){
		this.allObjectsLoaded = false;
	}
	
	/**
	 * One type more than the parent, so 2.
	 */
	@Override
	public int getViewTypeCount() {
		// we just have two type of view in the list!
		return super.getViewTypeCount()+1;
	}

	@Override
	public void onSaveNonConfigurationChangeObjects(Map<String, Object> saveMap) {
		super.onSaveNonConfigurationChangeObjects(saveMap);
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Stored under this class's own key, next to the map the parent stored under its key.
		map.put("allObjectsLoaded", allObjectsLoaded);
		map.put("loadingFooterFixedView", loadingFooterFixedView);
		saveMap.put(AbstractLoadingAdapter.class.toString(), map);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onLoadNonConfigurationChangeObjects(Map<String, Object> savedValuesMap) {
		if(savedValuesMap != null){
			super.onLoadNonConfigurationChangeObjects(savedValuesMap);
			
			Map<String, Object> map = (Map<String, Object>)savedValuesMap.get(AbstractLoadingAdapter.class.toString());
			// The map must be present whenever savedValuesMap is non-null; a missing entry fails
			// when the Boolean is unboxed.
			if((Boolean)map.get("allObjectsLoaded")){
				setAllObjectsLoaded();
			}else{
				setNotAllObjectsLoaded();
			}
			loadingFooterFixedView = (FixedViewInfo)map.get("loadingFooterFixedView");
		}
	}

}
