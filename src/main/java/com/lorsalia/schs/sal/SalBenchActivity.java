/*
 * Activity that runs a replayed scan through the signal processing core and shows the results. It
 * is also the processing listener: measurement, progress and inspection callbacks are posted to
 * the UI thread and written into text views and progress bars. Buttons reset, start or stop
 * processing through AppCore, and a progress report of 100 or more stops it automatically. resetUI
 * reuses the same display paths, passing an empty measurement set and -1 progress values to show
 * placeholders.
 */
package com.lorsalia.schs.sal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalia.sal.MeasurementSet;
import com.lorsalia.schs.R;

/**
 * A bench to exercise the Sensor Algorithm Library
 */
public class SalBenchActivity extends Activity implements SignalProcessingThread.Listener {

    private static final String TAG = "SalBench";

    private AppCore appCore = null;
    private ProgressBar mProgressBar;
    private StreamInspectionView mInspectionView;
    /**
     * Stays false until onResume, so clicks that arrive before the activity first resumes are only
     * logged.
     */
    private boolean clickable=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate(..)");
        super.onCreate(savedInstanceState);

        // Start in non-clickable mode
        clickable = false;

        setContentView(R.layout.activity_salbench);
        
        // The activity is passed both as the context for loading the recorded scan and as the
        // processing listener.
        appCore = new AppCore(this, this);
        
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mInspectionView = (StreamInspectionView)findViewById(R.id.stream_inspection);

        resetUI();
    }
    
    @Override
    protected void onResume() {
    	Log.i(TAG, "onResume()");
        super.onResume();
        mInspectionView.onResume();

        // Enable clickable
        clickable = true;
    }
    
    @Override
    protected void onPause() {
    	Log.i(TAG, "onPause()");
        super.onPause();
        mInspectionView.onPause();
    }
    
    public void onClick(View v) {
        if (clickable) {
            final int id = v.getId();
            switch (id) {
                case R.id.resetButton: {
                    resetUI();
                    // The display is cleared first and then the reset is queued; the injection
                    // timer keeps running.
                    appCore.reset();
                    break;
                }
                case R.id.startButton: {
                	mProgressBar.setVisibility(View.VISIBLE);
                    appCore.start();
                    break;
                }
                case R.id.stopButton: {
                	mProgressBar.setVisibility(View.INVISIBLE);
                    appCore.stop();
                    break;
                }
                default: {
                    Log.e(TAG, "Unknown button ID " + id);
                    break;
                }
            }
        } else {
            Log.i(TAG, "Not clickable");
        }
    }
    
    private void resetUI() {
        // Reset the scan result view
        applyMeasurementSet(new MeasurementSet());
        // Reset the progress display
        applyProgressUpdate(-1, -1, -1);
    }
    
    /**
     * Formats a reading. NaN gives "--". An infinite value shows the crossed limit with a
     * direction, e.g. +infinity with limit 180.4 gives ">180". A finite value is rounded, e.g.
     * 72.6 gives "73".
     */
    private static String m2val(double v, double limit) {
        String r;
        if (Double.isNaN(v)) {
            r = "--";
        } else if (Double.isInfinite(v)) {
            r = String.format("%s%d", v < 0 ? "<" : ">", Math.round(limit));
        } else {
            r = String.format("%d", Math.round(v));
        }
        return r;
    }
    
    /**
     * Infinite readings mark a crossed limit and NaN marks a missing result; the limit argument is
     * not read.
     */
    private static String m2desc(double v, double limit) {
        String r;
        if (Double.isInfinite(v)) {
            r = "Limit crossed";
        } else if (Double.isNaN(v)) {
            r = "No result";
        } else {
            r = "success";
        }
        return r;
    }

    /**
     * Non-finite readings get the warning colour and finite readings get the normal colour.
     */
    private static int m2color(double v) {
        if (Double.isInfinite(v) || Double.isNaN(v)) {
            return Color.parseColor("#888800");
        } else {
            return Color.parseColor("#334433");
        }
    }
    
    @Override
    public void applyMeasurementSet(
            final MeasurementSet measurementSet) {
        // Views may only be touched on the UI thread, and this method is also called as a
        // processing callback, so the whole update is posted there.
        runOnUiThread(new Runnable() { public void run() {
            // Apply value fields
            final TextView bpValueTv = (TextView)findViewById(R.id.bp_value);
            final TextView hrValueTv = (TextView)findViewById(R.id.hr_value);
            final TextView prValueTv = (TextView)findViewById(R.id.pr_value);
            final TextView spo2ValueTv = (TextView)findViewById(R.id.spo2_value);
            final TextView coretempValueTv = (TextView)findViewById(R.id.coretemp_value);

            // Apply description fields
            final TextView bpDescTv = (TextView)findViewById(R.id.bp_desc);
            final TextView hrDescTv = (TextView)findViewById(R.id.hr_desc);
            final TextView prDescTv = (TextView)findViewById(R.id.pr_desc);
            final TextView spo2DescTv = (TextView)findViewById(R.id.spo2_desc);
            final TextView coretempDescTv = (TextView)findViewById(R.id.coretemp_desc);

            // Blood Pressure value
            bpValueTv.setText(String.format("%s/%s",
                    m2val(measurementSet.bp_syst, measurementSet.bp_syst_limit),
                    m2val(measurementSet.bp_dias, measurementSet.bp_dias_limit)));
            // Each component gets its own description line only when either value is not finite;
            // otherwise a single success line covers both.
            if (Double.isInfinite(measurementSet.bp_syst)
                    || Double.isNaN(measurementSet.bp_syst)
                    || Double.isInfinite(measurementSet.bp_dias)
                    || Double.isNaN(measurementSet.bp_dias)) {
                bpDescTv.setText(String.format("Systolic: %s\nDiastolic: %s",
                        m2desc(measurementSet.bp_syst, measurementSet.bp_syst_limit),
                        m2desc(measurementSet.bp_dias, measurementSet.bp_dias_limit)));
            } else {
                bpDescTv.setText("success");
            }
            // The product is NaN or infinite whenever either component is, e.g. 120 * NaN = NaN,
            // so one colour check flags a problem in either value.
            bpDescTv.setTextColor(m2color(measurementSet.bp_syst * measurementSet.bp_dias));

            // Heart rate value
            hrValueTv.setText(m2val(measurementSet.hr, measurementSet.hr_limit));
            hrDescTv.setText(m2desc(measurementSet.hr, measurementSet.hr_limit));
            hrDescTv.setTextColor(m2color(measurementSet.hr));

            // Pulse rate value
            prValueTv.setText(m2val(measurementSet.pr, measurementSet.pr_limit));
            prDescTv.setText(m2desc(measurementSet.pr, measurementSet.pr_limit));
            prDescTv.setTextColor(m2color(measurementSet.pr));

            // SpO2 value
            spo2ValueTv.setText(m2val(measurementSet.spo2, measurementSet.spo2_limit));
            spo2DescTv.setText(m2desc(measurementSet.spo2, measurementSet.spo2_limit));
            spo2DescTv.setTextColor(m2color(measurementSet.spo2));

            // Core body temperature value
            coretempValueTv.setText(m2val(measurementSet.temp_core, measurementSet.temp_core_limit));
            coretempDescTv.setText(m2desc(measurementSet.temp_core, measurementSet.temp_core_limit));
            coretempDescTv.setTextColor(m2color(measurementSet.temp_core));
        }});
    }

	@Override
	public void applyProgressUpdate(
            final int quality, 
            final int progress, 
            final int ind) {
        Log.i(TAG, "applyProgressUpdate(" + quality + "," + progress + "," + ind + ")");
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	final TextView qualityValueTv = (TextView) findViewById(R.id.quality_value);
                final TextView progressValueTv = (TextView) findViewById(R.id.progress_value);
                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
                final TextView indValueTv = (TextView) findViewById(R.id.ind_value);

                // Negative values show as "--"; quality is zero-padded to three digits, e.g. 7
                // gives "007".
                qualityValueTv.setText(quality < 0 ? "--" : String.format("%03d", quality));
                progressValueTv.setText(progress < 0 ? "--" : String.format("%d", progress));
                progressBar.setProgress(progress);
                // Secondary progress maps quality from 0..255 onto 0..100, e.g. 128 gives 50; the
                // -1 placeholder truncates to 0.
                progressBar.setSecondaryProgress((int) (quality * 100.0 / 255.0));
                // The indicator is shown as eight uppercase hex digits, e.g. 255 gives "000000FF".
                indValueTv.setText(ind < 0 ? "--" : String.format("%08X", ind));
                
                //Stop measurement once progress is complete
                if(progress>=100) {
                	// On completion this stops both the injector and processing and removes the
                	// bar from the layout, whereas the stop button only makes the bar invisible.
                	appCore.stop();
    				mProgressBar.setVisibility(View.GONE);
                }
            }
        });
	}

    @Override
    public void applyInspectionBuffer(String tag, final int[] values) {
        runOnUiThread(new Runnable() { public void run() {
    }});
    }

    
    @Override
    public void applyInspectionBuffer(String tag, final float[] values) {
        runOnUiThread(new Runnable() { public void run() {
            // SignalProcessingThread forwards only float buffers tagged ECG_VIS, each as a freshly
            // copied array; the null check covers an inspection view that was not found in the
            // layout.
            if (mInspectionView != null) {
                mInspectionView.update(values);
            }
    }});
    }

    @Override
    public void applyInspectionBuffer(String tag, double[] values) {
        runOnUiThread(new Runnable() { public void run() {
    }});
    }
}
