/*
 * Shows the most recent scan on a remote body-map web page and lets the user share a snapshot of
 * it. onCreate reads the newest scan row and the total scan count through the content provider,
 * encodes each vital as a value plus a numeric band in the page's query string, and loads the page
 * with an extra header. The page reports its scroll height back through a JavaScript bridge into
 * the shared scrollHeight field. The touch handlers use that height to decide when a downward
 * swipe reveals the share control. onStart hides the page and sends the user back to the scan home
 * screen when there is no network.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GlobalBodyMapActivity extends NavigationDrawerBaseActivity {
	private static final String TAG = GlobalBodyMapActivity.class.getSimpleName();
	
	private WebView webView;
	/**
	 * Page height in pixels, written by WebAppInterface on the JavaScript bridge thread and read
	 * by the touch listeners on the UI thread, hence volatile; it stays 0 until the page first
	 * reports.
	 */
	private volatile float scrollHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The container is looked up after super.onCreate, so the base class's layout must already
		// contain it; this screen's layout is inflated into it.
		FrameLayout m_root_layout = (FrameLayout) findViewById(R.id.container);
		m_action_bar_title = "GLOBAL BODY MAP";
		getLayoutInflater().inflate(R.layout.activity_global_body_map,
				m_root_layout, true);
		
		setDefaultRightButton();
		
		this.webView = (WebView) m_root_layout.findViewById(R.id.webview1);
		this.webView.setWebChromeClient(new WebChromeClient() {

	        @Override
	        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	             Log.d(TAG, "WebView: "+ message + " -- From line "
	                        + lineNumber + " of "
	                        + sourceID);
	        }
	    });
		this.webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
	            Log.d(TAG, "WebView.onReceivedError " + errorCode + " " + description);
	        }
	    }); 
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Exposes WebAppInterface to page scripts as the global "jsinterface", which is how
		// onScrollHeightChange gets called.
		this.webView.addJavascriptInterface(new WebAppInterface(), "jsinterface");
		
		// LIMIT is appended to the sort clause so the provider returns only the newest scan by
		// date_created.
		String sortOrder = "date_created DESC LIMIT 1";
		Cursor result = getContentResolver().query(
		        LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS,
		        null, null, sortOrder);

		// Stays null when there are no scans, in which case the URL carries only the scan count.
		RawScanResultsContentValuesHolder results = null;
		if (result != null) {
			if (result.moveToFirst())
				results = new RawScanResultsContentValuesHolder(result);
			result.close();
		}
		// This second query fetches every row only to count them; numScans stays 0 if the cursor
		// is null.
		result = getContentResolver().query(LorsaliaProvider.SCANRESULTS_CONTENT_URI, null, null, null, null);
		int numScans = 0;
		if (result != null) {
			result.moveToFirst();
			numScans = result.getCount();
			result.close();
		}
		String url = "https://www.vitals-app.example/mobilebodymap/?";
		url += "&scans=" + numScans;
		if (results != null) {
			double bps = results.getBp_syst();
			double bpd = results.getBp_dias();
			double tp = results.getTemp_core();
			double hr = results.getHeart_rate();
			double spo2 = results.getSpo2();
			
			// Each vital is sent as text: reserved values become "---" through
			// getReservedValueText, and others are truncated to whole numbers, so 118.7 becomes
			// 118.
			url += "&bps=" + (Constant.isReservedValue(bps) ? getReservedValueText("bps", bps) : (int)bps);
			url += "&bpd=" + (Constant.isReservedValue(bpd) ? getReservedValueText("bpd", bpd) : (int)bpd);
			// The temperature is treated as kelvin; a non-reserved value is sent in Fahrenheit
			// with one decimal, and Locale.US keeps the decimal separator a dot on every device.
			url += "&tp=" + (Constant.isReservedValue(tp) ? getReservedValueText("tp", tp) : String.format(Locale.US, "%.1f", UnitConversionUtils.toFahrenheitFromKelvin(tp)));
			url += "&hr=" + (Constant.isReservedValue(hr) ? getReservedValueText("hr", hr) : (int)hr);
			url += "&sp=" + (Constant.isReservedValue(spo2) ? getReservedValueText("spo2", spo2) : (int)spo2);
			
			// Band codes come from the raw value, with upper bounds tested in ascending order so
			// the first match wins: systolic 130 fails <=90 and <=120, then gets bpsc=4.
			if (bps <= 90)
				url += "&bpsc=2";
			else if (bps <= 120)
				url += "&bpsc=3";
			else if (bps <= 140)
				url += "&bpsc=4";
			else
				url += "&bpsc=5";
			
			if (bpd <= 60)
				url += "&bpdc=2";
			else if (bpd <= 80)
				url += "&bpdc=3";
			else if (bpd <= 90)
				url += "&bpdc=4";
			else
				url += "&bpdc=5";
			
			if (spo2 <= 92)
				url += "&spc=3";
			else if (spo2 <= 96)
				url += "&spc=4";
			else
				url += "&spc=5";
			
			// Heart rate bands are tested from both ends: low bounds first, then high bounds from
			// the top down, so values above 50 and below 110 fall to band 4. For example, 115
			// fails every low test, fails >=150 and >=120, then matches >=110 for hrc=5.
			if (hr <= 40)
				url += "&hrc=1";
			else if (hr <= 45)
				url += "&hrc=2";
			else if (hr <= 50)
				url += "&hrc=3";
			else if (hr >= 150)
				url += "&hrc=7";
			else if (hr >= 120)
				url += "&hrc=6";
			else if (hr >= 110)
				url += "&hrc=5";
			else
				url += "&hrc=4";
			
			// Temperature bands compare the raw kelvin value in the same low-then-high pattern as
			// heart rate, leaving band 4 for values above 309.2056 and below 311.09444.
			if (tp <= 308.15)
				url += "&tpc=1";
			else if (tp <= 308.706)
				url += "&tpc=2";
			else if (tp <= 309.2056)
				url += "&tpc=3";
			else if (tp >= 313.15)
				url += "&tpc=7";
			else if (tp >= 312.594)
				url += "&tpc=6";
			else if (tp >= 311.09444)
				url += "&tpc=5";
			else
				url += "&tpc=4";
		}

		Log.d(TAG, "URL: " + url);
		
		// These headers go with this initial page request only.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-Lorsalia-Auth", "YOUR_AUTH_TOKEN");
		
		this.webView.loadUrl(url, extraHeaders);

		
		final View shareTextView = findViewById(R.id.share_txt);
		shareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The snapshot is as tall as the live action bar plus the web view, so a fresh
				// copy of the bar can be drawn above the page in one bitmap.
				int abarHeight = actionBarView.getMeasuredHeight();
				View abarView = LayoutInflater.from(GlobalBodyMapActivity.this).inflate(R.layout.lorsalia_action_bar, null);
				((TextView)abarView.findViewById(R.id.txt_nav_title)).setText("LORSALIA " + m_action_bar_title);
				
		        int width = webView.getMeasuredWidth(); 
		        int height = webView.getMeasuredHeight(); 
		        int specWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY); 
		        
		        // RGB_565 drops the alpha channel and uses two bytes per pixel; the bitmap reaches
		        // ShareActivity through its static field rather than the intent.
		        ShareActivity.bitmap = Bitmap.createBitmap(width, height + abarHeight, Bitmap.Config.RGB_565); 
		        Canvas canvas = new Canvas(ShareActivity.bitmap); 

		        // The inflated bar is never attached to a window, so it must be measured and laid
		        // out at the web view's width before it can draw.
		        abarView.measure(specWidth, View.MeasureSpec.makeMeasureSpec(abarHeight, View.MeasureSpec.EXACTLY));
		        abarView.layout(0, 0, width, abarHeight);
		        // The page is drawn shifted down by the bar height, then the canvas moves back so
		        // the bar fills the top strip.
		        canvas.translate(0, abarHeight);
		        webView.draw(canvas);
		        canvas.translate(0, -abarHeight);
		        abarView.draw(canvas);
		        
	        	String msg = "Health is us all. Check how I compare with other LorsaliaScout scans on the #GlobalBodyMap";
	        	String sub = "Lorsalia Scout GlobalBodyMap";
				startActivity(new Intent(GlobalBodyMapActivity.this, ShareActivity.class).putExtra("msg", msg).putExtra("subject", sub));
			}
		});
		
		// Watches vertical drags on the page; returning false lets the web view keep handling and
		// scrolling them.
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			final int MIN_DISTANCE = 100;
			float downY = 0;
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
			          case MotionEvent.ACTION_MOVE:
			        	  float moveY = event.getY();
			        	  // The first move of a gesture sets the start point, because ACTION_UP
			        	  // resets downY to 0.
			        	  if (downY == 0)
			        		  downY = moveY;
			        	  float deltaY = downY - moveY;
			        	  
	                      if (Math.abs(deltaY) > MIN_DISTANCE) {
	                    	 // This fires only for a downward drag of more than 100 pixels that
	                    	 // started above the page's reported height while the share control is
	                    	 // hidden; for example, downY 300 and moveY 450 give deltaY -150.
	                    	 if (deltaY < 0 && downY < scrollHeight && shareTextView.getVisibility() == View.GONE) {
	                    		 int measuredHeight = webView.getMeasuredHeight();
	                    		 
	                    		 ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0f, 1.0f);
	                    		 anim.setDuration(150);
	                    		 shareTextView.startAnimation(anim);
	                    		 shareTextView.setVisibility(View.VISIBLE);
	                    		 
	                    		 // Pins the web view at its current pixel height so later layouts
	                    		 // keep it that size once the share control appears.
	                    		 LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) webView.getLayoutParams();
	                    		 p.height = measuredHeight;
	                    		 
	                    		 // The reveal happens once: this listener removes itself and the
	                    		 // scroll view takes over.
	                    		 webView.setOnTouchListener(null);
	                    		 findViewById(R.id.scrollView).setOnTouchListener(new View.OnTouchListener() {
									
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										switch (event.getAction() & MotionEvent.ACTION_MASK) {
										case MotionEvent.ACTION_MOVE:
											// Consumes move events below the page's height so the
											// scroll view ignores them; other moves fall through
											// to default and return false.
											if (event.getY() > scrollHeight)
												return true;
										default:
											return false;
										}
									}
								});
	                    	 }
	                     }
	                     break;
			          case MotionEvent.ACTION_UP:
			        	  downY = 0;
			        	  break;
			          default:
			        }
				return false;
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Connectivity is checked again on every start, so coming back to this screen offline also
		// brings up the dialog.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			isConnected = true;
		
		if (isConnected)
			this.webView.setVisibility(View.VISIBLE);
		else {
			this.webView.setVisibility(View.GONE);
			// The dialog cannot be cancelled; its only button closes this screen and opens
			// ScanHomeActivity.
			new AlertDialog.Builder(this)
			.setTitle("Internet Connection")
			.setMessage("The Global Body Map requires internet, please connect and try again.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
					startActivityWithAnimation(ScanHomeActivity.class);
				}
			}).show();
		}
	}
	
	/**
	 * Callers pass only reserved values, for which this returns "---".
	 */
	private String getReservedValueText (String type, double value) {
    	return Constant.isReservedValue(value) ? "---" : String.valueOf(value);
    }
	
	class WebAppInterface {
	    /**
	     * The page reports its height in dp; it is converted to pixels with the display density so
	     * it can be compared with MotionEvent coordinates.
	     */
	    @JavascriptInterface
	    public void onScrollHeightChange(int scrollHeight) {
	    	// Called when webview's scroll height changes, store this value
	    	
	    	GlobalBodyMapActivity.this.scrollHeight = TypedValue.applyDimension(
		            TypedValue.COMPLEX_UNIT_DIP, scrollHeight, getResources()
		                    .getDisplayMetrics());
	    }
	}
}
