/*
 * Implements the settings screen: it loads preferences from an XML resource and gives each keyed
 * preference a click handler for export, import, bulk deletion, about, activation, update check
 * and opening a discussion page. Import chains two dialogs: a single-choice list of backup files,
 * which can also delete a file, then a choice between replace and append. After that choice,
 * importData runs the CSV import on its own HandlerThread behind a progress dialog. The
 * BalanceDaoHelper and prefs set in onCreate are shared by every handler, so onCreate must run
 * before any click can be handled.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.ixtano.common.app.ActivationActivity;
import net.ixtano.common.app.ApplicationHandler;
import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.util.Authentication;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 设置参考
 * 
 */
public class SettingPreference extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Not read anywhere in this class.
	 */
	private static final String LOG_TAG = "SettingPreference";
	private SharedPreferences prefs;
	private BalanceDaoHelper daoHelper;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {

		// The new object is discarded at once, so whatever this does on each preference change
		// happens inside the Authentication constructor.
		new Authentication(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preferences);

		daoHelper = new BalanceDaoHelper(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registers this activity so that onSharedPreferenceChanged fires for every key written to
		// the default preferences file.
		prefs.registerOnSharedPreferenceChangeListener(this);

		Preference pref = findPreference("export");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 导出数据
				Util.exportData(prefs, daoHelper, SettingPreference.this);
				// Returning true marks the click as handled; every handler in this method does the
				// same.
				return true;
			}
		});

		pref = findPreference("import");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// 导入数据
				final File[] backupFiles = daoHelper.getBackupFiles();

				// A null array and an empty one are treated alike: a toast, and no dialog opens.
				if (backupFiles == null || backupFiles.length < 1) {
					Toast.makeText(SettingPreference.this,
							getString(R.string.no_backup_file),
							Toast.LENGTH_SHORT).show();
					return true;
				}

				// 按文件名升序排列
				Arrays.sort(backupFiles);

				// The names are copied after sorting, so list position i always names
				// backupFiles[i], and the index stored in selections can be used on the array
				// directly.
				final CharSequence[] items = new CharSequence[backupFiles.length];
				for (int i = 0; i < items.length; i++)
					items[i] = backupFiles[i].getName();

				// 保存最后被选中的文件索引，-1 表示未选择
				final int[] selections = new int[] { -1 };

				// 显示导入文件列表
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingPreference.this);

				// The same builder carries the list and three buttons; each standard button closes
				// the dialog after its handler runs.
				builder.setTitle(getString(R.string.select_file));

				// 单选列表
				builder.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								// selections is a one-element array because anonymous listeners
								// can capture only final locals, and the array lets the button
								// handlers read the index written here.
								selections[0] = item;
							}
						});

				// 导入该文件中的记录
				builder.setPositiveButton(getString(R.string._import),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {

								// The index stays -1 until a row is tapped, since the list opens
								// with nothing checked.
								if (selections[0] == -1) {
									Toast
											.makeText(
													SettingPreference.this,
													getString(R.string.no_file_selected),
													Toast.LENGTH_SHORT)
											.show();
									return;
								}

								// 创建导入方案选择对话框
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SettingPreference.this);
								builder
										.setTitle(getString(R.string.select_import_solution));

								// 显示方案内容
								builder
										.setMessage(getString(R.string.import_solution_desc));

								// 响应按钮点击事件 替换当前记录
								builder
										.setPositiveButton(
												getString(R.string.replace),
												new DialogInterface.OnClickListener() {
													// Solution 1 is passed for replace; importData hands
													// it unchanged to importDataFromCsv.
													public void onClick(
															DialogInterface dialog,
															int id) {
														// 导入记录
														importData(
																backupFiles,
																selections,
																1);
													}
												});

								// 附加到当前记录
								builder
										.setNeutralButton(
												getString(R.string.append),
												new DialogInterface.OnClickListener() {
													// Solution 2 is passed for append, the only other
													// value this screen sends.
													public void onClick(
															DialogInterface dialog,
															int id) {
														// 导入记录
														importData(
																backupFiles,
																selections,
																2);
													}
												});

								// 如果返回
								builder
										.setNegativeButton(
												getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
													}
												});

								AlertDialog alert = builder.create();
								alert.show();
							}
						});

				// 如果返回
				builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The array belongs to this one dialog; the next import click
								// builds a new one.
								selections[0] = -1;
							}
						});

				// 删除选择的文件
				builder
						.setNeutralButton(
								getString(R.string.delete_file),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										// Deletion is refused until a row is chosen, as with
										// import.
										if (selections[0] == -1) {
											Toast
													.makeText(
															SettingPreference.this,
															getString(R.string.no_file_selected),
															Toast.LENGTH_SHORT)
													.show();
											return;
										} else {
											// The File object keeps its name after deletion, so
											// the toast below can still show it. The next click
											// rereads the file list. The toast shows only if the
											// file is gone.
											if (backupFiles[selections[0]].delete())
												Toast
														.makeText(
																SettingPreference.this,
																getString(
																		R.string.delete_file_success,
																		backupFiles[selections[0]]
																				.getName()),
																Toast.LENGTH_SHORT)
														.show();
										}
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});

		pref = findPreference("deleteAll");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The order of these labels fixes the indexes used below: 0 flow, 1 tag, 2
				// account.
				final CharSequence[] items = { getString(R.string.flow_data),
						getString(R.string.tag_data),
						getString(R.string.account_data) };

				// 每个单元格对应一种数据是否被选中
				final boolean[] selecteds = new boolean[3];

				AlertDialog.Builder builder = new AlertDialog.Builder(SettingPreference.this);
				builder.setTitle(getString(R.string.select_data_to_delete));

				// selecteds gives the starting check state (all false), and the listener copies
				// each toggle back into it.
				builder.setMultiChoiceItems(items, selecteds, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						selecteds[which] = isChecked;
					}
				});

				// 删除选中类型的数据
				builder.setPositiveButton(getString(R.string.delete),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {

								// Each checked type is deleted and confirmed on its own, so
								// checking all three shows three toasts. isDeleted shows the
								// fallback toast only when none was checked.
								boolean isDeleted = false;
								if (selecteds[0]) {
									daoHelper.deleteItems();
									Toast.makeText(SettingPreference.this,
											getString(R.string.delete_flow_success),
											Toast.LENGTH_SHORT).show();
									
									isDeleted = true;
								}

								if (selecteds[1]) {
									daoHelper.deleteTags();
									Toast.makeText(SettingPreference.this,
											getString(R.string.delete_tag_success),
											Toast.LENGTH_SHORT).show();
									isDeleted = true;
								}
								
								if (selecteds[2]) {
									daoHelper.deleteAccounts();
									Toast.makeText(SettingPreference.this,
											getString(R.string.delete_account_success),
											Toast.LENGTH_SHORT).show();
									isDeleted = true;
								}
								
								if(!isDeleted) {
									Toast.makeText(SettingPreference.this,
											getString(R.string.no_data_type_selected),
											Toast.LENGTH_SHORT).show();
								}
							}
						});

				// 如果返回
				builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});

		pref = findPreference("about");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingPreference.this);
				builder.setTitle(getString(R.string.about_hibalance));
				// The message depends on whether ApplicationHandler reports VIP status for this
				// activity.
				builder.setMessage(Util.getAboutDialogMessage(
						getApplicationContext(), ApplicationHandler
								.isVip(SettingPreference.this)));

				builder.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		
		pref = findPreference("activate");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingPreference.this, 
						ActivationActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		pref = findPreference("check_for_update");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Checking for an update is handled entirely by ApplicationHandler.
				ApplicationHandler.performCheckForUpdateOnClickListener(SettingPreference.this);
				return true;
			}
		});
		
		pref = findPreference("question");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				Uri toDiscussUri = Uri.parse("http://www.forum.example/bbs/forum-38-1.html");
				// ACTION_VIEW on the parsed page address lets whatever app handles it open the
				// page.
				Intent toDiscussIntent = new Intent(Intent.ACTION_VIEW, toDiscussUri);
				startActivity(toDiscussIntent);
				return true;
			}
		});
	}

	/**
	 * Reads selections[0] only when the worker runs, so the index chosen in the first dialog must
	 * still be valid then. solution is 1 for replace or 2 for append.
	 */
	private void importData(final File[] backupFiles, final int[] selections,
			final int solution) {

		// 进度条
		final ProgressDialog pd = ProgressDialog.show(
				SettingPreference.this, getString(R.string.import_data),
				getString(R.string.importing), true);

		// 工作线程处理
		final HandlerThread thread = new HandlerThread("HiBalance Handler");
		// The thread is started before getLooper is called, because HandlerThread.getLooper
		// returns null for a thread that has not started.
		thread.start();

		Handler handler = new Handler(thread.getLooper());
		// The runnable runs on the worker thread's looper, so the CSV import does not block the UI
		// thread while the indeterminate progress dialog is showing.
		handler.post(new Runnable() {
			public void run() {
				try {
					daoHelper.importDataFromCsv(backupFiles[selections[0]],
							solution);
					Toast.makeText(SettingPreference.this,
							getString(R.string.import_success),
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(SettingPreference.this,
							getString(R.string.import_failure),
							Toast.LENGTH_SHORT).show();
					return;
				} finally {
					// Runs after success and after the IOException branch, including its early
					// return, so the progress dialog is always closed and the thread ends on
					// these paths.
					pd.dismiss();
					thread.quitSafely();
				}
			}
		});
	}
}
