/*
 * Builds a checklist of items taken from a budget or template list so the user can copy chosen
 * ones, with edited fees, into new records. fillBalanceList turns intent extras and DAO results
 * into maps keyed for the row layout. The ViewBinder then adds checkbox and text listeners that
 * find their map through the hidden row ID and write back into it. Checked maps collect in
 * selectedList, which holds the same map objects as balanceList, so fee edits made before or after
 * checking are all in what Save sends to saveItems.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.AccountDto;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

public class SmartList extends Activity {

	private static final String LOG_TAG = "SmartList";
	private BalanceDaoHelper daoHelper;
	/**
	 * The adapter's backing data, with one map per row, keyed as in the from-array given to the
	 * adapter.
	 */
	private List<Map<String, Object>> balanceList = new ArrayList<Map<String, Object>>();
	private ListView listView;
	/**
	 * Formats the TIME extra as year-month-day text for the DATE key.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private Button cancelBtn;
	private Button saveBtn;
	private List<Map<String, Object>> selectedList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_list);

		daoHelper = new BalanceDaoHelper(this);

		listView = (ListView) findViewById(R.id.smartLV);

		fillBalanceList();

		// 绑定数据到列表
		SimpleAdapter adapter = new SimpleAdapter(this, balanceList,
				R.layout.smart_row, new String[] { "ITEM", "FEE", "CHECKED",
						"TAG", "ACCOUNT", "ID" }, new int[] {
						R.id.row_item, R.id.row_value, R.id.row_checked,
						R.id.row_tag, R.id.row_account, R.id.row_id });

		// setViewValue is called for each mapped view of each row it binds. Returning false below
		// lets SimpleAdapter still apply its default binding, such as the checkbox state and the
		// text.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object obj, String s) {

				if (view.getId() == R.id.row_checked) {

					final CheckBox cb = (CheckBox) view;

					// setOnClickListener replaces any earlier listener, so binding a recycled row
					// again does not stack click handlers.
					cb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View aview) {
							// The row is found through the row_id TextView in the same parent
							// layout; its text is parsed and matched against each map's ID.
							final TextView tv = (TextView) ((LinearLayout) aview
									.getParent()).findViewById(R.id.row_id);
							for (Map<String, Object> m : balanceList) {
								if (m.get("ID").equals(
										Long.parseLong(tv.getText().toString()))) {
									
									// CHECKED is kept in the map so that a later rebind shows the
									// same checkbox state.
									m.put("CHECKED", cb.isChecked());
									if (cb.isChecked()) {
										selectedList.add(m);
									} else {
										selectedList.remove(m);
									}
								}
							}
						}
					});
				}

				if (view.getId() == R.id.row_value) {
					final EditText et = (EditText) view;
					// Watches the text, since the on-screen keyboard usually sends no key events.
					// Only text changed in the focused field is the user's; the adapter's own
					// setText while binding is not.
					TextWatcher watcher = new TextWatcher() {

						@Override
						public void afterTextChanged(Editable s) {
							if (!et.hasFocus()) {
								return;
							}
							final TextView tv = (TextView) ((LinearLayout) et
									.getParent()).findViewById(R.id.row_id);
							for (Map<String, Object> m : balanceList) {
								if (m.get("ID").equals(
										Long.parseLong(tv.getText().toString()))) {
									
									// Text that is not a number stores 0.0.
									double feeDouble = 0.0;
									try {
										// For example, "12.5" stores 12.5, while "" or "abc"
										// stores 0.0.
										feeDouble = Double.parseDouble(et
												.getText().toString());
									} catch (NumberFormatException e) {
									}
									m.put("FEE", feeDouble);
								}
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					};

					// One watcher per field is enough, as it finds its row through row_id.
					if (et.getTag() == null) {
						et.setTag(watcher);
						et.addTextChangedListener(watcher);
					}
				}

				return false;
			}
		});

		listView.setAdapter(adapter);
		
		saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With nothing checked, the screen stays open and nothing is saved.
				if(selectedList.size()==0) {
					Toast.makeText(SmartList.this, 
							getString(R.string.no_item_selected),
							Toast.LENGTH_SHORT).show();
				} else {
					daoHelper.saveItems(selectedList);
					SmartList.this.finish();
					// The window token comes from listView, which stays attached while finish is
					// pending.
					closeSoftKeybord();
				}
			}
		});


		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SmartList.this.finish();
				closeSoftKeybord();
			}
		});
	}

	private void fillBalanceList() {
		// 获取参数
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt and getLong return 0 for a missing key.
		int fromType = extras.getInt("FROM_TYPE");
		int toType = extras.getInt("TO_TYPE");
		long date = extras.getLong("TIME");
		int status = extras.getInt("STATUS");

		Date time = new Date(date);
		String dateStr = sdf.format(time);

		List<ItemDto> list = null;
		// Only these two cases load anything; any other STATUS and FROM_TYPE leaves list null and
		// the screen empty.
		if (status == Constants.ITEM_STATUS_REALTIME && fromType == 3) {
			// 从预算读取
			setTitle(getString(R.string.input_from_budget));
			// Queries items of fromType, passing the current Calendar.
			list = daoHelper.queryItemByType(fromType, Calendar.getInstance());
		}
		
		if (status == Constants.ITEM_STATUS_TEMPLATE) {

			// 从模板列表转入
			setTitle(getString(R.string.input_from_template));
			list = daoHelper.queryTemplateByType(fromType);

			Toast.makeText(this, getString(R.string.tips_smartlist_1),
					Toast.LENGTH_LONG).show();
		}

		if (list != null && list.size() > 0) {

			for (ItemDto dto : list) {
				Map<String, Object> record = new HashMap<String, Object>();

				record.put("ITEM", dto.getName());
				record.put("FEE", dto.getFee());

				// A missing tag or tag name becomes tag ID 0 with a placeholder label.
				if (dto.getTag() == null || dto.getTag().getTagName() == null) {
					record.put("TAG_ID_LONG", Long.valueOf(0));
					record.put("TAG", getString(R.string.no_tag_now));
				} else {
					record.put("TAG_ID_LONG", dto.getTag().getId());
					record.put("TAG", dto.getTag().getTagName());
				}

				record.put("DATE_INT", new Date().getTime());
				// TYPE_INT and TYPE hold the target type toType, not the source type that was
				// queried.
				record.put("TYPE_INT", toType);
				record.put("TYPE", Util.getTypeName(this, toType));
				record.put("ID", dto.getId());
				record.put("DATE", dateStr);
				// This second DATE_INT put replaces the current time written above, so each row
				// carries the TIME extra.
				record.put("DATE_INT", date);
				record.put("CHECKED", false);

				if (dto.getAccount() == null
						|| dto.getAccount().getName() == null
						|| dto.getAccount().getName().equals("")) {
					// A missing or blank account is replaced by the first account. If that lookup
					// gives null, ACCOUNT and ACCOUNT_ID are left out of the map.
					AccountDto account = daoHelper.findFirstAccount();
					dto.setAccount(account);
				}
				if (dto.getAccount() != null) {
					record.put("ACCOUNT", dto.getAccount().getName());
					record.put("ACCOUNT_ID", dto.getAccount().getId());
				}

				balanceList.add(record);
			}
		}
	}

	private void updateListView() {
		SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private void closeSoftKeybord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
	}
}
