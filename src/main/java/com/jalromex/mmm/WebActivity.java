package com.jalromex.mmm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebActivity extends Activity 
{
	private WebView webView;
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Layout holding the webview
        setContentView(R.layout.webview_layout);

        webView = findViewById(R.id.webView);
        
        // Keep page loads inside this view
        webView.setWebViewClient(new MyBrowser());
        
        // Load images automatically
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Allow javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // Draw the scroll bars over the content
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Allow zoom in and out
        webView.getSettings().setBuiltInZoomControls(true);

    	boolean isCrossPromo = getIntent().getBooleanExtra("ISCROSSPROMO",false);
        
        if(isCrossPromo) {
            //cross promo 
        	String deviceName = getIntent().getStringExtra("DEVICE");
            Locale current = getResources().getConfiguration().locale;
            String finalURL = "http://crosspromo.studio.example/?gameid=4&locale=" + current.toString() + "&platform=" + deviceName;
            webView.loadUrl(finalURL);
        } else {
            // Get the link to load
            String link = getIntent().getStringExtra("LINK");
            // Finally load the view data into the webview
            webView.loadUrl(link);
        }
    }
    
    // Loads pages inside the webview and hands market links to the system
    private class MyBrowser extends WebViewClient 
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	if (url.startsWith("market")) {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            try {
	                view.getContext().startActivity(intent);
	            } catch (Exception ex) {
	                Log.e("CrossPromo", "Unable to launch intent with url: " + url, ex);
	            }
			} else {
				view.loadUrl(url);
			}
            // The load is handled here
            return true;
        }
    }

}
