/*
 * Creates the framework's dialogs by numeric id; only DIALOG_CONNECTION_LOST is known, and any
 * other id throws IllegalArgumentException.
 */
package nl.obvorix.framework.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the framework's own dialogs by id.
 */
public class DialogBuilder {

	public static final int DIALOG_CONNECTION_LOST = 4;

	public static final String CONNECTION_LOST_TITLE = "No connection";
	public static final String CONNECTION_LOST_MESSAGE = "The connection to the internet was lost. Please check your network and try again.";

	public static Dialog build(Activity activity, int id) {
		switch (id) {
			case DIALOG_CONNECTION_LOST:
				// A plain alert with one OK button; its null listener means a click just dismisses
				// the dialog.
				return new AlertDialog.Builder(activity)
						.setTitle(CONNECTION_LOST_TITLE)
						.setMessage(CONNECTION_LOST_MESSAGE)
						.setPositiveButton(android.R.string.ok, null)
						.create();
			default:
				throw new IllegalArgumentException("Unknown dialog id: " + id);
		}
	}
}
