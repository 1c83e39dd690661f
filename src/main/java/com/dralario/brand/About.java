/*
 * Shows either the About page or the FAQ as HTML in a WebView, chosen by an integer intent extra
 * stored under the key held in viewId, with the app version in a text line. onCreate does all the
 * work: it fills the version text, enables JavaScript, feeds page progress to the activity's
 * progress bar and page errors to a toast, then loads the matching HTML string from BrandMain.
 */
package com.dralario.brand;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dralario.util.Constants;
import com.dralario.util.MyLog;

import org.quatatec.ui.R;

public class About extends Activity 
{
    /**
     * Key of the intent extra read in onCreate; callers put 1 under it for About or 2 for FAQ.
     */
    public static String viewId = "viewid";
    TextView txtVersion;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        if(Constants.CALL_TRACE_ENABLED) MyLog.d("ALANTEST-CALL","About::onCreate()");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setText("Version: "+BrandMain.APP_VERSION);
        
        WebView webview = (WebView) findViewById(R.id.web_content);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        final Activity about = this;
        webview.setWebChromeClient(new WebChromeClient() {
          public void onProgressChanged(WebView view, int progress) {
           //Activities and WebViews measure progress with different scales.
            about.setProgress(progress * 1000);
          }
        });
        // This replaces the plain client set just above, so page errors show as a short toast
        // carrying the WebView's description.
        webview.setWebViewClient(new WebViewClient() {
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(about, "Oh no! " + description, Toast.LENGTH_SHORT).show();
          }
        });
        
        // A missing extra reads as 0, and 0 or any value other than 1 or 2 sets neither the title
        // nor a page, leaving the WebView blank.
        if(getIntent().getIntExtra(viewId, 0) == 1)
        {
        	setTitle("About");
        	webview.loadData(BrandMain.about_content, "text/html", "utf-8");
        }
        else if(getIntent().getIntExtra(viewId, 0) == 2)
        {
        	setTitle("FAQ");
        	webview.loadData(BrandMain.faq_content, "text/html", "utf-8");
        	// The version line is hidden for the FAQ but keeps its space, since INVISIBLE does not
        	// collapse layout.
        	txtVersion.setVisibility(View.INVISIBLE);
        }
    }
}
