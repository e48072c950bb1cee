package com.paypal.android.c;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

/**
 * Plain view that an l_2 starts an animation on; as a view may only be touched on the main
 * thread, an animation started from another thread is handed to the main thread.
 */
public class i_2 extends View
{

	public i_2(Context aContext)
	{
		super(aContext);
	}

	@Override
	public void startAnimation(final Animation aAnimation)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			super.startAnimation(aAnimation);
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(() -> super.startAnimation(aAnimation));
		}
	}
}
