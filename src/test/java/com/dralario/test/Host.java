/*
 * Shared by every test: startServer resets the app's statics, names the default networks, starts
 * ApiServer on a free port and points the auth and provision URL preferences at it, and stopServer
 * tears all of that down. The app works on its own threads while Robolectric's main looper stays
 * paused, so idleUntil alternates idling the looper, delivering started services and short sleeps
 * until a condition holds. Activities and services the app starts are only recorded, so
 * launchStarted and awaitActivity build the activities and deliverServices creates and binds the
 * SIP service once. The static server and sipService fields carry state between calls, and
 * startServer must run before provision.
 */
package com.dralario.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import com.csipsimple.service.SipService;
import com.dralario.brand.BrandMain;
import com.dralario.brand.Login;
import com.dralario.brand.Splash;
import com.dralario.util.APIBean;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import operator.ApiServer;
import org.robolectric.Robolectric;
import org.quatatec.ui.R;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for tests and the start: runs the API stand-in, points the app's
 * URL preferences at it, idles the main looper while the app's threads work, and delivers the
 * activities and services the app starts.
 */
public final class Host {
	public static ApiServer server;
	public static ServiceController<SipService> sipService;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the API stand-in on a free port and stores the two URL preferences Splash reads. */
	public static ApiServer startServer() throws Exception {
		// Clears the cached APIBean and the Splash provisioning flag so that each start-up begins
		// from scratch.
		resetStatic(APIBean.class, "instance", null);
		resetStatic(Splash.class, "bProvisioningActive", false);
		nameNetworks();
		// Port 0 lets the system choose a free port, which getPort then reports.
		server = ApiServer.start(0);
		String base = "http://127.0.0.1:" + server.getPort();
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("auth_key_url", base + "/auth")
				.putString("provision_key_url", base + "/provision").commit();
		return server;
	}

	/** Names Robolectric's default networks (connected mobile, wifi) as a device does. */
	public static void nameNetworks() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// mTypeName has no setter, so it is written by reflection, giving WIFI to the wifi
			// network and MOBILE to every other.
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}

	public static void stopServer() {
		if (sipService != null) {
			// Lets the SIP service's queued registrations answer in this test, not the next one.
			ExecutorService worker = ReflectionHelpers.getField(sipService.get(), "worker");
			try {
				if (!worker.isShutdown()) {
					// A future for an empty task completes only after every earlier queued task
					// has run, so waiting up to 20 seconds drains the worker; the looper is then
					// idled to deliver their results.
					worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
				// A timeout or failure while draining fails the test.
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (server != null) {
			server.stop();
			server = null;
		}
		// Cleared so that the next test's deliverServices builds a fresh service.
		sipService = null;
	}

	public static void resetStatic(Class<?> cls, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on cls itself; setAccessible allows private
		// ones and the null target writes a static.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Idles the main looper until the condition holds; fails after the time limit. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		// A limit of 20 seconds per wait.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// Appending the server's request log shows how far the app got.
				throw new AssertionError("timed out waiting for " + what
						+ (server == null ? "" : "; requests: " + server.requests));
			}
			// Services started during idling are delivered before sleeping so that the app can
			// bind to them.
			deliverServices();
			try {
				// A 20 ms sleep gives the app's threads and the server time to work between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Delivers the next activity the app started, if it is of the given class, or returns null. */
	public static <T extends Activity> T launchStarted(Class<T> cls) {
		// Peeking leaves an intent for some other class in the queue so that a later wait can
		// still claim it.
		Intent intent = shadowOf(app()).peekNextStartedActivity();
		if (intent == null || intent.getComponent() == null
				|| !intent.getComponent().getClassName().equals(cls.getName())) {
			return null;
		}
		// Consumes the intent only once it matches.
		shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start an activity of the given class and delivers it. */
	public static <T extends Activity> T awaitActivity(Class<T> cls) {
		// launchStarted consumes the intent, so the lambda keeps the built activity in a
		// one-element holder instead of launching it again.
		Object[] holder = new Object[1];
		idleUntil(cls.getSimpleName(), () -> (holder[0] = launchStarted(cls)) != null);
		return cls.cast(holder[0]);
	}

	/** Launches Splash as the manifest does and returns the Login screen it opens. */
	public static Login provision() {
		Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Robolectric.buildActivity(Splash.class, main).setup();
		return awaitActivity(Login.class);
	}

	/** Types the user name and password on Login and presses OK. */
	public static void enterLogin(Login login, String user, String password) {
		((EditText) login.findViewById(R.id.edtUser)).setText(user);
		((EditText) login.findViewById(R.id.edtPwd)).setText(password);
		login.findViewById(R.id.btnOk).performClick();
	}

	/** Starts up, logs the demo account in and returns the main screen. */
	public static BrandMain loginToMain() throws Exception {
		startServer();
		enterLogin(provision(), "demo", "1234");
		return awaitActivity(BrandMain.class);
	}

	/**
	 * Logs in, waits until the login requests (account info, push record) are answered, since all
	 * requests share one request id, and closes the welcome dialog.
	 */
	public static BrandMain settledMain() throws Exception {
		BrandMain main = loginToMain();
		// Waits for both the push record and the welcome dialog; welcomeShown checks the title so
		// that a login progress dialog does not count.
		idleUntil("push registry record", () -> !server.pushDevices.isEmpty() && welcomeShown());
		// A further fixed 300 ms of idling lets the remaining login replies land before tests
		// continue.
		long end = System.currentTimeMillis() + 300;
		idleUntil("login requests", () -> System.currentTimeMillis() > end);
		// Dismissing the welcome dialog leaves the main screen clear for the test's own dialogs.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return main;
	}

	/** True once the welcome dialog, and not a login progress dialog, is the latest dialog. */
	public static boolean welcomeShown() {
		return ShadowAlertDialog.getLatestAlertDialog() != null && "Welcome to 1LegCall!"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	/** Creates the SIP service the app started and hands its binder to every bindService. */
	public static void deliverServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Started services other than SipService are taken from the queue and dropped.
			if (!"com.csipsimple.service.SipService".equals(intent.getAction())) {
				continue;
			}
			// The service is built only once; later intents reach the same instance through
			// startCommand.
			if (sipService == null) {
				sipService = Robolectric.buildService(SipService.class, intent).create();
				// Registering the binder makes every bindService for SipService connect to this
				// one instance.
				shadowOf(app()).setComponentNameAndServiceForBindService(
						new ComponentName(app(), SipService.class), sipService.get().onBind(intent));
			}
			// Each intent is passed on with flags 0 and start id 1.
			sipService.withIntent(intent).startCommand(0, 1);
		}
	}
}
