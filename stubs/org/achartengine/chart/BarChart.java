/*
 * Part of a small replacement for the AChartEngine charting library, which no package registry
 * here serves. It holds only the members that the chart screens call, and draws their data.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws each series as bars side by side at their x positions, from 0 up to the value, scaled to
 * the largest value; the x labels are the first series' x values as dates. A legend below the chart
 * writes each series' title in its colour.
 */
public class BarChart extends AbstractChart {

	public enum Type {
		DEFAULT
	}

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat format;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		this.dataset = dataset;
		this.renderer = renderer;
		this.format = new SimpleDateFormat(format);
	}

	@Override
	public void draw(Canvas canvas, int width, int height, Paint paint) {
		float text = renderer.getLabelsTextSize();
		float left = text * 4, top = text * 3, right = width - text, bottom = height - text * 3;
		int count = dataset.getSeriesCount();
		double maxY = 0;
		int points = 1;
		for (int i = 0; i < count; i++) {
			maxY = Math.max(maxY, dataset.getSeriesAt(i).getMaxY());
			points = Math.max(points, dataset.getSeriesAt(i).getItemCount());
		}
		if (maxY <= 0)
			maxY = 1;
		double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
		float barWidth = (right - left) / (points * (count + 1));

		paint.setTextSize(text);
		paint.setColor(Color.WHITE);
		canvas.drawText(renderer.getChartTitle(), left, text * 1.5f, paint);
		canvas.drawText(renderer.getYTitle(), 0, text * 1.5f, paint);
		canvas.drawText(renderer.getXTitle(), right - paint.measureText(renderer.getXTitle()), height - 2, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		for (int k = 0; k <= renderer.getYLabels(); k++) {
			double value = maxY * k / renderer.getYLabels();
			float y = bottom - (float) (value / maxY) * (bottom - top);
			canvas.drawText(String.valueOf(Math.round(value)), 0, y, paint);
		}
		float legend = left;
		for (int i = 0; i < count; i++) {
			String title = dataset.getSeriesAt(i).getTitle();
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawText(title, legend, height - 2, paint);
			legend += paint.measureText(title) + text;
		}
		for (int i = 0; i < count; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				float x = left + (float) ((series.getX(k) - minX) / (maxX - minX)) * (right - left)
						+ (i - count / 2f) * barWidth;
				float y = bottom - (float) (series.getY(k) / maxY) * (bottom - top);
				paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				canvas.drawRect(x, y, x + barWidth, bottom, paint);
				if (i == 0 && k < renderer.getXLabels()) {
					paint.setColor(Color.WHITE);
					canvas.drawText(format.format(new Date((long) series.getX(k))), x, bottom + text * 1.2f, paint);
				}
			}
		}
	}
}
