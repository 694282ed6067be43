/*
 * Contract for chart screens that supply a name and description from the given context.
 */
package net.ixtano.hibalance.cn.chart;

import android.content.Context;

public interface IChart {
	public static final String NAME = "name";
	public static final String DESC = "desc";
	public String getName(Context context);
	public String getDesc(Context context);
}
