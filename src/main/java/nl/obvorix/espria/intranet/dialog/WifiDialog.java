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
 * Simple dialog which has a title, message, a cancel button, an ok button and a wifi settings button
 */
public class WifiDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * These use the same view ids as DownloadDialog, but they are looked up in dialog_wifi.
	 */
	@MapTo(R.id.dialogQuestion_title) private TextView title;
	@MapTo(R.id.dialogQuestion_msg) private TextView msg;
	@MapTo(R.id.dialogQuestion_cancel) private Button btnCancel;
	@MapTo(R.id.dialogQuestion_ok) private Button btnOk;
	@MapTo(R.id.dialogQuestion_settings) private Button btnWifi;

	private DialogOnClickListener okListener;
	private DialogOnClickListener wifiListener;
	private DialogOnClickListener cancelListener;

	/**
	 * Simple dialog with 3 buttons and a title and a message.
	 * @param context The context using this dialog.
	 * @param title The string resource id of the title of the dialog.
	 * @param text The string resource id of the message of the dialog.
	 * @param cancelListener Called when the cancel button is clicked.
	 * @param okListener Called when the ok button is clicked.
     * @param wifiListener Called when the wifi settings button is clicked.
	 */
	public WifiDialog(Context context, int title, int text, DialogOnClickListener cancelListener, DialogOnClickListener okListener, DialogOnClickListener wifiListener) {
		super(context, R.style.DialogTheme);
		init(title, text, cancelListener, okListener, wifiListener);
	}

	private void init(int title, int text,  DialogOnClickListener cancelListener, DialogOnClickListener okListener, DialogOnClickListener wifiListener) {
		// The window feature has to be requested before setContentView, and the views are mapped
		// after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_wifi);
		ViewMapper.populate(this);

		this.cancelListener = cancelListener;
		this.okListener = okListener;
		this.wifiListener = wifiListener;

		this.title.setText(title);
		this.msg.setText(text);
		
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnWifi.setOnClickListener(this);

		// The user has to choose one of the buttons; tapping outside the dialog does not close it.
		this.setCanceledOnTouchOutside(false);

	}

	public void disableButtonCancel() {
		btnCancel.setVisibility(View.GONE);
	}

	public void disableButtonOk() {
		btnOk.setVisibility(View.GONE);
	}
	
	/**
	 * Only the button that was clicked is dispatched; a button whose listener is null is ignored.
	 */
	public void onClick(View v) {
		if(v == btnOk && okListener != null) {
			okListener.onClick(this, v);
		} else if(v == btnCancel && cancelListener != null) {
			cancelListener.onClick(this, v);
		} else if (v == btnWifi && wifiListener != null){
			wifiListener.onClick(this, v);
		}
	}

}
