/*
 * Shows a web page in an embedded WebView under a custom action bar whose back button closes the
 * screen. The address comes from the DEST_URL extra whenever the intent carries any extras, and
 * otherwise a built-in default is used; links followed inside the page load in the same view.
 */
package com.lorsalia.schs.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lorsalia.schs.R;

public class WebviewActivity extends NavigationDrawerBaseActivity {
	public static final String DEST_URL = "destination_url";
	
	WebView browser;
	String url = "http://company.example"; // default url
	ViewGroup m_root_layout;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_root_layout = (FrameLayout) findViewById(R.id.container);
        getLayoutInflater().inflate(R.layout.webview_activity, m_root_layout, true);

        Bundle extras = getIntent().getExtras();
        // Any extras bundle replaces the default with the DEST_URL value.
        if (extras != null) {
        	url = extras.getString(DEST_URL);
        }

        browser= (WebView) findViewById(R.id.webview);
        // The client keeps followed links inside this view instead of handing them to another app.
        browser.setWebViewClient(new MyBrowser());
        
        browser.loadUrl(url);
	}
	
	@Override
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Inflate your custom layout
        View actionBarView = getLayoutInflater().inflate(R.layout.lorsalia_action_bar, null);
        ImageButton back_btn = (ImageButton) actionBarView.findViewById(R.id.nav_action_left_btn);
        back_btn.setImageResource(R.drawable.nav_back);
        back_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewActivity.this.finish();
				
			}
		});

		// Apply the custom view
        actionBar.setCustomView(actionBarView);
    }
	
	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Applied on each followed link, so these settings take effect from the first in-page
			// navigation onward, not for the first page load.
			view.getSettings().setJavaScriptEnabled(true);
			view.getSettings().setUseWideViewPort(false);
			view.loadUrl(url);
			// Returning true tells the WebView the load was handled here.
			return true;
		}
	}
}
