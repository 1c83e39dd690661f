package com.dralario.brand;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.RechargeHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;

public class BrandMain extends TabActivity implements View.OnClickListener,
		HttpListener {

	public static int rechargeReqNo = 0;
	public static int logReqNo = 0;
	public static int packageGetActiveReqNo = 0;
	public static boolean logInitiatedByUser = false;
	
	public static boolean IS_RE_REQUEST = false;
	
	public static int RE_REQUEST_ID = 0;
	public static int nc = 1;
	ProgressDialog pd;
	HttpRequest req;
	TextView txtBalance;

	

	/**
	 * Handle Http response here
	 */
	@Override
	public void notifyResponse(final HttpRequest obj) {
		if (Constants.CALL_TRACE_ENABLED)
			MyLog.d("ALANTEST-CALL", "Main::notifyResponse() on Thread "
					+ android.os.Process.myTid());
		String result = obj.getResult();
		MyLog.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);
		// Only an "ERR:" prefix reaches this dialog. The per-request handlers below check for a
		// lowercase "error" prefix themselves.
		if (result.startsWith("ERR:")) 
		{
			final String errorMessage=result;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pd!=null)
						pd.dismiss();
					new AlertDialog.Builder(BrandMain.this)
							.setMessage(errorMessage)
							.setTitle("Info")
							.setIcon(
									android.R.drawable.ic_dialog_info)
							.setPositiveButton("OK", null).create()
							.show();
				}
			});
		}else if (result.contains("<authenticate>") 
				&& result.contains("<nonce>") && HttpRequest.REQUEST_ID != 1 )
		{
			IS_RE_REQUEST = true;
			// The original request ID is saved here because every replay below assigns
			// HttpRequest.REQUEST_ID again before it sends.
			RE_REQUEST_ID = HttpRequest.REQUEST_ID;
			try {
				Xml.parse(result, new AuthHandler(getApplicationContext() ));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("Debug", "").equals("1")){
				Utils.writeLog("Result "+result+"\n got auth challange. refreshing nonce");
			}
			nc = 0; 
			// Without <stale> a new session is requested before the original request is replayed.
			// With <stale> only the nonce is refreshed.
			if (!result.contains("<stale>")) // requesting for session 
			{
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getString("Debug", "").equals("1")){
					Utils.writeLog("rerequesting session again.");
				}
				nc = 0;
				doSessionRequest();
			}
			
			// This replays the interrupted request by its saved ID. IDs 1 and 2 have no case, so
			// they are not replayed.
			switch (RE_REQUEST_ID) {			
			case 3:				
				doProvisionRequest();
				break;
			case 4:
				doBalanceRequest();
				break;

			case 5:

				HttpRequest.REQUEST_ID = 5;
				String callLogUrl = createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0), "call_history");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Call history Request------------ ");
					Utils.writeLog("Call history Url :  " + callLogUrl);
				}
				req.request(callLogUrl);
				break;
			case 6:
				HttpRequest.REQUEST_ID = 6;
				String rechargeUrl = createFormattedURL(APIBean.getInstance().getFundUrls().get(0), "recharge");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Recharge Request------------ ");
					Utils.writeLog("Recharge url ::--- " + rechargeUrl);
				}
				req.request(rechargeUrl);
				break;				
			case 7:
				// log upload
				File file = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "1LegCall" + "Log_old.txt");

				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(
							new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException ex) {

				}
				final String logText = text.toString();
				// The log URL is chosen by logReqNo, which handleLogfileUploadResponse advances on
				// each failed attempt.
				new Thread() {
					public void run() {
						String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo), "log")
								+ "1LegCall"
								+ "Log_old.txt";
						// The ID is set inside the worker thread, so it is assigned only when that
						// thread runs.
						HttpRequest.REQUEST_ID = 7;

						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- " + url);
						}
						if (!logText.equals("")) {
							req.post(url, new String[] { logText, null });
						}
					}
				}.start();				
				break;
				
			case 8:
				// log upload sip 
				
				File fileSip = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "1LegCall" + "Log_sip_old.txt");

				StringBuilder textSip = new StringBuilder();
				try {
					BufferedReader brSip = new BufferedReader(
							new FileReader(fileSip));
					String line;
					while ((line = brSip.readLine()) != null) {
						textSip.append(line);
						textSip.append('\n');
					}
					brSip.close();
				} catch (IOException ex) {

				}
				final String sip_logText = textSip.toString();
				new Thread() {
					public void run() {
						String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo), "log")
								+ "1LegCall"
								+ "Log_sip_old.txt";
						
						HttpRequest.REQUEST_ID = 8;

						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- " + url);
						}
						if (!sip_logText.equals("")) {
							req.post(url, new String[] { sip_logText, null });
						}
					}
				}.start();
				break;
				
			case 9:
				HttpRequest.REQUEST_ID = 9;
				String smsRateUrl = createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(0), "sms_rate");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Sms Rate Request------------ ");
					Utils.writeLog("Sms Rate url ::--- " + smsRateUrl);
				}
				req.request(smsRateUrl);
				break;
				
			case 10:
				HttpRequest.REQUEST_ID = 10;
				String smsSendUrl = createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(0), "sms_send");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Sms Send Request------------ ");
					Utils.writeLog("Sms Send url ::--- " + smsSendUrl);
				}
				req.request(smsSendUrl);
				break;
				
			case 11:
				HttpRequest.REQUEST_ID = 11;
				String urlcidget = createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(0), "cid_get");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Get Caller ID Request------------ ");
					Utils.writeLog("Get Caller ID url ::--- " + urlcidget);
				}
				req.request(urlcidget);
				break;
				
			case 12:
				HttpRequest.REQUEST_ID = 12;				
				String urlcidregister = createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(0), "cid_register");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Register Caller ID Request------------ ");
					Utils.writeLog("Register Caller ID url ::--- " + urlcidregister);
				}
				req.request(urlcidregister);								
				break;	
				
			case 13:
				HttpRequest.REQUEST_ID = 13;				
				String urlcidactivate = createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(0), "cid_activate");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Activate Caller ID Request------------ ");
					Utils.writeLog("Activate Caller ID url ::--- " + urlcidactivate);
				}
				req.request(urlcidactivate);
				break;	
			
			case 14:
				HttpRequest.REQUEST_ID = 14;				
				String urlciddeactivate = createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(0), "cid_deactivate");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
					Utils.writeLog("Deactivate Caller ID url ::--- " + urlciddeactivate);
				}
				req.request(urlciddeactivate);
				break;	
				
			case 15:
				new Thread(){
					public void run()
					{

						HttpRequest.REQUEST_ID = 15;
						String cd_url = createFormattedURL(APIBean.getInstance().getLastCallUrls().get(0), "call_detail");
						if(PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("Debug", "")
								.equals("1")){
							Utils.writeLog("Re Reuesting call detail , url "+cd_url);
						}
						req.request(cd_url);
					}
				}.start();																
				break;	
				
			case 16:
				new Thread(){
					public void run()
					{

						HttpRequest.REQUEST_ID = 16;

						String rate_url = createFormattedURL(APIBean.getInstance().getRateUrls().get(0), "rate");
						if(PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("Debug", "")
								.equals("1")){
							Utils.writeLog("Re Reuesting rate  , url "+rate_url);
						}

						req.request(rate_url);
					}
				}.start();																
				break;
				
			case 17:
				new Thread(){
					public void run()
					{

						HttpRequest.REQUEST_ID = 17;
						// The package URL is built from the API URL at index packageGetActiveReqNo
						// with the package_get_active path added.
						String packageinfo_url = createFormattedURL(APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo)
								+ "/ascent/package_get_active", "package_get_active");

						if(PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("Debug", "")
								.equals("1")){
							Utils.writeLog("Packaage Info  , url "+packageinfo_url);
						}

						req.request(packageinfo_url);
					}
				}.start();																
				break;
			case 18:
				
				requestPushRegistryRecord();
				break;
				
			case 19:
				
				requestPushRegistryRemove();
				break;
			case 20:
				
				requestAccountInfo();
				break;
			}

		}
		else 
		{
			// The response is routed by the ID of the last request sent. IDs 16, 18 and 19 have no
			// handler here, so their responses are only logged.
			switch (HttpRequest.REQUEST_ID) {
			case 1:
				handleAuthResponse(result);
				break;

			case 2:
				handleSessionResponse(result);
				break;
			case 3:
				handleProvisionResponse(result);
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("Provision Response : "+result);
				}
				break;
			case 4:
				handleBalanceResponse(result);
				break;

			case 5:
				handleCalllogResponse(result);
				break;
			case 6:
				handleRechageResponse(result);
				break;
			case 7:
				handleLogfileUploadResponse(result);
				break;
				
			case 8:
				handleLogfileUploadResponse(result);
				break;
				
			case 9:
				handleSmsRateResponse(result);
				break;	
				
			case 10:
				handleSmsSendResponse(result);
				break;	
				
			case 11:
				handleCidGetResponse(result);
				break;	
				
			case 12:
				handleCidRegisterResponse(result);
				break;	
				
			case 13:
				handleCidActivateResponse(result);
				break;
				
			case 14:
				handleCidDeactivateResponse(result);
				break;
			case 15:
				if(PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("Debug", "")
						.equals("1")){
					Utils.writeLog("Call Detail response "+result);
				}
				handleCallDetailResponse(result);
				break;				
			case 17:
				handleAccountPackageInfoResponse(result);
				break;
			case 20:
				handleAccountInfoResponse(result);
				break;
			}
		}
		// Cleared after both branches, so the flag only stays true while one challenge response is
		// being handled.
		IS_RE_REQUEST = false;
		try 
		{
			// This requests provisioning again once the refresh interval has passed. For example,
			// last_provision 1000 plus refresh 3600 is 4600, which is less than timestamp 5000, so
			// it refreshes. If any value is missing, non-numeric or outside int range, parseInt
			// throws and the check is skipped.
			int last_provision= Integer.parseInt(APIBean.getInstance().getLast_provision());
			int refresh= Integer.parseInt(APIBean.getInstance().getProvision_refresh());
			int timestamp = Integer.parseInt(APIBean.getInstance().getTimestamp());
	
			if ((last_provision + refresh) < timestamp)
				doProvisionRequest();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}

	


	/**
	 * Handles the response to a log upload. On an "error" result it retries with the next log URL
	 * until the last one has been tried. For example, with 3 URLs the attempts use indexes 0, 1
	 * and 2, and only a failure at index 2 reaches the final-failure branch.
	 */
	private void handleLogfileUploadResponse(final String result) {
		if (Constants.CALL_TRACE_ENABLED)
			MyLog.d("ALANTEST-CALL",
					"Main::handleFileUploadResponse() on Thread "
							+ android.os.Process.myTid());
		if (result.startsWith("error")) {

			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Log file upload result." + result);
			}

			if (logReqNo < APIBean.getInstance().getLogUrls().size() - 1) {
				logReqNo++;
				String logFile;
				
				// A user-started upload resends the current log. Otherwise the old log is resent.
				// The URL suffix below matches the same choice.
				if(logInitiatedByUser)
					logFile = "1LegCallLog.txt";
				else
					logFile = "1LegCallLog_old.txt";
				
				File file = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ logFile);

				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(
							new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
					br.close();
				} catch (IOException ex) {

				}
				final String logText = text.toString();
				new Thread() {
					public void run() {
						String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo), "log");
						
						if(logInitiatedByUser)
							url+= "1LegCall"
								+ "Log.txt";
						else
							url+="1LegCall"
							+ "Log_old.txt";
						
						// Every retry from here answers as ID 7, so it goes back through the ID 7
						// branch when it succeeds.
						HttpRequest.REQUEST_ID = 7;

						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Log upload Request------------ ");
							Utils.writeLog("log upload url ::--- " + url);
						}
						if (!logText.equals("")) {
							req.post(url, new String[] { logText, null });
						}
					}
				}.start();
			} else {

				BrandMain.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pd != null)
							pd.cancel();
						MyLog.i("Log result ::", result);
						if(logInitiatedByUser)
						{
							Toast.makeText(
									BrandMain.this,
									"Log file upload unsuccessful." + "error <4444>",
									Toast.LENGTH_LONG).show();
							logInitiatedByUser = false;
						}
					}
				});
			}
		} else {

			BrandMain.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pd != null)
						pd.cancel();
					MyLog.i("Log result ::", result);
					// Success with ID 7 chains into the SIP log upload and deletes the old log.
					// Success with ID 8 deletes the SIP log and tells the user only if they
					// started the upload.
					if(HttpRequest.REQUEST_ID == 7)
					{
						postSipLogs();
					
						File file = new File(Environment
									.getExternalStorageDirectory().getPath()
									+ "1LegCall" + "Log_old.txt");
						boolean delete = file.delete();
						
						Utils.writeLog("log deleted : "+delete);
					}
					else if (HttpRequest.REQUEST_ID == 8)
					{
						File fileSip = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "1LegCall" + "Log_sip_old.txt");
								
						boolean delete = fileSip.delete();
						
						Utils.writeLog("Sip log deleted : "+delete);
						
						if (logInitiatedByUser){
							Toast.makeText(
									BrandMain.this,
									"Log file upload successful.",
									Toast.LENGTH_LONG).show();
							logInitiatedByUser = false;
						}
					}
					
				}
			});
		}
	}

	/**
	 * Handles the response to a recharge. On an "error" result it walks the fund URLs using
	 * rechargeReqNo. For example, with 2 URLs one retry is made at index 1 before the failure
	 * dialog is shown.
	 */
	private void handleRechageResponse(final String result) {
		if (Constants.CALL_TRACE_ENABLED)
			MyLog.d("ALANTEST-CALL",
					"Main::handleRechargeResponse() on Thread "
							+ android.os.Process.myTid());
		if (result.startsWith("error")) {

			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
			{
				Utils.writeLog("Recharge request result." + result);
			}

			if (rechargeReqNo < APIBean.getInstance().getFundUrls().size() - 1) {
				rechargeReqNo++;				
				// The URL is built on the calling thread and captured as final, so the worker
				// thread sends to the index chosen here.
				final String url = createFormattedURL(APIBean.getInstance().getFundUrls().get(rechargeReqNo), "recharge");
				new Thread() {
					public void run() {
						HttpRequest.REQUEST_ID = 6;
						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
						{
							Utils.writeLog("----------------------Recharge Request------------ ");
							Utils.writeLog("Recharge url ::--- " + url);
						}
						req.request(url);

					}
				}.start();

			} else 
			{
				BrandMain.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pd!=null)
							pd.dismiss();
						new AlertDialog.Builder(BrandMain.this)
								.setMessage("Error (4444) : Recharge unsuccessful")
								.setTitle("Info")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("OK", null).create().show();	
					}
				});			
			}
		} else {
			try {
				// A parse failure is only printed. The success dialog and the balance refresh
				// still run.
				Xml.parse(result, new RechargeHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}
			BrandMain.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pd!=null)
						pd.dismiss();
					new AlertDialog.Builder(BrandMain.this)
							.setMessage("Recharge successful.")
							.setTitle("Info")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("OK", null).create().show();
					// Shows the stored "balance" preference, or "..." when it is not set.
					txtBalance
							.setText((PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).getString(
									"balance", "..."));
				}
			});

		}
	}


	
}
