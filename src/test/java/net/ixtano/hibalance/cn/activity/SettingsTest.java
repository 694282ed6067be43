/*
 * Drives the settings screen through Robolectric: each test opens it from the main screen's menu,
 * taps preferences by key, answers the dialogs that follow, then checks the toast text, the
 * database through BalanceDaoHelper, the backup folder or shared preferences. A fresh main
 * activity and DAO are built before every test, and settings() must run after that because it
 * clicks the menu of that activity. Backup tests seed data with someData() and compare whole
 * database snapshots from summary() across an export and import. Export, import and the save on
 * quit are awaited with waitFor instead of being checked right after the tap.
 */
package net.ixtano.hibalance.cn.activity;

import static net.ixtano.hibalance.cn.Screens.click;
import static net.ixtano.hibalance.cn.Screens.idle;
import static net.ixtano.hibalance.cn.Screens.next;
import static net.ixtano.hibalance.cn.Screens.press;
import static net.ixtano.hibalance.cn.Screens.row;
import static net.ixtano.hibalance.cn.Screens.toast;
import static net.ixtano.hibalance.cn.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixtano.common.app.ActivationActivity;
import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.Screens;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.AccountType;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Folder the export writes its CSV files into; tests create, count and delete files here to
	 * see how export and import treat older backups.
	 */
	private final File backup = new File(Environment.getExternalStorageDirectory(), "IxtaNo_Net/HiBalance/Backup");
	/**
	 * Built on the application context, so the rows seeded or read here are the ones the
	 * activities show.
	 */
	private BalanceDaoHelper dao;
	private ActivityController<InitialActivity> mainController;
	private InitialActivity main;

	@Before
	public void startMainScreen() {
		dao = new BalanceDaoHelper(RuntimeEnvironment.getApplication());
		// setup() takes the activity through create, start and resume so its views and menu are
		// ready. The controller is kept so smartTagOffAndSaveOnQuit can later take it through
		// pause, stop and destroy.
		mainController = Robolectric.buildActivity(InitialActivity.class).setup();
		main = mainController.get();
	}

	/**
	 * idle() lets the work queued by the new screen finish before callers tap its preferences.
	 */
	private SettingPreference settings() {
		shadowOf(main).clickMenuItem(R.id.preference);
		SettingPreference settings = next(main, SettingPreference.class);
		idle();
		return settings;
	}

	/** Taps the preference with this key in the settings list. */
	private static void tap(SettingPreference settings, String key) {
		// Items that are not Preference objects, such as category rows, are skipped. The first key
		// match is clicked by adapter position, and idle() runs whatever the click posts. A key
		// that matches nothing fails the test with the key as its message.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * Returns the newest dialog shown anywhere, so callers rely on the tap just before it having
	 * opened the dialog they mean.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private File[] backups() {
		// listFiles answers null while the folder is missing; an empty array lets callers count
		// and loop without a check.
		File[] files = backup.listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * Seeds data both through the DAO and through the screens: system tags, a bank account holding
	 * 500, two entries typed on the main screen and saved from the edit screen after a template is
	 * added, and an income of 3000 booked to the bank account.
	 */
	private void someData() {
		dao.importSystemTags();
		long bank = dao.saveAccount(new AccountDto(0, "工行", AccountType.bank, "", 500));
		((EditText) main.findViewById(R.id.inputBalance)).setText("午饭12.5公交2");
		click(main, R.id.submitBtn);
		EditBalanceList edit = next(main, EditBalanceList.class);
		click(edit, R.id.addTemplateBtn);
		((LinearLayout) edit.findViewById(R.id.buttom_layout)).getChildAt(0).performClick();
		Screens.record(dao, "工资", 3000, 1, "工资", bank, System.currentTimeMillis());
	}

	/**
	 * Flattens every item, every account and the tag count into one string, so two equal snapshots
	 * show the same rows and fields in the same order.
	 */
	private String summary() {
		StringBuilder sb = new StringBuilder();
		// Items must exist when this runs: once items are deleted, queryAllItems answers null (see
		// deleteDataDeletesTheTickedKinds), and this loop needs a list.
		for (ItemDto item : dao.queryAllItems())
			sb.append(item.getStatus()).append(item.getType()).append(item.getName()).append(item.getFee())
					.append(item.getTag().getTagName()).append(item.getAccount().getName()).append(';');
		for (AccountDto account : dao.queryAllAccount(null))
			sb.append(account.getName()).append(account.getValue()).append(account.getType().getName()).append(';');
		return sb.append(dao.queryAllTags().size()).toString();
	}

	@Test
	public void exportWritesACsvBackupAndKeepsOnlyTheLatest() throws Exception {
		someData();
		// This name has the export's timestamp pattern but an old time, so the export treats it as
		// an older backup and removes it.
		File old = new File(backup, "2020_01_01_00_00_00.csv");
		assertTrue(old.createNewFile());
		SettingPreference settings = settings();
		tap(settings, "export");
		// Once the old file is gone, only the new backup should remain, and the toast reports its
		// path.
		waitFor(() -> !old.exists());
		assertEquals(1, backups().length);
		assertEquals("已导出到 " + backups()[0].getPath(), toast());
	}

	@Test
	public void exportKeepsItsFileWhenABackupOfTheSameSecondExists() throws Exception {
		// Creates files for this second and the next two, in the export's naming pattern. For
		// example, at 12:00:00 they are 12_00_00, 12_00_01 and 12_00_02, so the export most likely
		// finds its own name already taken. It must still end with exactly one file and report
		// that file.
		SimpleDateFormat name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		long now = System.currentTimeMillis();
		for (int second = 0; second < 3; second++)
			assertTrue(new File(backup, name.format(new Date(now + second * 1000)) + ".csv").createNewFile());
		tap(settings(), "export");
		// Fewer than two files means the cleanup of the other backups has run.
		waitFor(() -> backups().length < 2);
		assertEquals(1, backups().length);
		assertEquals("已导出到 " + backups()[0].getPath(), toast());
	}

	@Test
	public void importReplacesOrAppendsAChosenBackupAndDeletesFiles() throws Exception {
		SettingPreference settings = settings();
		tap(settings, "import");
		// With no backup files, import stops at a toast and opens no dialog.
		assertEquals("没有备份文件", toast());

		someData();
		String before = summary();
		tap(settings, "export");
		waitFor(() -> toast().startsWith("已导出到"));
		// Clears items and tags, adds a lend account and renames account 1, so only a replacing
		// import can make the snapshot equal again.
		dao.deleteItems();
		dao.deleteTags();
		dao.saveAccount(new AccountDto(0, "借出", AccountType.lend, "", 1));
		AccountDto wallet = dao.findAccount(1);
		wallet.setName("我的钱包");
		dao.updateAccount(wallet);

		tap(settings, "import");
		// OK on the file list with no file ticked is refused.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("请选择文件", toast());
		tap(settings, "import");
		// The first press confirms the ticked file and opens a second dialog; its positive button
		// replaces all data with the backup.
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "导入成功".equals(toast()));
		assertEquals(before, summary());

		tap(settings, "import");
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The neutral button of the second dialog appends instead of replacing. Items double to
		// 10, five from each copy, while accounts stay at 2 and tags at 8, so neither is
		// duplicated.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> dao.queryAllItems().size() == 10);
		assertEquals(2, dao.queryAllAccount(null).size());
		assertEquals(8, dao.queryAllTags().size());

		tap(settings, "import");
		shadowOf(dialog()).clickOnItem(0);
		// On the file list dialog, the neutral button deletes the ticked file instead of importing
		// it.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, backups().length);
		assertTrue(toast().startsWith("已删除 "));
	}

	@Test
	public void exportAfterImportingAnEntryOfANewAccount() throws Exception {
		// A one-row backup in GBK, the encoding the import reads. Its entry names the account 工行,
		// which a fresh database lacks because it holds only account 1, 钱包. After the append, the
		// entry must point at an account with that name, and a later export must still succeed.
		Files.write(new File(backup, "2020_01_01_00_00_00.csv").toPath(),
				"_id\n1,实时,支出,午饭,12.5,,2020-01-01,0,工行\n".getBytes("GBK"));
		SettingPreference settings = settings();
		tap(settings, "import");
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> "导入成功".equals(toast()));
		assertEquals("工行", dao.queryAllItems().get(0).getAccount().getName());
		tap(settings, "export");
		waitFor(() -> toast().startsWith("已导出到"));
	}

	@Test
	public void deleteDataDeletesTheTickedKinds() {
		someData();
		SettingPreference settings = settings();
		tap(settings, "deleteAll");
		// OK with no kind ticked is refused with a toast.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("请选择数据类型", toast());

		tap(settings, "deleteAll");
		// Ticking positions 0 and 2 clears the items and leaves a single account, while all 8 tags
		// survive. Position 1 alone then clears the tags.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("账户数据已删除", toast());
		assertNull(dao.queryAllItems());
		assertEquals(1, dao.queryAllAccount(null).size());
		assertEquals(8, dao.queryAllTags().size());

		tap(settings, "deleteAll");
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("标签数据已删除", toast());
		assertNull(dao.queryAllTags());
	}

	@Test
	public void aboutActivateUpdateAndQuestion() {
		SettingPreference settings = settings();
		tap(settings, "about");
		String about = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
		// The about text has no VIP part because ApplicationHandler.isVip always answers false.
		assertTrue(about, about.contains("版本：1.0"));
		assertFalse(about.contains("VIP"));

		tap(settings, "activate");
		// The activation screen sets RESULT_CANCELED as soon as it is created.
		ActivationActivity activation = next(settings, ActivationActivity.class);
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activation).getResultCode());

		tap(settings, "check_for_update");
		// Toast text comes from ApplicationHandler.performCheckForUpdateOnClickListener.
		assertEquals("No update server is reachable", toast());

		tap(settings, "question");
		// The question preference starts a VIEW intent for the forum page instead of opening a
		// screen of its own.
		Intent forum = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("http://www.forum.example/bbs/forum-38-1.html", forum.getDataString());
	}

	@Test
	public void smartTagOffAndSaveOnQuit() {
		dao.importSystemTags();
		SettingPreference settings = settings();
		// Each tap flips a checkbox from its default. smart_tag is read with a default of true, so
		// false here proves the tap stored the switch-off.
		tap(settings, "smart_tag");
		tap(settings, "saveOnQuit");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("smart_tag", true));

		((EditText) main.findViewById(R.id.inputBalance)).setText("午饭12");
		click(main, R.id.submitBtn);
		EditBalanceList edit = next(main, EditBalanceList.class);
		ListView list = (ListView) edit.findViewById(R.id.itemLV);
		// With smart tags off, "午饭" gets no tag even though system tags exist; the account falls
		// back to 钱包.
		assertEquals("无标签", row(list, 0).get("TAG"));
		assertEquals("钱包", row(list, 0).get("ACCOUNT"));
		((LinearLayout) edit.findViewById(R.id.buttom_layout)).getChildAt(0).performClick();

		// Empties the folder so the single file counted after quitting must be the one written on
		// quit, which saveOnQuit (ticked above) enables.
		for (File f : backups())
			f.delete();
		mainController.pause().stop().destroy();
		waitFor(() -> backups().length == 1);
	}

	/**
	 * The unlock prompt and the confirmation step of setting a password both use R.id.confirmPwd,
	 * so this one helper answers both.
	 */
	private void typePassword(String password) {
		((EditText) dialog().findViewById(R.id.confirmPwd)).setText(password);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void passwordIsStoredOnlyWhenConfirmedAndLowLevelGuardsSubScreens() {
		SettingPreference settings = settings();
		tap(settings, "local_password");
		((EditText) dialog().findViewById(android.R.id.edit)).setText("1234");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		typePassword("4321");
		assertEquals("两次输入的密码不一致", toast());
		// A mismatched confirmation leaves the stored password empty.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("local_password", ""));

		tap(settings, "local_password");
		((EditText) dialog().findViewById(android.R.id.edit)).setText("1234");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		typePassword("1234");
		assertEquals("密码设置成功", toast());
		tap(settings, "local_password_level");
		// Picks the second level, which leaves the app open at start but asks before sub-screens,
		// as the steps below show.
		shadowOf(dialog()).clickOnItem(1);
		idle();
		// Finishing settings returns to the main screen, whose menu and buttons are checked next.
		settings.finish();

		shadowOf(main).clickMenuItem(R.id.account);
		typePassword("0000");
		assertEquals("密码错误", toast());
		// A wrong password starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		click(main, R.id.current_output_detail);
		typePassword("1234");
		next(main, ViewBalanceList.class);
		// After one correct password the account menu opens its screen without asking again.
		shadowOf(main).clickMenuItem(R.id.account);
		next(main, AccountList.class);
	}

	@Test
	public void highLevelAsksAtStartAndAWrongPasswordCloses() {
		// commit() writes at once, so the activity started next already reads password 1234 at
		// level "1".
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("local_password", "1234")
				.putString("local_password_level", "1").commit();
		InitialActivity guarded = Screens.start(InitialActivity.class, null);
		// At this level the content stays hidden until the right password is typed, and a wrong
		// one finishes the activity.
		assertEquals(View.INVISIBLE, guarded.findViewById(R.id.scroll_view).getVisibility());
		typePassword("1234");
		assertEquals(View.VISIBLE, guarded.findViewById(R.id.scroll_view).getVisibility());

		guarded = Screens.start(InitialActivity.class, null);
		typePassword("12345");
		assertTrue(guarded.isFinishing());
	}
}
