/*
 * Part of a small replacement for the AChartEngine charting library, which no package registry
 * here serves. It holds only the members that the chart screens call, and draws their data.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public double getMinX() {
		double min = Double.MAX_VALUE;
		for (double[] point : points)
			min = Math.min(min, point[0]);
		return min;
	}

	public double getMaxX() {
		double max = -Double.MAX_VALUE;
		for (double[] point : points)
			max = Math.max(max, point[0]);
		return max;
	}

	public double getMaxY() {
		double max = -Double.MAX_VALUE;
		for (double[] point : points)
			max = Math.max(max, point[1]);
		return max;
	}
}
