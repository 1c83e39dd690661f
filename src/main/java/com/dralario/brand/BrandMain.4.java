package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.csipsimple.api.ISipService;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.quatatec.ui.R;

// This file holds one section of the BrandMain activity class. It covers the settings,
// caller ID, funding and recharge screens, the debug mode dialog and the dial pad setup.
// Members used by this section but declared elsewhere in the class:
//   private ServiceConnection connection
//   public String createFormattedURL(String requestType, int ReqNo)
//   public String createFormattedURL(String url, String requestType)
//   public boolean haveNetworkConnection()
//   public void callerIdGet()
//   public void callerIdRegister()
//   public void callerIdActivate()
//   public void callerIdDeactivate()
//   private void callerIdUpdateUI()
public class BrandMain extends TabActivity implements OnClickListener, HttpListener {
		RelativeLayout parentFund;
		LinearLayout parentMore;
		
		// Variable declaration
		public boolean isSettingOpen = false;
		public boolean isRechargeOpen = false;
		
		Button btnDel,btnStar,btnHash,btnRecharge;
		private Button[] btns = new Button[10];
		
		TextView txtNumber;
		 TextView txtUser;
		
		private static Button btnCallerId;
		
		private static ISipService service;
	    HttpRequest req;
	    ProgressDialog pd;
	    Dialog dialog;
	    String strCoupanNo="";
	    private static AlertDialog m_AlertDlg;
	    public static int logReqNo = 0;
	    public static boolean logInitiatedByUser = false;
	    
	    private static Dialog dialog_curr_view;
	    
		  
	    public static Boolean bCallerIdActivated;
	    private static EditText txtCallerId;
	    private static Button btnCIDMobileSubmit;
	    private static EditText txtCIDValidationCode;
	    private static Button btnCIDCodeSubmit;
	    private static Button btnCIDWhyMobile;
	    private static Button btnCIDDisable;
	    public static String strCidPhoneNumber;
	    public static String strCidActivationCode;
	    
		// Settings Screen
		public void showSettingScreen(){
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showSettingsScreen() on Thread "+ Process.myTid());}
			isSettingOpen=true;

			// Remove All Views
			parentMore.removeAllViews();
			
			// Set Settings View
			getLayoutInflater().inflate(R.layout.settings, parentMore);
			
			// ACCOUNT SETTINGS MENU ITEM
			Button btnAccount = (Button) parentMore.findViewById(R.id.btnAccount);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_ACCT_INFO){
				btnAccount.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    }
				});
			}
			// Otherwise hide it.
			else
			{
				btnAccount.setVisibility(View.GONE);
			}

			// CALLER ID SETTINGS
			Button btnCallerId = (Button) parentMore.findViewById(R.id.btnCallerId);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_CID){
				btnCallerId.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    	showSettingCIDScreen();
				    }
				});
			}
			// Otherwise hide it.
			else{
				btnCallerId.setVisibility(View.GONE);
			}

			// ISSUE TICKET SETTINGS MENU ITEM
			Button btnTicket = (Button) parentMore.findViewById(R.id.btnTicket);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_ISSUE_TICKETING){
				btnTicket.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    }
				});
			}
			// Otherwise hide it.
			else{
				btnTicket.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Flips the stored USE_ENCRYPTION flag and sets RELOAD_NEEDED, then stops the SIP service,
		 * finishes and kills this process.
		 */
		private void toggleEncryptionAndExit()
		{
			// A missing key counts as true, the same default showModeSettingScreen reads.
			boolean priorSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("USE_ENCRYPTION", true);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			edit.putBoolean("USE_ENCRYPTION", !priorSetting);
			edit.putBoolean("RELOAD_NEEDED", true);
			// commit() writes synchronously, so both flags are on disk before the process is
			// killed below; an asynchronous apply() could be lost.
			edit.commit();
			
			// Stop The Client
			Intent sipService = new Intent("com.csipsimple.service.SipService");
			// Stop and unbind the SIP service before finishing, because killProcess ends the
			// process without further lifecycle callbacks.
			this.stopService(sipService);
			unbindService(connection);
			
			// Exit this activity and kill the current process.
			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		/**
		 * Opens caller ID setup as a full-screen dialog: step 1 submits a phone number, step 2 the
		 * code received by text.
		 */
		public void showSettingCIDScreen() {
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showSettingCIDScreen() on Thread "+ Process.myTid());}

	    	// dialog_curr_view is static and shared with showRechargeScreen, so opening either
	    	// screen first dismisses whichever one is showing.
	    	if(dialog_curr_view != null) {
	    		dialog_curr_view.dismiss();
	    	}
	    	
	    	dialog_curr_view = new Dialog(BrandMain.this, android.R.style.Theme);
	    	// 1 is the value of Window.FEATURE_NO_TITLE. It must be requested before
	    	// setContentView, which fails if the order is reversed.
	    	dialog_curr_view.requestWindowFeature(1);
	    	dialog_curr_view.setContentView(R.layout.settings_cid);
	    	
	    	// Get Link Objects
	    	Button btnCIDDisable = (Button) dialog_curr_view.findViewById(R.id.btnCIDDisable);
	    	Button btnCIDWhyMobile = (Button) dialog_curr_view.findViewById(R.id.btnCIDWhyMobile);
	    	EditText txtCallerId = (EditText) dialog_curr_view.findViewById(R.id.txtCallerId);
	    	Button btnCIDMobileSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDMobileSubmit);
	    	EditText txtCIDValidationCode = (EditText) dialog_curr_view.findViewById(R.id.txtCIDValidationCode);
	    	Button btnCIDCodeSubmit = (Button) dialog_curr_view.findViewById(R.id.btnCIDCodeSubmit);
	    	
	    	// Hook up events
	    	btnCIDCodeSubmit.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v)
	    		{
	    			// Record Data
	    			if(!"".equals(txtCIDValidationCode.getText().toString())){
	    				strCidActivationCode = txtCIDValidationCode.getText().toString();
	    				callerIdActivate();
	    			}
	    			else{
	    				Toast.makeText( getApplicationContext(), "You must provide a code before activating.", Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    	});
	    	btnCIDMobileSubmit.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v)
	    		{
	    			// Record Phone Number and submit it to the server.
	    			if(!"".equals(txtCallerId.getText().toString())){
	    				strCidPhoneNumber = txtCallerId.getText().toString();
	    				callerIdRegister();
	    			}
	    			else{
	    				Toast.makeText( getApplicationContext(), "You must provide a phone number before submitting.", Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    	});
	    	btnCIDWhyMobile.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v)
	    		{
					new AlertDialog.Builder(BrandMain.this)
					    .setMessage("After submitting a phone number in step 1 you will receive a text message at that number. Please enter the code sent in the messaage in step 2 to activate your caller ID.")
					    .setTitle(R.string.app_name)
					    .setIcon(R.drawable.ic_mybrand_launcher)
					    .setCancelable(true)
					    .show();
	    		}
	    	});
	    	btnCIDDisable.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v)
	    		{ 
	    			callerIdDeactivate();
	    		}
	    	});

	    	if( bCallerIdActivated == null ){
	    		// Activation status is not known yet, so request it.
	    		callerIdGet();
	    	}
	    	else{
	    		// Call Display method to set the visibility of the UI elements correctly based on appliation state.
	    		callerIdUpdateUI();
	    	}
	    	
	    	// Show Dialog
	    	dialog_curr_view.show();
         }
		
		// Funds Screen
		public void showFundScreen() {
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showFundScreen() on Thread "+ Process.myTid());}
			// Showing the fund screen clears the recharge-open flag.
			isRechargeOpen=false;

			// Remove All Views
			parentFund.removeAllViews();
			
			// Set Fund View
			getLayoutInflater().inflate(R.layout.fund, parentFund);
			
			// RECHARGE FUND BUTTON
			btnRecharge = (Button) parentFund.findViewById(R.id.btnRecharge);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_RECHARGE){
				// Recharge clicks go to this activity's own onClick rather than to a listener
				// here.
				btnRecharge.setOnClickListener(this);
			}
			else{
				btnRecharge.setVisibility(View.GONE);
			}

			// FIND AGENTS
			Button btnAgents = (Button) parentFund.findViewById(R.id.btnAgents);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_FIND_AGENTS){
				btnAgents.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
						Toast.makeText( getApplicationContext(), "This feature is coming soon.", Toast.LENGTH_SHORT).show();
				    }
				});
			}
			else{
				btnAgents.setVisibility(View.GONE);
			}

			// HOW TO BUY
			Button btnHowToBuy = (Button) parentFund.findViewById(R.id.btnHowToBuy);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_HOW_TO_BUY){
				btnHowToBuy.setOnClickListener(new OnClickListener() {
				    public void onClick(View v) {
				    	// Create How To Buy dialog.
						Dialog dialog = new Dialog(BrandMain.this);
						dialog.setTitle("How To Buy");
						dialog.setContentView(R.layout.howtobuy);
						// Show Redirect Button
						Button btnHowToBuyRedirect = (Button) dialog.findViewById(R.id.btnHowToBuyRedirect);
						// Add Click event.
						btnHowToBuyRedirect.setOnClickListener(new OnClickListener() {
						    public void onClick(View v) {
						    	// Opens brand_login_url in whatever app handles ACTION_VIEW;
						    	// startActivity throws ActivityNotFoundException if none does.
						    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.brand_login_url)));
						    	startActivity(i);
						    }
						});
						dialog.show();
				    }
				});
			}
			else{
				btnHowToBuy.setVisibility(View.GONE);
			}
		}
		
		// Recharge Screen
		public void showRechargeScreen() {
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showRechargeScreen() on Thread "+ Process.myTid());}

	    	if(dialog_curr_view != null) {
	    		dialog_curr_view.dismiss();
	    	}
	    	
	    	dialog_curr_view = new Dialog(BrandMain.this, android.R.style.Theme);
	    	dialog_curr_view.requestWindowFeature(1);
	    	dialog_curr_view.setContentView(R.layout.recharge);		
	    	
			// Bind widget with layout
			final EditText edtCouponNo = (EditText) dialog_curr_view.findViewById(R.id.edtCouponNo);
			final EditText edtVoucherAc = (EditText) dialog_curr_view.findViewById(R.id.edtVoucherAc);
			final EditText edtVoucherPin = (EditText) dialog_curr_view.findViewById(R.id.edtVoucherPin);
			final TextView lblOrVoucher = (TextView) dialog_curr_view.findViewById(R.id.lblOrVoucher);
			Button btnRechargeOk = (Button) dialog_curr_view.findViewById(R.id.btnRechargeOk);
	
			// With vouchers disabled only the coupon field remains. The OK handler reads only the
			// coupon field either way.
			if(!Constants.ENABLE_FUND_VOUCHER){
				lblOrVoucher.setVisibility(View.GONE);
				edtVoucherAc.setVisibility(View.GONE);
				edtVoucherPin.setVisibility(View.GONE);
			}
			
			// Set on click listener for recharge.
			btnRechargeOk.setOnClickListener(new View.OnClickListener() {
				public void onClick (View arg0){
					// Only an empty coupon number is rejected; no format check is done.
					if (edtCouponNo.getText().toString().equals("")){
						Toast.makeText(BrandMain.this, "Please enter coupon number.", Toast.LENGTH_SHORT).show();
					} else if(haveNetworkConnection()){
						strCoupanNo = edtCouponNo.getText().toString();
				    	
				    	/*REQUEST FOR RECHARGE binding for that*/
				        final String url=createFormattedURL((String) APIBean.getInstance().getFundUrls().get(0), "recharge");
				        pd = new ProgressDialog(BrandMain.this);
						pd.setMessage("Please wait...");
						pd.show();
						// The request runs off the UI thread because Android refuses network calls
						// on the main thread.
						new Thread() {
							public void run() {
								// HttpRequest.REQUEST_ID is a static shared by all requests and is
								// set just before the call: 6 for recharge here, 7 for the log
								// upload.
								HttpRequest.REQUEST_ID=6;
								// Extra request tracing is written only when the Debug preference
								// is exactly "1".
								if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug","").equals("1")){
									Utils.writeLog("----------------------Recharge Request------------ ");
									Utils.writeLog("Recharge url ::--- "+url);
								}
								req.request(url);
							}
						}.start();
						
						// The field is cleared at once, so the entered value survives only in
						// strCoupanNo.
						edtCouponNo.setText("");
					  
					} else {
						// onClick already runs on the UI thread, so this Runnable executes
						// immediately.
						runOnUiThread(new java.lang.Runnable() {
					           public void run() {
									m_AlertDlg = new AlertDialog.Builder(BrandMain.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_mybrand_launcher)
										.setCancelable(true)
										.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
		                                       public void onClick(DialogInterface arg0, int arg1) {
										           startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
		                                       }
		                                   })
		                                   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                                       public void onClick(DialogInterface dialog, int which) {
		                                            dialog.cancel();
		                                       }
		                                   })
										.show();
					          }
					    });
					}
				}
	
			});
		
				
			// Show Dialog
	    	dialog_curr_view.show();
		}
		
		/**
		 * Debug dialog for the mode and Debug preferences, the encryption toggle and the log
		 * upload.
		 */
		public void showModeSettingScreen() {
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showModeSettingScreen() on Thread "+ Process.myTid());}
			
			final Dialog dialog = new Dialog(BrandMain.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.mode);
			
			// EditText
			final EditText edtMode =(EditText) dialog.findViewById(R.id.edtMode);
			final EditText edtDebug =(EditText) dialog.findViewById(R.id.edtDebug);
			
			// Fields start with the stored values, or empty when a key was never saved.
			edtMode.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", ""));
			edtDebug.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", ""));
			
			
			// Button
			Button btnOk = (Button) dialog.findViewById(R.id.btnModeOk);
			Button btnCancel = (Button) dialog.findViewById(R.id.btnModeCancel);
			Button btnSendLog = (Button) dialog.findViewById(R.id.btnSendLog);
			
			// Encryption Toggle button
			final ToggleButton btnEncryption = (ToggleButton) dialog.findViewById(R.id.btnEncryption);
			// Defaults to true, matching toggleEncryptionAndExit.
			boolean useEncryption = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("USE_ENCRYPTION", true);

			btnEncryption.setChecked( useEncryption );
			
			// A ToggleButton flips its checked state before this listener runs, so the button
			// already shows the new value while the confirmation is open.
			btnEncryption.setOnClickListener(new OnClickListener(){
				public void onClick(final View v)
				{
					new AlertDialog.Builder(BrandMain.this)
						.setTitle("Save Changes")
						.setMessage("Changes have been made to the debug settings. Saving these changes will require an application reboot. Are you sure you want to save these changes?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   // Any exception here is swallowed; if forceStopService throws, the
							   // setting is not toggled and the process keeps running.
							   try {
								   service.forceStopService();
								   toggleEncryptionAndExit();
							   }catch (Exception e) {
							   }
						   }
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   ToggleButton btnEncryption = (ToggleButton) v;
							   // Undo the flip the click already made, so the button matches the
							   // stored USE_ENCRYPTION value again.
							   btnEncryption.setChecked(!btnEncryption.isChecked());
							   dialog.cancel();
						   }
						})
						.create().show();
				}
			});
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BrandMain.this).edit();
					edit.putString("mode", edtMode.getText().toString());
					// A Debug value of "1" turns on the extra Utils.writeLog tracing in the
					// request threads.
					edit.putString("Debug", edtDebug.getText().toString());
					edit.commit();
					dialog.dismiss();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					dialog.dismiss();
				}
			});

			btnSendLog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					logInitiatedByUser = true;
					
					// If the file cannot be read, the IOException is ignored and text stays empty.
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "1LegCall" + "Log.txt");
					
					StringBuilder text = new StringBuilder();
		
					try{
						BufferedReader br = new BufferedReader(new FileReader(file));
					    String line;
					    while ((line = br.readLine()) != null) {
					        text.append(line);
					        text.append('\n');
					    }
					    br.close();
					}catch(IOException e){
					}
					
					MyLog.i("Log file text :: ", ""+text);
					
					final String logText = text.toString();
			    	
					pd = new ProgressDialog(BrandMain.this);
					pd.setMessage("Please wait...");
					pd.show();
					
					new Thread() {
						public void run() {
							// logReqNo is reset for each new upload.
							logReqNo = 0;
							// The first log URL is used, with the log file name appended to it.
							String url = createFormattedURL((String) APIBean.getInstance().getLogUrls().get(0), "log") + "1LegCall" + "Log.txt";
							HttpRequest.REQUEST_ID = 7;
							if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug","").equals("1")){
								Utils.writeLog("----------------------Log upload Request------------ ");
								Utils.writeLog("log upload url ::--- "+url);
							}
							String[] str = new String[2];
							str[0] = logText;
							// An empty log is never posted. Only str[0] is set; str[1] stays null.
							if(!logText.equals(""))
								req.post(url, str);
						}
					}.start();

					
				}
			});
			// Show Dialog
			dialog.show();
		}

//		Key Pad
		public void initDialPad(){
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::initDialPad() on Thread "+ Process.myTid());}
			
			txtNumber = (TextView)findViewById(R.id.txtNumber);
			// txtUser is not bound in this method, so it must already be assigned before
			// initDialPad runs. It shows empty if no username was saved.
			txtUser.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""));
		
			btnDel = (Button)findViewById(R.id.del);
			// The index matches the view id; for example btns[7] is n07.
			btns[0] = (Button)findViewById(R.id.n00);
			btns[1] = (Button)findViewById(R.id.n01);
			btns[2] = (Button)findViewById(R.id.n02);
			btns[3] = (Button)findViewById(R.id.n03);
			btns[4] = (Button)findViewById(R.id.n04);
			btns[5] = (Button)findViewById(R.id.n05);
			btns[6] = (Button)findViewById(R.id.n06);
			btns[7] = (Button)findViewById(R.id.n07);
			btns[8] = (Button)findViewById(R.id.n08);
			btns[9] = (Button)findViewById(R.id.n09);
			btnStar = (Button)findViewById(R.id.btnStar);
			btnHash = (Button)findViewById(R.id.btnHash);
			
			btnStar.setOnClickListener(this);
			btnHash.setOnClickListener(this);
			
			btnDel.setOnClickListener(this);
			btnDel.setOnLongClickListener(new OnLongClickListener() {
				
				// Long-pressing delete clears the whole number. Returning true consumes the press
				// so the ordinary click does not also run.
				public boolean onLongClick(View v) {
					txtNumber.setText("");
					return true;
				}
			});
			
			// Bounds 0 to 9 cover all ten entries of btns.
			for(int i = 0;i<=9;i++){
				btns[i].setOnClickListener(this);				
			}
			
			btns[0].setOnLongClickListener(new OnLongClickListener() {
				
				// Long-pressing 0 appends "+". Returning true stops the ordinary click for 0 from
				// also firing.
				public boolean onLongClick(View v) {
					txtNumber.append("+");
					return true;
				}
			});
			
		}
		
 }
