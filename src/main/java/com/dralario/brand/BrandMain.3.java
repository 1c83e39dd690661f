package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.csipsimple.api.ISipService;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;
import java.util.ArrayList;

import org.quatatec.ui.R;

/**
 * Main tabbed screen. It handles the dial pad and More-tab buttons through onClick, and receives
 * HttpRequest results through HttpListener.
 */
public class BrandMain extends TabActivity implements View.OnClickListener,HttpListener{

    TabHost tabHost;
    /**
     * Static, so it is shared by every instance of this activity. The exit dialog uses it to hang
     * up currentCallId.
     */
    private static ISipService service;
    RelativeLayout parentCalllog;
    LinearLayout parentMore;
    TextView txtNumber,txtCallEmpty;
    Button btnMyPlan,btnRecharge, btnSettings, btnSMS, btnDel, btnCall,btnHash,btnStar ;
	ProgressBar pb;
	/**
	 * Starts at 10 and grows by 10 each time More is chosen from the menu. It is static and
	 * nothing here lowers it, so the value survives the activity being recreated.
	 */
	public static int call_history_count=10;
	public static ArrayList<CallBean> callLog;
	public static ArrayList<String> arAuthList;
	/**
	 * Index into arAuthList. It is reset to 0 whenever getApis builds a new list.
	 */
	public static int arAuthRequestNo=0;
    ProgressDialog pd;
    public static int packageGetActiveReqNo=0;
	public boolean isSettingOpen = false;
	ViewFlipper flipper;
    HttpRequest req;

	/**
	 * Caller-id state is static and shared. Logout resets the strings to "" and the Booleans to
	 * null, so null means not yet known.
	 */
	public static String  strCallerId ="";
	public static String  strCidPhoneNumber;
	public static String  strCidActivationCode;
	public static Boolean  bCallerIdActivated = null;
	public static Boolean  bCallerIdRequested = null;

	private static String  strSmsPhoneNumber ="";
	
	/**
	 * Indexed by digit: btns[d] appends d to txtNumber and plays keytone d.
	 */
	private Button[] btns = new Button[10];
	/**
	 * Passed to hangup when the app exits. Nothing shown here changes it from -1.
	 */
	private int currentCallId = -1 ;
	ListView call_list;
	Dialog dialog;
    /**
     * Lists the phone numbers for contact Id, then the email addresses. Types not matched below
     * are skipped. Custom types use the stored LABEL text. Every entry gets the list_call icon.
     */
    private ArrayList<ContactItem> getContactItems(String Id){
    	
        ArrayList<ContactItem> list = new ArrayList<ContactItem>();
        
        Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{Id}, null);
        while (pCur.moveToNext()) {

             if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
        		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 
        				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
        				"Mobile",
        				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
          		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, 
          				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
          				"Home",
          				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
          		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, 
          				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
          				"Office",
          				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
         				"Assistant",
         				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_CAR)
          		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_CAR, 
          				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
          				"Car",
          				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
          		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN, 
          				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
          				"Company main",
          				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
         				"Main",
         				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
         				"Other",
         				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
         				"Work mobile",
         				getResources().getDrawable(R.drawable.list_call)));
             else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
            		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, 
            				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), 
            				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)),
            				getResources().getDrawable(R.drawable.list_call)));

        }
        pCur.close();

        // Email and Phone share the same TYPE column, so reading Phone.TYPE on this cursor gives
        // the email type.
        pCur = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{Id}, null);
        while (pCur.moveToNext()) {

        	 if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), 
         				"Mobile",
         				getResources().getDrawable(R.drawable.list_call)));
        	 else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Email.TYPE_HOME)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), 
         				"Home",
         				getResources().getDrawable(R.drawable.list_call)));
        	 else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), 
         				"Office",
         				getResources().getDrawable(R.drawable.list_call)));
        	 else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), 
         				"Other",
         				getResources().getDrawable(R.drawable.list_call)));
        	 
        	 else if(Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
         		list.add(new ContactItem(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM, 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), 
         				pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL)),
         				getResources().getDrawable(R.drawable.list_call)));
        }
         
        pCur.close();
        return list;
    }
    
    @Override    
	public boolean onPrepareOptionsMenu(Menu menu) {
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL","Main::onPrepareOptionsMenu() on Thread " + android.os.Process.myTid());
    	
        // onPrepareOptionsMenu runs each time the menu is shown. Without clear(), items from
        // earlier calls would pile up. Id 2 is Exit and id 3 is More, and More is offered only on
        // tab 1.
        menu.clear();        
        boolean result  =  super.onPrepareOptionsMenu(menu); 
        if(tabHost.getCurrentTab() ==0){
            MenuItem m = menu.add(0, 2, 0, "Exit");
            m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }else if(tabHost.getCurrentTab() ==1){
            menu.add(0, 3, 0,"More").setIcon(android.R.drawable.ic_menu_add);
            menu.add(0, 2, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }else{
            MenuItem m = menu.add(0, 2, 0, "Exit");
            m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        return result;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL","Main::onOptionsItemSelected()");
            	
        // These ids match the ones added in onPrepareOptionsMenu.
        switch (item.getItemId()){
        case 2:
        	new AlertDialog.Builder(BrandMain.this)
			   .setMessage("Are you sure want to exit the application?").setCancelable(false)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   try{
						   // Order: hang up, stop the SIP service, finish, then kill the process.
						   // Any exception ends the block silently. For example, if hangup throws,
						   // the service keeps running and the app stays open.
						   service.hangup(currentCallId, 200);
	        			   Intent sipService = new Intent("com.csipsimple.service.SipService");
	        			   stopService(sipService);
	        			   finish();
	        	           // Ending the process also stops any worker threads still running.
	        	           android.os.Process.killProcess(android.os.Process.myPid());
					   }catch(Exception e){}
				   }
			   }).setNegativeButton("No", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id){
					   dialog.cancel();
				   }
			   }).create().show();
            break;
        case 3:
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
        	// Raised before the request thread starts, so the request is built with the new count.
        	call_history_count+=10;
    		pb = new ProgressBar(this);
        	pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        	parentCalllog.addView(pb,lp);
        	pb.setVisibility(View.VISIBLE);
        	// The progress bar is centred over the call log and brought to the front so the list
        	// does not cover it.
        	parentCalllog.bringChildToFront(pb);
        	// Network calls must stay off the main thread, which Android refuses to do network I/O
        	// on.
        	new Thread(){
        		
        		public void run() {
					// REQUEST_ID is one static field, set just before each request: 5 for call
					// history here, 1 for auth in getApis.
					HttpRequest.REQUEST_ID = 5;
					
					String strAPI = createFormattedURL((String) APIBean.getInstance().getCallHistoryUrls().get(0), "call_history");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Only a "Debug" preference of exactly "1" writes the URL to the log.
					String debug = sp.getString("Debug", "");
					if(debug.equals("1")){
						Utils.writeLog("----------------------Call history Request------------ ");
						Utils.writeLog("Call history Url :  "+strAPI);
					}
					req.request(strAPI);
				}
        		
        	}.start();
        	
        	break;
            
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void getApis() {
		
		if(Constants.CALL_TRACE_ENABLED)
			MyLog.d("DEVTEST-CALL","Main::getApis() on Thread " + android.os.Process.myTid());
		
		try{
			Thread t = new Thread() {
				@Override
				public void run() {
					HttpRequest.REQUEST_ID = 1;
					
					// With no stored auth_key_url, the fixed default URL is requested.
					if(PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString("auth_key_url", "").equals("")){
						req.request("https://auth.voip-operator.example:59509/auth?username=demooperator");
					}else{
						// Stored auth URLs are joined by "~~~~"; the first one is requested
						String url = PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("auth_key_url", "");
						// Drops everything from the last separator on. "u1~~~~u2~~~~" becomes
						// "u1~~~~u2", but "u1~~~~u2" becomes just "u1". So the stored value is
						// expected to end with the separator.
						if(url.contains("~~~~"))
							url = url.substring(0, url.lastIndexOf("~~~~"));
						
						// Replaced on every call. It is filled only when more than one URL
						// remains, and stays empty in the single-URL case.
						arAuthList = new ArrayList<String>();
						if(url.contains("~~~~")){
							String strUrls[] = url.split("~~~~");
							int noOfUrls = strUrls.length;
							for(int i=0;i<noOfUrls;i++){
								arAuthList.add(strUrls[i]);
							}
							arAuthRequestNo = 0;
							
							req.request(arAuthList.get(0)+"?"+"username"+"="+"demooperator");
						}else if(!url.trim().equals("")){
							req.request(url+"?"+"username"+"="+"demooperator");
						}
							
					}
				}
			};
			t.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds callLog to the list. The empty-state text is shown only when the list is empty and
	 * isResponse is true. An empty list without a response just removes the text.
	 */
	private void getCallLog(ArrayList<CallBean> callLog, boolean isResponse){
		
		if(Constants.CALL_TRACE_ENABLED)
			MyLog.d("DEVTEST-CALL","Main::getCallLog() on Thread " + android.os.Process.myTid());
		
		final CallAdapter callAdapter = new CallAdapter(this, R.layout.call_view, callLog);
		call_list.setAdapter(callAdapter);
		if(callLog.size() == 0){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			if(isResponse){
				// A view can have only one parent, so it is removed before being added again.
				// Otherwise addView would throw on a repeat response.
				parentCalllog.removeView(txtCallEmpty);
				parentCalllog.addView(txtCallEmpty, lp);
			}
				
			else
				try{
				parentCalllog.removeView(txtCallEmpty);
				}catch(Exception e){}
	        parentCalllog.bringChildToFront(txtCallEmpty);
		}else{
			try{
				parentCalllog.removeView(txtCallEmpty);
				}catch(Exception e){}
		}
		call_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Reads the static BrandMain.callLog, not the adapter's list. Positions match only
				// when the adapter was built from that same list.
				CallBean bean = BrandMain.callLog.get(arg2);
                final Dialog dialog = new Dialog( BrandMain.this );
                dialog.setTitle("Call Detail");
                dialog.setContentView(R.layout.call_detail);
                // The view with id btnCallDetailCancel serves as the call button here. It is moved
                // to the right edge and dials the shown number.
                Button btnCallDetailCall = (Button) dialog.findViewById(R.id.btnCallDetailCancel);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnCallDetailCall.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btnCallDetailCall.setLayoutParams(params);
                TextView txtDestinationName = (TextView) dialog.findViewById(R.id.txtName);
                final TextView txtDestinationNumber = (TextView) dialog.findViewById(R.id.txtNumber);
                TextView txtCost = (TextView) dialog.findViewById(R.id.txtCost);
                TextView duration = (TextView) dialog.findViewById(R.id.txtDuration);
                TextView date = (TextView) dialog.findViewById(R.id.txtDate);
                
                txtDestinationName.setText(bean.getDestinationName());
                txtDestinationNumber.setText(bean.getNumber());
                txtCost.setText(bean.getCost());
                duration.setText(bean.getDuration());
                date.setText(bean.getDate() + " " + bean.getTime());
                Button btnCallDetailClose = (Button) dialog.findViewById(R.id.btnCallDetailClose);
                // Hidden but still wired, so the dialog is closed by the call button or the back
                // key.
                btnCallDetailClose.setVisibility(View.INVISIBLE);
                btnCallDetailCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 	// The dialog is dismissed before call_menu runs, so the call UI is not
						 	// shown under it.
						 	dialog.dismiss();
							call_menu(txtDestinationNumber);
						 }
				});
                btnCallDetailClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on the flipper itself are ignored.
		if(v != flipper){
			if(v==btns[0]){
	        	txtNumber.append("0");
				playTone(R.raw.keytone0, v);
	        }else if(v==btns[1]){
	        	txtNumber.append("1");
				playTone(R.raw.keytone1, v);
	        }
	        else if(v==btns[2]){
	        	txtNumber.append("2");
				playTone(R.raw.keytone2, v);
	        }
	        else if(v==btns[3]){
	        	txtNumber.append("3");
				playTone(R.raw.keytone3, v);
	        }
	        else if(v==btns[4]){
	        	txtNumber.append("4");
				playTone(R.raw.keytone4, v);
	        }
	        else if(v==btns[5]){
	        	txtNumber.append("5");
				playTone(R.raw.keytone5, v);
	        }
	        else if(v==btns[6]){
	        	txtNumber.append("6");
				playTone(R.raw.keytone6, v);
	        }
	        else if(v==btns[7]){
	        	txtNumber.append("7");
				playTone(R.raw.keytone7, v);
	        }
	        else if(v==btns[8]){
	        	txtNumber.append("8");
				playTone(R.raw.keytone8, v);
	        }
	        else if(v==btns[9]){
	        	txtNumber.append("9");
				playTone(R.raw.keytone9, v);
	        }
	        else if(v==btnStar){
	        	txtNumber.append("*");
	        	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        }
	        else if(v==btnHash){
	        	txtNumber.append("#");
	        	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        }
	        else if(v==btnDel){
	        	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	        	// Removes the last character, and only when there is one.
	        	if(txtNumber.getText().length()>0)
	        		txtNumber.setText(txtNumber.getText().toString().substring(0, txtNumber.getText().length()-1));
	        }
	        else if(v==btnRecharge){
        		showRechargeScreen();
	        }
	        else if(v==btnCall){
	        	call_menu(txtNumber);
	        }
	        else if(v==btnSettings){
				showSettingScreen();
			}
	        else if(v==btnSMS){
				// SMS opened from the More tab always starts with no number.
				strSmsPhoneNumber = "";
	        	showSmsScreen();
	        }
		}
	}

	/**
	 * Each key press gets its own thread. The tone plays for 250 ms and the player is then
	 * released. Errors are swallowed so a failed tone never blocks dialing. MediaPlayer.create
	 * returns null on failure, and that case ends here too.
	 */
	private void playTone(final int tone, final View v){
		Thread t = new Thread(){
			public void run() {
				try{
					MediaPlayer mp= MediaPlayer.create(getBaseContext(), tone);
					mp.start();
					Thread.sleep(250);
					mp.stop();
					mp.release();
				}catch (Exception e) {}
			}
		};
		t.start();
	}
	
	/**
	 * Rebuilds the More tab from its layout. removeAllViews comes first so repeated calls do not
	 * stack copies. Each button is wired only when its Constants flag is set, and is otherwise
	 * GONE.
	 */
	public void showMoreScreen(){
		if(Constants.CALL_TRACE_ENABLED)
			MyLog.d("DEVTEST-CALL","Main::showMoreScreen() on Thread " + android.os.Process.myTid());

		isSettingOpen = false;
		
		parentMore.removeAllViews();
		getLayoutInflater().inflate(R.layout.more, parentMore, true);
		
        btnMyPlan = (Button) parentMore.findViewById(R.id.btnMyPlan);
        if(Constants.ENABLE_MYPLAN){
        	btnMyPlan.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			
        			// Dismisses any earlier progress dialog so at most one is showing.
        			if(pd != null){
        				pd.dismiss();
        				pd = null;
        			}
    				pd = new ProgressDialog(BrandMain.this);
					pd.setMessage("Getting My Plan..."); 
					pd.show();
        			// Reset before each My Plan request starts.
        			packageGetActiveReqNo=0;
        			requestAccountPackageInfo();
        		}
        	});
        }else{
        	btnMyPlan.setVisibility(View.GONE);
        }
        
        btnSettings = (Button) parentMore.findViewById(R.id.btnSetting);
        if(Constants.ENABLE_SETTINGS)
        	btnSettings.setOnClickListener(this);
        else
        	btnSettings.setVisibility(View.GONE);
        
        btnSMS = (Button) parentMore.findViewById(R.id.btnSMS);
        if(Constants.ENABLE_SMS)
        	btnSMS.setOnClickListener(this);
        else
        	btnSMS.setVisibility(View.GONE);
        
        Button btnRateCheck = (Button) parentMore.findViewById(R.id.btnRateCheck);
        if(Constants.ENABLE_RATE_CHECK)
        	btnRateCheck.setOnClickListener(this);
        else
        	btnRateCheck.setVisibility(View.GONE);
        
        Button btnAbout = (Button) parentMore.findViewById(R.id.btnAbt);
        if(Constants.ENABLE_ABOUT)
        	btnAbout.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Intent intent = new Intent(BrandMain.this, About.class);
        			// About.viewId selects the page: 1 for About, 2 for FAQ.
        			intent.putExtra(About.viewId, 1);
        			startActivity(intent);
        			
        		}
        	});
        else
        	btnAbout.setVisibility(View.GONE);
        
        Button btnFaq = (Button) parentMore.findViewById(R.id.btnFaq);
        if(Constants.ENABLE_FAQ)
        	btnFaq.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Intent intent = new Intent(BrandMain.this, About.class);
        			intent.putExtra(About.viewId, 2);
        			startActivity(intent);
        			
        		}
        	});
        else
        	btnFaq.setVisibility(View.GONE);
        
        Button btnLogout = (Button) parentMore.findViewById(R.id.btnLogout);
        if(Constants.ENABLE_LOGOUT)
        	btnLogout.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
					strCallerId = "";
					strCidPhoneNumber = "";
					strCidActivationCode = "";
					bCallerIdActivated = null;
					bCallerIdRequested = null;

					// Called while the preferences still hold their values. They are cleared a few
					// lines below.
					requestPushRegistryRemove();
        			Intent sipService = new Intent("com.csipsimple.service.SipService");
        			stopService(sipService);
        			// finish() does not return early, so the preference clear and the Login start
        			// below still run.
        			finish();
        				
        			PreferenceManager.getDefaultSharedPreferences(BrandMain.this).edit().clear().commit();
        			startActivity(new Intent(BrandMain.this, Login.class));
        			
        		}
        	});
        else
        	btnLogout.setVisibility(View.GONE);
        
	}

}
