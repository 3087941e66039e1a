/*
 * Fills the MapTo fields of an activity, dialog, view, fragment or adapter item view. Each
 * populate puts the target into the matching getter and lets the shared ViewMapperImpl fill the
 * target's fields through it. The mapper and getters are single static instances, so every public
 * method is synchronized on the class and only one mapping runs at a time.
 */
package nl.obvorix.framework.view.viewmap;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;

import nl.obvorix.framework.widget.adapter.AbstractAdapterViewItemView;

/**
 * Fills the MapTo fields of an object from the views it holds, through one shared ViewMapperImpl.
 */
public class ViewMapper
{

    /**
     * One instance of each getter is reused for every call of its kind; its target is set just
     * before the mapping and cleared right after.
     */
    private static final ViewMapperImpl mapper = new ViewMapperImpl();
    private static final ActivityViewGetter activityViewGetter = new ActivityViewGetter();
    private static final DialogViewGetter dialogViewGetter = new DialogViewGetter();
    private static final ViewViewGetter viewViewGetter = new ViewViewGetter();
    private static final FragmentViewGetter fragmentViewGetter = new FragmentViewGetter();
    private static final AbstractAdapterItemViewViewGetter itemViewViewGetter = new AbstractAdapterItemViewViewGetter();

    public static synchronized void populate(Activity activity)
    {
        activityViewGetter.setActivity(activity);
        populate(activityViewGetter, activity);
    }

    public static synchronized void populate(Dialog dialog)
    {
        dialogViewGetter.setDialog(dialog);
        populate(dialogViewGetter, dialog);
    }

    public static synchronized void populate(View view)
    {
        viewViewGetter.setView(view);
        populate(viewViewGetter, view);
    }

    /**
     * @param rootView the view to look in, or null for the fragment's own view
     */
    public static synchronized void populate(Fragment fragment, View rootView)
    {
        fragmentViewGetter.setFragment(fragment, rootView);
        populate(fragmentViewGetter, fragment);
    }

    public static synchronized void populate(AbstractAdapterViewItemView<?> itemView)
    {
        itemViewViewGetter.setItemView(itemView);
        populate(itemViewViewGetter, itemView);
    }

    public static synchronized void preloadFieldMapping(Class<?> clazz)
    {
        mapper.preloadFieldMapping(clazz);
    }

    /**
     * This is not synchronized itself, but it is only reached from the synchronized populate
     * methods, which already hold the class lock.
     */
    private static void populate(ViewGetter getter, Object obj)
    {
        try
        {
            mapper.populate(getter, obj);
        }
        finally
        {
            // clear runs even when the mapping throws, and it runs before the calling method's
            // class lock is released.
            getter.clear();
        }
    }
}
