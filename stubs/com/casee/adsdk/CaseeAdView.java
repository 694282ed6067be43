/*
 * Stand-in for the ad service's banner view. No ad network is reached: it is a plain banner that
 * shows the given colours and a fixed word, so the layout keeps the place the real ad takes.
 */
package com.casee.adsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class CaseeAdView extends TextView {

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle, String adCode,
			boolean testMode, int refreshInterval, int backgroundColor, int fontColor) {
		super(context, attrs, defStyle);
		setBackgroundColor(backgroundColor);
		setTextColor(fontColor);
		setGravity(Gravity.CENTER);
		setText("AD");
	}
}
