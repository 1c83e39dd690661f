package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfileState;
import com.csipsimple.utils.AccountListUtils;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.push.InAppNotificationBroadcastReceiver;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.quatatec.ui.R;

/**
 * Main screen with five tabs (history, contacts, dial pad, funds, more); binds the SIP service and
 * answers HTTP results as the HttpListener.
 */
public class BrandMain extends TabActivity implements OnClickListener,
		HttpListener {

	/**
	 * Menu and request ids; each value from 1 to 20 is used once, so ids never collide with each
	 * other.
	 */
	public static final int FIRST_MENU_ID = 1;
	public static final int EXIT_MENU_ID = 2;
	public static final int MORE_MENU_ID = 3;
	public static final int MENU_ITEM_EDIT_CONTACT = 4;
	public static final int MENU_ITEM_DETAILS = 5;
	public static final int MENU_ITEM_ADD_BRAND_DEST = 6;
	public static final int MENU_ITEM_EDIT_BRAND_DEST = 7;
	public static final int MENU_ITEM_CALL_CONTACT = 8;
	public static final int SMS_RATE_ID = 9;
	public static final int SMS_SEND_ID = 10;
	public static final int CID_GET_ID = 11;
	public static final int CID_REGISTER_ID = 12;
	public static final int CID_ACTIVATE_ID = 13;
	public static final int CID_DEACTIVATE_ID = 14;
	public static final int CALL_GET_INFO = 15;
	public static final int CALL_RATE_INFO = 16;
	public static final int ACCOUNT_PACKAGE_INFO = 17;
	public static final int PUSH_REGISTRY_RECORD = 18;
	public static final int PUSH_REGISTRY_REMOVE = 19;
	public static final int ACCOUNT_INFO = 20;
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";

	public static String CALL_NUMBER = "";
	public static int RESULT_CONTACT_ADD = 2, RESULT_EDIT_CONTACT = 3;
	public static String about_content = "";
	public static String faq_content = "";
	public static int call_history_count = 10;
	public static String APP_DIR = "app_dir";
	public static String APP_VERSION = "app_version";
	public static String APP_USER_AGENT = "app_user_agent";
	public static int smsRateReqNo = 0;
	public static int smsSendReqNo = 0;
	public static int cidGetReqNo = 0;
	public static int cidRegisterReqNo = 0;
	public static int cidActivateReqNo = 0;
	public static int cidDeactivateReqNo = 0;
	public static int arAuthRequestNo = 0;
	public static int arProvisionRequestNo = 0;
	public static int arSessionRequestNo = 0;
	public static int rechargeReqNo = 0;
	public static int balanceReqNo = 0;
	public static int callhistoryReqNo = 0;
	public static int logReqNo = 0;
	public static int packageGetActiveReqNo = 0;
	public static int pushRegistryRecordReqNo = 0;
	public static int pushRegistryRemoveReqNo = 0;
	public static int accountInfoReqNo = 0;
	public static boolean logInitiatedByUser = false;
	public static boolean IS_RE_REQUEST = false;
	public static int RE_REQUEST_ID = 0;
	public static int nc = 1;
	/**
	 * Stays -1 until onCreate reads it from the Intent; -1 means no account was passed.
	 */
	static long registeredProfileId = -1;
	public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String COST = "";
	public static String DURATION = "";
	public static String DESTINATION_RATE = "";
	public static String DESTINATION = "";
	public static String DATE = "";
	public static String TIME = "";
	/**
	 * These indices must match the order of the addTab calls in onCreate, not the "tabN" spec
	 * names: history is added first (0) and dial pad third (2).
	 */
	public static final int DIALPAD_TAB = 2;
	public static final int FUNDS_TAB = 3;
	public static final int MORE_TAB = 4;
	public static final int CONTACTS_TAB = 1;
	public static final int HISTORY_TAB = 0;
	/**
	 * changeTabs walks this many tab children, so it must equal the number of tabs added.
	 */
	public static final int NUMBER_OF_TABS = 5;
	public static Boolean bCallerIdActivated;
	public static Boolean bCallerIdRequested;
	public static String strCallerId = "";
	public static String strCidActivationCode;
	public static String strCidPhoneNumber;
	public static ArrayList<CallBean> callLog;
	public static String strSmsRate = "";
	private static String strSmsPhoneNumber = "";
	private static String strSmsMessage = "";

	public static ArrayList<String> arAuthList;
	public static ArrayList<String> arProvisionList;

	private static Button btnCIDCodeSubmit;
	private static Button btnCIDDisable;
	private static Button btnCIDMobileSubmit;
	private static Button btnCIDWhyMobile;
	private static Button btnCallerId;
	private static Button btnSmsCancel;
	private static Button btnSmsSend;
	private static Dialog dialog_curr_view;
	private static Dialog dialog_sms;
	private static TextView lblCIDStep1;
	private static TextView lblCIDStep2;
	private static TextView lblCIDtext;
	private static EditText txtCIDValidationCode;
	private static EditText txtCallerId;
	private static EditText txtboxMessage;
	private static EditText txtboxPhoneNumber;

	Dialog dialog ;
	Dialog accountPackageDlg;
	Dialog callInfoDialog;
	private static AlertDialog m_AlertDlg;

	private static final String TAG = "BrandMain";

	TextView txtBalance;
	TextView txtUser;

	Display display;

	RelativeLayout parentFund;
	LinearLayout parentMore;
	RelativeLayout parentCalllog;
	LinearLayout containerPb;

	private ListView contact;

	ListView call_list;

	TextView txtCallEmpty, txtNumber;

	public boolean isSettingOpen = false;

	public boolean isRechargeOpen = false;

	private Button[] btns = new Button[10];
	private Cursor cursor;

	Button btnCall, btnDel, btnAllContacts, btnBrandContacts,
			btnAddContact, btnSettings, btnRecharge, btnHash, btnStar, btnSMS;

	ProgressBar pb;

	TabHost tabHost;
	TabWidget tabWidget;

	Field mBottomLeftStrip;
	Field mBottomRightStrip;

	boolean brandButtonPushed = false;

	Button btnMyPlan;
	private ViewTab dialpadView = null;
	private ViewTab historyView = null;
	private ViewTab contactsView = null;
	private ViewTab fundsView = null;
	private ViewTab moreView = null;

	HttpRequest req;

	ProgressDialog pd;

	ViewFlipper flipper;

	EditText edtSearch;

	String[] tempConIds;
	String strCoupanNo = "";
	private ArrayList<MyContact> contactList = null;

	private int currentCallId = -1;
	private boolean OnCreateLoginRequestsActive = false;
	private boolean resetApp = false;

	private class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SipCallSession s = intent
					.getExtras().getParcelable(
							"call_info");

			// Every broadcast updates the current call id; an ended call resets it to -1 below.
			currentCallId = s.getCallId();

			if (s.isAfterEnded() == true) {
				currentCallId = -1;

				// Any progress dialog left from an earlier call end is dismissed first, so
				// repeated end broadcasts never stack dialogs.
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Getting call data...");

				// Start our call data collection event here
				pd.show();

				requestCallInfo();
			}

			callStateChanged = true;
		}
	}

	private boolean callStateChanged = false;
	private CallStateReceiver _callStateReceiver;
	private InAppNotificationBroadcastReceiver _pushBroadcastReceiver;

	private SipCallSession[] callsInfo;

	public static long getRegisteredProfileId() {
		return registeredProfileId;
	}

	private boolean serviceConnected = false;

	/**
	 * The service is static, so every caller shares the binding made by the last created instance.
	 */
	public static ISipService getService() {
		return service;
	}

	SipProfileState profileState;

	private static ISipService service;

	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName arg0, IBinder arg1) {

			service = ISipService.Stub.asInterface(arg1);

			serviceConnected = true;

			MyLog.d("Login", "Connected to SipService ");
			try {
				callsInfo = service.getCalls();
				// Bring up the in-call screen for a call that is already active
				for (SipCallSession callSession : callsInfo) {
					if (callSession.isActive()) {
						Intent callHandler = new Intent(
								"com.csipsimple.phone.action.INCALL");
						callHandler.putExtra("call_info", callSession);
						callHandler.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(callHandler);
						// Only the first active call gets the in-call screen.
						break;
					}
				}

				// The profile id is a long but the service takes an int, so the value is cast.
				profileState = service.getSipProfileState((int) registeredProfileId);

				serviceConnected = true;

				AccountListUtils.AccountStatusDisplay statusDisplay = AccountListUtils
						.getAccountDisplay(BrandMain.this.getApplicationContext(),
								registeredProfileId);

				MyLog.d("SPENCERTEST-CALL", "onServiceConnected -- statusDisplay status: " +  statusDisplay.statusLabel);

			} catch (RemoteException e1) {
				MyLog.e("Login", "Can't get back the call", e1);
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnected = false;
			callsInfo = null;
			// With a reset pending, losing the service ends the whole process, not just this
			// screen.
			if (resetApp == true) {
				finish();
				Process.killProcess(Process.myPid());
			}

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("ALANTEST-CALL", "Main::onCreate() on Thread "
					+ Process.myTid());
		}
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.main);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);

		Intent sipDaemon = new Intent(
				"com.csipsimple.service.SipService");
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		BrandMain.this.startService(sipDaemon);

		BrandMain.this.bindService(sipDaemon, connection,
				Context.BIND_AUTO_CREATE);

		tabHost = this.getTabHost();
		tabWidget = getTabWidget();
		txtUser = (TextView) findViewById(R.id.txtUser);

		req = new HttpRequest(BrandMain.this);

		// The null check keeps this instance from registering the call state receiver twice.
		if (this._callStateReceiver == null) {
			this._callStateReceiver = new CallStateReceiver();
			registerReceiver(_callStateReceiver, new IntentFilter(
					"com.csipsimple.service.CALL_CHANGED"));
		}

		// Set the tab view layout
		historyView = new ViewTab(this, getResources().getDrawable(
				R.drawable.mybrand_history_up), getResources().getDrawable(
				R.drawable.mybrand_history_down), "History");
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(historyView)
				.setContent(R.id.layout_tab_three));

		contactsView = new ViewTab(this, getResources().getDrawable(
				R.drawable.mybrand_contacts_up), getResources().getDrawable(
				R.drawable.mybrand_contacts_down), "Contacts");
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(contactsView)
				.setContent(R.id.layout_tab_two));

		dialpadView = new ViewTab(this, getResources().getDrawable(
				R.drawable.mybrand_dialpad_up), getResources().getDrawable(
				R.drawable.mybrand_dialpad_down), "Dial Pad");
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(dialpadView)
				.setContent(R.id.layout_tab_one));

		fundsView = new ViewTab(this, getResources().getDrawable(
				R.drawable.mybrand_funds_up), getResources().getDrawable(
				R.drawable.mybrand_funds_down), "Funds");
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(fundsView)
				.setContent(R.id.layout_tab_four));

		moreView = new ViewTab(this, getResources().getDrawable(
				R.drawable.mybrand_more_up), getResources().getDrawable(
				R.drawable.mybrand_more_down), "More");
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(moreView)
				.setContent(R.id.layout_tab_five));

		// The start tab is selected before the change listener is attached, so the listener does
		// not fire for it; changeTabs is called directly to style the tabs.
		tabHost.setCurrentTab(DIALPAD_TAB);
		dialpadView.setIcon(true);
		changeTabs(dialpadView, DIALPAD_TAB);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (Constants.CALL_TRACE_ENABLED) {
					MyLog.d("ALANTEST-CALL", "Main::onTabChanged()");
				}
				if (tabId == "tab1") {
					changeTabs(dialpadView, DIALPAD_TAB);

				} else if (tabId == "tabsms") {
					changeTabs(dialpadView, DIALPAD_TAB);

				} else if (tabId == "tab3") {
					Toast.makeText(BrandMain.this,
							"Please wait....", Toast.LENGTH_SHORT);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);

					// A fresh list replaces the old log on every visit, and the local log is
					// loaded before any network request.
					callLog = new ArrayList<CallBean>();

					getCallLog(callLog, false);
					if (haveNetworkConnection()) {
						// Any earlier spinner is removed first, so at most one progress bar sits
						// over the call log.
						if (pb != null) {
							parentCalllog.removeView(pb);
							pb = null;
						}
						pb = new ProgressBar(BrandMain.this);
						parentCalllog.addView(pb, lp);
						pb.setVisibility(View.VISIBLE);
						parentCalllog.bringChildToFront(pb);
						// The call history request runs off the UI thread; it uses the first
						// configured call history URL.
						new Thread() {

							public void run() {
								HttpRequest.REQUEST_ID = 5;
								call_history_count = 10;

								String url = createFormattedURL(APIBean
										.getInstance().getCallHistoryUrls()
										.get(0), "call_history");

								/**************** For debugging *******************/
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());

								if (prefs.getString("Debug", "").equals("1")) {
									Utils.writeLog("----------------------Call history Request------------ ");
									Utils.writeLog("Call history Url :  " + url);
								}

								req.request(url);
							}

						}.start();

					} else {
						// With no connection, the empty-list label is taken down, and the dialog
						// lets the user open the wireless settings.
						parentCalllog.removeView(txtCallEmpty);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								m_AlertDlg = new AlertDialog.Builder(
										BrandMain.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_mybrand_launcher)
										.setCancelable(true)
										.setPositiveButton(
												"Settings",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														startActivityForResult(
																new Intent(
																		Settings.ACTION_WIRELESS_SETTINGS),
																0);

													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();

													}
												}).show();

							}
						});
					}
					changeTabs(historyView, HISTORY_TAB);

				} else if (tabId == "tab2") {
					changeTabs(contactsView, CONTACTS_TAB);
					// Switching to contacts always reloads the full list.
					getContacts(true, false);
				} else if (tabId == "tab4") {

					showFundScreen();
					changeTabs(fundsView, FUNDS_TAB);

				} else if (tabId == "tab5") {

					showMoreScreen();
					changeTabs(moreView, MORE_TAB);
				}

			}
		});

		txtBalance = (TextView) findViewById(R.id.txtBalance);
		txtBalance.setText("-----");

		parentFund = (RelativeLayout) findViewById(R.id.parentFund);
		parentMore = (LinearLayout) findViewById(R.id.parentMore);
		parentCalllog = (RelativeLayout) findViewById(R.id.parentCalllog);

		// Initialize CALL button
		btnCall = (Button) findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);

		btnAllContacts = (Button) findViewById(R.id.all_contacts);

		if (btnAllContacts != null) {
			btnAllContacts
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag records which contact filter is active; the brand filter sets it to
					// true.
					brandButtonPushed = false;
					getContacts(true, false);

					InputMethodManager imm = (InputMethodManager) BrandMain.this.
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}

		btnBrandContacts = (Button) findViewById(R.id.mybrand_contacts);

		if (btnBrandContacts != null) {
			btnBrandContacts
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					brandButtonPushed = true;
					getContacts(true, true);

					InputMethodManager imm = (InputMethodManager) BrandMain.this.
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}

		btnAddContact = (Button) findViewById(R.id.add_contact);

		if (btnAddContact != null) {
			btnAddContact
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_INSERT);
					i.setType(ContactsContract.Contacts.CONTENT_TYPE);
					startActivityForResult(i, RESULT_CONTACT_ADD);

					InputMethodManager imm = (InputMethodManager) BrandMain.this.
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
				}
			});
		}

		edtSearch = (EditText) findViewById(R.id.edtSearch);
		if (edtSearch != null) {
			edtSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int len = -1;
					int pos = -1;
					MyContact contactItem = null;
					boolean match = false;

					// len is the prefix length; a contact name shorter than the typed text can
					// never match.
					len = s.length();
					String searchStr = s.toString();

					// Jump to the first contact whose name starts with the typed text
					if (searchStr.length() == 0) {
						contact.setSelection(0);
					} else {
						if (contactList != null) {
							int size = contactList.size();
							// Linear scan in list order; the first match wins. For example, typing
							// "al" over Adam, Alice, Alan selects Alice at position 1.
							pos = 0;
							while ((match == false) && (pos < size)) {
								contactItem = (MyContact) contact
										.getItemAtPosition(pos);
								if (contactItem.getName().length() >= len) {
									// The comparison ignores case, so "AL" and "al" pick the same
									// contact.
									if (searchStr.compareToIgnoreCase(contactItem
											.getName().substring(0, len)) == 0) {
										match = true;
										// With match now true the loop ends here, so pos is left
										// at the matched index rather than moved past it.
										continue;
									}
								}
								pos++;
							}
							// If nothing matches, the current selection is left unchanged.
							if (match == true) {
								contact.setSelection(pos);
							}
						}

					}

				}
			});
		}

		// Initialize data listing
		call_list = (ListView) findViewById(R.id.list_of_calls);
		// Built here and only added to the layout when the call list is empty.
		txtCallEmpty = new TextView(getApplicationContext());
		txtCallEmpty.setText("No Calls Found");

		initDialPad();

		registeredProfileId = getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1L);

		if(registeredProfileId == -1) { //if we somehow did not pass a valid account id, finish activity
			finish();
		}

		// Account info and push registration are fetched only when the login screen asks for them.
		if(getIntent().getIntExtra(Login.LOGIN_API_CALLS_NEEDED, 0) == 1) {
			MyLog.d("BrandMain", "LOGIN_API_CALLS_NEEDED");

			// The flag limits this instance to one set of login requests, even if this code runs
			// again.
			if(OnCreateLoginRequestsActive == false) {
				OnCreateLoginRequestsActive = true;
				new Thread() {
					public void run() {
						super.run();
						/*
						 * Balance request Logic
						 */
						balanceReqNo = 0;
						requestAccountInfo();
						requestPushRegistryRecord();
					}
				}.start();
			} else {
				MyLog.i("Main: OnCreate", "Called a second time");
			}
		}

	}

	/**
	 * Function to change the top tabs on action
	 *
	 * @param view
	 * @param currentTab
	 */
	public void changeTabs(ViewTab view, int currentTab) {
		// All icons are cleared first, so exactly one tab shows the selected icon.
		dialpadView.setIcon(false);
		historyView.setIcon(false);
		contactsView.setIcon(false);
		fundsView.setIcon(false);
		moreView.setIcon(false);
		view.setIcon(true);

		// Only the tab at currentTab gets the "down" background; every other tab gets the "up"
		// one.
		for (int i = 0; i < NUMBER_OF_TABS; i++) {
			if (i != currentTab) {
				tabHost.getTabWidget()
				.getChildAt(i)
				.setBackgroundDrawable(
						getResources().getDrawable(
								R.drawable.mybrand_tab_up));
			} else {
				tabHost.getTabWidget()
				.getChildAt(i)
				.setBackgroundDrawable(
						getResources().getDrawable(
								R.drawable.mybrand_tab_down));
			}
		}

		// hide keyboard editText
		if (edtSearch != null) {
			// Changing tabs always hides the soft keyboard opened by the contact search box.
			InputMethodManager imm = (InputMethodManager) BrandMain.this.
					getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		}

	}

	@Override
	public void onRestart() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("ALANTEST-CALL", "Main::onRestart() on Thread "
					+ Process.myTid());
		}

		super.onRestart();

	}

}
