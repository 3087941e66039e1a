/*
 * Looks up ids in a Dialog's view hierarchy for view mapping. setDialog must run before get, which
 * ignores the requested type and can return null for an unknown id.
 */
package nl.obvorix.framework.view.viewmap;

import android.app.Dialog;

public class DialogViewGetter implements ViewGetter
{
    private Dialog dialog;

    public void setDialog(Dialog dialog)
    {
        if (dialog == null)
        {
            throw new IllegalArgumentException("dialog is null, aborting.");
        }

        this.dialog = dialog;
    }

    public Object get(Class<?> clazz, int id)
    {
        if (this.dialog == null)
        {
            throw new IllegalStateException("this.dialog is null, aborting.");
        }

        return this.dialog.findViewById(id);
    }

    public void clear()
    {
        this.dialog = null;
    }
}
