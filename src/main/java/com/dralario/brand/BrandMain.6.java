package com.dralario.brand;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.BalanceHandler;
import com.dralario.parser.CallLogHandler;
import com.dralario.parser.ProvisionHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;
import java.util.ArrayList;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;

/**
 * Tab host that runs the provision, auth, session, balance and call-log requests through one
 * HttpRequest and handles each response. REQUEST_ID is set before every request: 1 auth, 2
 * session, 3 provision, 4 balance, 5 call log.
 */
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {
	HttpRequest req;
	ProgressDialog pd;
	public boolean	isSettingOpen=false,isRechargeOpen=false;
	/**
	 * Static URL lists and indexes outlive any single instance, so retry positions carry over
	 * between calls until they are reset.
	 */
	public static ArrayList<String>arAuthList;
	public static int arAuthRequestNo = 0;
	public static ArrayList<String>arProvisionList;
	public static int arProvisionRequestNo = 0;
	public static int arSessionRequestNo=0;
	public static int balanceReqNo = 0;
	public static boolean IS_RE_REQUEST=false;
	public static String about_content="",faq_content="";
	TextView txtBalance;
	RelativeLayout parentCalllog;
	ProgressBar pb;

    public static ArrayList<CallBean> callLog;
    private void handleBalanceResponse(String result) {
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleBalanceResponse() on Thread "+Process.myTid());
        }

		if (result.startsWith("error")) {
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
				Utils.writeLog("balance request result."+result);
			}
			if(APIBean.getInstance().getBalanceUrls()!=null){
				HttpRequest.REQUEST_ID=4;
				// retry with the next balance URL while one is left, otherwise report the error
				if(APIBean.getInstance().getBalanceUrls().size()!=0&&APIBean.getInstance().getBalanceUrls().size()!=1
						&&balanceReqNo<APIBean.getInstance().getBalanceUrls().size()-1){
					balanceReqNo++;
					doBalanceRequest();
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							edit.putString("balance", "Error (4444)");
							edit.commit();
							txtBalance.setText("error");
						}
					});
				}
			}

		}
		// This runs for every result, including the "error" ones handled above. The label is then
		// refreshed from the stored "balance" value.
		try {
			Xml.parse(result, new BalanceHandler(getApplicationContext()));
		} catch (SAXException e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance","...."));
			}
		});
	}

	private void handleCalllogResponse(String result) {
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleCallLogResponse() on Thread "+Process.myTid());
        }

		if (result.startsWith("error")) {
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
				Utils.writeLog("call log request result."+result);
			}
			if(APIBean.getInstance().getBalanceUrls()!=null){
				HttpRequest.REQUEST_ID=5;
				// The dialog appears only when there are zero or one call-history URLs.
				if(APIBean.getInstance().getCallHistoryUrls().size()==0||APIBean.getInstance().getCallHistoryUrls().size()==1){
					new AlertDialog.Builder(this).setMessage("Error getting calllog.error<4444>").setTitle("Info").setIcon(
							android.R.drawable.ic_dialog_info).setPositiveButton("OK", null).create().show();
				}
			}
		}
		
		try {
			Xml.parse(result, new CallLogHandler(getApplicationContext()));
		} catch (SAXException e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// The spinner is removed before the list is redrawn, so it does not stay on top of
				// the refreshed log.
				if(pb!=null){
					parentCalllog.removeView(pb);
				}
				getCallLog(callLog, true);
			}
		});
	}

	public void handleAuthResponse(String result){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleAuthResponse() on Thread "+Process.myTid());
        }

        if (result.startsWith("error")) {
			if(arAuthList!=null){
				HttpRequest.REQUEST_ID=1;
				// This wraps back to the first URL after the last, so requests keep cycling
				// round-robin for as long as errors come back.
				if(arAuthRequestNo<arAuthList.size()-1){
					arAuthRequestNo++;
					req.request(arAuthList.get(arAuthRequestNo)+"?username="+"brandclient");
				}else{
					arAuthRequestNo=0;
					req.request(arAuthList.get(arAuthRequestNo)+"?username="+"brandclient");
				}
			}

        }else{
        	try {
        		Xml.parse(result, new AuthHandler(getApplicationContext()));
        	} catch (SAXException e) {
        		e.printStackTrace();
        	}
        	// When IS_RE_REQUEST is set, this only refreshes auth data and starts no new session.
        	if(!IS_RE_REQUEST)
                doSessionRequest();
        }
        
	}

	public void doSessionRequest(){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::doSessionRequest() on Thread "+Process.myTid());
        }

        String url="";
		// A session always starts from the first auth URL, and the session retry index restarts at
		// 0.
		if(arAuthList!=null&&arAuthList.size()!=0){
			url=createFormattedURL(arAuthList.get(0), "session");
			arSessionRequestNo=0;
		}else{
			// This keeps only the part before "?", for example ".../auth?" becomes ".../auth".
			url=createFormattedURL("https://api.brand.example:59509/auth?" .substring(0,"https://api.brand.example:59509/auth?" .indexOf("?")), "session");
		}
		HttpRequest.REQUEST_ID=2;
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
			Utils.writeLog("----------------------Session Request------------ ");
		}
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
			Utils.writeLog("Session url  : "+url);
		}
		req.request(url);
	}
	
	public void handleSessionResponse(String result){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleSessionResponse() on Thread "+Process.myTid());
        }

        if(result.startsWith("error")){
			if(arAuthList!=null){
				HttpRequest.REQUEST_ID=2;
				if(arSessionRequestNo<arAuthList.size()-1){
					arSessionRequestNo++;
					String url=createFormattedURL(arAuthList .get(arSessionRequestNo), "session");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
						Utils.writeLog("re request session request url "+url);
					}
					req.request(url);
				}else{
					arSessionRequestNo=0;
					String url=createFormattedURL(arAuthList .get(arSessionRequestNo), "session");
					if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
						Utils.writeLog("re request session request url "+url);
					}
					req.request(url);
				}
			}
		}
		// This runs even after an error retry. A reply carrying a nonce instead of a session is
		// passed back to the auth handler.
		if(result.contains("<session_id>")){
			try {
				Xml.parse(result, new SessionHandler(getApplicationContext()));
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}else if(result.contains("<nonce>")){
			handleAuthResponse(result);
		}
	}
	
	public void doProvisionRequest(){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::doProvisioinRequest() on Thread "+Process.myTid());
        }

		String original_url="";
		
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "").equals("")){
			original_url="https://api.brand.example:59509/brand/provision?" .substring(0,"https://api.brand.example:59509/brand/provision?" .indexOf("?"));
		}else{
			MyLog.i("provision_key_url ", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", ""));
			String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("provision_key_url", "");
			// Everything after the last "~~~~" is dropped. "a~~~~b~~~~" becomes "a~~~~b" and
			// splits into [a, b], while "a~~~~b" becomes just "a".
			if(url.contains("~~~~")){
				url=url.substring(0, url.lastIndexOf("~~~~"));
			}
			if(url.contains("~~~~")){
				arProvisionList=new ArrayList<String>();
				String []strUrls=url.split("~~~~");
				int noOfUrls = strUrls.length;
				for(int i=0;i<noOfUrls;i++){
					arProvisionList.add(strUrls[i]);
				}
				arProvisionRequestNo = 0;
				original_url=arProvisionList.get(0);
			}else{
				// A blank stored value leaves original_url empty.
				if(!url.trim().equals("")){
					original_url=url;
				}
			}
		}
		HttpRequest.REQUEST_ID=3;
		req.request(createFormattedURL(original_url, "provision"));
	}
	
	public void handleProvisionResponse(String result){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleProvisionResponse()");
        }

        // The offsets are tag lengths: 5 for "<faq>", 9 for "<content>" and 7 for "<about>". Only
        // the first occurrence of each tag is used.
        if(result.contains("<faq>")&&result.contains("</faq>")){
			String faq=result.substring(result.indexOf("<faq>")+5, result.indexOf("</faq>"));
			if(faq.contains("<content>")&&faq.contains("</content>")){
				faq_content=faq.substring(faq.indexOf("<content>")+9, faq.indexOf("</content>"));
				// Only &lt; and &gt; are decoded. Neither pattern has regex metacharacters, so
				// replaceAll acts as a plain replace.
				if(faq_content.contains("&lt;")){
	    			faq_content=faq_content.replaceAll("&lt;", "<");
	    		}
	    		if(faq_content.contains("&gt;")){
	    			faq_content=faq_content.replaceAll("&gt;", ">");
	    		}
			}
	    }
	    if(result.contains("<about>")&&result.contains("</about>")){
			String about=result.substring(result.indexOf("<about>")+7, result.indexOf("</about>"));
			if(about.contains("<content>")&&about.contains("</content>")){
				about_content=about.substring(about.indexOf("<content>")+9, about.indexOf("</content>"));
				if(about_content.contains("&lt;")){
	    			about_content=about_content.replaceAll("&lt;", "<");
	    		}
	    		if(about_content.contains("&gt;")){
	    			about_content=about_content.replaceAll("&gt;", ">");
	    		}
			}
	    }	    
	    
	    try {
			
			Xml.parse(result, new ProvisionHandler(getApplicationContext()));
			if (pd != null) {
				pd.cancel();
			}
			// An empty key shows a non-cancelable dialog whose OK ends the process. This method
			// still goes on to build the auth list below.
			if (APIBean.getInstance().getENCRYPTION_KEY().equals("")) {
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
					Utils.writeLog("Encryption key not found.Error<4005>.");
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(BrandMain.this).setMessage("Error loading key.Error<4005>.").setTitle(
								R.string.app_name).setIcon(R.drawable.ic_mybrand_launcher).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
										Process.killProcess(Process.myPid());
									}
								}).setCancelable(false).show();
					}
				});
			}
			doSipSetting();
			String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
			// The same "~~~~" rule as the provision URL applies: text after the last separator is
			// dropped before splitting.
			if(url.contains("~~~~")){
				url=url.substring(0, url.lastIndexOf("~~~~"));
			}
			// The list is rebuilt on every provision response, and it stays empty when the stored
			// URL is blank.
			arAuthList=new ArrayList<String>();
			if(url.contains("~~~~")){
				String []strUrls=url.split("~~~~");
				int noOfUrls = strUrls.length;
				for(int i=0;i<noOfUrls;i++){
					arAuthList.add(strUrls[i]);
				}
			}else{
				if(!url.trim().equals(""))
					arAuthList.add(url);
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					
				}
			});
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "").trim().equals("")) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "").trim().equals("");
			}

		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	private void doSipSetting() {
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::doSipSetting() on Thread "+Process.myTid()+"\n THIS METHOD HAS BEEN REMOVED AND SHOULD NOT BE CALLED!");
        }
	}

	public void doBalanceRequest() {
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::doBalanceRequest() on Thread "+Process.myTid());
        }

		try {
			HttpRequest.REQUEST_ID = 4;
			// balanceReqNo must index an existing balance URL. Any exception here, such as a
			// missing list or an index out of range, kills the process.
			String url = createFormattedURL((String)APIBean.getInstance().getBalanceUrls().get(balanceReqNo), "balance");
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
				Utils.writeLog("----------------------Balance Request------------ ");
				Utils.writeLog("Balance Url :  "+url);
			}
			MyLog.i("Formated url", ""+url);
			req.request(url);
		} catch (Exception e) {
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the recharge or settings screen and returns false without calling
			// the superclass.
			if(isRechargeOpen){
				showFundScreen();
				break;
			}
			if(isSettingOpen){
				showMoreScreen();
				break;
			}
			moveTaskToBack(false);
			// falls through: the key is then also passed to the superclass
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * The base is the API URL at ReqNo plus the path for the request type. An unrecognised type
	 * passes an empty URL to the other overload.
	 */
	public String createFormattedURL(String requestType, int ReqNo){
        String url = "";
		if(requestType.equalsIgnoreCase("push_registry_record")){
			url = (String)APIBean.getInstance().getApiUrls().get(ReqNo) + APIBean.getInstance().getPushRegistryRecordPath();
		}else if(requestType.equalsIgnoreCase("push_registry_remove")){
			url = (String)APIBean.getInstance().getApiUrls().get(ReqNo) + APIBean.getInstance().getPushRegistryRemovePath();
		}else if(requestType.equalsIgnoreCase("account_info")){
			url = (String)APIBean.getInstance().getApiUrls().get(ReqNo) + APIBean.getInstance().getAccountInfoPath();
		}
        return createFormattedURL(url, requestType);
	}
}
