/*
 * Shows how one type's sums for one month split across tags, either as a pie chart or as a table
 * of sums and percentages. The month spinner lists the current month and the eleven before it,
 * newest first; the type spinner lists the balance type names. Each spinner selection or button
 * press records the choice in a field and calls excuteWorker, which replaces any running
 * GraphWorker. The worker parses the chosen month label back into a date and queries per-tag sums.
 * It sorts them largest first, keeps at most nine, and hands the finished view to the ViewFlipper
 * as child 1.
 */
package net.ixtano.hibalance.cn.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;
import net.ixtano.hibalance.cn.dao.TagDto;
import net.ixtano.hibalance.cn.util.Constants;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieGraphActivity extends Activity implements IChart {

	private BalanceDaoHelper daoHelper;
	private Spinner monthSpinner;
	private Spinner typeSpinner;
	private GraphWorker mGraphWorker;
	private Button showBtn;
	private int showType;

	/**
	 * Month labels in MM/yyyy form, with index 0 the current month; selectedMonth indexes into
	 * this array, and doInBackground parses the label back into a date.
	 */
	private String[] months;
	private String[] types;

	private ViewFlipper mView;
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
	/**
	 * Spinner position of the type; the query uses position plus one, so position 0 is type 1.
	 */
	private int selectedType;
	private int selectedMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		daoHelper = new BalanceDaoHelper(this);
		months = new String[12];
		types = getResources().getStringArray(R.array.entries_balance_type);

		setContentView(R.layout.graph);
		monthSpinner = (Spinner) findViewById(R.id.month_spinner);
		typeSpinner = (Spinner) findViewById(R.id.type_spinner);
		mView = (ViewFlipper) findViewById(R.id.graph);

		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// For an ArrayAdapter the item id equals the position, so this indexes months
				// directly.
				selectedMonth = (int) id;
				excuteWorker();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				selectedType = (int) id;
				excuteWorker();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Matches the initial typeSpinner selection of 1, which is type 2 in the query.
		selectedType = 1;

		Calendar cal = Calendar.getInstance();
		// Newest first: i = 0 is the current month.
		for (int i = 0; i < 12; i++) {
			months[i] = sdf.format(cal.getTime());
			cal.add(Calendar.MONTH, -1);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, months);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(adapter);
		monthSpinner.setSelection(0);

		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, types);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setSelection(1);
		this.setTitle(getString(R.string.pie_graph_title));
		
		showBtn = (Button) findViewById(R.id.showBtn);
		showBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (showType == Constants.STAT_SHOW_TYPE_GRAPH) {
					showType = Constants.STAT_SHOW_TYPE_REPORT;
					showBtn.setText(getString(R.string.pie_graph));
				} else {
					showType = Constants.STAT_SHOW_TYPE_GRAPH;
					showBtn.setText(getString(R.string.report_data));
				}
				excuteWorker();
			}
		});
		// onCreate starts no worker itself; runs come from the spinners' selection callbacks and
		// the button.
		showType = Constants.STAT_SHOW_TYPE_GRAPH;
		showBtn.setText(getString(R.string.report_data));
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps a late worker from adding a view after the activity is destroyed.
		if (mGraphWorker != null) {
			mGraphWorker.cancel(true);
		}
	}

	/**
	 * Builds a category series using the provided values.
	 * 
	 * @param title
	 *            the series title
	 * @param items
	 *            the category names
	 * @param values
	 *            the values
	 * @return the category series
	 */
	protected CategorySeries buildCategoryDataset(String title, String[] items,
			double[] values) {
		// values must be at least as long as items; entry i pairs items[i] with values[i].
		CategorySeries series = new CategorySeries(title);
		for (int i = 0; i < items.length; i++) {
			series.add(items[i], values[i]);
		}
		return series;
	}

	/**
	 * Builds a category renderer to use the provided colors.
	 * 
	 * @param colors
	 *            the colors
	 * @return the category renderer
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		// One series renderer per colour, in order, so colors[i] paints slice i.
		DefaultRenderer renderer = new DefaultRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Cancels any running worker first; a cancelled AsyncTask does not get onPostExecute, so only
	 * the latest worker adds its view.
	 */
	private void excuteWorker() {
		if (mGraphWorker != null) {
			mGraphWorker.cancel(true);
			mGraphWorker = null;
		}
		mGraphWorker = new GraphWorker();
		mGraphWorker.execute();
	}

	private class GraphWorker extends AsyncTask<Integer, Void, View> {
		@Override
		protected void onPreExecute() {
			// Shows child 0 while working and removes the previous result, so the new view lands
			// at index 1.
			mView.setDisplayedChild(0);
			if (mView.getChildCount() > 1)
				mView.removeViewAt(1);
		}

		@Override
		protected View doInBackground(Integer... id) {
			View view;
			// If the label cannot be parsed, cal stays at the current time.
			Calendar cal = Calendar.getInstance();
			try {
				// Parsing the MM/yyyy label gives the first day of that month at midnight.
				Date date = sdf.parse(months[selectedMonth]);
				cal.setTime(date);
			} catch (ParseException e) {
				Log.e("PieGraphActivity", "parse month error:" + months[selectedMonth], e);
				e.printStackTrace();
			}
			// Spinner position 0 maps to type 1; an empty or null result becomes an empty list,
			// which yields an empty chart or table.
			List<TagDto> list = daoHelper.querySumByTag(selectedType + 1, cal);
			if (list == null || list.size() < 1) 
				list = new ArrayList<TagDto>();
			// Largest sum first, so the slices kept below are the biggest ones.
			Collections.sort(list, new Comparator<TagDto>() {
				@Override
				public int compare(TagDto tag1, TagDto tag2) {
					return tag1.getSum()>tag2.getSum() ? -1 : (tag1.getSum()<tag2.getSum() ? 1 : 0);
				}
			});
			// The total covers every tag, including any beyond the first nine, so the shown
			// percentages can add up to less than 100%. For example, sums of 50, 30 and 20 give
			// 50.0%, 30.0% and 20.0%.
			double sum = 0;
			for (TagDto dto : list) {
				sum += dto.getSum();
			}
			// There are nine colours and size is capped at nine, so poll always returns a colour.
			Queue<Integer> q = new LinkedList<Integer>();
			q.addAll(Arrays.asList(Color.GREEN, Color.BLUE, Color.MAGENTA,
					Color.YELLOW, Color.CYAN, Color.GRAY, Color.RED,
					Color.WHITE, Color.DKGRAY));
			int size = list.size();
			if (size > 9) size = 9;
			int[] colors = new int[size];
			String[] tags = new String[size];
			double[] values = new double[size];
			// Percent with at least one decimal, so a share of 0.5 formats as 50.0%.
			NumberFormat nf = NumberFormat.getPercentInstance();
			nf.setMinimumFractionDigits(1);
			List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
			for(int i=0; i<size;i++) {
				colors[i] = q.poll();
				values[i] = list.get(i).getSum();
				String tagName = list.get(i).getTagName();
				// Null, the literal text "null" and the empty string all fall back to the no-tag
				// label.
				if(tagName != null && !tagName.equals("null") && !"".equals(tagName))
					tags[i] = tagName;
				else
					tags[i] = getString(R.string.no_tag_now);
				// The chart label gets the share appended, as in "name:50.0%".
				tags[i]+=":"+nf.format(values[i]/sum);
				// Table rows are built only in report mode.
				if (showType == Constants.STAT_SHOW_TYPE_REPORT) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("TAG", tagName);
					data.put("SUM", values[i]);
					data.put("PERCENT", nf.format(values[i]/sum));
					datas.add(data);
				}
			}
			
			if (showType == Constants.STAT_SHOW_TYPE_GRAPH) {
				DefaultRenderer renderer = buildCategoryRenderer(colors);
				renderer.setLabelsTextSize(10);
				GraphicalView pieChartView = ChartFactory.getPieChartView(
						PieGraphActivity.this, buildCategoryDataset(
								getString(R.string.pie_graph_sum), tags, values),
						renderer);
				view=pieChartView;
			} else {
				ListView listView = new ListView(PieGraphActivity.this);
				listView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				ListAdapter adapter = new SimpleAdapter(PieGraphActivity.this,
						datas, R.layout.graph_row_by_tag, new String[] {
								"TAG", "SUM", "PERCENT" },
						new int[] { R.id.row_tag, R.id.row_value, R.id.row_percent });
				listView.setAdapter(adapter);
				view=listView;
			}
			return view;
		}

		@Override
		protected void onPostExecute(View result) {
			// Runs on the UI thread, so the flipper can be changed here.
			mView.addView(result);
			mView.setDisplayedChild(1);
		}
	}

	@Override
	public String getName(Context context) {
		// The name and description are string resources resolved through the given context.
		return context.getString(R.string.pie_graph_name);
	}

	@Override
	public String getDesc(Context context) {
		return context.getString(R.string.pie_graph_desc);
	}
}
