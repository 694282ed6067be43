/*
 * Part of a small replacement for the AChartEngine charting library, which no package registry
 * here serves. It holds only the members that the chart screens call, and draws their data.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {

	public abstract void draw(Canvas canvas, int width, int height, Paint paint);
}
