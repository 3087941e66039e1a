/*
 * Resolves ids for view mapping against an adapter item view. setItemView must run before get, and
 * clear drops the item view, so get fails until one is set again.
 */
package nl.obvorix.framework.view.viewmap;

import android.view.View;

import nl.obvorix.framework.widget.adapter.AbstractAdapterViewItemView;

public class AbstractAdapterItemViewViewGetter implements ViewGetter
{
    private AbstractAdapterViewItemView<?> itemView;

    public void setItemView(AbstractAdapterViewItemView<?> itemView)
    {
        if (itemView == null)
        {
            throw new IllegalArgumentException("itemView is null, aborting.");
        }

        this.itemView = itemView;
    }

    public View get(Class<?> clazz, int id)
    {
        if (this.itemView == null)
        {
            throw new IllegalStateException("this.itemView is null, aborting.");
        }

        // The requested class is ignored; lookup is by id through the item's convert view.
        return this.itemView.findViewByIdByConvertView(id);
    }

    public void clear()
    {
        this.itemView = null;
    }
}
