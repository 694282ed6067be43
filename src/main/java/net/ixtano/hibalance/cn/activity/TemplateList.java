/*
 * Lists saved templates of one type, chosen by a radio group that maps to type 1, 2 or 3. A row
 * tap opens EditItem for that template, New opens EditItem blank, and the context menu deletes a
 * template. balanceList stays the adapter's only backing list: updateListViewOnCheckedId clears
 * it, refills it and calls notifyDataSetChanged. onResume reloads from the checked button, so
 * edits made in EditItem show on return.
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
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 模板列表界面
 * 
 */
public class TemplateList extends Activity {

	private static final String LOG_TAG = "TemplateList";
	private BalanceDaoHelper daoHelper;
	private List<Map<String, Object>> balanceList = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private Button cancelBtn;
	private Button newBtn;
	private RadioGroup radioGroup;

	@Override
	protected void onResume() {

		super.onResume();
		// onResume always follows onCreate, so radioGroup is set here; the clear inside also drops
		// the rows from the first fill in onCreate.
		updateListViewOnCheckedId(radioGroup.getCheckedRadioButtonId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_list);

		daoHelper = new BalanceDaoHelper(this);

		listView = (ListView) findViewById(R.id.templateLV);

		setTitle(getString(R.string.view_template));

		radioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
		// Checked before the listener is attached, so this does not trigger a reload.
		radioGroup.check(R.id.outputRadioButton);
		fillBalanceList(2);

		Toast.makeText(this, getString(R.string.tips_template_1),
				Toast.LENGTH_LONG).show();

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						updateListViewOnCheckedId(checkedId);

					}
				});

		// 绑定数据到列表
		ListAdapter adapter = new SimpleAdapter(this, balanceList,
				R.layout.template_row, new String[] { "ITEM", "FEE", "TAG",
						"ACCOUNT" }, new int[] { R.id.row_item,
						R.id.row_value, R.id.row_tag, R.id.row_account });
		listView.setAdapter(adapter);

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getString(R.string.select_operation));
				// The item ID is what onContextItemSelected tests to choose deletion.
				menu.add(0, Constants.CONTEXT_MENU_DELETE, 1, getString(R.string.delete));
			}
		});

		listView.setOnItemClickListener(getOnItemClickListener());

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TemplateList.this.finish();
			}
		});

		newBtn = (Button) findViewById(R.id.newBtn);
		newBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(TemplateList.this, EditItem.class);
				// Without an ITEM_MAP extra, EditItem receives only the template status.
				intent.putExtra("STATUS", Constants.ITEM_STATUS_TEMPLATE);
				startActivity(intent);
			}
		});
	}

	protected void fillBalanceList(int type) {

		List<ItemDto> list = daoHelper.queryTemplateByType(type);

		if (list != null && list.size() > 0) {

			for (ItemDto dto : list) {
				Map<String, Object> record = new HashMap<String, Object>();

				record.put("ITEM", dto.getName());
				record.put("FEE", dto.getFee());
				// Tag ID and name come from Util helpers given the possibly missing tag object.
				record.put("TAG_ID_LONG", Util.getTagId(dto.getTag()));
				record.put("TAG", Util.getTagName(this, dto.getTag()));
				record.put("DATE_INT", new Date().getTime());
				record.put("TYPE_INT", type);
				record.put("TYPE", Util.getTypeName(this, type));
				record.put("ID", dto.getId());

				// Rows for a template with no account have no ACCOUNT key.
				if (dto.getAccount() != null)
					record.put("ACCOUNT", dto.getAccount().getName());

				balanceList.add(record);
			}
		}
	}

	private void updateListView() {
		SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == Constants.CONTEXT_MENU_DELETE) {

			// 删除选中的项目
			int position = Util.getSelectedPosition(item);
			// The row is removed from the list first, and its ID is then passed to deleteItem with
			// false.
			Map<String, Object> removed = balanceList.remove(position);
			daoHelper.deleteItem((Long) removed.get("ID"), false);
		}

		// The adapter is refreshed after any context item, not only after a delete.
		updateListView();

		return super.onContextItemSelected(item);
	}

	private void updateListViewOnCheckedId(int checkedId) {

		// Any ID other than the three buttons falls back to type 2, the same type onCreate loads
		// first.
		int type = 2;

		if (checkedId == R.id.inputRadioButton) {
			type = 1;
		} else if (checkedId == R.id.outputRadioButton) {
			type = 2;
		} else if (checkedId == R.id.budgetRadioButton) {
			type = 3;
		}

		// Clearing first keeps a switch between types from appending to the old rows.
		balanceList.clear();

		fillBalanceList(type);

		Log.v(LOG_TAG, "checked type=" + type);
		updateListView();
	}

	protected AdapterView.OnItemClickListener getOnItemClickListener() {

		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int item,
					long arg3) {

				// The cast holds because fillBalanceList creates every row as a HashMap, and
				// HashMap can be passed as a Serializable extra.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> selected = (HashMap<String, Object>) balanceList
						.get(item);

				Intent intent = new Intent();
				intent.setClass(TemplateList.this, EditItem.class);
				intent.putExtra("ITEM_MAP", selected);
				intent.putExtra("STATUS", Constants.ITEM_STATUS_TEMPLATE);

				TemplateList.this.startActivity(intent);
			}
		};
	}
}
