/*
 * Binds each list item and asks the application's lazy cache manager to load it, and can also load
 * up to preloadLimit neighbours on each side of it. The adapter is passed as the listener, and
 * every finished load redraws the list. Paging, headers and footers come from the parent adapters;
 * binding still ends in getPostAdapterView, which starts the next page when the last item is
 * shown.
 */
package nl.obvorix.framework.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.cache.lazy.ILazyLoadListener;
import nl.obvorix.framework.cache.lazy.ILazyObjectContainer;

public abstract class AbstractLazyLoadingAdapter<TYPE extends ILazyObjectContainer>
extends AbstractLoadingAdapter<TYPE>
implements ILazyLoadListener {

	/**
	 * Number of neighbours to load on each side of a bound item; 0 turns preloading off.
	 */
	private int preloadLimit;
	
	public AbstractLazyLoadingAdapter(Context context)
	{
		this(context, 0);
	}
	
	public AbstractLazyLoadingAdapter(Context context, int preloadLimit)
	{
		super(context);
		this.preloadLimit = preloadLimit;
	}

	/**
	 * Part passed to every loadObject call in this class; override to load less than the whole
	 * object.
	 */
	public String getLazyLoadPart() {
		return ILazyObjectContainer.LAZY_LOAD_PART_ALL;
	}

	
	@Override
	protected View getAdapterView(int position, View convertView,
			ViewGroup parent) {
		View view = null;
		
		// Adapter
		int adjPosition = position - headerViewInfos.size();
		if (adjPosition < list.size()) {
			
			AbstractAdapterViewItemView<Object> adapterView;
			
			// when is it null?
			if(convertView == null)
			{
				convertView       	= mInflater.inflate(getItemLayout(getItemViewType(position)), null);
				
				adapterView = getNewAdapterView(convertView, getItemViewType(position));
				convertView.setTag(adapterView);
			}
			else
			{
				adapterView = (AbstractAdapterViewItemView<Object>)convertView.getTag();
			}

			ILazyObjectContainer obj = list.get(adjPosition);
			
			// Runs on every bind, recycled views included, so the cache manager sees repeated
			// requests for the same object.
			Application.getLazyCacheManager().loadObject(obj, getLazyLoadPart(), this);
			if(preloadLimit > 0){
				precache(adjPosition);
			}

			adapterView.setInfoObject(obj, adjPosition, list.size());
			
			// do other stuff, nothing here!
			getPostAdapterView(position, convertView, parent);
			view = convertView;
		}
		
		return view;
	}
	
	/**
	 * Loads list items at listPosition+1 and listPosition-1, then +2 and -2, and so on,
	 * preloadLimit pairs in all. The loop stops once the right-hand index would pass the end, so
	 * the left side stops too: with 10 items, limit 2 and position 8, only items 9 and 7 load.
	 */
	public void precache(int listPosition){
		int counterLeft = preloadLimit;
		int counterRight = 1;
		while( counterLeft > 0 && listPosition + counterRight < list.size()){
			Application.getLazyCacheManager().loadObject(list.get(listPosition+counterRight), getLazyLoadPart(), this);
			// items before the start of the list do not exist
			if(listPosition - counterRight >= 0){
				Application.getLazyCacheManager().loadObject(list.get(listPosition-counterRight), getLazyLoadPart(), this);
			}
			counterLeft--;
			counterRight++;
		}
		
	}
	
	/**
	 * Any single finished load redraws the whole adapter.
	 */
	@Override
	public void notifyLazyObjectLoaded(ILazyObjectContainer lazyObjectContainer) {
		notifyDataSetChanged();
	}
	
}
