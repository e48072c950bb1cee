// Plain stand-in for Google's AdSense for Mobile SDK view (no ad service can be had here):
// it serves no ads and shows a placeholder that reads "Ad".
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	public GoogleAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(255, 230, 120));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setMinimumHeight(50);
	}

	public void showAds(AdSenseSpec spec) {
		setText("Ad");
	}
}
