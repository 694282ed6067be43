/*
 * Password preference that saves a new value only after it is typed a second time. The first
 * dialog is the normal text dialog; when it closes with OK, a second dialog asks for confirmation.
 * Only a match between the two trimmed values passes the OK result on to the inherited close
 * handling, which stores the text. A mismatch, Cancel or a cancelled first dialog leaves the
 * stored value unchanged.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.ixtano.hibalance.cn.R;

public class PasswordPreference extends EditTextPreference {

	/**
	 * Kept for inflating and showing the confirmation dialog and its toasts.
	 */
	private Context context;
	
	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PasswordPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		// On a negative result the superclass handler is never called, so nothing is stored.
		if(positiveResult) {
			LayoutInflater inflater = LayoutInflater.from(context);
			final View dialogView = inflater.inflate(R.layout.password_dialog, null);
			Dialog dialog = new AlertDialog.Builder(context)
					.setView(dialogView)
					.setTitle(context.getString(R.string.input_password_again))
					.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							EditText confirmedPwd = (EditText) dialogView.findViewById(R.id.confirmPwd);
							// getEditText still holds the text typed in the first dialog, which is
							// compared here with the confirmation field.
							if(getEditText().getText().toString().trim().equals(confirmedPwd.getText().toString().trim())) {
								PasswordPreference.super.onDialogClosed(positiveResult);
								Toast.makeText(PasswordPreference.this.context, PasswordPreference.this.context.getString(R.string.set_password_success) , Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(PasswordPreference.this.context, PasswordPreference.this.context.getString(R.string.set_password_failure) , Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create();
			dialog.show();
		}
	}
	
}
