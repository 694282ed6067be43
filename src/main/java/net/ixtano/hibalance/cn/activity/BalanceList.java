/*
 * Base screen for lists of balance records. Subclasses fill balanceList with row maps and supply
 * the item-click behaviour and any extra views. onCreate sets up the date formats, the DAO and
 * preferences, then calls initialListView, which calls fillBalanceList before building the
 * adapter, and finally initialSubActivityViews. processBalanceList groups consecutive rows by DATE
 * into day totals and rebuilds the ID-to-position mapping, which the view binder uses to show a
 * date header only on the first row of each day. Tagging one row or all rows, and saving rows as
 * templates, write through to the DAO and then refresh the view.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.SeperateCounter;
import net.ixtano.hibalance.cn.dao.TagDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

/**
 * Rows must carry ID as a Long, DATE as a non-null String and FEE as a Double; processAddTag also
 * reads TYPE_INT as an Integer.
 */
public abstract class BalanceList extends Activity {

	private static final String LOG_TAG = "BalanceList";

	protected BalanceDaoHelper daoHelper;

	protected List<Map<String, Object>> balanceList = new ArrayList<Map<String, Object>>();

	protected ListView listView;

	protected Button addTagAll, saveTemplateAll;

	protected SimpleDateFormat monthSdf, timeSdf;

	protected LinearLayout buttomLayout;

	protected int selectedItem = -1;

	protected SharedPreferences prefs;

	// 记录id到列表位置的映射，用于获取记录在列表中的位置
	protected Map<Long, Integer> mapping = new HashMap<Long, Integer>();

	/**
	 * The binder depends on this map, so it must be rebuilt whenever rows are added, removed or
	 * reordered. If two rows share an ID, the later index wins.
	 */
	protected void refreshItemIdPositionMapping() {
		mapping.clear();
		if (balanceList.size() <= 0) {
			return;
		}

		for (int i = 0; i < balanceList.size(); i++) {
			Map<String, Object> map = balanceList.get(i);
			mapping.put((Long) (map.get("ID")), i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.item_list);

		monthSdf = new SimpleDateFormat(getString(R.string.month_format));
		timeSdf = new SimpleDateFormat(getString(R.string.time_format));

		daoHelper = new BalanceDaoHelper(this);

		buttomLayout = (LinearLayout) findViewById(R.id.buttom_layout);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		initialListView();

		initialSubActivityViews();
	}

	protected abstract AdapterView.OnItemClickListener getOnItemClickListener();

	protected abstract void fillBalanceList();

	private void initialListView() {

		listView = (ListView) findViewById(R.id.itemLV);

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

				menu.setHeaderTitle(getString(R.string.select_operation));
				menu.add(0, Constants.CONTEXT_MENU_SAVE_AS_TEMPLATE, 1, getString(R.string.save_as_template));
				menu.add(0, Constants.CONTEXT_MENU_DELETE, 2, getString(R.string.delete_record));
			}
		});

		fillBalanceList(); // 填充明细数据
		SimpleAdapter adapter;
		boolean isSimpleFlag = true;
		// A TAG_ID extra selects the detailed row layout with a TYPE column; without it, the
		// simple layout shows ACCOUNT instead.
		final Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.get("TAG_ID") != null) {
				isSimpleFlag = false;
			}
		}

		if (!isSimpleFlag) {
			adapter = new SimpleAdapter(this, balanceList, R.layout.item_row, new String[] { "ITEM", "FEE", "TAG", "TYPE", "DATE", "DATE_SUM", "ID" }, new int[] { R.id.row_item, R.id.row_value, R.id.row_tag, R.id.row_type, R.id.row_date, R.id.row_sum, R.id.row_id });
		} else {
			adapter = new SimpleAdapter(this, balanceList, R.layout.item_row_simple, new String[] { "ITEM", "FEE", "TAG", "DATE", "ACCOUNT", "DATE_SUM", "ID" }, new int[] { R.id.row_item, R.id.row_value, R.id.row_tag, R.id.row_date, R.id.row_account, R.id.row_sum, R.id.row_id });
		}

		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {

				boolean flag = false;
				// Only the row_id view is handled here. Returning false for every other view lets
				// SimpleAdapter bind its text as usual, and returning true stops the adapter from
				// also writing the ID text.
				if (view.getId() == R.id.row_id) {
					// 根据指定的行id获取日期和当前的日期行
					Long itemId = Long.parseLong(textRepresentation);
					// The row's ID must already be in mapping. With dates A, A, B the enclosing
					// layout is shown on rows 0 and 2 and hidden on row 1; row 0 has no
					// predecessor, so it is always shown.
					int row = mapping.get(itemId);
					if (row != 0) {

						String currentDate = (String) (balanceList.get(row).get("DATE"));
						String preDate = (String) (balanceList.get(row - 1).get("DATE"));
						// Both branches set visibility explicitly because list rows are recycled
						// and may still carry the state of an earlier row.
						if (currentDate.equals(preDate)) {
							((LinearLayout) view.getParent()).setVisibility(View.GONE);
						} else {
							((LinearLayout) view.getParent()).setVisibility(View.VISIBLE);
						}
					} else {
						((LinearLayout) view.getParent()).setVisibility(View.VISIBLE);
					}
					flag = true;
				}
				return flag;
			}
		});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this.getOnItemClickListener());

		Log.d(LOG_TAG, "count:" + listView.getCount());

		// 为所有记录添加标签
		addTagAll = (Button) findViewById(R.id.addTagBtn);
		addTagAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (balanceList == null || balanceList.size() < 1) {
					Toast.makeText(BalanceList.this, getString(R.string.no_item_to_add_tag), Toast.LENGTH_SHORT).show();
					return;
				}

				// Requires a TYPE int extra in the launching intent; the tags offered come from
				// that type.
				int type = BalanceList.this.getIntent().getExtras().getInt("TYPE");
				final List<TagDto> list = daoHelper.queryTags(type);

				if (list == null || list.size() < 1) {
					Toast.makeText(BalanceList.this, getString(R.string.no_tag_error_desc), Toast.LENGTH_SHORT).show();
					return;
				}

				final CharSequence[] items = new CharSequence[list.size()];

				for (int i = 0; i < list.size(); i++) {
					items[i] = list.get(i).getTagName();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(BalanceList.this);
				builder.setTitle(getString(R.string.select_tag));
				// selectedItem is shared with processAddTag's dialog. -1 means no choice, and
				// both ok and cancel reset it to -1.
				builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						selectedItem = item;
					}
				});

				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						if (selectedItem != -1) {
							TagDto dto = list.get(selectedItem);

							// The chosen tag is written to every row map and, for rows that have
							// an ID, to the database.
							for (int i = 0; i < balanceList.size(); i++) {

								Map<String, Object> map = balanceList.get(i);

								map.put("TAG", dto.getTagName());
								map.put("TAG_ID_LONG", dto.getId());

								Object object = map.get("ID");
								if (object != null) {
									long itemId = (Long) object;
									daoHelper.updateItem(itemId, dto.getId());
								}
							}
							updateListView();
						}
						selectedItem = -1;
					}
				});

				builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {

						selectedItem = -1;
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

				// Runs as soon as the dialog opens, before any choice is made; the tag changes are
				// drawn by the updateListView call in the ok handler.
				updateListView();
			}
		});

		// 保存所有记录为模版
		saveTemplateAll = (Button) findViewById(R.id.addTemplateBtn);
		saveTemplateAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (balanceList == null || balanceList.size() < 1) {
					Toast.makeText(BalanceList.this, getString(R.string.no_item_to_save_as_template), Toast.LENGTH_SHORT).show();
					return;
				}

				// saveTemplate is called once for each row map, and the success toast shows after
				// all of them.
				for (Map<String, Object> map : balanceList) {
					daoHelper.saveTemplate(map);
				}

				Toast.makeText(BalanceList.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
			}
		});

	}

	protected abstract String getUpdateMenuLabel();

	protected void processBalanceList() {

		if (balanceList == null) {
			return;
		}

		String preDate = "";

		SeperateCounter counter = new SeperateCounter();

		// first run
		for (Map<String, Object> map : balanceList) {
			String currentDate = (String) map.get("DATE");
			// A new group starts whenever DATE is non-empty and differs from the previous row's
			// date; an empty DATE keeps adding to the current group. All rows in a group share one
			// counter. With fees 10 and 5 on one date and 3 on the next, the first two rows end
			// with 15 over 2 and the third with 3 over 1.
			if (!"".equals(currentDate) && !currentDate.equals(preDate)) {
				counter = new SeperateCounter();
			}
			counter.increase((Double) map.get("FEE"));
			map.put("COUNTER", counter);
			preDate = currentDate;
		}

		// second run
		for (Map<String, Object> map : balanceList) {
			if (map.get("COUNTER") != null) {
				SeperateCounter dayCounter = (SeperateCounter) map.get("COUNTER");
				// Every row gets its group's DATE_SUM, though the binder shows the header only on
				// the first row of a date. COUNTER is removed so the temporary object does not
				// stay in the maps later passed to saveTemplate.
				map.put("DATE_SUM", getString(R.string.sum_by_day, Util.round(dayCounter.getFee(), 2), dayCounter.getCount()));
				map.remove("COUNTER");
			}
		}

		// Rebuilt last so the binder sees positions that match the list just processed.
		refreshItemIdPositionMapping();
	}

	/**
	 * Day totals and the mapping are recomputed before the adapter is notified, so rebound rows
	 * read matching DATE_SUM values and positions.
	 */
	protected void updateListView() {

		processBalanceList();

		SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
		listView.forceLayout();
	}

	protected void processAddTag(final Map<String, Object> selectedMap) {

		// TYPE_INT decides which tags are offered for this row.
		int type = (Integer) selectedMap.get("TYPE_INT");
		final List<TagDto> list = daoHelper.queryTags(type);

		if (list == null || list.size() < 1) { // 没有标签可选
			Toast.makeText(BalanceList.this, getString(R.string.no_tag_error_desc), Toast.LENGTH_SHORT).show();
			return;
		}

		// 如果有标签可选
		final CharSequence[] items = new CharSequence[list.size()];

		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i).getTagName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_tag));
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				selectedItem = item;
			}
		});

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (selectedItem != -1) {
					TagDto dto = list.get(selectedItem);
					// Only this row's map changes, plus its database record when it has an ID.
					selectedMap.put("TAG_ID_LONG", dto.getId());
					selectedMap.put("TAG", dto.getTagName());

					Object object = selectedMap.get("ID");
					if (object != null) {
						long itemId = (Long) object;
						daoHelper.updateItem(itemId, dto.getId());
					}

					// 更新Listview
					updateListView();
				}
				selectedItem = -1;
			}
		});
		builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				selectedItem = -1;
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	protected abstract void initialSubActivityViews();
}
