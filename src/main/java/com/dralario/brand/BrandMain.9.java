package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.csipsimple.api.SipCallSession;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AccountInfoHandler;
import com.dralario.parser.CallDetailHandler;
import com.dralario.parser.DestinationParser;
import com.dralario.parser.PackageGetActiveHandler;
import com.dralario.push.Push;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;
import java.util.ArrayList;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;

/**
 * Tab host activity for the account and caller ID screens. It issues the HTTP requests through
 * req, and the handle*Response methods process their results, falling over to the next configured
 * URL when a result starts with "error".
 */
public class BrandMain extends TabActivity implements View.OnClickListener, HttpListener {

	private static TextView lblCIDStep1 ;
    private static TextView lblCIDStep2 ;
    private static Button btnCIDWhyMobile ;
    private static Button btnCIDDisable ;
    private static EditText txtCallerId ;
    private static Button btnCIDMobileSubmit ;    
    private static EditText txtCIDValidationCode ;
    private static Button btnCIDCodeSubmit ;    
    private static TextView lblCIDtext ;
    
    public static Boolean bCallerIdActivated ;
    public static Boolean bCallerIdRequested ;
    
    Dialog dialog ;
    ProgressDialog pd;
    Dialog accountPackageDlg;
    Dialog callInfoDialog;

    TextView txtBalance;
    TextView txtNumber;
    /**
     * Each counter is the index of the URL currently tried in its list. Failed responses advance
     * it to pick the next URL for the retry.
     */
    public static int cidActivateReqNo = 0;
    public static int packageGetActiveReqNo = 0;
    public static int pushRegistryRecordReqNo = 0;
    public static int pushRegistryRemoveReqNo = 0;
    public static int accountInfoReqNo = 0;

    public static String strCallerId = "" ;
    /**
     * Shown in the call detail dialog; read when the dialog is built, not bound to it.
     */
    public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String COST = "";
    public static String DURATION = "";
    public static String DATE = "";
	public static String TIME = "";
	
	private static Dialog dialog_curr_view ;

	/**
	 * Holds -1 while no call is known; CallStateReceiver sets it from each broadcast and resets it
	 * to -1 when the call has ended.
	 */
	private int currentCallId = -1;
	private boolean callStateChanged = false;
	
	HttpRequest req;
	
	public class ContactAccount{
		public long rawContactId;
		public String name;
		public String type;
	}
	
	/**
	 * Handles the caller ID activation reply. A reply starting with "error" retries with the next
	 * activation URL; any other reply marks caller ID as activated and requested.
	 */
	private void handleCidActivateResponse(String result) {
		
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL", "Main::onhandleCidActivateResponse() on Thread "+android.os.Process.myTid()); 

        if (result.startsWith("error")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			if (sharedPrefs.getString("Debug", "").equals("1")) {
				Utils.writeLog("Activate Caller ID request result."+result);	
			}

			// Retry with the next caller ID activation URL, if any is left
			if(cidActivateReqNo < APIBean.getInstance().getCallerIdActivateUrls().size() - 1) {
                cidActivateReqNo++;
                
            	final String url =  createFormattedURL((String) APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo), "cid_activate");

 				// The retry runs on a new thread so the request is not issued from the calling
 				// thread.
 				new Thread() {
 					public void run() {
                        // REQUEST_ID is a shared static. It is set to this request's number, 13,
                        // right before the request, as every request method here does with its own
                        // number.
                        HttpRequest.REQUEST_ID = 13;
 						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
 							Utils.writeLog("----------------------Activate Caller ID Request------------ ");						
 							Utils.writeLog("Activate Caller ID url ::--- " + url);
 						}
 						req.request(url);
 						
 					};
 				}.start();

			}else {
				// Dialogs and pd may only be touched on the UI thread, so the final failure is
				// posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						if(pd != null)
							pd.dismiss();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(BrandMain.this);
						builder.setMessage("Error (4444) : Register Caller ID was unsuccessful").setTitle("Info")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("OK", null)
							.create()
							.show();
					}
				});
        	}
        }else{
        	BrandMain.bCallerIdActivated = true ;
        	BrandMain.bCallerIdRequested = true ;
        	callerIdUpdateUI() ;
        }
    }

	/**
	 * Refreshes the caller ID section of dialog_curr_view from the static caller ID state, on the
	 * UI thread.
	 */
	private void callerIdUpdateUI() {
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL", "Main::callerIdUpdateUI() on Thread "+android.os.Process.myTid()); 

    	runOnUiThread(new Runnable() {
    	public void run() {
			// Views are looked up again on every refresh, because dialog_curr_view may be a
			// different dialog each time.
			try{
				
				lblCIDtext = (TextView) dialog_curr_view.findViewById(R.id.lblCIDtext);
			    btnCIDDisable = (Button) dialog_curr_view.findViewById(R.id.btnCIDDisable);
	
			    btnCIDWhyMobile = (Button) dialog_curr_view.findViewById(R.id.btnCIDWhyMobile);
			    lblCIDStep1 = (TextView) dialog_curr_view.findViewById(R.id.lblCIDStep1);
			    txtCallerId = (EditText) dialog_curr_view.findViewById(R.id.txtCallerId);
			    btnCIDMobileSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDMobileSubmit);
			    
			    lblCIDStep2 = (TextView) dialog_curr_view.findViewById(R.id.lblCIDStep2);
			    txtCIDValidationCode = (EditText) dialog_curr_view.findViewById(R.id.txtCIDValidationCode);
			    btnCIDCodeSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDCodeSubmit);
	
			}catch (Exception e) {
				// If the lookup throws, for example while dialog_curr_view is null, nothing below
				// runs, including the pd dismissal.
				return ;
			}
		    
		    // Both flags start as null Booleans and are unboxed below, so they default to false
		    // here.
		    if(bCallerIdActivated == null){
		    	bCallerIdActivated = false ;
		    	bCallerIdRequested = false ;
		    }
		    
        	// An activated caller ID shows only the number and the disable button; the entry and
        	// validation steps are hidden.
        	if((strCallerId != "") && (bCallerIdActivated)){

        		lblCIDtext.setText(strCallerId);
            	btnCIDWhyMobile.setVisibility(View.GONE) ;
        		lblCIDStep1.setVisibility(View.GONE) ;
                txtCallerId.setVisibility(View.GONE) ;
                btnCIDMobileSubmit.setVisibility(View.GONE) ;
                lblCIDStep2.setVisibility(View.GONE) ;
                txtCIDValidationCode.setVisibility(View.GONE) ;
                btnCIDCodeSubmit.setVisibility(View.GONE) ;
                
            	btnCIDDisable.setVisibility(View.VISIBLE) ;
            	
        	}else{

            	// The text tells a submitted number awaiting its validation code apart from none
            	// submitted.
            	if(bCallerIdRequested){
            		lblCIDtext.setText("pending activation.");
            	}else{
            		lblCIDtext.setText("not set.");
            	}

        		btnCIDDisable.setVisibility(View.GONE) ;
            	btnCIDWhyMobile.setVisibility(View.VISIBLE) ;
        		lblCIDStep1.setVisibility(View.VISIBLE) ;
                txtCallerId.setVisibility(View.VISIBLE) ;
                btnCIDMobileSubmit.setVisibility(View.VISIBLE) ;
                lblCIDStep2.setVisibility(View.VISIBLE) ;
                txtCIDValidationCode.setVisibility(View.VISIBLE) ;
                btnCIDCodeSubmit.setVisibility(View.VISIBLE) ;
                // While activation is pending, the submitted number is put back and focus moves to
                // the validation code field.
                if((strCallerId != "") && (bCallerIdRequested)){
                	txtCallerId.setText(strCallerId);
                	txtCIDValidationCode.requestFocus() ;
                }
        		
        	}

			if(pd != null)
				pd.dismiss();
        }});
    	
    }
    
    /**
     * Parses the call detail XML and shows the result in a new dialog. Parse errors are ignored,
     * so the dialog still opens with whatever values are current.
     */
    public void handleCallDetailResponse(String xml) {
		
		try {
			Xml.parse(xml, new CallDetailHandler(getApplicationContext()));
		}catch (Exception e) {
		}

		runOnUiThread(new Runnable() {
			
			public void run() {
				
				// "....." is shown when no balance has been stored yet.
				txtBalance.setText(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("balance", "....."));

			}
		});
 
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(pd != null)
						pd.dismiss();
					
					// Dismisses any earlier call detail dialog first, so only one is ever on
					// screen.
					if(callInfoDialog != null){
						callInfoDialog.dismiss();
					}

		        	callInfoDialog = new Dialog(BrandMain.this);
		        	callInfoDialog.setTitle("Call Detail");
		        	callInfoDialog.setContentView(R.layout.call_detail);

					Button btnCallDetailCancel = (Button) callInfoDialog.findViewById(R.id.btnCallDetailCancel);
					Button btnCallDetailClose = (Button) callInfoDialog.findViewById(R.id.btnCallDetailClose);

					TextView txtDestinationName = (TextView) callInfoDialog.findViewById(R.id.txtName);
					TextView txtDestinationNumber = (TextView) callInfoDialog.findViewById(R.id.txtNumber);
					TextView txtCost = (TextView) callInfoDialog.findViewById(R.id.txtCost);
					TextView duration = (TextView) callInfoDialog.findViewById(R.id.txtDuration);
					TextView date = (TextView) callInfoDialog.findViewById(R.id.txtDate);

					txtDestinationName.setText(DESTINATION_NAME);
					txtDestinationNumber.setText(DESTINATION_NUMBER);
					txtCost.setText(COST);
					duration.setText(DURATION);
					date.setText(DATE + " " + TIME);
					
					RelativeLayout relParent = (RelativeLayout)callInfoDialog.findViewById(R.id.widget32);

					View dateField = (View)callInfoDialog.findViewById(R.id.txtDate);
					View dateDesc = (View)callInfoDialog.findViewById(R.id.txtD);

					// Date and its label are hidden, so DATE and TIME set above do not show.
					dateField.setVisibility(View.GONE);
					dateDesc.setVisibility(View.GONE);
					
					btnCallDetailCancel.setText("Close");
					// Both buttons are removed from the layout, so the dialog is closed through
					// the key listener below.
					relParent.removeView(btnCallDetailCancel);
					btnCallDetailCancel.setText("Close");
					btnCallDetailClose.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							callInfoDialog.dismiss();
						}
					});
					relParent.removeView(btnCallDetailClose);
					
					callInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		        		// Any key event dismisses the dialog. Returning false lets the event go on
		        		// to normal handling.
		        		public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
		        			if(callInfoDialog != null)
		        					dialog.dismiss();
		        			return false;
		        		}
		        	});
					callInfoDialog.show(); 
					

				} catch (Exception e){}
			}
		});
    }

    public void handleRateResponse(String xml) {
		
		try {
			Xml.parse(xml, new DestinationParser(getApplicationContext()));
		}catch (Exception e) {
		}
 
		runOnUiThread(new Runnable() {
			
			public void run() {
			}
		});
    }

    /**
     * Waits last_call_delay seconds and then requests the last call's details, on a new thread
     * because of the sleep and the network call. A missing or non-numeric delay falls back to 5;
     * "3" gives a 3000 ms sleep.
     */
    public void requestCallInfo() {
 				
        new Thread() {
            public void run() {

    		    int callDelay = 5;

    		    try {
    		    	callDelay = Integer.parseInt(APIBean.getInstance().last_call_delay);
    		    }catch(Exception e){
    		    }

    		    try {
    		    	Thread.sleep(callDelay * 1000);
    		    } catch (InterruptedException e) {
    		    	e.printStackTrace();
    		    }
           
		        HttpRequest.REQUEST_ID = 15;	
				
				// Only the first last-call URL is used; this request has no failover to other
				// URLs.
				String url = createFormattedURL((String) APIBean.getInstance().getLastCallUrls().get(0), "call_detail");
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				if (sharedPrefs.getString("Debug", "").equals("1")) { 
					Utils.writeLog("-----------------------------Call Detail request-----------------------------");						
					Utils.writeLog("Call Detail url  : "+url);
				}
				
				req.request(url);
            };
        }.start();

         			   
    }
    
    /**
     * Handles the account info reply. On "error" it retries with the next API URL; after the last
     * URL fails it shows an error dialog.
     */
    public void handleAccountInfoResponse(String result) {
    	
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL", "Main::handleAccountInfoResponse() on Thread "+android.os.Process.myTid()); 

        if (result.startsWith("error")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
			if (sharedPrefs.getString("Debug", "").equals("1")) {
				Utils.writeLog("account info request result" + result);	
			}
			
			if(APIBean.getInstance().getApiUrls() != null) {
        		HttpRequest.REQUEST_ID = 20;	
        		accountInfoReqNo++;
                
                // With 2 API URLs: a failure at index 0 retries index 1; a failure at index 1
                // makes the index 2, which is not below 2, so the error dialog shows.
                if (accountInfoReqNo < APIBean.getInstance().getApiUrls().size()) {
                	requestAccountInfo();
                	return;
                } else {
            		runOnUiThread(new Runnable() {
    					public void run() {
    						if(pd != null)
    							pd.dismiss();
    						
    						AlertDialog.Builder builder = new AlertDialog.Builder(BrandMain.this);
    						builder.setMessage("Error (4444) : Account Info request was unsuccessful").setTitle("Info")
    							.setIcon(android.R.drawable.ic_dialog_info)
    							.setPositiveButton("OK", null)
    							.create()
    							.show();
    					}
    				});
                }
        	}
		}
           	
        // When no retry was issued, execution reaches this point even for an error reply, so the
        // parse and UI refresh below still run.
        AccountInfoHandler packageGetActiveHandler = new AccountInfoHandler(getApplicationContext());
		try {
			Xml.parse(result, packageGetActiveHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(pd != null)
					pd.dismiss();
				
				txtBalance.setText(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("balance", "......"));
				
				// The push category is "reseller_" plus the stored reseller id, for example
				// "reseller_42"; "reseller_00000" when none is stored.
				Push.setCatergory(getApplicationContext(), "reseller_" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("reseller_id", "00000"));
				
	            // FIRST_LOGIN defaults to 1 and is set to 0 once the welcome dialog is shown, so
	            // the dialog appears only once per stored preferences.
	            if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("FIRST_LOGIN", 1) == 1) {
	                MyLog.d("BrandMain", "FIRST_LOGIN");
	            	String message  = "\nThank you for installing 1LegCall\n";
	            	String did = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("my_did", null);
	            	if(did != null) {
	            		message += "\nYour phone number is: "+did+"\n";
	            	}
	            	if(Constants.ENABLE_MYPLAN) {
	            		message += "\nTIP: Account details can always be found in More -> My Plan\n";
	            	}
	            	
					AlertDialog.Builder builder = new AlertDialog.Builder(BrandMain.this);
					builder.setIcon(R.drawable.ic_mybrand_launcher)
						.setTitle("Welcome to 1LegCall!")
						.setMessage(message).setPositiveButton("OK", null).create().show();
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("FIRST_LOGIN", 0).commit();
	            }
			}
		});
    }
    
    /**
     * Handles the active package reply and shows the packages in the My Plan dialog. Retries and
     * errors follow the same pattern as the account info reply.
     */
    public void handleAccountPackageInfoResponse(String result) {
    	
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL", "Main::handleAccountPackageInfoResponse() on Thread "+android.os.Process.myTid()); 

        if (result.startsWith("error")) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
			if (sharedPrefs.getString("Debug", "").equals("1")) {
				Utils.writeLog("packet get request result." + result);	
			}
			
			if(APIBean.getInstance().getApiUrls() != null) {
        		HttpRequest.REQUEST_ID = 17;	
        		packageGetActiveReqNo++;
                
                if (packageGetActiveReqNo < APIBean.getInstance().getApiUrls().size()) {
                	requestAccountPackageInfo();
                	return;
                } else {
            		runOnUiThread(new Runnable() {
    					public void run() {
    						if(pd != null)
    							pd.dismiss();
    						
    						AlertDialog.Builder builder = new AlertDialog.Builder(BrandMain.this);
    						builder.setMessage("Error (4444) : My Plan request was unsuccessful").setTitle("Info")
    							.setIcon(android.R.drawable.ic_dialog_info)
    							.setPositiveButton("OK", null)
    							.create()
    							.show();
    					}
    				});
                }
        	}
		}
           	
        final PackageGetActiveHandler packageGetActiveHandler = new PackageGetActiveHandler(getApplicationContext());
		try {
			Xml.parse(result, packageGetActiveHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(pd != null)
					pd.dismiss();
				
				try {
					ArrayList<String> packages = packageGetActiveHandler.getPackages();
					if(pd != null)
						pd.dismiss();
	
					if(accountPackageDlg != null){
						accountPackageDlg.dismiss();
					}
	
	    		    accountPackageDlg = new Dialog(BrandMain.this);
	    		    accountPackageDlg.setTitle("My Plan");
	    		    accountPackageDlg.setContentView(R.layout.my_plan);
	    	
					ArrayList<TextView> packageView = new ArrayList<TextView>();
					
					packageView.add((TextView)accountPackageDlg.findViewById(R.id.txtPlan1));
					packageView.add((TextView)accountPackageDlg.findViewById(R.id.txtPlan2));

					// At most two packages are shown, one per plan field. An empty or null entry
					// hides its field. A field without a matching entry keeps its layout text; a
					// single package leaves txtPlan2 as it is.
					for(int i=0; i < packageView.size(); i++) {
						String currentPackage;
						if (i < packages.size()) {
							currentPackage = (String)packages.get(i);
	
							if(currentPackage != null && currentPackage.length() > 0) {						
								packageView.get(i).setText(currentPackage);
							} else {
								packageView.get(i).setVisibility(View.GONE);
							}
						}
					}
					accountPackageDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
		        		public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
		        			if(accountPackageDlg != null)
		        					dialog.dismiss();
		        			return false;
		        		}
		        	});
		    		accountPackageDlg.show(); 
		    		
				} catch(Exception e){}
			}
		});
		
    }

    /**
     * packageGetActiveReqNo must be below the number of API URLs, or get() throws.
     */
    public void requestAccountPackageInfo() {
        HttpRequest.REQUEST_ID = 17;	
        
        // The endpoint path is appended to the API base URL at the current failover index.
        String url = createFormattedURL(APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo) + "/ascent/package_get_active", "package_get_active");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Package Get Active request-----------------------------");						
			Utils.writeLog("Package Get Active : "+url);
		}
		
		req.request(url);
   	
    }

    public void requestPushRegistryRecord() {
        HttpRequest.REQUEST_ID = 18;	
		
		String url = createFormattedURL("push_registry_record", pushRegistryRecordReqNo);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Push Registry Record request-----------------------------");						
			Utils.writeLog("Push Registry Record : "+url);
		}
		
		req.request(url);
    }

    public void requestPushRegistryRemove() {
        HttpRequest.REQUEST_ID = 19;	
		
		String url = createFormattedURL("push_registry_remove", pushRegistryRemoveReqNo);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Push Registry Remove request-----------------------------");						
			Utils.writeLog("Push Registry Remove : "+url);
		}
		
		req.request(url);
    }

    public void requestAccountInfo() {
        HttpRequest.REQUEST_ID = 20;	
		
		String url = createFormattedURL("account_info", accountInfoReqNo);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Account Info request-----------------------------");						
			Utils.writeLog("Account Info : "+url);
		}
		
		req.request(url);
    }

	/**
	 * Tracks call state broadcasts. When a call has ended it shows a progress dialog and asks for
	 * that call's details.
	 */
	private class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects a SipCallSession under "call_info"; a broadcast without extras or without it
			// throws here.
			SipCallSession s = intent.getExtras().getParcelable("call_info");
			currentCallId = s.getCallId();
			if(s.isAfterEnded()) {
				currentCallId = -1;
				if(pd != null){
					pd.dismiss();
					pd = null;
				}
				// Any previous progress dialog is dismissed and replaced, so one progress dialog
				// covers the call detail request.
				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Getting call data...");
				pd.show();
				requestCallInfo();
			}
			// Set on every broadcast, whether or not the call has ended.
			callStateChanged = true;
		}
	}	
}
