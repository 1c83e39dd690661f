/*
 * Runs the signed-in main screen of a SIP calling client. Calls go through the bound SIP service,
 * contacts are read and edited in the device contacts provider, and signed HTTP APIs serve
 * balance, history, recharge, SMS, caller ID, plans, push registry and log upload.
 * createFormattedURL signs each URL with a shared nc counter plus nonce, realm, qop, session_id
 * and credentials from default SharedPreferences, so an auth challenge refreshes those values and
 * repeats the request. Network calls run on short-lived threads, and view changes return through
 * runOnUiThread. Static fields carry failover indexes, SMS text, caller ID state and last-call
 * details between requests and their handlers.
 */
package com.dralario.brand;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipConfigManager;
import com.csipsimple.api.SipProfileState;
import com.csipsimple.utils.AccountListUtils;
import com.dralario.bean.CallBean;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AccountInfoHandler;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.BalanceHandler;
import com.dralario.parser.CIDGetHandler;
import com.dralario.parser.CallDetailHandler;
import com.dralario.parser.CallLogHandler;
import com.dralario.parser.DestinationParser;
import com.dralario.parser.PackageGetActiveHandler;
import com.dralario.parser.ProvisionHandler;
import com.dralario.parser.RechargeHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.parser.SmsRateHandler;
import com.dralario.parser.SmsSendHandler;
import com.dralario.push.InAppNotificationBroadcastReceiver;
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
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 * Main screen with five tabs (history, contacts, dial pad, funds, more). It binds the SIP service,
 * handles the dial pad and More-tab buttons through onClick, and receives HttpRequest results as
 * the HttpListener.
 *
 * Every request goes through req, with HttpRequest.REQUEST_ID set just before it is sent: 1 auth,
 * 2 session, 3 provision, 4 balance, 5 call log, 6 recharge, 7 and 8 log uploads, then the named
 * ids from SMS_RATE_ID on. The handle*Response methods process the replies, and a reply starting
 * with "error" falls over to the next URL in the same APIBean list.
 */
public class BrandMain extends TabActivity implements OnClickListener,
		HttpListener {

	/**
	 * Ids 1 to 8 name option-menu and context-menu items, while SMS_RATE_ID to ACCOUNT_INFO (9 to
	 * 20) are request ids kept in HttpRequest.REQUEST_ID and matched in notifyResponse; menu ids
	 * are matched only in the menu callbacks.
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

	/**
	 * Holds the number last passed to either call_menu; onStart empties it together with the dial
	 * pad text.
	 */
	public static String CALL_NUMBER = "";
	/**
	 * Request codes for the contact insert and edit activities; onActivityResult reloads the
	 * contact list when either one returns, whatever the result code.
	 */
	public static int RESULT_CONTACT_ADD = 2, RESULT_EDIT_CONTACT = 3;
	/**
	 * Filled from the <content> of the <about> and <faq> elements of a provision reply, with &lt;
	 * and &gt; turned back into angle brackets.
	 */
	public static String about_content = "";
	public static String faq_content = "";
	/**
	 * Sent as the count parameter of call_history URLs, always with offset 0. Opening the History
	 * tab resets it to 10 and each More menu press adds 10, so successive fetches ask for 10, 20,
	 * then 30 rows of the same list from its start.
	 */
	public static int call_history_count=10;
	/**
	 * APP_VERSION is sent as the version parameter of every provision URL.
	 */
	public static String APP_DIR = "app_dir";
	public static String APP_VERSION = "app_version";
	public static String APP_USER_AGENT = "app_user_agent";
	/**
	 * Failover indexes into the matching APIBean URL lists. A fresh request resets its index to 0;
	 * when a reply starts with "error" the handler moves to the next URL, and when the index
	 * already points at the last URL it reports the error instead. Example with three SMS rate
	 * URLs: errors at index 0 and 1 retry at 1 and 2, and an error at 2 shows the alert.
	 */
	public static int smsRateReqNo = 0, smsSendReqNo = 0;
	public static int cidGetReqNo = 0, cidRegisterReqNo = 0, cidActivateReqNo = 0, cidDeactivateReqNo = 0;
	/**
	 * Index into arAuthList for auth requests. Unlike the other indexes it wraps back to 0 after
	 * the last URL, so handleAuthResponse keeps cycling through the list for as long as error
	 * replies arrive.
	 */
	public static int arAuthRequestNo=0;
	public static int arProvisionRequestNo = 0;
	/**
	 * Index into arAuthList for session requests; doSessionRequest resets it, and
	 * handleSessionResponse advances and wraps it the same way as arAuthRequestNo.
	 */
	public static int arSessionRequestNo = 0;
	public static int rechargeReqNo = 0;
	public static int balanceReqNo = 0;
	public static int callhistoryReqNo = 0;
	public static int logReqNo = 0;
	public static int packageGetActiveReqNo = 0;
	public static int pushRegistryRecordReqNo = 0;
	public static int pushRegistryRemoveReqNo = 0;
	public static int accountInfoReqNo = 0;
	/**
	 * Set by the Send Log button. It picks the current log files over the _old ones in retries and
	 * in postSipLogs, and decides whether a success or failure toast is shown, after which it is
	 * cleared.
	 */
	public static boolean logInitiatedByUser = false;
	/**
	 * Set when a reply carries an auth challenge. RE_REQUEST_ID keeps the id of the request to
	 * repeat, and IS_RE_REQUEST keeps handleAuthResponse from starting its own session request;
	 * notifyResponse clears IS_RE_REQUEST after each reply.
	 */
	public static boolean IS_RE_REQUEST = false;
	public static int RE_REQUEST_ID = 0;
	/**
	 * Counter sent in every signed URL. createFormattedURL adds 1 before using it, and a new
	 * challenge sets it to 0, so the first URL after a challenge carries nc 1, written as hex text
	 * padded by Utils.leftPad to width 8.
	 */
	public static int nc = 1;
	/**
	 * SIP account id passed in by the login screen; -1 means none arrived and onCreate finishes.
	 * It is cast to int for the service calls.
	 */
	static long registeredProfileId = -1;
	/**
	 * Details of the last call, read by handleCallDetailResponse to fill the call detail dialog
	 * after CallDetailHandler has parsed the reply.
	 */
	public static String DESTINATION_NAME = "";
	public static String DESTINATION_NUMBER = "";
	public static String COST = "";
	public static String DURATION = "";
	public static String DESTINATION_RATE = "";
	public static String DESTINATION = "";
	public static String DATE = "";
	public static String TIME = "";
	/**
	 * Tab positions in the order onCreate adds the tabs: history 0, contacts 1, dial pad 2, funds
	 * 3, more 4. changeTabs uses these as TabWidget child indexes and onPrepareOptionsMenu
	 * compares them with the current tab, so the add order and these values must stay in step.
	 */
	public static final int DIALPAD_TAB = 2;
	public static final int FUNDS_TAB = 3;
	public static final int MORE_TAB = 4;
	public static final int CONTACTS_TAB = 1;
	public static final int HISTORY_TAB = 0;
	public static final int NUMBER_OF_TABS = 5;
	/**
	 * Caller ID state shared by the caller ID dialog and its handlers. strCallerId is the number
	 * shown once known; strCidPhoneNumber and strCidActivationCode are sent by every cid_ URL.
	 */
	public static String  strCallerId ="";
	public static String  strCidPhoneNumber;
	public static String  strCidActivationCode;
	/**
	 * null means the state is not known yet, which makes showSettingCIDScreen request it;
	 * callerIdUpdateUI turns a null into false for both flags.
	 */
	public static Boolean  bCallerIdActivated = null;
	public static Boolean  bCallerIdRequested = null;
	/**
	 * Rows shown on the History tab. Opening the tab replaces it with an empty list before the
	 * request, and handleCalllogResponse shows whatever it holds after CallLogHandler has parsed
	 * the reply.
	 */
	public static ArrayList<CallBean> callLog;
	public static String strSmsRate = "";
	/**
	 * Destination and message for the SMS URLs. The SMS button clears the number; Send strips -, (
	 * and ) from the typed number and stores the message already URL-encoded.
	 */
	private static String strSmsPhoneNumber = "";
	private static String strSmsMessage = "";

	/**
	 * Auth and provision base URLs read from the auth_key_url and provision_key_url preferences,
	 * where several URLs are joined by ~~~~. arAuthList also serves as the base list for session
	 * requests.
	 */
	public static ArrayList<String>arAuthList;
	public static ArrayList<String> arProvisionList;

	/**
	 * Widgets of the caller ID dialog. callerIdUpdateUI finds them again in dialog_curr_view on
	 * each call, so they follow whichever dialog is current.
	 */
	private static Button btnCIDCodeSubmit;
	private static Button btnCIDDisable;
	private static Button btnCIDMobileSubmit;
	private static Button btnCIDWhyMobile;
	private static Button btnCallerId;
	private static Button btnSmsCancel;
	private static Button btnSmsSend;
	/**
	 * dialog_curr_view is the one full-screen dialog in use, caller ID or recharge; each screen
	 * that shows it first dismisses the previous one. dialog_sms is the SMS compose dialog,
	 * dismissed after a successful send.
	 */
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
	/**
	 * Rebuilt on each reply; the previous instance is dismissed before a new one is shown, so only
	 * one of each kind is on screen.
	 */
	Dialog accountPackageDlg;
	Dialog callInfoDialog;
	/**
	 * Alert shared by the dial paths; call_menu cancels whatever it holds before showing another.
	 */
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

	/**
	 * Digit buttons stored at the index of their digit, so btns[7] is the 7 key; onClick compares
	 * the clicked view with each entry.
	 */
	private Button[] btns = new Button[10];
	private Cursor cursor;

	Button btnCall, btnDel, btnAllContacts, btnBrandContacts,
			btnAddContact, btnSettings, btnRecharge, btnHash, btnStar, btnSMS;

	ProgressBar pb;

	TabHost tabHost;
	TabWidget tabWidget;

	Field mBottomLeftStrip;
	Field mBottomRightStrip;

	/**
	 * Whether the brand-only contact filter was last chosen; refreshes after an edit, an add or a
	 * brand account change reuse it.
	 */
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

	/**
	 * Id of the call from the latest call-state broadcast, or -1 once a call has ended; Exit
	 * passes it to hangup.
	 */
	private int currentCallId = -1;
	/**
	 * Guards the login API requests in onCreate so one activity instance starts them once.
	 */
	private boolean OnCreateLoginRequestsActive = false;
	/**
	 * When true, losing the service connection finishes the activity and kills the process.
	 */
	private boolean resetApp = false;

	/**
	 * Receives CALL_CHANGED broadcasts from the SIP service. Each one updates currentCallId; when
	 * the call has ended it also shows a progress dialog and starts requestCallInfo, whose reply
	 * handleCallDetailResponse turns into the call detail dialog.
	 */
	private class CallStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Requires a SipCallSession extra under call_info in every broadcast.
			SipCallSession s = intent.getExtras().getParcelable("call_info");
			currentCallId = s.getCallId();
			if(s.isAfterEnded()) {
				currentCallId = -1;
				// An earlier progress dialog is closed first, so only one stays on screen while
				// the call data loads.
				if(pd != null){
					pd.dismiss();
					pd = null;
				}
				pd = new ProgressDialog(BrandMain.this);
				pd.setMessage("Getting call data...");
				pd.show();
				requestCallInfo();
			}
			callStateChanged = true;
		}
	}	

	private boolean callStateChanged = false;
	private CallStateReceiver _callStateReceiver;
	private InAppNotificationBroadcastReceiver _pushBroadcastReceiver;

	/**
	 * Calls the service reported when it connected; cleared again on disconnect.
	 */
	private SipCallSession[] callsInfo;

	public static long getRegisteredProfileId() {
		return registeredProfileId;
	}

	private boolean serviceConnected = false;

	/**
	 * Static so other screens reach the bound service; it is null until onServiceConnected has
	 * run.
	 */
	public static ISipService getService() {
		return service;
	}

	SipProfileState profileState;

	private static ISipService service;

	/**
	 * Used both for bindService in onCreate and for unbindService in onDestroy and
	 * toggleEncryptionAndExit, so the same object must be passed to each.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Until this runs, service is null, so placing a call, hanging up or forcing a stop
			// needs the connection to be up first.
			service = ISipService.Stub.asInterface(binder);

			serviceConnected = true;

			MyLog.d("Login", "Connected to SipService ");
			try {
				// If a call is already active when the screen connects, the in-call screen is
				// opened for the first active one only; the break stops at it.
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
						break;
					}
				}

				// Reads the state of the account passed in from login; the long id is narrowed to
				// int for the service call.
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

		// Drops the cached calls; with resetApp set, it also ends the activity and the process.
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			callsInfo = null;
			if (resetApp == true) {
				finish();
				Process.killProcess(Process.myPid());
			}

		}
	};

	/**
	 * Sets up the window, service, tabs, listeners and dial pad, then, when the launching intent
	 * asks for it, sends the account info and push registration requests from a background thread.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("ALANTEST-CALL", "Main::onCreate() on Thread "
					+ Process.myTid());
		}
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.main);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_title);

		// The service is started and then bound, so it has a life of its own beyond this
		// activity's binding.
		Intent sipDaemon = new Intent(
				"com.csipsimple.service.SipService");
		BrandMain.this.startService(sipDaemon);

		BrandMain.this.bindService(sipDaemon, connection,
				Context.BIND_AUTO_CREATE);

		tabHost = this.getTabHost();
		tabWidget = getTabWidget();
		txtUser = (TextView) findViewById(R.id.txtUser);

		// Created before any tab or button listener is attached, since those listeners all send
		// through req.
		req = new HttpRequest(BrandMain.this);

		// Registered here, and again in onResume only when the field is null, so one receiver is
		// registered per instance; onDestroy unregisters it.
		if (this._callStateReceiver == null) {
			this._callStateReceiver = new CallStateReceiver();
			registerReceiver(_callStateReceiver, new IntentFilter(
					"com.csipsimple.service.CALL_CHANGED"));
		}

		// Set the tab view layout
		historyView = new ViewTab(this, getResources().getDrawable(
				R.drawable.mybrand_history_up), getResources().getDrawable(
				R.drawable.mybrand_history_down), "History");
		// Tabs are added in HISTORY_TAB to MORE_TAB order. Their tags tab3, tab2, tab1, tab4 and
		// tab5 are what onTabChanged matches, so tag number and position differ for the first
		// three.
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

		// Dial pad is the start tab; changeTabs gives it the down background and icon.
		tabHost.setCurrentTab(DIALPAD_TAB);
		dialpadView.setIcon(true);
		changeTabs(dialpadView, DIALPAD_TAB);

		// Each tab switch reloads or rebuilds its content: history requests the call log, contacts
		// reloads all contacts, and funds and more inflate their layouts again.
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
							"Please wait....", Toast.LENGTH_SHORT).show();
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);

					// The list is emptied and shown at once; getCallLog with isResponse false
					// leaves out the No Calls Found label while the request is pending.
					callLog = new ArrayList<CallBean>();

					getCallLog(callLog, false);
					if (haveNetworkConnection()) {
						// A spinner left from an earlier switch is removed first, so repeated
						// switches keep only one on screen.
						if (pb != null) {
							parentCalllog.removeView(pb);
							pb = null;
						}
						pb = new ProgressBar(BrandMain.this);
						parentCalllog.addView(pb, lp);
						pb.setVisibility(View.VISIBLE);
						parentCalllog.bringChildToFront(pb);
						// Runs off the UI thread; id 5 routes the reply to handleCalllogResponse,
						// and the count goes back to the first page.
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
						// Offline: the empty label is removed and a dialog offers the wireless
						// settings screen instead of a request.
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
					// This tab always loads all contacts, not only brand ones.
					changeTabs(contactsView, CONTACTS_TAB);
					getContacts(true, false);
				} else if (tabId == "tab4") {

					// The funds layout is inflated again on each visit, so its buttons get fresh
					// listeners.
					showFundScreen();
					changeTabs(fundsView, FUNDS_TAB);

				} else if (tabId == "tab5") {

					showMoreScreen();
					changeTabs(moreView, MORE_TAB);
				}

			}
		});

		// Placeholder until onStart shows the cached balance.
		txtBalance = (TextView) findViewById(R.id.txtBalance);
		txtBalance.setText("-----");

		parentFund = (RelativeLayout) findViewById(R.id.parentFund);
		parentMore = (LinearLayout) findViewById(R.id.parentMore);
		parentCalllog = (RelativeLayout) findViewById(R.id.parentCalllog);

		// Initialize CALL button
		btnCall = (Button) findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);

		// The contact buttons and search box are looked up with null checks, so a layout without
		// them skips their setup.
		btnAllContacts = (Button) findViewById(R.id.all_contacts);

		if (btnAllContacts != null) {
			btnAllContacts
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Remembers the All filter for later refreshes, then hides the keyboard opened
					// by the search box.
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
					// Same as All but with the brand-only filter, remembered for later refreshes.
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
					// Opens the system insert-contact screen; its return under RESULT_CONTACT_ADD
					// reloads the list.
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
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Moves the list selection to the first contact whose name starts with the
					// typed text, ignoring case. Example: typing "al" gives len 2, and a contact
					// named "Alice" matches because "al" equals "Al" ignoring case. Names shorter
					// than the text are skipped, and an empty box returns to the top.
					int len = -1;
					int pos = -1;
					MyContact contactItem = null;
					boolean match = false;

					len = s.length();
					String searchStr = s.toString();

					// Jump to the first contact whose name starts with the typed text
					if (searchStr.length() == 0) {
						contact.setSelection(0);
					} else {
						if (contactList != null) {
							int size = contactList.size();
							pos = 0;
							// On a match, continue skips pos++, so pos stays on the matching row
							// and the loop ends through the match flag.
							while ((match == false) && (pos < size)) {
								// Rows come from the adapter, so positions follow the display-name
								// order of the contacts query.
								contactItem = (MyContact) contact
										.getItemAtPosition(pos);
								if (contactItem.getName().length() >= len) {
									if (searchStr.compareToIgnoreCase(contactItem
											.getName().substring(0, len)) == 0) {
										match = true;
										continue;
									}
								}
								pos++;
							}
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
		// Created once and added to or removed from parentCalllog by getCallLog.
		txtCallEmpty = new TextView(getApplicationContext());
		txtCallEmpty.setText("No Calls Found");

		// Sets txtNumber, which onStart clears, and shows the stored username.
		initDialPad();

		registeredProfileId = getIntent().getLongExtra(Login.REGISTERED_ACCOUNT_ID, -1L);

		if(registeredProfileId == -1) { //if we somehow did not pass a valid account id, finish activity
			finish();
		}

		// Only a launch from login with LOGIN_API_CALLS_NEEDED equal to 1 sends the account info
		// and push registration requests.
		if(getIntent().getIntExtra(Login.LOGIN_API_CALLS_NEEDED, 0) == 1) {
			MyLog.d("BrandMain", "LOGIN_API_CALLS_NEEDED");

			if(OnCreateLoginRequestsActive == false) {
				OnCreateLoginRequestsActive = true;
				// Both requests go out on one background thread, account info first; its failover
				// index is reset so it starts with the first API URL.
				new Thread() {
					public void run() {
						super.run();
						/*
						 * Balance request Logic
						 */
						balanceReqNo = 0;
						accountInfoReqNo = 0;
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
		// Clears every indicator icon and sets only the chosen one, then paints each TabWidget
		// child up or down; child i is painted down only when i equals currentTab, so currentTab
		// must be that tab's position.
		dialpadView.setIcon(false);
		historyView.setIcon(false);
		contactsView.setIcon(false);
		fundsView.setIcon(false);
		moreView.setIcon(false);
		view.setIcon(true);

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
			// Hides any keyboard left open by the contact search box when leaving a tab.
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

	/**
	 * Account name, type and id of a contact's first raw contact, as read by getContactAccount;
	 * createContactEntry writes its IM row under rawContactId.
	 */
	public class ContactAccount {
		public String type;
		public String name;
		public long rawContactId;
	}

	/**
	 * Unregisters the push receiver that onResume registers on every resume, so the two calls stay
	 * paired.
	 */
	public void onPause() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onPause() on Thread " + android.os.Process.myTid());
		}
		super.onPause();

		unregisterReceiver(_pushBroadcastReceiver);
	}

	public void onResume() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onResume() on Thread " + android.os.Process.myTid());
		}
		super.onResume();

		// Call state service event
		if (_callStateReceiver == null) {
			// Registered only if onCreate has not done it already.
			_callStateReceiver = new CallStateReceiver();

			registerReceiver(_callStateReceiver, new IntentFilter(
					"com.csipsimple.service.CALL_CHANGED"));
		}

		// For push notification
		if (_pushBroadcastReceiver == null) {
			// The receiver object is kept between resumes but registered again each time for the
			// package-specific PUSHIOPUSH action.
			_pushBroadcastReceiver = new InAppNotificationBroadcastReceiver();
		}

		registerReceiver(
				_pushBroadcastReceiver,
				new IntentFilter(getApplicationContext().getPackageName()
						+ ".PUSHIOPUSH"));
	}

	/**
	 * Releases the call-state receiver and the service binding; the catch keeps teardown going if
	 * either call throws, for example for a receiver that is no longer registered.
	 */
	public void onDestroy() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onDestroy() on Thread " + android.os.Process.myTid());
		}
		super.onDestroy();
		try {
			if (_callStateReceiver != null) {
				unregisterReceiver(_callStateReceiver);
				_callStateReceiver = null;
			}
			// Releases the binding made in onCreate; the service keeps running only if started.
			unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs each time the screen is about to become visible: it clears the number being dialed,
	 * resets RELOAD_NEEDED, logs the codec list and shows the cached balance.
	 */
	protected void onStart() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("QATEST-CALL",
					"Main::onStart() on Thread " + android.os.Process.myTid());
		}
		BrandMain.CALL_NUMBER = "";
		txtNumber.setText("");
		super.onStart();

		// RELOAD_NEEDED is reset here; toggleEncryptionAndExit sets it to true before killing the
		// process.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit();
		edit.putBoolean("RELOAD_NEEDED", false);
		edit.commit();

		String codecs = SipConfigManager.getPreferenceStringValue(this,
				"codecs_list", "");
		MyLog.d("Available Codecs", codecs);

		// onStart already runs on the UI thread, so runOnUiThread runs this body at once. The
		// label shows ".." while no balance has been stored.
		this.runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences _defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String balance = _defaultPrefs.getString("balance", "..");

				txtBalance.setText(balance);
			}
		});

	}

	/**
	 * Both the add and the edit screens lead to a reload with the current filter, whatever the
	 * result code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == RESULT_CONTACT_ADD
				|| requestCode == RESULT_EDIT_CONTACT) {
			getContacts(true, brandButtonPushed);
		}
	}

	/**
	 * Reloads the contact list and wires its item click and context menu. The old list is cleared
	 * and set to null first, so the reload below runs on every call whatever forceRefresh says.
	 */
	private void getContacts(boolean forceRefresh, boolean brandOnly) {

		if (contactList != null) {
			contactList.clear();
			contactList = null;
		}

		contact = (ListView) findViewById(R.id.contact_list);

		// populating contact treeList
		if ((contactList == null) || forceRefresh == true) {
			// With brandOnly true, only contacts with a brand IM row are kept.
			contactList = getMyContactList(this, brandOnly);
		}

		MyContactListAdapter contactAdapter = new MyContactListAdapter(this,
				R.layout.contact_list_row, contactList);

		contact.setAdapter(contactAdapter);

		// A tap opens the detail dialog for the tapped contact.
		contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				MyContact contactItem = (MyContact) contact
						.getItemAtPosition(position);

				ContactDetailDialog cdDialog = new ContactDetailDialog(
						BrandMain.this, null, contactItem);
				cdDialog.onCreate();
			}

		});

		contact.setTextFilterEnabled(true);

		// The long-press menu is built by onCreateContextMenu and handled by
		// onContextItemSelected.
		registerForContextMenu(contact);

		MyLog.i("BrandMain", "lookup done");
	}

	/**
	 * Builds one MyContact per run of rows that share a display name, reading every Data row
	 * sorted by that name. Rows outside visible groups are dropped, and with brandOnly set so are
	 * rows that are not brand rows. Because rows arrive sorted, equal names are adjacent and merge
	 * into one entry, including two different people with the same name. Returns null if anything
	 * throws.
	 */
	public static ArrayList<MyContact> getMyContactList(Context context,
			boolean brandOnly) {

		ArrayList<MyContact> mContacts = new ArrayList<MyContact>();
		MyContact mContact = null;
		String prevName = "";
		String name;
		boolean inbrand;
		boolean inVisible;
		boolean addThis;

		try {

			String[] projection = new String[] { Data._ID, Data.DISPLAY_NAME,
					Data.DATA1, Data.DATA6, Data.RAW_CONTACT_ID,
					Data.IN_VISIBLE_GROUP, Data.MIMETYPE };

			Cursor contacts = context.getContentResolver().query(Data.CONTENT_URI, projection, null,
					null, Data.DISPLAY_NAME);

			while (contacts.moveToNext()) {

				// Column indexes follow the projection order above: 0 is _ID and 6 is MIMETYPE, so
				// both lists must change together.
				int dataId = contacts.getInt(0);
				name = contacts.getString(1);
				String number = contacts.getString(2);
				String prot = contacts.getString(3);
				int rawId = contacts.getInt(4);
				inVisible = (contacts.getInt(5) == 1) ? true : false;
				String mimetype = contacts.getString(6);

				// DATA6 holds the custom protocol on IM rows. It is lowercased before comparing,
				// so Constants.BRAND_NAME must be lowercase to ever match.
				inbrand = (prot != null && prot.toLowerCase().equals(
						Constants.BRAND_NAME)) ? true : false;

				addThis = true;
				// With brandOnly set, only the brand IM rows themselves are kept, so brand entries
				// get no phone or e-mail number from this loop.
				if (brandOnly && !inbrand) {
					addThis = false;
				}

				if (!inVisible)
					addThis = false;

				if (addThis) {

					// A contact without a display name gets a label with its raw id; raw id 42
					// gives "(No name - 42)".
					if (name == null) {
						name = "(No name - " + rawId + ")";
					}

					if (name != null) {
						// A new name starts a new entry; a repeated name only moves the entry's
						// data id to the latest row, and the raw id stays the one from the first
						// row.
						if (!name.equals(prevName)) {

							mContact = new MyContact();
							mContact.setDataId(dataId);
							mContact.setRawId(rawId);
							mContact.setName(name);
							mContacts.add(mContact);
							prevName = name;
						} else {
							mContact.setDataId(dataId);
						}

						// One brand row anywhere in the group marks the whole entry as brand. The
						// number comes from the first phone or e-mail row.
						if (inbrand) {
							mContact.setBrand(true);
						} else {
							if (mContact.getNumber() == null
									&& (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)
									|| ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype))) {
								mContact.setNumber(number);
							}
						}

					}
				}
			}

			contacts.close();

		} catch (Exception e) {
			e.printStackTrace();
			// A failure anywhere gives null, not a partial list.
			mContacts = null;
		}

		return mContacts;
	}

	/**
	 * Offers four of the contact menu ids; onContextItemSelected handles these four and returns
	 * false for anything else.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Contact options");

		menu.add(0, MENU_ITEM_CALL_CONTACT, 0, "Call");
		menu.add(0, MENU_ITEM_ADD_BRAND_DEST, 0, "Add 1LegCall");
		menu.add(0, MENU_ITEM_DETAILS, 0, "Details");
		menu.add(0, MENU_ITEM_EDIT_CONTACT, 0, "Edit");
	}

	/**
	 * Lets the detail dialog start a call from any thread; call_menu touches views, so it is
	 * posted to the UI thread.
	 */
	public final void onDialFromCallDetail(final String destination) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				call_menu(destination);
			}
		});
	}

	/**
	 * Reloads the list after the detail dialog changed a contact, keeping the current filter.
	 */
	public final void onRefreshFromCallDetail() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				getContacts(true, brandButtonPushed);
			}
		});
	}

	/**
	 * Maps the long-pressed row to its MyContact, then looks up the aggregate contact id from the
	 * raw contact id, since the list holds raw ids and the menu actions need the contact id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		long contactId;

		MyContact contactItem = (MyContact) contact.getItemAtPosition(info.position);
		String contactName = contactItem.getName();
		String number = contactItem.getNumber();

		int rawId = contactItem.getRawId();

		Cursor pCur = getContentResolver().query(
				RawContacts.CONTENT_URI,
				null,
				RawContacts._ID + " = ?",
				new String[] { String.valueOf(rawId) },
				null);

		// If no raw contact row matches, the MyContact keeps whatever id it already had.
		if (pCur.moveToFirst()) {
			int idCol = pCur
					.getColumnIndex(RawContacts.CONTACT_ID);
			contactItem.setId(pCur.getInt(idCol));
		}

		pCur.close();

		contactId = contactItem.getId();

		switch (item.getItemId()) {

		case MENU_ITEM_CALL_CONTACT:

			// The contact id goes as text because getContactItems passes it as a query argument.
			getNumberForContact(String.format("%s", contactId), contactName, number);
			break;

		case MENU_ITEM_EDIT_CONTACT:

			// Opens the system editor for the contact; its return under RESULT_EDIT_CONTACT
			// reloads the list.
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
					contactId);

			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			editIntent.setData(contactUri);
			startActivityForResult(editIntent, RESULT_EDIT_CONTACT);
			break;

		case MENU_ITEM_DETAILS:
			ContactDetailDialog cdDialog = new ContactDetailDialog(this, null,
					contactItem);

			cdDialog.onCreate();
			break;

		// Asks for the brand account name, prefilled with the current one from getContactEntry,
		// and creates or updates it on OK.
		case MENU_ITEM_ADD_BRAND_DEST:

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			// The flags are summed with +, which equals a bitwise OR here because the class,
			// variation and flag values sit in separate bits.
			input.setInputType(InputType.TYPE_CLASS_TEXT
					+ InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					+ InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			ContactAccount contactAccount = getContactAccount(contactId,
					this.getContentResolver());

			final String currentAccount = getContactEntry(((int) contactId),
					contactAccount);

			input.setText(currentAccount);

			alert.setView(input);

			alert.setTitle("Enter 1LegCall account");

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				// Blank input does nothing. Otherwise the IM row is written, the list is reloaded
				// with the current filter and the keyboard is hidden.
				public void onClick(DialogInterface dialog, int whichButton) {
					String newAccount = input.getText().toString().trim();

					ContactAccount contactAccount = getContactAccount(contactId,
							getContentResolver());

					if (null != newAccount && newAccount.length() > 0) {
						createContactEntry(((int) contactId),
								newAccount, contactAccount);

						// Refresh the list
						getContacts(true, brandButtonPushed);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(input.getWindowToken(), 0); 
					}
				}
			});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			alert.show();

			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * Returns the value of the contact's first IM row when that row's custom protocol, lowercased,
	 * equals BRAND_NAME, and an empty string otherwise. Only the first IM row is checked, so a
	 * brand row behind another IM row is not found.
	 */
	public String getContactEntry(int contactId, ContactAccount contactAccount) {
		Cursor imCur;
		String itmName;
		String itmType;
		String itmProt;
		String brandaccount="";

		String contactIdWhereClause = Data.CONTACT_ID + " = ? AND "
				+ Data.MIMETYPE + " = ?";

		imCur = getContentResolver().query(
				Data.CONTENT_URI,
				null,
				contactIdWhereClause,
				new String[] { String.valueOf(contactId),
						Im.CONTENT_ITEM_TYPE }, null);

		if (imCur.moveToFirst()) {
			itmName = imCur.getString(imCur.getColumnIndex(Im.DATA));
			itmProt = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
			itmType = imCur.getString(imCur.getColumnIndex(Im.TYPE));
			MyLog.i("BrandMain", "name: " + itmName + ", type: " + itmType
					+ ", prot: " + itmProt);
			if (itmProt != null
					&& itmProt.toLowerCase().equals(Constants.BRAND_NAME)) {
				brandaccount = itmName;
			}
		}
		return brandaccount;
	}

	/**
	 * Writes the brand account for a contact. If the first IM row already has the brand protocol,
	 * its value is updated; otherwise a new custom-protocol IM row is inserted on the first raw
	 * contact. Returns the new row's _id when, after an insert, the first IM row is a brand row,
	 * and 0 after an update or when nothing matches.
	 */
	public int createContactEntry(int contactId, String newAccount,
			ContactAccount contactAccount) {
		Cursor imCur;
		String itmName;
		String itmType;
		String itmProt;
		boolean nameFound = false;

		int dataId = 0;

		String contactIdWhereClause = Data.CONTACT_ID + " = ? AND "
				+ Data.MIMETYPE + " = ?";

		imCur = getContentResolver().query(
				Data.CONTENT_URI,
				null,
				contactIdWhereClause,
				new String[] { String.valueOf(contactId),
						Im.CONTENT_ITEM_TYPE }, null);

		if (imCur.moveToFirst()) {
			itmName = imCur.getString(imCur.getColumnIndex(Im.DATA));
			itmProt = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
			itmType = imCur.getString(imCur.getColumnIndex(Im.TYPE));
			MyLog.i("BrandMain", "name: " + itmName + ", type: " + itmType
					+ ", prot: " + itmProt);
			if (itmProt != null
					&& itmProt.toLowerCase().equals(Constants.BRAND_NAME)) {
				nameFound = true;

				ContentValues vals = new ContentValues();
				vals.put(Im.DATA, newAccount);

				// The update is limited by raw contact, IM mime type and the exact protocol text
				// just read, so rows spelled differently are left alone.
				String where = Data.RAW_CONTACT_ID + " = ? AND "
						+ Data.MIMETYPE + " = ? AND " + Im.CUSTOM_PROTOCOL + " = ?";
				String[] args = { String.valueOf(contactAccount.rawContactId),
						String.valueOf(Im.CONTENT_ITEM_TYPE),
						String.valueOf(itmProt) };
				getContentResolver().update(Data.CONTENT_URI, vals, where, args);

			}
		}

		if (!nameFound) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(Data.RAW_CONTACT_ID,
					contactAccount.rawContactId);
			contentValues.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			contentValues.put(Data.DATA1, newAccount);
			// Stored as a custom protocol named BRAND_NAME, which getMyContactList later
			// recognises in DATA6.
			contentValues.put(ContactsContract.CommonDataKinds.Im.TYPE,
					ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
			contentValues.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
			contentValues.put(Im.CUSTOM_PROTOCOL, Constants.BRAND_NAME);

			getContentResolver().insert(
					Data.CONTENT_URI, contentValues);

		}

		imCur.close();

		// After an insert the rows are read again to find the id of the brand row.
		if (!nameFound) {
			contactIdWhereClause = Data.CONTACT_ID + " = ? AND "
					+ Data.MIMETYPE + " = ?";

			imCur = getContentResolver().query(
					Data.CONTENT_URI,
					null,
					contactIdWhereClause,
					new String[] { String.valueOf(contactId),
							Im.CONTENT_ITEM_TYPE }, null);

			if (imCur.moveToFirst()) {
				itmName = imCur.getString(imCur.getColumnIndex(Im.DATA));
				itmProt = imCur.getString(imCur.getColumnIndex(Im.CUSTOM_PROTOCOL));
				itmType = imCur.getString(imCur.getColumnIndex(Im.TYPE));
				if (itmProt != null
						&& itmProt.toLowerCase().equals(Constants.BRAND_NAME)) {
					dataId = imCur.getInt(imCur.getColumnIndex("_id"));
				}
			}

			imCur.close();
		}

		return dataId;
	}

	/**
	 * Returns the first raw contact of a contact with its account name and type, or null when
	 * there is none or the query throws; the cursor is closed in every case.
	 */
	public ContactAccount getContactAccount(long contactId, ContentResolver cr) {
		ContactAccount contactAccount = null;
		Cursor aCur = null;
		try {
			aCur = cr.query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.ACCOUNT_NAME,
							RawContacts.ACCOUNT_TYPE, RawContacts._ID },
					RawContacts.CONTACT_ID + "=?",
					new String[] { String.valueOf(contactId) }, null);
			if (aCur != null && aCur.getCount() > 0) {
				aCur.moveToFirst();
				contactAccount = new ContactAccount();
				contactAccount.name = aCur
						.getString(aCur
								.getColumnIndex(RawContacts.ACCOUNT_NAME));
				contactAccount.type = aCur
						.getString(aCur
								.getColumnIndex(RawContacts.ACCOUNT_TYPE));
				contactAccount.rawContactId = aCur.getLong(aCur
						.getColumnIndex(RawContacts._ID));
			}
		} catch (Exception ex) {
			MyLog.e("BrandMain",
					"getContactAccount exception : " + ex.getMessage());
		} finally {
			if (aCur != null) {
				aCur.close();
			}
		}
		return contactAccount;
	}

	/**
	 * Shows a dialog listing the contact's numbers and e-mail addresses from getContactItems. The
	 * chosen entry is split at the first colon; non-brand destinations are cleaned by
	 * Utils.filterNumber, and a non-empty result is dialed through call_menu.
	 */
	public void getNumberForContact(String contactId, String contactName,
			String contactNumber) {
		String[] typeArray;
		AlertDialog.Builder dlg;
		ContactItem item;

		ArrayList<ContactItem> contactItems = getContactItems(contactId);

		typeArray = new String[contactItems.size()];

		// Each entry is "<type>:<destination>"
		for (int i = 0; i < contactItems.size(); i++) {
			item = contactItems.get(i);
			typeArray[i] = item.getAction() + ":" + item.getData();
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.pick_address_row, typeArray) {
			// Caches the three child views in each row's tag, so a recycled row skips the
			// findViewById calls.
			class ViewHolder {
				ImageView icon;
				TextView title;
				TextView type;
			}

			Drawable icon;
			ViewHolder holder;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String type;
				String title;

				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.pick_address_row,
							null);
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView
							.findViewById(R.id.address_type_img);
					holder.title = ((TextView) convertView
							.findViewById(R.id.address_text));
					holder.type = (TextView) convertView
							.findViewById(R.id.address_type);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Populate the text

				String item = typeArray[position];

				// The split uses the first colon: "Home:555-0100" gives type "Home" and title
				// "555-0100", and any later colons stay in the title.
				int seperator = item.indexOf(':');

				title = item.substring(seperator + 1);
				type = item.substring(0, seperator);

				holder.title.setText(title);
				holder.type.setText(type);

				// Brand entries get the launcher icon, others the call icon.
				if (type.toLowerCase().equals(Constants.BRAND_NAME)) {
					holder.icon
							.setImageResource(R.drawable.ic_mybrand_launcher);
				} else {
					holder.icon.setImageResource(R.drawable.list_call);
				}

				return convertView;
			}
		};

		dlg = new AlertDialog.Builder(this);
		dlg.setTitle("Call");
		dlg.setCancelable(true);

		// Taps read adapter.getItem, which is the same type:destination text the row shows.
		dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String item = adapter.getItem(which);
				int seperator = item.indexOf(':');
				String number = item.substring(seperator + 1);
				String type = item.substring(0, seperator);

				// Brand destinations are dialed as listed; others go through Utils.filterNumber
				// first, and an empty result is not dialed.
				if (!(type.toLowerCase().equals(Constants.BRAND_NAME))) {
					number = Utils.filterNumber(number, true);
				}

				if (number != null && number.length() > 0) {
					call_menu(number);
				}

				dialog.dismiss();

			}
		});

		dlg.show();

	}

    /**
     * Lists the phone numbers for contactId, then the email addresses. Types not matched below
     * are skipped. Custom types use the stored LABEL text. Every entry gets the list_call icon.
     */
    private ArrayList<ContactItem> getContactItems(String contactId){
    	
        ArrayList<ContactItem> list = new ArrayList<ContactItem>();
        
        // Phone rows come first in the list, in the order the query returns them.
        Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        while (pCur.moveToNext()) {

             // TYPE is read as text and parsed, so the column must hold a number; each row matches
             // at most one branch.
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

        // E-mail rows follow the phone rows.
        pCur = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        while (pCur.moveToNext()) {

        	 // Phone.TYPE and Email.TYPE name the same data2 column, so reading Phone.TYPE here
        	 // gives the e-mail type.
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
        // earlier calls would pile up. More is offered only on the history tab.
        menu.clear();        
        boolean result  =  super.onPrepareOptionsMenu(menu); 
        // Contacts and other tabs get Exit only; the history tab also gets More for a longer list.
        if(tabHost.getCurrentTab() ==CONTACTS_TAB){
            MenuItem m = menu.add(0, EXIT_MENU_ID, 0, "Exit");
            m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }else if(tabHost.getCurrentTab() ==HISTORY_TAB){
            menu.add(0, MORE_MENU_ID, 0,"More").setIcon(android.R.drawable.ic_menu_add);
            menu.add(0, EXIT_MENU_ID, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }else{
            MenuItem m = menu.add(0, EXIT_MENU_ID, 0, "Exit");
            m.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        }
        return result;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL","Main::onOptionsItemSelected()");
            	
        switch (item.getItemId()){
        case EXIT_MENU_ID:
        	// Asks before exiting; the dialog cannot be cancelled with Back.
        	new AlertDialog.Builder(BrandMain.this)
			   .setMessage("Are you sure want to exit the application?").setCancelable(false)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   try{
						   // Hangs up the tracked call, stops the service, finishes and kills the
						   // process; if hangup throws, the remaining steps are skipped and the
						   // app keeps running.
						   service.hangup(currentCallId, SipCallSession.StatusCode.OK);
	        			   Intent sipService = new Intent("com.csipsimple.service.SipService");
	        			   stopService(sipService);
	        			   finish();
	        	           android.os.Process.killProcess(android.os.Process.myPid());
					   }catch(Exception e){}
				   }
			   }).setNegativeButton("No", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id){
					   dialog.cancel();
				   }
			   }).create().show();
            break;
        case MORE_MENU_ID:
        	// Loads 10 more history rows: the count grows by 10 and the whole list is fetched
        	// again from offset 0, with a spinner over the list until the reply.
        	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
        	call_history_count+=10;
    		pb = new ProgressBar(this);
        	pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        	parentCalllog.addView(pb,lp);
        	pb.setVisibility(View.VISIBLE);
        	parentCalllog.bringChildToFront(pb);
        	// Runs off the UI thread; id 5 routes the reply to handleCalllogResponse.
        	new Thread(){
        		
        		public void run() {
					HttpRequest.REQUEST_ID = 5;
					
					String strAPI = createFormattedURL(APIBean.getInstance().getCallHistoryUrls().get(0), "call_history");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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
	
	/**
	 * Sends an auth request as REQUEST_ID 1. With no stored auth_key_url a built-in URL is used;
	 * otherwise the first stored URL gets the username query.
	 */
	private void getApis() {
		
		if(Constants.CALL_TRACE_ENABLED)
			MyLog.d("DEVTEST-CALL","Main::getApis() on Thread " + android.os.Process.myTid());
		
		try{
			Thread t = new Thread() {
				@Override
				public void run() {
					HttpRequest.REQUEST_ID = 1;
					
					if(PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString("auth_key_url", "").equals("")){
						req.request("https://auth.voip-operator.example:59509/auth?username=demooperator");
					}else{
						// Stored auth URLs are joined by "~~~~"; the first one is requested
						String url = PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("auth_key_url", "");
						// A trailing ~~~~ is cut off first: "A~~~~B~~~~" becomes "A~~~~B", which
						// splits into [A, B], and A is requested. A single "A~~~~" becomes "A",
						// which goes straight to the else-if branch and leaves arAuthList empty.
						if(url.contains("~~~~"))
							url = url.substring(0, url.lastIndexOf("~~~~"));
						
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
	 * Binds callLog to the history list and sets the tap handler. For an empty list, the No Calls
	 * Found label is added only when isResponse is true, so it appears after a reply but not while
	 * waiting; removeView before addView keeps it from being added twice.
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
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads BrandMain.callLog at tap time, so the list must still match the adapter's
				// rows.
				CallBean bean = BrandMain.callLog.get(position);
                final Dialog dialog = new Dialog( BrandMain.this );
                dialog.setTitle("Call Detail");
                dialog.setContentView(R.layout.call_detail);
                // The view with id btnCallDetailCancel is used as the Call button here, moved to
                // the right edge, while the close button is hidden.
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
                btnCallDetailClose.setVisibility(View.INVISIBLE);
                btnCallDetailCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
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
		// Clicks are dispatched by view identity. Digits append and play their tone; star, hash
		// and delete give haptic feedback; the other buttons open screens or dial.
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
	        	// Removes the last character, so "012" becomes "01"; an empty number is left as
	        	// is.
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
				// Clears the stored number so the SMS dialog opens with an empty To field.
				strSmsPhoneNumber = "";
	        	showSmsScreen();
	        }
		}
	}

	/**
	 * Plays a key tone on its own thread for about 250 ms, then stops and releases the player. Any
	 * error, such as MediaPlayer.create returning null, is swallowed, so dialing carries on
	 * without the tone.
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
	 * Rebuilds the More tab from its layout each time. Each Constants.ENABLE_ flag either wires
	 * its button or hides it with GONE, and isSettingOpen is cleared so Back moves the task to the
	 * background instead of returning here.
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
        			
        			if(pd != null){
        				pd.dismiss();
        				pd = null;
        			}
    				pd = new ProgressDialog(BrandMain.this);
					pd.setMessage("Getting My Plan..."); 
					pd.show();
        			// Starts the plan request from the first API URL;
        			// handleAccountPackageInfoResponse shows the result and dismisses the progress
        			// dialog.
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
					// Logout clears caller ID state, asks the server to drop the push
					// registration, stops the service, wipes all default preferences and opens the
					// login screen.
					strCallerId = "";
					strCidPhoneNumber = "";
					strCidActivationCode = "";
					bCallerIdActivated = null;
					bCallerIdRequested = null;

					// requestPushRegistryRemove builds its URL before returning, so it still reads
					// the session and username that the clear below removes.
					requestPushRegistryRemove();
        			Intent sipService = new Intent("com.csipsimple.service.SipService");
        			stopService(sipService);
        			finish();
        				
        			PreferenceManager.getDefaultSharedPreferences(BrandMain.this).edit().clear().commit();
        			startActivity(new Intent(BrandMain.this, Login.class));
        			
        		}
        	});
        else
        	btnLogout.setVisibility(View.GONE);
        
	}

		// Settings Screen
		public void showSettingScreen(){
			// Replaces the More tab with the settings layout. isSettingOpen makes Back return to
			// the More screen through onKeyDown.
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
		 * Flips USE_ENCRYPTION, whose default is true, and sets RELOAD_NEEDED, then stops the
		 * service and ends the process. commit writes synchronously, so both values are stored
		 * before killProcess.
		 */
		private void toggleEncryptionAndExit()
		{
			boolean priorSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("USE_ENCRYPTION", true);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			edit.putBoolean("USE_ENCRYPTION", !priorSetting);
			edit.putBoolean("RELOAD_NEEDED", true);
			edit.commit();
			
			// Stop The Client
			Intent sipService = new Intent("com.csipsimple.service.SipService");
			this.stopService(sipService);
			// The binding is released before the process is killed.
			unbindService(connection);
			
			// Exit this activity and kill the current process.
			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		/**
		 * Shows the full-screen caller ID dialog with its two steps: submit a phone number, then
		 * the code received by text message. The local widgets shadow the static fields;
		 * callerIdUpdateUI later finds the same views again into the statics.
		 */
		public void showSettingCIDScreen() {
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showSettingCIDScreen() on Thread "+ Process.myTid());}

	    	// Any open caller ID or recharge dialog is dismissed before a new one is built.
	    	if(dialog_curr_view != null) {
	    		dialog_curr_view.dismiss();
	    	}
	    	
	    	// The full-screen platform theme makes this dialog cover the screen.
	    	dialog_curr_view = new Dialog(BrandMain.this, android.R.style.Theme);
	    	// The feature must be requested before setContentView, which fails if the order is
	    	// reversed.
	    	dialog_curr_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
	    				// The code is stored in the static field first because the cid_activate
	    				// URL reads it from there.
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
	    				// The number is stored first because every cid_ URL reads
	    				// strCidPhoneNumber.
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
	    	// Deactivation needs no input; the reply redraws the dialog through
	    	// handleCidDeactivateResponse.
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
			// Rebuilds the funds tab each time; each Constants.ENABLE_ flag wires or hides a
			// button. isRechargeOpen is cleared so Back moves the task to the background.
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showFundScreen() on Thread "+ Process.myTid());}
			isRechargeOpen=false;

			// Remove All Views
			parentFund.removeAllViews();
			
			// Set Fund View
			getLayoutInflater().inflate(R.layout.fund, parentFund);
			
			// RECHARGE FUND BUTTON
			btnRecharge = (Button) parentFund.findViewById(R.id.btnRecharge);
			
			// If This View has been enabled then attach the click listener
			if(Constants.ENABLE_RECHARGE){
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
						    	// Opens the brand_login_url string resource in a browser or other
						    	// viewer.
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
			// Shows the full-screen recharge dialog. The coupon number goes into strCoupanNo,
			// which createFormattedURL appends as the coupon parameter; voucher fields are hidden
			// unless Constants.ENABLE_FUND_VOUCHER is set.
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::showRechargeScreen() on Thread "+ Process.myTid());}

	    	// Shares dialog_curr_view with the caller ID screen, so opening one closes the other.
	    	if(dialog_curr_view != null) {
	    		dialog_curr_view.dismiss();
	    	}
	    	
	    	dialog_curr_view = new Dialog(BrandMain.this, android.R.style.Theme);
	    	dialog_curr_view.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog_curr_view.setContentView(R.layout.recharge);		
	    	
			// Bind widget with layout
			final EditText edtCouponNo = (EditText) dialog_curr_view.findViewById(R.id.edtCouponNo);
			final EditText edtVoucherAc = (EditText) dialog_curr_view.findViewById(R.id.edtVoucherAc);
			final EditText edtVoucherPin = (EditText) dialog_curr_view.findViewById(R.id.edtVoucherPin);
			final TextView lblOrVoucher = (TextView) dialog_curr_view.findViewById(R.id.lblOrVoucher);
			Button btnRechargeOk = (Button) dialog_curr_view.findViewById(R.id.btnRechargeOk);
	
			if(!Constants.ENABLE_FUND_VOUCHER){
				lblOrVoucher.setVisibility(View.GONE);
				edtVoucherAc.setVisibility(View.GONE);
				edtVoucherPin.setVisibility(View.GONE);
			}
			
			// Set on click listener for recharge.
			btnRechargeOk.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v){
					// An empty coupon stops here with a toast; no request is sent.
					if (edtCouponNo.getText().toString().equals("")){
						Toast.makeText(BrandMain.this, "Please enter coupon number.", Toast.LENGTH_SHORT).show();
					} else if(haveNetworkConnection()){
						strCoupanNo = edtCouponNo.getText().toString();
				    	
				    	/*REQUEST FOR RECHARGE binding for that*/
				        rechargeReqNo = 0;
				        // The URL is built on the UI thread before the request thread starts, so
				        // it reads strCoupanNo while it is set, and failover restarts at the first
				        // fund URL.
				        final String url=createFormattedURL(APIBean.getInstance().getFundUrls().get(0), "recharge");
				        pd = new ProgressDialog(BrandMain.this);
						pd.setMessage("Please wait...");
						pd.show();
						new Thread() {
							public void run() {
								HttpRequest.REQUEST_ID=6;
								if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug","").equals("1")){
									Utils.writeLog("----------------------Recharge Request------------ ");
									Utils.writeLog("Recharge url ::--- "+url);
								}
								req.request(url);
							}
						}.start();
						
						// The coupon field is cleared right away; the reply later shows success or
						// failure in an alert.
						edtCouponNo.setText("");
					  
					} else {
						runOnUiThread(new java.lang.Runnable() {
					           public void run() {
									m_AlertDlg = new AlertDialog.Builder(BrandMain.this)
										.setMessage(R.string.notfast)
										.setTitle(R.string.app_name)
										.setIcon(R.drawable.ic_mybrand_launcher)
										.setCancelable(true)
										.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
		                                       public void onClick(DialogInterface dialog, int which) {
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
		 * Hidden debug screen, opened by dialing ****. It edits the mode and Debug preferences:
		 * Debug equal to "1" turns on the Utils.writeLog traces throughout this class, and a
		 * non-empty mode is appended to provision URLs.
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
			
			// Fields start with the stored values, empty when unset.
			edtMode.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("mode", ""));
			edtDebug.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", ""));
			
			
			// Button
			Button btnOk = (Button) dialog.findViewById(R.id.btnModeOk);
			Button btnCancel = (Button) dialog.findViewById(R.id.btnModeCancel);
			Button btnSendLog = (Button) dialog.findViewById(R.id.btnSendLog);
			
			// Encryption Toggle button
			final ToggleButton btnEncryption = (ToggleButton) dialog.findViewById(R.id.btnEncryption);
			// The toggle starts at USE_ENCRYPTION, true when unset.
			boolean useEncryption = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("USE_ENCRYPTION", true);

			btnEncryption.setChecked( useEncryption );
			
			// A click has already flipped the toggle. Yes stops the service and runs
			// toggleEncryptionAndExit; No flips the toggle back so it again matches the stored
			// value.
			btnEncryption.setOnClickListener(new OnClickListener(){
				public void onClick(final View v)
				{
					new AlertDialog.Builder(BrandMain.this)
						.setTitle("Save Changes")
						.setMessage("Changes have been made to the debug settings. Saving these changes will require an application reboot. Are you sure you want to save these changes?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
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
							   btnEncryption.setChecked(!btnEncryption.isChecked());
							   dialog.cancel();
						   }
						})
						.create().show();
				}
			});
			
			// OK stores both fields as typed; Cancel drops the edits.
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BrandMain.this).edit();
					edit.putString("mode", edtMode.getText().toString());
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
					
					// Marks this as a user upload so the reply handlers use the current log files
					// and show a toast.
					logInitiatedByUser = true;
					
					// Reads the whole log into memory one line at a time, adding \n after each
					// line; a missing file gives empty text.
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/1LegCall" + "Log.txt");
					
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
					
					// Failover starts at the first log URL, and the upload runs as REQUEST_ID 7.
					new Thread() {
						public void run() {
							logReqNo = 0;
							// The log URL ends with filename=, so the appended file name becomes
							// that parameter's value.
							String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(0), "log") + "1LegCall" + "Log.txt";
							HttpRequest.REQUEST_ID = 7;
							if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug","").equals("1")){
								Utils.writeLog("----------------------Log upload Request------------ ");
								Utils.writeLog("log upload url ::--- "+url);
							}
							String[] logdata = new String[2];
							logdata[0] = logText;
							// An empty log is never posted, and its progress dialog is closed. Only
							// logdata[0] is set; logdata[1] stays null.
							if(!logText.equals(""))
								req.post(url, logdata);
							else
								pd.dismiss();
						}
					}.start();

					
				}
			});
			// Show Dialog
			dialog.show();
		}

//		Key Pad
		public void initDialPad(){
			// Finds the dial pad views and wires every key to onClick. Long-pressing delete clears
			// the number and long-pressing 0 adds a +; returning true keeps a normal click from
			// following.
			if(Constants.CALL_TRACE_ENABLED){
				MyLog.d("ALANTEST-CALL", "Main::initDialPad() on Thread "+ Process.myTid());}
			
			txtNumber = (TextView)findViewById(R.id.txtNumber);
			// Shows the stored username in the title bar.
			txtUser.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", ""));
		
			btnDel = (Button)findViewById(R.id.del);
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
				
				public boolean onLongClick(View v) {
					txtNumber.setText("");
					return true;
				}
			});
			
			// Covers indexes 0 to 9, the full length of btns.
			for(int i = 0;i<=9;i++){
				btns[i].setOnClickListener(this);				
			}
			
			btns[0].setOnLongClickListener(new OnLongClickListener() {
				
				public boolean onLongClick(View v) {
					txtNumber.append("+");
					return true;
				}
			});
			
		}

	/**
	 * Handle Http response here
	 */
	@Override
	public void notifyResponse(final HttpRequest request) {
		// Routes one reply in three ways: text starting with ERR: is shown in an alert; a
		// challenge containing <authenticate> and <nonce> for any request but auth refreshes the
		// challenge and repeats that request; anything else goes to the handler for the current
		// REQUEST_ID. It then asks for a new provision when one is due.
		if (Constants.CALL_TRACE_ENABLED)
			MyLog.d("ALANTEST-CALL", "Main::notifyResponse() on Thread "
					+ android.os.Process.myTid());
		String result = request.getResult();
		MyLog.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);
		// ERR: replies reach no handler, so failover indexes stay where they were.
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
			// REQUEST_ID still names the challenged request; it is saved before any new request
			// overwrites it.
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
			// Reset so the next signed URL carries nc 1 with the new nonce.
			nc = 0; 
			// Without <stale>, a new session is requested first; with it, only the original
			// request is sent again with the refreshed nonce.
			if (!result.contains("<stale>")) // requesting for session 
			{
				if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getString("Debug", "").equals("1")){
					Utils.writeLog("rerequesting session again.");
				}
				nc = 0;
				doSessionRequest();
			}
			
			// Each case builds a new URL with createFormattedURL, so it carries the new nonce and
			// nc; most restart at the first URL of their list, while the log cases keep logReqNo.
			switch (RE_REQUEST_ID) {			
			// doProvisionRequest and doBalanceRequest set REQUEST_ID themselves.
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
			// Case 7 uploads the _old log again, read afresh from storage; an empty file posts
			// nothing.
			case 7:
				// log upload
				File file = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/1LegCall" + "Log_old.txt");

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
						String url = createFormattedURL(APIBean.getInstance().getLogUrls().get(logReqNo), "log")
								+ "1LegCall"
								+ "Log_old.txt";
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
				
			// Case 8 does the same for the _old SIP log, as REQUEST_ID 8.
			case 8:
				// log upload sip 
				
				File fileSip = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/1LegCall" + "Log_sip_old.txt");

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
				
			case SMS_RATE_ID:
				HttpRequest.REQUEST_ID = SMS_RATE_ID;
				String smsRateUrl = createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(0), "sms_rate");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Sms Rate Request------------ ");
					Utils.writeLog("Sms Rate url ::--- " + smsRateUrl);
				}
				req.request(smsRateUrl);
				break;
				
			case SMS_SEND_ID:
				HttpRequest.REQUEST_ID = SMS_SEND_ID;
				String smsSendUrl = createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(0), "sms_send");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Sms Send Request------------ ");
					Utils.writeLog("Sms Send url ::--- " + smsSendUrl);
				}
				req.request(smsSendUrl);
				break;
				
			case CID_GET_ID:
				HttpRequest.REQUEST_ID = CID_GET_ID;
				String urlcidget = createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(0), "cid_get");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Get Caller ID Request------------ ");
					Utils.writeLog("Get Caller ID url ::--- " + urlcidget);
				}
				req.request(urlcidget);
				break;
				
			case CID_REGISTER_ID:
				HttpRequest.REQUEST_ID = CID_REGISTER_ID;				
				String urlcidregister = createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(0), "cid_register");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Register Caller ID Request------------ ");
					Utils.writeLog("Register Caller ID url ::--- " + urlcidregister);
				}
				req.request(urlcidregister);								
				break;	
				
			case CID_ACTIVATE_ID:
				HttpRequest.REQUEST_ID = CID_ACTIVATE_ID;				
				String urlcidactivate = createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(0), "cid_activate");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Activate Caller ID Request------------ ");
					Utils.writeLog("Activate Caller ID url ::--- " + urlcidactivate);
				}
				req.request(urlcidactivate);
				break;	
			
			case CID_DEACTIVATE_ID:
				HttpRequest.REQUEST_ID = CID_DEACTIVATE_ID;				
				String urlciddeactivate = createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(0), "cid_deactivate");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1"))
				{
					Utils.writeLog("----------------------Deactivate Caller ID Request------------ ");
					Utils.writeLog("Deactivate Caller ID url ::--- " + urlciddeactivate);
				}
				req.request(urlciddeactivate);
				break;	
				
			// These repeat on a new thread, each setting its REQUEST_ID just before the request.
			case CALL_GET_INFO:
				new Thread(){
					public void run()
					{

						HttpRequest.REQUEST_ID = CALL_GET_INFO;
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
				
			case CALL_RATE_INFO:
				new Thread(){
					public void run()
					{

						HttpRequest.REQUEST_ID = CALL_RATE_INFO;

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
				
			case ACCOUNT_PACKAGE_INFO:
				new Thread(){
					public void run()
					{

						HttpRequest.REQUEST_ID = ACCOUNT_PACKAGE_INFO;
						// The package URL is the API base at the current index plus the
						// package_get_active path.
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
			// These reuse their request methods, which read the current failover index.
			case PUSH_REGISTRY_RECORD:
				
				requestPushRegistryRecord();
				break;
				
			case PUSH_REGISTRY_REMOVE:
				
				requestPushRegistryRemove();
				break;
			case ACCOUNT_INFO:
				
				requestAccountInfo();
				break;
			}

		}
		else 
		{
			// Ordinary replies go to the handler for the id set when the request was sent.
			// PUSH_REGISTRY_RECORD, PUSH_REGISTRY_REMOVE and CALL_RATE_INFO have no case, so their
			// replies only reach the log line above and the provision check below.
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
				
			case SMS_RATE_ID:
				handleSmsRateResponse(result);
				break;	
				
			case SMS_SEND_ID:
				handleSmsSendResponse(result);
				break;	
				
			case CID_GET_ID:
				handleCidGetResponse(result);
				break;	
				
			case CID_REGISTER_ID:
				handleCidRegisterResponse(result);
				break;	
				
			case CID_ACTIVATE_ID:
				handleCidActivateResponse(result);
				break;
				
			case CID_DEACTIVATE_ID:
				handleCidDeactivateResponse(result);
				break;
			case CALL_GET_INFO:
				if(PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("Debug", "")
						.equals("1")){
					Utils.writeLog("Call Detail response "+result);
				}
				handleCallDetailResponse(result);
				break;				
			case ACCOUNT_PACKAGE_INFO:
				handleAccountPackageInfoResponse(result);
				break;
			case ACCOUNT_INFO:
				handleAccountInfoResponse(result);
				break;
			}
		}
		// Cleared after every reply, so only the reply right after a challenge runs in re-request
		// mode.
		IS_RE_REQUEST = false;
		try 
		{
			// A provision is due when last_provision plus provision_refresh is less than
			// timestamp: 1000 plus 300 against 1400 gives 1300 < 1400, so doProvisionRequest runs.
			// A missing or non-numeric value makes parseInt throw, which skips the check.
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
	 * Handles replies to log uploads 7 and 8. On error it retries the next log URL, picking the
	 * current or _old log by logInitiatedByUser, and when the list is used up closes the progress
	 * and reports failure for a user upload. On success after 7 it starts the SIP log upload and
	 * deletes the _old log; after 8 it deletes the _old SIP log and reports success for a user
	 * upload.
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

			// With three log URLs, errors at indexes 0 and 1 retry at 1 and 2; an error at 2 ends
			// the retries.
			if (logReqNo < APIBean.getInstance().getLogUrls().size() - 1) {
				logReqNo++;
				String logFile;
				
				if(logInitiatedByUser)
					logFile = "1LegCallLog.txt";
				else
					logFile = "1LegCallLog_old.txt";
				
				File file = new File(Environment
						.getExternalStorageDirectory().getPath()
						+ "/" + logFile);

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
					// REQUEST_ID is read when this runs on the UI thread, not when the reply
					// arrived.
					if(HttpRequest.REQUEST_ID == 7)
					{
						// postSipLogs sets REQUEST_ID to 8 for its upload, so its success reply
						// takes the branch below.
						postSipLogs();
					
						File file = new File(Environment
									.getExternalStorageDirectory().getPath()
									+ "/1LegCall" + "Log_old.txt");
						boolean delete = file.delete();
						
						Utils.writeLog("log deleted : "+delete);
					}
					else if (HttpRequest.REQUEST_ID == 8)
					{
						File fileSip = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/1LegCall" + "Log_sip_old.txt");
								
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
	 * Handles a recharge reply. On error it retries the next fund URL with the same coupon and
	 * shows an alert once none is left; otherwise RechargeHandler parses the reply and the balance
	 * label is refreshed from the stored balance.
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

			// With two fund URLs, an error at index 0 retries at 1 and an error at 1 shows the
			// alert.
			if (rechargeReqNo < APIBean.getInstance().getFundUrls().size() - 1) {
				rechargeReqNo++;				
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
					// Shows the balance as stored after parsing, or "..." when none is stored.
					txtBalance
							.setText((PreferenceManager.getDefaultSharedPreferences(getApplicationContext())).getString(
									"balance", "..."));
				}
			});

		}
	}

    /**
     * Handles a balance reply. On error it retries the next balance URL while one remains,
     * otherwise stores and shows an error text; the reply is then passed to BalanceHandler and the
     * label shows the stored balance.
     */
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
							// The error text is stored as the balance, so onStart and later
							// refreshes show it too.
							SharedPreferences.Editor edit=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							edit.putString("balance", "Error (4444)");
							edit.commit();
							txtBalance.setText("error");
						}
					});
				}
			}

		}
		try {
			Xml.parse(result, new BalanceHandler(getApplicationContext()));
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// The label shows the stored balance, or "...." when none is stored.
		runOnUiThread(new Runnable() {
			public void run() {
				txtBalance.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("balance","...."));
			}
		});
	}

	/**
	 * Handles a call-history reply: CallLogHandler parses it, the spinner is removed and
	 * getCallLog shows callLog, with the empty label when it has no rows.
	 */
	private void handleCalllogResponse(String result) {
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleCallLogResponse() on Thread "+Process.myTid());
        }

		if (result.startsWith("error")) {
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
				Utils.writeLog("call log request result."+result);
			}
			if(APIBean.getInstance().getCallHistoryUrls()!=null){
				HttpRequest.REQUEST_ID=5;
				// An alert appears only when the history URL list has zero or one entry.
				if(APIBean.getInstance().getCallHistoryUrls().size()==0||APIBean.getInstance().getCallHistoryUrls().size()==1){
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(BrandMain.this).setMessage("Error getting calllog.error<4444>").setTitle("Info").setIcon(
									android.R.drawable.ic_dialog_info).setPositiveButton("OK", null).create().show();
						}
					});
				}
			}
		}
		
		try {
			Xml.parse(result, new CallLogHandler(getApplicationContext()));
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Runs on the UI thread because it changes parentCalllog and the list adapter.
		runOnUiThread(new Runnable() {
			public void run() {
				if(pb!=null){
					parentCalllog.removeView(pb);
				}
				getCallLog(callLog, true);
			}
		});
	}

	/**
	 * Handles an auth reply. On error the index moves through arAuthList and wraps to 0 after the
	 * last URL, so auth is retried for as long as errors come. Otherwise AuthHandler reads the
	 * challenge and, unless this is a re-request, a session request follows.
	 */
	public void handleAuthResponse(String result){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleAuthResponse() on Thread "+Process.myTid());
        }

        if (result.startsWith("error")) {
			if(arAuthList!=null){
				HttpRequest.REQUEST_ID=1;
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
        	// During a re-request the challenge is only stored, since notifyResponse repeats the
        	// original request itself.
        	if(!IS_RE_REQUEST)
                doSessionRequest();
        }
        
	}

	/**
	 * Starts a session request as REQUEST_ID 2, using the first auth URL as base; without a list,
	 * a built-in URL is cut just before its ? so createFormattedURL can add the query.
	 */
	public void doSessionRequest(){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::doSessionRequest() on Thread "+Process.myTid());
        }

        String url="";
		// Session failover starts again at the first URL.
		if(arAuthList!=null&&arAuthList.size()!=0){
			url=createFormattedURL(arAuthList.get(0), "session");
			arSessionRequestNo=0;
		}else{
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
	
	/**
	 * Handles a session reply. An error moves to the next auth URL as the session base, wrapping
	 * to 0. Independently, a reply with <session_id> is parsed by SessionHandler, and one with
	 * only <nonce> is treated as an auth challenge.
	 */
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
	
	/**
	 * Sends a provision request as REQUEST_ID 3. The base comes from the provision_key_url
	 * preference with the same ~~~~ handling as auth: "A~~~~B~~~~" gives the list [A, B] and A is
	 * used, while a single URL is used as is; with no stored value a built-in URL is cut before
	 * its ?.
	 */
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
				if(!url.trim().equals("")){
					original_url=url;
				}
			}
		}
		HttpRequest.REQUEST_ID=3;
		req.request(createFormattedURL(original_url, "provision"));
	}
	
	/**
	 * Handles a provision reply. FAQ and About texts are cut out by string search, then
	 * ProvisionHandler parses the whole reply; an empty encryption key ends the app, and
	 * arAuthList is rebuilt from the auth_key_url preference.
	 */
	public void handleProvisionResponse(String result){
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::handleProvisionResponse()");
        }

        if(result.contains("<faq>")&&result.contains("</faq>")){
			// Cut between the first <faq> and </faq>; +5 skips the five characters of <faq>.
			String faq=result.substring(result.indexOf("<faq>")+5, result.indexOf("</faq>"));
			if(faq.contains("<content>")&&faq.contains("</content>")){
				// +9 skips the nine characters of <content>, so "<content>Hi</content>" gives
				// "Hi".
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
			// +7 skips the seven characters of <about>; the inner content is then cut the same way
			// as for the FAQ.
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
			// With no encryption key the user gets an alert that cannot be cancelled, whose OK
			// finishes the activity and kills the process.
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
			// doSipSetting only writes a trace line.
			doSipSetting();
			String url=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("auth_key_url", "");
			if(url.contains("~~~~")){
				url=url.substring(0, url.lastIndexOf("~~~~"));
			}
			// Rebuilt from the preference: "A~~~~B~~~~" gives [A, B], "A" gives [A], and a blank
			// value leaves the list empty, which sends doSessionRequest to its built-in URL.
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

	/**
	 * Sends a balance request as REQUEST_ID 4 to the balance URL at balanceReqNo. Any exception,
	 * such as no URL at that index, kills the process.
	 */
	public void doBalanceRequest() {
        if(Constants.CALL_TRACE_ENABLED) {
            MyLog.d("ALANTEST-CALL", "Main::doBalanceRequest() on Thread "+Process.myTid());
        }

		try {
			HttpRequest.REQUEST_ID = 4;
			// balanceReqNo picks the URL; handleBalanceResponse raises it on error.
			String url = createFormattedURL(APIBean.getInstance().getBalanceUrls().get(balanceReqNo), "balance");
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

	/**
	 * Back on the recharge or settings screen rebuilds the parent screen and ends with handled
	 * still false. Back elsewhere moves the task to the background without finishing it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(isRechargeOpen){
				showFundScreen();
				break;
			}
			if(isSettingOpen){
				showMoreScreen();
				break;
			}
			// moveTaskToBack(false) sends the task to the background only when this activity is
			// the task's root; otherwise it does nothing.
			moveTaskToBack(false);
			// falls through: the key is then also passed to the superclass
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * The base is the API URL at reqNo plus the path for the request type. An unrecognised type
	 * passes an empty URL to the other overload.
	 */
	public String createFormattedURL(String requestType, int reqNo){
        String url = "";
		if(requestType.equalsIgnoreCase("push_registry_record")){
			// Each named type maps to the API base at reqNo plus its path from APIBean.
			url = APIBean.getInstance().getApiUrls().get(reqNo) + APIBean.getInstance().getPushRegistryRecordPath();
		}else if(requestType.equalsIgnoreCase("push_registry_remove")){
			url = APIBean.getInstance().getApiUrls().get(reqNo) + APIBean.getInstance().getPushRegistryRemovePath();
		}else if(requestType.equalsIgnoreCase("account_info")){
			url = APIBean.getInstance().getApiUrls().get(reqNo) + APIBean.getInstance().getAccountInfoPath();
		}
        return createFormattedURL(url, requestType);
	}

	/**
	 * Signs and builds an API URL. HA1 is the MD5 hex of a fixed user, the stored realm and a
	 * fixed string joined by colons; HA2 is the MD5 hex of the method and the URL path; response
	 * is the MD5 hex of HA1, nonce, nc, cnonce, qop and HA2 joined by colons. The request type
	 * then picks the query. An unknown type returns an empty string, and a type not matched
	 * earlier must have at least four characters because of substring(0, 4).
	 */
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
		// Log uploads are signed as POST, matching the req.post calls used for them; all other
		// types are signed as GET.
		if (requestType.equals("log"))
			HA2 = MD5.asHex(MD5.digest("POST:" + requestPath));
		else
			HA2 = MD5.asHex(MD5.digest("GET:" + requestPath));
		String response;
		String cnonce;

		// A fresh eight-character client nonce per URL; the same value goes into both the hash and
		// the query.
		cnonce = Utils.createRandomString(8).trim();
		// nc rises by one per signed URL; with nc at 25 this URL carries Integer.toHexString(26),
		// which is "1a", padded by Utils.leftPad to width 8.
		nc = nc + 1;

		// The same nc and cnonce values are used in the hash and in the query parameters below.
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

		// Balance adds the account and pin from preferences to the common session_id, response, nc
		// and cnonce parameters.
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
			// Session requests send username and nonce instead of session_id, and the response in
			// lower case.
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
			// Provision adds client facts: version, platform and OS names, the OS release and the
			// brand; a non-empty mode preference is appended.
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
			// call_history asks for call_history_count rows from offset 0.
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
			// Recharge appends strCoupanNo as the coupon parameter.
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
			// The log URL ends with filename=, for the caller to append the file name.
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
			// The SMS number is encoded with Uri.encode.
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
					+ "&destination=" + Uri.encode(strSmsPhoneNumber);
		} else if (requestType.equals("sms_send")) {
			// The message is appended as stored; the Send button already URL-encoded it.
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
					+ "&destination=" + Uri.encode(strSmsPhoneNumber) + "&message="
					+ strSmsMessage;
		} else if (requestType.substring(0, 4).equals("cid_")) { // any request type starting with "cid_"
			// All four caller ID types send the same parameters: the phone number encoded with
			// Uri.encode and the activation code as stored.
			formatedURL = url + "?" + "session_id="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("session_id", "")
					+ "&" + "response=" + response + "&" + "nc="
					+ Utils.leftPad(8, Integer.toHexString(nc)) + "&" + "cnonce="
					+ cnonce + "&" + "account="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "") + "&" + "pin="
					+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "") + "&" 
					+ "phonenumber=" + Uri.encode(strCidPhoneNumber) + "&" + "activationcode"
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
			// Push registration adds the UUID and key from Push; removal below sends only the
			// UUID.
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
			// account_info uses the common parameters plus account and pin.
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

	/**
	 * Dials the number shown in v. An empty number shows an alert, **** opens the hidden mode
	 * settings, no network offers the wireless settings, and otherwise the bound service places
	 * the call on the registered account.
	 */
	void call_menu(TextView v) {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::call_menu() on Thread "
					+ android.os.Process.myTid());
		}
		// Kept in CALL_NUMBER before the checks.
		CALL_NUMBER = v.getText().toString();
		// Only one alert from the dial paths stays on screen.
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
								public void onClick(DialogInterface dialog,
										int which) {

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
				// The account id is narrowed to int for the service call; a RemoteException is
				// only printed.
				service.makeCall(CALL_NUMBER, (int) registeredProfileId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same checks and call as the TextView version, for a number given as text by the contact and
	 * call detail paths.
	 */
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
								public void onClick(DialogInterface dialog,
										int which) {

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

	/**
	 * Uploads the _old log from the first log URL as REQUEST_ID 7; an empty or missing file posts
	 * nothing.
	 */
	private void postDebugLogs() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::postDebugLogs() on Thread "
					+ android.os.Process.myTid());
		}
		File file = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/1LegCall"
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
		// Runs on its own thread; logReqNo restarts at 0.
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

	/**
	 * Uploads a SIP log from the first log URL as REQUEST_ID 8. The file read is the current SIP
	 * log after a user request and the _old SIP log otherwise; an empty or missing file posts
	 * nothing.
	 */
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
				.getPath() + "/" + logfileName);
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

	/**
	 * Returns true when any network of type WIFI or MOBILE reports connected; other network types
	 * are ignored.
	 */
	public boolean haveNetworkConnection() {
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
	 * Shows the SMS dialog. When a number with more than one character is already stored, focus
	 * goes to the message box instead of the number.
	 */
	public void showSmsScreen() {
		if (Constants.CALL_TRACE_ENABLED) {
			MyLog.d("TRACETEST-CALL", "Main::showSMSScreen() on Thread "
					+ android.os.Process.myTid());
		}
		dialog_sms = new Dialog(this);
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
				// Strips dashes and parentheses but keeps spaces: "(555) 010-0100" becomes "555
				// 0100100".
				strSmsPhoneNumber = txtboxPhoneNumber.getText().toString()
						.replace("-", "").replace("(", "").replace(")", "");
				
				try {
					// Encoded before the checks, so the 160 limit counts encoded characters: "hi
					// there" becomes "hi+there", 8 characters, while "é" becomes "%C3%A9", 6.
					strSmsMessage = URLEncoder.encode(txtboxMessage.getText().toString(),"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Goes through validation and the rate check before any message is sent.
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

    /**
     * Checks the SMS before asking for its rate: the number needs at least four characters and the
     * encoded message 1 to 160. The send itself happens only after the user confirms the rate
     * shown by handleSmsRateResponse.
     */
    private void smsSendRequest(String strPhoneNumber, String strMessage)
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::smsSendRequest() on Thread "+Process.myTid());
        
        // Shorter numbers, 1 to 3 characters included, get the empty-number toast.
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
  
    
    /**
     * Requests the SMS rate as SMS_RATE_ID from the first rate URL; the URL reads the static
     * strSmsPhoneNumber set by Send. Any exception while building or sending kills the process.
     */
    private void smsRateRequest(final String strPhoneNumber)
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::smsRateRequest() on Thread "+Process.myTid());
        
        // Rate failover starts again at the first URL.
        smsRateReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Getting SMS Rate...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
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
                    HttpRequest.REQUEST_ID = SMS_RATE_ID;
                    String url = createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo), "sms_rate");
                    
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
                    Process.killProcess(Process.myPid());
                }
            }
        }.start();
    }

    /**
     * Sends the SMS as SMS_SEND_ID from the first send URL, with the number and message held in
     * the static fields. Any exception kills the process.
     */
    private void smsSendRequest(final String strPhoneNumber)
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::smsSendRequest() on Thread "+Process.myTid());
        
        smsSendReqNo = 0;

        pd = new ProgressDialog(this);
        pd.setMessage("Sending SMS...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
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
                    HttpRequest.REQUEST_ID = SMS_SEND_ID;
                    String url = createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo), "sms_send");
                    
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
    
    /**
     * Handles the rate reply. On error it retries the next rate URL and shows an alert once none
     * is left; otherwise SmsRateHandler parses the reply and a dialog shows the cost, where Send
     * starts smsSendRequest.
     */
    private void handleSmsRateResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::handleSmsRateResponse() on Thread "+Process.myTid());
        
        // The progress dialog is cancelled at once, then replaced by an alert or the cost dialog.
        pd.cancel();
        if(strResult.startsWith("error"))
        {
        	if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
       	    	Utils.writeLog("Sms Rate request result."+strResult);
       	    }
            if(smsRateReqNo<APIBean.getInstance().getSmsRateUrls().size()-1)
            {
                smsRateReqNo++;
                final String url = createFormattedURL(APIBean.getInstance().getSmsRateUrls().get(smsRateReqNo), "sms_rate");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = SMS_RATE_ID;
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
                Xml.parse(strResult,new SmsRateHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
                // A reply that cannot be read is handled as a failed rate request.
                handleSmsRateResponse("error " + e.getMessage());
                return;
            }
            
            runOnUiThread(new Runnable() {
                public void run() {
                	if(pd!=null)
						pd.dismiss();
                	
                	// A null or empty rate is shown as "0.00" so Float.valueOf does not throw.
                	if(strSmsRate == null || strSmsRate.equals(""))
                		strSmsRate = "0.00";
                	
                    // "#.##" keeps at most two decimals: 0.0475 shows as 0.05, 1.5 as 1.5 and 2 as
                    // 2.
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

    /**
     * Handles the send reply. On error it retries the next send URL and shows an alert once none
     * is left; on success it parses with SmsSendHandler, shows a toast, closes the SMS dialog and
     * refreshes the balance.
     */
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
                final String url = createFormattedURL(APIBean.getInstance().getSmsSendUrls().get(smsSendReqNo), "sms_send");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = SMS_SEND_ID;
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
            
            // The compose dialog closes only on this success path, so after a failure the typed
            // text stays.
            if(dialog_sms!=null)
    			dialog_sms.dismiss();
            
            // A successful send is always followed by a balance request, from the first balance URL.
            balanceReqNo = 0;
            doBalanceRequest();
        }
    }
    
    // *** callerid    
    public void callerIdGet()
    {
        // Asks for the caller ID state as CID_GET_ID; handleCidGetResponse redraws the dialog from
        // the reply.
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::callerIdGet() on Thread "+Process.myTid());
       
        // Each new attempt starts from the first Get URL, so an earlier failover does not carry over.
        cidGetReqNo = 0;
        if(pd != null)
			   pd.dismiss();
        // The previous progress dialog, if any, is dismissed first.
        pd = new ProgressDialog(this);
        pd.setMessage("Getting Caller ID Info...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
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
                    HttpRequest.REQUEST_ID = CID_GET_ID;
                    String url = createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo), "cid_get");
                    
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
    
    /**
     * Sends the typed number for caller ID registration as CID_REGISTER_ID;
     * handleCidRegisterResponse updates the dialog. Any exception on the request thread kills the
     * process.
     */
    public void callerIdRegister()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::callerIdRegister() on Thread "+Process.myTid());
        
        // Registration always starts from the first URL in its list.
        cidRegisterReqNo = 0;
        pd = new ProgressDialog(this);
        pd.setMessage("Registering Caller ID...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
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
                    HttpRequest.REQUEST_ID = CID_REGISTER_ID;	
                    String url = createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo), "cid_register");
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
    
    /**
     * Sends the activation code as CID_ACTIVATE_ID, starting at the first activation URL;
     * handleCidActivateResponse updates the dialog.
     */
    public void callerIdActivate()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::callerIdActivate() on Thread "+Process.myTid());
        
        cidActivateReqNo = 0;
        
        pd = new ProgressDialog(this);
        pd.setMessage("Activating Caller ID...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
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
                    HttpRequest.REQUEST_ID = CID_ACTIVATE_ID;
                    String url = createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo), "cid_activate");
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

    /**
     * Asks to turn caller ID off as CID_DEACTIVATE_ID, starting at the first deactivation URL;
     * handleCidDeactivateResponse updates the dialog.
     */
    public void callerIdDeactivate()
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::calerIdDeactivate() on Thread "+Process.myTid());
        
        cidDeactivateReqNo = 0;
        
        pd = new ProgressDialog(this);
        pd.setMessage("Deactivating Caller ID Info...");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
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
                    HttpRequest.REQUEST_ID = CID_DEACTIVATE_ID;
                    String url = createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo), "cid_deactivate");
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

    
    /**
     * Handles the caller ID state reply. On error it retries the next URL and shows an alert once
     * none is left; otherwise CIDGetHandler parses the reply and callerIdUpdateUI redraws the
     * dialog from the static fields.
     */
    private void handleCidGetResponse(String strResult) 
    {
        if (Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL", "Main::onhandleCidGetResponse() on Thread "+Process.myTid());  
        
        if(strResult.startsWith("error"))
        {
        	 if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")){
                 Utils.writeLog("Get Caller ID request result."+strResult);
             }
        	if(cidGetReqNo<APIBean.getInstance().getCallerIdGetUrls().size()-1)
            {
        		cidGetReqNo++;
                final String url = createFormattedURL(APIBean.getInstance().getCallerIdGetUrls().get(cidGetReqNo), "cid_get");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = CID_GET_ID;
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
                Xml.parse(strResult,new CIDGetHandler(getApplicationContext()));
            } catch (SAXException e) {
                e.printStackTrace();
            }
            callerIdUpdateUI();            
        }
    }
    
    /**
     * On success caller ID is marked off but requested, so the dialog shows the two-step form
     * labelled "pending activation.".
     */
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
                final String url = createFormattedURL(APIBean.getInstance().getCallerIdDeactivateUrls().get(cidDeactivateReqNo), "cid_deactivate");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = CID_DEACTIVATE_ID;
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
        	bCallerIdActivated = false;
        	bCallerIdRequested = true; // so that it flips to activate
        	callerIdUpdateUI();
        }
    }
    
    /**
     * On success the submitted number becomes strCallerId and both flags go false, so the dialog
     * shows "not set." with the form still open for the code.
     */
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
                final String url = createFormattedURL(APIBean.getInstance().getCallerIdRegisterUrls().get(cidRegisterReqNo), "cid_register");

                new Thread(){
                    @Override
                    public void run()
                    {
                        HttpRequest.REQUEST_ID = CID_REGISTER_ID;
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
        	// The server now holds the submitted number as the caller ID.
        	strCallerId = strCidPhoneNumber;
        	bCallerIdActivated = false;
        	bCallerIdRequested = false; // so that it flips to register
        	callerIdUpdateUI();
        }
    }

	/**
	 * On success both flags go true, so with a known number the dialog switches to showing it with
	 * only the Disable button.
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
                
            	final String url =  createFormattedURL(APIBean.getInstance().getCallerIdActivateUrls().get(cidActivateReqNo), "cid_activate");

 				new Thread() {
 					public void run() {
                        HttpRequest.REQUEST_ID = CID_ACTIVATE_ID;
 						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("Debug", "").equals("1")) {
 							Utils.writeLog("----------------------Activate Caller ID Request------------ ");						
 							Utils.writeLog("Activate Caller ID url ::--- " + url);
 						}
 						req.request(url);
 						
 					};
 				}.start();

			}else {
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
	 * Redraws the caller ID dialog on the UI thread from the static state. With a known number and
	 * activation, only the number and Disable are shown; otherwise the two-step form appears,
	 * labelled "pending activation." when requested and "not set." when not. Finally any progress
	 * dialog is dismissed.
	 */
	private void callerIdUpdateUI() {
    	if(Constants.CALL_TRACE_ENABLED)
    		MyLog.d("DEVTEST-CALL", "Main::callerIdUpdateUI() on Thread "+android.os.Process.myTid()); 

    	runOnUiThread(new Runnable() {
    	public void run() {
			try{
				
				// The widgets are found again in the current dialog; if that throws, for example
				// before any caller ID dialog exists, the method returns without touching the
				// views.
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
				return ;
			}
		    
		    // An unknown state counts as neither activated nor requested.
		    if(bCallerIdActivated == null){
		    	bCallerIdActivated = false ;
		    	bCallerIdRequested = false ;
		    }
		    
        	if((!"".equals(strCallerId)) && (bCallerIdActivated)){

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
                // While activation is pending, the number is prefilled and focus moves to the code
                // field.
                if((!"".equals(strCallerId)) && (bCallerIdRequested)){
                	txtCallerId.setText(strCallerId);
                	txtCIDValidationCode.requestFocus() ;
                }
        		
        	}

			if(pd != null)
				pd.dismiss();
        }});
    	
    }
    
    /**
     * Shows the last call's details after a call ends. CallDetailHandler parses the reply with
     * errors ignored, the balance label is refreshed, then a dialog shows the DESTINATION_ fields
     * with the date rows hidden and both buttons removed.
     */
    public void handleCallDetailResponse(String xml) {
		
		try {
			Xml.parse(xml, new CallDetailHandler(getApplicationContext()));
		}catch (Exception e) {
		}

		runOnUiThread(new Runnable() {
			
			public void run() {
				
				txtBalance.setText(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("balance", "....."));

			}
		});
 
		// Runs as a second UI task after the balance update.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(pd != null)
						pd.dismiss();
					
					// Any earlier call detail dialog is closed, so only one is open.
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

					View dateField = callInfoDialog.findViewById(R.id.txtDate);
					View dateDesc = callInfoDialog.findViewById(R.id.txtD);

					// The date field and its caption are hidden; the other fields show the stored
					// values as they are.
					dateField.setVisibility(View.GONE);
					dateDesc.setVisibility(View.GONE);
					
					btnCallDetailCancel.setText("Close");
					relParent.removeView(btnCallDetailCancel);
					btnCallDetailCancel.setText("Close");
					btnCallDetailClose.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							callInfoDialog.dismiss();
						}
					});
					relParent.removeView(btnCallDetailClose);
					
					// With both buttons gone, this listener closes the dialog on any key event;
					// returning false lets the key go on to normal handling.
					callInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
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

    /**
     * Parses a rate reply with DestinationParser, ignoring errors; the UI runnable that follows is
     * empty.
     */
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
     * Waits last_call_delay seconds from APIBean, 5 when missing or not a number, then asks for
     * the call's details as CALL_GET_INFO from the first last-call URL. A value of "10" sleeps
     * 10000 ms.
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
    		    	// callDelay is in seconds, hence the factor of 1000.
    		    	Thread.sleep(callDelay * 1000);
    		    } catch (InterruptedException e) {
    		    	e.printStackTrace();
    		    }
           
		        // Set after the wait, right before sending, so the id names this request when it
		        // goes out.
		        HttpRequest.REQUEST_ID = CALL_GET_INFO;	
				
				String url = createFormattedURL(APIBean.getInstance().getLastCallUrls().get(0), "call_detail");
				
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
     * Handles the account info reply. On error it moves to the next API URL and retries, or shows
     * an alert after the last; otherwise AccountInfoHandler parses the reply, the balance is
     * shown, the push category is set from the reseller id and a welcome message appears on first
     * login.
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
        		HttpRequest.REQUEST_ID = ACCOUNT_INFO;	
        		// The index is raised before the check: with three API URLs, errors at 0 and 1
        		// retry at 1 and 2, and an error at 2 raises it to 3 and shows the alert.
        		accountInfoReqNo++;
                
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
            		return;
                }
        	}
		}
           	
        // An error reply reaches this point only when no API URL list is known.
        AccountInfoHandler accountInfoHandler = new AccountInfoHandler(getApplicationContext());
		try {
			Xml.parse(result, accountInfoHandler);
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
				
				// The push category is "reseller_" plus the stored reseller_id, or "00000" when
				// none is stored.
				Push.setCatergory(getApplicationContext(), "reseller_" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("reseller_id", "00000"));
				
	            // FIRST_LOGIN defaults to 1, so the welcome shows once; it is then stored as 0.
	            if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("FIRST_LOGIN", 1) == 1) {
	                MyLog.d("BrandMain", "FIRST_LOGIN");
	            	String message  = "\nThank you for installing 1LegCall\n";
	            	// The phone number line appears only when my_did is stored.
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
     * Handles the My Plan reply with the same failover over the API URLs as account info; on
     * success it shows up to two package lines from PackageGetActiveHandler in a dialog.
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
        		HttpRequest.REQUEST_ID = ACCOUNT_PACKAGE_INFO;	
        		// Raised before the check, as for account info.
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
            		return;
                }
        	}
		}
           	
        // Declared final because the UI runnable below reads its packages.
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

					// Only two lines exist: packages ["A", ""] shows A and hides the second line,
					// packages ["A"] leaves the second line as the layout has it, and entries past
					// the second are not shown.
					for(int i=0; i < packageView.size(); i++) {
						String currentPackage;
						if (i < packages.size()) {
							currentPackage = packages.get(i);
	
							if(currentPackage != null && currentPackage.length() > 0) {						
								packageView.get(i).setText(currentPackage);
							} else {
								packageView.get(i).setVisibility(View.GONE);
							}
						}
					}
					// Any key event closes the dialog; returning false lets the key continue.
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
     * Builds the package URL from the API base at packageGetActiveReqNo plus the
     * package_get_active path and sends it on the calling thread.
     */
    public void requestAccountPackageInfo() {
        HttpRequest.REQUEST_ID = ACCOUNT_PACKAGE_INFO;	
        
        String url = createFormattedURL(APIBean.getInstance().getApiUrls().get(packageGetActiveReqNo) + "/ascent/package_get_active", "package_get_active");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Package Get Active request-----------------------------");						
			Utils.writeLog("Package Get Active : "+url);
		}
		
		req.request(url);
   	
    }

    /**
     * Registers this device for push as PUSH_REGISTRY_RECORD; the two-argument createFormattedURL
     * picks the API base at pushRegistryRecordReqNo plus the record path.
     */
    public void requestPushRegistryRecord() {
        HttpRequest.REQUEST_ID = PUSH_REGISTRY_RECORD;	
		
		String url = createFormattedURL("push_registry_record", pushRegistryRecordReqNo);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Push Registry Record request-----------------------------");						
			Utils.writeLog("Push Registry Record : "+url);
		}
		
		req.request(url);
    }

    /**
     * Removes the push registration as PUSH_REGISTRY_REMOVE, from the API base at
     * pushRegistryRemoveReqNo.
     */
    public void requestPushRegistryRemove() {
        HttpRequest.REQUEST_ID = PUSH_REGISTRY_REMOVE;	
		
		String url = createFormattedURL("push_registry_remove", pushRegistryRemoveReqNo);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Push Registry Remove request-----------------------------");						
			Utils.writeLog("Push Registry Remove : "+url);
		}
		
		req.request(url);
    }

    /**
     * Asks for account info as ACCOUNT_INFO from the API base at accountInfoReqNo;
     * handleAccountInfoResponse advances the index on error.
     */
    public void requestAccountInfo() {
        HttpRequest.REQUEST_ID = ACCOUNT_INFO;	
		
		String url = createFormattedURL("account_info", accountInfoReqNo);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (sharedPrefs.getString("Debug", "").equals("1")) { 
			Utils.writeLog("-----------------------------Account Info request-----------------------------");						
			Utils.writeLog("Account Info : "+url);
		}
		
		req.request(url);
    }

}
