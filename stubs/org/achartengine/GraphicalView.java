/*
 * Part of a small replacement for the AChartEngine charting library, which no package registry
 * here serves. It holds only the members that the chart screens call, and draws their data.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {

	private final AbstractChart chart;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		this.chart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, getWidth(), getHeight(), paint);
	}
}
