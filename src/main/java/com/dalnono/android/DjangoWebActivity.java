/*
 * Shows a page, given by the "url" intent extra, in a WebView with JavaScript enabled, plus done,
 * back, forward and refresh buttons. Links stay inside the view, and after each page load the back
 * and forward buttons are shown or hidden from the WebView's history. The hardware back key steps
 * back through that history before closing the activity.
 */
package com.dalnono.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DjangoWebActivity extends Activity {

	private WebView fWebView;
	private View fBack;
	private View fNext;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
    	super.onCreate(icicle);

        setContentView(R.layout.weblayout);

        fWebView = (WebView)findViewById(R.id.webView);
        fWebView.getSettings().setJavaScriptEnabled(true);
        fWebView.getSettings().setAllowFileAccess(true);
        fWebView.setWebViewClient(new WebViewClient() {

        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}
			
        	@Override
            public void onPageFinished(WebView view, String url)  {		
				// History changes only once a page finishes, so the arrows are refreshed here as
				// well as once at creation.
				refreshButtons();
            }
        });
        
        View btn = findViewById(R.id.webdone);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	pop();
			}
		});
        
        fBack = findViewById(R.id.back);
        fBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	fWebView.goBack();
			}
		});
        
        fNext = findViewById(R.id.next);
        fNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	fWebView.goForward();
			}
		});
        
        btn = findViewById(R.id.refresh);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	fWebView.reload();
			}
		});
        
        String url = getIntent().getStringExtra("url");
        fWebView.loadUrl(url);
        
       refreshButtons();
    }

    /**
     * Finishes with the bottom push animation, used by both the done button and the back key.
     */
    private void pop() {
    	this.finish();
    	overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);    	
    }
    
    /**
     * INVISIBLE rather than GONE keeps each button's space, so the toolbar layout doesn't shift as
     * history changes.
     */
    private void refreshButtons() {
		if (fWebView.canGoBack())
			fBack.setVisibility(View.VISIBLE);
		else
			fBack.setVisibility(View.INVISIBLE);

		if (fWebView.canGoForward())
			fNext.setVisibility(View.VISIBLE);
		else
			fNext.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onBackPressed() {
    	// Back first walks the page history, so the activity closes only once there is nothing
    	// left to go back to.
    	if (fWebView.canGoBack())
    		fWebView.goBack();
    	else
    		pop();
    }
}
