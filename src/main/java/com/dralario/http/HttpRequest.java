/*
 * Performs blocking GET and POST requests over one shared Apache HttpClient and reports each
 * outcome to an HttpListener. getNewHttpClient builds that client once, with an SSL session cache,
 * a connection pool and timeouts. request and post run on the caller's thread and store either the
 * response body or an "error ..." text in result. They then call listener.notifyResponse(this)
 * from a finally block, and the listener reads the text through getResult. getURI turns a string
 * into a java.net.URI through Android's Uri parser and sets the host by reflection when
 * java.net.URI finds none.
 */
package com.dralario.http;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;

import com.dralario.brand.BrandMain;
import com.dralario.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The class HttpRequest is responsible to Post and Get request to the server
 * 
 */

public class HttpRequest {

    /**
     * The result.
     */
    String result;

    /**
     * The listener.
     */
    HttpListener listener;

    /**
     * The id of the current api request.
     */
    public static int REQUEST_ID = 0;

    /**
     * The REQ_ID.
     */
    public int REQ_ID = 0;

    private final static String TAG = "HttpRequest";
    /**
     * This single client is shared by every HttpRequest instance and, once built, is never
     * replaced.
     */
    private static DefaultHttpClient httpclient;

    /**
     * Instantiates a new http request.
     *
     * @param listener the listener
     */
    public HttpRequest(HttpListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so that concurrent first calls build only one client; later calls return the
     * stored one.
     */
    public static synchronized DefaultHttpClient getNewHttpClient() {
        DefaultHttpClient httpclient = null;
        if (HttpRequest.httpclient != null) { //Existing client
            MyLog.d(TAG, "Existing client");
            httpclient = HttpRequest.httpclient;
        } else { //New client

            //HttpParams and connection manager
            HttpParams params = null;
            ClientConnectionManager cm = null;
            SSLSessionCache sessionCache = null;


            //SSL Session cache for performance
            File dir = new File(BrandMain.APP_DIR + "/sslcache");
            // If the cache directory cannot be used, sessionCache stays null and is passed to the
            // socket factory that way.
            try {
                sessionCache = new SSLSessionCache(dir);
            } catch (IOException e) {
                MyLog.d(TAG, "Unable to create cache");
                e.printStackTrace();
            }

            //Use android sslSocketFactory
            SSLSocketFactory sslSocketFactory = null;
            // 15000 ms is the SSL handshake timeout.
            sslSocketFactory = SSLCertificateSocketFactory.getHttpSocketFactory(15000, sessionCache);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            params = new BasicHttpParams();
            // The pool allows 30 connections per route and 30 in total.
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
            params.setParameter("http.conn-manager.max-total", 30);
            params.setParameter("http.connection.timeout", 15000);
            params.setParameter("http.tcp.nodelay", true);
            params.setParameter("http.connection.stalecheck", false);
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            // With expect-continue off, a POST body is sent without waiting for a 100 Continue
            // reply.
            params.setParameter("http.protocol.expect-continue", false);
            params.setParameter("http.useragent", BrandMain.APP_USER_AGENT);

            // A thread-safe connection manager lets requests on different threads share the one
            // client.
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            HttpRequest.httpclient = new DefaultHttpClient(cm, params);
            MyLog.d(TAG, "New client");
            httpclient = HttpRequest.httpclient;
        }
        return httpclient;
    }

    /**
     * This method is use to get client data from GET url request.
     *
     * @param url for getting required data.
     */
    public void request(String url) {
        url = url.trim();
        // getURI is called outside the try, so its RuntimeException reaches the caller and the
        // listener is not notified.
        URI uri = getURI(url);
        HttpClient httpclient_get = getNewHttpClient();
        HttpGet request = new HttpGet(uri);
        try {

            MyLog.v(TAG, "GET URL Start: " + uri.toString());
            // This call blocks the calling thread until the response headers arrive or the
            // connection fails.
            HttpResponse response = httpclient_get.execute(request);

            MyLog.v(TAG, "GET URL Stop: " + uri.toString());

            // Get hold of the response entity
            HttpEntity resEntityGet = response.getEntity();

            // A reply with no body, such as 204 No Content, gives an empty result.
            result = "";
            if (resEntityGet != null) {
                result = EntityUtils.toString(resEntityGet);
                // Consuming the entity releases the connection back to the pool for reuse.
                resEntityGet.consumeContent();
            }

        } catch (ClientProtocolException e) {
            // abort frees the connection after a failure. The result starts with "error", then the
            // type label, the message and the cause, for example "error IO Exception " followed by
            // the message text.
            request.abort();
            result = "error Client protocol ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "GET result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } catch (UnknownHostException e) {
            // UnknownHostException and ClientProtocolException are subclasses of IOException, so
            // they must be caught before the IOException clause to get their own labels.
            request.abort();
            result = "error Unknown Host Exception ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "GET result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } catch (IOException e) {
            request.abort();
            result = "error IO Exception ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "GET result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();

        } catch (Exception e) {
            request.abort();
            result = "error Exception ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "GET result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } finally {

            // Runs after success and after every caught exception, so the listener is called
            // exactly once per completed call, on this same thread.
            listener.notifyResponse(this);
        }
    }

    /**
     * This method is use to response client data to the POST url request.
     *
     * @param url   for posting required data.
     * @param param the param
     */
    public void post(String url, String[] param) {
        url = url.trim();

        HttpClient httpclient_post = getNewHttpClient();

        // HttpPost parses the string here, outside the try, so a malformed URL throws to the
        // caller without notifying the listener.
        HttpPost request = new HttpPost(url);

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            // Only param[0] is sent. An empty array throws inside the try and ends as an "error
            // Exception" result.
            MyLog.v(TAG, "Http post ***************" + param[0]);
            // The text goes in the logcontent field. It is percent-encoded here, and
            // UrlEncodedFormEntity then form-encodes that string again.
            nameValuePairs.add(new BasicNameValuePair("logcontent", URLEncoder.encode(param[0], "UTF-8")));

            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            MyLog.v(TAG, "POST URL Start: " + url);
            HttpResponse response = httpclient_post.execute(request);

            MyLog.v(TAG, "POST URL Stop: " + url);
            // Get hold of the response entity
            HttpEntity resEntityGet = response.getEntity();

            // A reply with no body gives an empty result.
            result = "";
            if (resEntityGet != null) {
                result = EntityUtils.toString(resEntityGet);
                resEntityGet.consumeContent();
            }

        } catch (ClientProtocolException e) {
            request.abort();
            result = "error Client protocal ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "POST result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } catch (UnknownHostException e) {
            request.abort();
            result = "error Unknown Host Exception ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "POST result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } catch (IOException e) {
            request.abort();
            result = "error IO Exception ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "POST result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } catch (Exception e) {
            request.abort();
            result = "error Exception ";

            String errText = e.getMessage();
            if (errText != null) result = result + errText;

            if (e.getCause() != null) result = result + " " + e.getCause().toString();

            MyLog.e(TAG, "POST result: " + result);
            if (e.getStackTrace() != null) e.printStackTrace();
        } finally {

            listener.notifyResponse(this);
        }
    }

    /**
     * this method return string response of server get and post request
     *
     * @return the result
     */
    public String getResult() {
        // Returns null before any request finishes. Otherwise it holds the response body, an empty
        // string for a reply without a body, or text starting with "error".
        return result;
    }

    /**
     * Gets the uRI.
     *
     * @param uriString the uri string
     * @return the uRI
     */
    private URI getURI(String uriString) {
        try {
            // Create a Uri from the String
            Uri uri = Uri.parse(uriString);

            // The host is read from Android's Uri because java.net.URI may parse some host names
            // as having no host.
            String host = uri.getHost();

            // Create a URI from the Uri String
            URI uriObj = new URI(uri.toString());

            // If host is null, fix with reflection
            if (uriObj.getHost() == null) {
                // This sets the private host field of java.net.URI directly. If the field does not
                // exist or cannot be set, the exception is wrapped below.
                Field hostField = URI.class.getDeclaredField("host");
                hostField.setAccessible(true);
                hostField.set(uriObj, host);
            }

            return uriObj;
        } catch (Exception e) {
            // Any parse or reflection failure is rethrown unchecked, so it bypasses the
            // checked-exception handling in request.
            throw new RuntimeException("FAILED to create post request", e);
        }
    }

}
