/*
 * Runs one Robolectric test that puts a two-panel k_2 in a bare activity and prints which panel is
 * shown before and after clicking the second child of its first child. It then starts an
 * AlphaAnimation on an i_2 through an l_2 thread and prints whether the animation began. main runs
 * the test as a plain program and exits 0 on success, 1 on failure.
 */
package com.paypal.android.c;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a two-tab k_2 switched by pressing its second button, then an l_2 animating an i_2.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsExample
{

	public static void main(String[] args)
	{
		// JUnitCore honours the class's RobolectricTestRunner annotation, so main needs no outside
		// test runner.
		Result result = JUnitCore.runClasses(TabsExample.class);
		result.getFailures().forEach(f -> System.out.println("FAILED: " + f + "\n" + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		k_2 tabs = new k_2(2, activity, new ColorDrawable(Color.WHITE));
		for(int i = 0; i < 2; i++)
		{
			TextView text = new TextView(activity);
			text.setText("Panel " + i);
			tabs.a(i, text);
			tabs.a(new ColorDrawable(Color.BLUE), i);
			tabs.b(new ColorDrawable(Color.LTGRAY), i);
		}
		activity.setContentView(tabs);
		System.out.println("Showing: " + shown(tabs));

		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		System.out.println("After pressing the second tab: " + shown(tabs));

		i_2 view = new i_2(activity);
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		l_2 thread = new l_2(view, animation);
		thread.start();
		thread.join();
		// If the thread called startAnimation, i_2 posted that call to the main looper, and idling
		// the looper runs it before the check below.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Animation started on the view: " + (view.getAnimation() == animation && animation.hasStarted()));
	}

	private static String shown(k_2 tabs)
	{
		// Index 0 is skipped because the test treats that child as the row it clicks; each later
		// child is read as a group whose first child is a TextView.
		for(int i = 1; i < tabs.getChildCount(); i++)
		{
			if(tabs.getChildAt(i).isShown())
			{
				return ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(0)).getText().toString();
			}
		}
		return "none";
	}
}
