/*
 * Builds server request URLs and starts the first authentication request, through one shared
 * manager whose state lives mostly in static fields. getInstance records the latest Context and
 * creates the single instance lazily. getApis reads a stored list of auth endpoints and issues a
 * GET on a background thread through the shared static HttpRequest. createFormattedURL computes an
 * HTTP digest-style response hash from stored preferences (realm, nonce, qop, session_id) and the
 * shared counter BrandMain.nc, then appends the query parameters for the requested type.
 */
package com.dralario.http;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dralario.brand.BrandMain;
import com.dralario.util.Constants;
import com.dralario.util.MyLog;
import com.dralario.util.Utils;

import java.util.ArrayList;

import org.zoolu.tools.MD5;

/**
 * The Class HttpManager is Singleton class to establish connection to Server.
 * 
 */
public class HttpManager implements HttpListener {

    /**
     * The manager.
     */
    static HttpManager manager = null;

    /**
     * The req.
     */
    static HttpRequest req;

    /**
     * The context.
     */
    static Context context;

    /**
     * Whether a request is being repeated.
     */
    public static boolean IS_RE_REQUEST = false;

    /**
     * The id of the repeated request.
     */
    public static int RE_REQUEST_ID = 0;

    /**
     * The auth and provision url lists.
     */
    ArrayList<String> arAuthList, arProvisionList;

    /**
     * The ar auth request no.
     */
    int arAuthRequestNo = 0;

    /**
     * The ar provision request no.
     */
    int arProvisionRequestNo = 0;

    /**
     * The ar session request no.
     */
    int arSessionRequestNo = 0;

    /**
     * this method return the manager object(singleton object)
     *
     * @param context the context
     * @return the instance
     */
    public static HttpManager getInstance(Context context) {
        // The context is replaced on every call, even when the instance already exists, so later
        // preference reads use the most recently passed context.
        HttpManager.context = context;
        // The manager is created on the first call only; every later call returns that same
        // object.
        if (manager == null) {
            manager = new HttpManager();
        }
        return manager;
    }

    /**
     * this method establish connection to the first Auth url from the list of apis
     */
    private void getApis() {
        try {
            // HttpRequest.request blocks until the server answers or fails, so it runs on its own
            // thread and getApis returns at once.
            Thread t = new Thread() {
                @Override
                public void run() {
                    // auth request id
                    HttpRequest.REQUEST_ID = 1;
                    // A missing or empty auth_key_url preference falls back to a fixed default
                    // auth endpoint.
                    if (PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key_url", "").equals("")) {

                        req.request("https://auth.samplevoip.example:59509/auth?username=samplevoip");

                    } else {

                        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("auth_key_url", "");
                        int noOfUrls = 0;
                        // The stored value is cut at the last "~~~~". For example, "a~~~~b~~~~"
                        // becomes "a~~~~b", which splits into two URLs, and a is requested. For
                        // "a~~~~b", the cut leaves only "a", so the single-URL branch runs.
                        if (url.contains("~~~~")) {
                            url = url.substring(0, url.lastIndexOf("~~~~"));
                        }
                        arAuthList = new ArrayList<String>();
                        if (url.contains("~~~~")) {
                            String[] strUrls = url.split("~~~~");
                            noOfUrls = strUrls.length;
                            for (int i = 0; i < noOfUrls; i++) {
                                arAuthList.add(strUrls[i]);
                            }
                            // The index is reset so that it matches the first list entry, which is
                            // the one requested next.
                            arAuthRequestNo = 0;
                            req.request(arAuthList.get(0) + "?"
                                    + "username=" + "samplevoip");
                        } else {
                            // A value that is blank after trimming sends no request, so no
                            // listener is notified.
                            if (!url.trim().equals("")) {
                                req.request(url + "?"
                                        + "username=" + "samplevoip");
                            }
                        }// end if else
                    }// end if else
                }
            };
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the URL plus a digest query string for "balance", "session" or "provision". Any
     * other type returns an empty string. Every call increments BrandMain.nc, even when the type
     * is unknown.
     */
    @SuppressWarnings({"deprecation"})
    public String createFormattedURL(String url, String requestType) {
        String formatedURL = "";

        // Digest Challenge Constants
        String realm = "";
        String username = "samplevoip";
        String password = "DIGEST_PASSWORD";

        String method = "GET";

        // A missing realm leaves an empty string inside the HA1 hash.
        realm = PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "");

        // Calculate Hash of A1
        String HA1 = MD5.asHex(MD5.digest(username + ":" + realm + ":" + password));

        // uri
        String requestPath = "";
        if (url.contains("//")) {
            requestPath = url.substring(url.indexOf("//") + 2);
            MyLog.i("Request Path", requestPath);
        }
        if (requestPath.contains("/")) requestPath = requestPath.substring(requestPath.indexOf("/"));
        MyLog.i("Request Path", requestPath);

        // Calculate Hash of A2
        String HA2 = MD5.asHex(MD5.digest(method + ":" + requestPath));
        // A new client nonce is made on every call and sent with the URL, so the server can
        // recompute the same hash.
        String cnonce = Utils.createRandomString(8).trim();

        // The counter is incremented before hashing, so each URL carries a new count. It is sent
        // as hex padded by Utils.leftPad to width 8; for example, 26 becomes "1a" before padding.
        // The response is MD5 over HA1, nonce, nc, cnonce, qop and HA2, joined with colons.
        BrandMain.nc++;
        // Calculate Hash of Complete String
        String response = MD5.asHex(MD5.digest(HA1 + ":" + PreferenceManager.getDefaultSharedPreferences(context).getString("nonce", "") +
                ":" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + ":" +
                cnonce + ":" +
                PreferenceManager.getDefaultSharedPreferences(context).getString("qop", "") + ":" +
                HA2));

        // Balance requests identify the client by session_id rather than by username and nonce.
        if (requestType.equals("balance")) {
            formatedURL = url + "?" + "session_id=" + PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "") +
                    "&" + "response=" + response + "&" +
                    "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" +
                    "cnonce=" + cnonce + "&" +
                    "account=ACCOUNT_NUMBER&" +
                    "pin=PIN";
        } else if (requestType.equals("session")) {
            // Only the session request lower-cases the response hash; the other types send the
            // MD5.asHex output unchanged.
            formatedURL = url + "?" + "username=" + "samplevoip" + "&" +
                    "nonce=" + PreferenceManager.getDefaultSharedPreferences(context).getString("nonce", "") + "&" +
                    "response=" + response.toLowerCase() + "&" +
                    "nc=" + Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" +
                    "cnonce=" + cnonce;
        } else if (requestType.equals("provision")) {
            String brand = Constants.BRAND_NAME;
            String platform_id = "android";
            String os_name = "android";
            String os_version = Build.VERSION.RELEASE;

            String version = BrandMain.APP_VERSION;
            formatedURL = url + "?" + "session_id=" + PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "") + "&" +
                    "response=" + response + "&" + "nc=" +
                    Utils.leftPad(8, Integer.toHexString(BrandMain.nc)) + "&" + "cnonce=" + cnonce + "&" +
                    "version=" + version + "&" + "platform_id=" + platform_id +
                    "&" + "os_name=" + os_name + "&" + "os_version=" + os_version + "&" + "brand=" + brand;
            // The mode parameter is added only when the stored mode is not empty.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getString("mode", "").equals(""))
                formatedURL = formatedURL + "&mode=" + PreferenceManager.getDefaultSharedPreferences(context).getString("mode", "");

        }
        return formatedURL;
    }

    @Override
    public void notifyResponse(HttpRequest request) {


    }


}
