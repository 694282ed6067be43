/*
 * Gathers static helpers used across screens: dumping a cursor to the debug log, converting item
 * type codes 1 to 3 to and from their localized labels, int/boolean flags, names and adapters for
 * spinners, decimal rounding, and the about text. exportData runs the CSV export on a new
 * background HandlerThread and shows a progress dialog except when called from InitialActivity.
 * Afterwards it can remove older backups. A static dataChanged flag is shared process-wide through
 * its getter and setter.
 */
package net.ixtano.hibalance.cn.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.activity.InitialActivity;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.TagDto;

public class Util {
	public static final String LOG_TAG = "Util";

	/**
	 * Builds the header text; e.g. {_id, name} gives "Column Names:\n_id:\tname:\t\n".
	 */
	private static String getAllColumnNames(String[] names) {
		String result = "Column Names:\n";
		for (String str : names) {
			result = result + str + ":\t";
		}
		result = result + "\n";
		return result;
	}

	/**
	 * Returns null for a null cursor and "" for a cursor with no rows. Otherwise it logs and
	 * returns the header plus one line per row, and leaves the cursor past the last row, so
	 * callers must move it again before reading.
	 */
	public static String printAllData(Cursor c) {
		if (c == null) {
			return null;
		}
		String result = "";
		int recordCount = c.getCount();
		Log.d(LOG_TAG, "Total # of records: " + recordCount);
		if (c.moveToFirst()) {
			String[] columns = c.getColumnNames();
			Log.d(LOG_TAG, getAllColumnNames(columns));
			result = result + getAllColumnNames(columns);
			while (true) {
				String line = "";
				for (String column : columns) {
					int index = c.getColumnIndex(column);
					line = line + c.getString(index) + ":\t";
				}
				line = line + "\n";
				Log.d(LOG_TAG, line);
				result = result + line;
				if (!c.moveToNext()) {
					Log.d(LOG_TAG, "End Of Records");
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get type name
	 */
	public static String getTypeName(Context context, int type) {
		String name = null;
		if (type == 1) {
			name = context.getString(R.string.input);
		} else if (type == 2) {
			name = context.getString(R.string.output);
		} else if (type == 3) {
			name = context.getString(R.string.budget);
		}
		return name;
	}

	/**
	 * Get type id
	 */
	public static int getTypeId(Context context, String name) {
		int id = -1;
		if (name.equals(context.getString(R.string.input))) {
			id = 1;
		} else if (name.equals(context.getString(R.string.output))) {
			id = 2;
		} else if (name.equals(context.getString(R.string.budget))) {
			id = 3;
		}
		return id;
	}

	/**
	 * int转布尔值
	 */
	public static boolean intToBoolean(int value) {
		// Only exactly 1 gives true; 0, 2 and -1 all give false.
		return (value == 1);
	}

	/**
	 * 布尔值转int
	 */
	public static int booleanToInt(boolean flag) {
		return flag ? 1 : 0;
	}

	/**
	 * get selected position
	 */
	public static int getSelectedPosition(MenuItem item) {
		// The menu info must be an AdapterContextMenuInfo, meaning the menu was opened from an
		// AdapterView, or the cast fails.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		return info.position;
	}

	/**
	 * 获取tag id
	 */
	public static long getTagId(TagDto tag) {
		return (null != tag) ? tag.getId() : 0;
	}

	/**
	 * 获取tag name
	 */
	public static String getTagName(Context context, TagDto tag) {
		// A null tag or a null tag name falls back to the no_tag_now label, matching getTagId's 0
		// for a null tag.
		return (null != tag && null != tag.getTagName()) ? tag.getTagName()
				: context.getString(R.string.no_tag_now);
	}

	/**
	 * 四舍五入(支持负数)
	 * 
	 * @param v
	 *            Double
	 * @param scale
	 *            int 小数点后的精度
	 * @return Double
	 */
	public static double round(double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Going through Double.toString keeps the short decimal form. 2.345 becomes exactly 2.345,
		// so round(2.345, 2) gives 2.35, whereas new BigDecimal(2.345) would hold 2.34499... and
		// give 2.34.
		BigDecimal b = new BigDecimal(Double.toString(v));
		BigDecimal one = new BigDecimal("1");
		// Dividing by one only applies the scale. HALF_UP rounds a tie away from zero, so
		// round(-2.345, 2) gives -2.35.
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Export data
	 */
	public static void exportData(SharedPreferences settings,
			BalanceDaoHelper daoHelper, Context context) {
		// The keepLatest preference defaults to true, so older backups are removed unless it has
		// been switched off.
		boolean isKeepLatest = settings.getBoolean("keepLatest", true);
		// Listed before the export runs; the deletion below skips the file that the export writes,
		// which has this list's name when it falls in the same second as an older backup.
		final File[] files = isKeepLatest ? daoHelper.getBackupFiles() : null;
		final ProgressDialog pd;
		// InitialActivity 中不显示进度框
		if (context instanceof InitialActivity) {
			pd = null;
		} else {
			String msg = context.getString(R.string.exporting);
			pd = ProgressDialog
					.show(context, context.getString(R.string.export_data), msg,
							true);
		}
		// A new thread for each call keeps the export off the caller's thread. quitSafely in the
		// finally block ends the thread after this single task.
		final HandlerThread thread = new HandlerThread("HiBalance Handler");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String path = daoHelper.exportDataToCsv();
					if (!(context instanceof InitialActivity)) {
						Toast.makeText(context,
								context.getString(R.string.export_success, path),
								Toast.LENGTH_SHORT).show();
					}

					if (isKeepLatest && (files != null) && (files.length > 0)) {
						Log.d(LOG_TAG, "deleting file ...");
						for (File f : files) {
							// Keeps the listed file whose path equals the one the export returned
							// and deletes every other listed file; the result of delete is not
							// checked.
							if (!f.getPath().equals(path)) {
								f.delete();
							}
						}
					}
				} catch (IOException e) {
					Toast.makeText(
							context,
							context.getString(R.string.export_error, e
									.getMessage()), Toast.LENGTH_SHORT).show();
				} finally {
					if (pd != null) {
						pd.dismiss();
					}
					thread.quitSafely();
				}
			}
		});
	}
	
	/**
	 * A process-wide flag with no reset here; it stays set until setDataChange(false) is called.
	 */
	private static boolean dataChanged;

    public static boolean isDataChanged() {
		return dataChanged;
	}

	public static void setDataChange(boolean dataChanged) {
		Util.dataChanged = dataChanged;
	}

	/**
     * 所有账户名称Array
     *
     * @return String[]
     */
	public static String[] getAccountNames(List<AccountDto> accountDtos) {
		// Index i holds the name of list element i, so a position chosen in an adapter built from
		// this array maps straight back to the list.
		String[] accountNames = new String[accountDtos.size()];
		for (int i = 0; i < accountDtos.size(); i++) {
			accountNames[i] = accountDtos.get(i).getName();
		}
		return accountNames;
	}

	/**
	 * 所有Tag名称Array
	 *
	 * @return String[]
	 */
	public static String[] getTagNames(List<TagDto> tagDtos) {
		String[] tagNames = new String[tagDtos.size()];
		for (int i = 0; i < tagDtos.size(); i++) {
			tagNames[i] = tagDtos.get(i).getTagName();
		}
		return tagNames;
	}

	/**
	 * Get ArrayAdapter
	 */
	public static ArrayAdapter<String> getArrayAdapter(Context context,
			String[] accountNames) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, accountNames);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * 获取数组中给定值的index(在数组中存在)
	 *
	 * @param names
	 *            String[]
	 * @param value
	 *            String
	 * @return int index
	 */
	public static int getIndex(String[] names, String value) {
		// Returns the first matching index, or 0 when names is null, empty or lacks the value, so
		// a missing value selects the first entry; e.g. {a, b} with b gives 1, and with c gives 0.
		int result = 0;
		if ((names != null) && (names.length > 0)) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(value)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 首页about dialog message
	 */
	public static String getAboutDialogMessage(Context context, boolean isVIP) {
		StringBuilder result = new StringBuilder();
		// If the package lookup fails, the error is logged and version stays null when it is
		// appended.
		String version = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "versionName error", e);
		}
		result.append(context.getString(R.string.about_dialog_message_author));
		result.append(context.getString(R.string.about_dialog_message_version));
		result.append(version);

		if (isVIP) {
			result.append(context.getString(R.string.vip_version));
		}

		result.append("\n").append(context.getString(R.string.about_dialog_message));
		return result.toString();
	}
}
