/*
 * Part of a small replacement for the AChartEngine charting library, which no package registry
 * here serves. It holds only the members that the chart screens call, and draws their data.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PieChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/** A bar chart whose x values are times; format is the SimpleDateFormat of the x labels. */
	public static GraphicalView getTimeBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type, String format) {
		return new GraphicalView(context, new BarChart(dataset, renderer, format));
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries dataset,
			DefaultRenderer renderer) {
		return new GraphicalView(context, new PieChart(dataset, renderer));
	}
}
