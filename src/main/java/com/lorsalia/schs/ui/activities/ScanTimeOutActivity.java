/*
 * Shows the scan timeout message as HTML in a WebView on a black background; the cancel button
 * starts ScanHomeActivity and finishes this screen.
 */
package com.lorsalia.schs.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorsalia.schs.R;

public class ScanTimeOutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.scan_timeout_layout );

		WebView wv = (WebView) findViewById( R.id.txt_scan_timeout );
        wv.setBackgroundColor( Color.BLACK );
        wv.loadData( getString( R.string.scan_timeout_text ), "text/html", null);

		findViewById( R.id.btn_x_cancel ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// A fresh home activity is started rather than returning back, so its checks and
				// ring animation run again.
				startActivity( new Intent( ScanTimeOutActivity.this, ScanHomeActivity.class ) );
				finish();
			}
		} );
	}
}
