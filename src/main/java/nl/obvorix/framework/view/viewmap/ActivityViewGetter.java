/*
 * Resolves ids for view mapping against an Activity, using the support FragmentManager when the
 * activity is a FragmentActivity. Fragment-typed requests go straight to the fragment manager,
 * while other types try findViewById first and fall back to the fragment manager. The activity
 * comes from either constructor or from setActivity, and clear drops it.
 */
package nl.obvorix.framework.view.viewmap;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class ActivityViewGetter implements ViewGetter
{
    private Activity activity;

    public ActivityViewGetter()
    {
        this(null);
    }

    public ActivityViewGetter(Activity activity)
    {
        this.activity = activity;
    }

    public void setActivity(Activity activity)
    {
        if (activity == null)
        {
            throw new IllegalArgumentException("activity is null, aborting.");
        }

        this.activity = activity;
    }

    public Object get(Class<?> clazz, int id)
    {
        if (this.activity == null)
        {
            throw new IllegalArgumentException("this.activity is null, aborting.");
        }

        boolean isFragmentActivity = this.activity instanceof FragmentActivity;

        FragmentManager fMgr = null;

        if (isFragmentActivity)
        {
            fMgr = ((FragmentActivity) this.activity).getSupportFragmentManager();
        }

        Object out;

        // A Fragment type on a plain Activity has no manager, so it takes the view path, where a
        // missing id throws.
        if (Fragment.class.isAssignableFrom(clazz) && fMgr != null)
        {
            out = fMgr.findFragmentById(id);
        }
        else
        {
            out = this.activity.findViewById(id);

            if (out == null)
            {
                // The fragment fallback can still yield null, which the caller has to handle.
                if (isFragmentActivity && fMgr != null)
                {

                    out = fMgr.findFragmentById(id);
                }
                else
                {
                    throw new IllegalArgumentException(String.format("No resourceId with resourceId `%d` was found", id));
                }
            }
        }

        return out;
    }

    public void clear()
    {
        this.activity = null;
    }
}
