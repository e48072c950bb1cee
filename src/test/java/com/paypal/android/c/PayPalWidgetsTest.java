/*
 * Checks k_2, a_2, i_2 and l_2 under Robolectric through what can be seen from outside. Child 0 of
 * k_2 is read as the group of a_2 buttons and children 1 onward as panels, and assertSelected ties
 * h(), each button's a() and each panel's visibility to one selected index. The last test runs l_2
 * as a thread and checks that its animation reached the i_2 view.
 */
package com.paypal.android.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayPalWidgetsTest
{

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static a_2 button(k_2 tabs, int i)
	{
		return (a_2) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
	}

	/** Asserts the selected tab, its button states and that only its panel is visible. */
	private static void assertSelected(k_2 tabs, int selected)
	{
		assertEquals(selected, tabs.h());
		// Bound to two, the count every caller of this helper builds with. The selected button's
		// a() is 1 and the others 0, and only panel 1 + i of the selected index is visible.
		for(int i = 0; i < 2; i++)
		{
			assertEquals(i == selected ? 1 : 0, button(tabs, i).a());
			assertEquals(i == selected ? View.VISIBLE : View.GONE, tabs.getChildAt(1 + i).getVisibility());
		}
	}

	private static int colour(View v)
	{
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void pressingAnUnselectedTabSwitchesPanelsAndPressingTheSelectedOneChangesNothing()
	{
		k_2 tabs = new k_2(2, ctx, null);
		assertSelected(tabs, 0);
		// Without drawables the two states show different placeholder colours, at a visible size.
		assertNotEquals(colour(button(tabs, 0)), colour(button(tabs, 1)));
		int selectedColour = colour(button(tabs, 0));
		button(tabs, 1).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertTrue(button(tabs, 1).getMeasuredWidth() > 0 && button(tabs, 1).getMeasuredHeight() > 0);

		assertTrue(button(tabs, 1).performClick());
		assertSelected(tabs, 1);
		// The newly selected button takes the colour button 0 showed while selected.
		assertEquals(selectedColour, colour(button(tabs, 1)));

		// The colour values only make the four drawables distinct. The checks expect button i to
		// show on[i] while selected and off[i] otherwise, applied at once to the current state.
		Drawable[] on = { new ColorDrawable(1), new ColorDrawable(2) };
		Drawable[] off = { new ColorDrawable(3), new ColorDrawable(4) };
		for(int i = 0; i < 2; i++)
		{
			tabs.a(on[i], i);
			tabs.b(off[i], i);
		}
		assertSame(off[0], button(tabs, 0).getBackground());
		assertSame(on[1], button(tabs, 1).getBackground());

		// Pressing the button that is already selected keeps index 1 and its drawable.
		button(tabs, 1).performClick();
		assertSelected(tabs, 1);
		assertSame(on[1], button(tabs, 1).getBackground());

		button(tabs, 0).performClick();
		assertSelected(tabs, 0);
		assertSame(on[0], button(tabs, 0).getBackground());
		assertSame(off[1], button(tabs, 1).getBackground());
	}

	@Test
	public void rejectsNoTabsAndOutOfRangePanelsAndShowsASingleTabWithoutButtons()
	{
		assertThrows(IllegalArgumentException.class, () -> new k_2(0, ctx, null));
		assertThrows(IllegalArgumentException.class, () -> new k_2(-1, ctx, null));

		k_2 tabs = new k_2(2, ctx, null);
		// Indexes 2 and -1 for a k_2 built with 2 throw ArrayIndexOutOfBoundsException.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> tabs.a(2, new TextView(ctx)));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> tabs.a(-1, new TextView(ctx)));

		// Built with 1, the button group is empty and the one panel is visible. A second a(0, ...)
		// replaces the first content, leaving one child.
		k_2 single = new k_2(1, ctx, null);
		assertEquals(0, ((ViewGroup) single.getChildAt(0)).getChildCount());
		assertEquals(View.VISIBLE, single.getChildAt(1).getVisibility());
		TextView content = new TextView(ctx);
		single.a(0, new TextView(ctx));
		single.a(0, content);
		ViewGroup panel = (ViewGroup) single.getChildAt(1);
		assertEquals(1, panel.getChildCount());
		assertSame(content, panel.getChildAt(0));
	}

	@Test
	public void threadStartsItsAnimationOnTheView() throws InterruptedException
	{
		i_2 view = new i_2(ctx);
		Animation animation = new AlphaAnimation(0f, 1f);
		// Robolectric runs the whole animation on idle(); fillAfter keeps it on the view afterwards.
		animation.setDuration(1000);
		animation.setFillAfter(true);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		l_2 thread = new l_2(view, animation);
		// A failure on the l_2 thread would not fail the test by itself, so the handler keeps it
		// for the assertNull below.
		thread.setUncaughtExceptionHandler((t, e) -> failure.set(e));

		thread.start();
		thread.join();

		// join waits for the thread to end; whatever it posted to the main looper runs on this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(failure.get());
		assertSame(animation, view.getAnimation());
		assertTrue(animation.hasStarted());
	}
}
