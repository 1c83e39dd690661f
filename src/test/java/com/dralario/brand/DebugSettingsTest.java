/*
 * Drives the hidden debug settings dialog on the main screen and checks what each of its controls
 * changes. The dialog is reached by dialing four stars and pressing Call. Each test starts from a
 * main screen supplied by Host and stops the test server afterwards, so server state never carries
 * from one test to the next. The tests cover saving the mode and debug values, uploading the app
 * and SIP logs, treating an empty reply as success, reporting a failed upload, and turning
 * encryption off. Turning encryption off must ask first, then stop the SIP service and kill the
 * process.
 */
package com.dralario.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ToggleButton;
import com.dralario.test.Host;
import com.dralario.util.Utils;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatatec.ui.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
	private BrandMain main;
	/**
	 * The application's default shared preferences, read directly to check what the dialog stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		main = Host.settledMain();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	@After
	public void tearDown() {
		// Stopping the server after every test keeps its port and fake accounts from leaking into
		// the next test.
		Host.stopServer();
	}

	/** Dials "****" and presses Call. */
	private Dialog openDebugSettings() {
		for (int i = 0; i < 4; i++) {
			main.findViewById(R.id.btnStar).performClick();
		}
		main.findViewById(R.id.btnCall).performClick();
		// The latest dialog Robolectric recorded is the one the Call press opened, so no other
		// dialog may be shown between the clicks and this call.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void modeAndDebugAreSaved() {
		Dialog mode = openDebugSettings();
		((EditText) mode.findViewById(R.id.edtMode)).setText("beta");
		((EditText) mode.findViewById(R.id.edtDebug)).setText("1");
		// Pressing OK must both dismiss the dialog and write the typed text under the keys "mode"
		// and "Debug".
		mode.findViewById(R.id.btnModeOk).performClick();
		assertFalse(mode.isShowing());
		assertEquals("beta", prefs.getString("mode", ""));
		assertEquals("1", prefs.getString("Debug", ""));
		// The dialog is reopened after a long press on delete, so the debug field must be filled
		// from the stored preference rather than left over from typing.
		main.findViewById(R.id.del).performLongClick();
		assertEquals("1", ((EditText) openDebugSettings().findViewById(R.id.edtDebug)).getText().toString());
	}

	@Test
	public void sendLogUploadsAppLogThenSipLog() throws Exception {
		Utils.writeLog("call to 15551234567 placed");
		// Both logs are kept in the external storage directory.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "1LegCallLog.txt").exists());
		// Login sets the SIP engine's log level once the service is up, then restarts the service.
		File sipLog = new File(Environment.getExternalStorageDirectory(), "1LegCallLog_sip.txt");
		// The SIP log fills only after the service is running, so the test waits for it to be
		// non-empty before any upload is attempted.
		Host.idleUntil("SIP log", () -> sipLog.length() > 0);
		openDebugSettings().findViewById(R.id.btnSendLog).performClick();
		// The upload runs off the main thread, so idleUntil keeps the looper turning until the
		// success toast appears.
		Host.idleUntil("upload", () -> "Log file upload successful.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Host.server.logs.get("1LegCallLog.txt").endsWith(" call to 15551234567 placed\n"));
		// The server receives the SIP log under the _old name, and its contents must include the
		// registration reply for this run's server port.
		assertTrue(Host.server.logs.get("1LegCallLog_sip_old.txt").contains("REGISTER demo at sip:127.0.0.1:"
				+ Host.server.getPort() + ": 200 OK\n"));
	}

	@Test
	public void sendLogAnsweredWithNoContentSucceeds() {
		Utils.writeLog("call to 15551234567 placed");
		File sipLog = new File(Environment.getExternalStorageDirectory(), "1LegCallLog_sip.txt");
		Host.idleUntil("SIP log", () -> sipLog.length() > 0);
		// With the /log path answering with no content, an empty successful reply must still count
		// as a successful upload.
		Host.server.noContentPath = "/log";
		openDebugSettings().findViewById(R.id.btnSendLog).performClick();
		Host.idleUntil("upload", () -> "Log file upload successful.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendLogFailureShowsToast() {
		Utils.writeLog("call to 15551234567 placed");
		Host.server.stop();
		openDebugSettings().findViewById(R.id.btnSendLog).performClick();
		// With the server stopped, the failure toast joins its message and the error code with no
		// space between them.
		Host.idleUntil("upload failure",
				() -> "Log file upload unsuccessful.error <4444>".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void encryptionToggleAsksThenStopsServiceAndExits() {
		ToggleButton encryption = openDebugSettings().findViewById(R.id.btnEncryption);
		assertTrue(encryption.isChecked());
		encryption.performClick();
		// The first toggle is cancelled with the negative button, so the toggle must stay checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main-thread work posted by the dialog handler before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(encryption.isChecked());
		// contains is used instead of getBoolean, so the test proves that nothing was stored, not
		// merely that a true value was stored.
		assertFalse(prefs.contains("USE_ENCRYPTION"));

		encryption.performClick();
		// Confirming writes USE_ENCRYPTION as false and RELOAD_NEEDED as true, stops the service
		// by its action name, finishes the screen and kills the process.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("USE_ENCRYPTION", true));
		assertTrue(prefs.getBoolean("RELOAD_NEEDED", false));
		assertEquals("com.csipsimple.service.SipService", shadowOf(Host.app()).getNextStoppedService().getAction());
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
