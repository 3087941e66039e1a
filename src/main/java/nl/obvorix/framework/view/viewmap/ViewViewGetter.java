/*
 * Looks up ids inside one View's subtree for view mapping. The view comes from the constructor or
 * from setView, get throws while it is unset, and clear drops it. The requested type is ignored,
 * and a missing id gives null.
 */
package nl.obvorix.framework.view.viewmap;

import android.view.View;

public class ViewViewGetter implements ViewGetter
{
    private View view;

    public ViewViewGetter()
    {
        this(null);
    }

    public ViewViewGetter(View view)
    {
        this.view = view;
    }

    public void setView(View view)
    {
        if (view == null)
        {
            throw new IllegalArgumentException("view is null, aborting.");
        }

        this.view = view;
    }

    public Object get(Class<?> clazz, int id)
    {
        if (this.view == null)
        {
            throw new IllegalArgumentException("this.view is null, aborting.");
        }

        return this.view.findViewById(id);
    }

    public void clear()
    {
        this.view = null;
    }
}
