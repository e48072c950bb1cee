package com.paypal.android.c;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout: a right-aligned row of tab buttons, then one content panel per tab, of which
 * only the selected panel is visible.
 */
public class k_2 extends LinearLayout
{

	private Context context;
	private a_2[] tabButtons;
	private Drawable[] tabDrawables;
	private LinearLayout[] tabContents;
	private int selectedTab;

	public k_2(int noOfTabs, Context aContext, Drawable background)
	{
		super(aContext);

		context = aContext;

		init(noOfTabs, background);
	}

	private void selectTab(int aIndex)
	{
		// The length of tabDrawables equals the tab count, so valid indexes are 0 to count-1.
		if(aIndex >= tabDrawables.length || aIndex < 0)
		{
			throw new IllegalArgumentException("Index " + aIndex + " is not within the range 0-" + (tabDrawables.length - 1));
		}

		// Selecting the tab that is already selected changes nothing.
		if(tabButtons[aIndex].a() != 1)
		{
			for(int i = 0; i < tabButtons.length; i++)
			{
				// 1 marks the selected tab button, 0 an unselected one
				int state = (i == aIndex) ? 1 : 0;
				tabButtons[i].a(state);

				if(state != 1)
				{
					tabContents[i].setVisibility(View.GONE);
				}
			}

			tabContents[aIndex].setVisibility(View.VISIBLE);

			selectedTab = aIndex;
		}
	}

	private void init(int noOfTabs, Drawable background)
	{
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setBackgroundDrawable(background);

		if(noOfTabs <= 0)
		{
			throw new IllegalArgumentException("Number of tabs must be greater than or equal to 1.");
		}

		tabDrawables = new Drawable[noOfTabs];
		tabButtons = new a_2[noOfTabs];

		LinearLayout tabBar = new LinearLayout(context);
		tabBar.setOrientation(LinearLayout.HORIZONTAL);
		tabBar.setGravity(Gravity.RIGHT);
		tabBar.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tabBar.setLayoutParams(params);
		tabBar.setPadding(5, 0, 5, 0);

		// Buttons exist only for two or more tabs; with a single tab every entry of tabButtons stays
		// null, so selectTab(int) and the button drawable setters need at least two tabs.
		if(noOfTabs > 1)
		{
			for(int i = 0; i < noOfTabs; i++)
			{
				a_2 tabButton = new a_2(this, i, context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tabButton.setLayoutParams(layoutParams);
				tabButton.setPadding(5, 5, 5, 5);
				tabBar.addView(tabButton);
				tabButtons[i] = tabButton;
			}
		}

		addView(tabBar);

		tabContents = new LinearLayout[noOfTabs];

		for(int i = 0; i < noOfTabs; i++)
		{
			LinearLayout tabContent = new LinearLayout(context);
			LinearLayout.LayoutParams tabContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tabContent.setLayoutParams(tabContentParams);
			tabContent.setPadding(5, 0, 5, 0);
			// Every panel starts hidden; exactly one is made visible below.
			tabContent.setVisibility(View.GONE);
			tabContents[i] = tabContent;

			addView(tabContents[i]);
		}

		// A single tab has no button to select, so its panel is shown directly.
		if(noOfTabs > 1)
		{
			selectTab(0);
		}
		else
		{
			tabContents[0].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets Tab Panel Content View
	 */
	public final void a(int aTab, View aView)
	{
		if(tabContents == null)
		{
			throw new IllegalStateException("You must specify the number of tabs first.");
		}

		// Replaces whatever the panel held; an aTab outside 0 to count-1 throws.
		tabContents[aTab].removeAllViews();
		tabContents[aTab].addView(aView);
	}

	/**
	 * Sets the selected drawable for a tab button
	 */
	public final void a(Drawable aDrawable, int aIndex)
	{
		tabButtons[aIndex].a(1, aDrawable);
	}

	/**
	 * Sets the unselected drawable for a tab button
	 */
	public final void b(Drawable aDrawable, int aIndex)
	{
		tabButtons[aIndex].a(0, aDrawable);
	}

	/**
	 * Gets the index of the currently selected tab.
	 */
	public final int h()
	{
		return selectedTab;
	}

	/**
	 * Gets the index of the currently selected tab.
	 */
	public final int i()
	{
		return selectedTab;
	}

	/**
	 * A button that selects its own tab in the tab view when pressed
	 */
	final class a_2 extends com.paypal.android.c.a_2 implements View.OnClickListener
	{
		private k_2 tabLayout = null;
		private int index = -1;

		/**
		 * <p/>
		 * Constructor
		 * <p/>
		 * Creates a new Tab Button
		 *
		 * @param aIndex   the index of the button
		 * @param aContext the context for the button
		 */
		public a_2(k_2 aTabLayout, int aIndex, Context aContext)
		{
			super(aContext);
			index = aIndex;
			tabLayout = aTabLayout;
			setOnClickListener(this);
			setPadding(5, 0, 5, 0);
			setFocusable(false);
		}

		/**
		 * Sets the button selected state
		 *
		 * @param aState the new state of the button
		 */
		@Override
		public final void a(int aState)
		{
			super.a(aState);
		}

		@Override
		protected final void drawableStateChanged()
		{
		}

		/**
		 * Handler for button click
		 *
		 * @param aView the clicked view
		 */
		@Override
		public final void onClick(View aView)
		{
			// Only an unselected button (state 0) switches tabs; clicks on the current tab do
			// nothing.
			if(aView == this && a() == 0)
			{
				tabLayout.selectTab(index);
			}
		}
	}
}
