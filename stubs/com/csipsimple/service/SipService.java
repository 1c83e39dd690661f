// Stand-in for the SIP engine the app links (not the real engine): registers the active accounts and places and ends
// calls through the operator's registrar (GET /sip/register and /sip/call_end on the host:port of each account's reg_uri).
// While its log_level setting is above 0, it appends a line for each of these events to the engine's log file.
package com.csipsimple.service;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipConfigManager;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;

public class SipService extends Service {

	private static final String THIS_FILE = "SipService";

	/** Action the service answers to. */
	public static final String ACTION_SIP_SERVICE = "com.csipsimple.service.SipService";
	/** Broadcast after an account's registration status has been recorded in the provider. */
	public static final String ACTION_SIP_REGISTRATION_CHANGED = "com.csipsimple.service.REGISTRATION_CHANGED";
	/** Broadcast when a call starts or ends, with the SipCallSession under EXTRA_CALL_INFO. */
	public static final String ACTION_SIP_CALL_CHANGED = "com.csipsimple.service.CALL_CHANGED";
	public static final String EXTRA_CALL_INFO = "call_info";

	private static final int HTTP_TIMEOUT_MS = 10000;

	/** A call in progress and the account it was placed from. */
	private static class OngoingCall {
		SipCallSession session;
		String username;
		String registrar;
	}

	private ExecutorService worker;
	private Handler mainHandler;
	private final Map<Integer, OngoingCall> calls = new LinkedHashMap<Integer, OngoingCall>();
	private int nextCallId = 1;

	private final ISipService.Stub binder = new ISipService.Stub() {

		@Override
		public SipCallSession[] getCalls() {
			synchronized (calls) {
				SipCallSession[] sessions = new SipCallSession[calls.size()];
				int i = 0;
				for (OngoingCall call : calls.values()) {
					sessions[i++] = call.session;
				}
				return sessions;
			}
		}

		@Override
		public SipProfileState getSipProfileState(int accountId) {
			SipProfileState state = null;
			Cursor c = getContentResolver().query(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId), null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						state = new SipProfileState(c);
					}
				} finally {
					c.close();
				}
			}
			return state;
		}

		/** Connects the call at once; a call from an account that does not exist is not placed. */
		@Override
		public void makeCall(String callee, int accountId) {
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
					new String[] { SipProfile.FIELD_REG_URI, SipProfile.FIELD_USERNAME }, null, null, null);
			if (c == null) {
				return;
			}
			OngoingCall call = new OngoingCall();
			try {
				if (!c.moveToFirst()) {
					Log.w(THIS_FILE, "No account " + accountId + " to call from");
					return;
				}
				call.registrar = registrarAddress(c.getString(0));
				call.username = c.getString(1);
			} finally {
				c.close();
			}
			synchronized (calls) {
				call.session = new SipCallSession(nextCallId++, accountId, callee, SystemClock.elapsedRealtime(),
						SipCallSession.InvState.CONFIRMED);
				calls.put(call.session.getCallId(), call);
			}
			log("call " + call.session.getCallId() + " to " + callee + " placed from " + call.username);
			broadcastCallState(call.session);
		}

		/**
		 * Reports the call's destination and whole seconds to the registrar, then broadcasts the
		 * ended call. An unknown call id is ignored.
		 */
		@Override
		public void hangup(int callId, int status) {
			final OngoingCall call;
			synchronized (calls) {
				call = calls.remove(callId);
			}
			if (call == null) {
				return;
			}
			final SipCallSession ended = new SipCallSession(call.session.getCallId(), call.session.getAccId(),
					call.session.getRemoteContact(), call.session.getConnectStart(),
					SipCallSession.InvState.DISCONNECTED);
			final long seconds = (SystemClock.elapsedRealtime() - call.session.getConnectStart()) / 1000;
			worker.execute(new Runnable() {
				public void run() {
					try {
						int code = httpGet("http://" + call.registrar + "/sip/call_end?username=" + encode(call.username)
								+ "&destination=" + encode(ended.getRemoteContact()) + "&seconds=" + seconds);
						if (code != HttpURLConnection.HTTP_OK) {
							Log.w(THIS_FILE, "Call end report answered " + code);
						}
					} catch (IOException e) {
						Log.e(THIS_FILE, "Call end report failed", e);
					}
					log("call " + ended.getCallId() + " to " + ended.getRemoteContact() + " ended after " + seconds + " s");
					broadcastCallState(ended);
				}
			});
		}

		@Override
		public void forceStopService() {
			mainHandler.post(new Runnable() {
				public void run() {
					stopSelf();
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/** Every start registers the active accounts again, off the main thread. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		worker.execute(new Runnable() {
			public void run() {
				registerAccounts();
			}
		});
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Lets the queued registrations and call end reports finish. */
	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * Registers each active account with its registrar, records the answer (200 registered, 401
	 * wrong user name or password, 408 when the registrar cannot be reached) as the account's
	 * status and broadcasts ACTION_SIP_REGISTRATION_CHANGED.
	 */
	private void registerAccounts() {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { SipProfile.FIELD_ID, SipProfile.FIELD_REG_URI, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA },
				SipProfile.FIELD_ACTIVE + "=?", new String[] { "1" }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				long accountId = c.getLong(0);
				String regUri = c.getString(1);
				if (regUri == null) {
					continue;
				}
				int code;
				String text;
				try {
					HttpURLConnection conn = open("http://" + registrarAddress(regUri) + "/sip/register?username="
							+ encode(c.getString(2)) + "&password=" + encode(c.getString(3)));
					try {
						code = conn.getResponseCode();
						text = conn.getResponseMessage();
						drain(conn);
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					Log.e(THIS_FILE, "Registration of account " + accountId + " failed", e);
					code = SipCallSession.StatusCode.REQUEST_TIMEOUT;
					text = "Request Timeout";
				}
				ContentValues status = new ContentValues();
				status.put(SipProfileState.STATUS_CODE, code);
				status.put(SipProfileState.STATUS_TEXT, text == null ? "" : text);
				log("REGISTER " + c.getString(2) + " at " + regUri + ": " + code + " " + status.getAsString(SipProfileState.STATUS_TEXT));
				getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId),
						status, null, null);
				mainHandler.post(new Runnable() {
					public void run() {
						sendBroadcast(new Intent(ACTION_SIP_REGISTRATION_CHANGED));
					}
				});
			}
		} finally {
			c.close();
		}
	}

	private void broadcastCallState(final SipCallSession session) {
		mainHandler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(ACTION_SIP_CALL_CHANGED);
				intent.putExtra(EXTRA_CALL_INFO, session);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * Appends a line to the engine's log, "1LegCallLog_sip.txt" in the external
	 * storage directory, while the log_level setting is above 0. A write failure is logged and
	 * otherwise ignored.
	 */
	private synchronized void log(String line) {
		if (SipConfigManager.getPreferenceIntegerValue(this, SipConfigManager.LOG_LEVEL) <= 0) {
			return;
		}
		try {
			FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/1LegCallLog_sip.txt", true);
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(THIS_FILE, "Log write failed", e);
		}
	}

	/** "sip:127.0.0.1:8080;transport=tcp" gives "127.0.0.1:8080". */
	private static String registrarAddress(String regUri) {
		String address = regUri;
		if (address.startsWith("sip:")) {
			address = address.substring("sip:".length());
		}
		int params = address.indexOf(';');
		if (params != -1) {
			address = address.substring(0, params);
		}
		return address;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(HTTP_TIMEOUT_MS);
		conn.setReadTimeout(HTTP_TIMEOUT_MS);
		return conn;
	}

	private static int httpGet(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			int code = conn.getResponseCode();
			drain(conn);
			return code;
		} finally {
			conn.disconnect();
		}
	}

	/** Reads and closes the answer's body, the error body for codes of 400 and up. */
	private static void drain(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		if (in == null) {
			return;
		}
		try {
			byte[] buf = new byte[1024];
			while (in.read(buf) != -1) {
			}
		} finally {
			in.close();
		}
	}
}
