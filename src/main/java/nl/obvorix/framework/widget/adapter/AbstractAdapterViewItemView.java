package nl.obvorix.framework.widget.adapter;

import android.content.Context;
import android.view.View;

import nl.obvorix.framework.view.viewmap.ViewMapper;

/**
 * Wraps one list row; subclasses look up their child views during construction and receive data
 * through setInfoObject.
 */
public abstract class AbstractAdapterViewItemView <TYPE>
{
	/**
	 * Holds the row view only while the constructor runs, and is null afterwards.
	 */
	private View convertView;

	/**
	 * 
	 * @param convertView the convertView form the BaseAdapter getView method
	 * @throws IllegalArgumentException when a convertView is null
	 */
	public AbstractAdapterViewItemView(View convertView)
	{
		// is it allowed to be null?
		if( convertView == null){
			throw new IllegalArgumentException("convertView is null, aborting.");
		}
		
		// store convertView
		this.convertView = convertView;
		
		// populate the views
		ViewMapper.populate(this);
		
		// call init
		init(convertView.getContext(), convertView);
		
		// null convertView
		this.convertView = null;
	}
	
	 /**
	  * Called every time the row is bound; position and length are relative to the section being
	  * shown (headers, list or footers).
	  */
	 public abstract void setInfoObject(TYPE info, int position, int length);
	
	protected abstract void init(Context context, View convertView);
	
	/**
	 * Valid only while the constructor runs ViewMapper.populate and init, because the view
	 * reference is cleared when the constructor ends.
	 */
	public View findViewByIdByConvertView(int id){
		if(convertView == null){
			throw new IllegalStateException("You can only call findViewByIdByConvertView in the init method");
		}
		
		return convertView.findViewById(id);
	}
}
