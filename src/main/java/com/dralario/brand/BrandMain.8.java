package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.CIDGetHandler;
import com.dralario.parser.SmsRateHandler;
import com.dralario.parser.SmsSendHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;
import java.text.DecimalFormat;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;

/**
 * Tab activity that runs the SMS and caller ID flows. Each flow shows a progress dialog, then
 * builds a URL on a worker thread from the APIBean list at the current index and sends it through
 * req. The handle methods take the replies, and any reply starting with "error" moves on to the
 * next URL in the same list.
 */
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {    
    
    
    /**
     * Used from worker threads. It must be assigned before any of the request methods run.
     */
    HttpRequest req;

    /**
     * Index into the matching APIBean URL list for the request currently being tried. It moves
     * forward on each "error" reply.
     */
    public static int smsRateReqNo = 0, smsSendReqNo = 0;
    public static int cidGetReqNo = 0, cidRegisterReqNo = 0, cidActivateReqNo = 0, cidDeactivateReqNo = 0;
   
    
    
    /**
     * Boxed Booleans, so they are null until a response handler sets them.
     */
    public static Boolean bCallerIdActivated, bCallerIdRequested; 

    // sms variables
    private static Dialog dialog_sms ;
    public static String strSmsRate = ""; 
    private static String strSmsPhoneNumber = ""; 
    ProgressDialog pd; 
    
    private void smsSendRequest(String strPhoneNumber, String strMessage)
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::smsSendRequest() on Thread "+Process.myTid());
        
        // Numbers shorter than 4 characters are rejected, not only empty ones, even though the
        // toast says "empty".
        if (strPhoneNumber.length() < 4 ) // minimum number of digits to call
        {
            Toast toast = Toast.makeText(getBaseContext(), "Phone number must not be empty.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            return;
        }       
        if (strMessage.length() < 1)
        {
            Toast toast = Toast.makeText(getBaseContext(), "Message body must not be empty.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            return;
        }
        // A message must be 1 to 160 characters. Longer text is refused here rather than split.
        if (strMessage.length() > 160) 
        {
            Toast toast = Toast.makeText(getBaseContext(), "Message must be limited to 160 characters.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            return;
        }

        // do sms get rate API
        smsRateRequest(strPhoneNumber);

    }
  
    
    private void smsRateRequest(final String strPhoneNumber)
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::smsRateRequest() on Thread "+Process.myTid());
        
        // Start from the first rate URL on every new attempt, so an earlier failover does not
        // carry over.
        smsRateReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Getting SMS Rate...");
        // Cancelling only closes the dialog. The worker thread keeps running, and its response is
        // still handled later.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface arg0) 
            {
                pd.dismiss();
            }
        });
        pd.show();

        new Thread() 
        {
            public void run() 
            {
                try
                {
                    // REQUEST_ID is static and shared by every flow, so it is set to this flow's
                    // id (9 for SMS rate) right before request(). Two requests in flight at once
                    // would leave only the last id written.
                    HttpRequest.REQUEST_ID = 9;
                    String url = createFormattedURL((String) APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo), "sms_rate");
                    
                    // When the "Debug" preference is "1", each request URL is also written to the
                    // log file.
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                   	 Utils.writeLog("----------------------Sms Rate Request------------ ");
                   	 Utils.writeLog("Sms Rate Url :  "+url);
                   }
                    MyLog.i("Formated url", ""+url);
                    MyLog.i("ALANTEST", ""+url);
                    req.request(url);
                }
                catch(Exception e)
                {
                    // Any exception while building or sending the first request ends the whole
                    // process. This includes an empty URL list, where get(0) throws, and req still
                    // being null.
                    Process.killProcess(Process.myPid());
                }
            }
        }.start();
    }

    private void smsSendRequest(final String strPhoneNumber)
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::smsSendRequest() on Thread "+Process.myTid());
        
        smsSendReqNo = 0;

        pd = new ProgressDialog(this);
        pd.setMessage("Sending SMS...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface arg0) 
            {
                pd.cancel();
            }
        });
        pd.show();
        
        new Thread() 
        {
            public void run() 
            {

                try
                {
                    HttpRequest.REQUEST_ID = 10;
                    String url = createFormattedURL((String) APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo), "sms_send");
                    
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                           	 Utils.writeLog("----------------------Sms Send Request------------ ");
                           	 Utils.writeLog("Sms Send Url :  "+url);
                           }
                    MyLog.i("Formated url", ""+url);
                    MyLog.i("ALANTEST", ""+url);
                    req.request(url);
                }
                catch(Exception e)
                {
                    Process.killProcess(Process.myPid());
                }
                
            }
        }.start();
    }
    
    private void handleSmsRateResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::handleSmsRateResponse() on Thread "+Process.myTid());
        
        // The progress dialog is closed on every reply, including an error reply that goes on to
        // retry, so the retry runs with no dialog shown.
        pd.cancel();
        if(strResult.startsWith("error"))
        {
        	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
       	    	Utils.writeLog("Sms Rate request result."+strResult);
       	    }
            // Retry only while a later URL exists. With 3 URLs the indexes tried are 0, 1 and 2,
            // and an error on index 2 goes to the final error dialog instead.
            if(smsRateReqNo<APIBean.getInstance().getSmsRateUrls().size()-1)
            {
                smsRateReqNo++;
                final String url = createFormattedURL((String) APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo), "sms_rate");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = 9;
                        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                           	 Utils.writeLog("----------------------Sms Rate Request------------ ");
                           	 Utils.writeLog("Sms Rate url ::--- "+url);
                           }
                        req.request(url);
                    }
                }.start();
            }
            else
            {
            	// UI work is posted with runOnUiThread so dialogs are shown on the UI thread,
            	// whichever thread delivers the response.
            	runOnUiThread(new Runnable() {
        			public void run() {
        				if(pd!=null)
        					pd.dismiss();
        					new AlertDialog.Builder(BrandMain.this)
                            .setMessage("Error (4444) : Sms Rate unsuccessful").setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK",null).create().show();
        			}
        		});
            }
        }
        else
        {
            try {
                // A SAXException is only printed. The flow still goes on to the confirmation
                // below.
                Xml.parse(strResult,new SmsRateHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }
            
            runOnUiThread(new Runnable() {
                public void run() {
                	if(pd!=null)
						pd.dismiss();
                	
                	// A null or empty rate is shown as "0.00" so Float.valueOf does not throw.
                	// This also covers a reply that failed to parse above, which still reaches
                	// this dialog.
                	if(strSmsRate == null || strSmsRate.equals(""))
                		strSmsRate = "0.00";
                	
                    new AlertDialog.Builder(BrandMain.this)
                    .setMessage("This message will cost $"+new DecimalFormat("#.##").format(Float.valueOf(strSmsRate))+" to send. Would you like to continue?").setTitle("Info")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do sms send api
                            smsSendRequest(strSmsPhoneNumber);
                        }})
                    .setNegativeButton("Cancel",null)
                    .create().show();
                }
            });
        }
    }

    private void handleSmsSendResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::handleSmsSendResponse() on Thread "+Process.myTid());  
        
        if(strResult.startsWith("error"))
        {
        	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
       	    	Utils.writeLog("Sms Send request result."+strResult);
       	    }
        	if(smsSendReqNo<APIBean.getInstance().getSmsSendUrls().size()-1)
            {
        		smsSendReqNo++;
                final String url = createFormattedURL((String) APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo), "sms_send");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = 10;
                        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                           	 Utils.writeLog("----------------------Sms Send Request------------ ");
                           	 Utils.writeLog("Sms Send url ::--- "+url);
                           }
                        req.request(url);
                    }
                }.start();
            }
            else
            {
            	runOnUiThread(new Runnable() {
        			public void run() {
        				if(pd!=null)
        					pd.dismiss();
        					new AlertDialog.Builder(BrandMain.this)
                            .setMessage("Error (4444) : Sms Send unsuccessful").setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK",null).create().show();
        			}
        		});
            }
        }
        else
        {
            try {
                Xml.parse(strResult,new SmsSendHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }
            
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(getBaseContext(), "Your message has been sent.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    if(pd!=null)
    					pd.dismiss();
                }
            });
            
            // The compose dialog is closed only after a successful send, so after a failure the
            // user can retry without retyping.
            if(dialog_sms!=null)
    			dialog_sms.dismiss();
            
            // A successful send is always followed by a balance request.
            doBalanceRequest();
        }
    }
    
    // *** callerid    
    public void callerIdGet()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::callerIdGet() on Thread "+Process.myTid());
       
        // Any earlier progress dialog is dismissed before pd is replaced, so it does not stay on
        // screen with no reference left to close it.
        if(pd != null)
			   pd.dismiss();
        pd = new ProgressDialog(this);
        pd.setMessage("Getting Caller ID Info...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface arg0) 
            {
                pd.cancel();
            }
        });
        pd.show();
        
        new Thread() 
        {
            public void run() 
            {
                try
                {
                    HttpRequest.REQUEST_ID = 11;
                    String url = createFormattedURL((String) APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo), "cid_get");
                    
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                   	 Utils.writeLog("----------------------Get Caller ID Request------------ ");
                   	 Utils.writeLog("Get Caller ID Url :  "+url);
                   }
                    MyLog.i("Formated url", ""+url);
                    req.request(url);
                }
                catch(Exception e)
                {
                    Process.killProcess(Process.myPid());
                }
                
            }
        }.start();
    }
    
    public void callerIdRegister()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::callerIdRegister() on Thread "+Process.myTid());
        
        pd = new ProgressDialog(this);
        pd.setMessage("Registering Caller ID...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface arg0) 
            {
                pd.cancel();
            }
        });
        pd.show();
        
        new Thread() 
        {
            public void run() 
            {
                try
                {
                    HttpRequest.REQUEST_ID = 12;	
                    String url = createFormattedURL((String) APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo), "cid_register");
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                      	 Utils.writeLog("----------------------Register Caller ID Request------------ ");
                      	 Utils.writeLog("Register Caller ID Url :  "+url);
                      }
                    
                    MyLog.i("Formated url", ""+url);
                    req.request(url);
                }
                catch(Exception e)
                {
                    Process.killProcess(Process.myPid());
                }
                
            }
        }.start();
    }
    
    public void callerIdActivate()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::callerIdActivate() on Thread "+Process.myTid());
        
        // Activation always starts from the first URL in its list.
        cidActivateReqNo = 0;
        
        pd = new ProgressDialog(this);
        pd.setMessage("Activating Caller ID...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface arg0) 
            {
                pd.cancel();
            }
        });
        pd.show();
        
        new Thread() 
        {
            public void run() 
            {
                try
                {
                    HttpRequest.REQUEST_ID = 13;
                    String url = createFormattedURL((String) APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo), "cid_activate");
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                      	 Utils.writeLog("----------------------Activate Caller ID Request------------ ");
                      	 Utils.writeLog("Activate Caller ID Url :  "+url);
                      }
                    MyLog.i("Formated url", ""+url);
                    req.request(url);
                }
                catch(Exception e)
                {
                    Process.killProcess(Process.myPid());
                }
                
            }
        }.start();
    }

    public void callerIdDeactivate()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::calerIdDeactivate() on Thread "+Process.myTid());
        
        // Deactivation always starts from the first URL in its list.
        cidDeactivateReqNo = 0;
        
        pd = new ProgressDialog(this);
        pd.setMessage("Deactivating Caller ID Info...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface arg0) 
            {
                pd.cancel();
            }
        });
        pd.show();
        
        new Thread() 
        {
            public void run() 
            {
                try
                {
                    HttpRequest.REQUEST_ID = 14;
                    String url = createFormattedURL((String) APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo), "cid_deactivate");
                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                      	 Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
                      	 Utils.writeLog("Deactivate Caller ID Url :  "+url);
                      }
                    MyLog.i("Formated url", ""+url);
                    req.request(url);
                }
                catch(Exception e)
                {
                    Process.killProcess(Process.myPid());
                }
                
            }
        }.start();
    }

    
    private void handleCidGetResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::onhandleCidGetResponse() on Thread "+Process.myTid());  
        
        if(strResult.startsWith("error"))
        {
        	 if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                 Utils.writeLog("Get Caller ID request result."+strResult);
             }
        	// Same failover rule as SMS: move to the next Get URL while one is left, otherwise
        	// show the final error.
        	if(cidGetReqNo<APIBean.getInstance().getCallerIdGetUrls().size()-1)
            {
        		cidGetReqNo++;
                final String url = createFormattedURL((String) APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo), "cid_get");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = 11;
                        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                              	 Utils.writeLog("----------------------Get Caller ID Request------------ ");
                              	 Utils.writeLog("Get Caller ID url ::--- "+url);
                              }
                        req.request(url);
                    }
                }.start();
            }
            else
            {
            	runOnUiThread(new Runnable() {
        			public void run() {
        				if(pd!=null)
        					pd.dismiss();
        					new AlertDialog.Builder(BrandMain.this)
                            .setMessage("Error (4444) : Get Caller ID was unsuccessful").setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK",null).create().show();
        			}
        		});
            }
        }
        else
        {
            try {
                // Caller ID state is read from the parsed reply. The UI is refreshed even if
                // parsing failed.
                Xml.parse(strResult,new CIDGetHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }
            callerIdUpdateUI();            
        }
    }
    
    private void handleCidDeactivateResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::onhandleCidDeactivateResponse() on Thread "+Process.myTid());  
        
        if(strResult.startsWith("error"))
        {
        	 if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                 Utils.writeLog("Deactivate Caller ID request result."+strResult);
             }
        	if(cidDeactivateReqNo<APIBean.getInstance().getCallerIdDeactivateUrls().size()-1)
            {
        		cidDeactivateReqNo++;
                final String url = createFormattedURL((String) APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo), "cid_deactivate");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = 14;
                        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                              	 Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
                              	 Utils.writeLog("Deactivate Caller ID url ::--- "+url);
                              }
                        req.request(url);
                    }
                }.start();
            }
            else
            {
            	runOnUiThread(new Runnable() {
        			public void run() {
        				if(pd!=null)
        					pd.dismiss();
        					new AlertDialog.Builder(BrandMain.this)
                            .setMessage("Error (4444) : Deactivate Caller ID was unsuccessful").setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK",null).create().show();
        			}
        		});
            }
        }
        else
        {
        	// After deactivation the caller ID is no longer active but counts as requested, so the
        	// UI offers activation next.
        	bCallerIdActivated = false;
        	bCallerIdRequested = true; // so that it flips to activate
        	callerIdUpdateUI();
        }
    }
    
    private void handleCidRegisterResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::onhandleCidRegisterResponse() on Thread "+Process.myTid());  
        
        if(strResult.startsWith("error"))
        {
        	 if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                 Utils.writeLog("Register Caller ID request result."+strResult);
             }
        	if(cidRegisterReqNo<APIBean.getInstance().getCallerIdRegisterUrls().size()-1)
            {
        		cidRegisterReqNo++;
                final String url = createFormattedURL((String) APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo), "cid_register");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = 12;
                        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                              	 Utils.writeLog("----------------------Register Caller ID Request------------ ");
                              	 Utils.writeLog("Register Caller ID url ::--- "+url);
                              }
                        req.request(url);
                    }
                }.start();
            }
            else
            {
            	runOnUiThread(new Runnable() {
        			public void run() {
        				if(pd!=null)
        					pd.dismiss();
        					new AlertDialog.Builder(BrandMain.this)
                            .setMessage("Error (4444) : Register Caller ID was unsuccessful").setTitle("Info")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("OK",null).create().show();
        			}
        		});
            }
        }
        else
        {
        	bCallerIdActivated = false;
        	bCallerIdRequested = false; // so that it flips to register
        	callerIdUpdateUI();
        }
    }


}
