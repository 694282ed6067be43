/*
 * Gates screens behind a local password read from the default SharedPreferences keys
 * local_password and local_password_level. The constructor loads both into static fields, so every
 * instance sees the values from the latest construction, while the logged-in flag belongs to each
 * instance. authenticateLow starts the target activity at once, or only after a correct password.
 * authenticateHigh hides the InitialActivity scroll view and asks for the password; it reveals the
 * view on success and finishes the activity on a wrong entry or cancel. Both paths go through one
 * dialog builder, which acts on the level it is given.
 */
package net.ixtano.hibalance.cn.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.activity.InitialActivity;

public class Authentication {
	/**
	 * A prompt appears only on the path whose level equals the stored level. So a stored 1 guards
	 * only authenticateHigh, and a stored 2 guards only the low path.
	 */
	public static int LEVEL_HIGH = 1; // 高级
	public static int LEVEL_LOW = 2; // 低级

	private Context context;
	private static String password;
	private static int level;
	private boolean isLogined; // 是否已经登录

	public Authentication(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context); // SharedPreference

		password = settings.getString("local_password", "");
		String authLevel = settings.getString("local_password_level", "1");
		// Integer.parseInt throws NumberFormatException if the stored level is not a number. The
		// default "1" applies the high level when nothing is stored.
		level = Integer.parseInt(authLevel);
		this.context = context;
	}

	/**
	 * 是否需要验证
	 */
	private boolean isPasswordEnabled() {
		// A password made only of spaces counts as no password.
		return password != null && !password.trim().equals("");
	}

	/**
	 * 进入低级界面时需要校验
	 */
	public void authenticateLow(Class<?> toClass) {
		// 不需要密码||己经登录
		if (isLowAuthenticated()) {
			startActivity(context, toClass);
		} else {
			showPasswordDialog(LEVEL_LOW, toClass);
		}
	}

	public boolean isLowAuthenticated() {
		// Passes when already logged in, when no password is set, or when the stored level is not
		// LOW; e.g. level 1 with a password set still passes here.
		return isLogined || !isPasswordEnabled() || LEVEL_LOW != level;
	}

	/**
	 * 以 Intent 跳转时的低级校验
	 */
	public void authenticateLow(Intent intent) {
		if (isLowAuthenticated()) {
			startActivity(context, intent);
		} else {
			showPasswordDialog(LEVEL_LOW, intent);
		}
	}

	/**
	 * 是否需要验证(己经登录/不保护/级别不够)
	 */
	public boolean authenticateHigh() {
		if (isLogined || (!isPasswordEnabled()) || (LEVEL_HIGH != level)) {
			return true;
		} else {
			ScrollView scrollView = (ScrollView) ((InitialActivity) context)
					.findViewById(R.id.scroll_view);
			scrollView.setVisibility(View.INVISIBLE);

			showPasswordDialog(LEVEL_HIGH, (Intent) null);
			// The dialog does not block, so this returns the still-false flag. Success shows up
			// later, when the listener makes the scroll view visible again.
			return isLogined;
		}
	}

	/**
	 * 验证框
	 */
	private void showPasswordDialog(final int minLevel, Class<?> toClass) {
		final Intent intent = new Intent();
		intent.setClass(context, toClass);
		showPasswordDialog(minLevel, intent);
	}

	private void showPasswordDialog(final int minLevel, final Intent intent) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View dialogView = factory.inflate(R.layout.password_dialog, null);

		Dialog dialog = new AlertDialog.Builder(context).setView(dialogView)
				.setTitle(context.getString(R.string.input_password))
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								EditText confirmedPwd = (EditText) dialogView
										.findViewById(R.id.confirmPwd);
								// The stored password is trimmed but the typed text is not, so
								// leading or trailing spaces in the typed text make the match
								// fail.
								if (password.trim().equals(
										confirmedPwd.getText().toString())) {
									Toast.makeText(
											context,
											context.getString(R.string.login_success),
											Toast.LENGTH_SHORT).show();
									isLogined = true;

									if (minLevel == LEVEL_HIGH) {
										ScrollView scrollView = (ScrollView) ((InitialActivity) context)
												.findViewById(R.id.scroll_view);
										scrollView
												.setVisibility(View.VISIBLE);

									} else if (minLevel == LEVEL_LOW) {
										startActivity(context, intent);
									}
								} else {
									Toast.makeText(
											context,
											context.getString(R.string.login_error),
											Toast.LENGTH_SHORT).show();
									isLogined = false;
									if (minLevel == LEVEL_HIGH) {
										((InitialActivity) context).finish();
									}
								}
								// 隐藏软键盘
								InputMethodManager imm = (InputMethodManager) context
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(confirmedPwd
										.getWindowToken(), 0);
							}
						})
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (minLevel == LEVEL_HIGH) {
									((InitialActivity) context).finish();
								}
							}
						}).create();
		dialog.show();
	}

	private void startActivity(final Context context, final Intent intent) {
		context.startActivity(intent);
	}

	private void startActivity(final Context context, final Class<?> toClass) {
		Intent intent = new Intent();
		intent.setClass(context, toClass);
		context.startActivity(intent);
	}
}
