package nl.obvorix.espria.intranet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import nl.obvorix.espria.intranet.R;
import nl.obvorix.framework.view.viewmap.MapTo;
import nl.obvorix.framework.view.viewmap.ViewMapper;

/**
 * Simple dialog which has a title, message, a download button, a download-in-background button and a cancel button
 */
public class DownloadDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * These fields are filled by ViewMapper.populate from the layout set in init; they stay null
	 * until then.
	 */
	@MapTo(R.id.dialogQuestion_title) private TextView title;
	@MapTo(R.id.dialogQuestion_msg) private TextView msg;
	@MapTo(R.id.dialogQuestion_cancel) private Button btnCancel;
	@MapTo(R.id.dialogQuestion_download) private Button btnDownload;
	@MapTo(R.id.dialogQuestion_downloadInBackground) private Button btnDownloadInBackground;

	/**
	 * Any of the three listeners may be null, in which case a click on its button does nothing.
	 */
	private DialogOnClickListener downloadLister;
	private DialogOnClickListener downloadInBackgroundLister;
	private DialogOnClickListener cancelListener;

	/**
	 * Simple dialog with 3 buttons, a title and a message.
	 * @param context The context using this dialog.
	 * @param title The title-text of the dialog.
	 * @param text The message of the dialog.
	 * @param downloadListener Called when the download button is clicked.
	 * @param downloadInBackgroundListener Called when the download-in-background button is clicked.
     * @param cancelListener Called when the cancel button is clicked.
	 */
	public DownloadDialog(Context context, String title, String text,DialogOnClickListener downloadListener, DialogOnClickListener downloadInBackgroundListener, DialogOnClickListener cancelListener) {
		// Every step in init runs inside the constructor, so the dialog is fully built before show
		// is called.
		super(context, R.style.DialogTheme);
		init(title, text,downloadListener, downloadInBackgroundListener, cancelListener);
	}

	private void init(String title, String text, DialogOnClickListener downloadListener, DialogOnClickListener downloadInBackgroundListener,  DialogOnClickListener cancelListener) {
		// The window feature has to be requested before setContentView, otherwise the request
		// fails at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_download);
		// The views must be mapped after setContentView and before the fields are touched below,
		// or they are still null.
		ViewMapper.populate(this);

		this.cancelListener = cancelListener;
		this.downloadLister = downloadListener;
		this.downloadInBackgroundLister = downloadInBackgroundListener;

		this.title.setText(title);
		this.msg.setText(text);

		btnCancel.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		btnDownloadInBackground.setOnClickListener(this);
	}

	/**
	 * Only the button that was clicked is dispatched; a button whose listener is null is ignored.
	 */
	public void onClick(View v) {
		if(v == btnDownload && downloadLister != null) {
			downloadLister.onClick(this, v);
		} else if(v == btnCancel && cancelListener != null) {
			cancelListener.onClick(this, v);
		} else if (v == btnDownloadInBackground && downloadInBackgroundLister != null) {
			downloadInBackgroundLister.onClick(this, v);
		}
	}
}
