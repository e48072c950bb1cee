package com.paypal.android.c;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Tab button with a state, 0 unselected or 1 selected, whose background is the drawable given for
 * that state, or a plain colour (light grey unselected, blue selected) when none was given.
 */
public class a_2 extends View
{

	private final Drawable[] stateDrawables = new Drawable[2];
	private int state;

	public a_2(Context aContext)
	{
		super(aContext);

		// The placeholder colours have no size of their own, so keep the button visible and pressable.
		float density = aContext.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (48 * density));
		setMinimumHeight((int) (24 * density));
		setBackgroundDrawable(drawableFor(0));
	}

	/**
	 * Gets the state: 0 unselected, 1 selected
	 */
	public int a()
	{
		return state;
	}

	/**
	 * Sets the state and shows its drawable
	 */
	public void a(int aState)
	{
		setBackgroundDrawable(drawableFor(aState));
		state = aState;
	}

	/**
	 * Sets the drawable of a state, shown at once if it is the current state
	 */
	public void a(int aState, Drawable aDrawable)
	{
		stateDrawables[aState] = aDrawable;

		if(aState == state)
		{
			setBackgroundDrawable(drawableFor(aState));
		}
	}

	private Drawable drawableFor(int aState)
	{
		if(stateDrawables[aState] != null)
		{
			return stateDrawables[aState];
		}

		return new ColorDrawable(aState == 1 ? 0xFF0070BA : 0xFFDDDDDD);
	}
}
