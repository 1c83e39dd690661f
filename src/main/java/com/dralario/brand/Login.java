/*
 * Signs a user in to a SIP account and hands off to BrandMain once the account registers. The
 * login button saves the credentials, writes a SIP profile row through the SipProfile content
 * provider, starts and binds the SIP service, waits for the binding, and writes SIP stack
 * preferences. On first use it also stops and restarts the service. regStateReceiver and
 * AccountStatusContentObserver watch the account status and call hasRegistered, which starts
 * BrandMain once and finishes the activity. HTTP calls for session setup, log upload and sign-up
 * are signed in createFormattedURL, and the answers come back through notifyResponse, which
 * dispatches on the shared static HttpRequest.REQUEST_ID together with the BrandMain counters nc,
 * arSessionRequestNo and logReqNo.
 */
package com.dralario.brand;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipConfigManager;
import com.csipsimple.api.SipProfile;
import com.csipsimple.api.SipProfileState;
import com.csipsimple.service.SipService;
import com.csipsimple.utils.AccountListUtils;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 * The activity is also the HttpListener for every HttpRequest it creates, so all HTTP answers,
 * whatever their purpose, arrive in notifyResponse.
 */
public class Login extends Activity implements HttpListener {

	/**
	 * Set to true only in hasRegistered, right after regStateReceiver is unregistered. It keeps
	 * BrandMain from being started twice and tells onDestroy whether the receiver still has to be
	 * unregistered.
	 */
	private boolean DIALER_LAUNCHED = false;
	ProgressDialog pd;
	HttpRequest req;
	TextView txtLabel;
	Button btnOk, btnLaunchSignup, btnSignupCancel, btnSignupSend,
			btnRegister, btnForgotPwd, btnWhyMobile;
	Spinner spnNewCountry, spnNewLanguage;
	EditText edtUser, edtPwd, txtNewUsername, txtNewPassword,
			txtNewConfirmPassword, txtNewEmail, txtNewMobilePhone;
	CheckBox chkSaveLogin, chkTermsOfService;
	Dialog signup_dialog;
	Boolean bTermsOfService;
	String strNewUsername, strNewPassword, strNewEmailAddress, strCountry,
			strLanguage, strNewMobilePhone;
	SipProfileState profileState;
	
	/**
	 * Index into APIBean's SIP server list that createSipProfile uses for the account domain; 0
	 * selects the first entry.
	 */
	public static int domainServerNo=0;
	public static int encryptionServerNo=0;
	public static final String PREF_USERNAME = "username";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_SAVELOGIN = "savelogin";
	public static final int NEW_ACCOUNT_REQUEST_ID = 8;
	public int logReqNo;
	/**
	 * Position in APIBean's register-user URL list for the current sign-up attempt. It is reset to
	 * 0 for each new request and advanced by handleNewAccountRequestResponse after each "error"
	 * reply.
	 */
	public int newAcctReqNo;
	private Context _context; 
	public static String LOGIN_API_CALLS_NEEDED="login_api_calls_needed";
	public static String REGISTERED_ACCOUNT_ID="registered_account_id";
	public static boolean isHandShaking=false;
	/**
	 * Set when notifyResponse sees an authentication challenge, and cleared at the end of every
	 * notifyResponse call. RE_REQUEST_ID keeps the REQUEST_ID of the request that was challenged
	 * so it can be sent again.
	 */
	private boolean IS_RE_REQUEST;
	private int RE_REQUEST_ID;
	/**
	 * Static so that other classes can reach the SIP service through getService. It is assigned on
	 * connect, and onServiceDisconnected does not clear it.
	 */
	private static ISipService service;
	private SipCallSession[] callsInfo;
	/**
	 * Starts as INVALID_ID and gets a real value only in createSipProfile. regStateReceiver
	 * ignores every broadcast while it is still invalid.
	 */
	long standardProfileId=SipProfile.INVALID_ID;
	private boolean callStateChanged;
	/**
	 * Written on the main thread by the service connection and polled once a second by the login
	 * thread in onCreate to end its wait early.
	 */
	private boolean serviceConnected=false;
	private final Handler mHandler = new Handler();
	private AccountStatusContentObserver statusObserver = null;
	
	public static ISipService getService(){
		return service;
	}
	
	/**
	 * Non-null only after startSipService has run. onPause, onResume and onDestroy treat it as the
	 * sign that a bind was made.
	 */
	private Intent m_SipService=null;
	private ServiceConnection connection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Wraps the binder in the AIDL proxy. From here on, getService returns a usable
			// interface.
			service = ISipService.Stub.asInterface(binder);
			Login.this.serviceConnected=true;
			MyLog.d("Login", "Connected to SipService ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Login.this.serviceConnected=false;
			callsInfo = null;
		}
	            
	}; 
	
	/**
	 * Restores the saved credentials, wires up the login and sign-up controls, and starts a login
	 * right away when "save login" is checked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		_context = this;
		
		// Runs before any login so the ENCRYPT_KEY preference already holds APIBean's key when the
		// SIP profile and service are set up.
		setEncryptionKey();
		txtLabel = (TextView) findViewById(R.id.txtLabel);
		btnOk = (Button) findViewById(R.id.btnOk);
		edtUser = (EditText) findViewById(R.id.edtUser);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
      chkSaveLogin = (CheckBox) findViewById(R.id.saveLogin);

		// The restored values come from the same default preferences the login thread writes.
		// PREF_SAVELOGIN defaults to true, so on a fresh install the box is checked and the
		// empty-field checks in the click handler run at once.
		edtUser.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_USERNAME, ""));
		edtPwd.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_PASSWORD, ""));
		chkSaveLogin.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(PREF_SAVELOGIN, true));

		btnOk.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						// The checks use trimmed text, so a field holding only spaces counts as
						// empty and only a toast is shown.
						if(edtUser.getText().toString().trim().equals("")){
							Toast.makeText(Login.this, "Please enter user name.", Toast.LENGTH_SHORT).show();
						}else if(edtPwd.getText().toString().trim().equals("")){
							Toast.makeText(Login.this, "Please enter password.", Toast.LENGTH_SHORT).show();
						}else{
							if(haveNetworkConnection()){

								// Cancelling this dialog, for example with the back key, finishes
								// the activity. regStateReceiver and hasRegistered clear or
								// trigger this listener on purpose.
								pd = new ProgressDialog(Login.this);
								pd.setMessage("Registering....");
								pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) 
									{
										finish();
									}
								});
								pd.show();

								// The login steps run off the UI thread because the service wait
								// below can block for up to 60 seconds.
								new Thread(){
									public void run() {

										if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("Setting up username and password");}

										// get value of first time setting
										boolean isFirstTime=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FirstTime", true);
										
						            	// The credentials are saved whether or not the box is
						            	// checked. The box only decides whether onCreate logs in
						            	// automatically next time.
						            	SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
								       	edit.putString(PREF_USERNAME, edtUser.getText().toString().trim());
								       	edit.putString(PREF_PASSWORD, edtPwd.getText().toString().trim());
					   					edit.putBoolean(PREF_SAVELOGIN, chkSaveLogin.isChecked());
					   					edit.putBoolean("FirstTime", false);
					   					edit.commit();
					   					
										
										MyLog.d("Login","creating Sip Profile");
										// creating sip profile
										createSipProfile();
										
										MyLog.d("Login","Starting Sip Service");
										startSipService();

										//wait for 60 seconds to have sip service up and running
										for(int SIPStackStartupTimeout = 60; SIPStackStartupTimeout > 0; SIPStackStartupTimeout --)
										{
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											
											if(serviceConnected)
												break;
										}
										
										if(serviceConnected==false)
										{
											MyLog.d("Login","Sip service not connected");
										}
										
										MyLog.d("Login","Configuring Sip Service");
										// The SIP preferences are written after the service has
										// been started. On a first login the restart below is what
										// brings up a new service instance after these values are
										// in place.
										configureSip();
										
										if(isFirstTime)
										{
											MyLog.d("Login","shutting down Sip service");
											// unbind the service
											_context.unbindService(connection);
         								// stop the service:
        	 								stopService(new Intent("com.csipsimple.service.SipService"));
        	 								
        	 								// check up to 60 times whether the sip service has gone down
											for(int SIPStackShutdownTimeout = 60; SIPStackShutdownTimeout > 0; SIPStackShutdownTimeout --)
											{
           	 								boolean bFound = false;
           	 								ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
           	 								for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
           	 								{
           	 								    if (SipService.class.getName().equals(service.service.getClassName())) 
           	 								    {
           	 								        bFound = true;
           	 								        break;
           	 								    }
           	 								}
           	 								
           	 								if(!bFound)
           	 								{
           	 									MyLog.d("Login", "Sip service down");
           	 									break;
           	 								}
           	 						   }
        	 								
        	 								MyLog.d("Login","restarting Sip service");
        	 								
        	 								// Starts the service again and registers
        	 								// regStateReceiver and the binding once more, so the
        	 								// registration result of the restarted service is what
        	 								// reaches this activity.
        	 								startSipService();
										}
									}
								}.start();	
							}else{
								// With neither Wi-Fi nor mobile data connected, the user can open
								// the wireless settings. Cancel, or dismissing the dialog,
								// finishes the activity.
								runOnUiThread(new Runnable() {
									public void run() {
         					
									new AlertDialog.Builder(Login.this)
									.setMessage(R.string.notfast)
									.setTitle(R.string.app_name)
									.setIcon(R.drawable.ic_mybrand_launcher)
									.setCancelable(true)
									.setPositiveButton("Settings", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),0);
										}
									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener(){
										@Override
										public void onCancel(DialogInterface dialog) 
										{
											finish();
										}
								 	})
         					 .show();
						}
					});
							}
						}
					}
				});
		// Auto-login reuses the click handler, so the same empty-field and network checks apply
		// before anything is saved.
		if (chkSaveLogin.isChecked()) {
			btnOk.performClick();
		}
		
		btnLaunchSignup = (Button)findViewById(R.id.btnLaunchSignup);
		// When sign-up is disabled at build time, the button is hidden instead of wired.
		if(Constants.ENABLE_SIGNUP){	
		btnLaunchSignup.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            	// custom dialog
        			signup_dialog = new Dialog(Login.this, android.R.style.Theme);
        			signup_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 
        			signup_dialog.setContentView(R.layout.signup);

        			btnSignupCancel = (Button)signup_dialog.findViewById(R.id.btnSignupCancel);
        			btnSignupSend = (Button)signup_dialog.findViewById(R.id.btnSignupSend);
        			btnWhyMobile = (Button)signup_dialog.findViewById(R.id.btnWhyMobile);
        			spnNewLanguage = (Spinner)signup_dialog.findViewById(R.id.spnNewLanguage);
        			spnNewCountry = (Spinner)signup_dialog.findViewById(R.id.spnNewCountry);
        			if(txtNewMobilePhone == null)
        				txtNewMobilePhone = (EditText)signup_dialog.findViewById(R.id.txtNewMobilePhone);
        	
              try {
           		  // Fills the mobile field from the phone's line number when the device reports
           		  // one. Any exception from the telephony lookup is swallowed and the field is
           		  // left as it was.
           		  strNewMobilePhone = getMyPhoneNumber();
              
           		  if((strNewMobilePhone != null) && (strNewMobilePhone != ""))
           			  txtNewMobilePhone.setText(strNewMobilePhone);
           		  else
           			  strNewMobilePhone = null;
              }catch(Exception e){}
              
              // This local checkbox hides the field of the same name. Only its listener matters:
              // bTermsOfService stays null until the box is first toggled, and newaccountrequest
              // treats null as not agreed.
              CheckBox chkTermsOfService = (CheckBox) signup_dialog.findViewById(R.id.chkTermsOfService);
              chkTermsOfService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                        	bTermsOfService = true;
                        }else{ 
                        	bTermsOfService = false;
                        } 
                    }
              });
        			
              TextView lblTermsOfService = (TextView)signup_dialog.findViewById(R.id.lblTermsOfService);
             	// Tapping the terms label asks for confirmation before opening the terms page in a
             	// browser.
             	lblTermsOfService.setOnClickListener(new View.OnClickListener() {
            			public void onClick(View view) { 
            				new AlertDialog.Builder(Login.this)
            				.setMessage("Would you like to open the Terms of Service in a web browser now?")
            				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int id) {
            						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://brand.example/support/terms-of-use/"));
            						startActivity(browserIntent);
            					}
            				})
            				.setNegativeButton("No", new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int id) {
            						dialog.cancel();
            					}
            				}).setTitle(R.string.app_name).setIcon(R.drawable.ic_mybrand_launcher)
            				.setCancelable(false).show();
            			}
              });   
        			
              spnNewCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            		@Override
            		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            			// The selected item is stored URL-encoded, ready to go into the sign-up
            			// query string. newaccountrequest decodes it again to compare it with the
            			// "select country" placeholder.
            			strCountry = parent.getItemAtPosition(pos).toString();
              	
            			try {
    							strCountry = URLEncoder.encode(strCountry, "UTF-8");
    						} catch (UnsupportedEncodingException e) {
    							e.printStackTrace();
    						}
        			}

        			@Override
        			public void onNothingSelected(AdapterView<?> parent) {
        			}
              });
              
              spnNewLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            		@Override
            		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            			// Same handling as the country spinner. The placeholder checked later is
            			// "select language".
            			strLanguage = parent.getItemAtPosition(pos).toString();
              	
            			try {
    							strLanguage = URLEncoder.encode(strLanguage, "UTF-8");
    						} catch (UnsupportedEncodingException e) {
    							e.printStackTrace();
    						}
        			}

        			@Override
        			public void onNothingSelected(AdapterView<?> parent) {
        			}
              });
        			
              btnSignupSend.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {         
        	   	        // Runs on the UI thread. newaccountrequest validates the input itself and
        	   	        // starts its own network thread.
        	   	        newaccountrequest();
        	   	    }
              }); 
        			
              btnSignupCancel.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) 
        			{	
        				signup_dialog.dismiss(); 					
        			}
              });

              btnWhyMobile.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) 
        			{	 			
        				new AlertDialog.Builder(Login.this)
        				.setMessage("The mobile number you provide can be used as your caller ID. If this number has been prepopulated from your phones memory, please verify that it is the correct number.")
        				.setTitle(R.string.app_name).setIcon(R.drawable.ic_mybrand_launcher)
        				.setCancelable(true).show();
        			}
              });   				
        			
        			signup_dialog.show();
        		}
        	});
		}
		else{
			btnLaunchSignup.setVisibility(Button.GONE);
		}
	}

	/**
	 * Drops the binding while the activity is in the background. Unbinding a connection that is
	 * not bound throws, so failures are only logged.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(m_SipService!=null && connection!=null){
			try
			{
				unbindService(connection);
			} catch(Exception e){
				MyLog.d("Login", "service not bound on pause ");
			}
			}
	}

	/**
	 * Rebinds after a pause, but only when a login has already started the service and onDestroy
	 * has not cleared the connection.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(m_SipService!=null && connection!=null){
			try
			{
				bindService(m_SipService, connection, Context.BIND_AUTO_CREATE);
			} catch(Exception e){
				MyLog.d("Login", "error binding service on resume ");
			}
			}
	}

	/**
	 * Once unbound, m_SipService and connection are nulled so that no later lifecycle call tries
	 * to bind or unbind again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(m_SipService!=null && connection!=null){
			try
			{
				unbindService(connection);
			} catch(Exception e){
				MyLog.d("Login", "service not bound on destroy ");
			}
			// Registration never succeeded, so hasRegistered has not unregistered the receiver.
			if(!DIALER_LAUNCHED)
				unregisterReceiver(regStateReceiver);
			m_SipService=null;
			connection=null;
		}
	}
	
	/**
	 * Reads the old log file line by line into a string, then on a worker thread signs the first
	 * log URL and posts the text with request id 7. Nothing is sent when the file is missing or
	 * empty.
	 */
	private void postLogs() {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::postLogs() on Thread " + Process.myTid());
		req = new HttpRequest(this);
		File file = new File(
				(Environment.getExternalStorageDirectory().getPath())
						+ "/1LegCall" + "Log_old.txt");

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
		MyLog.i("Log file text :: ", "****" + text);

		final String logText = text.toString();
		new Thread() {
			public void run() {
				logReqNo = 0;
				String url = createFormattedURL(APIBean.getInstance()
						.getLogUrls().get(0), "log");
				HttpRequest.REQUEST_ID = 7;

				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
					Utils.writeLog("----------------------Log upload Request------------ ");
					Utils.writeLog("log upload url ::--- " + url);
				}

				String[] params = new String[2];
				params[0] = logText;

				if (!logText.equals("")) {
					req.post(url, params);
				}
			}
		}.start();
	}

	/**
	 * Runs on every REGISTRATION_CHANGED broadcast. It reads the current state of the login
	 * account and either finishes the login or reports bad credentials.
	 */
	private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Broadcasts that arrive before createSipProfile has stored an id are ignored.
			if (SipProfile.INVALID_ID != standardProfileId) {
				SipProfileState profileState = getAccountInfo(standardProfileId);
				if (profileState != null)
				{
					final AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(Login.this, standardProfileId);
					
					MyLog.d("onReceive", "SIP Registration status changed");
					MyLog.d("Account Status", statusDisplay.statusLabel);
						
					// The decision is made on the display label text from AccountListUtils. Only
					// the exact label "Registered" counts as success.
					if(statusDisplay.statusLabel.equals("Registered"))
					{
						hasRegistered();
					}
					else
					{
						// Only an UNAUTHORIZED status is reported to the user. Any other failed
						// state leaves the progress dialog showing while the service keeps trying.
						if (profileState.getStatusCode() == SipCallSession.StatusCode.UNAUTHORIZED) 
						{
							// Invalid username or password
							runOnUiThread(new Runnable() {
								public void run() {
									
									if(pd!=null){
										// The cancel listener is removed first, because otherwise
										// cancelling the dialog would call finish and close the
										// screen that is meant to show the error.
										pd.setOnCancelListener(null);
										pd.cancel();
									}
								
									
									if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("Registration failed. Invalid username or password. Registration status: " + statusDisplay.statusLabel);}
									txtLabel.setTextColor(Color.RED);
									txtLabel.setTextSize(14);
									txtLabel.setText("Login Failed: Invalid username or password (4003)");
								}
							});
						}
					}				
				}
			}
		}
	};

	/**
	 * Can be reached from both regStateReceiver and AccountStatusContentObserver. The
	 * DIALER_LAUNCHED guard makes the unregister, the BrandMain launch and finish happen only
	 * once.
	 */
	public void hasRegistered() {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("QATEST-CALL", "Login::hadRegistered() on Thread " + Process.myTid());
		
		// Cancelling the dialog also runs the cancel listener set at login, which calls finish.
		// The BrandMain intent below is still started, because the guard is checked afterwards in
		// the same call.
		if(pd!=null)
			pd.cancel();
		
      if (!DIALER_LAUNCHED) {
      	unregisterReceiver(regStateReceiver);
      	DIALER_LAUNCHED = true;
		   
      	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("Registration successful...... starting home activity ");}
  		
		   		
      	// ** Account is successfully registered ** //
		   	Intent intent = new Intent(this,
            	BrandMain.class);		
         // BrandMain receives the flag value 1 and the provider id of the account that registered.
         intent.putExtra(LOGIN_API_CALLS_NEEDED, 1);
         intent.putExtra(REGISTERED_ACCOUNT_ID, standardProfileId);
         startActivity(intent);

         finish();
      }
	}
	
	/**
	 * Called by HttpRequest with the finished request. The handler is chosen by the static
	 * HttpRequest.REQUEST_ID, so it reflects whichever request was sent most recently, not
	 * necessarily this one.
	 */
	@Override
	public void notifyResponse(HttpRequest request) {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::notifyResponse() on Thread " + Process.myTid());
		
		String result = request.getResult();
		MyLog.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);
		// Replies starting with "ERR:" are shown as they are in an info dialog, and no handler or
		// retry runs.
		if (result.startsWith("ERR:")) {
			final String result1 = result;
			runOnUiThread(new Runnable() {
				public void run() {
					if(pd!=null)
						pd.dismiss();
					
					new AlertDialog
						.Builder(Login.this)
						.setMessage(result1)
						.setTitle("Info")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null).create().show();
				}
			});
		} else {
			// An authenticate block that carries a nonce is treated as a challenge for any request
			// except id 1. AuthHandler parses it, and nc is reset to 0 so the next signed URL
			// counts again from 00000001.
			if (result.contains("<authenticate>") && result.contains("<nonce>") && HttpRequest.REQUEST_ID != 1) {
            	IS_RE_REQUEST = true;
            	RE_REQUEST_ID = HttpRequest.REQUEST_ID;
            	try {
        				Xml.parse(result, new AuthHandler(getApplicationContext()));
        			} catch (SAXException e) {
        				e.printStackTrace();
        			}
            	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("Result " + result + "\n got auth challange. refreshing nonce");}
            	BrandMain.nc = 0;
        		// When the challenge has no stale element, a new session is requested first.
        		// doSessionRequest sets REQUEST_ID to 2, which is why the original id was saved in
        		// RE_REQUEST_ID beforehand.
        		if(!result.contains("<stale>")){
        			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("found stale true ----- rerequesting session again.");}
        			BrandMain.nc = 0;
        			doSessionRequest();
        		}
        		
        		// The challenged request is then sent again. A log upload rereads Log.txt and
        		// posts it to the first log URL, and a sign-up runs newaccountrequest again, which
        		// checks the dialog fields once more.
        		switch(RE_REQUEST_ID){
         		
				case 7:
					File file = new File((Environment.getExternalStorageDirectory().getPath())+ "/1LegCall"+ "Log.txt");
					  
					StringBuilder text = new StringBuilder();
					try {
					    BufferedReader br = new BufferedReader(new FileReader(file));
					    String line;
					    while ((line = br.readLine()) != null) {
					        text.append(line);
					        text.append('\n');
					    }
					    br.close();
					}
					catch (IOException e) {
					}
					
					final String logText = text.toString();
			        new Thread() {
			        public void run()
			        {
			        	logReqNo = 0;
			        	String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(0), "log");
			        	HttpRequest.REQUEST_ID = 7;
	              if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
	              	Utils.writeLog("----------------------Log upload Request------------ ");
			        	Utils.writeLog("log upload url ::--- " + url);
	              }

			        	String[] params = new String[2];
			        	params[0] = logText;

			        	if(!logText.equals(""))
			        	{
			        		req.post(url, params);
			        	}
			         }
			         }.start();
			        
	        		break;
					
				case NEW_ACCOUNT_REQUEST_ID:
					newaccountrequest();
					break;
        		}
        		
        	} else {
        		// Normal replies go to the handler for the current id: 2 session, 7 log upload,
        		// NEW_ACCOUNT_REQUEST_ID sign-up. Any other id is ignored.
        		switch(HttpRequest.REQUEST_ID){
				case 2:
					handleSessionResponse(result);
					break;
				case 7:
					handleLogfileUploadResponse(result);
					break;
				case NEW_ACCOUNT_REQUEST_ID:
					handleNewAccountRequestResponse(result);
					break;
        		}
        	}        	
		}
		
		IS_RE_REQUEST = false;
	}


    /**
     * Makes sure the provider holds one account row for the entered credentials and leaves its id
     * in standardProfileId. When no account exists, a row is inserted. Otherwise the id of the
     * first row returned is reused. In both cases the row is then overwritten with a fully built
     * profile.
     */
    public void createSipProfile() {
    	MyLog.d("Login", "Creating SipProfile");

		String username = edtUser.getText().toString().trim();
    	String pwd = edtPwd.getText().toString();
    	
		// Throws if APIBean's SIP server list has no entry at index domainServerNo.
		String sipDomain = APIBean.getInstance().getSipServer().get(domainServerNo);

    	boolean useEncryption = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("USE_ENCRYPTION", true);

    	ArrayList<String> list = APIBean.getInstance().getEncryptionServer();
    	
    	// An empty selection string is passed, so every account row is returned and only its id
    	// column is read.
    	Cursor c = getContentResolver()
                .query(SipProfile.ACCOUNT_URI, new String[] {SipProfile.FIELD_ID}, "", null, null);
    	
    	if(c.getCount()==0)
    	{
    		// creating sipProfile
			SipProfile builtProfile = new SipProfile();
			builtProfile.display_name = "1LegCall Account";
			builtProfile.id = standardProfileId;
			builtProfile.acc_id = "<sip:" + username + "@" + sipDomain + ">";
			builtProfile.reg_uri = "sip:" + sipDomain;

        	// USE_ENCRYPTION defaults to true, so unless it is switched off, registration goes
        	// through the first encryption server as a TLS proxy whenever APIBean supplies that
        	// list.
        	if( (useEncryption==true) && (list != null) )
        	{
        		// proxy support
        		builtProfile.reg_use_proxy = 3;
        		builtProfile.proxies = new String[1];
        		builtProfile.proxies[0] = "sip:" +list.get(0) + ";transport=tls;hide";
        	}
			builtProfile.data = pwd;
			builtProfile.datatype = 0;
			builtProfile.reg_timeout = 180;
   		builtProfile.active = true;
   		builtProfile.contact_rewrite_method = 2;
   		builtProfile.priority = 1;
   		builtProfile.realm = "*";
   		builtProfile.transport = 3;
   		builtProfile.rtp_port = 0;
   		builtProfile.username = username;
			
    		ContentValues values = builtProfile.getDbContentValues();
    		Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, values);
    		
    		if (uri != null) {
    			standardProfileId = ContentUris.parseId(uri);
    		}	
    	}
    	else
    	{
    		c.moveToFirst();
    		standardProfileId = c.getLong(c.getColumnIndex(SipProfile.FIELD_ID));
    	}
    	c.close();
		
		// Building sip profile
		SipProfile builtProfile = new SipProfile();
		builtProfile.display_name = "1LegCall Account";
		builtProfile.id = standardProfileId;
		builtProfile.acc_id = "<sip:" + username + "@" + sipDomain + ">";
		builtProfile.reg_uri = "sip:" + sipDomain;

     	if( (useEncryption==true) && (list != null) )
     	{
     		// proxy support
     		builtProfile.reg_use_proxy = 3;
     		builtProfile.proxies = new String[1];
     		builtProfile.proxies[0] = "sip:" +list.get(0) + ";transport=tls;hide";
     	}
		builtProfile.data = pwd;
		builtProfile.datatype = 0;
		builtProfile.reg_timeout = 180;
		builtProfile.active = true;
		builtProfile.contact_rewrite_method = 2;
		builtProfile.priority = 1;
		builtProfile.realm = "*";
		builtProfile.transport = 3;
		builtProfile.rtp_port = 0;
		builtProfile.username = username;
		builtProfile.publish_enabled = 0;
		builtProfile.mwi_enabled = false;
		 
		ContentValues values = builtProfile.getDbContentValues();
    		
    	// updating sip profile
    	if(standardProfileId != SipProfile.INVALID_ID)
    	{
    			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, standardProfileId), values, null, null);
    			MyLog.d("Login", "Updated SipProfile with ID=" + standardProfileId );
    	} 	
    	else 
    	{
    			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, values);
       		
    			if (uri != null) {
    				standardProfileId = ContentUris.parseId(uri);
    				MyLog.d("Login", "Created SipProfile with ID=" + standardProfileId );
       		}	
       	}
    }
    
    /**
     * Returns the installed versionName, or null when the package manager cannot find this
     * package.
     */
    public String getAppVersion()  
    {
    	String s = null;
    	try {
    		PackageManager pm = getPackageManager();
    	    PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
    	    s = pi.versionName;
    	} catch (PackageManager.NameNotFoundException nnfe) {    }
    	return s;
    }
    
    /**
     * Writes the SIP stack preferences for this login: the transaction timer, the log level, use
     * of every mobile network type in both directions, the user agent, no STUN, no native-dialer
     * integration and TLS on. G729 gets priority 255 on both bands, and PCMA and PCMU are set to 0
     * after their old values are logged.
     */
    public void configureSip(){
    			
    	// Save some of registration ones
    	SipConfigManager.setPreferenceIntegerValue(this, "tsx_t1_timeout", 1000);	
    
    	// Log value
    	SipConfigManager.setPreferenceIntegerValue(this, SipConfigManager.LOG_LEVEL, 5);
    	   
    	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_IN, true);
    	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_OUT, true);
    	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_IN, true);
    	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_OUT, true);
    	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_OTHER_IN, true);
    	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_OTHER_OUT, true);

    	SipConfigManager.setPreferenceStringValue(this, "user_agent", BrandMain.APP_USER_AGENT);
    	
    	SipConfigManager.setPreferenceBooleanValue(this, "enable_stun", false);
    	SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_dialer", false);
  
    	// set prefered codecs
    	final String wbG729 = SipConfigManager.getCodecKey("G729/8000/1", "wb");
    	final String nbG729 = SipConfigManager.getCodecKey("G729/8000/1", "nb");	
    	SipConfigManager.setPreferenceIntegerValue(this, wbG729, 255);
    	SipConfigManager.setPreferenceIntegerValue(this, nbG729, 255);
    	
    	// set disabled codecs
    	final String wbPCMA = SipConfigManager.getCodecKey("PCMA/8000/1", "wb");
    	final String nbPCMA = SipConfigManager.getCodecKey("PCMA/8000/1", "nb");
    	final int WBPCMA = SipConfigManager.getPreferenceIntegerValue(this, wbPCMA);
    	final int NBPCMA = SipConfigManager.getPreferenceIntegerValue(this, nbPCMA);
    	final String wbPCMU = SipConfigManager.getCodecKey("PCMU/8000/1", "wb");
    	final String nbPCMU = SipConfigManager.getCodecKey("PCMU/8000/1", "nb");
    	final int WBPCMU = SipConfigManager.getPreferenceIntegerValue(this, wbPCMU);
    	final int NBPCMU = SipConfigManager.getPreferenceIntegerValue(this, nbPCMU);
    	MyLog.d("Login", "g711 codec priorities:\n" 
    				+wbPCMA+ " " + WBPCMA +"\n"
    				+nbPCMA+ " " + NBPCMA +"\n"
    				+wbPCMU+ " " + WBPCMU +"\n"
    				+nbPCMU+ " " + NBPCMU );
    	
    	
    	SipConfigManager.setPreferenceIntegerValue(this, wbPCMA, 0);
    	SipConfigManager.setPreferenceIntegerValue(this, nbPCMA, 0);
    	SipConfigManager.setPreferenceIntegerValue(this, wbPCMU, 0);
    	SipConfigManager.setPreferenceIntegerValue(this, nbPCMU, 0);
    	
    	SipConfigManager.setPreferenceBooleanValue(this, "enable_tls", true);
 	
    	// has_already_setup is set only when it is still false, so the value is written once and
    	// later runs leave it unchanged.
    	if (!SipConfigManager.getPreferenceBooleanValue(this, "has_already_setup", false)) {
    		SipConfigManager.setPreferenceBooleanValue(this, "has_already_setup", true);
    	}
    	
    }
	
	/**
	 * The receiver is registered before the service is started, so a registration change reported
	 * right after startup is not missed. startService comes before bindService so the service
	 * keeps running when the activity unbinds in onPause.
	 */
	public void startSipService()
	{
		MyLog.d("Login", "Starting SipService");

		registerReceiver(regStateReceiver, new IntentFilter("com.csipsimple.service.REGISTRATION_CHANGED"));
		
		m_SipService=new Intent("com.csipsimple.service.SipService");
		startService(m_SipService);
		
		bindService(m_SipService, connection, Context.BIND_AUTO_CREATE);
		
		// The status label is read only for the log. At this point standardProfileId may still be
		// INVALID_ID if createSipProfile could not store a row.
		final AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(Login.this, standardProfileId);
		MyLog.d("Account Status", statusDisplay.statusLabel);
		
	}

	/**
	 * Signs and sends a session request. It uses the first URL in BrandMain.arAuthList and resets
	 * the failover index, or the built-in auth URL when that list is missing or empty.
	 */
	public void doSessionRequest() {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::doSessionRequest() on Thread " + Process.myTid());
		
		String url;
    	
    	if(BrandMain.arAuthList != null && BrandMain.arAuthList.size() != 0){
    		url = createFormattedURL(BrandMain.arAuthList.get(0), "session");
    		BrandMain.arSessionRequestNo = 0;
    	}
		else{
			// The built-in URL is cut at '?', so only the scheme, host, port and path go to
			// createFormattedURL, which then appends its own query string.
			url = createFormattedURL("https://auth.example:59509/auth?".substring(0, "https://auth.example:59509/auth?".indexOf("?")), "session");
    	}
    	
		HttpRequest.REQUEST_ID = 2;
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("----------------------Session Request------------ ");}
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("Session url  : " + url);}
		// req must already have been created. The request is sent on the calling thread.
		req.request(url);
	}
   
	/**
	 * On an "error" reply the next auth URL is tried, wrapping back to the first after the last.
	 * With three URLs, the index goes 0, 1, 2, 0 for as long as errors keep coming. A reply
	 * containing session_id is passed to SessionHandler.
	 */
	public void handleSessionResponse(String result) {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::handleSessionResponse() on Thread " + Process.myTid());
		if(result.startsWith("error") && BrandMain.arAuthList!=null){

			HttpRequest.REQUEST_ID = 2;
			String url;

			if(BrandMain.arSessionRequestNo < BrandMain.arAuthList.size()-1)
			{
				BrandMain.arSessionRequestNo ++;
				url = createFormattedURL(BrandMain.arAuthList.get(BrandMain.arSessionRequestNo), "session");
	        	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("re request session request url " + url);}
	        	req.request(url);
			}
	        else
	        {
	        	BrandMain.arSessionRequestNo = 0;
	        	url = createFormattedURL(BrandMain.arAuthList.get(BrandMain.arSessionRequestNo), "session");
	        	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("re request session request url " + url);}
	        	req.request(url);
	        }
		}
		if(result.contains("<session_id>")){
			try {
					Xml.parse(result, new SessionHandler(getApplicationContext()));
				} catch (SAXException e) {
					e.printStackTrace();
				}
		}
	}
	 
	/**
	 * Returns the account's status row, or null when the cursor is null, has no rows, or reading
	 * it throws. The cursor is always closed in finally.
	 */
	private SipProfileState getAccountInfo(long sipProfileId) {
		SipProfileState ai= null;
        Cursor c = getContentResolver()
        .query(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, sipProfileId), null, null, null, null);
               
        if (c != null) {
        	try {
        		if (c.getCount() > 0) {
	                 	c.moveToFirst();
	                 	ai = new SipProfileState(c);
        		}
        	} catch (Exception e) {
        		MyLog.e("Login",  "Error on looping over sip profiles states", e);
        		return ai;
        	} finally {
        		c.close();
        	}
        }
        return ai;				
	}
  		
	/**
	 * On an "error" reply, the next log URL in APIBean is tried by rereading Log.txt and posting
	 * it again. After the last URL, a failure toast is shown. A non-error reply dismisses the
	 * progress dialog and reports success.
	 */
	private void handleLogfileUploadResponse(String result) {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::handleLogFileUploadResponse() on Thread " + Process.myTid());
		
		if (result.startsWith("error")) {
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("Log file upload result." + result);}
			// BrandMain.logReqNo is not reset here, so the failover resumes from wherever an
			// earlier upload left it.
			if(BrandMain.logReqNo < APIBean.getInstance().getLogUrls().size()-1)
			{
				BrandMain.logReqNo ++;				
				
				File file = new File(
						(Environment.getExternalStorageDirectory().getPath())
								+ "/1LegCall" + "Log.txt");

				StringBuilder text = new StringBuilder();
				try {
				    BufferedReader br = new BufferedReader(new FileReader(file));
				    String line;
				    while ((line = br.readLine()) != null) {
				        text.append(line);
				        text.append('\n');
				    }
				    br.close();
				}
				catch (IOException e) {
				}
				
				final String logText = text.toString();
		        new Thread() {
		        public void run()
		        {
		        	String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(BrandMain.logReqNo), "log");
		        	HttpRequest.REQUEST_ID = 7;
              if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
              	Utils.writeLog("----------------------Log upload Request------------ ");
		        	Utils.writeLog("log upload url ::--- " + url);
              }

		        	String[] params = new String[2];
		        	params[0] = logText;

		        	if(!logText.equals(""))
		        	{
		        		req.post(url, params);
		        	}
		         }
		         }.start();
			}
			else
			{
				final String res = result;
				runOnUiThread(new Runnable() {
					public void run() {
						MyLog.i("Log result ::", res);
						Toast.makeText(Login.this, "Log file upload unsuccessful.error <4444>", Toast.LENGTH_LONG).show();
					}
				});
			}
		} else {
			final String res = result;
			runOnUiThread(new Runnable() {
				public void run() {
					if(pd!=null){
						pd.cancel();
					}
					MyLog.i("Log result ::", res);
					Toast.makeText(Login.this, "Log file uploaded successfully", Toast.LENGTH_LONG).show();
					
				}
			});
		}
	}

	/**
	 * Builds a signed query string in HTTP digest style. HA1 is MD5 of "api_client:realm:secret",
	 * HA2 is MD5 of "GET:" plus the URL path, and the response is MD5 of HA1, nonce, nc, cnonce,
	 * qop and HA2 joined with ':'. realm, nonce, qop and session_id come from the default
	 * preferences.
	 */
	public String createFormattedURL(String url, String requestType) {
		String formatedURL = "";
		String username = "api_client";
		String realm = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("realm", "");

		StringBuffer sb_ha1= new StringBuffer();
		sb_ha1.append(username);
		sb_ha1.append(":");
		sb_ha1.append(realm);
		sb_ha1.append(":");

		sb_ha1.append("YOUR_API_SECRET");
		String HA1 = MD5.asHex(MD5.digest(sb_ha1.toString()));
		String requestPath = "";
		if(url.contains("//")){
			requestPath = url.substring(url.indexOf("//")+2);
			MyLog.i("Request Path", ""+requestPath);
		}
		if(requestPath.contains("/")){
		requestPath = requestPath.substring(requestPath.indexOf("/"));
		}
		MyLog.i("Request Path", ""+requestPath);
		String HA2 = MD5.asHex(MD5.digest("GET:"+requestPath));

		String cnonce =  Utils.createRandomString(8).trim();

		StringBuffer sb_response = new StringBuffer();
		sb_response.append(HA1);
		sb_response.append(":");
		sb_response.append(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", ""));
		sb_response.append(":");
		// nc is increased before it is used, written in hex and left-padded to 8 digits. After a
		// reset to 0, the first signed URL carries "00000001". The query strings below read the
		// same value without increasing it again.
		sb_response.append(Utils.leftPad(8, Integer.toHexString(BrandMain.nc =  ++BrandMain.nc)));
		sb_response.append(":");
		sb_response.append(cnonce);
		sb_response.append(":");
		sb_response.append(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("qop", ""));
		sb_response.append(":");
		sb_response.append(HA2);
		String response = MD5.asHex(MD5.digest(sb_response.toString()));

		//GET parameters		
		if(requestType.equals("log")) {

			// Log uploads name the file as the old log, whatever file text was actually read by
			// the caller.
			formatedURL = url +
					"?" + "session_id=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") +
					"&" + "response=" + response +
					"&" + "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) +
					"&" + "cnonce=" + cnonce +
					"&" + "account=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_USERNAME, "") +
					"&" + "filename=" + "1LegCall" + "Log_old.txt";

		}else if(requestType.equals("newaccount")) {

			formatedURL = url +		
					"?session_id=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "") +
					"&response=" + response + 
					"&nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) +					
					"&cnonce=" + cnonce +					
					"&account="	+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_USERNAME, "") +					
					"&brand=" + Constants.BRAND_NAME + 					
					"&newusername="	+ strNewUsername +					
					"&newpassword=" + strNewPassword +					
					"&email=" + strNewEmailAddress +					
					"&country=" + strCountry +					
					"&city="	+ "Dialer" +
					"&language="		+ strLanguage;

			// Callers in this class reach the newaccount branch only after newaccountrequest has
			// checked that bTermsOfService is true, so unboxing it here does not meet a null.
			if(bTermsOfService)
			{
				formatedURL = formatedURL + 	"&termsandconditions=1";	
			}				
			if((strNewMobilePhone != null) && (strNewMobilePhone.length() != 0))
			{
				formatedURL = formatedURL + 				
						"&mobilephone=" + strNewMobilePhone;
			}
		
		}else if(requestType.equals("session")){

			// Session requests send the fixed API user name and the nonce itself, and the response
			// hash in lower case.
			formatedURL = url + "?" +
					"username=" + username + "&" +
					"nonce=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nonce", "") + "&" +
					"response=" + response.toLowerCase() + "&" +
					"nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" +
					"cnonce=" + cnonce;
		}
		
		return formatedURL;

	}

	/**
	 * Only connected WIFI or MOBILE network types count. Any other connected type makes the method
	 * return false.
	 */
	public boolean haveNetworkConnection() {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::haveNetworkConnection() on Thread " + Process.myTid());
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
	    return HaveConnectedWifi || HaveConnectedMobile;
	}

	/**
	 * Reads the sign-up dialog fields and applies the checks in order, showing a toast for the
	 * first one that fails. When all pass, the values are URL-encoded into the fields
	 * createFormattedURL uses, a progress dialog is shown, and the request is sent on a worker
	 * thread.
	 */
	private void newaccountrequest() {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::newAccountRequest()");
		
		txtNewUsername = (EditText)signup_dialog.findViewById(R.id.txtNewUsername);
		txtNewPassword = (EditText)signup_dialog.findViewById(R.id.txtNewPassword);
		txtNewConfirmPassword = (EditText)signup_dialog.findViewById(R.id.txtNewConfirmPassword);
		txtNewEmail = (EditText)signup_dialog.findViewById(R.id.txtNewEmail);
		txtNewMobilePhone = (EditText)signup_dialog.findViewById(R.id.txtNewMobilePhone);

     	if(txtNewUsername.getText().length() == 0){
     		Toast.makeText(this, "You must provide a username.", Toast.LENGTH_LONG).show();
     	}else if(txtNewPassword.getText().length() == 0){
     		Toast.makeText(this, "You must provide a password.", Toast.LENGTH_LONG).show();	  					
		} else if(!txtNewConfirmPassword.getText().toString().equals(txtNewPassword.getText().toString())) {				
			Toast.makeText(this, "Your passwords do not match.", Toast.LENGTH_LONG).show();
		} else if(txtNewEmail.getText().length() == 0){
			Toast.makeText(this, "You must provide an email address.", Toast.LENGTH_LONG).show();	  					
		} else if(strCountry.length() ==0 || "select country".equals(URLDecoder.decode(strCountry)) ) {
			Toast.makeText(this, "You must select a country.", Toast.LENGTH_LONG).show();				
		} else if(strLanguage.length() == 0 || "select language".equals(URLDecoder.decode(strLanguage))) {
			Toast.makeText(this, "You must select a language.", Toast.LENGTH_LONG).show();				
		} else if(bTermsOfService == null || bTermsOfService != true) {
			Toast.makeText(this, "You must agree to the terms of service.", Toast.LENGTH_LONG).show();	  					
		} else {
		     		     				     
		     try {
				strNewUsername = URLEncoder.encode(txtNewUsername.getText().toString(), "UTF-8");
				strNewPassword = URLEncoder.encode(txtNewPassword.getText().toString(), "UTF-8");
				strNewEmailAddress = URLEncoder.encode(txtNewEmail.getText().toString(), "UTF-8");
				strNewMobilePhone = URLEncoder.encode(txtNewMobilePhone.getText().toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}   
		     
		     runOnUiThread(new Runnable() {
				  public void run() {
		     // A new progress dialog is created only when none is showing, so a resend after an
		     // auth challenge does not stack dialogs.
		     if(pd==null || !pd.isShowing()){
		   		pd = new ProgressDialog(Login.this);
		   		pd.setMessage("Please wait...");
		   		pd.show();
		   	}
				  }
		     });
		   	 
		   	 new Thread(){
		         public void run()
		         {
		     		// Each sign-up gets a new HttpRequest, and the failover index starts again at
		     		// the first register URL.
		     		req = new HttpRequest(Login.this);
                  newAcctReqNo = 0;
                  String url = createFormattedURL(APIBean.getInstance().getRegisterUserUrls().get(0), "newaccount");
                  HttpRequest.REQUEST_ID = NEW_ACCOUNT_REQUEST_ID;

                  if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                  	Utils.writeLog("----------------------New Account Request------------ ");
		               Utils.writeLog("New Account Request sent");
           	 	}
				         
				      req.request(url);  
		         }
		         }.start();
			}
	  }

	/**
	 * Handles the sign-up reply. Before anything else, the progress and sign-up dialogs are
	 * closed, the new user name is copied into the login field and the password field is cleared,
	 * whatever the result.
	 */
	private void handleNewAccountRequestResponse(String result) {
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::handleNewAccountRequestResponse() on Thread " + Process.myTid());
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(pd != null)
				{
					pd.dismiss();
				}
				
				edtUser.setText(txtNewUsername.getText().toString());
				edtPwd.setText("");
				signup_dialog.dismiss();
				edtPwd.requestFocus();
			}
		});

		if (result.startsWith("error")) {
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){Utils.writeLog("New Account request result." + result);}
			
			// On an "error" reply, the next register URL is tried with the already-encoded fields.
			// After the last one, an error dialog is shown.
			if(newAcctReqNo < APIBean.getInstance().getRegisterUserUrls().size()-1)
			{
				newAcctReqNo ++;	
				
				final String url = createFormattedURL(APIBean.getInstance().getRegisterUserUrls().get(newAcctReqNo), "newaccount");
		        Thread t = new Thread(){
		        public void run()
		        {
		        	
		        	HttpRequest.REQUEST_ID = NEW_ACCOUNT_REQUEST_ID;
		        	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
		        		Utils.writeLog("----------------------New Account Request------------ ");
    		        	Utils.writeLog("New Account Request sent");
				    }
		        	req.request(url);
		        }
		        };
		        t.start();
			}
			else
			{
				runOnUiThread(new Runnable() {
					public void run() {
						if(pd != null)
						{
							pd.dismiss();
						}
						
						new AlertDialog
								.Builder(Login.this)
								.setMessage("Error (4444) : New Account Request unsuccessful")
								.setTitle("Info")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("OK", null).create().show();
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					if(pd != null)
					{
						pd.dismiss();
					}
					Toast.makeText(Login.this, "Your account has been created and may take up to a minute to become active.", Toast.LENGTH_LONG).show();
					edtUser.setText(txtNewUsername.getText().toString());
					edtPwd.setText(txtNewPassword.getText().toString());

					// This sleep runs on the UI thread, so the screen is held for one second
					// before the sign-up dialog closes.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					signup_dialog.dismiss();
					// Logs in at once with the new credentials through the normal login handler.
					btnOk.performClick();
					
				}
			});
		}		
	}
   
   private String getMyPhoneNumber(){
		if(Constants.CALL_TRACE_ENABLED)MyLog.d("DEVTEST-CALL", "Login::getMyPhoneNumber() on Thread " + Process.myTid());
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		return mTelephonyMgr.getLine1Number();
  }
	
   /**
    * Copies APIBean's encryption key into the ENCRYPT_KEY preference. commit writes it
    * synchronously, so the value is stored before onCreate goes on.
    */
   public void setEncryptionKey()
   {
	   
		SharedPreferences.Editor editCall = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		
		editCall.putString("ENCRYPT_KEY",APIBean.getInstance().getENCRYPTION_KEY());
		
		// save all changes to disk
		editCall.commit();
	
		MyLog.d("Login", "EncryptionKey saved");

	}
   
	  /**
	   * Offers the same success path as regStateReceiver, but driven by content changes. On each
	   * change it rereads the account's display status and calls hasRegistered when the label is
	   * "Registered".
	   */
	  class AccountStatusContentObserver extends ContentObserver {

	      public AccountStatusContentObserver(Handler h) {
	          super(h);
	      }

	      @Override
	      public void onChange(boolean selfChange) {
	      	
	      	MyLog.d("Login", "Accounts status.onChange( "+selfChange+")");
	      	final AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils.getAccountDisplay(Login.this, standardProfileId);
	      	MyLog.d("Account Status", statusDisplay.statusLabel);
	      	
	      	if(statusDisplay.statusLabel.equals("Registered"))
	      	{
	      		hasRegistered();
	      	}
	      }
	  } 
}
