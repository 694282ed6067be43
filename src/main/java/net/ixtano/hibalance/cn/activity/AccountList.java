/*
 * Shows every account in a list with summary totals, and opens the screens for editing,
 * transferring and viewing one account's flow. refreshListData refills the shared accountList from
 * the database, and the SimpleAdapter reads from that list. freshStatistics recomputes three
 * summary labels from separate queries. onResume and each context-menu action call
 * updateAccountListView, so the rows and totals reload after any change made here or on a screen
 * opened from here. Each row is a HashMap with ID, NAME, TYPE, TYPE_ID, VALUE and DESC;
 * EditAccount receives the whole map and ViewBalanceList receives the ID and NAME.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.AccountType;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 列出所有账户信息的UI界面
 */
public class AccountList extends Activity {

	private static final String LOG_TAG = "AccountList";

	/**
	 * Backing data for the list adapter. It is cleared and refilled in place, never reassigned,
	 * because the adapter keeps a reference to this exact list object.
	 */
	private List<Map<String, Object>> accountList = new ArrayList<Map<String, Object>>();

	private ListView listView;

	private Button newBtn, cancelBtn, accountTransferBtn;

	private BalanceDaoHelper daoHelper;

	private AccountType accountType;

	private TextView flowTV, actualTV, saveTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_list);

		setTitle(getString(R.string.view_account));

		// 初始化共通信息
		accountType = new AccountType(this);
		daoHelper = new BalanceDaoHelper(this);

		listView = (ListView) findViewById(R.id.accountLV);

		// Must run before the adapter is built so the first layout already has rows to show.
		refreshListData();

		// Only NAME, TYPE and VALUE are bound to row views; the other keys are carried along for
		// the edit and flow screens.
		ListAdapter adapter = new SimpleAdapter(this, accountList, R.layout.account_row, new String[] { "NAME", "TYPE", "VALUE" }, new int[] { R.id.row_account_name, R.id.row_account_type, R.id.row_account_value });

		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

				menu.setHeaderTitle(getString(R.string.select_operation));
				menu.add(0, Constants.CONTEXT_MENU_CHECK_FLOW, 0, getString(R.string.view_flow));
				menu.add(0, Constants.CONTEXT_MENU_DELETE, 1, getString(R.string.delete_account));
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int numPosition, long id) {

				Map<String, Object> selected = accountList.get(numPosition);
				Intent intent = new Intent();
				intent.setClass(AccountList.this, EditAccount.class);
				// The cast holds because refreshListData creates every row as a HashMap, which is
				// Serializable and so can travel as an intent extra.
				intent.putExtra("ACCOUNT_MAP", (HashMap<String, Object>) selected);
				startActivity(intent);
			}
		});

		newBtn = (Button) findViewById(R.id.newBtn);
		newBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(AccountList.this, EditAccount.class);
				startActivity(intent);
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AccountList.this.finish();
			}
		});

		accountTransferBtn = (Button) findViewById(R.id.transferBtn);
		accountTransferBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(AccountList.this, AccountTransfer.class);
				startActivity(intent);
			}
		});

		flowTV = (TextView) findViewById(R.id.flowTV);
		actualTV = (TextView) findViewById(R.id.actualTV);
		saveTV = (TextView) findViewById(R.id.saveTV);
		freshStatistics();
	}

	/**
	 * The first label shows the signed sum from queryAllAccount(true) plus the credit-card amounts
	 * stored in those accounts' descriptions. The second shows the signed sum from
	 * queryAllAccount(false). The third shows the first signed sum minus the type-3 item fees plus
	 * the type-2 item fees, both for the current calendar. For example, a flow sum of 1000, credit
	 * sum of 200, type-3 fees of 300 and type-2 fees of 50 give 1200 on the first label and 750 on
	 * the third. All values are rounded to two places.
	 */
	private void freshStatistics() {
		List<AccountDto> flowAccounts = daoHelper.queryAllAccount(true);
		double flowSum = sumAccount(flowAccounts);
		double creditSum = sumCredit(flowAccounts);

		List<AccountDto> actualAccounts = daoHelper.queryAllAccount(false);
		double actualSum = sumAccount(actualAccounts);

		double budgetSum = sumItems(daoHelper.queryItemByType(3, Calendar.getInstance()));
		double outputSum = sumItems(daoHelper.queryItemByType(2, Calendar.getInstance()));

		flowTV.setText(getString(R.string.float_asset) + String.valueOf(Util.round(flowSum + creditSum, 2)));
		actualTV.setText(getString(R.string.actual_asset) + String.valueOf(Util.round(actualSum, 2)));
		saveTV.setText(getString(R.string.target_save) + String.valueOf(Util.round(flowSum - budgetSum + outputSum, 2)));
	}

	/**
	 * Accounts of the borrow type are subtracted and all others are added; a null or empty list
	 * gives 0. Example: an account of 100 and a borrow account of 30 sum to 70.
	 */
	private double sumAccount(List<AccountDto> flowAccounts) {
		double sum = 0;
		if (flowAccounts == null || flowAccounts.size() <= 0) {
			return sum;
		}

		for (AccountDto dto : flowAccounts) {
			// “借款”类计为负数
			if (dto.getType().getId() == AccountType.borrow.getId()) {
				sum -= dto.getValue();
			} else {
				sum += dto.getValue();
			}
		}
		return sum;
	}

	/**
	 * Only credit-card accounts count here, and the amount comes from the description text rather
	 * than the value, so a description of 500 adds 500. Other account types add nothing, even if
	 * their description is numeric.
	 */
	private double sumCredit(List<AccountDto> flowAccounts) {
		double sum = 0;
		if (flowAccounts == null || flowAccounts.size() <= 0) {
			return sum;
		}

		for (AccountDto dto : flowAccounts) {
			if (dto.getType().getId() == AccountType.creditCard.getId()) {
				try {
					sum += Double.parseDouble(dto.getDesc());
				} catch (NumberFormatException ex) {
					// 描述不是数字时忽略
				}
			}
		}

		return sum;
	}

	private double sumItems(List<ItemDto> items) {
		double sum = 0;

		if (items == null || items.size() <= 0) {
			return sum;
		}

		for (ItemDto dto : items) {
			sum += dto.getFee();
		}

		return sum;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads every time this screen returns to the foreground, so accounts edited in
		// EditAccount or changed by a transfer show without a manual refresh.
		updateAccountListView();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == Constants.CONTEXT_MENU_DELETE) {
			// The row is removed from the in-memory list and deleted from the database; the reload
			// below then rebuilds the rows from the database.
			int position = Util.getSelectedPosition(item);
			Map<String, Object> account = accountList.remove(position);
			daoHelper.deleteAccount((Long) account.get("ID"));
		}

		if (item.getItemId() == Constants.CONTEXT_MENU_CHECK_FLOW) {
			int selected = Util.getSelectedPosition(item);
			Log.d(LOG_TAG, "selected=" + selected);
			Intent intent = new Intent();
			intent.setClass(this, ViewBalanceList.class);
			// ID was stored from dto.getId() in refreshListData, hence the Long cast.
			intent.putExtra("ACCOUNT_ID", (Long) accountList.get(selected).get("ID"));
			intent.putExtra("ACCOUNT_NAME", (String) accountList.get(selected).get("NAME"));
			this.startActivity(intent);
		}

		// Runs after either action, so any position read above must be used before this call
		// replaces the rows.
		updateAccountListView();

		return super.onContextItemSelected(item);
	}

	/**
	 * The data is refilled before notifyDataSetChanged so the adapter redraws from fresh rows; the
	 * totals are recomputed last.
	 */
	private void updateAccountListView() {
		refreshListData();

		SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();

		freshStatistics();
	}

	/**
	 * Builds one map per account from queryAllAccount(false); a null or empty result leaves the
	 * list empty and the screen shows no rows.
	 */
	private void refreshListData() {
		accountList.clear();

		List<AccountDto> accounts = daoHelper.queryAllAccount(false);

		if (accounts != null && accounts.size() > 0) {
			for (AccountDto dto : accounts) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("ID", dto.getId());
				data.put("NAME", dto.getName());
				data.put("TYPE", dto.getType().getName());
				data.put("TYPE_ID", dto.getType().getId());
				data.put("VALUE", dto.getValue());
				data.put("DESC", dto.getDesc());
				accountList.add(data);
			}
		}
	}
}
