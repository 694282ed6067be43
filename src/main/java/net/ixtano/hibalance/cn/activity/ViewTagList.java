/*
 * Shows every stored tag with a summary of its input, output and budget flags, and routes the user
 * to edit, create, delete, import or view the items of a tag. refreshListData rebuilds tagList in
 * place from queryAllTags; since the SimpleAdapter was built over that same list,
 * updateTagListView only refills it and notifies the adapter. onResume does this when EditTag or
 * ViewBalanceList returns, as do each context action and import choice.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.TagDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

/**
 * 编辑标签列表
 */
public class ViewTagList extends Activity {

	private static final String LOG_TAG = "EditTagList";

	private ListView listView;
	private Button newBtn;
	private Button cancelBtn;
	private Button importTagBtn;

	private BalanceDaoHelper daoHelper;
	/**
	 * Shared with the adapter, so it must be cleared and refilled, never replaced, or the adapter
	 * would keep showing the old list.
	 */
	private List<Map<String, Object>> tagList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_list);
		setTitle(this.getString(R.string.view_tag));

		daoHelper = new BalanceDaoHelper(this);

		listView = (ListView) findViewById(R.id.tagLV);
		// Filled before the adapter is created so the first display already has rows.
		refreshListData();

		SimpleAdapter adapter = new SimpleAdapter(this, tagList,
				R.layout.tag_row, new String[] { "NAME", "DESC" }, new int[] {
						R.id.row_tag_name, R.id.row_tag_description });
		listView.setAdapter(adapter);

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(ViewTagList.this.getString(R.string.select_operation));
				menu.add(0, Constants.CONTEXT_MENU_CHECK_FLOW, 0, ViewTagList.this.getString(R.string.view_flow));
				menu.add(0, Constants.CONTEXT_MENU_DELETE, 1, ViewTagList.this.getString(R.string.delete_tag));
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				// The ID is read as a Long, as refreshListData stores it; the new button below
				// starts EditTag without this extra.
				long id = (Long) ViewTagList.this.tagList.get(position).get(
						"ID");

				Intent intent = new Intent();
				intent.setClass(ViewTagList.this, EditTag.class);
				intent.putExtra("TAG_ID", id);
				ViewTagList.this.startActivity(intent);

			}

		});

		newBtn = (Button) findViewById(R.id.newBtn);
		newBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ViewTagList.this, EditTag.class);
				ViewTagList.this.startActivity(intent);
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ViewTagList.this.finish();
			}

		});

		importTagBtn = (Button) findViewById(R.id.importTagBtn);
		importTagBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ViewTagList.this);
				builder.setTitle(ViewTagList.this.getString(R.string.delete_original_tag));
				builder.setPositiveButton(ViewTagList.this.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Yes deletes every existing tag before importing the system tags;
								// no imports them without deleting first.
								ViewTagList.this.daoHelper.deleteTags();
								ViewTagList.this.daoHelper.importSystemTags();
								ViewTagList.this.updateTagListView();
							}
						});
				builder.setNegativeButton(ViewTagList.this.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ViewTagList.this.daoHelper.importSystemTags();
								ViewTagList.this.updateTagListView();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.updateTagListView();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// 删除
		if (item.getItemId() == Constants.CONTEXT_MENU_DELETE) {

			int selected = Util.getSelectedPosition(item);

			// The row is dropped from tagList before deleteTag runs; the refresh below then
			// reloads the list from the database anyway.
			Map<String, Object> removeItem = this.tagList.remove(selected);

			daoHelper.deleteTag((Long) removeItem.get("ID"));
		}

		if (item.getItemId() == Constants.CONTEXT_MENU_CHECK_FLOW) {

			int selected = Util.getSelectedPosition(item);
			Log.d(LOG_TAG, "selected=" + selected);
			Intent intent = new Intent();
			intent.setClass(ViewTagList.this, ViewBalanceList.class);
			// TAG_ID and TAG_NAME are the extras ViewBalanceList checks first, so it lists this
			// tag's items under the tag's name.
			intent.putExtra("TAG_ID", (Long) this.tagList.get(selected)
					.get("ID"));
			intent.putExtra("TAG_NAME", (String) this.tagList.get(selected)
					.get("NAME"));
			ViewTagList.this.startActivity(intent);

		}
		// Runs for every context item, including the view-flow one.
		this.updateTagListView();
		return super.onContextItemSelected(item);
	}

	private void updateTagListView() {
		refreshListData();
		// The cast holds because onCreate sets a SimpleAdapter on this list view.
		SimpleAdapter listViewAdapter = (SimpleAdapter) listView.getAdapter();
		listViewAdapter.notifyDataSetChanged();
	}

	private void refreshListData() {

		tagList.clear();

		List<TagDto> tags = daoHelper.queryAllTags();
		// With no tags the list stays empty after the clear.
		if (tags == null || !(tags.size() > 0)) {
			return;
		}

		for (TagDto tag : tags) {

			StringBuilder desc = new StringBuilder();
			// isFirst decides whether a comma precedes each label: a tag flagged input and budget
			// but not output gets the input label, a comma, then the budget label; a tag with no
			// flags gets an empty description.
			boolean isFirst = true;
			if (Util.intToBoolean(tag.getIsInput())) {
				if (!isFirst) {
					desc.append(",");
				}
				desc.append(this.getString(R.string.input));
				isFirst = false;
			}
			if (Util.intToBoolean(tag.getIsOutput())) {
				if (!isFirst) {
					desc.append(",");
				}
				desc.append(this.getString(R.string.output));
				isFirst = false;
			}

			if (Util.intToBoolean(tag.getIsBudget())) {
				if (!isFirst) {
					desc.append(",");
				}
				// isFirst is not updated here because budget is the last label.
				desc.append(this.getString(R.string.budget));
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("NAME", tag.getTagName());
			map.put("DESC", desc.toString());
			// ID is kept for the click, delete and view-flow handlers but not bound to the row
			// layout.
			map.put("ID", tag.getId());
			tagList.add(map);
		}
	}

}
