/*
 * Lists the ledger items chosen by the launching intent's extras and lets the user edit, delete or
 * save one as a template. fillBalanceList picks one query from the extras, turns each returned
 * ItemDto into a keyed map in the inherited balanceList, and hands the list to processBalanceList.
 * onResume runs this before updateListView so rows reload after EditItem returns. The same extras
 * decide whether initialSubActivityViews removes the tag button. Context actions and item clicks
 * read balanceList by position, so its order must match the rows shown.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 查看指定账目
 */
public class ViewBalanceList extends BalanceList {

	private static final String LOG_TAG = "ViewBalanceList";

	@Override
	protected void onResume() {
		super.onResume();
		// Refilling on every resume picks up changes saved in EditItem; the fill must precede the
		// view update so the adapter sees the new rows.
		fillBalanceList();
		updateListView();
	}

	@Override
	protected void fillBalanceList() {

		Bundle extras = getIntent().getExtras();

		// With no extras nothing is queried and balanceList keeps what it held.
		if (extras != null) {

			Object tagId = extras.get("TAG_ID");
			Object accountId = extras.get("ACCOUNT_ID");
			List<ItemDto> items;
			// The tag extra is checked first, so an intent carrying both TAG_ID and ACCOUNT_ID is
			// treated as a tag query; the cast needs the extra to have been put as a long.
			if (tagId != null) {
				// 根据标签查询账目
				long _tagId = (Long) tagId;
				String _tagName = extras.getString("TAG_NAME");
				String userTitle = getString(R.string.tag_p) + _tagName;
				setTitle(userTitle);
				items = this.daoHelper.queryItemByTag(_tagId);
			} else if (accountId != null) {
				// 根据账户查询账目
				long _accountId = (Long) accountId;
				String _accountName = extras.getString("ACCOUNT_NAME");
				String userTitle = getString(R.string.account_p) + _accountName;
				setTitle(userTitle);
				items = this.daoHelper.queryItemByAccount(_accountId);
			} else {
				// Without a tag or an account, the extras must describe a month, parsed with the
				// inherited monthSdf, and an entry type.
				String queryMonth = extras.getString("QUERY_MONTH");

				Calendar forCal = Calendar.getInstance();
				Date forDate = null;
				try {
					forDate = this.monthSdf.parse(queryMonth);
				} catch (ParseException e) {
					Log.e(LOG_TAG, "parse query month error:" + queryMonth, e);
					// Returning here, before the clear, leaves the previous rows and title in
					// place.
					return;
				}
				forCal.setTime(forDate);

				int type = extras.getInt("TYPE");

				String userTitle = Util.getTypeName(this, type)
						+ this.getString(R.string.info);
				setTitle(userTitle);

				items = this.daoHelper.queryItemByType(type, forCal);

			}

			// Cleared in place rather than replaced, so anything holding this list reference sees
			// the new rows.
			this.balanceList.clear();

			// A null or empty result leaves balanceList empty, but processBalanceList still runs.
			if (items != null && items.size() > 0) {

				for (ItemDto item : items) {

					Date date = new Date(item.getTime());
					String dateStr = this.timeSdf.format(date);

					Map<String, Object> itemMap = new HashMap<String, Object>();
					itemMap.put("ITEM", item.getName());
					itemMap.put("FEE", item.getFee());

					// Rows keep raw values (TAG_ID_LONG, DATE_INT, TYPE_INT, ID) beside display
					// strings, because the same map is shown, sent to EditItem and given to
					// saveTemplate.
					itemMap.put("TAG_ID_LONG", Util.getTagId(item.getTag()));
					itemMap.put("TAG", Util.getTagName(this, item.getTag()));

					itemMap.put("DATE", dateStr);
					itemMap.put("DATE_INT", item.getTime());
					itemMap.put("TYPE_INT", item.getType());
					itemMap.put("TYPE", Util.getTypeName(this, item.getType()));
					itemMap.put("ID", item.getId());
					// ACCOUNT and ACCOUNT_ID exist only for items with an account, so readers of
					// the map must allow them to be missing.
					if (item.getAccount() != null) {
						itemMap.put("ACCOUNT", item.getAccount().getName());
						itemMap.put("ACCOUNT_ID", item.getAccount().getId());
					}
					this.balanceList.add(itemMap);
				}

			}

			this.processBalanceList();
		}

	}

	@Override
	protected void initialSubActivityViews() {
		// Added at index 0 with weight 1.0, the back button sits first in the bottom bar and
		// shares its width with the other weighted buttons.
		Button backBtn = new Button(this);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ViewBalanceList.this.finish();
			}
		});
		backBtn.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		backBtn.setText(getString(R.string.back));
		this.buttomLayout.addView(backBtn, 0);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Object tagId = extras.get("TAG_ID");
			// Only the tag-grouped view drops the tag query button.
			if (tagId != null) {
				// 主要对标签分组账目列表，去掉标签的查询按钮
				LinearLayout layout = (LinearLayout) this
						.findViewById(R.id.buttom_layout);
				layout.removeView(this.addTagAll);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// 删除
		if (item.getItemId() == Constants.CONTEXT_MENU_DELETE) {

			// The position indexes balanceList directly; it is read before the dialog and captured
			// by the listener.
			int selected = Util.getSelectedPosition(item);
			String deleteItemName = (String) this.balanceList.get(selected)
					.get("ITEM");

			String message = getString(R.string.delete_confirm_message,
					deleteItemName);

			final View dialogView = LayoutInflater.from(ViewBalanceList.this).inflate(R.layout.delete_item_dialog,
							null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);
			builder.setTitle(getString(R.string.delete_confirm));
			builder.setMessage(message);

			builder.setPositiveButton(getString(R.string.delete),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final CheckBox isRecoverCB = (CheckBox) dialogView
							.findViewById(R.id.isRecoverCB);
							// The row leaves balanceList only on confirmation, and its ID goes to
							// deleteItem with the checkbox state from the dialog.
							Map<String, Object> removeItem = ViewBalanceList.this.balanceList
									.remove(selected);

							ViewBalanceList.this.daoHelper.deleteItem(
									(Long) removeItem.get("ID"), isRecoverCB
											.isChecked());
							ViewBalanceList.this.updateListView();
						}
					});

			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});

			AlertDialog alert = builder.create();

			alert.show();
		}

		// 保存模板
		if (item.getItemId() == Constants.CONTEXT_MENU_SAVE_AS_TEMPLATE) {
			int selected = Util.getSelectedPosition(item);
			Map<String, Object> itemMap = this.balanceList.get(selected);
			this.daoHelper.saveTemplate(itemMap);
			Toast.makeText(ViewBalanceList.this,
					getString(R.string.save_success), Toast.LENGTH_SHORT).show();
		}

		// This runs as soon as the dialog is shown, before any answer, so the positive handler
		// refreshes again once the row is gone.
		this.updateListView();
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getUpdateMenuLabel() {
		return this.getString(R.string.modify_record);
	}

	@Override
	protected AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The cast holds for rows built in fillBalanceList, which are HashMaps, and lets
				// the map travel as a serializable extra.
				HashMap<String, Object> map = (HashMap<String, Object>) ViewBalanceList.this.balanceList
						.get(position);
				Intent intent = new Intent();
				intent.setClass(ViewBalanceList.this, EditItem.class);
				intent.putExtra("ITEM_MAP", map);
				intent.putExtra("STATUS", Constants.ITEM_STATUS_REALTIME);
				ViewBalanceList.this.startActivity(intent);

			}
		};
	}

}
