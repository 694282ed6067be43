/*
 * Lists the chart screens, each with its name and description, and opens the one tapped. onCreate
 * builds one map per entry of charts for a two-line SimpleAdapter. onListItemClick uses the row
 * position as an index back into the same array, so the list order and the array order must stay
 * in step.
 */
package net.ixtano.hibalance.cn.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.chart.BarGraphActivity;
import net.ixtano.hibalance.cn.chart.IChart;
import net.ixtano.hibalance.cn.chart.PieGraphActivity;

/**
 * 统计: lists the chart screens by name and description and opens the chosen one.
 */
public class ChartList extends ListActivity {

	/**
	 * These instances only supply a name, a description and a class. A tap starts a new activity
	 * of that class rather than showing the instance itself.
	 */
	private IChart[] charts = new IChart[] { new BarGraphActivity(), new PieGraphActivity() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.statistics));

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (IChart chart : charts) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(IChart.NAME, chart.getName(this));
			map.put(IChart.DESC, chart.getDesc(this));
			list.add(map);
		}
		// The two keys map onto text1 and text2 of the platform two-line row layout.
		setListAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] { IChart.NAME, IChart.DESC }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, charts[position].getClass()));
	}
}
