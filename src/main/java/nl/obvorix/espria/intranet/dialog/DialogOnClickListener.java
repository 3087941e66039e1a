package nl.obvorix.espria.intranet.dialog;

import android.app.Dialog;
import android.view.View;

/**
 * Shared callback for the dialog buttons, so one listener can tell which dialog and which button
 * fired it.
 */
public interface DialogOnClickListener {
	/**
	 * Callback method used for button listeners of a dialog.
	 * @param dialog Which dialog was used.
	 * @param button Which button within the dialog was used.
	 */
	public void onClick(Dialog dialog, View button);
}
