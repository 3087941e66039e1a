/*
 * Resolves ids for view mapping starting from a support Fragment: first an explicit root view if
 * one was given, otherwise the fragment's own view, and finally the hosting activity. The two
 * setFragment overloads differ only in the root view, and the one-argument form resets it to null
 * so that a root left from an earlier fragment is not reused.
 */
package nl.obvorix.framework.view.viewmap;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public class FragmentViewGetter implements ViewGetter
{
    private Fragment fragment;
    private View rootView;

    public void setFragment(Fragment fragment)
    {
        if (fragment == null)
        {
            throw new IllegalArgumentException("fragment is null, aborting.");
        }

        this.fragment = fragment;
        this.rootView = null;
    }

    public void setFragment(Fragment fragment, View rootView)
    {
        if (fragment == null)
        {
            throw new IllegalArgumentException("fragment is null, aborting.");
        }

        this.fragment = fragment;
        this.rootView = rootView;
    }

    public Object get(Class<?> clazz, int id)
    {
        if (this.fragment == null)
        {
            throw new IllegalStateException("this.fragment is null, aborting.");
        }

        View view = null;

        // A root view given to setFragment takes precedence over getView, which is null while the
        // fragment has no view.
        if (this.rootView != null)
        {
            view = this.rootView;
        }
        else
        {
            view = this.fragment.getView();
        }

        Activity activity = this.fragment.getActivity();

        if (view != null)
        {
            view = view.findViewById(id);

            // still null
            if (view == null && activity != null)
            {
                view = activity.findViewById(id);
            }
        }
        else
        if (activity != null)
        {
            view = activity.findViewById(id);

        }
        else
        {
            throw new IllegalStateException("The fragment has no valid view or parent activity");
        }

        return view;
    }

    public void clear()
    {
        this.fragment = null;
        this.rootView = null;
    }
}
