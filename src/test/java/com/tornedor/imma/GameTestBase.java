/*
 * Sets up the phone for each test: granted permissions, a fixed device id, media info for any
 * sound, and a local HttpServer. App requests reach the server through the http proxy properties,
 * are recorded as "METHOD URL BODY" and are answered with 200. After each test the activity in
 * controller is destroyed, the server stopped and the properties cleared.
 */
package com.tornedor.imma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone around the app: a 480x800 screen, a device id, sounds, and a local server as the proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public abstract class GameTestBase {

	/** What reached the server: "METHOD URL BODY". */
	protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	protected HttpServer server;
	protected ActivityController<IMmaActivity> controller;

	@Before
	public void setUpPhone() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Every source reports a 1000 ms duration and no preparation delay, so players can prepare
		// and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Port 0 lets the system choose a free port, which is read back for the proxy property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes()));
			// -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The static flag outlives activities, so it is reset before every test.
		FBFeedActivity.isFBFeedLaunched = false;
	}

	@After
	public void tearDownPhone() {
		// Null when no activity was built, or when a test destroyed its own and cleared the field.
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	protected IMmaActivity start() throws InterruptedException {
		controller = Robolectric.buildActivity(IMmaActivity.class).setup();
		await(() -> !requests.isEmpty()); // the network check has been answered
		return controller.get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, idling the looper each round so posted
		// results land. The final assert fails the test if time ran out.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, so only a showing one counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
