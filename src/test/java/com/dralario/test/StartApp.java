/*
 * Drives the app end to end under Robolectric and prints the screen it lands on. The contacts
 * provider is registered first. Then Host starts its server, Host.provision returns the Login
 * activity reached, and the dump walks that activity's view tree depth-first. The server is
 * stopped only after printing.
 */
package com.dralario.test;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dralario.brand.Login;
import contacts.ContactsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test: it asserts nothing). Plays only the Android system's part: runs the API
 * stand-in, points the app at it, launches Splash as the manifest does, delivers the activities the
 * app starts and prints the screen it reaches with its visible texts. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Registered before any app code runs, so queries to the com.android.contacts authority
		// reach ContactsProvider.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Host.startServer();
		System.out.println("API stand-in on http://127.0.0.1:" + Host.server.getPort());
		Login login = Host.provision();
		print(login);
		Host.stopServer();
	}

	private static void print(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden or gone view skips its whole subtree, so children of an invisible container
		// never print.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text shows its hint in brackets, for example "[Email]". With no hint set it
			// prints "[null]".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
