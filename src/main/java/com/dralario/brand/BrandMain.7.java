package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.push.Push;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.quatatec.ui.R;
import org.zoolu.tools.MD5;

public class BrandMain extends TabActivity implements View.OnClickListener,
		HttpListener {

	public static String CALL_NUMBER = "";
	public static int call_history_count = 10;
	public static String APP_VERSION="app_version";
	public static int logReqNo = 0;
	
	private static EditText txtboxPhoneNumber;
	private static EditText txtboxMessage;
	private static Button btnSmsSend;
	private static Button btnSmsCancel;
	private static String strSmsPhoneNumber = "";
	private static String strSmsMessage = "";
	private static AlertDialog m_AlertDlg;

	public static String strCidPhoneNumber;
	public static String strCidActivationCode;

	public static boolean logInitiatedByUser = false;

	private static ISipService service;

	static long registeredProfileId = -1L;

	HttpRequest req;

	public static int nc = 1;

	String strCoupanNo = "";

	public String createFormattedURL(String url, String requestType) {
		String formatedURL = "";
		String HA1 = MD5.asHex(MD5.digest("example_api_user:"
				+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "")
				+ ":API_SECRET_PLACEHOLDER"));

		String HA2;
		String requestPath = "";
		if (url.contains("//")) {
			requestPath = url.substring(url.indexOf("//") + 2);
			MyLog.i("Request Path", "" + requestPath);
		}
		if (requestPath.contains("/"))
			requestPath = requestPath.substring(requestPath.indexOf("/"));
		MyLog.i("Request Path", "" + requestPath);
		if (requestType.equals("log"))
			HA2 = MD5.asHex(MD5.digest("POST:" + requestPath));
		else
			HA2 = MD5.asHex(MD5.digest("GET:" + requestPath));
		String response;
		String cnonce;

		cnonce = Utils.createRandomString(8).trim();
		nc = nc + 1;

		response = MD5
				.asHex(MD5.digest(HA1
						+ ":"
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getString("nonce", "")
						+ ":" + Utils.leftPad(8, Integer.toHexString(nc))
						+ ":"
						+ cnonce
						+ ":"
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getString("qop", "")
						+ ":" + HA2));

		if (requestType.equals("balance")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");

		} else if (requestType.equals("session")) {
			formatedURL = url
					+ "?"
					+ "username="
					+ "example_api_user"
					+ "&"
					+ "nonce="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "")
					+ "&"
					+ "response="
					+ response.toLowerCase()
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce;
		} else if (requestType.equals("provision")) {
			String brand = Constants.BRAND_NAME;
			String platform_id = "android";
			String os_name = "android";
			String os_version = Build.VERSION.RELEASE;
			String version = APP_VERSION;

			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "version=" + version + "&"
					+ "platform_id=" + platform_id + "&" + "os_name=" + os_name
					+ "&" + "os_version=" + os_version + "&" + "brand=" + brand;	
			
			if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString( "mode","").equals("")) {
				formatedURL = formatedURL + "&"	+"mode="+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", "");
		    
			} 	
			
			

		} else if (requestType.equals("call_history")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")
					+ "&" + "count=" + call_history_count + "&" + "offset=0";
		} else if (requestType.equals("recharge")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")
					+ "&" + "coupon=" + strCoupanNo;
		} else if (requestType.equals("log")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "filename=";

		} else if (requestType.equals("sms_rate")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString( "session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc))
					+ "&"
					+ "cnonce="
					+ cnonce
					+ "&"
					+ "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&pin="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")
					+ "&destination=" + strSmsPhoneNumber;
		} else if (requestType.equals("sms_send")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "")
					+ "&destination=" + strSmsPhoneNumber + "&message="
					+ strSmsMessage;
		} else if (requestType.substring(0, 4).equals("cid_")) { // any request type starting with "cid_"
			formatedURL = url + "?" + "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&" + "cnonce="
					+ cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&" + "pin="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&" 
					+ "phonenumber=" + strCidPhoneNumber + "&" + "activationcode"
					+ "=" + strCidActivationCode;
		} else if (requestType.equals("call_detail")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");

		} else if (requestType.equals("package_get_active")) {
			formatedURL = url
					+ "?"
					+ "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&"
					+ "response="
					+ response
					+ "&"
					+ "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
					+ "cnonce=" + cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
					+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
		} else if (requestType.equalsIgnoreCase("push_registry_record")) {
			formatedURL = url
							+ "?"
							+ "session_id="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") + "&"
							+ "response="
							+ response
							+ "&"
							+ "nc="
							+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
							+ "cnonce=" + cnonce + "&" + "account="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
							+ "&" + "uuid=" + Push.getUUID() + "&"
							+ "uuid_key=" + Push.getApiKey();

		} else if (requestType.equalsIgnoreCase("push_registry_remove")) {
			formatedURL = url
							+ "?"
							+ "session_id="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") + "&"
							+ "response="
							+ response
							+ "&"
							+ "nc="
							+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
							+ "cnonce=" + cnonce + "&" + "account="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
							+ "&" + "uuid=" + Push.getUUID();

		} else if (requestType.equalsIgnoreCase("account_info")) {
			formatedURL = url
							+ "?"
							+ "session_id="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
							+ "&"
							+ "response="
							+ response
							+ "&"
							+ "nc="
							+ Utils.leftPad(8, Integer.toHexString(nc)) + "&"
							+ "cnonce=" + cnonce + "&" + "account="
							+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "")
							+ "&" + "pin=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
		}

		return formatedURL;
	}

	void call_menu(TextView v) {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::call_menu() on Thread "
					+ android.os.Process.myTid());
		}
		CALL_NUMBER = v.getText().toString();
		if (m_AlertDlg != null) {
			m_AlertDlg.cancel();
		}
		if (CALL_NUMBER.length() == 0) {
			m_AlertDlg = new AlertDialog.Builder(this).setMessage(R.string.empty)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_mybrand_launcher).setCancelable(true)
					.show();
		} else if (CALL_NUMBER.equals("****")) {
			showModeSettingScreen();
		}

		else if (haveNetworkConnection() == false) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.notfast)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_mybrand_launcher).setCancelable(true)
					.setPositiveButton("Settings",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

									startActivityForResult(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS),
											0);

								}
							}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									
								}
							}).show();

		} else {
			try {
				service.makeCall(CALL_NUMBER, (int) registeredProfileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	void call_menu(String str) {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::call_menu(2) on Thread "
					+ android.os.Process.myTid());
		}
		CALL_NUMBER = str;
		if (m_AlertDlg != null) {
			m_AlertDlg.cancel();
		}
		if (CALL_NUMBER.length() == 0) {
			m_AlertDlg = new AlertDialog.Builder(this).setMessage(R.string.empty)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_mybrand_launcher).setCancelable(true)
					.show();
		} else if (CALL_NUMBER.equals("****")) {
			showModeSettingScreen();
		}

		else if (haveNetworkConnection() == false) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.notfast)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_mybrand_launcher).setCancelable(true)
					.setPositiveButton("Settings",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

									startActivityForResult(new Intent(
											Settings.ACTION_WIRELESS_SETTINGS),
											0);

								}
							}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									
								}
							}).show();
		} else {
			try {
				service.makeCall(CALL_NUMBER, (int) registeredProfileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}// endof call_menu

	private void postDebugLogs() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::postDebugLogs() on Thread "
					+ android.os.Process.myTid());
		}
		File file = new File(Environment.getExternalStorageDirectory().getPath()
				+ "1LegCall"
				+ "Log_old.txt");
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
		}
		final String logText = text.toString();
		new Thread() {
			@Override
			public void run() {
				logReqNo = 0;
				String url = createFormattedURL(APIBean.getInstance()
						.getLogUrls().get(0), "log");
				url = url + "1LegCall" + "Log_old.txt";
				HttpRequest.REQUEST_ID = 7;
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "")
						.equals("1")) {
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- " + url);
				}
				String logdata[] = new String[2];
				logdata[0] = logText;
				if (!logText.equals("")) {
					req.post(url, logdata);
				}
			}
		}.start();
	}

	private void postSipLogs() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::postSipLogs() on Thread "
					+ android.os.Process.myTid());
		}
		String logfileName = "";
		if (logInitiatedByUser)
			logfileName = "1LegCallLog_sip.txt";
		else
			logfileName = "1LegCallLog_sip_old.txt";
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath() + logfileName);
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
		}
		final String logText = text.toString();
		new Thread() {
			@Override
			public void run() {
				logReqNo = 0;
				String url = createFormattedURL(APIBean.getInstance()
						.getLogUrls().get(0), "log");
				url = url + "1LegCall" + "Log_sip_old.txt";
				HttpRequest.REQUEST_ID = 8;
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "")
						.equals("1")) {
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- " + url);
				}
				String logdata[] = new String[2];
				logdata[0] = logText;
				if (!logText.equals("")) {
					req.post(url, logdata);
				}
			}
		}.start();
	}

	public boolean haveNetworkConnection() {
		boolean temp = false;
		boolean HaveConnectedWifi = false;
		boolean HaveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					HaveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					HaveConnectedMobile = true;
		}
		return HaveConnectedWifi || HaveConnectedMobile ? true : temp;

	}

	public void showSmsScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::showSMSScreen() on Thread "
					+ android.os.Process.myTid());
		}
		final Dialog dialog_sms = new Dialog(this);
		dialog_sms.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_sms.setContentView(R.layout.sms);
		txtboxPhoneNumber = (EditText) dialog_sms.findViewById(R.id.edtTo);
		txtboxMessage = (EditText) dialog_sms.findViewById(R.id.edtMsg);
		txtboxMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (strSmsPhoneNumber.length() > 1) {
			if (txtboxMessage != null) {
				txtboxMessage.requestFocus();
			}
		}
		txtboxPhoneNumber.setText(strSmsPhoneNumber);

		btnSmsSend = (Button) dialog_sms.findViewById(R.id.btnSmsSend);
		btnSmsCancel = (Button) dialog_sms.findViewById(R.id.btnSmsCancel);

		btnSmsSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strSmsPhoneNumber = txtboxPhoneNumber.getText().toString()
						.replace("-", "").replace("(", "").replace(")", "");
				
				try {
					strSmsMessage = URLEncoder.encode(txtboxMessage.getText().toString(),"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				smsSendRequest(strSmsPhoneNumber, strSmsMessage);
			}
		});

		btnSmsCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_sms.cancel();
			}
		});

		dialog_sms.show();
	}

}
