/*
 * A translucent dialog with no title, built from the login layout, in which the close button, a
 * dummy view and the login image button all report to the one listener supplied through Builder.
 * The Builder only stores the context and listener until create builds the dialog.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import jp.melvoza.nowsoku.R;

public class LoginDialog extends Dialog {

	protected LoginDialog(Context context, Builder builder) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_login);
		Button btnClose = (Button) findViewById(R.id.dialog_login_close);
		View dummy = findViewById(R.id.dialog_login_dummy);
		ImageButton btnLogin = (ImageButton) findViewById(R.id.dialog_login_btn);
		
		btnClose.setOnClickListener(builder.listener);
		dummy.setOnClickListener(builder.listener);
		btnLogin.setOnClickListener(builder.listener);
	}

	/**
	 * Skips all layout and listener setup, so only the Builder path produces a working login
	 * dialog.
	 */
	protected LoginDialog(Context context, int theme) {
		super(context, theme);
	}
	
	
	public static class Builder {
		Context context;
		View.OnClickListener listener;
		
		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setOnClickListener(View.OnClickListener l) {
			listener = l;
			return this;
		}
		
		public LoginDialog create() {
			return new LoginDialog(context, this);
		}
	}

}
