/*
 * Runs the app's startup handshake over HTTP: an auth request, then a session request, then a
 * provisioning request. After these it opens Login, or shows an update, key or error dialog. The
 * static HttpRequest.REQUEST_ID (1 auth, 2 session, 3 provision) is set before each request and
 * tells notifyResponse which handler gets the reply, and each handler starts the next step. Server
 * URLs come from "~~~~"-separated preference strings split into BrandMain lists. Failed requests
 * rotate through those lists and give up after MAX_REQUEST_COUNT passes. Session and provision
 * URLs are signed by createFormattedURL with an MD5 digest over the stored nonce, realm and qop
 * and the counter BrandMain.nc, while the static bProvisioningActive flag stops two handshakes
 * from overlapping.
 */
package com.dralario.brand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Xml;
import android.view.Gravity;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dralario.http.HttpListener;
import com.dralario.http.HttpRequest;
import com.dralario.parser.AuthHandler;
import com.dralario.parser.ProvisionHandler;
import com.dralario.parser.SessionHandler;
import com.dralario.push.Push;
import com.dralario.util.APIBean;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.quatatec.ui.R;
import org.xml.sax.SAXException;
import org.zoolu.tools.MD5;

/**
 * Acts as the HttpListener for req, which onCreate creates with this activity; notifyResponse is
 * the callback through which replies come back and are routed to the step handlers.
 */
public class Splash extends Activity implements HttpListener {

  /** For requesting services */
  HttpRequest req;

  /** Progress dialog */
  ProgressDialog progressDialog;

  /** AlertDialog box for alerting about missing network connection */
  private static AlertDialog m_AlertDlg;

  /**
   * True only while notifyResponse handles an auth challenge to a session or provision request;
   * handleAuthResponse does not start a session of its own while it is set, and every
   * notifyResponse call resets it to false at its end.
   */
  public static boolean IS_RE_REQUEST = false;

  /**
   * Holds the REQUEST_ID of the request that drew the challenge (2 session, 3 provision), which
   * decides what notifyResponse sends again.
   */
  public static int RE_REQUEST_ID = 0;

  int arSIPRequestNo = 0;

  /**
   * Index into BrandMain.arAuthList of the auth URL last requested; each auth error moves it
   * forward, and it wraps to 0 after the last entry.
   */
  int arAuthRequestNo = 0;

  /**
   * Index into BrandMain.arProvisionList of the provision URL last requested, moved and wrapped
   * the same way as the auth index.
   */
  int arProvisionRequestNo = 0;

  /**
   * Index into BrandMain.arAuthList for session retries, since session URLs are built from the
   * same list as auth URLs.
   */
  int arSessionRequestNo = 0;

  /**
   * Guards getApis so that a new onResume does not start a second handshake while one is in
   * flight; getApis sets it, and it is cleared on the no-network paths of getApis and at the end
   * of handleProvisionResponse.
   */
  private static boolean bProvisioningActive = false;

  /**
   * When true, onDestroy ends the whole process instead of only this activity; the Exit choices
   * and the provisioning-failed dialog set it.
   */
  private boolean m_bExitApp = false;

  /**
   * While true, onDestroy and handleProvisionResponse spin until it is cleared; only the BETA
   * dialog's OK handler sets it, around starting Login.
   */
  private boolean m_bDelayDestroy = false;

  /**
   * Counts finished passes over a URL list that ended in error; getApis, doSessionRequest and
   * doProvisionRequest reset it to 0, and the error handlers compare it with MAX_REQUEST_COUNT.
   */
  private int requestCounter = 0; // Intialising the Number of auth and provision request to Zero
  private static int MAX_REQUEST_COUNT = 2; // Maximum rounds over a URL list before giving up

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d("TRACE-CALL", "Splash::onCreate() on Thread " + android.os.Process.myTid());
    }

    super.onCreate(savedInstanceState);

    setContentView(R.layout.splash);

    // Setting App Version and Application Directory

    try {
      // versionName feeds the user agent, the version parameter of provision URLs and
      // getVersionString; if the lookup fails, BrandMain.APP_VERSION is left unchanged.
      BrandMain.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    try {
      BrandMain.APP_DIR =
          getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The user agent joins brand, "android" and the version, e.g. "<brand> android/2.3.4" for
    // version 2.3.4.
    BrandMain.APP_USER_AGENT =
        Constants.BRAND_NAME + " " + "android" + "/" + BrandMain.APP_VERSION;
    req = new HttpRequest(Splash.this);
    // The digest nonce count starts over at 0; createFormattedURL increments it before each use,
    // so the first signed URL carries nc 1.
    BrandMain.nc = 0;

    // With no stored username, debug logging is switched off and the provisioning mode cleared, so
    // a fresh install starts with Debug "0" and no mode parameter on provision URLs.
    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("username", "")
        .equals("")) {
      SharedPreferences.Editor edit =
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
      edit.putString("Debug", "0");
      edit.putString("mode", "");
      edit.commit();
    }

    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {

      // With debug logging on, the main and SIP log files from the previous run are renamed to
      // their _old names; renameTo returns false when it cannot rename, for example when no such
      // file exists, and that outcome is logged.
      File log_file =
          new File(
              Environment.getExternalStorageDirectory().getPath()
                  + "/1LegCall"
                  + "Log.txt");

      boolean renamed =
          log_file.renameTo(
              new File(
                  Environment.getExternalStorageDirectory().getPath()
                      + "/1LegCall"
                      + "Log_old.txt"));
      Utils.writeLog("log renamed : " + renamed);

      File sipfile =
          new File(
              Environment.getExternalStorageDirectory().getPath()
                  + "/1LegCall"
                  + "Log_sip.txt");
      boolean sipfilerenamed =
          sipfile.renameTo(
              new File(
                  Environment.getExternalStorageDirectory().getPath()
                      + "/1LegCall"
                      + "Log_sip_old.txt"));
      Utils.writeLog("Sip log renamed : " + sipfilerenamed);
    }

    // Writes OS release, build and device details at the head of the debug log for this run.
    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {
      Utils.writeLog("------------------------ANDROID DIALER STARTED------------------------");

      Utils.writeLog("VERSION.RELEASE {" + Build.VERSION.RELEASE + "}");
      Utils.writeLog("VERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}");
      Utils.writeLog("VERSION.SDK_INT {" + Build.VERSION.SDK_INT + "}");
      Utils.writeLog("FINGERPRINT {" + Build.FINGERPRINT + "}");
      Utils.writeLog("BOARD {" + Build.BOARD + "}");
      Utils.writeLog("BRAND {" + Build.BRAND + "}");
      Utils.writeLog("DEVICE {" + Build.DEVICE + "}");
      Utils.writeLog("MANUFACTURER {" + Build.MANUFACTURER + "}");
      Utils.writeLog("MODEL {" + Build.MODEL + "}");
    }

    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {
      Utils.writeLog("Application version : " + BrandMain.APP_VERSION);
    }
    // Push registration happens on every create, before any handshake step has run.
    Push.register(this.getApplicationContext());
    Intent intent = getIntent();
    Uri data = intent.getData();
    // The tracker gets this activity as its context before any campaign or referrer data is set on
    // it.
    EasyTracker.getInstance().setContext(this);

    // A launch URI with a utm_source parameter sets the campaign from the URI path; otherwise a
    // referrer parameter, if present, is passed on as the referrer; a URI with neither changes
    // nothing.
    if (data != null) {
      if (data.getQueryParameter("utm_source") != null) {
        EasyTracker.getTracker().setCampaign(data.getPath());
      } else if (data.getQueryParameter("referrer") != null) {
        EasyTracker.getTracker().setReferrer(data.getQueryParameter("referrer"));
      }
    }
  }

  /**
   * Starts the handshake with the auth request unless one is already active. The work runs on a
   * new thread, and dialogs are posted to the UI thread. The auth_key_url preference picks the
   * URL: empty uses the built-in endpoint, a "~~~~" list uses its first entry, and a single URL is
   * used as it is.
   */
  private void getApis() {
    /* START APIS FROM HERE - Like Auth-Key, Provisioning... etc. */

    if (!bProvisioningActive) {
      // Set before the thread starts, so another onResume during the handshake returns at once.
      bProvisioningActive = true;
      if (Constants.CALL_TRACE_ENABLED) {
        MyLog.d("TRACE-CALL", "Splash::getApis() on Thread " + android.os.Process.myTid());
      }

      try {

        // Runs off the main thread; the connectivity check and preference reads happen here, and
        // every dialog goes through runOnUiThread.
        Thread t =
            new Thread() {
              public void run() {
                // Auth Request processing follows.
                HttpRequest.REQUEST_ID = 1;
                // A new handshake starts with no finished passes over the auth list.
                requestCounter = 0; // Intialising the Number of counter to Zero
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("Debug", "")
                    .equals("1")) {
                  Utils.writeLog(
                      "------------------------ApiRequest : Auth request------------------------");
                }

                // No stored auth URL means the built-in endpoint is asked and BrandMain.arAuthList
                // keeps whatever it held; an auth error then fails at once if that list is null or
                // has fewer than two entries.
                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("auth_key_url", "")
                    .equals("")) {
                  // Handle Provisioning request for auth url
                  if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                      .getString("Debug", "")
                      .equals("1")) {
                    Utils.writeLog(
                        "Auth key required, requesting URL: https://auth.voip-provider.example:59509/auth?username=demobrand");
                  }

                  // Without a Wi-Fi or mobile connection no request is made and the guard is
                  // cleared, so the next onResume, for example after returning from the wireless
                  // settings screen, runs getApis again.
                  if (haveNetworkConnection()) {
                    req.request(
                        "https://auth.voip-provider.example:59509/auth?username=demobrand");
                  } else {
                    bProvisioningActive = false;
                    Splash.this.runOnUiThread(
                        new Runnable() {

                          @Override
                          public void run() {
                            // Settings opens the wireless settings screen; Exit or cancelling
                            // finishes with m_bExitApp set, so onDestroy ends the process.
                            m_AlertDlg =
                                new AlertDialog.Builder(Splash.this)
                                    .setMessage(R.string.notfast)
                                    .setTitle(R.string.app_name)
                                    .setIcon(R.drawable.ic_mybrand_launcher)
                                    .setCancelable(true)
                                    .setPositiveButton(
                                        "Settings",
                                        new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(
                                                new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                                          }
                                        })
                                    .setNegativeButton(
                                        "Exit",
                                        new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                            m_bExitApp = true;
                                            finish();
                                          }
                                        })
                                    .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                          public void onCancel(DialogInterface dialog) {
                                            m_bExitApp = true;
                                            finish();
                                          }
                                        })
                                    .show();
                          }
                        });
                  }
                } else {

                  String AUTH_KEY_URL =
                      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                          .getString("auth_key_url", "");
                  // The text after the last "~~~~" is dropped first. Example: "A~~~~B~~~~C"
                  // becomes "A~~~~B" and gives the list [A, B]; "A~~~~B" becomes "A", a single
                  // URL; "A" has no separator and stays as it is.
                  if (AUTH_KEY_URL.contains("~~~~")) {
                    AUTH_KEY_URL =
                        AUTH_KEY_URL.substring(0, AUTH_KEY_URL.lastIndexOf("~~~~"));
                  }
                  // The list is rebuilt on each run, so entries from an earlier handshake do not
                  // remain.
                  BrandMain.arAuthList = new ArrayList<String>();

                  if (AUTH_KEY_URL.contains("~~~~")) {

                    String[] strUrls = AUTH_KEY_URL.split("~~~~");
                    int noOfUrls = strUrls.length;
                    for (int i = 0; i < noOfUrls; i++) {
                      BrandMain.arAuthList.add(strUrls[i]);
                    }

                    // Auth rotation starts from the first URL, and that is the one requested here.
                    arAuthRequestNo = 0;
                    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("Debug", "")
                        .equals("1")) {
                      Utils.writeLog(
                          BrandMain.arAuthList.get(0)
                              + "?username=demobrand");
                    }
                    if (haveNetworkConnection()) {
                      req.request(
                          BrandMain.arAuthList.get(0)
                              + "?"
                              + "username="
                              + "demobrand");
                    } else {
                      // In this dialog Cancel and back only finish the activity without setting
                      // m_bExitApp, so the process keeps running.
                      bProvisioningActive = false;
                      Splash.this.runOnUiThread(
                          new Runnable() {

                            @Override
                            public void run() {
                              m_AlertDlg =
                                  new AlertDialog.Builder(Splash.this)
                                      .setMessage(R.string.notfast)
                                      .setTitle(R.string.app_name)
                                      .setIcon(R.drawable.ic_mybrand_launcher)
                                      .setCancelable(true)
                                      .setPositiveButton(
                                          "Settings",
                                          new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                DialogInterface dialog, int which) {
                                              startActivityForResult(
                                                  new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                                            }
                                          })
                                      .setNegativeButton(
                                          "Cancel",
                                          new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                              finish();
                                            }
                                          })
                                      .setOnCancelListener(
                                          new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                              finish();
                                            }
                                          })
                                      .show();
                            }
                          });
                    }
                    // Returns because the first list URL has already been requested; the code
                    // below handles a single URL.
                    return;
                  } else if (!AUTH_KEY_URL.trim().equals("")) {
                    // A single URL becomes a one-entry list; a blank value leaves the list empty,
                    // so an auth error then ends in provisioningFailed.
                    BrandMain.arAuthList.add(AUTH_KEY_URL);
                  }
                  if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                      .getString("Debug", "")
                      .equals("1")) {
                    Utils.writeLog(
                        AUTH_KEY_URL + "?" + "username=" + "demobrand");
                  }

                  if (haveNetworkConnection()) {
                    req.request(
                        AUTH_KEY_URL + "?" + "username=" + "demobrand");
                  } else {
                    bProvisioningActive = false;
                    Splash.this.runOnUiThread(
                        new Runnable() {

                          @Override
                          public void run() {
                            m_AlertDlg =
                                new AlertDialog.Builder(Splash.this)
                                    .setMessage(R.string.notfast)
                                    .setTitle(R.string.app_name)
                                    .setIcon(R.drawable.ic_mybrand_launcher)
                                    .setCancelable(true)
                                    .setPositiveButton(
                                        "Settings",
                                        new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(
                                                new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                                          }
                                        })
                                    .setNegativeButton(
                                        "Cancel",
                                        new DialogInterface.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                          }
                                        })
                                    .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                          public void onCancel(DialogInterface dialog) {
                                            finish();
                                          }
                                        })
                                    .show();
                          }
                        });
                  }
                }
              }
            };
        t.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Routes each reply by HttpRequest.REQUEST_ID, which must already hold the id of the request
   * that produced it. A digest challenge (<authenticate> with <nonce>) to a session or provision
   * request is handled here: it is parsed, nc is reset and a request is sent again. Other replies
   * go to the auth (1), session (2) or provision (3) handler.
   */
  public void notifyResponse(HttpRequest request) {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::notifyResponse() on Thread " + android.os.Process.myTid());
    }

    String result = request.getResult();
    MyLog.i("Api Result" + HttpRequest.REQUEST_ID, "* " + result);
    // A result starting with "ERR:" is passed on marked "error:", the prefix the handlers react to.
    if (result.startsWith("ERR:")) {
      result = "error:" + result;
    }
    // The auth request itself is excluded, so its challenge reaches handleAuthResponse like a
    // normal reply.
    if (result.contains("<authenticate>")
        && result.contains("<nonce>")
        && HttpRequest.REQUEST_ID != 1) {
      // REQUEST_ID != 1 implies that it is not the request for Authentication.
      IS_RE_REQUEST = true;
      // Recorded before any new request changes HttpRequest.REQUEST_ID, since doSessionRequest
      // sets it to 2.
      RE_REQUEST_ID = HttpRequest.REQUEST_ID;
      try {
        Xml.parse(result, new AuthHandler(Splash.this.getApplicationContext()));
      } catch (SAXException e) {
        e.printStackTrace();
      }
      if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .getString("Debug", "")
          .equals("1")) {
        Utils.writeLog("\n got auth challange. refreshing nonce");
      }

      // A fresh nonce means the count starts over, so the next signed URL goes out with nc 1.
      BrandMain.nc = 0;
      // The session is requested again when the challenge has no <stale> element, or when it was the
      // session request that was challenged. A session reply goes on to the provision request.
      if (!result.contains("<stale>") || RE_REQUEST_ID == 2) {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .getString("Debug", "")
            .equals("1")) {
          Utils.writeLog("found stale true ----- rerequesting session again.");
        }
        BrandMain.nc = 0;
        doSessionRequest();
      }
      // A provision request (id 3) with a stale challenge is replayed here. Without <stale>, the
      // session reply above has already sent it again.
      switch (RE_REQUEST_ID) {
        case 3:
          if (result.contains("<stale>")) {
            doProvisionRequest();
          }
          break;
      }
    } else {
      // Replies whose id is not 1, 2 or 3 match no case and are dropped.
      switch (HttpRequest.REQUEST_ID) {
        case 1:
          handleAuthResponse(result);
          break;

        case 2:
          handleSessionResponse(result);
          break;

        case 3:
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog("Provision Response : " + result);
          }
          handleProvisionResponse(result);
          break;
      }
    }
    // Cleared after every reply, challenge or not, so the next plain auth reply starts a session
    // again.
    IS_RE_REQUEST = false;
  }

  /**
   * Handles an auth reply. An error retries the next URL of BrandMain.arAuthList, wrapping round
   * for up to MAX_REQUEST_COUNT passes. Success parses the challenge and, outside challenge
   * handling, goes on to the session request. handleSessionResponse also calls it when a session
   * reply carries a <nonce>.
   */
  public void handleAuthResponse(String result) {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::handleAuthResponse() on Thread " + android.os.Process.myTid());
    }

    if (result.startsWith("error")) {
      // Restored because the retry below is again an auth request, and its reply must route back
      // here.
      HttpRequest.REQUEST_ID = 1;
      // With fewer than two URLs there is nothing to rotate to, so one failed auth request ends
      // the handshake.
      if (BrandMain.arAuthList == null || BrandMain.arAuthList.size() < 2) {
        // Show error dialogue
        provisioningFailed();
      } else {
        // Example with two URLs A and B: A fails, so index 1 asks B; B fails, so the index wraps
        // to 0, requestCounter becomes 1 and A is asked again; A then B fail once more, the
        // counter reaches 2, which is not below MAX_REQUEST_COUNT, and provisioningFailed runs.
        // Each URL is tried twice.
        if (arAuthRequestNo < BrandMain.arAuthList.size() - 1) {
          ++arAuthRequestNo;
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog(
                "Auth rerequest url "
                    + BrandMain.arAuthList.get(arAuthRequestNo)
                    + "?username=demobrand");
          }
          // If the connection is gone mid-rotation, a dialog without buttons is shown instead;
          // cancelling it finishes the activity.
          if (haveNetworkConnection()) {
            req.request(
                BrandMain.arAuthList.get(arAuthRequestNo)
                    + "?"
                    + "username="
                    + "demobrand");
          }

          else {
            Splash.this.runOnUiThread(
                new Runnable() {

                  @Override
                  public void run() {
                    m_AlertDlg =
                        new AlertDialog.Builder(Splash.this)
                            .setMessage(R.string.notfast)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_mybrand_launcher)
                            .setCancelable(true)
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                  @Override
                                  public void onCancel(DialogInterface dialog) {

                                    finish();
                                  }
                                })
                            .show();
                  }
                });
          }

        } else {
          arAuthRequestNo = 0;
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog(
                "Auth rerequest url "
                    + BrandMain.arAuthList.get(arAuthRequestNo)
                    + "?username=demobrand");
          }
          if (haveNetworkConnection()) {
            // The pre-increment counts this wrap as a finished pass before the limit is checked.
            if (++requestCounter < MAX_REQUEST_COUNT) {

              req.request(
                  BrandMain.arAuthList.get(arAuthRequestNo)
                      + "?"
                      + "username="
                      + "demobrand");

            } else {
              provisioningFailed();
            }
          } else {
            Splash.this.runOnUiThread(
                new Runnable() {

                  @Override
                  public void run() {
                    m_AlertDlg =
                        new AlertDialog.Builder(Splash.this)
                            .setMessage(R.string.notfast)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.ic_mybrand_launcher)
                            .setCancelable(true)
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                    finish();
                                  }
                                })
                            .show();
                  }
                });
          }
        }
      }
    } else {
      try {
        // Parsed before the session URL is built, because createFormattedURL reads nonce, realm
        // and qop from preferences.
        Xml.parse(result, new AuthHandler(getApplicationContext()));
      } catch (SAXException e) {
        e.printStackTrace();
      }
      // During challenge handling notifyResponse decides what to resend, so no session is started
      // here.
      if (!IS_RE_REQUEST) {

        if (haveNetworkConnection()) {
          doSessionRequest();
        } else {
          Splash.this.runOnUiThread(
              new Runnable() {

                @Override
                public void run() {
                  m_AlertDlg =
                      new AlertDialog.Builder(Splash.this)
                          .setMessage(R.string.notfast)
                          .setTitle(R.string.app_name)
                          .setIcon(R.drawable.ic_mybrand_launcher)
                          .setCancelable(true)
                          .setOnCancelListener(
                              new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                  finish();
                                }
                              })
                          .show();
                }
              });
        }
      }
    }
  }

  /**
   * Builds and sends the signed session URL from the first entry of BrandMain.arAuthList, or from
   * the built-in auth endpoint when the list is null or empty. In the list case session rotation
   * restarts at index 0. No connectivity check is made here.
   */
  public void doSessionRequest() {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::doSessionRequest() on Thread " + android.os.Process.myTid());
    }

    String request_url;
    String tempUrl;

    if (BrandMain.arAuthList == null || BrandMain.arAuthList.size() == 0) {
      // The built-in endpoint is cut at its "?", leaving the base URL that createFormattedURL adds
      // its own query to.
      tempUrl =
          "https://auth.voip-provider.example:59509/auth?".substring(
              0, "https://auth.voip-provider.example:59509/auth?".indexOf("?"));
      request_url = createFormattedURL(tempUrl, "session");
    } else {
      tempUrl =
          BrandMain.arAuthList.get(0);
      request_url = createFormattedURL(tempUrl, "session");
      arSessionRequestNo = 0;
    }

    // Set before sending so that notifyResponse routes the reply to handleSessionResponse.
    HttpRequest.REQUEST_ID = 2;
    requestCounter = 0;
    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {
      Utils.writeLog("----------------------Session Request------------ ");
    }

    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {
      Utils.writeLog("Session url  : " + request_url);
    }
    req.request(request_url);
  }

  @Override
  protected void onResume() {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d("TRACE-CALL", "Splash::onResume()");
    }

    super.onResume();
    // Runs on every resume; the static guard stops a second handshake while one is running, and
    // once it is cleared a return from the settings screen retries.
    getApis();
  }

  @Override
  protected void onDestroy() {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d("TRACE-CALL", "Splash::onDestroy()");
    }

    // Spins while m_bDelayDestroy is set, which the BETA dialog's OK handler does between starting
    // Login and clearing the flag.
    while (m_bDelayDestroy) {
      // Just loop for now.
    }

    // Killing the process here ends every component of the app in this process, not only this
    // screen; it follows the Exit choices and the provisioning-failed dialog.
    if (m_bExitApp) {
      MyLog.d("TRACE-CALL", "Splash:: onDestroy - terminating process");
      android.os.Process.killProcess(android.os.Process.myPid());
    }

    super.onDestroy();
  }

  /**
   * Handles a session reply. An error rotates through BrandMain.arAuthList with
   * arSessionRequestNo, under the same wrap-and-count rule as auth errors. The tag checks below
   * run whether or not there was an error. A <session_id> leads to the provision request, and a
   * <nonce> goes back through handleAuthResponse, which starts a new session.
   */
  public void handleSessionResponse(String result) {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::handleSessionResponse() on Thread " + android.os.Process.myTid());
    }

    if (result.startsWith("error")) {
      // Kept at 2 so the retried session reply routes back here.
      HttpRequest.REQUEST_ID = 2;
      if (BrandMain.arAuthList == null || BrandMain.arAuthList.size() < 2) {
        // Show error dialogue
        provisioningFailed();
      } else {
        if (arSessionRequestNo < BrandMain.arAuthList.size() - 1) {
          arSessionRequestNo++;
          // Each retry is signed anew, so nc goes up by one per attempt.
          String request_url = createFormattedURL(BrandMain.arAuthList.get(arSessionRequestNo), "session");
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog("Rerequesting session url  : " + request_url);
          }
          req.request(request_url);
        } else {
          arSessionRequestNo = 0;
          String request_url = createFormattedURL(BrandMain.arAuthList.get(arSessionRequestNo), "session");
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog("Rerequesting session url  : " + request_url);
          }
          // Same two-pass limit as the auth rotation: each list entry is tried twice before
          // provisioningFailed.
          if (++requestCounter < MAX_REQUEST_COUNT) {
            req.request(request_url);
          } else {
            // Show error dialogue
            provisioningFailed();
          }
        }
      }
    }

    if (result.contains("<session_id>")) {
      try {
        // Parsed before doProvisionRequest builds its URL, because that URL carries the session_id
        // preference.
        Xml.parse(result, new SessionHandler(Splash.this.getApplicationContext()));
      } catch (SAXException e) {
        e.printStackTrace();
      }
      doProvisionRequest();
    } else if (result.contains("<nonce>")) {
      // Re-requesting the authentication.
      handleAuthResponse(result);
    }
  }

  /**
   * Builds and sends the signed provision URL from the provision_key_url preference, or from the
   * built-in provision endpoint cut at "?" when that preference is empty. A "~~~~" list follows
   * the auth rule: the part after the last separator is dropped, and the first remaining entry is
   * used.
   */
  public void doProvisionRequest() {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::doProvisionRequest() on Thread " + android.os.Process.myTid());
    }

    String original_url = "";

    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("provision_key_url", "")
        .equals("")) {
      original_url =
          "https://auth.voip-provider.example:59509/service/provision?".substring(
              0, "https://auth.voip-provider.example:59509/service/provision?".indexOf("?"));
    } else {
      MyLog.i(
          "provision_key_url ",
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("provision_key_url", ""));
      String provision_key_url =
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("provision_key_url", "");
      if (provision_key_url.contains("~~~~")) {
        provision_key_url =
            provision_key_url.substring(0, provision_key_url.lastIndexOf("~~~~"));
      }
      if (provision_key_url.contains("~~~~")) {

        // BrandMain.arProvisionList is rebuilt only for a list; for a single URL it keeps its
        // earlier value, which decides whether handleProvisionResponse can rotate after an error.
        BrandMain.arProvisionList = new ArrayList<String>();
        String[] strUrls = provision_key_url.split("~~~~");
        int noOfUrls = strUrls.length;
        for (int i = 0; i < noOfUrls; i++) {
          BrandMain.arProvisionList.add(strUrls[i]);
        }
        arProvisionRequestNo = 0;
        original_url = BrandMain.arProvisionList.get(0);
      } else if (!provision_key_url.trim().equals("")) {
        original_url = provision_key_url;
      }
    }

    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {
      Utils.writeLog("----------------------Provision Request------------ ");
    }

    String request_url = createFormattedURL(original_url, "provision");
    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("Debug", "")
        .equals("1")) {
      Utils.writeLog("Provision url  : " + request_url);
    }
    // Set to 3 so the reply reaches handleProvisionResponse, and requestCounter starts a fresh
    // count of passes.
    HttpRequest.REQUEST_ID = 3;
    requestCounter = 0;
    req.request(request_url);
  }

  /**
   * Handles the provision reply, the last step. Errors rotate through BrandMain.arProvisionList
   * like the other steps. A good reply fills the about and FAQ texts, is parsed by
   * ProvisionHandler, stores a checked connect timeout and rebuilds the auth URL list. Then, on
   * the UI thread, the encryption key and getVersionString pick the next screen.
   */
  public void handleProvisionResponse(String result) {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::handleProvisionResponse() on Thread " + android.os.Process.myTid());
    }

    if (result.startsWith("error")) {
      HttpRequest.REQUEST_ID = 3;
      if (BrandMain.arProvisionList == null || BrandMain.arProvisionList.size() < 2) {
        // Show error dialogue
        provisioningFailed();
      } else {
        if (arProvisionRequestNo < BrandMain.arProvisionList.size() - 1) {
          arProvisionRequestNo++;
          String request_url =
              createFormattedURL(BrandMain.arProvisionList.get(arProvisionRequestNo), "provision");
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog("Rerequesting Provision url  : " + request_url);
          }
          req.request(request_url);
        } else {
          arProvisionRequestNo = 0;
          String request_url =
              createFormattedURL(BrandMain.arProvisionList.get(arProvisionRequestNo), "provision");
          if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("Debug", "")
              .equals("1")) {
            Utils.writeLog("Rerequesting Provision url  : " + request_url);
          }
          if (++requestCounter < MAX_REQUEST_COUNT) {
            req.request(request_url);
          } else {
            // Show error dialogue
            provisioningFailed();
          }
        }
      }
    } else {

      // The about text is found by string search, not by the XML parser: the first <about> block,
      // then the first <content> inside it. The +7 and +9 skip the lengths of "<about>" and
      // "<content>". Example: "<about><content>Hi</content></about>" gives "Hi".
      if (result.contains("<about>") && result.contains("</about>")) {
        String tmpString = result.substring(result.indexOf("<about>") + 7, result.indexOf("</about>"));
        if (tmpString.contains("<content>") && tmpString.contains("</content>")) {
          BrandMain.about_content =
              tmpString.substring(
                  tmpString.indexOf("<content>") + 9, tmpString.indexOf("</content>"));
          // The entities are unescaped only when "&lt;" occurs, and carriage-return entities are
          // removed.
          if (BrandMain.about_content.contains("&lt;")) {
            BrandMain.about_content =
                BrandMain.about_content
                    .replaceAll("&lt;", "<")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&#13;", "");
          }
        }
      }

      if (result.contains("<faq>") && result.contains("</faq>")) {
        // The +5 skips the length of "<faq>"; the rest matches the about extraction.
        String tmpString = result.substring(result.indexOf("<faq>") + 5, result.indexOf("</faq>"));
        if (tmpString.contains("<content>") && tmpString.contains("</content>")) {
          BrandMain.faq_content =
              tmpString.substring(
                  tmpString.indexOf("<content>") + 9, tmpString.indexOf("</content>"));
          if (BrandMain.faq_content.contains("&lt;")) {
            BrandMain.faq_content =
                BrandMain.faq_content
                    .replaceAll("&lt;", "<")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&#13;", "");
          }
        }
      }

      try {
        Xml.parse(result, new ProvisionHandler(getApplicationContext()));

        int httpConnectTimeout = 15000;

        // HTTP_CONNECT_TIMEOUT, is in milli-seconds.
        // Minimum value should be 5 seconds (5 * 1000) and
        // Maximum value should not exceed 2 minutes (2 * 60 * 1000)
        // or else set it to default 15 second (15 * 1000).
        String http_connect_timeout = APIBean.getInstance().gethttpConnectTimeout();
        // Example: "3000" is below 5000 and "200000" above 120000, so both become 15000, while
        // "60000" is kept. A null value keeps 15000; a non-numeric one makes parseInt throw
        // NumberFormatException, which the SAXException catch below does not handle.
        if (http_connect_timeout != null) {
          httpConnectTimeout = Integer.parseInt(http_connect_timeout);
          if (5 * 1000 > httpConnectTimeout || 2 * 60 * 1000 < httpConnectTimeout) {
            httpConnectTimeout = 15000;
          }
        }

        SharedPreferences.Editor edit =
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Stored under httpConnectTimeout; commit() writes it before returning.
        edit.putInt("httpConnectTimeout", httpConnectTimeout);
        edit.commit();

        // auth_key_url is read again after the provision parse and split by the same rule as in
        // getApis, so later session requests use the list as it stands now.
        String AUTH_KEY_URL =
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("auth_key_url", "");

        if (AUTH_KEY_URL.contains("~~~~")) {
          AUTH_KEY_URL = AUTH_KEY_URL.substring(0, AUTH_KEY_URL.lastIndexOf("~~~~"));
        }
        BrandMain.arAuthList = new ArrayList<String>();

        if (AUTH_KEY_URL.contains("~~~~")) {

          String[] strUrls = AUTH_KEY_URL.split("~~~~");
          int noOfUrls = strUrls.length;
          for (int i = 0; i < noOfUrls; i++) {
            BrandMain.arAuthList.add(strUrls[i]);
          }
        } else if (!AUTH_KEY_URL.trim().equals("")) {
          BrandMain.arAuthList.add(AUTH_KEY_URL);
        }

        // Dialogs and the start of Login must run on the UI thread, so the outcome is posted
        // there.
        runOnUiThread(
            new Runnable() {

              @Override
              public void run() {
                // The encryption key check comes before the version result, so the Error<4005>
                // dialog wins over any update prompt; getENCRYPTION_KEY must not return null,
                // since equals is called on it.
                String result = getVersionString();
                MyLog.d("TRACE", result);
                // Showing check version first.
                if (APIBean.getInstance().getENCRYPTION_KEY().equals("")) {
                  if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                      .getString("Debug", "")
                      .equals("1")) {
                    Utils.writeLog("Encryption key not found. Error<4005>.");
                  }
                  AlertDialog ad =
                      new AlertDialog.Builder(Splash.this)
                          .setMessage("Error loading key.Error<4005>.")
                          .setTitle(R.string.app_name)
                          .setIcon(R.drawable.ic_mybrand_launcher)
                          .setPositiveButton(
                              "Ok",
                              new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                  finish();
                                }
                              })
                          .setCancelable(false)
                          .show();
                } else if (result.equals("MANDATORY")) {
                  if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                      .getString("Debug", "")
                      .equals("1")) {
                    Utils.writeLog("---------------------MANDATORY update prompt------------ ");
                  }
                  // MANDATORY offers two choices: OK opens the store page through updateApp, and
                  // Cancel finishes without going on to Login.
                  AlertDialog ad =
                      new AlertDialog.Builder(Splash.this)
                          .setMessage("Mandatory update is available. Do you want to update?")
                          .setTitle("Info")
                          .setIcon(android.R.drawable.ic_dialog_info)
                          .setPositiveButton(
                              "OK",
                              new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                  if (PreferenceManager.getDefaultSharedPreferences(
                                          getApplicationContext())
                                      .getString("Debug", "")
                                      .equals("1")) {
                                    Utils.writeLog(
                                        "---------------------MANDATORY update ...  Downloading------------ ");
                                  }

                                  updateApp("MANDATORY");
                                }
                              }) // DialogInterface.OnClickListener
                          .setNegativeButton(
                              "Cancel",
                              new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                  if (PreferenceManager.getDefaultSharedPreferences(
                                          getApplicationContext())
                                      .getString("Debug", "")
                                      .equals("1")) {
                                    Utils.writeLog(
                                        "---------------------MANDATORY update canceled, exiting app------------ ");
                                  }
                                  finish();
                                }
                              }) // DialogInterface.OnClickListener
                          .create(); // AlertDialog
                  ad.show();
                } else if (result.equals("LATEST")) {
                  if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                      .getString("Debug", "")
                      .equals("1")) {
                    Utils.writeLog("Starting Login screen");
                  }
                  // LATEST goes straight to Login and closes this screen.
                  startActivity(new Intent(Splash.this, Login.class));
                  finish();
                } else if (result.equals("BETA")) {

                  // BETA shows a notice first; its OK then continues to Login the same way as
                  // LATEST.
                  AlertDialog ad =
                      new AlertDialog.Builder(Splash.this)
                          .setMessage(
                              "This version of the app is not intended for distribution. Please report bugs or other problems.")
                          .setTitle(R.string.app_name)
                          .setIcon(R.drawable.ic_mybrand_launcher)
                          .setPositiveButton(
                              "OK",
                              new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                  // Setting m_bDelayDestroy makes onDestroy and
                                  // handleProvisionResponse wait until startActivity has returned
                                  // and the flag is cleared again.
                                  m_bDelayDestroy = true;
                                  dialog.dismiss();
                                  if (PreferenceManager.getDefaultSharedPreferences(
                                          getApplicationContext())
                                      .getString("Debug", "")
                                      .equals("1")) {
                                    Utils.writeLog("Starting Login screen");
                                  }
                                  startActivity(new Intent(Splash.this, Login.class));
                                  m_bDelayDestroy = false;
                                  finish();
                                }
                              }) // DialogInterface.OnClickListener
                          .create(); // AlertDialog
                  ad.show();
                } else if (result.equals("ERROR")) {
                  // ERROR only offers to close this screen; no further step follows.
                  AlertDialog ad =
                      new AlertDialog.Builder(Splash.this)
                          .setMessage("Error getting update information.")
                          .setTitle("Info")
                          .setIcon(android.R.drawable.ic_dialog_info)
                          .setPositiveButton(
                              "OK",
                              new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                  finish();
                                }
                              }) // DialogInterface.OnClickListener
                          .create(); // AlertDialog

                  ad.show();
                }
              }
            });

        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .getString("username", "")
            .trim()
            .equals("")) {
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("password", "")
              .trim()
              .equals("");
        }

        // Waits for the BETA handler to clear the flag if it has set it, then finishes.
        if (m_bDelayDestroy) {
          while (m_bDelayDestroy) {
            // Just loop for now.
          }
          finish();
        }
      } catch (SAXException e) {
        e.printStackTrace();
      }
    }
    // The guard is cleared here and where getApis stops at the no-network dialog. It is static, so
    // it outlives this activity instance.
    bProvisioningActive = false;
  }

  /**
   * Opens the app's store page through the market: scheme, with a web page as fallback, then
   * finishes this screen.
   */
  public void updateApp(String type) {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d("TRACE-CALL", "Splash::updateApp() on Thread " + android.os.Process.myTid());
    }

    try {
      startActivity(
          new Intent(
              "android.intent.action.VIEW",
              Uri.parse(
                  "market://details?id=" + getApplicationContext().getPackageName())));
    } catch (ActivityNotFoundException anfe) {
      // ActivityNotFoundException means no installed app takes market: links, so the web page for
      // the same package id is opened instead.
      startActivity(
          new Intent(
              "android.intent.action.VIEW",
              Uri.parse(
                  "http://play.google.com/store/apps/details?id="
                      + getApplicationContext().getPackageName())));
    }
    finish();
  }

  /**
   * This function is called to check whether application needs to be upgraded. Returns "MANDATORY"
   * in case of mandatory update, "BETA" when the current version is newer than the latest one,
   * "ERROR" in error case, otherwise "LATEST".
   */
  protected String getVersionString() {
    if (Constants.CALL_TRACE_ENABLED) {
      MyLog.d(
          "TRACE-CALL", "Splash::getVersionString() on Thread " + android.os.Process.myTid());
    }

    String result = "";
    // minimum supported version
    String[] mVersion = APIBean.getInstance().getMinimumVersion().split("\\.");
    // latest available version
    String[] lVersion = APIBean.getInstance().getLatestVersion().split("\\.");
    // Current release of application
    String[] cVersion = BrandMain.APP_VERSION.split("\\.");
    if (mVersion == null || lVersion == null || cVersion == null) {
      result = "ERROR";
    } else {
      MyLog.i(" version lenght", mVersion.length + " " + lVersion.length + " " + cVersion.length);
      // A version without exactly three dot-separated parts counts as LATEST, so no update prompt
      // appears; for example "2.3" splits into two parts.
      if (mVersion.length != 3 || lVersion.length != 3 || cVersion.length != 3) {
        result = "LATEST";
      } else {
        // Each part must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException, which this method does not catch.
        int CVMajor = Integer.parseInt(cVersion[0]);
        int CVMinor = Integer.parseInt(cVersion[1]);
        int CVBuild = Integer.parseInt(cVersion[2]);
        int LVMajor = Integer.parseInt(lVersion[0]);
        int LVMinor = Integer.parseInt(lVersion[1]);
        int LVBuild = Integer.parseInt(lVersion[2]);
        int MVMajor = Integer.parseInt(mVersion[0]);
        int MVMinor = Integer.parseInt(mVersion[1]);
        int MVBuild = Integer.parseInt(mVersion[2]);

        // Differences are weighted 10000, 100 and 1, so the sign compares part by part while minor
        // and build differences stay below 100. Example: current 2.3.4 and latest 2.4.0 give 100 -
        // 4 = 96, so LATEST; latest 2.2.9 gives -100 + 5 = -95, so BETA; minimum 2.3.5 gives 1, so
        // MANDATORY.
        long iOptional = (LVMajor - CVMajor) * 10000 + (LVMinor - CVMinor) * 100 + (LVBuild - CVBuild);
        long iMandatory = (MVMajor - CVMajor) * 10000 + (MVMinor - CVMinor) * 100 + (MVBuild - CVBuild);

        if (iOptional < 0) {
          result = "BETA";
        } else {
          result = "LATEST";
        }

        // Checked last, so a required update overrides both BETA and LATEST.
        if (iMandatory > 0) {
          result = "MANDATORY";
        }
      }
    }

    return result;
  }

  /**
   * Signs a URL in the manner of HTTP Digest authentication and appends the query for method_type
   * "balance", "session" or "provision"; any other type returns an empty string. HA1 is MD5 of
   * user:realm:a constant string, HA2 is MD5 of "GET:" plus the URL path, and the response is MD5
   * of HA1:nonce:nc:cnonce:qop:HA2, with realm, nonce and qop read from preferences.
   */
  public String createFormattedURL(String connectingUrl, String method_type) {
    String result = "";

    // Creation of HA1 for MD5
    String HA1 =
        MD5.asHex(
            MD5.digest(
                "demobrand"
                    + ":"
                    + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("realm", "")
                    + ":"
                    + "YOUR_AUTH_SECRET"));

    String HA2 = "";

    // Creation of HA2 for MD5
    String requestPath = "";
    if (connectingUrl.contains("//")) {
      requestPath = connectingUrl.substring(connectingUrl.indexOf("//") + 2);
      MyLog.i("Request Path", requestPath + "");
    }

    if (requestPath.contains("/")) {
      requestPath = requestPath.substring(requestPath.indexOf("/"));
    }
    MyLog.i("Request Path", requestPath + "");
    HA2 = MD5.asHex(MD5.digest("GET" + ":" + requestPath));

    String response = "";
    // Each call draws a new 8-character client nonce, which goes both into the hash and into the
    // query.
    String cnonce = Utils.createRandomString(8).trim();
    // Incremented before hashing, so the count in the URL matches the one in the response; nc is
    // written in hex, e.g. 26 becomes "1a", and passed through Utils.leftPad with width 8 in both
    // places.
    BrandMain.nc++;
    // Creation of "response" for MD5
    response =
        MD5.asHex(
            MD5.digest(
                HA1
                    + ":"
                    + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("nonce", "")
                    + ":"
                    + Utils.leftPad(8, Integer.toHexString(BrandMain.nc))
                    + ":"
                    + cnonce
                    + ":"
                    + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("qop", "")
                    + ":"
                    + HA2));

    if (method_type.equals("balance")) {
      result =
          connectingUrl
              + "?"
              + "session_id="
              + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                  .getString("session_id", "")
              + "&"
              + "response="
              + response
              + "&"
              + "nc="
              + Utils.leftPad(8, Integer.toHexString(BrandMain.nc))
              + "&"
              + "cnonce="
              + cnonce
              + "&"
              + "account=ACCOUNT_NUMBER&"
              + "pin=PIN";
    } else if (method_type.equals("session")) {
      // Only the session query lowercases the response and sends username and nonce in place of
      // session_id.
      result =
          connectingUrl
              + "?"
              + "username="
              + "demobrand"
              + "&"
              + "nonce="
              + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                  .getString("nonce", "")
              + "&"
              + "response="
              + response.toLowerCase()
              + "&"
              + "nc="
              + Utils.leftPad(8, Integer.toHexString(BrandMain.nc))
              + "&"
              + "cnonce="
              + cnonce;
    } else if (method_type.equals("provision")) {

      String brand = Constants.BRAND_NAME;
      String platform_id = "android";
      String os_name = "android";
      String os_version = Build.VERSION.RELEASE;
      String version = BrandMain.APP_VERSION;

      result =
          connectingUrl
              + "?"
              + "session_id="
              + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                  .getString("session_id", "")
              + "&"
              + "response="
              + response
              + "&"
              + "nc="
              + Utils.leftPad(8, Integer.toHexString(BrandMain.nc))
              + "&"
              + "cnonce="
              + cnonce
              + "&"
              + "version="
              + version
              + "&"
              + "platform_id="
              + platform_id
              + "&"
              + "os_name="
              + os_name
              + "&"
              + "os_version="
              + os_version
              + "&"
              + "brand="
              + brand;

      // mode is added only when the preference is non-empty; onCreate sets it to "" on installs
      // without a stored username.
      if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .getString("mode", "")
          .equals("")) {
        result =
            result
                + "&mode="
                + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("mode", "");
      }
    }

    return result;
  }

  /**
   * Returns true when any network reported as WIFI or MOBILE is connected; other network types
   * count as no connection. getAllNetworkInfo lists networks whether connected or not, so each
   * one's isConnected is checked.
   */
  public boolean haveNetworkConnection() {
    boolean HaveConnectedWifi = false;
    boolean HaveConnectedMobile = false;

    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    for (NetworkInfo ni : netInfo) {
      if (ni.getTypeName().equalsIgnoreCase("WIFI"))
        if (ni.isConnected()) HaveConnectedWifi = true;
      if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
        if (ni.isConnected()) HaveConnectedMobile = true;
    }
    return HaveConnectedWifi || HaveConnectedMobile;
  }

  /**
   * This function will alert user that provisioning has failed and that
   * application will be exited.
   */
  public void provisioningFailed() {
    // Posted to the UI thread because the response handlers call it. OK sets m_bExitApp so
    // onDestroy ends the process, while cancelling only dismisses the dialog and leaves this
    // screen open.
    runOnUiThread(
        new Runnable() {

          @Override
          public void run() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Splash.this);
            alertDialog.setMessage(
                "Error loading configuration (4444)\nPlease restart the application");
            alertDialog
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_mybrand_launcher);
            alertDialog.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int which) {
                    m_bExitApp = true;
                    finish();
                  }
                });

            alertDialog.setCancelable(true);
            AlertDialog alert = alertDialog.show();
            // The message view is looked up after show(), because the dialog's views only exist
            // once it is shown; centering changes only the layout of the text.
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            alert.show();
          }
        });
  }
}
