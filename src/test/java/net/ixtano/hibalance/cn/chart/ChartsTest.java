/*
 * Checks the two chart screens reached from the statistics menu against fixed records. One is the
 * bar chart of monthly income, expense and budget totals; the other is the pie chart splitting one
 * type's month by tag. Setup records entries on the first day of this month and of last month,
 * then opens ChartList. Each test opens a chart by list position and waits through shown() for the
 * flipper to switch to its result before reading the chart or its table.
 */
package net.ixtano.hibalance.cn.chart;

import static net.ixtano.hibalance.cn.Screens.click;
import static net.ixtano.hibalance.cn.Screens.next;
import static net.ixtano.hibalance.cn.Screens.row;
import static net.ixtano.hibalance.cn.Screens.select;
import static net.ixtano.hibalance.cn.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.ixtano.hibalance.cn.R;
import net.ixtano.hibalance.cn.Screens;
import net.ixtano.hibalance.cn.activity.ChartList;
import net.ixtano.hibalance.cn.activity.InitialActivity;
import net.ixtano.hibalance.cn.dao.BalanceDaoHelper;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

	private BalanceDaoHelper dao;
	private ChartList charts;

	/**
	 * Type 1 is income, 2 expense and 3 budget. This month has expenses 25+15+60+100=200, income
	 * 1000 and budget 600; last month has expense 40 and income 300. These are the totals the
	 * tests expect.
	 */
	@Before
	public void recordsOfSeveralTagsAndMonths() {
		dao = new BalanceDaoHelper(RuntimeEnvironment.getApplication());
		dao.importSystemTags();
		record("午饭", 25, 2, "餐饮", 0);
		record("晚饭", 15, 2, "餐饮", 0);
		record("地铁", 60, 2, "交通", 0);
		record("超市", 100, 2, null, 0);
		record("工资", 1000, 1, "工资", 0);
		record("预算", 600, 3, "购物", 0);
		record("打车", 40, 2, "交通", -1);
		record("奖金", 300, 1, "奖金", -1);

		InitialActivity main = Screens.start(InitialActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.statistics);
		charts = next(main, ChartList.class);
	}

	/**
	 * Every record is dated day 1 of the current month (0) or the previous one (-1) and is booked
	 * to account 1.
	 */
	private void record(String name, double fee, int type, String tag, int monthsAgo) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		cal.add(Calendar.MONTH, monthsAgo);
		Screens.record(dao, name, fee, type, tag, 1, cal.getTimeInMillis());
	}

	/**
	 * Passes the position as the id as well, then returns the screen the click started.
	 */
	private <T extends Activity> T open(int position, Class<T> screen) {
		ListView list = charts.getListView();
		list.performItemClick(null, position, position);
		return next(charts, screen);
	}

	/** Waits for the chart worker and returns what the flipper shows. */
	private static View shown(Activity activity) {
		final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.graph);
		waitFor(() -> flipper.getDisplayedChild() == 1);
		return flipper.getCurrentView();
	}

	@Test
	public void barChartShowsTwelveMonthsOfTotalsAndItsTable() {
		ListView list = charts.getListView();
		assertEquals("月度收支", row(list, 0).get("name"));
		assertEquals("标签分布", row(list, 1).get("name"));

		BarGraphActivity bar = open(0, BarGraphActivity.class);
		assertTrue(shown(bar) instanceof GraphicalView);
		click(bar, R.id.showBtn);
		ListView table = (ListView) shown(bar);
		// A header row plus twelve months, newest first. Row 3, two months ago, has no records and
		// shows 0.
		assertEquals(13, table.getCount());
		assertEquals("月份", row(table, 0).get("MONTH"));
		SimpleDateFormat month = new SimpleDateFormat("MM/yyyy");
		Calendar cal = Calendar.getInstance();
		assertEquals(month.format(cal.getTime()), row(table, 1).get("MONTH"));
		assertEquals(200.0, row(table, 1).get("OUTPUT"));
		assertEquals(1000.0, row(table, 1).get("INPUT"));
		assertEquals(600.0, row(table, 1).get("BUDGET"));
		cal.add(Calendar.MONTH, -1);
		assertEquals(month.format(cal.getTime()), row(table, 2).get("MONTH"));
		assertEquals(40.0, row(table, 2).get("OUTPUT"));
		assertEquals(300.0, row(table, 2).get("INPUT"));
		assertEquals(0.0, row(table, 3).get("OUTPUT"));
	}

	@Test
	public void barChartNamesEachSeriesInItsColour() {
		final Map<String, Integer> drawn = new HashMap<String, Integer>();
		// The canvas records the colour of every text drawn, so the legend labels reveal each
		// series colour.
		shown(open(0, BarGraphActivity.class)).draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.put(text, paint.getColor());
			}
		});
		assertEquals(Color.BLUE, (int) drawn.get("收入"));
		assertEquals(Color.GREEN, (int) drawn.get("支出"));
		assertEquals(Color.YELLOW, (int) drawn.get("预算"));
	}

	@Test
	public void pieChartSharesATypesMonthByTag() {
		PieGraphActivity pie = open(1, PieGraphActivity.class);
		assertTrue(shown(pie) instanceof GraphicalView);
		click(pie, R.id.showBtn);
		ListView table = (ListView) shown(pie);
		// This month's expenses of 200 split into untagged 100 (50%), 交通 60 (30%) and 餐饮 25+15=40
		// (20%), listed by sum, largest first.
		assertEquals(3, table.getCount());
		assertEquals(null, row(table, 0).get("TAG"));
		assertEquals(100.0, row(table, 0).get("SUM"));
		assertEquals("50.0%", row(table, 0).get("PERCENT"));
		assertEquals("交通", row(table, 1).get("TAG"));
		assertEquals("30.0%", row(table, 1).get("PERCENT"));
		assertEquals("餐饮", row(table, 2).get("TAG"));
		assertEquals(40.0, row(table, 2).get("SUM"));
		assertEquals("20.0%", row(table, 2).get("PERCENT"));

		select((Spinner) pie.findViewById(R.id.type_spinner), "收入");
		table = (ListView) shown(pie);
		// This month's income is only the 1000 of 工资, so it takes 100%.
		assertEquals(1, table.getCount());
		assertEquals("100.0%", row(table, 0).get("PERCENT"));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		select((Spinner) pie.findViewById(R.id.month_spinner), new SimpleDateFormat("MM/yyyy").format(cal.getTime()));
		table = (ListView) shown(pie);
		// Last month's income is the single 300 of 奖金.
		assertEquals("奖金", row(table, 0).get("TAG"));
		assertEquals(300.0, row(table, 0).get("SUM"));
	}
}
