/*
 * Part of a small replacement for the AChartEngine charting library, which no package registry
 * here serves. It holds only the members that the chart screens call, and draws their data.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws one slice per category, its angle the category's share of the total, in the colour of the
 * series renderer with the same index, and writes each category's name beside its slice.
 */
public class PieChart extends AbstractChart {

	private final CategorySeries dataset;
	private final DefaultRenderer renderer;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	@Override
	public void draw(Canvas canvas, int width, int height, Paint paint) {
		float text = renderer.getLabelsTextSize();
		paint.setTextSize(text);
		paint.setColor(Color.WHITE);
		canvas.drawText(dataset.getTitle(), text, text * 1.5f, paint);

		double total = 0;
		for (int i = 0; i < dataset.getItemCount(); i++)
			total += dataset.getValue(i);
		float radius = Math.min(width, height - text * 3) / 3f;
		float cx = width / 2f, cy = (height + text * 3) / 2f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		float start = 0;
		for (int i = 0; i < dataset.getItemCount(); i++) {
			float sweep = (float) (360 * dataset.getValue(i) / total);
			paint.setColor(renderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			double middle = Math.toRadians(start + sweep / 2);
			float lx = cx + (float) Math.cos(middle) * radius * 1.1f;
			float ly = cy + (float) Math.sin(middle) * radius * 1.1f;
			paint.setColor(Color.WHITE);
			String label = dataset.getCategory(i);
			canvas.drawText(label, lx < cx ? lx - paint.measureText(label) : lx, ly, paint);
			start += sweep;
		}
	}
}
