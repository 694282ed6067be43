/*
 * Drives the quick-entry path. Text typed on the main screen is split into named amounts, shown
 * for review in EditBalanceList, and saved as records that change the default account and the
 * month totals. Each test starts from the system tags and a fresh InitialActivity. submit and save
 * are the steps the tests share. A test resumes main after saving before it reads the totals
 * again.
 */
package net.ixtano.hibalance.cn.activity;

import static net.ixtano.hibalance.cn.Screens.click;
import static net.ixtano.hibalance.cn.Screens.contextItem;
import static net.ixtano.hibalance.cn.Screens.idle;
import static net.ixtano.hibalance.cn.Screens.next;
import static net.ixtano.hibalance.cn.Screens.press;
import static net.ixtano.hibalance.cn.Screens.resume;
import static net.ixtano.hibalance.cn.Screens.row;
import static net.ixtano.hibalance.cn.Screens.select;
import static net.ixtano.hibalance.cn.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.Screens;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.AccountType;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;

@RunWith(RobolectricTestRunner.class)
public class QuickEntryTest {

	private BalanceDaoHelper dao;
	private InitialActivity main;

	/**
	 * The tags must exist before any input is parsed; the 餐饮 and 交通 asserted below come from them.
	 */
	@Before
	public void startMainScreen() {
		dao = new BalanceDaoHelper(RuntimeEnvironment.getApplication());
		dao.importSystemTags();
		main = Screens.start(InitialActivity.class, null);
	}

	/**
	 * next fails on any other started activity, so this also asserts that the submit opened the
	 * review list.
	 */
	private EditBalanceList submit(String input) {
		((EditText) main.findViewById(R.id.inputBalance)).setText(input);
		click(main, R.id.submitBtn);
		return next(main, EditBalanceList.class);
	}

	/**
	 * The save button is found as the first child of the bottom bar, so reordering that layout
	 * breaks this helper. A finishing screen shows the save went through.
	 */
	private void save(EditBalanceList edit) {
		((LinearLayout) edit.findViewById(R.id.buttom_layout)).getChildAt(0).performClick();
		assertTrue(edit.isFinishing());
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String day(Calendar cal) {
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	@Test
	public void quickEntryListsRecognisedRowsWithDayTotalAndSaveStoresThem() {
		// The input splits at each amount: 午饭 with 12.5 and 公交 with 2, both dated today on the
		// default account 钱包.
		EditBalanceList edit = submit("午饭12.5公交2");
		ListView list = (ListView) edit.findViewById(R.id.itemLV);
		assertEquals(2, list.getCount());
		assertEquals("午饭", row(list, 0).get("ITEM"));
		assertEquals(12.5, row(list, 0).get("FEE"));
		assertEquals("餐饮", row(list, 0).get("TAG"));
		assertEquals("钱包", row(list, 0).get("ACCOUNT"));
		assertEquals("公交", row(list, 1).get("ITEM"));
		assertEquals(2.0, row(list, 1).get("FEE"));
		assertEquals("交通", row(list, 1).get("TAG"));
		assertEquals(day(Calendar.getInstance()), row(list, 1).get("DATE"));

		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, ((View) first.findViewById(R.id.row_sum).getParent()).getVisibility());
		// Only a day's first row shows the day summary, 12.5 + 2 = 14.5 over 2 records; later rows
		// of that day hide it.
		assertEquals("当日合计 14.5 元，共 2 笔", ((TextView) first.findViewById(R.id.row_sum)).getText().toString());
		assertEquals(View.GONE, ((View) second.findViewById(R.id.row_sum).getParent()).getVisibility());

		save(edit);
		List<ItemDto> items = dao.queryItemByType(2, Calendar.getInstance());
		assertEquals(2, items.size());
		// Spending comes off the account: 0 − 12.5 − 2 = −14.5.
		assertEquals(-14.5, dao.findAccount(1).getValue(), 0.001);
		resume(main);
		assertEquals("支出：14.5元", text(R.id.current_output));
		// "书1.2.3" yields a row with fee 0.0 rather than an error.
		assertEquals(0.0, row((ListView) submit("书1.2.3").findViewById(R.id.itemLV), 0).get("FEE"));
	}

	@Test
	public void dateButtonsAndPickerSetTheRowsDate() {
		// backBtn moves the entry date one day back and relabels nowBtn; the submitted row carries
		// that date.
		click(main, R.id.backBtn);
		assertTrue(text(R.id.nowBtn).startsWith("昨天"));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		assertEquals(day(yesterday), row((ListView) submit("书5").findViewById(R.id.itemLV), 0).get("DATE"));

		click(main, R.id.nowBtn);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, so 0 is January. The button then shows the date with a
		// leading space.
		picker.updateDate(2025, 0, 15);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" 2025-01-15", text(R.id.nowBtn));
		// foreBtn steps forward from the picked date, so 2025-01-15 becomes 2025-01-16.
		click(main, R.id.foreBtn);
		assertEquals("2025-01-16", row((ListView) submit("书5").findViewById(R.id.itemLV), 0).get("DATE"));
	}

	/**
	 * Blank input and input ending in a non-digit each show a toast and start no screen.
	 */
	@Test
	public void emptyInputOrInputNotEndingInADigitOpensNothing() {
		((EditText) main.findViewById(R.id.inputBalance)).setText("  ");
		click(main, R.id.submitBtn);
		assertEquals("请输入内容", toast());
		((EditText) main.findViewById(R.id.inputBalance)).setText("午饭");
		click(main, R.id.submitBtn);
		assertEquals("输入必须以金额结尾", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void batchEditingChangesOnlyTheUnsavedRows() {
		save(submit("早点3"));
		long bank = dao.saveAccount(new AccountDto(0, "工行", AccountType.bank, "", 100));
		EditBalanceList edit = submit("午饭12.5公交2");
		ListView list = (ListView) edit.findViewById(R.id.itemLV);

		// The row dialog's spinner choices change only that unsaved row, including both its
		// account name and ACCOUNT_ID.
		list.performItemClick(null, 0, 0);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		select((Spinner) dialog.findViewById(R.id.account_spinner), "工行");
		select((Spinner) dialog.findViewById(R.id.tag_spinner), "交通");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("工行", row(list, 0).get("ACCOUNT"));
		assertEquals(bank, row(list, 0).get("ACCOUNT_ID"));
		assertEquals("交通", row(list, 0).get("TAG"));

		// The numbers are context menu item ids. Item 3 stores row 1 as a template, and item 1
		// removes it from the unsaved list.
		edit.onContextItemSelected(contextItem(3, list, 1));
		assertEquals("公交", dao.queryTemplateByType(2).get(0).getName());
		edit.onContextItemSelected(contextItem(1, list, 1));
		assertEquals(1, list.getCount());

		click(edit, R.id.addTagBtn);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem(4) ticks the fifth tag in the tag-all dialog, which the asserts show to be
		// 购物.
		shadowOf(dialog).clickOnItem(4);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("购物", row(list, 0).get("TAG"));
		// The 早点3 record saved earlier keeps 餐饮, because tag-all reaches only the rows of the open
		// list.
		assertEquals("餐饮", dao.queryItemByType(2, Calendar.getInstance()).get(0).getTag().getTagName());

		click(edit, R.id.addTemplateBtn);
		assertEquals("保存成功", toast());
		assertEquals(2, dao.queryTemplateByType(2).size());

		// an earlier record's tag wins over the keywords of another tag
		save(edit);
		assertEquals("购物", row((ListView) submit("午饭5").findViewById(R.id.itemLV), 0).get("TAG"));
	}

	@Test
	public void tagAllWithNothingTickedChangesNoRow() {
		EditBalanceList edit = submit("午饭12");
		ListView list = (ListView) edit.findViewById(R.id.itemLV);
		click(edit, R.id.addTagBtn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(4);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		list.performItemClick(null, 0, 0);
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		select((Spinner) dialog.findViewById(R.id.tag_spinner), "交通");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		click(edit, R.id.addTagBtn);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("交通", row(list, 0).get("TAG"));
	}

	@Test
	public void budgetAndTemplatesBecomeRecordsOfTheChosenType() {
		click(main, R.id.budgetRadioButton);
		save(submit("房租1000"));
		click(main, R.id.outputRadioButton);
		((LinearLayout) main.findViewById(R.id.submitLayout)).getChildAt(2).performClick();
		SmartList smart = next(main, SmartList.class);
		ListView list = (ListView) smart.findViewById(R.id.smartLV);
		assertEquals("房租", row(list, 0).get("ITEM"));
		click(smart, R.id.saveBtn);
		assertEquals("请选择记录", toast());

		View view = list.getChildAt(0);
		view.findViewById(R.id.row_checked).performClick();
		EditText fee = (EditText) view.findViewById(R.id.row_value);
		// The fee is edited while the field holds focus, as a user would. The saved 800, rather
		// than the budget's 1000, shows that the typed value is used.
		assertTrue(fee.requestFocus());
		// the on-screen keyboard commits the text without key events
		fee.setText("800");
		click(smart, R.id.saveBtn);
		assertTrue(smart.isFinishing());
		List<ItemDto> output = dao.queryItemByType(2, Calendar.getInstance());
		assertEquals(800, output.get(0).getFee(), 0.001);
		// Only the 800 leaves 钱包; the 1000 budget moved no balance.
		assertEquals(-800, dao.findAccount(1).getValue(), 0.001);

		EditBalanceList edit = submit("午饭15");
		click(edit, R.id.addTemplateBtn);
		// templateBtn opens SmartList on templates instead, and the one 午饭 template becomes a
		// second spending record.
		click(main, R.id.templateBtn);
		smart = next(main, SmartList.class);
		list = (ListView) smart.findViewById(R.id.smartLV);
		assertEquals(1, list.getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.row_checked).performClick();
		click(smart, R.id.saveBtn);
		assertEquals(2, dao.queryItemByType(2, Calendar.getInstance()).size());
	}

	@Test
	public void monthTotalsMoveByMonthTurnRedPastTheBudgetAndOpenTheirRecords() {
		save(submit("衣服300"));
		resume(main);
		assertEquals(Color.GREEN, ((TextView) main.findViewById(R.id.current_output_detail)).getCurrentTextColor());
		click(main, R.id.budgetRadioButton);
		save(submit("购物200"));
		resume(main);
		assertEquals("预算：200.0元", text(R.id.current_budget));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.current_output_detail)).getCurrentTextColor());

		Calendar month = Calendar.getInstance();
		// The back arrow shows the previous month, which has no spending; the forward arrow
		// returns to this month's 300.
		click(main, R.id.statistic_back);
		month.add(Calendar.MONTH, -1);
		assertEquals(new SimpleDateFormat("yyyy-MM").format(month.getTime()), text(R.id.current_statistic));
		assertEquals("支出：0.0元", text(R.id.current_output));
		click(main, R.id.statistic_fore);
		assertEquals("支出：300.0元", text(R.id.current_output));

		// The spending detail lists only this month's spending records, so the budget record is
		// not among them.
		click(main, R.id.current_output_detail);
		ViewBalanceList records = next(main, ViewBalanceList.class);
		ListView list = (ListView) records.findViewById(R.id.itemLV);
		assertEquals(1, list.getCount());
		assertEquals("衣服", row(list, 0).get("ITEM"));
	}
}
