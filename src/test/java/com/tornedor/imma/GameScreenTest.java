/*
 * Runs IMmaActivity under Robolectric on the phone GameTestBase sets up and checks the game
 * screen's jobs. These cover placing the web view, refusing small screens and old firmware, the
 * no-network dialog, page alerts, URL handling in the static IMmaWebViewClient, sounds, the
 * session key and user id, and the feed form activity. Most tests call start(), which returns once
 * the local server has seen the network check, then drive JavaScriptInterface, the client or
 * dialogs directly and idle the main looper before checking.
 */
package com.tornedor.imma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The game screen's own jobs, through IMmaActivity as it joins its parts. */
public class GameScreenTest extends GameTestBase {

	@Test
	public void startShowsTheGameInTheMainLayout() throws Exception {
		IMmaActivity activity = start();
		RelativeLayout main = activity.findViewById(R.id.mainlayout);
		WebView web = IMmaActivity.getWebview();
		assertSame(main, web.getParent());
		ImageView spinner = (ImageView) main.getChildAt(1);
		assertEquals(12, ((AnimationDrawable) spinner.getBackground()).getNumberOfFrames());
		assertEquals("sound_file_1", activity.getResources().getResourceEntryName(R.raw.sound_file_1));
		assertEquals("sound_file_2", activity.getResources().getResourceEntryName(R.raw.sound_file_2));
		// At 480 by 800 the user agent ends with the WVGA suffix; facebookAndForeignPages checks
		// it switching on Facebook pages.
		assertTrue(web.getSettings().getUserAgentString().endsWith(" Resolution/WVGA"));
		assertTrue(shadowOf(web).getJavascriptInterface("jsInterface") instanceof JavaScriptInterface);
		assertEquals("http://play.example/imma/logo.php?androidAppVersion=1.0.12", shadowOf(web).getLastLoadedUrl());
		await(() -> JavaScriptInterface.ppObj != null);
		// Requests are recorded as "METHOD URL BODY", so the trailing space means a GET of the
		// site root with an empty body.
		assertEquals("GET http://play.example/ ", requests.get(0));
		assertNull(dialog());
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void smallScreenOrOldFirmwareIsTurnedAway() throws Exception {
		IMmaActivity activity = start();
		assertNull(activity.findViewById(R.id.mainlayout)); // QVGA has no main layout
		assertEquals("This application is not suitable for your device resolution.", message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// Back to 480 by 800, so only the firmware can be refused; release 1.6 brings the firmware
		// message.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		ShadowBuild.setVersionRelease("1.6");
		ActivityController<IMmaActivity> old = Robolectric.buildActivity(IMmaActivity.class).setup();
		assertEquals("This application is not suitable for your device firmware version.", message(dialog()));
		old.pause().stop().destroy();
	}

	@Test
	public void noNetworkShowsTheMessageAndOkFinishes() throws Exception {
		server.stop(0); // nothing answers on the proxy's port
		// start() would wait for a request that never arrives, so the activity is built directly
		// and the test waits for the dialog. Storing it in controller lets tearDownPhone destroy
		// it.
		controller = Robolectric.buildActivity(IMmaActivity.class).setup();
		await(() -> dialog() != null);
		assertTrue(message(dialog()).startsWith("No network available."));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void pageAlerts() throws Exception {
		IMmaActivity activity = start();
		WebView web = IMmaActivity.getWebview();
		boolean[] confirmed = { false };
		// The JsResult callback sets the flag once the alert's button confirms it.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "Hello", new JsResult(result -> confirmed[0] = true));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);

		// This exact message turns the button into Install, which opens the market search for the
		// app's package and finishes the game.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "A new version of MMA Pro Fighter is available!", null);
		assertEquals("Install", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pname:com.tornedor.imma", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changeUserClearsTheSessionAndLoadsTheRedirect() throws Exception {
		IMmaActivity activity = start();
		WebView web = IMmaActivity.getWebview();
		// A cookie and a session key are set first so the changeUser command can be seen to clear
		// both. True means the client loaded the redirectUrl parameter itself.
		CookieManager.getInstance().setCookie("http://play.example/", "session=1");
		new JavaScriptInterface(activity).saveSessionKey("abc-42");
		assertTrue(IMmaActivity.iMmaWebViewClient.shouldOverrideUrlLoading(web,
				"http://play.example/imma/call?cmd=changeUser&redirectUrl=http://play.example/imma/login.php"));
		assertNull(CookieManager.getInstance().getCookie("http://play.example/"));
		assertEquals("", new JavaScriptInterface(activity).getSessionKey());
		assertEquals("http://play.example/imma/login.php", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void facebookAndForeignPages() throws Exception {
		IMmaActivity activity = start();
		WebView web = IMmaActivity.getWebview();
		IMmaWebViewClient client = IMmaActivity.iMmaWebViewClient;
		assertTrue(client.shouldOverrideUrlLoading(web, "fbconnect:cancel"));
		assertEquals("http://play.example/imma/facebookconnect.php?connected=false", shadowOf(web).getLastLoadedUrl());

		// A Facebook login page switches the user agent to a different suffix and shows the
		// spinner; a page back on the game site restores the plain suffix.
		client.onPageStarted(web, "https://login.facebook.com/login.php?m=1", null);
		assertTrue(web.getSettings().getUserAgentString().endsWith("Resolution/WVGA iPhone"));
		View spinner = ((RelativeLayout) activity.findViewById(R.id.mainlayout)).getChildAt(1);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		client.onPageStarted(web, "http://play.example/imma/facebookconnect.php?connected=true", null);
		assertTrue(web.getSettings().getUserAgentString().endsWith("Resolution/WVGA"));
		// Finishing a Facebook page hides the spinner and shows the Cancel button at child 2,
		// which loads the not-connected page and hides itself.
		client.onPageFinished(web, "http://touch.facebook.com/login.php");
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		Button cancel = (Button) ((RelativeLayout) activity.findViewById(R.id.mainlayout)).getChildAt(2);
		assertEquals("Cancel", cancel.getText().toString());
		assertTrue(cancel.isShown());
		cancel.performClick();
		assertEquals("http://play.example/imma/facebookconnect.php?connected=false", shadowOf(web).getLastLoadedUrl());
		assertFalse(cancel.isShown());

		// Facebook URLs are left to the web view with the client kept in place. A foreign host
		// also gets false, but afterwards the web view has no client.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://login.facebook.com/login.php?m=1"));
		assertFalse(client.shouldOverrideUrlLoading(web, IMmaWebViewClient.mmaFBURL));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.facebook.com/connect/prompt_feed.php"));
		assertSame(client, shadowOf(web).getWebViewClient());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://other.example/"));
		assertNull(shadowOf(web).getWebViewClient());
	}

	@Test
	public void facebookSignUpOpensTheBrowserAndLoadErrorsExit() throws Exception {
		IMmaActivity activity = start();
		WebView web = IMmaActivity.getWebview();
		// Turns System.exit into a SecurityException so the exit can be seen without ending the
		// test JVM. The empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The sign-up URL starts a browser intent and then exits, so the call must throw.
			assertThrows(SecurityException.class,
					() -> IMmaActivity.iMmaWebViewClient.shouldOverrideUrlLoading(web, "http://m.facebook.com/r.php"));
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://m.facebook.com/r.php", browser.getDataString());

			// A load error shows the no-network dialog and hides the web view. Its OK exits, which
			// surfaces as the exception from idle.
			IMmaActivity.iMmaWebViewClient.onReceivedError(web, -2, "net::ERR", "http://play.example/imma/");
			assertTrue(message(dialog()).startsWith("No network available."));
			assertEquals(View.INVISIBLE, web.getVisibility());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void soundsFollowTheApp() throws Exception {
		IMmaActivity activity = start();
		JavaScriptInterface page = new JavaScriptInterface(activity);
		// One player is kept in a static field: a new sound replaces and stops the previous one,
		// and playSoundEffect leaves the current player alone.
		page.playSoundOnce("1");
		MediaPlayer first = JavaScriptInterface.player;
		assertEquals(R.raw.sound_file_1, shadowOf(first).getSourceResId());
		page.playSoundInLoop("2");
		assertEquals(R.raw.sound_file_2, shadowOf(JavaScriptInterface.player).getSourceResId());
		assertTrue(JavaScriptInterface.player.isLooping());
		assertFalse(first.isPlaying());
		page.playSoundEffect("1");
		assertEquals(R.raw.sound_file_2, shadowOf(JavaScriptInterface.player).getSourceResId());

		// Pause stops the player, resume restarts it, and destroying the activity clears the
		// static player.
		controller.pause();
		assertFalse(JavaScriptInterface.player.isPlaying());
		shadowOf(JavaScriptInterface.player).setCurrentPosition(500);
		controller.resume();
		assertTrue(JavaScriptInterface.player.isPlaying());
		controller.pause().stop().destroy();
		// Nulled so tearDownPhone does not destroy the activity a second time.
		controller = null;
		assertNull(JavaScriptInterface.player);
	}

	@Test
	public void sessionKeyOutlivesTheScreen() throws Exception {
		JavaScriptInterface page = new JavaScriptInterface(start());
		// The old-style key's part after the dash becomes uid, so secret-4711 gives 4711.
		page.saveSessionKeyOld("secret-4711");
		assertEquals("4711", page.uid);
		controller.pause().stop().destroy();
		// A fresh activity reads the same key back, so it is stored beyond the destroyed one.
		assertEquals("secret-4711", new JavaScriptInterface(start()).getSessionKey());

		CookieManager.getInstance().setCookie("http://play.example/", "session=1");
		page.clearCache();
		assertNull(CookieManager.getInstance().getCookie("http://play.example/"));
	}

	@Test
	public void userIdStartsATrackedSession() throws Exception {
		JavaScriptInterface page = new JavaScriptInterface(start());
		page.saveSessionKey("nodash");
		page.saveUserID("1234");
		page.saveSessionKey("abc-1234");
		page.saveUserID("1234");
		// Request 0 is the network check from start(), so the session POST is awaited as request
		// 1.
		await(() -> requests.size() == 2);
		String post = requests.get(1);
		assertTrue(post.startsWith("POST http://tracking.example/account/track_start_mobile_session {"));
		JSONObject json = new JSONObject(post.substring(post.indexOf('{')));
		// Recomputes the hash as MD5 over a label, the user id, the device id from GameTestBase,
		// the start_at sent in the body and a key, written as 32 zero-padded lower-case hex
		// digits.
		String hashed = "MMA_Android" + 1234 + "356938035643809" + json.getLong("start_at") + "YOUR_GAME_SECRET_KEY";
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(hashed.getBytes("UTF-8"))));
		assertEquals(md5, json.getString("hash"));
		assertEquals(1234, json.getLong("fb_id"));
	}

	@Test
	public void facebookPagesAndFeedForm() throws Exception {
		IMmaActivity activity = start();
		JavaScriptInterface page = new JavaScriptInterface(activity);
		page.launchFeedForm("http://www.facebook.com/connect/prompt_feed.php?x=1");
		// A second feed form while the first is open starts nothing.
		page.launchFeedForm("http://www.facebook.com/connect/prompt_feed.php?x=2");
		Intent feed = shadowOf(activity).getNextStartedActivity();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Robolectric does not launch started activities, so the captured intent is started by
		// hand.
		FBFeedActivity form = Robolectric.buildActivity(FBFeedActivity.class, feed).setup().get();
		WebView web = (WebView) ((android.view.ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.facebook.com/connect/prompt_feed.php?x=1", shadowOf(web).getLastLoadedUrl());
		// Back is consumed without finishing; the success URL finishes the form and clears the
		// static flag.
		assertTrue(form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(form.isFinishing());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect:success");
		assertTrue(form.isFinishing());
		assertFalse(FBFeedActivity.isFBFeedLaunched);

		page.launchFBMMAInDevice();
		assertEquals(IMmaWebViewClient.mmaFBURL, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}
}
