/*
 * Wires a signal processing thread to a stream injector that replays a recorded scan, using a
 * fixed placeholder subject until setSubject replaces it. The constructor loads the recording.
 * start, stop and reset forward to the thread and the injector. The thread's work is queued on one
 * handler, so it runs in the order it was posted.
 */
package com.lorsalia.schs.sal;

import android.content.Context;
import android.util.Log;

import com.lorsalia.sal.SubjectInfo;
import com.lorsalia.schs.R;

import java.io.IOException;

public class AppCore {

	private static final String TAG = "AppCore";
	
	final private StreamInjector streamInjector;
	private SignalProcessingThread mSigProcThread=null;
	
	public AppCore(Context ctx, SignalProcessingThread.Listener sigProcListener) {
		//Create dummy subject
		SubjectInfo subject = new SubjectInfo();
        subject.age = 32.0;
        subject.height = 175;
        subject.weight = 70;
        subject.isFemale = false;
		
		mSigProcThread = new SignalProcessingThread(sigProcListener);
		mSigProcThread.setSubject(subject);
        streamInjector = new StreamInjector(mSigProcThread);
        
    	//Load in a captured scan
    	try {
			streamInjector.loadResource(ctx, R.raw.scan_2014_12_09_14_41_47);
		} catch (IOException e) {
			Log.e(TAG, "Error loading captured scan", e);
		}
	}
	
	public void start() {
		Log.i(TAG, "start()");
		// The start runnable is posted before the timer begins, so it is queued ahead of the first
		// frame and that frame is not dropped by the started check.
		mSigProcThread.startSigProc();
		streamInjector.start();
	}
	public void stop() {
		Log.i(TAG, "stop()");
		mSigProcThread.stopSigProc();
		streamInjector.stop();
	}
	public void reset() {
		Log.i(TAG, "reset()");
		mSigProcThread.resetSigProc();
	}
	public void setSubject(SubjectInfo subject) {
		Log.i(TAG, "setSubject(subject)");
		mSigProcThread.setSubject(subject);
	}
}
