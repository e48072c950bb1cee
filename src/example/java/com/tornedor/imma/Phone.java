/*
 * Drives an Android app inside a Robolectric test the way a phone would. It launches the app's
 * start screen, then reads one event per line from standard input and applies it to the top
 * screen. After each event it lets the main looper and the app's threads settle, then prints what
 * the screen shows. Screens sit on a stack kept in step with a stack of request codes: start
 * pushes onto both, and screensMoved pops finished screens and hands each one's result to the
 * screen below.
 */
package com.tornedor.imma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's host here: runs it in Robolectric as a 480x800 phone and plays the game's page and
 * the person from lines typed on standard input, one event each (see README). It does the
 * host's part only: screens, their results, dialogs, keys and the web engine's events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class Phone {

	// The names under which the game's page and the Boku panel page find their JavaScript objects
	private static final String[] PAGE_OBJECTS = { "jsInterface", "BokuPanel" };

	/**
	 * The top of the stack receives events; requestCodes holds one entry per screen in the same
	 * order, with -1 where no result is to be delivered.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();
	/**
	 * Snapshot of the threads alive before the app starts; appThreadsBusy counts any thread
	 * outside it as the app's.
	 */
	private final Set<Thread> hostThreads = new HashSet<>();
	private Application app;

	/** Args: the stand-in server's port, when it runs (the app's host names then reach it as a proxy). */
	public static void main(String[] args) {
		if (args.length > 0) {
			// These are set before the test runs, so the app's plain HTTP connections go through
			// the given local port.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", args[0]);
		}
		org.junit.runner.Result result = JUnitCore.runClasses(Phone.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Every permission the manifest requests is granted up front, as if the user had allowed
		// them all.
		shadowOf(app).grantPermissions(permissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Every media source reports a 1700 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1700, 0));
		hostThreads.addAll(Thread.getAllStackTraces().keySet());

		// The app may end the process itself (System.exit): show what it opened before that
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!screens.isEmpty()) {
				opened();
				System.out.println("== the app has exited");
			}
		}));
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// The loop ends at end of input, on quit, or once every screen has closed.
		while (!screens.isEmpty() && (line = in.readLine()) != null) {
			if (line.isBlank())
				continue;
			System.out.println("> " + line);
			// Only the first space splits, so the argument keeps its spaces; for example, "alert
			// Are you sure" gives name alert and argument "Are you sure".
			String[] words = line.trim().split(" ", 2);
			try {
				if (!event(words[0], words.length > 1 ? words[1] : "")) {
					break;
				}
			} catch (Exception e) {
				// A failing event is printed and the session goes on; the screen is still settled
				// and shown.
				System.out.println("  ! " + e);
			}
			settle();
			show();
		}
		while (!screens.isEmpty()) {
			screens.pop().pause().stop().destroy();
		}
		System.out.println("phone off");
	}

	private boolean event(String name, String arg) throws Exception {
		ActivityController<? extends Activity> screen = screens.peek();
		Activity activity = screen.get();
		WebView page = find(activity.getWindow().getDecorView(), WebView.class, null);
		// The web events need a WebView that is shown on this screen; the other events work
		// without one.
		if (page == null && Arrays.asList("js", "open", "post", "fail", "alert").contains(name))
			throw new IllegalStateException("no web page on this screen");
		switch (name) {
		case "js":
			// The words after the method name become its arguments, split at single spaces; for
			// example, "js play 10 20" looks for a two-argument play and passes "10" and "20".
			callPage(page, arg.isEmpty() ? new String[0] : arg.split(" "));
			break;
		case "open":
		case "post": { // a form's POST load does not pass through shouldOverrideUrlLoading
			WebViewClient client = shadowOf(page).getWebViewClient();
			// When shouldOverrideUrlLoading returns true, the app has taken the URL itself and
			// nothing is loaded; post skips that check and always loads.
			if (client == null || name.equals("post") || !client.shouldOverrideUrlLoading(page, arg)) {
				page.loadUrl(arg);
				// The client is read again after loadUrl so the callbacks reach whichever client
				// is set at that point; the start and finish callbacks are fired by hand, in the
				// order a real load gives.
				client = shadowOf(page).getWebViewClient();
				if (client != null) {
					client.onPageStarted(page, arg, null);
					client.onPageFinished(page, arg);
				}
			}
			break;
		}
		case "fail": {
			WebViewClient client = shadowOf(page).getWebViewClient();
			// Reports the URL as failing on host lookup, as an unresolvable name would.
			if (client != null)
				client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", arg);
			break;
		}
		case "alert":
			// Calls the page's chrome client as if the page had run alert, so a WebChromeClient
			// must be set; the JsResult prints a line when the app confirms or cancels it.
			shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), arg,
					new JsResult(result -> System.out.println("  page: alert closed")));
			break;
		case "press": {
			// When a dialog belonging to this screen is showing, the dialog takes the press
			// instead of the screen; find matches the button text ignoring case.
			Dialog dialog = showingDialog(activity);
			View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
			Button button = find(root, Button.class, arg);
			if (button == null)
				throw new IllegalArgumentException("no button " + arg);
			button.performClick();
			break;
		}
		case "back": {
			Dialog dialog = showingDialog(activity);
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (dialog != null)
					dialog.dispatchKeyEvent(key);
				else
					activity.dispatchKeyEvent(key);
			}
			break;
		}
		case "rotate": {
			// Flips the orientation qualifier, then passes the new configuration to the screen,
			// which goes through a configuration change.
			boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
			screen.configurationChange(new Configuration(app.getResources().getConfiguration()));
			break;
		}
		case "pause":
			screen.pause();
			break;
		case "resume":
			screen.resume();
			break;
		case "quit":
			return false;
		default:
			System.out.println("  events: js NAME ARG..., open URL, post URL, fail URL, alert TEXT, press TEXT, back, rotate, pause, resume, quit");
		}
		return true;
	}

	/** The page calls a method of the JavaScript object registered on its web view. */
	private void callPage(WebView page, String[] words) throws Exception {
		// Objects are tried in PAGE_OBJECTS order, and the first public method with a matching
		// name and argument count wins; every argument is passed as a String, so that method's
		// parameters must accept one.
		for (String objectName : PAGE_OBJECTS) {
			Object object = shadowOf(page).getJavascriptInterface(objectName);
			if (object == null)
				continue;
			for (Method method : object.getClass().getMethods()) {
				if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
					Object value = method.invoke(object, (Object[]) Arrays.copyOfRange(words, 1, words.length));
					if (method.getReturnType() != void.class)
						System.out.println("  page got: " + value);
					return;
				}
			}
		}
		throw new IllegalArgumentException("the page has no " + words[0] + " with " + (words.length - 1) + " argument(s)");
	}

	/**
	 * Pauses the current top, builds the intent's activity through create, start and resume, and
	 * pushes it with its request code; the intent must resolve to an activity class that can be
	 * loaded.
	 */
	private void start(Intent intent, int requestCode) {
		if (!screens.isEmpty())
			screens.peek().pause();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			screens.push(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		requestCodes.push(requestCode);
	}

	/** Runs the main looper until it and the app's own threads are quiet, starting and closing screens. */
	private void settle() throws InterruptedException {
		// This allows up to 30 s of real time and needs three quiet rounds in a row, meaning no
		// screen change and no busy app thread. For example, busy, quiet, quiet, quiet ends after
		// the fourth round, and each round advances the looper's clock by one second.
		long deadline = System.currentTimeMillis() + 30_000;
		for (int quiet = 0; quiet < 3 && !screens.isEmpty() && System.currentTimeMillis() < deadline;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (screensMoved() || appThreadsBusy()) {
				quiet = 0;
				// The short real sleep lets the app's own threads run before the next round.
				Thread.sleep(20);
			} else {
				quiet++;
			}
		}
	}

	/**
	 * Only threads in the RUNNABLE state count as busy; an app thread that waits, sleeps or blocks
	 * counts as quiet.
	 */
	private boolean appThreadsBusy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!hostThreads.contains(thread) && thread.getState() == Thread.State.RUNNABLE)
				return true;
		}
		return false;
	}

	private boolean screensMoved() {
		// Newly requested screens are started first; then finishing screens are closed from the
		// top, as many in a row as are finishing.
		boolean moved = opened();
		while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
			moved = true;
			ActivityController<? extends Activity> closed = screens.pop();
			int requestCode = requestCodes.pop();
			Activity activity = closed.get();
			closed.pause().stop().destroy();
			System.out.println("  screen " + activity.getLocalClassName() + " closed");
			if (!screens.isEmpty()) {
				// Activity.startActivity uses request code -1, so only screens started for a
				// result hand back their result code and intent; the screen below is resumed
				// either way.
				if (requestCode >= 0)
					shadowOf(screens.peek().get()).callOnActivityResult(requestCode,
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				screens.peek().resume();
			}
		}
		return moved;
	}

	/** The dialog that shows over the screen of the activity. */
	/** Starts each screen of the app's that it opened, and prints the other intents. */
	private boolean opened() {
		boolean moved = false;
		IntentForResult started;
		// Intents outside the app are only printed. Once a screen is pushed, the loop reads the
		// new top's queue, so intents still queued on the screen below wait until it is back on
		// top.
		while (!screens.isEmpty() && (started = shadowOf(screens.peek().get()).getNextStartedActivityForResult()) != null) {
			moved = true;
			if (app.getPackageManager().resolveActivity(started.intent, 0) != null) {
				System.out.println("  app opens its screen " + started.intent.getComponent().getShortClassName());
				start(started.intent, started.requestCode);
			} else {
				System.out.println("  app opens " + started.intent + (started.intent.getData() != null ? " " + started.intent.getData() : ""));
			}
		}
		return moved;
	}

	private static Dialog showingDialog(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		Context context = dialog.getContext();
		// A dialog's context may be a wrapper, such as a themed one, around its activity;
		// unwrapping reaches that activity, so a dialog belonging to another screen is not
		// returned.
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context == activity ? dialog : null;
	}

	private void show() {
		if (screens.isEmpty()) {
			System.out.println("== the app has closed");
			return;
		}
		Activity activity = screens.peek().get();
		System.out.println("== screen " + activity.getLocalClassName());
		WebView page = find(activity.getWindow().getDecorView(), WebView.class, null);
		if (page != null) {
			System.out.println("  web view loaded: " + shadowOf(page).getLastLoadedUrl());
			System.out.println("  user agent: " + page.getSettings().getUserAgentString());
		}
		System.out.println("  shows:" + describe(activity.getWindow().getDecorView(), new StringBuilder()));
		Dialog dialog = showingDialog(activity);
		if (dialog != null)
			System.out.println("  dialog:" + describe(dialog.getWindow().getDecorView(), new StringBuilder()));
		// JavaScriptInterface.player is static, so its state is printed whenever it is set,
		// whichever screen is on top.
		if (JavaScriptInterface.player != null)
			System.out.println("  sound: " + (JavaScriptInterface.player.isPlaying() ? "playing" : "not playing")
					+ (JavaScriptInterface.player.isLooping() ? ", looping" : ""));
	}

	/**
	 * Walks the shown views depth-first and appends one token per recognised view; hidden views
	 * and their children are skipped, and a WebView's children are not entered.
	 */
	private static StringBuilder describe(View view, StringBuilder out) {
		if (!view.isShown())
			return out;
		// Button is tested before TextView because a Button is a TextView; an empty TextView adds
		// nothing.
		if (view instanceof WebView)
			out.append(" (web page)");
		else if (view instanceof Button)
			out.append(" [").append(((Button) view).getText()).append(']');
		else if (view instanceof TextView && ((TextView) view).length() > 0)
			out.append(" \"").append(((TextView) view).getText()).append('"');
		else if (view instanceof ProgressBar)
			out.append(" (busy)");
		else if (view instanceof ImageView)
			out.append(" (image)");
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	/** The first shown view of the type, with the text when one is given. */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (!view.isShown())
			return null;
		// The text is read through TextView, so a text may only be given with a TextView type; a
		// null text matches any view of the type, and the first match in depth-first order is
		// returned.
		if (type.isInstance(view) && (text == null || text.equalsIgnoreCase(((TextView) view).getText().toString())))
			return type.cast(view);
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
