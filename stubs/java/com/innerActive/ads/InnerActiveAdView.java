// Plain stand-in for the InnerActive ad SDK's view (no ad service can be had here):
// it serves no ads and shows a placeholder that reads "Ad".
package com.innerActive.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class InnerActiveAdView extends TextView {

	public InnerActiveAdView(Context context) {
		super(context);
		setText("Ad");
		setBackgroundColor(Color.rgb(120, 200, 255));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setMinimumWidth(300);
		setMinimumHeight(50);
	}

	// The stand-in has no ads to refresh.
	public void setRefreshInterval(int seconds) {
	}
}
