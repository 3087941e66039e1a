package nl.obvorix.espria.intranet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.obvorix.espria.intranet.R;
import nl.obvorix.framework.view.viewmap.MapTo;
import nl.obvorix.framework.view.viewmap.ViewMapper;

/**
 * Simple dialog which consist of a username- and password field, and a 'ok' button
 */
public class LoginDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * The UI state of the dialog; it is applied to the views only while the dialog is showing.
	 */
	public enum State {
		/**
		 * Normal state where the user is inputting a username or password
		 */
		NORMAL,
		/**
		 * The username/password is being validated
		 */
		VALIDATING_LOGIN
	}

	@MapTo(R.id.dialogLogin_username) private EditText username;
	@MapTo(R.id.dialogLogin_password) private EditText password;
	@MapTo(R.id.dialogLogin_ok) private Button btnOk;

	/**
	 * The view which is shown when NOT validating the credentials.
	 */
	@MapTo(R.id.dialogLogin_loginButtonView) private View loginButtonView;

	/**
	 * The view which is shown when validating the credentials.
	 */
	@MapTo(R.id.dialogLogin_loaderView) private View loaderView;
	
	private DialogOnClickListener okListener;
	/**
	 * State is kept even when not showing, so that onCreate and show can apply it later.
	 */
	private State state = State.NORMAL;
	
	/**
	 * Simple dialog which consist of a username- and password field, and a 'ok' button
	 * @param context The context using this dialog.
	 * @param okListener The callback method when the "ok" button is clicked.
	 */
	public LoginDialog(Context context, DialogOnClickListener okListener) {
		super(context, R.style.DialogTheme);
		init(okListener);
	}

	public void setUsername(String username) {
		// This guard covers calls made before the views are mapped; once the constructor has run,
		// the field is always set.
		if (this.username != null) {
			this.username.setText(username);
		}
	}
	
	public void setPassword(String password) {
		if (this.password != null) {
			this.password.setText(password);
		}
	}
	
	private void init(DialogOnClickListener okListener) {
		// The window feature has to be requested before setContentView, and the views are mapped
		// only after the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_login);
		ViewMapper.populate(this);
		
		// also trigger login on keyboard 'go'
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing "go" on the keyboard behaves like tapping the ok button, including the
				// null-listener check.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					LoginDialog.this.onClick(btnOk);
				} 
				// Returning false leaves the action unconsumed, so the default handling of the
				// editor action still runs.
				return false;
			}
		});
		
		this.okListener = okListener;
		
		btnOk.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Applies a state that was set before the dialog existed on screen.
		setState(state);
	}
	
	/**
	 * Shows the dialog. Also sets the UI states of the elements within the dialog.
	 * Because of this, you might directly want to use 'show()' to display the dialog,
	 * instead of 'setState(State)' and 'show()'.
	 */
	public void show() {
		super.show();
		// setState changes the views only while isShowing() is true, so the stored state is
		// applied again after super.show().
		setState(state);
	}
	
	/**
	 * Sets the state/UI of the dialog. Shows and hides elements based on the current state.
	 * @param state The new state of the dialog.
	 */
	public void setState(State state) {
		Log.d("LoginDialog", "Setting state: " + state);
		this.state = state;
		// While the dialog is hidden, only the field is updated; show or onCreate applies it
		// later.
		if (isShowing()) {
			if (state == State.NORMAL) {
				loginButtonView.setVisibility(View.VISIBLE);
				loaderView.setVisibility(View.GONE);
				
				username.setEnabled(true);
				password.setEnabled(true);
			} else {
				// While validating, the fields are locked and the loader takes the place of the
				// button view.
				loginButtonView.setVisibility(View.GONE);
				loaderView.setVisibility(View.VISIBLE);
				
				username.setEnabled(false);
				password.setEnabled(false);
			}
		}
	}

	public void disableButtonOk() {
		btnOk.setVisibility(View.GONE);
	}
	
	public void onClick(View v) {
		if(v == btnOk && okListener != null) {
			okListener.onClick(this, v);
		} 
	}
	
	public String getUsername() {
		// Throws a NullPointerException if called before the views are mapped; the constructor
		// always maps them.
		return username.getText().toString();
	}
	
	public String getPassword() {
		return password.getText().toString();
	}
}
