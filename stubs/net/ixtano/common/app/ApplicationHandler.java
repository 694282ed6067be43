/*
 * Stand-in for the maker's shared application library. isVip is the billing check: with no
 * billing service here it answers unpaid, always. There is no update server either, so the update
 * check only says so.
 */
package net.ixtano.common.app;

import android.content.Context;
import android.widget.Toast;

public class ApplicationHandler {

	public static boolean isVip(Context context) {
		return false;
	}

	public static void performCheckForUpdateOnClickListener(Context context) {
		Toast.makeText(context, "No update server is reachable", Toast.LENGTH_SHORT).show();
	}
}
