/*
 * Covers editing and deleting records from the record lists, listing records by tag and by
 * account, and the template, tag, account and transfer screens. Each test starts with the system
 * tags, the main screen and a second account, 工行, holding 500. record writes through the DAO with
 * the current time, and balance reads an account back, so each check compares stored values with
 * what the screens changed.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.Screens;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.AccountType;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.dao.TagDto;

@RunWith(RobolectricTestRunner.class)
public class RecordsAndListsTest {

	private BalanceDaoHelper dao;
	private InitialActivity main;
	private long bank;

	@Before
	public void startWithTagsAndAccounts() {
		dao = new BalanceDaoHelper(RuntimeEnvironment.getApplication());
		dao.importSystemTags();
		main = Screens.start(InitialActivity.class, null);
		// 工行 starts at 500 while 钱包, id 1, starts at 0, so changes show as offsets from those
		// values.
		bank = dao.saveAccount(new AccountDto(0, "工行", AccountType.bank, "", 500));
	}

	/**
	 * Screens.record also moves the account's balance, so a 12 spending leaves 钱包 at −12.
	 */
	private long record(String name, double fee, int type, String tag, long account) {
		return Screens.record(dao, name, fee, type, tag, account, System.currentTimeMillis());
	}

	/**
	 * Clicks an options-menu item on main and asserts which screen it started.
	 */
	private <T extends Activity> T menu(int item, Class<T> screen) {
		shadowOf(main).clickMenuItem(item);
		return next(main, screen);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private ViewBalanceList outputRecords() {
		click(main, R.id.current_output_detail);
		return next(main, ViewBalanceList.class);
	}

	/**
	 * idle runs pending main-looper work after the editor starts, before the test reads its
	 * fields.
	 */
	private static EditItem editFirstRow(ViewBalanceList records, ListView list) {
		list.performItemClick(null, 0, 0);
		EditItem edit = next(records, EditItem.class);
		idle();
		return edit;
	}

	private double balance(long account) {
		return dao.findAccount(account).getValue();
	}

	@Test
	public void editingARecordMovesItsAmountBetweenAccounts() {
		record("午饭", 12, 2, "餐饮", 1);
		ViewBalanceList records = outputRecords();
		ListView list = (ListView) records.findViewById(R.id.itemLV);
		EditItem edit = editFirstRow(records, list);
		assertEquals("午饭", ((EditText) edit.findViewById(R.id.itemName)).getText().toString());
		type(edit, R.id.itemValue, "20");
		select((Spinner) edit.findViewById(R.id.account_spinner), "工行");
		click(edit, R.id.inputRadioButton);
		select((Spinner) edit.findViewById(R.id.tag_spinner), "奖金");
		// backBtn moves the record one day back; the check below reads that from the saved time.
		click(edit, R.id.backBtn);
		click(edit, R.id.saveBtn);
		assertEquals("修改成功", toast());
		assertTrue(edit.isFinishing());

		// The 12 spending leaves 钱包, −12 + 12 = 0, and becomes income of 20 on 工行, 500 + 20 = 520.
		assertEquals(0, balance(1), 0.001);
		assertEquals(520, balance(bank), 0.001);
		ItemDto changed = dao.queryItemByAccount(bank).get(0);
		assertEquals(1, changed.getType());
		assertEquals("奖金", changed.getTag().getTagName());
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(changed.getTime());
		assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
		resume(records);
		// The edited record is now income, so the spending list is empty when it comes back.
		assertEquals(0, list.getCount());
	}

	@Test
	public void editingARecordWithoutATagKeepsItInTheOneUntaggedShare() {
		record("杂志", 8, 2, null, 1);
		ViewBalanceList records = outputRecords();
		ListView list = (ListView) records.findViewById(R.id.itemLV);
		EditItem edit = editFirstRow(records, list);
		type(edit, R.id.itemValue, "9");
		click(edit, R.id.saveBtn);
		resume(records);
		assertEquals(9.0, row(list, 0).get("FEE"));
		assertEquals("无标签", row(list, 0).get("TAG"));

		record("书", 10, 2, null, 1);
		List<TagDto> shares = dao.querySumByTag(2, Calendar.getInstance());
		assertEquals(1, shares.size());
		assertEquals(19.0, shares.get(0).getSum(), 0.001);
	}

	@Test
	public void contextMenuDeletesWithOrWithoutRefundSavesTemplateAndTagAllRetags() {
		record("午饭", 12, 2, "餐饮", 1);
		record("打车", 30, 2, "交通", bank);
		ViewBalanceList records = outputRecords();
		ListView list = (ListView) records.findViewById(R.id.itemLV);
		assertEquals(2, list.getCount());

		// Context item 3 stores row 0 as a template and leaves the record in place.
		records.onContextItemSelected(contextItem(3, list, 0));
		assertEquals(1, dao.queryTemplateByType(2).size());

		click(records, R.id.addTagBtn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(4);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		for (ItemDto item : dao.queryItemByType(2, Calendar.getInstance()))
			assertEquals("购物", item.getTag().getTagName());

		// The two rows' order is not fixed by this test, so the taxi row is found by its name.
		int taxi = "打车".equals(row(list, 0).get("ITEM")) ? 0 : 1;
		records.onContextItemSelected(contextItem(1, list, taxi));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.isRecoverCB)).setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(500, balance(bank), 0.001);

		records.onContextItemSelected(contextItem(1, list, 0));
		// Deleting without the tick leaves 钱包 at −12.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(-12, balance(1), 0.001);
		assertEquals(0, list.getCount());
		// queryItemByType gives null, not an empty list, once nothing is left.
		assertNull(dao.queryItemByType(2, Calendar.getInstance()));
	}

	@Test
	public void recordsAreListedByTagAndByAccount() {
		record("午饭", 12, 2, "餐饮", 1);
		record("晚饭", 20, 2, "餐饮", bank);
		record("工资", 900, 1, "工资", bank);

		ViewTagList tags = menu(R.id.tag_management, ViewTagList.class);
		ListView tagList = (ListView) tags.findViewById(R.id.tagLV);
		int meals = 0;
		// The row is found by NAME, so the test does not depend on where 餐饮 falls in the imported
		// order.
		while (!"餐饮".equals(row(tagList, meals).get("NAME")))
			meals++;
		// Context item 5 opens the records of that tag. Both meals are listed although they sit in
		// different accounts.
		tags.onContextItemSelected(contextItem(5, tagList, meals));
		ViewBalanceList byTag = next(tags, ViewBalanceList.class);
		assertEquals("标签：餐饮", byTag.getTitle().toString());
		assertEquals(2, ((ListView) byTag.findViewById(R.id.itemLV)).getCount());

		AccountList accounts = menu(R.id.account, AccountList.class);
		ListView accountList = (ListView) accounts.findViewById(R.id.accountLV);
		int bankRow = "工行".equals(row(accountList, 0).get("NAME")) ? 0 : 1;
		// Context item 5 on an account lists that account's records, both income and spending.
		accounts.onContextItemSelected(contextItem(5, accountList, bankRow));
		ViewBalanceList byAccount = next(accounts, ViewBalanceList.class);
		ListView list = (ListView) byAccount.findViewById(R.id.itemLV);
		assertEquals("账户：工行", byAccount.getTitle().toString());
		assertEquals(2, list.getCount());
		assertEquals("工资", row(list, 0).get("ITEM"));
		assertEquals("晚饭", row(list, 1).get("ITEM"));
	}

	@Test
	public void templatesAreMadeEditedAndDeletedWithoutTouchingBalances() {
		TemplateList templates = menu(R.id.template, TemplateList.class);
		click(templates, R.id.newBtn);
		EditItem edit = next(templates, EditItem.class);
		assertEquals("新建模板", edit.getTitle().toString());
		click(edit, R.id.saveBtn);
		// The amount is checked before the name, and a bare "-" counts as no amount.
		assertEquals("金额不能为空", toast());
		type(edit, R.id.itemValue, "15");
		click(edit, R.id.saveBtn);
		assertEquals("名称不能为空", toast());
		type(edit, R.id.itemName, "午饭");
		type(edit, R.id.itemValue, "-");
		click(edit, R.id.saveBtn);
		assertEquals("金额不能为空", toast());
		type(edit, R.id.itemValue, "15");
		click(edit, R.id.saveBtn);
		assertTrue(edit.isFinishing());
		// Saving a template leaves 钱包 at 0.
		assertEquals(0, balance(1), 0.001);

		ListView list = (ListView) resume(templates).findViewById(R.id.templateLV);
		assertEquals(1, list.getCount());
		// The template list shows only the ticked type, so the spending template disappears under
		// income.
		click(templates, R.id.inputRadioButton);
		assertEquals(0, list.getCount());
		click(templates, R.id.outputRadioButton);
		list.performItemClick(null, 0, 0);
		edit = next(templates, EditItem.class);
		idle();
		assertEquals("修改模板", edit.getTitle().toString());
		type(edit, R.id.itemValue, "18");
		click(edit, R.id.saveBtn);
		assertEquals(18, dao.queryTemplateByType(2).get(0).getFee(), 0.001);
		assertEquals(0, balance(1), 0.001);

		// Context item 1 deletes a template at once with no dialog, after which
		// queryTemplateByType gives null.
		resume(templates).onContextItemSelected(contextItem(1, list, 0));
		assertEquals(0, list.getCount());
		assertNull(dao.queryTemplateByType(2));
	}

	@Test
	public void aTemplatesTagsFollowItsTickedType() {
		TemplateList templates = menu(R.id.template, TemplateList.class);
		click(templates, R.id.newBtn);
		EditItem edit = next(templates, EditItem.class);
		Spinner tags = (Spinner) edit.findViewById(R.id.tag_spinner);
		click(edit, R.id.inputRadioButton);
		// For income the tag spinner holds 无标签 first and then the two income tags.
		assertEquals(3, tags.getCount());
		assertEquals("无标签", tags.getItemAtPosition(0));
		select(tags, "工资");
		type(edit, R.id.itemValue, "3000");
		type(edit, R.id.itemName, "工资");
		click(edit, R.id.saveBtn);
		assertEquals("工资", dao.queryTemplateByType(1).get(0).getTag().getTagName());
	}

	@Test
	public void tagsAreAddedEditedDeletedAndDefaultTagsImported() {
		// With no tags left, the new tag is row 0.
		dao.deleteTags();
		ViewTagList tags = menu(R.id.tag_management, ViewTagList.class);
		ListView list = (ListView) tags.findViewById(R.id.tagLV);
		click(tags, R.id.newBtn);
		EditTag edit = next(tags, EditTag.class);
		type(edit, R.id.newTagET, " ");
		click(edit, R.id.saveBtn);
		assertEquals("名称不能为空", toast());
		type(edit, R.id.newTagET, "零食");
		type(edit, R.id.keywordsET, "薯片");
		click(edit, R.id.saveBtn);
		// Saving a new tag keeps the screen open and clears the name field for another entry.
		assertFalse(edit.isFinishing());
		assertEquals("", ((EditText) edit.findViewById(R.id.newTagET)).getText().toString());

		resume(tags);
		assertEquals("零食", row(list, 0).get("NAME"));
		// DESC names the ticked types: a new tag comes with spending and budget ticked. Toggling
		// input and budget below turns this into 收入,支出.
		assertEquals("支出,预算", row(list, 0).get("DESC"));
		list.performItemClick(null, 0, 0);
		edit = next(tags, EditTag.class);
		assertEquals("薯片", ((EditText) edit.findViewById(R.id.keywordsET)).getText().toString());
		click(edit, R.id.inputCB);
		click(edit, R.id.budgetCB);
		click(edit, R.id.saveBtn);
		assertTrue(edit.isFinishing());
		resume(tags);
		assertEquals("收入,支出", row(list, 0).get("DESC"));

		tags.onContextItemSelected(contextItem(1, list, 0));
		assertEquals(0, list.getCount());

		// The negative button adds the 8 system tags to the current ones (0 → 8 → 16), while the
		// positive button replaces them (back to 8).
		click(tags, R.id.importTagBtn);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(8, list.getCount());
		click(tags, R.id.importTagBtn);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(16, list.getCount());
		click(tags, R.id.importTagBtn);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(8, list.getCount());
	}

	@Test
	public void accountsAreListedWithTotalsAddedEditedAndDeleted() {
		// The totals checked below rest on these balances: 钱包 at −50 after the 50 spending (the
		// 400 budget moves no balance), 工行 500, 信用卡 −300 with "2000" as its description, and 借款
		// 100.
		dao.saveAccount(new AccountDto(0, "信用卡", AccountType.creditCard, "2000", -300));
		dao.saveAccount(new AccountDto(0, "借款", AccountType.borrow, "", 100));
		record("衣服", 50, 2, "购物", 1);
		record("预算", 400, 3, "购物", 1);
		AccountList accounts = menu(R.id.account, AccountList.class);
		ListView list = (ListView) accounts.findViewById(R.id.accountLV);
		assertEquals(4, list.getCount());
		assertEquals("现金", row(list, 0).get("TYPE"));
		assertEquals("流动资产：2150.0", ((TextView) accounts.findViewById(R.id.flowTV)).getText().toString());
		assertEquals("实际资产：50.0", ((TextView) accounts.findViewById(R.id.actualTV)).getText().toString());
		assertEquals("目标结余：-200.0", ((TextView) accounts.findViewById(R.id.saveTV)).getText().toString());

		click(accounts, R.id.newBtn);
		EditAccount edit = next(accounts, EditAccount.class);
		click(edit, R.id.saveBtn);
		// The balance is checked before the name, and a lone "." counts as no balance.
		assertEquals("余额不能为空", toast());
		type(edit, R.id.accountValue, "80");
		click(edit, R.id.saveBtn);
		assertEquals("账户名称不能为空", toast());
		type(edit, R.id.accountName, "理财通");
		select((Spinner) edit.findViewById(R.id.account_type_spinner), "理财");
		type(edit, R.id.accountValue, ".");
		click(edit, R.id.saveBtn);
		assertEquals("余额不能为空", toast());
		type(edit, R.id.accountValue, "80");
		click(edit, R.id.saveBtn);
		assertTrue(edit.isFinishing());
		resume(accounts);
		assertEquals(5, list.getCount());
		// The new account is added as row 4 with the type chosen in the spinner.
		assertEquals("理财", row(list, 4).get("TYPE"));

		list.performItemClick(null, 4, 4);
		edit = next(accounts, EditAccount.class);
		idle();
		type(edit, R.id.accountValue, "90");
		click(edit, R.id.saveBtn);
		assertEquals("修改成功", toast());
		resume(accounts);
		assertEquals(90.0, row(list, 4).get("VALUE"));
		assertEquals("理财", row(list, 4).get("TYPE"));

		accounts.onContextItemSelected(contextItem(1, list, 0));
		// Row 0, the default account, is not deleted: a toast shows and the count stays 5.
		assertEquals("默认账户", toast());
		assertEquals(5, list.getCount());
		accounts.onContextItemSelected(contextItem(1, list, 4));
		assertEquals(4, list.getCount());
	}

	@Test
	public void transferMovesTheAmountBetweenTwoDistinctAccounts() {
		AccountList accounts = menu(R.id.account, AccountList.class);
		click(accounts, R.id.transferBtn);
		AccountTransfer transfer = next(accounts, AccountTransfer.class);
		idle();
		click(transfer, R.id.saveBtn);
		assertEquals("金额不能为空", toast());
		type(transfer, R.id.accountValue, "30");
		click(transfer, R.id.saveBtn);
		// Both spinners start on the same account, so a save with an amount is refused and no
		// balance moves.
		assertEquals("转出和转入账户不能相同", toast());
		assertEquals(500, balance(bank), 0.001);

		select((Spinner) transfer.findViewById(R.id.account_name_spinner_from), "工行");
		// Choosing the source account fills in its current balance.
		assertEquals("500.0", ((EditText) transfer.findViewById(R.id.fromAccountValue)).getText().toString());
		select((Spinner) transfer.findViewById(R.id.account_name_spinner_to), "钱包");
		type(transfer, R.id.accountValue, ".");
		click(transfer, R.id.saveBtn);
		assertEquals("金额不能为空", toast());
		type(transfer, R.id.accountValue, "30");
		click(transfer, R.id.saveBtn);
		assertEquals("转账成功", toast());
		// 500 − 30 = 470 on 工行 and 0 + 30 = 30 on 钱包.
		assertEquals(470, balance(bank), 0.001);
		assertEquals(30, balance(1), 0.001);
	}
}
