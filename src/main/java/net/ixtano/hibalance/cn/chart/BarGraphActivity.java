/*
 * Shows twelve months of totals for three item types, either as a bar chart or as a table, and one
 * button switches between the two. onCreate hides the month and type spinners of the shared graph
 * layout and starts a GraphWorker. Each press of the button flips showType and starts a new
 * worker. The worker reads showType, builds the chosen view in doInBackground from daoHelper
 * queries, then places it in the ViewFlipper as child 1 in onPostExecute. Types 1 to 3 are queried
 * for the current month and the eleven months before it, newest first.
 */
package net.ixtano.hibalance.cn.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.ItemDto;
import net.ixtano.hibalance.cn.util.Constants;
import net.ixtano.hibalance.cn.util.Util;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarGraphActivity extends Activity implements IChart {

	private BalanceDaoHelper daoHelper;
	private GraphWorker mGraphWorker;
	private Button showBtn;
	/**
	 * Current mode, either Constants.STAT_SHOW_TYPE_GRAPH or STAT_SHOW_TYPE_REPORT; the worker
	 * reads it when it runs, so it must be set before excuteWorker is called.
	 */
	private int showType;

	private ViewFlipper mView;
	/**
	 * Formats the month column of the report as a two-digit month, a slash and a four-digit year.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		daoHelper = new BalanceDaoHelper(this);
		mView = (ViewFlipper) findViewById(R.id.graph);
		setContentView(R.layout.graph);

		Spinner monthSpinner = (Spinner) findViewById(R.id.month_spinner);
		// All types and months are shown together here, so the selectors of the shared graph
		// layout are hidden.
		monthSpinner.setVisibility(View.INVISIBLE);
		Spinner typeSpinner = (Spinner) findViewById(R.id.type_spinner);
		typeSpinner.setVisibility(View.INVISIBLE);

		showBtn = (Button) findViewById(R.id.showBtn);
		showBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button label names the mode that a press switches to, not the mode being
				// shown.
				if (showType == Constants.STAT_SHOW_TYPE_GRAPH) {
					showType = Constants.STAT_SHOW_TYPE_REPORT;
					showBtn.setText(getString(R.string.bar_graph));
				} else {
					showType = Constants.STAT_SHOW_TYPE_GRAPH;
					showBtn.setText(getString(R.string.report_data));
				}
				excuteWorker();
			}
		});
		// Starts in chart mode; this must come before excuteWorker, which reads showType.
		showType = Constants.STAT_SHOW_TYPE_GRAPH;
		showBtn.setText(getString(R.string.report_data));
		excuteWorker();
		this.setTitle(getString(R.string.bar_graph_title));
	}

	/**
	 * Cancels any running worker before starting a new one; a cancelled AsyncTask does not get
	 * onPostExecute, so only the latest worker adds its view to the flipper.
	 */
	private void excuteWorker() {
		if (mGraphWorker != null) {
			mGraphWorker.cancel(true);
			mGraphWorker = null;
		}
		mGraphWorker = new GraphWorker();
		mGraphWorker.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps a late worker from running onPostExecute after the activity is
		// destroyed.
		if (mGraphWorker != null) {
			mGraphWorker.cancel(true);
		}
	}

	public XYMultipleSeriesRenderer buildBarRenderer() {
		// One renderer per series, paired by index with the three series of buildBarDataset: type
		// 1 blue, type 2 green, type 3 yellow.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.BLUE);
		renderer.addSeriesRenderer(r);
		r = new XYSeriesRenderer();
		r.setColor(Color.GREEN);
		renderer.addSeriesRenderer(r);
		r = new XYSeriesRenderer();
		r.setColor(Color.YELLOW);
		renderer.addSeriesRenderer(r);

		renderer.setChartTitle(getString(R.string.bar_graph_title));
		renderer.setXTitle(getString(R.string.month));
		renderer.setYTitle(getString(R.string.sum));
		// Twelve x labels, one per monthly bar.
		renderer.setXLabels(12);
		renderer.setYLabels(10);

		return renderer;
	}

	private XYMultipleSeriesDataset buildBarDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Type ids 1 to 3; buildDataList reports them as input, output and budget.
		for (int i = 1; i <= 3; i++) {
			TimeSeries series = new TimeSeries(Util.getTypeName(this, i));
			Calendar cal = Calendar.getInstance();
			for (int k = 0; k < 12; k++) {
				// The calendar moves back one month per pass, so k = 0 queries the current month
				// and k = 11 the month eleven months earlier.
				List<ItemDto> list = daoHelper.queryItemByType(i, Constants.ITEM_STATUS_REALTIME, cal);
				double sum = 0;
				if (list != null && list.size() > 0) {
					for (ItemDto dto : list) {
						sum += dto.getFee();
					}
				}
				// Pins the point to midnight on the last day of its month. For example, a calendar
				// on the 15th of a 31-day month becomes the 31st at 00:00:00. The MONTH -1 step
				// below then lands on the last day of the month before, because Calendar clamps
				// the day.
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
				series.add(cal.getTime(), sum);
				cal.add(Calendar.MONTH, -1);
			}
			dataset.addSeries(series);
		}
		return dataset;

	}

	private List<Map<String, Object>> buildDataList() {
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>(12);
		Calendar cal = Calendar.getInstance();
		Map<String, Object> title = new HashMap<String, Object>();
		title.put("MONTH", getString(R.string.month));
		title.put("OUTPUT", getString(R.string.output));
		title.put("INPUT", getString(R.string.input));
		title.put("BUDGET", getString(R.string.budget));
		// The header row goes in first, so SimpleAdapter renders it with the same four keys as the
		// data rows.
		datas.add(0, title);
		for (int i = 0; i < 12; i++) {
			Map<String, Object> data = new HashMap<String, Object>();
			// The label is taken before the calendar moves back, so row i is the month i months
			// before now.
			data.put("MONTH", sdf.format(cal.getTime()));
			for (int k = 1; k <= 3; k++) {
				List<ItemDto> list = daoHelper.queryItemByType(k, Constants.ITEM_STATUS_REALTIME, cal);
				double sum = 0;
				if (list != null && list.size() > 0) {
					for (ItemDto dto : list) {
						sum += dto.getFee();
					}
				}
				// Table values are rounded to two decimals; the chart uses the unrounded sums.
				sum = Util.round(sum, 2);
				if (k == 1) {
					data.put("INPUT", sum);
				} else if (k == 2) {
					data.put("OUTPUT", sum);
				} else if (k == 3) {
					data.put("BUDGET", sum);
				}
			}
			datas.add(data);
			cal.add(Calendar.MONTH, -1);
		}
		return datas;
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Builds the chart or the table, depending on showType; the Integer parameters are not used.
	 */
	private class GraphWorker extends AsyncTask<Integer, Void, View> {

		@Override
		protected void onPreExecute() {
			// Looks the flipper up here when the field has not been set.
			if (mView == null)
				mView = (ViewFlipper) findViewById(R.id.graph);
			// Shows child 0 while working and removes the previous result, so the new view becomes
			// child 1 in onPostExecute.
			mView.setDisplayedChild(0);
			if (mView.getChildCount() > 1)
				mView.removeViewAt(1);
		}

		@Override
		protected View doInBackground(Integer... id) {
			View view;
			if (showType == Constants.STAT_SHOW_TYPE_GRAPH) {
				XYMultipleSeriesRenderer r = buildBarRenderer();
				XYMultipleSeriesDataset d = buildBarDataset();

				// Pads the x axis on each side by a sixth of the first series' time span, leaving
				// room beside the outer bars. Twelve monthly points span about eleven months, so
				// each side gets roughly 1.8 months of margin.
				XYSeries s = d.getSeriesAt(0);
				double diff = s.getMaxX() - s.getMinX();
				// Date pattern for the x-axis labels: the month number only.
				String format = "M";
				diff /= 6d;
				r.setXAxisMin(s.getMinX() - diff);
				r.setXAxisMax(s.getMaxX() + diff);
				view = ChartFactory.getTimeBarChartView(BarGraphActivity.this,
						d, r, BarChart.Type.DEFAULT, format);
			} else {
				// Thirteen rows: the header plus twelve months.
				List<Map<String, Object>> datas = buildDataList();
				ListView listView = new ListView(BarGraphActivity.this);
				listView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				ListAdapter adapter = new SimpleAdapter(BarGraphActivity.this,
						datas, R.layout.graph_row_by_month, new String[] {
								"MONTH", "OUTPUT", "INPUT", "BUDGET" },
						new int[] { R.id.row_month, R.id.row_output,
								R.id.row_input, R.id.row_budget });
				listView.setAdapter(adapter);
				view = listView;
			}
			return view;
		}

		@Override
		protected void onPostExecute(View result) {
			mView.addView(result);
			mView.setDisplayedChild(1);
		}
	}

	@Override
	public String getName(Context context) {
		// The name and description are string resources resolved through the given context.
		return context.getString(R.string.bar_graph_name);
	}

	@Override
	public String getDesc(Context context) {
		return context.getString(R.string.bar_graph_sum);
	}

}
